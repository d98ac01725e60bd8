/*
 * Runs the per-tick logic of a level: moving platforms, timed hazards, spawners, linked groups and
 * expanding pieces each advance by their type, and each actor is then marked visible or not
 * against the camera. The player side takes damage, with an optional block paid from stunTimer,
 * and is given bonuses scaled by bonusPercent. The counters in flags tie the steps together.
 * takeDamage sets attackDisabled and updateTimers clears it after 15 ticks. checkPlayerDeath sets
 * dying and resets flags[12], and handleDeathEnd then waits 8 ticks before leaving the level.
 */
import javax.microedition.lcdui.Image;

/*
 * 游戏引擎
 * 负责管理精灵、效果和HUD等。
 */
public final class GameEngine {
    /**
     * Tile size in pixels. The type 0 and type 2 movers multiply linkId by their world's tileSize
     * to get how far they travel.
     */
    int tileSize = 16; public int level;

    int phase = 0;
    public short[][][] frameRects;
    Image[] effectImages; public Image[] bossImages;
    public Image[] effectImages2; 
    public Image[] itemFrames;
    Image[] iconImages = new Image[38];
    public Image[] bonusFrames;
    /**
     * Shared counter slots: index 10 times attackDisabled, 12 times the death delay, 19 alternates
     * while canSave holds, and 47 holds the item given by grantReward.
     */
    public int[] flags = new int[70];
    public int keyCode; public boolean autoMode; public BattleActor player;
    /**
     * maxValues[1] / 3 is passed when a type 6 actor spawns. applyBonus adds to index 8 directly
     * and raises the other indexes by a percentage. returnLevel is the level restored after a
     * death on level 0 or 1.
     */
    int[] maxValues; int returnLevel; int attackTimer; int attackPhase;
    int frontHitState; int backHitState; int bossPhase;
    int hitLeft; int hitRight; int hitTop; int hitBottom;
    Sprite[] actors; Effect[] actors2;
    public boolean paused; public boolean clampDisabled; public boolean fadeOut; public boolean attackDisabled; public boolean dialogOpen; public boolean dying; public boolean exitRequested2; public boolean canSave;
    public boolean hitFlag;
    boolean isEnemyTurn;
    /** 游戏HUD */
    public GameScreen hud; SmsController inventory;

