/**
 * One entry of the 15-slot drifting pools (GameEngine.bullets and titlePetals): a small image from
 * bulletImages that rises or falls until the engine frees it outside the view.
 */
final class Bullet {

	int active;       // 1 while in flight; the engine sets 0 to free the slot
	int x;
	int y;
	int image;        // index into bulletImages
	int mode;         // 0 falls, 1 rises

	/**
	 * Starts at the top edge (y 0) of the level.
	 */
	final void spawn(int x, int image) {
		spawn(x, 0, image);
	}

	final void spawn(int x, int y, int image) {
		this.x = x;
		this.y = y;
		this.image = image;
		this.mode = 0;
		this.active = 1;
	}

	final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Moves 3 pixels down in mode 0 and 3 pixels up in mode 1.
	 */
	final void advance() {
		if (mode == 0) {
			y += 3;
		} else {
			y -= 3;
		}
	}

	/**
	 * Sets the mode and moves one step in it.
	 */
	final void advance(int mode) {
		setMode(mode);
		advance();
	}
}
