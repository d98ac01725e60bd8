/*
 * Runs per-frame scene logic: item stacks in slot tables, coin rewards, pickup messages, quest
 * checks, exit doors, routing to the next scene, looping counters and queued player skills.
 * updateSceneExit decides that a scene should end, either through a quest condition or because the
 * player stands at a matching exit entity. It then drives a walk-out or a fade that calls
 * leaveScene on every frame. leaveScene counts its own calls in flags[25] and, only after 20 of
 * them, picks the next level, menu page or credits screen. Many slots of the shared flags array
 * serve as timers and switches across these methods.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine {
	int tileSize = 16;
	public String levelName;
	/** 当前场景编号 */
	public int level;
	int frameCounter = 0;
	Image[] backgroundImages;
	Image[] tileImages;
	Image[] actorImages;
	Image[] effectImages;
	Image[] uiImages;
	public Image[] bossImages;
	public Image[] effectImages2;
	Image[] itemCategoryImages = new Image[38];
	public Image[] bonusFrames;
	public GameCanvas canvas;
	/**
	 * Indexed timers and switches: 20, 14 and 40 loop in updateCounters; 33 is the fade timer; 25,
	 * 50 and 51 belong to the scene-leaving sequence.
	 */
	public int[] flags = new int[70];
	private short[][][] animationClips;
	private short[][][] effectClips;
	short[][][][] animationFrames;
	public int subState;
	public BattleActor player;
	int score;
	/** 铜币 */
	int coins;
	int stageTimer;
	private int comboCount;
	int entryDirection;
	int entryPoint;
	private int targetLevel;
	int summonFlag;
	int viewWidth;
	int viewHeight;
	int cameraY;
	int cameraX;
	public BattleActor[] enemies;
	private int rewardCoins;
	int mapWidth;
	/** 场景中的实体数据 */
	int[][] entities;
	private int lastItemId;
	/**
	 * Each row is read as [0] occupied flag (1 = used), [1] item id, [2] stack count; the code
	 * scans 20 rows.
	 */
	public int[][] itemSlots;
	public int[][] buffSlots;
	/**
	 * Ring of three pickup or reward lines; messageIndex wraps from 3 back to 0, so a fourth
	 * message overwrites the first.
	 */
	String[] messages;
	int messageIndex;
	Sprite[] effects;
	int effectVariant;
	public boolean inputBlocked;
	public boolean gameOver;
	public boolean doorEntered;
	/** 正在切换场景 */
	public boolean changingScene;
	public boolean fadeTransition;
	public boolean scriptRunning;
	public boolean questActive;
	boolean skillPending;
	int skillType;
	private int[] skillData;
	private boolean skillActive;
	public int gameState;
	public int transitionMode;
	public QuestManager questManager;
	public GameUi ui;
	public StoryPlayer story;
	StageResult stageResult;
	public MusicPlayer music;
	public CreditsScreen credits;
	int introState;
	private int summonTimer;
	int slotIndex;
	private int slotResult;
	private int consumeOk;
	int[] eventFlags;
	int[] stats;
	int bonusRate;

	public final void reduceSlot(int index, int amount, int[][] slots) {
		itemSlots[index][2] -= amount;
		// A stack that reaches zero or below is cleared by resetting both its occupied flag and
		// its count, so a negative count never stays in a slot.
		if (slots[index][2] <= 0) {
			slots[index][0] = 0;
			slots[index][2] = 0;
		}
	}

	/** 从道具栏中扣除指定道具，数量不足时继续扣除同类道具 */
	public final void consumeItem(int itemId, int limit, int[][] slots, int amount) {
		// consumeOk ends as 1 when some stack matched and 0 when none did.
		consumeOk = 1;
		int maxCount = 99;
		int searchId = itemId;
		GameEngine engine = this;
		slotIndex = -1;
		// Scans from the highest row down to 0; a match whose count is under 99 wins at once. If
		// every match is a full stack, slotIndex keeps the highest-index match and found becomes
		// 1.
		int slot = 19;
		int found;
		while (true) {
			if (slot < 0) {
				found = engine.slotIndex == -1 ? 0 : 1;
				break;
			}
			if (engine.itemSlots[slot][0] == 1) {
				if (engine.itemSlots[slot][1] == searchId && engine.slotIndex == -1) {
					engine.slotIndex = slot;
				}
				if (engine.itemSlots[slot][1] == searchId && engine.itemSlots[slot][2] < maxCount) {
					engine.slotIndex = slot;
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
			consumeOk = 0;
		}
	}

	private void showItemMessage(int itemId) {
		if (lastItemId >= 89 && lastItemId <= 152) {
			// Ids 89 to 152 name equipment, offset by 89 into equipNames; all other ids index
			// itemNames directly.
			messages[messageIndex] = new StringBuffer().append("\u83b7\u5f97").append(ui.equipNames[itemId - 89]).toString();
		} else {
			messages[messageIndex] = new StringBuffer().append("\u83b7\u5f97").append(ui.itemNames[itemId]).toString();
		}
		messageIndex++;
		if (messageIndex >= 3) {
			messageIndex = 0;
		}
	}

	private void awardCoins(int tier) {
		if (tier == 1) {
			// The shift binds after the addition, so tier 1 doubles (10 + level*15) and tier 2
			// multiplies it by 4 before random(5) is added.
			rewardCoins = (10 + level * 15 << 1) + random(5);
		} else if (tier == 2) {
			rewardCoins = (10 + level * 15 << 2) + random(5);
		} else {
			rewardCoins = 10 + level * 15 + random(5);
		}
		// stats[9] times bonusRate is a percentage bonus added to the base amount.
		rewardCoins += rewardCoins * stats[9] * bonusRate / 100;
		// Integer scaling by 3/40 after dividing: at level 2, tier 0 and a random value of 0, the
		// base is 40, so the reward is 40/40*3 = 3. Any amount under 40 gives 0, which the next
		// check lifts to 1.
		rewardCoins = rewardCoins / 40 * 3;
		if (rewardCoins <= 0) {
			rewardCoins = 1;
		}
		coins += rewardCoins;
		refreshCoins();
		String s = new StringBuffer().append("\u94dc\u5e01").append(rewardCoins).toString();
		GameEngine engine = this;
		messages[engine.messageIndex] = s;
		engine.messageIndex++;
		if (engine.messageIndex >= 3) {
			engine.messageIndex = 0;
		}
	}

	/** 检查任务进度与出口，触发场景切换 */
	private void updateSceneExit() {
		QuestManager manager;
		// Quest checks run only while the player state is below 21 and a quest is active.
		if (player.state < 21 && (manager = this.questManager).engine.questActive) {
			// Column 5 picks the quest kind: 1 means defeat every enemy, 0 means a counter that
			// rises by one each frame up to column 7.
			if (manager.quests[manager.currentQuest][5] == 1) {
				QuestManager checker = manager;
				int i = 0;
				int allDefeated;
				while (true) {
					// An empty enemy array counts as all defeated, so such a quest completes at
					// once.
					if (i >= checker.engine.enemies.length) {
						allDefeated = 1;
						break;
					}
					if (checker.engine.enemies[i].hp > 0) {
						allDefeated = 0;
						break;
					}
					i++;
				}
				if (allDefeated != 0 && !manager.engine.changingScene) {
					manager.engine.changingScene = true;
					manager.engine.fadeTransition = true;
					// Starts the fade timer at 40; the fade branch below calls leaveScene once it
					// reaches 70, that is after 30 frames.
					manager.engine.flags[33] = 40;
					manager.complete();
				}
			} else if (manager.quests[manager.currentQuest][5] == 0) {
				manager.progress++;
				if (manager.progress > manager.quests[manager.currentQuest][7]) {
					manager.progress = manager.quests[manager.currentQuest][7];
				}
				if (manager.result == 1) {
					if (!manager.engine.changingScene) {
						manager.engine.changingScene = true;
						manager.engine.fadeTransition = true;
						manager.engine.flags[33] = 40;
						manager.complete();
					}
				} else if (manager.progress >= manager.quests[manager.currentQuest][7] && manager.quests[manager.currentQuest][7] != -1) {
					manager.progress = manager.quests[manager.currentQuest][7];
					manager.engine.questTargetReached = true;
				}
			}
		}
		// Only looks for exits when no scene change is underway and input is not blocked.
		if (!changingScene && !inputBlocked && entities != null) {
			for (int i = 0; i < entities.length; i++) {
				// 202 为出口，玩家朝向与出口方向一致且站在出口范围内
				if (null != entities[i] && entities[i][0] == 202
						&& (entities[i][5] == 1 && player.facing == 1 || entities[i][5] == 0 && player.facing == 0) && player.right >= entities[i][1]
						&& player.left <= entities[i][1] + 16 && player.y <= entities[i][2] && player.y >= entities[i][2] - 16) {
					changingScene = true;
					doorEntered = true;
					// Codes under 1000 pack a level and a one-digit entry: 235 gives targetLevel
					// 22 (23 - 1) and entryPoint 5. Larger codes use two digits with no offset:
					// 1203 gives targetLevel 12 and entryPoint 3.
					if (entities[i][7] < 1000) {
						targetLevel = entities[i][7] / 10 - 1;
						entryPoint = entities[i][7] % 10;
						// entryDirection copies the facing only while level + 1 is below 60;
						// otherwise it keeps its old value.
						if (level + 1 < 60) {
							if (player.facing == 1) {
								entryDirection = 1;
								break;
							}
							entryDirection = 0;
						}
						break;
					}
					targetLevel = entities[i][7] / 100;
					entryPoint = entities[i][7] % 100;
					if (level + 1 < 60) {
						if (player.facing == 1) {
							entryDirection = 1;
							break;
						}
						entryDirection = 0;
					}
					break;
				}
			}
		}
		if (changingScene && !gameOver && !scriptRunning) {
			// Without a fade the player walks out (action 4) until x passes mapWidth or the left
			// screen edge, and leaveScene is called on every frame after that.
			if (!fadeTransition && !questActive) {
				flags[51] = 1;
				player.setAction(4);
				if (player.facing == 1 && player.x > mapWidth || player.facing == 0 && player.x + cameraX < 0) {
					leaveScene(0);
				}
			} else {
				flags[33]++;
				if (flags[33] >= 70) {
					leaveScene(0);
				}
			}
			// Records the scene being left while a change is in progress.
			ui.lastLevel = level;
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
			// play a one-shot story scene first, guarded by an eventFlags entry set to 1 when it
			// is used.
			if (level == 0) {
				level = 69;
				gameState = 2;
				return;
			}
			if (level == 6) {
				if (eventFlags[0] == 0) {
					level = 73;
					gameState = 2;
					eventFlags[0] = 1;
					return;
				}
				// After the story scene, with no quest the menu opens; with a quest the level
				// returns to the quest's column 1 scene (one-based, hence - 1), the quest is
				// marked state 2, and questActive is cleared.
				if (!questActive) {
					ui.open(1);
					return;
				}
				level = questManager.quests[questManager.currentQuest][1] - 1;
				questManager.quests[questManager.currentQuest][0] = 2;
				gameState = 2;
				questManager.returnFlag = 1;
				questActive = false;
				return;
			}
			if (level + 1 == 19) {
				if (eventFlags[1] == 0) {
					level = 77;
					gameState = 2;
					eventFlags[1] = 1;
					return;
				}
				if (!questActive) {
					ui.open(1);
					return;
				}
				level = questManager.quests[questManager.currentQuest][1] - 1;
				questManager.quests[questManager.currentQuest][0] = 2;
				gameState = 2;
				questManager.returnFlag = 1;
				questActive = false;
				return;
			}
			if (level + 1 == 25) {
				if (eventFlags[2] == 0) {
					level = 78;
					gameState = 2;
					eventFlags[2] = 1;
					return;
				}
				if (!questActive) {
					ui.open(1);
					return;
				}
				level = questManager.quests[questManager.currentQuest][1] - 1;
				questManager.quests[questManager.currentQuest][0] = 2;
				gameState = 2;
				questManager.returnFlag = 1;
				questActive = false;
				return;
			}
			if (level + 1 == 31) {
				if (eventFlags[4] == 0) {
					story.play(13);
					eventFlags[4] = 1;
					// This scene starts a story instead of switching level, and clearing
					// changingScene ends the transition here.
					changingScene = false;
					return;
				}
				if (!questActive) {
					ui.open(1);
					return;
				}
				level = questManager.quests[questManager.currentQuest][1] - 1;
				questManager.quests[questManager.currentQuest][0] = 2;
				gameState = 2;
				questManager.returnFlag = 1;
				questActive = false;
				return;
			}
			if (level + 1 == 13) {
				if (eventFlags[6] == 0) {
					level = 75;
					eventFlags[6] = 1;
					gameState = 2;
				} else if (!questActive) {
					ui.open(1);
				} else {
					level = questManager.quests[questManager.currentQuest][1] - 1;
					questManager.quests[questManager.currentQuest][0] = 2;
					gameState = 2;
					questManager.returnFlag = 1;
					questActive = false;
				}
				// For scene 13 the route is chosen above, and eventFlags[7] is set once as well.
				if (eventFlags[7] == 0) {
					eventFlags[7] = 1;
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
					if (stageResult.options[0] == 0) {
						ui.reset();
						stageResult.show(0);
						subState = 0;
						return;
					}
					if (stageResult.options[3] == 1) {
						setSlotData(1, -1, 1, -1, 1);
					}
					if (stageResult.options[4] == 1) {
						for (int i = 0; i < stageResult.itemIds.length; i++) {
							addSlotItem(stageResult.itemIds[i] + 88, 1, buffSlots);
						}
					}
					// gameState can only be 35 here if the reward calls changed it; in that case
					// the menu does not open.
					if (gameState != 35) {
						ui.unlocked[0] = 1;
						entryDirection = 0;
						entryPoint = -1;
						ui.open(1);
						return;
					}
				} else {
					if (level + 1 == 74) {
						ui.unlocked[4] = 1;
						entryDirection = 0;
						entryPoint = 3;
						// ui.page is set before and after open; in scene 75 the second assignment
						// overrides whatever open left there.
						ui.page = entryPoint + 1;
						ui.open(1);
						return;
					}
					if (level + 1 == 75) {
						entryPoint = 6;
						ui.page = entryPoint;
						ui.open(1);
						ui.page = 7;
						return;
					}
					if (level + 1 == 76) {
						entryDirection = 0;
						entryPoint = 7;
						ui.page = 8;
						ui.open(1);
						return;
					}
					if (level + 1 == 16) {
						ui.page = 4;
						ui.open(1);
						return;
					}
					// Final scene: music stops, credits start, and the canvas switches state.
					if (level + 1 == 82) {
						music.stop();
						credits.start(1);
						gameState = 16;
						ui.returnState = 7;
						canvas.changeState(0);
						return;
					}
					if (level + 1 == 79) {
						level = 45;
						gameState = 2;
						return;
					}
					if (!questActive) {
						// Ordinary exits: with transitionMode 0 a targetLevel under 99 loads that
						// level, and 99 or more opens the menu. Other modes go to level 31 from
						// scene 50, or open the menu.
						if (transitionMode == 0) {
							if (targetLevel < 99) {
								level = targetLevel;
								resetScene();
								gameState = 2;
							} else {
								resetScene();
								ui.open(1);
							}
						} else if (level + 1 == 50) {
							level = 31;
							resetScene();
							gameState = 2;
						} else {
							resetScene();
							ui.open(1);
						}
						// Checked after the move, so it reacts to the new level: arriving at scene
						// 44 for the first time redirects to story level 74.
						if (level + 1 == 44 && eventFlags[5] == 0) {
							level = 74;
							eventFlags[5] = 1;
							gameState = 2;
							return;
						}
					} else {
						level = questManager.quests[questManager.currentQuest][1] - 1;
						questManager.quests[questManager.currentQuest][0] = 2;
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
		ui.loadScreen("buysell2.uid");
	}

	/** 计数器加一，到达上限时归零 */
	private static void cycle(int[] values, int index, int limit) {
		values[index]++;
		if (values[index] >= limit) {
			values[index] = 0;
		}
	}

	private void updateCounters() {
		cycle(flags, 20, 4);
		// During intro state 1, flags[21] loops through the frames of the second sequence; when it
		// wraps to 0 the intro state becomes -2.
		if (introState == 1) {
			if (flags[21] > 0) {
				cycle(flags, 21, animationSequences[1].length);
			}
			if (flags[21] == 0) {
				introState = -2;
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
		cycle(flags, 14, 2);
		cycle(flags, 40, 3);
	}

	/** 释放待执行的技能效果 */
	private void triggerSkill() {
		// A queued skill fires only when the player reaches state 23; skillPending is cleared
		// afterwards even for types with no case here.
		if (this.player.state == 23 && skillPending) {
			int type = this.skillType;
			GameEngine engine = this;
			switch (type) {
				case 0:
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 3, 0, 21);
					break;
				case 1:
					// effectVariant changes between the four calls, so each spawn sees a different
					// value; it is set back to 0 so later spawns see the default.
					engine.effectVariant = 0;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 3, 0, 0);
					engine.effectVariant = 1;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 3, 0, 0);
					engine.effectVariant = 2;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 3, 0, 0);
					engine.effectVariant = 3;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 3, 0, 0);
					engine.effectVariant = 0;
					break;
				case 2:
					// Before casting again, any live effect of type 5 is parked at y 10000 with
					// zero size and speed and turned off, and summonTimer restarts.
					if (engine.summonFlag != 0) {
						for (int i = 0; i < engine.effects.length; i++) {
							if (engine.effects[i].active == 1 && engine.effects[i].type == 5 && engine.effects[i].y != 10000) {
								engine.effects[i].y = 10000;
								engine.effects[i].left = 0;
								engine.effects[i].right = 0;
								engine.effects[i].speedY = 0;
								engine.effects[i].speedX = 0;
								engine.summonTimer = 0;
								engine.effects[i].active = 0;
							}
						}
					}
					for (int i = 0; i < 3; i++) {
						engine.spawnSkillEffect(0, engine.player, type + 3, 0, 6);
					}
					break;
				case 4:
					engine.effectVariant = 0;
					// Eight spawns with effectVariant 0 to 7, each passing 10 + variant as the
					// last argument, so 10 to 17.
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 2, 0, 10 + engine.effectVariant);
					engine.effectVariant = 1;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 2, 0, 10 + engine.effectVariant);
					engine.effectVariant = 2;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 2, 0, 10 + engine.effectVariant);
					engine.effectVariant = 3;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 2, 0, 10 + engine.effectVariant);
					engine.effectVariant = 4;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 2, 0, 10 + engine.effectVariant);
					engine.effectVariant = 5;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 2, 0, 10 + engine.effectVariant);
					engine.effectVariant = 6;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 2, 0, 10 + engine.effectVariant);
					engine.effectVariant = 7;
					engine.spawnSkillEffect(engine.player.facing, engine.player, type + 2, 0, 10 + engine.effectVariant);
					engine.effectVariant = 0;
					break;
				case 5:
					{
						Sprite caster = engine.player;
						GameEngine owner = engine;
						// Builds a fresh eight-slot record: [1] facing, [3] and [4] a start point
						// 20 pixels behind the caster's x relative to its facing and 5 below its
						// y; skillActive marks it live.
						engine.skillData = new int[8];
						owner.skillData[0] = 0;
						owner.skillData[1] = caster.facing;
						if (caster.facing == 1) {
							owner.skillData[3] = caster.x - 20;
							owner.skillData[4] = caster.y + 5;
						} else {
							owner.skillData[3] = caster.x + 20;
							owner.skillData[4] = caster.y + 5;
						}
						owner.skillActive = true;
						break;
					}
				case 6:
					if (engine.enemies != null) {
						for (int i = 0; i < engine.enemies.length; i++) {
							// Affects only active enemies whose type is not -1.
							if (engine.enemies[i].active == 1 && engine.enemies[i].type != -1) {
								engine.enemies[i].setStatus(0);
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
}
