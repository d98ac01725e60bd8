/*
 * Runs a game's per-tick update as a state machine over gameState, with updateState as the entry
 * point. In play states 3 and 13 a tick spawns and moves pooled bullets, runs the scripted stage
 * selected by menu.stage (state 3 only), then updates the player, enemies, effects, collisions,
 * quests and stage checks in a fixed order. The scripts keep their step and tick counters in
 * menu.stateSlots, move the camera through cameraX2 and cameraY, and open dialogs with
 * loadTalkById, then wait for paused2 to clear. updateCollisions picks the talk partner for the
 * player from actors3, and every tick ends by handing the shared flags array to canvas.onFrame.
 */
import javax.microedition.lcdui.Image;

/**
 * Keeps nearly all mutable state in package or public fields; the scripts below write fields of
 * the same names through g2.game, such as cameraX2, flags and enemies2.
 */
public final class GameEngine {
    /**
     * Pixel size of one tile; the scripts turn tile counts into pixels with it, so at 16, 8 *
     * tileSize is 128 and 17 * tileSize is 272.
     */
    int tileSize = 16;

    public String levelName;
    public int level;

    /**
     * Set on each play tick from flyData for the player's current action; it is 0 when the action
     * is below 15 or when the row's step threshold has not been reached yet.
     */
    int phase = 0;
    short pendingAction = -1;

    public Image backgroundImage;
    public Image backImage;

    Image[] enemyImages;
    Image[] enemyImages2;
    Image[] itemImages;
    Image[] effectImages;

    public Image[] bossImages;
    public Image[] effectImages2;
    public Image[] itemFrames;
    Image[] iconImages = new Image[38];
    public Image[] bonusFrames;
    public Image[] bulletFrames;
    public Image[] numberImages;

    public VolumeListener canvas;

    /**
     * Shared tick counters and switches at fixed slots: 0 times state 1, 2 grows while paused, 3
     * steps the bonus animation, 6 times attack steps, 23 is used both by the stage-2 script and
     * by the cutscene timer, 31 and 32 drive the intro, 39 and 48 index looping animations, 42
     * holds the dialog start entry, and the whole array goes to canvas.onFrame after every tick.
     */
    public int[] flags = new int[70];
    /**
     * Slot 4 is the fade-out tick count handed to tickCounter; slots 0 to 3 are bumped in
     * rotation, chosen by that count modulo 4.
     */
    public int[] keyTimers = new int[5];

    short[][][] frameData;
    private short[][][] tileData;

    /**
     * Six entries; in the demo branch activeMode steps through them and returns to 0 after the
     * last.
     */
    public byte[] waveOffsets = {3, -3, 2, -2, 1, -1};
    public boolean isAttacking;

    public BattleActor player;

    int[] maxValues;
    private int[] counters2;
    int cooldown;
    int coins;
    int dialogIndex;
    int accessoryIdx;
    int offsetX;
    int animStep;
    int animIndex;
    int hitCount;
    int fallTicks;
    int attackTimer;
    int cameraX;
    /**
     * One row per player action from 15 up, read as row action - 15: column 0 is the phase to use
     * and column 1 is the stepCount the action must reach first, where -1 means the phase applies
     * at once.
     */
    private short[][] flyData;
    int frontHitState;
    int backHitState;
    int activeCount;
    int bossPhase;
    int attackRight;
    int attackTop;
    int attackBottom;

    int hitLeft;
    int hitRight;
    int hitBottom;
    int climbSpeed;
    int frontRight;
    public BattleActor[] enemies2;

    BattleActor[] actors3;

    int cameraX2;
    int cameraY;

    int solidThreshold;

    Effect[] actors2;

    public boolean paused;
    public boolean paused2;

    public boolean clampDisabled;
    public boolean fadeOut;
    public boolean blinkScreen;
    public boolean autoMode2;

    public boolean bonusActive;
    public boolean exitRequested2;
    public boolean cutscene;
    public boolean bossDefeated;

    public boolean attackLocked;
    public boolean demoMode;
    public boolean canSave;
    public boolean canLoad;
    public boolean bossRoom;
    public boolean endingFlag;

    /**
     * Combo position: a play tick puts it back to 0 after a short wait on an action below 15, and
     * sets it to 2 when an action of 24 or more outlasts its cloudY limit.
     */
    int attackStep;
    int colIndex;
    /**
     * Row 2, indexed by attackStep, gives an offset added to 14 to form the player action when the
     * stage-2 script ends.
     */
    int[][] comboTable;
    int attackType;
    /**
     * Tick limits per attackType that an action of 24 or above may run before it is forced to 25.
     */
    private int[] cloudY;

    /**
     * Selects the branch of updateState; 3 and 13 share the play logic, and only 3 also runs the
     * scripted stages.
     */
    public int gameState;

    public String[][] dialogTables;
    public int dialogPage;
    public int attackReady2;
    public int dialogLineIndex;
    public int dialogCharIndex;

    public QuestManager battleMap;
    public int introStage;
    int cursorY;
    public GameScreen hud;
    public ScriptController menu;
    SmsController inventory;
    public ImageLoader dialogMenu;
    public SaveStore fader;
    private int[] ripplePhases;
    /**
     * Takes one of the first three ripplePhases entries each time the endingFlag animation wraps.
     */
    private int bossSpawnSeed;

    /**
     * Pool of 15 projectiles reused by state: slots with state 0 are free for spawning and slots
     * with state 1 are moved; when null, both spawning and movement are skipped.
     */
    Bullet[] bullets;
    /**
     * On every play tick while enemyMode is 1, the first 15 slots have their state forced to 0.
     */
    Bullet[] enemyPool;
    /**
     * Counts ticks between bullet spawns; it is also set to 1 mid-scan to request a second,
     * edge-placed bullet.
     */
    int enemyTimer;
    int bannerTimer;
    int enemyMode;

    /**
     * Five offsets from cameraX2 used for bullets spawned in dialogMenu states 2 and 5;
     * enemyXTable and enemyYTable give five and eight base positions for the other states.
     */
    private int[] hazardX;
    private int[] enemyXTable;
    private int[] enemyYTable;
    /**
     * The anchor index and coordinates are cleared to -1, 0 and 0 when a long attack action times
     * out.
     */
    private int anchorIndex;
    private int anchorX;
    private int anchorY;
    /**
     * Set back to 0 whenever an actors2 entry expires at life 10000.
     */
    private int bonusCounter;
    private boolean exitRequested;
    /**
     * Index into waveOffsets advanced in the demo branch.
     */
    public int activeMode;

