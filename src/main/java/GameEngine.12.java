/*
 * Runs a fixed pool of Effect slots in actors2 for a tile-based level, alongside the level's
 * images, player and collision map. spawnActor claims the first inactive slot at or after a given
 * index. It fills that slot's position, size, frame, timer and per-kind data array from the source
 * effect, the player, the camera position or the collision map. updateActors2 then advances every
 * active slot once per call: straight movers go through shiftActor, homing kinds 9 and 12 go
 * through stepHoming and sqrtLong, and most kinds refresh their cellX0..cellY1 hit box. Both
 * methods share activeCount as a has-work flag and read attackIndex as a spacing multiplier, and
 * updateActors2 writes bossPhase; every slot of actors2 must hold an Effect before either runs.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine {
	
	/**
	 * Converts pixel coordinates to collisionMap2 indices, e.g. a y of 200 falls in row 12.
	 */
	int tileSize = 16;
	
	public String levelName;
	
	public int level;
	
	int phase = 0;
	
	public Image backgroundImage;
	
	public Image backImage;
    
	Image[] badgeImages;
	
	Image[] enemyImages;
	
	Image[] enemyImages2;

	Image[] itemImages;
	
	Image[] effectImages;
	
	public Image[] bossImages;
	
	public Image[] effectImages2;
	
	public Image[] itemFrames;
	
	Image[] iconImages = new Image[38];

	public Image[] playerFrames;
	
	public Image[] bonusFrames;
	
	public Image[] bulletFrames;
	
	public BattleActor player;
	
	int cooldown;
	
	short[] attackWeights;
	
	short[] defenseWeights;
	
	/**
	 * Acts as a 0/1 flag: spawnActor sets it to 1, and updateActors2 clears it and sets it back
	 * only while some slot is still active, so an empty pool costs one check per update.
	 */
	int activeCount;
	
	/**
	 * updateActors2 only ever sets this to 1: for most live effect kinds, and for any slot whose
	 * step is 99.
	 */
	int bossPhase;
	
	int bonusMode;
	
	int cellWidth;
	
	int cellHeight;
	
	BattleActor[] actors3;
	
	int cameraX2;
	
	int cameraY;
	
	int levelWidth;
	
	int mapRows;
	
	/**
	 * Indexed [column][row] in tile units, as the ground scan in spawnActor reads it.
	 */
	short[][] collisionMap2;
	Effect[] actors2;
	
	/**
	 * Spacing multiplier when several effects are spawned in turn: kind 4 steps 80 pixels per
	 * unit, kind 10 steps 40, kinds 6 and 11 step 48 horizontally, and kind 11 also steps 25
	 * vertically.
	 */
	int attackIndex;
	public boolean canRevive;
	
	private int[] animState;
	private int animFrameCount;
	
	/**
	 * Entries are read as vertical positions by kind-6 spawns: camera-relative at attackIndex, or
	 * absolute at attackIndex + 1 for sources of kind 20 or 22.
	 */
	private int[] knockbackX;
	
	public ScriptController menu;
	
	public ImageLoader dialogMenu;
	
	/**
	 * While anchorIndex is -1, the next kind-3 spawn records its slot and source position here;
	 * after that, later kind-3 spawns are placed from this stored anchor rather than from their
	 * own source.
	 */
	private int anchorIndex;
	private int anchorX;
	private int anchorY;
	/**
	 * Each kind-5 spawn copies this into dir and then increments it, so consecutive kind-5 effects
	 * get successive numbers.
	 */
	private int bonusCounter;
	
	/**
	 * Returns the integer nearest the square root of n by trying i = 0, 1, 2 ... until i*i reaches
	 * n. For n = 10 it stops at i = 4, and since 16 - 10 = 6 exceeds 10 - 9 = 1 it returns 3. Ties
	 * go to the larger root, n of 0 or less returns 0, and the cost grows linearly with the root.
	 */
	public static int isqrt(int n) {
		for (int i = 0; i < n; i++) {
			if (i * i == n) {
				return i;
			}
			if (i * i > n) {
				return i * i - n > n - (i - 1) * (i - 1) ? i - 1 : i;
			}
		}
		return 0;
	}

	// Activates the first free effect slot from "from" on as an effect of the given kind.
	public final void spawnActor(int side, Effect src, int kind, int timer, int from) {
		// Stops at the first inactive slot at or after from; when none is free the call changes
		// nothing. Raising activeCount makes updateActors2 resume scanning.
		for (int slot = from; slot < actors2.length; ++slot) {
			if (actors2[slot].active == 0) {
				activeCount = 1;
				actors2[slot].active = 1;
				// Kind 3 skips this reset because its case allocates a fresh data array and sets
				// step, dir and timer itself.
				if (kind != 3) {
					Effect effect = actors2[slot];
					if (effect.data != null) {
						effect.data = null;
					}
					effect.step = 0;
					effect.dir = 0;
					effect.timer = 0;
				}
				switch (kind) {
					case 0: {
						actors2[slot].data = new int[2];
						// Side 1 starts 40 pixels right of the source. Any other side places the
						// 42-wide body so that it ends 40 pixels inside the source's right edge at
						// cellWidth, e.g. with cellWidth 48, x = src.x - 34.
						if (side == 1) {
							actors2[slot].x = src.x + 40;
							actors2[slot].dir = 0;
						} else {
							actors2[slot].x = src.x + cellWidth - 42 - 40;
							actors2[slot].dir = 2;
						}
						actors2[slot].y = src.y - 35;
						// A kind-9 source gets the small 21x21 variant, whose data[0] = 1 makes
						// updateActors2 cycle its frames through 4 to 6.
						if (src.kind == 9) {
							actors2[slot].width = 21;
							actors2[slot].height = 21;
							actors2[slot].frame = 4;
							actors2[slot].timer = timer;
							actors2[slot].data[0] = 1;
							break;
						}
						actors2[slot].width = 42;
						actors2[slot].height = 17;
						actors2[slot].frame = 0;
						actors2[slot].timer = timer;
						actors2[slot].data[0] = 0;
						break;
					}
					case 1:
					case 2: {
						// Side 3 moves down in shiftActor, so this variant starts 8 pixels above
						// the source; otherwise it starts 12 above with dir 3.
						if (side == 3) {
							actors2[slot].y = src.y + 16 - 24;
							actors2[slot].dir = 0;
						} else {
							actors2[slot].y = src.y - 12;
							actors2[slot].dir = 3;
						}
						actors2[slot].x = src.x + 6;
						actors2[slot].width = 7;
						actors2[slot].height = 36;
						actors2[slot].timer = timer;
						actors2[slot].frame = 2;
						break;
					}
					case 3: {
						actors2[slot].data = new int[5];
						actors2[slot].data[0] = 0;
						// Each kind-3 effect is offset 40 pixels per slot past slot 21, to the
						// right for side 1 and to the left otherwise, e.g. slot 23 with side 1
						// lands at anchorX + 100.
						if (anchorIndex == -1) {
							anchorIndex = slot;
							anchorX = src.x;
							anchorY = src.y;
							if (side == 1) {
								actors2[slot].x = src.x + 20 + 40 * (slot - 21);
							} else {
								actors2[slot].x = src.x - 45 - 40 * (slot - 21);
							}
							actors2[slot].y = src.y;
						} else {
							if (side == 1) {
								actors2[slot].x = anchorX + 20 + 40 * (slot - 21);
							} else {
								actors2[slot].x = anchorX - 45 - 40 * (slot - 21);
							}
							actors2[slot].y = anchorY;
						}
						actors2[slot].side = 1;
						actors2[slot].frame = 0;
						actors2[slot].dir = 0;
						actors2[slot].timer = timer;
						actors2[slot].active = 1;
						actors2[slot].step = 0;
						break;
					}
					case 4: {
						actors2[slot].data = new int[2];
						// Spaced 80 pixels per attackIndex from the camera and clamped to
						// 0..levelWidth - 71 so the 70-pixel body stays inside the level; y sits
						// 192 below cameraY.
						actors2[slot].x = cameraX2 + 5 + attackIndex * 80;
						if (actors2[slot].x < 0) {
							actors2[slot].x = 0;
						} else if (actors2[slot].x + 70 + 1 > levelWidth) {
							actors2[slot].x = levelWidth - 70 - 1;
						}
						actors2[slot].side = 1;
						actors2[slot].y = cameraY + 240 - 48;
						actors2[slot].frame = 0;
						actors2[slot].dir = 0;
						actors2[slot].timer = timer;
						actors2[slot].active = 1;
						actors2[slot].step = 0;
						break;
					}
					case 5: {
						actors2[slot].data = new int[8];
						actors2[slot].data[6] = 1;
						actors2[slot].x = src.x;
						actors2[slot].y = src.y - 10;
						actors2[slot].frame = 0;
						actors2[slot].dir = bonusCounter;
						++bonusCounter;
						actors2[slot].timer = timer;
						actors2[slot].active = 1;
						actors2[slot].step = 0;
						actors2[slot].width = 20;
						actors2[slot].height = 55;
						actors2[slot].side = 0;
						break;
					}
					case 6:
					case 11: {
						actors2[slot].data = new int[9];
						actors2[slot].data[2] = 0;
						// data[4] is set above the source by a quarter of defenseWeights[src.kind
						// + 2]. Side 0 starts at cameraX2 + 320 less 48 per unit of
						// abs(attackIndex) and records cameraX2 - 50 in data[3]; side 1 mirrors
						// this. Each unit of attackIndex also moves the effect 25 below data[4].
						if (kind == 11) {
							actors2[slot].data[4] = src.y - defenseWeights[src.kind + 2] / 4;
							actors2[slot].data[5] = 0;
							actors2[slot].data[7] = 0;
							if (bonusMode != 2) {
								if (side == 0) {
									actors2[slot].data[3] = cameraX2 - 50;
									actors2[slot].x = cameraX2 + 320 - 48 * Math.abs(attackIndex);
								} else {
									actors2[slot].data[3] = cameraX2 + 320 + 30;
									actors2[slot].x = cameraX2 - 48 + 48 * Math.abs(attackIndex);
								}
								actors2[slot].y = actors2[slot].data[4] + 25 * attackIndex;
							} else {
								// In bonusMode 2, spawns whose from exceeds 1 start a further 160
								// pixels back, opposite their direction of travel.
								if (side == 0) {
									actors2[slot].data[3] = cameraX2 - 50;
									if (from > 1) {
										actors2[slot].x = cameraX2 + 320 - 48 * Math.abs(attackIndex) + 160;
									} else {
										actors2[slot].x = cameraX2 + 320 - 48 * Math.abs(attackIndex);
									}
								} else {
									actors2[slot].data[3] = cameraX2 + 320 + 30;
									if (from > 1) {
										actors2[slot].x = cameraX2 - 48 + 48 * Math.abs(attackIndex) - 160;
									} else {
										actors2[slot].x = cameraX2 - 48 + 48 * Math.abs(attackIndex);
									}
								}
								actors2[slot].y = actors2[slot].data[4] + 25 * attackIndex;
							}
							actors2[slot].width = 50;
							actors2[slot].height = 35;
							actors2[slot].timer = timer;
						} else if (src.kind != 20 && src.kind != 22) {
							actors2[slot].data[3] = cameraX2 + 25 + 48 * attackIndex;
							if (actors2[slot].data[3] < 0) {
								actors2[slot].data[3] = 0;
							} else if (actors2[slot].data[3] + 35 + 1 > levelWidth) {
								actors2[slot].data[3] = levelWidth - 35 - 1;
							}
							actors2[slot].data[4] = findSolidTileRow(0, actors2[slot].data[3], src.y - defenseWeights[0]);
							actors2[slot].data[5] = 0;
							actors2[slot].data[7] = 0;
							actors2[slot].x = actors2[slot].data[3] - 15;
							actors2[slot].y = cameraY + knockbackX[attackIndex];
							actors2[slot].width = 35;
							actors2[slot].height = 50;
							actors2[slot].timer = timer;
						} else {
							actors2[slot].data[8] = 1;
							actors2[slot].data[3] = src.x - 25 + 48 * attackIndex;
							if (actors2[slot].data[3] < 0) {
								actors2[slot].data[3] = 0;
							} else if (actors2[slot].data[3] + 35 + 1 > levelWidth) {
								actors2[slot].data[3] = levelWidth - 35 - 1;
							}
							actors2[slot].data[4] = findSolidTileRow(0, actors2[slot].data[3], src.y - defenseWeights[0]);
							actors2[slot].data[5] = 0;
							actors2[slot].data[7] = 1;
							actors2[slot].x = actors2[slot].data[3] - 15;
							actors2[slot].y = knockbackX[attackIndex + 1];
							actors2[slot].width = 35;
							actors2[slot].height = 50;
							actors2[slot].timer = timer;
						}
						actors2[slot].frame = 0;
						actors2[slot].dir = 0;
						actors2[slot].active = 1;
						actors2[slot].step = 0;
						// Only kind 11 keeps the caller's side; kind 6 is always side 1, and the
						// shared side assignment after the switch skips both.
						if (kind == 11) {
							actors2[slot].side = side;
							break;
						}
						actors2[slot].side = 1;
						break;
					}
					case 7: {
						// Position comes from animState[3] and [4], not from src. Side 1 starts at
						// animState[3] itself because the -20 and +20 cancel; otherwise it starts
						// 25 to its left. Both start 17 above animState[4]. data[3] is the
						// vertical drift applied on each update while dir is 1.
						animFrameCount++;
						actors2[slot].data = new int[8];
						actors2[slot].data[3] = randomInt(6) - 3;
						if (side == 1) {
							actors2[slot].x = animState[3] - 20 + 20;
							actors2[slot].y = animState[4] + 3 - 20;
						} else {
							actors2[slot].x = animState[3] + 10 - 35;
							actors2[slot].y = animState[4] + 3 - 20;
						}
						actors2[slot].width = 55;
						actors2[slot].height = 16;
						actors2[slot].frame = 0;
						actors2[slot].dir = 1;
						actors2[slot].timer = timer;
						actors2[slot].active = 1;
						actors2[slot].step = 1;
						break;
					}
					case 9: {
						// data[4] is the speed and data[5] a one-time boost added when stepHoming
						// aims. data[8] and data[9] are the vertical and horizontal velocity, and
						// data[10] = 0 marks the effect as not yet aimed.
						actors2[slot].data = new int[11];
						actors2[slot].data[4] = 4;
						actors2[slot].data[5] = 8;
						actors2[slot].data[8] = -7;
						actors2[slot].data[9] = 6;
						actors2[slot].data[10] = 0;
						// && binds tighter than ||, so this matches any kind-19 source, or a
						// kind-22 source whose data[2] is -12. data[6] stores a variant chosen by
						// source kind, picked at random for kind 25 and the fallback branch.
						if (src.kind == 19 || src.kind == 22 && src.data[2] == -12) {
							actors2[slot].x = src.x + cellWidth / 2 - 10;
							actors2[slot].data[6] = 2;
							actors2[slot].y = src.y - cellHeight;
						} else if (src.kind == 21) {
							actors2[slot].x = src.x + cellWidth / 2 - 10;
							actors2[slot].data[6] = 3;
							actors2[slot].y = src.y - cellHeight;
						} else if (src.kind == 22) {
							if (src.data[2] == -11) {
								actors2[slot].x = src.x + cellWidth / 2 - 10;
								actors2[slot].data[6] = 0;
								actors2[slot].y = src.y - cellHeight;
							}
						}
						else if (src.kind == 25) {
							actors2[slot].x = src.x + cellWidth / 2 - 10;
							actors2[slot].data[6] = randomInt(4);
							actors2[slot].y = src.y - cellHeight;
						}
						else if (src.kind == 26) {
							actors2[slot].x = src.x + cellWidth / 2 - 10;
							actors2[slot].data[6] = 0;
							actors2[slot].y = src.y - cellHeight;
						}
						else {
							// Sources without a special case fire from beside themselves: 20 right
							// of their cell for side 1, 35 left otherwise, and 15 above src.y.
							if (side == 1) {
								actors2[slot].x = src.x + cellWidth + 20;
							} else {
								actors2[slot].x = src.x - 35;
							}
							actors2[slot].data[6] = randomInt(4);
							actors2[slot].y = src.y - 15;
						}
						// The player's position at spawn time becomes the fixed point that
						// stepHoming aims at.
						actors2[slot].data[1] = player.x;
						actors2[slot].data[2] = player.y;
						actors2[slot].width = 22;
						actors2[slot].height = 48;
						actors2[slot].frame = 0;
						actors2[slot].dir = 0;
						actors2[slot].timer = timer;
						actors2[slot].active = 1;
						actors2[slot].step = 0;
						break;
					}
					case 12: {
						// A larger 45x45 homing effect that always starts above the source's
						// center, aims 40 above the player and animates from frame 17.
						actors2[slot].data = new int[11];
						actors2[slot].data[4] = 4;
						actors2[slot].data[5] = 8;
						actors2[slot].data[8] = -7;
						actors2[slot].data[9] = 6;
						actors2[slot].data[10] = 0;
						actors2[slot].x = src.x + cellWidth / 2 - 10;
						actors2[slot].data[6] = 0;
						actors2[slot].y = src.y - cellHeight;
						actors2[slot].data[1] = player.x;
						actors2[slot].data[2] = player.y - 40;
						actors2[slot].width = 45;
						actors2[slot].height = 45;
						actors2[slot].frame = 17;
						actors2[slot].dir = 0;
						actors2[slot].timer = timer;
						actors2[slot].active = 1;
						actors2[slot].step = 0;
						break;
					}
					case 10: {
						actors2[slot].data = new int[2];
						// Sources of kind 23 or 24 spread successive strikes 40 pixels apart per
						// attackIndex. Every variant sits slightly left of the player, 15 for side
						// 1 and 5 otherwise, and is clamped like kind 4.
						if (src.kind == 23 || src.kind == 24) {
							if (side == 1) {
								actors2[slot].x = player.x - 15 + 40 * attackIndex;
							} else {
								actors2[slot].x = player.x - 5 + 40 * attackIndex;
							}
						} else if (side == 1) {
							actors2[slot].x = player.x - 15;
						} else {
							actors2[slot].x = player.x - 5;
						}
						if (actors2[slot].x < 0) {
							actors2[slot].x = 0;
						} else if (actors2[slot].x + 70 + 1 > levelWidth) {
							actors2[slot].x = levelWidth - 70 - 1;
						}
						// tileX is the probed column in pixels: player.x + 6, or a fixed 352 when
						// menu.stage is 2. The scan starts at row player.col / tileSize.
						int probeX = player.x + 6;
						int col = player.col;
						int tileX = probeX;
						int startRow = col / tileSize;
						int groundY = 0;
						if (menu.stage == 2) {
							tileX = 352;
						}
						// Finds the first solid tile row below the player's position
						for (int row = startRow; row <= mapRows; ++row) {
							// Rows 0 and mapRows are never tested. Each row's tile is compared
							// with every id in the current solid list; a match stores row *
							// tileSize and sets row and k to 10000 to leave both loops, so a match
							// at row 12 gives y = 192. With no match, y stays 0.
							if (row > 0) {
								if (row < mapRows) {
									int k = 0;
									while (k < dialogMenu.solidTiles[dialogMenu.solidIndex].length) {
										if (collisionMap2[tileX / tileSize][row] == dialogMenu.solidTiles[dialogMenu.solidIndex][k]) {
											groundY = row * tileSize;
											row = 10000;
											k = 10000;
										}
										++k;
									}
								}
							}
						}
						actors2[slot].y = groundY;
						actors2[slot].width = 30;
						actors2[slot].height = 55;
						actors2[slot].frame = 0;
						actors2[slot].dir = 0;
						actors2[slot].timer = timer;
						actors2[slot].active = 1;
						actors2[slot].step = 0;
						break;
					}
					default:
						break;
				}
				// Kinds 3, 4, 5, 6 and 11 set side inside their cases, so only the other kinds
				// take the caller's side here.
				if (kind != 3 && kind != 4 && kind != 6 && kind != 5 && kind != 11) {
					actors2[slot].side = side;
				}
				actors2[slot].kind = kind;
				// Only one slot is filled per call
				slot = 1000;
			}
		}
	}
	
	/**
	 * dir 0 decreases x, 1 increases x, 2 decreases y and 3 increases y; any other value leaves
	 * the actor where it is.
	 */
	private static void shiftActor(Effect actor, int dir, int amount) {
		switch (dir) {
			case 0: {
				actor.x -= amount;
				return;
			}
			case 1: {
				actor.x += amount;
				return;
			}
			case 2: {
				actor.y -= amount;
				return;
			}
			case 3: {
				actor.y += amount;
				return;
			}
			default:
				return;
		}
	}
	
	/**
	 * Does nothing once step is nonzero. The first call aims only once: speed becomes 4 + 8 = 12
	 * and is split along the line to the target, so dx 30 and dy 40 give a distance of 50, vx 7
	 * and vy 9. After that the velocity is fixed, and any kind except 12 sets step to 1 and stops
	 * on touching the player.
	 */
	private void stepHoming(Effect actor) {
		if (actor.step != 0) {
			return;
		}
		if (actor.data[10] == 0) {
			int dx = actor.data[1] + attackWeights[0] / 2 - actor.x;
			int dy = actor.data[2] - actor.y;
			int dist2;
			// A zero distance keeps the preset velocities, which avoids dividing by zero.
			if ((dist2 = dx * dx + dy * dy) > 0) {
				actor.data[4] += actor.data[5];
				actor.data[8] = (short) (actor.data[4] * dy / sqrtLong(dist2));
				actor.data[9] = (short) (actor.data[4] * dx / sqrtLong(dist2));
			}
			actor.data[10] = 1;
		}
		Effect actor2 = actor;
		actor2.x += actor2.data[9];
		actor2.y += actor2.data[8];
		if (actor.kind != 12) {
			if (actor.overlaps(player)) {
				actor.step = 1;
			}
		}
	}
	
    /**
     * Computes floor(sqrt(n)) one result bit at a time: bit walks the powers of four down from
     * 4^10, and each step keeps a result bit when the remaining value allows it. With 4^10 as the
     * top power, results never exceed 2047, so only n below 4194304 gives the true root; for
     * example, 2500 gives 50.
     */
    public static int sqrtLong(long n) {
        int lst = 0;
        long value = n;
        int bit = 1048576;
        while (bit != 0) {
            int tmp = lst + bit;
            lst >>= 1;
            if (tmp <= value) {
                value -= tmp;
                lst += bit;
            }
            bit >>= 2;
        }
        return lst;
    }
	
	/**
	 * Advances every active effect by one update and clears activeCount once no slot is active.
	 */
	private void updateActors2() {
		if (activeCount == 0) {
			return;
		}
		activeCount = 0;
		for (int slot = 0; slot < actors2.length; ++slot) {
			if (actors2[slot].active == 1) {
				activeCount = 1;
				// A step of 100 or more freezes a slot: it stays active and keeps activeCount set
				// but is not moved. A step of 99 sets bossPhase here, and for kinds 1 and 2 it
				// also raises the speed from 12 to 16.
				if (actors2[slot].step >= 100) {
					continue;
				}
				if (actors2[slot].step == 99) {
					bossPhase = 1;
				}
				switch (actors2[slot].kind) {
					case 0: {
						// Moves 14 per update, then limits the hit box to the leading end. Side 0
						// drops the trailing 24 pixels on the right and side 1 drops them on the
						// left, with a 1-pixel inset elsewhere, so a 42-wide body hits over 17
						// pixels. Any other side leaves the bounds unchanged.
						shiftActor(actors2[slot], actors2[slot].side, 14);
						int x0 = 1;
						int y0 = 1;
						int y1 = 1;
						int tailInset = 24;
						int headInset = tailInset;
						int edgeInset = 1;
						int index = slot;
						GameEngine gameEngine = this;
						switch (gameEngine.actors2[index].side) {
							case 0: {
								gameEngine.actors2[index].cellX0 = gameEngine.actors2[index].x + x0;
								gameEngine.actors2[index].cellX1 = gameEngine.actors2[index].x + gameEngine.actors2[index].width - tailInset;
								gameEngine.actors2[index].cellY0 = gameEngine.actors2[index].y + y0;
								gameEngine.actors2[index].cellY1 = gameEngine.actors2[index].y + gameEngine.actors2[index].height - y1;
								break;
							}
							case 1: {
								gameEngine.actors2[index].cellX0 = gameEngine.actors2[index].x + headInset;
								gameEngine.actors2[index].cellX1 = gameEngine.actors2[index].x + gameEngine.actors2[index].width - edgeInset;
								gameEngine.actors2[index].cellY0 = gameEngine.actors2[index].y + y0;
								gameEngine.actors2[index].cellY1 = gameEngine.actors2[index].y + gameEngine.actors2[index].height - y1;
								break;
							}
						}
						// Only the small variant animates: its frame counts up, and on reaching a
						// multiple of 7 it resets to 4, so it cycles 4 to 6.
						if (actors2[slot].data[0] != 1) {
							continue;
						}
						actors2[slot].frame++;
						if (actors2[slot].frame % 7 != 0) {
							continue;
						}
						actors2[slot].frame = 4;
						continue;
					}
					case 1:
					case 2: {
						if (actors2[slot].step != 99) {
							shiftActor(actors2[slot], actors2[slot].side, 12);
						} else {
							shiftActor(actors2[slot], actors2[slot].side, 16);
						}
						if (actors2[slot].kind == 0) {
							placeSprite(slot, 3, 1);
							continue;
						}
						placeSprite(slot, 1, 3);
						continue;
					}
					case 3: {
						bossPhase = 1;
						setFrameBounds(actors2[slot], 3, 0, 0);
						continue;
					}
					case 4: {
						bossPhase = 1;
						setFrameBounds(actors2[slot], 3, 0, 0);
						continue;
					}
					case 5: {
						bossPhase = 1;
						// Follows actors3[0] when level + 1 is 72 and the player otherwise,
						// sitting 10 higher while player.state exceeds 23.
						if (level + 1 == 72) {
							actors2[slot].x = actors3[0].x + 10;
							if (player.state > 23) {
								actors2[slot].y = actors3[0].y - 10;
								continue;
							}
							actors2[slot].y = actors3[0].y;
							continue;
						}
						actors2[slot].x = player.x;
						if (player.state > 23) {
							actors2[slot].y = player.y - 10;
							continue;
						}
						actors2[slot].y = player.y;
						continue;
					}
					case 6:
					case 11: {
						bossPhase = 1;
						// Moves only once dir is 1, which spawnActor never sets for these kinds:
						// kind 11 slides 12 along its side, and kind 6 drops 50 per update.
						if (actors2[slot].dir == 1) {
							if (actors2[slot].kind == 11) {
								shiftActor(actors2[slot], actors2[slot].side, 12);
							} else {
								shiftActor(actors2[slot], 3, 50);
							}
						}
						placeSpriteMirrored(slot, 0, 0);
						continue;
					}
					case 7: {
						bossPhase = 1;
						// While dir is 1, moves 25 horizontally per update and drifts vertically
						// by data[3]. The hit box sits above y and is offset 20 right for side 0
						// and 20 left otherwise.
						if (actors2[slot].dir == 1) {
							Effect actor = actors2[slot];
							int drift = actors2[slot].data[3];
							switch (actors2[slot].side) {
								case 0:
									actor.x -= 25;
									break;
								case 1:
									actor.x += 25;
									break;
								default:
									break;
							}
							actor.y += drift;
						}
						if (actors2[slot].side == 0) {
							actors2[slot].cellX0 = actors2[slot].x + 20;
							actors2[slot].cellX1 = actors2[slot].x + 20 + actors2[slot].width;
							actors2[slot].cellY0 = actors2[slot].y - 20 - actors2[slot].height;
							actors2[slot].cellY1 = actors2[slot].y - 20;
							continue;
						}
						actors2[slot].cellX0 = actors2[slot].x - 20;
						actors2[slot].cellX1 = actors2[slot].x - 20 + actors2[slot].width;
						actors2[slot].cellY0 = actors2[slot].y - 20 - actors2[slot].height;
						actors2[slot].cellY1 = actors2[slot].y - 20;
						continue;
					}
					case 10: {
						bossPhase = 1;
						setFrameBounds(actors2[slot], 3, 0, 0);
						placeSprite(slot, 0, 0);
						continue;
					}
					case 9: {
						// While canRevive is true, kind-9 effects are skipped entirely and neither
						// move nor set bossPhase. Homing runs only while dir is 1; until then,
						// only the frame bounds are set.
						if (canRevive) {
							continue;
						}
						bossPhase = 1;
						if (actors2[slot].dir == 1) {
							stepHoming(actors2[slot]);
							placeSpriteMirrored(slot, 6, 12);
							continue;
						}
						setFrameBounds(actors2[slot], 3, 5, 0);
						continue;
					}
					case 12: {
						// Homes from its first update, because spawn leaves dir at 0, and stops
						// updating once dir is nonzero. Frames cycle 17 to 19, resetting whenever
						// the frame reaches a multiple of 20.
						if (actors2[slot].dir != 0) {
							continue;
						}
						stepHoming(actors2[slot]);
						placeSprite(slot, 14, 14);
						actors2[slot].frame++;
						if (actors2[slot].frame % 20 != 0) {
							continue;
						}
						actors2[slot].frame = 17;
						continue;
					}
				}
			}
		}
	}

}
