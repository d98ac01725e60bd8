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
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * Pixel size of one map tile; it turns pixel positions into tileMap columns and rows, and it
     * sets the 1.5-tile reach (24 pixels at 16) of the enemyInRange test.
     */
    int tileSize = 16;                   // 0x10
    public String levelName;
    public int level;
    int phase = 0;
    short pendingAction = -1;
    int[] comboCodes = new int[]{25, 0, 38};

    public Image backImage;
    public short[][][] frameRects;
    Image[] spriteImages;
    Image[] tileImages;
    Image[] actorImages;
    Image[] effectImages;
    Image[] itemImages;
    public Image[] hudImages;
    public Image[] iconImages;
    public Image[] numberImages;
    Image[] stageImages = new Image[38];
    public Image[] menuImages;
    public Image[] extraImages;
    /**
     * Slot 51 is set to 1 whenever a kill ends a stage in levels 70 to 72, together with
     * stageEventPending.
     */
    public int[] flags = new int[70];
    private short[][][] clipDataU;
    public BattleActor player;
    /**
     * Element 0 is the level figure used by the damage base (6 + value - 1) and by the exp cap,
     * which grants no exp once it reaches 99.
     */
    int[] playerStatus;
    /**
     * Elements 5 and 6 are the defence values divided into the enemy damage for attack kinds 0 and
     * 1; element 1 is the base of the fixed damage dealt by kind 16.
     */
    int[] playerAttributes;
    /**
     * Running total of exp granted by kills, raised together with every addReward(0, ...) call in
     * the enemy pass.
     */
    int expGained;
    int tickCount;
    int stateTimer;
    /**
     * Direction handed to receiveHit through shared state; it must be set just before each
     * receiveHit call because objects, projectiles and the player attack each overwrite it.
     */
    int hitDirection;
    /**
     * Scratch value for the hit currently being dealt to the player; it is rebuilt from scratch on
     * every enemy contact.
     */
    int damage;
    /**
     * Divisor term of the contact damage formula, refreshed on every contact as 5 plus
     * playerStatus[0].
     */
    int damageBase;
    int offsetX;
    int offsetY;
    public int score;
    int targetX;
    int targetY;
    int delayCount;
    int effectCount;
    /**
     * Per-kind sprite widths and heights, indexed by kind + 2, so the table must hold two entries
     * before kind 0.
     */
    short[] actorWidths;
    short[] actorHeights;
    /**
     * Box states use 0 when the actor has no frame, 1 when the frame has no box of that type, and
     * 4 when the four coordinates below are valid; the checks test for 4 or for more than 1.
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
     * Filled for one enemy at a time inside the enemy pass, so they describe only the enemy being
     * processed.
     */
    int enemyAttackBoxState;
    int enemyBodyBoxState;
    int objectCount;
    /**
     * Object hits on enemies are checked only when this is 1 and objectCount is above zero.
     */
    int objectCollisionMode;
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
    int playerHalfWidth;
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
    /**
     * Reset to zero, together with bossPhase, when a kind 26 enemy parked in actionState 11 is
     * found on bossLevel.
     */
    int bossCounter;
    int bossPhase;
    int bossLevel;
    /**
     * Exp per kill indexed by level; the enemy pass grants half of it, or all of it for elite
     * enemies.
     */
    int[] expTable;
    int expReward;
    /**
     * When it equals 2, kinds 19 to 27 deal 2.3 times their damage, since damage * 13 / 10 is
     * added to damage.
     */
    int attackBoostMode;
    /**
     * Enemy slots walked by the enemy pass; a slot whose kind is -1 is empty and skipped, and the
     * array may be null, which skips the pass.
     */
    public BattleActor[] enemies2;
    /**
     * Shared size of the enemy currently being processed; it is loaded from actorWidths and
     * actorHeights, and may be forced to 40 during a state 3 leap.
     */
    int actorWidth;
    int actorHeight;
    /**
     * Camera origin; enemies wake inside a window around it and go back to activity 2 once they
     * leave a slightly wider one.
     */
    int cameraX2;
    int cameraY;
    /**
     * Map width in pixels; enemies pushed by the tile check are clamped so that posX + actorWidth
     * + 1 stays within it.
     */
    int mapWidth;
    /**
     * Tile ids indexed [column][row]; ids above solidTileLimit block horizontal movement in the
     * enemy tile check.
     */
    short[][] tileMap;
    int solidTileLimit;
    MapObject[] objects;
    /**
     * While true, no enemy wanders, chases or runs its jump arc, although hits and animation still
     * happen.
     */
    public boolean enemiesFrozen;
    /**
     * Raised by boss kills and by the kill counters of levels 70 to 72.
     */
    public boolean stageEventPending;
    public boolean bossDefeated;
    /**
     * While true, enemy attack boxes cannot damage the player.
     */
    public boolean playerInvincible;
    /**
     * In a boss battle, enemies other than kinds 27 and 16 chase the player instead of wandering,
     * and killing one of them ends the battle.
     */
    public boolean bossBattle;
    public boolean bossKilled;
    /**
     * Only ever set to true in the enemy pass, when an attacking player overlaps an enemy's reach;
     * it is never cleared there.
     */
    public boolean enemyInRange;
    /**
     * Mirrors the enemies' turning flag: set while attackQueued is true and cleared when the
     * player enters state 25.
     */
    public boolean canRevive;
    public boolean demoMode;
    /**
     * While true, every live enemy gets turning = true on each pass, which freezes its AI and
     * movement.
     */
    boolean attackQueued;
    /**
     * Values below 6, together with player state above 22, choose the high leap for enemies in
     * jumpState 2.
     */
    int attackType;
    /**
     * Every slot is disabled when the boss dies.
     */
    boolean[] isSlotEnabled;
    /**
     * Value 3 switches level 40 enemies to tracking themselves and blocks exp rewards;
     * stage-ending kills set it to 3.
     */
    public int gameState;
    public QuestManager battleMap;
    /**
     * values[3] counts the stage-ending kills on levels 70 and 72, and values[0] is set to 38 when
     * the level 70 count completes.
     */
    public ScriptController menu;
    int menuTimer;
    /**
     * Both cursors are set to -1 when the boss dies.
     */
    int cursorIndex;
    int cursorSubIndex;
    /**
     * Per-kind element, which picks the resistRates slot (11, 10, 12 or 13) that reduces the
     * contact damage.
     */
    byte[] enemyElements;
    /**
     * Per-kind attack kind: 0 divides by playerAttributes[5], 1 by playerAttributes[6], and any
     * other value leaves damage as it was.
     */
    byte[] enemyAttackKinds;
    /**
     * Element 8 adds a percentage to the exp reward, scaled by bonusMultiplier.
     */
    int[] bonusRates;
    int[] resistRates;
    /**
     * Multiplies every percentage bonus and resistance, and the flat 9-point skill reduction, in
     * the enemy pass.
     */
    int bonusMultiplier;
    /**
     * Slots 4 and 5 cut contact damage by 9 * bonusMultiplier for attack kinds 0 and 1; slots 10
     * and 11 make kills count in skillKillCount and bonusKillCount.
     */
    int[] skillFlags;
    byte skillKillCount;
    byte bonusKillCount;
    /**
     * Slots 0 to 4 are boss-kill flags, slot 9 counts kills up to 999, slot 22 counts kinds 2 and
     * 3 up to 40, and slots from 18 reached through kindAchievementIndex count up to 100.
     */
    int[] achievementProgress;
    /**
     * Boss kind per achievement slot 0 to 4; killing that kind as the boss sets the slot to 1
     * once.
     */
    byte[] achievementTargets;
    /**
     * Per-kind achievement slot; only values of 18 or more are counted.
     */
    byte[] kindAchievementIndex;

    /**
     * Advances every enemy by one frame: wake or sleep, timers, AI and movement, hit boxes, hits
     * both ways, and the kill. The order matters. Hit boxes are placed after movement, so hits use
     * this frame's position. Damage to the player comes before the kill check, so an enemy that
     * dies this frame may already have hurt the player. The defeat branch sets actionState 10,
     * which keeps it from running twice for the same enemy.
     */
    private void updateEnemies() {
        if (enemies2 == null) return;
        // Runs before the loop, so every enemy reads the same player box values for this frame.
        updateHitBoxes();
        for (int i = 0; i < enemies2.length; i++) {
            // Slots with kind -1 are empty and are skipped entirely.
            if (enemies2[i].kind != -1) {
                // Sync enemy turning flags with the player's state
                if (attackQueued) {
                    enemies2[i].turning = true;
                    canRevive = true;
                } else if (player.state == 25) {
                    enemies2[i].turning = false;
                    canRevive = false;
                }
                // actionState 11 parks the enemy; it skips all updates and only reaches the
                // cleanup branch at the end.
                if (enemies2[i].actionState != 11) {
                    // Activity 0 (never woken) and 2 (went to sleep) can both wake here. With
                    // cameraX2 = 100 the enemy wakes for posX from -12 to 468, and when posY is
                    // between cameraY and cameraY + 304.
                    if (enemies2[i].activity != 1) {
                        // Not yet active — check if close enough to wake up
                        if (enemies2[i].posX + 64 >= enemies2[i].level.cameraX2 - 48
                                && enemies2[i].posX <= enemies2[i].level.cameraX2 + 320 + 48
                                && enemies2[i].posY >= enemies2[i].level.cameraY
                                && enemies2[i].posY - 64 <= enemies2[i].level.cameraY + 240) {
                            enemies2[i].activity = 1;
                        }
                    } else {
                        // Already active — deactivate when far outside the view
                        if (enemies2[i].posX + 64 < enemies2[i].level.cameraX2 - 48
                                || enemies2[i].posX > enemies2[i].level.cameraX2 + 320 + 64
                                || enemies2[i].posY - 64 > enemies2[i].level.cameraY + 240
                                || enemies2[i].posY < enemies2[i].level.cameraY) {
                            enemies2[i].activity = 2;
                        }
                    }
                    // Status timer 5: cleared on the hit frame of the player's current attack state
                    if (enemies2[i].statusTimers[5] > 0) {
                        if (enemies2[i].statusTimers[5] == 1) {
                            if (enemies2[i].level.player.state < 15) {
                                enemies2[i].statusTimers[5] = 0;
                            } else if (enemies2[i].level.player.state >= 15 && enemies2[i].level.player.state <= 17) {
                                if (enemies2[i].level.player.state == 15) {
                                    if (enemies2[i].level.player.frameIndex == 5) {
                                        enemies2[i].statusTimers[5] = 0;
                                    }
                                } else if (enemies2[i].level.player.state == 16) {
                                    if (enemies2[i].level.player.frameIndex == 4) {
                                        enemies2[i].statusTimers[5] = 0;
                                    }
                                } else {
                                    if (enemies2[i].level.player.frameIndex == 4 || enemies2[i].level.player.frameIndex == 6) {
                                        enemies2[i].statusTimers[5] = 0;
                                    }
                                }
                            } else if (enemies2[i].level.player.state >= 18 && enemies2[i].level.player.state <= 19) {
                                if (enemies2[i].level.player.state == 18) {
                                    if (enemies2[i].level.player.frameIndex == 2) {
                                        enemies2[i].statusTimers[5] = 0;
                                    }
                                } else if (enemies2[i].level.player.frameIndex == 2) {
                                    enemies2[i].statusTimers[5] = 0;
                                }
                            } else if (enemies2[i].level.player.state >= 20 && enemies2[i].level.player.state <= 21) {
                                if (enemies2[i].level.player.state == 20) {
                                    if (enemies2[i].level.player.frameIndex == 2) {
                                        enemies2[i].statusTimers[5] = 0;
                                    }
                                } else if (enemies2[i].level.player.frameIndex == 3) {
                                    enemies2[i].statusTimers[5] = 0;
                                }
                            }
                        } else if (tickCounter(enemies2[i].statusTimers, 12, 4)) {
                            enemies2[i].statusTimers[5] = 0;
                        }
                    }
                    // Slot 14 blocks object hits while non-zero, and is zeroed once tickCounter on
                    // slot 14 with 5 returns true.
                    if (enemies2[i].statusTimers[14] > 0) {
                        if (tickCounter(enemies2[i].statusTimers, 14, 5)) {
                            enemies2[i].statusTimers[14] = 0;
                        }
                    }
                    BattleActor enemy = enemies2[i];
                    if (enemy.activity > 0) {
                        // On level 40 with gameState 3 the enemy tracks and contacts itself in
                        // mode 1 instead of the player.
                        if (enemy.level.level + 1 == 40 && enemy.level.gameState == 3) {
                            enemy.trackTarget(enemy);
                            enemy.checkContact(enemy, 1);
                        } else {
                            enemy.trackTarget(enemy.level.player);
                            enemy.checkContact(enemy.level.player, 0);
                        }
                        // actorWidth and actorHeight are shared; they are loaded here, before the
                        // jump code and the box placement read them, and only when the enemy has a
                        // frame.
                        if (enemy.currentFrame != -1) {
                            enemy.level.actorWidth = enemy.level.actorWidths[enemy.kind + 2];
                            enemy.level.actorHeight = enemy.level.actorHeights[enemy.kind + 2];
                        }
                        // Kind 22 also makes the player track it and test contact, except when
                        // gameState is 3.
                        if (enemy.kind == 22 && enemy.level.gameState != 3) {
                            enemy.level.player.trackTarget(enemy);
                            enemy.level.player.checkContact(enemy, 1);
                        }
                        // Picks aiMode for the frame. State 6 with actionState 1 gives mode 1 and
                        // clears status slot 2. States 4 and 12 are animated here and keep mode 2
                        // if set; otherwise they take mode 1 for actionState 1 to 7, or mode 0.
                        // Every other state drops to mode 0.
                        if (!enemy.turning) {
                            if (enemy.state == 6) {
                                if (enemy.actionState == 1) {
                                    enemy.aiMode = 1;
                                    enemy.statusTimers[2] = 0;
                                }
                            } else if (enemy.state != 4 && enemy.state != 12) {
                                enemy.aiMode = 0;
                            } else {
                                enemy.updateAnimation(2);
                                if (enemy.aiMode != 2) {
                                    if (enemy.actionState != 0 && enemy.actionState < 8) {
                                        enemy.aiMode = 1;
                                    } else {
                                        enemy.aiMode = 0;
                                    }
                                }
                            }
                            // Knockback away from the player's facing
                            if (enemy.knockedBack && enemy.hp > 0) {
                                if (enemy.level.player.facing == 1) {
                                    enemy.posX += enemy.level.knockbackSteps[enemy.knockbackStep];
                                } else {
                                    enemy.posX -= enemy.level.knockbackSteps[enemy.knockbackStep];
                                }
                                enemy.clampPosition();
                                enemy.knockbackStep++;
                                if (enemy.knockbackStep > 4) {
                                    enemy.knockbackStep = 0;
                                    enemy.knockedBack = false;
                                }
                            }
                            if (!enemy.level.enemiesFrozen) {
                                // jumpState 0 walks the ground. Wandering or chasing runs only in
                                // aiMode 0 and outside the dying actionState 10. In a boss battle
                                // kinds 27 and 16 still wander.
                                if (enemy.jumpState == 0) {
                                    if (enemy.aiMode == 0 && enemy.actionState != 10) {
                                        if (enemy.level.bossBattle) {
                                            if (enemy.kind != 27 && enemy.kind != 16) {
                                                enemy.chasePlayer();
                                            } else {
                                                enemy.wander();
                                            }
                                        } else {
                                            enemy.wander();
                                        }
                                    }
                                } else if (enemy.jumpState == 1) {
                                    if (enemy.level.player.state == 20) {
                                        // Kind 21 rises 25, 20, 15, 10, 5 pixels on successive
                                        // frames. It hangs three frames at speed 0, counted in
                                        // status slot 13, then falls 5 pixels faster each frame.
                                        // At step 12 it reaches a steady fall of 35 per frame.
                                        // hasLanded ends the arc.
                                        if (enemy.kind == 21) {
                                            int jumpBase = 25;
                                            enemy.posY -= 25 - enemy.jumpStep * 5;
                                            if (25 - enemy.jumpStep * 5 >= -30) {
                                                if (25 - enemy.jumpStep * 5 == 0) {
                                                    enemy.statusTimers[13]++;
                                                    if (enemy.statusTimers[13] >= 3) {
                                                        enemy.statusTimers[13] = 0;
                                                        enemy.jumpStep++;
                                                    }
                                                } else {
                                                    enemy.jumpStep++;
                                                }
                                            }
                                            if (enemy.hasLanded()) {
                                                enemy.posY = enemy.groundY;
                                                enemy.jumpState = 0;
                                                enemy.jumpStep = 0;
                                                // A landing returns the enemy to state 0, unless it
                                                // is in state 5 or 4.
                                                if (enemy.state != 5 && enemy.state != 4) {
                                                    enemy.state = 0;
                                                }
                                            }
                                        } else {
                                            // Other kinds rise 16 - 4 * step (or 16 - 5 * step in
                                            // states 12 and 4), and never rise more than 100
                                            // pixels above groundY. The step counter stops once
                                            // the 4-per-step speed falls below -30, at step 12
                                            // with -32.
                                            if (enemy.state != 12 && enemy.state != 4) {
                                                enemy.posY -= 16 - (enemy.jumpStep << 2);
                                            } else {
                                                enemy.posY -= 16 - enemy.jumpStep * 5;
                                            }
                                            if (enemy.groundY - enemy.posY > 100) {
                                                enemy.posY = enemy.groundY - 100;
                                            }
                                            if (16 - (enemy.jumpStep << 2) >= -30) {
                                                int jumpSpeed = 16 - (enemy.jumpStep << 2);
                                                enemy.jumpStep++;
                                            }
                                            // Sinking below groundY snaps the enemy to the ground.
                                            // Four such frames, counted in status slot 13, end the
                                            // jump.
                                            if (enemy.posY > enemy.groundY) {
                                                enemy.posY = enemy.groundY;
                                                enemy.statusTimers[13]++;
                                                if (enemy.statusTimers[13] > 3) {
                                                    enemy.statusTimers[13] = 0;
                                                    enemy.jumpState = 0;
                                                    enemy.jumpStep = 0;
                                                    if (enemy.state != 5 && enemy.state != 4) {
                                                        enemy.state = 0;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Short hop while the player is not in state 20: rises 6,
                                        // then 3, then holds 0 for six frames, then falls up to 12
                                        // per frame, with at most 28 pixels of height. States 5
                                        // and 12 use 5 per step instead of 3.
                                        if (enemy.state != 5 && enemy.state != 12) {
                                            enemy.posY -= 6 - enemy.jumpStep * 3;
                                        } else {
                                            enemy.posY -= 6 - enemy.jumpStep * 5;
                                        }
                                        if (enemy.groundY - enemy.posY > 28) {
                                            enemy.posY = enemy.groundY - 28;
                                        }
                                        if (6 - enemy.jumpStep * 3 >= -10) {
                                            if (6 - enemy.jumpStep * 3 == 0) {
                                                enemy.statusTimers[13]++;
                                                if (enemy.statusTimers[13] >= 6) {
                                                    enemy.statusTimers[13] = 0;
                                                    enemy.jumpStep++;
                                                }
                                            } else {
                                                enemy.jumpStep++;
                                            }
                                        }
                                        if (enemy.posY > enemy.groundY) {
                                            enemy.posY = enemy.groundY;
                                            enemy.statusTimers[13]++;
                                            if (enemy.statusTimers[13] > 3) {
                                                enemy.statusTimers[13] = 0;
                                                enemy.jumpState = 0;
                                                enemy.jumpStep = 0;
                                                if (enemy.state != 5 && enemy.state != 4) {
                                                    enemy.state = 0;
                                                }
                                                // On landing, actionState 8 is turned back into 1.
                                                if (enemy.actionState == 8) {
                                                    enemy.actionState = 1;
                                                }
                                            }
                                        }
                                    }
                                } else if (enemy.level.player.state > 22 && enemy.level.attackType < 6) {
                                    // groundY follows posY every frame here. The enemy slides 3
                                    // pixels against its facing and rises by 16 - 4 * step, and is
                                    // never placed above y = 15.
                                    if (enemy.jumpState == 2) {
                                        if (enemy.facing == 1) {
                                            enemy.posX -= 3;
                                        } else {
                                            enemy.posX += 3;
                                        }
                                        enemy.groundY = enemy.posY;
                                        enemy.posY -= 16 - (enemy.jumpStep << 2);
                                        if (enemy.posY < 15) {
                                            enemy.posY = 15;
                                        }
                                        if (16 - (enemy.jumpStep << 2) > -30) {
                                            enemy.jumpStep++;
                                        }
                                    }
                                    enemy.applyMovement();
                                    enemy.updateJump(0);
                                } else {
                                    // Fast low leap: 14 pixels per frame against facing, rising 6
                                    // - 3 * step, and never placed above y = 5.
                                    if (enemy.jumpState == 2) {
                                        if (enemy.facing == 1) {
                                            enemy.posX -= 14;
                                        } else {
                                            enemy.posX += 14;
                                        }
                                        enemy.groundY = enemy.posY;
                                        enemy.posY -= 6 - enemy.jumpStep * 3;
                                        if (enemy.posY < 5) {
                                            enemy.posY = 5;
                                        }
                                        if (6 - enemy.jumpStep * 3 > -15) {
                                            // Kinds 4, 5 and 17 show state 2 while rising and
                                            // state 3 once the speed is 0 or less. In state 3 the
                                            // shared width becomes 40 for this enemy's boxes and
                                            // tile check.
                                            if (enemy.state != 5 && enemy.state != 4
                                                    && (enemy.kind == 4 || enemy.kind == 5 || enemy.kind == 17)) {
                                                if (6 - enemy.jumpStep * 3 > 0) {
                                                    enemy.state = 2;
                                                } else {
                                                    enemy.state = 3;
                                                    enemy.level.actorWidth = 40;
                                                }
                                            }
                                            enemy.jumpStep++;
                                        }
                                    }
                                    enemy.applyMovement();
                                    enemy.updateJump(1);
                                }
                            }
                            // States 4 and 12 were animated in the aiMode block, so they are
                            // skipped here and advance once per frame.
                            if (enemy.state != 4 && enemy.state != 12) {
                                enemy.updateAnimation(2);
                            }
                        }
                        // A turning enemy is frozen, but one in state 4 or 12 still animates.
                        if (enemy.turning && (enemy.state == 4 || enemy.state == 12)) {
                            enemy.updateAnimation(2);
                        }
                        // Hits are exchanged only with awake enemies (activity 1) and while the
                        // player is alive.
                        if (enemy.activity == 1 && enemy.level.player.hp > 0) {
                            // Place the enemy's attack and body boxes for the current frame
                            if (enemy.currentFrame == -1) {
                                enemy.level.enemyAttackBoxState = 0;
                                enemy.level.enemyBodyBoxState = 0;
                            } else if (enemy.level.attackBoxes != null) {
                                // Facing 1 adds the offsets directly. With posX 100 and offsets
                                // left 4 and right 20, the box spans 100 + 4 = 104 to 100 + 20 =
                                // 120. A row shorter than four values means the frame has no such
                                // box, giving state 1.
                                if (enemy.facing == 1) {
                                    if (enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame].length >= 4) {
                                        enemy.level.enemyAttackLeft = enemy.posX + enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame][0];
                                        enemy.level.enemyAttackRight = enemy.posX + enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame][2];
                                        enemy.level.enemyAttackBottom = enemy.posY + enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame][3];
                                        enemy.level.enemyAttackTop = enemy.posY + enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame][1];
                                        enemy.level.enemyAttackBoxState = 4;
                                    } else {
                                        enemy.level.enemyAttackBoxState = 1;
                                    }
                                    if (enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame].length >= 4) {
                                        enemy.level.enemyBodyLeft = enemy.posX + enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame][0];
                                        enemy.level.enemyBodyRight = enemy.posX + enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame][2];
                                        enemy.level.enemyBodyBottom = enemy.posY + enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame][3];
                                        enemy.level.enemyBodyTop = enemy.posY + enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame][1];
                                        enemy.level.enemyBodyBoxState = 4;
                                    } else {
                                        enemy.level.enemyBodyBoxState = 1;
                                    }
                                } else {
                                    // Mirrored boxes when facing the other way
                                    if (enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame].length >= 4) {
                                        enemy.level.enemyAttackLeft = enemy.posX + enemy.level.actorWidth - enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame][2];
                                        enemy.level.enemyAttackRight = enemy.posX + enemy.level.actorWidth - enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame][0];
                                        enemy.level.enemyAttackBottom = enemy.posY + enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame][3];
                                        enemy.level.enemyAttackTop = enemy.posY + enemy.level.attackBoxes[enemy.kind + 2][enemy.currentFrame][1];
                                        enemy.level.enemyAttackBoxState = 4;
                                    } else {
                                        enemy.level.enemyAttackBoxState = 1;
                                    }
                                    if (enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame].length >= 4) {
                                        enemy.level.enemyBodyLeft = enemy.posX + enemy.level.actorWidth - enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame][2];
                                        enemy.level.enemyBodyRight = enemy.posX + enemy.level.actorWidth - enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame][0];
                                        enemy.level.enemyBodyBottom = enemy.posY + enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame][3];
                                        enemy.level.enemyBodyTop = enemy.posY + enemy.level.bodyBoxes[enemy.kind + 2][enemy.currentFrame][1];
                                        enemy.level.enemyBodyBoxState = 4;
                                    } else {
                                        enemy.level.enemyBodyBoxState = 1;
                                    }
                                }
                            }
                            // Hits from active map objects
                            if (enemy.statusTimers[14] == 0 && enemy.level.enemyBodyBoxState > 1 && enemy.hitActive
                                    && enemy.level.objectCount > 0 && enemy.level.objectCollisionMode == 1) {
                                for (int j = 0; j < enemy.level.objects.length; j++) {
                                    if (enemy.level.objects[j].active == 1) {
                                        // typeCode 99 hits as type 3 whatever the object kind.
                                        // Other objects must have a typeCode below 100.
                                        if (enemy.level.objects[j].typeCode == 99) {
                                            enemy.level.hitDirection = enemy.level.objects[j].facing;
                                            enemy.receiveHit(enemy.level.objects[j].left, enemy.level.objects[j].right,
                                                    enemy.level.objects[j].top, enemy.level.objects[j].bottom, 3, 0);
                                        } else if (enemy.level.objects[j].kind != 3 && enemy.level.objects[j].kind != 4
                                                && enemy.level.objects[j].kind != 5) {
                                            // Kind 7 hits as type 4; kind 6 hits as type 6 only
                                            // while its params[7] is 0. Kinds other than 3 to 7
                                            // never hit unless their typeCode is 99.
                                            if ((enemy.level.objects[j].kind == 6 || enemy.level.objects[j].kind == 7)
                                                    && enemy.level.objects[j].typeCode < 100) {
                                                enemy.level.hitDirection = enemy.level.objects[j].facing;
                                                if (enemy.level.objects[j].kind == 7) {
                                                    enemy.receiveHit(enemy.level.objects[j].left, enemy.level.objects[j].right,
                                                            enemy.level.objects[j].top, enemy.level.objects[j].bottom, 4, 0);
                                                } else if (enemy.level.objects[j].params[7] == 0) {
                                                    enemy.receiveHit(enemy.level.objects[j].left, enemy.level.objects[j].right,
                                                            enemy.level.objects[j].top, enemy.level.objects[j].bottom, 6, 0);
                                                }
                                            }
                                        } else if (enemy.level.objects[j].typeCode < 100) {
                                            enemy.level.hitDirection = enemy.level.objects[j].facing;
                                            // Kind 5 hits as type 5 and kind 3 as type 7, both
                                            // passing the object index j; kind 4 hits as type 2.
                                            // Kind 5 does not hit on level 72.
                                            if (enemy.level.objects[j].kind == 5) {
                                                if (enemy.level.level + 1 != 72) {
                                                    enemy.receiveHit(enemy.level.objects[j].left, enemy.level.objects[j].right,
                                                            enemy.level.objects[j].top, enemy.level.objects[j].bottom, 5, j);
                                                }
                                            } else if (enemy.level.objects[j].kind == 3) {
                                                enemy.receiveHit(enemy.level.objects[j].left, enemy.level.objects[j].right,
                                                        enemy.level.objects[j].top, enemy.level.objects[j].bottom, 7, j);
                                            } else {
                                                enemy.receiveHit(enemy.level.objects[j].left, enemy.level.objects[j].right,
                                                        enemy.level.objects[j].top, enemy.level.objects[j].bottom, 2, 0);
                                            }
                                        }
                                    }
                                }
                            }
                            // Hits from projectiles and from the player's attack box
                            if (enemy.statusTimers[5] == 0 && enemy.level.enemyBodyBoxState > 1 && enemy.hitActive) {
                                // In projectileMode 1, each projectile with flag [8] == 1 hits as
                                // type 3. The box starts at ([1], [2]) and is [3] pixels on each
                                // side. No projectile hits on level 72.
                                if (enemy.projectileMode == 1) {
                                    for (int j = 0; j < enemy.projectiles.length; j++) {
                                        if (enemy.projectiles[j] != null && enemy.projectiles[j][8] == 1 && enemy.level.level + 1 != 72) {
                                            enemy.receiveHit(enemy.projectiles[j][1], enemy.projectiles[j][1] + enemy.projectiles[j][3],
                                                    enemy.projectiles[j][2], enemy.projectiles[j][2] + enemy.projectiles[j][3], 3, 0);
                                        }
                                    }
                                }
                                // The player attack hits as type 0. hitDirection starts as the
                                // player's facing. In attackPhase 2 it is replaced by the side the
                                // player is actually on: player.posX past posX when the enemy
                                // faces 1, or player.right short of the enemy's right edge
                                // otherwise.
                                if (enemy.level.playerAttackBoxState == 4) {
                                    if (enemy.attackPhase == 2) {
                                        enemy.level.hitDirection = enemy.level.player.facing;
                                        if (enemy.facing == 1) {
                                            if (enemy.level.player.posX > enemy.posX) {
                                                enemy.level.hitDirection = 0;
                                            }
                                        } else if (enemy.level.player.right < enemy.posX + enemy.level.actorWidth) {
                                            enemy.level.hitDirection = 1;
                                        }
                                    }
                                    enemy.receiveHit(enemy.level.playerAttackLeft, enemy.level.playerAttackRight,
                                            enemy.level.playerAttackTop, enemy.level.playerAttackBottom, 0, 0);
                                }
                            }
                            // State 6 slides the enemy against its facing for its first four
                            // frames, using pushSteps.
                            if (enemy.state == 6 && enemy.frameIndex < 4) {
                                if (enemy.facing == 1) {
                                    enemy.posX -= enemy.level.pushSteps[enemy.frameIndex];
                                } else {
                                    enemy.posX += enemy.level.pushSteps[enemy.frameIndex];
                                }
                                enemy.clampPosition();
                            }
                            if (enemy.hp > 0) {
                                // While the player attacks (state 15 or more), the player's
                                // rectangle is tested against the enemy, widened by 1.5 tiles on
                                // the side the player faces. The enemy spans posY - actorHeight up
                                // to posY. With tileSize 16 the reach is 24 pixels.
                                if (enemy.level.player.state >= 15 && !enemy.level.enemyInRange) {
                                    if (enemy.level.player.facing == 1) {
                                        if (enemy.level.player.right >= enemy.posX - enemy.level.tileSize * 3 / 2
                                                && enemy.level.player.left <= enemy.posX + enemy.level.actorWidth
                                                && enemy.level.player.top <= enemy.posY
                                                && enemy.level.player.bottom >= enemy.posY - enemy.level.actorHeight) {
                                            enemy.level.enemyInRange = true;
                                        }
                                    } else if (enemy.level.player.left <= enemy.posX + enemy.level.actorWidth + enemy.level.tileSize * 3 / 2
                                            && enemy.level.player.right >= enemy.posX
                                            && enemy.level.player.top <= enemy.posY
                                            && enemy.level.player.bottom >= enemy.posY - enemy.level.actorHeight) {
                                        enemy.level.enemyInRange = true;
                                    }
                                }
                                // Enemy attack box against the player's body box
                                if (!enemy.level.playerInvincible && enemy.level.enemyAttackBoxState > 1 && enemy.hitActive
                                        && enemy.level.playerBodyBoxState == 4
                                        && enemy.level.playerBodyLeft <= enemy.level.enemyAttackRight
                                        && enemy.level.playerBodyRight > enemy.level.enemyAttackLeft
                                        && enemy.level.playerBodyTop <= enemy.level.enemyAttackBottom
                                        && enemy.level.playerBodyBottom >= enemy.level.enemyAttackTop) {
                                    // damageBase is set before refreshStats and the attributes are
                                    // read after it. Example: playerStatus[0] 10 gives base 15;
                                    // attackPower 40 against defence 15 gives 40 * 15 / (15 + 15)
                                    // = 20.
                                    enemy.level.damageBase = 6 + (enemy.level.playerStatus[0] - 1);
                                    enemy.level.refreshStats();
                                    switch (enemy.level.enemyAttackKinds[enemy.kind]) {
                                        case 0:
                                            enemy.level.damage = enemy.attackPower * enemy.level.damageBase / (enemy.level.playerAttributes[5] + enemy.level.damageBase);
                                            if (enemy.level.skillFlags[4] == 1) {
                                                enemy.level.damage -= 9 * enemy.level.bonusMultiplier;
                                            }
                                            break;
                                        case 1:
                                            enemy.level.damage = enemy.attackPower * enemy.level.damageBase / (enemy.level.playerAttributes[6] + enemy.level.damageBase);
                                            if (enemy.level.skillFlags[5] == 1) {
                                                enemy.level.damage -= 9 * enemy.level.bonusMultiplier;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The element picks a resistance rate. The cut, damage * rate
                                    // * bonusMultiplier / 100, is passed through capReduction with
                                    // the rate before it is subtracted. With damage 20, rate 25
                                    // and multiplier 1, the cut before capReduction is 5.
                                    switch (enemy.level.enemyElements[enemy.kind]) {
                                        case 0:
                                            enemy.level.damage -= capReduction(enemy.level.damage * enemy.level.resistRates[11] * enemy.level.bonusMultiplier / 100, enemy.level.resistRates[11]);
                                            break;
                                        case 1:
                                            enemy.level.damage -= capReduction(enemy.level.damage * enemy.level.resistRates[10] * enemy.level.bonusMultiplier / 100, enemy.level.resistRates[10]);
                                            break;
                                        case 2:
                                            enemy.level.damage -= capReduction(enemy.level.damage * enemy.level.resistRates[12] * enemy.level.bonusMultiplier / 100, enemy.level.resistRates[12]);
                                            break;
                                        case 3:
                                            enemy.level.damage -= capReduction(enemy.level.damage * enemy.level.resistRates[13] * enemy.level.bonusMultiplier / 100, enemy.level.resistRates[13]);
                                            break;
                                        default:
                                            break;
                                    }
                                    // At least 1 point always gets through before the kind bonuses
                                    // below.
                                    if (enemy.level.damage <= 0) {
                                        enemy.level.damage = 1;
                                    }
                                    // Kinds 19 to 27 under boost mode 2 deal 20 + 20 * 13 / 10 =
                                    // 46 instead of 20. Kind 16 ignores everything above and deals
                                    // a fixed share of playerAttributes[1]. With 120, that is 12
                                    // on level index 12 and 20 elsewhere.
                                    if (enemy.kind >= 19 && enemy.kind <= 27) {
                                        if (enemy.level.attackBoostMode == 2) {
                                            enemy.level.damage += enemy.level.damage * 13 / 10;
                                        }
                                    } else if (enemy.kind == 16) {
                                        if (enemy.level.level + 1 == 13) {
                                            enemy.level.damage = enemy.level.playerAttributes[1] / 10;
                                        } else {
                                            enemy.level.damage = enemy.level.playerAttributes[1] / 6;
                                        }
                                    }
                                    enemy.level.damagePlayer(enemy.level.damage);
                                    // Kind 16 loses all hp after landing its hit, so the kill
                                    // branch below handles it in the same frame unless the enemy
                                    // is turning.
                                    if (enemy.kind == 16) {
                                        enemy.hp = 0;
                                    }
                                }
                            }
                        }
                        if (!enemy.turning) {
                            // Enemy defeated
                            if (enemy.hp <= 0 && enemy.actionState != 10 && enemy.actionState != 11 && enemy.projectileMode == 0) {
                                // The enemy turns to face the player by comparing the player's
                                // centre with the enemy's right edge.
                                if (enemy.level.player.posX + enemy.level.playerHalfWidth < enemy.posX + enemy.level.actorWidth) {
                                    enemy.facing = 0;
                                } else {
                                    enemy.facing = 1;
                                }
                                enemy.actionState = 10;
                                enemy.state = 5;
                                // Exp is granted only below player level 99, outside gameState 3
                                // and on levels under 70. Example: table value 40 with bonus rate
                                // 50 and multiplier 1 becomes 40 + 20 = 60. A normal kill gives 30
                                // and an elite kill gives (60 << 1) / 2 = 60. On level index 12
                                // only kind 26 gives exp.
                                if (enemy.level.playerStatus[0] < 99 && enemy.level.gameState != 3 && enemy.level.level < 70) {
                                    if (enemy.level.level + 1 == 13) {
                                        if (enemy.kind == 26) {
                                            enemy.level.expReward = enemy.level.expTable[enemy.level.level];
                                            if (enemy.level.bonusRates[8] != 0) {
                                                enemy.level.expReward += enemy.level.expReward * enemy.level.bonusRates[8] * enemy.level.bonusMultiplier / 100;
                                            }
                                            enemy.level.addReward(0, enemy.level.expReward / 2);
                                            enemy.level.expGained += enemy.level.expReward / 2;
                                        }
                                    } else if (enemy.eliteLevel > 0) {
                                        enemy.level.expReward = enemy.level.expTable[enemy.level.level];
                                        if (enemy.level.bonusRates[8] != 0) {
                                            enemy.level.expReward += enemy.level.expReward * enemy.level.bonusRates[8] * enemy.level.bonusMultiplier / 100;
                                        }
                                        enemy.level.addReward(0, (enemy.level.expReward << 1) / 2);
                                        enemy.level.expGained += (enemy.level.expReward << 1) / 2;
                                    } else {
                                        enemy.level.expReward = enemy.level.expTable[enemy.level.level];
                                        if (enemy.level.bonusRates[8] != 0) {
                                            enemy.level.expReward += enemy.level.expReward * enemy.level.bonusRates[8] * enemy.level.bonusMultiplier / 100;
                                        }
                                        enemy.level.addReward(0, enemy.level.expReward / 2);
                                        enemy.level.expGained += enemy.level.expReward / 2;
                                    }
                                }
                                // These counters only grow here; skill slots 10 and 11 decide
                                // whether a kill counts.
                                if (enemy.level.skillFlags[10] == 1) {
                                    enemy.level.skillKillCount++;
                                }
                                if (enemy.level.skillFlags[11] == 1) {
                                    enemy.level.bonusKillCount++;
                                }
                                // Kill-count achievements
                                if (enemy.level.level < 70 && enemy.kind != 25) {
                                    if (enemy.level.achievementProgress[9] < 999) {
                                        enemy.level.achievementProgress[9]++;
                                        if (enemy.level.achievementProgress[9] >= 999) {
                                            enemy.level.unlockAchievement(9);
                                        }
                                        enemy.level.updateAchievement(9, enemy.level.achievementProgress[9]);
                                    }
                                    // Only per-kind slots of 18 or more are counted, each up to
                                    // 100 kills.
                                    if (enemy.level.kindAchievementIndex[enemy.kind] >= 18
                                            && enemy.level.achievementProgress[enemy.level.kindAchievementIndex[enemy.kind]] < 100) {
                                        enemy.level.achievementProgress[enemy.level.kindAchievementIndex[enemy.kind]]++;
                                        if (enemy.level.achievementProgress[enemy.level.kindAchievementIndex[enemy.kind]] >= 100) {
                                            enemy.level.unlockAchievement(enemy.level.kindAchievementIndex[enemy.kind]);
                                        }
                                        enemy.level.updateAchievement(enemy.level.kindAchievementIndex[enemy.kind],
                                                enemy.level.achievementProgress[enemy.level.kindAchievementIndex[enemy.kind]]);
                                    }
                                    if ((enemy.kind == 2 || enemy.kind == 3) && enemy.level.achievementProgress[22] < 40) {
                                        enemy.level.achievementProgress[22]++;
                                        if (enemy.level.achievementProgress[22] >= 40) {
                                            enemy.level.unlockAchievement(22);
                                        }
                                        enemy.level.updateAchievement(22, enemy.level.achievementProgress[22]);
                                    }
                                }
                                // Outside levels 70 and above and outside demo mode, kills drop an
                                // item. Kind 25 never drops. Level index 12 skips kinds 16 and 27,
                                // and other levels skip 16, 15 and 14.
                                if (enemy.level.level < 70 && enemy.kind != 25 && !enemy.level.demoMode) {
                                    if (enemy.level.level == 12) {
                                        if (enemy.kind != 16 && enemy.kind != 27) {
                                            enemy.level.dropItem(enemy, enemy.posX, enemy.posY);
                                        }
                                    } else if (enemy.kind != 16 && enemy.kind != 15 && enemy.kind != 14) {
                                        enemy.level.dropItem(enemy, enemy.posX, enemy.posY);
                                    }
                                } else if (enemy.level.level == 70) {
                                    if (enemy.kind == 11) {
                                        enemy.level.menu.values[3]++;
                                        if (enemy.level.menu.values[3] >= 3) {
                                            enemy.level.gameState = 3;
                                            enemy.level.menu.values[0] = 38;
                                            enemy.level.stageEventPending = true;
                                            enemy.level.flags[51] = 1;
                                        }
                                    }
                                } else if (enemy.level.level == 71) {
                                    enemy.level.gameState = 3;
                                    enemy.level.stageEventPending = true;
                                    enemy.level.flags[51] = 1;
                                } else if (enemy.level.level == 72) {
                                    enemy.level.menu.values[3]++;
                                    if (enemy.level.menu.values[3] >= 2) {
                                        enemy.level.gameState = 3;
                                        enemy.level.stageEventPending = true;
                                        enemy.level.flags[51] = 1;
                                    }
                                }
                                // Boss defeated
                                if (enemy.level.bossBattle && enemy.kind != 27 && enemy.kind != 16 && enemy.kind != 25) {
                                    for (int j = 0; j < enemy.level.isSlotEnabled.length; j++) {
                                        enemy.level.isSlotEnabled[j] = false;
                                    }
                                    for (int j = 0; j < 5; j++) {
                                        if (enemy.level.achievementProgress[j] == 0 && enemy.kind == enemy.level.achievementTargets[j]) {
                                            enemy.level.achievementProgress[j] = 1;
                                            enemy.level.unlockAchievement(j);
                                        }
                                    }
                                    enemy.level.cursorIndex = -1;
                                    enemy.level.cursorSubIndex = -1;
                                    // Demo mode resets battleMap and menuTimer so the demo can
                                    // continue.
                                    if (enemy.level.demoMode) {
                                        enemy.level.battleMap.reset();
                                        enemy.level.menuTimer = 0;
                                    }
                                    enemy.level.bossKilled = true;
                                    enemy.level.stageEventPending = true;
                                    // bossKilled is always set, but level 71 leaves bossDefeated
                                    // untouched.
                                    if (enemy.level.level != 71) {
                                        enemy.level.bossDefeated = true;
                                    }
                                    // Active objects of kind 5 and up are switched off when the
                                    // boss dies.
                                    if (enemy.level.objectCount > 0) {
                                        for (int j = 0; j < enemy.level.objects.length; j++) {
                                            if (enemy.level.objects[j].active == 1 && enemy.level.objects[j].kind > 4) {
                                                enemy.level.objects[j].active = 0;
                                            }
                                        }
                                    }
                                }
                                // Starts the death animation on the kill frame, after state 5 was
                                // set above.
                                enemy.updateAnimation(2);
                            }
                            // Keep moving enemies inside the map and out of solid tiles
                            if (enemy.state == 12
                                    || (enemy.kind == 4 || enemy.kind == 5 || enemy.kind == 17) && (enemy.state == 2 || enemy.state == 3)
                                    || enemy.state >= 22) {
                                if (enemy.posX < 0) {
                                    enemy.posX = 0;
                                } else if (enemy.posX + enemy.level.actorWidth + 1 > enemy.level.mapWidth) {
                                    enemy.posX = enemy.level.mapWidth - enemy.level.actorWidth - 1;
                                }
                                // Facing 0 scans columns left to right along the row just above
                                // the feet, (posY - 1) / tileSize, and stops at the first solid
                                // tile. With posX 100, width 40 and column 8 solid, posX becomes 8
                                // * 16 - 40 - 1 = 87. Setting col to 1000 ends the loop.
                                if (enemy.facing == 0) {
                                    for (int col = enemy.posX / enemy.level.tileSize; col <= (enemy.posX + enemy.level.actorWidth) / enemy.level.tileSize; col++) {
                                        if (enemy.level.tileMap[col][(enemy.posY - 1) / enemy.level.tileSize] > enemy.level.solidTileLimit) {
                                            enemy.posX = col * enemy.level.tileSize - enemy.level.actorWidth - 1;
                                            col = 1000;
                                        }
                                    }
                                } else {
                                    // Facing 1 scans right to left and places the left edge one
                                    // pixel past the solid tile. With column 6 solid, posX becomes
                                    // 6 * 16 + 16 + 1 = 113. Setting col to -1 ends the loop.
                                    for (int col = (enemy.posX + enemy.level.actorWidth) / enemy.level.tileSize; col >= enemy.posX / enemy.level.tileSize; col--) {
                                        if (enemy.level.tileMap[col][(enemy.posY - 1) / enemy.level.tileSize] > enemy.level.solidTileLimit) {
                                            enemy.posX = col * enemy.level.tileSize + enemy.level.tileSize + 1;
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
                    if (enemies2[i].kind == 16) {
                        enemies2[i].kind = -1;
                    }
                    // A parked kind 26 on bossLevel resets the boss counters and parks every
                    // enemy, including itself, with activity 0. This repeats on each pass for as
                    // long as it stays parked.
                    if (enemies2[i].level.level == enemies2[i].level.bossLevel && enemies2[i].kind == 26) {
                        enemies2[i].level.bossPhase = 0;
                        enemies2[i].level.bossCounter = 0;
                        for (int j = 0; j < enemies2[i].level.enemies2.length; j++) {
                            enemies2[i].level.enemies2[j].actionState = 11;
                            enemies2[i].level.enemies2[j].activity = 0;
                        }
                    }
                }
            }
        }
    }
}
