/*
 * Holds the shared state of a game as plain fields: loaded images, frame and tile tables, combat
 * counters, enemy and boss arrays, dialog text and a long run of event flags, and the methods
 * that run the game on them. Other classes also read and write many values directly, through
 * package-private and public fields. Only a few fields get initializers; every other array and
 * Image stays null until the constructor or a loader assigns it, so readers must not index them
 * before loading has run. Ints start at zero and booleans at false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
/**
 * Declared final, so no subclass can add behaviour; one shared instance is used by the whole
 * game. The methods follow the fields, grouped by the part of the game they run.
 */
public final class GameEngine {
    // 游戏参数
    /**
     * Fixed at 16 by its initializer. Nothing in this class changes it, but it is package-private
     * and not final, so other code may reassign it.
     *
     * Pixel size of one map cell. The tile loop turns camera pixels into column and row indices
     * with it; for example cameraX = 100 gives a first column of 100 / 16 - 1 = 5.
     *
     * Tile size in pixels. The type 0 and type 2 movers multiply linkId by their world's tileSize
     * to get how far they travel.
     *
     * Converts pixel coordinates to tileMap indices, e.g. a y of 200 falls in row 12.
     *
     * Pixel size of one map cell: tile-collision checks divide pixel coordinates by this to index
     * tileMap.
     *
     * Pixel size of one map tile; drop coordinates are divided by it to get tileMap column
     * and row, and spawnEntity's automatic spacing uses 64 - tileSize, which is 48 at the default
     * 16.
     *
     * Pixel size of one tile; the scripts turn tile counts into pixels with it, so at 16, 8 *
     * tileSize is 128 and 17 * tileSize is 272.
     */
    int tileSize = 16;
    public String levelName;
    /**
     * Level counter. The enemy clip swaps read it as level + 1 (equal to 70, or outside 14..16),
     * and the idle mark is gated on it being from 2 up to 40.
     *
     * 当前场景编号
     */
    public int level;
    /**
     * Set on each play tick from flyData for the player's current action; it is 0 when the action
     * is below 15 or when the row's step threshold has not been reached yet.
     */
    int phase = 0;
    /**
     * Starts at -1 instead of the default 0, so code that reads it can tell it apart from an
     * assigned value of 0.
     *
     * Index into inventory.codes rows for a pickup waiting on the fire key; -1 means none, and then
     * fire starts talk script 0 instead.
     */
    short pendingAction = -1;
    /**
     * Three fixed entries in this order; clipSheet is an int of the same class that can walk
     * them, and any index past 2 would throw.
     *
     * Indexed by clipSheet for layer 36 bodies, which read it only when clipSheet is 0 or 2,
     * giving effectSheets[25] or effectSheets[38].
     */
    int[] comboCodes = new int[]{25, 0, 38};
    // 图像资源
    public Image backgroundImage;
    public Image backImage;
    public short[][][] frameRects;
    public short[][][] fmParts;
    /**
     * Two rows of tile indexes. Row 0 has 38 entries whose values never decrease, running 0 to 27
     * with runs of repeats (five 4s, five 10s, three 16s). Row 1 has ten entries, five 28s then
     * five 29s, so the whole table spans 30 distinct values, 0 to 29.
     */
    public short[][] tileIndexTable = new short[][]{{0, 1, 2, 3, 4, 4, 4, 4, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 10, 11, 12, 13, 14, 15, 16, 16, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27}, {28, 28, 28, 28, 28, 29, 29, 29, 29, 29}};
    public Image[] fmImages;
    /**
     * Only the outer length of 3 is set here; each inner Image array is null until assigned, so
     * imageBanks2[i][j] throws until that bank is filled.
     *
     * Three banks: index 0 holds map tiles addressed by tile code, index 1 backdrop and scenery
     * images addressed by sprite index, and index 2 item images addressed by Sprite.imageIndex or
     * groupFrames entries.
     *
     * Three image banks; only bank 2 is filled here, with 20 images from "/bianMap" during loading
     * step 2 in state 22.
     */
    Image[][] imageBanks = new Image[3][];
    Image[] badgeImages;
    Image[] enemyImages;
    Image[] npcPortraits;
    Image[] itemImages;
    Image bodyImage;
    Image[] effectImages;
    Image[] uiImages;
    Image weaponImage;
    Image altImage;
    Image creditsFrame;
    /**
     * Entry 21 is the mark drawn above an enemy whose eliteLevel is greater than 0.
     */
    public Image[] bossImages;
    /**
     * Entries from 21 upward are chosen by flags[20] / 2 for the idle mark.
     */
    public Image[] miscImages;
    public Image[] itemFrames;
    /**
     * Allocated with 38 null slots, the same length as tileIndexTable row 0; each slot needs an
     * Image before it is drawn.
     *
     * Thirty-eight slots indexed by enemy layer (id + 2), used for the plain enemy art when
     * clipSheet is 0.
     */
    Image[] bodySheets = new Image[38];
    public Image[] bonusFrames;
    public Image[] bulletFrames;
    public Image[] numberImages;
    private Image cursorImage;
    // 事件监听
    /**
     * Every draw goes through this object. fillRect takes the color first and then x, y, width and
     * height, as the top strip at (0, 0, 240, 20) shows.
     */
    public GameCanvas canvas;
    public int frameCounter = 0;
    /**
     * Seventy int slots, all zero at construction, read and written by index from outside; any
     * index from 70 up throws.
     *
     * Shared flag slots; this code reads or writes index 3 (bonus frame), 10 (blink counter), 20
     * and 21 (skill effect selector).
     *
     * Shared counters: here flags[14] picks miscImages[4 + flags[14] * 9] for dialog markers,
     * and flags[17] alternates between 0 and 1 to switch between bossImages[8] and bossImages[9].
     *
     * Only flags[14] and flags[40] are read here: flags[14] picks a block of nine effect images, and
     * flags[40] sets the lift of type 201.
     *
     * General-purpose counters. This method reads or writes indices 9, 20, 22, 23, 25, 39, 48, 50
     * and 51.
     *
     * Seventy shared integer slots. flags[0] is the loading step counter, flags[41] gates the stop
     * calls on key release, flags[46] is reset by resetPendingKey, and flags[6], flags[39] and
     * flags[48] are cleared whenever a skill starts.
     *
     * flags[2] is subtracted from animStep in steps of 5 to give the vertical speed, and flags[49]
     * marks a landing on an actor during one resolveCollisions pass.
     *
     * Shared counter slots: index 10 times hurtImmune, 12 times the death delay, 19 alternates
     * while canSave holds, and 47 holds the item given by grantReward.
     *
     * Slot 51 is set to 1 whenever a kill ends a stage in levels 70 to 72, together with
     * cutscene.
     *
     * Indexed timers and switches: 20, 14 and 40 loop in updateCounters; 33 is the fade timer; 25,
     * 50 and 51 belong to the scene-leaving sequence.
     *
     * Shared tick counters and switches at fixed slots: 0 times state 1, 2 grows while airborne, 3
     * steps the bonus animation, 6 times attack steps, 23 is used both by the stage-2 script and
     * by the cutscene timer, 31 and 32 drive the intro, 39 and 48 index looping animations, 42
     * holds the dialog start entry, and the whole array goes to canvas.onFrame after every tick.
     *
     * Scratch slots shared by many states: flags[1] is the menu or stage cursor, flags[0] counts
     * credit pages and loading progress, flags[45] must reach 3 before dialog input is accepted,
     * and writing 18 to flags[46] ends demo playback.
     *
     * Shared counters and timer slots; indexes 7, 65 and 66 are used below as a progress-notice
     * gate and as the HP and MP regeneration timers.
     */
    public int[] flags = new int[70];
    /**
     * Five zeroed int slots; callers index them directly, so only indexes 0 to 4 are valid.
     *
     * The first four entries size the four closing rectangles drawn while fadeOut is set, 20
     * pixels per step.
     *
     * Slot 4 is the fade-out tick count handed to tickCounter; slots 0 to 3 are bumped in
     * rotation, chosen by that count modulo 4.
     */
    public int[] fadeSteps = new int[5];
    /**
     * Labels of the current menu; their count sets where the flags[1] cursor wraps in the title
     * menu.
     */
    private String[] menuLabels;
    // 游戏状态
    /**
     * Only used here to pick promoIndex 0 to 2 when leaving through menu item 8.
     */
    private Random random;
    short[][][] frameData;
    private short[][] weaponClips;
    // 游戏数据
    private short[][][] guangClips;
    private short[][][] eguangClips;
    private short[][] weaponFrames;
    short[][] frameTable;
    /**
     * Read here as frame lists chosen through animationSequences[0] for the stateVars[7] effect;
     * each entry holds a frame, an x offset, a y offset and a facing value.
     */
    short[][][] effectFrames;
    /**
     * Frame sets passed to setFrameFromArray: set 2 for hit effects, set 3 for auras and set 4 for
     * stateVars[10] effects.
     */
    short[][][] auraFrames;
    /**
     * Frame lists indexed first by effect kind and then by a sequence value; kinds 2, 3 and 4 are
     * used here.
     *
     * Indexed as [bank][frame][part] = {clip, dx, dy, flip}. Bank 0 feeds the locked-attack aura
     * and bank 3 the enemy auras.
     */
    short[][][][] animationFrames;
    /**
     * Eleven frame sequences of different lengths, each a byte list of frame numbers. Row 1 plays
     * 0 to 3 twice and then 4 to 10. Rows 6, 7 and 8 split one strip into 0 to 4, 5 to 9, and 10
     * to 13 followed by 13 and 12, so the last one eases back instead of jumping. Rows 3 and 4 are
     * identical.
     */
    byte[][] animationSequences = new byte[][]{{0, 1, 2, 3}, {0, 1, 2, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, {0, 1, 2, 3}, {0, 1, 2, 3}, {4, 5, 6, 7}, {0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}, {10, 11, 12, 13, 13, 12}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, {0, 1, 2}};
    public int cameraY3;
    public int cameraY2;
    /**
     * clipX..clipH, with clipSheet, hold the last frame record loaded by one of the
     * setFrame/setClip helpers; each draw reads them right after loading.
     *
     * Source rectangle for the next drawImageClip, written by the frame setters; it is valid only
     * after one of them has run for the current piece, and each piece overwrites it.
     *
     * These scratch outputs of setFrameFromArray and setFrameFromFrameData give the source region for the
     * next drawRegion call.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * A value of 0 selects plain enemy art. A value n above 0 selects kindSheetIds[id][n - 1] for
     * enemies and column n of effectSheetGroups for auras.
     */
    public int clipSheet;
    /**
     * Paired offsets of falling size and opposite sign: +3 and -3, then +2 and -2, then +1 and -1.
     * Added in order they sum to zero, so a position stepped through all six ends where it
     * started. After each pair it is back at its start, and the largest swing is 3.
     *
     * Six entries; in the demo branch bounceIndex steps through them and returns to 0 after the
     * last.
     */
    public byte[] waveOffsets = new byte[]{3, -3, 2, -2, 1, -1};
    /**
     * Last key code. 50, 53 and 56 are the MIDP codes for keypad 2, 5 and 8, and each is checked
     * alongside a negative device key code.
     *
     * Key code being handled this tick; digits arrive as 48 to 57 with 42 for star and 35 for
     * pound, and negative values are paired with them as direction, fire and the -6 and -7 action
     * keys. Writing 0 consumes it.
     */
    public int keyCode;
    /**
     * Key code of the held direction; the movement step after the switch keeps moving the player
     * while heldKeyActive is set.
     */
    public int heldKey;
    private int jumpKey;
    public boolean keysEnabled;
    /**
     * While true, the key switch in updateGame runs; most branches clear it, while the attack
     * branch sets it so the combo key is read again on the next tick.
     */
    public boolean keyDown;
    /**
     * Enables held movement from heldKey in state 13; cleared together with heldKey as soon
     * as gameState leaves 13.
     */
    public boolean heldKeyActive;
    /**
     * Second trigger for key handling; always cleared at the end of the key step, so it lasts one
     * tick only.
     */
    public boolean keyJustPressed;
    /**
     * A single BattleActor, separate from the BattleActor arrays enemyActors and npcActors further
     * down; it stays null until assigned.
     *
     * Created near the end of the constructor, after every helper, so it is still null while those
     * helpers are constructed.
     */
    public BattleActor player;
    /**
     * Element 0 is the level figure used by the damage base (6 + value - 1) and by the exp cap,
     * which grants no exp once it reaches 99.
     */
    int[] baseStats;
    /**
     * Index 1 is the divisor for the health bar and index 2 the divisor for the timer bar in
     * drawHud, so neither may be zero.
     *
     * Index 1 is the cap for player.hp and index 2 the cap for player.mp, used both as the healing
     * base and as the clamp.
     *
     * maxValues[1] / 3 is passed when a type 6 actor spawns. applyBonus adds to index 8 directly
     * and raises the other indexes by a percentage. returnLevel is the level restored after a
     * death on level 0 or 1.
     *
     * Elements 5 and 6 are the defence values divided into the enemy damage for attack kinds 0 and
     * 1; element 1 is the base of the fixed damage dealt by kind 16.
     */
    int[] maxValues;
    private int[] prevStats;
    /**
     * Running total of exp granted by kills, raised together with every addExpPopup(0, ...) call in
     * the enemy pass.
     */
    int expCurrent;
    int levelUpExpBase;
    int levelUpExpStep;
    /**
     * Kept at or below 999999 by capGold and drawn as a number in states 28 to 30.
     *
     * 铜币
     */
    int coins;
    String[] actionLabels;
    int weaponCategory;
    /**
     * Direction handed to receiveHit through shared state; it must be set just before each
     * receiveHit call because objects, projectiles and the player attack each overwrite it.
     */
    int hitDirection;
    int weaponType;
    /**
     * Scratch value for the hit currently being dealt to the player; it is rebuilt from scratch on
     * every enemy contact.
     */
    int damage;
    /**
     * Divisor term of the contact damage formula, refreshed on every contact as 5 plus
     * baseStats[0].
     */
    int damageBase;
    /**
     * The 40-slot equipment array and the 13-slot cards array are allocated early, but their
     * Equipment objects are only created after questManager and stageLoader, so those slots are
     * still null while those two helpers are constructed.
     */
    Equipment[] equipment;
    Equipment[] cards;
    int[] equipStatus;
    int[] attackValues;
    String[] categoryNames;
    /**
     * Rows of item data: column 0 type id, 1 category, 2 socket count, 3 required level, 4
     * physical attack, 5 magic attack. Equipment rows are addressed by item id minus 153.
     */
    short[][] weaponData;
    int[] attributeValues;
    int[] attributeBonus;
    private int jumpMode;
    int baseX;
    /**
     * baseY, baseX and hitTopY hold the y, x and top that the last resolveCollisions left, so a
     * blocked move can be undone.
     */
    private int baseY;
    /**
     * Set by updateBounds to 45 above baseY and used by isInside as the player's lower edge in
     * the vertical test.
     */
    private int hitTopY;
    private int hitBottomY;
    private int alignResult;
    /**
     * Added to the x translation in mirrored effect draws; drawEnemySprites resets it and offsetY2
     * to 0 before each enemy or player call.
     */
    int offsetX;
    int offsetY2;
    /**
     * Transform code chosen by setDrawTransform and passed as the transform argument of
     * canvas.drawRegion.
     */
    public int drawTransform;
    /**
     * Subtracted from the normal step of 8 when the player moves while isAirborne with a non-zero
     * jumpMode; for example, 3 gives a step of 5.
     */
    private int jumpDrift;
    int animStep;
    int attackPower;
    int respawnLevel;
    int returnLevel;
    int entryDoor;
    private int exitLevel;
    /**
     * Both tables are indexed by spriteId + 2. spriteWidths acts as the sprite width for culling
     * and mirroring, and spriteHeights as the height used to place markers above the sprite.
     *
     * Per-layer enemy width. It mirrors left-facing parts and centers the mark above an enemy.
     *
     * Per-kind sprite widths and heights, indexed by kind + 2, so the table must hold two entries
     * before kind 0.
     */
    short[] spriteWidths;
    /**
     * Per-layer enemy height. It lifts the mark above posY, and a quarter of it enters the aura y
     * formula.
     */
    short[] spriteHeights;
    /**
     * 4 when the current pose has a box of at least four values, 1 when it has none and the box
     * coordinates keep their previous values.
     *
     * Box states use 0 when the actor has no frame, 1 when the frame has no box of that type, and
     * 4 when the four coordinates below are valid; the checks test for 4 or for more than 1.
     *
     * Hero attack box and timer read by heroAttackReaches; a deflection is only possible on the
     * tick where playerAttackBoxState equals 4.
     */
    int playerAttackBoxState;
    int playerBodyBoxState;
    /**
     * Hit boxes per actor kind (kind + 2) and per frame; each box holds left, top, right and
     * bottom offsets at indices 0 to 3, measured from posX and posY.
     */
    short[][][] attackBoxes;
    short[][][] bodyBoxes;
    /**
     * One row per player action from 15 up, read as row action - 15: column 0 is the phase to use
     * and column 1 is the stepCount the action must reach first, where -1 means the phase applies
     * at once.
     */
    private short[][] flyData;
    /**
     * Filled for one enemy at a time inside the enemy pass, so they describe only the enemy being
     * processed.
     */
    int enemyAttackBoxState;
    int enemyBodyBoxState;
    /**
     * Acts as a 0/1 flag: spawnEffect sets it to 1, and updateEffects clears it and sets it back
     * only while some slot is still active, so an empty pool costs one check per update.
     */
    int effectsActive;
    /**
     * Object hits on enemies are checked only when this is 1 and effectsActive is above zero.
     *
     * updateEffects only ever sets this to 1: for most live effect kinds, and for any slot whose
     * step is 99.
     */
    int effectsCanHit;
    /**
     * Screen-space edges of the player's attack box, read when playerAttackBoxState is 4 and
     * passed to receiveHit as left, right, top and bottom.
     */
    int playerAttackLeft;
    int playerAttackRight;
    int playerAttackBottom;
    int playerAttackTop;
    /**
     * Player body box edges; an enemy attack box must overlap them for the player to take contact
     * damage.
     */
    int playerBodyLeft;
    int playerBodyRight;
    int playerBodyBottom;
    int playerBodyTop;
    /**
     * Enemy box edges, recomputed for each enemy in turn from attackBoxes and bodyBoxes and
     * mirrored about actorWidth when the enemy faces 0.
     */
    int enemyAttackLeft;
    int enemyAttackRight;
    int enemyAttackBottom;
    int enemyAttackTop;
    int enemyBodyLeft;
    int enemyBodyRight;
    int enemyBodyBottom;
    int enemyBodyTop;
    /**
     * Added to player.posX to get the player's centre, which decides which way a defeated enemy
     * turns.
     */
    int bodyWidth;
    int bodyHeight;
    /**
     * Used with hitInsetRight to shift posX whenever the player turns around, so baseX and posX
     * stay in step.
     */
    private int hitInsetLeft;
    private int hitInsetRight;
    int[] sightRanges;
    int[][] shotTable;
    int[] turnDistances;
    int[] kindThrowable;
    int[] kindLaunchable;
    int[] kindTurnsBack;
    int[] walkSpeeds;
    int[] kindPushable;
    int[] recoveryTicks;
    int[] kindTracksBehind;
    int[] kindStaggerToPatrol;
    int[] attackRange;
    /**
     * Per-frame horizontal pushes of a knocked-back enemy, read at knockbackStep 0 to 4, so it
     * needs at least five entries.
     */
    int[] knockbackSteps;
    /**
     * Per-frame slides of an enemy in state 6, read at frameIndex 0 to 3, so it needs at least
     * four entries.
     */
    byte[] pushSteps;
    int[] kindGrabbable;
    int[][] screenPositions;
    /**
     * Reset to zero, together with bossBarPhase, when a kind 26 enemy parked in actionState 11 is
     * found on bossLevel.
     */
    int minionsKilled;
    int[][] minionSpawns;
    int[] minionSlots;
    int bossBarPhase;
    int bossLevel;
    short[][][] enemyAi;
    short[][][] bossAi;
    short[][][] bossPhase1Ai;
    short[][][] enemyStats;
    /**
     * Exp per kill indexed by level; the enemy pass grants half of it, or all of it for elite
     * enemies.
     */
    int[] expTable;
    int expReward;
    int bossMaxHealth;
    int sparkTimer;
    /**
     * Selects aura sequence set bonusMode + 5 and yOffsets entry bonusMode - 1, so drawAuras
     * expects a value from 1 to 3.
     *
     * When it equals 2, kinds 19 to 27 deal 2.3 times their damage, since damage * 13 / 10 is
     * added to damage.
     */
    int bonusMode;
    short[][] staggerFrames;
    /**
     * Enemy slots walked by the enemy pass; a slot whose kind is -1 is empty and skipped, and the
     * array may be null, which skips the pass.
     */
    public BattleActor[] enemyActors;
    /**
     * Shared size of the enemy currently being processed; it is loaded from spriteWidths and
     * spriteHeights, and may be forced to 40 during a state 3 leap.
     */
    int actorWidth;
    int actorHeight;
    int dialogSkip;
    private int rewardCoins;
    /**
     * Scratch value written by spawnDrops just before each spawnEntity call; it carries the
     * chosen entity type to that call.
     *
     * Type that spawnEntity writes into a new drop; updateEntities also overwrites it while
     * resolving random and roster drops, so set it right before spawning.
     */
    int currentType;
    BattleActor[] npcActors;
    /**
     * A null row in entities is skipped; slot 3 drives blinking, 5 a tint index, 6 and 11 badge
     * choices, 7 a vertical lift, 9 an inventory column.
     *
     * Top-left of the 320x240 view in world pixels. The culling tests and all world-space
     * translations use it.
     *
     * Camera origin; enemies wake inside a window around it and go back to activity 2 once they
     * leave a slightly wider one.
     *
     * Top-left of the 320 by 240 view in map pixels, used by isOutOfView and the type 7 view
     * check.
     */
    int cameraX;
    int cameraY;
    int shopMode;
    int inventoryCount;
    /**
     * Map width in pixels; enemies pushed by the tile check are clamped so that posX + actorWidth
     * + 1 stays within it.
     */
    int levelWidth;
    /**
     * Map size in tiles. The tile loop checks each column against mapWidth and each row against
     * mapRows.
     *
     * Row bound of tileMap used by the landing scan in updateEntities.
     */
    int mapRows;
    /**
     * Upper bound on the column index (effect.right / tileSize) before updateEffect reads
     * tileMap.
     *
     * Column bound of tileMap; a drop whose centre column reaches it no longer falls.
     */
    int mapWidth;
    /**
     * One 12-int record per drop, null for a free entry: [0] type, [1] left x, [2] bottom y, [3]
     * fade stage, [4] age in ticks, [5] fall speed, [6] pickup state and post-pickup timer, [9]
     * sub-kind, [10] coin amount, [11] animation frame 0..3.
     *
     * 场景中的实体数据
     */
    int[][] entities;
    private int dropType;
    private int dropCenterX;
    /**
     * The entry picked by randomInt(3) gives the reward type of a random drop; -1 means no reward.
     */
    private byte[] randomDropTypes;
    /**
     * Stack limit used for picked-up ids 0..5 and for the overflow stack in addItemStack.
     */
    int itemCount;
    /**
     * Rows of [occupied flag, item id, count, own slot index]; itemSlots2 and buffSlots use the
     * same layout, and the helpers scan 20 rows, or 64 for ids 89..152, so those arrays need at
     * least that many rows.
     *
     * Each row is read as [0] occupied flag (1 = used), [1] item id, [2] stack count; the code
     * scans 20 rows.
     */
    public int[][] itemSlots;
    /**
     * Each row is read as: [0] set to 1 means refresh the item, [1] the item id, [3] the index
     * into equipment, or -1 when the slot is empty.
     */
    public int[][] itemSlots2;
    public int[][] buffSlots;
    /**
     * Three timed message slots; messageTimers counts the ticks each one has been shown and clears
     * it at 33.
     *
     * Ring of three pickup or reward lines; messageIndex wraps from 3 back to 0, so a fourth
     * message overwrites the first.
     */
    String[] messages;
    private String[] hintTexts;
    byte[] messageTimers;
    int messageIndex;
    public int[] levelScenes;
    int[][] levelEnemyKinds;
    /**
     * Per spriteId, picks the effectSheets entry for layer 33 bodies when clipSheet is nonzero,
     * reading column clipSheet - 1.
     *
     * Indexed as [enemy id][clipSheet - 1] to give an effectSheets index. On layer 21 an entry
     * of 10 suppresses the part.
     */
    int[][] kindSheetIds;
    int[][] effectImageIds;
    Image[] effectSheets;
    int[] backdropCounts;
    int[] tileImageCounts;
    short[] obstacleIndexes;
    short[] spriteTypeFrames;
    /**
     * Obstacles tested against projectiles; only the indices in the first obstacleCount entries of
     * spriteTypeFrames are checked.
     */
    Sprite[] actors;
    short[] directionX;
    /**
     * Scenery sizes indexed by sprite index. Scenery entries are anchored at their bottom edge, so
     * the height is subtracted from posY before drawing.
     */
    short[] frameWidths;
    short[] frameHeights;
    int[] animWidths;
    int[] animHeights;
    /**
     * Tile codes indexed as [column][row], where -1 marks an empty cell.
     *
     * Indexed [column][row], with mapWidth bounding the first index and mapRows the second;
     * values above solidThreshold block from every side, while values of 0 or more can be landed
     * on.
     *
     * Tile ids indexed [column][row]; ids above solidThreshold block horizontal movement in the
     * enemy tile check.
     *
     * Indexed [column][row] in tile units, as the ground scan in spawnEffect reads it.
     *
     * Indexed as [column][row] in tiles; a cell value above solidThreshold counts as solid for
     * projectiles.
     *
     * Indexed [column][row]; -1 is an empty tile a drop falls through, any value of 0 or more
     * stops it.
     */
    short[][] tileMap;
    /**
     * Indexed as [group][i] = {bank-2 image, dx, dy}. It is used for composite items whose
     * spriteId is 999.
     */
    short[][][] groupFrames;
    private int currentObstacleId;
    /**
     * Count of active entries in spriteTypeFrames that projectiles of types 0 to 2 are tested
     * against.
     */
    int obstacleCount;
    int solidThreshold;
    boolean switchActivated;
    /**
     * Turns a nonzero flip code into the transform argument that drawImageTransformed receives.
     */
    int[] flipTransforms;
    /**
     * Live effects; anchorIndex and the counter in data[1] select entries here when type 3 spawns
     * its chain.
     */
    Effect[] effects;
    /**
     * Spacing multiplier when several effects are spawned in turn: kind 4 steps 80 pixels per
     * unit, kind 10 steps 40, kinds 6 and 11 step 48 horizontally, and kind 11 also steps 25
     * vertically.
     */
    int effectVariant;
    private int[][][] attackOffsets;
    short[][][] flameFrames;
    public int cutsceneStep;
    // flags
    /**
     * Thirty-five separate boolean fields, eventFlag1 through eventFlag35, all false on a new
     * instance. Because they are not an array, no index can address them, and each one is read or
     * set by name.
     */
    public boolean isAirborne;
    /**
     * While true, no enemy wanders, chases or runs its jump arc, although hits and animation still
     * happen.
     */
    public boolean talkOpen;
    public boolean scriptedStage;
    public boolean fadeOut;
    public boolean blinkScreen;
    public boolean hurtImmune;
    public boolean standingOnActor;
    public boolean footingMissing;
    public boolean isTutorial;
    public boolean isHintShown;
    public boolean bossStage;
    public boolean doubleJumped;
    public boolean jumpKeyReleased;
    public boolean npcInRange;
    public boolean dialogOpen;
    public boolean dying;
    public boolean cameraShaking;
    /**
     * Raised by boss kills and by the kill counters of levels 70 to 72.
     */
    public boolean cutscene;
    public boolean bossDefeated;
    public boolean confirmRequested;
    public boolean archiveRequested;
    public boolean skillCastScreen;
    /**
     * While true, enemy attack boxes cannot damage the player.
     */
    public boolean exitEntered;
    /**
     * In a boss battle, enemies other than kinds 27 and 16 chase the player instead of wandering,
     * and killing one of them ends the battle.
     *
     * 正在切换场景
     */
    public boolean isBlocking;
    public boolean demoMode;
    public boolean canSave;
    /**
     * Only ever set to true in the enemy pass, when an attacking player overlaps an enemy's reach;
     * it is never cleared there.
     *
     * While true, every HUD message raised by these methods is suppressed; the bookkeeping itself
     * still happens.
     */
    public boolean canLoad;
    /**
     * Mirrors the enemies' isFrozen flag: set while skillPending is true and cleared when the
     * player enters state 25.
     */
    public boolean timeFrozen;
    public boolean canUseItem;
    public boolean isEventRunning;
    /**
     * In a boss room a random drop is marked collected without granting anything.
     */
    public boolean questActive;
    /** Set when the active quest's progress reaches its target count. */
    public boolean questTargetReached;
    public boolean cameraFollowing;
    public boolean skillCastEffect;
    public boolean isTimerOn;
    public boolean hitFlag;
    /**
     * Indexed by layer and then bodyIndex; each piece is {frame, x offset, y offset, value passed
     * to setDrawTransform}.
     *
     * Enemy pose parts, indexed as [layer][pose][part] = {clip, dx, dy, flip}.
     */
    short[][][][] bodyClips;
    int clipIndex;
    int effectCount;
    /**
     * Combo position: a play tick puts it back to 0 after a short wait on an action below 15, and
     * sets it to 2 when an action of 24 or more outlasts its longAttackTicks limit.
     */
    int attackStep;
    int colIndex;
    /**
     * Row 2, indexed by attackStep, gives an offset added to 14 to form the player action when the
     * stage-2 script ends.
     *
     * One row of combo offsets per weaponCategory; each entry is added to 14 to give the player state
     * of that combo hit.
     */
    int[][] comboTable;
    short[][][] actionFrames;
    short[][][] actionEndFrames;
    int scrollLock;
    private short[][] decorClickData;
    private short[][][] decorLayers;
    /**
     * Frame lists indexed [type - 3][sequence][cursor]; an effect's data[0] is the cursor into its
     * current sequence row.
     */
    short[][][] animationTable;
    short[][][][] animations;
    short[][][] magicClips;
    Image[] weatherImages;
    /**
     * While true, every live enemy gets isFrozen = true on each pass, which freezes its AI and
     * movement.
     */
    boolean skillPending;
    /**
     * Values below 6, together with player state above 22, choose the high leap for enemies in
     * jumpState 2.
     *
     * Attack type picked in state 110, kept in 0 to 5 by clamping rather than wrapping.
     */
    int attackType;
    /**
     * Attack animation cursor: index 0 picks the sequence, 2 is the frame position, 5 receives the
     * current frame value.
     *
     * Used by drawSprites for the attack effect: index 1 is the facing passed to setDrawTransform,
     * indices 3 and 4 are the base x and y, and index 5 selects the animation in animations[4].
     */
    private int[] animState;
    private boolean attackAnimActive;
    boolean isEnemyTurn;
    private int animFrameCount;
    /**
     * Entries are read as vertical positions by kind-6 spawns: camera-relative at effectVariant, or
     * absolute at effectVariant + 1 for sources of kind 20 or 22.
     */
    private int[] fallStartOffsets;
    /**
     * Per type - 3 and frame, a box row {left, top, right, bottom} of offsets from the effect
     * origin; rows shorter than 4 are ignored.
     */
    short[][][] frameBoxes;
    /**
     * Per-row width added when a part is mirrored, indexed by actor kind minus 3, like the other
     * per-row tables.
     *
     * Per type - 3 frame width, used to mirror a frame box for effects that do not face direction
     * 1.
     */
    private int[] effectWidths;
    /**
     * Tick limits per attackType that an action of 24 or above may run before it is forced to 25.
     */
    private int[] longAttackTicks;
    short[][][] chargeFrames;
    short[][] chargeClips;
    short[] chargeSequence;
    /**
     * Every slot is disabled when the boss dies.
     *
     * Per-control locks: 0 midScenery attacks, 1 midScenery the 7 and 9 skill keys, 2 midScenery
     * jumping and walking, and 3 swaps left and right. Each lock is overridden by a gemPerks
     * entry.
     */
    boolean[] controlLocks;
    /**
     * Per slot, entry 0 equal to 1 marks the slot as usable, entry 1 is the skill id passed to
     * calcWeaponStats and advanceTypeAchievement, and entry 2 of -1 midScenery use only when
     * currentHand is 0.
     *
     * Column 4 of rows 0, 1, 2, 4, 5 and 6 holds the levels of the skill tracks for ids 29..38,
     * 39..48, 49..58, 59..68, 69..78 and 79..88.
     */
    int[][] itemTable;
    private int[][] skillStatTable;
    /**
     * castSkill reads entry 0 after calcWeaponStats, adds the bonus to it and uses the sum as the
     * mana cost.
     */
    int[] skillStats;
    /**
     * Index 1 holds the level of the track for ids 9..18, index 0 that of ids 19..28.
     */
    int[] classSkillLevels;
    int[][] classStatBonuses;
    private int[][] classStatBase;
    private int[][] classStatGrowth;
    /**
     * Set to 0 explicitly, which is also the Java default, so a fresh engine starts with
     * gameState, dialogPage and loadedFlag all at 0.
     *
     * Selects the branch taken by render; loadTitleResources ends by setting it to 4 and
     * beginTitleLoad sets it to 20 or 22.
     *
     * Value 3 switches level 40 enemies to tracking themselves and midScenery exp rewards;
     * stage-ending kills set it to 3.
     *
     * Selects the branch of updateState; 3 and 13 share the play logic, and only 3 also runs the
     * scripted stages.
     */
    public int gameState = 0;
    public String[][] dialogTables;
    public int dialogPage = 0;
    public int townMode;
    public int dialogLineIndex;
    public int dialogCharIndex;
    public QuestManager questManager;
    /**
     * State to return to after leaving 888; never set to 888 itself.
     *
     * State that popups 777 and 888 return to when they close.
     */
    private int prevState;
    public int introStage;
    int hasContinueSave;
    int cursorY;
    /**
     * Explicitly zero on a new instance, like gameState; nothing in this class sets it, so any
     * other value comes from outside code.
     */
    int loadedFlag = 0;
    int textX;
    int textY;
    byte alertLevel;
    /**
     * 游戏HUD
     */
    public GameScreen hud;
    /**
     * values[3] counts the stage-ending kills on levels 70 and 72, and values[0] is set to 38 when
     * the level 70 count completes.
     */
    public ScriptController scriptController;
    int loadProgress;
    SmsController inventory;
    public ImageLoader stageLoader;
    public SaveStore saveStorage;
    /**
     * Fade level passed to paintFade after the labels are drawn in several states.
     */
    int alpha;
    /**
     * Begins false; together with promoIndex, which is a byte and so holds only -128 to 127, it is
     * left for outside code to set.
     */
    public boolean promoOnExit = false;
    public byte promoIndex;
    /**
     * Controls levelUp: -2 lets level-ups run, -1 is switched to 1 on the first qualifying check,
     * other values block both branches.
     */
    int levelUpAnimState;
    /**
     * Fixed pool of popup slots, parallel to hintTexts; a null slot is free.
     */
    private int[][] expPopups;
    /**
     * Set to 1 by setDrawTransform for mirrored transforms where drawing offsets use clipH instead
     * of clipW as the horizontal extent.
     */
    int clipRotated;
    /**
     * Image choice by effect kind and clipSheet, resolved through effectSheets: row 3 for hit
     * effects, row 4 for stateVars[10] effects and row 5 for auras.
     *
     * Rows 1 and 5, indexed by clipSheet, choose the effect image for the locked-attack aura and
     * the enemy aura.
     */
    int[][] effectSheetGroups;
    /**
     * Highest body clip index drawn directly from bodySheets[0]; higher indices go to the player's
     * equipment draw methods.
     */
    private int heroSheetLastClip;
    /**
     * Subtracted from clipSheet to choose the sheet row for a kind, indexed by kind minus 3.
     */
    private int[] effectSheetShift;
    private int[] effectFlipped;
    int bossBar1;
    int bossBar2;
    int bossBar3;
    /**
     * Step in the aura sequence. A negative value keeps drawAuras from drawing, and each drawn
     * frame advances it.
     *
     * Both cursors are set to -1 when the boss dies.
     */
    int auraStep;
    int enemyAuraStep;
    private int animTick;
    private int overlayRow;
    private int[] castFrameOffsets;
    /**
     * Passed as the last argument to drawFramePart when skillCastEffect is set.
     *
     * Takes one of the first three castFrameOffsets entries each time the skillCastEffect animation
     * wraps.
     */
    private int castFrameOffset;
    private int blinkTick;
    /**
     * Read in slots 0 to 14 by drawBullets, so it needs at least 15 entries whenever it is non-null.
     *
     * Pool of 15 bullets, created once at the end of loading and kept on later loads.
     *
     * Pool of 15 projectiles reused by state: slots with state 0 are free for spawning and slots
     * with state 1 are moved; when null, both spawning and movement are skipped.
     */
    Bullet[] bullets;
    /**
     * Fixed pool of 15 reusable entries. An entry with active == 0 is free for updateTitlePetals to
     * spawn into.
     *
     * On every play tick while petalsActive is 1, the first 15 slots have their state forced to 0.
     */
    Bullet[] titlePetals;
    Image[] bulletImages;
    /**
     * Counts ticks between bullet spawns; it is also set to 1 mid-scan to request a second,
     * edge-placed bullet.
     */
    int bulletSpawnTimer;
    /**
     * Counts updateTitlePetals calls since the last spawn and is reset to 0 when a spawn check
     * runs.
     */
    int petalSpawnTimer;
    int petalsActive;
    /**
     * Five offsets from cameraX used for bullets spawned when stageLoader.sceneKind is 2 or 5;
     * spawnXOffsets and spawnYOffsets give five and eight base positions for the other states.
     */
    private int[] hazardX;
    private int[] spawnXOffsets;
    private int[] spawnYOffsets;
    private int doubleJumpX;
    private int doubleJumpY;
    /**
     * Per-kind element, which picks the bonusValues slot (11, 10, 12 or 13) that reduces the
     * contact damage.
     */
    byte[] kindElements;
    /**
     * Per-kind attack kind: 0 divides by maxValues[5], 1 by maxValues[6], and any
     * other value leaves damage as it was.
     */
    byte[] attackClasses;
    private int[] skillPowerBonusSlots;
    /**
     * While anchorIndex is -1, the next kind-3 spawn records its slot and source position here;
     * after that, later kind-3 spawns are placed from this stored anchor rather than from their
     * own source.
     *
     * The anchor index and coordinates are cleared to -1, 0 and 0 when a long attack action times
     * out.
     */
    private int anchorIndex;
    private int anchorX;
    private int anchorY;
    /**
     * Each kind-5 spawn copies this into dir and then increments it, so consecutive kind-5 effects
     * get successive numbers.
     *
     * Set back to 0 whenever an effects entry expires at life 10000.
     */
    private int bonusCounter;
    private int[] effectAttackClasses;
    /**
     * Maps effect type to one of four damage-reduction cases in hitHero, or -1 for none.
     */
    private int[] effectElements;
    /**
     * Number of slots spawnDrops has filled in the current call; it also selects which rule
     * applies to the next empty slot.
     */
    int dropsSpawned;
    private int[] gemDropChances;
    /**
     * Per level, the checkpoint ids used by spawnDrops; each id indexes gemDropChances for its
     * chance and offsets type 88.
     */
    int[][] levelGemDrops;
    private int[] weaponDropChances;
    int[][] levelWeaponDrops;
    /**
     * Per-level pair of skill offsets; adding 9 gives the skill id granted by drop sub-kinds 8 and
     * 9.
     */
    int[][] dropRoster;
    /**
     * Indexed by entity type; a nonzero entry stops spawnDrops from producing that item type
     * again.
     *
     * Per-id state indexed by item or skill id: 0 never obtained, 1 obtained or known, 2 applied
     * by a levelling upgrade or a newly learned skill.
     */
    byte[] eventFlags;
    byte gemDropState;
    private String[] skillNames;
    /**
     * Status left by advanceSkillLevel: 0 lets upgradeSkill store the returned level, -1 makes it
     * show the failure message instead.
     */
    int slotIndex;
    /**
     * Slot index found by the last slot helper, or -1.
     */
    int currentItem;
    /**
     * Result code of the last placement (0 full, 1 new slot, 2 stacked) or of findItemMatch (which
     * id tier matched).
     */
    private int slotResult;
    /**
     * 1 after addItem or addItemStack stored something, 0 when the bag was full; updateEntities
     * only marks a drop collected when it is non-zero, so a drop stays on the ground while the bag
     * is full.
     */
    private int busy;
    int[] unlockFlags;
    private String[] swordStyles;
    String[] attributeNames;
    /**
     * Element 8 adds a percentage to the exp reward, scaled by bonusPercent.
     */
    int[] bonusRates;
    /**
     * applySkillBonus picks bonusValues 6 to 9 by element type, and index 17 drives the damage
     * block. Every bonus is scaled by bonusPercent / 100.
     */
    int[] bonusValues;
    /**
     * Multiplies every percentage bonus and resistance, and the flat 9-point skill reduction, in
     * the enemy pass.
     */
    int bonusPercent;
    /**
     * Slots 4 and 5 cut contact damage by 9 * bonusPercent for attack kinds 0 and 1; slots 10
     * and 11 make kills count in physicalBoost and magicBoost.
     *
     * Saved per-level values; entries 6 to 9 also decide whether the controlLocks locks apply
     * during play.
     */
    int[] gemPerks;
    /**
     * Each row is read as: [0] effect kind, [1] target index or multiplier, [2] amount, and
     * optionally [3] and [4] as a second target and amount. Rows are addressed by gem item id
     * minus 89.
     */
    short[][] gemEffects;
    byte physicalBoost;
    byte magicBoost;
    /**
     * Slots 0 to 4 are boss-kill flags, slot 9 counts kills up to 999, slot 22 counts kinds 2 and
     * 3 up to 40, and slots from 18 reached through kindAchievementIndex count up to 100.
     *
     * Doubles as counters (for example 5, 6, 10 and 11) and as one-shot done flags (7, 8 and 23 to
     * 26).
     */
    int[] achievementProgress;
    private short[] achievementRewards;
    /**
     * Boss kind per achievement slot 0 to 4; killing that kind as the boss sets the slot to 1
     * once.
     */
    byte[] achievementTargets;
    /**
     * Per-kind achievement slot; only values of 18 or more are counted.
     */
    byte[] kindAchievementIndex;
    String[][] achievementTexts;
    boolean achievementBounce;
    /**
     * Index into waveOffsets advanced in the demo branch.
     */
    public int bounceIndex;
    public int points;
    /**
     * Last of the public ints; bestScore starts at 0, so any score compared against it on a fresh
     * instance is measured against zero until a value is assigned.
     *
     * Highest points accepted on the record page; written back with the save.
     */
    public int bestScore;

    /** Grade images of the weapon (/wq), swapped into effectSheets[36] by attackType. */
    Image[] weaponImages;
    /** Weapon glow sheets /guang<g> and /eguang<g>, only slot glowIndex is loaded. */
    Image[] guangImages, eguangImages;
    Image[] magicNameImages, overlayImages, panelImages, stageIconImages, hudImages;
    Image bulletImage, hunImage;
    short[][][] bulletTable;
    short[][] overlayFrames, panelFrames, iconFrames;
    int glowIndex;
    /** Boss of the current stage as an index into inventory.appCodes, or -1. */
    int bossIndex = -1;
    int bossState, bossTarget, minionCursor, summonCount;
    boolean bossFight, inputLocked, hudLocked, actionBusy, sfxBusy, pendingUpdate;
    int nextAction, cueId, probeY, roll, criticalHit, energy, chapter;
    /** How far below an enemy's feet the hero's feet may be and still be seen or reached. */
    int verticalReach = 16;
    int score, turn, fqqPointCount, bannerOffset, dialogType, quantity, popupRows;
    boolean popupVisible, popupHidden;
    int cameraXCopy, moveModeAny, elapsedTicks, hitCount, mapLeft, lastZoneStage, hitStreak;
    int shakeOffsetX, shakeOffsetY, selectedTarget = -1, hurtTimer, killCount, goldCount;
    int checkpointPending, checkpointHeroX, checkpointHeroY;
    /** Set by the enemy pass once the hero's attack reaches an enemy (1.5 tiles in front). */
    boolean enemyInRange;
    int[] slotStates = new int[20];

    /**
     * Plays sound effect id as a short tone at the music volume; silent when the volume is 0 or
     * the device has no tone support.
     */
    public final void playSound(int id) {
        try {
            if (canvas.getVolume() > 0) {
                javax.microedition.media.Manager.playTone(60 + id * 5, 120, canvas.getVolume());
            }
        } catch (Exception e) {
        }
    }

    /*
     * Builds the game's central shared-state object: many fields that other classes read and write
     * directly, plus one constructor that fills them. The constructor first sets flags and fills fixed
     * lookup tables. It then stores the GameCanvas and creates the helper objects (QuestManager,
     * ImageLoader, GameScreen, ScriptController, SmsController, SaveStore), passing each a reference
     * to this engine. Between those steps it pre-fills the Equipment pools, loads images and reads
     * saved flags, then creates the player and finally starts the canvas. Each helper receives the
     * engine while the constructor is still running, so any field assigned after that helper is
     * created is still null or zero while its constructor executes.
     */
    /**
     * 构造函数
     * @param canvas VolumeListener实例
     */
    public GameEngine(GameCanvas canvas) {
        int[][] groups = {
            {0, 7, 1, 2, 4, 5},
            {6, 7},
            {6, 7},
            new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 6, 7}
        };
        int[][][] rects = {
            {
                {0, 291, 53, 29},
                {187, 291, 53, 29},
                {58, 289, 30, 30},
                {90, 289, 30, 30},
                {120, 289, 30, 30},
                {150, 289, 30, 30}
            },
            {
                {0, 260, 60, 60},
                {180, 260, 60, 60}
            },
            {
                {0, 296, 40, 24},
                {200, 296, 35, 24}
            },
            {
                {20, 175, 40, 27},
                {61, 175, 40, 27},
                {101, 175, 40, 27},
                {141, 175, 40, 27},
                {20, 215, 40, 27},
                {61, 215, 40, 27},
                {101, 215, 40, 27},
                {141, 215, 40, 27},
                {20, 255, 40, 27},
                {61, 255, 40, 27},
                {101, 255, 40, 27},
                {0, 296, 40, 24},
                {200, 296, 35, 24}
            }
        };

        // 游戏参数初始化
        keyCode = 0;
        heldKey = 0;
        jumpKey = 0;
        keysEnabled = false;      // 标记是否处于攻击状态
        keyDown = false;          // 标记是否为自动模式
        heldKeyActive = false;          // 标记战斗是否结束
        keyJustPressed = false;         // 标记是否滑动
        // baseStats has 10 entries, the same length as maxValues and bonusRates, so an index valid
        // in one is valid in all three.
        baseStats = new int[]{1, 100, 50, 20, 20, 100, 100, 150, 5, 0};
        maxValues = new int[10];
        prevStats = new int[5];
        levelUpExpBase = 400;
        levelUpExpStep = 400;
        weaponCategory = 1;
        equipment = new Equipment[40];
        cards = new Equipment[13];
        // equipStatus takes its length, 40, from enemies, so enemies must be allocated first;
        // moving this line above the enemies allocation would throw a NullPointerException.
        equipStatus = new int[this.equipment.length];
        attackValues = new int[2];
        categoryNames = new String[]{"\u91cd\u5251", "\u957f\u5251"};
        // attributeValues has 8 entries, the same size as attributeBonus, which starts all zero.
        attributeValues = new int[]{50, 25, 10, 10, 10, 10, 20, 2};
        attributeBonus = new int[8];

        animStep = 20;                // 动画步数
        attackPower = 0;          // 攻击力
        respawnLevel = 40;

        entryDoor = -1;
        // spriteWidths and spriteHeights each hold 37 entries, so any index from 0 to 36 reaches
        // both; extending one without the other leaves an index that is valid in only one of them.
        spriteWidths = new short[]{16, 40, 40, 40, 40, 40, 38, 20, 28, 48, 34, 24, 28, 30, 30, 34, 25, 30, 25, 25, 85, 41, 71, 75, 52, 94, 94, 45, 72, 28, 37, 41, 50, 24, 20, 26, 57};
        spriteHeights = new short[]{46, 40, 40, 40, 40, 54, 55, 50, 34, 77, 30, 30, 32, 55, 55, 54, 20, 35, 25, 50, 40, 81, 111, 75, 104, 90, 90, 92, 78, 34, 54, 55, 63, 55, 50, 55, 80};
        // sightRanges, shotTable, turnDistances, kindThrowable to kindTurnsBack, walkSpeeds,
        // kindPushable, recoveryTicks, kindTracksBehind, kindStaggerToPatrol, attackRange,
        // kindGrabbable, kindElements, attackClasses and kindAchievementIndex each have 28 entries,
        // so any index from 0 to 27 stays in range for all of them.
        sightRanges = new int[]{40, 40, 40, 40, 160, -1, 40, 15, 40, -1, 50, 120, 50, 150, 150, -1, -1, 40, -1, 300, 300, 300, 300, 300, 300, 300, 300, -1};
        // Each shotTable row is either the single entry {0} or three entries starting with 1,
        // such as {1, 7, 0} at index 4.
        shotTable = new int[][]{{0}, {0}, {0}, {0}, {1, 7, 0}, {1, 0, 9}, {0}, {0}, {0}, {1, 4, 0}, {0}, {1, 7, 10}, {1, 7, 10}, {1, 0, 12}, {0}, {0}, {0}, {0}, {0}, {1, 2, 9}, {1, 3, 11}, {1, 2, 9}, {1, 2, 9}, {1, 5, 10}, {1, 5, 10}, {1, 2, 9}, {1, 2, 9}, {0}};
        // tileSize is already 16 here because field initializers run before the constructor body,
        // so the non-zero entries evaluate to 96, 64, 80, 32, 112 and 112; changing tileSize
        // rescales them all.
        turnDistances = new int[]{0, 0, 0, 0, 0, 6 * tileSize, 4 * tileSize, 0, 0, 0, 0, 0, 0, 5 * tileSize, 0, 2 * tileSize, 0, 0, 0, 0, 0, 0, 0, 7 * tileSize, 0, 7 * tileSize, 0, 0};
        
        // kindThrowable, kindLaunchable and kindTurnsBack hold only 0 and 1, except for a single 2
        // in kindThrowable at index 16.
        kindThrowable = new int[]{1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        kindLaunchable = new int[]{1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        kindTurnsBack = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        // walkSpeeds mixes signs, from -3 at index 12 up to 6 at index 17.
        walkSpeeds = new int[]{2, 2, 2, 2, 2, 0, 4, 4, 4, 0, 5, 4, -3, -2, 0, 0, -2, 6, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
        kindPushable = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0};
        
        recoveryTicks = new int[]{13, 13, 13, 13, 25, 20, 13, 13, 13, 3, 13, 13, 3, 20, 9, 13, 20, 13, 13, 13, 13, 13, 13, 13, 13, 10, 0, 13};
        kindTracksBehind = new int[]{0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0};
        kindStaggerToPatrol = new int[]{0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0};
        // attackRange is 5 everywhere except index 14, which is 0.
        attackRange = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        // knockbackSteps has 5 entries and pushSteps 4, so indices that are valid in the
        // neighbouring 28-entry tables run past the end of these two.
        knockbackSteps = new int[]{10, 8, 6, 6, 4};
        pushSteps = new byte[]{8, 4, 4, 0};
        
        kindGrabbable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1};
        // Four (x, y) pairs combining the x values 16 and 224 with the y values 160 and 224.
        screenPositions = new int[][]{{16, 160}, {16, 224}, {224, 160}, {224, 224}};
        minionsKilled = 0;
        // minionSpawns (6 rows of 2) and minionSlots (6 entries) share the same first dimension
        // and both start zeroed.
        minionSpawns = new int[6][2];
        minionSlots = new int[6];
        // 12 is the last valid index of the 13-slot bosses array.
        bossLevel = 12;  // 当前Boss阶段
        // 68 entries. Below index 36 the values mostly grow by about 31 per index (115, 146, 176,
        // 207), except indices 6, 12, 18, 24 and 30, which hold 3500, 6300, 8700, 11100 and 13500.
        // Indices 36 to 38 are 0, index 39 is 20000, indices 40 to 54 are 0 and the last 13 are 2.
        expTable = new int[]{
            115, 146, 176, 207, 238, 269, 3500, 330, 361, 392, 
            423, 453, 6300, 515, 546, 576, 607, 638, 8700, 700, 
            730, 761, 792, 823, 11100, 884, 915, 946, 976, 1007, 
            13500, 1069, 1100, 1130, 1161, 1192, 0, 0, 0, 20000, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        
        randomDropTypes = new byte[]{6, 7, 8};
        itemCount = 99;
        // The three slot tables differ only in row count (200, 25 and 64); each row has four int
        // columns, all starting at 0.
        itemSlots = new int[200][4];
        itemSlots2 = new int[25][4];
        buffSlots = new int[64][4];
        messages = new String[3];
        hintTexts = new String[8];
        messageTimers = new byte[]{0, 0, 0};
        
        // 82 values, each between 1 and 6.
        levelScenes = new int[]{2, 2, 1, 1, 6, 6, 2, 6, 1, 3, 1, 3, 3, 3, 6, 6, 3, 2, 2, 3, 3, 2, 1, 1, 1, 6, 2, 2, 
                              4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 2, 3, 2, 1, 2, 
                              2, 3, 3, 6, 2, 1, 4, 4, 6, 4, 4, 5, 5, 5, 2, 2, 2, 2, 2, 3, 3, 2, 2, 1, 6, 6, 4};
        // Several rows are empty arrays, so any loop over a row must handle length zero; the other
        // rows hold values from 0 to 34.
        levelEnemyKinds = new int[][]{{0, 4}, {0, 2, 4}, {0, 2, 4}, {2, 13, 15}, {11, 13, 15}, {11, 13, 15}, {20}, {8, 16}, 
                                   {6, 8, 16}, {6, 10, 16, 17}, {6, 8, 10, 17}, {6, 10, 16, 17}, {16, 26, 27}, {2, 4, 13}, 
                                   {0, 8, 15, 17}, {6, 10, 11}, {8, 11, 15, 16}, {11, 13, 15}, {24}, {7, 14}, {7, 9, 14}, 
                                   {7, 9, 14, 18}, {9, 14, 18}, {7, 9, 14, 18}, {21}, {8, 13, 16}, {3, 5, 15, 18}, {4, 10, 12}, 
                                   {3, 4, 14, 15}, {1, 5, 14, 18}, {19, 32}, {7, 15, 16, 17}, {8, 9, 13}, {4, 6, 10, 17}, 
                                   {1, 3, 5}, {14, 16, 17, 18}, {26, 27}, {21}, {19}, {22, 25}, {28, 29, 30, 31, 32, 33}, 
                                   {28, 29, 30, 31, 32, 33}, {28, 29, 30, 31, 32, 33}, {28, 29, 30, 31, 32, 33}, {28, 29, 30, 31, 32, 33},
                                   {28, 29, 30, 31, 32, 33}, {28, 29, 30, 31, 32, 33}, {28, 29, 30, 31, 32, 33}, 
                                   {28, 29, 30, 31, 32, 33}, {28, 29, 30, 31, 32, 33}, {34}, {34}, {34}, {34}, {0, 1, 2, 3, 4}, new int[0], 
                                   {6, 8}, new int[0], {9, 13, 17}, {11, 12, 13, 15}, {7, 9, 14}, new int[0], {3, 4, 5}, new int[0], 
                                   {5, 8}, {34}, new int[0], new int[0], new int[0], {0, 2, 4, 19}, {11, 19, 25}, {23, 31}, 
                                   {13, 32}, {20, 33}, {32}, {32}, {24, 25, 32}, {31, 32}, {9}, {32}, {31, 32}, {2, 32, 33}};
        // kindSheetIds also contains empty rows; its largest value is 44.
        kindSheetIds = new int[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {2, 3, 26, 27, 28, 29, 30, 31}, 
                                 {4, 5, 6, 7, 8, 9}, {0}, {9, 4, 5, 6, 7, 8, 0, 10}, {0}, {9, 4, 5, 6, 7, 8}, {12, 11, 9, 4, 5, 6, 7, 8, 14, 2, 13, 10}, 
                                 {12, 11, 9, 4, 5, 6, 7, 8, 14, 2, 13, 10}, {12, 11, 9, 4, 5, 6, 7, 8}, new int[0], {9, 4, 5, 6, 7, 8}, 
                                 {9, 4, 6, 7, 8, 5}, {0, 2}, {2, 13, 14, 0, 14, 2, 13, 10}, {10, 0, 26, 27, 28, 29, 30, 31, 43, 44}, 
                                 {0, 26, 27, 28, 29, 30, 31, 43, 44}, {15, 0, 26, 27, 28, 29, 30, 31, 43, 44}, {0, 10, 9, 4, 5, 6, 7, 8, 18, 15, 26, 27, 28, 29, 30, 31, 43, 44, 14, 2, 13, 10}, 
                                 {15, 9, 4, 5, 6, 7, 8, 0, 26, 27, 28, 29, 30, 31, 43, 44, 14, 2, 13, 10}, {15, 9, 4, 5, 6, 7, 8, 0, 26, 27, 28, 29, 30, 31, 43, 44, 14, 2, 13, 10}, 
                                 {2, 13, 15, 9, 4, 5, 6, 7, 8, 26, 27, 28, 29, 30, 31, 43, 44}, {16, 17, 15, 26, 27, 28, 29, 30, 31, 43, 44}, {4, 5, 6, 7, 8, 9}, new int[0], new int[0], new int[0], 
                                 {17, 2, 25, 0}, new int[0], new int[0], new int[0], new int[0]};
        effectImageIds = new int[][]{{0, 32, 33, 10, 34}, {35, 19, 17, 10}, {17}, {20, 21}, {22, 23, 18, 0}, 
                                 {24, 21, 25}, {26, 27, 28, 29, 30, 31}, {14, 2, 13, 10}, {20, 21}, {15, 21, 25, 34, 36, 37, 38, 39, 40, 41, 42, 45, 25, 38, 0, 2, 46}};
        // 47 slots, indices 0 to 46; 46 is also the largest value stored in effectImageIds and
        // effectSheetGroups.
        effectSheets = new Image[47];
        backdropCounts = new int[]{22, 12, 10, 18, 13, 12};
        tileImageCounts = new int[]{26, 22, 24, 21, 6, 24};
        // spriteTypeFrames and directionX both have 15 entries, and directionX contains only -1, 0
        // and 1.
        spriteTypeFrames = new short[]{0, 0, 0, 0, 1, 1, 4, 6, 7, 15, 5, 14, 0, 16, 17};
        directionX = new short[]{1, 1, 1, 1, -1, -1, -1, 0, -1, 1, 1, 0, 0, -1, -1};
        switchActivated = false;
        
        flipTransforms = new int[]{0, 2, 1, 5, 3, 6};
        
        // Each row starts with its own position in its group (0, 1, then 0, 1, 2), followed by two
        // negative offsets and a trailing 0; the second group has three rows and larger offsets.
        attackOffsets = new int[][][] {
            {{0, -6, -6, 0}, {1, -8, -9, 0}},
            {{0, -21, -18, 0}, {1, -26, -26, 0}, {2, -33, -27, 0}}
        };
        
        // 游戏状态
        cutsceneStep = 1;
        isAirborne = false;
        talkOpen = false;
        scriptedStage = false;         // 是否禁用视野限制
        fadeOut = false;
        blinkScreen = false;       // 是否闪烁屏幕
        hurtImmune = false;
        standingOnActor = false;
        footingMissing = false;
        isTutorial = false;          // 是否为教程
        isHintShown = false;         // 是否显示剧情提示
        bossStage = false;
        doubleJumped = false;
        jumpKeyReleased = false;
        npcInRange = false;
        dialogOpen = false;
        dying = false;               // 是否死亡
        cameraShaking = false;
        cutscene = false;           // 是否在过场动画中
        bossDefeated = false;        // 是否击败Boss
        confirmRequested = true;
        archiveRequested = false;
        skillCastScreen = false;
        exitEntered = false;
        isBlocking = false;
        demoMode = false;            // 是否显示演示动画
        canSave = false;
        canLoad = false;
        timeFrozen = false;
        canUseItem = false;
        isEventRunning = false;
        questActive = false;
        cameraFollowing = false;
        skillCastEffect = false;          // 是否显示结尾标志
        isTimerOn = false;
        hitFlag = false;
        attackStep = 0;
        colIndex = 0;                 // 列索引
        // 攻击组合、动画配置等
        comboTable = new int[][]{{1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10}, {1}, {1, 2}, {1, 2, 3}};
        // In the third group, the first three rows are frames 0 to 8 rotated left by 0, 3 and 6
        // positions, e.g. {3, 4, 5, 6, 7, 8, 0, 1, 2}.
        animationTable = new short[][][]{
                {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}}, {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 4, 5, 6, 7, 8, 9, 10}}, {{0, 1, 2, 3, 4, 5, 6, 7, 8}, {3, 4, 5, 6, 7, 8, 0, 1, 2}, {6, 7, 8, 0, 1, 2, 3, 4, 5}, {9, 10, 11, 12}}, {{0, 1, 2, 3, 3}, {4, 5, 6}, {7, 8, 9, 10, 11}}, {{0, 1, 2, 3, 4, 5, 6}, {10}, {7, 8, 9}}, {{0, 1, 2, 3}, {4, 5, 6, 7, 8, 9, 10, 11}}, {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 12, 13, 14}, {5, 7, 8, 9, 10}}, {{0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 4, 5, 6, 7}}, {{0, 1, 2, 3, 3}, {12, 13, 14}, {15, 16, 17, 18, 19}}};
        
        // 其他标志和数据...
        attackAnimActive = false;
        isEnemyTurn = false;
        // 初始化其他数组
        fallStartOffsets = new int[]{-120, -70, -20, -70, -120, -120, -120, -120};
        
        final int[][] offsets = {
                {0, 0},
                {-48, -25},
                {48, 0},
                {0, 25}
        };
        
        effectWidths = new int[]{16, 70, 19, 16, 55, 0, 30, 52, 34};
        longAttackTicks = new int[]{22, 16, 16, 0, 12, 28, 23};
        chargeSequence = new short[]{0, 1, 2, 3};
        // controlLocks starts with four false entries, the same count as chargeSequence, which
        // holds 0 to 3.
        controlLocks = new boolean[]{false, false, false, false};
        itemTable = new int[8][5];
        // Every row has 0 at columns 3 and 7; apart from those, the first two rows hold values
        // from 50 to 200, while the last two are constant 15 and constant 20.
        skillStatTable = new int[][]{
                {100, 150, 70, 0, 150, 100, 50, 0},
                {150, 200, 70, 0, 170, 150, 50, 0},
                {15, 15, 15, 0, 15, 15, 15, 0},
                {20, 20, 20, 0, 20, 20, 20, 0}
        };
        skillStats = new int[2];
        classSkillLevels = new int[2];
        // classStatBonuses has the same 2-by-8 shape as classStatBase and classStatGrowth and
        // starts all zero; in both of those tables, row 0 is non-zero only at even columns and row
        // 1 only at odd columns.
        classStatBonuses = new int[2][8];
        classStatBase = new int[][]{
            {20, 0, 20, 0, 6, 0, 20, 0},
            {0, 20, 0, 10, 0, 6, 0, 2},
        };
        classStatGrowth = new int[][]{
            {20, 0, 4, 0, 6, 0, 20, 0},
            {0, 20, 0, 4, 0, 6, 0, 2},
        };
        
        // 游戏状态
        gameState = 1;
        townMode = 0;
                
        hasContinueSave = 0;
        cursorY = 0;
        loadedFlag = 1;
        alertLevel = 0;
        alpha = 0;
        // levelUpAnimState, gemDropState, anchorIndex, auraStep and enemyAuraStep all start at -1, a
        // value outside the index range of every array here.
        levelUpAnimState = -1;
        // Allocates 8 row references but no rows, so every expPopups[i] stays null until assigned.
        expPopups = new int[8][];
        // 9 rows, one of them empty; the values reach 46.
        effectSheetGroups = new int[][]{{37, 25, 38}, {39, 40}, {41}, {42, 38}, {45, 25, 38, 0, 2}, {43, 44}, new int[0], {15, 21, 25, 34, 36}, {46}};
        heroSheetLastClip = 96;
        // effectSheetShift and effectFlipped both have 9 entries and are never 1 at the same index:
        // effectSheetShift is 1 only at index 2, where effectFlipped is 0.
        effectSheetShift = new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0};
        effectFlipped = new int[]{1, 1, 0, 1, 0, 1, 1, 1, 1};
        auraStep = -1;
        enemyAuraStep = -1;
        animTick = 0;
        // castFrameOffsets are spaced by 4 starting at 0, and hazardX by 40 starting at 40.
        castFrameOffsets = new int[]{0, 4, 8, 12};
        hazardX = new int[]{40, 80, 120, 160, 200};
        spawnXOffsets = new int[]{60, 80, 100, 120, 140};
        spawnYOffsets = new int[]{60, 80, 100, 120, 140, 180, 240, 260};
        kindElements = new byte[]{0, 0, 0, 0, 0, 0, 2, 3, 2, 3, 2, 1, 1, 1, 3, 1, 2, 2, 3, 0, 1, 3, 0, 1, 1, 0, 2, 2};
        attackClasses = new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // skillPowerBonusSlots holds each value from 0 to 5 exactly once.
        skillPowerBonusSlots = new int[]{2, 3, 1, 4, 0, 5};
        anchorIndex = -1;
        // effectAttackClasses and effectElements have 13 entries, as many as bosses, and both hold
        // -1 at indices 1 to 5 and at index 7.
        effectAttackClasses = new int[]{0, -1, -1, -1, -1, -1, 1, -1, 1, 1, 1, 1, 1};
        effectElements = new int[]{0, -1, -1, -1, -1, -1, 3, -1, 1, 1, 1, 3, 1};
        gemDropChances = new int[]{0, 40, 40, 20, 20, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 50, 50, 50, 50, 30, 30, 30, 30, 30, 20, 20, 20, 20, 10, 10, 30, 30, 40, 40, 50, 50, 20, 10, 10, 10, 10, 10, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 10};
        // levelGemDrops, levelWeaponDrops and dropRoster each have 40 rows, the same count as
        // enemies, and all three contain empty rows.
        levelGemDrops = new int[][]{new int[0], new int[0], {17}, {23}, new int[0], {44}, {52, 19}, new int[0], new int[0], {56}, {6}, new int[0], {36, 21}, {49}, {37}, {48}, {22}, {18}, {5, 20}, {58}, {54}, {55}, {57}, {61}, {25, 45}, {28}, {24}, {26}, {29}, {33}, {27, 53}, {32}, {50}, {51}, {59}, {60}, new int[0], new int[0], new int[0], new int[0]};
        // Starts with 0, 80, 100 and then repeats the run 40, 40, 20, 20, 10, 10, 80, 80.
        weaponDropChances = new int[]{0, 80, 100, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10};
        levelWeaponDrops = new int[][]{{1}, {2}, {3}, {4}, {5}, {6}, {7}, {10}, {11}, {12}, {13}, {14}, {15}, {18}, {19}, {20}, {21}, {22}, {23}, {26}, {27}, {28}, {29}, {30}, new int[0], {34}, {35}, {36}, {37}, {38}, {39}, {42}, {43}, {44}, {45}, {46}, new int[0], new int[0], new int[0], {47}};
        dropRoster = new int[][]{new int[0], {11, 50}, {1, 40}, {60, 70}, {31, 61}, {41, 71}, {2}, {51, 22}, {32, 42}, {52, 62}, {72, 13}, {23, 63}, {33}, {43, 14}, {53, 4}, {24, 64}, {34, 15}, {44, 54}, {5}, {45, 65}, {55, 6}, {75, 16}, {26, 36}, {46, 66}, {17}, {7, 76}, {27, 47}, {37, 8}, {18, 77}, {57, 28}, {48}, {9, 58}, {19, 68}, {78, 29}, {69, 79}, {39, 59}, new int[0], new int[0], new int[0], new int[0]};
        // 155 zero bytes; counters and achievementProgress below are likewise zeroed arrays, of 15
        // and 27 entries.
        eventFlags = new byte[155];
        gemDropState = -1;
        // skillNames, swordStyles and attributeNames hold 2, 7 and 8 strings written as Unicode
        // escapes.
        skillNames = new String[]{"\u5df2\u5f00\u542f", "\u5df2\u5347\u5230"};
        unlockFlags = new int[15];
        swordStyles = new String[]{"\u9b3c\u585a\u5251\u5f0f", "\u98ce\u5377\u6b8b\u4e91", "\u94c1\u72f1\u5251\u5f0f", "\u5dfd\u79bb\u795e\u706b", "\u7fbf\u795e\u5251\u5f0f", "\u6444\u9b42\u5f52\u7a8d", "\u5730\u7957"};
        attributeNames = new String[]{"\u751f\u547d", "\u5251\u6c14", "\u7269\u653b", "\u6cd5\u653b", "\u7269\u9632", "\u6cd5\u9632", "\u66b4\u4f24", "\u66b4\u51fb"};
        bonusRates = new int[10];
        bonusValues = new int[19];
        bonusPercent = 1;
        gemPerks = new int[20];
        achievementProgress = new int[27];
        achievementRewards = new short[]{39, 40, 41, 42, 35, 1, 2, 46, 47, 30, 31, 38, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 34};
        achievementTargets = new byte[]{20, 26, 24, 21, 19};
        kindAchievementIndex = new byte[]{19, 19, 19, 19, 19, 19, 20, 21, 20, 3, 20, 18, 18, 18, 21, 18, 20, 20, 21, 19, 18, 21, 19, 18, 18, 19, 20, 20};
        bounceIndex = 0;

        // Stored before any helper is created, so every helper built below can already reach the
        // listener through the engine.
        this.canvas = canvas;
        // Created without a seed, so random sequences differ between instances and runs.
        random = new Random();

        // QuestManager and ImageLoader receive this engine before the Equipment pools, images, hud
        // and player exist.
        questManager = new QuestManager(this);
        stageLoader = new ImageLoader(this);
        // Each of the 8 itemTable rows becomes {0, index, -1, 0, 0}, with columns 3 and 4 keeping
        // their zero from allocation; row 5, for example, ends up as {0, 5, -1, 0, 0}.
        for (int index = 0; index < this.itemTable.length; index++) {
            this.itemTable[index][0] = 0;
            this.itemTable[index][1] = index;
            this.itemTable[index][2] = -1;
        }
        // Every equipment and card slot gets its own new Equipment, which is reset at once, so neither
        // pool has a null slot after the constructor.
        for (int index = 0; index < this.equipment.length; index++) {
            this.equipment[index] = new Equipment();
            this.equipment[index].reset();
        }
        for (int index = 0; index < this.cards.length; index++) {
            this.cards[index] = new Equipment();
            this.cards[index].reset();
        }
        // These images are loaded before hud is created, so GameScreen's constructor already finds
        // backgroundImage, backImage, bonusFrames and cursorImage set.
        backgroundImage = ImageLoader.loadImage("/sp");
        this.backImage = ImageLoader.loadImage("/qq");
        // bonusFrames has no initializer and is still null at this point, so this block allocates
        // 37 slots and passes the range 0 to 37, the array and the "/jm" path to
        // ImageLoader.loadImages.
        if (bonusFrames == null) {
            bonusFrames = new Image[37];
            ImageLoader.loadImageSet(0, bonusFrames.length, bonusFrames, "/jm");
        }
        cursorImage = ImageLoader.loadImage("/sbj");
        // hud, scriptController, inventory and saveStorage are created in this order after all images;
        // saveStorage is the only one of them whose methods are called during construction.
        this.hud = new GameScreen(this);
        scriptController = new ScriptController(this);
        inventory = new SmsController(this);
        saveStorage = new SaveStore(this);
        // Both SaveStore load calls run before the player exists, so the player field is still
        // null at that moment.
        saveStorage.loadSaveFlag();
        saveStorage.loadSmsData();
        // After construction the player's health and stunTimer are overwritten with 100 and 70,
        // replacing whatever the BattleActor constructor set.
        this.player = new BattleActor(this, 0);
        this.player.health = 100;
        this.player.stunTimer = 70;
        // start is called last, after every table, pool, image and helper above has been set.
        this.canvas.start();
    }

    /*
     * Tracks the player's level, experience and derived stats, and draws the player, skill effects,
     * rising experience popups and monster sprites through the canvas. Stats are derived in a chain:
     * recalcAllStats refreshes weapon damage, then the extra stats through recalcExtraStats and
     * calcClassStats, then attack, then the maximum HP and energy. levelUp triggers that chain.
     * Drawing relies on shared scratch fields: a frame loader fills clipSheet and clipX..clipH, and
     * setDrawTransform sets drawTransform and clipRotated. The draw call that follows reads them at
     * once, so each part must be loaded before it is drawn. suspendGame parks the game in state 888
     * and remembers the state it left.
     */
   /**
    * Leaves gameState alone if it is already 888, so prevState keeps the real state to return to
    * rather than 888.
    */
   public final void suspendGame() {
      this.keysEnabled = false;
      this.keyJustPressed = false;
      this.keyDown = false;
      this.demoMode = false;
      // State 13 additionally opens the pause menu before parking.
      if (this.gameState == 13) {
         this.hud.showPauseMenu();
         this.prevState = this.gameState;
         this.gameState = 888;
      } else if (this.gameState != 888) {
         this.prevState = this.gameState;
         this.gameState = 888;
      }
   }

   private void levelUp() {
      // The level-up cost is levelUpExpBase + (level - 1) * levelUpExpStep, and levels are capped
      // at 99. For example, levelUpExpBase 100, levelUpExpStep 50 and level 3 need 200 experience.
      // The level-up is skipped while canLoad or talkOpen is set.
      if (this.baseStats[0] < 99 && !this.canLoad && !this.talkOpen && this.expCurrent >= this.levelUpExpBase + (this.baseStats[0] + 1 - 2) * this.levelUpExpStep) {
         if (this.levelUpAnimState == -2) {
            this.flags[20] = 1;
            // prevStats snapshots the old level, maxima and attacks before anything changes, so
            // the summary can show old and new values.
            this.prevStats[0] = this.baseStats[0];
            this.prevStats[1] = this.maxValues[1];
            this.prevStats[2] = this.maxValues[2];
            // Attack grows by 4 per level above 1 (the shift by 2), matching the formula in
            // recalcAllStats.
            this.prevStats[3] = this.baseStats[3] + (this.baseStats[0] - 1 << 2);
            this.prevStats[4] = this.baseStats[4] + (this.baseStats[0] - 1 << 2);
            // Only the cost is subtracted; any surplus experience is kept, and one call raises at
            // most one level.
            this.expCurrent -= this.levelUpExpBase + (this.baseStats[0] + 1 - 2) * this.levelUpExpStep;
            this.baseStats[0]++;
            // Every tenth level adds 100 to points and raises bestScore if beaten; the
            // HighScoreRecord form is created only once.
            if (this.baseStats[0] % 10 == 0) {
               this.points += 100;
               if (this.bestScore < this.points) {
                  this.bestScore = this.points;
                  if (this.hud.highScoreRecord == null) {
                     this.hud.highScoreRecord = new HighScoreRecord(this);
                  }
               }
            }

            this.player.health = this.maxValues[1];
            this.player.stunTimer = this.maxValues[2];
            // recalcAllStats clamps hp and energy to the new maxima, and the lines after it refill
            // both to those maxima.
            this.recalcAllStats(0);
            this.player.health = this.maxValues[1];
            this.player.stunTimer = this.maxValues[2];
            this.actionLabels = null;
            this.actionLabels = new String[6];
            // Builds the six summary lines: a title, then old to new level, HP, energy and both
            // attacks, before switching the HUD to mode 7.
            this.actionLabels[0] = "等级提升";
            this.actionLabels[1] = "等级: " + this.prevStats[0] + " —> " + this.baseStats[0];
            this.actionLabels[2] = "生命: " + this.prevStats[1] + " —> " + this.maxValues[1];
            this.actionLabels[3] = "剑气: " + this.prevStats[2] + " —> " + this.maxValues[2];
            // The new attack shown here is the base plus level growth, not maxValues[3], so gear
            // and bonuses are excluded.
            this.actionLabels[4] = "物攻: " + this.prevStats[3] + " —> " + (this.baseStats[3] + (this.baseStats[0] - 1 << 2));
            this.actionLabels[5] = "法攻: " + this.prevStats[4] + " —> " + (this.baseStats[4] + (this.baseStats[0] - 1 << 2));
            this.hud.openLabelPopup(7);
         } else if (this.levelUpAnimState == -1) {
            this.levelUpAnimState = 1;
            this.flags[21] = 1;
         }

      }
   }

   public final void addExpPopup(int source, int amount) {
      // Takes the first free slot; if every slot is busy the popup is dropped.
      for(int slot = 0; slot < this.expPopups.length; ++slot) {
         if (null == this.expPopups[slot]) {
            // Slot layout: [1] x and [2] y in world coordinates, starting spriteWidths[0] above
            // the player, [3] amount, [4] age in updates.
            this.expPopups[slot] = new int[5];
            this.expPopups[slot][0] = 0;
            this.expPopups[slot][1] = this.player.posX;
            this.expPopups[slot][2] = this.player.posY - this.spriteWidths[0];
            this.expPopups[slot][3] = amount;
            this.hintTexts[slot] = "经验" + amount;
            break;
         }
      }

   }

   private void updateExpPopups() {
      for(int i = 0; i < this.expPopups.length; ++i) {
         if (null != this.expPopups[i]) {
            // Each update lifts the popup 5 px and ages it; after 10 updates (50 px) the slot and
            // its text are freed.
            this.expPopups[i][2] -= 5;
            this.expPopups[i][4]++;
            if (this.expPopups[i][4] >= 10) {
               this.expPopups[i] = null;
               this.hintTexts[i] = null;
            }
         }
      }

   }

   private void drawExpPopups() {
      for(int i = 0; i < this.expPopups.length; ++i) {
         if (null != this.expPopups[i]) {
            // Converts world position to screen by subtracting the camera and passes 16777215
            // (0xFFFFFF) as the colour.
            this.canvas.drawText(16777215, this.hintTexts[i], this.expPopups[i][1] - this.cameraX, this.expPopups[i][2] - this.cameraY, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

   }

   public final void recalcExtraStats() {
      this.calcClassStats(this.weaponCategory);
      // Each maxValues[k] adds the base, the class row classStatBonuses[weaponCategory][k-1] and
      // attributeBonus[k-1], then applyBonus(k, k-1).
      this.maxValues[5] = this.baseStats[5] + this.classStatBonuses[this.weaponCategory][4] + this.attributeBonus[4];
      this.applyBonus(5, 4);
      this.maxValues[6] = this.baseStats[6] + this.classStatBonuses[this.weaponCategory][5] + this.attributeBonus[5];
      this.applyBonus(6, 5);
   }

   /**
    * Order matters: weapon damage first, then recalcExtraStats (which refreshes the
    * classStatBonuses row), then attack and the remaining stats, which read the refreshed row.
    */
   public final void recalcAllStats(int mode) {
      this.calcWeaponStats(this.attackType);
      this.recalcExtraStats();
      this.maxValues[3] = this.baseStats[3] + (this.baseStats[0] - 1 << 2) + this.classStatBonuses[this.weaponCategory][2] + this.attributeBonus[2];
      this.applyBonus(3, 2);
      this.maxValues[4] = this.baseStats[4] + (this.baseStats[0] - 1 << 2) + this.classStatBonuses[this.weaponCategory][3] + this.attributeBonus[3];
      this.applyBonus(4, 3);
      this.maxValues[8] = this.baseStats[8] + this.classStatBonuses[this.weaponCategory][7] + this.attributeBonus[7];
      this.applyBonus(8, 7);
      this.maxValues[7] = this.baseStats[7] + this.attributeBonus[6] + this.classStatBonuses[this.weaponCategory][6];
      this.applyBonus(7, 6);
      // Maximum HP gains 20 per level above 1 and energy gains 10; current values are clamped down
      // when the new maximum is lower.
      this.maxValues[1] = this.baseStats[1] + (this.baseStats[0] - 1) * 20 + this.classStatBonuses[this.weaponCategory][0] + this.attributeBonus[0];
      this.applyBonus(1, 0);
      if (this.player.health > this.maxValues[1]) {
         this.player.health = this.maxValues[1];
      }

      this.maxValues[2] = this.baseStats[2] + (this.baseStats[0] - 1) * 10 + this.classStatBonuses[this.weaponCategory][1] + this.attributeBonus[1];
      this.applyBonus(2, 1);
      if (this.player.stunTimer > this.maxValues[2]) {
         this.player.stunTimer = this.maxValues[2];
      }

      // applyStatGrowth runs last, after every maxValues entry is rebuilt.
      this.applyStatGrowth();
   }

   public final void calcClassStats(int index) {
      // Rows grow linearly with (classSkillLevel - 1). For example, level 3 with growth 5 adds 10.
      this.classStatBonuses[index][0] = this.classStatBase[index][0] + (this.classSkillLevels[index] - 1) * this.classStatGrowth[index][0];
      this.classStatBonuses[index][1] = this.classStatBase[index][1] + (this.classSkillLevels[index] - 1) * this.classStatGrowth[index][1];
      // Rows 2 and 3 grow with the square of (level - 1) and add attackValues[0] or [1]. For
      // example, level 3 with growth 5 adds 4 * 5 = 20.
      this.classStatBonuses[index][2] = this.classStatBase[index][2] + (this.classSkillLevels[index] - 1) * (this.classSkillLevels[index] - 1) * this.classStatGrowth[index][2] + this.attackValues[0];
      this.classStatBonuses[index][3] = this.classStatBase[index][3] + (this.classSkillLevels[index] - 1) * (this.classSkillLevels[index] - 1) * this.classStatGrowth[index][3] + this.attackValues[1];
      this.classStatBonuses[index][4] = this.classStatBase[index][4] + (this.classSkillLevels[index] - 1) * this.classStatGrowth[index][4];
      this.classStatBonuses[index][5] = this.classStatBase[index][5] + (this.classSkillLevels[index] - 1) * this.classStatGrowth[index][5];
      this.classStatBonuses[index][6] = this.classStatBase[index][6] + (this.classSkillLevels[index] - 1) * this.classStatGrowth[index][6];
      this.classStatBonuses[index][7] = this.classStatBase[index][7] + (this.classSkillLevels[index] - 1) * this.classStatGrowth[index][7];
   }

   public final void calcWeaponStats(int weapon) {
      // skillStats[1] comes from skillStatTable rows 0 and 1 and skillStats[0] from rows 2 and 3,
      // both scaled by the weapon's itemTable[weapon][4] level.
      this.skillStats[1] = this.skillStatTable[0][weapon] + (this.itemTable[weapon][4] - 1) * this.skillStatTable[1][weapon];
      this.skillStats[0] = this.skillStatTable[2][weapon] + (this.itemTable[weapon][4] - 1) * this.skillStatTable[3][weapon];
      // Weapons 0-2 and 4-6 map to bonus slots 0-5; any other weapon uses slot 0.
      int slot = 0;
      switch(weapon) {
      case 0:
      case 1:
      case 2:
         slot = weapon;
         break;
      case 4:
      case 5:
      case 6:
         slot = weapon - 1;
         break;
      default:
         break;
      }

      // Multiplies before dividing so the integer percentage keeps precision. For example, 40 * 3
      // * 50 / 100 = 60, which gives 100.
      this.skillStats[1] += this.skillStats[1] * this.bonusValues[this.skillPowerBonusSlots[slot]] * this.bonusPercent / 100;
   }

   public final int randomInt(int bound) {
      // Clearing the sign bit makes the result non-negative, in 0..bound-1. bound must be
      // positive, and 0 throws ArithmeticException.
      return (this.random.nextInt() & Integer.MAX_VALUE) % bound;
   }

   public final void setDrawTransform(int facing, int transform, int flipped) {
      // Picks the mirrored table when the facing and flipped flags disagree. Transform codes
      // outside 0..7 leave drawTransform unchanged.
      if (facing == 1 && flipped == 0 || facing == 0 && flipped == 1) {
         // Only this branch writes clipRotated; odd transform codes here set it to 1.
         this.clipRotated = 0;
         if (transform == 0) {
            this.drawTransform = 2;
            return;
         }

         if (transform == 1) {
            this.drawTransform = 4;
            this.clipRotated = 1;
            return;
         }

         if (transform == 2) {
            this.drawTransform = 1;
            return;
         }

         if (transform == 3) {
            this.drawTransform = 7;
            this.clipRotated = 1;
            return;
         }

         if (transform == 4) {
            this.drawTransform = 0;
            return;
         }

         if (transform == 5) {
            this.drawTransform = 5;
            this.clipRotated = 1;
            return;
         }

         if (transform == 6) {
            this.drawTransform = 3;
            return;
         }

         if (transform == 7) {
            this.drawTransform = 6;
            this.clipRotated = 1;
            return;
         }
      } else {
         if (transform == 0) {
            this.drawTransform = 0;
            return;
         }

         if (transform == 1) {
            this.drawTransform = 5;
            return;
         }

         if (transform == 2) {
            this.drawTransform = 3;
            return;
         }

         if (transform == 3) {
            this.drawTransform = 6;
            return;
         }

         if (transform == 4) {
            this.drawTransform = 2;
            return;
         }

         if (transform == 5) {
            this.drawTransform = 4;
            return;
         }

         if (transform == 6) {
            this.drawTransform = 1;
            return;
         }

         if (transform == 7) {
            this.drawTransform = 7;
            return;
         }
      }

   }

   /**
    * Five-element records are [clipSheet, x, y, w, h]; the four-element setClip variants load
    * only x, y, w and h.
    */
   public final void loadFrame(short[][][] table, int group, int index) {
      this.clipSheet = table[group][index][0];
      this.clipX = table[group][index][1];
      this.clipY = table[group][index][2];
      this.clipW = table[group][index][3];
      this.clipH = table[group][index][4];
   }

   public final void setClipFromFrameData(int group, int index) {
      this.clipX = this.frameData[group][index][0];
      this.clipY = this.frameData[group][index][1];
      this.clipW = this.frameData[group][index][2];
      this.clipH = this.frameData[group][index][3];
   }

   public final void setFrameFromFrameData(int group, int index) {
      this.clipSheet = this.frameData[group][index][0];
      this.clipX = this.frameData[group][index][1];
      this.clipY = this.frameData[group][index][2];
      this.clipW = this.frameData[group][index][3];
      this.clipH = this.frameData[group][index][4];
   }

   private void setFrameFromMagicClips(int group, int index) {
      this.clipSheet = this.magicClips[group][index][0];
      this.clipX = this.magicClips[group][index][1];
      this.clipY = this.magicClips[group][index][2];
      this.clipW = this.magicClips[group][index][3];
      this.clipH = this.magicClips[group][index][4];
   }

   /**
    * Parameters are (index, group) but the table is indexed [group][index], as in
    * setClipFromEguangClips.
    */
   public final void setClipFromGuangClips(int index, int group) {
      this.clipX = this.guangClips[group][index][0];
      this.clipY = this.guangClips[group][index][1];
      this.clipW = this.guangClips[group][index][2];
      this.clipH = this.guangClips[group][index][3];
   }

   public final void setFrameFromWeaponFrames(int index) {
      this.clipSheet = this.weaponFrames[index][0];
      this.clipX = this.weaponFrames[index][1];
      this.clipY = this.weaponFrames[index][2];
      this.clipW = this.weaponFrames[index][3];
      this.clipH = this.weaponFrames[index][4];
   }

   public final void setClipFromEguangClips(int index, int group) {
      this.clipX = this.eguangClips[group][index][0];
      this.clipY = this.eguangClips[group][index][1];
      this.clipW = this.eguangClips[group][index][2];
      this.clipH = this.eguangClips[group][index][3];
   }

   public final void setClipFromWeaponClips(int index) {
      this.clipX = this.weaponClips[index][0];
      this.clipY = this.weaponClips[index][1];
      this.clipW = this.weaponClips[index][2];
      this.clipH = this.weaponClips[index][3];
   }

   private void setFrameFromArray(short[][] table, int index) {
      this.clipSheet = table[index][0];
      this.clipX = table[index][1];
      this.clipY = table[index][2];
      this.clipW = table[index][3];
      this.clipH = table[index][4];
   }

   private void drawLevelUpEffect() {
      int i;
      if (this.flags[21] > 0) {
         // flags[21] - 1 selects a row in animationSequences[1], which names the decorLayers entry.
         // Each part holds a decorClickData frame, x and y offsets, and a transform.
         for(i = 0; i < this.decorLayers[animationSequences[1][this.flags[21] - 1]].length; ++i) {
            this.setFrameFromArray(this.decorClickData, this.decorLayers[animationSequences[1][this.flags[21] - 1]][i][0]);
            // Only transforms 0 and 4 are drawn; parts with other values are skipped. The image
            // comes from effectSheetGroups[0] via the loaded clipSheet.
            if (this.decorLayers[animationSequences[1][this.flags[21] - 1]][i][3] == 0) {
               this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[0][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.player.posX + this.decorLayers[animationSequences[1][this.flags[21] - 1]][i][1] - this.spriteWidths[0] - 15, this.player.posY + this.decorLayers[animationSequences[1][this.flags[21] - 1]][i][2], 0, 0, -this.cameraX, -this.cameraY);
            } else if (this.decorLayers[animationSequences[1][this.flags[21] - 1]][i][3] == 4) {
               this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[0][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.player.posX + this.decorLayers[animationSequences[1][this.flags[21] - 1]][i][1] - this.spriteWidths[0] - 15, this.player.posY + this.decorLayers[animationSequences[1][this.flags[21] - 1]][i][2], 0, 2, -this.cameraX, -this.cameraY);
            }
         }
      }

   }

   private void updateVisibility() {
      this.player.active = 1;
      // While hurtImmune, the player blinks by hiding on even flags[10] ticks, except during a
      // cutscene or in state 4.
      if (this.hurtImmune && this.flags[10] % 2 == 0 && !this.cutscene && this.player.action != 4) {
         this.player.active = 0;
      }

   }

   private void drawPlayer() {
      int part;
      // Hit boxes are refreshed before drawing so they match the frame about to be shown.
      this.updateHitBoxes();
      if (this.isTimerOn) {
         this.canvas.drawImageAt(this.miscImages[4], this.player.posX - 2, this.player.posY - this.spriteHeights[0] - 30, 0, -this.cameraX, -this.cameraY);
      }

      if (this.player.active == 1 || this.demoMode) {
         this.offsetY2 = 0;
         this.offsetX = 0;
         if (this.player.facing == 0) {
            // Each body part is [clip index, dx, dy, transform]. Indices 0..heroSheetLastClip come
            // from the frameData sheet, and the other ranges go to equipment draws with their range
            // base.
            for(part = 0; part < this.bodyClips[0][this.player.frameId].length; ++part) {
               this.clipIndex = this.bodyClips[0][this.player.frameId][part][0];
               this.setDrawTransform(this.player.facing, this.bodyClips[0][this.player.frameId][part][3], 0);
               if (this.clipIndex >= 0 && this.clipIndex <= this.heroSheetLastClip) {
                  this.setClipFromFrameData(0, this.clipIndex);
                  this.canvas.drawImageClip(this.bodySheets[0], this.clipX, this.clipY, this.clipW, this.clipH, this.player.posX + this.bodyClips[0][this.player.frameId][part][1], this.player.posY + this.bodyClips[0][this.player.frameId][part][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
               } else if (this.clipIndex <= 102) {
                  this.player.drawWeaponImagePart(part, 97);
               } else if (this.clipIndex >= 103 && this.clipIndex <= 112) {
                  this.player.drawPrimaryFrame(part, 103);
               } else if (this.clipIndex >= 113 && this.clipIndex <= 121) {
                  this.player.drawPrimaryFrame(part, 113);
               } else if (this.clipIndex >= 122 && this.clipIndex <= 143) {
                  this.player.drawSecondaryFrame(part, 122);
               } else if (this.clipIndex >= 144 && this.clipIndex <= 154) {
                  this.player.drawSecondaryFrame(part, 144);
               } else if (this.clipIndex >= 155) {
                  this.player.drawWeapon(part, 155);
               }
            }
         } else {
            // When facing right, parts are mirrored inside bodyWidth: x + bodyWidth - (w + dx).
            // For example, bodyWidth 30, w 10 and dx 4 put the part at x + 16.
            for(part = 0; part < this.bodyClips[0][this.player.frameId].length; ++part) {
               this.clipIndex = this.bodyClips[0][this.player.frameId][part][0];
               this.setDrawTransform(this.player.facing, this.bodyClips[0][this.player.frameId][part][3], 0);
               if (this.clipIndex >= 0 && this.clipIndex <= this.heroSheetLastClip) {
                  this.setClipFromFrameData(0, this.clipIndex);
                  if (this.clipRotated == 0) {
                     this.canvas.drawImageClip(this.bodySheets[0], this.clipX, this.clipY, this.clipW, this.clipH, this.player.posX + this.bodyWidth - (this.clipW + this.bodyClips[0][this.player.frameId][part][1]), this.player.posY + this.bodyClips[0][this.player.frameId][part][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
                  } else {
                     this.canvas.drawImageClip(this.bodySheets[0], this.clipX, this.clipY, this.clipW, this.clipH, this.player.posX + this.bodyWidth - (this.clipH + this.bodyClips[0][this.player.frameId][part][1]), this.player.posY + this.bodyClips[0][this.player.frameId][part][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
                  }
               } else if (this.clipIndex <= 102) {
                  this.player.drawWeaponImagePart(part, 97);
               } else if (this.clipIndex >= 103 && this.clipIndex <= 112) {
                  this.player.drawPrimaryFrame(part, 103);
               } else if (this.clipIndex >= 113 && this.clipIndex <= 121) {
                  this.player.drawPrimaryFrame(part, 113);
               } else if (this.clipIndex >= 122 && this.clipIndex <= 143) {
                  this.player.drawSecondaryFrame(part, 122);
               } else if (this.clipIndex >= 144 && this.clipIndex <= 154) {
                  this.player.drawSecondaryFrame(part, 144);
               } else if (this.clipIndex >= 155) {
                  this.player.drawWeapon(part, 155);
               }
            }
         }

         // The bonus frame is drawn only while doubleJumped with a non-negative flags[3], shifted
         // 10 or 25 px left depending on facing.
         if (this.doubleJumped && this.flags[3] >= 0) {
            if (this.player.facing == 0) {
               this.drawFramePart(this.flags[3], 10, 5, 8, this.doubleJumpX - 10, this.doubleJumpY + 5, this.cameraX, this.cameraY, 0);
            } else {
               this.drawFramePart(this.flags[3], 10, 5, 8, this.doubleJumpX - 25, this.doubleJumpY + 5, this.cameraX, this.cameraY, 0);
            }
         }
      }

   }

   private void updateAnimation(int step) {
      if (this.attackAnimActive) {
         // One frame before the sequence ends, an actor of kind 7 is spawned, but only while
         // animFrameCount is below 5.
         if (this.animState[2] == this.animationTable[4][this.animState[0]].length - 2 && this.animFrameCount < 5) {
            this.spawnEffect(this.player.facing, this.player, 7, 0, 0);
         }

         if (this.animState[2] >= this.animationTable[4][this.animState[0]].length) {
            // Sequence 0 loops over its last four frames; any other sequence ends and clears
            // attackAnimActive.
            if (this.animState[0] == 0) {
               this.animState[2] = this.animationTable[4][this.animState[0]].length - 4;
            } else {
               this.animState[2] = 0;
               this.attackAnimActive = false;
            }
         } else {
            // The frame value is read from the sequence animState[0] selects.
            this.animState[5] = this.animationTable[4][this.animState[0]][this.animState[2]];
            this.animState[2]++;
         }
      }

   }

   private void drawEffectsOfType(int type) {
      if (this.effectsActive != 0) {
         for(int i = 0; i < this.effects.length; ++i) {
            // Culls to a 320 px wide window past cameraX with a 5 px margin, and skips actors
            // whose stateTimer reached 100 or of another type.
            if (this.effects[i].active == 1 && this.effects[i].left - 5 <= this.cameraX + 320 && this.effects[i].right + 5 >= this.cameraX && this.effects[i].state < 100 && this.effects[i].type == type && this.effects[i].active > 0) {
               Effect actor = this.effects[i];
               // Level 72 (level + 1) uses altImage when it is loaded, otherwise weaponImage.
               Image sheet = this.level + 1 == 72 ? (this.altImage != null ? this.altImage : this.weaponImage) : this.weaponImage;

               // animations, magicClips and effectWidths are indexed by type - 3, so actor types
               // start at 3.
               for(int part = 0; part < this.animations[actor.type - 3][actor.action].length; ++part) {
                  this.setDrawTransform(actor.facing, this.animations[actor.type - 3][actor.action][part][3], 0);
                  this.clipIndex = this.animations[actor.type - 3][actor.action][part][0];
                  this.effectCount = this.magicClips[actor.type - 3].length;
                  if (this.clipIndex < this.effectCount) {
                     this.setFrameFromMagicClips(actor.type - 3, this.clipIndex);
                     // Draws parts only for type-offset 2 outside actions 0..4, or for type-offset
                     // 4 when the loaded clipSheet is 2; other types draw nothing here.
                     if ((actor.action != 1 && actor.action != 2 && actor.action != 3 && actor.action != 4 && actor.action != 0 && actor.type - 3 == 2 || actor.type - 3 == 4) && (actor.type - 3 == 4 && this.clipSheet == 2 || actor.type - 3 == 2)) {
                        // Only type-offset 4 facing non-zero is mirrored, using effectWidths as its
                        // width; type-offset 2 is always drawn unmirrored.
                        if (actor.facing != 0 && actor.type - 3 != 2) {
                           if (this.clipRotated == 0) {
                              this.canvas.drawImageClip(sheet, this.clipX, this.clipY, this.clipW, this.clipH, actor.posX + this.effectWidths[actor.type - 3] - (this.clipW + this.animations[actor.type - 3][actor.action][part][1]), actor.posY + this.animations[actor.type - 3][actor.action][part][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
                           } else {
                              this.canvas.drawImageClip(sheet, this.clipX, this.clipY, this.clipW, this.clipH, actor.posX + this.effectWidths[actor.type - 3] - (this.clipH + this.animations[actor.type - 3][actor.action][part][1]), actor.posY + this.animations[actor.type - 3][actor.action][part][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
                           }
                        } else {
                           this.canvas.drawImageClip(sheet, this.clipX, this.clipY, this.clipW, this.clipH, actor.posX + this.animations[actor.type - 3][actor.action][part][1], actor.posY + this.animations[actor.type - 3][actor.action][part][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
                        }
                     }
                  }
               }
            }
         }

      }
   }


    /*
     * Draws the battle scene's actors and enemies with the effect animations layered on them, and
     * drives their per-frame interaction calls. Every sprite piece follows one pattern: a frame entry
     * goes to setFrameFromArray, setFrameFromFrameData or setClipFromFrameData, which fill clipX, clipY, clipW and
     * clipH, then setDrawTransform runs and canvas.drawImageClip cuts that rectangle from an image.
     * Passing -cameraX and -cameraY as the last two arguments turns world positions into screen
     * positions. Right-facing pieces add their stored x offset to posX, while other facings mirror
     * it across the width taken from spriteWidths[spriteId + 2]. Several effects keep their
     * animation step in shared fields or in an actor's stateVars and advance it once per draw call,
     * so each call shows one frame.
     */
    /**
     * For each actor, draws its spawned sprites, then its body, aura marker and dialog marker when
     * it is visible, runs its interaction with the player, and draws its stateVars[10] effect
     * while townMode is 0. A null npcActors draws nothing at all.
     */
    private void drawActors()
    {
        if (npcActors != null)
        {
            for (int i = 0; i < npcActors.length; i++)
            {
                // Runs for every actor before the level and active checks, so spawned sprites
                // appear even for inactive actors.
                npcActors[i].drawSpawnedSprites();
                BattleActor actor;
                // Bodies and markers are skipped when level + 1 is 51, 52, 53, 54 or 66 and
                // inventory.weaponBought is 1, or when active is 0 or less. The short-circuit
                // ensures actor is assigned before its active flag is read.
                if (((level + 1 != 51 && level + 1 != 52 && level + 1 != 53 && level + 1 != 54 && level + 1 != 66) || inventory.weaponBought != 1)
                        && (actor = npcActors[i]).active > 0)
                {
                    // The sheetIndex is spriteId + 2 and indexes bodyClips, frameData, bodySheets
                    // and the weight tables. The visibility test below keeps a 48-pixel margin
                    // around a 320-wide view: with cameraX at 100 and a width of 40, only posX from
                    // 12 to 468 is drawn.
                    actor.sheetIndex = actor.type + 2;
                    // only actors close to the visible area are drawn
                    if (actor.posX <= actor.engine.cameraX + 320 + 48 && actor.posX + actor.engine.spriteWidths[actor.sheetIndex] >= actor.engine.cameraX - 48)
                    {
							//Main Sprite
							if (actor.frameId != -1)
							{
								// Right-facing pieces add the piece's x and y offsets directly to
								// posX and posY.
								if (actor.facing == 1)
									for (int j = 0; j < actor.engine.bodyClips[actor.sheetIndex][actor.frameId].length; j++)//frame array
									{
										actor.engine.setDrawTransform(actor.facing, actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][3], 1);
										// Frame indices past the end of frameData[sheetIndex] are
										// skipped, so they never index beyond the layer's frames.
										if (actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][0] < actor.engine.frameData[actor.sheetIndex].length)

											if (actor.sheetIndex == 33)
											{
												// Layer 33 uses setFrameFromFrameData. When
												// clipSheet is 0 it draws from its own icon image;
												// any other value n picks
												// effectSheets[kindSheetIds[spriteId][n - 1]].
												actor.engine.setFrameFromFrameData(actor.sheetIndex, actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][0]);
												if (actor.engine.clipSheet == 0)
													actor.engine.canvas.drawImageClip(actor.engine.bodySheets[actor.sheetIndex], actor.engine.clipX, actor.engine.clipY, actor.engine.clipW, actor.engine.clipH, actor.posX + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][1], actor.posY + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][2], 0, actor.engine.drawTransform, -actor.engine.cameraX, -actor.engine.cameraY);
												else
													actor.engine.canvas.drawImageClip(actor.engine.effectSheets[actor.engine.kindSheetIds[actor.type][actor.engine.clipSheet - 1]], actor.engine.clipX, actor.engine.clipY, actor.engine.clipW, actor.engine.clipH, actor.posX + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][1], actor.posY + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][2], 0, actor.engine.drawTransform, -actor.engine.cameraX, -actor.engine.cameraY);
											}
											else if (actor.sheetIndex == 36)
											{
												// Layer 36 draws
												// effectSheets[comboCodes[clipSheet]] when
												// clipSheet is 0 or 2, and bodyImage for any other
												// value, always with the same clip.
												actor.engine.setFrameFromFrameData(actor.sheetIndex, actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][0]);
												if (actor.engine.clipSheet == 0 || actor.engine.clipSheet == 2)
													actor.engine.canvas.drawImageClip(actor.engine.effectSheets[actor.engine.comboCodes[actor.engine.clipSheet]], actor.engine.clipX, actor.engine.clipY, actor.engine.clipW, actor.engine.clipH, actor.posX + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][1], actor.posY + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][2], 0, actor.engine.drawTransform, -actor.engine.cameraX, -actor.engine.cameraY);
												else
													actor.engine.canvas.drawImageClip(actor.engine.bodyImage, actor.engine.clipX, actor.engine.clipY, actor.engine.clipW, actor.engine.clipH, actor.posX + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][1], actor.posY + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][2], 0, actor.engine.drawTransform, -actor.engine.cameraX, -actor.engine.cameraY);
											}
											else
											{
												// Other layers set the clip with setClipFromFrameData and
												// pass a fixed 0 in the slot where the layer 33 and
												// 36 paths pass drawTransform.
												actor.engine.setClipFromFrameData(actor.sheetIndex, actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][0]);
												actor.engine.canvas.drawImageClip(actor.engine.bodySheets[actor.sheetIndex], actor.engine.clipX, actor.engine.clipY, actor.engine.clipW, actor.engine.clipH, actor.posX + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][1], actor.posY + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][2], 0, 0, -actor.engine.cameraX, -actor.engine.cameraY);
											}
									}
								else
									for (int j = 0; j < actor.engine.bodyClips[actor.sheetIndex][actor.frameId].length; j++)
									{
										// Mirrored case: x becomes posX + width - (clipW + x
										// offset). With posX 200, width 40, clipW 10 and an offset
										// of 5, the piece lands at 225, against 205 when facing
										// right.
										actor.engine.setDrawTransform(actor.facing, actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][3], 1);
										if (actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][0] < actor.engine.frameData[actor.sheetIndex].length)
											if (actor.sheetIndex == 33)
											{
												actor.engine.setFrameFromFrameData(actor.sheetIndex, actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][0]);
												if (actor.engine.clipSheet == 0)
													actor.engine.canvas.drawImageClip(actor.engine.bodySheets[actor.sheetIndex], actor.engine.clipX, actor.engine.clipY, actor.engine.clipW, actor.engine.clipH, actor.posX + actor.engine.spriteWidths[actor.sheetIndex] - (actor.engine.clipW + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][1]), actor.posY + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][2], 0, actor.engine.drawTransform, -actor.engine.cameraX, -actor.engine.cameraY);
												else
													actor.engine.canvas.drawImageClip(actor.engine.effectSheets[actor.engine.kindSheetIds[actor.type][actor.engine.clipSheet - 1]], actor.engine.clipX, actor.engine.clipY, actor.engine.clipW, actor.engine.clipH, actor.posX + actor.engine.spriteWidths[actor.sheetIndex] - (actor.engine.clipW + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][1]), actor.posY + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][2], 0, actor.engine.drawTransform, -actor.engine.cameraX, -actor.engine.cameraY);
											}
											else if (actor.sheetIndex != 36)
											{
												actor.engine.setClipFromFrameData(actor.sheetIndex, actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][0]);
												// Mirrored pieces on other layers pass a fixed 2 in
												// that slot, where the right-facing path passes 0.
												actor.engine.canvas.drawImageClip(actor.engine.bodySheets[actor.sheetIndex], actor.engine.clipX, actor.engine.clipY, actor.engine.clipW, actor.engine.clipH, actor.posX + actor.engine.spriteWidths[actor.sheetIndex] - (actor.engine.clipW + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][1]), actor.posY + actor.engine.bodyClips[actor.sheetIndex][actor.frameId][j][2], 0, 2, -actor.engine.cameraX, -actor.engine.cameraY);
											}
									}
							}

							// The marker shows only while markerTimer is positive, gameState is
							// not 3 and talkOpen is not set. It sits 25 pixels above the top
							// found from spriteHeights.
							if (actor.markerTimer > 0 && actor.engine.gameState != 3 && !actor.engine.talkOpen)
							{
								actor.engine.canvas.drawImageAt(actor.engine.bossImages[8 + actor.engine.flags[17]], actor.posX, actor.posY - actor.engine.spriteHeights[actor.sheetIndex] - 25, 0, -actor.engine.cameraX, -actor.engine.cameraY);
								// flags[17] steps 0, 1, 0 on each drawn marker and is shared by
								// all actors, so the alternation between the two images runs
								// across actors rather than per actor.
								actor.engine.flags[17]++;
								if (actor.engine.flags[17] > 1)
									actor.engine.flags[17] = 0;
							}
							// The dialog marker is drawn only for the actor whose stateVars[0]
							// equals dialogCharIndex, and only while npcInRange is set.
							if (actor.engine.npcInRange && actor.aiVars[0] == actor.engine.dialogCharIndex)
							{
								// When stateVars[0] is 6, the npcPortraits image is skipped and
								// the second image moves from 20 to 5 pixels left of the sprite's
								// centre.
								if (actor.aiVars[0] != 6)
									actor.engine.canvas.drawImageAt(actor.engine.npcPortraits[actor.engine.dialogCharIndex], actor.posX + actor.engine.spriteWidths[actor.sheetIndex] / 2 - 35, actor.posY - actor.engine.spriteHeights[actor.sheetIndex] - 25, 36, -actor.engine.cameraX, -actor.engine.cameraY);
								if (actor.aiVars[0] != 6)
									actor.engine.canvas.drawImageAt(actor.engine.miscImages[4 + actor.engine.flags[14] * 9], actor.posX + actor.engine.spriteWidths[actor.sheetIndex] / 2 - 20, actor.posY - actor.engine.spriteHeights[actor.sheetIndex] - 6, 36, -actor.engine.cameraX, -actor.engine.cameraY);
								else
									actor.engine.canvas.drawImageAt(actor.engine.miscImages[4 + actor.engine.flags[14] * 9], actor.posX + actor.engine.spriteWidths[actor.sheetIndex] / 2 - 5, actor.posY - actor.engine.spriteHeights[actor.sheetIndex] - 6, 36, -actor.engine.cameraX, -actor.engine.cameraY);
							}
                    }
                }
				// Interaction with the player runs for every actor on every call, whatever its
				// health, visibility or level.
				npcActors[i].drawSubSprites(player);
				// The stateVars[10] effect is drawn only when townMode is 0, under the same
				// level and weapon rule as the body; unlike the body, its health is not checked.
				if (townMode == 0)
				{
					if ((level + 1 != 51 && level + 1 != 52 && level + 1 != 53
							&& level + 1 != 54 && level + 1 != 66) || inventory.weaponBought != 1) {
						int index = i;
						// A negative stateVars[10] means no effect. Otherwise it indexes
						// animationSequences[9], whose value picks the frame list in
						// animationFrames[4]; the step is not advanced here.
						if (npcActors[index].aiVars[10] >= 0 && !this.talkOpen) {
							for (int j = 0; j < this.animationFrames[4][this.animationSequences[9][this.npcActors[index].aiVars[10]]].length; j++)
							{
								this.setFrameFromArray(this.auraFrames[4], this.animationFrames[4][this.animationSequences[9][this.npcActors[index].aiVars[10]]][j][0]);
								if (this.npcActors[index].facing == 1) {
									this.setDrawTransform(this.npcActors[index].facing, this.animationFrames[4][this.animationSequences[9][this.npcActors[index].aiVars[10]]][j][3], 1);
									// Facing right shifts the effect 5 pixels left; the mirrored
									// path also adds offsetX to the x translation.
									this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[4][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.npcActors[index].posX + this.animationFrames[4][this.animationSequences[9][this.npcActors[index].aiVars[10]]][j][1] - 5, this.npcActors[index].posY + this.animationFrames[4][this.animationSequences[9][this.npcActors[index].aiVars[10]]][j][2], 0, this.drawTransform, -this.cameraX, -this.cameraY);
								} else {
									this.setDrawTransform(this.npcActors[index].facing, this.animationFrames[4][this.animationSequences[9][this.npcActors[index].aiVars[10]]][j][3], 1);
									this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[4][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.npcActors[index].posX + this.spriteWidths[this.npcActors[index].type + 2] - 5 - (this.clipW + this.animationFrames[4][this.animationSequences[9][this.npcActors[index].aiVars[10]]][j][1]), this.npcActors[index].posY + this.animationFrames[4][this.animationSequences[9][this.npcActors[index].aiVars[10]]][j][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * In mode 0 it draws spawned sprites, and in any other mode sub-sprites. It does this
	 * for each enemy that has a sprite, a body and health of exactly 1. The player part runs once
	 * per enemy slot while the player's health is 1 or demoMode is on, so in sub-sprite mode the
	 * player's sub-sprites are drawn against every enemy, including those skipped above.
	 */
	private void drawEnemySprites(int mode)
	{
		if (enemyActors != null)
		{
			for (int i = 0; i <= enemyActors.length - 1; i++)
			{
				if (enemyActors[i].type != -1 && enemyActors[i].active == 1 && enemyActors[i].frameId != -1)
				{
					// Both shifts are cleared before each call, so any value set earlier in the
					// frame is not applied to this one.
					offsetX = 0;
					offsetY2 = 0;
					if (mode == 0)
					{
						enemyActors[i].drawSpawnedSprites();
					}
					else
					{
						enemyActors[i].drawSubSprites(player);
					}
				}
				// Because this check sits inside the loop, an empty enemyActors array never reaches
				// the player calls.
				if (player.active == 1 || demoMode)
				{
					offsetX = 0;
					offsetY2 = 0;
					if (mode == 0)
					{
						player.drawSpawnedSprites();
					}
					else
					{
						player.drawSubSprites(enemyActors[i]);
					}
				}
			}
		}
	}
	/**
	 * Draws one aura frame around enemyActors[enemyIndex] and advances auraStep. It needs bossStage
	 * on, health exactly 1, a non-negative auraStep and a spriteId other than 16 or 27. The
	 * sequence set is animationSequences[bonusMode + 5].
	 */
	private void drawAuras(int enemyIndex)
	{
		// Only the third entry depends on the enemy. With spriteHeights 40, bonusMode 1 or 2
		// gives a base y of posY - 10 + 0 + 10 = posY, while bonusMode 3 gives posY - 10 + 10 + 10
		// = posY + 10.
		int[] yOffsets =
		{
			0, 0, this.spriteHeights[this.enemyActors[enemyIndex].type + 2] / 4
		};
		if ((this.bossStage && this.enemyActors[enemyIndex].type != 27) && this.enemyActors[enemyIndex].type != 16 && this.enemyActors[enemyIndex].active == 1 && this.auraStep >= 0)
		{
			for (int k = 0; k < this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.auraStep]].length; k++)
			{
				this.setFrameFromArray(this.auraFrames[3], this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.auraStep]][k][0]);
				// Auras are always drawn with facing 1, so they are never mirrored, and they sit
				// 10 pixels left of posX.
				this.setDrawTransform(1, this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.auraStep]][k][3], 1);
				this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[5][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX - 10 + this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.auraStep]][k][1], (this.enemyActors[enemyIndex].posY - this.spriteHeights[this.enemyActors[enemyIndex].type + 2] / 4 + yOffsets[this.bonusMode - 1] + 10) + this.animationFrames[3][this.animationSequences[this.bonusMode + 5][this.auraStep]][k][2], 0, this.drawTransform, -this.cameraX, -this.cameraY);
			}
			// Advanced once per call and wrapped to 0 after the last entry of the current set;
			// with four entries it runs 0, 1, 2, 3, 0.
			this.auraStep++;
			if (this.auraStep > this.animationSequences[this.bonusMode + 5].length - 1)
			{
				this.auraStep = 0;
			}
		}
	}
	/**
	 * Draws up to three effect animations on enemyActors[enemyIndex], each driven by its own
	 * stateVars entry: a one-shot sequence in stateVars[7], an ongoing effect in stateVars[10],
	 * and a two-layer hit effect while critEffect is 1.
	 */
	private void drawMobEffects(int enemyIndex)
	{
		// stateVars[7] indexes animationSequences[0], whose value selects a frame list in
		// effectFrames. That list is drawn from frameTable with effectSheets[45], and its y comes
		// from stateVars[8] rather than posY.
		if (this.enemyActors[enemyIndex].aiVars[7] >= 0)
		{
			for (int k = 0; k < this.effectFrames[this.animationSequences[0][this.enemyActors[enemyIndex].aiVars[7]]].length; k++)
			{
				this.setFrameFromArray(this.frameTable, this.effectFrames[this.animationSequences[0][this.enemyActors[enemyIndex].aiVars[7]]][k][0]);
				if (this.enemyActors[enemyIndex].facing == 1)
				{
					this.setDrawTransform(this.enemyActors[enemyIndex].facing, this.effectFrames[this.animationSequences[0][this.enemyActors[enemyIndex].aiVars[7]]][k][3], 1);
					this.canvas.drawImageClip(this.effectSheets[45], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX + this.effectFrames[this.animationSequences[0][this.enemyActors[enemyIndex].aiVars[7]]][k][1], this.enemyActors[enemyIndex].aiVars[8] + this.effectFrames[this.animationSequences[0][this.enemyActors[enemyIndex].aiVars[7]]][k][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
				}
				else
				{
					this.setDrawTransform(this.enemyActors[enemyIndex].facing, this.effectFrames[this.animationSequences[0][this.enemyActors[enemyIndex].aiVars[7]]][k][3], 1);
					this.canvas.drawImageClip(this.effectSheets[45], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX + this.spriteWidths[this.enemyActors[enemyIndex].type + 2] - (this.clipW + this.effectFrames[this.animationSequences[0][this.enemyActors[enemyIndex].aiVars[7]]][k][1]), this.enemyActors[enemyIndex].aiVars[8] + this.effectFrames[this.animationSequences[0][this.enemyActors[enemyIndex].aiVars[7]]][k][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
				}
			}
			// The step advances once per call and becomes -1 after the last entry, so the effect
			// plays once and then stops until stateVars[7] is set again; with three entries it
			// runs 0, 1, 2, -1.
			this.enemyActors[enemyIndex].aiVars[7]++;
			if (this.enemyActors[enemyIndex].aiVars[7] > this.animationSequences[0].length - 1)
			{
				this.enemyActors[enemyIndex].aiVars[7] =  - 1;
			}
		}
		// Same effect as the one drawn for actors in drawActors, but not gated by townMode;
		// pausing hides it, and the step is not advanced here.
		if (this.enemyActors[enemyIndex].aiVars[10] >= 0 && !this.talkOpen)
		{
			for (int k = 0; k < this.animationFrames[4][this.animationSequences[9][this.enemyActors[enemyIndex].aiVars[10]]].length; k++)
			{
				this.setFrameFromArray(this.auraFrames[4], this.animationFrames[4][this.animationSequences[9][this.enemyActors[enemyIndex].aiVars[10]]][k][0]);
				if (this.enemyActors[enemyIndex].facing == 1)
				{
					this.setDrawTransform(this.enemyActors[enemyIndex].facing, this.animationFrames[4][this.animationSequences[9][this.enemyActors[enemyIndex].aiVars[10]]][k][3], 1);
					this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[4][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX + this.animationFrames[4][this.animationSequences[9][this.enemyActors[enemyIndex].aiVars[10]]][k][1] - 5, this.enemyActors[enemyIndex].posY + this.animationFrames[4][this.animationSequences[9][this.enemyActors[enemyIndex].aiVars[10]]][k][2], 0, this.drawTransform, -this.cameraX, -this.cameraY);
				}
				else
				{
					this.setDrawTransform(this.enemyActors[enemyIndex].facing, this.animationFrames[4][this.animationSequences[9][this.enemyActors[enemyIndex].aiVars[10]]][k][3], 1);
					this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[4][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX + this.spriteWidths[this.enemyActors[enemyIndex].type + 2] - 5 - (this.clipW + this.animationFrames[4][this.animationSequences[9][this.enemyActors[enemyIndex].aiVars[10]]][k][1]), this.enemyActors[enemyIndex].posY + this.animationFrames[4][this.animationSequences[9][this.enemyActors[enemyIndex].aiVars[10]]][k][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
				}
			}
		}
		// While critEffect is 1, two layers drawn from animationSequences[4] and [5] share the step
		// stateVars[17], so [5] needs at least as many entries as [4].
		if (this.enemyActors[enemyIndex].critEffect == 1)
		{
			for (int k = 0; k < this.animationFrames[2][this.animationSequences[4][this.enemyActors[enemyIndex].aiVars[17]]].length; k++)
			{
				this.setFrameFromArray(this.auraFrames[2], this.animationFrames[2][this.animationSequences[4][this.enemyActors[enemyIndex].aiVars[17]]][k][0]);
				if (this.enemyActors[enemyIndex].facing == 1)
				{
					this.setDrawTransform(this.enemyActors[enemyIndex].facing, this.animationFrames[2][this.animationSequences[4][this.enemyActors[enemyIndex].aiVars[17]]][k][3], 1);
					// The first layer sits at posX - 40 and stateVars[8] + 50 when facing right;
					// the mirrored path adds no extra x shift.
					this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[3][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX - 40 + this.animationFrames[2][this.animationSequences[4][this.enemyActors[enemyIndex].aiVars[17]]][k][1], this.enemyActors[enemyIndex].aiVars[8] + 50 + this.animationFrames[2][this.animationSequences[4][this.enemyActors[enemyIndex].aiVars[17]]][k][2], 0, this.drawTransform, -this.cameraX, -this.cameraY);
				}
				else
				{
					this.setDrawTransform(this.enemyActors[enemyIndex].facing, this.animationFrames[2][this.animationSequences[4][this.enemyActors[enemyIndex].aiVars[17]]][k][3], 1);
					this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[3][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX + this.spriteWidths[this.enemyActors[enemyIndex].type + 2] - (this.clipW + this.animationFrames[2][this.animationSequences[4][this.enemyActors[enemyIndex].aiVars[17]]][k][1]), this.enemyActors[enemyIndex].aiVars[8] + 50 + this.animationFrames[2][this.animationSequences[4][this.enemyActors[enemyIndex].aiVars[17]]][k][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
				}
			}
			for (int k = 0; k < this.animationFrames[2][this.animationSequences[5][this.enemyActors[enemyIndex].aiVars[17]]].length; k++)
			{
				this.setFrameFromArray(this.auraFrames[2], this.animationFrames[2][this.animationSequences[5][this.enemyActors[enemyIndex].aiVars[17]]][k][0]);
				if (this.enemyActors[enemyIndex].facing == 1)
				{
					this.setDrawTransform(this.enemyActors[enemyIndex].facing, this.animationFrames[2][this.animationSequences[5][this.enemyActors[enemyIndex].aiVars[17]]][k][3], 1);
					// The second layer follows posY + 15 instead of stateVars[8], shifted 20
					// pixels left when facing right and 10 pixels right when mirrored.
					this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[3][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX - 20 + this.animationFrames[2][this.animationSequences[5][this.enemyActors[enemyIndex].aiVars[17]]][k][1], this.enemyActors[enemyIndex].posY + 15 + this.animationFrames[2][this.animationSequences[5][this.enemyActors[enemyIndex].aiVars[17]]][k][2], 0, this.drawTransform, -this.cameraX, -this.cameraY);
				}
				else
				{
					this.setDrawTransform(this.enemyActors[enemyIndex].facing, this.animationFrames[2][this.animationSequences[5][this.enemyActors[enemyIndex].aiVars[17]]][k][3], 1);
					this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[3][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, this.enemyActors[enemyIndex].posX + 10 + this.spriteWidths[this.enemyActors[enemyIndex].type + 2] - (this.clipW + this.animationFrames[2][this.animationSequences[5][this.enemyActors[enemyIndex].aiVars[17]]][k][1]), this.enemyActors[enemyIndex].posY + 15 + this.animationFrames[2][this.animationSequences[5][this.enemyActors[enemyIndex].aiVars[17]]][k][2], 0, this.drawTransform, -this.cameraX + this.offsetX, -this.cameraY);
				}
			}
			// After the last step of animationSequences[4], the step resets to 0 and critEffect
			// clears, which ends the effect after one full pass.
			this.enemyActors[enemyIndex].aiVars[17]++;
			if (this.enemyActors[enemyIndex].aiVars[17] >= this.animationSequences[4].length)
			{
				this.enemyActors[enemyIndex].aiVars[17] = 0;
				this.enemyActors[enemyIndex].critEffect = 0;
			}
		}
	}

    /*
     * Draws the world layer: visible entities with their badges and effects, an overlay on attacking
     * actors, and multi-part animation frames. Entity rows are int arrays: slot 0 is a type code that
     * chooses the drawing branch, slots 1 and 2 are the position, and other slots choose the badge,
     * tint and lift. Every draw is shifted by the negative camera position, except drawFramePart,
     * which is shifted by its own offsets. Shared fields such as flags, flipTransforms, clipSheet
     * and drawTransform choose image variants, colors and transparency.
     */
  // Draws every entity whose 32x32 box touches the 320x240 view.
  private void drawEntities() {
    // During a cutscene no entity is drawn at all.
    if (!cutscene) {
      for (int index = 0; index < this.entities.length; ++index) {
        // Worked example with cameraX=100: an entity at x=70 passes because 70+32=102 reaches the
        // view, but one at x=67 ends at 99 and is skipped.
        if (null != this.entities[index] && this.entities[index][1] <= this.cameraX + 320 && this.entities[index][1] + 32 >= this.cameraX && this.entities[index][2] <= this.cameraY + 240 && this.entities[index][2] + 32 >= this.cameraY) {
          if (this.entities[index][0] < 202) {
            // The lift in slot 7 is rewritten every frame before it is used below: 0 when
            // flags[40] is 2, otherwise 2, which raises the badge two pixels.
            if (this.entities[index][0] == 201 && this.entities[index][8] == 1) {
              if (this.flags[40] == 2) {
                this.entities[index][7] = 0;
              } else {
                this.entities[index][7] = 2;
              }
            }

            // For types 9 to 200, slot 11 chooses badgeImages[27 + value], so 1 gives index 28,
            // drawn 13 left and 30 above the entity.
            if (this.entities[index][0] > 8 && this.entities[index][0] < 201 && this.entities[index][11] > 0) {
              this.canvas.drawImageAt(this.badgeImages[28 + this.entities[index][11] - 1], this.entities[index][1] - 13, this.entities[index][2] - 30, 0, -this.cameraX, -this.cameraY);
            }

            // The badge above the entity is shown on odd values only, which makes it blink.
            if (this.entities[index][3] % 2 == 1) {
              // A positive slot 6 takes this branch first, so an entity of a type other than 201
              // with slot 6 set draws no blinking badge.
              if (this.entities[index][6] > 0) {
                if (this.entities[index][0] == 201) {
                  this.canvas.drawImageAt(this.badgeImages[24 + this.entities[index][6]], this.entities[index][1], this.entities[index][2] - 18 - this.entities[index][7], 0, -this.cameraX, -this.cameraY);
                }
              } else if (this.entities[index][0] >= 9 && this.entities[index][0] <= 28) {
                this.canvas.drawImageAt(this.badgeImages[9], this.entities[index][1], this.entities[index][2] - 25 - this.entities[index][7], 0, -this.cameraX, -this.cameraY);
              } else if (this.entities[index][0] >= 29 && this.entities[index][0] <= 88) {
                this.canvas.drawImageAt(this.badgeImages[10], this.entities[index][1], this.entities[index][2] - 25 - this.entities[index][7], 0, -this.cameraX, -this.cameraY);
              } else if (this.entities[index][0] >= 89 && this.entities[index][0] <= 152) {
                this.canvas.drawImageAt(this.badgeImages[11], this.entities[index][1], this.entities[index][2] - 26 - this.entities[index][7], 0, -this.cameraX, -this.cameraY);
              } else if (this.entities[index][0] >= 153 && this.entities[index][0] <= 200) {
                // Types 153 to 200 look up hud.imageIndex at type minus 153 and add 12 to get the
                // badge index.
                this.canvas.drawImageAt(this.badgeImages[this.hud.weaponPictures[this.entities[index][0] - 153] + 12], this.entities[index][1], this.entities[index][2] - 26 - this.entities[index][7], 0, -this.cameraX, -this.cameraY);
              } else if (this.entities[index][0] == 201) {
                this.canvas.drawImageAt(this.badgeImages[24], this.entities[index][1], this.entities[index][2] - 18 - this.entities[index][7], 0, -this.cameraX, -this.cameraY);
              } else if (this.entities[index][0] != 6 && this.entities[index][0] != 7) {
                this.canvas.drawImageAt(this.badgeImages[this.entities[index][0]], this.entities[index][1], this.entities[index][2] - 20 - this.entities[index][7], 0, -this.cameraX, -this.cameraY);
              } else {
                this.canvas.drawImageAt(this.badgeImages[this.entities[index][0]], this.entities[index][1], this.entities[index][2] - 25 - this.entities[index][7], 0, -this.cameraX, -this.cameraY);
              }
            }

            // This uses the same position as the slot 11 badge above, so both can be drawn at the
            // same spot.
            if (this.entities[index][6] > 0) {
              this.canvas.drawImageAt(this.badgeImages[28 + this.entities[index][6] - 1], this.entities[index][1] - 13, this.entities[index][2] - 30, 0, -this.cameraX, -this.cameraY);
            }
          } else {
            if (this.entities[index][0] == 203) {
              if (this.entities[index][3] != -1) {
                // A slot 3 value of -1 hides this icon. animTick goes up once for each type-203
                // entity drawn, and only every third value gives a bob of 0 instead of 2, so the
                // icon jitters.
                this.canvas.drawImageRegion(this.badgeImages[this.hud.weaponPictures[this.inventory.appCodes[1][this.entities[index][9]] - 1] + 12], this.entities[index][1], this.entities[index][2] - 28 - (this.animTick++ % 3 == 0 ? 0 : 2), 0, this.flipTransforms[this.entities[index][5]], -this.cameraX, -this.cameraY);
              }
            } else if (this.entities[index][0] == 202) {
              // Three copies of effect image 19 are stacked 20, 40 and 60 pixels up, tinted with
              // flipTransforms[1] when slot 5 is 0 and flipTransforms[0] otherwise.
              if (this.entities[index][5] == 0) {
                this.canvas.drawImageRegion(this.miscImages[19], this.entities[index][1], this.entities[index][2] - 20, 0, this.flipTransforms[1], -this.cameraX, -this.cameraY);
                this.canvas.drawImageRegion(this.miscImages[19], this.entities[index][1], this.entities[index][2] - 40, 0, this.flipTransforms[1], -this.cameraX, -this.cameraY);
                this.canvas.drawImageRegion(this.miscImages[19], this.entities[index][1], this.entities[index][2] - 60, 0, this.flipTransforms[1], -this.cameraX, -this.cameraY);
              } else {
                this.canvas.drawImageRegion(this.miscImages[19], this.entities[index][1], this.entities[index][2] - 20, 0, this.flipTransforms[0], -this.cameraX, -this.cameraY);
                this.canvas.drawImageRegion(this.miscImages[19], this.entities[index][1], this.entities[index][2] - 40, 0, this.flipTransforms[0], -this.cameraX, -this.cameraY);
                this.canvas.drawImageRegion(this.miscImages[19], this.entities[index][1], this.entities[index][2] - 60, 0, this.flipTransforms[0], -this.cameraX, -this.cameraY);
              }
            }

            // Example: type 206 with flags[14]=1 uses miscImages[206-205+9] =
            // miscImages[10].
            if (this.entities[index][0] >= 204 && this.entities[index][0] <= 212) {
              this.canvas.drawImageAt(this.miscImages[this.entities[index][0] - 205 + this.flags[14] * 9], this.entities[index][1], this.entities[index][2] - 1, 36, -this.cameraX, -this.cameraY);
            } else if (this.entities[index][0] >= 213) {
              // Types from 213 map to miscImages[type-196], for example 213 to index 17, tinted
              // by the color in slot 5.
              this.canvas.drawImageRegion(this.miscImages[this.entities[index][0] - 196], this.entities[index][1], this.entities[index][2] - 16, 0, this.flipTransforms[this.entities[index][5]], -this.cameraX, -this.cameraY);
            }
          }
        }
      }

    }
  }

  // Actions from 101 upward pick an overlay image and offset from attackOffsets[1].
  private void drawActorOverlay(int effectIndex, int option) {
    // The result is kept in a field, and it is only used once the check below passes. Example:
    // action 103 uses row 2, whose columns are a badge index above 28 and x and y offsets from the
    // effectIndex's center.
    this.overlayRow = this.effects[effectIndex].state - 101;
    if (this.effects[effectIndex].state >= 101 && this.overlayRow <= this.attackOffsets[1].length - 1) {
      this.canvas.drawImageAt(this.badgeImages[this.attackOffsets[1][this.overlayRow][0] + 28], this.effects[effectIndex].posX + this.effects[effectIndex].width / 2 + this.attackOffsets[1][this.overlayRow][1], this.effects[effectIndex].posY + this.effects[effectIndex].height / 2 + this.attackOffsets[1][this.overlayRow][2], 0, -this.cameraX, -this.cameraY);
    }

  }

  private void drawFramePart(int step, int sequence, int animSet, int group, int x, int y, int viewX, int viewY, int frameOffset) {
    // A step past the end of the sequence draws nothing.
    if (step < this.animationSequences[sequence].length) {
      // The frame drawn is the sequence entry plus frameOffset. Each part row holds a clip frame
      // id, x and y offsets, and a facing value.
      for (int part = 0; part < this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset].length; ++part) {
        this.setFrameFromArray(this.auraFrames[animSet], this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset][part][0]);
        this.setDrawTransform(1, this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset][part][3], 1);
        // clipSheet chooses the image within effectSheetGroups[group], and the clip fields are read
        // just after setFrameFromArray and setDrawTransform run for the same part.
        this.canvas.drawImageClip(this.effectSheets[this.effectSheetGroups[group][this.clipSheet]], this.clipX, this.clipY, this.clipW, this.clipH, x + this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset][part][1], y + this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset][part][2], 0, this.drawTransform, -viewX, -viewY);
      }

    }
  }

    /*
     * Draws one frame of a scrolling scene and runs its small spawn pools. drawSprites draws an
     * optional attack effect and every on-screen actor, assembled from animation parts cut out of
     * sprite sheets. Each part first calls setDrawTransform and then setFrameFromMagicClips, which
     * fill clipX, clipY, clipW and clipH, and those fields must be set before the drawImageClip
     * call that reads them. drawHud draws the health and timer bars, the equipped item icons and
     * the item counts. updateTitlePetals spawns and moves entries in the 15-slot titlePetals, which
     * drawTitlePetals draws, while drawBullets draws the bullets pool in either screen or camera
     * space.
     */
  /**
   * Draws the attack effect when attackAnimActive is set, then every active actor in effects that
   * overlaps the 320-pixel view. Each animation part adds its own x and y offsets to the actor
   * position, and every clipped draw is shifted by -cameraX + offsetX and -cameraY.
   */
  private void drawSprites() {
    Image image;
    if (attackAnimActive) {
      // On level index 71 (level + 1 == 72), altImage replaces weaponImage, but only if it has
      // been loaded.
      if (level + 1 == 72) {
        if (altImage != null) {
          image = altImage;
        } else {
          image = weaponImage;
        }
      } else {
        image = weaponImage;
      }

      // Each part row holds the clip index in [0], the x and y offsets in [1] and [2], and the
      // value passed to setDrawTransform in [3].
      for (int part = 0; part < animations[4][animState[5]].length; part++) {
        setDrawTransform(animState[1], animations[4][animState[5]][part][3], 0);
        clipIndex = animations[4][animState[5]][part][0];
        effectCount = magicClips[4].length;
        // A part whose clip index is not below the number of frames in magicClips for that row is
        // skipped and draws nothing.
        if (clipIndex < effectCount) {
          setFrameFromMagicClips(4, clipIndex);

          if (animState[1] == 0) {
            // A sheet id of 18 in effectImageIds means "draw the shared button image" instead of an
            // entry in effectSheets.
            if (effectImageIds[4][clipSheet] != 18) {
              canvas.drawImageClip(effectSheets[effectImageIds[4][clipSheet]], clipX, clipY, clipW, clipH, animState[3] + animations[4][animState[5]][part][1], animState[4] + animations[4][animState[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
            } else {
              canvas.drawImageClip(image, clipX, clipY, clipW, clipH, animState[3] + animations[4][animState[5]][part][1], animState[4] + animations[4][animState[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
            }
          } else if (effectImageIds[4][clipSheet] != 18) {
            if (clipRotated == 0) {
              canvas.drawImageClip(effectSheets[effectImageIds[4][clipSheet]], clipX, clipY, clipW, clipH, animState[3] + spriteWidths[0] - (clipW + animations[4][animState[5]][part][1]), animState[4] + animations[4][animState[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
            } else {
              canvas.drawImageClip(effectSheets[effectImageIds[4][clipSheet]], clipX, clipY, clipW, clipH, animState[3] + spriteWidths[0] - (clipH + animations[4][animState[5]][part][1]), animState[4] + animations[4][animState[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
            }
          } else if (clipRotated == 0) {
            canvas.drawImageClip(image, clipX, clipY, clipW, clipH, animState[3] + spriteWidths[0] - (clipW + animations[4][animState[5]][part][1]), animState[4] + animations[4][animState[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
          } else {
            canvas.drawImageClip(image, clipX, clipY, clipW, clipH, animState[3] + spriteWidths[0] - (clipH + animations[4][animState[5]][part][1]), animState[4] + animations[4][animState[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
          }
        }
      }
    }

    // The actor loop runs only when effectsActive is nonzero. The labelled loops simply walk idx
    // from 0 to the end of effects.
    if (effectsActive != 0) {
      int idx = 0;

      effectLoop:
      while(true) {
        while(true) {
          if (idx >= effects.length) {
            break effectLoop;
          }

          if (effects[idx].active == 1) {
            // Kind 6 actors get an extra layer at params[3], params[4], drawn only when that point
            // lies within 5 pixels of the view and hp is between 1 and 99.
            if (effects[idx].type == 6 && effects[idx].aiVars[3] - 5 <= cameraX + 320 && effects[idx].aiVars[3] + 5 >= cameraX && effects[idx].state < 100 && effects[idx].state > 0) {
              Effect effect = effects[idx];
              if (effect.active > 0) {
                // The layer's animation is looked up from animationTable using params[2] and
                // cached in params[5] for the part loop.
                effect.aiVars[5] = animationTable[effect.type - 3][0][effect.aiVars[2]];

                for (int part = 0; part < animations[effect.type - 3][effect.aiVars[5]].length; part++) {
                  setDrawTransform(effect.facing, animations[effect.type - 3][effect.aiVars[5]][part][3], 0);
                  clipIndex = animations[effect.type - 3][effect.aiVars[5]][part][0];
                  effectCount = magicClips[effect.type - 3].length;
                  if (clipIndex < effectCount) {
                    setFrameFromMagicClips(effect.type - 3, clipIndex);
                    if (effect.type == 7) {
                      effect.aiVars[6] = clipSheet;
                    } else {
                      effect.aiVars[6] = 1;
                    }

                    if (effect.facing == 0) {
                      canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][effect.aiVars[6]]], clipX, clipY, clipW, clipH, effect.aiVars[3] + animations[effect.type - 3][effect.aiVars[5]][part][1], effect.aiVars[4] + animations[effect.type - 3][effect.aiVars[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                    } else if (clipRotated == 0) {
                      canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][effect.aiVars[6]]], clipX, clipY, clipW, clipH, effect.aiVars[3] + effectWidths[effect.type - 3] - (clipW + animations[effect.type - 3][effect.aiVars[5]][part][1]), effect.aiVars[4] + animations[effect.type - 3][effect.aiVars[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                    } else {
                      canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][effect.aiVars[6]]], clipX, clipY, clipW, clipH, effect.aiVars[3] + effectWidths[effect.type - 3] - (clipH + animations[effect.type - 3][effect.aiVars[5]][part][1]), effect.aiVars[4] + animations[effect.type - 3][effect.aiVars[5]][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                    }
                  }
                }
              }
            }

            // Horizontal culling uses the actor's minX and maxX with a 5-pixel margin on each side
            // of the view from cameraX to cameraX + 320.
            if (effects[idx].left - 5 <= cameraX + 320 && effects[idx].right + 5 >= cameraX) {
              // Actors with hp of 100 or more skip normal drawing and only reach the overlay
              // switch below.
              if (effects[idx].state < 100) {
                // Kinds 3 to 11 map to table rows 0 to 8 through kind - 3, and that row indexes
                // animations, magicClips, effectImageIds, effectWidths, effectSheetShift and
                // effectFlipped.
                if (effects[idx].type >= 3 && effects[idx].type <= 11) {
                  Effect effect = effects[idx];
                  if (effect.active > 0) {
                    if (level + 1 == 72) {
                      if (altImage != null) {
                        image = altImage;
                      } else {
                        image = weaponImage;
                      }
                    } else {
                      image = weaponImage;
                    }

                    for (int part = 0; part < animations[effect.type - 3][effect.frameId].length; part++) {
                      // Unlike the attack effect, actors pass a per-row value from effectFlipped as
                      // the third setDrawTransform argument.
                      setDrawTransform(effect.facing, animations[effect.type - 3][effect.frameId][part][3], effectFlipped[effect.type - 3]);
                      clipIndex = animations[effect.type - 3][effect.frameId][part][0];
                      effectCount = magicClips[effect.type - 3].length;
                      if (clipIndex < effectCount) {
                        setFrameFromMagicClips(effect.type - 3, clipIndex);
                        if (effect.facing == 1) {
                          // This condition chooses a sheet that follows clipSheet. Rows 0 and 1
                          // qualify unless clipSheet is 5, row 2 unless it is 0, row 6 unless it
                          // is 2, and rows 7 and 8 always. Row 8 still always uses sheet column 0.
                          if (clipSheet != 5 && (effect.type - 3 == 0 || effect.type - 3 == 1) || clipSheet != 0 && effect.type - 3 == 2 || effect.type - 3 == 6 && clipSheet != 2 || effect.type - 3 >= 7) {
                            if (effect.type - 3 == 8) {
                              canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][0]], clipX, clipY, clipW, clipH, effect.posX + animations[effect.type - 3][effect.frameId][part][1], effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                            } else {
                              canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][clipSheet - effectSheetShift[effect.type - 3]]], clipX, clipY, clipW, clipH, effect.posX + animations[effect.type - 3][effect.frameId][part][1], effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                            }
                          } else if (effect.type - 3 == 3) {
                            canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][0]], clipX, clipY, clipW, clipH, effect.posX + animations[effect.type - 3][effect.frameId][part][1], effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                          } else if (effect.type - 3 == 6 && clipSheet == 2) {
                            canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][clipSheet + effect.aiVars[6]]], clipX, clipY, clipW, clipH, effect.posX + animations[effect.type - 3][effect.frameId][part][1], effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                          } else if (effect.frameId != 5 && effect.frameId != 6 && effect.frameId != 7 && effect.frameId != 8 && effect.type - 3 == 2 || effect.type - 3 == 0) {
                            canvas.drawImageClip(image, clipX, clipY, clipW, clipH, effect.posX + animations[effect.type - 3][effect.frameId][part][1], effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                          }
                        } else if (clipSheet != 5 && (effect.type - 3 == 0 || effect.type - 3 == 1) || clipSheet != 0 && effect.type - 3 == 2 || effect.type - 3 == 6 && clipSheet != 2 || effect.type - 3 >= 7) {
                          if (effect.type - 3 == 8) {
                            if (clipRotated == 0) {
                              canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][0]], clipX, clipY, clipW, clipH, effect.posX + effectWidths[effect.type - 3] - (clipW + animations[effect.type - 3][effect.frameId][part][1]), effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                            } else {
                              canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][0]], clipX, clipY, clipW, clipH, effect.posX + effectWidths[effect.type - 3] - (clipH + animations[effect.type - 3][effect.frameId][part][1]), effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                            }
                          } else if (clipRotated == 0) {
                            canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][clipSheet - effectSheetShift[effect.type - 3]]], clipX, clipY, clipW, clipH, effect.posX + effectWidths[effect.type - 3] - (clipW + animations[effect.type - 3][effect.frameId][part][1]), effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                          } else {
                            canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][clipSheet - effectSheetShift[effect.type - 3]]], clipX, clipY, clipW, clipH, effect.posX + effectWidths[effect.type - 3] - (clipH + animations[effect.type - 3][effect.frameId][part][1]), effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                          }
                        } else if (effect.type - 3 == 3) {
                          // In the mirrored branch, rows 3 and 6 pass 0 instead of drawTransform and are
                          // not mirrored.
                          canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][0]], clipX, clipY, clipW, clipH, effect.posX + animations[effect.type - 3][effect.frameId][part][1], effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, 0, -cameraX + offsetX, -cameraY);
                        } else if (effect.type - 3 == 6 && clipSheet == 2) {
                          canvas.drawImageClip(effectSheets[effectImageIds[effect.type - 3][clipSheet + effect.aiVars[6]]], clipX, clipY, clipW, clipH, effect.posX + animations[effect.type - 3][effect.frameId][part][1], effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, 0, -cameraX + offsetX, -cameraY);
                        } else if (effect.frameId != 5 && effect.frameId != 6 && effect.frameId != 7 && effect.frameId != 8 && effect.type - 3 == 2 || effect.type - 3 == 0) {
                          canvas.drawImageClip(image, clipX, clipY, clipW, clipH, effect.posX + animations[effect.type - 3][effect.frameId][part][1], effect.posY + animations[effect.type - 3][effect.frameId][part][2], 0, drawTransform, -cameraX + offsetX, -cameraY);
                        }
                      }
                    }
                  }
                } else {
                  // Actors outside kinds 3 to 11 draw one whole image chosen by their frame, using
                  // their own alpha and a camera offset without offsetX.
                  canvas.drawImageRegion(bossImages[effects[idx].frameId], effects[idx].posX, effects[idx].posY, 0, effects[idx].action, -cameraX, -cameraY);
                }
              } else {
                // For hp of 100 or more, only kinds 0, 1, 2 and 12 draw anything, through
                // drawActorOverlay with argument 1.
                switch (effects[idx].type) {
                  case 0:
                  case 1:
                  case 2:
                    drawActorOverlay(idx, 1);
                    break;
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  default:
                    break;
                  case 12:
                    drawActorOverlay(idx, 1);
                }
              }
            }
          }

          ++idx;
        }
      }
    }

  }

  /**
   * Draws the status panel in fixed screen coordinates on a 320-pixel-wide layout: the health and
   * timer bars with current/max numbers, the two slot icons, and up to two item counters.
   */
  private void drawHud() {
    canvas.drawImageAt(bonusFrames[19], 0, 0, 0, 0, 0);
    // When canSave is set, the health section is drawn only while flags[19] is even, so it blinks
    // as that value changes.
    if (!canSave || canSave && flags[19] % 2 == 0) {
      // Bar width scales to 103 pixels: health 30 with max 60 gives 30 * 103 / 60 = 51 pixels.
      canvas.fillRect(8375376, 61, 11, player.health * 103 / maxValues[1], 4);
      // The first drawNumber call leaves hud.lastDigitX where its number ended, and the separator
      // and the max value are placed after that point.
      hud.drawNumber(player.health, 166, 10);
      canvas.drawImageAt(numberImages[10], hud.lastDigitX + 6, 11, 0, 0, 0);
      hud.drawNumber(maxValues[1], hud.lastDigitX + 10, 10);
      // Below a third of max health, a red outline is drawn on every other call, because blinkTick
      // is post-incremented and tested for evenness.
      if (player.health < maxValues[1] / 3 && blinkTick++ % 2 == 0) {
        canvas.drawRect(16711680, 61, 10, 102, 5);
        canvas.drawRect(16711680, 61, 9, 102, 7);
      }
    }

    // The timer bar uses the same 103-pixel scale, with maxValues[2] as the divisor.
    canvas.fillRect(16446060, 61, 21, player.stunTimer * 103 / maxValues[2], 4);
    canvas.drawImageAt(bonusFrames[22], 0, 187, 0, 0, 0);
    canvas.drawImageRegion(bulletFrames[31], 10, 237, 36, 0, 0, 0);
    canvas.drawImageRegion(bulletFrames[32], 310, 237, 40, 0, 0, 0);
    hud.drawNumber(player.stunTimer, 166, 20);
    canvas.drawImageAt(numberImages[10], hud.lastDigitX + 6, 21, 0, 0, 0);
    hud.drawNumber(maxValues[2], hud.lastDigitX + 10, 20);
    // A slot of -1 means empty. The icon is drawn only when the itemTable row has [0] == 1 and [2]
    // != -1, and it uses bonusFrames offset by 25 plus the row's [1] value.
    if (hud.key7Skill != -1 && itemTable[hud.key7Skill][0] == 1 && itemTable[hud.key7Skill][2] != -1) {
      canvas.drawImageAt(bonusFrames[25 + itemTable[hud.key7Skill][1]], 65, 216, 0, 0, 0);
    }

    if (hud.key9Skill != -1 && itemTable[hud.key9Skill][0] == 1 && itemTable[hud.key9Skill][2] != -1) {
      canvas.drawImageAt(bonusFrames[25 + itemTable[hud.key9Skill][1]], 95, 216, 0, 0, 0);
    }

    // The count is read from itemSlots[currentItem][1] and drawn as up to three digits. 107 draws
    // 1, 0, 7, while 42 draws 4, 2, and 7 draws only 7. Once a hundreds digit is shown, the tens
    // digit is drawn even when it is zero.
    if (findItemMatch(0)) {
      canvas.drawImageAt(badgeImages[slotResult], 133, 220, 0, 0, 0);
      if (countItem(itemSlots[currentItem][1]) / 100 != 0) {
        canvas.drawImageAt(numberImages[countItem(itemSlots[currentItem][1]) / 100], 131, 231, 0, 0, 0);
        canvas.drawImageAt(numberImages[countItem(itemSlots[currentItem][1]) % 100 / 10], 137, 231, 0, 0, 0);
      } else if (countItem(itemSlots[currentItem][1]) % 100 / 10 != 0) {
        canvas.drawImageAt(numberImages[countItem(itemSlots[currentItem][1]) % 100 / 10], 137, 231, 0, 0, 0);
      }

      canvas.drawImageAt(numberImages[countItem(itemSlots[currentItem][1]) % 10], 143, 231, 0, 0, 0);
    }

    // Same layout as the first counter, with badge offset 3 and shifted 31 pixels to the right.
    if (findItemMatch(3)) {
      canvas.drawImageAt(badgeImages[slotResult + 3], 164, 220, 0, 0, 0);
      if (countItem(itemSlots[currentItem][1]) / 100 != 0) {
        canvas.drawImageAt(numberImages[countItem(itemSlots[currentItem][1]) / 100], 162, 231, 0, 0, 0);
        canvas.drawImageAt(numberImages[countItem(itemSlots[currentItem][1]) % 100 / 10], 168, 231, 0, 0, 0);
      } else if (countItem(itemSlots[currentItem][1]) % 100 / 10 != 0) {
        canvas.drawImageAt(numberImages[countItem(itemSlots[currentItem][1]) % 100 / 10], 168, 231, 0, 0, 0);
      }

      canvas.drawImageAt(numberImages[countItem(itemSlots[currentItem][1]) % 10], 174, 231, 0, 0, 0);
    }

    canvas.drawImageAt(bonusFrames[36], 80, 208, 0, 0, 0);
  }

  /**
   * Spawns at most one titlePetals entry per check and advances all active entries. The check runs
   * every 6 calls, or every 12 calls when gameState is 13.
   */
  private void updateTitlePetals() {
    ++petalSpawnTimer;
    if (petalSpawnTimer >= 6 && gameState != 13 || petalSpawnTimer >= 12) {
      petalSpawnTimer = 0;

      // Only the first free slot is filled. Setting slot to 100 ends the loop right after that
      // spawn.
      for (int slot = 0; slot < 15; slot++) {
        if (titlePetals[slot].active == 0) {
          if (gameState != 13) {
            // In normal play the spawn is placed ahead of the camera: cameraX plus a table x, a
            // random jitter and 200, with y taken from a table plus jitter and 200.
            titlePetals[slot].spawn(cameraX + spawnXOffsets[randomInt(5)] + randomInt(20) + 200, spawnYOffsets[randomInt(8)] + randomInt(20) + 200, 0);
          } else if (randomInt(3) == 2) {
            titlePetals[slot].spawn(0, spawnYOffsets[randomInt(4)] + randomInt(10), 1);
          } else {
            titlePetals[slot].spawn(hazardX[randomInt(5)] + randomInt(10), -10, 1);
          }

          // only one new entry per tick
          slot = 100;
        }
      }
    }

    // Every active entry is advanced by 1 and freed once its y is more than 10 pixels above
    // cameraY. petalsActive is set to 1 whenever any entry is active.
    for (int slot = 0; slot < 15; slot++) {
      if (titlePetals[slot].active == 1) {
        petalsActive = 1;
        titlePetals[slot].advance(1);
        if (titlePetals[slot].y < cameraY - 10) {
          titlePetals[slot].active = 0;
        }
      }
    }
  }

  /**
   * Draws active pool entries at their stored x and y with no camera offset, using each entry's
   * image index into bulletImages.
   */
  public final void drawTitlePetals() {
    for (int slot = 0; slot < 15; slot++) {
      if (titlePetals[slot].active == 1) {
        canvas.drawImageAt(bulletImages[titlePetals[slot].image], titlePetals[slot].x, titlePetals[slot].y, 0, 0, 0);
      }
    }
  }

  /**
   * Draws nothing when bullets is null. When stageLoader.sceneKind is 2 or 5, positions are treated
   * as world coordinates: bullets are culled against the view, allowing 40 pixels of width, and
   * shifted by the camera. In every other mode they are drawn at raw coordinates.
   */
  private void drawBullets() {
    if (bullets != null) {
      for (int slot = 0; slot < 15; slot++) {
        if (bullets[slot].active == 1) {
          if (stageLoader.sceneKind != 2 && stageLoader.sceneKind != 5) {
            canvas.drawImageAt(bulletImages[bullets[slot].image], bullets[slot].x, bullets[slot].y, 0, 0, 0);
          } else if (bullets[slot].x + 40 >= cameraX && bullets[slot].x <= cameraX + 320) {
            canvas.drawImageAt(bulletImages[bullets[slot].image], bullets[slot].x, bullets[slot].y, 0, -cameraX, -cameraY);
          }
        }
      }
    }

  }


    /*
     * Renders one complete game frame by painting layers back to front onto the shared canvas: the
     * backdrop, scenery entries, the visible tile window, map items, combat auras, enemies with their
     * bar and marks, then actors, player, effects, HUD and full-screen overlays. GameEngine keeps all
     * render state as plain fields. The ImageLoader in stageLoader, each Sprite (through world) and
     * each BattleActor (through level) read the camera, image banks and frame tables from an engine
     * reference. Frame setters write the clipX..clipH scratch fields that the next drawRegion call
     * reads, so each setter must run right before its draw. World-space draws pass the negated camera
     * position as their last two arguments, while HUD and overlay draws pass 0, 0.
     */
    // 绘制一帧游戏画面：背景、地图、物件、敌人、特效及覆盖层
    public final void drawFrame() {

        // 背景绘制
        if (cutscene || scriptController.screenFlash != 0) {
            if (flags[23] % 2 == 0) {
                canvas.fillScreen(0);
            } else {
                canvas.fillScreen(16711680);
            }
        } else {
            // The backdrop style comes from stageLoader.sceneKind 1 to 6. Any other kind draws no
            // backdrop here, so the canvas keeps whatever it held before.
            switch (stageLoader.sceneKind) {
                case 1:
                case 2: {
                    // Modes 1 and 2 share one path. They differ only in the strip fill color and
                    // in how image 0 of bank 1 is placed.
                    if (stageLoader.sceneKind == 1) {
                        stageLoader.engine.canvas.fillRect(5890043, 0, 0, 240, 20);
                    } else {
                        stageLoader.engine.canvas.fillRect(5622225, 0, 0, 240, 20);
                    }
                    if (stageLoader.sceneKind == 1) {
                        stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][0], 0, 0, 0, 0, 0);
                    } else {
                        stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][0], 120, 0, 0, 0, 0);
                        stageLoader.engine.canvas.drawImageRegion(stageLoader.engine.imageBanks[1][0], 0, 0, 0, 2, 0, 0);
                    }
                    // The parallax strip scrolls at half the camera speed and wraps every 320
                    // pixels, and a second copy 320 pixels further right fills the gap. For
                    // cameraX = 700, 350 % 320 = 30, so the copies land at -30 and 290.
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][1], 0, 240, 36,
                            -(stageLoader.engine.cameraX / 2 % 320),
                            0);
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][1], 0, 240, 36, 320 - (stageLoader.engine.cameraX / 2 % 320), 0);
                    break;
                }
                case 3: {
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][0], 0, 0, 0, 0, 0);
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][0], 0, 0, 0, 0, 0);
                    // Same wrapped half-speed strip as above, but passed 208 instead of 240 as its
                    // second argument.
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][1], 0, 208, 36,
                            -(stageLoader.engine.cameraX / 2 % 320), 0);
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][1], 0, 208, 36,
                            320 - (stageLoader.engine.cameraX / 2 % 320), 0);
                    break;
                }
                case 4: {
                    stageLoader.engine.canvas.fillScreen(14343403);
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][0], 0, 0, 0, 0, 0);
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][1], 0, 208, 36,
                            -(stageLoader.engine.cameraX / 2 % 320), 0);
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][1], 0, 208, 36,
                            320 - (stageLoader.engine.cameraX / 2 % 320), 0);
                    break;
                }
                case 5: {
                    stageLoader.engine.canvas.fillScreen(16777215);
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][0], 0, 16, 0, 0, 0);
                    break;
                }
                case 6: {
                    stageLoader.engine.canvas.fillScreen(2169647);
                    stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][0], 120, 0, 0, 0, 0);
                    stageLoader.engine.canvas.drawImageRegion(stageLoader.engine.imageBanks[1][0], 0, 0, 0, 2, 0, 0);
                    break;
                }
            }

            // With skillCastScreen, a fill of color 0 covers the backdrop just drawn. The cutscene
            // branch never reaches this line.
            if (skillCastScreen) {
                canvas.fillScreen(0);
            }
        }

        // 绘制上层表单
        // Each topEntries row is {sprite index, x, bottom y, flip code}, and a negative sprite
        // index skips the row. The row is copied into stageLoader's own fields, which keep the last
        // row's values after the loop.
        if (stageLoader.backScenery != null) {
            for (int i = 0; i < stageLoader.backScenery.length; i++) {
                stageLoader.tileIndex = stageLoader.backScenery[i][0];
                stageLoader.tileX = stageLoader.backScenery[i][1];
                stageLoader.tileY = stageLoader.backScenery[i][2];
                stageLoader.tileFlip = stageLoader.backScenery[i][3];
                // Culling treats posY as the bottom edge and draws only what overlaps the view.
                // With the camera at (0, 0), a 32x48 frame at x = -40 fails because -8 is not
                // above 0, and at y = 250 it passes because 250 - 48 = 202 < 240.
                if (stageLoader.tileIndex >= 0 && stageLoader.tileX < stageLoader.engine.cameraX + 320 && stageLoader.tileX + stageLoader.engine.frameWidths[stageLoader.tileIndex] > stageLoader.engine.cameraX && stageLoader.tileY > stageLoader.engine.cameraY && stageLoader.tileY - stageLoader.engine.frameHeights[stageLoader.tileIndex] < stageLoader.engine.cameraY + 240) {
                    if (stageLoader.tileFlip != 0) {
                        // The image top is posY minus the frame height. A nonzero flip code is
                        // mapped through flipTransforms to the transform.
                        stageLoader.engine.canvas.drawImageRegion(stageLoader.engine.imageBanks[1][stageLoader.tileIndex], stageLoader.tileX, stageLoader.tileY - stageLoader.engine.frameHeights[stageLoader.tileIndex], 0, stageLoader.engine.flipTransforms[stageLoader.tileFlip], -stageLoader.engine.cameraX, -stageLoader.engine.cameraY);
                    } else {
                        stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][stageLoader.tileIndex], stageLoader.tileX, stageLoader.tileY - stageLoader.engine.frameHeights[stageLoader.tileIndex], 0, -stageLoader.engine.cameraX, -stageLoader.engine.cameraY);
                    }
                }
            }
        }
        if (stageLoader.midScenery != null) {
            for (int i2 = 0; i2 < stageLoader.midScenery.length; i2++) {
                stageLoader.tileIndex = stageLoader.midScenery[i2][0];
                stageLoader.tileFlip = stageLoader.midScenery[i2][3];
                stageLoader.blockShiftX = 0;
                // In mode 2 only, sprite 1 drawn unflipped is pulled 3 pixels left through shiftY,
                // which is subtracted from x. shiftY is reset for every row, so the nudge never
                // carries over to the next entry.
                if (stageLoader.sceneKind == 2) {
                    if (stageLoader.tileIndex == 1 && stageLoader.tileFlip == 0) {
                        stageLoader.blockShiftX = 3;
                    }
                    stageLoader.tileX = stageLoader.midScenery[i2][1] - stageLoader.blockShiftX;
                } else {
                    stageLoader.blockShiftX = 0;
                    stageLoader.tileX = stageLoader.midScenery[i2][1] - stageLoader.blockShiftX;
                }
                stageLoader.tileY = stageLoader.midScenery[i2][2];
                // 只绘制落在屏幕范围内的部分
                if (stageLoader.tileIndex >= 0 && stageLoader.tileX < stageLoader.engine.cameraX + 320 && stageLoader.tileX + stageLoader.engine.frameWidths[stageLoader.tileIndex] > stageLoader.engine.cameraX && stageLoader.tileY > stageLoader.engine.cameraY && stageLoader.tileY - stageLoader.engine.frameHeights[stageLoader.tileIndex] < stageLoader.engine.cameraY + 240) {
                    if (stageLoader.tileFlip != 0) {
                        stageLoader.engine.canvas.drawImageRegion(
                                stageLoader.engine.imageBanks[1][stageLoader.tileIndex],
                                stageLoader.tileX,
                                stageLoader.tileY - stageLoader.engine.frameHeights[stageLoader.tileIndex], 0,
                                stageLoader.engine.flipTransforms[stageLoader.tileFlip],
                                -stageLoader.engine.cameraX,
                                -stageLoader.engine.cameraY);
                    } else {
                        stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[1][stageLoader.tileIndex], stageLoader.tileX, stageLoader.tileY - stageLoader.engine.frameHeights[stageLoader.tileIndex], 0, -stageLoader.engine.cameraX, -stageLoader.engine.cameraY);
                    }
                }
            }
        }

        // 绘制地图
        // The column range runs one tile past each side of the view, so partly visible edge tiles
        // still appear.
        if (null != stageLoader.engine.tileMap) {
            for (int j = stageLoader.engine.cameraX / stageLoader.engine.tileSize - 1; j < (stageLoader.engine.cameraX + 320) / stageLoader.engine.tileSize + 1; j++) { // 地图宽度
                // Rows go from the bottom of the view upward, so each later, higher row paints
                // over the rows below it.
                for (int k = (stageLoader.engine.cameraY + 240) / stageLoader.engine.tileSize; k >= stageLoader.engine.cameraY / stageLoader.engine.tileSize; k--) { // 地图高度
                    // These checks drop the margin cells that fall outside the map, for example
                    // column -1 when cameraX < 16.
                    if (j >= 0 && j < stageLoader.engine.mapWidth && k >= 0 && k < stageLoader.engine.mapRows) { // 判断是否是在地图范围内
                        stageLoader.cellTileId = stageLoader.engine.tileMap[j][k];
                        if (stageLoader.cellTileId != -1) {
                            stageLoader.tileShiftX = 0;
                            // A tile is lifted by how far its table value exceeds 16. A value of
                            // 32 draws it 16 pixels above its cell, and a value of 16 leaves it in
                            // place.
                            stageLoader.tileLiftY = stageLoader.tileImageHeights[stageLoader.cellTileId] - 16;
                            // tileXOffset pulls chosen tiles left. In mode 1, codes 10, 12, 14 and
                            // 18 move 1 pixel inside tileRange and code 25 moves 3 pixels outside
                            // it. Modes 3 and 4 move every in-range code 3 pixels, mode 2 moves
                            // codes 10 and 12 by 3, and other modes move in-range codes by 1.
                            if (stageLoader.sceneKind == 1) {
                                if (stageLoader.cellTileId >= stageLoader.tileShiftRanges[stageLoader.sceneKind][0] && stageLoader.cellTileId <= stageLoader.tileShiftRanges[stageLoader.sceneKind][1]) {
                                    if (stageLoader.cellTileId == 10 || stageLoader.cellTileId == 12 || stageLoader.cellTileId == 14 || stageLoader.cellTileId == 18) {
                                        stageLoader.tileShiftX = 1;
                                    }
                                } else if (stageLoader.cellTileId == 25) {
                                    stageLoader.tileShiftX = 3;
                                }
                            } else if (stageLoader.sceneKind == 3 || stageLoader.sceneKind == 4) {
                                if (stageLoader.cellTileId >= stageLoader.tileShiftRanges[stageLoader.sceneKind][0] && stageLoader.cellTileId <= stageLoader.tileShiftRanges[stageLoader.sceneKind][1]) {
                                    stageLoader.tileShiftX = 3;
                                }
                            } else if (stageLoader.sceneKind == 2) {
                                if (stageLoader.cellTileId == 10 || stageLoader.cellTileId == 12) {
                                    stageLoader.tileShiftX = 3;
                                }
                            } else if (stageLoader.cellTileId >= stageLoader.tileShiftRanges[stageLoader.sceneKind][0] && stageLoader.cellTileId <= stageLoader.tileShiftRanges[stageLoader.sceneKind][1]) {
                                stageLoader.tileShiftX = 1;
                            }
                            stageLoader.engine.canvas.drawImageAt(stageLoader.engine.imageBanks[0][stageLoader.cellTileId], (j * stageLoader.engine.tileSize) - stageLoader.tileShiftX, (k * stageLoader.engine.tileSize) - stageLoader.tileLiftY, 0, -stageLoader.engine.cameraX, -stageLoader.engine.cameraY);
                        }
                    }
                }
            }
        }
        // 绘制地图上物件item
        if (null != stageLoader.engine.actors) {
            for (int i3 = 0; i3 < stageLoader.engine.actors.length; i3++) {
                Sprite mapItem = stageLoader.engine.actors[i3];
                // Items are drawn only when they have an image, a non-negative spriteId and active
                // equal to 1.
                if (mapItem.frameId != -1 && mapItem.mode >= 0) {
                    if (mapItem.active == 1) {
                        if (mapItem.type != 11) { // 如果物件种类不等于11
                            // A spriteId of 999 marks a composite item. Each groupFrames entry is
                            // drawn from bank 2 at the item position plus its offsets, with a
                            // fixed 48-pixel shift downward.
                            if (mapItem.mode == 999) {
                                for (int i2 = 0; i2 < mapItem.world.groupFrames[mapItem.counter].length; i2++) {
                                    mapItem.world.canvas.drawImageAt(mapItem.world.imageBanks[2][mapItem.world.groupFrames[mapItem.counter][i2][0]], mapItem.posX + mapItem.world.groupFrames[mapItem.counter][i2][1], mapItem.posY + 48 + mapItem.world.groupFrames[mapItem.counter][i2][2], 0, -mapItem.world.cameraX, -mapItem.world.cameraY);
                                }
                            } else {
                                // A single-image item. Facing 0 draws it plainly, and any other
                                // facing goes through flipTransforms as a transform.
                                if (mapItem.facing == 0) {
                                    mapItem.world.canvas.drawImageAt(mapItem.world.imageBanks[2][mapItem.frameId], mapItem.posX, mapItem.posY, 0, -mapItem.world.cameraX, -mapItem.world.cameraY);
                                } else {
                                    mapItem.world.canvas.drawImageRegion(mapItem.world.imageBanks[2][mapItem.frameId], mapItem.posX, mapItem.posY, 0, mapItem.world.flipTransforms[mapItem.facing], -mapItem.world.cameraX, -mapItem.world.cameraY);
                                }
                            }
                        } else {
                            // Type 11 items are rows of count copies 16 pixels apart (i2 << 4),
                            // stepping right for facing 0, left for 3, down for 4 and up for 5.
                            // Other facings draw nothing. Count 3 at x 100 with facing 3 draws at
                            // 100, 84 and 68.
                            if (mapItem.mode != 999 || mapItem.segmentCount > 0) {
                                for (int i2 = 0; i2 < mapItem.segmentCount; i2++) {
                                    if (mapItem.facing == 0) {
                                        mapItem.world.canvas.drawImageAt(mapItem.world.imageBanks[2][mapItem.frameId], mapItem.posX + (i2 << 4), mapItem.posY, 0, -mapItem.world.cameraX, -mapItem.world.cameraY);
                                    } else if (mapItem.facing == 3) {
                                        mapItem.world.canvas.drawImageAt(mapItem.world.imageBanks[2][mapItem.frameId], mapItem.posX - (i2 << 4), mapItem.posY, 0, -mapItem.world.cameraX, -mapItem.world.cameraY);
                                    } else if (mapItem.facing == 4) {
                                        mapItem.world.canvas.drawImageAt(mapItem.world.imageBanks[2][mapItem.frameId], mapItem.posX, mapItem.posY + (i2 << 4), 0, -mapItem.world.cameraX, -mapItem.world.cameraY);
                                    } else if (mapItem.facing == 5) {
                                        mapItem.world.canvas.drawImageAt(mapItem.world.imageBanks[2][mapItem.frameId], mapItem.posX, mapItem.posY - (i2 << 4), 0, -mapItem.world.cameraX, -mapItem.world.cameraY);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Play mode 1 skips both the locked-attack aura and the ending frame.
        if (townMode != 1) {
            // The aura plays frame flags[48] of sequence 2 at the fixed screen point (120, 148)
            // plus each part offset. Its translation is 0, so the camera does not move it.
            if (skillCastScreen && flags[48] <= animationSequences[2].length) {
                for (int part = 0; part < animationFrames[0][animationSequences[2][flags[48]]].length; part++) {
                    setFrameFromArray(auraFrames[0], animationFrames[0][animationSequences[2][flags[48]]][part][0]);
                    setDrawTransform(1, animationFrames[0][animationSequences[2][flags[48]]][part][3], 1);
                    canvas.drawImageClip(effectSheets[effectSheetGroups[1][clipSheet]], clipX, clipY,
                            clipW, clipH,
                            120 + animationFrames[0][animationSequences[2][flags[48]]][part][1],
                            148 + animationFrames[0][animationSequences[2][flags[48]]][part][2],
                            0, drawTransform, 0, 0);
                }
            }

            if (skillCastEffect) {
                drawFramePart(flags[39], 3, 1, 2, 123, 168, 0, 0, castFrameOffset);
            }
        }

        // 绘制敌人
        drawEnemySprites(0);

        if (null != enemyActors) {
            for (int index = 0; index <= enemyActors.length - 1; index++) {
                // Enemy auras run only in bonusMode 2, so mode is always 2 here, and yOffsets[2]
                // equals the quarter height that the y formula subtracts. The two cancel, leaving
                // posY + 45 for id 24 and posY + 10 otherwise, plus the part offset.
                if (bonusMode == 2) {
                    int mode = bonusMode;
                    int[] yOffsets = {0, 0, spriteHeights[enemyActors[index].type + 2] / 4};
                    // Ids 27 and 16, inactive enemies and a negative enemyAuraStep get no aura.
                    if (bossStage && enemyActors[index].type != 27 && enemyActors[index].type != 16 && enemyActors[index].active == 1 && enemyAuraStep >= 0) {
                        for (int part = 0; part < animationFrames[3][animationSequences[mode + 6][enemyAuraStep]].length; part++) {
                            setFrameFromArray(auraFrames[3], animationFrames[3][animationSequences[mode + 6][enemyAuraStep]][part][0]);
                            setDrawTransform(1, animationFrames[3][animationSequences[mode + 6][enemyAuraStep]][part][3], 1);
                            if (enemyActors[index].type == 24) {
                                canvas.drawImageClip(effectSheets[effectSheetGroups[5][clipSheet]], clipX, clipY, clipW, clipH, enemyActors[index].posX + 15 + animationFrames[3][animationSequences[mode + 6][enemyAuraStep]][part][1], (enemyActors[index].posY - (spriteHeights[enemyActors[index].type + 2] / 4)) + yOffsets[mode] + 45 + animationFrames[3][animationSequences[mode + 6][enemyAuraStep]][part][2], 0, drawTransform, -cameraX, -cameraY);
                            } else {
                                canvas.drawImageClip(effectSheets[effectSheetGroups[5][clipSheet]], clipX, clipY, clipW, clipH, (enemyActors[index].posX - 10) + animationFrames[3][animationSequences[mode + 6][enemyAuraStep]][part][1], (enemyActors[index].posY - (spriteHeights[enemyActors[index].type + 2] / 4)) + yOffsets[mode] + 10 + animationFrames[3][animationSequences[mode + 6][enemyAuraStep]][part][2], 0, drawTransform, -cameraX, -cameraY);
                            }
                        }
                        // enemyAuraStep is shared by all enemies. It advances once per qualifying
                        // enemy each frame and wraps to 0 at the end of sequence 8, so with three
                        // auras it moves three steps per frame and each enemy shows a different
                        // step.
                        enemyAuraStep++;
                        if (enemyAuraStep > animationSequences[mode + 6].length - 1) {
                            enemyAuraStep = 0;
                        }
                    }
                }
            }
        }
        if (null != enemyActors) {
            for (int index = 0; index <= enemyActors.length - 1; index++) {
                if (enemyActors[index].type != -1) { // 敌人是否存在
                    if (enemyActors[index].active == 1) {
                        if (enemyActors[index].frameId != -1) {
                            // In state 13 with bossStage, a bar is drawn at screen point (66, 53)
                            // for every visible enemy, all at the same spot. Widths scale to 110
                            // pixels against bossMaxHealth / 3: bossMaxHealth 300 and bossBar3 50 give 50
                            // * 110 / 100 = 55. The fills are layered bossBar3, then bossBar2, then
                            // bossBar1 on top, and the frame image comes last.
                            if (bossStage && gameState == 13) {
                                // A dead enemy or a bossBar3 of 0 gets a zero-width fill and only
                                // the frame image.
                                if (enemyActors[index].health <= 0 || bossBar3 == 0) {
                                    canvas.fillRect(1178113, 66, 53, 0, 7);
                                    canvas.drawImageAt(bonusFrames[35], 55, 50, 0, 0, 0);
                                } else {
                                    // 怪物血条
                                    canvas.fillRect(14817552, 66, 53, (bossBar3 * 110) / (bossMaxHealth / 3), 7);
                                    canvas.fillRect(16773120, 66, 53, (bossBar2 * 110) / (bossMaxHealth / 3), 7);
                                    canvas.fillRect(1178113, 66, 53, (bossBar1 * 110) / (bossMaxHealth / 3), 7);
                                    canvas.drawImageAt(bonusFrames[35], 55, 50, 0, 0, 0);
                                }
                            }

                            // offsetX is cleared for each enemy before being added to the x
                            // translation of every part it draws.
                            offsetX = 0;
                            offsetY2 = 0;

                            BattleActor enemyActor = enemyActors[index];
                            // The sheetIndex (id + 2) selects the enemy's row in bodyClips,
                            // frameData, bodySheets, spriteWidths and spriteHeights.
                            enemyActor.sheetIndex = enemyActor.type + 2;

                            // 敌人绘制（左右）
                            if (enemyActor.facing == 1) { // 向右
                                // Each pose part is {clip, dx, dy, flip}. A part is skipped unless
                                // its clip index is below frameData[sheetIndex].length.
                                for (int part = 0; part < enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId].length; part++) {
                                    enemyActor.engine.setDrawTransform(enemyActor.facing, enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][3], 1);
                                    enemyActor.engine.clipIndex = enemyActor.engine.bodyClips[enemyActor.type + 2][enemyActor.frameId][part][0];
                                    enemyActor.engine.effectCount = enemyActor.engine.frameData[enemyActor.sheetIndex].length;
                                    if (enemyActor.engine.clipIndex < enemyActor.engine.effectCount) {
                                        // Clip swaps depend on level + 1. At 70, layer 6 turns
                                        // clip 25 into 26 and layers up to 5 turn 45 into 47.
                                        // Outside 14..16, layer 6 turns 25 into 26 and layers up
                                        // to 5 turn 45 into 46. Levels 14..16 keep the original
                                        // clips.
                                        if (enemyActor.engine.level + 1 == 70) {
                                            if (enemyActor.sheetIndex == 6) {
                                                if (enemyActor.engine.clipIndex == 25) {
                                                    enemyActor.engine.clipIndex = 26;
                                                }
                                            } else if (enemyActor.sheetIndex <= 5) {
                                                if (enemyActor.engine.clipIndex == 45) {
                                                    enemyActor.engine.clipIndex = 47;
                                                }
                                            }
                                        } else if (enemyActor.engine.level + 1 < 14 || enemyActor.engine.level + 1 > 16) {
                                            if (enemyActor.sheetIndex == 6) {
                                                if (enemyActor.engine.clipIndex == 25) {
                                                    enemyActor.engine.clipIndex = 26;
                                                }
                                            } else if (enemyActor.sheetIndex <= 5 && enemyActor.engine.clipIndex == 45) {
                                                enemyActor.engine.clipIndex = 46;
                                            }
                                        }
                                        // setFrameFromFrameData fills clipX..clipH for the chosen clip,
                                        // and the drawRegion below must come before any other
                                        // setter runs.
                                        enemyActor.engine.setFrameFromFrameData(enemyActor.sheetIndex, enemyActor.engine.clipIndex);
                                        // clipSheet 0 draws the enemy's own icon image. Otherwise
                                        // kindSheetIds[id][clipSheet - 1] picks an effect image,
                                        // and layer 21 is skipped when that entry is 10.
                                        if (enemyActor.engine.clipSheet == 0) {
                                            enemyActor.engine.canvas.drawImageClip(enemyActor.engine.bodySheets[enemyActor.sheetIndex], enemyActor.engine.clipX, enemyActor.engine.clipY, enemyActor.engine.clipW, enemyActor.engine.clipH, enemyActor.posX + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][1], enemyActor.posY + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][2], 0, enemyActor.engine.drawTransform, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                        } else if (enemyActor.sheetIndex != 21 || enemyActor.engine.kindSheetIds[enemyActor.type][enemyActor.engine.clipSheet - 1] != 10) {
                                            enemyActor.engine.canvas.drawImageClip(enemyActor.engine.effectSheets[enemyActor.engine.kindSheetIds[enemyActor.type][enemyActor.engine.clipSheet - 1]], enemyActor.engine.clipX, enemyActor.engine.clipY, enemyActor.engine.clipW, enemyActor.engine.clipH, enemyActor.posX + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][1], enemyActor.posY + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][2], 0, enemyActor.engine.drawTransform, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                        }
                                    }
                                }
                            } else { // 向左
                                // Left-facing parts are mirrored across the width
                                // spriteWidths[layer] with x = posX + width - (clipW + dx). A
                                // width of 40, clipW 10 and dx 5 put the part at posX + 25, where
                                // facing right it would be at posX + 5. When clipRotated is
                                // nonzero, clipH replaces clipW in that sum.
                                for (int part = 0; part < enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId].length; part++) {
                                    enemyActor.engine.setDrawTransform(enemyActor.facing, enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][3], 1);
                                    enemyActor.engine.clipIndex = enemyActor.engine.bodyClips[enemyActor.type + 2][enemyActor.frameId][part][0];
                                    enemyActor.engine.effectCount = enemyActor.engine.frameData[enemyActor.sheetIndex].length;
                                    if (enemyActor.engine.clipIndex < enemyActor.engine.effectCount) {
                                        if (enemyActor.engine.level + 1 == 70) {
                                            if (enemyActor.sheetIndex == 6) {
                                                if (enemyActor.engine.clipIndex == 25) {
                                                    enemyActor.engine.clipIndex = 26;
                                                }
                                            } else if (enemyActor.sheetIndex <= 5) {
                                                if (enemyActor.engine.clipIndex == 45) {
                                                    enemyActor.engine.clipIndex = 47;
                                                }
                                            }
                                        } else if (enemyActor.engine.level + 1 < 14 || enemyActor.engine.level + 1 > 16) {
                                            if (enemyActor.sheetIndex == 6) {
                                                if (enemyActor.engine.clipIndex == 25) {
                                                    enemyActor.engine.clipIndex = 26;
                                                }
                                            } else if (enemyActor.sheetIndex <= 5 && enemyActor.engine.clipIndex == 45) {
                                                enemyActor.engine.clipIndex = 46;
                                            }
                                        }
                                        enemyActor.engine.setFrameFromFrameData(enemyActor.sheetIndex, enemyActor.engine.clipIndex);
                                        if (enemyActor.engine.clipSheet == 0) {
                                            if (enemyActor.engine.clipRotated == 0) {
                                                enemyActor.engine.canvas.drawImageClip(enemyActor.engine.bodySheets[enemyActor.sheetIndex], enemyActor.engine.clipX, enemyActor.engine.clipY, enemyActor.engine.clipW, enemyActor.engine.clipH, (enemyActor.posX + enemyActor.engine.spriteWidths[enemyActor.sheetIndex]) - (enemyActor.engine.clipW + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][1]), enemyActor.posY + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][2], 0, enemyActor.engine.drawTransform, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                            } else {
                                                enemyActor.engine.canvas.drawImageClip(enemyActor.engine.bodySheets[enemyActor.sheetIndex], enemyActor.engine.clipX, enemyActor.engine.clipY, enemyActor.engine.clipW, enemyActor.engine.clipH, (enemyActor.posX + enemyActor.engine.spriteWidths[enemyActor.sheetIndex]) - (enemyActor.engine.clipH + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][1]), enemyActor.posY + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][2], 0, enemyActor.engine.drawTransform, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                            }
                                        } else {
                                            // When a recolored left-facing part fails to draw,
                                            // this prints the enemy id, the table entry, the layer
                                            // and the clip, and the loop goes on with the next
                                            // part.
                                            try {
                                                if (enemyActor.sheetIndex == 21) {
                                                    if (enemyActor.engine.kindSheetIds[enemyActor.type][enemyActor.engine.clipSheet - 1] != 10) {
                                                        if (enemyActor.engine.clipRotated == 0) {
                                                            enemyActor.engine.canvas.drawImageClip(enemyActor.engine.effectSheets[enemyActor.engine.kindSheetIds[enemyActor.type][enemyActor.engine.clipSheet - 1]], enemyActor.engine.clipX, enemyActor.engine.clipY, enemyActor.engine.clipW, enemyActor.engine.clipH, (enemyActor.posX + enemyActor.engine.spriteWidths[enemyActor.sheetIndex]) - (enemyActor.engine.clipW + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][1]), enemyActor.posY + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][2], 0, enemyActor.engine.drawTransform, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                                        } else {
                                                            enemyActor.engine.canvas.drawImageClip(enemyActor.engine.effectSheets[enemyActor.engine.kindSheetIds[enemyActor.type][enemyActor.engine.clipSheet - 1]], enemyActor.engine.clipX, enemyActor.engine.clipY, enemyActor.engine.clipW, enemyActor.engine.clipH, (enemyActor.posX + enemyActor.engine.spriteWidths[enemyActor.sheetIndex]) - (enemyActor.engine.clipH + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][1]), enemyActor.posY + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][2], 0, enemyActor.engine.drawTransform, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                                        }
                                                    }
                                                } else if (enemyActor.engine.clipRotated == 0) {
                                                    enemyActor.engine.canvas.drawImageClip(enemyActor.engine.effectSheets[enemyActor.engine.kindSheetIds[enemyActor.type][enemyActor.engine.clipSheet - 1]], enemyActor.engine.clipX, enemyActor.engine.clipY, enemyActor.engine.clipW, enemyActor.engine.clipH, (enemyActor.posX + enemyActor.engine.spriteWidths[enemyActor.sheetIndex]) - (enemyActor.engine.clipW + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][1]), enemyActor.posY + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][2], 0, enemyActor.engine.drawTransform, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                                } else {
                                                    enemyActor.engine.canvas.drawImageClip(enemyActor.engine.effectSheets[enemyActor.engine.kindSheetIds[enemyActor.type][enemyActor.engine.clipSheet - 1]], enemyActor.engine.clipX, enemyActor.engine.clipY, enemyActor.engine.clipW, enemyActor.engine.clipH, (enemyActor.posX + enemyActor.engine.spriteWidths[enemyActor.sheetIndex]) - (enemyActor.engine.clipH + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][1]), enemyActor.posY + enemyActor.engine.bodyClips[enemyActor.sheetIndex][enemyActor.frameId][part][2], 0, enemyActor.engine.drawTransform, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                                }
                                            } catch (Exception e) {
                                                System.out.println("敌人特效绘制报错l.txEnemy[" + enemyActor.type + "][" + (enemyActor.engine.clipSheet - 1) + "]:" + enemyActor.engine.kindSheetIds[enemyActor.type][enemyActor.engine.clipSheet - 1] + "eName:" + enemyActor.sheetIndex + "heroImageName:" + enemyActor.engine.clipIndex);
                                            }
                                        }
                                    }
                                }
                            }
                            // When eliteLevel is above 0, miscImages[21] is drawn at posX +
                            // width / 2, 5 pixels above the enemy height. Id 7 takes its height
                            // from spriteHeights[layer + 2] instead of spriteHeights[layer].
                            if (enemyActor.eliteLevel > 0) {
                                if (enemyActor.type != 7) {
                                    enemyActor.engine.canvas.drawImageAt(enemyActor.engine.miscImages[21], (enemyActor.posX + (enemyActor.engine.spriteWidths[enemyActor.sheetIndex] / 2)), (enemyActor.posY - enemyActor.engine.spriteHeights[enemyActor.sheetIndex]) - 5, 33, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                } else {
                                    enemyActor.engine.canvas.drawImageAt(enemyActor.engine.miscImages[21], (enemyActor.posX + (enemyActor.engine.spriteWidths[enemyActor.sheetIndex] / 2)), (enemyActor.posY - enemyActor.engine.spriteHeights[enemyActor.sheetIndex + 2]) - 5, 33, (-enemyActor.engine.cameraX) + enemyActor.engine.offsetX, -enemyActor.engine.cameraY);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Call order is stacking order, so moving a call later makes its layer cover everything
        // drawn before it.
        drawActors();
        if (townMode != 1) {
            drawEffectsOfType(5);
        }
        drawLevelUpEffect();
        drawPlayer();
        drawExpPopups();
        drawEnemySprites(1);
        stageLoader.drawDecorations();
        drawSprites();
        drawEffectsOfType(7);

        // Mob effects are drawn for every enemy slot, and auras only when bonusMode is above 0.
        if (null != enemyActors) {
            for (int index = 0; index <= enemyActors.length - 1; index++) {
                drawMobEffects(index);
                if (bonusMode > 0) {
                    drawAuras(index);
                }
            }
        }

        // Entities stay hidden while skillCastScreen is set.
        if (!skillCastScreen) {
            drawEntities();
        }
        drawBullets();

        // Idle mark: on levels 2 to 40 outside bossStage, flags[9] counts consecutive frames with
        // the player in state 0 or 14, and any other state resets it. From the sixth frame on it
        // holds at 6 and bossImages[21 + flags[20] / 2] is drawn, so flags[20] = 3 gives image 22.
        if (level >= 2 && level < 41 && !bossStage) {
            if (player.action == 0 || player.action == 14) {
                flags[9]++;
                if (flags[9] >= 6) {
                    flags[9] = 6;
                    canvas.drawImageAt(bossImages[21 + (flags[20] / 2)], 264, 140, 0, 0, 0);
                }
            } else {
                flags[9] = 0;
            }
        }

        // HUD layers come after all world layers, so they sit on top. drawHud runs only in state
        // 13, and an exception there is printed while the rest of the frame is still drawn.
        hud.drawDamageNumbers();
        hud.drawPickupPrompt();
        if (gameState == 13) {
            try {
                drawHud();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Text lines and the fade at level alpha are painted over every game and HUD layer.
        canvas.drawPopupBox(actionLabels, textX, textY);
        canvas.drawDialog(alpha);

        // In state 3 with scriptController stage 0 and stateSlots[0] equal to 100, the whole frame is blanked
        // to color 0, and only the overlays below stay visible.
        if (gameState == 3 && scriptController.stage == 0 && scriptController.stateSlots[0] == 100) {
            canvas.fillScreen(0);
        }

        // 上下黑边逐帧展开或收起
        if (flags[51] == 1) {
            flags[22]++;
            if (flags[22] >= 4) {
                flags[22] = 4;
            }
        } else if (flags[22] > 0) {
            flags[22]--;
        }
        if (flags[22] > 0) {
            canvas.fillRect(0, 0, 0, 320, 4 * flags[22]);
            canvas.fillRect(0, 0, 240 - (flags[22] << 2), 320, 4 * flags[22]);
        }

        // The pause overlay is drawn after the letterbox, so it covers the bars.
        if (talkOpen) {
            canvas.drawTalkPanel(0);
        }

        // In a boss room whose current quest row has column 5 at 0 and column 7 other than -1, the
        // remaining time is drawn at (0, 100) as column 7 minus progressB. A limit of 60 with
        // progressB 45 shows 15.
        if (questActive && questManager.questTable[questManager.questIndex][5] == 0) {
            if (questManager.questTable[questManager.questIndex][7] != -1) {
                canvas.drawText(0, new StringBuffer().append("剩余时间：").append(questManager.questTable[questManager.questIndex][7] - questManager.questTicks).toString(), 0, 100, 0);
            }
        }

        // Eight vertical bars start 40 pixels apart, each flags[25] * 2 pixels wide and 240 tall.
        // At flags[25] = 20 each bar is 40 wide and together they cover the full 320 width.
        if ((blinkScreen || gameState == 3) && flags[50] == 1) {
            for (int bar = 0; bar < 8; bar++) {
                canvas.fillRect(0, bar * 40, 0, flags[25] << 1, 240);
            }
        }
        // Four rectangles close in from the edges, sized by fadeSteps[0..3] in 20-pixel steps:
        // right (starting at x = 320 - k * 20), top, left and bottom (starting at y = 240 - k *
        // 20). At fadeSteps[3] = 2 the bottom band covers y 200 to 240.
        if (fadeOut) {
            canvas.fillRect(0, 320 - (fadeSteps[0] * 20), 20, fadeSteps[0] * 30, 220);
            canvas.fillRect(0, 20, 0, 300, fadeSteps[1] * 20);
            canvas.fillRect(0, 0, 0, fadeSteps[2] * 20, 220);
            canvas.fillRect(0, 0, 240 - (fadeSteps[3] * 20), 320, fadeSteps[3] * 20);
        }

        updateHitBoxes();
    }


    /*
     * Central game engine that owns the game state, loaded resource tables, images, the player actor
     * and shared counters, and ties them to the canvas, HUD, script controller and image loader.
     * render draws one screen per gameState value by delegating to the canvas and HUD, or by drawing
     * the score-upload form itself. Input helpers clear keys and movement, castSkill starts a skill
     * and charges mana, and the item helpers restore hp or mp up to caps in maxValues.
     * loadTitleResources is meant to be called repeatedly: it performs one loading step per call,
     * counted in flags[0], and then switches to state 4. updateHitBoxes turns the player's position
     * and per-pose offset tables into absolute body, attack and hit rectangles.
     */
    /**
     * Draws exactly one screen for the current gameState. Most branches return right after
     * drawing; the rest break, and unknown states draw nothing.
     */
    public final void render(Graphics g) {
        switch (gameState) {
            case 1:
                canvas.drawSplash();
                return;
            case 2:
            case 17:
            case 20:
            case 22:
                canvas.fillScreen(0);
                hud.loadingUi.paint(g, 0, 0);
                return;
            case 3:
                drawFrame();
                // In state 3 the frame is drawn first, and the skip hint is overlaid only during
                // stage 0 of the script controller while its first state slot is 100.
                if (gameState == 3 && scriptController.stage == 0 && scriptController.stateSlots[0] == 100) {
                    canvas.drawScrollingIntro(0);
                    canvas.fillRect(0, 0, 212, 320, 28);
                    canvas.drawText(16777215, "0键跳过", 160, 216, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            case 4:
                canvas.drawTitleScreen();
                canvas.drawDialog(alpha);
                return;
            case 5:
            case 6:
            case 7:
            case 14:
            case 24:
            case 27:
            case 32:
            case 34:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                // If currentUi has not been built, these states draw nothing at all, not even
                // labels or fade.
                if (null != hud.currentUi) {
                    hud.currentUi.paint(g, 0, 0);
                    // Only this subset of states gets the action labels and fade on top of the
                    // cached UI; the others show the cached UI alone.
                    if (gameState == 38 || gameState == 27 || gameState == 14 || gameState == 34 || gameState == 42 || gameState == 41 || gameState == 24 || gameState == 45) {
                        canvas.drawPopupBox(actionLabels, 0, 2);
                        canvas.drawDialog(alpha);
                        if (gameState == 27 && hud.subMode == 0) {
                            // The cursor sits 11 pixels right and 9 pixels down from the HUD
                            // anchor (5 + 6 and 18 - 5 - 4).
                            canvas.drawImageRegion(cursorImage, hud.focusedX + 5 + 6, hud.focusedY + 18 - 5 - 4, 0, 0, 0, 0);
                        }
                        if ((gameState == 27 || gameState == 42) && scriptController.introFinished == 1) {
                            canvas.fillRect(0, 0, 10, 320, 25);
                            // Shows the hint that tutorialHint selects, but only after the
                            // controller reports finished equal to 1.
                            canvas.drawText(12357718, hud.commandHints[scriptController.tutorialHint], 160, 15, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (gameState == 41 && scriptController.spellTutorial == 1) {
                            canvas.fillRect(0, 0, 10, 320, 25);
                            // tutorialHint carries a base of 100 here, so a value of 103 shows
                            // tutorialBanners[3]; a value below 100 would give a negative index.
                            canvas.drawText(12357718, hud.tutorialBanners[scriptController.tutorialHint - 100], 160, 15, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // States 6 and 7 add a text page over the cached UI and return, so they skip
                    // the state checks below.
                    if (gameState == 6) {
                        canvas.drawList(hud.helpLines);
                        return;
                    }
                    if (gameState == 7) {
                        canvas.drawList(hud.creditLines);
                        return;
                    }
                }
                break;
            case 12:
                canvas.drawStageNumber();
                return;
            case 16:
                canvas.fillScreen(0);
                // When loading is not allowed, an overlay is prepared before the labels so the
                // menu appears in its unavailable form.
                if (!canLoad) {
                    canvas.drawScrollingIntro(1);
                }
                canvas.drawPopupBox(actionLabels, textX, textY);
                return;
            case 23:
                canvas.drawMusicPrompt();
                return;
            case 25:
                hud.drawMap();
                drawPlayer();
                canvas.drawPopupBox(actionLabels, 0, 2);
                canvas.drawDialog(alpha);
                return;
            case 26:
                hud.menuUi.paint(g, 0, 0);
                if (scriptController.spellTutorial == 1) {
                    canvas.fillRect(0, 0, 10, 320, 25);
                    // Same banner as in state 41, shown over the battle screen while spellTutorial
                    // is 1.
                    canvas.drawText(12357718, hud.tutorialBanners[scriptController.tutorialHint - 100], 160, 15, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            case 28:
            case 29:
            case 30:
            case 33:
                if (null != hud.currentUi) {
                    hud.currentUi.paint(g, 0, 0);
                    // The cursor is drawn only in state 30 while dialogLineIndex is 2, at the same offset
                    // from the anchor as in state 27.
                    if (gameState == 30 && dialogLineIndex == 2) {
                        canvas.drawImageRegion(cursorImage, hud.focusedX + 5 + 6, hud.focusedY + 18 - 5 - 4, 0, 0, 0, 0);
                    }
                    // State 33 only repaints the cached UI; states 28, 29 and 30 also get labels,
                    // fade and the coin panel.
                    if (gameState != 33) {
                        canvas.drawPopupBox(actionLabels, 0, 2);
                        canvas.drawDialog(alpha);
                    }
                    if (gameState != 33) {
                        canvas.drawImageAt(badgeImages[8], 75, 240, 33, 0, 0);
                        // The coin count is drawn beside panel image 8, using string concatenation
                        // to turn the number into text.
                        canvas.drawText(16446060, coins + "", 110, 222, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                }
                break;
            case 35:
                if (null != hud.dialogUi) {
                    hud.dialogUi.paint(g, 0, 0);
                }
                canvas.drawPopupBox(actionLabels, 0, 2);
                canvas.drawDialog(alpha);
                return;
            case 46:
                canvas.drawPromoScreen();
                return;
            case 47: {
                // The upload form is drawn straight onto the Graphics of a 320 by 240 screen. It
                // has a background fill, black bars of 20 pixels at the top and 30 at the bottom,
                // and content chosen by form.page.
                HighScoreRecord form = hud.highScoreRecord;
                int page = form.page;
                g.setColor(1196910);
                g.fillRect(0, 0, 320, 240);
                g.setColor(0);
                g.fillRect(0, 0, 320, 20);
                g.fillRect(0, 210, 320, 30);
                g.setColor(16777215);
                // Pages 1 and 2 show status text only and have no title.
                if (page != 1 && page != 2) {
                    g.drawString(form.titles[page], 160, 2, Graphics.TOP | Graphics.HCENTER);
                }
                // The left and right arrows around the title appear only on pages 0 and 3, the
                // pages the form can step between.
                if (page == 0 || page == 3) {
                    g.drawImage(form.game.bonusFrames[14], 80, 1, 0);
                    g.drawImage(form.game.bonusFrames[15], 220, 1, 0);
                }
                g.setColor(2141678);
                if (page == 0) {
                    g.drawString("\u4e0a\u4f20\u79ef\u5206\u4e3a\uff1a" + form.game.bestScore, 10, 30, 0);
                    HighScoreRecord.drawLines(g, form.introLines, 15);
                } else if (page != 2 && page != 1) {
                    if (page == 3) {
                        for (int i = 0; i < form.explanationLines.length; i++) {
                            g.drawString(form.explanationLines[i], 10, 30 + (i << 4), 0);
                        }
                    }
                } else {
                    HighScoreRecord.drawLines(g, form.statusLines, 12);
                }
                g.setColor(16770602);
                if (page == 0) {
                    // The left soft-key label is drawn only on page 0 at the bottom-left corner
                    // (anchor 36 is BOTTOM plus LEFT); the right label on the next line appears on
                    // every page.
                    g.drawString("\u514d\u8d39\u4e0a\u4f20", 0, 240, Graphics.BOTTOM | Graphics.LEFT);
                }
                g.drawString("\u8fd4\u56de\u6e38\u620f", 320, 240, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            case 110:
                drawWeaponInfo();
                return;
            // The debug screen is painted and then falls out of the switch.
            case 777:
                canvas.drawPauseScreen();
                break;
        }
    }

    /**
     * Handles the release of a movement key. Down or fire keys stop horizontal motion and up keys
     * stop a jump, but only when flags[41] is at least 6. keyDown is cleared for any of these
     * keys whatever flags[41] holds; other keys return with keyDown unchanged.
     */
    private void pageTalkText() {
        if (keyCode == Canvas.KEY_NUM8 || keyCode == -2 || keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
            if (flags[41] >= 6) {
                canvas.advanceText(0);
            }
        } else if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
            if (flags[41] >= 6) {
                canvas.rewindText(0);
            }
        } else {
            return;
        }
        keyDown = false;
    }

    /**
     * Diverts the level when the next stage is locked: at level 6 with unlockFlags[0] equal to 0,
     * level becomes 73, and at level 18 with unlockFlags[1] equal to 0, it becomes 76. Otherwise
     * level is left as it is.
     */
    public final void checkStageUnlock() {
        if (level + 1 == 7 && unlockFlags[0] == 0) {
            level = 73;
        } else if (level + 1 == 19 && unlockFlags[1] == 0) {
            level = 76;
        }
    }

    /**
     * Acts only on the fire keys: it clears the key and keyDown, and a positive flags[46] is set
     * back to 18 while zero or negative values are kept.
     */
    public final void resetPendingKey() {
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
            if (flags[46] > 0) {
                flags[46] = 18;
            }
            keyCode = 0;
            keyDown = false;
        }
    }

    /**
     * Starts the skill in slot idx when there is no cooldown and the slot is usable. A nonzero
     * noCost starts it without checking or spending mana. skipKeyCheck 0 also needs entry 2 of
     * the slot to differ from -1. Nothing happens while the player is in state 4, in state 22 or
     * above, or while isAirborne.
     */
    private void castSkill(int idx, int noCost, int skipKeyCheck) {
        int itemLv;
        if (skipKeyCheck == 0) {
            if (townMode == 0 && itemTable[idx][0] == 1 && itemTable[idx][2] != -1) {
                itemLv = itemTable[idx][1];
                calcWeaponStats(itemLv);
                // The bonus uses integer math, so with a cost of 50, bonusValues[18] of 2 and
                // bonusPercent of 10, the first argument is 50 * 2 * 10 / 100 = 10. nonZeroOrOne's
                // result is then added to the cost.
                skillStats[0] += nonZeroOrOne(skillStats[0] * bonusValues[18] * bonusPercent / 100, bonusValues[18]);
                // itemLv now holds the full mana cost including the bonus, and it is compared with
                // player.mp below.
                itemLv = skillStats[0];
                if (player.action != 4 && player.action < 22 && !isAirborne) {
                    if (noCost != 0) {
                        attackStep = 0;
                        // The player's state comes from the first entry of comboTable[2], offset
                        // by 14, because attackStep has just been reset to 0.
                        player.action = 14 + comboTable[2][attackStep];
                        flags[6] = 0;
                        attackType = itemTable[idx][1];
                        skillPending = true;
                        skillCastScreen = true;
                        skillCastEffect = true;

                        // attackType and the spelling and lock flags are set before advanceTypeAchievement
                        // runs, and flags 48 and 39 are cleared only after it returns.
                        advanceTypeAchievement(attackType);

                        flags[48] = 0;
                        flags[39] = 0;
                        return;
                    }

                    if (player.stunTimer >= itemLv) {
                        attackStep = 0;
                        player.action = 14 + comboTable[2][attackStep];
                        flags[6] = 0;
                        attackType = itemTable[idx][1];
                        skillPending = true;
                        skillCastScreen = true;
                        skillCastEffect = true;
                        // Mana is charged only on this path, after the check above shows player.mp
                        // covers the cost, so mp does not go negative here.
                        player.stunTimer -= skillStats[0];

                        advanceTypeAchievement(attackType);

                        flags[48] = 0;
                        flags[39] = 0;
                        return;

                    }
                    // Shown when mana is short; no state changes in that case.
                    hud.showMessage("剑气不足", 1);
                }
            }
        } else if (townMode == 0 && itemTable[idx][0] == 1) {
            itemLv = itemTable[idx][1];
            calcWeaponStats(itemLv);
            skillStats[0] += nonZeroOrOne(skillStats[0] * bonusValues[18] * bonusPercent / 100, bonusValues[18]);
            itemLv = skillStats[0];
            if (player.action != 4 && player.action < 22 && !isAirborne) {
                if (noCost != 0) {
                    attackStep = 0;
                    player.action = 14 + comboTable[2][attackStep];
                    flags[6] = 0;
                    attackType = itemTable[idx][1];
                    skillPending = true;
                    skillCastScreen = true;
                    skillCastEffect = true;
                    advanceTypeAchievement(attackType);
                    flags[48] = 0;
                    flags[39] = 0;
                    return;
                }
                if (player.stunTimer >= itemLv) {
                    attackStep = 0;
                    player.action = 14 + comboTable[2][attackStep];
                    flags[6] = 0;
                    attackType = itemTable[idx][1];
                    skillPending = true;
                    skillCastScreen = true;
                    skillCastEffect = true;
                    player.stunTimer -= skillStats[0];
                    advanceTypeAchievement(attackType);
                    flags[48] = 0;
                    flags[39] = 0;
                } else {
                    hud.showMessage("剑气不足", 1);
                }
            }
        }
    }

    /**
     * Applies only an upper limit of six digits; a negative balance is left unchanged.
     */
    public final void capGold() {
        if (coins > 999999) {
            coins = 999999;
        }
    }

    /**
     * Uses a healing item when findItemMatch(0) succeeds and currentItem points at a slot (-1 means
     * none). With skipUse 0 the item is consumed through consumeItem, then ids 0, 1 and 2 restore
     * 20, 50 or 70 percent of max hp. Any nonzero skipUse skips consumption and healing but still
     * bumps counter 5 and clamps hp.
     */
    public final void useHealthItem(int skipUse) {
        if (findItemMatch(0) && currentItem != -1) {
            if (skipUse == 0) {
                consumeItem(itemSlots[currentItem][1], 99, itemSlots, 1);
                if (itemSlots[currentItem][1] == 0) {
                    // Integer math truncates: with a max hp of 250, id 1 restores 250 * 5 / 10 =
                    // 125.
                    player.health += maxValues[1] * 2 / 10;
                } else if (itemSlots[currentItem][1] == 1) {
                    player.health += maxValues[1] * 5 / 10;
                } else if (itemSlots[currentItem][1] == 2) {
                    player.health += maxValues[1] * 7 / 10;
                }
            }
            incrementProgress(5);
            // The clamp runs after every path, so hp never ends above maxValues[1] after this
            // call.
            if (player.health > maxValues[1]) {
                player.health = maxValues[1];
            }
        }
    }

    /**
     * Mana version of useHealthItem: it matches type 3, ids 3, 4 and 5 restore 20, 50 or 70
     * percent of maxValues[2], it bumps counter 6 and it clamps mp to that cap.
     */
    public final void useMpItem(int flag) {
        if (findItemMatch(3) && currentItem != -1) {
            if (flag == 0) {
                consumeItem(itemSlots[currentItem][1], 99, itemSlots, 1);
                if (itemSlots[currentItem][1] == 3) {
                    player.stunTimer += maxValues[2] * 2 / 10;
                } else if (itemSlots[currentItem][1] == 4) {
                    player.stunTimer += maxValues[2] * 5 / 10;
                } else if (itemSlots[currentItem][1] == 5) {
                    player.stunTimer += maxValues[2] * 7 / 10;
                }
            }
            incrementProgress(6);
            if (player.stunTimer > maxValues[2]) {
                player.stunTimer = maxValues[2];
            }
        }
    }

    /**
     * Resetting flags[0] makes the next loadTitleResources(0) calls run the loading steps from the
     * first one. kind 0 selects state 22, the state most loading steps require.
     */
    public final void beginTitleLoad(int kind, int subKind) {
        flags[0] = 0;
        if (kind == 0) {
            gameState = 22;
        } else {
            gameState = 20;
        }
        introStage = subKind;
    }

    /**
     * With skipLoading 0, each call runs one loading step selected by flags[0] and then advances
     * it. Steps 1, 2, 3, 5, 6, 8 and 9 load data and the other steps only count. Starting from 0,
     * the tenth call runs step 9, reaches 10 and finishes in that same call. A nonzero skipLoading
     * skips all steps and finishes at once.
     */
    public final void loadTitleResources(int skipLoading) {
        canvas.loadPromo();
        if (skipLoading == 0) {
            if (flags[0] == 1) {
                stageLoader.loadTexts();
            } else if (flags[0] == 2) {
                if (gameState == 22) {
                    imageBanks[2] = new Image[20];
                    // Width and height arrays are sized to the bank, so entry i describes image i
                    // of bank 2.
                    ImageLoader.loadImageSet(0, 20, imageBanks[2], "/bianMap");
                    animWidths = new int[imageBanks[2].length];
                    animHeights = new int[imageBanks[2].length];
                    for (int i = 0; i < imageBanks[2].length; i++) {
                        animWidths[i] = imageBanks[2][i].getWidth();
                        animHeights[i] = imageBanks[2][i].getHeight();
                    }
                    // The click table and layer table are loaded together behind one null check,
                    // so entering the step again does not reload them.
                    if (decorClickData == null) {
                        decorClickData = new TableReader(getClass().getResourceAsStream("/sjclick.txt")).readShort2D(0);
                        decorLayers = new TableReader(getClass().getResourceAsStream("/sj.txt")).readShort3D();
                    }
                }
            } else if (flags[0] == 3) {
                if (gameState == 22) {
                    if (null == bulletFrames) {
                        bulletFrames = new Image[48];
                        ImageLoader.loadImageSet(0, 48, bulletFrames, "/wz");
                    }

                    // The six tables are guarded by actionFrames alone; attackMove and tattack are
                    // read but their results are not kept.
                    if (null == actionFrames) {
                        actionFrames = new TableReader(getClass().getResourceAsStream("/action.txt")).readShort3D();
                        actionEndFrames = new TableReader(getClass().getResourceAsStream("/actionEnd.txt")).readShort3D();
                        staggerFrames = new TableReader(getClass().getResourceAsStream("/ac.txt")).readShort2D(0);
                        new TableReader(getClass().getResourceAsStream("/attackMove.txt")).readShort2D(0);
                        new TableReader(getClass().getResourceAsStream("/tattack.txt")).readShort2D(0);
                        flyData = new TableReader(getClass().getResourceAsStream("/fei.txt")).readShort2D(0);
                    }
                }
            } else if (flags[0] == 5) {
                if (gameState == 22) {
                    // These tables are stored through stageLoader.engine, and the 38-entry arrays get
                    // only index 0 filled at this step.
                    if (null == stageLoader.engine.bodyClips) {
                        stageLoader.engine.bodyClips = new short[38][][][];
                    }
                    if (null == stageLoader.engine.weaponData) {
                        stageLoader.engine.weaponData = new TableReader(stageLoader.getClass().getResourceAsStream("/weapon.txt")).readShort2D(0);
                    }
                    if (null == stageLoader.engine.gemEffects) {
                        stageLoader.engine.gemEffects = new TableReader(stageLoader.getClass().getResourceAsStream("/gxprop.txt")).readShort2D(0);
                    }
                    if (null == stageLoader.engine.frameData) {
                        stageLoader.engine.frameData = new short[38][][];
                        stageLoader.engine.frameData[0] = new TableReader(stageLoader.getClass().getResourceAsStream("/rwclick0.txt")).readShort2D(0);
                    }
                    if (null == stageLoader.engine.attackBoxes) {
                        stageLoader.engine.attackBoxes = new short[38][][];
                        stageLoader.engine.attackBoxes[0] = new TableReader(stageLoader.getClass().getResourceAsStream("/attack0.txt")).readShort2D(0);
                    }
                    if (null == stageLoader.engine.bodyBoxes) {
                        stageLoader.engine.bodyBoxes = new short[38][][];
                        stageLoader.engine.bodyBoxes[0] = new TableReader(stageLoader.getClass().getResourceAsStream("/isattack0.txt")).readShort2D(0);
                    }
                    if (null == hud.smallMapData) {
                        hud.smallMapData = new TableReader(getClass().getResourceAsStream("/smallMap.txt")).readShort2D(0);
                    }
                }
                if (gameState == 22) {

                }
            } else if (flags[0] == 6) {
                if (gameState == 22) {
                    if (guangClips == null) {
                        guangClips = new TableReader(getClass().getResourceAsStream("/guang.txt")).readShort3D();
                        eguangClips = new TableReader(getClass().getResourceAsStream("/guang1.txt")).readShort3D();
                    }
                    if (weaponClips == null) {
                        weaponClips = new TableReader(getClass().getResourceAsStream("/wq.txt")).readShort2D(0);
                    }
                    if (weaponFrames == null) {
                        weaponFrames = new TableReader(getClass().getResourceAsStream("/rwtx.txt")).readShort2D(0);
                    }
                    if (enemyStats == null) {
                        enemyStats = new TableReader(getClass().getResourceAsStream("/enemyShu.txt")).readShort3D();
                        enemyAi = new TableReader(getClass().getResourceAsStream("/eAi.txt")).readShort3D();
                        bossAi = new TableReader(getClass().getResourceAsStream("/eAi2.txt")).readShort3D();
                        bossPhase1Ai = new TableReader(getClass().getResourceAsStream("/eAttack2Ai.txt")).readShort3D();
                    }
                    if (achievementTexts == null) {
                        achievementTexts = TableReader.readStringTable("/t/chengju.txt");
                    }
                }
            } else if (flags[0] == 7) {
                if (gameState == 22) {
                }
            } else if (flags[0] == 8) {
                // Number images need state 22, but the flower images load in any state the first
                // time this step runs.
                if (gameState == 22 && numberImages == null) {
                    numberImages = new Image[11];
                    ImageLoader.loadImageSet(0, 11, numberImages, "/number1");
                }
                if (null == bulletImages) {
                    bulletImages = new Image[3];
                    ImageLoader.loadImageSet(0, bulletImages.length, bulletImages, "/flower");
                }
            } else if (flags[0] == 9) {
                // The fish images and their two tables load together only once; outside state 22
                // the view is reset before loading.
                if (fmImages == null) {
                    if (gameState != 22) {
                        canvas.stopMusic();
                    }
                    if (fmImages == null) {
                        fmImages = new Image[21];
                        ImageLoader.loadImageSet(0, fmImages.length, fmImages, "/fm");
                        frameRects = new TableReader(getClass().getResourceAsStream("/fm.txt")).readShort3D();
                        fmParts = new TableReader(getClass().getResourceAsStream("/fmClick.txt")).readShort3D();
                    }
                }
            }
            flags[0]++;
        }

        // Finishing block: it runs once the step counter reaches 10 or a nonzero skipLoading was
        // given, and moves to the menu in state 4.
        if (flags[0] >= 10 || skipLoading != 0) {

            if (bullets == null) {
                bullets = new Bullet[15];
                for (int i = 0; i < bullets.length; i++) {
                    bullets[i] = new Bullet();
                }
            }
            // The falling petals of the title (updateTitlePetals, drawTitlePetals) use a pool of
            // their own.
            if (titlePetals == null) {
                titlePetals = new Bullet[15];
                for (int i = 0; i < titlePetals.length; i++) {
                    titlePetals[i] = new Bullet();
                }
            }
            // A nonzero skipLoading forces introStage to 2; otherwise introStage keeps the value
            // set by beginTitleLoad.
            petalSpawnTimer = 10;
            if (skipLoading != 0) {
                introStage = 2;
            }
            flags[32] = 0;
            flags[0] = 0;
            flags[31] = 0;
            // flags[1] records the start mode, 0 for loadedFlag 0 and 1 for any other value.
            if (loadedFlag == 0) {
                flags[1] = 0;
            } else {
                flags[1] = 1;
            }
            // A new best score made since the last visit offers its upload (state 47) first;
            // the upload page goes on to the title.
            gameState = hud.offersUpload() ? 47 : 4;
            actorWidth = 0;
            actorHeight = 0;
            menuLabels = null;
            // A new nine-entry label array is built on every finish and the menu cursor and offset
            // start at 0.
            menuLabels = new String[]{"start", "load", "qq", "qq", "qq", "music", "help", "about", "exit"};
        }
    }

    /**
     * Player collision with sprite slot, delegated to the sprite's own rectangle test.
     */
    private boolean collidesWith(int slot) {
        if (actors[slot].intersects(player)) {
            return true;
        }
        return false;
    }

    /**
     * Overlap test in which the player's horizontal edges are pulled in by one pixel. The vertical
     * test uses hitTopY rather than player.bottom as the player's lower edge, so updateBounds must
     * have run for the result to reflect current positions.
     */
    private boolean isInside(int slot, int flag) {
        if (player.left + 1 <= actors[slot].right && player.right - 1 >= actors[slot].left && hitTopY >= actors[slot].top && player.top < actors[slot].bottom) {
            return true;
        }
        return false;
    }

    // Updates the player's body box and, when box data is loaded, its attack and hit boxes,
    // mirroring them across the body width when the player faces the other way.
    public final void updateHitBoxes() {
        // Two-pixel insets each side make the body box spriteWidths[0] minus 4 wide; with posX 100
        // and a width of 20 it spans 102 to 118.
        hitInsetLeft = 2;
        hitInsetRight = 2;
        bodyWidth = spriteWidths[0];
        player.left = player.posX + hitInsetLeft;
        player.right = player.posX + bodyWidth - hitInsetRight;
        // posY is the player's foot line; state 6 uses a 32-pixel body and every other state uses
        // 46.
        if (player.action == 6) {
            player.top = player.posY - 32;
            bodyHeight = 32;
        } else {
            player.top = player.posY - 46;
            bodyHeight = 46;
        }
        player.bottom = player.posY;
        // Box tables are indexed by facing and poseIndex. Each entry holds left, bottom, right and
        // top offsets at positions 0 to 3, relative to posX and posY.
        if (attackBoxes != null) {
            int boxType;
            // moveState 0 uses the offsets as stored; any other value takes the branch that
            // reflects them.
            if (player.facing == 0) {
                if (attackBoxes[player.type][player.frameId].length >= 4) {
                    playerAttackLeft = player.posX + attackBoxes[player.type][player.frameId][0];
                    playerAttackRight = player.posX + attackBoxes[player.type][player.frameId][2];
                    playerAttackBottom = player.posY + attackBoxes[player.type][player.frameId][3];
                    playerAttackTop = player.posY + attackBoxes[player.type][player.frameId][1];
                    boxType = 4;
                } else {
                    boxType = 1;
                }

                playerAttackBoxState = boxType;
                if (bodyBoxes[player.type][player.frameId].length >= 4) {
                    playerBodyLeft = player.posX + bodyBoxes[player.type][player.frameId][0];
                    playerBodyRight = player.posX + bodyBoxes[player.type][player.frameId][2];
                    playerBodyBottom = player.posY + bodyBoxes[player.type][player.frameId][3];
                    playerBodyTop = player.posY + bodyBoxes[player.type][player.frameId][1];
                    boxType = 4;
                } else {
                    boxType = 1;
                }

                playerBodyBoxState = boxType;
            } else {
                if (attackBoxes[player.type][player.frameId].length >= 4) {
                    // The reflected box swaps and reverses the x offsets within the body width:
                    // with a width of 20 and stored offsets 4 to 12, the box runs from 8 to 16.
                    playerAttackLeft = player.posX + bodyWidth - attackBoxes[player.type][player.frameId][2];
                    playerAttackRight = player.posX + bodyWidth - attackBoxes[player.type][player.frameId][0];
                    playerAttackBottom = player.posY + attackBoxes[player.type][player.frameId][3];
                    playerAttackTop = player.posY + attackBoxes[player.type][player.frameId][1];
                    boxType = 4;
                } else {
                    boxType = 1;
                }

                playerAttackBoxState = boxType;
                if (bodyBoxes[player.type][player.frameId].length >= 4) {
                    playerBodyLeft = player.posX + bodyWidth - bodyBoxes[player.type][player.frameId][2];
                    playerBodyRight = player.posX + bodyWidth - bodyBoxes[player.type][player.frameId][0];
                    playerBodyBottom = player.posY + bodyBoxes[player.type][player.frameId][3];
                    playerBodyTop = player.posY + bodyBoxes[player.type][player.frameId][1];
                    boxType = 4;
                } else {
                    boxType = 1;
                }

                playerBodyBoxState = boxType;
            }

        }
    }

    /**
     * Derives the player's lower reference from baseY: a baseY of 200 gives a hitTopY of 155,
     * and hitBottomY simply copies baseY.
     */
    private void updateBounds() {
        hitTopY = baseY - 45;
        hitBottomY = baseY;
    }

    /*
     * Runs per-frame platform movement for the player actor on a tile grid shared with other actors. A
     * jump sets the airborne flag isAirborne, and the vertical speed is animStep minus five times
     * flags[2], which applyFallSpeed subtracts from player.y. resolveCollisions then pushes the player
     * out of tiles and actors, lands it, bumps its head or starts a fall. It judges each move against
     * the x, y and top it saved at the end of its previous run. Landing goes through landPlayer,
     * which clears the airborne state.
     */
	// RETURNS THE Y OF THE FIRST ROW FROM STARTY DOWN WHOSE TILE AT X IS IN THE CURRENT TILE GROUP, OR 0
	private int findSolidTileRow( int unusedArg, int x, int startY )
	{
		// Row 0 is always skipped, so 0 means no match; with tileSize 16, startY 40 begins at row
		// 2 and a match at row 5 returns 80.
		int result = 0;
		for ( int row = startY / tileSize; row <= mapRows; row++)
		{
			if ( row <= 0 || row >= mapRows )
				continue;
			for ( int k = 0; k < stageLoader.groupIdsB[stageLoader.sceneKind].length; k++)
			{
				if ( tileMap[x / tileSize][row] == stageLoader.groupIdsB[stageLoader.sceneKind][k] )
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
	private void landPlayer()
	{
		// Zeroing flags[2] restores the full animStep speed for the next jump.
		flags[2] = 0;
		isAirborne = false;
		jumpKeyReleased = false;
		doubleJumped = false;
		if ( keyCode == jumpKey )
		{
			keyDown = false;
		}
		if ( heldKey == jumpKey )
		{
			heldKeyActive = false;
			heldKey = 0;
		}
		// States 4, 5 and 15 upward keep their animation; any other becomes 8 or 13 by the jump
		// mode that just ended.
		if ( player.action != 5 && player.action != 4 && player.action < 15 )
		{
			if ( jumpMode == 0 )
			{
				player.action = 8;
			}
			else
			{
				player.action = 13;
			}
			player.advanceAnimation(0);
		}
		updateHitBoxes();
	}

	// CLAMPS THE PLAYER TO THE LEVEL AND PUSHES IT SIDEWAYS OUT OF SOLID TILES
	private void pushOutOfWalls()
	{
		// Reduces to !blinkScreen || questActive, so this only returns while blinkScreen is set
		// outside a boss room.
		boolean climbAllowed = !blinkScreen && !questActive || questActive;
		if ( !climbAllowed )
		{
			return;
		}
		if ( gameState != 13 || tileMap == null )
		{
			return;
		}
		if ( player.posX < 0 )
		{
			player.posX = 0;
		}
		else if ( player.posX + bodyWidth + 3 > levelWidth )
		{
			player.posX = levelWidth - bodyWidth - 3;
		}
		updateHitBoxes();
		if ( player.bottom / tileSize < 0 || player.bottom / tileSize >= mapRows )
		{
			return;
		}
		// alignment result: 0=none, 1=solid on the right, 2=solid on the left
		alignResult = 0;
		// Rows are tested right column first, so a row with a solid right column never tests the
		// left, and a confirmed right side wins.
		for ( int tileX = player.top / tileSize; tileX <= ( player.bottom - 1 ) / tileSize; tileX++)
		{
			if ( tileX < 0 || tileX >= mapRows )
			{
				continue;
			}
			if ( tileMap[player.right / tileSize][tileX] > solidThreshold )
			{
				updateBounds();
				// A push needs the rows between hitTopY and hitBottomY to confirm the same column,
				// so an edge grazing a wall alone does not move the player.
				for ( int tileY = hitTopY / tileSize; tileY <= ( hitBottomY - 1 ) / tileSize; tileY++)
				{
					if ( tileY < 0 || tileY >= mapRows )
					{
						continue;
					}
					if ( tileMap[player.right / tileSize][tileY] > solidThreshold )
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
			if ( tileMap[player.left / tileSize][tileX] > solidThreshold )
			{
				updateBounds();
				for ( int tileY = hitTopY / tileSize; tileY <= ( hitBottomY - 1 ) / tileSize; tileY++)
				{
					if ( tileY < 0 || tileY >= mapRows )
					{
						continue;
					}
					if ( tileMap[player.left / tileSize][tileY] > solidThreshold )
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
			player.posX = player.right / tileSize * tileSize - bodyWidth - 1 + hitInsetRight;
			updateHitBoxes();
			return;
		}
		if ( alignResult == 2 )
		{
			// Left at 37 gives 32 + 16 = 48, the column's right edge, less hitInsetLeft.
			player.posX = player.left / tileSize * tileSize + tileSize - hitInsetLeft;
			updateHitBoxes();
		}
	}

	// RESOLVES ALL COLLISIONS FOR THE CURRENT FRAME, ADJUSTING PLAYER POSITION AND STATE
	private void resolveCollisions()
	{
		updateHitBoxes();
		if ( !scriptedStage )
		{
			if ( player.posX < 0 )
			{
				player.posX = 0;
			}
			else if ( player.posX + bodyWidth + 3 > levelWidth )
			{
				player.posX = levelWidth - bodyWidth - 3;
			}
		}
		if ( tileMap != null )
		{
			updateHitBoxes();
			// Sideways pushes out of actors only run while the whole body lies inside the grid.
			if ( player.left / tileSize >= 0 && player.right / tileSize < mapWidth && player.top / tileSize >= 0 && player.bottom / tileSize < mapRows && actors != null )
			{
				updateHitBoxes();
				for ( int idx = 0; idx < actors.length; idx++)
				{
					if ( actors[idx].collisionKind != 0 || actors[idx].state < 0 || !collidesWith( idx ) )
						continue;
					updateBounds();
					if ( player.left <= actors[idx].right && player.right >= actors[idx].left && hitBottomY > actors[idx].top && hitTopY < actors[idx].bottom )
					{
						// Goes to the actor's left when straddling its x while facing 0 or its
						// left edge while facing 1, otherwise against its right side.
						if ( player.facing == 0 && player.right >= actors[idx].posX && player.left < actors[idx].posX || player.facing == 1 && player.right >= actors[idx].left && player.left <= actors[idx].left )
						{
							player.posX = actors[idx].left - bodyWidth - 1 + hitInsetRight;
						}
						else
						{
							player.posX = actors[idx].right - hitInsetLeft;
						}
						updateHitBoxes();
					}
				}
			}
			updateHitBoxes();
			// landing on or bumping into actors while airborne
			flags[49] = 0;
			if ( actors != null && isAirborne )
			{
				updateHitBoxes();
				for ( int idx = 0; idx < actors.length; idx++)
				{
					if ( actors[idx].state < 0 || actors[idx].collisionKind < 0 )
						continue;
					// A negative speed means moving down, so actors are landed on; while rising
					// only tag 0 actors act as ceilings.
					if ( animStep - flags[2] * 5 < 0 )
					{
						// Lands only if the previous y was above the actor's top, with 4 pixels of
						// slack for type 1 or less; idx 1000 stops at the first landing.
						if ( collidesWith( idx ) && ( baseY < actors[idx].top || actors[idx].type <= 1 && baseY - 4 <= actors[idx].top ) )
						{
							baseY = player.posY;
							player.posY = actors[idx].top;
							if ( keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 )
							{
								keyDown = false;
							}
							flags[49] = 2;
							updateHitBoxes();
							idx = 1000;
						}
						continue;
					}
					if ( actors[idx].collisionKind != 0 )
						continue;
					if ( isInside( idx, 1 ) )
					{
						// The horizontal move is undone first; only an overlap that survives at
						// the old x counts as a head bump.
						player.posX = baseX;
						cameraX = shopMode;
						updateHitBoxes();
						if ( isInside( idx, 1 ) )
						{
							// animStep 12 gives flags[2] = 3 and speed 12 - 15 = -3, so the player
							// falls at once.
							flags[2] = animStep / 5 + 1;
							player.posY = actors[idx].bottom + 45 + 1;
							baseY = player.posY;
							if ( jumpMode == 0 )
							{
								if ( !doubleJumped )
								{
									player.action = 3;
								}
								else
								{
									player.action = 3;
								}
							}
							else
							{
								player.action = 10;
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
					landPlayer();
					flags[49] = 0;
				}
			}
			// landing on or bumping into tiles while airborne
			if ( isAirborne )
			{
				if ( animStep - flags[2] * 5 < 0 )
				{
					// Sweeps every row between previous and current y so a fast fall cannot skip a
					// floor: baseY 70 and y 84 scan rows 4 and 5, and row 5 lands the player at y
					// 80 if its tile is 0 or more and the one above is at most solidThreshold. Columns off the
					// map (a hero walking in from beyond its edge) have no floor, as in the sweeps below.
					for ( int idx = baseY / tileSize; idx <= player.posY / tileSize; idx++)
					{
						for ( int cell = player.left / tileSize; cell <= player.right / tileSize; cell++)
						{
							if ( idx - 1 >= 0 && idx < mapRows && cell >= 0 && cell < mapWidth && tileMap[cell][idx] >= 0 && tileMap[cell][idx - 1] <= solidThreshold && baseY <= idx * tileSize )
							{
								baseY = player.posY;
								player.posY = idx * tileSize;
								if ( keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 )
								{
									keyDown = false;
								}
								landPlayer();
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
							if ( idx < 0 || idx >= mapWidth || cell < 0 || cell >= mapRows || tileMap[idx][cell] <= solidThreshold )
								continue;
							player.posX = baseX;
							cameraX = shopMode;
							updateHitBoxes();
							cell = 1000;
							idx = 1000;
						}
					}
					for ( int idx = ( player.left + 1 ) / tileSize; idx <= ( player.right - 1 ) / tileSize; idx++)
					{
						for ( int cell = hitTopY / tileSize; cell >= player.top / tileSize; cell--)
						{
							if ( idx < 0 || idx >= mapWidth || cell < 0 || cell >= mapRows || tileMap[idx][cell] <= solidThreshold )
								continue;
							baseY = player.posY;
							// Places the player 46 pixels below the blocking tile's bottom with
							// the speed turned downward, as for actors.
							player.posY = cell * tileSize + tileSize + 45 + 1;
							flags[2] = animStep / 5 + 1;
							if ( jumpMode == 0 )
							{
								player.action = 3;
							}
							else
							{
								player.action = 10;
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
			if ( player.left / tileSize >= 0 && player.right / tileSize < mapWidth && player.top >= 0 )
			{
				if ( actors != null )
				{
					for ( int idx = 0; idx < actors.length; idx++)
					{
						// Standing exactly on an actor's top within its span sets standingOnActor,
						// which stops the fall below.
						if ( actors[idx].collisionKind != -1 && actors[idx].state != -1 && !isAirborne && player.posY == actors[idx].top && player.left + 1 <= actors[idx].right && player.right >= actors[idx].left )
						{
							standingOnActor = true;
						}
					}
				}
				if ( !isAirborne )
				{
					for ( int idx = player.left / tileSize; idx <= player.right / tileSize; idx++)
					{
						// Footing holds only if a tile of 0 or more lies in the bottom row and y
						// sits exactly on that row's top edge.
						if ( idx < 0 || idx >= mapWidth || tileMap[idx][player.bottom / tileSize] < 0 || player.posY != player.bottom / tileSize * tileSize )
							continue;
						footingMissing = false;
						idx = 1000;
					}
					if ( footingMissing && !standingOnActor )
					{
						// Unsupported, the player falls from the previous y with flags[2] making
						// the speed negative at once.
						isAirborne = true;
						jumpMode = 0;
						flags[2] = animStep / 5 + 1;
						player.posY = baseY;
						if ( player.action != 4 && player.action != 5 )
						{
							if ( jumpMode == 0 )
							{
								player.action = 3;
							}
							else
							{
								player.action = 10;
							}
							player.advanceAnimation(0);
						}
					}
				}
				// Reset so the next frame again assumes no support until a tile or actor shows
				// one.
				standingOnActor = false;
				footingMissing = true;
			}
		}
		// Saved even when tileMap is null, for the next call.
		baseY = player.posY;
		baseX = player.posX;
		hitTopY = player.top;
	}

	// MOVES THE AIRBORNE PLAYER VERTICALLY BY THE CURRENT JUMP SPEED
	private void applyFallSpeed()
	{
		// animStep 10 with flags[2] 1 raises y by 5; with flags[2] 3 it lowers it by 5.
		if ( isAirborne )
		{
			if ( jumpMode == 1 || jumpMode == 2 || jumpMode == 3 )
			{
				player.moveByDirection(jumpDrift);
			}
			player.posY -= animStep - flags[2] * 5;
		}
	}

	// STARTS A JUMP IN THE GIVEN MODE UNLESS ALREADY AIRBORNE, AND SETS ITS ANIMATION
	public final void startJump( int mode )
	{
		// Mode and airborne state are only taken from the ground, but the jump animation is set
		// either way unless state is 5.
		if ( !isAirborne )
		{
			jumpMode = mode;
			isAirborne = true;
			jumpDrift = 8;
		}
		if ( player.action != 5 )
		{
			if ( mode != 0 )
			{
				player.action = 7;
				player.nextFrame = 0;
			}
			else
			{
				player.action = 2;
				player.nextFrame = 0;
			}
		}
	}

	// STARTS A SECOND JUMP WHILE AIRBORNE AND STORES THE POSITION IT STARTED FROM
	private void startDoubleJump( int mode )
	{
		// Allowed once per airborne phase, as doubleJumped stays set until landPlayer clears it;
		// the start point goes to doubleJumpX and doubleJumpY.
		if ( isAirborne && !doubleJumped )
		{
			flags[3] = 0;
			doubleJumpX = player.posX;
			doubleJumpY = player.posY;
			jumpMode = mode;
			doubleJumped = true;
			jumpDrift = 8;
		}
		if ( player.action != 5 )
		{
			if ( mode != 0 )
			{
				player.action = 9;
				player.nextFrame = 0;
			}
			else
			{
				player.action = 11;
				player.nextFrame = 0;
			}
		}
	}

    /*
     * Runs the per-tick logic of a level: moving backScenery, timed hazards, spawners, linked
     * groups and expanding pieces each advance by their type, and each actor is then marked visible
     * or not against the camera. The player side takes damage, with an optional block paid from
     * stunTimer, and is given bonuses scaled by bonusPercent. The counters in flags tie the steps
     * together. takeDamage sets hurtImmune and updateTimers clears it after 15 ticks.
     * checkPlayerDeath sets dying and resets flags[12], and handleDeathEnd then waits 8 ticks
     * before leaving the level.
     */
    /**
     * Advances every actor one tick through the state machine for its type, then recomputes its
     * visible flag. mode is the state and counter counts ticks within it.
     */
    private void updateActors() {
    	if (actors != null) { //不等于null
    	
    		// Runs once before the loop, so it comes ahead of every checkHit call made below.
    		updateHitBoxes();
    		
    		//为每个精灵按照type选择动画或移动过程
    		for (int index = 0; index < actors.length; index++) {
    		
    			Sprite activeSprite = actors[index];
    			switch (activeSprite.type) {
    			
    			default:
    				break;
    				
    			// height holds the start y and linkId × tileSize the travel distance. The cycle is
    			// mode 1 out, mode 3 pause, mode 2 back, mode 4 pause, then mode 1 again. Nothing
    			// moves while the world's timeFrozen is set, but bounds are still updated.
    			case 0: // 竖直移动
					if (!activeSprite.world.timeFrozen) {
	    				switch (activeSprite.mode) {//1移动到目标，2返回原点，其他为停顿计时
	    				case 1:
							// timer 0 goes up first and any other value goes down. Example: height
							// 100, linkId 2, tileSize 16 gives a 32 px trip; at 4 px per tick y
							// reaches 68 after 8 ticks, 100 - 68 = 32, so the mode becomes 3.
							if (activeSprite.startDirection == 0) {
								if (activeSprite.type < 4) {
									activeSprite.shift(0, -4);
									if (activeSprite.height - activeSprite.posY >= activeSprite.linkId
											* activeSprite.world.tileSize) { // 到达目标距离
										activeSprite.mode = 3;
									}
								} else {
									activeSprite.applyMove(2, 1);
									if (activeSprite.height - activeSprite.posY >= activeSprite.linkId//到达目标
											* activeSprite.world.tileSize) {
										activeSprite.posY = activeSprite.height - activeSprite.linkId
												* activeSprite.world.tileSize;
										activeSprite.mode = 3;
									}
								}
							} else {
								if (activeSprite.type < 4) {
									activeSprite.shift(0, 4);
									if (activeSprite.posY - activeSprite.height >= activeSprite.linkId
											* activeSprite.world.tileSize) {
										activeSprite.mode = 3;
									}
								} else {
									activeSprite.applyMove(3, 1);
									if (activeSprite.posY - activeSprite.height >= activeSprite.linkId
											* activeSprite.world.tileSize) {
										activeSprite.posY = activeSprite.linkId * activeSprite.world.tileSize + activeSprite.height;
										activeSprite.mode = 3;
									}
								}
							}
	    					break;
	    				case 2:
							if (activeSprite.type < 4) {
								// timer 1 returns upward, which pairs with its downward outward
								// trip.
								if (activeSprite.startDirection == 1) {
									activeSprite.shift(0, -4);
								} else {
									activeSprite.shift(0, 4);
								}
								// The return stops only on exact equality, so the travel distance
								// must be a multiple of the 4 px step, which holds when tileSize
								// is.
								if (activeSprite.posY == activeSprite.height) {
									activeSprite.mode = 4;
								}
							} else {
								if (activeSprite.startDirection == 1) {
									activeSprite.applyMove(2, 0);
									if (activeSprite.posY <= activeSprite.height) {
										activeSprite.posY = activeSprite.height;
										activeSprite.mode = 4;
									}
								} else {
									activeSprite.applyMove(3, 0);
									if (activeSprite.posY >= activeSprite.height) {
										activeSprite.posY = activeSprite.height;
										activeSprite.mode = 4;
									}
								}
							}
	    					break;
	    				// Both pauses last 12 ticks and clear boost. A pause after mode 3 leads to
	    				// the return, and any other mode restarts the outward trip.
	    				default:
	    					activeSprite.counter++;
	    					if (activeSprite.counter >= 12) {
	    						activeSprite.counter = 0;
	    						activeSprite.boost = 0;
	    						if (activeSprite.mode == 3) {
	    							activeSprite.mode = 2;
	    						} else {
	    							activeSprite.mode = 1;
	    						}
	    					}
	    					break;
	    				}
					}
    				activeSprite.updateBounds(0);
    				break;
    				
    			// The same cycle along x: timer 2 goes left first. On the return, timer 3 goes
    			// left and every other value goes right.
    			case 2: // 水平左右移动
    				if (!activeSprite.world.timeFrozen) {
	    				switch (activeSprite.mode) {
	    				case 1:
							if (activeSprite.startDirection == 2) {
								if (activeSprite.type < 4) {
									activeSprite.shift(-4, 0);
									if (activeSprite.height - activeSprite.posX >= activeSprite.linkId
											* activeSprite.world.tileSize) {
										activeSprite.mode = 3;
									}
								} else {
									activeSprite.applyMove(0, 1);
									if (activeSprite.height - activeSprite.posX >= activeSprite.linkId
											* activeSprite.world.tileSize) {
										activeSprite.posX = activeSprite.height - activeSprite.linkId
												* activeSprite.world.tileSize;
										activeSprite.mode = 3;
									}
								}
							} else {
								if (activeSprite.type < 4) {
									activeSprite.shift(4, 0);
									if (activeSprite.posX - activeSprite.height >= activeSprite.linkId
											* activeSprite.world.tileSize) {
										activeSprite.mode = 3;
									}
								} else {
									activeSprite.applyMove(1, 1);
									if (activeSprite.posX >= activeSprite.linkId * activeSprite.world.tileSize
											+ activeSprite.height) {
										activeSprite.posX = activeSprite.linkId * activeSprite.world.tileSize
												+ activeSprite.height;
										activeSprite.mode = 3;
									}
								}
							}
	    					break;
	    				case 2:
							if (activeSprite.type < 4) {
								if (activeSprite.startDirection == 3) {
									activeSprite.shift(-4, 0);
								} else {
									activeSprite.shift(4, 0);
								}
								if (activeSprite.posX == activeSprite.height) {
									activeSprite.mode = 4;
								}
							} else {
								if (activeSprite.startDirection == 3) {
									activeSprite.applyMove(0, 0);
									if (activeSprite.posX <= activeSprite.height) {
										activeSprite.posX = activeSprite.height;
										activeSprite.mode = 4;
									}
								} else {
									activeSprite.applyMove(1, 0);
									if (activeSprite.posX >= activeSprite.height) {
										activeSprite.posX = activeSprite.height;
										activeSprite.mode = 4;
									}
								}
							}
	    					break;
	    				default:
	    					activeSprite.counter++;
	    					if (activeSprite.counter >= 12) {
	    						activeSprite.boost = 0;
	    						activeSprite.counter = 0;
	    						if (activeSprite.mode == 3) {
	    							activeSprite.mode = 2;
	    						} else {
	    							activeSprite.mode = 1;
	    						}
	    					}
	    					break;
	    				}
					}
    				activeSprite.updateBounds(0);
    				break;
    			
    			// Frames loop 1, 2, 3, 2: 12 ticks on frame 1, one tick on frame 2, 12 ticks on
    			// frame 3, then one tick on frame 2.
    			case 4: // 按帧循环并修正高度
	    			switch (activeSprite.mode) {
	    			case 1:
						activeSprite.frameId = 1;
						activeSprite.counter++;
						if (activeSprite.counter >= 12) {
							activeSprite.counter = 0;
							activeSprite.mode = 2;
							activeSprite.frameId = 2;
							// Adding the old height and subtracting the new keeps y + height
							// fixed, so the bottom edge stays put. Example: animHeights[1] = 10
							// and [2] = 20 move y from 100 to 90, and the bottom stays at 110.
							// Flipped sprites are not shifted.
							if (activeSprite.variant == 0) {
								activeSprite.posY = (short) (activeSprite.posY + activeSprite.world.animHeights[1]
										- activeSprite.world.animHeights[activeSprite.frameId]);
							}
						}
	    				break;
	    			case 2:
	    				activeSprite.mode = 3;
						activeSprite.frameId = 3;
						if (activeSprite.variant == 0) {
							activeSprite.posY = (short) (activeSprite.posY + activeSprite.world.animHeights[2]
									- activeSprite.world.animHeights[activeSprite.frameId]);
						}
	    				break;
	    			case 3:
	    				activeSprite.counter++;
						activeSprite.frameId = 3;
						if (activeSprite.counter >= 12) {
							activeSprite.counter = 0;
							activeSprite.mode = 4;
							activeSprite.frameId = 2;
							if (activeSprite.variant == 0) {
								activeSprite.posY = (short) (activeSprite.posY + activeSprite.world.animHeights[3]
										- activeSprite.world.animHeights[activeSprite.frameId]);
							}
						}
	    				break;
	    			default:
	    				activeSprite.mode = 1;
						activeSprite.frameId = 1;
						if (activeSprite.variant == 0) {
							activeSprite.posY = (short) (activeSprite.posY + activeSprite.world.animHeights[2]
									- activeSprite.world.animHeights[activeSprite.frameId]);
						}
	    				break;
	    			}
					activeSprite.updateBounds(3);
					// It can hurt only outside mode 1, that is on frames 2 and 3, and only while
					// the world's hurtImmune is false.
					if (activeSprite.mode != 1 && !activeSprite.world.hurtImmune) {
	    				activeSprite.checkHit();
	    			}
					break;
					
    			case 6: // 可见时定时生成新精灵
	    			switch (activeSprite.mode) {
	    			case 1:
						// Counts only while visible, which was set at the end of the previous
						// pass. linkId 0 waits 20 ticks and any other linkId waits 6.
						if (activeSprite.active == 1) {
							activeSprite.counter++;
							if (activeSprite.linkId == 0) {
								if (activeSprite.counter >= 20) {
									activeSprite.counter = 0;
									activeSprite.mode = 2;
									activeSprite.frameId = 5;
								}
							} else if (activeSprite.counter >= 6) {
								activeSprite.counter = 0;
								activeSprite.mode = 2;
								activeSprite.frameId = 5;
							}
						}
						break;
	    			case 2:
	    				activeSprite.counter++;
	    				if (activeSprite.counter >= 4) {
							activeSprite.counter = 0;
							activeSprite.frameId = 4;
							activeSprite.mode = 3;
						}
						break;
	    			// Fires on the tick after frame 4 appears and goes straight back to waiting.
	    			// The first and third arguments depend on flipped, and the value is a third of
	    			// maxValues[1].
	    			case 3:
	    				activeSprite.mode = 1;
						if (activeSprite.variant == 0) {
							activeSprite.world.spawnEffect(3, activeSprite, 2, activeSprite.world.maxValues[1] / 3, 0);
						} else {
							activeSprite.world.spawnEffect(2, activeSprite, 1, activeSprite.world.maxValues[1] / 3, 0);
						}
	    				break;
	    			default:
	    				break;
	    			}
	    			activeSprite.updateBounds(0);
					break;
					
    			case 7:
    				activeSprite.updateBounds(0);
	    			activeSprite.checkTrigger();
	    			// Mode 999 advances one groupFrames entry per tick, then ends in mode -1.
	    			if (activeSprite.mode == 999) {
	    				activeSprite.counter++;
	    				if (activeSprite.counter >= activeSprite.world.groupFrames.length) {
	    					activeSprite.counter = 0;
	    					activeSprite.mode = -1;
	    				}
	    			}
	    			// 同组的type 8精灵随之结束
	    			for (int i = 0; i < activeSprite.world.actors.length; i++) {
	    				// While this actor is in mode 999, every type 8 actor sharing its positive
	    				// linkId is set to mode -1. This happens on each such tick, so they stop
	    				// from the first 999 tick. linkId 0 links nothing.
	    				if (activeSprite.world.actors[i].type == 8 && activeSprite.linkId > 0 
	    						&& activeSprite.linkId == activeSprite.world.actors[i].linkId
	    						&& activeSprite.mode == 999) {
	    					activeSprite.world.actors[i].mode = -1;
	    				}
	    			}
					break;
					
    			// Shows frames 7, 8, 18 and 19 for two ticks each in a loop. Mode -1 falls into
    			// default and freezes the actor.
    			case 8:
	    			switch (activeSprite.mode) {
	    			case 1:
	    				activeSprite.counter++;
	    				if (activeSprite.linkId == 0) {
	    					if (activeSprite.counter >= 2) {
	    						activeSprite.counter = 0;
	    						activeSprite.mode = 2;
	    						activeSprite.frameId = 7;
	    					}
	    				} else if (activeSprite.counter >= 2) {
	    					activeSprite.counter = 0;
	    					activeSprite.mode = 2;
	    					activeSprite.frameId = 7;
	    				}
	    				break;
	    			case 2:
	    				activeSprite.counter++;
	    				if (activeSprite.counter >= 2) {
							activeSprite.counter = 0;
							activeSprite.frameId = 8;
							activeSprite.mode = 3;
						}
	    				break;
	    			case 3:
	    				activeSprite.counter++;
	    				if (activeSprite.counter >= 2) {
							activeSprite.counter = 0;
							activeSprite.frameId = 18;
							activeSprite.mode = 4;
						}
	    				break;
	    			case 4:
	    				activeSprite.counter++;
	    				if (activeSprite.counter >= 2) {
							activeSprite.counter = 0;
							activeSprite.frameId = 19;
							activeSprite.mode = 1;
						}
	    				break;
	    			default:
	    				break;
	    			}
	    			// Frame -1 skips both bounds and hit checks. Hits count only in modes 2 to 4.
	    			if (activeSprite.frameId != -1) {
	    				activeSprite.updateBounds(8);
	    				if (activeSprite.mode > 1) {
	    					activeSprite.checkHit();
	    				}
	    			}
					break;
					
    			case 9:
    				activeSprite.updateBounds(0);
					break;
				
    			// Starting from counter 0, state 0 waits 2 ticks, raises step from 1 to 4 over the
    			// next 4 ticks, and sets state 2 on tick 6. State 1 lowers step from 4 to 1 and
    			// ends with state -1. Either end clears the world's switchActivated, and states
    			// other than 0 and 1 are left alone.
    			case 11: // state 0 逐步展开，state 1 逐步收回
    				if (activeSprite.state == 0 || activeSprite.state == 1) {
	    				switch (activeSprite.mode) {
	    				case 1:
	    					if (activeSprite.state == 0) {
	    						activeSprite.counter++;
								if (activeSprite.counter >= 2) {
									activeSprite.counter = 0;
									activeSprite.mode = 2;
									activeSprite.segmentCount = 1;
									activeSprite.frameId = 14;
								}
	    					} else if (activeSprite.state == 1) {
	    						activeSprite.counter++;
								if (activeSprite.counter >= 2) {
									activeSprite.counter = 0;
									activeSprite.mode = 2;
									activeSprite.segmentCount = 4;
									activeSprite.frameId = 14;
								}
	    					}
	    					break;
	    				case 2:
	    					if (activeSprite.state == 0) {
								activeSprite.counter++;
								// counter was reset to 0 in the previous state, so here it is
								// always 1 and step moves every tick.
								if (activeSprite.counter > 0) {
									activeSprite.counter = 0;
									activeSprite.segmentCount++;
									activeSprite.frameId = 14;
									activeSprite.mode = 2;
									if (activeSprite.segmentCount >= 4) {
										activeSprite.mode = 3;
										activeSprite.segmentCount = 4;
									}
								}
	    					} else if (activeSprite.state == 1) {
	    						activeSprite.counter++;
								if (activeSprite.counter > 0) {
									activeSprite.counter = 0;
									activeSprite.segmentCount--;
									activeSprite.frameId = 14;
									activeSprite.mode = 2;
									if (activeSprite.segmentCount <= 1) {
										activeSprite.mode = 3;
										activeSprite.segmentCount = 1;
									}
								}
	    					}
	    					break;
	    					
	    				case 3:
	    					if (activeSprite.state == 0) {
								activeSprite.mode = 3;
								activeSprite.segmentCount = 4;
								activeSprite.state = 2;
								activeSprite.world.switchActivated = false;
							} else if (activeSprite.state == 1) {
								activeSprite.mode = 4;
							}
	    					break;
	    				case 4:
	    					activeSprite.frameId = 14;
							activeSprite.segmentCount = 1;
							activeSprite.mode = 4;
							activeSprite.state = -1;
							activeSprite.world.switchActivated = false;
	    					break;
	    				default:
	    					break;
	    				}
	    			}
	    			
	    			activeSprite.updateBounds(0);
					break;
					
    			case 13:
	    			activeSprite.updateBounds(0);
	    			activeSprite.checkTrigger();
	    			break;
    			}

				// 判断精灵是否在屏幕范围内
				if (activeSprite.type == 11 && activeSprite.segmentCount == 4) {
					if (activeSprite.right >= activeSprite.world.cameraX - 640 && activeSprite.left <= activeSprite.world.cameraX + 640
							&& activeSprite.top >= activeSprite.world.cameraY
							&& activeSprite.bottom <= activeSprite.world.cameraY + 240) {
						activeSprite.active = 1;
					} else {
						activeSprite.active = 0;
					}
				} else if (activeSprite.posX + activeSprite.hitWidth >= activeSprite.world.cameraX
						&& activeSprite.posX <= activeSprite.world.cameraX + 320
						&& activeSprite.posY + activeSprite.hitHeight >= activeSprite.world.cameraY
						&& activeSprite.posY <= activeSprite.world.cameraY + 240) {
					activeSprite.active = 1;
				} else {
					activeSprite.active = 0;
				}
			}
    	}
	}
    
   //计数器加一，达到上限时归零并返回true
    public static boolean tickCounter(int[] counters, int slot, int period) {
    	// Fires every period calls: with period = 15 it returns true on the 15th call from 0 and restarts. A
    	// slot already at or above period resets on the next call.
    	counters[slot]++;
		if (counters[slot] >= period) {
			counters[slot] = 0;
			return true;
		}
		return false;
	}
    
    //受到分数为damage的攻击损耗生命
    public final void takeDamage(int damage) {
    	
    	// damage2 keeps the incoming amount so the block can compare it with the adjusted one.
    	int damage2 = damage;
		// Nothing is deducted when scriptedStage is set or health is already 0 or below. With
		// hitFlag set the deduction is skipped, but the hit reaction below still runs.
		if (!scriptedStage && player.health > 0) {
			if (!hitFlag) {
				 if (canSave) {
					damage = 0; //无敌
				 }

				if (bonusValues[17] != 0 && damage > 0) { //有剑气 
					// The block cost is damage × bonusValues[17] × bonusPercent / 100, and
					// nonZeroOrOne raises it to 1 when it truncates to 0. The block runs only if
					// there is damage and stunTimer covers that cost; the cost is taken off the
					// damage and off stunTimer, which is floored at 0.
					if (player.stunTimer >= nonZeroOrOne(damage * bonusValues[17] * bonusPercent / 100, bonusValues[17])) {
						 //阻挡
						damage -= nonZeroOrOne(damage * bonusValues[17] * bonusPercent / 100, bonusValues[17]) ;
						if (damage2 - damage < 0) {
							player.stunTimer = player.stunTimer + (damage2 - damage);
						} else {
							player.stunTimer = player.stunTimer - (damage2 - damage);
						}
						if (player.stunTimer < 0) {
							player.stunTimer = 0;
						}
					 } else {
						hud.showMessage("剑气不足无法抵御", 1);
					 }
				}

				// The adjusted damage is both passed to the HUD, offset from the player's
				// position, and subtracted. Health may drop below 0, and checkPlayerDeath handles
				// that.
				hud.addDamageNumber(damage, player.posX + 8, player.posY - 20, 2);
				player.health -= damage;
			}

			if (player.health > 0) {
				// Actions 15 and above, pause, or hitFlag keep the current action. Action 6 also
				// ends keyDown before switching to action 4.
				if (player.action < 15 && !isAirborne && !hitFlag) {
					if (player.action == 6) {
						keyDown = false;
					}
					player.action = 4;
				}
				// Starts the window that updateTimers counts in flags[10].
				hurtImmune = true;
				player.advanceAnimation(0);
			}
		}

		// Runs whatever scriptedStage or health are. It takes the first visible type 5 effect with
		// vars[6] = 1, disarms it, moves it to y 10000 and clears hitFlag. Setting i to 1000 ends
		// the loop after that one match.
		if (effectsCanHit != 0 && hitFlag) {
			for (int i = 0; i < effects.length; i++) {
				if (effects[i].active == 1 && effects[i].type == 5 && effects[i].aiVars[6] == 1) {
					effects[i].aiVars[0] = 0;
					isEnemyTurn = true;
					effects[i].aiVars[6] = 0;
					effects[i].posY = 10000;
					hurtImmune = true;
					player.advanceAnimation(0);
					hitFlag = false;
					i = 1000; // 结束循环
				}
			}

		}
	}

    //更新受伤计时和无敌计数
    private void updateTimers() {
		if (hurtImmune) {
			// flags[10] counts up from wherever it stands. The window is 15 ticks whenever it
			// starts at 0, and tickCounter leaves it at 0 after each clear.
			if (tickCounter(flags, 10, 15)) {
				hurtImmune = false;
			}
		}
		if (canSave) {
			// While canSave holds, flags[19] alternates 0, 1, 0 on every tick.
			flags[19]++;
			if (flags[19] >= 2) {
				flags[19] = 0;
			}
		}
	}

    //检查玩家死亡
    private void checkPlayerDeath() {
		// level + 1 > 2 rules out levels 0 and 1, and the second test rules out levels 70 to 72.
		// On those levels health is held at 1 or more, so the player cannot die here.
		if (level + 1 > 2 && (level + 1 < 71 || level + 1 > 73)) {
			// The dying and fadeOut checks make death start only once. Resetting flags[12] gives
			// handleDeathEnd a fresh 8-tick wait.
			if (player.health <= 0 && !dying && !fadeOut) {
				player.action = 5;
				dying = true;
				flags[12] = 0;
				keyCode = 0;
			}
		} else {
			if (player.health <= 1) {
				player.health = 1;
				return;
			}
		}
	}

    //死亡动画后返回
    private void handleDeathEnd() {
		// Waits until the death animation reaches frame 4, then counts 8 ticks in flags[12].
		// Counting stops while dialogOpen is set.
		if (dying && player.nextFrame >= 4) {
			if (!dialogOpen && tickCounter(flags, 12, 8)) {
				// Levels 0 and 1 fade back to returnLevel, and every other level hands over to
				// inventory.setAction(7). Both paths clear input and keyDown.
				if (level + 1 < 3) {
					fadeOut = true;
					level = returnLevel;
				} else {
					inventory.setAction(7);
				}
				keyCode = 0;
				keyDown = false;
			}
		}
	}

    //属性加成
    public final void applyBonus(int index, int bonusIndex) {
		// Index 8 adds rate × percent outright, and the other indexes grow by a truncated
		// percentage. Example: max 200, rate 5, percent 10 gives 200 × 5 × 10 / 100 = 100, so the
		// value becomes 300. The product is formed in int before the division.
		if (index == 8) {
			maxValues[index] = maxValues[index] + bonusRates[bonusIndex] * bonusPercent;
		} else {
			maxValues[index] += (maxValues[index] * bonusRates[bonusIndex] * bonusPercent / 100);
		}
	}

    //按系别的属性加成
    public final void applySkillBonus(BattleActor target, int index) {
		// Element type 0 uses bonusValues[7], 1 uses [6], 2 uses [8] and 3 uses [9]. Any other
		// element type gets no bonus.
		switch (kindElements[target.type]) {
		case 0:
			maxValues[index] += nonZeroOrOne(maxValues[index] * bonusValues[7] * bonusPercent / 100, bonusValues[7]);
			break;
		case 1:
			maxValues[index] += nonZeroOrOne(maxValues[index] * bonusValues[6] * bonusPercent / 100, bonusValues[6]);
			break;
		case 2:
			maxValues[index] += nonZeroOrOne(maxValues[index] * bonusValues[8] * bonusPercent / 100, bonusValues[8]);
			break;
		case 3:
			maxValues[index] += nonZeroOrOne(maxValues[index] * bonusValues[9] * bonusPercent / 100, bonusValues[9]);
			break;
		default:
			break;
		}
	}

    /**
     * Turns a result that truncated to 0 into 1 when the bonus itself is nonzero, so a nonzero
     * bonus always adds something. Other values, negatives included, pass through. Example: 3 × 1
     * × 10 / 100 = 0 becomes 1.
     */
    public static int nonZeroOrOne(int scaledBonus, int bonusAmount) {
		int result = scaledBonus;
		if (scaledBonus == 0) {
			if (bonusAmount != 0) {
				result = 1;
			} else {
				result = 0;
			}
		}

		return result;
	}

    public final void grantReward(int item) {
		// Only the first call stores its item in flags[47]. Later calls are ignored while
		// cameraShaking stays set.
		if (!cameraShaking) {
			cameraShaking = true;
			flags[47] = item;
		}
	}
    
    //判断区域是否与攻击框重叠
    private boolean isInRegion(int left, int right, int top, int bottom) {
		// True only during playerBodyBoxState 4. Across x the attack box only needs to overlap the
		// region, but across y it must lie inside it. Example: region top 0 and bottom 50 with a
		// box from 10 to 60 returns false.
		if (playerBodyBoxState == 4 && playerBodyLeft <= right && playerBodyRight >= left && playerBodyTop <= bottom && playerBodyBottom >= top) {
			return true;
		}
		return false;
	}
    

    /*
     * Runs the per-frame enemy pass of a side-view fight and keeps the engine-wide state that this
     * pass reads and writes. The single method walks the enemy array once per call. For each live
     * enemy it wakes or sleeps it against the camera, counts down its status timers, and picks its AI
     * mode and movement or jump arc. It then places the enemy's attack and body boxes, applies hits
     * from map objects, projectiles and the player's attack, and deals damage to the player. Last it
     * handles the kill: rewards, achievements, drops, stage-ending counters and the boss wrap-up. The
     * box, size, damage and reward fields are shared scratch values, overwritten for each enemy in
     * turn, so they only describe the enemy currently being processed.
     */
    /**
     * Pixel size of one map tile; it turns pixel positions into tileMap columns and rows, and it
     * sets the 1.5-tile reach (24 pixels at 16) of the enemyInRange test.
     */
    /**
     * Advances every enemy by one frame: wake or sleep, timers, AI and movement, hit boxes, hits
     * both ways, and the kill. The order matters. Hit boxes are placed after movement, so hits use
     * this frame's position. Damage to the player comes before the kill check, so an enemy that
     * dies this frame may already have hurt the player. The defeat branch sets actionState 10,
     * which keeps it from running twice for the same enemy.
     */
    private void updateEnemies() {
        if (enemyActors == null) return;
        // Runs before the loop, so every enemy reads the same player box values for this frame.
        updateHitBoxes();
        for (int i = 0; i < enemyActors.length; i++) {
            // Slots with kind -1 are empty and are skipped entirely.
            if (enemyActors[i].type != -1) {
                // Sync enemy isFrozen flags with the player's state
                if (skillPending) {
                    enemyActors[i].isFrozen = true;
                    timeFrozen = true;
                } else if (player.action == 25) {
                    enemyActors[i].isFrozen = false;
                    timeFrozen = false;
                }
                // actionState 11 parks the enemy; it skips all updates and only reaches the
                // cleanup branch at the end.
                if (enemyActors[i].state != 11) {
                    // Activity 0 (never woken) and 2 (went to sleep) can both wake here. With
                    // cameraX = 100 the enemy wakes for posX from -12 to 468, and when posY is
                    // between cameraY and cameraY + 304.
                    if (enemyActors[i].active != 1) {
                        // Not yet active — check if close enough to wake up
                        if (enemyActors[i].posX + 64 >= enemyActors[i].engine.cameraX - 48
                                && enemyActors[i].posX <= enemyActors[i].engine.cameraX + 320 + 48
                                && enemyActors[i].posY >= enemyActors[i].engine.cameraY
                                && enemyActors[i].posY - 64 <= enemyActors[i].engine.cameraY + 240) {
                            enemyActors[i].active = 1;
                        }
                    } else {
                        // Already active — deactivate when far outside the view
                        if (enemyActors[i].posX + 64 < enemyActors[i].engine.cameraX - 48
                                || enemyActors[i].posX > enemyActors[i].engine.cameraX + 320 + 64
                                || enemyActors[i].posY - 64 > enemyActors[i].engine.cameraY + 240
                                || enemyActors[i].posY < enemyActors[i].engine.cameraY) {
                            enemyActors[i].active = 2;
                        }
                    }
                    // Status timer 5: cleared on the hit frame of the player's current attack state
                    if (enemyActors[i].aiVars[5] > 0) {
                        if (enemyActors[i].aiVars[5] == 1) {
                            if (enemyActors[i].engine.player.action < 15) {
                                enemyActors[i].aiVars[5] = 0;
                            } else if (enemyActors[i].engine.player.action >= 15 && enemyActors[i].engine.player.action <= 17) {
                                if (enemyActors[i].engine.player.action == 15) {
                                    if (enemyActors[i].engine.player.frameIndex == 5) {
                                        enemyActors[i].aiVars[5] = 0;
                                    }
                                } else if (enemyActors[i].engine.player.action == 16) {
                                    if (enemyActors[i].engine.player.frameIndex == 4) {
                                        enemyActors[i].aiVars[5] = 0;
                                    }
                                } else {
                                    if (enemyActors[i].engine.player.frameIndex == 4 || enemyActors[i].engine.player.frameIndex == 6) {
                                        enemyActors[i].aiVars[5] = 0;
                                    }
                                }
                            } else if (enemyActors[i].engine.player.action >= 18 && enemyActors[i].engine.player.action <= 19) {
                                if (enemyActors[i].engine.player.action == 18) {
                                    if (enemyActors[i].engine.player.frameIndex == 2) {
                                        enemyActors[i].aiVars[5] = 0;
                                    }
                                } else if (enemyActors[i].engine.player.frameIndex == 2) {
                                    enemyActors[i].aiVars[5] = 0;
                                }
                            } else if (enemyActors[i].engine.player.action >= 20 && enemyActors[i].engine.player.action <= 21) {
                                if (enemyActors[i].engine.player.action == 20) {
                                    if (enemyActors[i].engine.player.frameIndex == 2) {
                                        enemyActors[i].aiVars[5] = 0;
                                    }
                                } else if (enemyActors[i].engine.player.frameIndex == 3) {
                                    enemyActors[i].aiVars[5] = 0;
                                }
                            }
                        } else if (tickCounter(enemyActors[i].aiVars, 12, 4)) {
                            enemyActors[i].aiVars[5] = 0;
                        }
                    }
                    // Slot 14 midScenery object hits while non-zero, and is zeroed once tickCounter
                    // on slot 14 with 5 returns true.
                    if (enemyActors[i].aiVars[14] > 0) {
                        if (tickCounter(enemyActors[i].aiVars, 14, 5)) {
                            enemyActors[i].aiVars[14] = 0;
                        }
                    }
                    BattleActor enemy = enemyActors[i];
                    if (enemy.active > 0) {
                        // On level 40 with gameState 3 the enemy tracks and contacts itself in
                        // mode 1 instead of the player.
                        if (enemy.engine.level + 1 == 40 && enemy.engine.gameState == 3) {
                            enemy.updateSubSprites(enemy);
                            enemy.checkSubSpriteHits(enemy, 1);
                        } else {
                            enemy.updateSubSprites(enemy.engine.player);
                            enemy.checkSubSpriteHits(enemy.engine.player, 0);
                        }
                        // actorWidth and actorHeight are shared; they are loaded here, before the
                        // jump code and the box placement read them, and only when the enemy has a
                        // frame.
                        if (enemy.frameId != -1) {
                            enemy.engine.actorWidth = enemy.engine.spriteWidths[enemy.type + 2];
                            enemy.engine.actorHeight = enemy.engine.spriteHeights[enemy.type + 2];
                        }
                        // Kind 22 also makes the player track it and test contact, except when
                        // gameState is 3.
                        if (enemy.type == 22 && enemy.engine.gameState != 3) {
                            enemy.engine.player.updateSubSprites(enemy);
                            enemy.engine.player.checkSubSpriteHits(enemy, 1);
                        }
                        // Picks aiMode for the frame. State 6 with actionState 1 gives mode 1 and
                        // clears status slot 2. States 4 and 12 are animated here and keep mode 2
                        // if set; otherwise they take mode 1 for actionState 1 to 7, or mode 0.
                        // Every other state drops to mode 0.
                        if (!enemy.isFrozen) {
                            if (enemy.action == 6) {
                                if (enemy.state == 1) {
                                    enemy.aiPaused = 1;
                                    enemy.aiVars[2] = 0;
                                }
                            } else if (enemy.action != 4 && enemy.action != 12) {
                                enemy.aiPaused = 0;
                            } else {
                                enemy.advanceAnimation(2);
                                if (enemy.aiPaused != 2) {
                                    if (enemy.state != 0 && enemy.state < 8) {
                                        enemy.aiPaused = 1;
                                    } else {
                                        enemy.aiPaused = 0;
                                    }
                                }
                            }
                            // Knockback away from the player's facing
                            if (enemy.knockedBack && enemy.health > 0) {
                                if (enemy.engine.player.facing == 1) {
                                    enemy.posX += enemy.engine.knockbackSteps[enemy.knockbackTick];
                                } else {
                                    enemy.posX -= enemy.engine.knockbackSteps[enemy.knockbackTick];
                                }
                                enemy.snapToTiles();
                                enemy.knockbackTick++;
                                if (enemy.knockbackTick > 4) {
                                    enemy.knockbackTick = 0;
                                    enemy.knockedBack = false;
                                }
                            }
                            if (!enemy.engine.talkOpen) {
                                // jumpState 0 walks the ground. Wandering or chasing runs only in
                                // aiMode 0 and outside the dying actionState 10. In a boss battle
                                // kinds 27 and 16 still wander.
                                if (enemy.airborneMode == 0) {
                                    if (enemy.aiPaused == 0 && enemy.state != 10) {
                                        if (enemy.engine.bossStage) {
                                            if (enemy.type != 27 && enemy.type != 16) {
                                                enemy.updateBossStateMachine();
                                            } else {
                                                enemy.updateStateMachine();
                                            }
                                        } else {
                                            enemy.updateStateMachine();
                                        }
                                    }
                                } else if (enemy.airborneMode == 1) {
                                    if (enemy.engine.player.action == 20) {
                                        // Kind 21 rises 25, 20, 15, 10, 5 pixels on successive
                                        // frames. It hangs three frames at speed 0, counted in
                                        // status slot 13, then falls 5 pixels faster each frame.
                                        // At step 12 it reaches a steady fall of 35 per frame.
                                        // hasLanded ends the arc.
                                        if (enemy.type == 21) {
                                            enemy.posY -= 25 - enemy.jumpTicks * 5;
                                            if (25 - enemy.jumpTicks * 5 >= -30) {
                                                if (25 - enemy.jumpTicks * 5 == 0) {
                                                    enemy.aiVars[13]++;
                                                    if (enemy.aiVars[13] >= 3) {
                                                        enemy.aiVars[13] = 0;
                                                        enemy.jumpTicks++;
                                                    }
                                                } else {
                                                    enemy.jumpTicks++;
                                                }
                                            }
                                            if (enemy.tryLandOnLedge()) {
                                                enemy.posY = enemy.targetY;
                                                enemy.airborneMode = 0;
                                                enemy.jumpTicks = 0;
                                                // A landing returns the enemy to state 0, unless it
                                                // is in state 5 or 4.
                                                if (enemy.action != 5 && enemy.action != 4) {
                                                    enemy.action = 0;
                                                }
                                            }
                                        } else {
                                            // Other kinds rise 16 - 4 * step (or 16 - 5 * step in
                                            // states 12 and 4), and never rise more than 100
                                            // pixels above groundY. The step counter stops once
                                            // the 4-per-step speed falls below -30, at step 12
                                            // with -32.
                                            if (enemy.action != 12 && enemy.action != 4) {
                                                enemy.posY -= 16 - (enemy.jumpTicks << 2);
                                            } else {
                                                enemy.posY -= 16 - enemy.jumpTicks * 5;
                                            }
                                            if (enemy.targetY - enemy.posY > 100) {
                                                enemy.posY = enemy.targetY - 100;
                                            }
                                            if (16 - (enemy.jumpTicks << 2) >= -30) {
                                                enemy.jumpTicks++;
                                            }
                                            // Sinking below groundY snaps the enemy to the ground.
                                            // Four such frames, counted in status slot 13, end the
                                            // jump.
                                            if (enemy.posY > enemy.targetY) {
                                                enemy.posY = enemy.targetY;
                                                enemy.aiVars[13]++;
                                                if (enemy.aiVars[13] > 3) {
                                                    enemy.aiVars[13] = 0;
                                                    enemy.airborneMode = 0;
                                                    enemy.jumpTicks = 0;
                                                    if (enemy.action != 5 && enemy.action != 4) {
                                                        enemy.action = 0;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Short hop while the player is not in state 20: rises 6,
                                        // then 3, then holds 0 for six frames, then falls up to 12
                                        // per frame, with at most 28 pixels of height. States 5
                                        // and 12 use 5 per step instead of 3.
                                        if (enemy.action != 5 && enemy.action != 12) {
                                            enemy.posY -= 6 - enemy.jumpTicks * 3;
                                        } else {
                                            enemy.posY -= 6 - enemy.jumpTicks * 5;
                                        }
                                        if (enemy.targetY - enemy.posY > 28) {
                                            enemy.posY = enemy.targetY - 28;
                                        }
                                        if (6 - enemy.jumpTicks * 3 >= -10) {
                                            if (6 - enemy.jumpTicks * 3 == 0) {
                                                enemy.aiVars[13]++;
                                                if (enemy.aiVars[13] >= 6) {
                                                    enemy.aiVars[13] = 0;
                                                    enemy.jumpTicks++;
                                                }
                                            } else {
                                                enemy.jumpTicks++;
                                            }
                                        }
                                        if (enemy.posY > enemy.targetY) {
                                            enemy.posY = enemy.targetY;
                                            enemy.aiVars[13]++;
                                            if (enemy.aiVars[13] > 3) {
                                                enemy.aiVars[13] = 0;
                                                enemy.airborneMode = 0;
                                                enemy.jumpTicks = 0;
                                                if (enemy.action != 5 && enemy.action != 4) {
                                                    enemy.action = 0;
                                                }
                                                // On landing, actionState 8 is turned back into 1.
                                                if (enemy.state == 8) {
                                                    enemy.state = 1;
                                                }
                                            }
                                        }
                                    }
                                } else if (enemy.engine.player.action > 22 && enemy.engine.attackType < 6) {
                                    // groundY follows posY every frame here. The enemy slides 3
                                    // pixels against its facing and rises by 16 - 4 * step, and is
                                    // never placed above y = 15.
                                    if (enemy.airborneMode == 2) {
                                        if (enemy.facing == 1) {
                                            enemy.posX -= 3;
                                        } else {
                                            enemy.posX += 3;
                                        }
                                        enemy.targetY = enemy.posY;
                                        enemy.posY -= 16 - (enemy.jumpTicks << 2);
                                        if (enemy.posY < 15) {
                                            enemy.posY = 15;
                                        }
                                        if (16 - (enemy.jumpTicks << 2) > -30) {
                                            enemy.jumpTicks++;
                                        }
                                    }
                                    enemy.clampLeftAndRight();
                                    enemy.checkThrownLanding(0);
                                } else {
                                    // Fast low leap: 14 pixels per frame against facing, rising 6
                                    // - 3 * step, and never placed above y = 5.
                                    if (enemy.airborneMode == 2) {
                                        if (enemy.facing == 1) {
                                            enemy.posX -= 14;
                                        } else {
                                            enemy.posX += 14;
                                        }
                                        enemy.targetY = enemy.posY;
                                        enemy.posY -= 6 - enemy.jumpTicks * 3;
                                        if (enemy.posY < 5) {
                                            enemy.posY = 5;
                                        }
                                        if (6 - enemy.jumpTicks * 3 > -15) {
                                            // Kinds 4, 5 and 17 show state 2 while rising and
                                            // state 3 once the speed is 0 or less. In state 3 the
                                            // shared width becomes 40 for this enemy's boxes and
                                            // tile check.
                                            if (enemy.action != 5 && enemy.action != 4
                                                    && (enemy.type == 4 || enemy.type == 5 || enemy.type == 17)) {
                                                if (6 - enemy.jumpTicks * 3 > 0) {
                                                    enemy.action = 2;
                                                } else {
                                                    enemy.action = 3;
                                                    enemy.engine.actorWidth = 40;
                                                }
                                            }
                                            enemy.jumpTicks++;
                                        }
                                    }
                                    enemy.clampLeftAndRight();
                                    enemy.checkThrownLanding(1);
                                }
                            }
                            // States 4 and 12 were animated in the aiMode block, so they are
                            // skipped here and advance once per frame.
                            if (enemy.action != 4 && enemy.action != 12) {
                                enemy.advanceAnimation(2);
                            }
                        }
                        // An enemy with isFrozen set does not move, but one in state 4 or 12 still
                        // animates.
                        if (enemy.isFrozen && (enemy.action == 4 || enemy.action == 12)) {
                            enemy.advanceAnimation(2);
                        }
                        // Hits are exchanged only with awake enemies (activity 1) and while the
                        // player is alive.
                        if (enemy.active == 1 && enemy.engine.player.health > 0) {
                            // Place the enemy's attack and body boxes for the current frame
                            if (enemy.frameId == -1) {
                                enemy.engine.enemyAttackBoxState = 0;
                                enemy.engine.enemyBodyBoxState = 0;
                            } else if (enemy.engine.attackBoxes != null) {
                                // Facing 1 adds the offsets directly. With posX 100 and offsets
                                // left 4 and right 20, the box spans 100 + 4 = 104 to 100 + 20 =
                                // 120. A row shorter than four values means the frame has no such
                                // box, giving state 1.
                                if (enemy.facing == 1) {
                                    if (enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId].length >= 4) {
                                        enemy.engine.enemyAttackLeft = enemy.posX + enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId][0];
                                        enemy.engine.enemyAttackRight = enemy.posX + enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId][2];
                                        enemy.engine.enemyAttackBottom = enemy.posY + enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId][3];
                                        enemy.engine.enemyAttackTop = enemy.posY + enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId][1];
                                        enemy.engine.enemyAttackBoxState = 4;
                                    } else {
                                        enemy.engine.enemyAttackBoxState = 1;
                                    }
                                    if (enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId].length >= 4) {
                                        enemy.engine.enemyBodyLeft = enemy.posX + enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId][0];
                                        enemy.engine.enemyBodyRight = enemy.posX + enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId][2];
                                        enemy.engine.enemyBodyBottom = enemy.posY + enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId][3];
                                        enemy.engine.enemyBodyTop = enemy.posY + enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId][1];
                                        enemy.engine.enemyBodyBoxState = 4;
                                    } else {
                                        enemy.engine.enemyBodyBoxState = 1;
                                    }
                                } else {
                                    // Mirrored boxes when facing the other way
                                    if (enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId].length >= 4) {
                                        enemy.engine.enemyAttackLeft = enemy.posX + enemy.engine.actorWidth - enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId][2];
                                        enemy.engine.enemyAttackRight = enemy.posX + enemy.engine.actorWidth - enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId][0];
                                        enemy.engine.enemyAttackBottom = enemy.posY + enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId][3];
                                        enemy.engine.enemyAttackTop = enemy.posY + enemy.engine.attackBoxes[enemy.type + 2][enemy.frameId][1];
                                        enemy.engine.enemyAttackBoxState = 4;
                                    } else {
                                        enemy.engine.enemyAttackBoxState = 1;
                                    }
                                    if (enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId].length >= 4) {
                                        enemy.engine.enemyBodyLeft = enemy.posX + enemy.engine.actorWidth - enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId][2];
                                        enemy.engine.enemyBodyRight = enemy.posX + enemy.engine.actorWidth - enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId][0];
                                        enemy.engine.enemyBodyBottom = enemy.posY + enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId][3];
                                        enemy.engine.enemyBodyTop = enemy.posY + enemy.engine.bodyBoxes[enemy.type + 2][enemy.frameId][1];
                                        enemy.engine.enemyBodyBoxState = 4;
                                    } else {
                                        enemy.engine.enemyBodyBoxState = 1;
                                    }
                                }
                            }
                            // Hits from active map objects
                            if (enemy.aiVars[14] == 0 && enemy.engine.enemyBodyBoxState > 1 && enemy.hittable
                                    && enemy.engine.effectsActive > 0 && enemy.engine.effectsCanHit == 1) {
                                for (int j = 0; j < enemy.engine.effects.length; j++) {
                                    if (enemy.engine.effects[j].active == 1) {
                                        // typeCode 99 hits as type 3 whatever the object kind.
                                        // Other objects must have a typeCode below 100.
                                        if (enemy.engine.effects[j].state == 99) {
                                            enemy.engine.hitDirection = enemy.engine.effects[j].facing;
                                            enemy.processIncomingAttack(enemy.engine.effects[j].left, enemy.engine.effects[j].right,
                                                    enemy.engine.effects[j].top, enemy.engine.effects[j].bottom, 3, 0);
                                        } else if (enemy.engine.effects[j].type != 3 && enemy.engine.effects[j].type != 4
                                                && enemy.engine.effects[j].type != 5) {
                                            // Kind 7 hits as type 4; kind 6 hits as type 6 only
                                            // while its params[7] is 0. Kinds other than 3 to 7
                                            // never hit unless their typeCode is 99.
                                            if ((enemy.engine.effects[j].type == 6 || enemy.engine.effects[j].type == 7)
                                                    && enemy.engine.effects[j].state < 100) {
                                                enemy.engine.hitDirection = enemy.engine.effects[j].facing;
                                                if (enemy.engine.effects[j].type == 7) {
                                                    enemy.processIncomingAttack(enemy.engine.effects[j].left, enemy.engine.effects[j].right,
                                                            enemy.engine.effects[j].top, enemy.engine.effects[j].bottom, 4, 0);
                                                } else if (enemy.engine.effects[j].aiVars[7] == 0) {
                                                    enemy.processIncomingAttack(enemy.engine.effects[j].left, enemy.engine.effects[j].right,
                                                            enemy.engine.effects[j].top, enemy.engine.effects[j].bottom, 6, 0);
                                                }
                                            }
                                        } else if (enemy.engine.effects[j].state < 100) {
                                            enemy.engine.hitDirection = enemy.engine.effects[j].facing;
                                            // Kind 5 hits as type 5 and kind 3 as type 7, both
                                            // passing the object index j; kind 4 hits as type 2.
                                            // Kind 5 does not hit on level 72.
                                            if (enemy.engine.effects[j].type == 5) {
                                                if (enemy.engine.level + 1 != 72) {
                                                    enemy.processIncomingAttack(enemy.engine.effects[j].left, enemy.engine.effects[j].right,
                                                            enemy.engine.effects[j].top, enemy.engine.effects[j].bottom, 5, j);
                                                }
                                            } else if (enemy.engine.effects[j].type == 3) {
                                                enemy.processIncomingAttack(enemy.engine.effects[j].left, enemy.engine.effects[j].right,
                                                        enemy.engine.effects[j].top, enemy.engine.effects[j].bottom, 7, j);
                                            } else {
                                                enemy.processIncomingAttack(enemy.engine.effects[j].left, enemy.engine.effects[j].right,
                                                        enemy.engine.effects[j].top, enemy.engine.effects[j].bottom, 2, 0);
                                            }
                                        }
                                    }
                                }
                            }
                            // Hits from projectiles and from the player's attack box
                            if (enemy.aiVars[5] == 0 && enemy.engine.enemyBodyBoxState > 1 && enemy.hittable) {
                                // In projectileMode 1, each projectile with flag [8] == 1 hits as
                                // type 3. The box starts at ([1], [2]) and is [3] pixels on each
                                // side. No projectile hits on level 72.
                                if (enemy.subSpritesActive == 1) {
                                    for (int j = 0; j < enemy.subSprites.length; j++) {
                                        if (enemy.subSprites[j] != null && enemy.subSprites[j][8] == 1 && enemy.engine.level + 1 != 72) {
                                            enemy.processIncomingAttack(enemy.subSprites[j][1], enemy.subSprites[j][1] + enemy.subSprites[j][3],
                                                    enemy.subSprites[j][2], enemy.subSprites[j][2] + enemy.subSprites[j][3], 3, 0);
                                        }
                                    }
                                }
                                // The player attack hits as type 0. hitDirection starts as the
                                // player's facing. In attackPhase 2 it is replaced by the side the
                                // player is actually on: player.posX past posX when the enemy
                                // faces 1, or player.right short of the enemy's right edge
                                // otherwise.
                                if (enemy.engine.playerAttackBoxState == 4) {
                                    if (enemy.moveMode == 2) {
                                        enemy.engine.hitDirection = enemy.engine.player.facing;
                                        if (enemy.facing == 1) {
                                            if (enemy.engine.player.posX > enemy.posX) {
                                                enemy.engine.hitDirection = 0;
                                            }
                                        } else if (enemy.engine.player.right < enemy.posX + enemy.engine.actorWidth) {
                                            enemy.engine.hitDirection = 1;
                                        }
                                    }
                                    enemy.processIncomingAttack(enemy.engine.playerAttackLeft, enemy.engine.playerAttackRight,
                                            enemy.engine.playerAttackTop, enemy.engine.playerAttackBottom, 0, 0);
                                }
                            }
                            // State 6 slides the enemy against its facing for its first four
                            // frames, using pushSteps.
                            if (enemy.action == 6 && enemy.frameIndex < 4) {
                                if (enemy.facing == 1) {
                                    enemy.posX -= enemy.engine.pushSteps[enemy.frameIndex];
                                } else {
                                    enemy.posX += enemy.engine.pushSteps[enemy.frameIndex];
                                }
                                enemy.snapToTiles();
                            }
                            if (enemy.health > 0) {
                                // While the player attacks (state 15 or more), the player's
                                // rectangle is tested against the enemy, widened by 1.5 tiles on
                                // the side the player faces. The enemy spans posY - actorHeight up
                                // to posY. With tileSize 16 the reach is 24 pixels.
                                if (enemy.engine.player.action >= 15 && !enemy.engine.enemyInRange) {
                                    if (enemy.engine.player.facing == 1) {
                                        if (enemy.engine.player.right >= enemy.posX - enemy.engine.tileSize * 3 / 2
                                                && enemy.engine.player.left <= enemy.posX + enemy.engine.actorWidth
                                                && enemy.engine.player.top <= enemy.posY
                                                && enemy.engine.player.bottom >= enemy.posY - enemy.engine.actorHeight) {
                                            enemy.engine.enemyInRange = true;
                                        }
                                    } else if (enemy.engine.player.left <= enemy.posX + enemy.engine.actorWidth + enemy.engine.tileSize * 3 / 2
                                            && enemy.engine.player.right >= enemy.posX
                                            && enemy.engine.player.top <= enemy.posY
                                            && enemy.engine.player.bottom >= enemy.posY - enemy.engine.actorHeight) {
                                        enemy.engine.enemyInRange = true;
                                    }
                                }
                                // Enemy attack box against the player's body box
                                if (!enemy.engine.exitEntered && enemy.engine.enemyAttackBoxState > 1 && enemy.hittable
                                        && enemy.engine.playerBodyBoxState == 4
                                        && enemy.engine.playerBodyLeft <= enemy.engine.enemyAttackRight
                                        && enemy.engine.playerBodyRight > enemy.engine.enemyAttackLeft
                                        && enemy.engine.playerBodyTop <= enemy.engine.enemyAttackBottom
                                        && enemy.engine.playerBodyBottom >= enemy.engine.enemyAttackTop) {
                                    // damageBase is set before recalcExtraStats and the attributes are
                                    // read after it. Example: baseStats[0] 10 gives base 15;
                                    // attackPower 40 against defence 15 gives 40 * 15 / (15 + 15)
                                    // = 20.
                                    enemy.engine.damageBase = 6 + (enemy.engine.baseStats[0] - 1);
                                    enemy.engine.recalcExtraStats();
                                    switch (enemy.engine.attackClasses[enemy.type]) {
                                        case 0:
                                            enemy.engine.damage = enemy.attackStrength * enemy.engine.damageBase / (enemy.engine.maxValues[5] + enemy.engine.damageBase);
                                            if (enemy.engine.gemPerks[4] == 1) {
                                                enemy.engine.damage -= 9 * enemy.engine.bonusPercent;
                                            }
                                            break;
                                        case 1:
                                            enemy.engine.damage = enemy.attackStrength * enemy.engine.damageBase / (enemy.engine.maxValues[6] + enemy.engine.damageBase);
                                            if (enemy.engine.gemPerks[5] == 1) {
                                                enemy.engine.damage -= 9 * enemy.engine.bonusPercent;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The element picks a resistance rate. The cut, damage * rate
                                    // * bonusPercent / 100, is passed through capReduction with
                                    // the rate before it is subtracted. With damage 20, rate 25
                                    // and multiplier 1, the cut before capReduction is 5.
                                    switch (enemy.engine.kindElements[enemy.type]) {
                                        case 0:
                                            enemy.engine.damage -= nonZeroOrOne(enemy.engine.damage * enemy.engine.bonusValues[11] * enemy.engine.bonusPercent / 100, enemy.engine.bonusValues[11]);
                                            break;
                                        case 1:
                                            enemy.engine.damage -= nonZeroOrOne(enemy.engine.damage * enemy.engine.bonusValues[10] * enemy.engine.bonusPercent / 100, enemy.engine.bonusValues[10]);
                                            break;
                                        case 2:
                                            enemy.engine.damage -= nonZeroOrOne(enemy.engine.damage * enemy.engine.bonusValues[12] * enemy.engine.bonusPercent / 100, enemy.engine.bonusValues[12]);
                                            break;
                                        case 3:
                                            enemy.engine.damage -= nonZeroOrOne(enemy.engine.damage * enemy.engine.bonusValues[13] * enemy.engine.bonusPercent / 100, enemy.engine.bonusValues[13]);
                                            break;
                                        default:
                                            break;
                                    }
                                    // At least 1 point always gets through before the kind bonuses
                                    // below.
                                    if (enemy.engine.damage <= 0) {
                                        enemy.engine.damage = 1;
                                    }
                                    // Kinds 19 to 27 under boost mode 2 deal 20 + 20 * 13 / 10 =
                                    // 46 instead of 20. Kind 16 ignores everything above and deals
                                    // a fixed share of maxValues[1]. With 120, that is 12
                                    // on level index 12 and 20 elsewhere.
                                    if (enemy.type >= 19 && enemy.type <= 27) {
                                        if (enemy.engine.bonusMode == 2) {
                                            enemy.engine.damage += enemy.engine.damage * 13 / 10;
                                        }
                                    } else if (enemy.type == 16) {
                                        if (enemy.engine.level + 1 == 13) {
                                            enemy.engine.damage = enemy.engine.maxValues[1] / 10;
                                        } else {
                                            enemy.engine.damage = enemy.engine.maxValues[1] / 6;
                                        }
                                    }
                                    enemy.engine.takeDamage(enemy.engine.damage);
                                    // Kind 16 loses all hp after landing its hit, so the kill
                                    // branch below handles it in the same frame unless the enemy
                                    // has isFrozen set.
                                    if (enemy.type == 16) {
                                        enemy.health = 0;
                                    }
                                }
                            }
                        }
                        if (!enemy.isFrozen) {
                            // Enemy defeated
                            if (enemy.health <= 0 && enemy.state != 10 && enemy.state != 11 && enemy.subSpritesActive == 0) {
                                // The enemy turns to face the player by comparing the player's
                                // centre with the enemy's right edge.
                                if (enemy.engine.player.posX + enemy.engine.bodyWidth < enemy.posX + enemy.engine.actorWidth) {
                                    enemy.facing = 0;
                                } else {
                                    enemy.facing = 1;
                                }
                                enemy.state = 10;
                                enemy.action = 5;
                                // Exp is granted only below player level 99, outside gameState 3
                                // and on levels under 70. Example: table value 40 with bonus rate
                                // 50 and multiplier 1 becomes 40 + 20 = 60. A normal kill gives 30
                                // and an elite kill gives (60 << 1) / 2 = 60. On level index 12
                                // only kind 26 gives exp.
                                if (enemy.engine.baseStats[0] < 99 && enemy.engine.gameState != 3 && enemy.engine.level < 70) {
                                    if (enemy.engine.level + 1 == 13) {
                                        if (enemy.type == 26) {
                                            enemy.engine.expReward = enemy.engine.expTable[enemy.engine.level];
                                            if (enemy.engine.bonusRates[8] != 0) {
                                                enemy.engine.expReward += enemy.engine.expReward * enemy.engine.bonusRates[8] * enemy.engine.bonusPercent / 100;
                                            }
                                            enemy.engine.addExpPopup(0, enemy.engine.expReward / 2);
                                            enemy.engine.expCurrent += enemy.engine.expReward / 2;
                                        }
                                    } else if (enemy.eliteLevel > 0) {
                                        enemy.engine.expReward = enemy.engine.expTable[enemy.engine.level];
                                        if (enemy.engine.bonusRates[8] != 0) {
                                            enemy.engine.expReward += enemy.engine.expReward * enemy.engine.bonusRates[8] * enemy.engine.bonusPercent / 100;
                                        }
                                        enemy.engine.addExpPopup(0, (enemy.engine.expReward << 1) / 2);
                                        enemy.engine.expCurrent += (enemy.engine.expReward << 1) / 2;
                                    } else {
                                        enemy.engine.expReward = enemy.engine.expTable[enemy.engine.level];
                                        if (enemy.engine.bonusRates[8] != 0) {
                                            enemy.engine.expReward += enemy.engine.expReward * enemy.engine.bonusRates[8] * enemy.engine.bonusPercent / 100;
                                        }
                                        enemy.engine.addExpPopup(0, enemy.engine.expReward / 2);
                                        enemy.engine.expCurrent += enemy.engine.expReward / 2;
                                    }
                                }
                                // These counters only grow here; skill slots 10 and 11 decide
                                // whether a kill counts.
                                if (enemy.engine.gemPerks[10] == 1) {
                                    enemy.engine.physicalBoost++;
                                }
                                if (enemy.engine.gemPerks[11] == 1) {
                                    enemy.engine.magicBoost++;
                                }
                                // Kill-count achievements
                                if (enemy.engine.level < 70 && enemy.type != 25) {
                                    if (enemy.engine.achievementProgress[9] < 999) {
                                        enemy.engine.achievementProgress[9]++;
                                        if (enemy.engine.achievementProgress[9] >= 999) {
                                            enemy.engine.unlockAchievement(9);
                                        }
                                        enemy.engine.showProgress(9, enemy.engine.achievementProgress[9]);
                                    }
                                    // Only per-kind slots of 18 or more are counted, each up to
                                    // 100 kills.
                                    if (enemy.engine.kindAchievementIndex[enemy.type] >= 18
                                            && enemy.engine.achievementProgress[enemy.engine.kindAchievementIndex[enemy.type]] < 100) {
                                        enemy.engine.achievementProgress[enemy.engine.kindAchievementIndex[enemy.type]]++;
                                        if (enemy.engine.achievementProgress[enemy.engine.kindAchievementIndex[enemy.type]] >= 100) {
                                            enemy.engine.unlockAchievement(enemy.engine.kindAchievementIndex[enemy.type]);
                                        }
                                        enemy.engine.showProgress(enemy.engine.kindAchievementIndex[enemy.type],
                                                enemy.engine.achievementProgress[enemy.engine.kindAchievementIndex[enemy.type]]);
                                    }
                                    if ((enemy.type == 2 || enemy.type == 3) && enemy.engine.achievementProgress[22] < 40) {
                                        enemy.engine.achievementProgress[22]++;
                                        if (enemy.engine.achievementProgress[22] >= 40) {
                                            enemy.engine.unlockAchievement(22);
                                        }
                                        enemy.engine.showProgress(22, enemy.engine.achievementProgress[22]);
                                    }
                                }
                                // On the 40 battle stages (the drop tables have a row each) and
                                // outside a quest, kills drop an item. Kind 25 never drops. Level
                                // index 12 skips kinds 16 and 27, and other levels skip 16, 15 and 14.
                                if (enemy.engine.level < 40 && enemy.type != 25 && !enemy.engine.questActive) {
                                    if (enemy.engine.level == 12) {
                                        if (enemy.type != 16 && enemy.type != 27) {
                                            enemy.engine.spawnDrops(enemy, enemy.posX, enemy.posY);
                                        }
                                    } else if (enemy.type != 16 && enemy.type != 15 && enemy.type != 14) {
                                        enemy.engine.spawnDrops(enemy, enemy.posX, enemy.posY);
                                    }
                                } else if (enemy.engine.level == 70) {
                                    if (enemy.type == 11) {
                                        enemy.engine.scriptController.stateSlots[3]++;
                                        if (enemy.engine.scriptController.stateSlots[3] >= 3) {
                                            enemy.engine.gameState = 3;
                                            enemy.engine.scriptController.stateSlots[0] = 38;
                                            enemy.engine.cutscene = true;
                                            enemy.engine.flags[51] = 1;
                                        }
                                    }
                                } else if (enemy.engine.level == 71) {
                                    enemy.engine.gameState = 3;
                                    enemy.engine.cutscene = true;
                                    enemy.engine.flags[51] = 1;
                                } else if (enemy.engine.level == 72) {
                                    enemy.engine.scriptController.stateSlots[3]++;
                                    if (enemy.engine.scriptController.stateSlots[3] >= 2) {
                                        enemy.engine.gameState = 3;
                                        enemy.engine.cutscene = true;
                                        enemy.engine.flags[51] = 1;
                                    }
                                }
                                // Boss defeated
                                if (enemy.engine.bossStage && enemy.type != 27 && enemy.type != 16 && enemy.type != 25) {
                                    for (int j = 0; j < enemy.engine.controlLocks.length; j++) {
                                        enemy.engine.controlLocks[j] = false;
                                    }
                                    for (int j = 0; j < 5; j++) {
                                        if (enemy.engine.achievementProgress[j] == 0 && enemy.type == enemy.engine.achievementTargets[j]) {
                                            enemy.engine.achievementProgress[j] = 1;
                                            enemy.engine.unlockAchievement(j);
                                        }
                                    }
                                    enemy.engine.auraStep = -1;
                                    enemy.engine.enemyAuraStep = -1;
                                    // Demo mode resets questManager and bossBar3 so the demo can
                                    // continue.
                                    if (enemy.engine.questActive) {
                                        enemy.engine.questManager.reset();
                                        enemy.engine.bossBar3 = 0;
                                    }
                                    enemy.engine.canSave = true;
                                    enemy.engine.cutscene = true;
                                    // canSave is always set, but level 71 leaves bossDefeated
                                    // untouched.
                                    if (enemy.engine.level != 71) {
                                        enemy.engine.bossDefeated = true;
                                    }
                                    // Active objects of kind 5 and up are switched off when the
                                    // boss dies.
                                    if (enemy.engine.effectsActive > 0) {
                                        for (int j = 0; j < enemy.engine.effects.length; j++) {
                                            if (enemy.engine.effects[j].active == 1 && enemy.engine.effects[j].type > 4) {
                                                enemy.engine.effects[j].active = 0;
                                            }
                                        }
                                    }
                                }
                                // Starts the death animation on the kill frame, after state 5 was
                                // set above.
                                enemy.advanceAnimation(2);
                            }
                            // Keep moving enemies inside the map and out of solid tiles
                            if (enemy.action == 12
                                    || (enemy.type == 4 || enemy.type == 5 || enemy.type == 17) && (enemy.action == 2 || enemy.action == 3)
                                    || enemy.action >= 22) {
                                if (enemy.posX < 0) {
                                    enemy.posX = 0;
                                } else if (enemy.posX + enemy.engine.actorWidth + 1 > enemy.engine.levelWidth) {
                                    enemy.posX = enemy.engine.levelWidth - enemy.engine.actorWidth - 1;
                                }
                                // Facing 0 scans columns left to right along the row just above
                                // the feet, (posY - 1) / tileSize, and stops at the first solid
                                // tile. With posX 100, width 40 and column 8 solid, posX becomes 8
                                // * 16 - 40 - 1 = 87. Setting col to 1000 ends the loop.
                                if (enemy.facing == 0) {
                                    for (int col = enemy.posX / enemy.engine.tileSize; col <= (enemy.posX + enemy.engine.actorWidth) / enemy.engine.tileSize; col++) {
                                        if (enemy.engine.tileMap[col][(enemy.posY - 1) / enemy.engine.tileSize] > enemy.engine.solidThreshold) {
                                            enemy.posX = col * enemy.engine.tileSize - enemy.engine.actorWidth - 1;
                                            col = 1000;
                                        }
                                    }
                                } else {
                                    // Facing 1 scans right to left and places the left edge one
                                    // pixel past the solid tile. With column 6 solid, posX becomes
                                    // 6 * 16 + 16 + 1 = 113. Setting col to -1 ends the loop.
                                    for (int col = (enemy.posX + enemy.engine.actorWidth) / enemy.engine.tileSize; col >= enemy.posX / enemy.engine.tileSize; col--) {
                                        if (enemy.engine.tileMap[col][(enemy.posY - 1) / enemy.engine.tileSize] > enemy.engine.solidThreshold) {
                                            enemy.posX = col * enemy.engine.tileSize + enemy.engine.tileSize + 1;
                                            col = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A parked kind 16 enemy is removed by setting its kind to -1, which frees the
                    // slot for the skip test at the top.
                    if (enemyActors[i].type == 16) {
                        enemyActors[i].type = -1;
                    }
                    // A parked kind 26 on bossLevel resets the boss counters and parks every
                    // enemy, including itself, with activity 0. This repeats on each pass for as
                    // long as it stays parked.
                    if (enemyActors[i].engine.level == enemyActors[i].engine.bossLevel && enemyActors[i].type == 26) {
                        enemyActors[i].engine.bossBarPhase = 0;
                        enemyActors[i].engine.minionsKilled = 0;
                        for (int j = 0; j < enemyActors[i].engine.enemyActors.length; j++) {
                            enemyActors[i].engine.enemyActors[j].state = 11;
                            enemyActors[i].engine.enemyActors[j].active = 0;
                        }
                    }
                }
            }
        }
    }

    /*
     * Runs a fixed pool of Effect slots in effects for a tile-based level, alongside the level's
     * images, player and collision map. spawnEffect claims the first inactive slot at or after a
     * given index. It fills that slot's position, size, frame, timer and per-kind data array from
     * the source effect, the player, the camera position or the collision map. updateEffects then
     * advances every active slot once per call: straight movers go through shiftActor, homing kinds
     * 9 and 12 go through stepHoming and sqrtLong, and most kinds refresh their cellX0..cellY1 hit
     * box. Both methods share effectsActive as a has-work flag and read effectVariant as a spacing
     * multiplier, and updateEffects writes effectsCanHit; every slot of effects must hold an Effect
     * before either runs.
     */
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
	public final void spawnEffect(int side, Effect src, int kind, int strength, int firstSlot) {
		// Stops at the first inactive slot at or after firstSlot; when none is free the call changes
		// nothing. Raising effectsActive makes updateEffects resume scanning.
		for (int slot = firstSlot; slot < effects.length; ++slot) {
			if (effects[slot].active == 0) {
				effectsActive = 1;
				effects[slot].active = 1;
				// Kind 3 skips this reset because its case allocates a fresh data array and sets
				// step, dir and strength itself.
				if (kind != 3) {
					Effect effect = effects[slot];
					if (effect.aiVars != null) {
						effect.aiVars = null;
					}
					effect.state = 0;
					effect.action = 0;
					effect.power = 0;
				}
				switch (kind) {
					case 0: {
						effects[slot].aiVars = new int[2];
						// Side 1 starts 40 pixels right of the source. Any other side places the
						// 42-wide body so that it ends 40 pixels inside the source's right edge at
						// actorWidth, e.g. with actorWidth 48, x = src.x - 34.
						if (side == 1) {
							effects[slot].posX = src.posX + 40;
							effects[slot].action = 0;
						} else {
							effects[slot].posX = src.posX + actorWidth - 42 - 40;
							effects[slot].action = 2;
						}
						effects[slot].posY = src.posY - 35;
						// A kind-9 source gets the small 21x21 variant, whose data[0] = 1 makes
						// updateEffects cycle its frames through 4 to 6.
						if (src.type == 9) {
							effects[slot].width = 21;
							effects[slot].height = 21;
							effects[slot].frameId = 4;
							effects[slot].power = strength;
							effects[slot].aiVars[0] = 1;
							break;
						}
						effects[slot].width = 42;
						effects[slot].height = 17;
						effects[slot].frameId = 0;
						effects[slot].power = strength;
						effects[slot].aiVars[0] = 0;
						break;
					}
					case 1:
					case 2: {
						// Side 3 moves down in shiftActor, so this variant starts 8 pixels above
						// the source; otherwise it starts 12 above with dir 3.
						if (side == 3) {
							effects[slot].posY = src.posY + 16 - 24;
							effects[slot].action = 0;
						} else {
							effects[slot].posY = src.posY - 12;
							effects[slot].action = 3;
						}
						effects[slot].posX = src.posX + 6;
						effects[slot].width = 7;
						effects[slot].height = 36;
						effects[slot].power = strength;
						effects[slot].frameId = 2;
						break;
					}
					case 3: {
						effects[slot].aiVars = new int[5];
						effects[slot].aiVars[0] = 0;
						// Each kind-3 effect is offset 40 pixels per slot past slot 21, to the
						// right for side 1 and to the left otherwise, e.g. slot 23 with side 1
						// lands at anchorX + 100.
						if (anchorIndex == -1) {
							anchorIndex = slot;
							anchorX = src.posX;
							anchorY = src.posY;
							if (side == 1) {
								effects[slot].posX = src.posX + 20 + 40 * (slot - 21);
							} else {
								effects[slot].posX = src.posX - 45 - 40 * (slot - 21);
							}
							effects[slot].posY = src.posY;
						} else {
							if (side == 1) {
								effects[slot].posX = anchorX + 20 + 40 * (slot - 21);
							} else {
								effects[slot].posX = anchorX - 45 - 40 * (slot - 21);
							}
							effects[slot].posY = anchorY;
						}
						effects[slot].facing = 1;
						effects[slot].frameId = 0;
						effects[slot].action = 0;
						effects[slot].power = strength;
						effects[slot].active = 1;
						effects[slot].state = 0;
						break;
					}
					case 4: {
						effects[slot].aiVars = new int[2];
						// Spaced 80 pixels per effectVariant firstSlot the camera and clamped to
						// 0..levelWidth - 71 so the 70-pixel body stays inside the level; y sits
						// 192 below cameraY.
						effects[slot].posX = cameraX + 5 + effectVariant * 80;
						if (effects[slot].posX < 0) {
							effects[slot].posX = 0;
						} else if (effects[slot].posX + 70 + 1 > levelWidth) {
							effects[slot].posX = levelWidth - 70 - 1;
						}
						effects[slot].facing = 1;
						effects[slot].posY = cameraY + 240 - 48;
						effects[slot].frameId = 0;
						effects[slot].action = 0;
						effects[slot].power = strength;
						effects[slot].active = 1;
						effects[slot].state = 0;
						break;
					}
					case 5: {
						effects[slot].aiVars = new int[8];
						effects[slot].aiVars[6] = 1;
						effects[slot].posX = src.posX;
						effects[slot].posY = src.posY - 10;
						effects[slot].frameId = 0;
						effects[slot].action = bonusCounter;
						++bonusCounter;
						effects[slot].power = strength;
						effects[slot].active = 1;
						effects[slot].state = 0;
						effects[slot].width = 20;
						effects[slot].height = 55;
						effects[slot].facing = 0;
						break;
					}
					case 6:
					case 11: {
						effects[slot].aiVars = new int[9];
						effects[slot].aiVars[2] = 0;
						// data[4] is set above the source by a quarter of spriteHeights[src.kind
						// + 2]. Side 0 starts at cameraX + 320 less 48 per unit of
						// abs(effectVariant) and records cameraX - 50 in data[3]; side 1 mirrors
						// this. Each unit of effectVariant also moves the effect 25 below data[4].
						if (kind == 11) {
							effects[slot].aiVars[4] = src.posY - spriteHeights[src.type + 2] / 4;
							effects[slot].aiVars[5] = 0;
							effects[slot].aiVars[7] = 0;
							if (bonusMode != 2) {
								if (side == 0) {
									effects[slot].aiVars[3] = cameraX - 50;
									effects[slot].posX = cameraX + 320 - 48 * Math.abs(effectVariant);
								} else {
									effects[slot].aiVars[3] = cameraX + 320 + 30;
									effects[slot].posX = cameraX - 48 + 48 * Math.abs(effectVariant);
								}
								effects[slot].posY = effects[slot].aiVars[4] + 25 * effectVariant;
							} else {
								// In bonusMode 2, spawns whose firstSlot exceeds 1 start a further 160
								// pixels back, opposite their direction of travel.
								if (side == 0) {
									effects[slot].aiVars[3] = cameraX - 50;
									if (firstSlot > 1) {
										effects[slot].posX = cameraX + 320 - 48 * Math.abs(effectVariant) + 160;
									} else {
										effects[slot].posX = cameraX + 320 - 48 * Math.abs(effectVariant);
									}
								} else {
									effects[slot].aiVars[3] = cameraX + 320 + 30;
									if (firstSlot > 1) {
										effects[slot].posX = cameraX - 48 + 48 * Math.abs(effectVariant) - 160;
									} else {
										effects[slot].posX = cameraX - 48 + 48 * Math.abs(effectVariant);
									}
								}
								effects[slot].posY = effects[slot].aiVars[4] + 25 * effectVariant;
							}
							effects[slot].width = 50;
							effects[slot].height = 35;
							effects[slot].power = strength;
						} else if (src.type != 20 && src.type != 22) {
							effects[slot].aiVars[3] = cameraX + 25 + 48 * effectVariant;
							if (effects[slot].aiVars[3] < 0) {
								effects[slot].aiVars[3] = 0;
							} else if (effects[slot].aiVars[3] + 35 + 1 > levelWidth) {
								effects[slot].aiVars[3] = levelWidth - 35 - 1;
							}
							effects[slot].aiVars[4] = findSolidTileRow(0, effects[slot].aiVars[3], src.posY - spriteHeights[0]);
							effects[slot].aiVars[5] = 0;
							effects[slot].aiVars[7] = 0;
							effects[slot].posX = effects[slot].aiVars[3] - 15;
							effects[slot].posY = cameraY + fallStartOffsets[effectVariant];
							effects[slot].width = 35;
							effects[slot].height = 50;
							effects[slot].power = strength;
						} else {
							effects[slot].aiVars[8] = 1;
							effects[slot].aiVars[3] = src.posX - 25 + 48 * effectVariant;
							if (effects[slot].aiVars[3] < 0) {
								effects[slot].aiVars[3] = 0;
							} else if (effects[slot].aiVars[3] + 35 + 1 > levelWidth) {
								effects[slot].aiVars[3] = levelWidth - 35 - 1;
							}
							effects[slot].aiVars[4] = findSolidTileRow(0, effects[slot].aiVars[3], src.posY - spriteHeights[0]);
							effects[slot].aiVars[5] = 0;
							effects[slot].aiVars[7] = 1;
							effects[slot].posX = effects[slot].aiVars[3] - 15;
							effects[slot].posY = fallStartOffsets[effectVariant + 1];
							effects[slot].width = 35;
							effects[slot].height = 50;
							effects[slot].power = strength;
						}
						effects[slot].frameId = 0;
						effects[slot].action = 0;
						effects[slot].active = 1;
						effects[slot].state = 0;
						// Only kind 11 keeps the caller's side; kind 6 is always side 1, and the
						// shared side assignment after the switch skips both.
						if (kind == 11) {
							effects[slot].facing = side;
							break;
						}
						effects[slot].facing = 1;
						break;
					}
					case 7: {
						// Position comes firstSlot animState[3] and [4], not firstSlot src. Side 1 starts at
						// animState[3] itself because the -20 and +20 cancel; otherwise it starts
						// 25 to its left. Both start 17 above animState[4]. data[3] is the
						// vertical drift applied on each update while dir is 1.
						animFrameCount++;
						effects[slot].aiVars = new int[8];
						effects[slot].aiVars[3] = randomInt(6) - 3;
						if (side == 1) {
							effects[slot].posX = animState[3] - 20 + 20;
							effects[slot].posY = animState[4] + 3 - 20;
						} else {
							effects[slot].posX = animState[3] + 10 - 35;
							effects[slot].posY = animState[4] + 3 - 20;
						}
						effects[slot].width = 55;
						effects[slot].height = 16;
						effects[slot].frameId = 0;
						effects[slot].action = 1;
						effects[slot].power = strength;
						effects[slot].active = 1;
						effects[slot].state = 1;
						break;
					}
					case 9: {
						// data[4] is the speed and data[5] a one-time boost added when stepHoming
						// aims. data[8] and data[9] are the vertical and horizontal velocity, and
						// data[10] = 0 marks the effect as not yet aimed.
						effects[slot].aiVars = new int[11];
						effects[slot].aiVars[4] = 4;
						effects[slot].aiVars[5] = 8;
						effects[slot].aiVars[8] = -7;
						effects[slot].aiVars[9] = 6;
						effects[slot].aiVars[10] = 0;
						// && binds tighter than ||, so this matches any kind-19 source, or a
						// kind-22 source whose data[2] is -12. data[6] stores a variant chosen by
						// source kind, picked at random for kind 25 and the fallback branch.
						if (src.type == 19 || src.type == 22 && src.aiVars[2] == -12) {
							effects[slot].posX = src.posX + actorWidth / 2 - 10;
							effects[slot].aiVars[6] = 2;
							effects[slot].posY = src.posY - actorHeight;
						} else if (src.type == 21) {
							effects[slot].posX = src.posX + actorWidth / 2 - 10;
							effects[slot].aiVars[6] = 3;
							effects[slot].posY = src.posY - actorHeight;
						} else if (src.type == 22) {
							if (src.aiVars[2] == -11) {
								effects[slot].posX = src.posX + actorWidth / 2 - 10;
								effects[slot].aiVars[6] = 0;
								effects[slot].posY = src.posY - actorHeight;
							}
						}
						else if (src.type == 25) {
							effects[slot].posX = src.posX + actorWidth / 2 - 10;
							effects[slot].aiVars[6] = randomInt(4);
							effects[slot].posY = src.posY - actorHeight;
						}
						else if (src.type == 26) {
							effects[slot].posX = src.posX + actorWidth / 2 - 10;
							effects[slot].aiVars[6] = 0;
							effects[slot].posY = src.posY - actorHeight;
						}
						else {
							// Sources without a special case fire firstSlot beside themselves: 20 right
							// of their cell for side 1, 35 left otherwise, and 15 above src.y.
							if (side == 1) {
								effects[slot].posX = src.posX + actorWidth + 20;
							} else {
								effects[slot].posX = src.posX - 35;
							}
							effects[slot].aiVars[6] = randomInt(4);
							effects[slot].posY = src.posY - 15;
						}
						// The player's position at spawn time becomes the fixed point that
						// stepHoming aims at.
						effects[slot].aiVars[1] = player.posX;
						effects[slot].aiVars[2] = player.posY;
						effects[slot].width = 22;
						effects[slot].height = 48;
						effects[slot].frameId = 0;
						effects[slot].action = 0;
						effects[slot].power = strength;
						effects[slot].active = 1;
						effects[slot].state = 0;
						break;
					}
					case 12: {
						// A larger 45x45 homing effect that always starts above the source's
						// center, aims 40 above the player and animates firstSlot frame 17.
						effects[slot].aiVars = new int[11];
						effects[slot].aiVars[4] = 4;
						effects[slot].aiVars[5] = 8;
						effects[slot].aiVars[8] = -7;
						effects[slot].aiVars[9] = 6;
						effects[slot].aiVars[10] = 0;
						effects[slot].posX = src.posX + actorWidth / 2 - 10;
						effects[slot].aiVars[6] = 0;
						effects[slot].posY = src.posY - actorHeight;
						effects[slot].aiVars[1] = player.posX;
						effects[slot].aiVars[2] = player.posY - 40;
						effects[slot].width = 45;
						effects[slot].height = 45;
						effects[slot].frameId = 17;
						effects[slot].action = 0;
						effects[slot].power = strength;
						effects[slot].active = 1;
						effects[slot].state = 0;
						break;
					}
					case 10: {
						effects[slot].aiVars = new int[2];
						// Sources of kind 23 or 24 spread successive strikes 40 pixels apart per
						// effectVariant. Every variant sits slightly left of the player, 15 for side
						// 1 and 5 otherwise, and is clamped like kind 4.
						if (src.type == 23 || src.type == 24) {
							if (side == 1) {
								effects[slot].posX = player.posX - 15 + 40 * effectVariant;
							} else {
								effects[slot].posX = player.posX - 5 + 40 * effectVariant;
							}
						} else if (side == 1) {
							effects[slot].posX = player.posX - 15;
						} else {
							effects[slot].posX = player.posX - 5;
						}
						if (effects[slot].posX < 0) {
							effects[slot].posX = 0;
						} else if (effects[slot].posX + 70 + 1 > levelWidth) {
							effects[slot].posX = levelWidth - 70 - 1;
						}
						// tileX is the probed column in pixels: player.x + 6, or a fixed 352 when
						// scriptController.stage is 2. The scan starts at row player.col / tileSize.
						int probeX = player.posX + 6;
						int col = player.top;
						int tileX = probeX;
						int startRow = col / tileSize;
						int groundY = 0;
						if (scriptController.stage == 2) {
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
									while (k < stageLoader.groupIdsA[stageLoader.sceneKind].length) {
										if (tileMap[tileX / tileSize][row] == stageLoader.groupIdsA[stageLoader.sceneKind][k]) {
											groundY = row * tileSize;
											row = 10000;
											k = 10000;
										}
										++k;
									}
								}
							}
						}
						effects[slot].posY = groundY;
						effects[slot].width = 30;
						effects[slot].height = 55;
						effects[slot].frameId = 0;
						effects[slot].action = 0;
						effects[slot].power = strength;
						effects[slot].active = 1;
						effects[slot].state = 0;
						break;
					}
					default:
						break;
				}
				// Kinds 3, 4, 5, 6 and 11 set side inside their cases, so only the other kinds
				// take the caller's side here.
				if (kind != 3 && kind != 4 && kind != 6 && kind != 5 && kind != 11) {
					effects[slot].facing = side;
				}
				effects[slot].type = kind;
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
				actor.posX -= amount;
				return;
			}
			case 1: {
				actor.posX += amount;
				return;
			}
			case 2: {
				actor.posY -= amount;
				return;
			}
			case 3: {
				actor.posY += amount;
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
	private void stepHoming(Effect effect) {
		if (effect.state != 0) {
			return;
		}
		if (effect.aiVars[10] == 0) {
			int dx = effect.aiVars[1] + spriteWidths[0] / 2 - effect.posX;
			int dy = effect.aiVars[2] - effect.posY;
			int distSquared;
			// A zero distance keeps the preset velocities, which avoids dividing by zero.
			if ((distSquared = dx * dx + dy * dy) > 0) {
				effect.aiVars[4] += effect.aiVars[5];
				effect.aiVars[8] = (short) (effect.aiVars[4] * dy / sqrtLong(distSquared));
				effect.aiVars[9] = (short) (effect.aiVars[4] * dx / sqrtLong(distSquared));
			}
			effect.aiVars[10] = 1;
		}
		effect.posX += effect.aiVars[9];
		effect.posY += effect.aiVars[8];
		if (effect.type != 12) {
			if (effect.intersects(player)) {
				effect.state = 1;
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
        int root = 0;
        long value = n;
        int bit = 1048576;
        while (bit != 0) {
            int trial = root + bit;
            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root += bit;
            }
            bit >>= 2;
        }
        return root;
    }
	
	/**
	 * Advances every active effect by one update and clears effectsActive once no slot is active.
	 */
	private void updateEffects() {
		if (effectsActive == 0) {
			return;
		}
		effectsActive = 0;
		for (int slot = 0; slot < effects.length; ++slot) {
			if (effects[slot].active == 1) {
				effectsActive = 1;
				// A step of 100 or more freezes a slot: it stays active and keeps effectsActive set
				// but is not moved. A step of 99 sets effectsCanHit here, and for kinds 1 and 2 it
				// also raises the speed from 12 to 16.
				if (effects[slot].state >= 100) {
					continue;
				}
				if (effects[slot].state == 99) {
					effectsCanHit = 1;
				}
				switch (effects[slot].type) {
					case 0: {
						// Moves 14 per update, then limits the hit box to the leading end. Side 0
						// drops the trailing 24 pixels on the right and side 1 drops them on the
						// left, with a 1-pixel inset elsewhere, so a 42-wide body hits over 17
						// pixels. Any other side leaves the bounds unchanged.
						shiftActor(effects[slot], effects[slot].facing, 14);
						int leftInset = 1;
						int topInset = 1;
						int bottomInset = 1;
						int tailInset = 24;
						int headInset = tailInset;
						int edgeInset = 1;
						int index = slot;
						switch (this.effects[index].facing) {
							case 0: {
								this.effects[index].left = this.effects[index].posX + leftInset;
								this.effects[index].right = this.effects[index].posX + this.effects[index].width - tailInset;
								this.effects[index].top = this.effects[index].posY + topInset;
								this.effects[index].bottom = this.effects[index].posY + this.effects[index].height - bottomInset;
								break;
							}
							case 1: {
								this.effects[index].left = this.effects[index].posX + headInset;
								this.effects[index].right = this.effects[index].posX + this.effects[index].width - edgeInset;
								this.effects[index].top = this.effects[index].posY + topInset;
								this.effects[index].bottom = this.effects[index].posY + this.effects[index].height - bottomInset;
								break;
							}
						}
						// Only the small variant animates: its frame counts up, and on reaching a
						// multiple of 7 it resets to 4, so it cycles 4 to 6.
						if (effects[slot].aiVars[0] != 1) {
							continue;
						}
						effects[slot].frameId++;
						if (effects[slot].frameId % 7 != 0) {
							continue;
						}
						effects[slot].frameId = 4;
						continue;
					}
					case 1:
					case 2: {
						if (effects[slot].state != 99) {
							shiftActor(effects[slot], effects[slot].facing, 12);
						} else {
							shiftActor(effects[slot], effects[slot].facing, 16);
						}
						if (effects[slot].type == 0) {
							placeSprite(slot, 3, 1);
							continue;
						}
						placeSprite(slot, 1, 3);
						continue;
					}
					case 3: {
						effectsCanHit = 1;
						setFrameBounds(effects[slot], 3, 0, 0);
						continue;
					}
					case 4: {
						effectsCanHit = 1;
						setFrameBounds(effects[slot], 3, 0, 0);
						continue;
					}
					case 5: {
						effectsCanHit = 1;
						// Follows npcActors[0] when level + 1 is 72 and the player otherwise,
						// sitting 10 higher while player.state exceeds 23.
						if (level + 1 == 72) {
							effects[slot].posX = npcActors[0].posX + 10;
							if (player.action > 23) {
								effects[slot].posY = npcActors[0].posY - 10;
								continue;
							}
							effects[slot].posY = npcActors[0].posY;
							continue;
						}
						effects[slot].posX = player.posX;
						if (player.action > 23) {
							effects[slot].posY = player.posY - 10;
							continue;
						}
						effects[slot].posY = player.posY;
						continue;
					}
					case 6:
					case 11: {
						effectsCanHit = 1;
						// Moves only once dir is 1, which spawnEffect never sets for these kinds:
						// kind 11 slides 12 along its side, and kind 6 drops 50 per update.
						if (effects[slot].action == 1) {
							if (effects[slot].type == 11) {
								shiftActor(effects[slot], effects[slot].facing, 12);
							} else {
								shiftActor(effects[slot], 3, 50);
							}
						}
						placeSpriteFromBottom(slot, 0, 0);
						continue;
					}
					case 7: {
						effectsCanHit = 1;
						// While dir is 1, moves 25 horizontally per update and drifts vertically
						// by data[3]. The hit box sits above y and is offset 20 right for side 0
						// and 20 left otherwise.
						if (effects[slot].action == 1) {
							Effect actor = effects[slot];
							int drift = effects[slot].aiVars[3];
							switch (effects[slot].facing) {
								case 0:
									actor.posX -= 25;
									break;
								case 1:
									actor.posX += 25;
									break;
								default:
									break;
							}
							actor.posY += drift;
						}
						if (effects[slot].facing == 0) {
							effects[slot].left = effects[slot].posX + 20;
							effects[slot].right = effects[slot].posX + 20 + effects[slot].width;
							effects[slot].top = effects[slot].posY - 20 - effects[slot].height;
							effects[slot].bottom = effects[slot].posY - 20;
							continue;
						}
						effects[slot].left = effects[slot].posX - 20;
						effects[slot].right = effects[slot].posX - 20 + effects[slot].width;
						effects[slot].top = effects[slot].posY - 20 - effects[slot].height;
						effects[slot].bottom = effects[slot].posY - 20;
						continue;
					}
					case 10: {
						effectsCanHit = 1;
						setFrameBounds(effects[slot], 3, 0, 0);
						placeSprite(slot, 0, 0);
						continue;
					}
					case 9: {
						// While timeFrozen is true, kind-9 effects are skipped entirely and neither
						// move nor set effectsCanHit. Homing runs only while dir is 1; until then,
						// only the frame bounds are set.
						if (timeFrozen) {
							continue;
						}
						effectsCanHit = 1;
						if (effects[slot].action == 1) {
							stepHoming(effects[slot]);
							placeSpriteFromBottom(slot, 6, 12);
							continue;
						}
						setFrameBounds(effects[slot], 3, 5, 0);
						continue;
					}
					case 12: {
						// Homes from its first update, because spawn leaves dir at 0, and stops
						// updating once dir is nonzero. Frames cycle 17 to 19, resetting whenever
						// the frame reaches a multiple of 20.
						if (effects[slot].action != 0) {
							continue;
						}
						stepHoming(effects[slot]);
						placeSprite(slot, 14, 14);
						effects[slot].frameId++;
						if (effects[slot].frameId % 20 != 0) {
							continue;
						}
						effects[slot].frameId = 17;
						continue;
					}
				}
			}
		}
	}


    /*
     * Runs the per-tick battle logic for effects and spawns new entities. updateEffect is the entry
     * point for one effect. It branches on the effect type. Animated types step through animationTable
     * via advanceAnimation. Damaging types test the hero's attack box with heroAttackReaches and
     * the hero region with hitHero, which turns effect power into damage using the stats and bonus
     * tables. An effect is removed by moving its y to 10000. Many branches also zero its box so
     * later overlap tests miss it. spawnDrops picks a type for each empty slot in entities and
     * passes it to spawnEntity through the shared currentType field.
     */
    /**
     * Recomputes an effect's collision box from frameBoxes for its current frame, shrinking it
     * horizontally by inset on each side. Direction 1 and type 5 take the offsets as stored. Other
     * directions mirror them across the frame width in effectWidths. Example: width 40, box left 5
     * and right 30 gives a mirrored span of x+10 to x+35. The flag and extra arguments are not
     * read.
     */
    private void setFrameBounds(Effect effect, int flag, int inset, int extra) {
        if (frameBoxes != null) {
            if (effect.facing == 1) {
                if (frameBoxes[effect.type - 3][effect.frameId].length >= 4) {
                    effect.left = effect.posX + frameBoxes[effect.type - 3][effect.frameId][0] + inset;
                    effect.right = effect.posX + frameBoxes[effect.type - 3][effect.frameId][2] - inset;
                    effect.bottom = effect.posY + frameBoxes[effect.type - 3][effect.frameId][3];
                    effect.top = effect.posY + frameBoxes[effect.type - 3][effect.frameId][1];
                }
            } else if (effect.type == 5) {
                if (frameBoxes[effect.type - 3][effect.frameId].length >= 4) {
                    effect.left = effect.posX + frameBoxes[effect.type - 3][effect.frameId][0] + inset;
                    effect.right = effect.posX + frameBoxes[effect.type - 3][effect.frameId][2] - inset;
                    effect.bottom = effect.posY + frameBoxes[effect.type - 3][effect.frameId][3];
                    effect.top = effect.posY + frameBoxes[effect.type - 3][effect.frameId][1];
                }
            } else if (frameBoxes[effect.type - 3][effect.frameId].length >= 4) {
                // Kotak tumbukan dicerminkan terhadap lebar frame
                effect.left = effect.posX + effectWidths[effect.type - 3] - frameBoxes[effect.type - 3][effect.frameId][2] + inset;
                effect.right = effect.posX + effectWidths[effect.type - 3] - frameBoxes[effect.type - 3][effect.frameId][0] - inset;
                effect.bottom = effect.posY + frameBoxes[effect.type - 3][effect.frameId][3];
                effect.top = effect.posY + frameBoxes[effect.type - 3][effect.frameId][1];
            }
        }
    }

    /**
     * Sets the box of effects[index] from its top-left origin and size, inset by dx horizontally
     * and dy vertically. Example: x 100, width 32, dx 4 gives left 104 and right 128.
     */
    private void placeSprite(int index, int dx, int dy) {
        effects[index].left = effects[index].posX + dx;
        effects[index].right = effects[index].posX + effects[index].width - dx;
        effects[index].top = effects[index].posY + dy;
        effects[index].bottom = effects[index].posY + effects[index].height - dy;
    }

    /**
     * Like placeSprite, but y is the bottom edge and the box extends upward by height. Type 5 is
     * also shifted right by 40 pixels per sequence step, so sequence 2 moves the box 80 pixels.
     */
    private void placeSpriteFromBottom(int index, int dx, int dy) {
        if (effects[index].type == 5) {
            effects[index].left = effects[index].posX + dx + effects[index].action * 40;
            effects[index].right = effects[index].posX + effects[index].width - dx + effects[index].action * 40;
            effects[index].top = effects[index].posY - effects[index].height + dy;
            effects[index].bottom = effects[index].posY - dy;
        } else {
            effects[index].left = effects[index].posX + dx;
            effects[index].right = effects[index].posX + effects[index].width - dx;
            effects[index].top = effects[index].posY - effects[index].height + dy;
            effects[index].bottom = effects[index].posY - dy;
        }
    }

    /**
     * Reports whether the hero's current attack reaches the effect, which lets the caller skip the
     * hero hit for that tick. It can only be true when the hero's action is 15 to 19 and
     * playerAttackBoxState is exactly 4. The range argument is not read.
     */
    private boolean heroAttackReaches(Effect effect, int range) {
        if (player.action >= 15 && player.action <= 19 && playerAttackBoxState == 4)
            switch (effect.facing) {
                case 0:
                    // For direction 0, the hero must be on the effect's left side (the +6 terms
                    // cancel). The attack must reach effect.left, and its vertical span must lie
                    // inside the effect's span.
                    if (player.right + 6 <= effect.left + 6 && playerAttackRight >= effect.left && playerAttackTop <= effect.bottom && playerAttackBottom >= effect.top)
                        return true;
                    break;
                case 1:
                    // Mirror of case 0: the hero must be on the effect's right side, and the
                    // attack's left edge must reach effect.right.
                    if (playerAttackLeft <= effect.right && player.left - 6 >= effect.right - 6 && playerAttackTop <= effect.bottom && playerAttackBottom >= effect.top)
                        return true;
                    break;
                default:
                    // For vertical directions the attack must overlap horizontally and lie at
                    // least 6 pixels inside the effect's top and bottom.
                    if (playerAttackLeft <= effect.right && playerAttackRight >= effect.left
                            && playerAttackTop <= effect.bottom - 6
                            && playerAttackBottom >= effect.top + 6)
                        return true;
                    break;
            }
        return false;
    }

    /**
     * Memberikan damage dari efek kepada hero bila kotak efek berada di area serangan.
     */
    private void hitHero(Effect effect) {
        // Both direction branches test the same effect box with isInRegion, so every direction
        // uses one hero-region test.
        if (effect.facing <= 1 && isInRegion(effect.left, effect.right, effect.top, effect.bottom) || effect.facing >= 2 && isInRegion(effect.left, effect.right, effect.top, effect.bottom)) {
            if (effect.type != 2 && effect.type != 1) {
                // Equals baseStats[0] + 5. recalcExtraStats runs before maxValues[6] is read.
                damageBase = 6 + (baseStats[0] - 1);
                recalcExtraStats();
                // Example: baseStats[0] 3 gives damageBase 8, and power 100 with maxValues[6] 12
                // gives 100*8/20 = 40. Integer division truncates.
                damage = effect.power * damageBase / (maxValues[6] + damageBase);
                if (effectElements[effect.type] != -1) switch (effectElements[effect.type]) {
                    case 0:
                        // The index 21 - 10 is 11, so case 0 scales with bonusValues[11]. Example:
                        // damage 40, bonusValues[11] 5 and bonusPercent 10 pass 40*5*10/100 = 20
                        // to nonZeroOrOne.
                        damage -= nonZeroOrOne(damage * bonusValues[21 - 10] * bonusPercent / 100, bonusValues[21 - 10]);
                        break;
                    case 1:
                        damage -= nonZeroOrOne(damage * bonusValues[21 - 11] * bonusPercent / 100, bonusValues[21 - 11]);
                        break;
                    case 2:
                        damage -= nonZeroOrOne(damage * bonusValues[21 - 9] * bonusPercent / 100, bonusValues[21 - 9]);
                        break;
                    case 3:
                        damage -= nonZeroOrOne(damage * bonusValues[21 - 8] * bonusPercent / 100, bonusValues[21 - 8]);
                        break;
                }
                // Each type mapped here loses a flat 9 * bonusPercent, but only when the matching
                // star (gemPerks[4] or gemPerks[5]) equals 1.
                if (effectAttackClasses[effect.type] != -1)
                    switch (effectAttackClasses[effect.type]) {
                        case 0:
                            if (gemPerks[4] == 1) damage -= 9 * bonusPercent;
                            break;
                        case 1:
                            if (gemPerks[5] == 1) damage -= 9 * bonusPercent;
                            break;
                    }
            } else {
                // Types 1 and 2 ignore power and deal an eighth of maxValues[1]; example 200 gives
                // 25.
                damage = maxValues[1] / 8;
            }
            // Types 0, 2 and 12 start the 100-to-104 impact countdown in updateEffect, so each
            // hits only once.
            if (effect.type == 0 || effect.type == 2 || effect.type == 12) effect.state = 100;
            // Reductions can push damage to zero or below, so every hit deals at least 1.
            if (damage <= 0) damage = 1;
            takeDamage(damage);
            // tambahan action untuk efek
            if (effect.type == 9) {
                effect.action = 2;
                effect.aiVars[0] = 0;
            } else if (effect.type == 11) {
                effect.action = 2;
                effect.aiVars[0] = 0;
                effect.state = 2;
                effect.posY = effect.aiVars[4];
            }
        }
    }

    /**
     * Reports whether an effect has left the 320 by 240 view in its direction of travel.
     * Directions 0 and 1 are horizontal, and 2 and 3 are vertical. Example for direction 0 with
     * margin 40: cameraX 100 and x 55 give 95 < 100, so the effect counts as gone.
     */
    private boolean isOutOfView(Effect effect, int margin) {
        switch (effect.facing) {
            case 0:
                if (effect.posX + margin < cameraX) return true;
                break;
            case 1:
                if (effect.posX > cameraX + 320) return true;
                break;
            case 2:
                if (effect.bottom < cameraY) return true;
                break;
            case 3:
                if (effect.posY > cameraY + 240) return true;
                break;
        }
        return false;
    }

    /**
     * Moves an effect's frame cursor data[0] through animationTable and handles the end of each
     * sequence. Each type has its own rule: loop, switch to another sequence, hold, or remove by
     * setting y to 10000. The frame field is set from the table at the cursor.
     */
    private void advanceAnimation(Effect effect) {
        switch (effect.type) {
            case 3:
                // When the cursor reaches 4, the anchor's counter data[1] grows by one, up to 4,
                // and another type 3 actor is spawned. The entry at index data[1] is then placed
                // 32 pixels further along. Example: counter 2 while facing direction 1 gives
                // player.x + 84.
                if (effect.aiVars[0] == 4 && effects[anchorIndex].aiVars[1] < 4) {
                    effects[anchorIndex].aiVars[1]++;
                    spawnEffect(player.facing, player, 3, 1, 21);
                    if (player.facing == 1) {
                        effects[effects[anchorIndex].aiVars[1]].posX = player.posX + 20 + 32 * effects[anchorIndex].aiVars[1];
                    } else {
                        effects[effects[anchorIndex].aiVars[1]].posX = player.posX - 40 - 32 * effects[anchorIndex].aiVars[1];
                    }
                }
                if (effect.aiVars[0] == 9) grantReward(2);
                break;
            case 6:
            case 11:
                // While status is below 2, data[2] counts intro ticks. When it reaches the length
                // of sequence row 0 it is clamped and the effect settles into looping sequence 1
                // with status 1.
                if (effect.state < 2) {
                    effect.aiVars[2]++;
                    if (effect.aiVars[2] >= animationTable[effect.type - 3][0].length) {
                        effect.aiVars[2] = animationTable[effect.type - 3][0].length - 1;
                        effect.action = 1;
                        effect.state = 1;
                    }
                }
                if (effect.state > 0) {
                    // At the end of a row, status 1 restarts the loop, while any other positive
                    // status (2, set on landing or on a hit) removes the effect.
                    if (effect.aiVars[0] >= animationTable[effect.type - 3][effect.action].length) {
                        effect.aiVars[0] = 0;
                        if (effect.state == 1) effect.action = 1;
                        else effect.posY = 10000;
                    } else {
                        effect.frameId = animationTable[effect.type - 3][effect.action][effect.aiVars[0]];
                        effect.aiVars[0]++;
                    }
                }
                break;
            case 7:
                if (effect.state > 0) {
                    if (effect.aiVars[0] >= animationTable[effect.type - 3][effect.action].length) {
                        effect.aiVars[0] = 0;
                        effect.action = 1;
                    } else {
                        effect.frameId = animationTable[effect.type - 3][effect.action][effect.aiVars[0]];
                        effect.aiVars[0]++;
                    }
                }
                break;
            case 9:
                if (effect.state >= 0) {
                    if (effect.aiVars[0] >= animationTable[effect.type - 3][effect.action].length) {
                        // Sequence 2 is the closing animation, so finishing it removes the effect;
                        // any other sequence falls back to looping sequence 1.
                        if (effect.action == 2) effect.posY = 10000;
                        else {
                            effect.aiVars[0] = 0;
                            effect.action = 1;
                        }
                    } else {
                        effect.frameId = animationTable[effect.type - 3][effect.action][effect.aiVars[0]];
                        effect.aiVars[0]++;
                    }
                }
                break;
            case 10:
                if (effect.state >= 0) {
                    if (effect.aiVars[0] >= animationTable[effect.type - 3][effect.action].length) {
                        // Only sequence 0 ends in removal; when other sequences run out, the
                        // cursor is not reset here.
                        if (effect.action == 0) effect.posY = 10000;
                    } else {
                        effect.frameId = animationTable[effect.type - 3][effect.action][effect.aiVars[0]];
                        effect.aiVars[0]++;
                    }
                }
                break;
        }
        // Types 3, 4, 5, 8 and 10 reach this shared tail. Type 10 reaches it after its own case
        // above.
        if (effect.type != 6 && effect.type != 7 && effect.type != 9 && effect.type != 11) {
            if (effect.aiVars[0] >= animationTable[effect.type - 3][effect.action].length) {
                if (effect.type == 5) {
                    // For type 5, sequence 3 ends the effect once the hero's action is below 23
                    // and otherwise loops. Other sequences loop until isEnemyTurn is set, which
                    // removes the effect and clears the turn flag.
                    if (effect.action == 3) {
                        if (player.action < 23) {
                            effect.aiVars[0] = 0;
                            effect.aiVars[6] = 0;
                            effect.posY = 10000;
                        } else effect.aiVars[0] = 0;
                    } else {
                        if (!isEnemyTurn) effect.aiVars[0] = 0;
                        else {
                            effect.aiVars[0] = 0;
                            effect.aiVars[6] = 0;
                            effect.posY = 10000;
                            isEnemyTurn = false;
                        }
                    }
                } else {
                    // Any other type is reset to sequence 0 and removed. The cursor is 0 at this
                    // point, so the frame read below is always in range.
                    effect.action = 0;
                    effect.aiVars[0] = 0;
                    effect.posY = 10000;
                }
            }
            effect.frameId = animationTable[effect.type - 3][effect.action][effect.aiVars[0]];
            effect.aiVars[0]++;
        }
    }

    /**
     * Advances one effect by one tick: it runs the type's animation, checks it against the hero,
     * the map and obstacles, and removes it when it finishes or leaves view.
     */
    private void updateEffect(Effect effect) {
        switch (effect.type) {
            case 0:
            case 1:
            case 2:
                if (effect.state < 100) {
                    // The hero hit is skipped when attacks are disabled, or when the hero's attack
                    // reaches the effect while its status is below 99.
                    if ((effect.state < 99 && heroAttackReaches(effect, 6)) || hurtImmune) ;
                    else hitHero(effect);
                    if (isOutOfView(effect, 40)) effect.posY = 10000;
                    else if (effect.posX / tileSize >= 0 && effect.right / tileSize < mapWidth && effect.posY > 0) {
                        // Tumbukan dengan petak padat pada peta
                        boolean hit = false;
                        switch (effect.facing) {
                            case 0:
                                // Each direction probes the leading edge of the effect: left,
                                // right, the origin, or bottom with a 4-pixel inset.
                                if (tileMap[effect.left / tileSize][effect.posY / tileSize] > solidThreshold) hit = true;
                                break;
                            case 1:
                                if (tileMap[effect.right / tileSize][effect.posY / tileSize] > solidThreshold) hit = true;
                                break;
                            case 2:
                                if (tileMap[effect.posX / tileSize][effect.posY / tileSize] > solidThreshold) hit = true;
                                break;
                            case 3:
                                if (tileMap[(effect.posX + 4) / tileSize][effect.bottom / tileSize] > solidThreshold) hit = true;
                                break;
                        }
                        if (hit) {
                            if (effect.state < 100) effect.state = 100;
                            // Snaps the effect against the struck tile. Example with tileSize 16:
                            // right 50 gives x = 48 - 15 = 33, and for direction 0, x 37 gives 32
                            // + 16 - 3 = 45.
                            if (effect.facing == 1) effect.posX = effect.right / tileSize * tileSize - 18 + 3;
                            else if (effect.facing == 0) effect.posX = effect.posX / tileSize * tileSize + tileSize - 3;
                            else effect.posY = effect.posY / tileSize * tileSize + tileSize - 3;
                        }
                    }
                }
                // Any live obstacle (state 1) that overlaps the effect starts its impact
                // countdown; setting i to 100 ends the scan after the first match.
                if (obstacleCount != 0) for (int i = 0; i < obstacleCount; i++) {
                    currentObstacleId = spriteTypeFrames[i];
                    if (actors[currentObstacleId].state == 1 && effect.intersects(actors[currentObstacleId])) {
                        if (effect.state < 100) effect.state = 100;
                        i = 100;
                    }
                }
                // Status 100 to 103 is the impact phase. It increments each tick, so 100, 101,
                // 102, 103, 104 takes four ticks before the effect is removed with status reset to
                // 0.
                if (effect.state >= 100) {
                    effect.state++;
                    if (effect.state > 103) {
                        effect.state = 0;
                        effect.posY = 10000;
                        return;
                    }
                }
                break;
            case 3:
            case 4:
                advanceAnimation(effect);
                // A removed effect gets a zero box so later overlap tests skip it.
                if (effect.posY == 10000) {
                    effect.left = 0;
                    effect.right = 0;
                    effect.bottom = 0;
                    effect.top = 0;
                    return;
                }
                break;
            case 5:
                advanceAnimation(effect);
                // After each frame, the box is refit to the new frame with no inset.
                setFrameBounds(effect, 3, 0, 0);
                // While it is not the enemy turn, hitFlag mirrors whether data[6] equals 1. Once
                // the enemy turn starts, the effect is removed and the turn flag is cleared.
                if (!isEnemyTurn) {
                    if (effect.aiVars[6] == 1) {
                        hitFlag = true;
                        return;
                    }
                    hitFlag = false;
                    return;
                }
                effect.aiVars[0] = 0;
                effect.aiVars[6] = 0;
                effect.posY = 10000;
                isEnemyTurn = false;
                effect.left = 0;
                effect.right = 0;
                effect.bottom = 0;
                effect.top = 0;
                return;
            case 6:
            case 11:
                advanceAnimation(effect);
                if (effect.action == 1) {
                    if (effect.type != 11) {
                        // Type 6 hits the hero on every frame of its loop except the first.
                        if (effect.aiVars[0] != 0 && !hurtImmune) hitHero(effect);
                        // The effect has landed once its box covers the target point in data[3],
                        // data[4], with a 17-pixel allowance to the right and 6 pixels above. It
                        // then plays sequence 2, grants reward 2 and snaps to the target y.
                        if (effect.left <= effect.aiVars[3] && effect.right > effect.aiVars[3] + 17 && effect.top <= effect.aiVars[4] && effect.bottom >= effect.aiVars[4] - 6) {
                            effect.action = 2;
                            effect.aiVars[0] = 0;
                            effect.state = 2;
                            grantReward(2);
                            effect.posY = effect.aiVars[4];
                        }
                    } else if (!hurtImmune) hitHero(effect);
                    else if (isOutOfView(effect, 150)) {
                        effect.action = 2;
                        effect.aiVars[0] = 0;
                        effect.state = 2;
                    }
                    if (effect.posY == 10000) {
                        effect.left = 0;
                        effect.right = 0;
                        effect.bottom = 0;
                        effect.top = 0;
                    }
                }
                break;
            case 7:
                advanceAnimation(effect);
                if (effect.action == 1) {
                    // In sequence 1, the effect is removed once it leaves the view (80 pixels of
                    // slack on the left, 20 pixels short of the bottom). If animFrameCount is 5 or
                    // more, it also sets animState[0] to 2, clears animState[2] and resets the
                    // count.
                    if ((effect.posX + 80 < cameraX || effect.posX > cameraX + 320)
                                || (effect.bottom < cameraY || effect.posY > cameraY + 240 - 20)) if (animFrameCount < 5) {
                        effect.aiVars[0] = 0;
                        effect.posY = 10000;
                    } else {
                        animState[0] = 2;
                        animState[2] = 0;
                        effect.aiVars[0] = 0;
                        effect.posY = 10000;
                        animFrameCount = 0;
                    }
                }
                if (effect.posY == 10000) {
                    effect.left = 0;
                    effect.right = 0;
                    effect.bottom = 0;
                    effect.top = 0;
                    return;
                }
                break;
            case 9:
                // Type 9 is frozen entirely while timeFrozen is set.
                if (!timeFrozen) {
                    advanceAnimation(effect);
                    if (effect.action == 1) {
                        // Status 1 follows the hero and keeps controlLocks[data[6]] on. When
                        // data[7] passes 20 (21 ticks), it switches to the closing sequence and
                        // turns the slot off.
                        if (effect.state == 1) {
                            effect.posX = player.posX;
                            effect.posY = player.posY;
                            controlLocks[effect.aiVars[6]] = true;
                            effect.aiVars[7]++;
                            if (effect.aiVars[7] > 20) {
                                controlLocks[effect.aiVars[6]] = false;
                                effect.action = 2;
                                effect.aiVars[0] = 0;
                                effect.aiVars[7] = 0;
                                effect.aiVars[10] = 0;
                            }
                        } else if (effect.state == 2) {
                            // Status 2 lasts until data[3] passes 5, which is six ticks, then
                            // closes and frees the slot.
                            effect.aiVars[3]++;
                            if (effect.aiVars[3] > 5) {
                                effect.action = 2;
                                effect.aiVars[0] = 0;
                                effect.aiVars[3] = 0;
                                effect.aiVars[10] = 0;
                                controlLocks[effect.aiVars[6]] = false;
                            }
                        } else if (isOutOfView(effect, 80)) {
                            effect.posY = 10000;
                            controlLocks[effect.aiVars[6]] = false;
                            if (effect.posY == 10000) {
                                effect.left = 0;
                                effect.right = 0;
                                effect.bottom = 0;
                                effect.top = 0;
                            }
                        }
                    } else if (!hurtImmune && effect.action == 2) hitHero(effect);
                    if (effect.action == 2 && effect.posY == 10000) {
                        effect.left = 0;
                        effect.right = 0;
                        effect.bottom = 0;
                        effect.top = 0;
                    }
                }
                break;
            case 10:
                advanceAnimation(effect);
                // Type 10 only hits during sequence 0 and only after its cursor has passed frame
                // 10.
                if (effect.action == 0)
                    if (effect.state >= 0 && effect.aiVars[0] > 10)
                        if (!hurtImmune) hitHero(effect);
                if (effect.action == 0)
                    if (effect.posY == 10000) {
                        effect.left = 0;
                        effect.right = 0;
                        effect.bottom = 0;
                        effect.top = 0;
                    }
                break;
            case 12:
                if (effect.state < 100) {
                    // Like types 0 to 2, but without the tile or obstacle checks: the effect hits
                    // unless deflected below status 99 or attacks are disabled.
                    if ((effect.state >= 99 || !heroAttackReaches(effect, 6)) && !hurtImmune) hitHero(effect);
                    if (isOutOfView(effect, 40)) effect.posY = 10000;
                }
                if (effect.state >= 100) {
                    effect.state++;
                    if (effect.state > 103) {
                        effect.state = 0;
                        effect.posY = 10000;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Memunculkan musuh dan item pada slot entitas yang masih kosong.
     */
    public final void spawnDrops(BattleActor victim, int x, int y) {
        // Fills empty entity slots in order, counting filled slots in dropsSpawned. Normal mode
        // fills at most three slots and auto mode at most five, and setting slot to 1000 ends the
        // loop. The victim used here is the parameter, which hides the field.
        if (!bossStage) {
            dropsSpawned = 0;
            for (int slot = 0; slot < entities.length; slot++) {
                if (null == entities[slot]) {
                    if (dropsSpawned == 0) {
                        // First slot: type 8 with 85 percent chance; otherwise an even split
                        // between levelTier() and levelTier() + 3.
                        if (randomInt(100) < 85)
                            currentType = 8;
                        else if (randomInt(100) < 50)
                            currentType = GameEngine.this.levelTier();
                        else currentType = levelTier() + 3;
                        this.spawnEntity(slot, x, y, 0);
                    } else if (dropsSpawned == 1) {
                        if (randomInt(100) < 50) currentType = 8;
                        else {
                            int roll = randomInt(100);
                            int bonusLeft = 0;
                            int bonusRight = 0;
                            // Second slot: star 16 lowers the chance of type 6 and star 17 raises
                            // it, each by 5 * bonusPercent. Example: bonusPercent 2 with only star
                            // 17 gives roll < 60, so type 6 comes up 60 percent of the time.
                            if (gemPerks[16] == 1)
                                bonusLeft = -bonusPercent * 5;
                            if (gemPerks[17] == 1)
                                bonusRight = bonusPercent * 5;
                            if (roll < (50 + bonusLeft + bonusRight)) currentType = 6;
                            else currentType = 7;
                        }
                        this.spawnEntity(slot, x, y, 0);
                    } else if (victim.eliteLevel > 0) {
                        // Only a level with exactly one monster skill can roll that skill's type
                        // (skill + 152), using the chance scaled from weaponDropChances.
                        if (levelWeaponDrops[GameEngine.this.level].length == 1) {
                            if (randomInt(100) < GameEngine.this.withGrowthBonus(weaponDropChances[levelWeaponDrops[GameEngine.this.level][0]], 14))
                                currentType = levelWeaponDrops[GameEngine.this.level][0] + 152;
                            else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 1);
                    } else {
                        if (((levelGemDrops[level].length == 1))) {
                            if (randomInt(100) < withGrowthBonus(gemDropChances[levelGemDrops[level][0]], 16)) {
                                // Type 88 + id appears only if it is not already held in buffSlots
                                // and its event flag is 0. gemDropState must also be -1, and
                                // setting it to 0 midScenery further rolls until gemDropState is -1
                                // again.
                                if (!hasItem(88 + levelGemDrops[level][0], 1, buffSlots) && eventFlags[88 + levelGemDrops[level][0]] == 0 && gemDropState == -1) {
                                    currentType = 88 + levelGemDrops[level][0];
                                    gemDropState = 0;
                                } else currentType = 8;
                            } else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 0);
                    }
                    dropsSpawned++;
                    if (dropsSpawned >= 3) slot = 1000;
                }
            }
        } else {
            dropsSpawned = 0;
            for (int slot = 0; slot < entities.length; slot++) {
                if (null == entities[slot]) {
                    if (dropsSpawned == 0) {
                        // Auto mode, slot 0 rolls the skill type only when the level has exactly
                        // one skill. Slot 1 rolls the second skill only when the level has exactly
                        // two, so with two skills slot 0 is always type 8.
                        if (levelWeaponDrops[GameEngine.this.level].length == 1)
                            if (randomInt(100) < GameEngine.this.withGrowthBonus(weaponDropChances[levelWeaponDrops[GameEngine.this.level][0]], 14))
                                currentType = levelWeaponDrops[GameEngine.this.level][0] + 152;
                            else currentType = 8;
                        else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    } else if (dropsSpawned == 1) {
                        if (levelWeaponDrops[GameEngine.this.level].length == 2)
                            if (randomInt(100) < GameEngine.this.withGrowthBonus(weaponDropChances[levelWeaponDrops[GameEngine.this.level][1]], 14))
                                currentType = levelWeaponDrops[GameEngine.this.level][1] + 152;
                            else currentType = 8;
                        else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    } else if (dropsSpawned == 2) {
                        // Slots 2 and 3 use the first and second checkpoint ids of a level that
                        // has at least two, with the same held-item and event-flag checks as
                        // normal mode but no gemDropState limit.
                        if (((levelGemDrops[level].length >= 2))) {
                            int checkId = levelGemDrops[level][0];
                            if (randomInt(100) < withGrowthBonus(gemDropChances[checkId], 16)) {
                                if (!hasItem(88 + checkId, 1, buffSlots) && eventFlags[88 + checkId] == 0) currentType = 88 + checkId;
                                else currentType = 8;
                            } else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    } else if (dropsSpawned == 3) {
                        if (((levelGemDrops[level].length >= 2))) {
                            int checkId = levelGemDrops[level][1];
                            if (randomInt(100) < withGrowthBonus(gemDropChances[checkId], 16)) {
                                if (!hasItem(88 + checkId, 1, buffSlots) && eventFlags[88 + checkId] == 0) currentType = 88 + checkId;
                                else currentType = 8;
                            } else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    } else if (dropsSpawned == 4) {
                        // The last slot rolls with scaledBonus(100, 15) before checking that the
                        // level's drop roster is non-empty. It yields 9 plus the first drop id if
                        // that item is absent from itemSlots and its event flag is 0.
                        if ((randomInt(100) < GameEngine.this.withGrowthBonus(100, 15) && dropRoster[level].length > 0)) {
                            if (!hasItem(9 + dropRoster[GameEngine.this.level][0], 1, itemSlots) && eventFlags[9 + dropRoster[GameEngine.this.level][0]] == 0)
                                currentType = 9 + dropRoster[GameEngine.this.level][0];
                            else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    }
                    dropsSpawned++;
                    if (dropsSpawned >= 5) slot = 1000;
                }
            }
        }
    }


    /*
     * Holds the mutable state of one play session (map layers, images, item bags, skill levels and the
     * list of dropped pickups) and runs drop physics, pickup and bag bookkeeping on it. updateEntities
     * runs once per tick: it lets each drop fall onto tileMap, tests it against the player's hit
     * box, and routes a pickup by id range to addItem, rewardCoins or upgradeSkill, which set
     * eventFlags and recompute stats. The slot helpers report results through the shared fields
     * currentItem, slotResult and busy, so a caller must read those right after a call and before
     * another helper overwrites them. currentType is shared as well: updateEntities overwrites it, and
     * spawnEntity reads it as the type of the next drop.
     */
    /**
     * Maps level to a tier: 0..12 give 0, 13..26 give 1, 27..40 give 2; any level outside 0..40
     * also gives 0 because tier starts at 0.
     */
    private int levelTier() {
        int tier = 0;
        if (this.level <= 12) {
            tier = 0;
        } else if (this.level >= 13 && this.level <= 26) {
            tier = 1;
        } else if (this.level >= 27 && this.level <= 40) {
            tier = 2;
        }
        return tier;
    }

    /**
     * Allocates a fresh record at entities[dropSlot], replacing whatever was there; all fields not
     * set below stay 0, so the drop starts still, young and uncollected. Set currentType before
     * calling.
     */
    public final void spawnEntity(int dropSlot, int dropX, int dropY, int coinTier) {
        this.entities[dropSlot] = new int[12];
        this.entities[dropSlot][0] = this.currentType;
        if (this.bossStage) {
            // In auto mode drops line up at y 40; with tileSize 16 entry dropSlot sits at 20 + 48 *
            // dropSlot + cameraX, so dropSlot = 2 gives 116 + cameraX.
            this.entities[dropSlot][1] = 20 + (64 - this.tileSize) * dropSlot + this.cameraX;
            this.entities[dropSlot][2] = 40;
        } else {
            // Otherwise x is dropX plus 18 per dropsSpawned, jittered by randomInt(6) minus 8,
            // and dropY becomes the bottom y.
            this.entities[dropSlot][1] = dropX + (this.dropsSpawned * 18) + randomInt(6) - 8;
            this.entities[dropSlot][2] = dropY;
        }
        this.entities[dropSlot][3] = 1;
        // Coin amount handed to rewardCoins when the drop pays out coins.
        this.entities[dropSlot][10] = coinTier;
        this.entities[dropSlot][11] = 1;
    }

    /**
     * idx is a skill id in 9..88, split into eight ten-rank tracks, and the rank within a track is
     * idx - first + 1. With raiseLevel == 1 the level is raised; with raiseLevel == 0 the skill
     * only becomes known and the stored level is written back unchanged. Each block stores the
     * result of advanceSkillLevel only when slotIndex is 0.
     */
    public final void upgradeSkill(int idx, int raiseLevel) {
        int newLevel;
        // The message joins the HUD track name, the word from skillNames[i] and the rank; idx 12,
        // for example, gives rank 4.
        if (idx >= 9 && idx <= 18) {
            newLevel = this.advanceSkillLevel(idx, this.classSkillLevels[1], 9, 18, raiseLevel);
            if (this.slotIndex != -1) {
                this.classSkillLevels[1] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessage(this.hud.skillNames[3] + this.skillNames[raiseLevel] + (idx - 9 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessage("技能等级不够，无法升级", 1);
            }
        }

        if (idx >= 19 && idx <= 28) {
            newLevel = this.advanceSkillLevel(idx, this.classSkillLevels[0], 19, 28, raiseLevel);
            if (this.slotIndex != -1) {
                this.classSkillLevels[0] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessage(this.hud.skillNames[7] + this.skillNames[raiseLevel] + (idx - 19 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessage("技能等级不够，无法升级", 1);
            }
        }

        if (idx >= 29 && idx <= 38) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[0][4], 29, 38, raiseLevel);
            if (this.slotIndex != -1) {
                this.itemTable[0][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessage(this.hud.skillNames[0] + this.skillNames[raiseLevel] + (idx - 29 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessage("技能等级不够，无法升级", 1);
            }
        }

        if (idx >= 39 && idx <= 48) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[1][4], 39, 48, raiseLevel);
            if (this.slotIndex != -1) {
                this.itemTable[1][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessage(this.hud.skillNames[1] + this.skillNames[raiseLevel] + (idx - 39 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                // For this track a failed attempt shows a three-line message through
                // showThreeMessages instead of the failure text while purchaseFlags[3] is still 0.
                if (this.inventory.purchaseFlags[3] == 0) {
                    this.hud.showThreeMessages("秘术“风卷残云”", "轻松扫除一起敌人！", "短信商城火热销售！");
                } else {
                    this.hud.showMessage("技能等级不够，无法升级", 1);
                }
            }
        }

        // Id 49 does not level: it learns the skill by filling slot 2 through setSlotData and
        // castSkill, and the else-if keeps it out of the levelling block. Ids 59, 69 and 79 do the
        // same for slots 4, 5 and 6.
        if (idx == 49) {
            this.setSlotData(2, -1, 1, -1, 1);
            if (!this.canLoad) {
                this.hud.showMessage("领悟新技能" + this.hud.skillNames[2], 1);
            }

            this.castSkill(2, 1, 1);
        } else if (idx >= 49 && idx <= 58) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[2][4], 49, 58, raiseLevel);
            if (this.slotIndex != -1) {
                this.itemTable[2][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessage(this.hud.skillNames[2] + this.skillNames[raiseLevel] + (idx - 49 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessage("技能等级不够，无法升级", 1);
            }
        }

        if (idx == 59) {
            this.setSlotData(4, -1, 1, -1, 1);
            if (!this.canLoad) {
                this.hud.showTwoMessages("领悟新技能" + this.hud.skillNames[4], "进入装备法术教学");
            }

            this.castSkill(4, 1, 1);
            // Learning skill 59 also sets scriptController.spellTutorial to 1.
            this.scriptController.spellTutorial = 1;
        } else if (idx >= 59 && idx <= 68) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[4][4], 59, 68, raiseLevel);
            if (this.slotIndex != -1) {
                this.itemTable[4][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessage(this.hud.skillNames[4] + this.skillNames[raiseLevel] + (idx - 59 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessage("技能等级不够，无法升级", 1);
            }
        }

        if (idx == 69) {
            this.setSlotData(5, -1, 1, -1, 1);
            if (!this.canLoad) {
                this.hud.showMessage("领悟新技能" + this.hud.skillNames[5], 1);
            }

            this.castSkill(5, 1, 1);
        } else if (idx >= 69 && idx <= 78) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[5][4], 69, 78, raiseLevel);
            if (this.slotIndex != -1) {
                this.itemTable[5][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessage(this.hud.skillNames[5] + this.skillNames[raiseLevel] + (idx - 69 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessage("技能等级不够，无法升级", 1);
            }
        }

        if (idx == 79) {
            this.setSlotData(6, -1, 1, -1, 1);
            if (!this.canLoad) {
                this.hud.showMessage("领悟新技能" + this.hud.skillNames[6], 1);
            }

            this.castSkill(6, 1, 1);
        } else if (idx >= 79 && idx <= 88) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[6][4], 79, 88, raiseLevel);
            if (this.slotIndex != -1) {
                this.itemTable[6][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessage(this.hud.skillNames[6] + this.skillNames[raiseLevel] + (idx - 79 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessage("技能等级不够，无法升级", 1);
            }
        }

        // Levelled ids get eventFlags 1 (i == 0) or 2 (i == 1) only when the last
        // advanceSkillLevel accepted; the five listed ids always get 2 regardless of slotIndex.
        if (idx != 29 && idx != 49 && idx != 59 && idx != 69 && idx != 79) {
            if (this.slotIndex != -1) {
                if (raiseLevel == 0) {
                    this.eventFlags[idx] = 1;
                } else {
                    this.eventFlags[idx] = 2;
                }
            }
        } else {
            this.eventFlags[idx] = 2;
        }

        // Stats are recomputed on every call, whether or not a level changed.
        this.calcClassStats(this.weaponCategory);
        this.calcWeaponStats(this.attackType);
    }

    // Leaves slotIndex at 0 when the skill may take this level, -1 otherwise.
    private int advanceSkillLevel(int idx, int level, int first, int last, int raising) {
        // Example with first 9 and idx 12 (rank 4): at level 3 it is the next rank, so i 1 returns
        // 4 and i 0 returns 3, both with slotIndex 0. At level 2 with i 1 the returned 3 is
        // discarded because slotIndex stays -1; with i 0 slotIndex is 0 and level 2 is stored
        // again. A level of 10 or more always fails.
        this.slotIndex = -1;
        if (idx >= first && idx <= last && level < 10) {
            if (idx - first + 1 - level == 1) {
                if (raising == 1) {
                    ++level;
                }

                this.slotIndex = 0;
            } else if (raising == 1) {
                level = idx - first + 1 - 1;
                this.slotIndex = -1;
            } else {
                this.slotIndex = 0;
            }
        }

        return level;
    }

    // Drops fall onto the collision map, are picked up on contact with the player and fade out after a while.
    private void updateEntities() {
        // During a cutscene drop movement, pickup and message timers are all frozen.
        if (!this.cutscene) {
            for (int i = 0; i < this.entities.length; ++i) {
                if (null != this.entities[i]) {
                    this.dropType = this.entities[i][0];
                    // Only types up to 201 and type 203 are processed; any other type is left
                    // untouched.
                    if (this.dropType <= 201 || this.dropType == 203) {
                        // Physics uses the drop's centre, 9 pixels right of its left edge, and
                        // runs only while that column is inside the map and the tile at the drop's
                        // bottom is empty.
                        this.dropCenterX = this.entities[i][1] + 9;
                        if (this.dropCenterX > 0 && this.dropCenterX / this.tileSize < this.mapWidth && this.tileMap[this.dropCenterX / this.tileSize][this.entities[i][2] / this.tileSize] == -1) {
                            // Fall speed grows by one per tick up to 4, so the drop moves 5, 10,
                            // 15 and then 20 pixels per tick.
                            if (this.entities[i][5] < 4) {
                                ++this.entities[i][5];
                            }

                            this.entities[i][2] += this.entities[i][5] * 5;

                            // Scans every row crossed this tick so a fast drop cannot pass through
                            // a one-tile floor; the first solid row puts the bottom on that row's
                            // top edge and j = 1000 ends the loop. Example with tileSize 16: y
                            // going from 30 to 50 checks rows 1 to 3, and a solid row 3 sets y to
                            // 48.
                            for (int j = (this.entities[i][2] - this.entities[i][5] * 5) / this.tileSize; j <= this.entities[i][2] / this.tileSize; ++j) {
                                if (j >= 0 && j < this.mapRows && this.tileMap[this.dropCenterX / this.tileSize][j] >= 0) {
                                    this.entities[i][2] = j * this.tileSize;
                                    j = 1000;
                                }
                            }
                        }

                        // The animation frame cycles 0..3 in every state.
                        ++this.entities[i][11];
                        if (this.entities[i][11] > 3) {
                            this.entities[i][11] = 0;
                        }

                        if (this.entities[i][6] == 0) {
                            // The drop box spans x to x + 19 and y - 18 to y; a pickup happens
                            // when the player's hit box overlaps it.
                            if (this.player.left < this.entities[i][1] + 19 && this.player.right > this.entities[i][1] && this.player.top < this.entities[i][2] && this.player.bottom > this.entities[i][2] - 18) {
                                if (this.dropType < 201) {
                                    if (this.dropType < 201) {
                                        // Id ranges: 8 pays coins, 0..5 stack up to itemCount and
                                        // 6..7 up to 99 in itemSlots, 153..200 go one per slot
                                        // into itemSlots2, 89..152 into buffSlots, and the
                                        // remaining ids are passed to upgradeSkill as skills.
                                        if (this.dropType != 8) {
                                            if (this.dropType <= 5) {
                                                this.addItem(this.entities[i][0], this.itemCount, this.itemSlots);
                                            } else if (this.dropType == 6 || this.dropType == 7) {
                                                this.addItem(this.entities[i][0], 99, this.itemSlots);
                                            } else if (this.dropType >= 153 && this.dropType <= 200) {
                                                this.addItem(this.entities[i][0], 1, this.itemSlots2);
                                            } else if (this.dropType >= 89 && this.dropType <= 152) {
                                                this.addItem(this.entities[i][0], 1, this.buffSlots);
                                            } else {
                                                this.upgradeSkill(this.dropType, 0);
                                                this.busy = 1;
                                            }

                                            if ((this.dropType <= 9 || this.dropType >= 88) && this.busy != 0) {
                                                this.showItemMessage(this.entities[i][0]);
                                            }
                                        } else {
                                            this.awardCoins(this.entities[i][10]);
                                        }
                                    }

                                    // Marked collected only when the bag accepted the item (busy)
                                    // or it was coins, so a refused drop is retried on the next
                                    // overlap.
                                    if (this.busy != 0 || this.dropType == 8) {
                                        this.entities[i][6] = 1;
                                    }
                                } else if (this.dropType == 203) {
                                    // Records field 9 as weaponIdx and, when level + 1 equals
                                    // codes[0][field 9], either shows the bag-full message
                                    // (hud.confirmQuestion 20) or triggers inventory action 6; the
                                    // drop is marked collected either way.
                                    this.inventory.weaponIdx = this.entities[i][9];
                                    if (this.level + 1 == this.inventory.appCodes[0][this.entities[i][9]]) {
                                        if (this.hud.weaponCount == 20) {
                                            if (!this.canLoad) {
                                                this.hud.showMessage("包裹已满请及时清理", 1);
                                            }
                                        } else {
                                            this.inventory.setAction(6);
                                        }
                                    }

                                    this.entities[i][6] = 1;
                                } else {
                                    // Type 201 branches on sub-kind in field 9: 0 random reward, 8
                                    // and 9 roster skill, 101 quest item.
                                    if (this.entities[i][9] == 0) {
                                        this.currentType = this.randomDropTypes[randomInt(3)];
                                        if (this.currentType != -1) {
                                            if (!this.questActive) {
                                                if (this.currentType == 6 || this.currentType == 7) {
                                                    this.addItem(this.currentType, 99, this.itemSlots);
                                                    if (this.busy != 0) {
                                                        this.showItemMessage(this.currentType);
                                                    }
                                                } else {
                                                    this.awardCoins(this.entities[i][10]);
                                                    this.entities[i][6] = 1;
                                                }
                                            } else {
                                                this.entities[i][6] = 1;
                                            }
                                        }
                                    } else if (this.entities[i][9] == 8) {
                                        // Sub-kinds 8 and 9 grant this level's roster skill
                                        // (column 0 or 1, plus 9) if it was never obtained;
                                        // otherwise they pay coins instead.
                                        this.currentType = this.dropRoster[this.level][0] + 9;
                                        if (this.eventFlags[this.currentType] == 0) {
                                            if (this.currentType != -1) {
                                                this.upgradeSkill(this.currentType, 0);
                                                this.busy = 1;
                                            }
                                        } else {
                                            this.awardCoins(this.entities[i][10]);
                                            this.entities[i][6] = 1;
                                        }
                                    } else if (this.entities[i][9] == 9) {
                                        this.currentType = this.dropRoster[this.level][1] + 9;
                                        if (this.eventFlags[this.currentType] == 0) {
                                            if (this.currentType != -1) {
                                                this.upgradeSkill(this.currentType, 0);
                                                this.busy = 1;
                                            }
                                        } else {
                                            this.awardCoins(this.entities[i][10]);
                                            this.entities[i][6] = 1;
                                        }
                                    } else if (this.entities[i][9] == 101) {
                                        // Gives the quest item from column 6 only when column 5 is
                                        // non-zero, then sets progressA whether or not an item was
                                        // given.
                                        if (this.questManager.questTable[this.questManager.questIndex][5] != 0) {
                                            this.addItem(this.questManager.questTable[this.questManager.questIndex][6], 1, this.itemSlots);
                                            if (this.busy != 0) {
                                                this.showItemMessage(this.questManager.questTable[this.questManager.questIndex][6]);
                                            }
                                        }

                                        this.questManager.itemReached = 1;
                                        this.entities[i][6] = 1;
                                    }

                                    if (this.busy != 0 || this.dropType == 8) {
                                        this.entities[i][6] = 1;
                                    }
                                }
                            }

                            // Drops below type 200 age one per tick; past 120 ticks the fade stage
                            // rises every tick and the drop is removed at stage 8, so starting
                            // from stage 1 it disappears at age 127. Nothing expires while level +
                            // 1 is 40.
                            if (this.dropType < 200 && this.level + 1 != 40) {
                                ++this.entities[i][4];
                                if (this.entities[i][4] > 120) {
                                    ++this.entities[i][3];
                                }

                                if (this.entities[i][3] >= 8) {
                                    this.entities[i] = null;
                                }
                            }
                        } else if (null != this.entities[i]) {
                            // Collected drops use field 6 as a timer and most vanish after more
                            // than 3 ticks. A type 203 drop whose purchaseFlags[field 9 + 6] isn't
                            // 1 instead resets to 0 after 35 ticks, which makes it pickable again.
                            ++this.entities[i][6];
                            if (this.dropType == 203) {
                                if (this.inventory.purchaseFlags[this.entities[i][9] + 6] != 1) {
                                    if (this.entities[i][6] > 35) {
                                        this.entities[i][11] = 0;
                                        this.entities[i][6] = 0;
                                    }
                                } else if (this.entities[i][6] > 3) {
                                    this.entities[i][11] = 0;
                                    this.entities[i] = null;
                                }
                            } else if (this.entities[i][6] > 3) {
                                this.entities[i][11] = 0;
                                this.entities[i] = null;
                            }
                        }
                    }
                }
            }

            // Message timers run only while talkOpen is false; each message lasts 33 ticks.
            for (int i = 0; i < 3; ++i) {
                if (null != this.messages[i] && !this.talkOpen) {
                    ++this.messageTimers[i];
                    if (this.messageTimers[i] >= 33) {
                        this.messageTimers[i] = 0;
                        this.messages[i] = null;
                    }
                }
            }
        }

    }

    // Returns 2 for a stack with room, 1 for a free slot, 0 when full; the slot goes to currentItem.
    public final int findFreeSlot(int wantedId, int stackLimit, int[][] slots) {
        // The scan keeps going past empty slots, so a matching stack anywhere wins: with
        // stackLimit 99, slot 0 empty and slot 3 holding this id at count 5, slot 3 is chosen and
        // 2 returned. A stack already at the limit is passed over like any other occupied slot.
        this.currentItem = -1;
        int limit;
        if (wantedId >= 89 && wantedId <= 152) {
            limit = 64;
        } else {
            limit = 20;
        }

        for (int i = 0; i < limit; ++i) {
            if (slots[i][0] == 0) {
                if (this.currentItem == -1) {
                    this.currentItem = i;
                }
            } else if (slots[i][1] == wantedId && slots[i][2] < stackLimit) {
                this.currentItem = i;
                return 2;
            }
        }

        return this.currentItem == -1 ? 0 : 1;
    }

    /**
     * Besides testing, it clears the occupied flag of each scanned slot whose id lies in 8..152,
     * so such slots count as free; the scan stops at the first free slot, so only slots up to that
     * one are changed.
     */
    public static boolean hasFreeSlot(int[][] slots) {
        for (int i = 0; i < 20; ++i) {
            if (slots[i][1] > 7 && slots[i][1] < 153) {
                slots[i][0] = 0;
            }

            if (slots[i][0] <= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts slots with a flag of 0 or less among the first 20 rows, changing nothing.
     */
    public static int countFreeSlots(int[][] slots) {
        int freeCount = 0;

        for (int i = 0; i < 20; ++i) {
            if (slots[i][0] <= 0) {
                ++freeCount;
            }
        }

        return freeCount;
    }

    /**
     * newItemId is the item id and maxStackSize the stack limit handed to findFreeSlot. A claimed
     * slot's count is incremented from what clearSlot left, normally 0, so it starts at 1.
     */
    public final void addItem(int newItemId, int maxStackSize, int[][] bagSlots) {
        this.busy = 1;
        this.slotResult = this.findFreeSlot(newItemId, maxStackSize, bagSlots);
        if (this.slotResult == 2) {
            bagSlots[this.currentItem][2]++;
        } else if (this.slotResult == 1) {
            bagSlots[this.currentItem][2]++;
            bagSlots[this.currentItem][0] = 1;
            bagSlots[this.currentItem][1] = newItemId;
            bagSlots[this.currentItem][3] = this.currentItem;
        } else {
            // With a full bag busy becomes 0 so updateEntities leaves the drop lying; ids 89..152
            // get no message, the others one of two bag-full texts.
            this.busy = 0;
            if (newItemId <= 88) {
                if (!this.canLoad) {
                    this.hud.showMessage("道具包裹已满", 1);
                }
            } else if ((newItemId < 89 || newItemId > 152) && !this.canLoad) {
                this.hud.showMessage("包裹已满请及时整理", 1);
            }
        }

        // Only a newly claimed slot marks ids 9..152 in eventFlags; stacking onto an existing slot
        // leaves the flag as it is.
        if (this.slotResult == 1 && newItemId >= 9 && newItemId <= 152) {
            this.eventFlags[newItemId] = 1;
        }

        // A newly placed weapon is activated from itemSlots2 at currentItem, the bag
        // updateEntities passes for these ids; then flags[7] is reset and advanceAchievement(11, 15)
        // is called.
        if (newItemId >= 153 && newItemId <= 200 && this.slotResult == 1) {
            this.applyItem(this.itemSlots2[this.currentItem][3], this.itemSlots2[this.currentItem][1], false, 0);
            if (newItemId >= 153) {
                this.flags[7] = 0;
                this.advanceAchievement(11, 15);
            }

            // The pickup text depends on whether level + 1 is 72.
            if (this.level + 1 == 72) {
                if (!this.canLoad) {
                    this.hud.showMessage("辰良捡起武器", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showTwoMessages("获得新武器", "请及时装备");
            }
        }

        if (newItemId >= 89 && newItemId <= 152 && this.slotResult == 1) {
            if (this.level + 1 == 72) {
                if (!this.canLoad) {
                    this.hud.showMessage("辰良捡起卦象", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showTwoMessages("获得新卦象", "请及时镶嵌");
            }
        }

    }

    /**
     * Places amount items at once; the free-slot search is inlined with a fixed 20-row limit and,
     * like hasFreeSlot, clears the occupied flag of every passed slot holding an id in 8..152.
     */
    public final void addItemStack(int idx, int maxStack, int[][] slots, int amount) {
        int result;
        this.busy = 1;
        this.currentItem = -1;
        int slot = 0;

        while (true) {
            if (slot >= 20) {
                result = this.currentItem == -1 ? 0 : 1;
                break;
            }

            if (slots[slot][1] > 7 && slots[slot][1] < 153) {
                slots[slot][0] = 0;
            }

            if (slots[slot][0] == 0) {
                if (this.currentItem == -1) {
                    this.currentItem = slot;
                }
            } else if (slots[slot][1] == idx && slots[slot][2] < maxStack) {
                this.currentItem = slot;
                result = 2;
                break;
            }

            ++slot;
        }

        this.slotResult = result;
        if (this.slotResult == 2) {
            // Example: maxStack 99, stack at 90, amount 15 adds 9 to reach 99 and sends the 6 left
            // over into itemSlots with limit itemCount through a recursive call. That call
            // overwrites currentItem, slotResult and busy, so the checks below see the overflow
            // placement. Reaching exactly maxStack leaves nothing over and makes no call.
            if (slots[this.currentItem][2] + amount >= maxStack) {
                int added = maxStack - slots[this.currentItem][2];
                int leftover = amount - added;
                int itemId = slots[this.currentItem][1];
                slots[this.currentItem][2] += added;
                if (leftover > 0) {
                    // The overflow goes into a new stack of the item bag.
                    this.addItemStack(itemId, this.itemCount, this.itemSlots, leftover);
                }
            } else {
                slots[this.currentItem][2] += amount;
            }
        } else if (this.slotResult == 1) {
            slots[this.currentItem][2] += amount;
            slots[this.currentItem][0] = 1;
            slots[this.currentItem][1] = idx;
            slots[this.currentItem][3] = this.currentItem;
        } else {
            this.busy = 0;
            if (idx <= 88) {
                if (!this.canLoad) {
                    this.hud.showMessage("道具包裹已满", 1);
                }
            } else if ((idx < 89 || idx > 152) && !this.canLoad) {
                this.hud.showMessage("包裹已满请及时整理", 1);
            }
        }

        // Same weapon activation as addItem, but without a pickup message.
        if (idx >= 153 && idx <= 200 && this.slotResult == 1) {
            this.applyItem(this.itemSlots2[this.currentItem][3], this.itemSlots2[this.currentItem][1], false, 0);
            if (idx >= 153) {
                this.flags[7] = 0;
                this.advanceAchievement(11, 15);
            }
        }

    }

    /**
     * Empties a slot by zeroing its count and flag; the id and index columns stay until a later
     * claim overwrites them.
     */
    public static void clearSlot(int row, int[][] slots) {
        slots[row][2] = 0;
        slots[row][0] = 0;
    }

    /**
     * Finds the first occupied slot holding itemId with a positive count and leaves its index in
     * currentItem.
     */
    public final boolean hasItem(int itemId, int itemCount, int[][] slots) {
        this.currentItem = -1;
        int limit;
        if (itemId >= 89 && itemId <= 152) {
            limit = 64;
        } else {
            limit = 20;
        }

        for (int i = 0; i < limit; ++i) {
            if (slots[i][0] == 1 && slots[i][1] == itemId && slots[i][2] > 0) {
                this.currentItem = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Same search as hasItem, but returns the slot index, or -1 when none matches.
     */
    public final int findItemIndex(int itemId, int itemCount, int[][] slots) {
        this.currentItem = -1;
        int limit;
        if (itemId >= 89 && itemId <= 152) {
            limit = 64;
        } else {
            limit = 20;
        }

        for (int i = 0; i < limit; ++i) {
            if (slots[i][0] == 1 && slots[i][1] == itemId && slots[i][2] > 0) {
                this.currentItem = i;
                return this.currentItem;
            }
        }

        return this.currentItem;
    }

    /**
     * Also requires column 3 to equal equipIndex, and looks only at the first 20 rows.
     */
    public final boolean hasItemFrom(int itemId, int itemCount, int equipIndex, int[][] slots) {
        this.currentItem = -1;

        for (int i = 0; i < 20; ++i) {
            if (slots[i][0] == 1 && slots[i][1] == itemId && slots[i][2] > 0 && slots[i][3] == equipIndex) {
                this.currentItem = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Sums counts over every occupied itemSlots stack of id itemId, so split stacks add up.
     */
    private int countItem(int itemId) {
        int counter = 0;

        for (int j = 0; j < 20; ++j) {
            if (this.itemSlots[j][0] == 1 && this.itemSlots[j][1] == itemId) {
                counter += this.itemSlots[j][2];
            }
        }

        return counter;
    }

    /**
     * Prefers the highest of the ids baseItemId, baseItemId + 1 and baseItemId + 2: baseItemId + 2 returns at once with
     * slotResult 2, otherwise the last baseItemId + 1 slot wins with slotResult 1, else the first baseItemId slot
     * with slotResult 0. Example: baseItemId 20, slot 0 holds 20 and slot 4 holds 21 gives currentItem 4
     * and slotResult 1. Counts are not checked.
     */
    private boolean findItemMatch(int baseItemId) {
        this.currentItem = -1;
        this.slotResult = 0;

        for (int i = 0; i < 20; ++i) {
            if (this.itemSlots[i][0] == 1) {
                if (this.itemSlots[i][1] == baseItemId + 2) {
                    this.currentItem = i;
                    this.slotResult = 2;
                    return true;
                }

                if (this.itemSlots[i][1] == baseItemId + 1) {
                    this.currentItem = i;
                    this.slotResult = 1;
                } else if (this.slotResult != 1 && this.itemSlots[i][1] == baseItemId + 0 && this.currentItem == -1) {
                    this.currentItem = i;
                    this.slotResult = 0;
                }
            }
        }

        if (this.currentItem == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * slotResult is reset to 0 and never becomes 1 here, so the loop just finds the first occupied
     * slot holding itemId and leaves it in currentItem; the total then sums every stack of that id
     * through countItem, and is 0 with currentItem -1 when none is held.
     */
    public final int getItemCount(int itemId) {
        int total = 0;
        this.currentItem = -1;
        this.slotResult = 0;

        for (int i = 0; i < 20; ++i) {
            if (this.itemSlots[i][0] == 1
                    && this.slotResult != 1
                    && this.itemSlots[i][1] == itemId
                    && this.currentItem == -1) {
                this.currentItem = i;
                this.slotResult = 0;
            }
        }

        if (((this.currentItem == -1) ? 0 : 1) != 0) {
            total = this.countItem(this.itemSlots[this.currentItem][1]);
        }

        return total;
    }

    /*
     * Runs per-frame scene logic: item stacks in slot tables, coin rewards, pickup messages, quest
     * checks, exit doors, routing to the next scene, looping counters and queued player skills.
     * updateSceneExit decides that a scene should end, either through a quest condition or because the
     * player stands at a matching exit entity. It then drives a walk-out or a fade that calls
     * leaveScene on every frame. leaveScene counts its own calls in flags[25] and, only after 20 of
     * them, picks the next level, menu page or credits screen. Many slots of the shared flags array
     * serve as timers and switches across these methods.
     */
	public final void reduceSlot(int index, int amount, int[][] slots) {
		slots[index][2] -= amount;
		// A stack that reaches zero or below is cleared by resetting both its occupied flag and
		// its count, so a negative count never stays in a slot.
		if (slots[index][2] <= 0) {
			slots[index][0] = 0;
			slots[index][2] = 0;
		}
	}

	/** 从道具栏中扣除指定道具，数量不足时继续扣除同类道具 */
	public final void consumeItem(int itemId, int limit, int[][] slots, int amount) {
		// busy ends as 1 when some stack matched and 0 when none did.
		busy = 1;
		int maxCount = 99;
		int searchId = itemId;
		slotIndex = -1;
		// Scans from the highest row down to 0; a match whose count is under 99 wins at once. If
		// every match is a full stack, slotIndex keeps the highest-index match and found becomes
		// 1.
		int slot = 19;
		int found;
		while (true) {
			if (slot < 0) {
				found = this.slotIndex == -1 ? 0 : 1;
				break;
			}
			if (this.itemSlots[slot][0] == 1) {
				if (this.itemSlots[slot][1] == searchId && this.slotIndex == -1) {
					this.slotIndex = slot;
				}
				if (this.itemSlots[slot][1] == searchId && this.itemSlots[slot][2] < maxCount) {
					this.slotIndex = slot;
					found = 2;
					break;
				}
			}
			slot--;
		}
		slotResult = found;
		if (slotResult == 2) {
			// Example: the stack holds 3 and amount is 5, so the stack is drained and cleared, and
			// the call repeats for the other 2. The emptied row now has flag 0, so the next scan
			// skips it.
			if (slots[slotIndex][2] <= amount) {
				int available = slots[slotIndex][2];
				int remaining = amount - available;
				int remainingId = slots[slotIndex][1];
				slots[slotIndex][2] -= available;
				if (slots[slotIndex][2] <= 0) {
					slots[slotIndex][0] = 0;
					slots[slotIndex][2] = 0;
				}
				if (remaining != 0) {
					// The repeat call always searches and deducts in itemSlots, whatever table was
					// passed in.
					consumeItem(remainingId, 99, itemSlots, remaining);
					return;
				}
			} else {
				slots[slotIndex][2] -= amount;
				if (slots[slotIndex][2] <= 0) {
					slots[slotIndex][0] = 0;
					slots[slotIndex][2] = 0;
					return;
				}
			}
		} else if (slotResult == 1) {
			slots[slotIndex][2] -= amount;
			if (slots[slotIndex][2] <= 0) {
				slots[slotIndex][0] = 0;
				slots[slotIndex][2] = 0;
				return;
			}
		} else {
			busy = 0;
		}
	}

	private void showItemMessage(int itemId) {
		if (dropType >= 89 && dropType <= 152) {
			// Ids 89 to 152 name equipment, offset by 89 into gemNames; all other ids index
			// itemNames directly.
			messages[messageIndex] = new StringBuffer().append("\u83b7\u5f97").append(hud.gemNames[itemId - 89]).toString();
		} else {
			messages[messageIndex] = new StringBuffer().append("\u83b7\u5f97").append(hud.itemNames[itemId]).toString();
		}
		messageIndex++;
		if (messageIndex >= 3) {
			messageIndex = 0;
		}
	}

	private void awardCoins(int tier) {
		if (tier == 1) {
			// The shift binds after the addition, so tier 1 doubles (10 + level*15) and tier 2
			// multiplies it by 4 before randomInt(5) is added.
			rewardCoins = (10 + level * 15 << 1) + randomInt(5);
		} else if (tier == 2) {
			rewardCoins = (10 + level * 15 << 2) + randomInt(5);
		} else {
			rewardCoins = 10 + level * 15 + randomInt(5);
		}
		// stats[9] times bonusPercent is a percentage bonus added to the base amount.
		rewardCoins += rewardCoins * bonusRates[9] * bonusPercent / 100;
		// Integer scaling by 3/40 after dividing: at level 2, tier 0 and a random value of 0, the
		// base is 40, so the reward is 40/40*3 = 3. Any amount under 40 gives 0, which the next
		// check lifts to 1.
		rewardCoins = rewardCoins / 40 * 3;
		if (rewardCoins <= 0) {
			rewardCoins = 1;
		}
		coins += rewardCoins;
		capGold();
		String coinText = new StringBuffer().append("\u94dc\u5e01").append(rewardCoins).toString();
		messages[this.messageIndex] = coinText;
		this.messageIndex++;
		if (this.messageIndex >= 3) {
			this.messageIndex = 0;
		}
	}

	/** 检查任务进度与出口，触发场景切换 */
	private void updateSceneExit() {
		QuestManager manager;
		// Quest checks run only while the player state is below 21 and a quest is active.
		if (player.action < 21 && (manager = this.questManager).engine.questActive) {
			// Column 5 picks the quest kind: 1 means defeat every enemy, 0 means a counter that
			// rises by one each frame up to column 7.
			if (manager.questTable[manager.questIndex][5] == 1) {
				int i = 0;
				int allDefeated;
				while (true) {
					// An empty enemy array counts as all defeated, so such a quest completes at
					// once.
					if (i >= manager.engine.enemyActors.length) {
						allDefeated = 1;
						break;
					}
					if (manager.engine.enemyActors[i].health > 0) {
						allDefeated = 0;
						break;
					}
					i++;
				}
				if (allDefeated != 0 && !manager.engine.blinkScreen) {
					manager.engine.blinkScreen = true;
					manager.engine.bossStage = true;
					// Starts the fade timer at 40; the fade branch below calls leaveScene once it
					// reaches 70, that is after 30 frames.
					manager.engine.flags[33] = 40;
					manager.complete();
				}
			} else if (manager.questTable[manager.questIndex][5] == 0) {
				manager.questTicks++;
				if (manager.questTicks > manager.questTable[manager.questIndex][7]) {
					manager.questTicks = manager.questTable[manager.questIndex][7];
				}
				if (manager.itemReached == 1) {
					if (!manager.engine.blinkScreen) {
						manager.engine.blinkScreen = true;
						manager.engine.bossStage = true;
						manager.engine.flags[33] = 40;
						manager.complete();
					}
				} else if (manager.questTicks >= manager.questTable[manager.questIndex][7] && manager.questTable[manager.questIndex][7] != -1) {
					manager.questTicks = manager.questTable[manager.questIndex][7];
					manager.engine.questTargetReached = true;
				}
			}
		}
		// Only looks for exits when no scene change is underway and input is not blocked.
		if (!blinkScreen && !isTutorial && entities != null) {
			for (int i = 0; i < entities.length; i++) {
				// 202 为出口，玩家朝向与出口方向一致且站在出口范围内
				if (null != entities[i] && entities[i][0] == 202
						&& (entities[i][5] == 1 && player.facing == 1 || entities[i][5] == 0 && player.facing == 0) && player.right >= entities[i][1]
						&& player.left <= entities[i][1] + 16 && player.posY <= entities[i][2] && player.posY >= entities[i][2] - 16) {
					blinkScreen = true;
					exitEntered = true;
					// Codes under 1000 pack a level and a one-digit entry: 235 gives exitLevel
					// 22 (23 - 1) and entryDoor 5. Larger codes use two digits with no offset:
					// 1203 gives exitLevel 12 and entryDoor 3.
					if (entities[i][7] < 1000) {
						exitLevel = entities[i][7] / 10 - 1;
						entryDoor = entities[i][7] % 10;
						// attackPower copies the facing only while level + 1 is below 60;
						// otherwise it keeps its old value.
						if (level + 1 < 60) {
							if (player.facing == 1) {
								attackPower = 1;
								break;
							}
							attackPower = 0;
						}
						break;
					}
					exitLevel = entities[i][7] / 100;
					entryDoor = entities[i][7] % 100;
					if (level + 1 < 60) {
						if (player.facing == 1) {
							attackPower = 1;
							break;
						}
						attackPower = 0;
					}
					break;
				}
			}
		}
		if (blinkScreen && !isHintShown && !isEventRunning) {
			// Without a fade the player walks out (action 4) until x passes levelWidth or the left
			// screen edge, and leaveScene is called on every frame after that.
			if (!bossStage && !questActive) {
				flags[51] = 1;
				player.moveByDirection(4);
				if (player.facing == 1 && player.posX > levelWidth || player.facing == 0 && player.posX + sparkTimer < 0) {
					leaveScene(0);
				}
			} else {
				flags[33]++;
				if (flags[33] >= 70) {
					leaveScene(0);
				}
			}
			// Records the scene being left while a change is in progress.
			hud.lastLevel = level;
		}
	}

	/** 场景淡出结束后决定下一个场景或界面 */
	private void leaveScene(int mode) {
		// flags[25] counts calls; routing happens only on the 20th (20 << 1 = 40), which also
		// clears the transition flags. Earlier calls just keep flags[50] set.
		flags[50] = 1;
		flags[25]++;
		if (flags[25] << 1 >= 40) {
			flags[50] = 0;
			flags[25] = 0;
			flags[51] = 0;
			flags[22] = 0;
			flags[0] = 0;
			// level is zero-based, so level + 1 is the scene number compared below. Several scenes
			// play a one-shot story scene first, guarded by an unlockFlags entry set to 1 when it
			// is used.
			if (level == 0) {
				level = 69;
				gameState = 2;
				return;
			}
			if (level == 6) {
				if (unlockFlags[0] == 0) {
					level = 73;
					gameState = 2;
					unlockFlags[0] = 1;
					return;
				}
				// After the story scene, with no quest the menu opens; with a quest the level
				// returns to the quest's column 1 scene (one-based, hence - 1), the quest is
				// marked state 2, and questActive is cleared.
				if (!questActive) {
					hud.openWorldMap(1);
					return;
				}
				level = questManager.questTable[questManager.questIndex][1] - 1;
				questManager.questTable[questManager.questIndex][0] = 2;
				gameState = 2;
				questManager.returnFlag = 1;
				questActive = false;
				return;
			}
			if (level + 1 == 19) {
				if (unlockFlags[1] == 0) {
					level = 77;
					gameState = 2;
					unlockFlags[1] = 1;
					return;
				}
				if (!questActive) {
					hud.openWorldMap(1);
					return;
				}
				level = questManager.questTable[questManager.questIndex][1] - 1;
				questManager.questTable[questManager.questIndex][0] = 2;
				gameState = 2;
				questManager.returnFlag = 1;
				questActive = false;
				return;
			}
			if (level + 1 == 25) {
				if (unlockFlags[2] == 0) {
					level = 78;
					gameState = 2;
					unlockFlags[2] = 1;
					return;
				}
				if (!questActive) {
					hud.openWorldMap(1);
					return;
				}
				level = questManager.questTable[questManager.questIndex][1] - 1;
				questManager.questTable[questManager.questIndex][0] = 2;
				gameState = 2;
				questManager.returnFlag = 1;
				questActive = false;
				return;
			}
			if (level + 1 == 31) {
				if (unlockFlags[4] == 0) {
					scriptController.enterStage(13);
					unlockFlags[4] = 1;
					// This scene starts a story instead of switching level, and clearing
					// blinkScreen ends the transition here.
					blinkScreen = false;
					return;
				}
				if (!questActive) {
					hud.openWorldMap(1);
					return;
				}
				level = questManager.questTable[questManager.questIndex][1] - 1;
				questManager.questTable[questManager.questIndex][0] = 2;
				gameState = 2;
				questManager.returnFlag = 1;
				questActive = false;
				return;
			}
			if (level + 1 == 13) {
				if (unlockFlags[6] == 0) {
					level = 75;
					unlockFlags[6] = 1;
					gameState = 2;
				} else if (!questActive) {
					hud.openWorldMap(1);
				} else {
					level = questManager.questTable[questManager.questIndex][1] - 1;
					questManager.questTable[questManager.questIndex][0] = 2;
					gameState = 2;
					questManager.returnFlag = 1;
					questActive = false;
				}
				// For scene 13 the route is chosen above, and unlockFlags[7] is set once as well.
				if (unlockFlags[7] == 0) {
					unlockFlags[7] = 1;
					return;
				}
			} else {
				if (level + 1 == 40) {
					level = 80;
					gameState = 2;
					return;
				}
				if (level + 1 == 70) {
					level = 70;
					gameState = 2;
					return;
				}
				if (level + 1 == 71) {
					level = 71;
					gameState = 2;
					return;
				}
				if (level + 1 == 81) {
					level = 81;
					gameState = 2;
					return;
				}
				if (level + 1 == 80) {
					level = 49;
					gameState = 2;
					return;
				}
				if (level + 1 == 2) {
					level = 72;
					gameState = 2;
					return;
				}
				if (level + 1 == 72) {
					level = 1;
					gameState = 2;
					return;
				}
				if (level + 1 == 73) {
					// options[0] == 0 shows the stage result screen first and ends this call.
					// Otherwise options 3 and 4 grant rewards; item ids are offset by 88 and added
					// to buffSlots.
					if (inventory.purchaseFlags[0] == 0) {
						hud.reset();
						inventory.setAction(0);
						cameraY3 = 0;
						return;
					}
					if (inventory.purchaseFlags[3] == 1) {
						setSlotData(1, -1, 1, -1, 1);
					}
					if (inventory.purchaseFlags[4] == 1) {
						for (int i = 0; i < inventory.offsets.length; i++) {
							addItem(inventory.offsets[i] + 88, 1, buffSlots);
						}
					}
					// gameState can only be 35 here if the reward calls changed it; in that case
					// the menu does not open.
					if (gameState != 35) {
						hud.openPlaces[0] = 1;
						attackPower = 0;
						entryDoor = -1;
						hud.openWorldMap(1);
						return;
					}
				} else {
					if (level + 1 == 74) {
						hud.openPlaces[4] = 1;
						attackPower = 0;
						entryDoor = 3;
						// ui.page is set before and after open; in scene 75 the second assignment
						// overrides whatever open left there.
						hud.mapPlace = entryDoor + 1;
						hud.openWorldMap(1);
						return;
					}
					if (level + 1 == 75) {
						entryDoor = 6;
						hud.mapPlace = entryDoor;
						hud.openWorldMap(1);
						hud.mapPlace = 7;
						return;
					}
					if (level + 1 == 76) {
						attackPower = 0;
						entryDoor = 7;
						hud.mapPlace = 8;
						hud.openWorldMap(1);
						return;
					}
					if (level + 1 == 16) {
						hud.mapPlace = 4;
						hud.openWorldMap(1);
						return;
					}
					// Final scene: music stops, credits start, and the canvas switches state.
					if (level + 1 == 82) {
						stageLoader.unloadStage();
						saveStorage.newGame(1);
						gameState = 16;
						hud.returnState = 7;
						canvas.setTextY(0);
						return;
					}
					if (level + 1 == 79) {
						level = 45;
						gameState = 2;
						return;
					}
					if (!questActive) {
						// Ordinary exits: with townMode 0 a exitLevel under 99 loads that
						// level, and 99 or more opens the menu. Other modes go to level 31 from
						// scene 50, or open the menu.
						if (townMode == 0) {
							if (exitLevel < 99) {
								level = exitLevel;
								checkStageUnlock();
								gameState = 2;
							} else {
								checkStageUnlock();
								hud.openWorldMap(1);
							}
						} else if (level + 1 == 50) {
							level = 31;
							checkStageUnlock();
							gameState = 2;
						} else {
							checkStageUnlock();
							hud.openWorldMap(1);
						}
						// Checked after the move, so it reacts to the new level: arriving at scene
						// 44 for the first time redirects to story level 74.
						if (level + 1 == 44 && unlockFlags[5] == 0) {
							level = 74;
							unlockFlags[5] = 1;
							gameState = 2;
							return;
						}
					} else {
						level = questManager.questTable[questManager.questIndex][1] - 1;
						questManager.questTable[questManager.questIndex][0] = 2;
						gameState = 2;
						questManager.returnFlag = 1;
						questActive = false;
					}
				}
			}
		}
	}

	public final void openShop() {
		gameState = 33;
		hud.loadLayout("buysell2.uid");
	}

	private void updateCounters() {
		tickCounter(flags, 20, 4);
		// During intro state 1, flags[21] loops through the frames of the second sequence; when it
		// wraps to 0 the intro state becomes -2.
		if (levelUpAnimState == 1) {
			if (flags[21] > 0) {
				tickCounter(flags, 21, animationSequences[1].length);
			}
			if (flags[21] == 0) {
				levelUpAnimState = -2;
			}
		}
		// flags[15] and flags[16] are one-shot timers: once set above 0 they count up to 41 and
		// then stop at 0. flags[7] does the same up to 16.
		if (flags[15] > 0) {
			flags[15]++;
			if (flags[15] > 40) {
				flags[15] = 0;
			}
		}
		if (flags[16] > 0) {
			flags[16]++;
			if (flags[16] > 40) {
				flags[16] = 0;
			}
		}
		if (flags[7] > 0) {
			flags[7]++;
			if (flags[7] > 15) {
				flags[7] = 0;
			}
		}
		tickCounter(flags, 14, 2);
		tickCounter(flags, 40, 3);
	}

	/** 释放待执行的技能效果 */
	private void triggerSkill() {
		// A queued skill fires only when the player reaches state 23; skillPending is cleared
		// afterwards even for types with no case here.
		if (this.player.action == 23 && skillPending) {
			int type = this.attackType;
			switch (type) {
				case 0:
					this.spawnEffect(this.player.facing, this.player, type + 3, 0, 21);
					break;
				case 1:
					// effectVariant changes between the four calls, so each spawn sees a different
					// value; it is set back to 0 so later spawns see the default.
					this.effectVariant = 0;
					this.spawnEffect(this.player.facing, this.player, type + 3, 0, 0);
					this.effectVariant = 1;
					this.spawnEffect(this.player.facing, this.player, type + 3, 0, 0);
					this.effectVariant = 2;
					this.spawnEffect(this.player.facing, this.player, type + 3, 0, 0);
					this.effectVariant = 3;
					this.spawnEffect(this.player.facing, this.player, type + 3, 0, 0);
					this.effectVariant = 0;
					break;
				case 2:
					// Before casting again, any live effect of type 5 is parked at y 10000 with
					// zero size and speed and turned off, and bonusCounter restarts.
					if (this.effectsActive != 0) {
						for (int i = 0; i < this.effects.length; i++) {
							if (this.effects[i].active == 1 && this.effects[i].type == 5 && this.effects[i].posY != 10000) {
								this.effects[i].posY = 10000;
								this.effects[i].left = 0;
								this.effects[i].right = 0;
								this.effects[i].bottom = 0;
								this.effects[i].top = 0;
								this.bonusCounter = 0;
								this.effects[i].active = 0;
							}
						}
					}
					for (int i = 0; i < 3; i++) {
						this.spawnEffect(0, this.player, type + 3, 0, 6);
					}
					break;
				case 4:
					this.effectVariant = 0;
					// Eight spawns with effectVariant 0 to 7, each passing 10 + variant as the
					// last argument, so 10 to 17.
					this.spawnEffect(this.player.facing, this.player, type + 2, 0, 10 + this.effectVariant);
					this.effectVariant = 1;
					this.spawnEffect(this.player.facing, this.player, type + 2, 0, 10 + this.effectVariant);
					this.effectVariant = 2;
					this.spawnEffect(this.player.facing, this.player, type + 2, 0, 10 + this.effectVariant);
					this.effectVariant = 3;
					this.spawnEffect(this.player.facing, this.player, type + 2, 0, 10 + this.effectVariant);
					this.effectVariant = 4;
					this.spawnEffect(this.player.facing, this.player, type + 2, 0, 10 + this.effectVariant);
					this.effectVariant = 5;
					this.spawnEffect(this.player.facing, this.player, type + 2, 0, 10 + this.effectVariant);
					this.effectVariant = 6;
					this.spawnEffect(this.player.facing, this.player, type + 2, 0, 10 + this.effectVariant);
					this.effectVariant = 7;
					this.spawnEffect(this.player.facing, this.player, type + 2, 0, 10 + this.effectVariant);
					this.effectVariant = 0;
					break;
				case 5:
					{
						Effect caster = this.player;
						// Builds a fresh eight-slot record: [1] facing, [3] and [4] a start point
						// 20 pixels behind the caster's x relative to its facing and 5 below its
						// y; attackAnimActive marks it live.
						this.animState = new int[8];
						this.animState[0] = 0;
						this.animState[1] = caster.facing;
						if (caster.facing == 1) {
							this.animState[3] = caster.posX - 20;
							this.animState[4] = caster.posY + 5;
						} else {
							this.animState[3] = caster.posX + 20;
							this.animState[4] = caster.posY + 5;
						}
						this.attackAnimActive = true;
						break;
					}
				case 6:
					if (this.enemyActors != null) {
						for (int i = 0; i < this.enemyActors.length; i++) {
							// Affects only active enemies whose type is not -1.
							if (this.enemyActors[i].active == 1 && this.enemyActors[i].type != -1) {
								this.enemyActors[i].initSubSprites(0);
							}
						}
					}
					break;
				default:
					break;
			}
			skillPending = false;
		}
	}

    /*
     * Runs a game's per-tick update as a state machine over gameState, with updateState as the entry
     * point. In play states 3 and 13 a tick spawns and moves pooled bullets, runs the scripted stage
     * selected by scriptController.stage (state 3 only), then updates the player, enemies,
     * effects, collisions, quests and stage checks in a fixed order. The scripts keep their step and tick counters in
     * scriptController.stateSlots, move the camera through cameraX and cameraY, and open dialogs with
     * loadTalkById, then wait for talkOpen to clear. updateNpcs picks the talk partner for the
     * player from npcActors, and every tick ends by handing the shared flags array to canvas.onFrame.
     */
    /**
     * Advances one tick for the current gameState and always ends by passing flags to
     * canvas.onFrame. States 3 and 13 hold the play loop, whose order matters: bullets first, then
     * the stage script in state 3, then, outside a cutscene, timers, player, enemies, effects,
     * collisions, quests and stage checks. Many other states only tick the hud.
     */
    private void updateState() {
        switch (gameState) {
            // flags[0] must pass 20, so this waits 21 ticks, then drops the background image, sets
            // keysEnabled and moves to state 23, leaving flags[0] at 0 for its next user.
            case 1: {
                flags[0]++;
                if (flags[0] > 20) {
                    flags[0] = 0;
                    backgroundImage = null;
                    keysEnabled = true;
                    gameState = 23;
                }
                break;
            }
            case 2: {
                stageLoader.loadStage();
                break;
            }
            // flags[27] is cleared on every tick here. fadeOut switches to the respawn countdown
            // at the bottom and demoMode to the wave-offset loop; only the remaining case runs the
            // full play update.
            case 3:
            case 13: {
                flags[27] = 0;
                if (!fadeOut) {
                    if (!demoMode) {

						// This loop touches indexes 0 to 14 of titlePetals every tick while
						// petalsActive is 1, so the pool needs at least 15 slots.
						if (this.petalsActive == 1) {
							for (int i = 0; i < 15; i++) {
								this.titlePetals[i].active = 0;
							}
						}
                        if (bullets != null) {
                            // The spawn gap is 35 ticks while stageLoader.state is 2 or 5 and 20
                            // otherwise; in state 2 the spawn scan runs on the 35th tick after the
                            // last reset.
                            bulletSpawnTimer++;
                            if (((stageLoader.sceneKind == 2 || stageLoader.sceneKind == 5) && bulletSpawnTimer >= 35) || (bulletSpawnTimer >= 20 && stageLoader.sceneKind != 2 && stageLoader.sceneKind != 5)) {
                                bulletSpawnTimer = 0;
                                // Scans for free bullets. The first free slot takes the scattered
                                // spawn; if stageLoader.pos differs from cameraX, bulletSpawnTimer
                                // becomes 1, so the next free slot takes the edge spawn in the
                                // else branch, which sets bulletSpawnTimer back to 0 and ends the
                                // scan. At most two bullets start per spawn tick.
                                for (int i = 0; i < 15; i++) {
                                    if (bullets[i].active == 0) {
                                        if (bulletSpawnTimer == 0) {
                                            if (stageLoader.sceneKind == 2) {
                                                // x is cameraX plus one of five hazardX offsets
                                                // plus randomInt(20); the second argument is 0 here
                                                // and 3 in stageLoader state 5.
                                                bullets[i].spawn(cameraX + hazardX[randomInt(5)] + randomInt(20), 0);
                                                if (stageLoader.prevCameraX != cameraX) {
                                                    bulletSpawnTimer = 1;
                                                }
                                            } else if (stageLoader.sceneKind == 5) {
                                                bullets[i].spawn(cameraX + hazardX[randomInt(5)] + randomInt(20), 3);
                                                if (stageLoader.prevCameraX != cameraX) {
                                                    bulletSpawnTimer = 1;
                                                }
                                            } else {
                                                // Outside states 2 and 5 both coordinates come from
                                                // the tables, each shifted by 200 plus
                                                // randomInt(20), and the three-argument spawn is
                                                // used.
                                                bullets[i].spawn(spawnXOffsets[randomInt(5)] + randomInt(20) + 200, spawnYOffsets[randomInt(8)] + randomInt(20) + 200, 0);
                                                if (stageLoader.prevCameraX != cameraX) {
                                                    bulletSpawnTimer = 1;
                                                }
                                            }
                                        } else {
                                            if (stageLoader.sceneKind == 2) {
                                                // With the player facing 1 the bullet starts at
                                                // cameraX + 254, 14 px past a 240 px span;
                                                // otherwise it starts 20 px left of cameraX.
                                                if (player.facing == 1) {
                                                    bullets[i].spawn(cameraX + 240 + 14, 0);
                                                } else {
                                                    bullets[i].spawn(cameraX - 20, 0);
                                                }
                                                bulletSpawnTimer = 0;
                                            } else if (stageLoader.sceneKind == 5) {
                                                bullets[i].spawn(cameraX + 240 + 14, 3);
                                                bulletSpawnTimer = 0;
                                            } else {
                                                bullets[i].spawn(spawnXOffsets[randomInt(5)] + randomInt(20) + 200, spawnYOffsets[randomInt(8)] + randomInt(20) + 200, 0);
                                                bulletSpawnTimer = 0;
                                            }
                                        }
                                        // In stageLoader states 2 and 5 a new bullet becomes kind 2
                                        // whenever randomInt(3) returns 0.
                                        if ((stageLoader.sceneKind == 5 || stageLoader.sceneKind == 2) && randomInt(3) == 0) {
                                            bullets[i].image = 2;
                                        }
                                        // only one bullet is spawned per tick in this mode
                                        if (bulletSpawnTimer == 0) {
                                            // Setting i past 15 ends the scan; this is reached
                                            // after the first spawn when bulletSpawnTimer stayed 0,
                                            // or right after the edge spawn that reset it.
                                            i = 100;
                                        }
                                    }
                                }
                            }
                            // In stageLoader states 2 and 5 each live bullet gets mode 0 and
                            // advances, and is freed once posY passes cameraY + 240; in other
                            // states it gets mode 1 with no advance call here and is freed once
                            // posY is above cameraY - 10.
                            for (int i = 0; i < 15; i++) {
                                if (bullets[i].active == 1) {
                                    if (stageLoader.sceneKind == 2) {
                                        bullets[i].setMode(0);
                                        bullets[i].advance();
                                        if (bullets[i].y > (cameraY + 240)) {
                                            bullets[i].active = 0;
                                        }
                                    } else if (stageLoader.sceneKind == 5) {
                                        bullets[i].setMode(0);
                                        bullets[i].advance();
                                        if (bullets[i].y > (cameraY + 240)) {
                                            bullets[i].active = 0;
                                        }
                                    } else {
                                        bullets[i].setMode(1);
                                        if (bullets[i].y < (cameraY - 10)) {
                                            bullets[i].active = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // Scripted stages run only while gameState is 3, so a script that sets
                        // gameState to 13 stops itself from the next tick on. Each stage keeps its
                        // step in stateSlots[0] and uses stateSlots[1] and stateSlots[2] as tick
                        // counters.
                        if (gameState == 3) {
                            switch (scriptController.stage) {
                                case 0: {
                                    switch (scriptController.stateSlots[0]) {
                                        case 0:
                                            // Stage 0 waits on tickCounter over stateSlots[1] with
                                            // limit 8 and opens talk 10 entry 0; once talkOpen
                                            // clears it hands control to play state 13 with
                                            // scriptedStage off and flags[51] reset.
                                            if (tickCounter(scriptController.stateSlots, 1, 8)) {
                                                scriptController.stateSlots[0] = 1;
                                                scriptController.game.loadTalkById(10, 0);
                                            }
                                            break;
                                        case 1:
                                            if (!scriptController.game.talkOpen) {
                                                scriptController.game.scriptedStage = false;
                                                scriptController.game.flags[51] = 0;
                                                scriptController.game.gameState = 13;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 1: {

                                    // reset every enemy whose group is not 10 or 11
                                    for (int k = 0; k < scriptController.game.enemyActors.length; k++) {
                                        if (scriptController.game.enemyActors[k].state != 10 && scriptController.game.enemyActors[k].state != 11) {
                                            scriptController.game.enemyActors[k].state = 1000;
                                        }
                                    }

                                    switch (scriptController.stateSlots[0]) {
                                        case 0:
                                            // 相机向左移动
                                            scriptController.game.cameraX -= 6;
                                            // The camera moves 6 px per tick until it is below 8
                                            // tiles (128 px); starting from 200 that takes 13
                                            // ticks, since 200 - 78 = 122.
                                            if (scriptController.game.cameraX < 8 * scriptController.game.tileSize) {
                                                scriptController.stateSlots[0] = 1;
                                            }
                                            break;

                                        case 1:
                                            // After the counter on stateSlots[1] reaches its limit
                                            // of 8, talk 10 entry 1 opens and the step waits in
                                            // step 2 for it to close.
                                            if (tickCounter(scriptController.stateSlots, 1, 8)) {
                                                scriptController.stateSlots[0] = 2;
                                                scriptController.game.loadTalkById(10, 1);
                                            }
                                            break;

                                        case 2:
                                            // 等待对话结束
                                            if (!scriptController.game.talkOpen) {
                                                // runRetreat is called on every tick once the talk
                                                // has closed; this switch next handles steps 3 and
                                                // 5, which match the first arguments passed here and
                                                // from step 4.
                                                scriptController.runRetreat(3, 10);
                                            }
                                            break;

                                        case 3:
                                            // Every type-4 enemy right of 6 tiles (96 px) gets
                                            // action 5 and is placed by placeActor; step 5 later
                                            // does the same for those at or left of 96 px, so the
                                            // two sides leave in separate waves.
                                            if (tickCounter(scriptController.stateSlots, 1, 6)) {
                                                for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                    if (scriptController.game.enemyActors[i].type == 4 && scriptController.game.enemyActors[i].posX > 6 * scriptController.game.tileSize) {
                                                        scriptController.game.enemyActors[i].action = 5;
                                                        scriptController.placeActor(i);
                                                    }
                                                }
                                                scriptController.stateSlots[0] = 4;
                                            }
                                            break;

                                        case 4:
                                            // stateSlots[2] counts to 10 before runRetreat(5, 0)
                                            // is called, and step 5 clears it again on each of its
                                            // ticks.
                                            scriptController.stateSlots[2]++;
                                            if (scriptController.stateSlots[2] >= 10)
                                                scriptController.runRetreat(5, 0);
                                            break;
                                        case 5:
                                            scriptController.stateSlots[2] = 0;
                                            if (tickCounter(scriptController.stateSlots, 1, 6)) {
                                                for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                    if (scriptController.game.enemyActors[i].type == 4 && scriptController.game.enemyActors[i].posX <= 6 * scriptController.game.tileSize) {
                                                        scriptController.game.enemyActors[i].action = 5;
                                                        scriptController.placeActor(i);
                                                    }
                                                }
                                                // The player is then put at cameraX + 352, 32 px
                                                // past a 320 px span, so step 6 can walk them back
                                                // into view.
                                                scriptController.stateSlots[0] = 6;
                                                // 将玩家放到屏幕右侧之外
                                                scriptController.game.player.posX = scriptController.game.cameraX + 320 + 32;
                                            }
                                            break;

                                        case 6:
                                            // Waits for the main enemy's action to return to 0,
                                            // then walks the player with direction 6 each tick
                                            // until posX is under cameraX + 240, 80 px inside the
                                            // right end of that span, then turns the main enemy to
                                            // face 1 and opens talk 10 entry 2.
                                            if (scriptController.game.enemyActors[scriptController.mainIndex].action == 0) {
                                                scriptController.game.player.moveByDirection(6);
                                                if (scriptController.game.player.posX < scriptController.game.cameraX + 320 - 80) {
                                                    scriptController.game.player.action = 0;
                                                    scriptController.game.enemyActors[scriptController.mainIndex].facing = 1;
                                                    scriptController.game.loadTalkById(10, 2);
                                                    scriptController.stateSlots[0] = 7;
                                                }
                                            }
                                            break;

                                        case 7:
                                            if (!scriptController.game.talkOpen) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].facing = 0;
                                                scriptController.game.enemyActors[scriptController.mainIndex].action = 7;

                                                // The main enemy slides only once its stepCount
                                                // exceeds 4, moving 10 px left per tick until it is
                                                // more than 80 px left of cameraX, which opens talk
                                                // 10 entry 3.
                                                if (scriptController.game.enemyActors[scriptController.mainIndex].frameIndex > 4) {
                                                    scriptController.game.enemyActors[scriptController.mainIndex].posX -= 10;

                                                    if (scriptController.game.enemyActors[scriptController.mainIndex].posX < scriptController.game.cameraX - 80) {
                                                        scriptController.stateSlots[0] = 8;
                                                        scriptController.game.loadTalkById(10, 3);
                                                    }
                                                }
                                            }
                                            break;
                                        case 8:
                                            if (!scriptController.game.talkOpen) {
                                                scriptController.game.player.moveByDirection(6);
                                                // stateSlots[0] stays 8, so startSceneExit(9, 50)
                                                // is called on each tick while the player is more
                                                // than 48 px left of cameraX.
                                                if (scriptController.game.player.posX < scriptController.game.cameraX - 48) {
                                                    scriptController.startSceneExit(9, 50);
                                                }
                                            }
                                            break;
                                    }

                                    // 相机左边界限制
                                    if (scriptController.game.cameraX < 0) scriptController.game.cameraX = 0;
                                    break;
                                }
                                case 2: {
                                    // Stage 2 repeats one pattern for trios of type-11 enemies in
                                    // slots 0, 1, 4, then 5 to 7, 8 to 10, 11 to 13, and 0, 1, 4
                                    // again: the partner gets action 16, the trio is placed at 17
                                    // tiles with action 15, effects spawn from each, the main
                                    // enemy turns and takes action 15, and once its stepCount
                                    // reaches 5 the trio gets action 5 while the camera pans
                                    // between 0 and 48.

                                    // reset every enemy whose group is not 10 or 11
                                    for (int k = 0; k < scriptController.game.enemyActors.length; k++) {
                                        if (scriptController.game.enemyActors[k].state != 10 && scriptController.game.enemyActors[k].state != 11) {
                                            scriptController.game.enemyActors[k].state = 1000;
                                        }
                                    }

                                    switch (scriptController.stateSlots[0]) {
                                        case 0:
                                            scriptController.stateSlots[0] = 1;
                                            break;

                                        case 1:
                                            scriptController.stateSlots[1]++;
                                            // After more than 8 ticks, flags[23] rises by one per
                                            // tick until it passes 7 and is clamped to 8; starting
                                            // from 0 that is 8 more ticks, and screenFlash and
                                            // cameraShaking are set again on each of them.
                                            if (scriptController.stateSlots[1] > 8) {
                                                scriptController.screenFlash = 1;
                                                scriptController.game.flags[23]++;
                                                if (scriptController.game.flags[23] > 7) {
                                                    scriptController.game.flags[23] = 8;
                                                    scriptController.stateSlots[0] = 2;
                                                    scriptController.stateSlots[1] = 0;
                                                }
                                                scriptController.game.cameraShaking = true;
                                            }
                                            break;

                                        case 2:
                                            // Runs for a single tick: opens talk 10 entry 4 and
                                            // puts the partner at cameraY before the drop in step
                                            // 3.
                                            scriptController.game.loadTalkById(10, 4);
                                            scriptController.stateSlots[0] = 3;
                                            scriptController.game.enemyActors[scriptController.partnerIndex].posY = scriptController.game.cameraY;
                                            break;

                                        case 3:
                                            if (!scriptController.game.talkOpen) {
                                                // While no talk is open the camera moves right 8 px
                                                // per tick up to 48 and the partner drops 6 px per
                                                // tick; reaching cameraY + 158 takes 27 ticks (27 *
                                                // 6 = 162), then talk 10 entry 5 opens.
                                                scriptController.game.cameraX += 8;
                                                if (scriptController.game.cameraX > 48) scriptController.game.cameraX = 48;

                                                scriptController.game.enemyActors[scriptController.partnerIndex].posY += 6;

                                                if (scriptController.game.enemyActors[scriptController.partnerIndex].posY >= scriptController.game.cameraY + 158) {
                                                    scriptController.stateSlots[0] = 4;
                                                    scriptController.game.loadTalkById(10, 5);
                                                }
                                            }
                                            break;

                                        case 4:
                                            if (!scriptController.game.talkOpen) {
                                                // flags[23] keeps rising after the talk; from 8 it
                                                // passes 16 after 9 ticks, is clamped to 16, and the
                                                // partner takes action 16.
                                                scriptController.game.flags[23]++;
                                                if (scriptController.game.flags[23] > 16) {
                                                    scriptController.game.flags[23] = 16;
                                                    scriptController.stateSlots[0] = 5;
                                                    scriptController.game.enemyActors[scriptController.partnerIndex].action = 16;
                                                }
                                            }
                                            break;

                                        case 5:
                                            // stateSlots[1] is not reset in this step, so after
                                            // the first 8 ticks the left pan runs on every tick;
                                            // only when the camera is clamped at 0 do slots 0, 1
                                            // and 4 fall 7 px per tick, each clamped at 17 tiles
                                            // (272 px).
                                            scriptController.stateSlots[1]++;

                                            if (scriptController.stateSlots[1] > 8) {
                                                scriptController.game.cameraX -= 8;
                                                if (scriptController.game.cameraX < 0) {
                                                    scriptController.game.cameraX = 0;

                                                    for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                        if (scriptController.game.enemyActors[i].type == 11) {
                                                            if (i == 0 || i == 1 || i == 4) {
                                                                scriptController.game.enemyActors[i].posY += 7;

                                                                // Any of the three passing 10 tiles (160 px) turns
                                                                // the main enemy to face 0; the step moves on as
                                                                // soon as any one of them lands.
                                                                if (scriptController.game.enemyActors[i].posY > 10 * scriptController.game.tileSize)
                                                                    scriptController.game.enemyActors[scriptController.mainIndex].facing = 0;

                                                                if (scriptController.game.enemyActors[i].posY > 17 * scriptController.game.tileSize) {
                                                                    scriptController.game.enemyActors[i].posY = 17 * scriptController.game.tileSize;
                                                                    scriptController.game.enemyActors[i].action = 15;
                                                                    scriptController.stateSlots[0] = 6;
                                                                    scriptController.stateSlots[1] = 0;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    scriptController.game.player.facing = 0;
                                                }
                                            }

                                            break;

                                        case 6:
                                            // After the counter, an effect is spawned from each of
                                            // slots 0, 1 and 4, and the first three effects
                                            // entries are then moved to 8, 6 and 7 tiles (128, 96
                                            // and 112 px), so their x from spawnEffect does not
                                            // stand.
                                            if (tickCounter(scriptController.stateSlots, 1, 3)) {
                                                for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                    if (scriptController.game.enemyActors[i].type == 11) {
                                                        if (i == 0 || i == 1 || i == 4) {
                                                            scriptController.game.spawnEffect(1, scriptController.game.enemyActors[i], 10, 1, 0);
                                                        }
                                                    }
                                                }

                                                scriptController.game.effects[0].posX = 8 * scriptController.game.tileSize;
                                                scriptController.game.effects[1].posX = 6 * scriptController.game.tileSize;
                                                scriptController.game.effects[2].posX = 7 * scriptController.game.tileSize;
                                                scriptController.stateSlots[0] = 7;
                                                scriptController.game.flags[23] = 0;
                                            }
                                            break;

                                        case 7:
                                            // After a counter limit of 12 the main enemy takes
                                            // action 15, whose stepCount step 8 watches.
                                            if (tickCounter(scriptController.stateSlots, 1, 12)) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].action = 15;
                                                scriptController.stateSlots[0] = 8;
                                            }
                                            break;

                                        case 8:
                                            // The stepCount check repeats every tick, setting
                                            // action 5 again on slots 0, 1 and 4; the right pan
                                            // waits 8 ticks and for no open talk, then stops at
                                            // 48.
                                            if (scriptController.game.enemyActors[scriptController.mainIndex].frameIndex >= 5) {
                                                scriptController.game.enemyActors[0].action = 5;
                                                scriptController.game.enemyActors[1].action = 5;
                                                scriptController.game.enemyActors[4].action = 5;
                                            }

                                            scriptController.stateSlots[1]++;
                                            if (scriptController.stateSlots[1] > 8) {
                                                if (!scriptController.game.talkOpen) {
                                                    scriptController.game.cameraX += 8;
                                                    if (scriptController.game.cameraX > 48) {
                                                        scriptController.game.cameraX = 48;
                                                        scriptController.stateSlots[0] = 9;
                                                        scriptController.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 9:
                                            // After the counter limit of 2 the partner takes
                                            // action 16 again to start the next trio.
                                            if (tickCounter(scriptController.stateSlots, 1, 2)) {
                                                scriptController.game.enemyActors[scriptController.partnerIndex].action = 16;
                                                scriptController.stateSlots[0] = 10;
                                            }
                                            break;

                                        case 10:
                                            // Places slots 5 to 7 at 17 tiles with action 15; the
                                            // step becomes 11 only if at least one of those slots
                                            // holds a type-11 enemy.
                                            for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                if (scriptController.game.enemyActors[i].type == 11) {
                                                    if (i == 5 || i == 6 || i == 7) {
                                                        scriptController.game.enemyActors[i].posY = 17 * scriptController.game.tileSize;
                                                        scriptController.game.enemyActors[i].action = 15;
                                                        scriptController.stateSlots[0] = 11;
                                                    }
                                                }
                                            }
                                            break;
                                        case 11:
                                            // Same spawn and repositioning as step 6, for slots 5
                                            // to 7.
                                            if (tickCounter(scriptController.stateSlots, 1, 2)) {
                                                for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                    if (scriptController.game.enemyActors[i].type == 11) {
                                                        if (i == 5 || i == 6 || i == 7) {
                                                            scriptController.game.spawnEffect(1, scriptController.game.enemyActors[i], 10, 1, 0);
                                                        }
                                                    }
                                                }
                                                scriptController.game.effects[0].posX = 8 * scriptController.game.tileSize;
                                                scriptController.game.effects[1].posX = 6 * scriptController.game.tileSize;
                                                scriptController.game.effects[2].posX = 7 * scriptController.game.tileSize;
                                                scriptController.stateSlots[0] = 12;
                                                scriptController.game.flags[23] = 0;
                                            }
                                            break;
                                        case 12:
                                            // Counting stateSlots[1] up from 0, tick 7 is the only
                                            // value between 6 and 8, so the main enemy turns to
                                            // face 1 exactly once; at tick 12 it takes action 15
                                            // and the counter restarts for step 13.
                                            scriptController.stateSlots[1]++;
                                            if (scriptController.stateSlots[1] > 6 && scriptController.stateSlots[1] < 8) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].facing = 1;
                                            } else if (scriptController.stateSlots[1] >= 12) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].action = 15;
                                                scriptController.stateSlots[0] = 13;
                                                scriptController.stateSlots[1] = 0;
                                            }
                                            break;
                                        case 13:
                                            // Mirror of step 8 for slots 5 to 7, but the camera
                                            // pans left and stops at 0.
                                            if (scriptController.game.enemyActors[scriptController.mainIndex].frameIndex >= 5) {
                                                scriptController.game.enemyActors[5].action = 5;
                                                scriptController.game.enemyActors[6].action = 5;
                                                scriptController.game.enemyActors[7].action = 5;
                                            }

                                            scriptController.stateSlots[1]++;
                                            if (scriptController.stateSlots[1] > 8) {
                                                if (!scriptController.game.talkOpen) {
                                                    // 相机左移
                                                    scriptController.game.cameraX -= 8;
                                                    if (scriptController.game.cameraX < 0) {
                                                        scriptController.game.cameraX = 0;
                                                        scriptController.stateSlots[0] = 14;
                                                        scriptController.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 14:
                                            // Counter limit 6 here, then the partner takes action
                                            // 16.
                                            if (tickCounter(scriptController.stateSlots, 1, 6)) {
                                                scriptController.game.enemyActors[scriptController.partnerIndex].action = 16;
                                                scriptController.stateSlots[0] = 15;
                                            }
                                            break;
                                        case 15:
                                            // Places slots 8 to 10 at 17 tiles with action 15,
                                            // with the same type-11 condition for moving on.
                                            for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                if (scriptController.game.enemyActors[i].type == 11) {
                                                    if (i == 8 || i == 9 || i == 10) {
                                                        scriptController.game.enemyActors[i].posY = 17 * scriptController.game.tileSize;
                                                        scriptController.game.enemyActors[i].action = 15;
                                                        scriptController.stateSlots[0] = 16;
                                                    }
                                                }
                                            }

                                            break;
                                        case 16:
                                            // Same spawn and repositioning for slots 8 to 10,
                                            // after a counter limit of 6.
                                            if (tickCounter(scriptController.stateSlots, 1, 6)) {
                                                for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                    if (scriptController.game.enemyActors[i].type == 11) {
                                                        if (i == 8 || i == 9 || i == 10) {
                                                            scriptController.game.spawnEffect(1, scriptController.game.enemyActors[i], 10, 1, 0);
                                                        }
                                                    }
                                                }
                                                scriptController.game.effects[0].posX = 8 * scriptController.game.tileSize;
                                                scriptController.game.effects[1].posX = 6 * scriptController.game.tileSize;
                                                scriptController.game.effects[2].posX = 7 * scriptController.game.tileSize;
                                                scriptController.stateSlots[0] = 17;
                                                scriptController.game.flags[23] = 0;
                                            }
                                            break;
                                        case 17:
                                            // Same timing as step 12, but the main enemy turns to
                                            // face 0 at tick 7.
                                            scriptController.stateSlots[1]++;
                                            if (scriptController.stateSlots[1] > 6 && scriptController.stateSlots[1] < 8) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].facing = 0;
                                            } else if (scriptController.stateSlots[1] >= 12) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].action = 15;
                                                scriptController.stateSlots[0] = 18;
                                                scriptController.stateSlots[1] = 0;
                                            }
                                            break;
                                        case 18:
                                            // Mirror of step 8 for slots 8 to 10, panning right to
                                            // 48.
                                            if (scriptController.game.enemyActors[scriptController.mainIndex].frameIndex >= 5) {
                                                scriptController.game.enemyActors[8].action = 5;
                                                scriptController.game.enemyActors[9].action = 5;
                                                scriptController.game.enemyActors[10].action = 5;
                                            }

                                            scriptController.stateSlots[1]++;
                                            if (scriptController.stateSlots[1] > 8) {
                                                if (!scriptController.game.talkOpen) {
                                                    // 相机右移
                                                    scriptController.game.cameraX += 8;
                                                    if (scriptController.game.cameraX > 48) {
                                                        scriptController.game.cameraX = 48;
                                                        scriptController.stateSlots[0] = 19;
                                                        scriptController.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 19:
                                            // Counter limit 2, then the partner takes action 16.
                                            if (tickCounter(scriptController.stateSlots, 1, 2)) {
                                                scriptController.game.enemyActors[scriptController.partnerIndex].action = 16;
                                                scriptController.stateSlots[0] = 20;
                                            }
                                            break;

                                        case 20:
                                            // Places slots 11 to 13 at 17 tiles with action 15.
                                            for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                if (scriptController.game.enemyActors[i].type == 11) {
                                                    if (i == 11 || i == 12 || i == 13) {
                                                        scriptController.game.enemyActors[i].posY = 17 * scriptController.game.tileSize;
                                                        scriptController.game.enemyActors[i].action = 15;
                                                        scriptController.stateSlots[0] = 21;
                                                    }
                                                }
                                            }
                                            break;
                                        case 21:
                                            // Same spawn and repositioning for slots 11 to 13.
                                            if (tickCounter(scriptController.stateSlots, 1, 2)) {
                                                for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                    if (scriptController.game.enemyActors[i].type == 11) {
                                                        if (i == 11 || i == 13 || i == 12) {
                                                            scriptController.game.spawnEffect(1, scriptController.game.enemyActors[i], 10, 1, 0);
                                                        }
                                                    }
                                                }
                                                scriptController.game.effects[0].posX = 8 * scriptController.game.tileSize;
                                                scriptController.game.effects[1].posX = 6 * scriptController.game.tileSize;
                                                scriptController.game.effects[2].posX = 7 * scriptController.game.tileSize;
                                                scriptController.stateSlots[0] = 22;
                                                scriptController.game.flags[23] = 0;
                                            }
                                            break;
                                        case 22:
                                            // Same timing as step 12 for the fourth trio, turning
                                            // the main enemy to face 1.
                                            scriptController.stateSlots[1]++;
                                            if (scriptController.stateSlots[1] > 6 && scriptController.stateSlots[1] < 8) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].facing = 1;
                                            } else if (scriptController.stateSlots[1] >= 12) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].action = 15;
                                                scriptController.stateSlots[0] = 23;
                                                scriptController.stateSlots[1] = 0;
                                            }
                                            break;
                                        case 23:
                                            // Mirror of step 8 for slots 11 to 13, panning left to
                                            // 0.
                                            if (scriptController.game.enemyActors[scriptController.mainIndex].frameIndex >= 5) {
                                                scriptController.game.enemyActors[11].action = 5;
                                                scriptController.game.enemyActors[12].action = 5;
                                                scriptController.game.enemyActors[13].action = 5;
                                            }

                                            scriptController.stateSlots[1]++;
                                            if (scriptController.stateSlots[1] > 8) {
                                                if (!scriptController.game.talkOpen) {
                                                    // 相机左移
                                                    scriptController.game.cameraX -= 8;
                                                    if (scriptController.game.cameraX < 0) {
                                                        scriptController.game.cameraX = 0;
                                                        scriptController.stateSlots[0] = 24;
                                                        scriptController.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 24:
                                            // Counter limit 6 before the partner's last action 16.
                                            if (tickCounter(scriptController.stateSlots, 1, 6)) {
                                                scriptController.game.enemyActors[scriptController.partnerIndex].action = 16;
                                                scriptController.stateSlots[0] = 25;
                                            }
                                            break;
                                        case 25:
                                            // Second pass over slots 0, 1 and 4; this one also
                                            // sets their group to 0 before placing them at 17
                                            // tiles.
                                            for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                if (scriptController.game.enemyActors[i].type == 11) {
                                                    if (i == 0 || i == 1 || i == 4) {
                                                        scriptController.game.enemyActors[i].state = 0;
                                                        scriptController.game.enemyActors[i].posY = 17 * scriptController.game.tileSize;
                                                        scriptController.game.enemyActors[i].action = 15;
                                                        scriptController.stateSlots[0] = 26;
                                                    }
                                                }
                                            }

                                            break;
                                        case 26:
                                            if (tickCounter(scriptController.stateSlots, 1, 6)) {
                                                for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                    if (scriptController.game.enemyActors[i].type == 11) {
                                                        if (i == 0 || i == 1 || i == 4) {
                                                            // Same spawn and repositioning as step 6, closing
                                                            // the last trio.
                                                            scriptController.game.spawnEffect(1, scriptController.game.enemyActors[i], 10, 1, 0);
                                                        }
                                                    }
                                                }
                                                scriptController.game.effects[0].posX = 8 * scriptController.game.tileSize;
                                                scriptController.game.effects[1].posX = 6 * scriptController.game.tileSize;
                                                scriptController.game.effects[2].posX = 7 * scriptController.game.tileSize;
                                                scriptController.stateSlots[0] = 27;
                                                scriptController.game.flags[23] = 0;
                                            }
                                            break;
                                        case 27:
                                            // Steps 27 and 28 each take one tick and lead to step
                                            // 30; no step 29 is handled.
                                            scriptController.game.enemyActors[scriptController.mainIndex].facing = 0;
                                            scriptController.stateSlots[0] = 28;
                                            break;
                                        case 28:
                                            scriptController.stateSlots[0] = 30;
                                            break;
                                        case 30:
                                            scriptController.stateSlots[1]++;
                                            // After more than 6 ticks the main enemy takes action
                                            // 5 and bossDefeated is set (BattleActor's time stop);
                                            // step 31 waits for the end of that action to clear it.
                                            if (scriptController.stateSlots[1] > 6) {
                                                scriptController.game.enemyActors[scriptController.mainIndex].action = 5;
                                                scriptController.game.bossDefeated = true;
                                                scriptController.stateSlots[1] = 0;
                                                scriptController.stateSlots[0] = 31;
                                            }
                                            break;

                                        case 31:
                                            // Once bossDefeated is false, 12 more ticks pass
                                            // before the camera moves right 8 px per tick up to
                                            // 48.
                                            if (!scriptController.game.bossDefeated) {

                                                scriptController.stateSlots[1]++;
                                                if (scriptController.stateSlots[1] > 12) {
                                                    // 相机右移
                                                    scriptController.game.cameraX += 8;
                                                    if (scriptController.game.cameraX > 48) {
                                                        scriptController.game.cameraX = 48;
                                                        scriptController.stateSlots[0] = 32;
                                                        scriptController.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;

                                        case 32:
                                            // The player walks with direction 6 until left of 13
                                            // tiles (208 px), then takes action 6.
                                            scriptController.game.player.moveByDirection(6);
                                            if (scriptController.game.player.posX < 13 * scriptController.game.tileSize) {
                                                scriptController.game.player.action = 6;
                                                scriptController.stateSlots[0] = 33;
                                            }
                                            break;

                                        case 33:
                                            // A 7-tick pause, then talk 10 entry 24 opens.
                                            scriptController.stateSlots[1]++;
                                            if (scriptController.stateSlots[1] > 6) {
                                                scriptController.game.loadTalkById(10, 24);
                                                scriptController.stateSlots[0] = 34;
                                                scriptController.stateSlots[1] = 0;
                                            }
                                            break;

                                        case 34:
                                            if (!scriptController.game.talkOpen) {

                                                // Each tick after the talk closes, the main enemy
                                                // goes to group 11, which the stage's group reset
                                                // leaves alone, with active -1; after the counter,
                                                // talk 10 entry 6 opens.
                                                scriptController.game.enemyActors[scriptController.mainIndex].state = 11;
                                                scriptController.game.enemyActors[scriptController.mainIndex].active = -1;
                                                if (tickCounter(scriptController.stateSlots, 1, 6)) {
                                                    scriptController.game.loadTalkById(10, 6);
                                                    scriptController.stateSlots[0] = 35;
                                                    scriptController.stateSlots[1] = 0;
                                                }
                                            }
                                            break;

                                        case 35:
                                            if (!scriptController.game.talkOpen) {

                                                // The partner rises 8 px per tick; once above
                                                // cameraY it joins group 11 and the camera moves
                                                // left 8 px on each such tick, and at 0 the combo is
                                                // restarted from comboTable[2][0] with skillCastEffect on
                                                // and flags 6, 48 and 39 cleared.
                                                scriptController.game.enemyActors[scriptController.partnerIndex].posY -= 8;
                                                if (scriptController.game.enemyActors[scriptController.partnerIndex].posY < scriptController.game.cameraY) {
                                                    scriptController.game.enemyActors[scriptController.partnerIndex].state = 11;

                                                    // 相机左移
                                                    scriptController.game.cameraX -= 8;
                                                    if (scriptController.game.cameraX < 0) {
                                                        scriptController.game.cameraX = 0;
                                                        scriptController.game.attackStep = 0;
                                                        scriptController.game.player.action = 14 + scriptController.game.comboTable[2][scriptController.game.attackStep];
                                                        scriptController.game.flags[6] = 0;
                                                        scriptController.game.skillCastEffect = true;
                                                        scriptController.game.flags[48] = 0;
                                                        scriptController.game.flags[39] = 0;

                                                        scriptController.stateSlots[0] = 36;
                                                    }
                                                }
                                            }
                                            break;

                                        case 36:
                                            // Waits a counter limit of 15, then opens talk 10
                                            // entry 7.
                                            if (tickCounter(scriptController.stateSlots, 1, 15)) {
                                                scriptController.game.loadTalkById(10, 7);
                                                scriptController.stateSlots[0] = 37;
                                            }
                                            break;

                                        case 37:
                                            // Returns to play: gameState 13 ends the script loop
                                            // from the next tick, slots 0, 1 and 4 go back to
                                            // group 1 with action 0, and every other type-11 enemy
                                            // is moved to posY 1000 with action 5.
                                            if (!scriptController.game.talkOpen)
                                                if (tickCounter(scriptController.stateSlots, 1, 6)) {
                                                    scriptController.game.gameState = 13;
                                                    scriptController.game.scriptedStage = false;
                                                    scriptController.game.flags[51] = 0;

                                                    for (int i = 0; i < scriptController.game.enemyActors.length; i++) {
                                                        if (scriptController.game.enemyActors[i].type == 11) {
                                                            if (i == 0 || i == 1 || i == 4) {
                                                                scriptController.game.enemyActors[i].state = 1;
                                                                scriptController.game.enemyActors[i].action = 0;
                                                            } else {
                                                                scriptController.game.enemyActors[i].posY = 1000;
                                                                scriptController.game.enemyActors[i].action = 5;
                                                            }
                                                        }
                                                    }
                                                }
                                            break;
                                        case 38:
                                            // Waits a counter limit of 24, then opens talk 10
                                            // entry 8.
                                            if (tickCounter(scriptController.stateSlots, 1, 24)) {
                                                scriptController.game.loadTalkById(10, 8);
                                                scriptController.stateSlots[0] = 39;
                                            }
                                            break;

                                        case 39:
                                            if (!scriptController.game.talkOpen) {
                                                // The player faces 1 and walks with direction 7
                                                // until past cameraX + 360; as in step 8,
                                                // startSceneExit(40, 50) is then called on every
                                                // tick the condition holds.
                                                scriptController.game.player.facing = 1;
                                                scriptController.game.player.moveByDirection(7);
                                                if (scriptController.game.player.posX > (scriptController.game.cameraX + 320 + 40)) {
                                                    scriptController.startSceneExit(40, 50);
                                                }
                                            }
                                            break;
                                    }
                                    break;
                                }
                                case 3: {
                                    // Stages 3 to 17 are run by ScriptController methods; stage 9
                                    // and values outside 0 to 17 run no script.
                                    scriptController.runIntroPhase();
                                    break;
                                }
                                case 4: {
                                    scriptController.runStage4();
                                    break;
                                }
                                case 5: {
                                    scriptController.runStage5();
                                    break;
                                }
                                case 6: {
                                    scriptController.runStage6();
                                    break;
                                }
                                case 7: {
                                    scriptController.runStage7();
                                    break;
                                }
                                case 8: {
                                    scriptController.runBossPhase();
                                    break;
                                }
                                case 10: {
                                    scriptController.runStage10();
                                    break;
                                }
                                case 11: {
                                    scriptController.runExitPhase();
                                    break;
                                }
                                case 12: {
                                    scriptController.runTransitionPhase();
                                    break;
                                }
                                case 13: {
                                    scriptController.runCleanupPhase();
                                    break;
                                }
                                case 14: {
                                    scriptController.runEndingPhase();
                                    break;
                                }
                                case 15: {
                                    scriptController.runCombatPhase();
                                    break;
                                }
                                case 16: {
                                    scriptController.runWaitPhase();
                                    break;
                                }
                                case 17: {
                                    scriptController.runDialoguePhase();
                                    break;
                                }

                            }
                            // Runs after every script tick in state 3, and may run a second time
                            // later in the same tick when townMode is above 0 and talkOpen is
                            // false.
                            questManager.updateStates();
                        }
                        // The full play update runs only outside a cutscene; during one, the else
                        // branch only waits on flags[23] and ticks the hud.
                        if (!cutscene) {
                            if (hud.damageNumbers != null) {
                                // Each non-null entry is short-lived: index 3 counts its age,
                                // index 2 drops by 7 per tick, and the entry is cleared at age 6,
                                // after moving 42 in total.
                                for (int g = 0; g < hud.damageNumbers.length; g++) {
                                    if (null != hud.damageNumbers[g]) {
                                        hud.damageNumbers[g][3]++;

                                        hud.damageNumbers[g][2] -= 7;

                                        // 持续6帧
                                        if (hud.damageNumbers[g][3] >= 6) {
                                            hud.damageNumbers[g] = null;
                                        }
                                    }
                                }
                            }
                            if (skillCastScreen) {
                                // flags[48] walks animationSequences[2] and restarts at frame 6,
                                // so frames 0 to 5 play only on the first pass.
                                flags[48]++;
                                if (flags[48] >= animationSequences[2].length) {
                                    flags[48] = 6;
                                }
                            }
                            if (skillCastEffect) {
                                // flags[39] loops over animationSequences[3]; each wrap to 0 also
                                // picks a new castFrameOffset.
                                flags[39]++;
                                if (flags[39] >= animationSequences[3].length) {
                                    flags[39] = 0;
                                    castFrameOffset = castFrameOffsets[randomInt(3)];
                                }
                            }
                            // flags[3] plays animationSequences[10] once and parks at -1, which
                            // the >= 0 test then skips until it is set again.
                            if (doubleJumped && flags[3] >= 0) {
                                flags[3]++;
                                if (flags[3] >= animationSequences[10].length) {
                                    flags[3] = -1;
                                }
                            }
                            // regenerate runs on every play tick while the player's action is
                            // below 22 and neither 4 nor 12.
                            if (player.action < 22
                                    && (player.action != 4 && player.action != 12)) {
                                regenerate();
                            }
                            // Outside actions 4, 5 and 12, an item is used when health falls to a
                            // third of maxValues[1] or stunTimer to a third of maxValues[2]; with
                            // maxValues[1] = 90 the limit is 30, and the integer division rounds
                            // down.
                            if (player.action != 4 && player.action != 12 && player.action != 5) {
                                if (player.health <= (maxValues[1] / 3))
                                    useHealthItem(0);
                                if (player.stunTimer <= (maxValues[2] / 3))
                                    useMpItem(0);
                            }
                            recalcAllStats(0);
                            if (canSave) {
                                // The canSave window lasts 720 ticks, counted in inventory.extraB,
                                // which is reset when it closes.
                                inventory.extraB++;
                                if (inventory.extraB >= 720) {
                                    canSave = false;
                                    inventory.extraB = 0;
                                }
                            }
                            if (attackStep > 0) {
                                // With a combo in progress and the player back on an action below
                                // 15, tickCounter over flags[6] with limit 2 ends the combo and
                                // clears colIndex.
                                if (player.action < 15) {
                                    if (tickCounter(flags, 6, 2)) {
                                        flags[6] = 0;
                                        attackStep = 0;
                                        colIndex = 0;
                                    }
                                }
                                // Actions of 24 or more end after longAttackTicks[attackType]
                                // ticks: the player is forced to action 25, attackStep becomes 2,
                                // and the locked and ending animations and the anchor are cleared.
                                if (player.action >= 24 && tickCounter(flags, 6, longAttackTicks[attackType])) {
                                    attackStep = 2;
                                    flags[6] = 0;
                                    player.action = 25;
                                    skillCastScreen = false;
                                    skillCastEffect = false;
                                    flags[48] = 0;
                                    anchorIndex = -1;
                                    anchorX = 0;
                                    anchorY = 0;
                                    // attackType 4 with spellTutorial equal to 1 also opens the
                                    // inlay menu and sets tutorialHint to 100.
                                    if (attackType == 4 && this.scriptController.spellTutorial == 1) {
                                        hud.openGameMenu();
                                        this.scriptController.tutorialHint = 100;
                                    }
                                }
                            }
                            if (!doubleJumped) {
                                // animStep is held at 20 whenever no bonus is active; the paused
                                // counter below is measured against it.
                                animStep = 20;
                            }
                            // The calls below run in a fixed order each tick: timers and recovery
                            // before the death check, the player animation before levelUp, which
                            // state 3 skips, then movement, fall speed, entities and actors, and
                            // collisions after them, so each call sees what the earlier ones
                            // wrote.
                            updateTimers();

                            hud.tickPopup();
                            checkPlayerDeath();

                            player.advanceAnimation(0);
                            if (gameState != 3) {
                                levelUp();
                            }

                            updateCounters();
                            triggerSkill();
                            applyFallSpeed();
                            updateEntities();
                            // pushOutOfWalls runs only when townMode is 0.
                            if (townMode == 0) {
                                pushOutOfWalls();
                            }
                            updateActors();
                            // resolveCollisions is skipped only while blinkScreen is set and both
                            // questActive and bossStage are off.
                            if (questActive || !blinkScreen || bossStage) {
                                resolveCollisions();
                            }
                            // With animStep at 20, flags[2] stops at 9: at 8 the test is 20 - 40 =
                            // -20 > -25, at 9 it is 20 - 45 = -25, which fails.
                            if (isAirborne && animStep - (flags[2] * 5) > -25) {
                                flags[2]++;
                            }
                            updateAnimation(4);
                            updateEffects();
                            if (effectsActive != 0) {
                                // The scan runs only when effectsActive is non-zero; an active
                                // effect whose life has reached exactly 10000 has kind, timer,
                                // group and spriteIndex cleared and is marked inactive.
                                for (int i = 0; i < effects.length; i++) {
                                    if (effects[i].active == 1) {
                                        updateEffect(effects[i]);
                                        if (effects[i].posY == 10000) {
                                            effects[i].type = 0;
                                            effects[i].power = 0;
                                            effects[i].state = 0;
                                            effects[i].frameId = 0;
                                            effects[i].active = 0;
                                            bonusCounter = 0;
                                        }
                                    }
                                }
                            }
                            // Action 17 reads flyData row 2; if that row were {3, 4}, phase would
                            // stay 0 until stepCount reached 4 and then become 3, while {3, -1}
                            // would give 3 at once.
                            if (player.action >= 15) {
                                if (flyData[player.action - 15][1] == -1) {
                                    phase = flyData[player.action - 15][0];
                                } else if (player.frameIndex >= flyData[player.action - 15][1]) {
                                    phase = flyData[player.action - 15][0];
                                } else {
                                    phase = 0;
                                }
                            } else
                                phase = 0;
                            updateEnemies();
                            updateNpcs();
                            // effectsCanHit is cleared on every play tick after updateEnemies and
                            // updateNpcs have run.
                            effectsCanHit = 0;
                            hud.tickState();
                            checkSpecialAchievements();
                            checkAchievements();
                            // Quest updates run here only when townMode is positive, and
                            // updateStates is skipped while a dialog is open.
                            if (townMode > 0) {
                                if (!talkOpen) questManager.updateStates();
                                questManager.findActiveQuest();
                                questManager.updateQuestTarget();
                            }
                            updateExpPopups();
                            updateSceneExit();
                            // In state 13 the dialog menu is shown and handleDeathEnd runs; in
                            // state 3 the menu is hidden.
                            if (gameState == 13) {
                                stageLoader.scrollCamera();
                                handleDeathEnd();
                            } else {
                                stageLoader.applyCameraShake();
                            }
                        }
                        else if (cutscene) {
                            // The cutscene ends after tickCounter over flags[23] reaches its limit
                            // of 10, the same slot the stage-2 script uses; state 3 keeps
                            // scriptedStage as it is, since its scripts clear it when they finish.
                            if (tickCounter(flags, 23, 10)) {
                                cutscene = false;
                                if (gameState != 3) {
                                    scriptedStage = false;
                                }
                            }
                            hud.tickState();
                        }

                    } else {
                        // This branch runs only while demoMode is set, so the test passes once
                        // flags[45] reaches 6; each tick with achievementBounce set then moves
                        // bounceIndex through the six waveOffsets and clears the request after the
                        // last.
                        if ((flags[45] >= 3 && !demoMode) || flags[45] >= 6) {
                            if (achievementBounce) {
                                bounceIndex++;
                                if (bounceIndex >= waveOffsets.length) {
                                    bounceIndex = 0;
                                    achievementBounce = false;
                                }
                            }
                        }
                        hud.tickState();
                    }
                } else {
                    // Fade-out path: the hud still ticks, and unless canLoad is set a countdown on
                    // fadeSteps[4] with limit 16 leads to a respawn in state 2.
                    hud.tickState();

                    if (!canLoad) {
                        // fadeSteps[4] % 4 picks which of slots 0 to 3 to bump, so they advance in
                        // rotation as the count rises.
                        fadeSteps[fadeSteps[4] % 4]++;
                        if (tickCounter(fadeSteps, 4, 16)) {
                            // The hero gets up from the death pose (action 5) where he respawns.
                            player.action = 0;
                            if (!questActive) {
                                fadeOut = false;
                                // level + 1 < 3 holds for level 1 or lower: those restart through
                                // saveStorage.newGame(0) with full health and level taken from returnLevel;
                                // higher levels keep progress with a fifth of maxValues[1], 20 of
                                // 100, and level taken from respawnLevel.
                                if (level + 1 < 3) {
                                    saveStorage.newGame(0);
                                    player.health = maxValues[1];
                                    level = returnLevel;
                                } else {
                                    player.health = maxValues[1] / 5;
                                    level = respawnLevel;
                                }
                                flags[0] = 0;
                                gameState = 2;
                            }
                            else {
                                // In a boss room the level comes from column 1 of the current
                                // questTable row minus 1, questActive is cleared and health is a
                                // fifth of the maximum; fadeOut is left set on this path.
                                level = questManager.questTable[questManager.questIndex][1] - 1;
                                gameState = 2;
                                questManager.returnFlag = 1;
                                questActive = false;
                                player.health = maxValues[1] / 5;
                            }

                        }
                    }
                }
                // updateVisibility runs for states 3 and 13 on every branch, including fade-out
                // and demo.
                updateVisibility();
                break;
            }
            case 4: {
                // Intro stage 0 advances flags[32] once every two ticks through tileIndexTable[0];
                // with 10 entries it lasts 20 ticks and then moves to stage 1 with both counters
                // cleared.
                if (introStage == 0) {
                    flags[31]++;
                    if (flags[31] >= 2) {
                        flags[32]++;
                        flags[31] = 0;
                    }
                    if (flags[32] >= tileIndexTable[0].length) {
                        introStage = 1;
                        flags[32] = 0;
                        flags[31] = 0;
                    }
                }
                else if (introStage == 1) {
                    flags[31]++;
                    if (flags[31] >= 2) {
                        flags[32]++;
                        flags[31] = 0;
                    }
                    // Stage 1 loops over tileIndexTable[1] without ending and sets petalSpawnTimer
                    // to 10 at each wrap.
                    if (flags[32] >= tileIndexTable[1].length) {
                        flags[32] = 0;
                        petalSpawnTimer = 10;
                    }
                }
                if (introStage >= 0) {
                    // updateTitlePetals runs for any introStage of 0 or more; a negative stage
                    // skips it.
                    updateTitlePetals();
                }
                hud.tickState();
                break;
            }

            case 17: {
                hud.runMapLoadStep();
                break;
            }
            case 20:
            case 22: {
                loadTitleResources(0);
                break;
            }

            case 25: {
                // The save message is shown once: cursorY equal to 1 triggers it and is then
                // cleared to 0.
                if (cursorY == 1) {
                    hud.showMessage("已存档", 1);
                    cursorY = 0;
                }
                player.advanceAnimation(0);
                hud.tickState();
                hud.updateMapView();
                break;
            }
            case 35:
            case 34:
            case 24:
            case 41:
            case 42:
            case 45:
            case 38:
            case 29:
            case 30:
            case 27:
            case 28:
            // These states only advance the hud.
            case 14: {
                hud.tickState();
                break;
            }
            case 16: {
                if (!canLoad) {
                    // Recovery ticks here only while canLoad is false.
                    hud.tickPopup();
                }
                hud.tickState();
                break;
            }
            default:
                break;
        }
        // Runs after every branch, including unhandled states, so the canvas sees flags once per
        // tick.
        canvas.setEngineFlags(flags);
    }

    /**
     * Opens a dialog script: sets talkOpen, which the cutscene steps wait to see cleared, stores talkPage
     * in dialogPage and dialogLineIndex in flags[42], then loads the line table; talkPage equal to 0
     * reads the fixed ptalk table and any other talkPage reads the file named by dialogCharIndex, so 7
     * reads "/t/7talk.txt".
     */
    public final void loadTalkScript(int talkPage) {
        talkOpen = true;
        dialogPage = talkPage;
        flags[0x2A] = dialogLineIndex;
        // The previous table is dropped before the new read.
        dialogTables = null;
        if (talkPage == 0) {
            dialogTables = TableReader.readStringTable("/t/ptalk.txt");
        } else {
            dialogTables = TableReader.readStringTable("/t/" + dialogCharIndex + "talk.txt");
        }
    }

    /**
     * Always sets dialogPage to 1 and puts page into flags[42], the slot loadTalkScript fills with
     * dialogLineIndex; loadTalkById(10, 2) reads "/t/10talk.txt" with 2 in flags[42].
     */
    public final void loadTalkById(int id, int page) {
        talkOpen = true;
        dialogPage = 1;
        flags[0x2A] = page;
        dialogTables = null;
        dialogTables = TableReader.readStringTable("/t/" + id + "talk.txt");
    }

    /**
     * For each active actor in npcActors, tests whether the player stands in its talk zone and
     * latches its first talk id into dialogCharIndex, then advances its animation; the sub-sprite
     * update and hit check run for every slot, active or not.
     */
    private void updateNpcs() {
        int i;
        if (npcActors != null) {
            for (i = 0; i < npcActors.length; i++) {
                BattleActor actor;
                if ((actor = npcActors[i]).active > 0) {
                    // while the player overlaps this actor, remember its talk id
                    if (!actor.engine.talkOpen && actor.engine.level != 72 && actor.engine.gameState == 13 && actor.engine.level != 30) {
                        // The zone spans spriteWidths[slot + 2] px right from posX and
                        // spriteHeights[slot + 2] px up from posY; the player's top must lie
                        // inside it and the player's bottom at or above posY.
                        if (actor.engine.player.left < actor.posX + actor.engine.spriteWidths[actor.type + 2]
                                && actor.engine.player.right > actor.posX
                                && actor.engine.player.posY >= actor.posY - actor.engine.spriteHeights[actor.type + 2]
                                && actor.engine.player.bottom <= actor.posY) {
                            // npcInRange acts as a latch, so only the first actor found in range on
                            // entry sets dialogCharIndex.
                            if (!actor.engine.npcInRange) {
                                actor.engine.dialogCharIndex = actor.aiVars[0];
                                actor.engine.npcInRange = true;
                            }
                        } else if (actor.engine.dialogCharIndex == actor.aiVars[0]
                                && actor.engine.npcInRange) {
                            // The latch is released only by the actor whose talk id is current, so
                            // leaving one actor's zone does not clear a latch taken by another.
                            actor.engine.npcInRange = false;
                        }
                    }
                    // Only active actors advance their animation here.
                    actor.advanceAnimation(2);
                }
                // These two calls run for every actor in npcActors, including inactive ones, each
                // tick.
                npcActors[i].updateSubSprites(player);
                npcActors[i].checkSubSpriteHits(player, 0);
            }
        }
    }

    /*
     * Turns one key event per tick into game actions and then refreshes the screens for the current
     * state. updateGame only looks at keyCode while keyDown or keyJustPressed is set, and dispatches on
     * gameState: the title menu, credits, help and about pages, stage select, in-game play, map
     * walking, the record page, the attack-type picker and popups. Most branches clear keyDown and
     * often keyCode to consume the key. flags, prevState and the HUD, inventory and quest objects are
     * shared across these branches. After the key step it applies held-direction movement in play,
     * calls updateState, and rebuilds the HUD panel for whatever state is active outside play.
     */
   /**
    * Reads keyCode once per tick, routes it by gameState, and then runs updateState and the HUD
    * refresh. Callers set keyCode plus keyDown or keyJustPressed before the call. Branches that change
    * gameState usually zero keyCode, so the same key can't act again in the new state on the next
    * tick.
    */
   public final void updateGame() {
      int dodge;
      if (this.keyDown || this.keyJustPressed) {
         GameEngine engine = this;
         switch(this.gameState) {
         case 3:
            // The in-menu state 3 only reacts to key 0. It drops auto mode when the scriptController stage is
            // between 1 and 12, or when stage 0 has stateSlots[0] at 100, which it then resets to
            // 0.
            if (this.talkOpen) {
               this.pageTalkText();
            }

            if ((engine.scriptController.stage != 0 && engine.scriptController.stage < 13 || engine.scriptController.stage == 0 && engine.scriptController.stateSlots[0] == 100) && engine.keyCode == Canvas.KEY_NUM0) {
               engine.keyDown = false;
               if (engine.scriptController.stage == 0) {
                  engine.scriptController.stateSlots[0] = 0;
               }
            }
            break;
         case 4:
         case 6:
         case 7:
         case 12:
         case 16:
         case 23:
            // One handler serves the title menu (4), help (6), about (7), stage select (12),
            // credits (16) and exit confirm (23). State is re-read after each step because earlier
            // steps can change it.
            GameEngine menuEngine = this;
            if (this.gameState != 4 || this.gameState == 4) {
               // Cursor movement runs only in stage select or in the title menu with no dialog
               // open. The title menu moves with up and down, and stage select moves with left and
               // right.
               if (this.gameState == 12 || this.gameState == 4 && !this.dialogOpen) {
                  if (this.gameState == 4) {
                     if (this.keyCode == Canvas.KEY_NUM8 || this.keyCode == -2) {
                        menuEngine.flags[1]++;
                        // When hasContinueSave is 0, entry 1 is skipped both ways: for example,
                        // down from 0 lands on 2, and up from 2 lands on 0. The cursor wraps at the
                        // menuLabels bounds.
                        if (menuEngine.flags[1] == 1 && menuEngine.hasContinueSave == 0) {
                           menuEngine.flags[1] = 2;
                        }

                        if (menuEngine.flags[1] > menuEngine.menuLabels.length - 1) {
                           menuEngine.flags[1] = 0;
                        }
                     } else if (this.keyCode == Canvas.KEY_NUM2 || this.keyCode == -1) {
                        --menuEngine.flags[1];
                        if (menuEngine.flags[1] == 1 && menuEngine.hasContinueSave == 0) {
                           menuEngine.flags[1] = 0;
                        }

                        if (menuEngine.flags[1] < 0) {
                           menuEngine.flags[1] = menuEngine.menuLabels.length - 1;
                        }
                     }
                  } else if (this.keyCode == Canvas.KEY_NUM6 || this.keyCode == -4) {
                     ++menuEngine.flags[1];
                     // In stage select the cursor runs from 0 to 90 and wraps to 0 past 90, or to
                     // 90 below 0.
                     if (menuEngine.flags[1] > 90 && menuEngine.gameState == 12 || menuEngine.gameState != 12 && menuEngine.flags[1] > menuEngine.menuLabels.length - 1) {
                        menuEngine.flags[1] = 0;
                     }
                  } else if (this.keyCode == Canvas.KEY_NUM4 || this.keyCode == -3) {
                     --menuEngine.flags[1];
                     if (menuEngine.flags[1] < 0) {
                        if (menuEngine.gameState == 12) {
                           menuEngine.flags[1] = 90;
                        } else {
                           menuEngine.flags[1] = menuEngine.menuLabels.length - 1;
                        }
                     }
                  }
               }

               // In the exit confirm, both action keys go back to scene 0, and -7 also tells the
               // canvas to exit.
               if (menuEngine.gameState == 23) {
                  if (engine.keyCode == -6) {
                     menuEngine.beginTitleLoad(0, 0);
                  } else if (engine.keyCode == -7) {
                     menuEngine.beginTitleLoad(0, 0);
                     menuEngine.canvas.setVolume(0);
                  }
               }
            }

            // Help and about pages scroll up with 2 or -1; scrolling down with 8 or -2 only
            // applies to help, using the HUD button labels.
            if (menuEngine.gameState == 6 || menuEngine.gameState == 7) {
               if (engine.keyCode != Canvas.KEY_NUM8 && engine.keyCode != -2) {
                  if (engine.keyCode == Canvas.KEY_NUM2 || engine.keyCode == -1) {
                     menuEngine.canvas.scrollListUp();
                  }
               } else if (menuEngine.gameState == 6) {
                  menuEngine.canvas.scrollListDown(menuEngine.hud.helpLines);
               }
            }

            // An open title dialog accepts only after flags[45] reaches 3. Accepting wipes the
            // save slot picked by hasContinueSave, starts from level 0 and goes to loading state 2,
            // while -7 just closes the dialog.
            if (menuEngine.dialogOpen && menuEngine.gameState == 4 && menuEngine.flags[45] >= 3) {
               if (engine.keyCode == -6 || menuEngine.flags[45] >= 3 && (engine.keyCode == -5 || engine.keyCode == Canvas.KEY_NUM5)) {
                  if (menuEngine.hasContinueSave == 1) {
                     menuEngine.saveStorage.newGame(1);
                  } else {
                     menuEngine.saveStorage.newGame(0);
                  }

                  menuEngine.level = 0;
                  menuEngine.checkStageUnlock();
                  menuEngine.gameState = 2;
                  menuEngine.hud.closePopup();
                  menuEngine.keyCode = 0;
                  menuEngine.keyDown = false;
               } else if (engine.keyCode == -7) {
                  menuEngine.hud.closePopup();
                  menuEngine.keyCode = 0;
               }
            }

            if (engine.keyCode == -6 || engine.keyCode == Canvas.KEY_NUM5 || engine.keyCode == -5) {
               if (menuEngine.gameState == 4) {
                  // The title menu acts on select only once introStage is 2. flags[1] picks the
                  // entry: 0 new game, 1 continue, 2 to 4 canvas pages and submenu, 5 sound, 6
                  // help, 7 about, 8 quit to state 46.
                  if (menuEngine.introStage == 2) {
                     if (menuEngine.flags[1] == 0) {
                        if (!menuEngine.dialogOpen) {
                           // If hasContinueSave is 1, starting a new game first asks for
                           // confirmation; the wipe then happens in the dialog branch above.
                           // Otherwise the save is reset at once.
                           if (menuEngine.hasContinueSave == 1) {
                              menuEngine.hud.showConfirm("即将删除进度？", 0, 0);
                           } else {
                              if (menuEngine.hasContinueSave == 1) {
                                 menuEngine.saveStorage.newGame(1);
                              } else {
                                 menuEngine.saveStorage.newGame(0);
                              }

                              menuEngine.level = 0;
                              menuEngine.checkStageUnlock();
                              menuEngine.gameState = 2;
                              menuEngine.keyDown = false;
                              menuEngine.keyCode = 0;
                           }
                        }
                     } else if (menuEngine.flags[1] == 1) {
                        // Continue only loads when inventory.purchaseFlags[0] is 1; otherwise
                        // selecting it does nothing.
                        if (menuEngine.inventory.purchaseFlags[0] == 1) {
                           SaveStore saveStore = menuEngine.saveStorage;

                           // Restore the saved game from the record store
                           try {
                              saveStore.store = RecordStore.openRecordStore("jianS3", true);
                              // An empty store leaves all fields as they were, but the level and
                              // state changes after the try still run.
                              if (saveStore.store.getNumRecords() != 0) {
                                 ByteArrayInputStream byteStream = new ByteArrayInputStream(saveStore.store.getRecord(1));
                                 DataInputStream dataStream = new DataInputStream(byteStream);
                                 // The leading int of the record is read and discarded.
                                 dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.itemSlots.length; ++index) {
                                    saveStore.game.itemSlots[index][0] = dataStream.readInt();
                                    saveStore.game.itemSlots[index][1] = dataStream.readInt();
                                    saveStore.game.itemSlots[index][2] = dataStream.readInt();
                                    saveStore.game.itemSlots[index][3] = dataStream.readInt();
                                 }

                                 for (int index = 0; index < saveStore.game.itemSlots2.length; ++index) {
                                    saveStore.game.itemSlots2[index][0] = dataStream.readInt();
                                    saveStore.game.itemSlots2[index][1] = dataStream.readInt();
                                    saveStore.game.itemSlots2[index][2] = dataStream.readInt();
                                    saveStore.game.itemSlots2[index][3] = dataStream.readInt();
                                 }

                                 for (int index = 0; index < saveStore.game.buffSlots.length; ++index) {
                                    saveStore.game.buffSlots[index][0] = dataStream.readInt();
                                    saveStore.game.buffSlots[index][1] = dataStream.readInt();
                                    saveStore.game.buffSlots[index][2] = dataStream.readInt();
                                    saveStore.game.buffSlots[index][3] = dataStream.readInt();
                                 }

                                 saveStore.game.coins = dataStream.readInt();
                                 saveStore.game.loadedFlag = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.baseStats.length; ++index) {
                                    saveStore.game.baseStats[index] = dataStream.readInt();
                                 }

                                 saveStore.game.expCurrent = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.classSkillLevels.length; ++index) {
                                    saveStore.game.classSkillLevels[index] = dataStream.readInt();
                                 }

                                 saveStore.game.questManager.questProgress = dataStream.readInt();
                                 saveStore.game.questManager.questStep = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.questManager.questStates.length; ++index) {
                                    // Only column 1 of each quest state and column 0 of each quest
                                    // table row come from the save; the other columns keep their
                                    // loaded values.
                                    saveStore.game.questManager.questStates[index][1] = dataStream.readShort();
                                 }

                                 for (int index = 0; index < saveStore.game.questManager.questTable.length; ++index) {
                                    saveStore.game.questManager.questTable[index][0] = dataStream.readShort();
                                 }

                                 for (int index = 0; index < saveStore.game.unlockFlags.length; ++index) {
                                    saveStore.game.unlockFlags[index] = dataStream.readInt();
                                 }

                                 saveStore.game.questManager.questIndex = dataStream.readInt();
                                 saveStore.game.alertLevel = dataStream.readByte();
                                 saveStore.game.respawnLevel = dataStream.readInt();
                                 saveStore.game.hud.lastLevel = dataStream.readInt();
                                 saveStore.game.returnLevel = dataStream.readInt();
                                 saveStore.game.attackPower = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.hud.openPlaces.length; ++index) {
                                    saveStore.game.hud.openPlaces[index] = dataStream.readByte();
                                 }

                                 saveStore.game.entryDoor = dataStream.readInt();
                                 // Columns 0, 2, 3 and 4 of each item table row are stored; column
                                 // 1 is not part of the record.
                                 for (int index = 0; index < saveStore.game.itemTable.length; ++index) {
                                    saveStore.game.itemTable[index][0] = dataStream.readInt();
                                    saveStore.game.itemTable[index][2] = dataStream.readInt();
                                    saveStore.game.itemTable[index][3] = dataStream.readInt();
                                    saveStore.game.itemTable[index][4] = dataStream.readInt();
                                 }

                                 saveStore.game.hud.key7Skill = dataStream.readInt();
                                 saveStore.game.hud.key9Skill = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.eventFlags.length; ++index) {
                                    saveStore.game.eventFlags[index] = dataStream.readByte();
                                 }

                                 for (int index = 0; index < saveStore.game.bonusRates.length; ++index) {
                                    saveStore.game.bonusRates[index] = dataStream.readInt();
                                 }

                                 for (int index = 0; index < saveStore.game.bonusValues.length; ++index) {
                                    saveStore.game.bonusValues[index] = dataStream.readInt();
                                 }

                                 for (int index = 0; index < saveStore.game.gemPerks.length; ++index) {
                                    saveStore.game.gemPerks[index] = dataStream.readInt();
                                 }

                                 saveStore.game.bonusPercent = dataStream.readInt();
                                 saveStore.game.physicalBoost = dataStream.readByte();
                                 saveStore.game.hud.mapPlace = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.achievementProgress.length; ++index) {
                                    saveStore.game.achievementProgress[index] = dataStream.readInt();
                                 }

                                 saveStore.game.hud.chosenEntry = dataStream.readByte();
                                 saveStore.game.hud.scrollOffset = dataStream.readInt();
                                 // The loop bound is enemies.length, but equipStatus is indexed
                                 // with the same counter, so equipStatus must be at least as long.
                                 // Part data follows only for enemies whose status is 1.
                                 for (int index = 0; index < saveStore.game.equipment.length; ++index) {
                                    saveStore.game.equipStatus[index] = dataStream.readInt();
                                    saveStore.game.equipment[index].status = dataStream.readInt();
                                    if (saveStore.game.equipment[index].status == 1) {
                                       saveStore.game.equipment[index].equipped = dataStream.readBoolean();
                                       // updateActiveSlots, between reading equipped and typeId,
                                       // copies the weapon's table row (socketCount for the loops
                                       // below) into each live entry of the loaded weapon bag and
                                       // puts the worn weapon's attacks into play.
                                       saveStore.game.updateActiveSlots();
                                       saveStore.game.equipment[index].typeId = dataStream.readInt();
                                       for (int slot = 0; slot < saveStore.game.equipment[index].socketCount; ++slot) {
                                          saveStore.game.equipment[index].attributes[slot] = dataStream.readInt();
                                          // The part id just read picks the first index into
                                          // partValues, so a saved id must be inside that array's
                                          // range.
                                          saveStore.game.equipment[index].attributeFlags[saveStore.game.equipment[index].attributes[slot]][slot] = dataStream.readInt();
                                       }

                                       for (int slot = 0; slot < saveStore.game.equipment[index].socketCount; ++slot) {
                                          saveStore.game.equipment[index].sockets[slot][0] = dataStream.readInt();
                                          saveStore.game.equipment[index].sockets[slot][1] = dataStream.readInt();
                                          saveStore.game.equipment[index].sockets[slot][2] = dataStream.readInt();
                                       }
                                    }
                                 }

                                 saveStore.game.points = dataStream.readInt();
                                 saveStore.game.bestScore = dataStream.readInt();
                                 dataStream.close();
                                 byteStream.close();
                              }

                              saveStore.store.closeRecordStore();
                           } catch (Exception e) {
                              e.printStackTrace();
                           }

                           // The level resumes from returnLevel, which the record restores. A
                           // loadedFlag of 0 sends play through loading state 2, and any other
                           // value opens HUD screen 0 with a fresh frame counter.
                           menuEngine.level = menuEngine.returnLevel;
                           if (menuEngine.loadedFlag == 0) {
                              menuEngine.gameState = 2;
                           } else {
                              menuEngine.hud.openWorldMap(0);
                              menuEngine.frameCounter = 0;
                           }
                        }
                     } else if (menuEngine.flags[1] == 2) {
                        menuEngine.canvas.handleServiceAction(0);
                     } else if (menuEngine.flags[1] == 3) {
                        menuEngine.canvas.handleServiceAction(2);
                        menuEngine.gameState = 48;
                     } else if (menuEngine.flags[1] == 4) {
                        menuEngine.canvas.openGameCenter(0);
                     } else if (menuEngine.flags[1] == 5) {
                        menuEngine.gameState = 5;
                        menuEngine.hud.loadLayout("sound.uid");
                        // The sound screen starts its slider from the canvas's current volume.
                        menuEngine.hud.volumeLevel = menuEngine.canvas.getVolume();
                        // The select key is used up here, so the sound page does not take it
                        // as its own and close at once.
                        menuEngine.keyCode = 0;
                     } else if (menuEngine.flags[1] == 6) {
                        menuEngine.gameState = 6;
                        menuEngine.hud.loadLayout("help.uid");
                     } else if (menuEngine.flags[1] == 7) {
                        menuEngine.gameState = 7;
                        menuEngine.hud.loadLayout("about.uid");
                     } else if (menuEngine.flags[1] == 8) {
                        menuEngine.gameState = 46;
                        menuEngine.keyCode = 0;
                        // nextInt() % 3 lies between -2 and 2, so after Math.abs the track index
                        // is 0, 1 or 2.
                        menuEngine.promoIndex = (byte)Math.abs(menuEngine.random.nextInt() % 3);
                        menuEngine.promoOnExit = true;
                     }
                  }
               } else if (menuEngine.gameState == 16) {
                  // Credits advance one step per select: 1 becomes 2, 3 swaps in the second pair
                  // of labels, and 4 resets the counter and enters scene 1 with argument 2.
                  if (menuEngine.flags[0] >= 2) {
                     ++menuEngine.flags[0];
                     if (menuEngine.flags[0] == 3) {
                        menuEngine.menuLabels = null;
                        menuEngine.menuLabels = new String[]{"示例工作室", "荣誉出品"};
                     }

                     if (menuEngine.flags[0] == 4) {
                        menuEngine.flags[0] = 0;
                        menuEngine.beginTitleLoad(1, 2);
                     }
                  } else if (menuEngine.flags[0] == 1) {
                     menuEngine.flags[0] = 2;
                  }

                  menuEngine.keyDown = false;
               } else if (menuEngine.gameState == 12) {
                  // The stage cursor becomes the level. With inventory.purchaseFlags[0] at 0 or
                  // below, levels 6 to 39 go to inventory action 0 instead of loading: level 5
                  // loads directly, while level 6 does not.
                  menuEngine.level = menuEngine.flags[1];
                  menuEngine.checkStageUnlock();
                  if (menuEngine.inventory.purchaseFlags[0] <= 0 && menuEngine.level >= 6 && menuEngine.level < 40) {
                     menuEngine.inventory.setAction(0);
                  } else {
                     menuEngine.gameState = 2;
                  }

                  menuEngine.keyCode = 0;
               }
            } else if (engine.keyCode == -7) {
               // -7 on the title menu goes to state 46 directly, without the music set-up that
               // entry 8 does.
               if (menuEngine.gameState == 4) {
                  menuEngine.gameState = 46;
                  menuEngine.keyCode = 0;
               }
            }

            if (engine.gameState == 16) {
               // Key 0 skips the credits demo only after flags[45] reaches 6; it sets flags[46] to
               // 18 and clears the demo and exit flags.
               if (engine.demoMode && engine.flags[45] >= 6 && engine.keyCode == Canvas.KEY_NUM0) {
                  engine.flags[46] = 18;
                  engine.keyCode = 0;
                  engine.bounceIndex = 0;
                  engine.achievementBounce = false;
                  engine.keyDown = false;
                  engine.demoMode = false;
               }
            } else if (engine.gameState == 4 && engine.keyCode == Canvas.KEY_NUM0 && engine.introStage == 1) {
               engine.introStage = 2;
               engine.flags[32] = 0;
               engine.flags[31] = 0;
               if (engine.hasContinueSave == 0) {
                  engine.flags[1] = 0;
               } else {
                  engine.flags[1] = 1;
               }
            }

            engine.keyJustPressed = false;
            engine.keyDown = false;
            break;
         case 13:
            GameScreen screen;
            // During demo playback only key 0 is handled, with the same flags[45] and flags[46]
            // rule as the credits. levelUpAnimState is set to -1 here as well.
            if (engine.demoMode) {
               if (engine.flags[45] >= 6 && engine.keyCode == Canvas.KEY_NUM0) {
                  engine.flags[46] = 18;
                  engine.levelUpAnimState = -1;
                  engine.keyCode = 0;
                  engine.keyDown = false;
                  engine.demoMode = false;
               }
               break;
            }

            // -6 is ignored during fade-out and once the player state is 22 or above. Otherwise it
            // resets the HUD's active state and runs its confirm action.
            if (engine.keyCode == -6 && !engine.talkOpen) {
               if (!engine.fadeOut && engine.player.action < 22) {
                  engine.hud.resetActiveState();
                  if (engine.dialogOpen && !engine.dialogOpen) {
                     ;
                  } else {
                     engine.hud.onConfirmAction();
                  }
               }
               break;
            } else if (engine.keyCode == -7 && !engine.talkOpen) {
               if (!engine.fadeOut && engine.player.action < 22) {
                  engine.hud.resetActiveState();
                  if (engine.dialogOpen && !engine.dialogOpen) {
                     ;
                  } else {
                     // -7 opens the in-game menu when no dialog is open. Otherwise it resolves the
                     // open dialog in priority order: end a running event and restart talk script
                     // 0, begin the death fade, cancel a confirmation, or turn a save request into
                     // a yes/no save prompt.
                     if ((screen = engine.hud).game.gameState == 13 && !screen.game.fadeOut) {
                        if (!screen.game.dialogOpen) {
                           screen.openGameMenu();
                        } else if (screen.game.isEventRunning) {
                           screen.game.isEventRunning = false;
                           screen.closePopup();
                           screen.game.dialogLineIndex = screen.game.dialogCharIndex;
                           screen.game.loadTalkScript(0);
                        } else if (screen.game.dying) {
                           screen.game.fadeOut = true;
                           screen.closePopup();
                           screen.game.dying = false;
                        } else if (screen.game.confirmRequested) {
                           screen.game.confirmRequested = false;
                           screen.closePopup();
                           screen.confirmQuestion = 1;
                        } else if (screen.game.archiveRequested) {
                           screen.game.archiveRequested = false;
                           screen.closePopup();
                           screen.confirmQuestion = 0;
                           if (!screen.game.dialogOpen) {
                              screen.game.hud.showConfirm("是否存档", 0, 0);
                           }

                           screen.game.keyCode = 0;
                           screen.game.confirmRequested = true;
                        } else {
                           screen.closePopup();
                        }

                        screen.game.keyDown = false;
                        screen.game.keyCode = 0;
                     }
                  }
               }
               break;
            } else {
               // While talkOpen is set, gameplay keys only release the key.
               if (engine.talkOpen) {
                  engine.pageTalkText();
                  break;
               }

               // An open dialog takes every gameplay key; only fire, after flags[45] reaches 3,
               // passes through to the HUD confirm action.
               if (engine.dialogOpen && engine.flags[45] >= 3) {
                  if (engine.keyCode == Canvas.KEY_NUM5 || engine.keyCode == -5) {
                     engine.hud.onConfirmAction();
                  }
                  break;
               }

               // No player input is taken while scriptedStage is set, while the player state is 5,
               // or during the demo.
               if (!engine.scriptedStage && engine.player.action != 5 && !engine.demoMode) {
                  // False only for a walk toward facing 0. With gemPerks[9] at 0, key 4 walks
                  // that way unless controlLocks[3] swaps it to key 6. At 1, key 4 always does.
                  // Any other value midScenery both horizontal walks.
                  if (((!(engine.keyCode == Canvas.KEY_NUM4 || engine.keyCode == -3) || engine.controlLocks[3]) && (!(engine.keyCode == Canvas.KEY_NUM6 || engine.keyCode == -4) || !engine.controlLocks[3]) || engine.gemPerks[9] != 0) && (!(engine.keyCode == Canvas.KEY_NUM4 || engine.keyCode == -3) || engine.gemPerks[9] != 1)) {
                     // Mirror of the test above for facing 1: key 6 normally, key 4 when
                     // controlLocks[3] swaps them and gemPerks[9] is 0.
                     if (((!(engine.keyCode == Canvas.KEY_NUM6 || engine.keyCode == -4) || engine.controlLocks[3]) && (!(engine.keyCode == Canvas.KEY_NUM4 || engine.keyCode == -3) || !engine.controlLocks[3]) || engine.gemPerks[9] != 0) && (!(engine.keyCode == Canvas.KEY_NUM6 || engine.keyCode == -4) || engine.gemPerks[9] != 1)) {
                        if (engine.keyCode == Canvas.KEY_NUM2 || engine.keyCode == -1) {
                           // Up jumps or retreats only below state 22 and when the jump lock is
                           // off or overridden by gemPerks[6]. A horizontal held key gives
                           // variant 3; otherwise it gives variant 0.
                           if (engine.player.action < 22 && (!engine.controlLocks[2] || engine.gemPerks[6] == 1)) {
                              if (!engine.isAirborne) {
                                 engine.jumpKey = engine.keyCode;
                                 if (engine.heldKey != Canvas.KEY_NUM4 && engine.heldKey != -3 && engine.heldKey != Canvas.KEY_NUM6 && engine.heldKey != -4) {
                                    engine.startJump(0);
                                 } else {
                                    engine.startJump(3);
                                 }
                              } else if (!engine.doubleJumped && engine.jumpKeyReleased) {
                                 engine.jumpKey = engine.keyCode;
                                 if (engine.heldKey != Canvas.KEY_NUM4 && engine.heldKey != -3 && engine.heldKey != Canvas.KEY_NUM6 && engine.heldKey != -4) {
                                    engine.startDoubleJump(0);
                                 } else {
                                    engine.startDoubleJump(3);
                                 }

                                 engine.jumpKeyReleased = false;
                                 engine.animStep = 20;
                                 engine.flags[2] = 0;
                              }

                              engine.keyDown = false;
                           }
                        } else if (engine.keyCode == Canvas.KEY_NUM5 || engine.keyCode == -5) {
                           // When npcInRange is set, fire is used for interaction rather than
                           // attacking, and the flag is cleared.
                           if (engine.npcInRange) {
                              engine.keyDown = false;
                              engine.npcInRange = false;
                              if (engine.townMode == 1) {
                                 engine.questManager.advanceStep();
                                 QuestManager quest = engine.questManager;
                                 // If the advanced quest step now targets the current dialog
                                 // character, the quest's talk line starts and the player position
                                 // is stored in the quest's talkX and talkY.
                                 if (!quest.engine.talkOpen && quest.engine.dialogCharIndex == quest.questTarget) {
                                    quest.engine.dialogLineIndex = quest.questTable[quest.questIndex][3];
                                    quest.engine.loadTalkScript(2);
                                    quest.engine.canUseItem = true;
                                    quest.talkX = quest.engine.player.posX;
                                    quest.talkY = quest.engine.player.posY;
                                 }
                              }

                              if (engine.pendingAction == -1) {
                                 if (!engine.talkOpen && !engine.canLoad) {
                                    engine.dialogLineIndex = engine.dialogCharIndex;
                                    engine.loadTalkScript(0);
                                 }
                              } else {
                                 engine.inventory.weaponIdx = engine.pendingAction;
                                 // A pending pickup is handled only when its code matches the next
                                 // level number. It is refused with a message at 20 held items;
                                 // otherwise it is passed to inventory action 6.
                                 if (engine.level + 1 == engine.inventory.appCodes[0][engine.pendingAction]) {
                                    if (engine.hud.weaponCount == 20) {
                                       if (!engine.canLoad) {
                                          engine.hud.showMessage("包裹已满请及时清理", 1);
                                       }
                                    } else {
                                       engine.inventory.setAction(6);
                                    }
                                 }

                                 engine.hud.pickupPrompt = 0;
                                 engine.keyDown = false;
                                 engine.keyCode = 0;
                              }
                           } else {
                              if (!engine.isAirborne && !engine.switchActivated && engine.player.action < 21) {
                                 engine.keyDown = false;
                                 if (engine.player.action == 0 && engine.actors != null) {
                                    // The player at state 0 checks actors for overlap. The first
                                    // overlap marks an event, and setting index to 5000 ends the
                                    // scan.
                                    for(int index = 0; index < engine.actors.length; ++index) {
                                       if (engine.actors[index].isOverlapping()) {
                                          engine.switchActivated = true;
                                          if (engine.player.action != 0) {
                                             engine.player.action = 0;
                                          }

                                          index = 5000;
                                       }
                                    }
                                 }
                              }

                              // Attacks need townMode at 0, no event this press, the attack
                              // lock off or overridden by gemPerks[8], and state below 22.
                              // keyDown stays true so the combo keeps running.
                              if (engine.townMode == 0 && !engine.switchActivated && (!engine.controlLocks[0] || engine.gemPerks[8] == 1) && engine.player.action < 22) {
                                 engine.keyDown = true;
                                 if (engine.player.action != 4) {
                                    // A new hit is allowed below state 15 for weaponCategory 0 or
                                    // below 18 for weaponCategory 1, so the second row allows longer
                                    // combos.
                                    if (engine.player.action < 15 && engine.weaponCategory == 0 || engine.player.action < 18 && engine.weaponCategory == 1) {
                                       // Example with a combo row {1, 2}: the first press sets
                                       // state 15, the next moves to step 1 and state 16, and the
                                       // third wraps step and colIndex to 0 without setting a
                                       // state.
                                       if (engine.colIndex == 0) {
                                          engine.player.action = 14 + engine.comboTable[engine.weaponCategory][engine.attackStep];
                                          engine.colIndex = 1;
                                          engine.flags[6] = 0;
                                       } else {
                                          ++engine.attackStep;
                                          engine.flags[6] = 0;
                                          if (engine.attackStep >= engine.comboTable[engine.weaponCategory].length) {
                                             engine.attackStep = 0;
                                             engine.colIndex = 0;
                                          } else {
                                             engine.player.action = 14 + engine.comboTable[engine.weaponCategory][engine.attackStep];
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        } else if (engine.keyCode == Canvas.KEY_NUM8 || engine.keyCode == -2) {
                           // Down below state 15 restarts the combo while a bonus is active;
                           // otherwise, when not isAirborne, it sets state 6.
                           if (engine.player.action < 15) {
                              if (engine.doubleJumped) {
                                 engine.attackStep = 0;
                              } else if (!engine.isAirborne) {
                                 engine.player.action = 6;
                              }
                           }
                        } else if (engine.keyCode == Canvas.KEY_NUM1) {
                           if (engine.player.action < 22 && (!engine.controlLocks[2] || engine.gemPerks[6] == 1)) {
                              if (!engine.isAirborne) {
                                 // Keys 1 and 3 turn the player before jumping with variants 1 and
                                 // 2. Turning shifts posX by the offset pair and copies it to
                                 // baseX.
                                 if (engine.player.facing == 1) {
                                    engine.player.posX += engine.hitInsetLeft - engine.hitInsetRight;
                                    engine.baseX = engine.player.posX;
                                 }

                                 engine.player.facing = 0;
                                 engine.startJump(1);
                                 engine.jumpKey = engine.keyCode;
                              } else if (!engine.doubleJumped && engine.jumpKeyReleased) {
                                 engine.player.facing = 0;
                                 engine.startDoubleJump(1);
                                 engine.jumpKey = engine.keyCode;
                                 engine.jumpKeyReleased = false;
                                 engine.animStep = 20;
                                 engine.flags[2] = 0;
                              }
                           }

                           engine.keyDown = false;
                        } else if (engine.keyCode == Canvas.KEY_NUM3) {
                           if (engine.player.action < 22 && (!engine.controlLocks[2] || engine.gemPerks[6] == 1)) {
                              if (!engine.isAirborne) {
                                 if (engine.player.facing == 0) {
                                    engine.player.posX -= engine.hitInsetRight - engine.hitInsetLeft;
                                    engine.baseX = engine.player.posX;
                                 }

                                 engine.player.facing = 1;
                                 engine.startJump(2);
                                 engine.jumpKey = engine.keyCode;
                              } else if (!engine.doubleJumped && engine.jumpKeyReleased) {
                                 engine.player.facing = 1;
                                 engine.startDoubleJump(2);
                                 engine.jumpKey = engine.keyCode;
                                 engine.jumpKeyReleased = false;
                                 engine.animStep = 20;
                                 engine.flags[2] = 0;
                              }
                           }

                           engine.keyDown = false;
                        } else if (engine.keyCode == Canvas.KEY_NUM9) {
                           // Keys 9 and 7 trigger the skill stored in the HUD's key9Skill or
                           // key7Skill, where -1 means the slot is empty. Both need townMode
                           // at 0 and the skill lock off or overridden by gemPerks[7].
                           if (engine.townMode == 0 && (!engine.controlLocks[1] || engine.gemPerks[7] == 1) && engine.hud.key9Skill != -1) {
                              engine.castSkill(engine.hud.key9Skill, 0, 0);
                           }

                           engine.keyDown = false;
                        } else if (engine.keyCode == Canvas.KEY_NUM7) {
                           if (engine.townMode == 0 && (!engine.controlLocks[1] || engine.gemPerks[7] == 1) && engine.hud.key7Skill != -1) {
                              engine.castSkill(engine.hud.key7Skill, 0, 0);
                           }

                           engine.keyDown = false;
                        } else if (engine.keyCode != Canvas.KEY_NUM0) {
                           if (engine.keyCode == 42) {
                              // Star heals only when health is below maxValues[1], and pound
                              // restores only when stunTimer differs from maxValues[2]; otherwise
                              // a full message is shown.
                              if (engine.player.health == engine.maxValues[1]) {
                                 engine.hud.showMessage("气血已满", 1);
                              } else {
                                 engine.useHealthItem(0);
                              }

                              engine.keyDown = false;
                           } else if (engine.keyCode == 35) {
                              if (engine.player.stunTimer == engine.maxValues[2]) {
                                 engine.hud.showMessage("剑气已满", 1);
                                 engine.keyDown = false;
                              } else {
                                 engine.useMpItem(0);
                                 engine.keyDown = false;
                              }
                           }
                        }
                     } else if (engine.player.action < 22 && (!engine.controlLocks[2] || engine.gemPerks[6] == 1)) {
                        if (engine.player.facing == 0) {
                           engine.player.facing = 1;
                           engine.player.posX -= engine.hitInsetRight - engine.hitInsetLeft;
                           engine.baseX = engine.player.posX;
                        }

                        // Walking moves 8 per step, or 8 minus jumpDrift while isAirborne with a
                        // non-zero jumpMode.
                        if (engine.isAirborne && engine.jumpMode != 0) {
                           dodge = engine.jumpDrift;
                           engine.player.moveByDirection(8 - dodge);
                        } else {
                           engine.player.moveByDirection(8);
                        }
                     }
                  } else if (engine.player.action < 22 && (!engine.controlLocks[2] || engine.gemPerks[6] == 1)) {
                     if (engine.player.facing == 1) {
                        engine.player.facing = 0;
                        engine.player.posX += engine.hitInsetLeft - engine.hitInsetRight;
                        engine.baseX = engine.player.posX;
                     }

                     if (engine.isAirborne && engine.jumpMode != 0) {
                        dodge = engine.jumpDrift;
                        engine.player.moveByDirection(8 - dodge);
                     } else {
                        engine.player.moveByDirection(8);
                     }
                  }
               }
               break;
            }
         case 25:
            // On the map screen, a pending load only resets flags 45 and 46 and eats the key.
            if (engine.canLoad) {
               engine.flags[46] = 0;
               engine.flags[45] = 0;
               engine.canLoad = false;
               engine.keyCode = 0;
               engine.keyDown = false;
               break;
            }

            if ((screen = engine.hud).game.keyCode != -6 && screen.game.keyCode != Canvas.KEY_NUM5 && screen.game.keyCode != -5) {
               // -7 opens the return-to-title confirmation, or closes it if it is already showing.
               if (screen.game.keyCode == -7) {
                  if (!screen.game.dialogOpen) {
                     screen.showConfirm("是否返回封面？", 0, 0);
                  } else {
                     screen.closePopup();
                  }

                  screen.game.keyDown = false;
                  break;
               }

               // Arrows walk on the map: left and right turn and move 8, while up and down call
               // nudgeY(8) with direction 0 or 1.
               if (screen.game.keyCode != -4 && screen.game.keyCode != Canvas.KEY_NUM6) {
                  if (screen.game.keyCode != -3 && screen.game.keyCode != Canvas.KEY_NUM4) {
                     if (screen.game.keyCode != -1 && screen.game.keyCode != Canvas.KEY_NUM2) {
                        if (screen.game.keyCode == -2 || screen.game.keyCode == Canvas.KEY_NUM8) {
                           screen.game.player.nudgeY(8, 1);
                           break;
                        }
                        break;
                     }

                     screen.game.player.nudgeY(8, 0);
                     break;
                  }

                  if (screen.game.player.facing == 1) {
                     screen.game.player.facing = 0;
                  }

                  screen.game.player.moveByDirection(8);
                  break;
               }

               if (screen.game.player.facing == 0) {
                  screen.game.player.facing = 1;
               }

               screen.game.player.moveByDirection(8);
               break;
            }

            // Select with a dialog open confirms going back to the title through scene 1. Without
            // a dialog, placeEnterState 0 reloads the current level through state 2.
            if (screen.game.gameState != 35) {
               if (screen.game.dialogOpen) {
                  screen.game.flags[0] = 0;
                  screen.closePopup();
                  screen.game.beginTitleLoad(1, 2);
               } else if (screen.placeEnterState == 0) {
                  screen.game.checkStageUnlock();
                  screen.game.keyCode = 0;
                  screen.game.flags[0] = 0;
                  screen.game.gameState = 2;
               }
            }

            screen.game.keyDown = false;
            break;
         case 47:
            HighScoreRecord record;
            // The record page toggles its form between states 0 and 3 with left or right. -6 in
            // state 0 keeps the larger of bestScore and points, then shows canvas page 1.
            switch((record = engine.hud.highScoreRecord).page) {
            case 0:
               if (record.game.keyCode == Canvas.KEY_NUM6 || record.game.keyCode == -4 || record.game.keyCode == Canvas.KEY_NUM4 || record.game.keyCode == -3) {
                  record.page = 3;
               }

               if (record.game.keyCode == -6) {
                  if (record.game.bestScore < record.game.points) {
                     record.game.bestScore = record.game.points;
                  }

                  record.game.canvas.handleServiceAction(1);
               }
               break;
            case 3:
               if (record.game.keyCode == Canvas.KEY_NUM6 || record.game.keyCode == -4 || record.game.keyCode == Canvas.KEY_NUM4 || record.game.keyCode == -3) {
                  record.page = 0;
               }
            }

            if (record.game.keyCode == -7) {
               record.game.hud.exitRecordScreen();
               record.game.keyCode = 0;
               record.game.keyDown = false;
            }
            break;
         case 110:
            if (this.keyCode != Canvas.KEY_NUM6 && this.keyCode != -4) {
               if (this.keyCode == Canvas.KEY_NUM4 || this.keyCode == -3) {
                  // Left and right step attackType and clamp it to 0 to 5; -7 or 5 returns to
                  // gameplay.
                  this.attackType--;
                  if (this.attackType < 0) {
                     this.attackType = 0;
                  }
               }
            } else {
               this.attackType++;
               if (this.attackType >= 5) {
                  this.attackType = 5;
               }
            }

            if (this.keyCode == -7 || this.keyCode == Canvas.KEY_NUM5) {
               this.gameState = 13;
            }

            this.keyJustPressed = false;
            this.keyDown = false;
            break;
         case 777:
            // Popup 777 closes on -7 or 5, and 888 on -5 or 5; both restore prevState.
            if (this.keyCode == -7 || this.keyCode == Canvas.KEY_NUM5) {
               this.gameState = this.prevState;
               this.keyDown = false;
               this.keyCode = 0;
            }
            break;
         case 888:
            if (this.keyCode != -5 && this.keyCode != Canvas.KEY_NUM5) {
               break;
            } else {
               this.gameState = this.prevState;
               this.keyDown = false;
               this.keyCode = 0;
               break;
            }
         }

         // Every state except gameplay tells the HUD that the key was handled.
         if (this.gameState != 13) {
            this.hud.handleScreenKey();
         }

         this.keyJustPressed = false;
      }

      // Leaving gameplay drops the held key, so movement can't resume on return.
      if (this.gameState != 13 && this.heldKeyActive) {
         this.heldKey = 0;
         this.heldKeyActive = false;
      }

      if (this.heldKeyActive && this.gameState == 13) {
         // Held movement applies only below state 15 and under the same locks as pressed keys.
         // heldKey takes the place of keyCode in the direction tests.
         if (this.gameState == 13 && this.player.action < 15 && !this.scriptedStage && this.player.action != 5 && !this.talkOpen && !this.demoMode) {
            // The added keyCode tests skip the held move when the same direction was also pressed
            // this tick, so that key is not applied twice.
            if (((!(this.heldKey == Canvas.KEY_NUM4 || this.heldKey == -3) || this.controlLocks[3]) && (!(this.heldKey == Canvas.KEY_NUM6 || this.heldKey == -4) || !this.controlLocks[3]) || this.gemPerks[9] != 0) && (!(this.heldKey == Canvas.KEY_NUM4 || this.heldKey == -3) || this.gemPerks[9] != 1) || this.keyCode == Canvas.KEY_NUM4 || this.keyCode == -3) {
               if (((!(this.heldKey == Canvas.KEY_NUM6 || this.heldKey == -4) || this.controlLocks[3]) && (!(this.heldKey == Canvas.KEY_NUM4 || this.heldKey == -3) || !this.controlLocks[3]) || this.gemPerks[9] != 0) && (!(this.heldKey == Canvas.KEY_NUM6 || this.heldKey == -4) || this.gemPerks[9] != 1) || this.keyCode == Canvas.KEY_NUM6 || this.keyCode == -4) {
                  // With townMode at 1, a held up or down key keeps nudging 8 along Y unless
                  // the same key was pressed this tick.
                  if (this.townMode == 1) {
                     if (this.heldKey == Canvas.KEY_NUM2 || this.heldKey == -1) {
                        if (this.keyCode != Canvas.KEY_NUM2 && this.keyCode != -1) {
                           this.player.nudgeY(8, 0);
                        }
                     } else if ((this.heldKey == Canvas.KEY_NUM8 || this.heldKey == -2) && this.keyCode != Canvas.KEY_NUM8 && this.keyCode != -2) {
                        this.player.nudgeY(8, 1);
                     }
                  }
               } else {
                  if (this.player.facing == 0) {
                     this.player.facing = 1;
                  }

                  if (!this.isAirborne) {
                     this.player.moveByDirection(8);
                  } else if (this.jumpMode == 0 || (this.jumpMode == 1 || this.jumpMode == 2 || this.jumpMode == 3) && !this.keyDown) {
                     if (this.jumpMode == 0) {
                        this.player.moveByDirection(8);
                     } else {
                        dodge = this.jumpDrift;
                        this.player.moveByDirection(8 - dodge);
                     }
                  }
               }
            } else {
               if (this.player.facing == 1) {
                  this.player.facing = 0;
               }

               if (!this.isAirborne) {
                  this.player.moveByDirection(8);
               } else if (this.jumpMode == 0 || (this.jumpMode == 1 || this.jumpMode == 2 || this.jumpMode == 3) && !this.keyDown) {
                  if (this.jumpMode == 0) {
                     this.player.moveByDirection(8);
                  } else {
                     dodge = this.jumpDrift;
                     this.player.moveByDirection(8 - dodge);
                  }
               }
            }
         }
      }

      // updateState runs every tick, whether or not a key was handled.
      this.updateState();
      if (this.gameState != 13) {
         // Loading states show progress as an integer percentage: flags[0] of 6 gives 40 in state
         // 2 (out of 15) and 50 in the others (out of 12).
         if ((this.hud.game.gameState == 2 || this.hud.game.gameState == 22 || this.hud.game.gameState == 20 || this.hud.game.gameState == 17) && this.hud.loadingUi != null) {
            if (this.hud.game.gameState == 2) {
               this.hud.loadingUi.getItem("progress0").setText(Integer.toString(this.hud.game.flags[0] * 100 / 15));
            } else {
               this.hud.loadingUi.getItem("progress0").setText(Integer.toString(this.hud.game.flags[0] * 100 / 12));
            }

            // tipIndex is wrapped to 0 before it indexes tipTexts, so the tip box never reads past
            // the array.
            if (this.hud.tipIndex >= this.hud.tipTexts.length) {
               this.hud.tipIndex = 0;
            }

            if (this.hud.game.gameState == 2) {
               this.hud.loadingUi.getItem("textbox0").setText(this.hud.tipTexts[this.hud.tipIndex]);
            }

            this.hud.loadingUi.update();
         }

         if (this.gameState == 26) {
            this.hud.refreshStatusPanel();
            this.hud.menuUi.update();
         } else if (this.gameState == 40) {
            this.hud.refreshTradePanel();
         } else if (this.gameState == 35) {
            this.hud.refreshMapPanel();
         } else if (null != this.hud.currentUi) {
            if (this.gameState == 14) {
               this.hud.refreshStatusPanel();
            } else if (this.gameState == 27) {
               this.hud.showEquipment(this.hud.game.equipment, 1);
            } else if (this.gameState == 42) {
               this.hud.showItems(4);
            } else if (this.gameState == 34) {
               this.hud.showSkillGrid(0);
            } else if (this.gameState == 41) {
               this.hud.showHotkeys();
            } else if (this.gameState == 45) {
               this.hud.showGems();
            } else if (this.gameState == 39) {
               this.hud.showAchievements();
            } else if (this.gameState == 43) {
               this.hud.currentUi.getItem("label46").setText("");
               // The quest panel fills five text fields from the current quest's row of
               // questManager.texts and blanks label46.
               this.hud.currentUi.getItem("label41").setText(this.hud.game.questManager.texts[this.hud.game.questManager.questIndex][0]);
               this.hud.currentUi.getItem("label42").setText(this.hud.game.questManager.texts[this.hud.game.questManager.questIndex][1]);
               this.hud.currentUi.getItem("label44").setText(this.hud.game.questManager.texts[this.hud.game.questManager.questIndex][2]);
               this.hud.currentUi.getItem("label45").setText(this.hud.game.questManager.texts[this.hud.game.questManager.questIndex][3]);
               this.hud.currentUi.getItem("textbox0").setText(this.hud.game.questManager.texts[this.hud.game.questManager.questIndex][4]);
            } else if (this.gameState == 44) {
               this.hud.updateLootLabels();
            } else if (this.gameState >= 28 && this.gameState <= 30) {
               this.hud.showShop(this.dialogCharIndex, this.equipment, this.cards);
            } else {
               this.hud.refreshProgress();
            }

            this.hud.currentUi.update();
         }
      }

   }


    /*
     * Holds the player's equipment, cards, gem effects, stats and achievement state for a J2ME game,
     * and draws an equipment detail panel through the renderer. Item data comes from weaponData rows
     * that applyItem and initCard copy into Equipment entries. applyEquipmentEffects then moves an
     * equipped item's attack and attribute values into the engine and applies or removes socketed gem
     * effects. Gem effects land in the shared bonusRates, bonusValues, bonusPercent and
     * gemPerks fields, which regenerate, withGrowthBonus and applyStatGrowth read. Achievement
     * counters live in achievementProgress. The advance and check methods call unlockAchievement,
     * which grants an item, adds points and marks state for saving.
     */
    /**
     * Every equipment entry must be non-null here, because status is read without a null check.
     * The loop stops at the first entry with status above zero. If none qualifies, only the skill
     * block and the back label are drawn.
     */
    private void drawWeaponInfo() {
        this.canvas.fillScreen(0);
        for (int i = 0; i < this.equipment.length; i++) {
            if (this.equipment[i].status > 0) {
                this.canvas.drawText(16711680, new StringBuffer().append("\u9700\u8981\u7b49\u7ea7\uff1a").append(this.equipment[i].requiredLevel).append(" ").append(this.categoryNames[this.equipment[i].category]).toString(), 10, 28, 0);
                this.canvas.drawText(16777215, new StringBuffer().append("\u7269\u653b\uff1a").append(this.equipment[i].physicalAttack).toString(), 10, 46, 0);
                this.canvas.drawText(16777215, new StringBuffer().append("\u6cd5\u653b\uff1a").append(this.equipment[i].magicAttack).toString(), 80, 46, 0);
                this.canvas.drawText(16777215, new StringBuffer().append("\u9576\u5d4c\u5b54\uff1a").append(this.equipment[i].socketCount).toString(), 60, 64, 0);
                this.canvas.drawText(16777215, new StringBuffer().append("\u9644\u5e26\u5c5e\u6027\uff1a").append(this.equipment[i].socketCount).toString(), 60, 82, 0);
                // Rows start four lines below the top, so the first attribute lands at y 82 and
                // the second at 100, below the fixed lines.
                for (int i2 = 0; i2 < this.equipment[i].attributes.length; i2++) {
                    this.canvas.drawText(16777215, new StringBuffer().append("\u9644\u5e26\u5c5e\u6027:").append(this.attributeNames[this.equipment[i].attributes[i2]]).append("\uff1a").append(this.attributeValues[this.equipment[i].attributes[i2]]).toString(), 60, 10 + 18 * (4 + i2), 0);
                }
                // stop after the first occupied slot
                i = 10000;
            }
        }
        // Shifts the skill block down 60 pixels, so y 100 is drawn at 160. The matching
        // translate(0, -60) at the end must stay paired, or later drawing inherits the offset.
        this.canvas.translateY(0, 60);
        this.canvas.drawText(16711680, new StringBuffer().append("\u6cd5\u672f\u540d\u79f0\uff1a").append(this.swordStyles[this.attackType]).toString(), 10, 100, 0);
        this.canvas.drawText(16777215, new StringBuffer().append("\u6cd5\u672f\u7c7b\u578b\uff1a").append(this.attackType).toString(), 10, 82, 0);
        this.canvas.drawText(16777215, "\u8fd4\u56de", 320, 240, Graphics.BOTTOM | Graphics.RIGHT);
        this.canvas.translateY(0, -60);
    }

    /**
     * Runs over every slot, so an equipped item's weaponType and weaponCategory are set by its
     * slot. When more than one slot holds an equipped item, the last such slot wins.
     */
    public final void updateActiveSlots() {
        for (int i = 0; i < this.itemSlots2.length; i++) {
            if (this.itemSlots2[i][3] != -1) {
                if (this.itemSlots2[i][0] == 1) {
                    // Mode 1 only refreshes an entry whose status is already 1; it never creates a
                    // new item.
                    applyItem(this.itemSlots2[i][3], this.itemSlots2[i][1], this.equipment[this.itemSlots2[i][3]].equipped, 1);
                }
                if (this.equipment[this.itemSlots2[i][3]].equipped) {
                    this.weaponType = this.equipment[this.itemSlots2[i][3]].typeId;
                    this.weaponCategory = this.equipment[this.itemSlots2[i][3]].category;
                }
            }
        }
    }

    /**
     * Mode refreshOnly == 0 builds a new item in entry equipIndex from weaponData row weaponItemId - 153,
     * but only if the entry exists and has status 0. Any other mode re-copies the table values into
     * an entry that already has status 1. Either way, an equipped item then goes through
     * applyEquipmentEffects with no socket index, which only refreshes attack and attribute totals.
     * For example, item id 160 reads row 7.
     */
    private void applyItem(int equipIndex, int weaponItemId, boolean isEquipped, int refreshOnly) {
        if (refreshOnly == 0) {
            boolean startEquipped = isEquipped;
            int createRow = weaponItemId - 153;
            int createSlot = equipIndex;
            if (this.equipment[createSlot] != null && this.equipment[createSlot].status == 0) {
                Equipment newItem = this.equipment[createSlot];
                short newSocketCount = this.weaponData[createRow][2];
                newItem.socketCount = newSocketCount;
                // Equipment stores the table's type id minus one; initCard stores it unchanged.
                this.equipment[createSlot].typeId = this.weaponData[createRow][0] - 1;
                this.equipment[createSlot].category = this.weaponData[createRow][1];
                this.equipment[createSlot].requiredLevel = this.weaponData[createRow][3];
                this.equipment[createSlot].baseSockets = this.weaponData[createRow][2];
                this.equipment[createSlot].physicalAttack = this.weaponData[createRow][4];
                this.equipment[createSlot].magicAttack = this.weaponData[createRow][5];
                this.equipment[createSlot].status = 1;
                this.equipment[createSlot].equipped = startEquipped;
                this.equipStatus[createSlot] = this.equipment[createSlot].status;
                this.equipment[createSlot].progress = 0;
                // Each socket draws a random attribute from 0 to 7. Its flag is set to -1, so
                // applyEquipmentEffects adds nothing for it until something sets the flag to 1.
                for (int i6 = 0; i6 < this.equipment[createSlot].socketCount; i6++) {
                    this.equipment[createSlot].attributes[i6] = this.randomInt(8);
                    this.equipment[createSlot].attributeFlags[this.equipment[createSlot].attributes[i6]][i6] = -1;
                }
                // Marks every socket as empty with no gem, so gem removal logic sees [1] == -1 and
                // skips it.
                for (int i7 = 0; i7 < this.equipment[createSlot].socketCount; i7++) {
                    this.equipment[createSlot].sockets[i7][0] = -1;
                    this.equipment[createSlot].sockets[i7][1] = -1;
                    this.equipment[createSlot].sockets[i7][2] = 0;
                }
            }
            if (isEquipped) {
                applyEquipmentEffects(equipIndex, 0, -1);
                return;
            }
            return;
        }
        int refreshRow = weaponItemId - 153;
        int refreshSlot = equipIndex;
        if (this.equipment[refreshSlot].status == 1) {
            Equipment refreshedItem = this.equipment[refreshSlot];
            short refreshSocketCount = this.weaponData[refreshRow][2];
            refreshedItem.socketCount = refreshSocketCount;
            this.equipment[refreshSlot].typeId = this.weaponData[refreshRow][0] - 1;
            this.equipment[refreshSlot].category = this.weaponData[refreshRow][1];
            this.equipment[refreshSlot].requiredLevel = this.weaponData[refreshRow][3];
            this.equipment[refreshSlot].baseSockets = this.weaponData[refreshRow][2];
            this.equipment[refreshSlot].physicalAttack = this.weaponData[refreshRow][4];
            this.equipment[refreshSlot].magicAttack = this.weaponData[refreshRow][5];
        }
        if (isEquipped) {
            applyEquipmentEffects(equipIndex, 0, -1);
        }
    }

    /**
     * Unlike applyItem, i2 is used directly as the weaponData row, with no 153 offset. An entry is
     * filled only once, while its status is still 0; later calls leave it unchanged.
     */
    public final void initCard(int i, int i2) {
        if (this.cards[i] != null && this.cards[i].status == 0) {
            Equipment combatant = this.cards[i];
            short sh = this.weaponData[i2][2];
            combatant.socketCount = sh;
            this.cards[i].typeId = this.weaponData[i2][0];
            this.cards[i].category = this.weaponData[i2][1];
            this.cards[i].requiredLevel = this.weaponData[i2][3];
            this.cards[i].baseSockets = this.weaponData[i2][2];
            this.cards[i].physicalAttack = this.weaponData[i2][4];
            this.cards[i].magicAttack = this.weaponData[i2][5];
            this.cards[i].status = 1;
        }
    }

    /**
     * removing == 1 means remove and any other value means add, and socketIdx selects a socket,
     * with -1 meaning none. When the item is equipped, its attack values replace attackValues and
     * its flagged attributes are added into attributeBonus. Nothing here clears attributeBonus, so
     * each call adds to the totals. Socket gems are processed only when socketIdx is not -1, and
     * then all sockets are walked, not just socketIdx.
     */
    public final void applyEquipmentEffects(int equipIndex, int removing, int socketIdx) {
        if (this.attributeBonus == null) {
            // Created lazily with eight entries, matching the 0 to 7 range of randomly drawn
            // attributes.
            this.attributeBonus = new int[8];
        }
        if (this.equipment[equipIndex].equipped) {
            this.weaponType = this.equipment[equipIndex].typeId;
            this.weaponCategory = this.equipment[equipIndex].category;
            this.attackValues[0] = this.equipment[equipIndex].physicalAttack;
            this.attackValues[1] = this.equipment[equipIndex].magicAttack;
            for (int i4 = 0; i4 < this.equipment[equipIndex].attributes.length; i4++) {
                if (this.equipment[equipIndex].attributeFlags[this.equipment[equipIndex].attributes[i4]][i4] == 1) {
                    this.attributeBonus[this.equipment[equipIndex].attributes[i4]] = this.attributeBonus[this.equipment[equipIndex].attributes[i4]] + this.attributeValues[this.equipment[equipIndex].attributes[i4]];
                }
            }
            for (int i5 = 0; i5 < this.equipment[equipIndex].socketCount; i5++) {
                if (socketIdx != -1) {
                    if (this.equipment[equipIndex].sockets[i5][0] == 1) {
                        if (removing != 1) {
                            // Socket [1] holds the gem item id; subtracting 89 gives its
                            // gemEffects row, so id 152 maps to row 63.
                            addGemEffect(this.equipment[equipIndex].sockets[i5][1] - 89);
                        }
                    } else if (this.equipment[equipIndex].sockets[i5][0] == -1 && removing == 1 && this.equipment[equipIndex].sockets[i5][1] != -1) {
                        removeGemEffect(this.equipment[equipIndex].sockets[i5][1] - 89);
                    }
                }
            }
            return;
        }
        // For an unequipped item, only the single socket socketIdx is considered, and only gem row 63 has
        // any effect.
        if (socketIdx != -1) {
            if (this.equipment[equipIndex].sockets[socketIdx][0] == 1) {
                if (removing != 1 && this.equipment[equipIndex].sockets[socketIdx][1] - 89 == 63) {
                    addGemEffect(this.equipment[equipIndex].sockets[socketIdx][1] - 89);
                    return;
                }
                return;
            }
            if (this.equipment[equipIndex].sockets[socketIdx][0] == -1 && removing == 1 && this.equipment[equipIndex].sockets[socketIdx][1] - 89 == 63) {
                removeGemEffect(this.equipment[equipIndex].sockets[socketIdx][1] - 89);
            }
        }
    }

    /**
     * Returns every gem-driven bonus to neutral; the multiplier goes back to 1, not 0, because it
     * is used as a factor.
     */
    public final void resetGemEffects() {
        for (int i = 0; i < this.bonusRates.length; i++) {
            this.bonusRates[i] = 0;
        }
        for (int i2 = 0; i2 < this.bonusValues.length; i2++) {
            this.bonusValues[i2] = 0;
        }
        this.bonusPercent = 1;
        for (int i3 = 0; i3 < this.gemPerks.length; i3++) {
            this.gemPerks[i3] = 0;
        }
    }

    // Effect kinds: 0 stat bonus, 1 growth bonus, 2 bonus multiplier, 3 special effect flag
    private void addGemEffect(int gemRow) {
        // Kind 0 rows have length 3 for one stat, or length 5 for two stats.
        if (this.gemEffects[gemRow][0] == 0) {
            if (this.gemEffects[gemRow].length <= 3) {
                this.bonusRates[this.gemEffects[gemRow][1]] = this.bonusRates[this.gemEffects[gemRow][1]] + this.gemEffects[gemRow][2];
                return;
            }
            this.bonusRates[this.gemEffects[gemRow][1]] = this.bonusRates[this.gemEffects[gemRow][1]] + this.gemEffects[gemRow][2];
            this.bonusRates[this.gemEffects[gemRow][3]] = this.bonusRates[this.gemEffects[gemRow][3]] + this.gemEffects[gemRow][4];
            return;
        }
        if (this.gemEffects[gemRow][0] == 1) {
            this.bonusValues[this.gemEffects[gemRow][1]] = this.bonusValues[this.gemEffects[gemRow][1]] + this.gemEffects[gemRow][2];
            return;
        }
        if (this.gemEffects[gemRow][0] == 2) {
            // Kind 2 replaces the multiplier instead of adding to it, so the last applied gem of
            // this kind decides its value.
            this.bonusPercent = this.gemEffects[gemRow][1];
        } else if (this.gemEffects[gemRow][0] == 3) {
            this.gemPerks[this.gemEffects[gemRow][1]] = 1;
        }
    }

    /**
     * Removal zeroes the targeted entries outright instead of subtracting the gem's amount. Any
     * other gem's share of the same stat or growth entry is lost as well.
     */
    private void removeGemEffect(int gemRow) {
        if (this.gemEffects[gemRow][0] == 0) {
            if (this.gemEffects[gemRow].length <= 3) {
                this.bonusRates[this.gemEffects[gemRow][1]] = 0;
                return;
            }
            this.bonusRates[this.gemEffects[gemRow][1]] = 0;
            this.bonusRates[this.gemEffects[gemRow][3]] = 0;
            return;
        }
        if (this.gemEffects[gemRow][0] == 1) {
            this.bonusValues[this.gemEffects[gemRow][1]] = 0;
            return;
        }
        if (this.gemEffects[gemRow][0] == 2) {
            // Writes 1 back into the gem's row before copying it, so that row's multiplier value
            // is 1 from then on, including for a later addGemEffect of the same gem.
            this.gemEffects[gemRow][1] = 1;
            this.bonusPercent = this.gemEffects[gemRow][1];
        } else if (this.gemEffects[gemRow][0] == 3) {
            this.gemPerks[this.gemEffects[gemRow][1]] = 0;
        }
    }

    /**
     * HP regeneration takes priority: when gemPerks[0] is set, MP is never regenerated in
     * the same call. Each effect is gated by its own timer in flags, 65 for HP and 66 for MP.
     */
    private void regenerate() {
        if (this.gemPerks[0] == 1) {
            if (tickCounter(this.flags, 65, 22)) {
                // With a multiplier of 3, each tick adds 6 HP; the result is clamped to stats[1].
                this.player.health += 2 * this.bonusPercent;
                if (this.player.health > this.maxValues[1]) {
                    this.player.health = this.maxValues[1];
                    return;
                }
                return;
            }
            return;
        }
        if (this.gemPerks[1] == 1 && tickCounter(this.flags, 66, 11)) {
            this.player.stunTimer += 1 * this.bonusPercent;
            if (this.player.stunTimer > this.maxValues[2]) {
                this.player.stunTimer = this.maxValues[2];
            }
        }
    }

    /**
     * Scales only the bonus, not the base: base 10, bonus 2 and multiplier 3 give 16.
     */
    private int withGrowthBonus(int baseValue, int bonusIndex) {
        int boosted = baseValue + (this.bonusValues[bonusIndex] * this.bonusPercent);
        return boosted;
    }

    /**
     * Only the first set effect among 10 to 13 applies. Stats are changed in place, so each call
     * compounds on the previous result.
     */
    public final void applyStatGrowth() {
        if (this.gemPerks[10] == 1) {
            // physicalBoost 7 adds 7 / 2 = 3 to stats[3] and subtracts 7 << 1 = 14 from stats[5].
            this.maxValues[3] = this.maxValues[3] + (this.physicalBoost / 2);
            this.maxValues[5] = this.maxValues[5] - (this.physicalBoost << 1);
            return;
        }
        if (this.gemPerks[11] == 1) {
            this.maxValues[4] = this.maxValues[4] + (this.magicBoost / 2);
            this.maxValues[6] = this.maxValues[6] - (this.magicBoost << 1);
            return;
        }
        if (this.gemPerks[12] == 1) {
            // Adds a share of the stat equal to the fraction of stats[1] missing from player HP:
            // stat 40, cap 100 and HP 25 add 30. A zero stats[1] makes this divide by zero.
            this.maxValues[3] = this.maxValues[3] + ((this.maxValues[3] * (this.maxValues[1] - this.player.health)) / this.maxValues[1]);
            this.maxValues[4] = this.maxValues[4] + ((this.maxValues[4] * (this.maxValues[1] - this.player.health)) / this.maxValues[1]);
        } else if (this.gemPerks[13] == 1) {
            this.maxValues[5] = this.maxValues[5] + ((this.maxValues[5] * (this.maxValues[1] - this.player.health)) / this.maxValues[1]);
            this.maxValues[6] = this.maxValues[6] + ((this.maxValues[6] * (this.maxValues[1] - this.player.health)) / this.maxValues[1]);
        }
    }

    /**
     * Parameters map out of order: i3 goes to column 0, i2 to column 2, and i4 and i5 to columns 3
     * and 4. Column 1 is left untouched.
     */
    public final void setSlotData(int i, int i2, int i3, int i4, int i5) {
        this.itemTable[i][0] = i3;
        this.itemTable[i][2] = i2;
        this.itemTable[i][3] = i4;
        this.itemTable[i][4] = i5;
    }

    public final void unlockAchievement(int achievementId) {
        // The reward is an item id 88 above the value stored for achievement i.
        addItem(this.achievementRewards[achievementId] + 88, 1, this.buffSlots);
        this.hud.showNotice("\u83b7\u5f97\u6210\u5c31\uff1a", new StringBuffer().append("").append(this.achievementTexts[0][achievementId]).append(this.hud.achievementSuffix).toString(), this.achievementTexts[2][achievementId]);
        this.confirmRequested = true;
        this.archiveRequested = true;
        this.points += 100;
        // A HighScoreRecord is created only on the first new best while screen.form is still null.
        if (this.bestScore < this.points) {
            this.bestScore = this.points;
            if (this.hud.highScoreRecord == null) {
                this.hud.highScoreRecord = new HighScoreRecord(this);
            }
        }
        this.achievementBounce = true;
    }

    /**
     * Progress entries 23 to 26 act as done flags, so each of these achievements unlocks once.
     * Achievements 10 and 11 are unlocked only here, because advanceAchievement skips them, and
     * never in gameState 3.
     */
    private void checkAchievements() {
        if (this.achievementProgress[23] == 0 && this.achievementProgress[5] >= 100) {
            unlockAchievement(5);
            this.achievementProgress[23] = 1;
        }
        if (this.achievementProgress[24] == 0 && this.achievementProgress[6] >= 100) {
            unlockAchievement(6);
            this.achievementProgress[24] = 1;
        }
        if (this.achievementProgress[25] == 0 && this.gameState != 3 && this.achievementProgress[11] >= 15) {
            unlockAchievement(11);
            this.achievementProgress[25] = 1;
        }
        if (this.achievementProgress[26] == 0 && this.gameState != 3 && this.achievementProgress[10] >= 50) {
            unlockAchievement(10);
            this.achievementProgress[26] = 1;
        }
    }

    /**
     * Counts up to a cap of 100, the same value checkAchievements waits for with entries 5 and 6.
     */
    private void incrementProgress(int achievementId) {
        if (this.achievementProgress[achievementId] < 100) {
            this.achievementProgress[achievementId] = this.achievementProgress[achievementId] + 1;
            showProgress(achievementId, this.achievementProgress[achievementId]);
        }
    }

    private void checkSpecialAchievements() {
        // Entries 7 and 8 serve both as the done flag and as the achievement id passed to
        // unlockAchievement.
        if (this.achievementProgress[7] == 0 && this.classSkillLevels[1] >= 5) {
            this.achievementProgress[7] = 1;
            unlockAchievement(7);
        }
        if (this.achievementProgress[8] == 0 && this.classSkillLevels[0] >= 5) {
            this.achievementProgress[8] = 1;
            unlockAchievement(8);
        }
    }

    /**
     * Because counting stops at the target, the unlock fires exactly once. With a target of 50,
     * the call that moves the counter from 49 to 50 unlocks, and later calls do nothing.
     */
    public final void advanceAchievement(int achievementId, int targetCount) {
        if (this.achievementProgress[achievementId] < targetCount) {
            this.achievementProgress[achievementId] = this.achievementProgress[achievementId] + 1;
            if (achievementId != 10 && achievementId != 11 && this.achievementProgress[achievementId] >= targetCount) {
                unlockAchievement(achievementId);
            }
            showProgress(achievementId, this.achievementProgress[achievementId]);
        }
    }

    private void advanceTypeAchievement(int typeIndex) {
        // Maps a type index to its counter, all with a target of 50; type 3 and out-of-range
        // values count toward nothing.
        switch (typeIndex) {
            case 0:
                advanceAchievement(14, 50);
                return;
            case 1:
                advanceAchievement(15, 50);
                return;
            case 2:
                advanceAchievement(13, 50);
                return;
            case 3:
                return;
            case 4:
                advanceAchievement(16, 50);
                return;
            case 5:
                advanceAchievement(12, 50);
                return;
            case 6:
                advanceAchievement(17, 50);
                return;
            default:
                return;
        }
    }

    public final void showProgress(int achievementId, int progress) {
        // Runs only while flags[7] is 0 and then sets it, so later calls do nothing until
        // something clears that flag.
        if (this.flags[7] == 0) {
            new StringBuffer().append(this.achievementTexts[0][achievementId]).append(progress).append(this.achievementTexts[3][achievementId]).toString();
            this.flags[7] = 1;
        }
    }
}
