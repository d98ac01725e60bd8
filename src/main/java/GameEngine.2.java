/*
 * Builds the game's central shared-state object: many fields that other classes read and write
 * directly, plus one constructor that fills them. The constructor first sets flags and fills fixed
 * lookup tables. It then stores the VolumeListener and creates the helper objects (QuestManager,
 * ImageLoader, GameScreen, ScriptController, SmsController, SaveStore), passing each a reference
 * to this engine. Between those steps it pre-fills the Combatant pools, loads images and reads
 * saved flags, then creates the player and finally starts the canvas. Each helper receives the
 * engine while the constructor is still running, so any field assigned after that helper is
 * created is still null or zero while its constructor executes.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * 游戏引擎类
 * 负责处理游戏核心逻辑、渲染和状态管理
 */
public final class GameEngine {
    // 游戏参数
    int tileSize = 16;
    int stepCount = 0;
    
    // 图像资源
    public Image backgroundImage;
    public Image backImage;
    Image[] enemyImages2;
    public Image[] effectImages2;
    public Image[] bonusFrames;
    public Image[] iconImages;
    private Image cursorImage;
    
    // 事件监听
    public VolumeListener canvas;
    
    // 游戏状态
    private Random random;
    
    // 游戏数据
    private short[][][] frameTables;
    public int keyCode;
    public int gravityStep;
    private int idleValue;
    public boolean isAttacking;
    public boolean autoMode;
    public boolean battleOver;
    public boolean isSliding;
    /**
     * Created near the end of the constructor, after every helper, so it is still null while those
     * helpers are constructed.
     */
    public BattleActor player;
    int[] baseStats;
    int[] maxValues;
    private int[] counters2;
    int cooldown;
    int ammo;
    int dialogIndex;
    int dialogStep;
    /**
     * The 40-slot enemy array and the 13-slot boss array are allocated early, but their Combatant
     * objects are only created after battleMap and dialogMenu, so those slots are still null while
     * those two helpers are constructed.
     */
    Combatant[] enemies;
    Combatant[] bosses;
    int[] enemyFlags;
    int[] enemySpeeds;
    String[] enemyNames;
    int[] enemyStates;
    int[] enemyTimers;
    private int selectedIndex;
    int animStep;
    int attackPower;
    int animIndex;
    int fallTicks;
    short[] attackWeights;
    short[] defenseWeights;
    int[] bossPhases;
    int[][] phaseTable;
    int[] costStat;
    int[] flagsA;
    int[] flagsB;
    int[] flagsC;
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
    int bossStage;
    int[] baseRewards;
    private byte[] saveData;
    int itemCount;
    public int[][] itemSlots;
    public int[][] itemSlots2;
    public int[][] buffSlots;
    String[] messages;
    private String[] hintTexts;
    byte[] elementTypes;
    public int[] animFrames;
    int[][] animSequences;
    int[][] colorTableB;
    int[][] bossPhases2;
    Image[] effectImages3;
    int[] baseStats2;
    int[] growthStats;
    short[] musicTempos;
    short[] directionX;
    int offsetX;
    int offsetY;
    boolean eventTriggered;
    int[] fadeTargets;
    private int[][][] attackOffsets;
    public int cutsceneStep;
    public boolean paused;
    public boolean paused2;
    public boolean clampDisabled;
    public boolean fadeOut;
    public boolean blinkScreen;
    public boolean attackDisabled;
    public boolean ceilingHit;
    public boolean groundFound;
    public boolean isTutorial;
    public boolean isHintShown;
    public boolean autoMode2;
    public boolean bonusActive;
    public boolean attacking;
    public boolean isJumping;
    public boolean dialogOpen;
    public boolean dying;
    public boolean exitRequested2;
    public boolean cutscene;
    public boolean bossDefeated;
    public boolean confirmRequested;
    public boolean archiveRequested;
    public boolean attackLocked;
    public boolean doorOpened;
    public boolean isBlocking;
    public boolean demoMode;
    public boolean canSave;
    public boolean canLoad;
    public boolean canRevive;
    public boolean canUseItem;
    public boolean isEventRunning;
    public boolean bossRoom;
    public boolean isInvincible;
    public boolean endingFlag;
    public boolean isTimerOn;
    public boolean hitFlag;
    int attackStep;
    int colIndex;
    int[][] comboTable;
    short[][][] animationTable;
    private boolean attackReady;
    boolean isEnemyTurn;
    private int[] knockbackX;
    private int[] cloudX;
    private int[] cloudY;
    short[] directions;
    boolean[] isSlotEnabled;
    int[][] itemTable;
    private int[][] hurtboxTable;
    int[] damageBuf;
    int[] classSkillLevels;
    int[][] actionCooldowns;
    private int[][] actionTable;
    private int[][] equipGrowth;
    public int gameState;
    public int attackReady2;
    public QuestManager battleMap;
    int cursorX;
    int cursorY;
    int loadedFlag;
    byte alertLevel;
    public GameScreen hud;
    public ScriptController menu;
    SmsController inventory;
    public ImageLoader dialogMenu;
    public SaveStore fader;
    int alpha;
    int lastSaveSlot;
    private int[][] expPopups;
    int[][] equipGroups;
    private int fxTimer;
    private int[] flagsD;
    private int[] flagsE;
    int flashColor;
    int animStep2;
    private int animTick;
    private int[] ripplePhases;
    private int[] hazardX;
    private int[] enemyXTable;
    private int[] enemyYTable;
    byte[] elementTypes2;
    byte[] attackClasses;
    private int[] checkpointX;
    private int anchorIndex;
    private int[] respawnX;
    private int[] primaryEffects;
    private int[] checkpointFlags;
    int[][] checkpointRows;
    private int[] bulletProbs;
    int[][] monsterSkills;
    int[][] dropRoster;
    byte[] eventFlags;
    byte saveSlot;
    private String[] skillNames;
    int[] counters;
    private String[] swordStyles;
    String[] attributeNames;
    int[] bonusRates;
    int[] bonusValues;
    int bonusPercent;
    int[] levelStars;
    int[] achievementCounters;
    private short[] levelIcons;
    byte[] levelFlagsA;
    byte[] animCodes;
    public int activeMode;
    
