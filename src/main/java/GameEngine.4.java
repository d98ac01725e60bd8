/*
 * Draws the battle scene's actors and enemies with the effect animations layered on them, and
 * drives their per-frame interaction calls. Every sprite piece follows one pattern: a frame entry
 * goes to setFrameFromArray, setFrameFromC5 or setClipFromC5, which fill clipX, clipY, clipW and
 * clipH, then setFacing runs and canvas.drawImageClip cuts that rectangle from an image. Passing
 * -cameraX2 and -cameraY as the last two arguments turns world positions into screen positions.
 * Right-facing pieces add their stored x offset to posX, while other facings mirror it across the
 * width taken from attackWeights[spriteId + 2]. Several effects keep their animation step in
 * shared fields or in an actor's stateVars and advance it once per draw call, so each call shows
 * one frame.
 */
import javax.microedition.lcdui.Image;

// Fields of the game engine and its drawing routines for actors, enemies, auras and mob effects.
// Members declared elsewhere in this class that are used here:
//   byte[][] animationSequences
//   void setFacing(int, int, int)
//   void setClipFromC5(int, int)
//   void setFrameFromC5(int, int)
//   void setFrameFromArray(short[][], int)
public final class GameEngine
{
    int tileSize = 16;
    public String levelName;
    public int level;
    int phase = 0;
    /**
     * Indexed by comboIndex for layer 36 bodies, which read it only when comboIndex is 0 or 2,
     * giving effectImages3[25] or effectImages3[38].
     */
    int[] comboCodes = {25, 0, 38};
    Image[] enemyImages2;
    Image bodyImage;
    public Image[] bossImages;
    public Image[] effectImages2;
    public Image[] itemFrames;
    Image[] iconImages = new Image[38];
    public Image[] bonusFrames;
    public Image[] bulletFrames;
    public VolumeListener canvas;
    /**
     * Shared counters: here flags[14] picks effectImages2[4 + flags[14] * 9] for dialog markers,
     * and flags[17] alternates between 0 and 1 to switch between bossImages[8] and bossImages[9].
     */
    public int[] flags = new int[70];
    short[][][] frameData;
    private short[][][] extraFrames;
    short[][] frameTable;
    /**
     * Read here as frame lists chosen through animationSequences[0] for the stateVars[7] effect;
     * each entry holds a frame, an x offset, a y offset and a facing value.
     */
    short[][][] collisionMap;
    /**
     * Frame sets passed to setFrameFromArray: set 2 for hit effects, set 3 for auras and set 4 for
     * stateVars[10] effects.
     */
    short[][][] auraFrames;
    /**
     * Frame lists indexed first by effect kind and then by a sequence value; kinds 2, 3 and 4 are
     * used here.
     */
    short[][][][] animationFrames;
    /**
     * Source rectangle for the next drawImageClip, written by the frame setters; it is valid only
     * after one of them has run for the current piece, and each piece overwrites it.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int comboIndex;
    public BattleActor player;
    int cooldown;
    int ammo;
    int coins;
    int dialogIndex;
    /**
     * Added to the x translation in mirrored effect draws; updateEnemies resets it and offsetY2 to
     * 0 before each enemy or player call.
     */
    int offsetX;
    int offsetY2;
    public int alpha2;
    int animIndex;
    /**
     * Both tables are indexed by spriteId + 2. attackWeights acts as the sprite width for culling
     * and mirroring, and defenseWeights as the height used to place markers above the sprite.
     */
    short[] attackWeights;
    short[] defenseWeights;
    /**
     * Selects aura sequence set bonusMode + 5 and yOffsets entry bonusMode - 1, so drawAuras
     * expects a value from 1 to 3.
     */
    int bonusMode;
    public BattleActor[] enemies2;
    BattleActor[] actors3;
    int cameraX2;
    int cameraY;
    /**
     * Per spriteId, picks the effectImages3 entry for layer 33 bodies when comboIndex is nonzero,
     * reading column comboIndex - 1.
     */
    int[][] colorTableB;
    Image[] effectImages3;
    public boolean paused2;
    public boolean autoMode2;
    public boolean isJumping;
    public boolean demoMode;
    /**
     * Indexed by layer and then bodyIndex; each piece is {frame, x offset, y offset, value passed
     * to setFacing}.
     */
    short[][][][] bodyClips;
    public int gameState;
    public int attackReady2;
    public int dialogCharIndex;
    SmsController inventory;
    /**
     * Image choice by effect kind and comboIndex, resolved through effectImages3: row 3 for hit
     * effects, row 4 for stateVars[10] effects and row 5 for auras.
     */
    int[][] equipGroups;
    /**
     * Step in the aura sequence. A negative value keeps drawAuras from drawing, and each drawn
     * frame advances it.
     */
    int flashColor;
    /**
     * For each actor, draws its spawned sprites, then its body, aura marker and dialog marker when
     * it is visible, runs its interaction with the player, and draws its stateVars[10] effect
     * while attackReady2 is 0. A null actors3 draws nothing at all.
     */
    private void drawActors()
    {
        if (actors3 != null)
        {
            for (int i = 0; i < actors3.length; i++)
            {
                // Runs for every actor before the health and level checks, so spawned sprites
                // appear even for hidden or dead actors.
                actors3[i].drawSpawnedSprites();
                BattleActor actor;
                // Bodies and markers are skipped when level + 1 is 51, 52, 53, 54 or 66 and
                // inventory.weaponBought is 1, or when health is 0 or less. The short-circuit
                // ensures actor is assigned before its health is read.
                if (((level + 1 != 51 && level + 1 != 52 && level + 1 != 53 && level + 1 != 54 && level + 1 != 66) || inventory.weaponBought != 1)
                        && (actor = actors3[i]).health > 0)
                {
                    // The layer is spriteId + 2 and indexes bodyClips, frameData, iconImages and
                    // the weight tables. The visibility test below keeps a 48-pixel margin around
                    // a 320-wide view: with cameraX2 at 100 and a width of 40, only posX from 12
                    // to 468 is drawn.
                    actor.layer = actor.spriteId + 2;
                    // only actors close to the visible area are drawn
                    if (actor.posX <= actor.level.cameraX2 + 320 + 48 && actor.posX + actor.level.attackWeights[actor.layer] >= actor.level.cameraX2 - 48)
                    {
							//Main Sprite
							if (actor.bodyIndex != -1)
							{
								// Right-facing pieces add the piece's x and y offsets directly to
								// posX and posY.
								if (actor.facing == 1)
									for (int j = 0; j < actor.level.bodyClips[actor.layer][actor.bodyIndex].length; j++)//frame array
									{
										actor.level.setFacing(actor.facing, actor.level.bodyClips[actor.layer][actor.bodyIndex][j][3], 1);
										// Frame indices past the end of frameData[layer] are
										// skipped, so they never index beyond the layer's frames.
										if (actor.level.bodyClips[actor.layer][actor.bodyIndex][j][0] < actor.level.frameData[actor.layer].length)

											if (actor.layer == 33)
											{
												// Layer 33 uses setFrameFromC5. When comboIndex is 0
												// it draws from its own icon image; any other value
												// n picks effectImages3[colorTableB[spriteId][n -
												// 1]].
												actor.level.setFrameFromC5(actor.layer, actor.level.bodyClips[actor.layer][actor.bodyIndex][j][0]);
												if (actor.level.comboIndex == 0)
													actor.level.canvas.drawImageClip(actor.level.iconImages[actor.layer], actor.level.clipX, actor.level.clipY, actor.level.clipW, actor.level.clipH, actor.posX + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][1], actor.posY + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][2], 0, actor.level.alpha2, -actor.level.cameraX2, -actor.level.cameraY);
												else
													actor.level.canvas.drawImageClip(actor.level.effectImages3[actor.level.colorTableB[actor.spriteId][actor.level.comboIndex - 1]], actor.level.clipX, actor.level.clipY, actor.level.clipW, actor.level.clipH, actor.posX + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][1], actor.posY + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][2], 0, actor.level.alpha2, -actor.level.cameraX2, -actor.level.cameraY);
											}
											else if (actor.layer == 36)
											{
												// Layer 36 draws
												// effectImages3[comboCodes[comboIndex]] when
												// comboIndex is 0 or 2, and bodyImage for any other
												// value, always with the same clip.
												actor.level.setFrameFromC5(actor.layer, actor.level.bodyClips[actor.layer][actor.bodyIndex][j][0]);
												if (actor.level.comboIndex == 0 || actor.level.comboIndex == 2)
													actor.level.canvas.drawImageClip(actor.level.effectImages3[actor.level.comboCodes[actor.level.comboIndex]], actor.level.clipX, actor.level.clipY, actor.level.clipW, actor.level.clipH, actor.posX + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][1], actor.posY + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][2], 0, actor.level.alpha2, -actor.level.cameraX2, -actor.level.cameraY);
												else
													actor.level.canvas.drawImageClip(actor.level.bodyImage, actor.level.clipX, actor.level.clipY, actor.level.clipW, actor.level.clipH, actor.posX + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][1], actor.posY + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][2], 0, actor.level.alpha2, -actor.level.cameraX2, -actor.level.cameraY);
											}
											else
											{
												// Other layers set the clip with setClipFromC5 and
												// pass a fixed 0 in the slot where the layer 33 and
												// 36 paths pass alpha2.
												actor.level.setClipFromC5(actor.layer, actor.level.bodyClips[actor.layer][actor.bodyIndex][j][0]);
												actor.level.canvas.drawImageClip(actor.level.iconImages[actor.layer], actor.level.clipX, actor.level.clipY, actor.level.clipW, actor.level.clipH, actor.posX + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][1], actor.posY + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][2], 0, 0, -actor.level.cameraX2, -actor.level.cameraY);
											}
									}
								else
									for (int j = 0; j < actor.level.bodyClips[actor.layer][actor.bodyIndex].length; j++)
									{
										// Mirrored case: x becomes posX + width - (clipW + x
										// offset). With posX 200, width 40, clipW 10 and an offset
										// of 5, the piece lands at 225, against 205 when facing
										// right.
										actor.level.setFacing(actor.facing, actor.level.bodyClips[actor.layer][actor.bodyIndex][j][3], 1);
										if (actor.level.bodyClips[actor.layer][actor.bodyIndex][j][0] < actor.level.frameData[actor.layer].length)
											if (actor.layer == 33)
											{
												actor.level.setFrameFromC5(actor.layer, actor.level.bodyClips[actor.layer][actor.bodyIndex][j][0]);
												if (actor.level.comboIndex == 0)
													actor.level.canvas.drawImageClip(actor.level.iconImages[actor.layer], actor.level.clipX, actor.level.clipY, actor.level.clipW, actor.level.clipH, actor.posX + actor.level.attackWeights[actor.layer] - (actor.level.clipW + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][1]), actor.posY + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][2], 0, actor.level.alpha2, -actor.level.cameraX2, -actor.level.cameraY);
												else
													actor.level.canvas.drawImageClip(actor.level.effectImages3[actor.level.colorTableB[actor.spriteId][actor.level.comboIndex - 1]], actor.level.clipX, actor.level.clipY, actor.level.clipW, actor.level.clipH, actor.posX + actor.level.attackWeights[actor.layer] - (actor.level.clipW + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][1]), actor.posY + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][2], 0, actor.level.alpha2, -actor.level.cameraX2, -actor.level.cameraY);
											}
											else if (actor.layer != 36)
											{
												actor.level.setClipFromC5(actor.layer, actor.level.bodyClips[actor.layer][actor.bodyIndex][j][0]);
												// Mirrored pieces on other layers pass a fixed 2 in
												// that slot, where the right-facing path passes 0.
												actor.level.canvas.drawImageClip(actor.level.iconImages[actor.layer], actor.level.clipX, actor.level.clipY, actor.level.clipW, actor.level.clipH, actor.posX + actor.level.attackWeights[actor.layer] - (actor.level.clipW + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][1]), actor.posY + actor.level.bodyClips[actor.layer][actor.bodyIndex][j][2], 0, 2, -actor.level.cameraX2, -actor.level.cameraY);
											}
									}
							}

							// The aura marker shows only while auraTimer is positive, gameState is
							// not 3 and the game is not paused. It sits 25 pixels above the top
							// found from defenseWeights.
							if (actor.auraTimer > 0 && actor.level.gameState != 3 && !actor.level.paused2)
							{
								actor.level.canvas.drawImage(actor.level.bossImages[8 + actor.level.flags[17]], actor.posX, actor.posY - actor.level.defenseWeights[actor.layer] - 25, 0, -actor.level.cameraX2, -actor.level.cameraY);
								// flags[17] steps 0, 1, 0 on each drawn marker and is shared by
								// all actors, so the alternation between the two images runs
								// across actors rather than per actor.
								actor.level.flags[17]++;
								if (actor.level.flags[17] > 1)
									actor.level.flags[17] = 0;
							}
							// The dialog marker is drawn only for the actor whose stateVars[0]
							// equals dialogCharIndex, and only while isJumping is set.
							if (actor.level.isJumping && actor.stateVars[0] == actor.level.dialogCharIndex)
							{
								// When stateVars[0] is 6, the enemyImages2 image is skipped and
								// the second image moves from 20 to 5 pixels left of the sprite's
								// centre.
								if (actor.stateVars[0] != 6)
									actor.level.canvas.drawImage(actor.level.enemyImages2[actor.level.dialogCharIndex], actor.posX + actor.level.attackWeights[actor.layer] / 2 - 35, actor.posY - actor.level.defenseWeights[actor.layer] - 25, 36, -actor.level.cameraX2, -actor.level.cameraY);
								if (actor.stateVars[0] != 6)
									actor.level.canvas.drawImage(actor.level.effectImages2[4 + actor.level.flags[14] * 9], actor.posX + actor.level.attackWeights[actor.layer] / 2 - 20, actor.posY - actor.level.defenseWeights[actor.layer] - 6, 36, -actor.level.cameraX2, -actor.level.cameraY);
								else
									actor.level.canvas.drawImage(actor.level.effectImages2[4 + actor.level.flags[14] * 9], actor.posX + actor.level.attackWeights[actor.layer] / 2 - 5, actor.posY - actor.level.defenseWeights[actor.layer] - 6, 36, -actor.level.cameraX2, -actor.level.cameraY);
							}
                    }
                }
				// Interaction with the player runs for every actor on every call, whatever its
				// health, visibility or level.
				actors3[i].interactWith(player);
				// The stateVars[10] effect is drawn only when attackReady2 is 0, under the same
				// level and weapon rule as the body; unlike the body, its health is not checked.
				if (attackReady2 == 0)
				{
					if ((level + 1 != 51 && level + 1 != 52 && level + 1 != 53
							&& level + 1 != 54 && level + 1 != 66) || inventory.weaponBought != 1) {
						int index = i;
						GameEngine engine = this;
						// A negative stateVars[10] means no effect. Otherwise it indexes
						// animationSequences[9], whose value picks the frame list in
						// animationFrames[4]; the step is not advanced here.
						if (actors3[index].stateVars[10] >= 0 && !engine.paused2) {
							for (int j = 0; j < engine.animationFrames[4][engine.animationSequences[9][engine.actors3[index].stateVars[10]]].length; j++)
							{
								engine.setFrameFromArray(engine.auraFrames[4], engine.animationFrames[4][engine.animationSequences[9][engine.actors3[index].stateVars[10]]][j][0]);
								if (engine.actors3[index].facing == 1) {
									engine.setFacing(engine.actors3[index].facing, engine.animationFrames[4][engine.animationSequences[9][engine.actors3[index].stateVars[10]]][j][3], 1);
									// Facing right shifts the effect 5 pixels left; the mirrored
									// path also adds offsetX to the x translation.
									engine.canvas.drawImageClip(engine.effectImages3[engine.equipGroups[4][engine.comboIndex]], engine.clipX, engine.clipY, engine.clipW, engine.clipH, engine.actors3[index].posX + engine.animationFrames[4][engine.animationSequences[9][engine.actors3[index].stateVars[10]]][j][1] - 5, engine.actors3[index].posY + engine.animationFrames[4][engine.animationSequences[9][engine.actors3[index].stateVars[10]]][j][2], 0, engine.alpha2, -engine.cameraX2, -engine.cameraY);
								} else {
									engine.setFacing(engine.actors3[index].facing, engine.animationFrames[4][engine.animationSequences[9][engine.actors3[index].stateVars[10]]][j][3], 1);
									engine.canvas.drawImageClip(engine.effectImages3[engine.equipGroups[4][engine.comboIndex]], engine.clipX, engine.clipY, engine.clipW, engine.clipH, engine.actors3[index].posX + engine.attackWeights[engine.actors3[index].spriteId + 2] - 5 - (engine.clipW + engine.animationFrames[4][engine.animationSequences[9][engine.actors3[index].stateVars[10]]][j][1]), engine.actors3[index].posY + engine.animationFrames[4][engine.animationSequences[9][engine.actors3[index].stateVars[10]]][j][2], 0, engine.alpha2, -engine.cameraX2 + engine.offsetX, -engine.cameraY);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * In mode 0 it draws spawned sprites, and in any other mode it runs interactions. It does this
	 * for each enemy that has a sprite, a body and health of exactly 1. The player part runs once
	 * per enemy slot while the player's health is 1 or demoMode is on, so in interaction mode the
	 * player is checked against every enemy, including those skipped above.
	 */
	private void updateEnemies(int mode)
	{
		if (enemies2 != null)
		{
			for (int i = 0; i <= enemies2.length - 1; i++)
			{
				if (enemies2[i].spriteId != -1 && enemies2[i].health == 1 && enemies2[i].bodyIndex != -1)
				{
					// Both shifts are cleared before each call, so any value set earlier in the
					// frame is not applied to this one.
					offsetX = 0;
					offsetY2 = 0;
					if (mode == 0)
					{
						enemies2[i].drawSpawnedSprites();
					}
					else
					{
						enemies2[i].interactWith(player);
					}
				}
				// Because this check sits inside the loop, an empty enemies2 array never reaches
				// the player calls.
				if (player.health == 1 || demoMode)
				{
					offsetX = 0;
					offsetY2 = 0;
					if (mode == 0)
					{
						player.drawSpawnedSprites();
					}
					else
					{
						player.interactWith(enemies2[i]);
					}
				}
			}
		}
	}
	/**
	 * Draws one aura frame around enemies2[enemyIndex] and advances flashColor. It needs autoMode2
	 * on, health exactly 1, a non-negative flashColor and a spriteId other than 16 or 27. The
	 * sequence set is animationSequences[bonusMode + 5].
	 */
	private void drawAuras(int enemyIndex)
	{
		// Only the third entry depends on the enemy. With defenseWeights 40, bonusMode 1 or 2
		// gives a base y of posY - 10 + 0 + 10 = posY, while bonusMode 3 gives posY - 10 + 10 + 10
		// = posY + 10.
		int[] yOffsets =
		{
			0, 0, this.defenseWeights[this.enemies2[enemyIndex].spriteId + 2] / 4
		};
		if ((this.autoMode2 && this.enemies2[enemyIndex].spriteId != 27) && this.enemies2[enemyIndex].spriteId != 16 && this.enemies2[enemyIndex].health == 1 && this.flashColor >= 0)
		{
			for (int k = 0; k < this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.flashColor]].length; k++)
			{
				this.setFrameFromArray(this.auraFrames[3], this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.flashColor]][k][0]);
				// Auras are always drawn with facing 1, so they are never mirrored, and they sit
				// 10 pixels left of posX.
				this.setFacing(1, this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.flashColor]][k][3], 1);
				this.canvas.drawImageClip(this.effectImages3[this.equipGroups[5][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX - 10 + this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.flashColor]][k][1], (this.enemies2[enemyIndex].posY - this.defenseWeights[this.enemies2[enemyIndex].spriteId + 2] / 4 + yOffsets[this.bonusMode - 1] + 10) + this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.flashColor]][k][2], 0, this.alpha2, -this.cameraX2, -this.cameraY);
			}
			// Advanced once per call and wrapped to 0 after the last entry of the current set;
			// with four entries it runs 0, 1, 2, 3, 0.
			this.flashColor++;
			if (this.flashColor > this.animationSequences[this.bonusMode + 5].length - 1)
			{
				this.flashColor = 0;
			}
		}
	}
	/**
	 * Draws up to three effect animations on enemies2[enemyIndex], each driven by its own
	 * stateVars entry: a one-shot sequence in stateVars[7], an ongoing effect in stateVars[10],
	 * and a two-layer hit effect while hitFlag is 1.
	 */
	private void drawMobEffects(int enemyIndex)
	{
		// stateVars[7] indexes animationSequences[0], whose value selects a frame list in
		// collisionMap. That list is drawn from frameTable with effectImages3[45], and its y comes
		// from stateVars[8] rather than posY.
		if (this.enemies2[enemyIndex].stateVars[7] >= 0)
		{
			for (int k = 0; k < this.collisionMap[this.animationSequences[0][this.enemies2[enemyIndex].stateVars[7]]].length; k++)
			{
				this.setFrameFromArray(this.frameTable, this.collisionMap[this.animationSequences[0][this.enemies2[enemyIndex].stateVars[7]]][k][0]);
				if (this.enemies2[enemyIndex].facing == 1)
				{
					this.setFacing(this.enemies2[enemyIndex].facing, this.collisionMap[this.animationSequences[0][this.enemies2[enemyIndex].stateVars[7]]][k][3], 1);
					this.canvas.drawImageClip(this.effectImages3[45], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX + this.collisionMap[this.animationSequences[0][this.enemies2[enemyIndex].stateVars[7]]][k][1], this.enemies2[enemyIndex].stateVars[8] + this.collisionMap[this.animationSequences[0][this.enemies2[enemyIndex].stateVars[7]]][k][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
				}
				else
				{
					this.setFacing(this.enemies2[enemyIndex].facing, this.collisionMap[this.animationSequences[0][this.enemies2[enemyIndex].stateVars[7]]][k][3], 1);
					this.canvas.drawImageClip(this.effectImages3[45], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX + this.attackWeights[this.enemies2[enemyIndex].spriteId + 2] - (this.clipW + this.collisionMap[this.animationSequences[0][this.enemies2[enemyIndex].stateVars[7]]][k][1]), this.enemies2[enemyIndex].stateVars[8] + this.collisionMap[this.animationSequences[0][this.enemies2[enemyIndex].stateVars[7]]][k][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
				}
			}
			// The step advances once per call and becomes -1 after the last entry, so the effect
			// plays once and then stops until stateVars[7] is set again; with three entries it
			// runs 0, 1, 2, -1.
			this.enemies2[enemyIndex].stateVars[7]++;
			if (this.enemies2[enemyIndex].stateVars[7] > this.animationSequences[0].length - 1)
			{
				this.enemies2[enemyIndex].stateVars[7] =  - 1;
			}
		}
		// Same effect as the one drawn for actors in drawActors, but not gated by attackReady2;
		// pausing hides it, and the step is not advanced here.
		if (this.enemies2[enemyIndex].stateVars[10] >= 0 && !this.paused2)
		{
			for (int k = 0; k < this.animationFrames[4][this.animationSequences[9][this.enemies2[enemyIndex].stateVars[10]]].length; k++)
			{
				this.setFrameFromArray(this.auraFrames[4], this.animationFrames[4][this.animationSequences[9][this.enemies2[enemyIndex].stateVars[10]]][k][0]);
				if (this.enemies2[enemyIndex].facing == 1)
				{
					this.setFacing(this.enemies2[enemyIndex].facing, this.animationFrames[4][this.animationSequences[9][this.enemies2[enemyIndex].stateVars[10]]][k][3], 1);
					this.canvas.drawImageClip(this.effectImages3[this.equipGroups[4][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX + this.animationFrames[4][this.animationSequences[9][this.enemies2[enemyIndex].stateVars[10]]][k][1] - 5, this.enemies2[enemyIndex].posY + this.animationFrames[4][this.animationSequences[9][this.enemies2[enemyIndex].stateVars[10]]][k][2], 0, this.alpha2, -this.cameraX2, -this.cameraY);
				}
				else
				{
					this.setFacing(this.enemies2[enemyIndex].facing, this.animationFrames[4][this.animationSequences[9][this.enemies2[enemyIndex].stateVars[10]]][k][3], 1);
					this.canvas.drawImageClip(this.effectImages3[this.equipGroups[4][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX + this.attackWeights[this.enemies2[enemyIndex].spriteId + 2] - 5 - (this.clipW + this.animationFrames[4][this.animationSequences[9][this.enemies2[enemyIndex].stateVars[10]]][k][1]), this.enemies2[enemyIndex].posY + this.animationFrames[4][this.animationSequences[9][this.enemies2[enemyIndex].stateVars[10]]][k][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
				}
			}
		}
		// While hitFlag is 1, two layers drawn from animationSequences[4] and [5] share the step
		// stateVars[17], so [5] needs at least as many entries as [4].
		if (this.enemies2[enemyIndex].hitFlag == 1)
		{
			for (int k = 0; k < this.animationFrames[2][this.animationSequences[4][this.enemies2[enemyIndex].stateVars[17]]].length; k++)
			{
				this.setFrameFromArray(this.auraFrames[2], this.animationFrames[2][this.animationSequences[4][this.enemies2[enemyIndex].stateVars[17]]][k][0]);
				if (this.enemies2[enemyIndex].facing == 1)
				{
					this.setFacing(this.enemies2[enemyIndex].facing, this.animationFrames[2][this.animationSequences[4][this.enemies2[enemyIndex].stateVars[17]]][k][3], 1);
					// The first layer sits at posX - 40 and stateVars[8] + 50 when facing right;
					// the mirrored path adds no extra x shift.
					this.canvas.drawImageClip(this.effectImages3[this.equipGroups[3][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX - 40 + this.animationFrames[2][this.animationSequences[4][this.enemies2[enemyIndex].stateVars[17]]][k][1], this.enemies2[enemyIndex].stateVars[8] + 50 + this.animationFrames[2][this.animationSequences[4][this.enemies2[enemyIndex].stateVars[17]]][k][2], 0, this.alpha2, -this.cameraX2, -this.cameraY);
				}
				else
				{
					this.setFacing(this.enemies2[enemyIndex].facing, this.animationFrames[2][this.animationSequences[4][this.enemies2[enemyIndex].stateVars[17]]][k][3], 1);
					this.canvas.drawImageClip(this.effectImages3[this.equipGroups[3][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX + this.attackWeights[this.enemies2[enemyIndex].spriteId + 2] - (this.clipW + this.animationFrames[2][this.animationSequences[4][this.enemies2[enemyIndex].stateVars[17]]][k][1]), this.enemies2[enemyIndex].stateVars[8] + 50 + this.animationFrames[2][this.animationSequences[4][this.enemies2[enemyIndex].stateVars[17]]][k][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
				}
			}
			for (int k = 0; k < this.animationFrames[2][this.animationSequences[5][this.enemies2[enemyIndex].stateVars[17]]].length; k++)
			{
				this.setFrameFromArray(this.auraFrames[2], this.animationFrames[2][this.animationSequences[5][this.enemies2[enemyIndex].stateVars[17]]][k][0]);
				if (this.enemies2[enemyIndex].facing == 1)
				{
					this.setFacing(this.enemies2[enemyIndex].facing, this.animationFrames[2][this.animationSequences[5][this.enemies2[enemyIndex].stateVars[17]]][k][3], 1);
					// The second layer follows posY + 15 instead of stateVars[8], shifted 20
					// pixels left when facing right and 10 pixels right when mirrored.
					this.canvas.drawImageClip(this.effectImages3[this.equipGroups[3][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX - 20 + this.animationFrames[2][this.animationSequences[5][this.enemies2[enemyIndex].stateVars[17]]][k][1], this.enemies2[enemyIndex].posY + 15 + this.animationFrames[2][this.animationSequences[5][this.enemies2[enemyIndex].stateVars[17]]][k][2], 0, this.alpha2, -this.cameraX2, -this.cameraY);
				}
				else
				{
					this.setFacing(this.enemies2[enemyIndex].facing, this.animationFrames[2][this.animationSequences[5][this.enemies2[enemyIndex].stateVars[17]]][k][3], 1);
					this.canvas.drawImageClip(this.effectImages3[this.equipGroups[3][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemies2[enemyIndex].posX + 10 + this.attackWeights[this.enemies2[enemyIndex].spriteId + 2] - (this.clipW + this.animationFrames[2][this.animationSequences[5][this.enemies2[enemyIndex].stateVars[17]]][k][1]), this.enemies2[enemyIndex].posY + 15 + this.animationFrames[2][this.animationSequences[5][this.enemies2[enemyIndex].stateVars[17]]][k][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
				}
			}
			// After the last step of animationSequences[4], the step resets to 0 and hitFlag
			// clears, which ends the effect after one full pass.
			this.enemies2[enemyIndex].stateVars[17]++;
			if (this.enemies2[enemyIndex].stateVars[17] >= this.animationSequences[4].length)
			{
				this.enemies2[enemyIndex].stateVars[17] = 0;
				this.enemies2[enemyIndex].hitFlag = 0;
			}
		}
	}
}
