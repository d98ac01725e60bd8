/*
 * Builds each stage and moves the camera while it is played. `loadStage` works as a step machine
 * driven by `engine.flags[0]`. Step 1 clears the previous stage and reads the binary map file into
 * scenery lists, the tile grid, sprites, enemies, entities and NPCs, then places the hero. Later
 * steps go through `loadStageAssets` to load tables and images, and step 15 chooses the next game
 * state and runs per-stage entry scripts. While `gameState` is 2, each `loadStage` call advances
 * `flags[0]` by one, so the steps run over successive calls. During play, `scrollCamera` and
 * `drawDecorations` use the scenery and camera limits set up here.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{

    /**
     * Shared game state that every method here reads and writes; nearly all loading results are
     * stored on it rather than on this object.
     */
    GameEngine          engine;
    /**
     * Open map resource while step 1 parses it; set back to null once the stream is closed.
     */
    private InputStream mapStream;
    /**
     * Scratch values set by drawDecorations for the decoration currently being drawn: image index,
     * world x, world y (bottom edge) and flip index.
     */
    int                 tileIndex;
    int                 tileX;
    int                 tileY;
    int                 tileFlip;
    /**
     * Scene set of the current stage, taken from engine.levelScenes. It indexes the layer id
     * offsets, names the /b and /f image folders (index sceneKind - 1 into the count tables) and
     * picks bonusMode.
     */
    int                 sceneKind;
    /**
     * Largest camera Y, which is the map height in pixels minus the 240-pixel screen. For example,
     * 30 rows of 16 px give 480 - 240 = 240. The downward follow in scrollCamera is capped here.
     */
    private int         cameraMaxY;
    /**
     * World X that the camera tracks, recomputed on every scrollCamera call from the hero's
     * position and facing.
     */
    private int         focusX;
    private int         cameraMargin;
    private int         cameraOffset;
    /**
     * Camera X from before the latest scrollCamera call, so callers can see how far the view moved
     * this frame; reset to 0 on stage load.
     */
    int                 prevCameraX;
    /**
     * Per-kind index into the engine's sprite tables, always 2 plus the enemy kind; slots 0 and 1
     * are kept out of the enemy range.
     */
    private int         spriteSlot;
    /**
     * Heights of the tile images in imageBanks[0], filled by load step 5.
     */
    short               tileImageHeights[];
    /**
     * Back scenery records from map layer 0, one row per item: image id, x, y, variant.
     */
    short               backScenery[][];
    /**
     * Mid scenery records from map layer 1, laid out like backScenery, with the id shifted by the
     * scene's layer-1 offset.
     */
    short               midScenery[][];
    /**
     * Decoration records from map layer 2: backdrop image index (shifted by the layer-2 offset),
     * x, bottom y and flip index. drawDecorations draws these.
     */
    private short       decorations[][];
    /**
     * Per-sceneKind amounts added to layer-1 ids; the array is indexed directly by sceneKind (0 to
     * 6).
     */
    private byte        layer1IdOffsets[] = {
	0, 11, 1, 2, 3, 1, 3
    };
    /**
     * Per-sceneKind amounts added to layer-2 decoration ids, so that they point into the shared
     * backdrop bank. For example, sceneKind 2 adds 8.
     */
    private byte        layer2IdOffsets[] = {
	0, 0, 8, 0, 0, 11, 0
    };
    byte                tileShiftRanges[][] = {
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
    /**
     * One-based stage numbers that count as boss stages; loadStage compares each one with level +
     * 1.
     */
    private byte        bossLevels[] = {
	7, 13, 19, 25, 31, 40 
    };
    byte                groupIdsA[][];
    byte                groupIdsB[][];
    /**
     * Replacement stage numbers for the scaled-stat formula on stages 55 to 65, indexed by level -
     * 54. For example, stage 55 (level 54) reads index 0, so stats scale as if on stage 7.
     */
    private int         stageIndexMap[];
    int                 cellTileId;
    int                 tileShiftX;
    int                 tileLiftY;
    int                 blockShiftX;

    /**
     * Sets up the fixed lookup tables and keeps the engine; no loading happens until loadStage is
     * called.
     */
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
     * Fills every enemy slot from index 7 to the end with a new type -1 actor, replacing anything
     * the map loop stored there; used on the boss level, whose array has 6 extra slots.
     */
    private void addPlaceholderEnemies()
    {
	for (int idx = 7; idx <= engine.enemyActors.length - 1; idx++)
	    engine.enemyActors[idx] = new BattleActor(engine, -1);

    }

    /**
     * Reuses an existing enemy slot for a new enemy of the given type at (posX, posY); an empty
     * (null) slot is left untouched. Health and attack follow the plain-enemy formulas from the
     * map loader, without elite, boss-fight or stage 55-65 adjustments.
     */
    public final void respawnEnemy(int posX, int posY, int slot, int type)
    {
	if (this.engine.enemyActors[slot] == null)
	    return;
	this.engine.enemyActors[slot].type = type;
	this.engine.enemyActors[slot].posX = posX;
	this.engine.enemyActors[slot].posY = posY;
	this.engine.enemyActors[slot].aiVars[0] = posX;
	// Type 16 has a fixed health of 1; every other type scales with the stage through scaledStat.
	if (this.engine.enemyActors[slot].type == 16)
	    this.engine.enemyActors[slot].health = 1;
	else
	    this.engine.enemyActors[slot].health = scaledStat(10, this.engine.enemyStats[0][0][this.engine.enemyStats[1][0][type]], this.engine.enemyStats[0][6][this.engine.enemyStats[1][0][type]], this.engine.enemyStats[0][7][this.engine.enemyStats[1][4][this.engine.level]], this.engine.level);
	// Attack uses the larger divisor of 1000, so the stage term adds much less than it does to
	// health.
	this.engine.enemyActors[slot].attackStrength = scaledStat(1000, this.engine.enemyStats[0][1][this.engine.enemyStats[1][1][type]], this.engine.enemyStats[0][5][this.engine.enemyStats[1][1][type]], this.engine.enemyStats[0][4][this.engine.enemyStats[1][1][type]], this.engine.level);
	this.engine.enemyActors[slot].defense = this.engine.enemyStats[0][3][this.engine.enemyStats[1][2][type]];
	this.engine.enemyActors[slot].specialDefense = this.engine.enemyStats[0][3][this.engine.enemyStats[1][3][type]];
	this.engine.enemyActors[slot].aiVars[7] = -1;
	this.engine.enemyActors[slot].aiVars[10] = -1;
	this.engine.enemyActors[slot].isFrozen = false;
	this.engine.enemyActors[slot].moveMode = 1;
	this.engine.enemyActors[slot].active = 1;
	this.engine.enemyActors[slot].facing = 1;
	this.engine.enemyActors[slot].markerTimer = 0;
	// Type 27 is turned to facing -1 and its aiVars[16] counter cleared, overriding the facing of
	// 1 set just above.
	if (this.engine.enemyActors[slot].type == 27)
	{
	    this.engine.enemyActors[slot].facing = -1;
	    this.engine.enemyActors[slot].aiVars[16] = 0;
	} else
	{
	    this.engine.enemyActors[slot].facing = 1;
	}
	this.engine.enemyActors[slot].hittable = true;
    }

    private static int scaledStat(int statDivisor, int base, int growthRate, int stageScale, int stageNum)
    {
	// The stat grows with the square of the stage: base + growthRate*stageScale*stage²/divisor. For
	// example, base 50, growthRate 2, scale 5, stage 10 and divisor 10 give 50 + 2*5*100/10 = 150.
	// The product is int, so large factors combined with high stages can overflow.
	return base + ((growthRate * stageScale) * stageNum * stageNum) / statDivisor;
    }

    /**
     * Moves the camera toward the hero once per call, at most 9 px per axis step horizontally, and
     * snaps vertically. The horizontal and vertical logic are skipped on scripted stages, where
     * the script positions the camera.
     */
    public final void scrollCamera()
    {
	prevCameraX = engine.cameraX;
	// the camera follows a point just inside the hero's facing side
	if (engine.player.facing == 1)
	    focusX = engine.player.posX + 4;
	else
	    focusX = engine.player.posX + engine.bodyWidth - 4;
	// When facing 1 the target is focusX - 80, so the hero sits 80 px from the left of the 320 px
	// screen; otherwise the target is focusX - 240, which is 80 px from the right. For example,
	// with cameraX 100 and target 220, calls give 109, 118, and so on, and the last step snaps to
	// 220 instead of overshooting.
	if (!engine.scriptedStage)
	{
	    if (engine.player.facing == 1)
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
	    // Clamps to the level, then pins the camera to the near edge when the hero is within 80 px
	    // of it. The edge rules are else branches, so they apply only when the camera was already
	    // inside the bounds.
	    if (engine.cameraX < 0)
		engine.cameraX = 0;
	    else
	    if (engine.cameraX > engine.levelWidth - 320)
		engine.cameraX = engine.levelWidth - 320;
	    else
	    if (engine.player.facing == 1 && focusX < 80)
		engine.cameraX = 0;
	    else
	    if (engine.player.facing == 0 && focusX > engine.levelWidth - 80)
		engine.cameraX = engine.levelWidth - 320;
	    // Repeated because levelWidth - 320 is negative on a level narrower than the screen, and
	    // the check above could have set a negative X.
	    if (engine.cameraX < 0)
		engine.cameraX = 0;
	}
	// The copy is updated even on scripted stages, so it matches whatever X the script set.
	engine.cameraXCopy = engine.cameraX;
	if (!engine.scriptedStage)
	{
	    cameraMargin = 8;
	    cameraOffset = 0;
	    // When the hero is above the trigger line and no follow is running, the camera snaps up at
	    // once to posY - 128. Downward motion instead starts a follow, and only while the camera
	    // is not already at cameraMaxY and the hero is grounded or early in a jump (animStep below
	    // flags[2] * 5).
	    if (engine.player.posY < engine.cameraY + 120 + cameraMargin && !engine.cameraFollowing)
		engine.cameraY = engine.player.posY - 120 - cameraMargin;
	    else
	    if (engine.player.posY > engine.cameraY + 120 + cameraMargin && cameraMaxY != engine.cameraY && (engine.isAirborne && engine.animStep - engine.flags[2] * 5 < 0 || !engine.isAirborne))
		engine.cameraFollowing = true;
	    // Once an airborne hero reaches animStep >= flags[2] * 5, the follow is cancelled, so the
	    // camera does not chase the later part of a jump.
	    if (engine.isAirborne && engine.animStep - engine.flags[2] * 5 >= 0 && engine.cameraFollowing)
		engine.cameraFollowing = false;
	    // While following, the camera tracks the hero exactly. It stops on landing or when it
	    // reaches cameraMaxY, being clamped there.
	    if (engine.cameraFollowing)
	    {
		engine.cameraY = engine.player.posY - 120 - cameraMargin;
		if (!engine.isAirborne)
		    engine.cameraFollowing = false;
		if (engine.cameraY > cameraMaxY)
		{
		    engine.cameraY = cameraMaxY;
		    engine.cameraFollowing = false;
		}
	    }
	    // Keeps at least 45 px between the camera top and the hero's Y, whatever the follow state.
	    if (engine.player.posY - 45 < engine.cameraY)
		engine.cameraY = engine.player.posY - 45;
	    if (engine.cameraY < 0)
		engine.cameraY = 0;
	    // The shake is applied after all clamping, so a wave offset can push cameraY past the
	    // limits for that frame.
	    applyCameraShake();
	}
    }

    /**
     * Adds one entry of engine.waveOffsets to cameraY per call, using flags[47] as the index.
     * After the last entry, the index returns to 0 and shaking stops; for example, 4 offsets shake
     * for 4 frames.
     */
    public final void applyCameraShake()
    {
	if (engine.cameraShaking)
	{
	    engine.cameraY += engine.waveOffsets[engine.flags[47]];
	    engine.flags[47]++;
	    if (engine.flags[47] >= engine.waveOffsets.length)
	    {
		engine.flags[47] = 0;
		engine.cameraShaking = false;
	    }
	}
    }

    /**
     * Draws layer-2 decorations that overlap the 320x240 view. It relies on frameWidths and
     * frameHeights from load step 5 and on the image bank from step 4.
     */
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
	    // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so each image spans tileX to tileX + width
	    // and tileY - height to tileY. The cull test uses those same edges. The negative camera
	    // offsets turn world coordinates into screen coordinates.
	    if (tileX <= engine.cameraX + 320 && tileX + engine.frameWidths[tileIndex] >= engine.cameraX && tileY > engine.cameraY && tileY - engine.frameHeights[tileIndex] < engine.cameraY + 240)
		if (tileFlip != 0)
		    engine.canvas.drawImageRegion(engine.imageBanks[1][tileIndex], tileX, tileY, 36, engine.flipTransforms[tileFlip], -engine.cameraX, -engine.cameraY);
		else
		    engine.canvas.drawImageAt(engine.imageBanks[1][tileIndex], tileX, tileY, 36, -engine.cameraX, -engine.cameraY);
	}

    }

    /**
     * Loads basePath/0.png through basePath/(count-1).png into images[0..count-1]; the first
     * parameter is ignored. A file that fails is printed and its slot keeps its old value, which
     * is null in a fresh array. images must have at least count slots.
     */
    public static void loadImageSet(int unused, int count, Image images[], String basePath)
    {
	for (int i = 0; i < count; i++)
	    try
	    {
		// The names are built as basePath + "/" + index + ".png"; for example, ("/qt", 2) gives
		// "/qt/2.png".
		images[i] = Image.createImage((new StringBuffer()).append(basePath).append("/").append(i).append(".png").toString());
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }

    }

    /**
     * Appends ".png" to the path. On any failure it prints the path with a message and returns
     * null, so callers must handle a null image.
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

    /**
     * Reloads the item name and description string tables from their resource files.
     */
    public final void loadTexts()
    {
	// Each table is set to null just before its null check, so both files are read again on every
	// call instead of being reused.
	engine.hud.itemNames = null;
	if (null == engine.hud.itemNames)
	    engine.hud.itemNames = TableReader.readStrings("/rwjx/dNamestr.txt");
	engine.hud.descriptions = null;
	if (null == engine.hud.descriptions)
	    engine.hud.descriptions = TableReader.readStrings("/rwjx/gxsmstr.txt");
    }

    /**
     * Runs one loading step chosen by engine.flags[0] (2-11 and 15), loading only what is still
     * null where a null check is present. Each step returns right after its work, and steps 12-14
     * do nothing here.
     */
    private void loadStageAssets()
    {
	// Step 2 loads shared text and frame tables: hero clips, one clip table per enemy kind on this
	// stage, magic animations, effect, aura and charge frames, and magic attack boxes.
	if (engine.flags[0] == 2)
	{
	    loadTexts();
	    if (null == engine.bodyClips[0])
		engine.bodyClips[0] = (new TableReader(getClass().getResourceAsStream("/rw0.txt"))).readShort3D();
	    if (engine.levelEnemyKinds[engine.level].length > 0)
	    {
		for (int i = 0; i < engine.levelEnemyKinds[engine.level].length; i++)
		{
		    // Kinds share source files. Slots 3, 5, 14, 26 and 29 read the files of slots 2, 4,
		    // 13, 25 and 8, but each is parsed into its own copy. Slot 2 reads its own file like
		    // the default case.
		    spriteSlot = 2 + engine.levelEnemyKinds[engine.level][i];
		    if (spriteSlot == 2)
		    {
			engine.bodyClips[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/rw").append(spriteSlot).append(".txt").toString()))).readShort3D();
			continue;
		    }
		    if (spriteSlot == 3)
		    {
			engine.bodyClips[3] = (new TableReader(getClass().getResourceAsStream("/rw2.txt"))).readShort3D();
			continue;
		    }
		    if (spriteSlot == 5)
		    {
			engine.bodyClips[5] = (new TableReader(getClass().getResourceAsStream("/rw4.txt"))).readShort3D();
			continue;
		    }
		    if (spriteSlot == 14)
		    {
			engine.bodyClips[14] = (new TableReader(getClass().getResourceAsStream("/rw13.txt"))).readShort3D();
			continue;
		    }
		    if (spriteSlot == 26)
		    {
			engine.bodyClips[26] = (new TableReader(getClass().getResourceAsStream("/rw25.txt"))).readShort3D();
			continue;
		    }
		    if (spriteSlot == 29)
		    {
			engine.bodyClips[29] = (new TableReader(getClass().getResourceAsStream("/rw8.txt"))).readShort3D();
			continue;
		    }
		    engine.bodyClips[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/rw")
			    .append(spriteSlot).append(".txt").toString()))).readShort3D();
		}
	    }
	    if (null == engine.groupFrames)
		engine.groupFrames = (new TableReader(getClass().getResourceAsStream("/sui.txt"))).readShort3D();
	    if (null == engine.bulletTable)
		engine.bulletTable = (new TableReader(getClass().getResourceAsStream("/tBullet.txt"))).readShort3D();
	    if (null == engine.animations)
		engine.animations = new short[9][][][];
	    if (null == engine.magicClips)
		engine.magicClips = new short[9][][];
	    // Magic entry 8 has no files of its own. Because the loop reaches index 3 first, entry 8
	    // normally ends up sharing the same arrays as entry 3.
	    for (int i = 0; i < engine.animations.length; i++)
		if (i == 8)
		{
		    if (null == engine.animations[3])
			engine.animations[8] = (new TableReader(getClass().getResourceAsStream("/magic/magic3.txt"))).readShort3D();
		    else
			engine.animations[8] = engine.animations[3];
		    if (null == engine.magicClips[3])
			engine.magicClips[8] = (new TableReader(getClass().getResourceAsStream("/magic/magic3click.txt"))).readShort2D(0);
		    else
			engine.magicClips[8] = engine.magicClips[3];
		} else
		{
		    if (null == engine.animations[i])
			engine.animations[i] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/magic/magic").append(i).append(".txt").toString()))).readShort3D();
		    if (null == engine.magicClips[i])
			engine.magicClips[i] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/magic/magic").append(i).append("click.txt").toString()))).readShort2D(0);
		}

	    if (null == engine.frameTable)
		engine.frameTable = (new TableReader(getClass().getResourceAsStream("/txclick.txt"))).readShort2D(0);
	    if (null == engine.effectFrames)
		engine.effectFrames = (new TableReader(getClass().getResourceAsStream("/tx.txt"))).readShort3D();
	    if (null == engine.auraFrames)
	    {
		engine.auraFrames = new short[6][][];
		engine.animationFrames = new short[6][][][];
	    }
	    if (null == engine.auraFrames[0])
		engine.auraFrames[0] = (new TableReader(getClass().getResourceAsStream("/dztxclick.txt"))).readShort2D(0);
	    if (null == engine.animationFrames[0])
		engine.animationFrames[0] = (new TableReader(getClass().getResourceAsStream("/dztx.txt"))).readShort3D();
	    if (null == engine.auraFrames[1])
		engine.auraFrames[1] = (new TableReader(getClass().getResourceAsStream("/xiantxclick.txt"))).readShort2D(0);
	    if (null == engine.animationFrames[1])
		engine.animationFrames[1] = (new TableReader(getClass().getResourceAsStream("/xiantx.txt"))).readShort3D();
	    if (null == engine.auraFrames[2])
		engine.auraFrames[2] = (new TableReader(getClass().getResourceAsStream("/baotxclick.txt"))).readShort2D(0);
	    if (null == engine.animationFrames[2])
		engine.animationFrames[2] = (new TableReader(getClass().getResourceAsStream("/baotx.txt"))).readShort3D();
	    if (null == engine.auraFrames[3])
		engine.auraFrames[3] = (new TableReader(getClass().getResourceAsStream("/bossjdtxclick.txt"))).readShort2D(0);
	    if (null == engine.animationFrames[3])
		engine.animationFrames[3] = (new TableReader(getClass().getResourceAsStream("/bossjdtx.txt"))).readShort3D();
	    if (null == engine.auraFrames[4])
		engine.auraFrames[4] = (new TableReader(getClass().getResourceAsStream("/zhtxclick.txt"))).readShort2D(0);
	    if (null == engine.animationFrames[4])
		engine.animationFrames[4] = (new TableReader(getClass().getResourceAsStream("/zhtx .txt"))).readShort3D();
	    if (null == engine.auraFrames[5])
		engine.auraFrames[5] = (new TableReader(getClass().getResourceAsStream("/jumptxclick.txt"))).readShort2D(0);
	    if (null == engine.animationFrames[5])
		engine.animationFrames[5] = (new TableReader(getClass().getResourceAsStream("/jumptx .txt"))).readShort3D();
	    if (null == engine.chargeFrames)
		engine.chargeFrames = (new TableReader(getClass().getResourceAsStream("/xulip.txt"))).readShort3D();
	    if (null == engine.chargeClips)
		engine.chargeClips = (new TableReader(getClass().getResourceAsStream("/xuliclick.txt"))).readShort2D(0);
	    if (null == engine.frameBoxes)
		engine.frameBoxes = new short[8][][];
	    // Only entries 0-2 and 6-7 get attack boxes; entries 3-5 stay null.
	    for (int i = 0; i < engine.frameBoxes.length; i++)
	    {
		if (null == engine.frameBoxes[i])
		    if (i < 3)
			engine.frameBoxes[i] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/magic/magic").append(i).append("attack.txt").toString()))).readShort2D(0);
		    else
		    if (i >= 6)
			engine.frameBoxes[i] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/magic/magic").append(i).append("attack.txt").toString()))).readShort2D(0);
	    }
	    return;
	}
	// Step 3 loads per-kind frame tables (frameData) plus attack and body boxes, then the hero
	// sprite sheet and the hun image.
	if (engine.flags[0] == 3)
	{
	    if (engine.levelEnemyKinds[engine.level].length > 0)
	    {
		for (int i = 0; i < engine.levelEnemyKinds[engine.level].length; i++)
		{
		    // Slots 5, 14, 26 and 29 reuse the frame table of slots 4, 13, 25 and 8 when it is
		    // already loaded, and otherwise read that slot's file. Of the later shared list, only
		    // slot 3 can still match; it reuses slot 2's table and loads it if needed.
		    spriteSlot = 2 + engine.levelEnemyKinds[engine.level][i];
		    if (spriteSlot == 5)
		    {
			if (null == engine.frameData[4])
			    engine.frameData[5] = (new TableReader(getClass().getResourceAsStream("/rwclick4.txt"))).readShort2D(0);
			else
			    engine.frameData[5] = engine.frameData[4];
		    } else
		    if (spriteSlot == 14)
		    {
			if (null == engine.frameData[13])
			    engine.frameData[14] = (new TableReader(getClass().getResourceAsStream("/rwclick13.txt"))).readShort2D(0);
			else
			    engine.frameData[14] = engine.frameData[13];
		    } else
		    if (spriteSlot == 26)
		    {
			if (null == engine.frameData[25])
			    engine.frameData[26] = (new TableReader(getClass().getResourceAsStream("/rwclick25.txt"))).readShort2D(0);
			else
			    engine.frameData[26] = engine.frameData[25];
		    } else
		    if (spriteSlot == 29)
		    {
			if (null == engine.frameData[8])
			    engine.frameData[29] = (new TableReader(getClass().getResourceAsStream("/rwclick8.txt"))).readShort2D(0);
			else
			    engine.frameData[29] = engine.frameData[8];
		    } else
		    if (spriteSlot == 3 || spriteSlot == 5 || spriteSlot == 14 || spriteSlot == 26 || spriteSlot == 29)
		    {
			if (null == engine.frameData[2])
			    engine.frameData[2] = (new TableReader(getClass().getResourceAsStream("/rwclick2.txt"))).readShort2D(0);
			engine.frameData[3] = engine.frameData[2];
		    } else
		    {
			engine.frameData[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/rwclick").append(spriteSlot).append(".txt").toString()))).readShort2D(0);
		    }
		    // Slots 30 and above have frame tables but no attack or body boxes.
		    if (spriteSlot >= 30)
			continue;
		    // Unlike the frame tables, the box tables are read as separate copies each time, from
		    // files 2, 13, 25, 8 and 4 for slots 3, 14, 26, 29 and 5.
		    if (spriteSlot == 3 || spriteSlot == 5 || spriteSlot == 14 || spriteSlot == 26 || spriteSlot == 29)
		    {
			if (spriteSlot == 3)
			{
			    engine.attackBoxes[3] = (new TableReader(getClass().getResourceAsStream("/attack2.txt"))).readShort2D(0);
			    engine.bodyBoxes[3] = (new TableReader(getClass().getResourceAsStream("/isattack2.txt"))).readShort2D(0);
			    continue;
			}
			if (spriteSlot == 14)
			{
			    engine.attackBoxes[14] = (new TableReader(getClass().getResourceAsStream("/attack13.txt"))).readShort2D(0);
			    engine.bodyBoxes[14] = (new TableReader(getClass().getResourceAsStream("/isattack13.txt"))).readShort2D(0);
			    continue;
			}
			if (spriteSlot == 26)
			{
			    engine.attackBoxes[26] = (new TableReader(getClass().getResourceAsStream("/attack25.txt"))).readShort2D(0);
			    engine.bodyBoxes[26] = (new TableReader(getClass().getResourceAsStream("/isattack25.txt"))).readShort2D(0);
			    continue;
			}
			if (spriteSlot == 29)
			{
			    engine.attackBoxes[29] = (new TableReader(getClass().getResourceAsStream("/attack8.txt"))).readShort2D(0);
			    engine.bodyBoxes[29] = (new TableReader(getClass().getResourceAsStream("/isattack8.txt"))).readShort2D(0);
			    continue;
			}
			engine.attackBoxes[5] = (new TableReader(getClass().getResourceAsStream("/attack4.txt"))).readShort2D(0);
			engine.bodyBoxes[5] = (new TableReader(getClass().getResourceAsStream("/isattack4.txt"))).readShort2D(0);
		    } else
		    {
			engine.attackBoxes[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/attack").append(spriteSlot).append(".txt").toString()))).readShort2D(0);
			engine.bodyBoxes[spriteSlot] = (new TableReader(getClass().getResourceAsStream((new StringBuffer()).append("/isattack").append(spriteSlot).append(".txt").toString()))).readShort2D(0);
		    }
		}

	    }
	    if (null == engine.bodySheets[0])
		engine.bodySheets[0] = loadImage("/hero");
	    if (null == engine.hunImage)
		engine.hunImage = loadImage("/hun");
	    return;
	}
	// Step 4 loads the scene's image banks: bank 1 from /b<sceneKind> and bank 0 from
	// /f<sceneKind>. The counts come from index sceneKind - 1, so the step expects sceneKind to be
	// at least 1.
	if (engine.flags[0] == 4)
	{
	    if (null == engine.imageBanks)
		engine.imageBanks = new Image[3][];
	    // Only bank 0 is checked, but unloadStage clears both banks together, so they are reloaded
	    // as a pair.
	    if (null == engine.imageBanks[0])
	    {
		engine.imageBanks[1] = new Image[engine.backdropCounts[sceneKind - 1]];
		loadImageSet(0, engine.backdropCounts[sceneKind - 1], engine.imageBanks[1], (new StringBuffer()).append("/b").append(sceneKind).toString());
		engine.imageBanks[0] = new Image[engine.tileImageCounts[sceneKind - 1]];
		loadImageSet(0, engine.tileImageCounts[sceneKind - 1], engine.imageBanks[0], (new StringBuffer()).append("/f").append(sceneKind).toString());
	    }
	    return;
	}
	// Step 5 records image sizes so that culling need not query the images every frame: width and
	// height for bank 1, height only for bank 0.
	if (engine.flags[0] == 5)
	{
	    engine.frameWidths = null;
	    engine.frameHeights = null;
	    tileImageHeights = null;
	    engine.frameWidths = new short[engine.imageBanks[1].length];
	    engine.frameHeights = new short[engine.imageBanks[1].length];
	    tileImageHeights = new short[engine.imageBanks[0].length];
	    for (int i = 0; i < engine.frameWidths.length; i++)
	    {
		engine.frameWidths[i] = (short)engine.imageBanks[1][i].getWidth();
		engine.frameHeights[i] = (short)engine.imageBanks[1][i].getHeight();
	    }

	    for (int i = 0; i < tileImageHeights.length; i++)
		tileImageHeights[i] = (short)engine.imageBanks[0][i].getHeight();

	    // On levels 70 and 76 backdrop 5 is released, and on level 24 backdrop 2. This happens
	    // after measuring, so the size arrays still hold their values.
	    if (engine.level == 70 || engine.level == 76)
	    {
		engine.imageBanks[1][5] = null;
		return;
	    }
	    if (engine.level == 24)
	    {
		engine.imageBanks[1][2] = null;
		return;
	    }
	}
	else
	if (engine.flags[0] == 6)
	{
	    // Step 6 loads effect sheets for each group in effectImageIds except groups 6 and 7, then
	    // the enemy sprite sheets.
	    for (int i = 0; i < engine.effectImageIds.length; i++)
	    {
		if (i == 6 || i == 7 || engine.effectImageIds[i].length <= 0)
		    continue;
		for (int j = 0; j < engine.effectImageIds[i].length; j++)
		    if (null == engine.effectSheets[engine.effectImageIds[i][j]])
		    {
			engine.effectSheets[engine.effectImageIds[i][j]] = loadImage((new StringBuffer()).append("/rwTxEnemy/").append(engine.effectImageIds[i][j]).toString());
			if (engine.level + 1 != 40 && engine.effectSheets[18] != null)
			    engine.effectSheets[engine.effectImageIds[i][j]] = null;
		    }

	    }

	    if (engine.levelEnemyKinds[engine.level].length > 0)
	    {
		for (int i = 0; i < engine.levelEnemyKinds[engine.level].length; i++)
		{
		    // Sheets are shared across kinds. Slots 14, 26 and 29 reuse the sheets of 13, 25 and 8
		    // when loaded. Slots 3, 4 and 5 all point at the sheet of slot 2. Slot 36 loads no
		    // body sheet here.
		    spriteSlot = 2 + engine.levelEnemyKinds[engine.level][i];
		    if (spriteSlot == 14)
		    {
			if (null == engine.bodySheets[13])
			    engine.bodySheets[14] = loadImage("/13");
			else
			    engine.bodySheets[14] = engine.bodySheets[13];
		    } else
		    if (spriteSlot == 26)
		    {
			if (null == engine.bodySheets[25])
			    engine.bodySheets[26] = loadImage("/25");
			else
			    engine.bodySheets[26] = engine.bodySheets[25];
		    } else
		    if (spriteSlot == 29)
		    {
			if (null == engine.bodySheets[8])
			    engine.bodySheets[29] = loadImage("/8");
			else
			    engine.bodySheets[29] = engine.bodySheets[8];
		    } else
		    if (spriteSlot == 3 || spriteSlot == 4 || spriteSlot == 5 || spriteSlot == 14 || spriteSlot == 26 || spriteSlot == 29 || spriteSlot == 36)
		    {
			if (spriteSlot != 36)
			{
			    if (null == engine.bodySheets[2])
				engine.bodySheets[2] = loadImage("/2");
			    engine.bodySheets[3] = engine.bodySheets[2];
			    engine.bodySheets[4] = engine.bodySheets[2];
			    engine.bodySheets[5] = engine.bodySheets[2];
			}
		    } else
		    {
			engine.bodySheets[spriteSlot] = loadImage((new StringBuffer()).append("/").append(spriteSlot).toString());
		    }
		    // Each kind also lists extra effect sheets in kindSheetIds[slot - 2]. Sheet id 18 is
		    // loaded from /wq/5 instead of the /rwTxEnemy folder.
		    if (engine.kindSheetIds[spriteSlot - 2].length <= 0)
			continue;
		    for (int j = 0; j < engine.kindSheetIds[spriteSlot - 2].length; j++)
			if (null == engine.effectSheets[engine.kindSheetIds[spriteSlot - 2][j]])
			    if (engine.kindSheetIds[spriteSlot - 2][j] == 18)
				engine.effectSheets[engine.kindSheetIds[spriteSlot - 2][j]] = loadImage("/wq/5");
			    else
				engine.effectSheets[engine.kindSheetIds[spriteSlot - 2][j]] = loadImage((new StringBuffer()).append("/rwTxEnemy/").append(engine.kindSheetIds[spriteSlot - 2][j]).toString());

		}

	    }
	    return;
	}
	// Step 7 loads the equipped weapon picture and the stage-72 extra image.
	if (engine.flags[0] == 7)
	{
	    if (null == engine.weaponImage)
		engine.weaponImage = loadImage((new StringBuffer()).append("/wq/").append(engine.hud.weaponPictures[engine.weaponType]).toString());
	    if (engine.level + 1 == 72 && null == engine.altImage)
		engine.altImage = loadImage("/wq/11");
	    // On the stage where the boss NPC stands, it also loads that boss's weapon picture;
	    // appCodes[1] holds one-based picture numbers, hence the - 1.
	    if (engine.bossIndex != -1 && engine.level + 1 == engine.inventory.appCodes[0][engine.bossIndex] && null == engine.bodyImage)
		engine.bodyImage = loadImage((new StringBuffer()).append("/wq/").append(engine.hud.weaponPictures[engine.inventory.appCodes[1][engine.bossIndex] - 1]).toString());
	    // Both glow arrays get two slots, but only the slot at glowIndex is filled.
	    if (null == engine.guangImages)
	    {
		engine.guangImages = new Image[2];
		engine.eguangImages = new Image[2];
		engine.guangImages[engine.glowIndex] = loadImage((new StringBuffer()).append("/guang").append(engine.glowIndex).toString());
		engine.eguangImages[engine.glowIndex] = loadImage((new StringBuffer()).append("/eguang").append(engine.glowIndex).toString());
	    }
	    return;
	}
	// Step 8 loads 22 images from /qt and 23 from /num.
	if (engine.flags[0] == 8)
	{
	    if (null == engine.miscImages)
	    {
		engine.miscImages = new Image[22];
		loadImageSet(0, 22, engine.miscImages, "/qt");
	    }
	    if (null == engine.bossImages)
	    {
		engine.bossImages = new Image[23];
		loadImageSet(0, 23, engine.bossImages, "/num");
	    }
	    return;
	}
	// Step 9 loads 31 item images, plus 8 NPC portraits when in a town.
	if (engine.flags[0] == 9)
	{
	    if (null == engine.badgeImages)
	    {
		engine.badgeImages = new Image[31];
		loadImageSet(0, 31, engine.badgeImages, "/daoju");
	    }
	    if (engine.townMode == 1 && null == engine.npcPortraits)
	    {
		engine.npcPortraits = new Image[8];
		loadImageSet(0, 8, engine.npcPortraits, "/npc");
	    }
	    return;
	}
	// Step 10 loads the four number and arrow images and the status menu layout.
	if (engine.flags[0] == 10)
	{
	    if (null == engine.uiImages)
	    {
		engine.uiImages = new Image[4];
		engine.uiImages[0] = loadImage("/num1");
		engine.uiImages[1] = loadImage("/num2");
		engine.uiImages[2] = loadImage("/num");
		engine.uiImages[3] = loadImage("/jian");
	    }
	    GameScreen screen = engine.hud;
	    if (screen.menuUi == null)
		screen.menuUi = screen.layoutLoader.loadLayout("/ui/status.uid");
	    return;
	}
	// Step 11 loads bullet images and magic name images, then starts the stage music.
	if (engine.flags[0] == 11)
	{
	    if (null == engine.bulletImages)
	    {
		engine.bulletImages = new Image[15];
		loadImageSet(0, 15, engine.bulletImages, "/flower");
	    }
	    if (null == engine.npcPortraits)
	    {
		engine.magicNameImages = new Image[6];
		loadImageSet(0, 6, engine.magicNameImages, "/magicname");
	    }
	    engine.canvas.playStageMusic();
	    return;
	}
	// Step 15 ends loading. Town stages from 41, stages 51-54 and 66, and boss fights go to state
	// 13; other stages go to state 44 and load the stage info layout.
	if (engine.flags[0] == 15)
	{
	    if (engine.townMode == 1 && engine.level + 1 >= 41)
		engine.gameState = 13;
	    else
	    if (engine.level + 1 >= 51 && engine.level + 1 <= 54 || engine.level + 1 == 66)
		engine.gameState = 13;
	    else
	    if (engine.bossFight)
		engine.gameState = 13;
	    else
	    {
		engine.gameState = 44;
		engine.hud.loadLayout("stginfo.uid");
	    }
	    // The step counter is set back to 0, and then the stage-specific entry setup below runs.
	    engine.flags[0] = 0;
	    if (engine.level + 1 == 1)
		engine.scriptController.enterStage(0);
	    else
	    if (engine.level + 1 == 2)
	    {
		// Stage 2 starts the hero at tile column 147, row 9 facing 0, with the camera at the right
		// end of the map.
		engine.player.posY = 9 * engine.tileSize;
		engine.player.posX = 147 * engine.tileSize;
		engine.player.facing = 0;
		engine.cameraX = engine.mapWidth * engine.tileSize - 320;
	    } else
	    if (engine.level + 1 == 46 && engine.scriptController.scene46Entry > 0)
	    {
		// On stage 46, entry value 1 runs a scripted entrance. The hero is hidden, the NPC whose
		// map id is 3 walks in from 60 px left of the camera and becomes the main script actor,
		// and other NPCs except id 2 are hidden. Any other positive value runs script 11 instead.
		if (engine.scriptController.scene46Entry == 1)
		{
		    engine.gameState = 3;
		    engine.scriptedStage = true;
		    engine.flags[51] = 1;
		    engine.player.active = 0;
		    engine.player.markerTimer = 0;
		    engine.player.posX = 45;
		    engine.cameraX = 42 * engine.tileSize - 320;
		    for (int i = 0; i < engine.npcActors.length; i++)
		    {
			if (engine.npcActors[i].aiVars[0] == 3)
			{
			    engine.npcActors[i].posX = engine.cameraX - 60;
			    engine.npcActors[i].active = 1;
			    engine.scriptController.mainIndex = i;
			} else
			if (engine.npcActors[i].aiVars[0] != 2)
			    engine.npcActors[i].active = 0;
		    }

		} else
		{
		    engine.scriptController.enterStage(11);
		}
		engine.scriptController.scene46Entry = 0;
	    } else
	    if (engine.level + 1 == 40)
		engine.scriptController.enterStage(15);
	    else
	    if (engine.level + 1 == 48 && engine.unlockFlags[3] == 0)
	    {
		engine.unlockFlags[3] = 1;
		engine.scriptController.enterStage(12);
	    } else
	    if (engine.level + 1 >= 70)
	    {
		// Stages 70 and up run script level - 68 unless a case below applies; for example, stage
		// 73 (level 72) runs script 4. The stage-78 and stage-81 loops assume at least two NPCs.
		// The NPC with map id 3 becomes the main actor and the other becomes the partner.
		if (engine.level + 1 == 78)
		{
		    engine.scriptController.enterStage(8);
		    engine.scriptController.stateSlots[0] = 8;
		    for (int i = 0; i < 2; i++)
			if (engine.npcActors[i].aiVars[0] == 3)
			{
			    engine.npcActors[i].posY = engine.cameraY - 16;
			    engine.scriptController.mainIndex = i;
			} else
			    engine.scriptController.partnerIndex = i;

		    engine.player.posX = engine.tileSize * 3;
		    engine.player.posY = 16 * engine.tileSize;
		} else
		if (engine.level + 1 == 80)
		    engine.scriptController.enterStage(14);
		else
		if (engine.level + 1 == 82)
		    engine.scriptController.enterStage(16);
		else
		if (engine.level + 1 == 81)
		{
		    engine.gameState = 3;
		    engine.scriptedStage = true;
		    engine.flags[51] = 1;
		    engine.player.posX = 6 * engine.tileSize;
		    engine.player.posY = 17 * engine.tileSize;
		    for (int i = 0; i < 2; i++)
			if (engine.npcActors[i].aiVars[0] == 3)
			{
			    engine.npcActors[i].posX = engine.cameraX + 352;
			    engine.scriptController.mainIndex = i;
			} else
			{
			    engine.npcActors[i].posX = -32;
			    engine.scriptController.partnerIndex = i;
			}

		} else
		{
		    engine.scriptController.enterStage(engine.level - 68);
		}
		// Stage 74 after unlockFlags[0] is set moves enemy 0 far down to y 10000 and starts the
		// script at state 4, with the hero at tile (5, 16).
		if (engine.level + 1 == 74 && engine.unlockFlags[0] == 1)
		{
		    engine.enemyActors[0].posY = 10000;
		    engine.npcActors[0].markerTimer = 0;
		    engine.scriptController.stateSlots[0] = 4;
		    engine.player.posX = 5 * engine.tileSize;
		    engine.player.posY = 16 * engine.tileSize;
		}
	    } else
	    if (engine.level + 1 == 48 && engine.unlockFlags[3] == 1)
	    {
		// Repeat visits to stage 48 move every type-33 NPC down to y 1000 instead of replaying
		// script 12.
		for (int i = 0; i < engine.npcActors.length; i++)
		{
		    if (engine.npcActors[i].type == 33)
			engine.npcActors[i].posY = 1000;
		}

	    } else
	    if (engine.bossIndex != -1 && engine.level + 1 == engine.inventory.appCodes[0][engine.bossIndex] && engine.unlockFlags[8 + engine.bossIndex] == 0)
	    {
		// The first visit to a boss NPC's stage sets that boss's unlock flag (8 + bossIndex) and
		// runs script 17.
		engine.unlockFlags[8 + engine.bossIndex] = 1;
		engine.scriptController.enterStage(17);
	    }
	    // Counts every completed load, whichever branch above ran.
	    engine.hud.stagesEntered++;
	}
    }

    /**
     * Step 1 does the full map load; any other step value is passed to loadStageAssets.
     * Afterwards, while gameState is 2, the step counter advances so that the next call runs the
     * next step.
     */
    public final void loadStage()
    {
	if (this.engine.flags[0] == 1)
	{
	    // Clears the previous stage first; among other things this resets bossStage to false
	    // before the boss check below.
	    this.unloadStage();
	    ImageLoader loader1 = this;
	    this.engine.bossBarPhase = -1;
	    loader1.engine.bossState = -1;
	    loader1.engine.bossTarget = -1;
	    loader1.engine.minionsKilled = 0;
	    // Setting i to 100 ends the loop after the first match.
	    for (int i = 0; i < loader1.bossLevels.length; i++)
		if (loader1.engine.level + 1 == loader1.bossLevels[i])
		{
		    loader1.engine.bossStage = true;
		    loader1.engine.bossBarPhase = 0;
		    loader1.engine.bossState = 0;
		    i = 100;
		}

	    loader1.engine.slotStates[9] = 2;
	    loader1.engine.slotStates[19] = 2;
	    loader1.engine.flags[48] = 0;
	    loader1.engine.flags[39] = 0;
	    loader1.engine.scriptController.sceneStep = 0;
	    loader1.engine.questManager.questStep = 0;
	    // Read before the map so that the layer offsets and image folders match this stage.
	    loader1.sceneKind = loader1.engine.levelScenes[loader1.engine.level];

	    try
	    {
		ImageLoader mapLoader = this;
		engine.obstacleCount = 0;
		mapLoader.engine.obstacleIndexes = null;
		mapLoader.engine.obstacleIndexes = new short[20];
		// Reused for every record: [0] x, [1] y, [2] id byte, [3] variant, [4] extra parameter.
		short mapRecord[] = new short[5];
		// The map file is /map<stage>.map, using the one-based stage number; for example, level 0
		// reads /map1.map.
		mapLoader.mapStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/map").append(mapLoader.engine.level + 1).append(".map").toString());
		DataInputStream stream = new DataInputStream(mapLoader.mapStream);
		// The header stores the width and height in pixels, which are divided into tile counts
		// here. Next come the layer count as a short and four bytes that are skipped.
		mapLoader.engine.mapWidth = stream.readShort() / mapLoader.engine.tileSize;
		mapLoader.engine.mapRows = stream.readShort() / mapLoader.engine.tileSize;
		byte numLayers = (byte) stream.readShort();
		stream.readInt();
		// Every cell starts at -1, which marks it as empty; layer 3 then writes tile ids into the
		// cells it names.
		mapLoader.engine.tileMap = new short[mapLoader.engine.mapWidth][mapLoader.engine.mapRows];
		for (int i = 0; i < mapLoader.engine.mapWidth; i++)
		{
		    for (int j = 0; j < mapLoader.engine.mapRows; j++)
			mapLoader.engine.tileMap[i][j] = -1;
		}

		// Layers are read in file order: 0-2 scenery, 3 tiles, 4 sprites, 5 enemies, 6 entities, 7
		// NPCs. Each layer starts with its record count.
		for (int layerIdx = 0; layerIdx < numLayers; layerIdx++)
		{
		    short itemCount;
		    // A count of 0 leaves that layer's array as unloadStage left it (null), except
		    // entities, which always get 201 slots so that later code has room to add entries.
		    if ((itemCount = stream.readShort()) != 0)
		    {
			if (layerIdx == 0)
			    mapLoader.backScenery = new short[itemCount][4];
			else
			if (layerIdx == 1)
			    mapLoader.midScenery = new short[itemCount][4];
			else
			if (layerIdx == 2)
			    mapLoader.decorations = new short[itemCount][4];
			else
			if (layerIdx == 4)
			    mapLoader.engine.actors = new Sprite[itemCount];
			else
			if (layerIdx == 5)
			{
			    // On the start stage, the actor array is longer than the file count. The slots
			    // from 7 upward are later filled by addPlaceholderEnemies with placeholder actors.
			    // Only 6 extra slots are added, so a map needs at least one actor of its own for
			    // slot 7 to fit.
			    if (mapLoader.engine.level == mapLoader.engine.bossLevel)
				mapLoader.engine.enemyActors = new BattleActor[itemCount + 6];
			    else
				mapLoader.engine.enemyActors = new BattleActor[itemCount];
			} else
			if (layerIdx == 6)
			    mapLoader.engine.entities = new int[itemCount + 201][];
			else
			if (layerIdx == 7)
			    mapLoader.engine.npcActors = new BattleActor[itemCount];
		    } else
		    if (layerIdx == 6)
			mapLoader.engine.entities = new int[201][];
		    // Record layout, for example the shorts -5, -12, 100, 200 then byte 3: -5 gives
		    // variant 2, -12 gives extra 12, then x 100, y 200, id 3. A single header below -7,
		    // such as -30, gives variant 0 and extra 30.
		    for (int i = 0; i < itemCount; i++)
		    {
			// a negative leading value carries a variant (-7..-1) and/or an extra parameter
			short firstValue = stream.readShort();
			// The variant and extra parameter are reset for every record because mapRecord is
			// shared across records. Without this, one record's header values would carry over
			// into the next.
			mapRecord[3] = 0;
			mapRecord[4] = 0;
			if (firstValue < 0)
			    if (firstValue >= -7)
			    {
				mapRecord[3] = (short)(firstValue + 7);
				short secondValue;
				if ((secondValue = stream.readShort()) < 0)
				{
				    mapRecord[4] = (short)Math.abs(secondValue);
				    mapRecord[0] = stream.readShort();
				} else
				    mapRecord[0] = secondValue;
			    } else
			    {
				mapRecord[4] = (short)Math.abs(firstValue);
				mapRecord[0] = stream.readShort();
			    }
			else
			    mapRecord[0] = firstValue;
			// The id is a single signed byte, so it ranges from -128 to 127.
			mapRecord[1] = stream.readShort();
			mapRecord[2] = (short)stream.readByte();
			if (layerIdx <= 2)
			{
			    if (layerIdx == 0)
			    {
				mapLoader.backScenery[i][0] = mapRecord[2];
				mapLoader.backScenery[i][1] = mapRecord[0];
				mapLoader.backScenery[i][2] = mapRecord[1];
				mapLoader.backScenery[i][3] = mapRecord[3];
			    } else
			    if (layerIdx == 1)
			    {
				// Block and decoration ids are shifted by per-stage-set offsets, so that one map
				// file's local ids index into the combined tile image array. The offsets are taken
				// from layer1IdOffsets/B and indexed by this.stage (the stage set from stageTimes),
				// not by engine.level.
				mapLoader.midScenery[i][0] = (short)(mapRecord[2] + mapLoader.layer1IdOffsets[mapLoader.sceneKind]);
				mapLoader.midScenery[i][1] = mapRecord[0];
				mapLoader.midScenery[i][2] = mapRecord[1];
				mapLoader.midScenery[i][3] = mapRecord[3];
			    } else
			    if (layerIdx == 2)
			    {
				mapLoader.decorations[i][0] = (short)(mapRecord[2] + mapLoader.layer2IdOffsets[mapLoader.sceneKind]);
				mapLoader.decorations[i][1] = mapRecord[0];
				mapLoader.decorations[i][2] = mapRecord[1];
				mapLoader.decorations[i][3] = mapRecord[3];
			    }
			} else
			if (layerIdx == 3)
			{
			    // Record Y is the bottom edge of the tile, so the row is y / tileSize - 1. For
			    // example, with tileSize 16, x 32 and y 48 give cell [2][2]. Rows outside the map
			    // are skipped; the column is not range-checked.
			    if (mapRecord[1] / mapLoader.engine.tileSize - 1 < mapLoader.engine.mapRows && mapRecord[1] / mapLoader.engine.tileSize - 1 >= 0)
				mapLoader.engine.tileMap[mapRecord[0] / mapLoader.engine.tileSize][mapRecord[1] / mapLoader.engine.tileSize - 1] = mapRecord[2];
			} else
			if (layerIdx == 4)
			{
			    // Sprite ids are mapped to behaviour types: 1 becomes 0, 3 becomes 2, and 5
			    // becomes 4 with facing 3. Ids 0-3 and 11 are added to the obstacle index list,
			    // which has 20 slots.
			    mapLoader.engine.actors[i] = new Sprite(mapLoader.engine);
			    mapLoader.engine.actors[i].type = mapRecord[2];
			    mapLoader.engine.actors[i].startDirection = mapRecord[2];
			    mapLoader.engine.actors[i].posX = mapRecord[0];
			    mapLoader.engine.actors[i].frameId = mapLoader.engine.spriteTypeFrames[mapRecord[2]];
			    if (mapLoader.engine.actors[i].type <= 3 || mapLoader.engine.actors[i].type == 11)
			    {
				mapLoader.engine.obstacleIndexes[mapLoader.engine.obstacleCount] = (short)i;
				mapLoader.engine.obstacleCount++;
			    }
			    if (mapRecord[2] == 1)
				mapLoader.engine.actors[i].type = 0;
			    else
			    if (mapRecord[2] == 3)
				mapLoader.engine.actors[i].type = 2;
			    else
			    if (mapRecord[2] == 5)
			    {
				mapLoader.engine.actors[i].facing = 3;
				mapLoader.engine.actors[i].type = 4;
			    }
			    // Ids 5, and id 4 with a variant, sit 16 px above the record's y. Other sprites
			    // are raised by the height of their first animation frame, so the record marks
			    // their bottom edge.
			    if (mapRecord[2] == 5)
				mapLoader.engine.actors[i].posY = (short)(mapRecord[1] - 16);
			    else
			    if (mapRecord[2] == 4 && mapRecord[3] != 0)
			    {
				mapLoader.engine.actors[i].posY = (short)(mapRecord[1] - 16);
			    } else
			    {
				mapLoader.engine.actors[i].posY = (short)(mapRecord[1] - mapLoader.engine.animHeights[mapLoader.engine.actors[i].frameId]);
			    }
			    mapLoader.engine.actors[i].variant = mapRecord[3];
			    // Only the last two decimal digits of the extra parameter are kept; for example,
			    // extra 165 gives link id 65.
			    mapLoader.engine.actors[i].linkId = (short)(mapRecord[4] % 100);
			    // height is used per id. Ids 2, 3, 6, 7 and 10 store their starting X. Id 8 stores
			    // the record Y, and ids 0, 1, 4 and 5 store the final posY.
			    if (mapRecord[2] > 1 && mapRecord[2] != 4 && mapRecord[2] != 5)
			    {
				if (mapRecord[2] == 2 || mapRecord[2] == 3 || mapRecord[2] == 6 || mapRecord[2] == 7)
				    mapLoader.engine.actors[i].height = mapLoader.engine.actors[i].posX;
				else
				if (mapRecord[2] == 8)
				{
				    if (mapLoader.engine.actors[i].variant != 0)
				    {
					mapLoader.engine.actors[i].posY = mapRecord[1] - 48;
					if (mapLoader.engine.actors[i].variant == 5)
					    mapLoader.engine.actors[i].posX = mapRecord[0] - 24;
				    }
				    mapLoader.engine.actors[i].height = mapRecord[1];
				    mapLoader.engine.actors[i].triggerY = mapLoader.engine.actors[i].linkId;
				} else
				if (mapRecord[2] == 9)
				{
				    mapLoader.engine.actors[i].posX = mapRecord[0];
				    mapLoader.engine.actors[i].posY = (short)(mapRecord[1] - 38);
				    mapLoader.engine.actors[i].variant = 0;
				    mapLoader.engine.actors[i].facing = -1;
				    mapLoader.engine.actors[i].triggerY = mapLoader.engine.actors[i].linkId;
				} else
				if (mapRecord[2] == 10)
				{
				    mapLoader.engine.actors[i].type = 9;
				    if (mapLoader.engine.actors[i].variant != 0)
				    {
					mapLoader.engine.actors[i].facing = 2;
					mapLoader.engine.actors[i].triggerY = mapLoader.engine.actors[i].linkId;
				    }
				    mapLoader.engine.actors[i].variant = 1;
				    mapLoader.engine.actors[i].height = mapLoader.engine.actors[i].posX;
				} else
				if (mapRecord[2] == 11)
				{
				    // Link ids of 60 and above select the long form: 4 segments and state 2. Id 13
				    // likewise chooses frame 17 rather than 16.
				    if (mapLoader.engine.actors[i].linkId >= 60)
				    {
					mapLoader.engine.actors[i].segmentCount = 4;
					mapLoader.engine.actors[i].state = 2;
				    } else
				    {
					mapLoader.engine.actors[i].segmentCount = 1;
					mapLoader.engine.actors[i].state = -1;
				    }
				} else
				if (mapRecord[2] == 13)
				    if (mapLoader.engine.actors[i].linkId >= 60)
					mapLoader.engine.actors[i].frameId = 17;
				    else
					mapLoader.engine.actors[i].frameId = 16;
			    } else
			    {
				mapLoader.engine.actors[i].height = mapLoader.engine.actors[i].posY;
			    }
			    // Sprites whose facing is still 0 default to facing 1; id 9 already has facing -1.
			    if (mapRecord[2] != 9 && mapLoader.engine.actors[i].facing == 0)
				mapLoader.engine.actors[i].facing = 1;
			    // The collision kind is looked up by the raw map id, not by the remapped type.
			    mapLoader.engine.actors[i].collisionKind = mapLoader.engine.directionX[mapRecord[2]];
			} else
			if (layerIdx == 5)
			{
			    int k = i;
			    mapLoader.engine.enemyActors[k] = new BattleActor(mapLoader.engine, mapRecord[2]);
			    mapLoader.engine.enemyActors[k].posX = mapRecord[0];
			    mapLoader.engine.enemyActors[k].posY = mapRecord[1];
			    mapLoader.engine.enemyActors[k].aiVars[0] = mapRecord[0];
			    mapLoader.engine.enemyActors[k].eliteLevel = mapRecord[4];
			    mapLoader.engine.enemyActors[k].facing = 1;
			    // Below stage 70, stats scale with the level.
			    if (mapLoader.engine.level + 1 < 70)
			    {
				// Elite enemies get double health and attack (shifted left by 1). Boss fights
				// multiply by 13/10 with integer division; for example, health 157 becomes 2041 /
				// 10 = 204.
				if (mapLoader.engine.enemyActors[k].eliteLevel > 0)
				{
				    mapLoader.engine.enemyActors[k].health = scaledStat(10, mapLoader.engine.enemyStats[0][0][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][6][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][7][mapLoader.engine.enemyStats[1][4][mapLoader.engine.level]], mapLoader.engine.level) << 1;
				    mapLoader.engine.enemyActors[k].attackStrength = scaledStat(1000, mapLoader.engine.enemyStats[0][1][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][5][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][4][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.level) << 1;
				} else
				if (mapLoader.engine.bossFight)
				{
				    mapLoader.engine.enemyActors[k].health = scaledStat(10, mapLoader.engine.enemyStats[0][0][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][6][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][7][mapLoader.engine.enemyStats[1][4][mapLoader.engine.level]], mapLoader.engine.level) * 13 / 10;
				    mapLoader.engine.enemyActors[k].attackStrength = scaledStat(1000, mapLoader.engine.enemyStats[0][1][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][5][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][4][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.level) * 13 / 10;
				} else
				{
				    if (mapLoader.engine.enemyActors[k].type == 16)
					mapLoader.engine.enemyActors[k].health = 1;
				    else
					mapLoader.engine.enemyActors[k].health = scaledStat(10, mapLoader.engine.enemyStats[0][0][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][6][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][7][mapLoader.engine.enemyStats[1][4][mapLoader.engine.level]], mapLoader.engine.level);
				    mapLoader.engine.enemyActors[k].attackStrength = scaledStat(1000, mapLoader.engine.enemyStats[0][1][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][5][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][4][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.level);
				}
				// Stages 55-65 recompute health and attack with the stageIndexMap stage, replacing
				// the elite or boss values above.
				if (mapLoader.engine.level + 1 >= 55 && mapLoader.engine.level + 1 <= 65)
				{
				    if (mapLoader.engine.enemyActors[k].type == 16)
					mapLoader.engine.enemyActors[k].health = 1;
				    else
					mapLoader.engine.enemyActors[k].health = scaledStat(10, mapLoader.engine.enemyStats[0][0][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][6][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][7][mapLoader.engine.enemyStats[1][4][mapLoader.stageIndexMap[mapLoader.engine.level - 54]]], mapLoader.stageIndexMap[mapLoader.engine.level - 54]);
				    mapLoader.engine.enemyActors[k].attackStrength = scaledStat(1000, mapLoader.engine.enemyStats[0][1][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][5][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][4][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.stageIndexMap[mapLoader.engine.level - 54]);
				}
				// Stages 1 and 2 halve health; for example, 21 becomes 10.
				if (mapLoader.engine.level + 1 <= 2)
				    mapLoader.engine.enemyActors[k].health = mapLoader.engine.enemyActors[k].health / 2;
			    } else
			    {
				// From stage 70 on, the scale factor comes from entry 0 of the per-level scale
				// table, while the squared stage term still uses the real level.
				mapLoader.engine.enemyActors[k].health = scaledStat(10, mapLoader.engine.enemyStats[0][0][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][6][mapLoader.engine.enemyStats[1][0][mapRecord[2]]], mapLoader.engine.enemyStats[0][7][mapLoader.engine.enemyStats[1][4][0]], mapLoader.engine.level);
				mapLoader.engine.enemyActors[k].attackStrength = scaledStat(1000, mapLoader.engine.enemyStats[0][1][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][5][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.enemyStats[0][4][mapLoader.engine.enemyStats[1][1][mapRecord[2]]], mapLoader.engine.level);
			    }
			    mapLoader.engine.enemyActors[k].defense = mapLoader.engine.enemyStats[0][3][mapLoader.engine.enemyStats[1][2][mapRecord[2]]];
			    mapLoader.engine.enemyActors[k].specialDefense = mapLoader.engine.enemyStats[0][3][mapLoader.engine.enemyStats[1][3][mapRecord[2]]];
			    mapLoader.engine.enemyActors[k].aiVars[7] = -1;
			    mapLoader.engine.enemyActors[k].aiVars[10] = -1;
			    mapLoader.engine.enemyActors[k].isFrozen = false;
			    // Types 15, 6, 14, 16, 23, 24, 25 and 27 get move mode 1, types 2 and 3 get 2, and
			    // other types keep the constructor's value.
			    if (mapRecord[2] == 15)
				mapLoader.engine.enemyActors[k].moveMode = 1;
			    else
			    if (mapRecord[2] == 2 || mapRecord[2] == 3)
				mapLoader.engine.enemyActors[k].moveMode = 2;
			    if (mapLoader.engine.enemyActors[k].type == 26)
				mapLoader.engine.enemyActors[k].facing = 0;
			    if (mapLoader.engine.level >= 69 || mapLoader.engine.bossStage)
				mapLoader.engine.enemyActors[0].active = 1;
			    if (mapRecord[2] == 15 || mapRecord[2] == 6 || mapRecord[2] == 14 || mapRecord[2] == 16 || mapRecord[2] == 23 || mapRecord[2] == 24 || mapRecord[2] == 25 || mapRecord[2] == 27)
				mapLoader.engine.enemyActors[i].moveMode = 1;
			    // On a boss stage each enemy record overwrites the boss totals, so the last enemy
			    // read sets them. The bar is split into three equal thirds; for example, 301
			    // health gives 100 per bar.
			    if (mapLoader.engine.bossStage)
			    {
				mapLoader.engine.bossMaxHealth = mapLoader.engine.enemyActors[i].health;
				mapLoader.engine.bossBar1 = mapLoader.engine.enemyActors[i].health / 3;
				mapLoader.engine.bossBar2 = mapLoader.engine.enemyActors[i].health / 3;
				mapLoader.engine.bossBar3 = mapLoader.engine.enemyActors[i].health / 3;
				if (mapLoader.engine.enemyActors[i].type == 27)
				{
				    mapLoader.engine.enemyActors[i].facing = -1;
				    mapLoader.engine.minionSlots[i] = i;
				    mapLoader.engine.enemyActors[i].aiVars[16] = 0;
				    mapLoader.engine.minionSpawns[i][0] = mapLoader.engine.enemyActors[i].posX;
				    mapLoader.engine.minionSpawns[i][1] = mapLoader.engine.enemyActors[i].posY;
				}
			    }
			    if (mapLoader.engine.moveModeAny == 0 && !mapLoader.engine.bossStage && mapLoader.engine.level + 1 < 50 || mapLoader.engine.level == 0)
				mapLoader.engine.enemyActors[i].facing = 1;
			    mapLoader.engine.enemyActors[i].hittable = true;
			    // On level 78 the variant chooses the facing, and aiVars[0] holds the extra
			    // parameter instead of the spawn X.
			    if (mapLoader.engine.level == 78)
			    {
				if (mapRecord[3] == 0)
				    mapLoader.engine.enemyActors[i].facing = 1;
				else
				    mapLoader.engine.enemyActors[i].facing = 0;
				mapLoader.engine.enemyActors[i].aiVars[0] = mapRecord[4];
			    }
			} else
			if (layerIdx == 6)
			{
			    // Entity kind is the map id + 197; for example, id 5 gives kind 202, which the
			    // door placement below looks for. Index 3 is the enabled flag, index 5 the variant
			    // and index 7 the extra parameter.
			    mapLoader.engine.entities[i] = new int[12];
			    mapLoader.engine.entities[i][0] = mapRecord[2] - 4 + 201;
			    // For id 5, the spawn point is moved 16 px down, and also 32 px right when the
			    // variant is non-zero.
			    if (mapRecord[2] == 5)
			    {
				if (mapRecord[3] == 0)
				    mapLoader.engine.entities[i][1] = mapRecord[0];
				else
				    mapLoader.engine.entities[i][1] = mapRecord[0] + 32;
				mapLoader.engine.entities[i][2] = mapRecord[1] + 16;
			    } else
			    {
				mapLoader.engine.entities[i][1] = mapRecord[0];
				mapLoader.engine.entities[i][2] = mapRecord[1];
			    }
			    mapLoader.engine.entities[i][3] = 1;
			    mapLoader.engine.entities[i][5] = mapRecord[3];
			    mapLoader.engine.entities[i][7] = mapRecord[4];
			    mapLoader.engine.entities[i][8] = 1;
			    if (mapLoader.engine.entities[i][0] == 203)
			    {
				// For kind 203, the extra parameter minus 8 indexes purchaseFlags starting at
				// offset 6. If that flag is already 1, the spawn is turned off with -1.
				mapLoader.engine.entities[i][9] = mapRecord[4] - 8;
				if (mapLoader.engine.inventory.purchaseFlags[mapLoader.engine.entities[i][9] + 6] == 1)
				    mapLoader.engine.entities[i][3] = -1;
			    } else
			    {
				mapLoader.engine.entities[i][9] = mapRecord[4];
			    }
			} else
			if (layerIdx == 7)
			{
			    // The NPC type is the map id + 28, and the raw id is kept in aiVars[0]. Stage
			    // scripts pick NPCs by that raw id.
			    mapLoader.engine.npcActors[i] = new BattleActor(mapLoader.engine, mapRecord[2] + 28);
			    mapLoader.engine.npcActors[i].posX = mapRecord[0];
			    mapLoader.engine.npcActors[i].posY = mapRecord[1];
			    mapLoader.engine.npcActors[i].aiVars[0] = mapRecord[2];
			    mapLoader.engine.npcActors[i].active = 1;
			    mapLoader.engine.npcActors[i].aiVars[10] = -1;
			    // Every NPC record sets bossIndex, so the last NPC in the file decides it. A
			    // type-34 NPC on a stage listed in appCodes[0] gives that list position, and any
			    // other NPC gives -1.
			    if (mapLoader.engine.npcActors[i].type == 34)
			    {
				if (mapLoader.engine.level + 1 == mapLoader.engine.inventory.appCodes[0][0])
				    mapLoader.engine.bossIndex = 0;
				else
				if (mapLoader.engine.level + 1 == mapLoader.engine.inventory.appCodes[0][1])
				    mapLoader.engine.bossIndex = 1;
				else
				if (mapLoader.engine.level + 1 == mapLoader.engine.inventory.appCodes[0][2])
				    mapLoader.engine.bossIndex = 2;
				else
				if (mapLoader.engine.level + 1 == mapLoader.engine.inventory.appCodes[0][3])
				    mapLoader.engine.bossIndex = 3;
				else
				if (mapLoader.engine.level + 1 == mapLoader.engine.inventory.appCodes[0][4])
				    mapLoader.engine.bossIndex = 4;
			    } else
			    {
				mapLoader.engine.bossIndex = -1;
			    }
			    // Variant 0 faces 1 and any other variant faces 0, the same rule used for enemies
			    // on level 78.
			    if (mapRecord[3] == 0)
				mapLoader.engine.npcActors[i].facing = 1;
			    else
				mapLoader.engine.npcActors[i].facing = 0;
			    // On stage 46, NPCs with ids 3 and 5 start hidden until the entry script shows
			    // them. On stage 31, NPCs get marker 4 before unlockFlags[4] is set and are hidden
			    // after it.
			    if (mapLoader.engine.level + 1 == 46)
			    {
				if (mapRecord[2] == 3 || mapRecord[2] == 5)
				{
				    mapLoader.engine.npcActors[i].active = 0;
				}
			    }
			    else
			    if (mapLoader.engine.level + 1 == 31)
			    {
				if (mapLoader.engine.unlockFlags[4] == 0)
				{
				    mapLoader.engine.npcActors[i].markerTimer = 4;
				} else
				{
				    mapLoader.engine.npcActors[i].active = 0;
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
		// Any read failure is only printed, so the stage continues with whatever layers were read
		// before the error.
		e.printStackTrace();
	    }
	    // The camera starts at the bottom of the map, which is also its lowest allowed position.
	    loader1.engine.cameraY = loader1.engine.mapRows * loader1.engine.tileSize - 240;
	    loader1.cameraMaxY = loader1.engine.mapRows * loader1.engine.tileSize - 240;
	    loader1.engine.cameraX = 0;
	    loader1.engine.cameraXCopy = 0;
	    loader1.engine.townMode = 0;
	    loader1.engine.hud.placeNamePending = 1;
	    loader1.engine.elapsedTicks = 0;
	    loader1.engine.hitCount = 0;
	    engine.mapLeft = 0;
	    loader1.engine.levelWidth = loader1.engine.mapWidth * loader1.engine.tileSize;
	    // Runs after the map is read, because it fills the extra slots that the enemy array
	    // received on this level.
	    if (loader1.engine.level == loader1.engine.bossLevel)
		loader1.addPlaceholderEnemies();
	    // Every flag except index 0 is cleared; index 0 is the loading step counter, which must
	    // survive.
	    for (int i = 0; i < loader1.engine.flags.length; i++)
	    {
		if (i != 0)
		    loader1.engine.flags[i] = 0;
	    }

	    for (int i = 0; i < loader1.engine.fadeSteps.length; i++)
		loader1.engine.fadeSteps[i] = 0;

	    // On stages 55-65, levels 56, 58, 62 and 64 start the hero at x 16 seven tiles above the
	    // bottom. The rest start at tile 22, five tiles up, with the camera centred on the hero.
	    // Other stages start at x 16, eight tiles up.
	    if (loader1.engine.level + 1 >= 55 && loader1.engine.level + 1 <= 65)
	    {
		if (loader1.engine.level == 56 || loader1.engine.level == 58 || loader1.engine.level == 62 || loader1.engine.level == 64)
		{
		    loader1.engine.player.posX = 16;
		    loader1.engine.player.posY = loader1.engine.mapRows * loader1.engine.tileSize - loader1.engine.tileSize * 7;
		} else
		{
		    loader1.engine.player.posX = loader1.engine.tileSize * 22;
		    loader1.engine.player.posY = loader1.engine.mapRows * loader1.engine.tileSize - loader1.engine.tileSize * 5;
		    loader1.engine.cameraX = loader1.engine.player.posX - 160;
		}
	    } else
	    {
		loader1.engine.player.posX = 16;
		loader1.engine.player.posY = loader1.engine.mapRows * loader1.engine.tileSize - (loader1.engine.tileSize << 3);
	    }
	    loader1.engine.player.markerTimer = 0;
	    loader1.engine.player.facing = 1;
	    loader1.engine.player.nextFrame = 0;
	    loader1.engine.player.frameTimer = 0;
	    loader1.engine.player.velocityX = 0;
	    loader1.engine.player.velocityY = 0;
	    loader1.engine.player.active = 1;
	    loader1.engine.startJump(0);
	    // Stages 41 to 50 are towns; the level is remembered as the last zone stage.
	    if (loader1.engine.level + 1 > 40 && loader1.engine.level + 1 < 51)
	    {
		loader1.engine.townMode = 1;
		loader1.engine.lastZoneStage = loader1.engine.level;
	    }
	    // place the hero at the entrance matching the one used to enter the stage
	    if (!loader1.engine.bossStage && null != loader1.engine.entities)
	    {
		// Moves the hero to the door entity (kind 202) that matches entryDoor. Later matches
		// override earlier ones. A non-zero variant puts the hero 32 px left of the door facing 0,
		// with the camera at the right end; otherwise the hero goes 48 px to its right.
		for (int i = 0; i < loader1.engine.entities.length; i++)
		    if (null != loader1.engine.entities[i] && loader1.engine.entities[i][0] == 202)
			if (loader1.engine.entities[i][7] < 1000)
			{
			    // Doors with an extra value below 1000 match on their last digit; those from 1000
			    // up match on their last two digits. In towns, only the X and facing are changed
			    // for the first kind.
			    if (loader1.engine.entities[i][7] % 10 == loader1.engine.entryDoor)
				if (loader1.engine.townMode == 0)
				{
				    if (loader1.engine.entities[i][5] != 0)
				    {
					loader1.engine.player.posX = loader1.engine.entities[i][1] - 32;
					loader1.engine.player.facing = 0;
					loader1.engine.cameraX = loader1.engine.levelWidth - 320;
				    } else
				    {
					loader1.engine.player.posX = loader1.engine.entities[i][1] + 48;
				    }
				    loader1.engine.player.posY = loader1.engine.entities[i][2];
				} else
				if (loader1.engine.entities[i][5] != 0)
				{
				    loader1.engine.player.posX = loader1.engine.entities[i][1] - 32;
				    loader1.engine.player.facing = 0;
				    loader1.engine.cameraX = loader1.engine.levelWidth - 320;
				}
			} else
			if (loader1.engine.townMode == 0)
			{
			    // In a town, a door of 1000 or more with variant 0 places the hero whatever its
			    // number, without checking entryDoor.
			    if (loader1.engine.entities[i][7] % 100 == loader1.engine.entryDoor)
			    {
				if (loader1.engine.entities[i][5] != 0)
				{
				    loader1.engine.player.posX = loader1.engine.entities[i][1] - 32;
				    loader1.engine.player.facing = 0;
				    loader1.engine.cameraX = loader1.engine.levelWidth - 320;
				} else
				{
				    loader1.engine.player.posX = loader1.engine.entities[i][1] + 48;
				}
				loader1.engine.player.posY = loader1.engine.entities[i][2];
			    }
			} else
			if (loader1.engine.entities[i][5] == 0)
			{
			    loader1.engine.player.posX = loader1.engine.entities[i][1] + 48;
			    loader1.engine.player.posY = loader1.engine.entities[i][2];
			}
	    }

	    // Scene kinds 1 and 4 give bonus mode 2, kind 2 gives 1, kinds 3 and 6 give 3, and any
	    // other kind gives -1.
	    if (loader1.sceneKind == 1 || loader1.sceneKind == 4)
		loader1.engine.bonusMode = 2;
	    else
	    if (loader1.sceneKind == 2)
		loader1.engine.bonusMode = 1;
	    else
	    if (loader1.sceneKind == 3 || loader1.sceneKind == 6)
		loader1.engine.bonusMode = 3;
	    else
		loader1.engine.bonusMode = -1;
	    for (int i = 0; i < loader1.engine.messageTimers.length; i++)
	    {
		loader1.engine.messageTimers[i] = 0;
		loader1.engine.messages[i] = null;
	    }

	    loader1.engine.hitStreak = 0;
	    loader1.engine.baseX = loader1.engine.player.posX;
	    loader1.engine.shakeOffsetX = 0;
	    loader1.engine.shakeOffsetY = 0;
	    loader1.prevCameraX = 0;
	    loader1.engine.selectedTarget = -1;
	    loader1.engine.hurtTimer = 0;
	    loader1.engine.killCount = 0;
	    loader1.engine.goldCount = 0;
	    loader1.engine.flags[9] = 11;
	    // unloadStage clears the effect pool, so 40 new effects are created on each stage load.
	    // Bullets exist only for scenes other than 0.
	    if (null == loader1.engine.effects)
	    {
		loader1.engine.effects = new Effect[40];
		for (int i = 0; i < 40; i++)
		    loader1.engine.effects[i] = new Effect();

	    }
	    loader1.engine.bullets = null;
	    if (loader1.sceneKind != 0)
	    {
		loader1.engine.bullets = new Bullet[15];
		for (int i = 0; i < 15; i++)
		    loader1.engine.bullets[i] = new Bullet();

		loader1.engine.bulletSpawnTimer = 50;
	    }
	    loader1.engine.petalSpawnTimer = 10;
	    // The first visits to stages 25, 31 and 13 open a dialogue, each guarded by its own unlock
	    // flag.
	    if (loader1.engine.level + 1 == 25 && loader1.engine.unlockFlags[2] == 0)
		loader1.engine.loadTalkById(12, 8);
	    else
	    if (loader1.engine.level + 1 == 31 && loader1.engine.unlockFlags[4] == 0)
		loader1.engine.loadTalkById(13, 0);
	    else
	    if (loader1.engine.level + 1 == 13 && loader1.engine.unlockFlags[7] == 0)
		loader1.engine.loadTalkById(12, 15);
	    // A pending checkpoint overrides all placement above. The camera goes to posX - 84, which
	    // is the target scrollCamera uses for a hero facing 1 (focus posX + 4, minus 80). It is
	    // then clamped to the level.
	    if (loader1.engine.checkpointPending == 1)
	    {
		loader1.engine.player.posX = loader1.engine.checkpointHeroX;
		loader1.engine.player.posY = loader1.engine.checkpointHeroY;
		loader1.engine.player.facing = 1;
		loader1.engine.checkpointPending = 0;
		loader1.engine.cameraX = loader1.engine.player.posX - 4 - 80;
		if (loader1.engine.cameraX < 0)
		    loader1.engine.cameraX = 0;
		else
		if (loader1.engine.cameraX > loader1.engine.levelWidth - 320)
		    loader1.engine.cameraX = loader1.engine.levelWidth - 320;
	    }
	    loader1.engine.startJump(0);
	}
	else
	{
	    loadStageAssets();
	}
	// Advancing only in state 2 lets the caller run the load one step per call; step 15 sets
	// flags[0] back to 0 before this check.
	if (this.engine.gameState == 2)
	    this.engine.flags[0]++;
	this.engine.inventory.loadTick = 0;
    }

    /**
     * Releases stage-specific images, actors, maps and scenery, and clears the per-stage boolean
     * state. Tables kept across stages, such as magic animations, aura frames and the hero's sheet
     * and clips, are left as they are, so step 2 can reuse them.
     */
    public final void unloadStage()
    {
	// Both image banks are cleared together, which makes step 4 reload them for the next scene.
	if (engine.imageBanks != null)
	{
	    engine.imageBanks[0] = null;
	    engine.imageBanks[1] = null;
	}
	engine.bodyImage = null;
	engine.bulletImages = null;
	engine.overlayImages = null;
	engine.overlayFrames = null;
	engine.miscImages = null;
	engine.bossImages = null;
	engine.badgeImages = null;
	engine.npcPortraits = null;
	engine.uiImages = null;
	engine.hud.menuUi = null;
	engine.guangImages = null;
	engine.eguangImages = null;
	engine.panelImages = null;
	engine.panelFrames = null;
	engine.stageIconImages = null;
	engine.iconFrames = null;
	engine.hudImages = null;
	engine.hud.damageNumbers = null;
	engine.enemyActors = null;
	engine.npcActors = null;
	engine.entities = null;
	engine.tileMap = null;
	engine.effects = null;
	engine.stageIconImages = null;
	engine.weaponImage = null;
	engine.altImage = null;
	backScenery = null;
	midScenery = null;
	decorations = null;
	engine.hud.shopStock = null;
	// Slots 0 and 1 are kept, and every enemy slot from 2 up is cleared. frameData and bodySheets
	// are assumed to be at least as long as bodyClips; attackBoxes may be shorter and is checked.
	if (null != engine.bodyClips)
	{
	    for (int i = 2; i < engine.bodyClips.length; i++)
	    {
		engine.bodyClips[i] = null;
		engine.frameData[i] = null;
		if (i < engine.attackBoxes.length)
		{
		    engine.attackBoxes[i] = null;
		    engine.bodyBoxes[i] = null;
		}
		engine.bodySheets[i] = null;
	    }

	}
	// Every effect sheet is dropped, including ones other stages would share, so step 6 reloads
	// them.
	if (null != engine.effectSheets)
	{
	    for (int i = 0; i < engine.effectSheets.length; i++)
		engine.effectSheets[i] = null;

	}
	for (int i = 0; i < engine.controlLocks.length; i++)
	    engine.controlLocks[i] = false;

	engine.hud.shopLoaded = false;
	engine.blinkScreen = false;
	engine.hurtImmune = false;
	engine.standingOnActor = false;
	engine.dying = false;
	engine.footingMissing = false;
	engine.npcInRange = false;
	engine.actors = null;
	engine.isAirborne = false;
	engine.isTutorial = false;
	engine.scriptedStage = false;
	engine.dialogOpen = false;
	engine.doubleJumped = false;
	engine.jumpKeyReleased = false;
	engine.exitEntered = false;
	engine.cutscene = false;
	engine.cameraFollowing = false;
	engine.confirmRequested = false;
	engine.bossStage = false;
	engine.bossDefeated = false;
	engine.archiveRequested = false;
	engine.talkOpen = false;
	engine.skillCastScreen = false;
	engine.isBlocking = false;
	engine.demoMode = false;
	engine.cameraShaking = false;
	engine.canSave = false;
	engine.fadeOut = false;
	engine.canLoad = false;
	engine.timeFrozen = false;
	engine.isHintShown = false;
	engine.canUseItem = false;
	engine.isEventRunning = false;
	engine.questActive = false;
	engine.skillCastEffect = false;
	engine.isTimerOn = false;
	engine.hitFlag = false;
	// Requests a collection and yields so that the released images can be reclaimed before the
	// next stage loads its own.
	System.gc();
	Thread.yield();
    }
}
