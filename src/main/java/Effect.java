/**
 * The base of everything that moves in a scene. Plain Effect objects fill the engine's 40-slot
 * pool of skill effects and projectiles (GameEngine.effects, spawned by spawnEffect, moved by
 * updateEffects and updateEffect); BattleActor and the map objects (Sprite) extend it.
 */
class Effect {

	int type;         // effect kind 0..12 (tables indexed by type - 3), fighter type or object type
	int posX;         // map position; an effect is removed by moving posY to 10000
	int posY;
	int facing;       // 0 left, 1 right; effects also travel 2 up and 3 down
	int frameId;      // frame shown
	int action;       // animation sequence; effects of types 0-2 and 12 keep their draw transform here
	int state;        // effects: 99 deflected, 100 to 103 impact countdown before removal
	int watchBehind;         // BattleActor: 1 reacts to triggers, -1 after death
	int active;       // 1 while the slot is in use (awake, drawn)
	int left;         // hit box in map pixels
	int right;
	int top;
	int bottom;
	int width;        // body size the box is fitted to (placeSprite)
	int height;
	int power;        // damage an effect deals to the hero (spawnEffect's strength argument)
	int[] aiVars;     // scratch values; effects allocate their own per type, BattleActor 19

	/**
	 * Whether this hit box and the other one overlap; touching edges count. The effect pool tests
	 * the player and obstacles with it, and an obstacle tests the player.
	 */
	final boolean intersects(Effect other) {
		return left <= other.right && right >= other.left && top <= other.bottom && bottom >= other.top;
	}
}