    /**
     * 构造函数
     * @param canvas VolumeListener实例
     */
    public GameEngine(VolumeListener canvas) {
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
        gravityStep = 0;
        idleValue = 0;
        isAttacking = false;      // 标记是否处于攻击状态
        autoMode = false;          // 标记是否为自动模式
        battleOver = false;          // 标记战斗是否结束
        isSliding = false;         // 标记是否滑动
        // baseStats has 10 entries, the same length as maxValues and bonusRates, so an index valid
        // in one is valid in all three.
        baseStats = new int[]{1, 100, 50, 20, 20, 100, 100, 150, 5, 0};
        maxValues = new int[10];
        counters2 = new int[5];
        cooldown = 400;
        ammo = 400;
        dialogIndex = 1;
        enemies = new Combatant[40];            // 普通敌人
        bosses = new Combatant[13];                // Boss敌人
        // enemyFlags takes its length, 40, from enemies, so enemies must be allocated first;
        // moving this line above the enemies allocation would throw a NullPointerException.
        enemyFlags = new int[this.enemies.length];
        enemySpeeds = new int[2];
        enemyNames = new String[]{"\u91cd\u5251", "\u957f\u5251"};
        // enemyStates has 8 entries, the same size as enemyTimers, which starts all zero.
        enemyStates = new int[]{50, 25, 10, 10, 10, 10, 20, 2};
        enemyTimers = new int[8];

        animStep = 20;                // 动画步数
        attackPower = 0;          // 攻击力
        animIndex = 40;

        fallTicks = -1;
        // attackWeights and defenseWeights each hold 37 entries, so any index from 0 to 36 reaches
        // both; extending one without the other leaves an index that is valid in only one of them.
        attackWeights = new short[]{16, 40, 40, 40, 40, 40, 38, 20, 28, 48, 34, 24, 28, 30, 30, 34, 25, 30, 25, 25, 85, 41, 71, 75, 52, 94, 94, 45, 72, 28, 37, 41, 50, 24, 20, 26, 57};
        defenseWeights = new short[]{46, 40, 40, 40, 40, 54, 55, 50, 34, 77, 30, 30, 32, 55, 55, 54, 20, 35, 25, 50, 40, 81, 111, 75, 104, 90, 90, 92, 78, 34, 54, 55, 63, 55, 50, 55, 80};
        // bossPhases, phaseTable, costStat, flagsA to flagsC, bonusValues2, chaseTargets,
        // alertLevels, isPassive, hearingRange, attackRange, isRanged, elementTypes2,
        // attackClasses and animCodes each have 28 entries, so any index from 0 to 27 stays in
        // range for all of them.
        bossPhases = new int[]{40, 40, 40, 40, 160, -1, 40, 15, 40, -1, 50, 120, 50, 150, 150, -1, -1, 40, -1, 300, 300, 300, 300, 300, 300, 300, 300, -1};
        // Each phaseTable row is either the single entry {0} or three entries starting with 1,
        // such as {1, 7, 0} at index 4.
        phaseTable = new int[][]{{0}, {0}, {0}, {0}, {1, 7, 0}, {1, 0, 9}, {0}, {0}, {0}, {1, 4, 0}, {0}, {1, 7, 10}, {1, 7, 10}, {1, 0, 12}, {0}, {0}, {0}, {0}, {0}, {1, 2, 9}, {1, 3, 11}, {1, 2, 9}, {1, 2, 9}, {1, 5, 10}, {1, 5, 10}, {1, 2, 9}, {1, 2, 9}, {0}};
        // tileSize is already 16 here because field initializers run before the constructor body,
        // so the non-zero entries evaluate to 96, 64, 80, 32, 112 and 112; changing tileSize
        // rescales them all.
        costStat = new int[]{0, 0, 0, 0, 0, 6 * tileSize, 4 * tileSize, 0, 0, 0, 0, 0, 0, 5 * tileSize, 0, 2 * tileSize, 0, 0, 0, 0, 0, 0, 0, 7 * tileSize, 0, 7 * tileSize, 0, 0};
        
        // flagsA, flagsB and flagsC hold only 0 and 1, except for a single 2 in flagsA at index
        // 16.
        flagsA = new int[]{1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        flagsB = new int[]{1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        flagsC = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        // bonusValues2 mixes signs, from -3 at index 12 up to 6 at index 17.
        bonusValues2 = new int[]{2, 2, 2, 2, 2, 0, 4, 4, 4, 0, 5, 4, -3, -2, 0, 0, -2, 6, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
        chaseTargets = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0};
        
        alertLevels = new int[]{13, 13, 13, 13, 25, 20, 13, 13, 13, 3, 13, 13, 3, 20, 9, 13, 20, 13, 13, 13, 13, 13, 13, 13, 13, 10, 0, 13};
        isPassive = new int[]{0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0};
        hearingRange = new int[]{0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0};
        // attackRange is 5 everywhere except index 14, which is 0.
        attackRange = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        // attackDamage has 5 entries and armorTypes 4, so indices that are valid in the
        // neighbouring 28-entry tables run past the end of these two.
        attackDamage = new int[]{10, 8, 6, 6, 4};
        armorTypes = new byte[]{8, 4, 4, 0};
        
        isRanged = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1};
        // Four (x, y) pairs combining the x values 16 and 224 with the y values 160 and 224.
        screenPositions = new int[][]{{16, 160}, {16, 224}, {224, 160}, {224, 224}};
        bossHealth = 0;
        // bossAttackTable (6 rows of 2) and bossSpeeds (6 entries) share the same first dimension
        // and both start zeroed.
        bossAttackTable = new int[6][2];
        bossSpeeds = new int[6];
        // 12 is the last valid index of the 13-slot bosses array.
        bossStage = 12;  // 当前Boss阶段
        // 68 entries. Below index 36 the values mostly grow by about 31 per index (115, 146, 176,
        // 207), except indices 6, 12, 18, 24 and 30, which hold 3500, 6300, 8700, 11100 and 13500.
        // Indices 36 to 38 are 0, index 39 is 20000, indices 40 to 54 are 0 and the last 13 are 2.
        baseRewards = new int[]{
            115, 146, 176, 207, 238, 269, 3500, 330, 361, 392, 
            423, 453, 6300, 515, 546, 576, 607, 638, 8700, 700, 
            730, 761, 792, 823, 11100, 884, 915, 946, 976, 1007, 
            13500, 1069, 1100, 1130, 1161, 1192, 0, 0, 0, 20000, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        
        saveData = new byte[]{6, 7, 8};
        itemCount = 99;
        // The three slot tables differ only in row count (200, 25 and 64); each row has four int
        // columns, all starting at 0.
        itemSlots = new int[200][4];
        itemSlots2 = new int[25][4];
        buffSlots = new int[64][4];
        messages = new String[3];
        hintTexts = new String[8];
        elementTypes = new byte[]{0, 0, 0};
        
        // 82 values, each between 1 and 6.
        animFrames = new int[]{2, 2, 1, 1, 6, 6, 2, 6, 1, 3, 1, 3, 3, 3, 6, 6, 3, 2, 2, 3, 3, 2, 1, 1, 1, 6, 2, 2, 
                              4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 2, 3, 2, 1, 2, 
                              2, 3, 3, 6, 2, 1, 4, 4, 6, 4, 4, 5, 5, 5, 2, 2, 2, 2, 2, 3, 3, 2, 2, 1, 6, 6, 4};
        // Several rows are empty arrays, so any loop over a row must handle length zero; the other
        // rows hold values from 0 to 34.
        animSequences = new int[][]{{0, 4}, {0, 2, 4}, {0, 2, 4}, {2, 13, 15}, {11, 13, 15}, {11, 13, 15}, {20}, {8, 16}, 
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
        // colorTableB also contains empty rows; its largest value is 44.
        colorTableB = new int[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {2, 3, 26, 27, 28, 29, 30, 31}, 
                                 {4, 5, 6, 7, 8, 9}, {0}, {9, 4, 5, 6, 7, 8, 0, 10}, {0}, {9, 4, 5, 6, 7, 8}, {12, 11, 9, 4, 5, 6, 7, 8, 14, 2, 13, 10}, 
                                 {12, 11, 9, 4, 5, 6, 7, 8, 14, 2, 13, 10}, {12, 11, 9, 4, 5, 6, 7, 8}, new int[0], {9, 4, 5, 6, 7, 8}, 
                                 {9, 4, 6, 7, 8, 5}, {0, 2}, {2, 13, 14, 0, 14, 2, 13, 10}, {10, 0, 26, 27, 28, 29, 30, 31, 43, 44}, 
                                 {0, 26, 27, 28, 29, 30, 31, 43, 44}, {15, 0, 26, 27, 28, 29, 30, 31, 43, 44}, {0, 10, 9, 4, 5, 6, 7, 8, 18, 15, 26, 27, 28, 29, 30, 31, 43, 44, 14, 2, 13, 10}, 
                                 {15, 9, 4, 5, 6, 7, 8, 0, 26, 27, 28, 29, 30, 31, 43, 44, 14, 2, 13, 10}, {15, 9, 4, 5, 6, 7, 8, 0, 26, 27, 28, 29, 30, 31, 43, 44, 14, 2, 13, 10}, 
                                 {2, 13, 15, 9, 4, 5, 6, 7, 8, 26, 27, 28, 29, 30, 31, 43, 44}, {16, 17, 15, 26, 27, 28, 29, 30, 31, 43, 44}, {4, 5, 6, 7, 8, 9}, new int[0], new int[0], new int[0], 
                                 {17, 2, 25, 0}, new int[0], new int[0], new int[0], new int[0]};
        bossPhases2 = new int[][]{{0, 32, 33, 10, 34}, {35, 19, 17, 10}, {17}, {20, 21}, {22, 23, 18, 0}, 
                                 {24, 21, 25}, {26, 27, 28, 29, 30, 31}, {14, 2, 13, 10}, {20, 21}, {15, 21, 25, 34, 36, 37, 38, 39, 40, 41, 42, 45, 25, 38, 0, 2, 46}};
        // 47 slots, indices 0 to 46; 46 is also the largest value stored in bossPhases2 and
        // equipGroups.
        effectImages3 = new Image[47];
        baseStats2 = new int[]{22, 12, 10, 18, 13, 12};
        growthStats = new int[]{26, 22, 24, 21, 6, 24};
        // musicTempos and directionX both have 15 entries, and directionX contains only -1, 0 and
        // 1.
        musicTempos = new short[]{0, 0, 0, 0, 1, 1, 4, 6, 7, 15, 5, 14, 0, 16, 17};
        directionX = new short[]{1, 1, 1, 1, -1, -1, -1, 0, -1, 1, 1, 0, 0, -1, -1};
        eventTriggered = false;
        
        fadeTargets = new int[]{0, 2, 1, 5, 3, 6};
        
        int[] order = {0, 5, 3, 6, 2, 4, 1, 7};
        
        // Each row starts with its own position in its group (0, 1, then 0, 1, 2), followed by two
        // negative offsets and a trailing 0; the second group has three rows and larger offsets.
        attackOffsets = new int[][][] {
            {{0, -6, -6, 0}, {1, -8, -9, 0}},
            {{0, -21, -18, 0}, {1, -26, -26, 0}, {2, -33, -27, 0}}
        };
        
        // 游戏状态
        cutsceneStep = 1;
        paused = false;               // 是否暂停
        paused2 = false;
        clampDisabled = false;         // 是否禁用视野限制
        fadeOut = false;
        blinkScreen = false;       // 是否闪烁屏幕
        attackDisabled = false;        // 是否禁用攻击命令
        ceilingHit = false;         // 是否顶部碰撞
        groundFound = false;          // 是否找到地面
        isTutorial = false;          // 是否为教程
        isHintShown = false;         // 是否显示剧情提示
        autoMode2 = false;
        bonusActive = false;
        attacking = false;
        isJumping = false;
        dialogOpen = false;
        dying = false;               // 是否死亡
        exitRequested2 = false;
        cutscene = false;           // 是否在过场动画中
        bossDefeated = false;        // 是否击败Boss
        confirmRequested = true;
        archiveRequested = false;
        attackLocked = false;
        doorOpened = false;
        isBlocking = false;
        demoMode = false;            // 是否显示演示动画
        canSave = false;
        canLoad = false;
        canRevive = false;
        canUseItem = false;
        isEventRunning = false;
        bossRoom = false;
        isInvincible = false;
        endingFlag = false;          // 是否显示结尾标志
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
        final int[] indices = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        
        // 其他标志和数据...
        attackReady = false;
        isEnemyTurn = false;
        // 初始化其他数组
        knockbackX = new int[]{-120, -70, -20, -70, -120, -120, -120, -120};
        
        final int[][] offsets = {
                {0, 0},
                {-48, -25},
                {48, 0},
                {0, 25}
        };
        
        cloudX = new int[]{16, 70, 19, 16, 55, 0, 30, 52, 34};
        cloudY = new int[]{22, 16, 16, 0, 12, 28, 23};
        directions = new short[]{0, 1, 2, 3};
        // isSlotEnabled starts with four false entries, the same count as directions, which holds
        // 0 to 3.
        isSlotEnabled = new boolean[]{false, false, false, false};
        itemTable = new int[8][5];
        // Every row has 0 at columns 3 and 7; apart from those, the first two rows hold values
        // from 50 to 200, while the last two are constant 15 and constant 20.
        hurtboxTable = new int[][]{
                {100, 150, 70, 0, 150, 100, 50, 0},
                {150, 200, 70, 0, 170, 150, 50, 0},
                {15, 15, 15, 0, 15, 15, 15, 0},
                {20, 20, 20, 0, 20, 20, 20, 0}
        };
        damageBuf = new int[2];
        classSkillLevels = new int[2];
        // actionCooldowns has the same 2-by-8 shape as actionTable and equipGrowth and starts all
        // zero; in both of those tables, row 0 is non-zero only at even columns and row 1 only at
        // odd columns.
        actionCooldowns = new int[2][8];
        actionTable = new int[][]{
            {20, 0, 20, 0, 6, 0, 20, 0},
            {0, 20, 0, 10, 0, 6, 0, 2},
        };
        equipGrowth = new int[][]{
            {20, 0, 4, 0, 6, 0, 20, 0},
            {0, 20, 0, 4, 0, 6, 0, 2},
        };
        
        // 游戏状态
        gameState = 1;
        attackReady2 = 0;
        int[] colors = {0xFF0000, 0xFFFF00, 0xFFFF00, 0xFF0000, 0x00};
                
        cursorX = 0;
        cursorY = 0;
        loadedFlag = 1;
        alertLevel = 0;
        alpha = 0;
        // lastSaveSlot, saveSlot, anchorIndex, flashColor and animStep2 all start at -1, a value
        // outside the index range of every array here.
        lastSaveSlot = -1;
        // Allocates 8 row references but no rows, so every expPopups[i] stays null until assigned.
        expPopups = new int[8][];
        // 9 rows, one of them empty; the values reach 46.
        equipGroups = new int[][]{{37, 25, 38}, {39, 40}, {41}, {42, 38}, {45, 25, 38, 0, 2}, {43, 44}, new int[0], {15, 21, 25, 34, 36}, {46}};
        fxTimer = 96;
        // flagsD and flagsE both have 9 entries and are never 1 at the same index: flagsD is 1
        // only at index 2, where flagsE is 0.
        flagsD = new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0};
        flagsE = new int[]{1, 1, 0, 1, 0, 1, 1, 1, 1};
        flashColor = -1;
        animStep2 = -1;
        animTick = 0;
        // ripplePhases are spaced by 4 starting at 0, and hazardX by 40 starting at 40.
        ripplePhases = new int[]{0, 4, 8, 12};
        hazardX = new int[]{40, 80, 120, 160, 200};
        int[] steps = {20, 40, 60, 80, 100, 120, 140};
        enemyXTable = new int[]{60, 80, 100, 120, 140};
        enemyYTable = new int[]{60, 80, 100, 120, 140, 180, 240, 260};
        elementTypes2 = new byte[]{0, 0, 0, 0, 0, 0, 2, 3, 2, 3, 2, 1, 1, 1, 3, 1, 2, 2, 3, 0, 1, 3, 0, 1, 1, 0, 2, 2};
        attackClasses = new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // checkpointX holds each value from 0 to 5 exactly once.
        checkpointX = new int[]{2, 3, 1, 4, 0, 5};
        anchorIndex = -1;
        // respawnX and primaryEffects have 13 entries, as many as bosses, and both hold -1 at
        // indices 1 to 5 and at index 7.
        respawnX = new int[]{0, -1, -1, -1, -1, -1, 1, -1, 1, 1, 1, 1, 1};
        primaryEffects = new int[]{0, -1, -1, -1, -1, -1, 3, -1, 1, 1, 1, 3, 1};
        checkpointFlags = new int[]{0, 40, 40, 20, 20, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 50, 50, 50, 50, 30, 30, 30, 30, 30, 20, 20, 20, 20, 10, 10, 30, 30, 40, 40, 50, 50, 20, 10, 10, 10, 10, 10, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 10};
        // checkpointRows, monsterSkills and dropRoster each have 40 rows, the same count as
        // enemies, and all three contain empty rows.
        checkpointRows = new int[][]{new int[0], new int[0], {17}, {23}, new int[0], {44}, {52, 19}, new int[0], new int[0], {56}, {6}, new int[0], {36, 21}, {49}, {37}, {48}, {22}, {18}, {5, 20}, {58}, {54}, {55}, {57}, {61}, {25, 45}, {28}, {24}, {26}, {29}, {33}, {27, 53}, {32}, {50}, {51}, {59}, {60}, new int[0], new int[0], new int[0], new int[0]};
        // Starts with 0, 80, 100 and then repeats the run 40, 40, 20, 20, 10, 10, 80, 80.
        bulletProbs = new int[]{0, 80, 100, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10, 80, 80, 40, 40, 20, 20, 10, 10};
        monsterSkills = new int[][]{{1}, {2}, {3}, {4}, {5}, {6}, {7}, {10}, {11}, {12}, {13}, {14}, {15}, {18}, {19}, {20}, {21}, {22}, {23}, {26}, {27}, {28}, {29}, {30}, new int[0], {34}, {35}, {36}, {37}, {38}, {39}, {42}, {43}, {44}, {45}, {46}, new int[0], new int[0], new int[0], {47}};
        dropRoster = new int[][]{new int[0], {11, 50}, {1, 40}, {60, 70}, {31, 61}, {41, 71}, {2}, {51, 22}, {32, 42}, {52, 62}, {72, 13}, {23, 63}, {33}, {43, 14}, {53, 4}, {24, 64}, {34, 15}, {44, 54}, {5}, {45, 65}, {55, 6}, {75, 16}, {26, 36}, {46, 66}, {17}, {7, 76}, {27, 47}, {37, 8}, {18, 77}, {57, 28}, {48}, {9, 58}, {19, 68}, {78, 29}, {69, 79}, {39, 59}, new int[0], new int[0], new int[0], new int[0]};
        // 155 zero bytes; counters and achievementCounters below are likewise zeroed arrays, of 15
        // and 27 entries.
        eventFlags = new byte[155];
        saveSlot = -1;
        // skillNames, swordStyles and attributeNames hold 2, 7 and 8 strings written as Unicode
        // escapes.
        skillNames = new String[]{"\u5df2\u5f00\u542f", "\u5df2\u5347\u5230"};
        counters = new int[15];
        int[] textColors = {0xFFFFFF, 0x008000, 0x0000FF, 0x800080, 0xFFA500};
        swordStyles = new String[]{"\u9b3c\u585a\u5251\u5f0f", "\u98ce\u5377\u6b8b\u4e91", "\u94c1\u72f1\u5251\u5f0f", "\u5dfd\u79bb\u795e\u706b", "\u7fbf\u795e\u5251\u5f0f", "\u6444\u9b42\u5f52\u7a8d", "\u5730\u7957"};
        attributeNames = new String[]{"\u751f\u547d", "\u5251\u6c14", "\u7269\u653b", "\u6cd5\u653b", "\u7269\u9632", "\u6cd5\u9632", "\u66b4\u4f24", "\u66b4\u51fb"};
        bonusRates = new int[10];
        bonusValues = new int[19];
        bonusPercent = 1;
        levelStars = new int[20];
        achievementCounters = new int[27];
        levelIcons = new short[]{39, 40, 41, 42, 35, 1, 2, 46, 47, 30, 31, 38, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 34};
        levelFlagsA = new byte[]{20, 26, 24, 21, 19};
        animCodes = new byte[]{19, 19, 19, 19, 19, 19, 20, 21, 20, 3, 20, 18, 18, 18, 21, 18, 20, 20, 21, 19, 18, 21, 19, 18, 18, 19, 20, 20};
        activeMode = 0;

        // Stored before any helper is created, so every helper built below can already reach the
        // listener through the engine.
        this.canvas = canvas;
        // Created without a seed, so random sequences differ between instances and runs.
        random = new Random();

        // QuestManager and ImageLoader receive this engine before the Combatant pools, images, hud
        // and player exist.
        battleMap = new QuestManager(this);
        dialogMenu = new ImageLoader(this);
        // Each of the 8 itemTable rows becomes {0, index, -1, 0, 0}, with columns 3 and 4 keeping
        // their zero from allocation; row 5, for example, ends up as {0, 5, -1, 0, 0}.
        for (int index = 0; index < this.itemTable.length; index++) {
            this.itemTable[index][0] = 0;
            this.itemTable[index][1] = index;
            this.itemTable[index][2] = -1;
        }
        // Every enemy and boss slot gets its own new Combatant, which is reset at once, so neither
        // pool has a null slot after the constructor.
        for (int index = 0; index < this.enemies.length; index++) {
            this.enemies[index] = new Combatant();
            this.enemies[index].reset();
        }
        for (int index = 0; index < this.bosses.length; index++) {
            this.bosses[index] = new Combatant();
            this.bosses[index].reset();
        }
        // These images are loaded before hud is created, so GameScreen's constructor already finds
        // backgroundImage, backImage, bonusFrames and cursorImage set.
        backgroundImage = ImageLoader.load("/sp");
        this.backImage = ImageLoader.load("/qq");
        // bonusFrames has no initializer and is still null at this point, so this block allocates
        // 37 slots and passes the range 0 to 37, the array and the "/jm" path to
        // ImageLoader.loadImages.
        if (bonusFrames == null) {
            bonusFrames = new Image[37];
            ImageLoader.loadImages(0, bonusFrames.length, bonusFrames, "/jm");
        }
        cursorImage = ImageLoader.load("/sbj");
        // hud, menu, inventory and fader are created in this order after all images; fader is the
        // only one of them whose methods are called during construction.
        this.hud = new GameScreen(this);
        menu = new ScriptController(this);
        inventory = new SmsController(this);
        fader = new SaveStore(this);
        // Both SaveStore load calls run before the player exists, so the player field is still
        // null at that moment.
        fader.loadSaveFlag();
        fader.loadSmsData();
        // After construction the player's health and stunTimer are overwritten with 100 and 70,
        // replacing whatever the BattleActor constructor set.
        this.player = new BattleActor(this, 0);
        this.player.health = 100;
        this.player.stunTimer = 70;
        // start is called last, after every table, pool, image and helper above has been set.
        this.canvas.start();
    }
}