    byte[] elementTypes2;
    int[] bonusRates;
    /**
     * applySkillBonus picks bonusValues 6 to 9 by element type, and index 17 drives the damage
     * block. Every bonus is scaled by bonusPercent / 100.
     */
    int[] bonusValues;
    int bonusPercent;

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
    			// moves while the world's canRevive is set, but bounds are still updated.
    			case 0: // 竖直移动
					if (!activeSprite.world.canRevive) {
						Sprite activeSprite2 = activeSprite;
	    				switch (activeSprite.mode) {//1移动到目标，2返回原点，其他为停顿计时
	    				case 1:
							// timer 0 goes up first and any other value goes down. Example: height
							// 100, linkId 2, tileSize 16 gives a 32 px trip; at 4 px per tick y
							// reaches 68 after 8 ticks, 100 - 68 = 32, so the mode becomes 3.
							if (activeSprite2.timer == 0) {
								if (activeSprite2.type < 4) {
									activeSprite2.shift(0, -4);
									if (activeSprite2.height - activeSprite2.y >= activeSprite2.linkId
											* activeSprite2.world.tileSize) { // 到达目标距离
										activeSprite2.mode = 3;
									}
								} else {
									activeSprite2.applyMove(2, 1);
									if (activeSprite2.height - activeSprite2.y >= activeSprite2.linkId//到达目标
											* activeSprite2.world.tileSize) {
										activeSprite2.y = activeSprite2.height - activeSprite2.linkId
												* activeSprite2.world.tileSize;
										activeSprite2.mode = 3;
									}
								}
							} else {
								if (activeSprite2.type < 4) {
									activeSprite2.shift(0, 4);
									if (activeSprite2.y - activeSprite2.height >= activeSprite2.linkId
											* activeSprite2.world.tileSize) {
										activeSprite2.mode = 3;
									}
								} else {
									activeSprite2.applyMove(3, 1);
									if (activeSprite2.y - activeSprite2.height >= activeSprite2.linkId
											* activeSprite2.world.tileSize) {
										activeSprite2.y = activeSprite2.linkId * activeSprite2.world.tileSize + activeSprite2.height;
										activeSprite2.mode = 3;
									}
								}
							}
	    					break;
	    				case 2:
							if (activeSprite2.type < 4) {
								// timer 1 returns upward, which pairs with its downward outward
								// trip.
								if (activeSprite2.timer == 1) {
									activeSprite2.shift(0, -4);
								} else {
									activeSprite2.shift(0, 4);
								}
								// The return stops only on exact equality, so the travel distance
								// must be a multiple of the 4 px step, which holds when tileSize
								// is.
								if (activeSprite2.y == activeSprite2.height) {
									activeSprite2.mode = 4;
								}
							} else {
								if (activeSprite2.timer == 1) {
									activeSprite2.applyMove(2, 0);
									if (activeSprite2.y <= activeSprite2.height) {
										activeSprite2.y = activeSprite2.height;
										activeSprite2.mode = 4;
									}
								} else {
									activeSprite2.applyMove(3, 0);
									if (activeSprite2.y >= activeSprite2.height) {
										activeSprite2.y = activeSprite2.height;
										activeSprite2.mode = 4;
									}
								}
							}
	    					break;
	    				// Both pauses last 12 ticks and clear boost. A pause after mode 3 leads to
	    				// the return, and any other mode restarts the outward trip.
	    				default:
	    					activeSprite2.counter++;
	    					if (activeSprite2.counter >= 12) {
	    						activeSprite2.counter = 0;
	    						activeSprite2.boost = 0;
	    						if (activeSprite2.mode == 3) {
	    							activeSprite2.mode = 2;
	    						} else {
	    							activeSprite2.mode = 1;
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
    				if (!activeSprite.world.canRevive) {
    					Sprite activeSprite3 = activeSprite;
	    				switch (activeSprite.mode) {
	    				case 1:
							if (activeSprite3.timer == 2) {
								if (activeSprite3.type < 4) {
									activeSprite3.shift(-4, 0);
									if (activeSprite3.height - activeSprite3.x >= activeSprite3.linkId
											* activeSprite3.world.tileSize) {
										activeSprite3.mode = 3;
									}
								} else {
									activeSprite3.applyMove(0, 1);
									if (activeSprite3.height - activeSprite3.x >= activeSprite3.linkId
											* activeSprite3.world.tileSize) {
										activeSprite3.x = activeSprite3.height - activeSprite3.linkId
												* activeSprite3.world.tileSize;
										activeSprite3.mode = 3;
									}
								}
							} else {
								if (activeSprite3.type < 4) {
									activeSprite3.shift(4, 0);
									if (activeSprite3.x - activeSprite3.height >= activeSprite3.linkId
											* activeSprite3.world.tileSize) {
										activeSprite3.mode = 3;
									}
								} else {
									activeSprite3.applyMove(1, 1);
									if (activeSprite3.x >= activeSprite3.linkId * activeSprite3.world.tileSize
											+ activeSprite3.height) {
										activeSprite3.x = activeSprite3.linkId * activeSprite3.world.tileSize
												+ activeSprite3.height;
										activeSprite3.mode = 3;
									}
								}
							}
	    					break;
	    				case 2:
							if (activeSprite3.type < 4) {
								if (activeSprite3.timer == 3) {
									activeSprite3.shift(-4, 0);
								} else {
									activeSprite3.shift(4, 0);
								}
								if (activeSprite3.x == activeSprite3.height) {
									activeSprite3.mode = 4;
								}
							} else {
								if (activeSprite3.timer == 3) {
									activeSprite3.applyMove(0, 0);
									if (activeSprite3.x <= activeSprite3.height) {
										activeSprite3.x = activeSprite3.height;
										activeSprite3.mode = 4;
									}
								} else {
									activeSprite3.applyMove(1, 0);
									if (activeSprite3.x >= activeSprite3.height) {
										activeSprite3.x = activeSprite3.height;
										activeSprite3.mode = 4;
									}
								}
							}
	    					break;
	    				default:
	    					activeSprite3.counter++;
	    					if (activeSprite3.counter >= 12) {
	    						activeSprite3.boost = 0;
	    						activeSprite3.counter = 0;
	    						if (activeSprite3.mode == 3) {
	    							activeSprite3.mode = 2;
	    						} else {
	    							activeSprite3.mode = 1;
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
    				Sprite activeSprite5 = activeSprite;
	    			switch (activeSprite.mode) {
	    			case 1:
						activeSprite5.frame = 1;
						activeSprite5.counter++;
						if (activeSprite5.counter >= 12) {
							activeSprite5.counter = 0;
							activeSprite5.mode = 2;
							activeSprite5.frame = 2;
							// Adding the old height and subtracting the new keeps y + height
							// fixed, so the bottom edge stays put. Example: animHeights[1] = 10
							// and [2] = 20 move y from 100 to 90, and the bottom stays at 110.
							// Flipped sprites are not shifted.
							if (activeSprite5.flipped == 0) {
								activeSprite5.y = (short) (activeSprite5.y + activeSprite5.world.animHeights[1]
										- activeSprite5.world.animHeights[activeSprite5.frame]);
							}
						}
	    				break;
	    			case 2:
	    				activeSprite5.mode = 3;
						activeSprite5.frame = 3;
						if (activeSprite5.flipped == 0) {
							activeSprite5.y = (short) (activeSprite5.y + activeSprite5.world.animHeights[2]
									- activeSprite5.world.animHeights[activeSprite5.frame]);
						}
	    				break;
	    			case 3:
	    				activeSprite5.counter++;
						activeSprite5.frame = 3;
						if (activeSprite5.counter >= 12) {
							activeSprite5.counter = 0;
							activeSprite5.mode = 4;
							activeSprite5.frame = 2;
							if (activeSprite5.flipped == 0) {
								activeSprite5.y = (short) (activeSprite5.y + activeSprite5.world.animHeights[3]
										- activeSprite5.world.animHeights[activeSprite5.frame]);
							}
						}
	    				break;
	    			default:
	    				activeSprite5.mode = 1;
						activeSprite5.frame = 1;
						if (activeSprite5.flipped == 0) {
							activeSprite5.y = (short) (activeSprite5.y + activeSprite5.world.animHeights[2]
									- activeSprite5.world.animHeights[activeSprite5.frame]);
						}
	    				break;
	    			}
					activeSprite.updateBounds(3);
					// It can hurt only outside mode 1, that is on frames 2 and 3, and only while
					// the world's attackDisabled is false.
					if (activeSprite.mode != 1 && !activeSprite.world.attackDisabled) {
	    				activeSprite.checkHit();
	    			}
					break;
					
    			case 6: // 可见时定时生成新精灵
    				Sprite activeSprite6 = activeSprite;
	    			switch (activeSprite.mode) {
	    			case 1:
						// Counts only while visible, which was set at the end of the previous
						// pass. linkId 0 waits 20 ticks and any other linkId waits 6.
						if (activeSprite6.visible == 1) {
							activeSprite6.counter++;
							if (activeSprite6.linkId == 0) {
								if (activeSprite6.counter >= 20) {
									activeSprite6.counter = 0;
									activeSprite6.mode = 2;
									activeSprite6.frame = 5;
								}
							} else if (activeSprite6.counter >= 6) {
								activeSprite6.counter = 0;
								activeSprite6.mode = 2;
								activeSprite6.frame = 5;
							}
						}
						break;
	    			case 2:
	    				activeSprite6.counter++;
	    				if (activeSprite6.counter >= 4) {
							activeSprite6.counter = 0;
							activeSprite6.frame = 4;
							activeSprite6.mode = 3;
						}
						break;
	    			// Fires on the tick after frame 4 appears and goes straight back to waiting.
	    			// The first and third arguments depend on flipped, and the value is a third of
	    			// maxValues[1].
	    			case 3:
	    				activeSprite6.mode = 1;
						if (activeSprite6.flipped == 0) {
							activeSprite6.world.spawnActor(3, activeSprite6, 2, activeSprite6.world.maxValues[1] / 3, 0);
						} else {
							activeSprite6.world.spawnActor(2, activeSprite6, 1, activeSprite6.world.maxValues[1] / 3, 0);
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
    				Sprite activeSprite7 = activeSprite;
	    			switch (activeSprite.mode) {
	    			case 1:
	    				activeSprite7.counter++;
	    				if (activeSprite7.linkId == 0) {
	    					if (activeSprite7.counter >= 2) {
	    						activeSprite7.counter = 0;
	    						activeSprite7.mode = 2;
	    						activeSprite7.frame = 7;
	    					}
	    				} else if (activeSprite7.counter >= 2) {
	    					activeSprite7.counter = 0;
	    					activeSprite7.mode = 2;
	    					activeSprite7.frame = 7;
	    				}
	    				break;
	    			case 2:
	    				activeSprite7.counter++;
	    				if (activeSprite7.counter >= 2) {
							activeSprite7.counter = 0;
							activeSprite7.frame = 8;
							activeSprite7.mode = 3;
						}
	    				break;
	    			case 3:
	    				activeSprite7.counter++;
	    				if (activeSprite7.counter >= 2) {
							activeSprite7.counter = 0;
							activeSprite7.frame = 18;
							activeSprite7.mode = 4;
						}
	    				break;
	    			case 4:
	    				activeSprite7.counter++;
	    				if (activeSprite7.counter >= 2) {
							activeSprite7.counter = 0;
							activeSprite7.frame = 19;
							activeSprite7.mode = 1;
						}
	    				break;
	    			default:
	    				break;
	    			}
	    			// Frame -1 skips both bounds and hit checks. Hits count only in modes 2 to 4.
	    			if (activeSprite.frame != -1) {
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
    			// ends with state -1. Either end clears the world's eventTriggered, and states
    			// other than 0 and 1 are left alone.
    			case 11: // state 0 逐步展开，state 1 逐步收回
    				if (activeSprite.state == 0 || activeSprite.state == 1) {
    					Sprite activeSprite8 = activeSprite;
	    				switch (activeSprite.mode) {
	    				case 1:
	    					if (activeSprite8.state == 0) {
	    						activeSprite8.counter++;
								if (activeSprite8.counter >= 2) {
									activeSprite8.counter = 0;
									activeSprite8.mode = 2;
									activeSprite8.step = 1;
									activeSprite8.frame = 14;
								}
	    					} else if (activeSprite8.state == 1) {
	    						activeSprite8.counter++;
								if (activeSprite8.counter >= 2) {
									activeSprite8.counter = 0;
									activeSprite8.mode = 2;
									activeSprite8.step = 4;
									activeSprite8.frame = 14;
								}
	    					}
	    					break;
	    				case 2:
	    					if (activeSprite8.state == 0) {
								activeSprite8.counter++;
								// counter was reset to 0 in the previous state, so here it is
								// always 1 and step moves every tick.
								if (activeSprite8.counter > 0) {
									activeSprite8.counter = 0;
									activeSprite8.step++;
									activeSprite8.frame = 14;
									activeSprite8.mode = 2;
									if (activeSprite8.step >= 4) {
										activeSprite8.mode = 3;
										activeSprite8.step = 4;
									}
								}
	    					} else if (activeSprite8.state == 1) {
	    						activeSprite8.counter++;
								if (activeSprite8.counter > 0) {
									activeSprite8.counter = 0;
									activeSprite8.step--;
									activeSprite8.frame = 14;
									activeSprite8.mode = 2;
									if (activeSprite8.step <= 1) {
										activeSprite8.mode = 3;
										activeSprite8.step = 1;
									}
								}
	    					}
	    					break;
	    					
	    				case 3:
	    					if (activeSprite8.state == 0) {
								activeSprite8.mode = 3;
								activeSprite8.step = 4;
								activeSprite8.state = 2;
								activeSprite8.world.eventTriggered = false;
							} else if (activeSprite8.state == 1) {
								activeSprite8.mode = 4;
							}
	    					break;
	    				case 4:
	    					activeSprite8.frame = 14;
							activeSprite8.step = 1;
							activeSprite8.mode = 4;
							activeSprite8.state = -1;
							activeSprite8.world.eventTriggered = false;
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
				if (activeSprite.type == 11 && activeSprite.step == 4) {
					if (activeSprite.right >= activeSprite.world.cameraX2 - 640 && activeSprite.left <= activeSprite.world.cameraX2 + 640
							&& activeSprite.top >= activeSprite.world.cameraY
							&& activeSprite.bottom <= activeSprite.world.cameraY + 240) {
						activeSprite.visible = 1;
					} else {
						activeSprite.visible = 0;
					}
				} else if (activeSprite.x + activeSprite.hitWidth >= activeSprite.world.cameraX2
						&& activeSprite.x <= activeSprite.world.cameraX2 + 320
						&& activeSprite.y + activeSprite.hitHeight >= activeSprite.world.cameraY
						&& activeSprite.y <= activeSprite.world.cameraY + 240) {
					activeSprite.visible = 1;
				} else {
					activeSprite.visible = 0;
				}
			}
    	}
	}
    
   //计数器加一，达到上限时归零并返回true
    public static boolean tickCounter(int[] arr, int i, int x) {
    	// Fires every x calls: with x = 15 it returns true on the 15th call from 0 and restarts. A
    	// slot already at or above x resets on the next call.
    	arr[i]++;
		if (arr[i] >= x) {
			arr[i] = 0;
			return true;
		}
		return false;
	}
    
    //受到分数为damage的攻击损耗生命
    public final void takeDamage(int damage) {
    	
    	// damage2 keeps the incoming amount so the block can compare it with the adjusted one.
    	int damage2 = damage;
		// Nothing is deducted when clampDisabled is set or health is already 0 or below. With
		// hitFlag set the deduction is skipped, but the hit reaction below still runs.
		if (!clampDisabled && player.health > 0) {
			if (!hitFlag) {
				 if (canSave) {
					damage = 0; //无敌
				 }

				if (bonusValues[17] != 0) { //有剑气 
					// The block cost is damage × bonusValues[17] × bonusPercent / 100, and
					// nonZeroOrOne raises it to 1 when it truncates to 0. The block runs only if
					// stunTimer covers that cost. stunTimer is then moved by the gap between the
					// original and the adjusted damage and floored at 0.
					if (player.stunTimer >= nonZeroOrOne(damage * bonusValues[17] * bonusPercent / 100, bonusValues[17])) {
						 //阻挡
						damage += nonZeroOrOne(damage * bonusValues[17] * bonusPercent / 100, bonusValues[17]) ;
						if (damage2 - damage < 0) {
							player.stunTimer = player.stunTimer + (damage2 - damage);
						} else {
							player.stunTimer = player.stunTimer - (damage2 - damage);
						}
						if (player.stunTimer < 0) {
							player.stunTimer = 0;
						}
					 } else {
						hud.showMessageWithValue("剑气不足无法抵御", 1);
					 }
				}

				// The adjusted damage is both passed to the HUD, offset from the player's
				// position, and subtracted. Health may drop below 0, and checkPlayerDeath handles
				// that.
				hud.addSprite(damage, player.x + 8, player.y - 20, 2);
				player.health -= damage;
			}

			if (player.health > 0) {
				// Actions 15 and above, pause, or hitFlag keep the current action. Action 6 also
				// ends autoMode before switching to action 4.
				if (player.action < 15 && !paused && !hitFlag) {
					if (player.action == 6) {
						autoMode = false;
					}
					player.action = 4;
				}
				// Starts the window that updateTimers counts in flags[10].
				attackDisabled = true;
				player.advanceAnimation(0);
			}
		}

		// Runs whatever clampDisabled or health are. It takes the first visible type 5 effect with
		// vars[6] = 1, disarms it, moves it to y 10000 and clears hitFlag. Setting i to 1000 ends
		// the loop after that one match.
		if (bossPhase != 0 && hitFlag) {
			for (int i = 0; i < actors2.length; i++) {
				if (actors2[i].visible == 1 && actors2[i].type == 5 && actors2[i].vars[6] == 1) {
					actors2[i].vars[0] = 0;
					isEnemyTurn = true;
					actors2[i].vars[6] = 0;
					actors2[i].y = 10000;
					attackDisabled = true;
					player.advanceAnimation(0);
					hitFlag = false;
					i = 1000; // 结束循环
				}
			}

		}
	}

    //更新受伤计时和无敌计数
    private void updateTimers() {
		if (attackDisabled) {
			// flags[10] counts up from wherever it stands. The window is 15 ticks whenever it
			// starts at 0, and tickCounter leaves it at 0 after each clear.
			if (tickCounter(flags, 10, 15)) {
				attackDisabled = false;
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
		if (dying && player.frame >= 4) {
			if (!dialogOpen && tickCounter(flags, 12, 8)) {
				// Levels 0 and 1 fade back to returnLevel, and every other level hands over to
				// inventory.setAction(7). Both paths clear input and autoMode.
				if (level + 1 < 3) {
					fadeOut = true;
					level = returnLevel;
				} else {
					inventory.setAction(7);
				}
				keyCode = 0;
				autoMode = false;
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
    public final void applySkillBonus(BattleActor actorType, int index) {
		// Element type 0 uses bonusValues[7], 1 uses [6], 2 uses [8] and 3 uses [9]. Any other
		// element type gets no bonus.
		switch (elementTypes2[actorType.type]) {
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
    public static int nonZeroOrOne(int i, int bonusIndex) {
		int n = i;
		if (i == 0) {
			if (bonusIndex != 0) {
				n = 1;
			} else {
				n = 0;
			}
		}

		return n;
	}

    public final void grantReward(int item) {
		// Only the first call stores its item in flags[47]. Later calls are ignored while
		// exitRequested2 stays set.
		if (!exitRequested2) {
			exitRequested2 = true;
			flags[47] = item;
		}
	}
    
    //判断区域是否与攻击框重叠
    private boolean isInRegion(int left, int right, int top, int bottom) {
		// True only during attackPhase 4. Across x the attack box only needs to overlap the
		// region, but across y it must lie inside it. Example: region top 0 and bottom 50 with a
		// box from 10 to 60 returns false.
		if (attackPhase == 4 && hitLeft <= right && hitRight >= left && hitBottom <= bottom && hitTop >= top) {
			return true;
		}
		return false;
	}
    
    
}