    /**
     * Advances one tick for the current gameState and always ends by passing flags to
     * canvas.onFrame. States 3 and 13 hold the play loop, whose order matters: bullets first, then
     * the stage script in state 3, then, outside a cutscene, timers, player, enemies, effects,
     * collisions, quests and stage checks. Many other states only tick the hud.
     */
    private void updateState() {
        switch (gameState) {
            // flags[0] must pass 20, so this waits 21 ticks, then drops the background image, sets
            // isAttacking and moves to state 23, leaving flags[0] at 0 for its next user.
            case 1: {
                flags[0]++;
                if (flags[0] > 20) {
                    flags[0] = 0;
                    backgroundImage = null;
                    isAttacking = true;
                    gameState = 23;
                }
                break;
            }
            case 2: {
                dialogMenu.tick();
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

						// This loop touches indexes 0 to 14 of enemyPool every tick while
						// enemyMode is 1, so the pool needs at least 15 slots.
						if (this.enemyMode == 1) {
							for (int i = 0; i < 15; i++) {
								this.enemyPool[i].state = 0;
							}
						}
                        if (bullets != null) {
                            // The spawn gap is 35 ticks while dialogMenu.state is 2 or 5 and 20
                            // otherwise; in state 2 the spawn scan runs on the 35th tick after the
                            // last reset.
                            enemyTimer++;
                            if (((dialogMenu.state == 2 || dialogMenu.state == 5) && enemyTimer >= 35) || (enemyTimer >= 20 && dialogMenu.state != 2 && dialogMenu.state != 5)) {
                                enemyTimer = 0;
                                // Scans for free bullets. The first free slot takes the scattered
                                // spawn; if dialogMenu.pos differs from cameraX2, enemyTimer
                                // becomes 1, so the next free slot takes the edge spawn in the
                                // else branch, which sets enemyTimer back to 0 and ends the scan.
                                // At most two bullets start per spawn tick.
                                for (int i = 0; i < 15; i++) {
                                    if (bullets[i].state == 0) {
                                        if (enemyTimer == 0) {
                                            if (dialogMenu.state == 2) {
                                                // x is cameraX2 plus one of five hazardX offsets
                                                // plus randomInt(20); the second argument is 0 here
                                                // and 3 in dialogMenu state 5.
                                                bullets[i].spawn(cameraX2 + hazardX[randomInt(5)] + randomInt(20), 0);
                                                if (dialogMenu.pos != cameraX2) {
                                                    enemyTimer = 1;
                                                }
                                            } else if (dialogMenu.state == 5) {
                                                bullets[i].spawn(cameraX2 + hazardX[randomInt(5)] + randomInt(20), 3);
                                                if (dialogMenu.pos != cameraX2) {
                                                    enemyTimer = 1;
                                                }
                                            } else {
                                                // Outside states 2 and 5 both coordinates come from
                                                // the tables, each shifted by 200 plus
                                                // randomInt(20), and the three-argument spawn is
                                                // used.
                                                bullets[i].spawn(enemyXTable[randomInt(5)] + randomInt(20) + 200, enemyYTable[randomInt(8)] + randomInt(20) + 200, 0);
                                                if (dialogMenu.pos != cameraX2) {
                                                    enemyTimer = 1;
                                                }
                                            }
                                        } else {
                                            if (dialogMenu.state == 2) {
                                                // With the player facing 1 the bullet starts at
                                                // cameraX2 + 254, 14 px past a 240 px span;
                                                // otherwise it starts 20 px left of cameraX2.
                                                if (player.facing == 1) {
                                                    bullets[i].spawn(cameraX2 + 240 + 14, 0);
                                                } else {
                                                    bullets[i].spawn(cameraX2 - 20, 0);
                                                }
                                                enemyTimer = 0;
                                            } else if (dialogMenu.state == 5) {
                                                bullets[i].spawn(cameraX2 + 240 + 14, 3);
                                                enemyTimer = 0;
                                            } else {
                                                bullets[i].spawn(enemyXTable[randomInt(5)] + randomInt(20) + 200, enemyYTable[randomInt(8)] + randomInt(20) + 200, 0);
                                                enemyTimer = 0;
                                            }
                                        }
                                        // In dialogMenu states 2 and 5 a new bullet becomes kind 2
                                        // whenever randomInt(3) returns 0.
                                        if ((dialogMenu.state == 5 || dialogMenu.state == 2) && randomInt(3) == 0) {
                                            bullets[i].kind = 2;
                                        }
                                        // only one bullet is spawned per tick in this mode
                                        if (enemyTimer == 0) {
                                            // Setting i past 15 ends the scan; this is reached
                                            // after the first spawn when enemyTimer stayed 0, or
                                            // right after the edge spawn that reset it.
                                            i = 100;
                                        }
                                    }
                                }
                            }
                            // In dialogMenu states 2 and 5 each live bullet gets mode 0 and
                            // advances, and is freed once posY passes cameraY + 240; in other
                            // states it gets mode 1 with no advance call here and is freed once
                            // posY is above cameraY - 10.
                            for (int i = 0; i < 15; i++) {
                                if (bullets[i].state == 1) {
                                    if (dialogMenu.state == 2) {
                                        bullets[i].setMode(0);
                                        bullets[i].advance();
                                        if (bullets[i].posY > (cameraY + 240)) {
                                            bullets[i].state = 0;
                                        }
                                    } else if (dialogMenu.state == 5) {
                                        bullets[i].setMode(0);
                                        bullets[i].advance();
                                        if (bullets[i].posY > (cameraY + 240)) {
                                            bullets[i].state = 0;
                                        }
                                    } else {
                                        bullets[i].setMode(1);
                                        if (bullets[i].posY < (cameraY - 10)) {
                                            bullets[i].state = 0;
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
                            switch (menu.stage) {
                                case 0: {
                                    ScriptController g2 = menu;
                                    switch (g2.stateSlots[0]) {
                                        case 0:
                                            // Stage 0 waits on tickCounter over stateSlots[1] with
                                            // limit 8 and opens talk 10 entry 0; once paused2
                                            // clears it hands control to play state 13 with
                                            // clampDisabled off and flags[51] reset.
                                            if (tickCounter(g2.stateSlots, 1, 8)) {
                                                g2.stateSlots[0] = 1;
                                                g2.game.loadTalkById(10, 0);
                                            }
                                            break;
                                        case 1:
                                            if (!g2.game.paused2) {
                                                g2.game.clampDisabled = false;
                                                g2.game.flags[51] = 0;
                                                g2.game.gameState = 13;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 1: {
                                    ScriptController g2 = menu;

                                    // reset every enemy whose group is not 10 or 11
                                    for (int k = 0; k < g2.game.enemies2.length; k++) {
                                        if (g2.game.enemies2[k].group != 10 && g2.game.enemies2[k].group != 11) {
                                            g2.game.enemies2[k].group = 1000;
                                        }
                                    }

                                    switch (g2.stateSlots[0]) {
                                        case 0:
                                            // 相机向左移动
                                            g2.game.cameraX2 -= 6;
                                            // The camera moves 6 px per tick until it is below 8
                                            // tiles (128 px); starting from 200 that takes 13
                                            // ticks, since 200 - 78 = 122.
                                            if (g2.game.cameraX2 < 8 * g2.game.tileSize) {
                                                g2.stateSlots[0] = 1;
                                            }
                                            break;

                                        case 1:
                                            // After the counter on stateSlots[1] reaches its limit
                                            // of 8, talk 10 entry 1 opens and the step waits in
                                            // step 2 for it to close.
                                            if (tickCounter(g2.stateSlots, 1, 8)) {
                                                g2.stateSlots[0] = 2;
                                                g2.game.loadTalkById(10, 1);
                                            }
                                            break;

                                        case 2:
                                            // 等待对话结束
                                            if (!g2.game.paused2) {
                                                // runRetreat is called on every tick once the talk
                                                // has closed; this switch next handles steps 3 and
                                                // 5, which match the first arguments passed here and
                                                // from step 4.
                                                g2.runRetreat(3, 10);
                                            }
                                            break;

                                        case 3:
                                            // Every type-4 enemy right of 6 tiles (96 px) gets
                                            // action 5 and is placed by placeActor; step 5 later
                                            // does the same for those at or left of 96 px, so the
                                            // two sides leave in separate waves.
                                            if (tickCounter(g2.stateSlots, 1, 6)) {
                                                for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                    if (g2.game.enemies2[i].type == 4 && g2.game.enemies2[i].posX > 6 * g2.game.tileSize) {
                                                        g2.game.enemies2[i].action = 5;
                                                        g2.placeActor(i);
                                                    }
                                                }
                                                g2.stateSlots[0] = 4;
                                            }
                                            break;

                                        case 4:
                                            // stateSlots[2] counts to 10 before runRetreat(5, 0)
                                            // is called, and step 5 clears it again on each of its
                                            // ticks.
                                            g2.stateSlots[2]++;
                                            if (g2.stateSlots[2] >= 10)
                                                g2.runRetreat(5, 0);
                                            break;
                                        case 5:
                                            g2.stateSlots[2] = 0;
                                            if (tickCounter(g2.stateSlots, 1, 6)) {
                                                for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                    if (g2.game.enemies2[i].type == 4 && g2.game.enemies2[i].posX <= 6 * g2.game.tileSize) {
                                                        g2.game.enemies2[i].action = 5;
                                                        g2.placeActor(i);
                                                    }
                                                }
                                                // The player is then put at cameraX2 + 352, 32 px
                                                // past a 320 px span, so step 6 can walk them back
                                                // into view.
                                                g2.stateSlots[0] = 6;
                                                // 将玩家放到屏幕右侧之外
                                                g2.game.player.posX = g2.game.cameraX2 + 320 + 32;
                                            }
                                            break;

                                        case 6:
                                            // Waits for the main enemy's action to return to 0,
                                            // then walks the player with direction 6 each tick
                                            // until posX is under cameraX2 + 240, 80 px inside the
                                            // right end of that span, then turns the main enemy to
                                            // face 1 and opens talk 10 entry 2.
                                            if (g2.game.enemies2[g2.mainIndex].action == 0) {
                                                g2.game.player.moveByDirection(6);
                                                if (g2.game.player.posX < g2.game.cameraX2 + 320 - 80) {
                                                    g2.game.player.action = 0;
                                                    g2.game.enemies2[g2.mainIndex].facing = 1;
                                                    g2.game.loadTalkById(10, 2);
                                                    g2.stateSlots[0] = 7;
                                                }
                                            }
                                            break;

                                        case 7:
                                            if (!g2.game.paused2) {
                                                g2.game.enemies2[g2.mainIndex].facing = 0;
                                                g2.game.enemies2[g2.mainIndex].action = 7;

                                                // The main enemy slides only once its stepCount
                                                // exceeds 4, moving 10 px left per tick until it is
                                                // more than 80 px left of cameraX2, which opens talk
                                                // 10 entry 3.
                                                if (g2.game.enemies2[g2.mainIndex].stepCount > 4) {
                                                    g2.game.enemies2[g2.mainIndex].posX -= 10;

                                                    if (g2.game.enemies2[g2.mainIndex].posX < g2.game.cameraX2 - 80) {
                                                        g2.stateSlots[0] = 8;
                                                        g2.game.loadTalkById(10, 3);
                                                    }
                                                }
                                            }
                                            break;
                                        case 8:
                                            if (!g2.game.paused2) {
                                                g2.game.player.moveByDirection(6);
                                                // stateSlots[0] stays 8, so setPendingAction(9, 50)
                                                // is called on each tick while the player is more
                                                // than 48 px left of cameraX2.
                                                if (g2.game.player.posX < g2.game.cameraX2 - 48) {
                                                    g2.setPendingAction(9, 50);
                                                }
                                            }
                                            break;
                                    }

                                    // 相机左边界限制
                                    if (g2.game.cameraX2 < 0) g2.game.cameraX2 = 0;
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
                                    ScriptController g2 = menu;

                                    // reset every enemy whose group is not 10 or 11
                                    for (int k = 0; k < g2.game.enemies2.length; k++) {
                                        if (g2.game.enemies2[k].group != 10 && g2.game.enemies2[k].group != 11) {
                                            g2.game.enemies2[k].group = 1000;
                                        }
                                    }

                                    switch (g2.stateSlots[0]) {
                                        case 0:
                                            g2.stateSlots[0] = 1;
                                            break;

                                        case 1:
                                            g2.stateSlots[1]++;
                                            // After more than 8 ticks, flags[23] rises by one per
                                            // tick until it passes 7 and is clamped to 8; starting
                                            // from 0 that is 8 more ticks, and soundActive and
                                            // exitRequested2 are set again on each of them.
                                            if (g2.stateSlots[1] > 8) {
                                                g2.soundActive = 1;
                                                g2.game.flags[23]++;
                                                if (g2.game.flags[23] > 7) {
                                                    g2.game.flags[23] = 8;
                                                    g2.stateSlots[0] = 2;
                                                    g2.stateSlots[1] = 0;
                                                }
                                                g2.game.exitRequested2 = true;
                                            }
                                            break;

                                        case 2:
                                            // Runs for a single tick: opens talk 10 entry 4 and
                                            // puts the partner at cameraY before the drop in step
                                            // 3.
                                            g2.game.loadTalkById(10, 4);
                                            g2.stateSlots[0] = 3;
                                            g2.game.enemies2[g2.partnerIndex].posY = g2.game.cameraY;
                                            break;

                                        case 3:
                                            if (!g2.game.paused2) {
                                                // While no talk is open the camera moves right 8 px
                                                // per tick up to 48 and the partner drops 6 px per
                                                // tick; reaching cameraY + 158 takes 27 ticks (27 *
                                                // 6 = 162), then talk 10 entry 5 opens.
                                                g2.game.cameraX2 += 8;
                                                if (g2.game.cameraX2 > 48) g2.game.cameraX2 = 48;

                                                g2.game.enemies2[g2.partnerIndex].posY += 6;

                                                if (g2.game.enemies2[g2.partnerIndex].posY >= g2.game.cameraY + 158) {
                                                    g2.stateSlots[0] = 4;
                                                    g2.game.loadTalkById(10, 5);
                                                }
                                            }
                                            break;

                                        case 4:
                                            if (!g2.game.paused2) {
                                                // flags[23] keeps rising after the talk; from 8 it
                                                // passes 16 after 9 ticks, is clamped to 16, and the
                                                // partner takes action 16.
                                                g2.game.flags[23]++;
                                                if (g2.game.flags[23] > 16) {
                                                    g2.game.flags[23] = 16;
                                                    g2.stateSlots[0] = 5;
                                                    g2.game.enemies2[g2.partnerIndex].action = 16;
                                                }
                                            }
                                            break;

                                        case 5:
                                            // stateSlots[1] is not reset in this step, so after
                                            // the first 8 ticks the left pan runs on every tick;
                                            // only when the camera is clamped at 0 do slots 0, 1
                                            // and 4 fall 7 px per tick, each clamped at 17 tiles
                                            // (272 px).
                                            g2.stateSlots[1]++;

                                            if (g2.stateSlots[1] > 8) {
                                                g2.game.cameraX2 -= 8;
                                                if (g2.game.cameraX2 < 0) {
                                                    g2.game.cameraX2 = 0;

                                                    for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                        if (g2.game.enemies2[i].type == 11) {
                                                            if (i == 0 || i == 1 || i == 4) {
                                                                g2.game.enemies2[i].posY += 7;

                                                                // Any of the three passing 10 tiles (160 px) turns
                                                                // the main enemy to face 0; the step moves on as
                                                                // soon as any one of them lands.
                                                                if (g2.game.enemies2[i].posY > 10 * g2.game.tileSize)
                                                                    g2.game.enemies2[g2.mainIndex].facing = 0;

                                                                if (g2.game.enemies2[i].posY > 17 * g2.game.tileSize) {
                                                                    g2.game.enemies2[i].posY = 17 * g2.game.tileSize;
                                                                    g2.game.enemies2[i].action = 15;
                                                                    g2.stateSlots[0] = 6;
                                                                    g2.stateSlots[1] = 0;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    g2.game.player.facing = 0;
                                                }
                                            }

                                            break;

                                        case 6:
                                            // After the counter, an effect is spawned from each of
                                            // slots 0, 1 and 4, and the first three actors2
                                            // entries are then moved to 8, 6 and 7 tiles (128, 96
                                            // and 112 px), so their x from spawnActor does not
                                            // stand.
                                            if (tickCounter(g2.stateSlots, 1, 3)) {
                                                for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                    if (g2.game.enemies2[i].type == 11) {
                                                        if (i == 0 || i == 1 || i == 4) {
                                                            g2.game.spawnActor(1, g2.game.enemies2[i], 10, 1, 0);
                                                        }
                                                    }
                                                }

                                                g2.game.actors2[0].posX = 8 * g2.game.tileSize;
                                                g2.game.actors2[1].posX = 6 * g2.game.tileSize;
                                                g2.game.actors2[2].posX = 7 * g2.game.tileSize;
                                                g2.stateSlots[0] = 7;
                                                g2.game.flags[23] = 0;
                                            }
                                            break;

                                        case 7:
                                            // After a counter limit of 12 the main enemy takes
                                            // action 15, whose stepCount step 8 watches.
                                            if (tickCounter(g2.stateSlots, 1, 12)) {
                                                g2.game.enemies2[g2.mainIndex].action = 15;
                                                g2.stateSlots[0] = 8;
                                            }
                                            break;

                                        case 8:
                                            // The stepCount check repeats every tick, setting
                                            // action 5 again on slots 0, 1 and 4; the right pan
                                            // waits 8 ticks and for no open talk, then stops at
                                            // 48.
                                            if (g2.game.enemies2[g2.mainIndex].stepCount >= 5) {
                                                g2.game.enemies2[0].action = 5;
                                                g2.game.enemies2[1].action = 5;
                                                g2.game.enemies2[4].action = 5;
                                            }

                                            g2.stateSlots[1]++;
                                            if (g2.stateSlots[1] > 8) {
                                                if (!g2.game.paused2) {
                                                    g2.game.cameraX2 += 8;
                                                    if (g2.game.cameraX2 > 48) {
                                                        g2.game.cameraX2 = 48;
                                                        g2.stateSlots[0] = 9;
                                                        g2.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 9:
                                            // After the counter limit of 2 the partner takes
                                            // action 16 again to start the next trio.
                                            if (tickCounter(g2.stateSlots, 1, 2)) {
                                                g2.game.enemies2[g2.partnerIndex].action = 16;
                                                g2.stateSlots[0] = 10;
                                            }
                                            break;

                                        case 10:
                                            // Places slots 5 to 7 at 17 tiles with action 15; the
                                            // step becomes 11 only if at least one of those slots
                                            // holds a type-11 enemy.
                                            for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                if (g2.game.enemies2[i].type == 11) {
                                                    if (i == 5 || i == 6 || i == 7) {
                                                        g2.game.enemies2[i].posY = 17 * g2.game.tileSize;
                                                        g2.game.enemies2[i].action = 15;
                                                        g2.stateSlots[0] = 11;
                                                    }
                                                }
                                            }
                                            break;
                                        case 11:
                                            // Same spawn and repositioning as step 6, for slots 5
                                            // to 7.
                                            if (tickCounter(g2.stateSlots, 1, 2)) {
                                                for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                    if (g2.game.enemies2[i].type == 11) {
                                                        if (i == 5 || i == 6 || i == 7) {
                                                            g2.game.spawnActor(1, g2.game.enemies2[i], 10, 1, 0);
                                                        }
                                                    }
                                                }
                                                g2.game.actors2[0].posX = 8 * g2.game.tileSize;
                                                g2.game.actors2[1].posX = 6 * g2.game.tileSize;
                                                g2.game.actors2[2].posX = 7 * g2.game.tileSize;
                                                g2.stateSlots[0] = 12;
                                                g2.game.flags[23] = 0;
                                            }
                                            break;
                                        case 12:
                                            // Counting stateSlots[1] up from 0, tick 7 is the only
                                            // value between 6 and 8, so the main enemy turns to
                                            // face 1 exactly once; at tick 12 it takes action 15
                                            // and the counter restarts for step 13.
                                            g2.stateSlots[1]++;
                                            if (g2.stateSlots[1] > 6 && g2.stateSlots[1] < 8) {
                                                g2.game.enemies2[g2.mainIndex].facing = 1;
                                            } else if (g2.stateSlots[1] >= 12) {
                                                g2.game.enemies2[g2.mainIndex].action = 15;
                                                g2.stateSlots[0] = 13;
                                                g2.stateSlots[1] = 0;
                                            }
                                            break;
                                        case 13:
                                            // Mirror of step 8 for slots 5 to 7, but the camera
                                            // pans left and stops at 0.
                                            if (g2.game.enemies2[g2.mainIndex].stepCount >= 5) {
                                                g2.game.enemies2[5].action = 5;
                                                g2.game.enemies2[6].action = 5;
                                                g2.game.enemies2[7].action = 5;
                                            }

                                            g2.stateSlots[1]++;
                                            if (g2.stateSlots[1] > 8) {
                                                if (!g2.game.paused2) {
                                                    // 相机左移
                                                    g2.game.cameraX2 -= 8;
                                                    if (g2.game.cameraX2 < 0) {
                                                        g2.game.cameraX2 = 0;
                                                        g2.stateSlots[0] = 14;
                                                        g2.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 14:
                                            // Counter limit 6 here, then the partner takes action
                                            // 16.
                                            if (tickCounter(g2.stateSlots, 1, 6)) {
                                                g2.game.enemies2[g2.partnerIndex].action = 16;
                                                g2.stateSlots[0] = 15;
                                            }
                                            break;
                                        case 15:
                                            // Places slots 8 to 10 at 17 tiles with action 15,
                                            // with the same type-11 condition for moving on.
                                            for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                if (g2.game.enemies2[i].type == 11) {
                                                    if (i == 8 || i == 9 || i == 10) {
                                                        g2.game.enemies2[i].posY = 17 * g2.game.tileSize;
                                                        g2.game.enemies2[i].action = 15;
                                                        g2.stateSlots[0] = 16;
                                                    }
                                                }
                                            }

                                            break;
                                        case 16:
                                            // Same spawn and repositioning for slots 8 to 10,
                                            // after a counter limit of 6.
                                            if (tickCounter(g2.stateSlots, 1, 6)) {
                                                for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                    if (g2.game.enemies2[i].type == 11) {
                                                        if (i == 8 || i == 9 || i == 10) {
                                                            g2.game.spawnActor(1, g2.game.enemies2[i], 10, 1, 0);
                                                        }
                                                    }
                                                }
                                                g2.game.actors2[0].posX = 8 * g2.game.tileSize;
                                                g2.game.actors2[1].posX = 6 * g2.game.tileSize;
                                                g2.game.actors2[2].posX = 7 * g2.game.tileSize;
                                                g2.stateSlots[0] = 17;
                                                g2.game.flags[23] = 0;
                                            }
                                            break;
                                        case 17:
                                            // Same timing as step 12, but the main enemy turns to
                                            // face 0 at tick 7.
                                            g2.stateSlots[1]++;
                                            if (g2.stateSlots[1] > 6 && g2.stateSlots[1] < 8) {
                                                g2.game.enemies2[g2.mainIndex].facing = 0;
                                            } else if (g2.stateSlots[1] >= 12) {
                                                g2.game.enemies2[g2.mainIndex].action = 15;
                                                g2.stateSlots[0] = 18;
                                                g2.stateSlots[1] = 0;
                                            }
                                            break;
                                        case 18:
                                            // Mirror of step 8 for slots 8 to 10, panning right to
                                            // 48.
                                            if (g2.game.enemies2[g2.mainIndex].stepCount >= 5) {
                                                g2.game.enemies2[8].action = 5;
                                                g2.game.enemies2[9].action = 5;
                                                g2.game.enemies2[10].action = 5;
                                            }

                                            g2.stateSlots[1]++;
                                            if (g2.stateSlots[1] > 8) {
                                                if (!g2.game.paused2) {
                                                    // 相机右移
                                                    g2.game.cameraX2 += 8;
                                                    if (g2.game.cameraX2 > 48) {
                                                        g2.game.cameraX2 = 48;
                                                        g2.stateSlots[0] = 19;
                                                        g2.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 19:
                                            // Counter limit 2, then the partner takes action 16.
                                            if (tickCounter(g2.stateSlots, 1, 2)) {
                                                g2.game.enemies2[g2.partnerIndex].action = 16;
                                                g2.stateSlots[0] = 20;
                                            }
                                            break;

                                        case 20:
                                            // Places slots 11 to 13 at 17 tiles with action 15.
                                            for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                if (g2.game.enemies2[i].type == 11) {
                                                    if (i == 11 || i == 12 || i == 13) {
                                                        g2.game.enemies2[i].posY = 17 * g2.game.tileSize;
                                                        g2.game.enemies2[i].action = 15;
                                                        g2.stateSlots[0] = 21;
                                                    }
                                                }
                                            }
                                            break;
                                        case 21:
                                            // Same spawn and repositioning for slots 11 to 13.
                                            if (tickCounter(g2.stateSlots, 1, 2)) {
                                                for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                    if (g2.game.enemies2[i].type == 11) {
                                                        if (i == 11 || i == 13 || i == 12) {
                                                            g2.game.spawnActor(1, g2.game.enemies2[i], 10, 1, 0);
                                                        }
                                                    }
                                                }
                                                g2.game.actors2[0].posX = 8 * g2.game.tileSize;
                                                g2.game.actors2[1].posX = 6 * g2.game.tileSize;
                                                g2.game.actors2[2].posX = 7 * g2.game.tileSize;
                                                g2.stateSlots[0] = 22;
                                                g2.game.flags[23] = 0;
                                            }
                                            break;
                                        case 22:
                                            // Same timing as step 12 for the fourth trio, turning
                                            // the main enemy to face 1.
                                            g2.stateSlots[1]++;
                                            if (g2.stateSlots[1] > 6 && g2.stateSlots[1] < 8) {
                                                g2.game.enemies2[g2.mainIndex].facing = 1;
                                            } else if (g2.stateSlots[1] >= 12) {
                                                g2.game.enemies2[g2.mainIndex].action = 15;
                                                g2.stateSlots[0] = 23;
                                                g2.stateSlots[1] = 0;
                                            }
                                            break;
                                        case 23:
                                            // Mirror of step 8 for slots 11 to 13, panning left to
                                            // 0.
                                            if (g2.game.enemies2[g2.mainIndex].stepCount >= 5) {
                                                g2.game.enemies2[11].action = 5;
                                                g2.game.enemies2[12].action = 5;
                                                g2.game.enemies2[13].action = 5;
                                            }

                                            g2.stateSlots[1]++;
                                            if (g2.stateSlots[1] > 8) {
                                                if (!g2.game.paused2) {
                                                    // 相机左移
                                                    g2.game.cameraX2 -= 8;
                                                    if (g2.game.cameraX2 < 0) {
                                                        g2.game.cameraX2 = 0;
                                                        g2.stateSlots[0] = 24;
                                                        g2.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 24:
                                            // Counter limit 6 before the partner's last action 16.
                                            if (tickCounter(g2.stateSlots, 1, 6)) {
                                                g2.game.enemies2[g2.partnerIndex].action = 16;
                                                g2.stateSlots[0] = 25;
                                            }
                                            break;
                                        case 25:
                                            // Second pass over slots 0, 1 and 4; this one also
                                            // sets their group to 0 before placing them at 17
                                            // tiles.
                                            for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                if (g2.game.enemies2[i].type == 11) {
                                                    if (i == 0 || i == 1 || i == 4) {
                                                        g2.game.enemies2[i].group = 0;
                                                        g2.game.enemies2[i].posY = 17 * g2.game.tileSize;
                                                        g2.game.enemies2[i].action = 15;
                                                        g2.stateSlots[0] = 26;
                                                    }
                                                }
                                            }

                                            break;
                                        case 26:
                                            if (tickCounter(g2.stateSlots, 1, 6)) {
                                                for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                    if (g2.game.enemies2[i].type == 11) {
                                                        if (i == 0 || i == 1 || i == 4) {
                                                            // Same spawn and repositioning as step 6, closing
                                                            // the last trio.
                                                            g2.game.spawnActor(1, g2.game.enemies2[i], 10, 1, 0);
                                                        }
                                                    }
                                                }
                                                g2.game.actors2[0].posX = 8 * g2.game.tileSize;
                                                g2.game.actors2[1].posX = 6 * g2.game.tileSize;
                                                g2.game.actors2[2].posX = 7 * g2.game.tileSize;
                                                g2.stateSlots[0] = 27;
                                                g2.game.flags[23] = 0;
                                            }
                                            break;
                                        case 27:
                                            // Steps 27 and 28 each take one tick and lead to step
                                            // 30; no step 29 is handled.
                                            g2.game.enemies2[g2.mainIndex].facing = 0;
                                            g2.stateSlots[0] = 28;
                                            break;
                                        case 28:
                                            g2.stateSlots[0] = 30;
                                            break;
                                        case 30:
                                            g2.stateSlots[1]++;
                                            // After more than 6 ticks the main enemy takes action
                                            // 5 and bossDefeated is set; step 31 waits for it to
                                            // be cleared again.
                                            if (g2.stateSlots[1] > 6) {
                                                g2.game.enemies2[g2.mainIndex].action = 5;
                                                g2.game.bossDefeated = true;
                                                g2.stateSlots[1] = 0;
                                                g2.stateSlots[0] = 31;
                                            }
                                            break;

                                        case 31:
                                            // Once bossDefeated is false, 12 more ticks pass
                                            // before the camera moves right 8 px per tick up to
                                            // 48.
                                            if (!g2.game.bossDefeated) {

                                                g2.stateSlots[1]++;
                                                if (g2.stateSlots[1] > 12) {
                                                    // 相机右移
                                                    g2.game.cameraX2 += 8;
                                                    if (g2.game.cameraX2 > 48) {
                                                        g2.game.cameraX2 = 48;
                                                        g2.stateSlots[0] = 32;
                                                        g2.stateSlots[1] = 0;
                                                    }
                                                }
                                            }
                                            break;

                                        case 32:
                                            // The player walks with direction 6 until left of 13
                                            // tiles (208 px), then takes action 6.
                                            g2.game.player.moveByDirection(6);
                                            if (g2.game.player.posX < 13 * g2.game.tileSize) {
                                                g2.game.player.action = 6;
                                                g2.stateSlots[0] = 33;
                                            }
                                            break;

                                        case 33:
                                            // A 7-tick pause, then talk 10 entry 24 opens.
                                            g2.stateSlots[1]++;
                                            if (g2.stateSlots[1] > 6) {
                                                g2.game.loadTalkById(10, 24);
                                                g2.stateSlots[0] = 34;
                                                g2.stateSlots[1] = 0;
                                            }
                                            break;

                                        case 34:
                                            if (!g2.game.paused2) {

                                                // Each tick after the talk closes, the main enemy
                                                // goes to group 11, which the stage's group reset
                                                // leaves alone, with active -1; after the counter,
                                                // talk 10 entry 6 opens.
                                                g2.game.enemies2[g2.mainIndex].group = 11;
                                                g2.game.enemies2[g2.mainIndex].active = -1;
                                                if (tickCounter(g2.stateSlots, 1, 6)) {
                                                    g2.game.loadTalkById(10, 6);
                                                    g2.stateSlots[0] = 35;
                                                    g2.stateSlots[1] = 0;
                                                }
                                            }
                                            break;

                                        case 35:
                                            if (!g2.game.paused2) {

                                                // The partner rises 8 px per tick; once above
                                                // cameraY it joins group 11 and the camera moves
                                                // left 8 px on each such tick, and at 0 the combo is
                                                // restarted from comboTable[2][0] with endingFlag on
                                                // and flags 6, 48 and 39 cleared.
                                                g2.game.enemies2[g2.partnerIndex].posY -= 8;
                                                if (g2.game.enemies2[g2.partnerIndex].posY < g2.game.cameraY) {
                                                    g2.game.enemies2[g2.partnerIndex].group = 11;

                                                    // 相机左移
                                                    g2.game.cameraX2 -= 8;
                                                    if (g2.game.cameraX2 < 0) {
                                                        g2.game.cameraX2 = 0;
                                                        g2.game.attackStep = 0;
                                                        g2.game.player.action = 14 + g2.game.comboTable[2][g2.game.attackStep];
                                                        g2.game.flags[6] = 0;
                                                        g2.game.endingFlag = true;
                                                        g2.game.flags[48] = 0;
                                                        g2.game.flags[39] = 0;

                                                        g2.stateSlots[0] = 36;
                                                    }
                                                }
                                            }
                                            break;

                                        case 36:
                                            // Waits a counter limit of 15, then opens talk 10
                                            // entry 7.
                                            if (tickCounter(g2.stateSlots, 1, 15)) {
                                                g2.game.loadTalkById(10, 7);
                                                g2.stateSlots[0] = 37;
                                            }
                                            break;

                                        case 37:
                                            // Returns to play: gameState 13 ends the script loop
                                            // from the next tick, slots 0, 1 and 4 go back to
                                            // group 1 with action 0, and every other type-11 enemy
                                            // is moved to posY 1000 with action 5.
                                            if (!g2.game.paused2)
                                                if (tickCounter(g2.stateSlots, 1, 6)) {
                                                    g2.game.gameState = 13;
                                                    g2.game.clampDisabled = false;
                                                    g2.game.flags[51] = 0;

                                                    for (int i = 0; i < g2.game.enemies2.length; i++) {
                                                        if (g2.game.enemies2[i].type == 11) {
                                                            if (i == 0 || i == 1 || i == 4) {
                                                                g2.game.enemies2[i].group = 1;
                                                                g2.game.enemies2[i].action = 0;
                                                            } else {
                                                                g2.game.enemies2[i].posY = 1000;
                                                                g2.game.enemies2[i].action = 5;
                                                            }
                                                        }
                                                    }
                                                }
                                            break;
                                        case 38:
                                            // Waits a counter limit of 24, then opens talk 10
                                            // entry 8.
                                            if (tickCounter(g2.stateSlots, 1, 24)) {
                                                g2.game.loadTalkById(10, 8);
                                                g2.stateSlots[0] = 39;
                                            }
                                            break;

                                        case 39:
                                            if (!g2.game.paused2) {
                                                // The player faces 1 and walks with direction 7
                                                // until past cameraX2 + 360; as in step 8,
                                                // setPendingAction(40, 50) is then called on every
                                                // tick the condition holds.
                                                g2.game.player.facing = 1;
                                                g2.game.player.moveByDirection(7);
                                                if (g2.game.player.posX > (g2.game.cameraX2 + 320 + 40)) {
                                                    g2.setPendingAction(40, 50);
                                                }
                                            }
                                            break;
                                    }
                                    break;
                                }
                                case 3: {
                                    // Stages 3 to 17 are run by ScriptController methods; stage 9
                                    // and values outside 0 to 17 run no script.
                                    menu.showIntro();
                                    break;
                                }
                                case 4: {
                                    menu.runRetreatPhase();
                                    break;
                                }
                                case 5: {
                                    menu.runSecondPhase();
                                    break;
                                }
                                case 6: {
                                    menu.runThirdPhase();
                                    break;
                                }
                                case 7: {
                                    menu.runFourthPhase();
                                    break;
                                }
                                case 8: {
                                    menu.runBossPhase();
                                    break;
                                }
                                case 10: {
                                    menu.runFinalPhase();
                                    break;
                                }
                                case 11: {
                                    menu.runExitPhase();
                                    break;
                                }
                                case 12: {
                                    menu.runTransitionPhase();
                                    break;
                                }
                                case 13: {
                                    menu.runCleanupPhase();
                                    break;
                                }
                                case 14: {
                                    menu.runEndingPhase();
                                    break;
                                }
                                case 15: {
                                    menu.runCombatPhase();
                                    break;
                                }
                                case 16: {
                                    menu.runWaitPhase();
                                    break;
                                }
                                case 17: {
                                    menu.runDialoguePhase();
                                    break;
                                }

                            }
                            // Runs after every script tick in state 3, and may run a second time
                            // later in the same tick when attackReady2 is above 0 and paused2 is
                            // false.
                            battleMap.updateStates();
                        }
                        // The full play update runs only outside a cutscene; during one, the else
                        // branch only waits on flags[23] and ticks the hud.
                        if (!cutscene) {
                            if (hud.enemyData != null) {
                                // Each non-null entry is short-lived: index 3 counts its age,
                                // index 2 drops by 7 per tick, and the entry is cleared at age 6,
                                // after moving 42 in total.
                                for (int g = 0; g < hud.enemyData.length; g++) {
                                    if (null != hud.enemyData[g]) {
                                        hud.enemyData[g][3]++;

                                        hud.enemyData[g][2] -= 7;

                                        // 持续6帧
                                        if (hud.enemyData[g][3] >= 6) {
                                            hud.enemyData[g] = null;
                                        }
                                    }
                                }
                            }
                            if (attackLocked) {
                                // flags[48] walks animationSequences[2] and restarts at frame 6,
                                // so frames 0 to 5 play only on the first pass.
                                flags[48]++;
                                if (flags[48] >= animationSequences[2].length) {
                                    flags[48] = 6;
                                }
                            }
                            if (endingFlag) {
                                // flags[39] loops over animationSequences[3]; each wrap to 0 also
                                // picks a new bossSpawnSeed.
                                flags[39]++;
                                if (flags[39] >= animationSequences[3].length) {
                                    flags[39] = 0;
                                    bossSpawnSeed = ripplePhases[randomInt(3)];
                                }
                            }
                            // flags[3] plays animationSequences[10] once and parks at -1, which
                            // the >= 0 test then skips until it is set again.
                            if (bonusActive && flags[3] >= 0) {
                                flags[3]++;
                                if (flags[3] >= animationSequences[10].length) {
                                    flags[3] = -1;
                                }
                            }
                            // regenerate runs on every play tick while the player's action is
                            // below 22.
                            if (player.action < 22
                                    && (player.action != 4 || player.action != 12)) {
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
                                // Actions of 24 or more end after cloudY[attackType] ticks: the
                                // player is forced to action 25, attackStep becomes 2, and the
                                // locked and ending animations and the anchor are cleared.
                                if (player.action >= 24 && tickCounter(flags, 6, cloudY[attackType])) {
                                    attackStep = 2;
                                    flags[6] = 0;
                                    player.action = 25;
                                    attackLocked = false;
                                    endingFlag = false;
                                    flags[48] = 0;
                                    anchorIndex = -1;
                                    anchorX = 0;
                                    anchorY = 0;
                                    // attackType 4 with spareFlagA equal to 1 also opens the inlay
                                    // menu and sets spareFlagB to 100.
                                    if (attackType == 4 && this.menu.spareFlagA == 1) {
                                        hud.enterInlayMenu();
                                        this.menu.spareFlagB = 100;
                                    }
                                }
                            }
                            if (!bonusActive) {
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

                            hud.tickRecovery();
                            checkPlayerDeath();

                            player.advanceAnimation(0);
                            if (gameState != 3) {
                                levelUp();
                            }

                            updateTimers2();
                            runAttackPattern();
                            applyFallSpeed();
                            updateEntities();
                            // alignToClimb runs only when attackReady2 is 0.
                            if (attackReady2 == 0) {
                                alignToClimb();
                            }
                            updateActors();
                            // resolveCollisions is skipped only while blinkScreen is set and both
                            // bossRoom and autoMode2 are off.
                            if (bossRoom || !blinkScreen || autoMode2) {
                                resolveCollisions();
                            }
                            // With animStep at 20, flags[2] stops at 9: at 8 the test is 20 - 40 =
                            // -20 > -25, at 9 it is 20 - 45 = -25, which fails.
                            if (paused && animStep - (flags[2] * 5) > -25) {
                                flags[2]++;
                            }
                            updateAnimation(4);
                            updateActors2();
                            if (activeCount != 0) {
                                // The scan runs only when activeCount is non-zero; an active
                                // effect whose life has reached exactly 10000 has kind, timer,
                                // group and spriteIndex cleared and is marked inactive.
                                for (int i = 0; i < actors2.length; i++) {
                                    if (actors2[i].active == 1) {
                                        updateSprite(actors2[i]);
                                        if (actors2[i].life == 10000) {
                                            actors2[i].kind = 0;
                                            actors2[i].timer = 0;
                                            actors2[i].group = 0;
                                            actors2[i].spriteIndex = 0;
                                            actors2[i].active = 0;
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
                                } else if (player.stepCount >= flyData[player.action - 15][1]) {
                                    phase = flyData[player.action - 15][0];
                                } else {
                                    phase = 0;
                                }
                            } else
                                phase = 0;
                            updateEnemies();
                            updateCollisions();
                            // bossPhase is cleared on every play tick after updateEnemies and
                            // updateCollisions have run.
                            bossPhase = 0;
                            hud.tickState();
                            checkCounterAchievements();
                            checkAchievements();
                            // Quest updates run here only when attackReady2 is positive, and
                            // updateStates is skipped while a dialog is open.
                            if (attackReady2 > 0) {
                                if (!paused2) battleMap.updateStates();
                                battleMap.findActiveQuest();
                                battleMap.updateFlags();
                            }
                            updateExpPopups();
                            updateStage();
                            // In state 13 the dialog menu is shown and handleDeathEnd runs; in
                            // state 3 the menu is hidden.
                            if (gameState == 13) {
                                dialogMenu.show();
                                handleDeathEnd();
                            } else {
                                dialogMenu.hide();
                            }
                        }
                        else if (cutscene) {
                            // The cutscene ends after tickCounter over flags[23] reaches its limit
                            // of 10, the same slot the stage-2 script uses; state 3 keeps
                            // clampDisabled as it is, since its scripts clear it when they finish.
                            if (tickCounter(flags, 23, 10)) {
                                cutscene = false;
                                if (gameState != 3) {
                                    clampDisabled = false;
                                }
                            }
                            hud.tickState();
                        }

                    } else {
                        // This branch runs only while demoMode is set, so the test passes once
                        // flags[45] reaches 6; each tick with exitRequested set then moves
                        // activeMode through the six waveOffsets and clears the request after the
                        // last.
                        if ((flags[45] >= 3 && !demoMode) || flags[45] >= 6) {
                            if (exitRequested) {
                                activeMode++;
                                if (activeMode >= waveOffsets.length) {
                                    activeMode = 0;
                                    exitRequested = false;
                                }
                            }
                        }
                        hud.tickState();
                    }
                } else {
                    // Fade-out path: the hud still ticks, and unless canLoad is set a countdown on
                    // keyTimers[4] with limit 16 leads to a respawn in state 2.
                    hud.tickState();

                    if (!canLoad) {
                        // keyTimers[4] % 4 picks which of slots 0 to 3 to bump, so they advance in
                        // rotation as the count rises.
                        keyTimers[keyTimers[4] % 4]++;
                        if (tickCounter(keyTimers, 4, 16)) {
                            if (!bossRoom) {
                                fadeOut = false;
                                // level + 1 < 3 holds for level 1 or lower: those restart through
                                // fader.newGame(0) with full health and level taken from hitCount;
                                // higher levels keep progress with a fifth of maxValues[1], 20 of
                                // 100, and level taken from animIndex.
                                if (level + 1 < 3) {
                                    fader.newGame(0);
                                    player.health = maxValues[1];
                                    level = hitCount;
                                } else {
                                    player.health = maxValues[1] / 5;
                                    level = animIndex;
                                }
                                flags[0] = 0;
                                gameState = 2;
                            }
                            else {
                                // In a boss room the level comes from column 1 of the current
                                // questTable row minus 1, bossRoom is cleared and health is a
                                // fifth of the maximum; fadeOut is left set on this path.
                                level = battleMap.questTable[battleMap.questIndex][1] - 1;
                                gameState = 2;
                                battleMap.lastValue = 1;
                                bossRoom = false;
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
                    // Stage 1 loops over tileIndexTable[1] without ending and sets bannerTimer to
                    // 10 at each wrap.
                    if (flags[32] >= tileIndexTable[1].length) {
                        flags[32] = 0;
                        bannerTimer = 10;
                    }
                }
                if (introStage >= 0) {
                    // updateItems runs for any introStage of 0 or more; a negative stage skips it.
                    updateItems();
                }
                hud.tickState();
                break;
            }

            case 17: {
                hud.runLoadStep();
                break;
            }
            case 20:
            case 22: {
                loadStageResources(0);
                break;
            }

            case 25: {
                // The save message is shown once: cursorY equal to 1 triggers it and is then
                // cleared to 0.
                if (cursorY == 1) {
                    hud.showMessageWithValue("已存档", 1);
                    cursorY = 0;
                }
                player.advanceAnimation(0);
                hud.tickState();
                hud.updateCamera();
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
                    hud.tickRecovery();
                }
                hud.tickState();
                break;
            }
            default:
                break;
        }
        // Runs after every branch, including unhandled states, so the canvas sees flags once per
        // tick.
        canvas.onFrame(flags);
    }

    /**
     * Opens a dialog script: sets paused2, which the cutscene steps wait to see cleared, stores v
     * in dialogPage and dialogLineIndex in flags[42], then loads the line table; v equal to 0
     * reads the fixed ptalk table and any other v reads the file named by dialogCharIndex, so 7
     * reads "/t/7talk.txt".
     */
    public final void loadTalkScript(int v) {
        paused2 = true;
        dialogPage = v;
        flags[0x2A] = dialogLineIndex;
        // The previous table is dropped before the new read.
        dialogTables = null;
        if (v == 0) {
            dialogTables = TableReader.readLines("/t/ptalk.txt");
        } else {
            dialogTables = TableReader.readLines("/t/" + dialogCharIndex + "talk.txt");
        }
    }

    /**
     * Always sets dialogPage to 1 and puts page into flags[42], the slot loadTalkScript fills with
     * dialogLineIndex; loadTalkById(10, 2) reads "/t/10talk.txt" with 2 in flags[42].
     */
    public final void loadTalkById(int id, int page) {
        paused2 = true;
        dialogPage = 1;
        flags[0x2A] = page;
        dialogTables = null;
        dialogTables = TableReader.readLines("/t/" + id + "talk.txt");
    }

    /**
     * For each active actor in actors3, tests whether the player stands in its talk zone and
     * latches its first talk id into dialogCharIndex, then advances its animation; the sub-sprite
     * update and hit check run for every slot, active or not.
     */
    private void updateCollisions() {
        int i;
        if (actors3 != null) {
            for (i = 0; i < actors3.length; i++) {
                BattleActor actor;
                if ((actor = actors3[i]).active > 0) {
                    // while the player overlaps this actor, remember its talk id
                    if (!actor.level.paused2 && actor.level.level != 72 && actor.level.gameState == 13 && actor.level.level != 30) {
                        // The zone spans attackWeights[slot + 2] px right from posX and
                        // defenseWeights[slot + 2] px up from posY; the player's top must lie
                        // inside it and the player's bottom at or above posY.
                        if (actor.level.player.left < actor.posX + actor.level.attackWeights[actor.slot + 2]
                                && actor.level.player.right > actor.posX
                                && actor.level.player.posY >= actor.posY - actor.level.defenseWeights[actor.slot + 2]
                                && actor.level.player.bottom <= actor.posY) {
                            // isJumping acts as a latch, so only the first actor found in range on
                            // entry sets dialogCharIndex.
                            if (!actor.level.isJumping) {
                                actor.level.dialogCharIndex = actor.talkIds[0];
                                actor.level.isJumping = true;
                            }
                        } else if (actor.level.dialogCharIndex == actor.talkIds[0]
                                && actor.level.isJumping) {
                            // The latch is released only by the actor whose talk id is current, so
                            // leaving one actor's zone does not clear a latch taken by another.
                            actor.level.isJumping = false;
                        }
                    }
                    // Only active actors advance their animation here.
                    actor.advanceAnimation(2);
                }
                // These two calls run for every actor in actors3, including inactive ones, each
                // tick.
                actors3[i].updateSubSprites(player);
                actors3[i].checkSubSpriteHits(player, 0);
            }
        }
    }
}
