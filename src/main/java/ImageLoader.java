import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{

    GameEngine          engine;
    private InputStream mapStream;
    int                 tileIndex;
    int                 tileX;
    int                 tileY;
    int                 tileFlip;
    int                 stage;
    private int         cameraMaxY;
    private int         focusX;
    private int         cameraMargin;
    private int         cameraOffset;
    int                 cameraXCopy;
    private int         spriteSlot;
    short               topHeights[];
    short               platforms[][];
    short               blocks[][];
    private short       decorations[][];
    private byte        stageOffsetA[] = {
	0, 11, 1, 2, 3, 1, 3
    };
    private byte        stageOffsetB[] = {
	0, 0, 8, 0, 0, 11, 0
    };
    byte                sequenceTable[][] = {
	new byte[0], {
	    10, 19 
	}, {
	    0, 0 
	}, {
	    12, 12 
	}, {
	    8, 8 
	}, new byte[2], {
	    0, 0 
	}
    };
    private byte        bossLevels[] = {
	7, 13, 19, 25, 31, 40 
    };
    byte                groupIdsA[][];
    byte                groupIdsB[][];
    private int         stageIndexMap[];
    int                 spare1;
    int                 spare2;
    int                 spare3;
    int                 spare4;

    public ImageLoader(GameEngine game)
    {
	groupIdsA = (new byte[][] {
	    new byte[0], {
		0, 1, 2, 3, 4, 24, 25
	    }, {
		0, 1, 4, 5, 10, 11
	    }, {
		0, 1, 2, 34, 5, 12, 13
	    }, {
		0, 1, 2, 3, 4, 8, 13
	    }, {
		-1
	    }, {
		0, 1, 2, 3, 4, 5, 6, 7
	    }
	});
	groupIdsB = (new byte[][] {
	    new byte[0], {
		3, 4, 24, 25
	    }, {
		4, 5, 10, 11
	    }, {
		34, 5, 12, 13
	    }, {
		3, 4, 8, 13
	    }, {
		-1
	    }, {
		4, 5, 6, 7
	    }
	});
	stageIndexMap = (new int[] {
	    7, 
	    0, 0, 13, 0, 0, 19, 0, 22, 25, 
	    0, 0, 31, 0, 0, 36
	});
	engine = game;
    }

    /**
     * The pool fills with placeholder actors of type -1 from slot 7 to the end. This is only run
     * on the start stage, where the actor array was given extra room.
     */
    private void initSprites()
    {
	for (int idx = 7; idx <= engine.actors.length - 1; idx++)
	    engine.actors[idx] = new BattleActor(engine, -1);

    }

    /**
     * This resets a pooled actor in a slot for reuse with new stats for the current stage. An
     * empty slot is left untouched. It mirrors the normal-stage branch of the map loader, without
     * the boss or extra-parameter multipliers.
     */
    public final void placeSprite(int posX, int posY, int slot, int type)
    {
	if (this.engine.actors[slot] == null)
	    return;
	this.engine.actors[slot].type = type;
	this.engine.actors[slot].posX = posX;
	this.engine.actors[slot].posY = posY;
	this.engine.actors[slot].data[0] = posX;
	if (this.engine.actors[slot].type == 16)
	    this.engine.actors[slot].hitPoints = 1;
	else
	    this.engine.actors[slot].hitPoints = scaledStat(10, this.engine.statTable[0][0][this.engine.statTable[1][0][type]], this.engine.statTable[0][6][this.engine.statTable[1][0][type]], this.engine.statTable[0][7][this.engine.statTable[1][4][this.engine.stage]], this.engine.stage);
	this.engine.actors[slot].strength = scaledStat(1000, this.engine.statTable[0][1][this.engine.statTable[1][1][type]], this.engine.statTable[0][5][this.engine.statTable[1][1][type]], this.engine.statTable[0][4][this.engine.statTable[1][1][type]], this.engine.stage);
	this.engine.actors[slot].speedX = this.engine.statTable[0][3][this.engine.statTable[1][2][type]];
	this.engine.actors[slot].speedY = this.engine.statTable[0][3][this.engine.statTable[1][3][type]];
	this.engine.actors[slot].data[7] = -1;
	this.engine.actors[slot].data[10] = -1;
	this.engine.actors[slot].turning = false;
	this.engine.actors[slot].moveMode = 1;
	this.engine.actors[slot].active = 1;
	this.engine.actors[slot].facing = 1;
	this.engine.actors[slot].cooldown = 0;
	if (this.engine.actors[slot].type == 27)
	{
	    this.engine.actors[slot].direction = -1;
	    this.engine.actors[slot].data[16] = 0;
	} else
	{
	    this.engine.actors[slot].direction = 1;
	}
	this.engine.actors[slot].invincible = true;
    }

    /**
     * This is a stage-scaled stat. The divisor is 10 for hit points and 1000 for strength.
     */
    private static int scaledStat(int loadMode, int base, int levelDiv, int stageScale, int stageNum)
    {
	// The stat grows with the square of the stage: base + levelDiv*stageScale*stage²/divisor. For
	// example, base 50, levelDiv 2, scale 5, stage 10 and divisor 10 give 50 + 2*5*100/10 = 150.
	// The product is int, so large factors combined with high stages can overflow.
	return base + ((levelDiv * stageScale) * stageNum * stageNum) / loadMode;
    }

    /**
     * The camera eases toward a target 9 px per frame and snaps once it would pass the target. The
     * target is 80 px ahead of the focus when facing right, and 240 px behind it when facing left,
     * in a 320 px wide view.
     */
    public final void scrollCamera()
    {
	cameraXCopy = engine.cameraX;
	// the camera follows a point just inside the hero's facing side
	if (engine.heroPos.facing == 1)
	    focusX = engine.heroPos.posX + 4;
	else
	    focusX = engine.heroPos.posX + engine.heroWidth - 4;
	if (!engine.cameraLocked)
	{
	    if (engine.heroPos.facing == 1)
	    {
		if (engine.cameraX < focusX - 80)
		{
		    engine.cameraX += 9;
		    if (engine.cameraX >= focusX - 80)
			engine.cameraX = focusX - 80;
		} else
		if (engine.cameraX > focusX - 80)
		{
		    engine.cameraX -= 9;
		    if (engine.cameraX <= focusX - 80)
			engine.cameraX = focusX - 80;
		}
	    } else
	    if (engine.cameraX > focusX - 240)
	    {
		engine.cameraX -= 9;
		if (engine.cameraX <= focusX - 240)
		    engine.cameraX = focusX - 240;
	    } else
	    if (engine.cameraX < focusX - 240)
	    {
		engine.cameraX += 9;
		if (engine.cameraX >= focusX - 240)
		    engine.cameraX = focusX - 240;
	    }
	    // The bounds are checked after the easing, so the view never shows beyond [0,
	    // mapWidth-320]. Near either map edge, it jumps straight to that edge. The final <0 check
	    // covers maps narrower than 320, where the upper clamp gives a negative value.
	    if (engine.cameraX < 0)
		engine.cameraX = 0;
	    else
	    if (engine.cameraX > engine.mapWidth - 320)
		engine.cameraX = engine.mapWidth - 320;
	    else
	    if (engine.heroPos.facing == 1 && focusX < 80)
		engine.cameraX = 0;
	    else
	    if (engine.heroPos.facing == 0 && focusX > engine.mapWidth - 80)
		engine.cameraX = engine.mapWidth - 320;
	    if (engine.cameraX < 0)
		engine.cameraX = 0;
	}
	engine.cameraXCopy = engine.cameraX;
	if (!engine.cameraLocked)
	{
	    cameraMargin = 8;
	    cameraOffset = 0;
	    // The vertical rule keeps the hero 128 px (120+margin) below the top. Above that line, the
	    // camera follows at once. Below it, the camera pans only when there is no mana, or when
	    // mana minus 5×vars[2] is negative.
	    if (engine.heroPos.posY < engine.cameraY + 120 + cameraMargin && !engine.cameraPanning)
		engine.cameraY = engine.heroPos.posY - 120 - cameraMargin;
	    else
	    if (engine.heroPos.posY > engine.cameraY + 120 + cameraMargin && cameraMaxY != engine.cameraY && (engine.hasMana && engine.manaPoints - engine.vars[2] * 5 < 0 || !engine.hasMana))
		engine.cameraPanning = true;
	    if (engine.hasMana && engine.manaPoints - engine.vars[2] * 5 >= 0 && engine.cameraPanning)
		engine.cameraPanning = false;
	    if (engine.cameraPanning)
	    {
		engine.cameraY = engine.heroPos.posY - 120 - cameraMargin;
		if (!engine.hasMana)
		    engine.cameraPanning = false;
		// cameraMaxY is the lowest camera position, at map height minus one 240 px screen. Panning
		// stops there.
		if (engine.cameraY > cameraMaxY)
		{
		    engine.cameraY = cameraMaxY;
		    engine.cameraPanning = false;
		}
	    }
	    // This keeps at least 45 px of the hero visible below the top edge. The top clamp at 0
	    // comes last so it always holds.
	    if (engine.heroPos.posY - 45 < engine.cameraY)
		engine.cameraY = engine.heroPos.posY - 45;
	    if (engine.cameraY < 0)
		engine.cameraY = 0;
	    animateScroll();
	}
    }

    /**
     * Each frame adds the next scrollTable offset to cameraY, with vars[47] as the cursor. When
     * the table is done, the cursor resets to 0 and scrolling stops.
     */
    public final void animateScroll()
    {
	if (engine.scrolling)
	{
	    engine.cameraY += engine.scrollTable[engine.vars[47]];
	    engine.vars[47]++;
	    if (engine.vars[47] >= engine.scrollTable.length)
	    {
		engine.vars[47] = 0;
		engine.scrolling = false;
	    }
	}
    }

    public final void drawDecorations()
    {
	if (decorations == null)
	    return;
	for (int decoIdx = 0; decoIdx < decorations.length; decoIdx++)
	{
	    tileIndex = decorations[decoIdx][0];
	    tileX = decorations[decoIdx][1];
	    tileY = decorations[decoIdx][2];
	    tileFlip = decorations[decoIdx][3];
	    // The decoration is drawn only if it overlaps the 320x240 view. The y value is the bottom
	    // edge, so it is compared against the tile's height above it.
	    if (tileX <= engine.cameraX + 320 && tileX + engine.tileWidths[tileIndex] >= engine.cameraX && tileY > engine.cameraY && tileY - engine.tileHeights[tileIndex] < engine.cameraY + 240)
		if (tileFlip != 0)
		    engine.renderer.drawTransformed(engine.backgroundImages[1][tileIndex], tileX, tileY, 36, engine.tileOffsets[tileFlip], -engine.cameraX, -engine.cameraY);
		else
		    engine.renderer.drawImage(engine.backgroundImages[1][tileIndex], tileX, tileY, 36, -engine.cameraX, -engine.cameraY);
	}

    }

    /**
     * This loads basePath/0.png up to count-1. A failed image only logs the error and leaves its
     * slot null, so callers must allow null entries.
     */
    public static void loadImageSet(int unused, int count, Image images[], String basePath)
    {
	for (int i = 0; i < count; i++)
	    try
	    {
		images[i] = Image.createImage((new StringBuffer()).append(basePath).append("/").append(i).append(".png").toString());
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }

    }

    /**
     * On failure, this returns null after logging, so every caller's null check doubles as the
     * "not loaded" marker.
     */
    public static Image loadImage(String imagePath)
    {
	try
	{
	    return Image.createImage((new StringBuffer()).append(imagePath).append(".png").toString());
	}
	catch (Exception e)
	{
	    System.out.println((new StringBuffer()).append(imagePath).append("  装载错误！").toString());
	}
	return null;
    }

    public final void loadTexts()
    {
	engine.screen.itemNames = null;
	if (null == engine.screen.itemNames)
	    engine.screen.itemNames = TableReader.readStrings("/rwjx/dNamestr.txt");
	engine.screen.descriptions = null;
	if (null == engine.screen.descriptions)
	    engine.screen.descriptions = TableReader.readStrings("/rwjx/gxsmstr.txt");
    }

    /**
     * Stage assets load in steps selected by vars[0] from 2 to 15, one step per call, so that the
     * load can be spread across frames. Most tables are loaded only while they are null, so they
     * stay cached across stages. unloadStage clears the per-stage ones.
     */
    private void loadStageAssets()
    {
	if (engine.vars[0] == 2)
	{
	    loadTexts();
	    if (null == engine.textTables[0])
		engine.textTables[0] = (new TableReader(getClass().getResourceAsStream("/rw0.txt"))).readFrames();
	    if (engine.stageSpriteTypes[engine.stage].length > 0)
	    {
		for (int i = 0; i < engine.stageSpriteTypes[engine.stage].length; i++)
		{
		    // The slot is the sprite type plus 2. Slots 3, 5, 14, 26 and 29 reuse another type's
		    // data files (2, 4, 13, 25 and 8).
		    spriteSlot = 2 + engine.stageSpriteTypes[engine.stage][i];
		    if (spriteSlot == 2)
		    {
			engine.textTables[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/rw").append(spriteSlot).append(".txt").toString()))).readFrames();
			continue;
		    }
		    if (spriteSlot == 3)
		    {
			engine.textTables[3] = (new TableReader(getClass().getResourceAsStream("/rw2.txt"))).readFrames();
			continue;
		    }
		    if (spriteSlot == 5)
		    {
			engine.textTables[5] = (new TableReader(getClass().getResourceAsStream("/rw4.txt"))).readFrames();
			continue;
		    }
		    if (spriteSlot == 14)
		    {
			engine.textTables[14] = (new TableReader(getClass().getResourceAsStream("/rw13.txt"))).readFrames();
			continue;
		    }
		    if (spriteSlot == 26)
		    {
			engine.textTables[26] = (new TableReader(getClass().getResourceAsStream("/rw25.txt"))).readFrames();
			continue;
		    }
		    if (spriteSlot == 29)
		    {
			engine.textTables[29] = (new TableReader(getClass().getResourceAsStream("/rw8.txt"))).readFrames();
			continue;
		    }
		    engine.textTables[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/rw")
			    .append(spriteSlot).append(".txt").toString()))).readFrames();
		}
	    }
	    if (null == engine.suiTable)
		engine.suiTable = (new TableReader(getClass().getResourceAsStream("/sui.txt"))).readFrames();
	    if (null == engine.bulletTable)
		engine.bulletTable = (new TableReader(getClass().getResourceAsStream("/tBullet.txt"))).readFrames();
	    if (null == engine.magicFrames)
		engine.magicFrames = new short[9][][][];
	    if (null == engine.magicClicks)
		engine.magicClicks = new short[9][][];
	    for (int i = 0; i < engine.magicFrames.length; i++)
		if (i == 8)
		{
		    // Slot 8 shares magic 3's data. It copies the reference when slot 3 is already loaded,
		    // and otherwise loads magic3 separately.
		    if (null == engine.magicFrames[3])
			engine.magicFrames[8] = (new TableReader(getClass().getResourceAsStream("/magic/magic3.txt"))).readFrames();
		    else
			engine.magicFrames[8] = engine.magicFrames[3];
		    if (null == engine.magicClicks[3])
			engine.magicClicks[8] = (new TableReader(getClass().getResourceAsStream("/magic/magic3click.txt"))).readTable(0);
		    else
			engine.magicClicks[8] = engine.magicClicks[3];
		} else
		{
		    if (null == engine.magicFrames[i])
			engine.magicFrames[i] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/magic/magic").append(i).append(".txt").toString()))).readFrames();
		    if (null == engine.magicClicks[i])
			engine.magicClicks[i] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/magic/magic").append(i).append("click.txt").toString()))).readTable(0);
		}

	    if (null == engine.clickTable)
		engine.clickTable = (new TableReader(getClass().getResourceAsStream("/txclick.txt"))).readTable(0);
	    if (null == engine.txTable)
		engine.txTable = (new TableReader(getClass().getResourceAsStream("/tx.txt"))).readFrames();
	    if (null == engine.txClickTables)
	    {
		engine.txClickTables = new short[6][][];
		engine.txTables = new short[6][][][];
	    }
	    if (null == engine.txClickTables[0])
		engine.txClickTables[0] = (new TableReader(getClass().getResourceAsStream("/dztxclick.txt"))).readTable(0);
	    if (null == engine.txTables[0])
		engine.txTables[0] = (new TableReader(getClass().getResourceAsStream("/dztx.txt"))).readFrames();
	    if (null == engine.txClickTables[1])
		engine.txClickTables[1] = (new TableReader(getClass().getResourceAsStream("/xiantxclick.txt"))).readTable(0);
	    if (null == engine.txTables[1])
		engine.txTables[1] = (new TableReader(getClass().getResourceAsStream("/xiantx.txt"))).readFrames();
	    if (null == engine.txClickTables[2])
		engine.txClickTables[2] = (new TableReader(getClass().getResourceAsStream("/baotxclick.txt"))).readTable(0);
	    if (null == engine.txTables[2])
		engine.txTables[2] = (new TableReader(getClass().getResourceAsStream("/baotx.txt"))).readFrames();
	    if (null == engine.txClickTables[3])
		engine.txClickTables[3] = (new TableReader(getClass().getResourceAsStream("/bossjdtxclick.txt"))).readTable(0);
	    if (null == engine.txTables[3])
		engine.txTables[3] = (new TableReader(getClass().getResourceAsStream("/bossjdtx.txt"))).readFrames();
	    if (null == engine.txClickTables[4])
		engine.txClickTables[4] = (new TableReader(getClass().getResourceAsStream("/zhtxclick.txt"))).readTable(0);
	    if (null == engine.txTables[4])
		engine.txTables[4] = (new TableReader(getClass().getResourceAsStream("/zhtx .txt"))).readFrames();
	    if (null == engine.txClickTables[5])
		engine.txClickTables[5] = (new TableReader(getClass().getResourceAsStream("/jumptxclick.txt"))).readTable(0);
	    if (null == engine.txTables[5])
		engine.txTables[5] = (new TableReader(getClass().getResourceAsStream("/jumptx .txt"))).readFrames();
	    if (null == engine.xuliTable)
		engine.xuliTable = (new TableReader(getClass().getResourceAsStream("/xulip.txt"))).readFrames();
	    if (null == engine.xuliClick)
		engine.xuliClick = (new TableReader(getClass().getResourceAsStream("/xuliclick.txt"))).readTable(0);
	    if (null == engine.attackTables)
		engine.attackTables = new short[8][][];
	    for (int i = 0; i < engine.attackTables.length; i++)
	    {
		// Attack tables exist only for indexes 0–2 and 6–7. Slots 3–5 remain null.
		if (null == engine.attackTables[i])
		    if (i < 3)
			engine.attackTables[i] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/magic/magic").append(i).append("attack.txt").toString()))).readTable(0);
		    else
		    if (i >= 6)
			engine.attackTables[i] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/magic/magic").append(i).append("attack.txt").toString()))).readTable(0);
	    }
	    return;
	}
	if (engine.vars[0] == 3)
	{
	    if (engine.stageSpriteTypes[engine.stage].length > 0)
	    {
		for (int i = 0; i < engine.stageSpriteTypes[engine.stage].length; i++)
		{
		    spriteSlot = 2 + engine.stageSpriteTypes[engine.stage][i];
		    if (spriteSlot == 5)
		    {
			if (null == engine.clickTables[4])
			    engine.clickTables[5] = (new TableReader(getClass().getResourceAsStream("/rwclick4.txt"))).readTable(0);
			else
			    engine.clickTables[5] = engine.clickTables[4];
		    } else
		    if (spriteSlot == 14)
		    {
			if (null == engine.clickTables[13])
			    engine.clickTables[14] = (new TableReader(getClass().getResourceAsStream("/rwclick13.txt"))).readTable(0);
			else
			    engine.clickTables[14] = engine.clickTables[13];
		    } else
		    if (spriteSlot == 26)
		    {
			if (null == engine.clickTables[25])
			    engine.clickTables[26] = (new TableReader(getClass().getResourceAsStream("/rwclick25.txt"))).readTable(0);
			else
			    engine.clickTables[26] = engine.clickTables[25];
		    } else
		    if (spriteSlot == 29)
		    {
			if (null == engine.clickTables[8])
			    engine.clickTables[29] = (new TableReader(getClass().getResourceAsStream("/rwclick8.txt"))).readTable(0);
			else
			    engine.clickTables[29] = engine.clickTables[8];
		    } else
		    if (spriteSlot == 3 || spriteSlot == 5 || spriteSlot == 14 || spriteSlot == 26 || spriteSlot == 29)
		    {
			if (null == engine.clickTables[2])
			    engine.clickTables[2] = (new TableReader(getClass().getResourceAsStream("/rwclick2.txt"))).readTable(0);
			engine.clickTables[3] = engine.clickTables[2];
		    } else
		    {
			engine.clickTables[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/rwclick").append(spriteSlot).append(".txt").toString()))).readTable(0);
		    }
		    // Attack frames are loaded only for slots below 30.
		    if (spriteSlot >= 30)
			continue;
		    if (spriteSlot == 3 || spriteSlot == 5 || spriteSlot == 14 || spriteSlot == 26 || spriteSlot == 29)
		    {
			if (spriteSlot == 3)
			{
			    engine.attackFrames[3] = (new TableReader(getClass().getResourceAsStream("/attack2.txt"))).readTable(0);
			    engine.isAttackFrames[3] = (new TableReader(getClass().getResourceAsStream("/isattack2.txt"))).readTable(0);
			    continue;
			}
			if (spriteSlot == 14)
			{
			    engine.attackFrames[14] = (new TableReader(getClass().getResourceAsStream("/attack13.txt"))).readTable(0);
			    engine.isAttackFrames[14] = (new TableReader(getClass().getResourceAsStream("/isattack13.txt"))).readTable(0);
			    continue;
			}
			if (spriteSlot == 26)
			{
			    engine.attackFrames[26] = (new TableReader(getClass().getResourceAsStream("/attack25.txt"))).readTable(0);
			    engine.isAttackFrames[26] = (new TableReader(getClass().getResourceAsStream("/isattack25.txt"))).readTable(0);
			    continue;
			}
			if (spriteSlot == 29)
			{
			    engine.attackFrames[29] = (new TableReader(getClass().getResourceAsStream("/attack8.txt"))).readTable(0);
			    engine.isAttackFrames[29] = (new TableReader(getClass().getResourceAsStream("/isattack8.txt"))).readTable(0);
			    continue;
			}
			engine.attackFrames[5] = (new TableReader(getClass().getResourceAsStream("/attack4.txt"))).readTable(0);
			engine.isAttackFrames[5] = (new TableReader(getClass().getResourceAsStream("/isattack4.txt"))).readTable(0);
		    } else
		    {
			engine.attackFrames[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/attack").append(spriteSlot).append(".txt").toString()))).readTable(0);
			engine.isAttackFrames[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/isattack").append(spriteSlot).append(".txt").toString()))).readTable(0);
		    }
		}

	    }
	    if (null == engine.heroImages[0])
		engine.heroImages[0] = loadImage("/hero");
	    if (null == engine.hunImage)
		engine.hunImage = loadImage("/hun");
	    return;
	}
	if (engine.vars[0] == 4)
	{
	    if (null == engine.backgroundImages)
		engine.backgroundImages = new Image[3][];
	    if (null == engine.backgroundImages[0])
	    {
		// The stage set is 1-based here: set n reads the count at index n-1 and the files /b<n>
		// and /f<n>. Only backgroundImages[0] is checked, so arrays 1 and 0 are reloaded together.
		engine.backgroundImages[1] = new Image[engine.bgCounts[stage - 1]];
		loadImageSet(0, engine.bgCounts[stage - 1], engine.backgroundImages[1], (new StringBuffer()).append("/b").append(stage).toString());
		engine.backgroundImages[0] = new Image[engine.fgCounts[stage - 1]];
		loadImageSet(0, engine.fgCounts[stage - 1], engine.backgroundImages[0], (new StringBuffer()).append("/f").append(stage).toString());
	    }
	    return;
	}
	if (engine.vars[0] == 5)
	{
	    engine.tileWidths = null;
	    engine.tileHeights = null;
	    topHeights = null;
	    // The tile sizes are cached from the loaded images. This needs step 4's images to be
	    // non-null, since a failed image load would throw here.
	    engine.tileWidths = new short[engine.backgroundImages[1].length];
	    engine.tileHeights = new short[engine.backgroundImages[1].length];
	    topHeights = new short[engine.backgroundImages[0].length];
	    for (int i = 0; i < engine.tileWidths.length; i++)
	    {
		engine.tileWidths[i] = (short)engine.backgroundImages[1][i].getWidth();
		engine.tileHeights[i] = (short)engine.backgroundImages[1][i].getHeight();
	    }

	    for (int i = 0; i < topHeights.length; i++)
		topHeights[i] = (short)engine.backgroundImages[0][i].getHeight();

	    // Some stages drop one tile image after its size is recorded, presumably to free memory.
	    // That tile must not be drawn on those stages.
	    if (engine.stage == 70 || engine.stage == 76)
	    {
		engine.backgroundImages[1][5] = null;
		return;
	    }
	    if (engine.stage == 24)
	    {
		engine.backgroundImages[1][2] = null;
		return;
	    }
	}
	else
	if (engine.vars[0] == 6)
	{
	    for (int i = 0; i < engine.spawnLists.length; i++)
	    {
		if (i == 6 || i == 7 || engine.spawnLists[i].length <= 0)
		    continue;
		for (int j = 0; j < engine.spawnLists[i].length; j++)
		    if (null == engine.opponents[engine.spawnLists[i][j]])
		    {
			engine.opponents[engine.spawnLists[i][j]] = loadImage((new StringBuffer()).append("/rwTxEnemy/").append(engine.spawnLists[i][j]).toString());
			// Off stage 40, an enemy image is released right after loading whenever opponents[18]
			// is already set.
			if (engine.stage + 1 != 40 && engine.opponents[18] != null)
			    engine.opponents[engine.spawnLists[i][j]] = null;
		    }

	    }

	    if (engine.stageSpriteTypes[engine.stage].length > 0)
	    {
		for (int i = 0; i < engine.stageSpriteTypes[engine.stage].length; i++)
		{
		    spriteSlot = 2 + engine.stageSpriteTypes[engine.stage][i];
		    if (spriteSlot == 14)
		    {
			if (null == engine.heroImages[13])
			    engine.heroImages[14] = loadImage("/13");
			else
			    engine.heroImages[14] = engine.heroImages[13];
		    } else
		    if (spriteSlot == 26)
		    {
			if (null == engine.heroImages[25])
			    engine.heroImages[26] = loadImage("/25");
			else
			    engine.heroImages[26] = engine.heroImages[25];
		    } else
		    if (spriteSlot == 29)
		    {
			if (null == engine.heroImages[8])
			    engine.heroImages[29] = loadImage("/8");
			else
			    engine.heroImages[29] = engine.heroImages[8];
		    } else
		    if (spriteSlot == 3 || spriteSlot == 4 || spriteSlot == 5 || spriteSlot == 14 || spriteSlot == 26 || spriteSlot == 29 || spriteSlot == 36)
		    {
			if (spriteSlot != 36)
			{
			    if (null == engine.heroImages[2])
				engine.heroImages[2] = loadImage("/2");
			    engine.heroImages[3] = engine.heroImages[2];
			    engine.heroImages[4] = engine.heroImages[2];
			    engine.heroImages[5] = engine.heroImages[2];
			}
		    } else
		    {
			engine.heroImages[spriteSlot] = loadImage((new StringBuffer()).append("/").append(spriteSlot).toString());
		    }
		    // opponentIds is indexed by sprite type (slot-2). Opponent 18 uses a weapon image
		    // instead of an enemy image.
		    if (engine.opponentIds[spriteSlot - 2].length <= 0)
			continue;
		    for (int j = 0; j < engine.opponentIds[spriteSlot - 2].length; j++)
			if (null == engine.opponents[engine.opponentIds[spriteSlot - 2][j]])
			    if (engine.opponentIds[spriteSlot - 2][j] == 18)
				engine.opponents[engine.opponentIds[spriteSlot - 2][j]] = loadImage("/wq/5");
			    else
				engine.opponents[engine.opponentIds[spriteSlot - 2][j]] = loadImage((new StringBuffer()).append("/rwTxEnemy/").append(engine.opponentIds[spriteSlot - 2][j]).toString());

		}

	    }
	    return;
	}
	if (engine.vars[0] == 7)
	{
	    if (null == engine.weaponImages)
		engine.weaponImages = loadImage((new StringBuffer()).append("/wq/").append(engine.screen.imageIndex[engine.weaponIndex]).toString());
	    if (engine.stage + 1 == 72 && null == engine.weaponImages2)
		engine.weaponImages2 = loadImage("/wq/11");
	    if (engine.bossIndex != -1 && engine.stage + 1 == engine.levelInfo.stageTable[0][engine.bossIndex] && null == engine.bossImages)
		engine.bossImages = loadImage((new StringBuffer()).append("/wq/").append(engine.screen.imageIndex[engine.levelInfo.stageTable[1][engine.bossIndex] - 1]).toString());
	    if (null == engine.guangImages)
	    {
		engine.guangImages = new Image[2];
		engine.eguangImages = new Image[2];
		engine.guangImages[engine.glowIndex] = loadImage((new StringBuffer()).append("/guang").append(engine.glowIndex).toString());
		engine.eguangImages[engine.glowIndex] = loadImage((new StringBuffer()).append("/eguang").append(engine.glowIndex).toString());
	    }
	    return;
	}
	if (engine.vars[0] == 8)
	{
	    if (null == engine.qtImages)
	    {
		engine.qtImages = new Image[22];
		loadImageSet(0, 22, engine.qtImages, "/qt");
	    }
	    if (null == engine.numImages)
	    {
		engine.numImages = new Image[23];
		loadImageSet(0, 23, engine.numImages, "/num");
	    }
	    return;
	}
	if (engine.vars[0] == 9)
	{
	    if (null == engine.itemImages)
	    {
		engine.itemImages = new Image[31];
		loadImageSet(0, 31, engine.itemImages, "/daoju");
	    }
	    if (engine.specialZone == 1 && null == engine.npcImages)
	    {
		engine.npcImages = new Image[8];
		loadImageSet(0, 8, engine.npcImages, "/npc");
	    }
	    return;
	}
	if (engine.vars[0] == 10)
	{
	    if (null == engine.uiImages)
	    {
		engine.uiImages = new Image[4];
		engine.uiImages[0] = loadImage("/num1");
		engine.uiImages[1] = loadImage("/num2");
		engine.uiImages[2] = loadImage("/num");
		engine.uiImages[3] = loadImage("/jian");
	    }
	    GameScreen screen = engine.screen;
	    if (screen.battleScreen == null)
		screen.battleScreen = screen.graphics.loadLayout("/ui/status.uid");
	    return;
	}
	if (engine.vars[0] == 11)
	{
	    if (null == engine.flowerImages)
	    {
		engine.flowerImages = new Image[15];
		loadImageSet(0, 15, engine.flowerImages, "/flower");
	    }
	    // This is guarded by npcImages, not magicNameImages, so magic names are reloaded on each
	    // pass when NPC images are missing.
	    if (null == engine.npcImages)
	    {
		engine.magicNameImages = new Image[6];
		loadImageSet(0, 6, engine.magicNameImages, "/magicname");
	    }
	    engine.renderer.initialize();
	    return;
	}
	// This is the final step. It chooses music, resets vars[0] to 0 to end loading, and then runs
	// stage-specific entry scenes and placements. All stage tests are 1-based (stage+1).
	if (engine.vars[0] == 15)
	{
	    if (engine.specialZone == 1 && engine.stage + 1 >= 41)
		engine.musicId = 13;
	    else
	    if (engine.stage + 1 >= 51 && engine.stage + 1 <= 54 || engine.stage + 1 == 66)
		engine.musicId = 13;
	    else
	    if (engine.bossFight)
		engine.musicId = 13;
	    else
	    {
		engine.musicId = 44;
		engine.screen.openLayout("stginfo.uid");
	    }
	    engine.vars[0] = 0;
	    if (engine.stage + 1 == 1)
		engine.eventManager.startScene(0);
	    else
	    if (engine.stage + 1 == 2)
	    {
		engine.heroPos.posY = 9 * engine.tileSize;
		engine.heroPos.posX = 147 * engine.tileSize;
		engine.heroPos.facing = 0;
		engine.cameraX = engine.mapWidthTiles * engine.tileSize - 320;
	    } else
	    if (engine.stage + 1 == 46 && engine.eventManager.pendingScene > 0)
	    {
		if (engine.eventManager.pendingScene == 1)
		{
		    engine.musicId = 3;
		    engine.cameraLocked = true;
		    engine.vars[51] = 1;
		    engine.heroPos.active = 0;
		    engine.heroPos.cooldown = 0;
		    engine.heroPos.posX = 45;
		    engine.cameraX = 42 * engine.tileSize - 320;
		    for (int i = 0; i < engine.enemies.length; i++)
		    {
			if (engine.enemies[i].data[0] == 3)
			{
			    engine.enemies[i].posX = engine.cameraX - 60;
			    engine.enemies[i].active = 1;
			    engine.eventManager.mainActorIndex = i;
			} else
			if (engine.enemies[i].data[0] != 2)
			    engine.enemies[i].active = 0;
		    }

		} else
		{
		    engine.eventManager.startScene(11);
		}
		engine.eventManager.pendingScene = 0;
	    } else
	    if (engine.stage + 1 == 40)
		engine.eventManager.startScene(15);
	    else
	    if (engine.stage + 1 == 48 && engine.storyFlags[3] == 0)
	    {
		engine.storyFlags[3] = 1;
		engine.eventManager.startScene(12);
	    } else
	    if (engine.stage + 1 >= 70)
	    {
		if (engine.stage + 1 == 78)
		{
		    engine.eventManager.startScene(8);
		    engine.eventManager.eventParams[0] = 8;
		    for (int i = 0; i < 2; i++)
			if (engine.enemies[i].data[0] == 3)
			{
			    engine.enemies[i].posY = engine.cameraY - 16;
			    engine.eventManager.mainActorIndex = i;
			} else
			    engine.eventManager.sideActorIndex = i;

		    engine.heroPos.posX = engine.tileSize * 3;
		    engine.heroPos.posY = 16 * engine.tileSize;
		} else
		if (engine.stage + 1 == 80)
		    engine.eventManager.startScene(14);
		else
		if (engine.stage + 1 == 82)
		    engine.eventManager.startScene(16);
		else
		if (engine.stage + 1 == 81)
		{
		    engine.musicId = 3;
		    engine.cameraLocked = true;
		    engine.vars[51] = 1;
		    engine.heroPos.posX = 6 * engine.tileSize;
		    engine.heroPos.posY = 17 * engine.tileSize;
		    for (int i = 0; i < 2; i++)
			if (engine.enemies[i].data[0] == 3)
			{
			    engine.enemies[i].posX = engine.cameraX + 352;
			    engine.eventManager.mainActorIndex = i;
			} else
			{
			    engine.enemies[i].posX = -32;
			    engine.eventManager.sideActorIndex = i;
			}

		} else
		{
		    // The remaining stages from 70 on map to scene stage-68, so stage 70 starts scene 1.
		    engine.eventManager.startScene(engine.stage - 68);
		}
		if (engine.stage + 1 == 74 && engine.storyFlags[0] == 1)
		{
		    engine.actors[0].posY = 10000;
		    engine.enemies[0].cooldown = 0;
		    engine.eventManager.eventParams[0] = 4;
		    engine.heroPos.posX = 5 * engine.tileSize;
		    engine.heroPos.posY = 16 * engine.tileSize;
		}
	    } else
	    if (engine.stage + 1 == 48 && engine.storyFlags[3] == 1)
	    {
		for (int i = 0; i < engine.enemies.length; i++)
		{
		    if (engine.enemies[i].type == 33)
			engine.enemies[i].posY = 1000;
		}

	    } else
	    if (engine.bossIndex != -1 && engine.stage + 1 == engine.levelInfo.stageTable[0][engine.bossIndex] && engine.storyFlags[8 + engine.bossIndex] == 0)
	    {
		engine.storyFlags[8 + engine.bossIndex] = 1;
		engine.eventManager.startScene(17);
	    }
	    engine.screen.stagesEntered++;
	}
    }

    /**
     * When vars[0] is 1, this reads the whole map and resets per-stage state. Any other value runs
     * one asset step. If musicId is 2, the step counter advances afterward.
     */
    public final void loadStage()
    {
	if (this.engine.vars[0] == 1)
	{
	    // Old stage data is freed before the new arrays are allocated, to lower peak memory.
	    this.unloadStage();
	    ImageLoader loader1 = this;
	    this.engine.bossPhase = -1;
	    loader1.engine.bossState = -1;
	    loader1.engine.bossTarget = -1;
	    loader1.engine.bossTimer = 0;
	    for (int i = 0; i < loader1.bossLevels.length; i++)
		if (loader1.engine.stage + 1 == loader1.bossLevels[i])
		{
		    loader1.engine.bossStage = true;
		    loader1.engine.bossPhase = 0;
		    loader1.engine.bossState = 0;
		    // Setting i to 100 ends the loop after the first match.
		    i = 100;
		}

	    loader1.engine.slotStates[9] = 2;
	    loader1.engine.slotStates[19] = 2;
	    loader1.engine.vars[48] = 0;
	    loader1.engine.vars[39] = 0;
	    loader1.engine.eventManager.sceneStep = 0;
	    loader1.engine.levelInfo.questStep = 0;
	    // stage from here on means the stage set from stageTimes, which drives background files,
	    // tile offsets and mapType.
	    loader1.stage = loader1.engine.stageTimes[loader1.engine.stage];

	    try
	    {
		ImageLoader mapLoader = this;
		engine.interactiveCount = 0;
		mapLoader.engine.interactiveSprites = null;
		mapLoader.engine.interactiveSprites = new short[20];
		short tempData[] = new short[5];
		mapLoader.mapStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/map").append(mapLoader.engine.stage + 1).append(".map").toString());
		DataInputStream stream = new DataInputStream(mapLoader.mapStream);
		// The header holds the width and height in pixels, divided here into tiles, followed by
		// the layer count and an int that is skipped.
		mapLoader.engine.mapWidthTiles = stream.readShort() / mapLoader.engine.tileSize;
		mapLoader.engine.mapHeightTiles = stream.readShort() / mapLoader.engine.tileSize;
		byte numLayers = (byte) stream.readShort();
		stream.readInt();
		// Cells default to -1, meaning no collision entry.
		mapLoader.engine.collisionMap = new short[mapLoader.engine.mapWidthTiles][mapLoader.engine.mapHeightTiles];
		for (int i = 0; i < mapLoader.engine.mapWidthTiles; i++)
		{
		    for (int j = 0; j < mapLoader.engine.mapHeightTiles; j++)
			mapLoader.engine.collisionMap[i][j] = -1;
		}

		for (int layerIdx = 0; layerIdx < numLayers; layerIdx++)
		{
		    short itemCount;
		    if ((itemCount = stream.readShort()) != 0)
		    {
			if (layerIdx == 0)
			    mapLoader.platforms = new short[itemCount][4];
			else
			if (layerIdx == 1)
			    mapLoader.blocks = new short[itemCount][4];
			else
			if (layerIdx == 2)
			    mapLoader.decorations = new short[itemCount][4];
			else
			if (layerIdx == 4)
			    mapLoader.engine.sprites = new Sprite[itemCount];
			else
			if (layerIdx == 5)
			{
			    // On the start stage, the actor array is longer than the file count. The slots
			    // from 7 upward are later filled by initSprites with placeholder actors. Only 6
			    // extra slots are added, so a map needs at least one actor of its own for slot 7
			    // to fit.
			    if (mapLoader.engine.stage == mapLoader.engine.startStage)
				mapLoader.engine.actors = new BattleActor[itemCount + 6];
			    else
				mapLoader.engine.actors = new BattleActor[itemCount];
			} else
			if (layerIdx == 6)
			    mapLoader.engine.spawns = new int[itemCount + 201][];
			else
			if (layerIdx == 7)
			    mapLoader.engine.enemies = new BattleActor[itemCount];
		    } else
		    if (layerIdx == 6)
			mapLoader.engine.spawns = new int[201][];
		    // Each record starts with an optional header. A value from -7 to -1 gives the variant
		    // as value+7, so -7 gives 0 and -1 gives 6. After such a value, a further negative
		    // short gives the extra parameter as its absolute value, and the x coordinate comes
		    // next. A value below -7 gives only the extra parameter, for example -120 gives 120. A
		    // non-negative value is the x coordinate itself. So a record is 2 to 4 shorts, then a
		    // y short, then a one-byte id.
		    for (int i = 0; i < itemCount; i++)
		    {
			// a negative leading value carries a variant (-7..-1) and/or an extra parameter
			short firstValue = stream.readShort();
			// The variant and extra parameter are reset for every record because tempData is
			// shared across records. Without this, one record's header values would carry over
			// into the next.
			tempData[3] = 0;
			tempData[4] = 0;
			if (firstValue < 0)
			    if (firstValue >= -7)
			    {
				tempData[3] = (short)(firstValue + 7);
				short secondValue;
				if ((secondValue = stream.readShort()) < 0)
				{
				    tempData[4] = (short)Math.abs(secondValue);
				    tempData[0] = stream.readShort();
				} else
				    tempData[0] = secondValue;
			    } else
			    {
				tempData[4] = (short)Math.abs(firstValue);
				tempData[0] = stream.readShort();
			    }
			else
			    tempData[0] = firstValue;
			tempData[1] = stream.readShort();
			// The id is read as a signed byte, so ids above 127 come out negative.
			tempData[2] = (short)stream.readByte();
			if (layerIdx <= 2)
			{
			    if (layerIdx == 0)
			    {
				mapLoader.platforms[i][0] = tempData[2];
				mapLoader.platforms[i][1] = tempData[0];
				mapLoader.platforms[i][2] = tempData[1];
				mapLoader.platforms[i][3] = tempData[3];
			    } else
			    if (layerIdx == 1)
			    {
				// Block and decoration ids are shifted by per-stage-set offsets, so that one map
				// file's local ids index into the combined tile image array. The offsets are taken
				// from stageOffsetA/B and indexed by this.stage (the stage set from stageTimes),
				// not by engine.stage.
				mapLoader.blocks[i][0] = (short)(tempData[2] + mapLoader.stageOffsetA[mapLoader.stage]);
				mapLoader.blocks[i][1] = tempData[0];
				mapLoader.blocks[i][2] = tempData[1];
				mapLoader.blocks[i][3] = tempData[3];
			    } else
			    if (layerIdx == 2)
			    {
				mapLoader.decorations[i][0] = (short)(tempData[2] + mapLoader.stageOffsetB[mapLoader.stage]);
				mapLoader.decorations[i][1] = tempData[0];
				mapLoader.decorations[i][2] = tempData[1];
				mapLoader.decorations[i][3] = tempData[3];
			    }
			} else
			if (layerIdx == 3)
			{
			    // The y value is a bottom edge, so the cell row is y/tileSize - 1. For example,
			    // with a tile size of 16, y=160 gives row 9. Rows outside the map are dropped. The
			    // column is not checked, so an x beyond the map width would throw.
			    if (tempData[1] / mapLoader.engine.tileSize - 1 < mapLoader.engine.mapHeightTiles && tempData[1] / mapLoader.engine.tileSize - 1 >= 0)
				mapLoader.engine.collisionMap[tempData[0] / mapLoader.engine.tileSize][tempData[1] / mapLoader.engine.tileSize - 1] = tempData[2];
			} else
			if (layerIdx == 4)
			{
			    mapLoader.engine.sprites[i] = new Sprite(mapLoader.engine);
			    mapLoader.engine.sprites[i].kind = tempData[2];
			    mapLoader.engine.sprites[i].timer = tempData[2];
			    mapLoader.engine.sprites[i].posX = tempData[0];
			    mapLoader.engine.sprites[i].info = mapLoader.engine.spriteInfos[tempData[2]];
			    if (mapLoader.engine.sprites[i].kind <= 3 || mapLoader.engine.sprites[i].kind == 11)
			    {
				mapLoader.engine.interactiveSprites[mapLoader.engine.interactiveCount] = (short)i;
				mapLoader.engine.interactiveCount++;
			    }
			    if (tempData[2] == 1)
				mapLoader.engine.sprites[i].kind = 0;
			    else
			    if (tempData[2] == 3)
				mapLoader.engine.sprites[i].kind = 2;
			    else
			    if (tempData[2] == 5)
			    {
				mapLoader.engine.sprites[i].facing = 3;
				mapLoader.engine.sprites[i].kind = 4;
			    }
			    if (tempData[2] == 5)
				mapLoader.engine.sprites[i].posY = (short)(tempData[1] - 16);
			    else
			    if (tempData[2] == 4 && tempData[3] != 0)
			    {
				mapLoader.engine.sprites[i].posY = (short)(tempData[1] - 16);
			    } else
			    {
				mapLoader.engine.sprites[i].posY = (short)(tempData[1] - mapLoader.engine.spriteHeights[mapLoader.engine.sprites[i].info]);
			    }
			    mapLoader.engine.sprites[i].variant = tempData[3];
			    mapLoader.engine.sprites[i].linkId = (short)(tempData[4] % 100);
			    if (tempData[2] > 1 && tempData[2] != 4 && tempData[2] != 5)
			    {
				if (tempData[2] == 2 || tempData[2] == 3 || tempData[2] == 6 || tempData[2] == 7)
				    mapLoader.engine.sprites[i].triggerX = mapLoader.engine.sprites[i].posX;
				else
				if (tempData[2] == 8)
				{
				    if (mapLoader.engine.sprites[i].variant != 0)
				    {
					mapLoader.engine.sprites[i].posY = tempData[1] - 48;
					if (mapLoader.engine.sprites[i].variant == 5)
					    mapLoader.engine.sprites[i].posX = tempData[0] - 24;
				    }
				    mapLoader.engine.sprites[i].triggerX = tempData[1];
				    mapLoader.engine.sprites[i].triggerY = mapLoader.engine.sprites[i].linkId;
				} else
				if (tempData[2] == 9)
				{
				    mapLoader.engine.sprites[i].posX = tempData[0];
				    mapLoader.engine.sprites[i].posY = (short)(tempData[1] - 38);
				    mapLoader.engine.sprites[i].variant = 0;
				    mapLoader.engine.sprites[i].facing = -1;
				    mapLoader.engine.sprites[i].triggerY = mapLoader.engine.sprites[i].linkId;
				} else
				if (tempData[2] == 10)
				{
				    mapLoader.engine.sprites[i].kind = 9;
				    if (mapLoader.engine.sprites[i].variant != 0)
				    {
					mapLoader.engine.sprites[i].facing = 2;
					mapLoader.engine.sprites[i].triggerY = mapLoader.engine.sprites[i].linkId;
				    }
				    mapLoader.engine.sprites[i].variant = 1;
				    mapLoader.engine.sprites[i].triggerX = mapLoader.engine.sprites[i].posX;
				} else
				if (tempData[2] == 11)
				{
				    if (mapLoader.engine.sprites[i].linkId >= 60)
				    {
					mapLoader.engine.sprites[i].phase = 4;
					mapLoader.engine.sprites[i].speed = 2;
				    } else
				    {
					mapLoader.engine.sprites[i].phase = 1;
					mapLoader.engine.sprites[i].speed = -1;
				    }
				} else
				if (tempData[2] == 13)
				    if (mapLoader.engine.sprites[i].linkId >= 60)
					mapLoader.engine.sprites[i].info = 17;
				    else
					mapLoader.engine.sprites[i].info = 16;
			    } else
			    {
				mapLoader.engine.sprites[i].triggerX = mapLoader.engine.sprites[i].posY;
			    }
			    if (tempData[2] != 9 && mapLoader.engine.sprites[i].facing == 0)
				mapLoader.engine.sprites[i].facing = 1;
			    mapLoader.engine.sprites[i].tag = mapLoader.engine.tagValues[tempData[2]];
			} else
			if (layerIdx == 5)
			{
			    int k = i;
			    ImageLoader actorLoader = mapLoader;
			    mapLoader.engine.actors[k] = new BattleActor(actorLoader.engine, tempData[2]);
			    actorLoader.engine.actors[k].posX = tempData[0];
			    actorLoader.engine.actors[k].posY = tempData[1];
			    actorLoader.engine.actors[k].data[0] = tempData[0];
			    actorLoader.engine.actors[k].spare = tempData[4];
			    actorLoader.engine.actors[k].direction = 1;
			    if (actorLoader.engine.stage + 1 < 70)
			    {
				if (actorLoader.engine.actors[k].spare > 0)
				{
				    // An actor with an extra parameter gets doubled stats (<<1). In a boss fight,
				    // the stats are scaled by 1.3 instead, using integer math, for example 100
				    // becomes 130. These two cases exclude each other, and the parameter check
				    // wins.
				    actorLoader.engine.actors[k].hitPoints = scaledStat(10, actorLoader.engine.statTable[0][0][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][6][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][7][actorLoader.engine.statTable[1][4][actorLoader.engine.stage]], actorLoader.engine.stage) << 1;
				    actorLoader.engine.actors[k].strength = scaledStat(1000, actorLoader.engine.statTable[0][1][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][5][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][4][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.stage) << 1;
				} else
				if (actorLoader.engine.bossFight)
				{
				    actorLoader.engine.actors[k].hitPoints = scaledStat(10, actorLoader.engine.statTable[0][0][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][6][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][7][actorLoader.engine.statTable[1][4][actorLoader.engine.stage]], actorLoader.engine.stage) * 13 / 10;
				    actorLoader.engine.actors[k].strength = scaledStat(1000, actorLoader.engine.statTable[0][1][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][5][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][4][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.stage) * 13 / 10;
				} else
				{
				    if (actorLoader.engine.actors[k].type == 16)
					actorLoader.engine.actors[k].hitPoints = 1;
				    else
					actorLoader.engine.actors[k].hitPoints = scaledStat(10, actorLoader.engine.statTable[0][0][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][6][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][7][actorLoader.engine.statTable[1][4][actorLoader.engine.stage]], actorLoader.engine.stage);
				    actorLoader.engine.actors[k].strength = scaledStat(1000, actorLoader.engine.statTable[0][1][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][5][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][4][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.stage);
				}
				// Stages 55–65 ignore the result above. They recompute the stats from
				// stageIndexMap at stage-54, so their difficulty matches a mapped earlier stage.
				// The map has 16 entries, which covers indexes 0–15. Entries holding 0 give the
				// base stats with no stage growth.
				if (actorLoader.engine.stage + 1 >= 55 && actorLoader.engine.stage + 1 <= 65)
				{
				    if (actorLoader.engine.actors[k].type == 16)
					actorLoader.engine.actors[k].hitPoints = 1;
				    else
					actorLoader.engine.actors[k].hitPoints = scaledStat(10, actorLoader.engine.statTable[0][0][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][6][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][7][actorLoader.engine.statTable[1][4][actorLoader.stageIndexMap[actorLoader.engine.stage - 54]]], actorLoader.stageIndexMap[actorLoader.engine.stage - 54]);
				    actorLoader.engine.actors[k].strength = scaledStat(1000, actorLoader.engine.statTable[0][1][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][5][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][4][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.stageIndexMap[actorLoader.engine.stage - 54]);
				}
				// On the first two stages, hit points are halved after all the scaling, with
				// integer division, so 15 becomes 7.
				if (actorLoader.engine.stage + 1 <= 2)
				    actorLoader.engine.actors[k].hitPoints = actorLoader.engine.actors[k].hitPoints / 2;
			    } else
			    {
				// At stage 70 and above, the HP scale uses statTable row entry 0 rather than the
				// current stage's entry. The stage number still feeds the quadratic growth.
				actorLoader.engine.actors[k].hitPoints = scaledStat(10, actorLoader.engine.statTable[0][0][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][6][actorLoader.engine.statTable[1][0][tempData[2]]], actorLoader.engine.statTable[0][7][actorLoader.engine.statTable[1][4][0]], actorLoader.engine.stage);
				actorLoader.engine.actors[k].strength = scaledStat(1000, actorLoader.engine.statTable[0][1][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][5][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.statTable[0][4][actorLoader.engine.statTable[1][1][tempData[2]]], actorLoader.engine.stage);
			    }
			    actorLoader.engine.actors[k].speedX = actorLoader.engine.statTable[0][3][actorLoader.engine.statTable[1][2][tempData[2]]];
			    actorLoader.engine.actors[k].speedY = actorLoader.engine.statTable[0][3][actorLoader.engine.statTable[1][3][tempData[2]]];
			    actorLoader.engine.actors[k].data[7] = -1;
			    actorLoader.engine.actors[k].data[10] = -1;
			    actorLoader.engine.actors[k].turning = false;
			    if (tempData[2] == 15)
				actorLoader.engine.actors[k].moveMode = 1;
			    else
			    if (tempData[2] == 2 || tempData[2] == 3)
				actorLoader.engine.actors[k].moveMode = 2;
			    if (actorLoader.engine.actors[k].type == 26)
				actorLoader.engine.actors[k].direction = 0;
			    // This marks actor 0 active, not the actor being read, on every actor record of
			    // late or boss stages. As a result, the file's first actor is always active there.
			    if (mapLoader.engine.stage >= 69 || mapLoader.engine.bossStage)
				mapLoader.engine.actors[0].active = 1;
			    if (tempData[2] == 15 || tempData[2] == 6 || tempData[2] == 14 || tempData[2] == 16 || tempData[2] == 23 || tempData[2] == 24 || tempData[2] == 25 || tempData[2] == 27)
				mapLoader.engine.actors[i].moveMode = 1;
			    if (mapLoader.engine.bossStage)
			    {
				// Each boss-stage actor overwrites bossMaxHp and the three thirds, so the last
				// actor read defines the boss values. The thirds use integer division, so 100 HP
				// gives 33 per phase and 1 HP is lost.
				mapLoader.engine.bossMaxHp = mapLoader.engine.actors[i].hitPoints;
				if (mapLoader.engine.stage + 1 == 13)
				{
				    int bossType = mapLoader.engine.actors[i].type;
				}
				mapLoader.engine.bossHpFirst = mapLoader.engine.actors[i].hitPoints / 3;
				mapLoader.engine.bossHpSecond = mapLoader.engine.actors[i].hitPoints / 3;
				mapLoader.engine.bossHpThird = mapLoader.engine.actors[i].hitPoints / 3;
				if (mapLoader.engine.actors[i].type == 27)
				{
				    mapLoader.engine.actors[i].direction = -1;
				    mapLoader.engine.trackedActors[i] = i;
				    mapLoader.engine.actors[i].data[16] = 0;
				    mapLoader.engine.actorOrigins[i][0] = mapLoader.engine.actors[i].posX;
				    mapLoader.engine.actorOrigins[i][1] = mapLoader.engine.actors[i].posY;
				}
			    }
			    // The || binds last. Stage 0 always forces facing 1, whatever the other conditions
			    // are.
			    if (mapLoader.engine.moveModeAny == 0 && !mapLoader.engine.bossStage && mapLoader.engine.stage + 1 < 50 || mapLoader.engine.stage == 0)
				mapLoader.engine.actors[i].facing = 1;
			    mapLoader.engine.actors[i].invincible = true;
			    // Stage 78 (the 0-based index) takes its facing from the variant and stores the
			    // extra parameter in data[0], in place of the x position set above.
			    if (mapLoader.engine.stage == 78)
			    {
				if (tempData[3] == 0)
				    mapLoader.engine.actors[i].facing = 1;
				else
				    mapLoader.engine.actors[i].facing = 0;
				mapLoader.engine.actors[i].data[0] = tempData[4];
			    }
			} else
			if (layerIdx == 6)
			{
			    mapLoader.engine.spawns[i] = new int[12];
			    // Spawn kinds are stored with a +197 offset (id - 4 + 201). So map id 5 becomes
			    // 202, which is the entrance kind used to place the hero, and id 6 becomes 203.
			    mapLoader.engine.spawns[i][0] = tempData[2] - 4 + 201;
			    if (tempData[2] == 5)
			    {
				// For an entrance of map id 5, a non-zero variant moves the point 32 px right.
				// Every id-5 spawn is also placed 16 px lower.
				if (tempData[3] == 0)
				    mapLoader.engine.spawns[i][1] = tempData[0];
				else
				    mapLoader.engine.spawns[i][1] = tempData[0] + 32;
				mapLoader.engine.spawns[i][2] = tempData[1] + 16;
			    } else
			    {
				mapLoader.engine.spawns[i][1] = tempData[0];
				mapLoader.engine.spawns[i][2] = tempData[1];
			    }
			    mapLoader.engine.spawns[i][3] = 1;
			    mapLoader.engine.spawns[i][5] = tempData[3];
			    mapLoader.engine.spawns[i][7] = tempData[4];
			    mapLoader.engine.spawns[i][8] = 1;
			    if (mapLoader.engine.spawns[i][0] == 203)
			    {
				// For kind 203, the extra parameter minus 8 indexes collectedFlags starting at
				// offset 6. If that flag is already 1, the spawn is turned off with -1.
				mapLoader.engine.spawns[i][9] = tempData[4] - 8;
				if (mapLoader.engine.levelInfo.collectedFlags[mapLoader.engine.spawns[i][9] + 6] == 1)
				    mapLoader.engine.spawns[i][3] = -1;
			    } else
			    {
				mapLoader.engine.spawns[i][9] = tempData[4];
			    }
			} else
			if (layerIdx == 7)
			{
			    mapLoader.engine.enemies[i] = new BattleActor(mapLoader.engine, tempData[2] + 28);
			    mapLoader.engine.enemies[i].posX = tempData[0];
			    mapLoader.engine.enemies[i].posY = tempData[1];
			    mapLoader.engine.enemies[i].data[0] = tempData[2];
			    mapLoader.engine.enemies[i].active = 1;
			    mapLoader.engine.enemies[i].data[10] = -1;
			    // bossIndex is assigned on every enemy record. Only the last enemy read decides
			    // it: any non-34 enemy read after a 34 resets it to -1. A type 34 on a stage
			    // missing from stageTable leaves the previous value.
			    if (mapLoader.engine.enemies[i].type == 34)
			    {
				if (mapLoader.engine.stage + 1 == mapLoader.engine.levelInfo.stageTable[0][0])
				    mapLoader.engine.bossIndex = 0;
				else
				if (mapLoader.engine.stage + 1 == mapLoader.engine.levelInfo.stageTable[0][1])
				    mapLoader.engine.bossIndex = 1;
				else
				if (mapLoader.engine.stage + 1 == mapLoader.engine.levelInfo.stageTable[0][2])
				    mapLoader.engine.bossIndex = 2;
				else
				if (mapLoader.engine.stage + 1 == mapLoader.engine.levelInfo.stageTable[0][3])
				    mapLoader.engine.bossIndex = 3;
				else
				if (mapLoader.engine.stage + 1 == mapLoader.engine.levelInfo.stageTable[0][4])
				    mapLoader.engine.bossIndex = 4;
			    } else
			    {
				mapLoader.engine.bossIndex = -1;
			    }
			    if (tempData[3] == 0)
				mapLoader.engine.enemies[i].facing = 1;
			    else
				mapLoader.engine.enemies[i].facing = 0;
			    // Stage 46 holds enemy ids 3 and 5 inactive until its scene code wakes them. Stage
			    // 31 delays its enemies until storyFlags[4] is set, and once it is set they are
			    // disabled.
			    if (mapLoader.engine.stage + 1 == 46)
			    {
				if (tempData[2] == 3 || tempData[2] == 5)
				{
				    mapLoader.engine.enemies[i].active = 0;
				}
			    }
			    else
			    if (mapLoader.engine.stage + 1 == 31)
			    {
				if (mapLoader.engine.storyFlags[4] == 0)
				{
				    mapLoader.engine.enemies[i].cooldown = 4;
				} else
				{
				    mapLoader.engine.enemies[i].active = 0;
				}
			    }
			}
		    }

		}

		stream.close();
		mapLoader.mapStream = null;
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	    // The camera starts at the bottom-left of the map. If the map read failed, these use
	    // whatever size was left over.
	    loader1.engine.cameraY = loader1.engine.mapHeightTiles * loader1.engine.tileSize - 240;
	    loader1.cameraMaxY = loader1.engine.mapHeightTiles * loader1.engine.tileSize - 240;
	    loader1.engine.cameraX = 0;
	    loader1.engine.cameraXCopy = 0;
	    loader1.engine.specialZone = 0;
	    loader1.engine.screen.viewState = 1;
	    loader1.engine.elapsedTicks = 0;
	    loader1.engine.hitCount = 0;
	    ImageLoader sizeLoader = loader1;
	    engine.mapLeft = 0;
	    sizeLoader.engine.mapWidth = sizeLoader.engine.mapWidthTiles * sizeLoader.engine.tileSize;
	    if (loader1.engine.stage == loader1.engine.startStage)
		loader1.initSprites();
	    // All vars except vars[0], the load step, are cleared.
	    for (int i = 0; i < loader1.engine.vars.length; i++)
	    {
		if (i != 0)
		    loader1.engine.vars[i] = 0;
	    }

	    for (int i = 0; i < loader1.engine.inputFlags.length; i++)
		loader1.engine.inputFlags[i] = 0;

	    if (loader1.engine.stage + 1 >= 55 && loader1.engine.stage + 1 <= 65)
	    {
		if (loader1.engine.stage == 56 || loader1.engine.stage == 58 || loader1.engine.stage == 62 || loader1.engine.stage == 64)
		{
		    loader1.engine.heroPos.posX = 16;
		    loader1.engine.heroPos.posY = loader1.engine.mapHeightTiles * loader1.engine.tileSize - loader1.engine.tileSize * 7;
		} else
		{
		    loader1.engine.heroPos.posX = loader1.engine.tileSize * 22;
		    loader1.engine.heroPos.posY = loader1.engine.mapHeightTiles * loader1.engine.tileSize - loader1.engine.tileSize * 5;
		    loader1.engine.cameraX = loader1.engine.heroPos.posX - 160;
		}
	    } else
	    {
		loader1.engine.heroPos.posX = 16;
		loader1.engine.heroPos.posY = loader1.engine.mapHeightTiles * loader1.engine.tileSize - (loader1.engine.tileSize << 3);
	    }
	    loader1.engine.heroPos.cooldown = 0;
	    loader1.engine.heroPos.facing = 1;
	    loader1.engine.heroPos.frame = 0;
	    loader1.engine.heroPos.frameTimer = 0;
	    loader1.engine.heroPos.velocityX = 0;
	    loader1.engine.heroPos.velocityY = 0;
	    loader1.engine.heroPos.active = 1;
	    loader1.engine.applyState(0);
	    if (loader1.engine.stage + 1 > 40 && loader1.engine.stage + 1 < 51)
	    {
		loader1.engine.specialZone = 1;
		loader1.engine.lastZoneStage = loader1.engine.stage;
	    }
	    // place the hero at the entrance matching the one used to enter the stage
	    if (!loader1.engine.bossStage && null != loader1.engine.spawns)
	    {
		for (int i = 0; i < loader1.engine.spawns.length; i++)
		    if (null != loader1.engine.spawns[i] && loader1.engine.spawns[i][0] == 202)
			if (loader1.engine.spawns[i][7] < 1000)
			{
			    if (loader1.engine.spawns[i][7] % 10 == loader1.engine.entranceId)
				if (loader1.engine.specialZone == 0)
				{
				    if (loader1.engine.spawns[i][5] != 0)
				    {
					loader1.engine.heroPos.posX = loader1.engine.spawns[i][1] - 32;
					loader1.engine.heroPos.facing = 0;
					loader1.engine.cameraX = loader1.engine.mapWidth - 320;
				    } else
				    {
					loader1.engine.heroPos.posX = loader1.engine.spawns[i][1] + 48;
				    }
				    loader1.engine.heroPos.posY = loader1.engine.spawns[i][2];
				} else
				if (loader1.engine.spawns[i][5] != 0)
				{
				    loader1.engine.heroPos.posX = loader1.engine.spawns[i][1] - 32;
				    loader1.engine.heroPos.facing = 0;
				    loader1.engine.cameraX = loader1.engine.mapWidth - 320;
				}
			} else
			if (loader1.engine.specialZone == 0)
			{
			    if (loader1.engine.spawns[i][7] % 100 == loader1.engine.entranceId)
			    {
				if (loader1.engine.spawns[i][5] != 0)
				{
				    loader1.engine.heroPos.posX = loader1.engine.spawns[i][1] - 32;
				    loader1.engine.heroPos.facing = 0;
				    loader1.engine.cameraX = loader1.engine.mapWidth - 320;
				} else
				{
				    loader1.engine.heroPos.posX = loader1.engine.spawns[i][1] + 48;
				}
				loader1.engine.heroPos.posY = loader1.engine.spawns[i][2];
			    }
			} else
			if (loader1.engine.spawns[i][5] == 0)
			{
			    loader1.engine.heroPos.posX = loader1.engine.spawns[i][1] + 48;
			    loader1.engine.heroPos.posY = loader1.engine.spawns[i][2];
			}
	    }

	    if (loader1.stage == 1 || loader1.stage == 4)
		loader1.engine.mapType = 2;
	    else
	    if (loader1.stage == 2)
		loader1.engine.mapType = 1;
	    else
	    if (loader1.stage == 3 || loader1.stage == 6)
		loader1.engine.mapType = 3;
	    else
		loader1.engine.mapType = -1;
	    for (int i = 0; i < loader1.engine.slotTimers.length; i++)
	    {
		loader1.engine.slotTimers[i] = 0;
		loader1.engine.slotObjects[i] = null;
	    }

	    loader1.engine.hitStreak = 0;
	    loader1.engine.lastHeroX = loader1.engine.heroPos.posX;
	    loader1.engine.shakeX = 0;
	    loader1.engine.shakeY = 0;
	    loader1.cameraXCopy = 0;
	    loader1.engine.selectedTarget = -1;
	    loader1.engine.hurtTimer = 0;
	    loader1.engine.killCount = 0;
	    loader1.engine.goldCount = 0;
	    loader1.engine.vars[9] = 11;
	    if (null == loader1.engine.effects)
	    {
		loader1.engine.effects = new Effect[40];
		for (int i = 0; i < 40; i++)
		    loader1.engine.effects[i] = new Effect();

	    }
	    loader1.engine.bullets = null;
	    // Stage set 0 has no bullets, so engine.bullets stays null there.
	    if (loader1.stage != 0)
	    {
		loader1.engine.bullets = new Bullet[15];
		for (int i = 0; i < 15; i++)
		    loader1.engine.bullets[i] = new Bullet();

		loader1.engine.bulletCooldown = 50;
	    }
	    loader1.engine.effectCooldown = 10;
	    if (loader1.engine.stage + 1 == 25 && loader1.engine.storyFlags[2] == 0)
		loader1.engine.queueStory(12, 8);
	    else
	    if (loader1.engine.stage + 1 == 31 && loader1.engine.storyFlags[4] == 0)
		loader1.engine.queueStory(13, 0);
	    else
	    if (loader1.engine.stage + 1 == 13 && loader1.engine.storyFlags[7] == 0)
		loader1.engine.queueStory(12, 15);
	    // A pending checkpoint overrides every earlier placement and is used only once. The camera
	    // uses the same facing-right target as scrollCamera (focus 4 px in, 80 px ahead), clamped
	    // to the map.
	    if (loader1.engine.checkpoint.pending == 1)
	    {
		loader1.engine.heroPos.posX = loader1.engine.checkpoint.heroX;
		loader1.engine.heroPos.posY = loader1.engine.checkpoint.heroY;
		loader1.engine.heroPos.facing = 1;
		loader1.engine.checkpoint.pending = 0;
		loader1.engine.cameraX = loader1.engine.heroPos.posX - 4 - 80;
		if (loader1.engine.cameraX < 0)
		    loader1.engine.cameraX = 0;
		else
		if (loader1.engine.cameraX > loader1.engine.mapWidth - 320)
		    loader1.engine.cameraX = loader1.engine.mapWidth - 320;
	    }
	    loader1.engine.applyState(0);
	}
	else
	{
	    loadStageAssets();
	}
	if (this.engine.musicId == 2)
	    this.engine.vars[0]++;
	this.engine.levelInfo.loadTick = 0;
    }

    /**
     * This releases the per-stage images, tables and actors and clears the per-stage flags. Slots
     * 0–1 of the text, click and hero tables are kept.
     */
    public final void unloadStage()
    {
	if (engine.backgroundImages != null)
	{
	    engine.backgroundImages[0] = null;
	    engine.backgroundImages[1] = null;
	}
	engine.bossImages = null;
	engine.flowerImages = null;
	engine.overlayImages = null;
	engine.overlayFrames = null;
	engine.qtImages = null;
	engine.numImages = null;
	engine.itemImages = null;
	engine.npcImages = null;
	engine.uiImages = null;
	engine.screen.battleScreen = null;
	engine.guangImages = null;
	engine.eguangImages = null;
	engine.panelImages = null;
	engine.panelFrames = null;
	engine.iconImages = null;
	engine.iconFrames = null;
	engine.hudImages = null;
	engine.screen.enemyData = null;
	engine.actors = null;
	engine.enemies = null;
	engine.spawns = null;
	engine.collisionMap = null;
	engine.effects = null;
	engine.iconImages = null;
	engine.weaponImages = null;
	engine.weaponImages2 = null;
	platforms = null;
	blocks = null;
	decorations = null;
	engine.screen.attackTable = null;
	if (null != engine.textTables)
	{
	    for (int i = 2; i < engine.textTables.length; i++)
	    {
		engine.textTables[i] = null;
		engine.clickTables[i] = null;
		// attackFrames may be shorter than textTables, so its indexes are range-checked.
		if (i < engine.attackFrames.length)
		{
		    engine.attackFrames[i] = null;
		    engine.isAttackFrames[i] = null;
		}
		engine.heroImages[i] = null;
	    }

	}
	if (null != engine.opponents)
	{
	    for (int i = 0; i < engine.opponents.length; i++)
		engine.opponents[i] = null;

	}
	for (int i = 0; i < engine.triggeredEvents.length; i++)
	    engine.triggeredEvents[i] = false;

	engine.screen.hasTable = false;
	engine.screenShaking = false;
	engine.screenFlashing = false;
	engine.heroHurt = false;
	engine.heroDead = false;
	engine.heroCharging = false;
	engine.heroJumping = false;
	engine.sprites = null;
	engine.hasMana = false;
	engine.comboActive = false;
	engine.cameraLocked = false;
	engine.dialogOpen = false;
	engine.menuOpen = false;
	engine.itemPicked = false;
	engine.doorOpened = false;
	engine.switchPressed = false;
	engine.cameraPanning = false;
	engine.bossAppeared = false;
	engine.bossStage = false;
	engine.bossDefeated = false;
	engine.stageCleared = false;
	engine.timeFrozen = false;
	engine.magicActive = false;
	engine.magicCasting = false;
	engine.skillReady = false;
	engine.scrolling = false;
	engine.fadeIn = false;
	engine.fadeOut = false;
	engine.warningShown = false;
	engine.rewardShown = false;
	engine.hintShown = false;
	engine.pauseRequested = false;
	engine.exitRequested = false;
	engine.retryRequested = false;
	engine.summonActive = false;
	engine.shieldActive = false;
	engine.rageActive = false;
	System.gc();
	Thread.yield();
    }
}
