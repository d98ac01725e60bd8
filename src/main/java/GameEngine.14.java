/*
 * Holds the mutable state of one play session (map layers, images, item bags, skill levels and the
 * list of dropped pickups) and runs drop physics, pickup and bag bookkeeping on it. updateEntities
 * runs once per tick: it lets each drop fall onto collisionMap2, tests it against the player's hit
 * box, and routes a pickup by id range to addItem, rewardCoins or upgradeSkill, which set
 * eventFlags and recompute stats. The slot helpers report results through the shared fields
 * currentItem, digitBase and busy, so a caller must read those right after a call and before
 * another helper overwrites them. currentType is shared as well: updateEntities overwrites it, and
 * spawnEntity reads it as the type of the next drop.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * Pixel size of one map tile; drop coordinates are divided by it to get collisionMap2 column
     * and row, and spawnEntity's automatic spacing uses 64 - tileSize, which is 48 at the default
     * 16.
     */
    int tileSize = 16;
    public String levelName;
    public int level;
    int mode = 0;
    short pendingAction = -1;
    public short[][][] mapLayers;
    public Image[] bossImages;
    Image[][] imageGroups = new Image[3][];
    Image[] frameImages;
    Image background;
    Image[] effectImages;
    Image overlayImage;
    public Image[] iconImages;
    Image[] tileImages = new Image[38];
    public VolumeListener canvas;
    public int[] flags = new int[70];
    private Random random;
    private short[][][] backLayers;
    private short[][][] foreLayers;
    public BattleActor player;
    private int[] extraValues;
    int dialogIndex;
    /**
     * Type that spawnEntity writes into a new drop; updateEntities also overwrites it while
     * resolving random and roster drops, so set it right before spawning.
     */
    int currentType;
    int offsetX;
    /**
     * Row bound of collisionMap2 used by the landing scan in updateEntities.
     */
    int equipSlot;
    /**
     * Column bound of collisionMap2; a drop whose centre column reaches it no longer falls.
     */
    int craftProgress;
    /**
     * One 12-int record per drop, null for a free entry: [0] type, [1] left x, [2] bottom y, [3]
     * fade stage, [4] age in ticks, [5] fall speed, [6] pickup state and post-pickup timer, [9]
     * sub-kind, [10] coin amount, [11] animation frame 0..3.
     */
    int[][] entities;
    private int currentEvent;
    private int entityX;
    /**
     * The entry picked by randomInt(3) gives the reward type of a random drop; -1 means no reward.
     */
    private byte[] saveData;
    /**
     * Stack limit used for picked-up ids 0..5 and for the overflow stack in addItemStack.
     */
    int itemCount;
    /**
     * Rows of [occupied flag, item id, count, own slot index]; itemSlots2 and buffSlots use the
     * same layout, and the helpers scan 20 rows, or 64 for ids 89..152, so those arrays need at
     * least that many rows.
     */
    public int[][] itemSlots;
    public int[][] itemSlots2;
    public int[][] buffSlots;
    /**
     * Three timed message slots; elementTypes counts the ticks each one has been shown and clears
     * it at 33.
     */
    String[] messages;
    byte[] elementTypes;
    /**
     * Indexed [column][row]; -1 is an empty tile a drop falls through, any value of 0 or more
     * stops it.
     */
    short[][] collisionMap2;
    public boolean paused2;
    public boolean autoMode2;
    public boolean cutscene;
    /**
     * While true, every HUD message raised by these methods is suppressed; the bookkeeping itself
     * still happens.
     */
    public boolean canLoad;
    /**
     * In a boss room a random drop is marked collected without granting anything.
     */
    public boolean bossRoom;
    int attackType;
    /**
     * Column 4 of rows 0, 1, 2, 4, 5 and 6 holds the levels of the skill tracks for ids 29..38,
     * 39..48, 49..58, 59..68, 69..78 and 79..88.
     */
    int[][] itemTable;
    /**
     * Index 1 holds the level of the track for ids 9..18, index 0 that of ids 19..28.
     */
    int[] skillLevels;
    public QuestManager battleMap;
    public GameScreen hud;
    public ScriptController menu;
    SmsController inventory;
    int lastCheckpoint;
    /**
     * Per-level pair of skill offsets; adding 9 gives the skill id granted by drop sub-kinds 8 and
     * 9.
     */
    int[][] dropRoster;
    /**
     * Per-id state indexed by item or skill id: 0 never obtained, 1 obtained or known, 2 applied
     * by a levelling upgrade or a newly learned skill.
     */
    byte[] eventFlags;
    private String[] skillNames;
    /**
     * Status left by advanceSkillLevel: 0 lets upgradeSkill store the returned level, -1 makes it
     * show the failure message instead.
     */
    int tileCount;
    /**
     * Slot index found by the last slot helper, or -1.
     */
    int currentItem;
    /**
     * Result code of the last placement (0 full, 1 new slot, 2 stacked) or of findItemMatch (which
     * id tier matched).
     */
    private int digitBase;
    /**
     * 1 after addItem or addItemStack stored something, 0 when the bag was full; updateEntities
     * only marks a drop collected when it is non-zero, so a drop stays on the ground while the bag
     * is full.
     */
    private int busy;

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
     * Allocates a fresh record at entities[e], replacing whatever was there; all fields not set
     * below stay 0, so the drop starts still, young and uncollected. Set currentType before
     * calling.
     */
    public final void spawnEntity(int e, int score, int idx, int maxi) {
        this.entities[e] = new int[12];
        this.entities[e][0] = this.currentType;
        if (this.autoMode2) {
            // In auto mode drops line up at y 40; with tileSize 16 entry e sits at 20 + 48 * e +
            // offsetX, so e = 2 gives 116 + offsetX.
            this.entities[e][1] = 20 + (64 - this.tileSize) * e + this.offsetX;
            this.entities[e][2] = 40;
        } else {
            // Otherwise x is score plus 18 per lastCheckpoint, jittered by randomInt(6) minus 8,
            // and idx becomes the bottom y.
            this.entities[e][1] = score + (this.lastCheckpoint * 18) + randomInt(6) - 8;
            this.entities[e][2] = idx;
        }
        this.entities[e][3] = 1;
        // Coin amount handed to rewardCoins when the drop pays out coins.
        this.entities[e][10] = maxi;
        this.entities[e][11] = 1;
    }

    /**
     * idx is a skill id in 9..88, split into eight ten-rank tracks, and the rank within a track is
     * idx - first + 1. With i == 1 the level is raised; with i == 0 the skill only becomes known
     * and the stored level is written back unchanged. Each block stores the result of
     * advanceSkillLevel only when tileCount is 0.
     */
    public final void upgradeSkill(int idx, int i) {
        int newLevel;
        // The message joins the HUD track name, the word from skillNames[i] and the rank; idx 12,
        // for example, gives rank 4.
        if (idx >= 9 && idx <= 18) {
            newLevel = this.advanceSkillLevel(idx, this.skillLevels[1], 9, 18, i);
            if (this.tileCount != -1) {
                this.skillLevels[1] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessageWithValue(this.hud.skillNames[3] + this.skillNames[i] + (idx - 9 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessageWithValue("技能等级不够，无法升级", 1);
            }
        }

        if (idx >= 19 && idx <= 28) {
            newLevel = this.advanceSkillLevel(idx, this.skillLevels[0], 19, 28, i);
            if (this.tileCount != -1) {
                this.skillLevels[0] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessageWithValue(this.hud.skillNames[7] + this.skillNames[i] + (idx - 19 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessageWithValue("技能等级不够，无法升级", 1);
            }
        }

        if (idx >= 29 && idx <= 38) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[0][4], 29, 38, i);
            if (this.tileCount != -1) {
                this.itemTable[0][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessageWithValue(this.hud.skillNames[0] + this.skillNames[i] + (idx - 29 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessageWithValue("技能等级不够，无法升级", 1);
            }
        }

        if (idx >= 39 && idx <= 48) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[1][4], 39, 48, i);
            if (this.tileCount != -1) {
                this.itemTable[1][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessageWithValue(this.hud.skillNames[1] + this.skillNames[i] + (idx - 39 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                // For this track a failed attempt shows a three-line message through
                // showThreeMessages instead of the failure text while sentFlags[3] is still 0.
                if (this.inventory.sentFlags[3] == 0) {
                    this.hud.showThreeMessages("秘术“风卷残云”", "轻松扫除一起敌人！", "短信商城火热销售！");
                } else {
                    this.hud.showMessageWithValue("技能等级不够，无法升级", 1);
                }
            }
        }

        // Id 49 does not level: it learns the skill by filling slot 2 through setSlotData and
        // tryAttack, and the else-if keeps it out of the levelling block. Ids 59, 69 and 79 do the
        // same for slots 4, 5 and 6.
        if (idx == 49) {
            this.setSlotData(2, -1, 1, -1, 1);
            if (!this.canLoad) {
                this.hud.showMessageWithValue("领悟新技能" + this.hud.skillNames[2], 1);
            }

            this.tryAttack(2, 1, 1);
        } else if (idx >= 49 && idx <= 58) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[2][4], 49, 58, i);
            if (this.tileCount != -1) {
                this.itemTable[2][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessageWithValue(this.hud.skillNames[2] + this.skillNames[i] + (idx - 49 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessageWithValue("技能等级不够，无法升级", 1);
            }
        }

        if (idx == 59) {
            this.setSlotData(4, -1, 1, -1, 1);
            if (!this.canLoad) {
                this.hud.showTwoMessages("领悟新技能" + this.hud.skillNames[4], "进入装备法术教学");
            }

            this.tryAttack(4, 1, 1);
            // Learning skill 59 also sets menu.spareFlagA to 1.
            this.menu.spareFlagA = 1;
        } else if (idx >= 59 && idx <= 68) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[4][4], 59, 68, i);
            if (this.tileCount != -1) {
                this.itemTable[4][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessageWithValue(this.hud.skillNames[4] + this.skillNames[i] + (idx - 59 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessageWithValue("技能等级不够，无法升级", 1);
            }
        }

        if (idx == 69) {
            this.setSlotData(5, -1, 1, -1, 1);
            if (!this.canLoad) {
                this.hud.showMessageWithValue("领悟新技能" + this.hud.skillNames[5], 1);
            }

            this.tryAttack(5, 1, 1);
        } else if (idx >= 69 && idx <= 78) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[5][4], 69, 78, i);
            if (this.tileCount != -1) {
                this.itemTable[5][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessageWithValue(this.hud.skillNames[5] + this.skillNames[i] + (idx - 69 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessageWithValue("技能等级不够，无法升级", 1);
            }
        }

        if (idx == 79) {
            this.setSlotData(6, -1, 1, -1, 1);
            if (!this.canLoad) {
                this.hud.showMessageWithValue("领悟新技能" + this.hud.skillNames[6], 1);
            }

            this.tryAttack(6, 1, 1);
        } else if (idx >= 79 && idx <= 88) {
            newLevel = this.advanceSkillLevel(idx, this.itemTable[6][4], 79, 88, i);
            if (this.tileCount != -1) {
                this.itemTable[6][4] = newLevel;
                if (!this.canLoad) {
                    this.hud.showMessageWithValue(this.hud.skillNames[6] + this.skillNames[i] + (idx - 79 + 1) + "级", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showMessageWithValue("技能等级不够，无法升级", 1);
            }
        }

        // Levelled ids get eventFlags 1 (i == 0) or 2 (i == 1) only when the last
        // advanceSkillLevel accepted; the five listed ids always get 2 regardless of tileCount.
        if (idx != 29 && idx != 49 && idx != 59 && idx != 69 && idx != 79) {
            if (this.tileCount != -1) {
                if (i == 0) {
                    this.eventFlags[idx] = 1;
                } else {
                    this.eventFlags[idx] = 2;
                }
            }
        } else {
            this.eventFlags[idx] = 2;
        }

        // Stats are recomputed on every call, whether or not a level changed.
        this.calcBaseStats(this.dialogIndex);
        this.calcWeaponStats(this.attackType);
    }

    // Leaves tileCount at 0 when the skill may take this level, -1 otherwise.
    private int advanceSkillLevel(int idx, int level, int first, int last, int i) {
        // Example with first 9 and idx 12 (rank 4): at level 3 it is the next rank, so i 1 returns
        // 4 and i 0 returns 3, both with tileCount 0. At level 2 with i 1 the returned 3 is
        // discarded because tileCount stays -1; with i 0 tileCount is 0 and level 2 is stored
        // again. A level of 10 or more always fails.
        this.tileCount = -1;
        if (idx >= first && idx <= last && level < 10) {
            if (idx - first + 1 - level == 1) {
                if (i == 1) {
                    ++level;
                }

                this.tileCount = 0;
            } else if (i == 1) {
                level = idx - first + 1 - 1;
                this.tileCount = -1;
            } else {
                this.tileCount = 0;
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
                    this.currentEvent = this.entities[i][0];
                    // Only types up to 201 and type 203 are processed; any other type is left
                    // untouched.
                    if (this.currentEvent <= 201 || this.currentEvent == 203) {
                        // Physics uses the drop's centre, 9 pixels right of its left edge, and
                        // runs only while that column is inside the map and the tile at the drop's
                        // bottom is empty.
                        this.entityX = this.entities[i][1] + 9;
                        if (this.entityX > 0 && this.entityX / this.tileSize < this.craftProgress && this.collisionMap2[this.entityX / this.tileSize][this.entities[i][2] / this.tileSize] == -1) {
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
                                if (j >= 0 && j < this.equipSlot && this.collisionMap2[this.entityX / this.tileSize][j] >= 0) {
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
                            if (this.player.hitLeft < this.entities[i][1] + 19 && this.player.hitRight > this.entities[i][1] && this.player.hitTop < this.entities[i][2] && this.player.hitBottom > this.entities[i][2] - 18) {
                                if (this.currentEvent < 201) {
                                    if (this.currentEvent < 201) {
                                        // Id ranges: 8 pays coins, 0..5 stack up to itemCount and
                                        // 6..7 up to 99 in itemSlots, 153..200 go one per slot
                                        // into itemSlots2, 89..152 into buffSlots, and the
                                        // remaining ids are passed to upgradeSkill as skills.
                                        if (this.currentEvent != 8) {
                                            if (this.currentEvent <= 5) {
                                                this.addItem(this.entities[i][0], this.itemCount, this.itemSlots);
                                            } else if (this.currentEvent == 6 || this.currentEvent == 7) {
                                                this.addItem(this.entities[i][0], 99, this.itemSlots);
                                            } else if (this.currentEvent >= 153 && this.currentEvent <= 200) {
                                                this.addItem(this.entities[i][0], 1, this.itemSlots2);
                                            } else if (this.currentEvent >= 89 && this.currentEvent <= 152) {
                                                this.addItem(this.entities[i][0], 1, this.buffSlots);
                                            } else {
                                                this.upgradeSkill(this.currentEvent, 0);
                                            }

                                            if ((this.currentEvent <= 9 || this.currentEvent >= 88) && this.busy != 0) {
                                                this.addItemMessage(this.entities[i][0]);
                                            }
                                        } else {
                                            this.rewardCoins(this.entities[i][10]);
                                        }
                                    }

                                    // Marked collected only when the bag accepted the item (busy)
                                    // or it was coins, so a refused drop is retried on the next
                                    // overlap.
                                    if (this.busy != 0 || this.currentEvent == 8) {
                                        this.entities[i][6] = 1;
                                    }
                                } else if (this.currentEvent == 203) {
                                    // Records field 9 as weaponIdx and, when level + 1 equals
                                    // codes[0][field 9], either shows the bag-full message
                                    // (hud.selectedIndex 20) or triggers inventory action 6; the
                                    // drop is marked collected either way.
                                    this.inventory.weaponIdx = this.entities[i][9];
                                    if (this.level + 1 == this.inventory.codes[0][this.entities[i][9]]) {
                                        if (this.hud.selectedIndex == 20) {
                                            if (!this.canLoad) {
                                                this.hud.showMessageWithValue("包裹已满请及时清理", 1);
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
                                        this.currentType = this.saveData[randomInt(3)];
                                        if (this.currentType != -1) {
                                            if (!this.bossRoom) {
                                                if (this.currentType == 6 || this.currentType == 7) {
                                                    this.addItem(this.currentType, 99, this.itemSlots);
                                                    if (this.busy != 0) {
                                                        this.addItemMessage(this.currentType);
                                                    }
                                                } else {
                                                    this.rewardCoins(this.entities[i][10]);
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
                                            }
                                        } else {
                                            this.rewardCoins(this.entities[i][10]);
                                            this.entities[i][6] = 1;
                                        }
                                    } else if (this.entities[i][9] == 9) {
                                        this.currentType = this.dropRoster[this.level][1] + 9;
                                        if (this.eventFlags[this.currentType] == 0) {
                                            if (this.currentType != -1) {
                                                this.upgradeSkill(this.currentType, 0);
                                            }
                                        } else {
                                            this.rewardCoins(this.entities[i][10]);
                                            this.entities[i][6] = 1;
                                        }
                                    } else if (this.entities[i][9] == 101) {
                                        // Gives the quest item from column 6 only when column 5 is
                                        // non-zero, then sets progressA whether or not an item was
                                        // given.
                                        if (this.battleMap.questTable[this.battleMap.questIndex][5] != 0) {
                                            this.addItem(this.battleMap.questTable[this.battleMap.questIndex][6], 1, this.itemSlots);
                                            if (this.busy != 0) {
                                                this.addItemMessage(this.battleMap.questTable[this.battleMap.questIndex][6]);
                                            }
                                        }

                                        this.battleMap.progressA = 1;
                                        this.entities[i][6] = 1;
                                    }

                                    if (this.busy != 0 || this.currentEvent == 8) {
                                        this.entities[i][6] = 1;
                                    }
                                }
                            }

                            // Drops below type 200 age one per tick; past 120 ticks the fade stage
                            // rises every tick and the drop is removed at stage 8, so starting
                            // from stage 1 it disappears at age 127. Nothing expires while level +
                            // 1 is 40.
                            if (this.currentEvent < 200 && this.level + 1 != 40) {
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
                            // than 3 ticks. A type 203 drop whose sentFlags[field 9 + 6] isn't 1
                            // instead resets to 0 after 35 ticks, which makes it pickable again.
                            ++this.entities[i][6];
                            if (this.currentEvent == 203) {
                                if (this.inventory.sentFlags[this.entities[i][9] + 6] != 1) {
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

            // Message timers run only while paused2 is false; each message lasts 33 ticks.
            for (int i = 0; i < 3; ++i) {
                if (null != this.messages[i] && !this.paused2) {
                    ++this.elementTypes[i];
                    if (this.elementTypes[i] >= 33) {
                        this.elementTypes[i] = 0;
                        this.messages[i] = null;
                    }
                }
            }
        }

    }

    // Returns 2 for a stack with room, 1 for a free slot, 0 when full; the slot goes to currentItem.
    public final int findFreeSlot(int novelId, int chainLength, int[][] slots) {
        // The scan keeps going past empty slots, so a matching stack anywhere wins: with
        // chainLength 99, slot 0 empty and slot 3 holding this id at count 5, slot 3 is chosen and
        // 2 returned. A stack already at the limit is passed over like any other occupied slot.
        this.currentItem = -1;
        int limit;
        if (novelId >= 89 && novelId <= 152) {
            limit = 64;
        } else {
            limit = 20;
        }

        for (int i = 0; i < limit; ++i) {
            if (slots[i][0] == 0) {
                if (this.currentItem == -1) {
                    this.currentItem = i;
                }
            } else if (slots[i][1] == novelId && slots[i][2] < chainLength) {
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
        int don = 0;

        for (int i = 0; i < 20; ++i) {
            if (slots[i][0] <= 0) {
                ++don;
            }
        }

        return don;
    }

    /**
     * power is the item id and dataValue the stack limit handed to findFreeSlot. A claimed slot's
     * count is incremented from what clearSlot left, normally 0, so it starts at 1.
     */
    public final void addItem(int power, int dataValue, int[][] slotType) {
        this.busy = 1;
        this.digitBase = this.findFreeSlot(power, dataValue, slotType);
        if (this.digitBase == 2) {
            slotType[this.currentItem][2]++;
        } else if (this.digitBase == 1) {
            slotType[this.currentItem][2]++;
            slotType[this.currentItem][0] = 1;
            slotType[this.currentItem][1] = power;
            slotType[this.currentItem][3] = this.currentItem;
        } else {
            // With a full bag busy becomes 0 so updateEntities leaves the drop lying; ids 89..152
            // get no message, the others one of two bag-full texts.
            this.busy = 0;
            if (power <= 88) {
                if (!this.canLoad) {
                    this.hud.showMessageWithValue("道具包裹已满", 1);
                }
            } else if ((power < 89 || power > 152) && !this.canLoad) {
                this.hud.showMessageWithValue("包裹已满请及时整理", 1);
            }
        }

        // Only a newly claimed slot marks ids 9..152 in eventFlags; stacking onto an existing slot
        // leaves the flag as it is.
        if (this.digitBase == 1 && power >= 9 && power <= 152) {
            this.eventFlags[power] = 1;
        }

        // A newly placed weapon is activated from itemSlots2 at currentItem, the bag
        // updateEntities passes for these ids; then flags[7] is reset and advanceCounter(11, 15)
        // is called.
        if (power >= 153 && power <= 200 && this.digitBase == 1) {
            this.activateCard(this.itemSlots2[this.currentItem][3], this.itemSlots2[this.currentItem][1], false, 0);
            if (power >= 153) {
                this.flags[7] = 0;
                this.advanceCounter(11, 15);
            }

            // The pickup text depends on whether level + 1 is 72.
            if (this.level + 1 == 72) {
                if (!this.canLoad) {
                    this.hud.showMessageWithValue("辰良捡起武器", 1);
                }
            } else if (!this.canLoad) {
                this.hud.showTwoMessages("获得新武器", "请及时装备");
            }
        }

        if (power >= 89 && power <= 152 && this.digitBase == 1) {
            if (this.level + 1 == 72) {
                if (!this.canLoad) {
                    this.hud.showMessageWithValue("辰良捡起卦象", 1);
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

        this.digitBase = result;
        if (this.digitBase == 2) {
            // Example: maxStack 99, stack at 90, amount 15 adds 9 to reach 99 and sends the 6 left
            // over into itemSlots with limit itemCount through a recursive call. That call
            // overwrites currentItem, digitBase and busy, so the checks below see the overflow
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
        } else if (this.digitBase == 1) {
            slots[this.currentItem][2] += amount;
            slots[this.currentItem][0] = 1;
            slots[this.currentItem][1] = idx;
            slots[this.currentItem][3] = this.currentItem;
        } else {
            this.busy = 0;
            if (idx <= 88) {
                if (!this.canLoad) {
                    this.hud.showMessageWithValue("道具包裹已满", 1);
                }
            } else if ((idx < 89 || idx > 152) && !this.canLoad) {
                this.hud.showMessageWithValue("包裹已满请及时整理", 1);
            }
        }

        // Same weapon activation as addItem, but without a pickup message.
        if (idx >= 153 && idx <= 200 && this.digitBase == 1) {
            this.activateCard(this.itemSlots2[this.currentItem][3], this.itemSlots2[this.currentItem][1], false, 0);
            if (idx >= 153) {
                this.flags[7] = 0;
                this.advanceCounter(11, 15);
            }
        }

    }

    /**
     * Empties a slot by zeroing its count and flag; the id and index columns stay until a later
     * claim overwrites them.
     */
    public static void clearSlot(int idx, int[][] slots) {
        slots[idx][2] = 0;
        slots[idx][0] = 0;
    }

    /**
     * Finds the first occupied slot holding idx with a positive count and leaves its index in
     * currentItem.
     */
    public final boolean hasItem(int idx, int itemCount, int[][] slots) {
        this.currentItem = -1;
        int limit;
        if (idx >= 89 && idx <= 152) {
            limit = 64;
        } else {
            limit = 20;
        }

        for (int i = 0; i < limit; ++i) {
            if (slots[i][0] == 1 && slots[i][1] == idx && slots[i][2] > 0) {
                this.currentItem = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Same search as hasItem, but returns the slot index, or -1 when none matches.
     */
    public final int findItemIndex(int idx, int itemCount, int[][] slots) {
        this.currentItem = -1;
        int limit;
        if (idx >= 89 && idx <= 152) {
            limit = 64;
        } else {
            limit = 20;
        }

        for (int i = 0; i < limit; ++i) {
            if (slots[i][0] == 1 && slots[i][1] == idx && slots[i][2] > 0) {
                this.currentItem = i;
                return this.currentItem;
            }
        }

        return this.currentItem;
    }

    /**
     * Also requires column 3 to equal slotIndex, and looks only at the first 20 rows.
     */
    public final boolean hasItemFrom(int idx, int itemCount, int slotIndex, int[][] slots) {
        this.currentItem = -1;

        for (int i = 0; i < 20; ++i) {
            if (slots[i][0] == 1 && slots[i][1] == idx && slots[i][2] > 0 && slots[i][3] == slotIndex) {
                this.currentItem = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Sums counts over every occupied itemSlots stack of id i, so split stacks add up.
     */
    private int countItem(int i) {
        int counter = 0;

        for (int j = 0; j < 20; ++j) {
            if (this.itemSlots[j][0] == 1 && this.itemSlots[j][1] == i) {
                counter += this.itemSlots[j][2];
            }
        }

        return counter;
    }

    /**
     * Prefers the highest of the ids idx, idx + 1 and idx + 2: idx + 2 returns at once with
     * digitBase 2, otherwise the last idx + 1 slot wins with digitBase 1, else the first idx slot
     * with digitBase 0. Example: idx 20, slot 0 holds 20 and slot 4 holds 21 gives currentItem 4
     * and digitBase 1. Counts are not checked.
     */
    private boolean findItemMatch(int idx) {
        this.currentItem = -1;
        this.digitBase = 0;

        for (int i = 0; i < 20; ++i) {
            if (this.itemSlots[i][0] == 1) {
                if (this.itemSlots[i][1] == idx + 2) {
                    this.currentItem = i;
                    this.digitBase = 2;
                    return true;
                }

                if (this.itemSlots[i][1] == idx + 1) {
                    this.currentItem = i;
                    this.digitBase = 1;
                } else if (this.digitBase != 1 && this.itemSlots[i][1] == idx + 0 && this.currentItem == -1) {
                    this.currentItem = i;
                    this.digitBase = 0;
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
     * digitBase is reset to 0 and never becomes 1 here, so the loop just finds the first occupied
     * slot holding itemId and leaves it in currentItem; the total then sums every stack of that id
     * through countItem, and is 0 with currentItem -1 when none is held.
     */
    public final int getItemCount(int itemId) {
        int total = 0;
        this.currentItem = -1;
        this.digitBase = 0;

        for (int i = 0; i < 20; ++i) {
            if (this.itemSlots[i][0] == 1
                    && this.digitBase != 1
                    && this.itemSlots[i][1] == itemId
                    && this.currentItem == -1) {
                this.currentItem = i;
                this.digitBase = 0;
            }
        }

        if (((this.currentItem == -1) ? 0 : 1) != 0) {
            total = this.countItem(this.itemSlots[this.currentItem][1]);
        }

        return total;
    }
}
