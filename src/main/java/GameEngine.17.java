/*
 * Turns one key event per tick into game actions and then refreshes the screens for the current
 * state. updateGame only looks at keyCode while autoMode or isSliding is set, and dispatches on
 * gameState: the title menu, credits, help and about pages, stage select, in-game play, map
 * walking, the record page, the attack-type picker and popups. Most branches clear autoMode and
 * often keyCode to consume the key. flags, prevState and the HUD, inventory and quest objects are
 * shared across these branches. After the key step it applies held-direction movement in play,
 * calls updateState, and rebuilds the HUD panel for whatever state is active outside play.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
   int tileSize = 16;
   public String levelName;
   public int level;
   int phase = 0;
   /**
    * Index into inventory.codes rows for a pickup waiting on the fire key; -1 means none, and then
    * fire starts talk script 0 instead.
    */
   short pendingAction = -1;
   int[] comboCodes = new int[]{25, 0, 38};
   public Image backgroundImage;
   public Image backImage;
   public short[][][] collisionLayers;
   Image[] blockImages;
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
   public int frameCounter;
   /**
    * Scratch slots shared by many states: flags[1] is the menu or stage cursor, flags[0] counts
    * credit pages and loading progress, flags[45] must reach 3 before dialog input is accepted,
    * and writing 18 to flags[46] ends demo playback.
    */
   public int[] flags = new int[70];
   public int[] keyTimers = new int[5];
   /**
    * Labels of the current menu; their count sets where the flags[1] cursor wraps in the title
    * menu.
    */
   private String[] menuLabels;
   /**
    * Only used here to pick musicIndex 0 to 2 when leaving through menu item 8.
    */
   private Random random;
   private short[][] layerRows;
   private short[][][] groundLayers;
   private short[][][] decorLayers;
   short[][][] collisionMap;
   short[][][][] animationFrames;
   public int clipH;
   public int comboIndex;
   /**
    * Key code being handled this tick; digits arrive as 48 to 57 with 42 for star and 35 for
    * pound, and negative values are paired with them as direction, fire and the -6 and -7 action
    * keys. Writing 0 consumes it.
    */
   public int keyCode;
   /**
    * Key code of the held direction; the movement step after the switch keeps moving the player
    * while battleOver is set.
    */
   public int gravityStep;
   private int idleValue;
   /**
    * While true, the key switch in updateGame runs; most branches clear it, while the attack
    * branch sets it so the combo key is read again on the next tick.
    */
   public boolean autoMode;
   /**
    * Enables held movement from gravityStep in state 13; cleared together with gravityStep as soon
    * as gameState leaves 13.
    */
   public boolean battleOver;
   /**
    * Second trigger for key handling; always cleared at the end of the key step, so it lasts one
    * tick only.
    */
   public boolean isSliding;
   public BattleActor player;
   int[] baseStats;
   int[] maxValues;
   int expCurrent;
   int cooldown;
   int ammo;
   int coins;
   String[] actionLabels;
   int dialogIndex;
   int accessoryIdx;
   int timer;
   Combatant[] enemies;
   Combatant[] bosses;
   int[] enemyFlags;
   private int attackMode2;
   int offsetY;
   private int hitTopY;
   public int alpha2;
   /**
    * Subtracted from the normal step of 8 when the player moves while paused with a non-zero
    * attackMode2; for example, 3 gives a step of 5.
    */
   private int dodgeFrames;
   int animStep;
   int attackPower;
   int animIndex;
   int hitCount;
   int fallTicks;
   int hitLeft;
   /**
    * Used with hitInsetRight to shift posY whenever the player turns around, so offsetY and posY
    * stay in step.
    */
   private int bottomOffset;
   private int hitInsetRight;
   public int[][] itemSlots;
   public int[][] itemSlots2;
   public int[][] buffSlots;
   Sprite[] actors;
   int fadeAlpha;
   int solidThreshold;
   boolean eventTriggered;
   public boolean paused;
   public boolean paused2;
   public boolean clampDisabled;
   public boolean fadeOut;
   public boolean bonusActive;
   public boolean attacking;
   public boolean isJumping;
   public boolean dialogOpen;
   public boolean dying;
   public boolean confirmRequested;
   public boolean archiveRequested;
   public boolean demoMode;
   public boolean canLoad;
   public boolean canUseItem;
   public boolean isEventRunning;
   int attackStep;
   int colIndex;
   /**
    * One row of combo offsets per dialogIndex; each entry is added to 14 to give the player state
    * of that combo hit.
    */
   int[][] comboTable;
   /**
    * Attack type picked in state 110, kept in 0 to 5 by clamping rather than wrapping.
    */
   int attackType;
   /**
    * Per-control locks: 0 blocks attacks, 1 blocks the 7 and 9 skill keys, 2 blocks jumping and
    * walking, and 3 swaps left and right. Each lock is overridden by a levelStars entry.
    */
   boolean[] isSlotEnabled;
   int[][] itemTable;
   int[] classSkillLevels;
   public int gameState;
   public int attackReady2;
   public int dialogLineIndex;
   public int dialogCharIndex;
   public QuestManager battleMap;
   /**
    * State that popups 777 and 888 return to when they close.
    */
   private int prevState;
   public int introStage;
   int cursorX;
   int loadedFlag;
   byte alertLevel;
   public GameScreen hud;
   public ScriptController menu;
   SmsController inventory;
   public SaveStore fader;
   public boolean isSoundLooping;
   public byte musicIndex;
   int lastSaveSlot;
   byte[] eventFlags;
   int[] counters;
   int[] bonusRates;
   int[] bonusValues;
   int bonusPercent;
   /**
    * Saved per-level values; entries 6 to 9 also decide whether the isSlotEnabled locks apply
    * during play.
    */
   int[] levelStars;
   byte difficulty;
   int[] achievementCounters;
   private boolean exitRequested;
   public int activeMode;
   public int pendingEnemyId;
   /**
    * Highest pendingEnemyId accepted on the record page; written back with the save.
    */
   public int bestScore;

   /**
    * Reads keyCode once per tick, routes it by gameState, and then runs updateState and the HUD
    * refresh. Callers set keyCode plus autoMode or isSliding before the call. Branches that change
    * gameState usually zero keyCode, so the same key can't act again in the new state on the next
    * tick.
    */
   public final void updateGame() {
      int dodge;
      if (this.autoMode || this.isSliding) {
         GameEngine engine = this;
         switch(this.gameState) {
         case 3:
            // The in-menu state 3 only reacts to key 0. It drops auto mode when the menu stage is
            // between 1 and 12, or when stage 0 has stateSlots[0] at 100, which it then resets to
            // 0.
            if (this.paused2) {
               this.releaseKey();
            }

            if ((engine.menu.stage != 0 && engine.menu.stage < 13 || engine.menu.stage == 0 && engine.menu.stateSlots[0] == 100) && engine.keyCode == 48) {
               engine.autoMode = false;
               if (engine.menu.stage == 0) {
                  engine.menu.stateSlots[0] = 0;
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
                     if (this.keyCode == 56 || this.keyCode == -2) {
                        menuEngine.flags[1]++;
                        // When cursorX is 0, entry 1 is skipped both ways: for example, down from
                        // 0 lands on 2, and up from 2 lands on 0. The cursor wraps at the
                        // menuLabels bounds.
                        if (menuEngine.flags[1] == 1 && menuEngine.cursorX == 0) {
                           menuEngine.flags[1] = 2;
                        }

                        if (menuEngine.flags[1] > menuEngine.menuLabels.length - 1) {
                           menuEngine.flags[1] = 0;
                        }
                     } else if (this.keyCode == 50 || this.keyCode == -1) {
                        --menuEngine.flags[1];
                        if (menuEngine.flags[1] == 1 && menuEngine.cursorX == 0) {
                           menuEngine.flags[1] = 0;
                        }

                        if (menuEngine.flags[1] < 0) {
                           menuEngine.flags[1] = menuEngine.menuLabels.length - 1;
                        }
                     }
                  } else if (this.keyCode == 54 || this.keyCode == -4) {
                     ++menuEngine.flags[1];
                     // In stage select the cursor runs from 0 to 90 and wraps to 0 past 90, or to
                     // 90 below 0.
                     if (menuEngine.flags[1] > 90 && menuEngine.gameState == 12 || menuEngine.gameState != 12 && menuEngine.flags[1] > menuEngine.menuLabels.length - 1) {
                        menuEngine.flags[1] = 0;
                     }
                  } else if (this.keyCode == 52 || this.keyCode == -3) {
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
                     menuEngine.enterScene(0, 0);
                  } else if (engine.keyCode == -7) {
                     menuEngine.enterScene(0, 0);
                     menuEngine.canvas.notifyExit(0);
                  }
               }
            }

            // Help and about pages scroll up with 2 or -1; scrolling down with 8 or -2 only
            // applies to help, using the HUD button labels.
            if (menuEngine.gameState == 6 || menuEngine.gameState == 7) {
               if (engine.keyCode != 56 && engine.keyCode != -2) {
                  if (engine.keyCode == 50 || engine.keyCode == -1) {
                     menuEngine.canvas.scrollUp();
                  }
               } else if (menuEngine.gameState == 6) {
                  menuEngine.canvas.scrollDown(menuEngine.hud.buttonLabels);
               }
            }

            // An open title dialog accepts only after flags[45] reaches 3. Accepting wipes the
            // save slot picked by cursorX, starts from level 0 and goes to loading state 2, while
            // -7 just closes the dialog.
            if (menuEngine.dialogOpen && menuEngine.gameState == 4 && menuEngine.flags[45] >= 3) {
               if (engine.keyCode == -6 || menuEngine.flags[45] >= 3 && (engine.keyCode == -5 || engine.keyCode == 53)) {
                  if (menuEngine.cursorX == 1) {
                     menuEngine.fader.resetSave(1);
                  } else {
                     menuEngine.fader.resetSave(0);
                  }

                  menuEngine.level = 0;
                  menuEngine.checkStageUnlock();
                  menuEngine.gameState = 2;
                  menuEngine.hud.clearPending();
                  menuEngine.keyCode = 0;
                  menuEngine.autoMode = false;
               } else if (engine.keyCode == -7) {
                  menuEngine.hud.clearPending();
                  menuEngine.keyCode = 0;
               }
            }

            if (engine.keyCode == -6 || engine.keyCode == 53 || engine.keyCode == -5) {
               if (menuEngine.gameState == 4) {
                  // The title menu acts on select only once introStage is 2. flags[1] picks the
                  // entry: 0 new game, 1 continue, 2 to 4 canvas pages and submenu, 5 sound, 6
                  // help, 7 about, 8 quit to state 46.
                  if (menuEngine.introStage == 2) {
                     if (menuEngine.flags[1] == 0) {
                        if (!menuEngine.dialogOpen) {
                           // If cursorX is 1, starting a new game first asks for confirmation; the
                           // wipe then happens in the dialog branch above. Otherwise the save is
                           // reset at once.
                           if (menuEngine.cursorX == 1) {
                              menuEngine.hud.showConfirm("即将删除进度？", 0, 0);
                           } else {
                              if (menuEngine.cursorX == 1) {
                                 menuEngine.fader.resetSave(1);
                              } else {
                                 menuEngine.fader.resetSave(0);
                              }

                              menuEngine.level = 0;
                              menuEngine.checkStageUnlock();
                              menuEngine.gameState = 2;
                              menuEngine.autoMode = false;
                              menuEngine.keyCode = 0;
                           }
                        }
                     } else if (menuEngine.flags[1] == 1) {
                        // Continue only loads when inventory.sentFlags[0] is 1; otherwise
                        // selecting it does nothing.
                        if (menuEngine.inventory.sentFlags[0] == 1) {
                           SaveStore saveStore = menuEngine.fader;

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

                                 saveStore.game.battleMap.questProgress = dataStream.readInt();
                                 saveStore.game.battleMap.questStep = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.battleMap.questStates.length; ++index) {
                                    // Only column 1 of each quest state and column 0 of each quest
                                    // table row come from the save; the other columns keep their
                                    // loaded values.
                                    saveStore.game.battleMap.questStates[index][1] = dataStream.readShort();
                                 }

                                 for (int index = 0; index < saveStore.game.battleMap.questTable.length; ++index) {
                                    saveStore.game.battleMap.questTable[index][0] = dataStream.readShort();
                                 }

                                 for (int index = 0; index < saveStore.game.counters.length; ++index) {
                                    saveStore.game.counters[index] = dataStream.readInt();
                                 }

                                 saveStore.game.battleMap.questCount = dataStream.readInt();
                                 saveStore.game.alertLevel = dataStream.readByte();
                                 saveStore.game.animIndex = dataStream.readInt();
                                 saveStore.game.hud.savedStage = dataStream.readInt();
                                 saveStore.game.hitCount = dataStream.readInt();
                                 saveStore.game.attackPower = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.hud.itemStates.length; ++index) {
                                    saveStore.game.hud.itemStates[index] = dataStream.readByte();
                                 }

                                 saveStore.game.fallTicks = dataStream.readInt();
                                 // Columns 0, 2, 3 and 4 of each item table row are stored; column
                                 // 1 is not part of the record.
                                 for (int index = 0; index < saveStore.game.itemTable.length; ++index) {
                                    saveStore.game.itemTable[index][0] = dataStream.readInt();
                                    saveStore.game.itemTable[index][2] = dataStream.readInt();
                                    saveStore.game.itemTable[index][3] = dataStream.readInt();
                                    saveStore.game.itemTable[index][4] = dataStream.readInt();
                                 }

                                 saveStore.game.hud.attackSlot = dataStream.readInt();
                                 saveStore.game.hud.coinCount = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.eventFlags.length; ++index) {
                                    saveStore.game.eventFlags[index] = dataStream.readByte();
                                 }

                                 for (int index = 0; index < saveStore.game.bonusRates.length; ++index) {
                                    saveStore.game.bonusRates[index] = dataStream.readInt();
                                 }

                                 for (int index = 0; index < saveStore.game.bonusValues.length; ++index) {
                                    saveStore.game.bonusValues[index] = dataStream.readInt();
                                 }

                                 for (int index = 0; index < saveStore.game.levelStars.length; ++index) {
                                    saveStore.game.levelStars[index] = dataStream.readInt();
                                 }

                                 saveStore.game.bonusPercent = dataStream.readInt();
                                 saveStore.game.difficulty = dataStream.readByte();
                                 saveStore.game.hud.pageIndex = dataStream.readInt();
                                 for (int index = 0; index < saveStore.game.achievementCounters.length; ++index) {
                                    saveStore.game.achievementCounters[index] = dataStream.readInt();
                                 }

                                 saveStore.game.hud.pageMode = dataStream.readByte();
                                 saveStore.game.hud.scrollOffset = dataStream.readInt();
                                 // The loop bound is enemies.length, but enemyFlags is indexed
                                 // with the same counter, so enemyFlags must be at least as long.
                                 // Part data follows only for enemies whose status is 1.
                                 for (int index = 0; index < saveStore.game.enemies.length; ++index) {
                                    saveStore.game.enemyFlags[index] = dataStream.readInt();
                                    saveStore.game.enemies[index].status = dataStream.readInt();
                                    if (saveStore.game.enemies[index].status == 1) {
                                       saveStore.game.enemies[index].flipped = dataStream.readBoolean();
                                       // prepareEnemies runs between reading flipped and targetId
                                       // for each live enemy, before the part arrays below are
                                       // filled.
                                       saveStore.game.prepareEnemies();
                                       saveStore.game.enemies[index].targetId = dataStream.readInt();
                                       for (int slot = 0; slot < saveStore.game.enemies[index].partCount; ++slot) {
                                          saveStore.game.enemies[index].partIds[slot] = dataStream.readInt();
                                          // The part id just read picks the first index into
                                          // partValues, so a saved id must be inside that array's
                                          // range.
                                          saveStore.game.enemies[index].partValues[saveStore.game.enemies[index].partIds[slot]][slot] = dataStream.readInt();
                                       }

                                       for (int slot = 0; slot < saveStore.game.enemies[index].partCount; ++slot) {
                                          saveStore.game.enemies[index].partData[slot][0] = dataStream.readInt();
                                          saveStore.game.enemies[index].partData[slot][1] = dataStream.readInt();
                                          saveStore.game.enemies[index].partData[slot][2] = dataStream.readInt();
                                       }
                                    }
                                 }

                                 saveStore.game.pendingEnemyId = dataStream.readInt();
                                 saveStore.game.bestScore = dataStream.readInt();
                                 dataStream.close();
                                 byteStream.close();
                              }

                              saveStore.store.closeRecordStore();
                           } catch (Exception e) {
                              e.printStackTrace();
                           }

                           // The level resumes from hitCount, which the record restores. A
                           // loadedFlag of 0 sends play through loading state 2, and any other
                           // value opens HUD screen 0 with a fresh frame counter.
                           menuEngine.level = menuEngine.hitCount;
                           if (menuEngine.loadedFlag == 0) {
                              menuEngine.gameState = 2;
                           } else {
                              menuEngine.hud.openScreen(0);
                              menuEngine.frameCounter = 0;
                           }
                        }
                     } else if (menuEngine.flags[1] == 2) {
                        menuEngine.canvas.showPage(0);
                     } else if (menuEngine.flags[1] == 3) {
                        menuEngine.canvas.showPage(2);
                        menuEngine.gameState = 48;
                     } else if (menuEngine.flags[1] == 4) {
                        menuEngine.canvas.showSubMenu(0);
                     } else if (menuEngine.flags[1] == 5) {
                        menuEngine.gameState = 5;
                        menuEngine.hud.loadLayout("sound.uid");
                        // The sound screen starts its slider from the canvas's current volume.
                        menuEngine.hud.progress = menuEngine.canvas.getVolume();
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
                        menuEngine.musicIndex = (byte)Math.abs(menuEngine.random.nextInt() % 3);
                        menuEngine.isSoundLooping = true;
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
                        menuEngine.enterScene(1, 2);
                     }
                  } else if (menuEngine.flags[0] == 1) {
                     menuEngine.flags[0] = 2;
                  }

                  menuEngine.autoMode = false;
               } else if (menuEngine.gameState == 12) {
                  // The stage cursor becomes the level. With inventory.sentFlags[0] at 0 or below,
                  // levels 6 to 39 go to inventory action 0 instead of loading: level 5 loads
                  // directly, while level 6 does not.
                  menuEngine.level = menuEngine.flags[1];
                  menuEngine.checkStageUnlock();
                  if (menuEngine.inventory.sentFlags[0] <= 0 && menuEngine.level >= 6 && menuEngine.level < 40) {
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
               if (engine.demoMode && engine.flags[45] >= 6 && engine.keyCode == 48) {
                  engine.flags[46] = 18;
                  engine.keyCode = 0;
                  engine.activeMode = 0;
                  engine.exitRequested = false;
                  engine.autoMode = false;
                  engine.demoMode = false;
               }
            } else if (engine.gameState == 4 && engine.keyCode == 48 && engine.introStage == 1) {
               engine.introStage = 2;
               engine.flags[32] = 0;
               engine.flags[31] = 0;
               if (engine.cursorX == 0) {
                  engine.flags[1] = 0;
               } else {
                  engine.flags[1] = 1;
               }
            }

            engine.isSliding = false;
            engine.autoMode = false;
            break;
         case 13:
            GameScreen screen;
            // During demo playback only key 0 is handled, with the same flags[45] and flags[46]
            // rule as the credits. lastSaveSlot is set to -1 here as well.
            if (engine.demoMode) {
               if (engine.flags[45] >= 6 && engine.keyCode == 48) {
                  engine.flags[46] = 18;
                  engine.lastSaveSlot = -1;
                  engine.keyCode = 0;
                  engine.autoMode = false;
                  engine.demoMode = false;
               }
               break;
            }

            // -6 is ignored during fade-out and once the player state is 22 or above. Otherwise it
            // resets the HUD's active state and runs its confirm action.
            if (engine.keyCode == -6 && !engine.paused2) {
               if (!engine.fadeOut && engine.player.state < 22) {
                  engine.hud.resetActiveState();
                  if (engine.dialogOpen && !engine.dialogOpen) {
                     ;
                  } else {
                     engine.hud.onConfirmAction();
                  }
               }
               break;
            } else if (engine.keyCode == -7 && !engine.paused2) {
               if (!engine.fadeOut && engine.player.state < 22) {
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
                           screen.enterInlayMenu();
                        } else if (screen.game.isEventRunning) {
                           screen.game.isEventRunning = false;
                           screen.clearPending();
                           screen.game.dialogLineIndex = screen.game.dialogCharIndex;
                           screen.game.loadTalkScript(0);
                        } else if (screen.game.dying) {
                           screen.game.fadeOut = true;
                           screen.clearPending();
                           screen.game.dying = false;
                        } else if (screen.game.confirmRequested) {
                           screen.game.confirmRequested = false;
                           screen.clearPending();
                           screen.selectedIndex = 1;
                        } else if (screen.game.archiveRequested) {
                           screen.game.archiveRequested = false;
                           screen.clearPending();
                           screen.selectedIndex = 0;
                           if (!screen.game.dialogOpen) {
                              screen.game.hud.showConfirm("是否存档", 0, 0);
                           }

                           screen.game.keyCode = 0;
                           screen.game.confirmRequested = true;
                        } else {
                           screen.clearPending();
                        }

                        screen.game.autoMode = false;
                        screen.game.keyCode = 0;
                     }
                  }
               }
               break;
            } else {
               // While paused2 is set, gameplay keys only release the key.
               if (engine.paused2) {
                  engine.releaseKey();
                  break;
               }

               // An open dialog takes every gameplay key; only fire, after flags[45] reaches 3,
               // passes through to the HUD confirm action.
               if (engine.dialogOpen && engine.flags[45] >= 3) {
                  if (engine.keyCode == 53 || engine.keyCode == -5) {
                     engine.hud.onConfirmAction();
                  }
                  break;
               }

               // No player input is taken while clampDisabled is set, while the player state is 5,
               // or during the demo.
               if (!engine.clampDisabled && engine.player.state != 5 && !engine.demoMode) {
                  // False only for a walk toward facing 0. With levelStars[9] at 0, key 4 walks
                  // that way unless isSlotEnabled[3] swaps it to key 6. At 1, key 4 always does.
                  // Any other value blocks both horizontal walks.
                  if (((!(engine.keyCode == 52 || engine.keyCode == -3) || engine.isSlotEnabled[3]) && (!(engine.keyCode == 54 || engine.keyCode == -4) || !engine.isSlotEnabled[3]) || engine.levelStars[9] != 0) && (!(engine.keyCode == 52 || engine.keyCode == -3) || engine.levelStars[9] != 1)) {
                     // Mirror of the test above for facing 1: key 6 normally, key 4 when
                     // isSlotEnabled[3] swaps them and levelStars[9] is 0.
                     if (((!(engine.keyCode == 54 || engine.keyCode == -4) || engine.isSlotEnabled[3]) && (!(engine.keyCode == 52 || engine.keyCode == -3) || !engine.isSlotEnabled[3]) || engine.levelStars[9] != 0) && (!(engine.keyCode == 54 || engine.keyCode == -4) || engine.levelStars[9] != 1)) {
                        if (engine.keyCode == 50 || engine.keyCode == -1) {
                           // Up jumps or retreats only below state 22 and when the jump lock is
                           // off or overridden by levelStars[6]. A horizontal held key gives
                           // variant 3; otherwise it gives variant 0.
                           if (engine.player.state < 22 && (!engine.isSlotEnabled[2] || engine.levelStars[6] == 1)) {
                              if (!engine.paused) {
                                 engine.idleValue = engine.keyCode;
                                 if (engine.gravityStep != 52 && engine.gravityStep != -3 && engine.gravityStep != 54 && engine.gravityStep != -4) {
                                    engine.jump(0);
                                 } else {
                                    engine.jump(3);
                                 }
                              } else if (!engine.bonusActive && engine.attacking) {
                                 engine.idleValue = engine.keyCode;
                                 if (engine.gravityStep != 52 && engine.gravityStep != -3 && engine.gravityStep != 54 && engine.gravityStep != -4) {
                                    engine.setRetreatMode(0);
                                 } else {
                                    engine.setRetreatMode(3);
                                 }

                                 engine.attacking = false;
                                 engine.animStep = 20;
                                 engine.flags[2] = 0;
                              }

                              engine.autoMode = false;
                           }
                        } else if (engine.keyCode == 53 || engine.keyCode == -5) {
                           // When isJumping is set, fire is used for interaction rather than
                           // attacking, and the flag is cleared.
                           if (engine.isJumping) {
                              engine.autoMode = false;
                              engine.isJumping = false;
                              if (engine.attackReady2 == 1) {
                                 engine.battleMap.advanceStep();
                                 QuestManager quest = engine.battleMap;
                                 // If the advanced quest step now targets the current dialog
                                 // character, the quest's talk line starts and the player position
                                 // is stored in the quest's lastIndex and lastCount.
                                 if (!quest.game.paused2 && quest.game.dialogCharIndex == quest.questTarget) {
                                    quest.game.dialogLineIndex = quest.questTable[quest.questIndex][3];
                                    quest.game.loadTalkScript(2);
                                    quest.game.canUseItem = true;
                                    quest.lastIndex = quest.game.player.posY;
                                    quest.lastCount = quest.game.player.posX;
                                 }
                              }

                              if (engine.pendingAction == -1) {
                                 if (!engine.paused2 && !engine.canLoad) {
                                    engine.dialogLineIndex = engine.dialogCharIndex;
                                    engine.loadTalkScript(0);
                                 }
                              } else {
                                 engine.inventory.weaponIdx = engine.pendingAction;
                                 // A pending pickup is handled only when its code matches the next
                                 // level number. It is refused with a message at 20 held items;
                                 // otherwise it is passed to inventory action 6.
                                 if (engine.level + 1 == engine.inventory.codes[0][engine.pendingAction]) {
                                    if (engine.hud.itemCount == 20) {
                                       if (!engine.canLoad) {
                                          engine.hud.showMessage("包裹已满请及时清理", 1);
                                       }
                                    } else {
                                       engine.inventory.setAction(6);
                                    }
                                 }

                                 engine.hud.actionCode = 0;
                                 engine.autoMode = false;
                                 engine.keyCode = 0;
                              }
                           } else {
                              if (!engine.paused && !engine.eventTriggered && engine.player.state < 21) {
                                 engine.autoMode = false;
                                 if (engine.player.state == 0 && engine.actors != null) {
                                    // The player at state 0 checks actors for overlap. The first
                                    // overlap marks an event, and setting index to 5000 ends the
                                    // scan.
                                    for(int index = 0; index < engine.actors.length; ++index) {
                                       if (engine.actors[index].isOverlapping()) {
                                          engine.eventTriggered = true;
                                          if (engine.player.state != 0) {
                                             engine.player.state = 0;
                                          }

                                          index = 5000;
                                       }
                                    }
                                 }
                              }

                              // Attacks need attackReady2 at 0, no event this press, the attack
                              // lock off or overridden by levelStars[8], and state below 22.
                              // autoMode stays true so the combo keeps running.
                              if (engine.attackReady2 == 0 && !engine.eventTriggered && (!engine.isSlotEnabled[0] || engine.levelStars[8] == 1) && engine.player.state < 22) {
                                 engine.autoMode = true;
                                 if (engine.player.state != 4) {
                                    // A new hit is allowed below state 15 for dialogIndex 0 or
                                    // below 18 for dialogIndex 1, so the second row allows longer
                                    // combos.
                                    if (engine.player.state < 15 && engine.dialogIndex == 0 || engine.player.state < 18 && engine.dialogIndex == 1) {
                                       // Example with a combo row {1, 2}: the first press sets
                                       // state 15, the next moves to step 1 and state 16, and the
                                       // third wraps step and colIndex to 0 without setting a
                                       // state.
                                       if (engine.colIndex == 0) {
                                          engine.player.state = 14 + engine.comboTable[engine.dialogIndex][engine.attackStep];
                                          engine.colIndex = 1;
                                          engine.flags[6] = 0;
                                       } else {
                                          ++engine.attackStep;
                                          engine.flags[6] = 0;
                                          if (engine.attackStep >= engine.comboTable[engine.dialogIndex].length) {
                                             engine.attackStep = 0;
                                             engine.colIndex = 0;
                                          } else {
                                             engine.player.state = 14 + engine.comboTable[engine.dialogIndex][engine.attackStep];
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        } else if (engine.keyCode == 56 || engine.keyCode == -2) {
                           // Down below state 15 restarts the combo while a bonus is active;
                           // otherwise, when not paused, it sets state 6.
                           if (engine.player.state < 15) {
                              if (engine.bonusActive) {
                                 engine.attackStep = 0;
                              } else if (!engine.paused) {
                                 engine.player.state = 6;
                              }
                           }
                        } else if (engine.keyCode == 49) {
                           if (engine.player.state < 22 && (!engine.isSlotEnabled[2] || engine.levelStars[6] == 1)) {
                              if (!engine.paused) {
                                 // Keys 1 and 3 turn the player before jumping with variants 1 and
                                 // 2. Turning shifts posY by the offset pair and copies it to
                                 // offsetY.
                                 if (engine.player.facing == 1) {
                                    engine.player.posY += engine.bottomOffset - engine.hitInsetRight;
                                    engine.offsetY = engine.player.posY;
                                 }

                                 engine.player.facing = 0;
                                 engine.jump(1);
                                 engine.idleValue = engine.keyCode;
                              } else if (!engine.bonusActive && engine.attacking) {
                                 engine.player.facing = 0;
                                 engine.setRetreatMode(1);
                                 engine.idleValue = engine.keyCode;
                                 engine.attacking = false;
                                 engine.animStep = 20;
                                 engine.flags[2] = 0;
                              }
                           }

                           engine.autoMode = false;
                        } else if (engine.keyCode == 51) {
                           if (engine.player.state < 22 && (!engine.isSlotEnabled[2] || engine.levelStars[6] == 1)) {
                              if (!engine.paused) {
                                 if (engine.player.facing == 0) {
                                    engine.player.posY -= engine.hitInsetRight - engine.bottomOffset;
                                    engine.offsetY = engine.player.posY;
                                 }

                                 engine.player.facing = 1;
                                 engine.jump(2);
                                 engine.idleValue = engine.keyCode;
                              } else if (!engine.bonusActive && engine.attacking) {
                                 engine.player.facing = 1;
                                 engine.setRetreatMode(2);
                                 engine.idleValue = engine.keyCode;
                                 engine.attacking = false;
                                 engine.animStep = 20;
                                 engine.flags[2] = 0;
                              }
                           }

                           engine.autoMode = false;
                        } else if (engine.keyCode == 57) {
                           // Keys 9 and 7 trigger the skill stored in the HUD's coinCount or
                           // attackSlot, where -1 means the slot is empty. Both need attackReady2
                           // at 0 and the skill lock off or overridden by levelStars[7].
                           if (engine.attackReady2 == 0 && (!engine.isSlotEnabled[1] || engine.levelStars[7] == 1) && engine.hud.coinCount != -1) {
                              engine.tryAttack(engine.hud.coinCount, 0, 0);
                           }

                           engine.autoMode = false;
                        } else if (engine.keyCode == 55) {
                           if (engine.attackReady2 == 0 && (!engine.isSlotEnabled[1] || engine.levelStars[7] == 1) && engine.hud.attackSlot != -1) {
                              engine.tryAttack(engine.hud.attackSlot, 0, 0);
                           }

                           engine.autoMode = false;
                        } else if (engine.keyCode != 48) {
                           if (engine.keyCode == 42) {
                              // Star heals only when health is below maxValues[1], and pound
                              // restores only when stunTimer differs from maxValues[2]; otherwise
                              // a full message is shown.
                              if (engine.player.health == engine.maxValues[1]) {
                                 engine.hud.showMessage("气血已满", 1);
                              } else {
                                 engine.useHealthItem(0);
                              }

                              engine.autoMode = false;
                           } else if (engine.keyCode == 35) {
                              if (engine.player.stunTimer == engine.maxValues[2]) {
                                 engine.hud.showMessage("剑气已满", 1);
                                 engine.autoMode = false;
                              } else {
                                 engine.useMpItem(0);
                                 engine.autoMode = false;
                              }
                           }
                        }
                     } else if (engine.player.state < 22 && (!engine.isSlotEnabled[2] || engine.levelStars[6] == 1)) {
                        if (engine.player.facing == 0) {
                           engine.player.facing = 1;
                           engine.player.posY -= engine.hitInsetRight - engine.bottomOffset;
                           engine.offsetY = engine.player.posY;
                        }

                        // Walking moves 8 per step, or 8 minus dodgeFrames while paused with a
                        // non-zero attackMode2.
                        if (engine.paused && engine.attackMode2 != 0) {
                           dodge = engine.dodgeFrames;
                           engine.player.moveByDirection(8 - dodge);
                        } else {
                           engine.player.moveByDirection(8);
                        }
                     }
                  } else if (engine.player.state < 22 && (!engine.isSlotEnabled[2] || engine.levelStars[6] == 1)) {
                     if (engine.player.facing == 1) {
                        engine.player.facing = 0;
                        engine.player.posY += engine.bottomOffset - engine.hitInsetRight;
                        engine.offsetY = engine.player.posY;
                     }

                     if (engine.paused && engine.attackMode2 != 0) {
                        dodge = engine.dodgeFrames;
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
               engine.autoMode = false;
               break;
            }

            if ((screen = engine.hud).game.keyCode != -6 && screen.game.keyCode != 53 && screen.game.keyCode != -5) {
               // -7 opens the return-to-title confirmation, or closes it if it is already showing.
               if (screen.game.keyCode == -7) {
                  if (!screen.game.dialogOpen) {
                     screen.showConfirm("是否返回封面？", 0, 0);
                  } else {
                     screen.clearPending();
                  }

                  screen.game.autoMode = false;
                  break;
               }

               // Arrows walk on the map: left and right turn and move 8, while up and down call
               // nudgeY(8) with direction 0 or 1.
               if (screen.game.keyCode != -4 && screen.game.keyCode != 54) {
                  if (screen.game.keyCode != -3 && screen.game.keyCode != 52) {
                     if (screen.game.keyCode != -1 && screen.game.keyCode != 50) {
                        if (screen.game.keyCode == -2 || screen.game.keyCode == 56) {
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
            // a dialog, menuChoice 0 reloads the current level through state 2.
            if (screen.game.gameState != 35) {
               if (screen.game.dialogOpen) {
                  screen.game.flags[0] = 0;
                  screen.clearPending();
                  screen.game.enterScene(1, 2);
               } else if (screen.menuChoice == 0) {
                  screen.game.checkStageUnlock();
                  screen.game.keyCode = 0;
                  screen.game.flags[0] = 0;
                  screen.game.gameState = 2;
               }
            }

            screen.game.autoMode = false;
            break;
         case 47:
            BattleRecord record;
            // The record page toggles its form between states 0 and 3 with left or right. -6 in
            // state 0 keeps the larger of bestScore and pendingEnemyId, then shows canvas page 1.
            switch((record = engine.hud.form).state) {
            case 0:
               if (record.game.keyCode == 54 || record.game.keyCode == -4 || record.game.keyCode == 52 || record.game.keyCode == -3) {
                  record.state = 3;
               }

               if (record.game.keyCode == -6) {
                  if (record.game.bestScore < record.game.pendingEnemyId) {
                     record.game.bestScore = record.game.pendingEnemyId;
                  }

                  record.game.canvas.showPage(1);
               }
               break;
            case 3:
               if (record.game.keyCode == 54 || record.game.keyCode == -4 || record.game.keyCode == 52 || record.game.keyCode == -3) {
                  record.state = 0;
               }
            }

            if (record.game.keyCode == -7) {
               record.game.hud.exitRecordScreen();
               record.game.keyCode = 0;
               record.game.autoMode = false;
            }
            break;
         case 110:
            GameEngine selectEngine = this;
            if (this.keyCode != 54 && selectEngine.keyCode != -4) {
               if (selectEngine.keyCode == 52 || selectEngine.keyCode == -3) {
                  // Left and right step attackType and clamp it to 0 to 5; -7 or 5 returns to
                  // gameplay.
                  selectEngine.attackType--;
                  if (selectEngine.attackType < 0) {
                     selectEngine.attackType = 0;
                  }
               }
            } else {
               selectEngine.attackType++;
               if (selectEngine.attackType >= 5) {
                  selectEngine.attackType = 5;
               }
            }

            if (selectEngine.keyCode == -7 || selectEngine.keyCode == 53) {
               selectEngine.gameState = 13;
            }

            this.isSliding = false;
            this.autoMode = false;
            break;
         case 777:
            // Popup 777 closes on -7 or 5, and 888 on -5 or 5; both restore prevState.
            if (this.keyCode == -7 || this.keyCode == 53) {
               this.gameState = this.prevState;
               this.autoMode = false;
               this.keyCode = 0;
            }
            break;
         case 888:
            GameEngine popupEngine = this;
            if (this.keyCode != -5 && popupEngine.keyCode != 53) {
               break;
            } else {
               popupEngine.gameState = popupEngine.prevState;
               popupEngine.autoMode = false;
               popupEngine.keyCode = 0;
               break;
            }
         }

         // Every state except gameplay tells the HUD that the key was handled.
         if (this.gameState != 13) {
            this.hud.onKeyProcessed();
         }

         this.isSliding = false;
      }

      // Leaving gameplay drops the held key, so movement can't resume on return.
      if (this.gameState != 13 && this.battleOver) {
         this.gravityStep = 0;
         this.battleOver = false;
      }

      if (this.battleOver && this.gameState == 13) {
         GameEngine moveEngine = this;
         // Held movement applies only below state 15 and under the same locks as pressed keys.
         // gravityStep takes the place of keyCode in the direction tests.
         if (this.gameState == 13 && moveEngine.player.state < 15 && !moveEngine.clampDisabled && moveEngine.player.state != 5 && !moveEngine.paused2 && !moveEngine.demoMode) {
            // The added keyCode tests skip the held move when the same direction was also pressed
            // this tick, so that key is not applied twice.
            if (((!(moveEngine.gravityStep == 52 || moveEngine.gravityStep == -3) || moveEngine.isSlotEnabled[3]) && (!(moveEngine.gravityStep == 54 || moveEngine.gravityStep == -4) || !moveEngine.isSlotEnabled[3]) || moveEngine.levelStars[9] != 0) && (!(moveEngine.gravityStep == 52 || moveEngine.gravityStep == -3) || moveEngine.levelStars[9] != 1) || moveEngine.keyCode == 52 || moveEngine.keyCode == -3) {
               if (((!(moveEngine.gravityStep == 54 || moveEngine.gravityStep == -4) || moveEngine.isSlotEnabled[3]) && (!(moveEngine.gravityStep == 52 || moveEngine.gravityStep == -3) || !moveEngine.isSlotEnabled[3]) || moveEngine.levelStars[9] != 0) && (!(moveEngine.gravityStep == 54 || moveEngine.gravityStep == -4) || moveEngine.levelStars[9] != 1) || moveEngine.keyCode == 54 || moveEngine.keyCode == -4) {
                  // With attackReady2 at 1, a held up or down key keeps nudging 8 along Y unless
                  // the same key was pressed this tick.
                  if (moveEngine.attackReady2 == 1) {
                     GameEngine slideEngine = moveEngine;
                     if (moveEngine.gravityStep == 50 || slideEngine.gravityStep == -1) {
                        if (slideEngine.keyCode != 50 && slideEngine.keyCode != -1) {
                           slideEngine.player.nudgeY(8, 0);
                        }
                     } else if ((slideEngine.gravityStep == 56 || slideEngine.gravityStep == -2) && slideEngine.keyCode != 56 && slideEngine.keyCode != -2) {
                        slideEngine.player.nudgeY(8, 1);
                     }
                  }
               } else {
                  if (moveEngine.player.facing == 0) {
                     moveEngine.player.facing = 1;
                  }

                  if (!moveEngine.paused) {
                     moveEngine.player.moveByDirection(8);
                  } else if (moveEngine.attackMode2 == 0 || (moveEngine.attackMode2 == 1 || moveEngine.attackMode2 == 2 || moveEngine.attackMode2 == 3) && !moveEngine.autoMode) {
                     if (moveEngine.attackMode2 == 0) {
                        moveEngine.player.moveByDirection(8);
                     } else {
                        dodge = moveEngine.dodgeFrames;
                        moveEngine.player.moveByDirection(8 - dodge);
                     }
                  }
               }
            } else {
               if (moveEngine.player.facing == 1) {
                  moveEngine.player.facing = 0;
               }

               if (!moveEngine.paused) {
                  moveEngine.player.moveByDirection(8);
               } else if (moveEngine.attackMode2 == 0 || (moveEngine.attackMode2 == 1 || moveEngine.attackMode2 == 2 || moveEngine.attackMode2 == 3) && !moveEngine.autoMode) {
                  if (moveEngine.attackMode2 == 0) {
                     moveEngine.player.moveByDirection(8);
                  } else {
                     dodge = moveEngine.dodgeFrames;
                     moveEngine.player.moveByDirection(8 - dodge);
                  }
               }
            }
         }
      }

      // updateState runs every tick, whether or not a key was handled.
      this.updateState();
      if (this.gameState != 13) {
         GameScreen view = this.hud;
         // Loading states show progress as an integer percentage: flags[0] of 6 gives 40 in state
         // 2 (out of 15) and 50 in the others (out of 12).
         if ((view.game.gameState == 2 || view.game.gameState == 22 || view.game.gameState == 20 || view.game.gameState == 17) && view.buyMenu != null) {
            if (view.game.gameState == 2) {
               view.buyMenu.find("progress0").setText(Integer.toString(view.game.flags[0] * 100 / 15));
            } else {
               view.buyMenu.find("progress0").setText(Integer.toString(view.game.flags[0] * 100 / 12));
            }

            // soundId is wrapped to 0 before it indexes tipTexts, so the tip box never reads past
            // the array.
            if (view.soundId >= view.tipTexts.length) {
               view.soundId = 0;
            }

            if (view.game.gameState == 2) {
               view.buyMenu.find("textbox0").setText(view.tipTexts[view.soundId]);
            }

            view.buyMenu.update();
         }

         if (this.gameState == 26) {
            this.hud.refreshStatusPanel();
            this.hud.statusUi.update();
         } else if (this.gameState == 40) {
            this.hud.refreshTradePanel();
         } else if (this.gameState == 35) {
            this.hud.refreshMapPanel();
         } else if (null != this.hud.cachedUi) {
            if (this.gameState == 14) {
               this.hud.refreshStatusPanel();
            } else if (this.gameState == 27) {
               this.hud.refresh(this.hud.game.enemies, 1);
            } else if (this.gameState == 42) {
               this.hud.showItems(4);
            } else if (this.gameState == 34) {
               this.hud.showSkillGrid(0);
            } else if (this.gameState == 41) {
               this.hud.showHotkeys();
            } else if (this.gameState == 45) {
               this.hud.showCategoryItems();
            } else if (this.gameState == 39) {
               this.hud.refreshPage();
            } else if (this.gameState == 43) {
               this.hud.cachedUi.find("label46").setText("");
               // The quest panel fills five text fields from the current quest's row of
               // battleMap.texts and blanks label46.
               this.hud.cachedUi.find("label41").setText(this.hud.game.battleMap.texts[this.hud.game.battleMap.questIndex][0]);
               this.hud.cachedUi.find("label42").setText(this.hud.game.battleMap.texts[this.hud.game.battleMap.questIndex][1]);
               this.hud.cachedUi.find("label44").setText(this.hud.game.battleMap.texts[this.hud.game.battleMap.questIndex][2]);
               this.hud.cachedUi.find("label45").setText(this.hud.game.battleMap.texts[this.hud.game.battleMap.questIndex][3]);
               this.hud.cachedUi.find("textbox0").setText(this.hud.game.battleMap.texts[this.hud.game.battleMap.questIndex][4]);
            } else if (this.gameState == 44) {
               this.hud.updateLootLabels();
            } else if (this.gameState >= 28 && this.gameState <= 30) {
               this.hud.refreshDetails(this.dialogCharIndex, this.enemies, this.bosses);
            } else {
               this.hud.refreshProgress();
            }

            this.hud.cachedUi.update();
         }
      }

   }

}
