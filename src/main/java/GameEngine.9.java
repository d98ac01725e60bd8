/*
 * Runs per-frame platform movement for the player actor on a tile grid shared with other actors. A
 * jump sets the airborne flag paused, and the vertical speed is animStep minus five times
 * flags[2], which applyFallSpeed subtracts from player.y. resolveCollisions then pushes the player
 * out of tiles and actors, lands it, bumps its head or starts a fall. It judges each move against
 * the x, y and top it saved at the end of its previous run. Landing goes through resetFlags, which
 * clears the airborne state.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine
{
    // fields
    int tileSize = 16;

	public int level;

	int phase = 0;
	short pendingAction = -1;
	int[] comboCodes = {25, 0, 38};
	public Image backgroundImage;

	Image[] enemyImages, enemyImages2, itemImages, effectImages;
	public Image[] bossImages, effectImages2;
	Image[] iconImages = new Image[38];
	public Image[] bonusFrames, bulletFrames;

	/**
	 * flags[2] is subtracted from animStep in steps of 5 to give the vertical speed, and flags[49]
	 * marks a landing on an actor during one resolveCollisions pass.
	 */
	public int[] flags = new int[70];
	public int keyCode;
	public int gravityStep;
	private int idleValue;
	public boolean autoMode;
	public boolean battleOver;

	public BattleActor player;
	int accessoryIdx;
	private int attackMode2;
	int offsetY;

	/**
	 * baseY, offsetY and hitTopY hold the y, x and top that the last resolveCollisions left, so a
	 * blocked move can be undone.
	 */
	private int baseY;
	private int hitTopY, hitBottomY;
	private int alignResult;
	private int dodgeFrames;
	int animStep, attackPower, animIndex, hitCount;
	int fallTicks, bodyWidth;
	private int bottomOffset, hitInsetRight;
	int cameraX2;
	int shopMode;

	int levelWidth, equipSlot, craftProgress;
	Sprite[] actors;
	/**
	 * Indexed [column][row], with craftProgress bounding the first index and equipSlot the second;
	 * values above solidThreshold block from every side, while values of 0 or more can be landed
	 * on.
	 */
	short[][] collisionMap2;
	int solidThreshold;

	// flags
	public boolean paused;
	public boolean clampDisabled;
	public boolean blinkScreen;
	public boolean ceilingHit;
	public boolean groundFound;
	public boolean bonusActive;
	public boolean attacking;
	public boolean bossRoom;

	public int gameState;

	public ImageLoader dialogMenu;

	private int hazardPhase;
	private int hazardDir;

	// RETURNS THE Y OF THE FIRST ROW FROM STARTY DOWN WHOSE TILE AT X IS IN THE CURRENT TILE GROUP, OR 0
	private int findSolidTileRow( int unusedArg, int x, int startY )
	{
		// Row 0 is always skipped, so 0 means no match; with tileSize 16, startY 40 begins at row
		// 2 and a match at row 5 returns 80.
		int result = 0;
		for ( int row = startY / tileSize; row <= equipSlot; row++)
		{
			if ( row <= 0 || row >= equipSlot )
				continue;
			for ( int k = 0; k < dialogMenu.tileGroups[dialogMenu.groupIndex].length; k++)
			{
				if ( collisionMap2[x / tileSize][row] == dialogMenu.tileGroups[dialogMenu.groupIndex][k] )
				{
					result = row * tileSize;
					// Pushing both counters past their bounds ends both loops at the first match.
					row = 10000;
					k = 10000;
				}
			}
		}
		return result;
	}

	// CLEARS THE AIRBORNE STATE WHEN THE PLAYER LANDS
	private void resetFlags()
	{
		// Zeroing flags[2] restores the full animStep speed for the next jump.
		flags[2] = 0;
		paused = false;
		attacking = false;
		bonusActive = false;
		if ( keyCode == idleValue )
		{
			autoMode = false;
		}
		if ( gravityStep == idleValue )
		{
			battleOver = false;
			gravityStep = 0;
		}
		// States 4, 5 and 15 upward keep their animation; any other becomes 8 or 13 by the jump
		// mode that just ended.
		if ( player.state != 5 && player.state != 4 && player.state < 15 )
		{
			if ( attackMode2 == 0 )
			{
				player.state = 8;
			}
			else
			{
				player.state = 13;
			}
			player.advanceAnimation(0);
		}
		updateHitBoxes();
	}

	// CLAMPS THE PLAYER TO THE LEVEL AND PUSHES IT SIDEWAYS OUT OF SOLID TILES
	private void alignToClimb()
	{
		// Reduces to !blinkScreen || bossRoom, so this only returns while blinkScreen is set
		// outside a boss room.
		boolean climbAllowed = !blinkScreen && !bossRoom || bossRoom;
		if ( !climbAllowed )
		{
			return;
		}
		if ( gameState != 13 || collisionMap2 == null )
		{
			return;
		}
		if ( player.x < 0 )
		{
			player.x = 0;
		}
		else if ( player.x + bodyWidth + 3 > levelWidth )
		{
			player.x = levelWidth - bodyWidth - 3;
		}
		updateHitBoxes();
		if ( player.bottom / tileSize < 0 || player.bottom / tileSize >= equipSlot )
		{
			return;
		}
		// alignment result: 0=none, 1=solid on the right, 2=solid on the left
		alignResult = 0;
		// Rows are tested right column first, so a row with a solid right column never tests the
		// left, and a confirmed right side wins.
		for ( int tileX = player.top / tileSize; tileX <= ( player.bottom - 1 ) / tileSize; tileX++)
		{
			if ( tileX < 0 || tileX >= equipSlot )
			{
				continue;
			}
			if ( collisionMap2[player.right / tileSize][tileX] > solidThreshold )
			{
				updateBounds();
				// A push needs the rows between hitTopY and hitBottomY to confirm the same column,
				// so an edge grazing a wall alone does not move the player.
				for ( int tileY = hitTopY / tileSize; tileY <= ( hitBottomY - 1 ) / tileSize; tileY++)
				{
					if ( tileY < 0 || tileY >= equipSlot )
					{
						continue;
					}
					if ( collisionMap2[player.right / tileSize][tileY] > solidThreshold )
					{
						alignResult = 1;
						break;
					}
				}
				if ( alignResult == 1 )
				{
					break;
				}
				continue;
			}
			if ( collisionMap2[player.left / tileSize][tileX] > solidThreshold )
			{
				updateBounds();
				for ( int tileY = hitTopY / tileSize; tileY <= ( hitBottomY - 1 ) / tileSize; tileY++)
				{
					if ( tileY < 0 || tileY >= equipSlot )
					{
						continue;
					}
					if ( collisionMap2[player.left / tileSize][tileY] > solidThreshold )
					{
						alignResult = 2;
						break;
					}
				}
				if ( alignResult == 2 )
				{
					break;
				}
			}
		}
		if ( alignResult == 1 )
		{
			// With tileSize 16 and right at 50, the column starts at 48 and x becomes 48 -
			// bodyWidth - 1 + hitInsetRight, just clear of it.
			player.x = player.right / tileSize * tileSize - bodyWidth - 1 + hitInsetRight;
			updateHitBoxes();
			return;
		}
		if ( alignResult == 2 )
		{
			// Left at 37 gives 32 + 16 = 48, the column's right edge, less bottomOffset.
			player.x = player.left / tileSize * tileSize + tileSize - bottomOffset;
			updateHitBoxes();
		}
	}

	// RESOLVES ALL COLLISIONS FOR THE CURRENT FRAME, ADJUSTING PLAYER POSITION AND STATE
	private void resolveCollisions()
	{
		updateHitBoxes();
		if ( !clampDisabled )
		{
			if ( player.x < 0 )
			{
				player.x = 0;
			}
			else if ( player.x + bodyWidth + 3 > levelWidth )
			{
				player.x = levelWidth - bodyWidth - 3;
			}
		}
		if ( collisionMap2 != null )
		{
			updateHitBoxes();
			// Sideways pushes out of actors only run while the whole body lies inside the grid.
			if ( player.left / tileSize >= 0 && player.right / tileSize < craftProgress && player.top / tileSize >= 0 && player.bottom / tileSize < equipSlot && actors != null )
			{
				updateHitBoxes();
				for ( int idx = 0; idx < actors.length; idx++)
				{
					if ( actors[idx].tag != 0 || actors[idx].state < 0 || !collidesWith( idx ) )
						continue;
					updateBounds();
					if ( player.left <= actors[idx].right && player.right >= actors[idx].left && hitBottomY > actors[idx].top && hitTopY < actors[idx].bottom )
					{
						// Goes to the actor's left when straddling its x while facing 0 or its
						// left edge while facing 1, otherwise against its right side.
						if ( player.facing == 0 && player.right >= actors[idx].x && player.left < actors[idx].x || player.facing == 1 && player.right >= actors[idx].left && player.left <= actors[idx].left )
						{
							player.x = actors[idx].left - bodyWidth - 1 + hitInsetRight;
						}
						else
						{
							player.x = actors[idx].right - bottomOffset;
						}
						updateHitBoxes();
					}
				}
			}
			updateHitBoxes();
			// landing on or bumping into actors while airborne
			flags[49] = 0;
			if ( actors != null && paused )
			{
				updateHitBoxes();
				for ( int idx = 0; idx < actors.length; idx++)
				{
					if ( actors[idx].state < 0 || actors[idx].tag < 0 )
						continue;
					// A negative speed means moving down, so actors are landed on; while rising
					// only tag 0 actors act as ceilings.
					if ( animStep - flags[2] * 5 < 0 )
					{
						// Lands only if the previous y was above the actor's top, with 4 pixels of
						// slack for type 1 or less; idx 1000 stops at the first landing.
						if ( collidesWith( idx ) && ( baseY < actors[idx].top || actors[idx].type <= 1 && baseY - 4 <= actors[idx].top ) )
						{
							baseY = player.y;
							player.y = actors[idx].top;
							if ( keyCode == 49 || keyCode == 51 )
							{
								autoMode = false;
							}
							flags[49] = 2;
							updateHitBoxes();
							idx = 1000;
						}
						continue;
					}
					if ( actors[idx].tag != 0 )
						continue;
					if ( isInside( idx, 1 ) )
					{
						// The horizontal move is undone first; only an overlap that survives at
						// the old x counts as a head bump.
						player.x = offsetY;
						cameraX2 = shopMode;
						updateHitBoxes();
						if ( isInside( idx, 1 ) )
						{
							// animStep 12 gives flags[2] = 3 and speed 12 - 15 = -3, so the player
							// falls at once.
							flags[2] = animStep / 5 + 1;
							player.y = actors[idx].bottom + 45 + 1;
							baseY = player.y;
							if ( attackMode2 == 0 )
							{
								if ( !bonusActive )
								{
									player.state = 3;
								}
								else
								{
									player.state = 3;
								}
							}
							else
							{
								boolean bonusSprite = bonusActive;
								player.state = 10;
							}
							player.advanceAnimation(0);
							updateHitBoxes();
						}
						// Only the first overlapping actor is handled, whether or not restoring x
						// cleared it.
						idx = actors.length;
					}
				}
				if ( flags[49] == 2 )
				{
					resetFlags();
					flags[49] = 0;
				}
			}
			// landing on or bumping into tiles while airborne
			if ( paused )
			{
				if ( animStep - flags[2] * 5 < 0 )
				{
					// Sweeps every row between previous and current y so a fast fall cannot skip a
					// floor: baseY 70 and y 84 scan rows 4 and 5, and row 5 lands the player at y
					// 80 if its tile is 0 or more and the one above is at most solidThreshold.
					for ( int idx = baseY / tileSize; idx <= player.y / tileSize; idx++)
					{
						for ( int cell = player.left / tileSize; cell <= player.right / tileSize; cell++)
						{
							if ( idx - 1 >= 0 && idx < equipSlot && collisionMap2[cell][idx] >= 0 && collisionMap2[cell][idx - 1] <= solidThreshold && baseY <= idx * tileSize )
							{
								baseY = player.y;
								player.y = idx * tileSize;
								if ( keyCode == 49 || keyCode == 51 )
								{
									autoMode = false;
								}
								resetFlags();
								idx = 1000;
								cell = 1000;
							}
						}
					}
				}
				else
				{
					// The first sweep undoes the horizontal move when a solid tile lies between
					// hitTopY's row and the top row; the second repeats at the restored x and ends
					// the rise if still blocked.
					for ( int idx = ( player.left + 1 ) / tileSize; idx <= ( player.right - 1 ) / tileSize; idx++)
					{
						for ( int cell = hitTopY / tileSize; cell >= player.top / tileSize; cell--)
						{
							if ( idx < 0 || idx >= craftProgress || cell < 0 || cell >= equipSlot || collisionMap2[idx][cell] <= solidThreshold )
								continue;
							player.x = offsetY;
							cameraX2 = shopMode;
							updateHitBoxes();
							cell = 1000;
							idx = 1000;
						}
					}
					for ( int idx = ( player.left + 1 ) / tileSize; idx <= ( player.right - 1 ) / tileSize; idx++)
					{
						for ( int cell = hitTopY / tileSize; cell >= player.top / tileSize; cell--)
						{
							if ( idx < 0 || idx >= craftProgress || cell < 0 || cell >= equipSlot || collisionMap2[idx][cell] <= solidThreshold )
								continue;
							baseY = player.y;
							// Places the player 46 pixels below the blocking tile's bottom with
							// the speed turned downward, as for actors.
							player.y = cell * tileSize + tileSize + 45 + 1;
							flags[2] = animStep / 5 + 1;
							if ( attackMode2 == 0 )
							{
								player.state = 3;
							}
							else
							{
								player.state = 10;
							}
							player.advanceAnimation(0);
							idx = 1000;
							cell = 1000;
						}
					}
				}
			}
			updateHitBoxes();
			// start falling when nothing is left underfoot
			if ( player.left / tileSize >= 0 && player.right / tileSize < craftProgress && player.top >= 0 )
			{
				if ( actors != null )
				{
					for ( int idx = 0; idx < actors.length; idx++)
					{
						// Standing exactly on an actor's top within its span sets ceilingHit,
						// which stops the fall below.
						if ( actors[idx].tag != -1 && actors[idx].state != -1 && !paused && player.y == actors[idx].top && player.left + 1 <= actors[idx].right && player.right >= actors[idx].left )
						{
							ceilingHit = true;
						}
					}
				}
				if ( !paused )
				{
					for ( int idx = player.left / tileSize; idx <= player.right / tileSize; idx++)
					{
						// Footing holds only if a tile of 0 or more lies in the bottom row and y
						// sits exactly on that row's top edge.
						if ( idx < 0 || idx >= craftProgress || collisionMap2[idx][player.bottom / tileSize] < 0 || player.y != player.bottom / tileSize * tileSize )
							continue;
						groundFound = false;
						idx = 1000;
					}
					if ( groundFound && !ceilingHit )
					{
						// Unsupported, the player falls from the previous y with flags[2] making
						// the speed negative at once.
						paused = true;
						attackMode2 = 0;
						flags[2] = animStep / 5 + 1;
						player.y = baseY;
						if ( player.state != 4 && player.state != 5 )
						{
							if ( attackMode2 == 0 )
							{
								player.state = 3;
							}
							else
							{
								player.state = 10;
							}
							player.advanceAnimation(0);
						}
					}
				}
				// Reset so the next frame again assumes no support until a tile or actor shows
				// one.
				ceilingHit = false;
				groundFound = true;
			}
		}
		// Saved even when collisionMap2 is null, for the next call.
		baseY = player.y;
		offsetY = player.x;
		hitTopY = player.top;
	}

	// MOVES THE AIRBORNE PLAYER VERTICALLY BY THE CURRENT JUMP SPEED
	private void applyFallSpeed()
	{
		// animStep 10 with flags[2] 1 raises y by 5; with flags[2] 3 it lowers it by 5.
		if ( paused )
		{
			if ( attackMode2 == 1 || attackMode2 == 2 || attackMode2 == 3 )
			{
				player.drawSubSprites(dodgeFrames);
			}
			player.y -= animStep - flags[2] * 5;
		}
	}

	// STARTS A JUMP IN THE GIVEN MODE UNLESS ALREADY AIRBORNE, AND SETS ITS ANIMATION
	public final void setMoveMode( int mode )
	{
		// Mode and airborne state are only taken from the ground, but the jump animation is set
		// either way unless state is 5.
		if ( !paused )
		{
			attackMode2 = mode;
			paused = true;
			dodgeFrames = 8;
		}
		if ( player.state != 5 )
		{
			if ( mode != 0 )
			{
				player.state = 7;
				player.frame = 0;
			}
			else
			{
				player.state = 2;
				player.frame = 0;
			}
		}
	}

	// STARTS A SECOND JUMP WHILE AIRBORNE AND STORES THE POSITION IT STARTED FROM
	private void setRetreatMode( int mode )
	{
		// Allowed once per airborne phase, as bonusActive stays set until resetFlags clears it;
		// the start point goes to hazardPhase and hazardDir.
		if ( paused && !bonusActive )
		{
			flags[3] = 0;
			hazardPhase = player.x;
			hazardDir = player.y;
			attackMode2 = mode;
			bonusActive = true;
			dodgeFrames = 8;
		}
		if ( player.state != 5 )
		{
			if ( mode != 0 )
			{
				player.state = 9;
				player.frame = 0;
			}
			else
			{
				player.state = 11;
				player.frame = 0;
			}
		}
	}
}
