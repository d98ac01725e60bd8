/*
 * Holds the shared state of a game as plain fields: loaded images, frame and tile tables, combat
 * counters, enemy and boss arrays, dialog text and a long run of event flags. There are no
 * methods, so every value is read and written by other classes, which reach package-private and
 * public fields directly. Only a few fields get initializers; every other array and Image stays
 * null until outside code assigns it, so readers must not index them before loading has run. Ints
 * start at zero and booleans at false.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no subclass can add behaviour; all logic touching these fields lives
 * elsewhere and works on one shared instance.
 */
public final class GameEngine {
    /**
     * Fixed at 16 by its initializer. Nothing in this class changes it, but it is package-private
     * and not final, so other code may reassign it.
     */
    int tileSize = 16;
    public String title;
    public int level;
    int transitionTimer = 0;
    /**
     * Starts at -1 instead of the default 0, so code that reads it can tell it apart from an
     * assigned value of 0.
     */
    short pendingAction = -1;
    /**
     * Three fixed entries in this order; comboIndex is an int of the same class that can walk
     * them, and any index past 2 would throw.
     */
    int[] comboCodes = new int[]{25, 0, 38};
    public Image backgroundImage;
    public Image backImage;
    public short[][][] frameRects;
    public short[][][] collisionLayers;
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
     */
    Image[][] imageBanks2 = new Image[3][];
    Image[] blockImages;
    Image[] tileImages;
    Image[] spriteImages;
    Image[] iconImages;
    Image splashImage;
    Image[] effectImages;
    Image[] uiImages;
    Image darkImage;
    Image creditsBackground;
    Image creditsFrame;
    public Image[] bossImages;
    public Image[] effectImages2;
    public Image[] itemFrames;
    /**
     * Allocated with 38 null slots, the same length as tileIndexTable row 0; each slot needs an
     * Image before it is drawn.
     */
    Image[] frameImages = new Image[38];
    public Image[] bonusFrames;
    public Image[] bulletFrames;
    public Image[] numberImages;
    private Image pauseBg;
    public VolumeListener canvas;
    public int frameCounter = 0;
    /**
     * Seventy int slots, all zero at construction, read and written by index from outside; any
     * index from 70 up throws.
     */
    public int[] flags = new int[70];
    /**
     * Five zeroed int slots; callers index them directly, so only indexes 0 to 4 are valid.
     */
    public int[] keyTimers = new int[5];
    private String[] menuLabels;
    private Random random;
    short[][][] frameData;
    private short[][] clipDataH;
    private short[][][] tileData;
    private short[][][] clipDataU;
    private short[][] clipDataI;
    short[][] frameTable;
    short[][][] collisionMap;
    short[][][] auraFrames;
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
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int comboIndex;
    /**
     * Paired offsets of falling size and opposite sign: +3 and -3, then +2 and -2, then +1 and -1.
     * Added in order they sum to zero, so a position stepped through all six ends where it
     * started. After each pair it is back at its start, and the largest swing is 3.
     */
    public byte[] waveOffsets = new byte[]{3, -3, 2, -2, 1, -1};
    public int keyCode;
    public int gravityStep;
    private int idleValue;
    public boolean isAttacking;
    public boolean autoMode;
    public boolean battleOver;
    public boolean isSliding;
    /**
     * A single BattleActor, separate from the BattleActor arrays enemies2 and actors3 further
     * down; it stays null until assigned.
     */
    public BattleActor player;
    int[] baseStats;
    int[] maxValues;
    private int[] levelStatePtr;
    int expCurrent;
    int cooldown;
    int ammo;
    int coins;
    String[] actionLabels;
    int dialogIndex;
    int accessoryIdx;
    int comboCount;
    int damage;
    int timer;
    /**
     * The enemies and bosses arrays have no allocation here, so their length is whatever outside
     * code assigns; loops over them need a null check first.
     */
    Combatant[] enemies;
    Combatant[] bosses;
    int[] enemyFlags;
    int[] enemySpeeds;
    String[] enemyNames;
    short[][] enemyMoveTable;
    int[] enemyStates;
    int[] enemyTimers;
    private int attackMode2;
    int offsetY;
    private int baseY;
    private int hitTopY;
    private int hitBottomY;
    private int alignResult;
    int offsetX;
    int offsetY2;
    public int alpha2;
    private int dodgeFrames;
    int animStep;
    int attackPower;
    int animIndex;
    int hitCount;
    int fallTicks;
    private int jumpCooldown;
    short[] attackWeights;
    short[] defenseWeights;
    int attackTimer;
    int cameraX;
    short[][][] doorLayers;
    short[][][] backHitBoxes;
    private short[][] flyData;
    int frontHitState;
    int backHitState;
    int activeCount;
    int bossPhase;
    int attackLeft;
    int attackRight;
    int attackTop;
    int attackBottom;
    int hitLeft;
    int hitRight;
    int attackCooldown;
    int hitBottom;
    int climbSpeed;
    int frontRight;
    int diveTime;
    int frontBottom;
    int backLeft;
    int backRight;
    int backTop;
    int backBottom;
    int bodyWidth;
    int bodyHeight;
    private int bottomOffset;
    private int hitInsetRight;
    int[] bossPhases;
    int[][] phaseTable;
    int[] costStat;
    int[] flagsA;
    int[] groupFrames;
    int[] ceilingHit;
    int[] bonusValues2;
    int[] chaseTargets;
    int[] alertLevels;
    int[] isPassive;
    int[] hearingRange;
    int[] attackRange;
    int[] attackDamage;
    byte[] armorTypes;
    int[] isRanged;
    int[][] screenPositions;
    int bossHealth;
    int[][] bossAttackTable;
    int[] bossSpeeds;
    int bossPhase2;
    int bossStage;
    short[][][] aiScript;
    short[][][] aiScript2;
    short[][][] attackAi;
    short[][][] bossLayersD;
    int[] baseRewards;
    int explosionTimer;
    int maxEnergy;
    int sparkTimer;
    int bonusMode;
    short[][] acTable;
    public BattleActor[] enemies2;
    int cellWidth;
    int cellHeight;
    int dialogSkip;
    private int coinReward;
    int currentType;
    BattleActor[] actors3;
    int cameraX2;
    int cameraY;
    int shopMode;
    int inventoryCount;
    int levelWidth;
    int equipSlot;
    int craftProgress;
    int[][] entities;
    private int currentEvent;
    private int entityX;
    private byte[] saveData;
    int itemCount;
    public int[][] itemSlots;
    public int[][] itemSlots2;
    public int[][] buffSlots;
    String[] messages;
    private String[] hintTexts;
    byte[] elementTypes;
    int messageIndex;
    public int[] animFrames;
    int[][] animSequences;
    int[][] colorTableB;
    int[][] bossPhases2;
    Image[] effectImages3;
    int[] baseStats2;
    int[] growthStats;
    short[] chillStacks;
    short[] musicTempos;
    Sprite[] actors;
    short[] directionX;
    short[] frameWidths;
    short[] frameHeights;
    int[] animWidths;
    int[] animHeights;
    short[][] collisionMap2;
    short[][][] bodyFrames;
    private int frameCursor;
    int effectX;
    int effectY;
    boolean effectActive;
    int[] effectTimers;
    Flame[] flames;
    int flameCount;
    private int[][][] flamePaths;
    short[][][] flameFrames;
    public int storyStage;
    /**
     * Thirty-five separate boolean fields, eventFlag1 through eventFlag35, all false on a new
     * instance. Because they are not an array, no index can address them, and each one is read or
     * set by name.
     */
    public boolean eventFlag1;
    public boolean eventFlag2;
    public boolean eventFlag3;
    public boolean eventFlag4;
    public boolean eventFlag5;
    public boolean eventFlag6;
    public boolean eventFlag7;
    public boolean eventFlag8;
    public boolean eventFlag9;
    public boolean eventFlag10;
    public boolean eventFlag11;
    public boolean eventFlag12;
    public boolean eventFlag13;
    public boolean eventFlag14;
    public boolean eventFlag15;
    public boolean eventFlag16;
    public boolean eventFlag17;
    public boolean eventFlag18;
    public boolean eventFlag19;
    public boolean eventFlag20;
    public boolean eventFlag21;
    public boolean eventFlag22;
    public boolean eventFlag23;
    public boolean eventFlag24;
    public boolean eventFlag25;
    public boolean eventFlag26;
    public boolean eventFlag27;
    public boolean eventFlag28;
    public boolean eventFlag29;
    public boolean eventFlag30;
    public boolean eventFlag31;
    public boolean eventFlag32;
    public boolean eventFlag33;
    public boolean eventFlag34;
    public boolean eventFlag35;
    short[][][][] bodyClips;
    int clipIndex;
    int effectCount;
    int attackStep;
    int colIndex;
    int[][] comboTable;
    short[][][] actionData;
    short[][][] actionEndData;
    int scrollLock;
    private short[][] clickData;
    private short[][][] decorLayers;
    short[][][] animationTable;
    short[][][][] animations;
    short[][][] foamLayers;
    Image[] weatherImages;
    boolean attackQueued;
    int attackType;
    private int[] animState;
    private boolean attackReady;
    boolean isEnemyTurn;
    private int animFrameCount;
    private int[] knockbackX;
    short[][][] frameBoxes;
    private int[] cloudX;
    private int[] cloudY;
    short[][][] cloudLayers;
    short[][] starRows;
    short[] directions;
    boolean[] isSlotEnabled;
    int[][] itemTable;
    private int[][] hurtboxTable;
    int[] damageBuf;
    int[] classSkillLevels;
    int[][] actionCooldowns;
    private int[][] actionTable;
    private int[][] equipGrowth;
    /**
     * Set to 0 explicitly, which is also the Java default, so a fresh engine starts with
     * gameState, dialogPage and loadedFlag all at 0.
     */
    public int gameState = 0;
    public String[][] dialogTables;
    public int dialogPage = 0;
    public int attackReady2;
    public int dialogLineIndex;
    public int dialogCharIndex;
    public QuestManager battleMap;
    private int prevState;
    public int introStage;
    int cursorX;
    int cursorY;
    /**
     * Explicitly zero on a new instance, like gameState; nothing in this class sets it, so any
     * other value comes from outside code.
     */
    int loadedFlag = 0;
    int textX;
    int textY;
    byte alertLevel;
    public GameScreen hud;
    public ScriptController menu;
    int loadProgress;
    SmsController inventory;
    public ImageLoader dialogMenu;
    public SaveStore fader;
    int alpha;
    /**
     * Begins false; together with musicIndex, which is a byte and so holds only -128 to 127, it is
     * left for outside code to set.
     */
    public boolean isSoundLooping = false;
    public byte musicIndex;
    int lastSaveSlot;
    private int[][] spawnTable;
    int attackMode;
    int[][] equipGroups;
    private int fxTimer;
    private int[] pendingDamage;
    private int[] enemyActive;
    int shakeX;
    int shakeY;
    int menuTimer;
    int flashColor;
    int animStep2;
    private int animTick;
    private int animIndex2;
    private int[] ripplePhases;
    private int bossSpawnSeed;
    private int blinkTick;
    Bullet[] bullets;
    Bullet[] enemyPool;
    Image[] bulletImages;
    int hazardCount;
    int hazardTimer;
    int hazardSpeed;
    private int[] hazardX;
    private int[] enemyXTable;
    private int[] enemyYTable;
    private int hazardPhase;
    private int hazardDir;
    byte[] elementTypes2;
    byte[] attackClasses;
    private int[] statusValues;
    private int statusIndex;
    private int statusTimer;
    private int scrollOffset;
    private int scrollLimit;
    private int[] markerX;
    private int[] markerY;
    int markerCount;
    private int[] markerStates;
    int[][] markerTable;
    private int[] rankOrder;
    int[][] rewardGrid;
    int[][] costGrid;
    byte[] unlockFlags;
    byte unlockState;
    private String[] optionLabels;
    int tileCount;
    int currentItem;
    private int digitBase;
    private int busy;
    int[] counters;
    private String[] swordStyles;
    String[] attributeNames;
    int[] bonusRates;
    int[] bonusValues;
    int bonusPercent;
    int[] levelStars;
    short[][] gxProps;
    byte difficulty;
    byte chillStacks2;
    int[] achievementCounters;
    private short[] levelIcons;
    byte[] levelFlagsA;
    byte[] animCodes;
    String[][] chengjuTexts;
    private boolean exitRequested;
    public int activeMode;
    public int pendingEnemyId;
    /**
     * Last of the public ints; bestScore starts at 0, so any score compared against it on a fresh
     * instance is measured against zero until a value is assigned.
     */
    public int bestScore;
}
