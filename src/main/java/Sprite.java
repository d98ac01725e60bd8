/**
 * A map object from layer 4 of the map file: moving platforms, spikes, spawners, flames,
 * switches and the pieces they work. The map loader fills the fields, GameEngine.updateActors
 * runs one step per tick by type and draws them from image bank 2 by frameId. A spawner passes
 * itself to spawnEffect as the source, which is why a map object is an Effect.
 */
final class Sprite extends Effect {

	GameEngine world;
	int startDirection; // the object's id from the map: which way a mover goes first
	int variant;      // map extra: spikes hang from the ceiling and spawners shoot up when not 0
	int linkId;       // links objects of one group; movers travel linkId tiles
	int triggerY;
	int collisionKind; // collision kind for the player: 0 solid, -1 none, other values landing only
	int mode;         // step of the type's cycle; 999 plays the group frames, -1 ends the object
	int counter;      // ticks within a mode, or the group frame being played
	int segmentCount; // type 11: extended length 1 to 4
	int boost;        // extra speed gained on an outward trip, cleared at each pause
	int hitWidth;     // size of the current image, for the view test
	int hitHeight;

	// Movers keep their start coordinate in the inherited height field.
	Sprite(GameEngine world) {
		this.world = world;
		// Spawners and flames only advance from mode 1, and only objects with a mode of 0 or
		// more are drawn, so every object starts in mode 1.
		this.mode = 1;
	}

	/**
	 * Moves the object by dx and dy pixels.
	 */
	final void shift(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	/**
	 * One step along dir: 0 left, 1 right, 2 up, 3 down. The step is 4 pixels plus boost, and
	 * speedUp 1 adds one to boost after each step, so an outward trip speeds up until the next
	 * pause clears boost; the callers clamp the overshoot at the end of the trip.
	 */
	final void applyMove(int dir, int speedUp) {
		int amount = 4 + boost;
		switch (dir) {
			case 0:
				posX -= amount;
				break;
			case 1:
				posX += amount;
				break;
			case 2:
				posY -= amount;
				break;
			case 3:
				posY += amount;
				break;
			default:
				break;
		}
		if (speedUp == 1) {
			boost++;
		}
	}

	/**
	 * Fits the hit box to the current image of bank 2, shrunk by inset on the left and right as
	 * GameEngine.setFrameBounds does for effects.
	 */
	final void updateBounds(int inset) {
		hitWidth = world.animWidths[frameId];
		hitHeight = world.animHeights[frameId];
		left = posX + inset;
		right = posX + hitWidth - inset;
		top = posY;
		bottom = posY + hitHeight;
	}

	/**
	 * A hazard touching the player deals an eighth of maxValues[1], the damage the hazard shots
	 * (effect types 1 and 2, fired by spawners) deal. The player's boxes are updated before the
	 * objects run.
	 */
	final void checkHit() {
		if (intersects(world.player)) {
			world.takeDamage(world.maxValues[1] / 8);
		}
	}

	/**
	 * Whether the player stands on a switch that can still be worked (types 7 and 13); the fire
	 * key then sets the world's switchActivated.
	 */
	final boolean isOverlapping() {
		if ((type != 7 && type != 13) || mode == 999 || mode < 0) {
			return false;
		}
		return intersects(world.player);
	}

	/**
	 * Works a switch once switchActivated is set while the player touches it. Type 7 starts its
	 * group frames (mode 999), which also ends the type 8 objects of its linkId. Type 13 moves the
	 * type 11 pieces of its linkId that are at rest: state 2 (out) folds back with state 1, state
	 * -1 (in) extends with state 0, and the lever shows its other image (17 out, 16 in). A moving
	 * piece clears switchActivated when it stops; when nothing was started it is cleared here.
	 */
	final void checkTrigger() {
		if (!world.switchActivated || !intersects(world.player)) {
			return;
		}
		if (type == 7) {
			if (mode != 999 && mode >= 0) {
				mode = 999;
				counter = 0;
			}
			world.switchActivated = false;
			return;
		}
		boolean started = false;
		for (int i = 0; i < world.actors.length; i++) {
			Sprite piece = world.actors[i];
			if (piece.type == 11 && piece.linkId == linkId && (piece.state == 2 || piece.state == -1)) {
				piece.state = piece.state == 2 ? 1 : 0;
				piece.mode = 1;
				piece.counter = 0;
				started = true;
			}
		}
		if (started) {
			frameId = frameId == 17 ? 16 : 17;
		} else {
			world.switchActivated = false;
		}
	}
}
