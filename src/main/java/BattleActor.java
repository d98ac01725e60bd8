/*
 * Drives one fighting actor on the battlefield. It draws the actor's body, weapon and effect parts
 * from engine sprite tables, steps its frame animation, moves it and keeps it on the tile map,
 * turns incoming attack boxes into damage and reactions, and runs a regular AI state machine and a
 * boss one. Nearly all data lives on the shared GameEngine, and the draw methods pass values
 * through its fields, so each rect loader must run before the draw that reads clipX, clipY, clipW
 * and clipH. The state machines pick state and action; advanceAnimation turns action into frameId
 * and frameIndex, and its end-of-sequence branch writes state back, so AI and animation steer each
 * other. The aiVars slots are scratch space reused by state: [0] is a patrol origin or dash end X,
 * [1] a pause flag, [2] a mode code or cooldown, [3] and [4] counters or a per-tick velocity, and
 * [15] the leg of a multi-step path.
 */
import javax.microedition.lcdui.Canvas;

final class BattleActor extends Effect {

	GameEngine engine;             // 引用 GameEngine 实例，用于访问地图、精灵表和渲染方法
    int nextFrame;               // 动作帧序列中下一帧的位置
    int frameIndex;        // 当前动画帧在动作帧序列中的索引
    int lastAction;        // 上一次动作状态，用于比较动作是否发生变化
    int health;              // 生命值，>0 存活
    /**
     * On the player actor this works as a second capped pool. Gem perk 3 refills it on normal hits
     * up to maxValues[2], and gem perk 18 spends it to pay for bonus damage.
     */
    int stunTimer;
    int attackStrength;                // 攻击力，发射攻击时传入
    int defense;             // 防御，普通伤害按 伤害 * 100 / (defense + 100) 计算
    int specialDefense;  // 特殊防御，特殊伤害按 伤害 * 100 / (specialDefense + 100) 计算
    int aiPaused;
    int airborneMode;          // 特殊状态，0 正常，1、2 为受特定攻击后的空中状态
    int targetY;           // 起跳或瞄准移动的目标 Y 坐标
    int jumpTicks;       // 跳跃或飞行帧计数器
    int moveMode;           // 移动模式，1 为不做墙壁检测的移动
    int sheetIndex;       // 特效动画表索引
    int knockbackTick;          // 计时器，受特定攻击时清零
	boolean knockedBack;           // 受特定攻击时置位的标志
    boolean isFrozen;            // 为 true 时动作 4/12 停在最后一帧，受击后清除
    int subSpritesActive;           // 子精灵激活标志，0 无，1 有活动子精灵
	private int sweepDir;      // 往返移动的方向标志
    /**
     * Slot layout as used here: [1] and [2] are X and Y, [4] is the homing speed and [5] its
     * per-tick increase, [6] and [7] are the Y and X steps, [8] is the phase (0 charge, 1 launch,
     * 2 homing, 3 impact), [9] counts launch ticks, [10] is the impact frame, [12] the flight
     * frame and [13] the charge frame.
     */
    short subSprites[][];    // 子精灵数组，每项 14 个参数
    private int targetX;  // 瞄准移动的目标 X 坐标
    private int savedXPos;  // 瞄准出发前保存的 X 坐标，用于返回
    private int savedYPos;  // 瞄准出发前保存的 Y 坐标，用于返回
    int eliteLevel;
    int markerTimer;            // NPC marker timer: the marker shows while it is above 0
    int frameTimer, velocityX, velocityY;
    boolean hittable;
    int critEffect;                   // 暴击标志，为 1 时保留 aiVars[7] 的 -1
    private int hitLeft;    // 瞄准移动时的自身检测框
    private int hitRight;
    private int hitTop;
    private int hitBottom;
    private int targetLeft;   // 瞄准移动时的目标检测框
    private int targetRight;
    private int targetTop;
    private int targetBottom;

	/**
	 * 构造函数 - 初始化 BattleActor
	 *
	 * @param engine GameEngine 实例
	 * @param type 敌人/角色类型
	 */
	public BattleActor(GameEngine engine, int type) {
		// The engine reference is the only route to maps, sprite tables, input state, the player
		// and the renderer. Every method reads it, so it must be set before any other call.
		this.engine = engine;
		this.type = type;
		// Nineteen AI scratch slots. The highest fixed index used in this class is 16, but the
		// enemyAi, bossAi and bossPhase1Ai rows name a slot to write, so the size must cover every
		// slot those tables use.
		this.aiVars = new int[19];
	}

	/**
	 * 绘制主体部件
	 *
	 * @param part 身体部件索引
	 * @param frameOffset 帧偏移量
	 */
	public final void drawPrimaryFrame(int part, int frameOffset) {
		// Facing 0 draws the part at its table offset. Any other facing mirrors it inside
		// bodyWidth, so the part lands at the same distance from the opposite edge.
		if (this.facing == 0) {
			// The frame load must come first. It fills clipX, clipY, clipW and clipH on the
			// engine, and drawRegion then reads those shared fields.
			this.engine.setClipFromGuangClips(this.engine.clipIndex - frameOffset, this.engine.weaponCategory);
			// The trailing pair passes -cameraX + offsetX and -cameraY. offsetX is shared engine
			// state, so a value left by drawSubSprites (-10) or drawSpawnedSprites (0 or 5) also
			// shifts these parts until it is set again.
			this.engine.canvas.drawImageClip(this.engine.guangImages[this.engine.weaponCategory], this.engine.clipX,
					this.engine.clipY, this.engine.clipW, this.engine.clipH,
					this.posX + this.engine.bodyClips[this.type][this.frameId][part][1],
					this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0,
					this.engine.drawTransform, -this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
		} else {
			this.engine.setClipFromGuangClips(this.engine.clipIndex - frameOffset, this.engine.weaponCategory);
			if (this.engine.clipRotated == 0) {
				// Mirror X is posX + bodyWidth - (clipW + offset). For example, posX 100,
				// bodyWidth 40, clipW 10 and offset 5 give 125.
				this.engine.canvas.drawImageClip(this.engine.guangImages[this.engine.weaponCategory], this.engine.clipX,
						this.engine.clipY, this.engine.clipW, this.engine.clipH,
						this.posX + this.engine.bodyWidth
								- (this.engine.clipW + this.engine.bodyClips[this.type][this.frameId][part][1]),
						this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
						-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
			} else {
				// With clipRotated set, the on-screen width of the region is clipH rather than
				// clipW, so the mirror subtracts clipH.
				this.engine.canvas.drawImageClip(this.engine.guangImages[this.engine.weaponCategory], this.engine.clipX,
						this.engine.clipY, this.engine.clipW, this.engine.clipH,
						this.posX + this.engine.bodyWidth - this.engine.clipH
								- this.engine.bodyClips[this.type][this.frameId][part][1],
						this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
						-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
			}
		}
	}

	/**
	 * 绘制武器部件
	 *
	 * @param part 身体部件索引
	 * @param frameOffset 帧偏移量（未使用）
	 */
	public final void drawWeapon(int part, int frameOffset) {
		if (this.facing == 0) {
			// Weapon rects are numbered from 155 in clipIndex, so this subtraction gives the
			// weapon's own frame number. The frameOffset argument is ignored.
			this.engine.setFrameFromWeaponFrames(this.engine.clipIndex - 155);
			// clipSheet is offset by 6 into row 7 of effectSheetGroups. Image slot 36 holds the
			// weapon picture, and it is swapped for the current grade before each draw.
			if (this.engine.effectSheetGroups[7][this.engine.clipSheet - 6] == 36) {
				this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]] = null;
				// In gameState 3 slot 36 is left null, and the null check below then skips the
				// facing-0 weapon draw entirely.
				if (this.engine.gameState != 3) {
					// attackType 0 to 2 index weaponImages directly, and higher values subtract 1.
					// So attackType 2 and 3 both use image 2, and attackType 4 uses image 3.
					if (this.engine.attackType <= 2) {
						this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]] = this.engine.weaponImages[this.engine.attackType];
					} else {
						this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]] = this.engine.weaponImages[this.engine.attackType - 1];
					}
				}
			}

			// Any sheet slot still null is skipped rather than drawn, including slot 36 when it
			// was cleared above.
			if (this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]] != null) {
				this.engine.canvas.drawImageClip(
						this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]], this.engine.clipX,
						this.engine.clipY, this.engine.clipW, this.engine.clipH,
						this.posX + this.engine.bodyClips[this.type][this.frameId][part][1],
						this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
						-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
			}
		} else {
			// Facing 1 loads the same weapon rect. Slot 36 is refreshed only on the sheet 10 path
			// below, so other sheets draw whatever image the slot already holds.
			this.engine.setFrameFromWeaponFrames(this.engine.clipIndex - 155);
			// With facing 1, sheet 10 is not mirrored: it is drawn at the facing-0 offset with
			// transform 0. It is also the only facing-1 path that refreshes slot 36, and it does
			// so without the gameState 3 test used above.
			if (this.engine.clipSheet != 10) {
				if (this.engine.clipRotated == 0) {
					this.engine.canvas.drawImageClip(
							this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]],
							this.engine.clipX, this.engine.clipY, this.engine.clipW, this.engine.clipH,
							this.posX + this.engine.bodyWidth
									- (this.engine.clipW + this.engine.bodyClips[this.type][this.frameId][part][1]),
							this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
							-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
				} else {
					this.engine.canvas.drawImageClip(
							this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]],
							this.engine.clipX, this.engine.clipY, this.engine.clipW, this.engine.clipH,
							this.posX + this.engine.bodyWidth - this.engine.clipH
									- this.engine.bodyClips[this.type][this.frameId][part][1],
							this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
							-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
				}
			} else {
				if (this.engine.effectSheetGroups[7][this.engine.clipSheet - 6] == 36) {
					this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]] = null;
					if (this.engine.attackType <= 2) {
						this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]] = this.engine.weaponImages[this.engine.attackType];
					} else {
						this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]] = this.engine.weaponImages[this.engine.attackType - 1];
					}
				}

				// The transform argument is 0 here instead of drawTransform, so the per-part
				// transform is ignored for this sheet.
				this.engine.canvas.drawImageClip(this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet - 6]],
						this.engine.clipX, this.engine.clipY, this.engine.clipW, this.engine.clipH,
						this.posX + this.engine.bodyClips[this.type][this.frameId][part][1],
						this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, 0,
						-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
			}
		}
	}

	/**
	 * 绘制第二组部件
	 *
	 * @param part 身体部件索引
	 * @param frameOffset 帧偏移量
	 */
	public final void drawSecondaryFrame(int part, int frameOffset) {
		// The layout rules match drawPrimaryFrame, but rects come from setClipFromEguangClips and
		// pixels from eguangImages, both picked by weaponCategory. Facing 1 mirrors inside
		// bodyWidth, and clipRotated switches the mirrored width from clipW to clipH.
		if (this.facing == 0) {
			this.engine.setClipFromEguangClips(this.engine.clipIndex - frameOffset, this.engine.weaponCategory);
			this.engine.canvas.drawImageClip(this.engine.eguangImages[this.engine.weaponCategory], this.engine.clipX, this.engine.clipY,
					this.engine.clipW, this.engine.clipH,
					this.posX + this.engine.bodyClips[this.type][this.frameId][part][1],
					this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
					-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
		} else {
			this.engine.setClipFromEguangClips(this.engine.clipIndex - frameOffset, this.engine.weaponCategory);
			if (this.engine.clipRotated == 0) {
				this.engine.canvas.drawImageClip(this.engine.eguangImages[this.engine.weaponCategory], this.engine.clipX, this.engine.clipY,
						this.engine.clipW, this.engine.clipH,
						this.posX + this.engine.bodyWidth
								- (this.engine.clipW + this.engine.bodyClips[this.type][this.frameId][part][1]),
						this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
						-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
			} else {
				this.engine.canvas.drawImageClip(this.engine.eguangImages[this.engine.weaponCategory], this.engine.clipX, this.engine.clipY,
						this.engine.clipW, this.engine.clipH,
						this.posX + this.engine.bodyWidth - this.engine.clipH
								- this.engine.bodyClips[this.type][this.frameId][part][1],
						this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
						-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
			}
		}
	}

	/**
	 * 绘制特效部件
	 *
	 * @param part 身体部件索引
	 * @param frameOffset 帧偏移量（未使用）
	 */
	public final void drawWeaponImagePart(int part, int frameOffset) {
		if (this.facing == 0) {
			// Effect rects are numbered from 97 in clipIndex. As with the weapon, frameOffset is
			// ignored.
			this.engine.setClipFromWeaponClips(this.engine.clipIndex - 97);
			// Every effect part comes from the single weaponImage. drawWeapon, by contrast, picks
			// a sheet through effectSheetGroups row 7.
			this.engine.canvas.drawImageClip(this.engine.weaponImage, this.engine.clipX, this.engine.clipY, this.engine.clipW,
					this.engine.clipH, this.posX + this.engine.bodyClips[this.type][this.frameId][part][1],
					this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
					-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
		} else {
			this.engine.setClipFromWeaponClips(this.engine.clipIndex - 97);
			if (this.engine.clipRotated == 0) {
				this.engine.canvas.drawImageClip(this.engine.weaponImage, this.engine.clipX, this.engine.clipY, this.engine.clipW,
						this.engine.clipH,
						this.posX + this.engine.bodyWidth
								- (this.engine.clipW + this.engine.bodyClips[this.type][this.frameId][part][1]),
						this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0, this.engine.drawTransform,
						-this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
			} else {
				this.engine.canvas
						.drawImageClip(this.engine.weaponImage, this.engine.clipX, this.engine.clipY, this.engine.clipW,
								this.engine.clipH,
								this.posX + this.engine.bodyWidth - this.engine.clipH
										- this.engine.bodyClips[this.type][this.frameId][part][1],
								this.posY + this.engine.bodyClips[this.type][this.frameId][part][2], 0,
								this.engine.drawTransform, -this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
			}
		}
	}

	/**
	 * 绘制子精灵 - 按各子精灵的阶段渲染
	 *
	 * @param target 目标精灵，阶段 3 的特效画在它身上
	 */
	public final void drawSubSprites(Effect target) {
		// Sub-sprites draw only while subSpritesActive is 1. checkSubSpriteHits clears that flag
		// when any sprite finishes its impact, which hides every other slot too.
		if (this.subSprites != null && this.subSpritesActive == 1) {
			for (int idx = 0; idx < this.subSprites.length; ++idx) {
				if (null != this.subSprites[idx]) {
					// Phase 0 shows the charge animation at the actor's own position.
					// chargeSequence maps the charge tick in slot 13 to a chargeFrames entry, and
					// each part of that entry gives a rect index, X and Y offsets and a transform
					// value.
					if (this.subSprites[idx][8] == 0) {
						// offsetX is shared engine state. It is set here for every spawn-phase
						// sprite and stays set for whatever draws next.
						this.engine.offsetX = -10;
						this.engine.offsetY2 = 0;
						for (int part = 0; part < this.engine.chargeFrames[this.engine.chargeSequence[this.subSprites[idx][13]]].length; ++part) {
							this.engine.setDrawTransform(1,
									this.engine.chargeFrames[this.engine.chargeSequence[this.subSprites[idx][13]]][part][3], 1);
							this.engine.clipIndex = this.engine.chargeFrames[this.engine.chargeSequence[this.subSprites[idx][13]]][part][0];
							this.engine.effectCount = this.engine.chargeClips.length;
							// Parts whose rect index is at or past the end of chargeClips are
							// skipped, so a frame can list parts that have no rect.
							if (this.engine.clipIndex < this.engine.effectCount) {
								short[][] rects = this.engine.chargeClips;
								int rectIndex = this.engine.clipIndex;
								// The rect row is copied field by field from chargeClips here
								// instead of going through loadFrame: the sheet is in column 0,
								// and X, Y, W and H are in columns 1 to 4.
								this.engine.clipSheet = rects[rectIndex][0];
								this.engine.clipX = rects[rectIndex][1];
								this.engine.clipY = rects[rectIndex][2];
								this.engine.clipW = rects[rectIndex][3];
								this.engine.clipH = rects[rectIndex][4];
								this.engine.canvas.drawImageClip(
										this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet]],
										this.engine.clipX,
										this.engine.clipY,
										this.engine.clipW,
										this.engine.clipH,
										this.posX
												+ this.engine.chargeFrames[this.engine.chargeSequence[this.subSprites[idx][13]]][part][1],
										this.posY
												+ this.engine.chargeFrames[this.engine.chargeSequence[this.subSprites[idx][13]]][part][2],
										0, this.engine.drawTransform, -this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
							}
						}
					} else if (this.subSprites[idx][8] == 3) {
						// Phase 3 plays the impact animation from row 0 of sheet 5, at the frame
						// held in slot 10, which checkSubSpriteHits advances. sheetIndex is an
						// instance field, so choosing sheet 5 here leaves it set after the call.
						this.sheetIndex = 5;
						for (int part = 0; part < this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][0][this.subSprites[idx][10]]].length; ++part) {
							this.engine.setDrawTransform(1,
									this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][0][this.subSprites[idx][10]]][part][3],
									1);
							this.engine.clipIndex = this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][0][this.subSprites[idx][10]]][part][0];
							this.engine.effectCount = this.engine.magicClips[this.sheetIndex].length;
							if (this.engine.clipIndex < this.engine.effectCount) {
								this.engine.loadFrame(this.engine.magicClips, this.sheetIndex, this.engine.clipIndex);
								// A type-22 target centres the effect using this actor's own size
								// entry (type + 2); any other target uses entry 0. For example,
								// target posX 100 with a width of 40 puts the X origin at 120
								// before the part offset, and Y uses the target's posY minus half
								// the height.
								if (target.type == 22) {
									this.engine.canvas
											.drawImageClip(this.engine.effectSheets[this.engine.effectImageIds[this.sheetIndex][0]],
													this.engine.clipX, this.engine.clipY, this.engine.clipW,
													this.engine.clipH,
													target.posX + this.engine.spriteWidths[this.type + 2]
															/ 2
															+ this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][0][this.subSprites[idx][10]]][part][1],
													target.posY - this.engine.spriteHeights[this.type + 2]
															/ 2
															+ this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][0][this.subSprites[idx][10]]][part][2],
													0, this.engine.drawTransform, -this.engine.cameraX + this.engine.offsetX,
													-this.engine.cameraY);
								} else {
									this.engine.canvas
											.drawImageClip(this.engine.effectSheets[this.engine.effectImageIds[this.sheetIndex][0]],
													this.engine.clipX, this.engine.clipY, this.engine.clipW,
													this.engine.clipH,
													target.posX
															+ this.engine.spriteWidths[0]
															/ 2
															+ this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][0][this.subSprites[idx][10]]][part][1],
													target.posY
															- this.engine.spriteHeights[0]
															/ 2
															+ this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][0][this.subSprites[idx][10]]][part][2],
													0, this.engine.drawTransform, -this.engine.cameraX + this.engine.offsetX,
													-this.engine.cameraY);
								}
							}
						}
					} else if (this.subSprites[idx][8] == 1 || this.subSprites[idx][8] == 2) {
						// Bullets are drawn with the camera offset only. No offsetX applies,
						// and the position is the sub-sprite's own rather than the actor's.
						this.engine.canvas.drawImageAt(this.engine.bulletImage, this.subSprites[idx][1],
								this.subSprites[idx][2], 0, -this.engine.cameraX, -this.engine.cameraY);
					}
				}
			}
		}
	}

	/**
	 * 绘制生成的精灵 - 渲染处于阶段 0、1 的子精灵
	 */
	public final void drawSpawnedSprites() {
		if (this.subSprites != null && this.subSpritesActive == 1) {
			for (int idx = 0; idx < this.subSprites.length; ++idx) {
				// Only phases 0 and 1 draw here. A sprite in phase 0 is therefore drawn by both
				// this method and drawSubSprites, each with a different animation.
				if (null != this.subSprites[idx]
						&& this.subSprites[idx][8] >= 0
						&& this.subSprites[idx][8] < 2) {
					// Facing 1 shifts the draw 5 px through offsetX, and offsetY2 is zeroed either
					// way. These writes stay on the engine for later draws.
					if (this.facing == 1) {
						this.engine.offsetX = 5;
						this.engine.offsetY2 = 0;
					} else {
						this.engine.offsetX = 0;
						this.engine.offsetY2 = 0;
					}

					this.sheetIndex = 5;
					// The frame comes from row 1 of sheet 5 at the flight frame in slot 12.
					// updateSubSprites advances that frame and loops it over the row's last four
					// frames.
					for (int part = 0; part < this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][1][this.subSprites[idx][12]]].length; ++part) {
						this.engine.setDrawTransform(0,
								this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][1][this.subSprites[idx][12]]][part][3],
								0);
						this.engine.clipIndex = this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][1][this.subSprites[idx][12]]][part][0];
						this.engine.effectCount = this.engine.magicClips[this.sheetIndex].length;
						if (this.engine.clipIndex < this.engine.effectCount) {
							this.engine.loadFrame(this.engine.magicClips, this.sheetIndex, this.engine.clipIndex);
							// The sprite is drawn relative to the actor, 20 px left of posX, not
							// at its own position in slots 1 and 2.
							this.engine.canvas.drawImageClip(
									this.engine.effectSheets[this.engine.effectSheetGroups[7][this.engine.clipSheet]],
									this.engine.clipX,
									this.engine.clipY,
									this.engine.clipW,
									this.engine.clipH,
									this.posX
											- 20
											+ this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][1][this.subSprites[idx][12]]][part][1],
									this.posY
											+ this.engine.animations[this.sheetIndex][this.engine.animationTable[this.sheetIndex][1][this.subSprites[idx][12]]][part][2],
									0, this.engine.drawTransform, -this.engine.cameraX + this.engine.offsetX, -this.engine.cameraY);
						}
					}
				}
			}
		}
	}

	/**
	 * 移动方向 - 将角色沿朝向移动
	 *
	 * @param distance 移动距离
	 */
	public final void moveByDirection(int distance) {
		// Facing 1 moves toward larger X; any other facing value moves toward smaller X.
		if (this.facing == 1) {
			this.posX += distance;
		} else {
			this.posX -= distance;
		}

		// With input locked the position still changes but action is left alone, so the actor
		// slides without switching to walk action 1.
		if (!this.engine.inputLocked) {
			this.action = 1;
		}
	}

	/**
	 * 垂直位移 - 上下移动角色
	 *
	 * @param unused 未使用
	 * @param direction 1 为下移，其他为上移
	 */
	public final void nudgeY(int unused, int direction) {
		// The step is a fixed 8 px; the first argument is never read.
		if (direction == 1) {
			this.posY += 8;
		} else {
			this.posY -= 8;
		}

		// Unlike moveByDirection, this sets action 1 even when input is locked.
		this.action = 1;
	}

	/**
	 * 前进动画 - 更新角色的动画帧
	 * 这是角色动画系统的核心方法
	 *
	 * @param typeOffset 动作表的类型偏移，为 0 时执行按键与连招相关处理
	 */
	public final void advanceAnimation(int typeOffset) {
		// typeOffset picks the actionFrames row as type + typeOffset. Offset 0 runs the key checks
		// here and the combo handling below; positive offsets take the enemy branch, which writes
		// state.
		if (typeOffset == 0) {
			// Walking ends when no movement key is pressed or held. The horizontal key set is 52,
			// 54, -3 and -4. When townMode is 1, the vertical set 50, 56, -1 and -2 also keeps
			// walking alive. A forced walk is never cancelled.
			if (this.action == 1
					&& !this.engine.scriptedStage
					&& (!this.engine.keyDown
							&& !this.engine.heldKeyActive
							|| !this.engine.keyDown
							&& this.engine.heldKey != Canvas.KEY_NUM4
							&& this.engine.heldKey != Canvas.KEY_NUM6
							&& this.engine.heldKey != -3
							&& this.engine.heldKey != -4)
							&& (this.engine.townMode != 1 || !this.engine.keyDown
									&& !this.engine.heldKeyActive
									|| !this.engine.keyDown
									&& this.engine.heldKey != Canvas.KEY_NUM2
									&& this.engine.heldKey != Canvas.KEY_NUM8
									&& this.engine.heldKey != -1
									&& this.engine.heldKey != -2)) {
				this.action = 0;
			}

			// gameState 25 is stricter. A walk ends as soon as neither keyDown nor heldKeyActive
			// is set, whatever key is held, and even in a scripted stage.
			if (this.engine.gameState == 25 && this.action == 1 && !this.engine.keyDown
					&& !this.engine.heldKeyActive) {
				this.action = 0;
			}
		}

		// A new action restarts at frame 0. lastAction is written only when a frame is actually
		// taken below, so while bossDefeated pauses animation the restart stays pending.
		if (this.lastAction != this.action) {
			this.nextFrame = 0;
		}

		// While isFrozen, actions 4 and 12 hold on their last frame instead of looping. Being hit
		// clears isFrozen.
		if (this.isFrozen && typeOffset != 0 && (this.action == 4 || this.action == 12)
				&& this.nextFrame >= this.engine.actionFrames[this.type + typeOffset][this.action].length) {
			this.nextFrame = this.engine.actionFrames[this.type + typeOffset][this.action].length - 1;
		}

		// While launched (airborneMode 1), hit action 4 holds on its last frame for as long as the
		// actor stays up, and the whole end-of-sequence branch below is skipped.
		if (this.airborneMode == 1 && this.action == 4) {
			if (this.nextFrame >= this.engine.actionFrames[this.type + typeOffset][this.action].length) {
				this.nextFrame = this.engine.actionFrames[this.type + typeOffset][this.action].length - 1;
			}
		} else if (this.nextFrame >= this.engine.actionFrames[this.type + typeOffset][this.action].length) {
			// Past the last frame, the code below chooses where the sequence restarts and which
			// action follows. For positive offsets it also moves the AI state.
			if (typeOffset == 0) {
				this.engine.actionBusy = false;
				// Combo finishers are actions 17 to 21 with weaponCategory 0, or action 21 with
				// category 1. If the finished action is the one attackStep points at (14 plus its
				// comboTable entry), the step goes back to 0. colIndex is reset either way.
				if ((this.action >= 17 && this.engine.weaponCategory == 0 || this.engine.weaponCategory == 1
						&& this.action >= 21) && this.action < 22) {
					if (this.action == 14 + this.engine.comboTable[this.engine.weaponCategory][this.engine.attackStep]) {
						this.engine.attackStep = 0;
					}

					this.engine.colIndex = 0;
				}

				// Actions 22 to 24 chain through comboTable row 2 on their own: attackStep
				// advances and the action becomes 14 plus the next entry. Past the end it stays on
				// entry 2, so with a three-entry row and attackStep reaching 3, the action is 14 +
				// comboTable[2][2].
				if (this.action >= 22 && this.action <= 24) {
					this.engine.attackStep++;
					if (this.engine.attackStep >= this.engine.comboTable[2].length) {
						this.action = 14 + this.engine.comboTable[2][2];
					} else {
						this.action = 14 + this.engine.comboTable[2][this.engine.attackStep];
					}
				}

				// Any finished action from 15 to 22 clears flags[6], which the combo step below
				// also clears.
				if (this.action >= 15 && this.action <= 22) {
					this.engine.flags[6] = 0;
				}
			}

			// Column 0 of actionEndFrames is how many trailing frames repeat. A value of 0
			// restarts at frame 0, and n restarts at length - n. With 10 frames and n 3 the
			// sequence restarts at frame 7, so frames 7 to 9 loop.
			try {
				if (this.engine.actionEndFrames[this.type + typeOffset][this.action][0] == 0) {
					this.nextFrame = 0;
				} else {
					this.nextFrame = this.engine.actionFrames[this.type + typeOffset][this.action].length
							- this.engine.actionEndFrames[this.type + typeOffset][this.action][0];
				}
			} catch (Exception e) {
				System.out.println("动作报错type+p:" + (this.type + typeOffset)
						+ "action:" + this.action);
			}

			// Positive offsets are the enemy side. An action of 15 or more is an attack and leads
			// to a recovery state, action 5 leads to state 11, and a few types switch to another
			// action.
			if (typeOffset > 0) {
				if (this.action >= 15) {
					// Most types recover in state 12 after an attack. Types 5, 9 and 26 use state
					// 14, from which updateStateMachine may send them to back-off state 6.
					if (this.type != 5 && this.type != 9 && this.type != 26) {
						this.state = 12;
					} else {
						// This runs when type 26 finishes action 15 on the boss level and the
						// minion under minionCursor is type 27. A living minion (not in state 11)
						// is sent back to patrol. A dead one is respawned as type 16 in the first
						// free slot of the last six while minionsKilled is under 6. Otherwise the
						// first length - 7 slots are all respawned as type 27, and the kill count
						// and cursor are reset. Each such call also counts toward summonCount.
						if (this.type == 26
								&& this.action == 15
								&& this.engine.level == this.engine.bossLevel
								&& this.engine.enemyActors[this.engine.minionSlots[this.engine.minionCursor]].type == 27) {
							if (this.engine.enemyActors[this.engine.minionSlots[this.engine.minionCursor]].state != 11) {
								this.engine.enemyActors[this.engine.minionSlots[this.engine.minionCursor]].state = 1;
								this.engine.enemyActors[this.engine.minionSlots[this.engine.minionCursor]].aiVars[2] = 0;
								this.engine.enemyActors[this.engine.minionSlots[this.engine.minionCursor]].aiVars[4] = 0;
							} else if (this.engine.minionsKilled < 6) {
								// The search starts six slots from the end. Setting slot to 10000
								// stops it after the first slot whose type is -1.
								for (int slot = this.engine.enemyActors.length - 6; slot < this.engine.enemyActors.length; ++slot) {
									if (this.engine.enemyActors[slot].type == -1) {
										this.engine.stageLoader.respawnEnemy(
												this.engine.minionSpawns[this.engine.minionSlots[this.engine.minionCursor]][0],
												this.engine.minionSpawns[this.engine.minionSlots[this.engine.minionCursor]][1],
												slot, 16);
										slot = 10000;
									}
								}
							} else {
								for (int slot = 0; slot < this.engine.enemyActors.length - 7; ++slot) {
									this.engine.stageLoader.respawnEnemy(
											this.engine.minionSpawns[this.engine.minionSlots[slot]][0],
											this.engine.minionSpawns[this.engine.minionSlots[slot]][1],
											slot, 27);
									this.engine.minionsKilled = 0;
									this.engine.minionCursor = 0;
								}
							}

							this.engine.summonCount++;
							this.engine.minionCursor++;
							// The cursor wraps on each multiple of 6, so it cycles through 0 to 5.
							if (this.engine.minionCursor % 6 == 0) {
								this.engine.minionCursor = 0;
							}
						}

						this.state = 14;
					}

					// aiVars[4] is the recovery timer that tickCounter reads in states 12 and 14,
					// so it must start at 0.
					this.aiVars[4] = 0;
				} else if (this.action == 5) {
					// A finished action 5 puts the actor in state 11 with watchBehind -1, which
					// stops both behind-checks. Type 27 also counts toward minionsKilled. When
					// level + 1 is 71, type 19 only clears bossDefeated and keeps its state.
					if (this.type == 27) {
						this.engine.minionsKilled++;
					}

					if (this.engine.level + 1 == 71) {
						if (this.type == 19) {
							this.engine.bossDefeated = false;
						} else {
							this.state = 11;
							this.watchBehind = -1;
							this.engine.bossDefeated = false;
						}
					} else {
						this.state = 11;
						this.watchBehind = -1;
						this.engine.bossDefeated = false;
					}
				} else if (this.state == 8 && this.action == 4) {
					// In state 8 a finished hit action 4 becomes action 14. Type 14 finishing
					// action 4 or 12 goes to action 8 instead.
					this.action = 14;
				} else if (this.type == 14
						&& (this.action == 4 || this.action == 12)) {
					this.action = 8;
				}
			}

			// Column 1 is the follow-up action: 0 drops to idle action 0, and -1 keeps the current
			// action looping. For offset 0, any other value continues the combo while a key is
			// down and ends it otherwise. For positive offsets, any nonzero value keeps the
			// action.
			this.engine.nextAction = this.engine.actionEndFrames[this.type + typeOffset][this.action][1];
			// With input locked, a finished player attack (action 15 or more) goes to action 3,
			// whatever the table says.
			if (typeOffset == 0 && this.engine.inputLocked && this.action >= 15) {
				this.action = 3;
			} else if (this.engine.nextAction != 0) {
				if (typeOffset == 0 && this.engine.nextAction != -1) {
					if (this.engine.nextAction != 0 && this.engine.keyDown) {
						this.engine.attackStep++;
						this.engine.flags[6] = 0;
						// Running past the end of the combo row resets attackStep and colIndex but
						// leaves action as it is, so the last attack replays from its restart
						// frame.
						if (this.engine.attackStep >= this.engine.comboTable[this.engine.weaponCategory].length) {
							this.engine.attackStep = 0;
							this.engine.colIndex = 0;
						} else {
							this.action = 14 + this.engine.comboTable[this.engine.weaponCategory][this.engine.attackStep];
						}
					} else {
						this.action = 0;
					}
				}
			} else {
				this.action = 0;
			}
		}

		// While bossDefeated is set, no actor takes a new frame except type 19. It advances one
		// frame on every third call, counted in the shared flags[31].
		if (!this.engine.bossDefeated) {
			// frameId is the frame number the draw methods use to index bodyClips. frameIndex is
			// the position within the sequence, which AI code compares with shotTable column 1 and
			// with movement windows.
			this.frameId = this.engine.actionFrames[this.type + typeOffset][this.action][this.nextFrame];
			this.frameIndex = this.nextFrame;
			++this.nextFrame;
			this.lastAction = this.action;
		} else if (this.type == 19) {
			this.engine.flags[31]++;
			if (this.engine.flags[31] >= 3) {
				this.frameId = this.engine.actionFrames[this.type + typeOffset][this.action][this.nextFrame];
				this.frameIndex = this.nextFrame;
				++this.nextFrame;
				this.lastAction = this.action;
				this.engine.flags[31] = 0;
			}
		}
	}

	/**
	 * 初始化子精灵 - 设置子精灵的初始参数
	 *
	 * @param mode 生成位置模式，0 和 1 只生成一个子精灵
	 */
	public final void initSubSprites(int mode) {
		// A missing array is created with three slots, and an existing one is reused. Only empty
		// slots are filled, so sprites already in flight are left alone.
		if (this.subSprites == null) {
			this.subSprites = new short[3][];
		}

		if (this.subSprites != null) {
			for (int idx = 0; idx < this.subSprites.length; ++idx) {
				if (null == this.subSprites[idx]) {
					this.subSprites[idx] = new short[14];
					// mode sets the spawn point. Mode 0 centres on this actor's own size entry
					// (type + 2) and spaces slots 5 px apart. Modes 3, 4 and 5 sit 20 px left of,
					// at, and 20 px right of the centre taken from entry 0. Any other mode spaces
					// slots 5 px apart from the entry-0 centre.
					if (mode == 0) {
						this.subSprites[idx][1] = (short) ((short) this.posX
								+ this.engine.spriteWidths[this.type + 2] / 2 + idx * 5);
						this.subSprites[idx][2] = (short) ((short) this.posY - this.engine.spriteHeights[this.type + 2] / 2);
					} else if (mode == 3) {
						this.subSprites[idx][1] = (short) ((short) this.posX
								+ this.engine.spriteWidths[0] / 2 - 20);
						this.subSprites[idx][2] = (short) ((short) this.posY - this.engine.spriteHeights[0] / 2);
					} else if (mode == 4) {
						this.subSprites[idx][1] = (short) ((short) this.posX
								+ this.engine.spriteWidths[0] / 2);
						this.subSprites[idx][2] = (short) ((short) this.posY - this.engine.spriteHeights[0] / 2);
					} else if (mode == 5) {
						this.subSprites[idx][1] = (short) ((short) this.posX
								+ this.engine.spriteWidths[0] / 2 + 20);
						this.subSprites[idx][2] = (short) ((short) this.posY - this.engine.spriteHeights[0] / 2);
					} else {
						this.subSprites[idx][1] = (short) ((short) this.posX
								+ this.engine.spriteWidths[0] / 2 + idx * 5);
						this.subSprites[idx][2] = (short) ((short) this.posY - this.engine.spriteHeights[0] / 2);
					}

					// Start values: a homing speed of 2 that grows by 2 per tick, a first step of
					// -10 in Y and 5 × slot in X, phase 0, and every frame counter at 0.
					this.subSprites[idx][3] = 20;
					this.subSprites[idx][4] = 2;
					this.subSprites[idx][5] = 2;
					this.subSprites[idx][6] = -10;
					this.subSprites[idx][7] = (short) (idx * 5);
					this.subSprites[idx][8] = 0;
					this.subSprites[idx][9] = 0;
					this.subSprites[idx][10] = 0;
					this.subSprites[idx][11] = 1;
					this.subSprites[idx][12] = 0;
					this.subSprites[idx][13] = 0;
					this.subSpritesActive = 1;
				}

				// Modes 0 and 1 stop after the first slot whether or not it was filled. They add
				// at most one sprite, and none if slot 0 is busy; other modes fill every empty
				// slot.
				if (mode == 0 || mode == 1) {
					idx = 10000;
				}
			}

		}
	}

	/**
	 * 更新子精灵 - 每帧更新所有子精灵的位置和状态
	 * 处理移动、追踪目标和动画
	 *
	 * @param target 目标精灵
	 */
	public final void updateSubSprites(Effect target) {
		// Each call runs one tick for every live sprite: charge countdown, launch flight, homing
		// and flight animation.
		if (this.subSprites != null && this.subSpritesActive == 1) {
			for (int idx = 0; idx < this.subSprites.length; ++idx) {
				if (null != this.subSprites[idx]) {
					if (this.subSprites[idx][8] == 0) {
						// Phase 0 lasts one tick per chargeSequence entry. After that the sprite
						// enters phase 1 and plays its launch sound, except in mode 3. Type 22
						// also plays its cue.
						this.subSprites[idx][13]++;
						if (this.subSprites[idx][13] >= this.engine.chargeSequence.length) {
							this.subSprites[idx][8] = 1;
							this.subSprites[idx][13] = 0;
							if (this.engine.gameState != 3) {
								this.engine.playSound(2);
							}

							if (this.type == 22) {
								this.engine.playSound(this.engine.cueId);
							}
						}
					} else if (this.subSprites[idx][8] == 1) {
						// Phase 1 flies on the start velocity for four ticks. It then enters phase
						// 2 with both steps zeroed, so homing starts from rest.
						this.moveSubSprite(idx);
						this.subSprites[idx][9]++;
						if (this.subSprites[idx][9] >= 4) {
							this.subSprites[idx][9] = 0;
							this.subSprites[idx][8] = 2;
							this.subSprites[idx][6] = 0;
							this.subSprites[idx][7] = 0;
						}
					} else {
						// Phases 2 and 3 both land here and home on the centre of the target's
						// entry-0 box. The speed in slot 4 grows by slot 5 each tick, and each
						// step is the speed times the unit vector toward the target. Speed 4 with
						// dx 30 and dy 40 (distance 50) gives an X step of 2 and a Y step of 3
						// after integer division.
						int dx = target.posX + this.engine.spriteWidths[0] / 2
								- this.subSprites[idx][1];
						int dy = target.posY - this.engine.spriteHeights[0] / 2
								- this.subSprites[idx][2];
						int distSq;
						// At zero distance the steps keep their old values, and the division by
						// the distance is never reached.
						if ((distSq = dx * dx + dy * dy) > 0) {
							this.subSprites[idx][4] += this.subSprites[idx][5];
							this.subSprites[idx][6] = (short) (this.subSprites[idx][4]
									* dy / GameEngine.sqrtLong((long) distSq));
							this.subSprites[idx][7] = (short) (this.subSprites[idx][4]
									* dx / GameEngine.sqrtLong((long) distSq));
						}

						this.moveSubSprite(idx);
					}

					// Slot 12 advances in every phase, and at the end of row 1 it jumps back four
					// frames. With a 10-frame row, frames 6 to 9 repeat.
					if (this.subSprites[idx][8] >= 0) {
						this.subSprites[idx][12]++;
						if (this.subSprites[idx][12] >= this.engine.animationTable[5][1].length) {
							this.subSprites[idx][12] = (short) (this.engine.animationTable[5][1].length - 4);
						}
					}
				}
			}

		}
	}

	/**
	 * 移动子精灵 - 更新子精灵的位置
	 *
	 * @param idx 子精灵索引
	 */
	private void moveSubSprite(int idx) {
		// Slot 7 is the X step and slot 6 the Y step, matching the order in which updateSubSprites
		// writes them.
		this.subSprites[idx][1] += this.subSprites[idx][7];
		this.subSprites[idx][2] += this.subSprites[idx][6];
	}

	/**
	 * 检查子精灵碰撞 - 检测子精灵是否与角色或目标碰撞
	 *
	 * @param target 目标精灵
	 * @param mode 为 1 时也按目标的位置与尺寸检测
	 */
	public final void checkSubSpriteHits(Effect target, int mode) {
		// updateHitBoxes must run first. It fills the target's left, right, top and bottom, along
		// with actorWidth and actorHeight.
		this.engine.updateHitBoxes();
		// Only homing sprites (phase 2) are tested, and only impact sprites (phase 3) count down;
		// other phases pass through untouched.
		if (this.subSprites != null && this.subSpritesActive == 1) {
			for (int idx = 0; idx < this.subSprites.length; ++idx) {
				if (null != this.subSprites[idx]) {
					if (this.subSprites[idx][8] == 2) {
						// Mode 1 also tests the target's position against actorWidth and actorHeight.
						// That test switches to the impact phase without healing.
						if (mode == 1
								&& target.posX <= this.subSprites[idx][1] + 20
								&& target.posX + this.engine.actorWidth > this.subSprites[idx][1]
								&& target.posY - this.engine.actorHeight <= this.subSprites[idx][2] + 20
								&& target.posY >= this.subSprites[idx][2]) {
							this.subSprites[idx][8] = 3;
							this.subSprites[idx][10] = 0;
							this.subSprites[idx][11] = 0;
						}

						// A hit uses a 20 px square at the sprite's position against the target's
						// hit box. It switches to impact and heals the player, not the target, by
						// maxValues[1] / (23 + itemTable[0][4]), capped at maxValues[1]. With a
						// maximum of 460 and an item value of 0, the heal is 20.
						if (target.left <= this.subSprites[idx][1] + 20
								&& target.right > this.subSprites[idx][1]
								&& target.top <= this.subSprites[idx][2] + 20
								&& target.bottom >= this.subSprites[idx][2]) {
							this.subSprites[idx][8] = 3;
							this.subSprites[idx][10] = 0;
							this.subSprites[idx][11] = 0;
							this.engine.player.health += this.engine.maxValues[1]
									/ (23 + this.engine.itemTable[0][4]);
							if (this.engine.player.health >= this.engine.maxValues[1]) {
								this.engine.player.health = this.engine.maxValues[1];
							}
						}
					} else if (this.subSprites[idx][8] == 3) {
						// Impact counts frames in slot 10. After the last frame of sheet 5 row 0,
						// the slot is freed and subSpritesActive drops to 0. That stops updating,
						// hit-testing and drawing of every remaining sprite until initSubSprites
						// sets it again.
						this.subSprites[idx][10]++;
						if (this.subSprites[idx][10] >= this.engine.animationTable[5][0].length) {
							this.subSpritesActive = 0;
							this.subSprites[idx][10] = 0;
							this.subSprites[idx] = null;
						}
					}
				}
			}

		}
	}

    /**
     * 判断是否已离开巡逻起点超过该类型的转身距离。
     */
    private boolean isTurnReady() {
        // aiVars[0] is the patrol origin, and a turnDistances entry of 0 turns the check off. With
        // origin 200, turn distance 64 and facing 0 (moving to smaller X), the actor is ready once
        // posX is 136 or less.
        if (engine.turnDistances[type] != 0 && (facing == 0 && aiVars[0] - posX >= engine.turnDistances[type] || facing == 1 && posX - aiVars[0] >= engine.turnDistances[type]))
            return true;
        return false;
    }

    /**
     * 翻转精灵朝向。
     */
    private void flipDirection() {
        if (facing == 0)
            facing = 1;
        else
            facing = 0;
    }

    /**
     * 巡逻中停下计时，计时结束后转身。
     */
    private void pauseAndTurn() {
        // Setting aiVars[1] to 1 holds the actor still: the movers skip their step while it is 1
        // and keep calling back here. The turn happens on the call where tickCounter over slot 3
        // with limit 12 returns true.
        aiVars[1] = 1;
        action = 0;
        if (GameEngine.tickCounter(aiVars, 3, 12)) {
            aiVars[1] = 0;
            flipDirection();
        }
    }

    /**
     * 按朝向水平移动；类型 10 只在第 2 到 6 帧移动，类型 4 不移动。
     */
    public final void walkForward(int speed) {
        // Type 4 never changes X here, though it still switches to the walk action below.
        if (type != 4) {
            if (type == 10) {
                if (facing == 1) {
                    if (frameIndex >= 2 && frameIndex <= 6)
                        posX += speed;
                } else if (frameIndex >= 2 && frameIndex <= 6)
                    posX -= speed;
            } else if (facing == 1)
                posX += speed;
            else
                posX -= speed;
        }
        // Hit actions 4 and 12 keep playing. Any other action becomes walk action 1, even when no
        // step was taken.
        if (action != 4 && action != 12)
            action = 1;
    }

    /**
     * 停顿计时，结束后切换往返方向并回到状态 0。
     */
    private void pauseAndReverse() {
        // This mirrors pauseAndTurn for the back-and-forth mode, but it keeps attack action 15
        // and returns to state 0 when the pause ends.
        aiVars[1] = 1;
        if (action != 15)
            action = 0;
        if (GameEngine.tickCounter(aiVars, 3, 12)) {
            aiVars[1] = 0;
            if (sweepDir == 0)
                sweepDir = 1;
            else
                sweepDir = 0;
            // The actor returns to idle state 0, whose own timer decides when patrol resumes.
            state = 0;
        }
    }

    /**
     * 巡逻移动：速度为正时按朝向移动并处理地图边界与墙壁，为负时在起点附近往返。
     */
    private void moveWithCollision(int speed) {
        // A positive speed means patrol in the facing direction. A negative speed means oscillate
        // horizontally between the origin and 5 tiles to the right, using sweepDir as the
        // direction.
        if (speed > 0) {
            // While paused (aiVars[1] is 1) no step is taken, but the edge, gap and wall checks
            // below still run on the current position.
            if (aiVars[1] != 1)
                walkForward(speed);
            // Only the first matching rule applies: turn distance, map edges, then ground gaps
            // (tile -1 at foot level), then walls (tiles above solidThreshold in the row above the
            // feet).
            if (isTurnReady())
                pauseAndTurn();
            else if (facing == 0 && posX <= 0) {
                facing = 1;
                posX = 0;
            } else if (facing == 1 && posX + engine.actorWidth >= engine.levelWidth - 3) {
                // The right edge keeps a 3 px margin. With levelWidth 640 and actorWidth 20, the
                // actor is put back at 617 and turned.
                facing = 0;
                posX = (engine.levelWidth - 3) - engine.actorWidth;
            } else if (engine.tileMap[(posX + engine.actorWidth) / engine.tileSize][posY / engine.tileSize] == -1) {
                pauseAndTurn();
                // Snapping to the left of the tile containing the right edge: with tileSize 16,
                // actorWidth 20 and posX 50, the right edge 70 is in tile 4, so posX becomes 64 - 20
                // - 1 = 43.
                posX = ((posX + engine.actorWidth) / engine.tileSize) * engine.tileSize - engine.actorWidth - 1;
            } else if (engine.tileMap[posX / engine.tileSize][posY / engine.tileSize] == -1) {
                // A gap under the left edge also pauses the actor and then moves posX to the start
                // of the next tile: tileSize 16 and posX 37 give 48.
                pauseAndTurn();
                posX = (posX / engine.tileSize) * engine.tileSize + engine.tileSize;
            } else if (engine.tileMap[posX / engine.tileSize][(posY - 1) / engine.tileSize] > engine.solidThreshold) {
                // Walls turn the actor at once, without the pause a gap causes.
                flipDirection();
                posX = (posX / engine.tileSize) * engine.tileSize + engine.tileSize;
            } else if (engine.tileMap[(posX + engine.actorWidth) / engine.tileSize][(posY - 1) / engine.tileSize] > engine.solidThreshold) {
                flipDirection();
                posX = ((posX + engine.actorWidth) / engine.tileSize) * engine.tileSize - engine.actorWidth - 1;
            }
            if (aiVars[1] == 1)
                pauseAndTurn();
        } else if (speed < 0) {
            if (aiVars[1] != 1) {
                speed = -speed;
                if (sweepDir == 0)
                    posX += speed;
                else
                    posX -= speed;
                // With origin 100 and tileSize 16, the actor reverses at posX 180 or more going
                // right, and at 100 or less going left.
                if ((sweepDir == 0 && posX - aiVars[0] >= 5 * engine.tileSize || sweepDir == 1 && posX - aiVars[0] <= 0))
                    pauseAndReverse();
            }
            if (aiVars[1] == 1)
                pauseAndReverse();
        }
    }

    /**
     * 巡逻移动，只检查地图边界，不检查墙壁。
     */
    private void moveIgnoringWalls(int speed) {
        // The turn-distance and map-edge rules match moveWithCollision, but the step is applied
        // directly rather than through walkForward. So the walk action and the type 10 frame
        // window are not applied, and a negative speed does nothing.
        if (speed > 0) {
            if (aiVars[1] != 1)
                if (facing == 0)
                    posX -= speed;
                else
                    posX += speed;
            if (isTurnReady())
                pauseAndTurn();
            else if (facing == 0 && posX <= 0) {
                facing = 1;
                posX = 0;
            } else if (facing == 1 && posX + engine.actorWidth >= engine.levelWidth - 3) {
                facing = 0;
                posX = (engine.levelWidth - 3) - engine.actorWidth;
            }
            if (aiVars[1] == 1)
                pauseAndTurn();
        }
    }

    /**
     * 计算朝目标点移动的每帧速度，存入 aiVars[3] 和 aiVars[4]。
     * 类型 27 首次出发时保存当前坐标，用于之后返回。
     */
    private void aimAtTarget(int destX, int destY) {
        // Only type 27 saves a home point, and only on the first leg (aiVars[15] 0). sweepDir is
        // reused to hold the facing at launch.
        if (type == 27 && this.aiVars[15] == 0) {
            savedXPos = posX;
            savedYPos = posY;
            sweepDir = this.facing;
        }
        targetX = destX;
        this.targetY = destY;
        int dx = destX - posX;
        int dy = destY - posY;
        int distSq = dx * dx + dy * dy;
        try {
            // The value passed to isqrt for each axis is d² × 160 / distSq, and the sign of d is
            // put back after. For dx 30 and dy 40, the values passed are 57 for X and 102 for Y.
            long stepSqX = dx * 16 * dx * 100 / distSq / 10;
            if (dx >= 0) {
                aiVars[3] = GameEngine.isqrt((int) stepSqX);
            } else {
                aiVars[3] = -GameEngine.isqrt((int) stepSqX);
            }
            long stepSqY = dy * 16 * dy * 100 / distSq / 10;
            if (dy >= 0) {
                aiVars[4] = GameEngine.isqrt((int) stepSqY);
            } else {
                aiVars[4] = -GameEngine.isqrt((int) stepSqY);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * 按 aimAtTarget 计算的速度移动，到达后切换状态。
     */
    private void updateAimedMotion(int unused) {
        // Nothing moves while the pause flag aiVars[1] is 1. The steps in aiVars[3] and aiVars[4]
        // come from the last aimAtTarget call and are never recomputed here.
        if (aiVars[1] != 1) {
            // Other types follow four legs counted in aiVars[15], each ending in idle state 0.
            // Facing 0 first moves on both axes until posX and posY are no greater than the
            // target, then flips. Facing 1 then moves on Y until posY reaches targetY. The next
            // leg moves on both axes until posX reaches targetX with posY no greater than targetY,
            // then flips. Facing 0 again moves on Y, back to leg 0.
            if (type != 27) {
                if (facing == 0) {
                    if (aiVars[15] == 0) {
                        posX += aiVars[3];
                        posY += aiVars[4];
                        if (targetX - posX >= 0 && targetY - posY >= 0) {
                            state = 0;
                            aiVars[2] = 0;
                            aiVars[15] = 1;
                            flipDirection();
                        }
                    } else {
                        posY += aiVars[4];
                        if (posY - targetY >= 0) {
                            state = 0;
                            aiVars[2] = 0;
                            aiVars[15] = 0;
                        }
                    }
                } else if (aiVars[15] == 1) {
                    posY += aiVars[4];
                    if (posY - targetY >= 0) {
                        state = 0;
                        aiVars[2] = 0;
                        aiVars[15] = 2;
                    }
                } else {
                    posX += aiVars[3];
                    posY += aiVars[4];
                    if (posX - targetX >= 0 && targetY - posY >= 0) {
                        state = 0;
                        aiVars[2] = 0;
                        aiVars[15] = 3;
                        flipDirection();
                    }
                }
            } else {
                // Type 27 flies straight and stops on box overlap rather than at an exact point,
                // since a step of several pixels can jump past a single coordinate. Leg 0 compares
                // its sprite box with a box of the same size at the target and then attacks in
                // state 4. Leg 1 uses a box shrunk by 10 px on each side at the saved home, then
                // idles in state 0.
                posX += aiVars[3];
                posY += aiVars[4];
                if (aiVars[15] == 0) {
                    hitLeft = posX;
                    hitRight = posX + engine.spriteWidths[type + 2];
                    hitTop = posY;
                    hitBottom = posY - engine.spriteHeights[type + 2];
                    targetLeft = targetX;
                    targetRight = targetX + engine.spriteWidths[type + 2];
                    targetTop = targetY;
                    targetBottom = targetY - engine.spriteHeights[type + 2];
                    if (hitLeft < targetRight && hitRight > targetLeft && hitBottom <= targetTop && hitTop >= targetBottom) {
                        posX = targetX;
                        posY = targetY;
                        state = 4;
                        // The same slot serves as the Y step here and as a timer in later states,
                        // so it is cleared on arrival.
                        aiVars[4] = 0;
                    }
                } else {
                    hitLeft = posX;
                    hitRight = posX + engine.spriteWidths[type + 2];
                    hitTop = posY;
                    hitBottom = posY - engine.spriteHeights[type + 2];
                    targetLeft = savedXPos + 10;
                    targetRight = savedXPos + engine.spriteWidths[type + 2] - 10;
                    targetTop = savedYPos - 10;
                    targetBottom = savedYPos - engine.spriteHeights[type + 2] + 10;
                    if (hitLeft < targetRight && hitRight > targetLeft && hitBottom <= targetTop && hitTop >= targetBottom) {
                        posX = savedXPos;
                        posY = savedYPos;
                        state = 0;
                        aiVars[4] = 0;
                    }
                }
            }
        }
    }

    /**
     * 判断玩家是否在攻击距离内（用于近距离攻击判定）。
     */
    private boolean isPlayerInRange(int range) {
        // The band reaches only ahead: facing 0 extends the range to smaller X, facing 1 to larger
        // X. The player's posY must be greater than posY - actorHeight - 1 and at most posY +
        // verticalReach. With posX 100, width 20, facing 0 and range 32, player.right must be at
        // least 68 and player.left at most 120.
        if ((facing == 0 && engine.player.right >= posX - range && engine.player.left <= posX + engine.actorWidth || facing == 1 && engine.player.right >= posX && engine.player.left <= posX + engine.actorWidth + range) && engine.player.posY <= posY + engine.verticalReach && engine.player.posY > posY - engine.actorHeight - 1)
            return true;
        return false;
    }

    /**
     * 判断玩家是否在侦察/视线范围内。方向与高度需都满足；范围为 -1 时只看是否在屏幕内。
     */
    private boolean isPlayerInSight() {
        // A sightRanges entry of -1 means on screen: the actor's box must overlap a 320 by 240
        // view at the camera. Otherwise the band matches isPlayerInRange with the type's sight
        // range. attackRange 0 drops the height test; a nonzero value cuts the posY +
        // verticalReach limit by that amount, and the other limit uses actorHeight + 2.
        if (engine.sightRanges[type] == -1) {
            if (posX + engine.actorWidth >= engine.cameraX && posX <= engine.cameraX + 320 && posY >= engine.cameraY && posY - engine.actorHeight <= engine.cameraY + 240)
                return true;
        } else if ((facing == 0 && engine.player.right >= posX - engine.sightRanges[type] && engine.player.left <= posX + engine.actorWidth || facing == 1 && engine.player.right >= posX && engine.player.left <= posX + engine.actorWidth + engine.sightRanges[type]) && (engine.attackRange[type] == 0 || engine.player.posY <= posY + engine.verticalReach - engine.attackRange[type] && engine.player.posY > posY - engine.actorHeight - 2))
            return true;
        return false;
    }

    /**
     * 扣除生命；首领战时同时扣减首领血条并推进首领阶段。
     */
    private void applyDamage(int damage) {
        // In a boss stage the damage first drains shared bars in turn: bossBar1 until it drops
        // below 0 (phase 1), then bossBar2 (phase 2), then bossBar3. Damage beyond what empties a
        // bar is dropped, not carried into the next one. When level + 1 is 13, only type 26
        // touches the bars.
        if (engine.bossStage) {
            if (engine.level + 1 == 13) {
                if (type == 26) {
                    if (engine.bossBarPhase == 0) {
                        engine.bossBar1 -= damage;
                        if (engine.bossBar1 < 0) {
                            engine.bossBar1 = 0;
                            engine.bossBarPhase = 1;
                        }
                    } else if (engine.bossBarPhase == 1) {
                        engine.bossBar1 = 0;
                        engine.bossBar2 -= damage;
                        if (engine.bossBar2 < 0) {
                            engine.bossBar2 = 0;
                            engine.bossBarPhase = 2;
                        }
                    } else {
                        engine.bossBar2 = 0;
                        // bossBar3 is first capped to this actor's health, so the last bar never
                        // shows more than the actor had before the hit.
                        if (engine.bossBar3 > health)
                            engine.bossBar3 = health;
                        engine.bossBar3 -= damage;
                        if (engine.bossBar3 < 0)
                            engine.bossBar3 = 0;
                    }
                }
            } else if (engine.bossBarPhase == 0) {
                engine.bossBar1 -= damage;
                if (engine.bossBar1 < 0) {
                    engine.bossBar1 = 0;
                    engine.bossBarPhase = 1;
                }
            } else if (engine.bossBarPhase == 1) {
                engine.bossBar1 = 0;
                engine.bossBar2 -= damage;
                if (engine.bossBar2 < 0) {
                    engine.bossBar2 = 0;
                    engine.bossBarPhase = 2;
                }
            } else {
                engine.bossBar2 = 0;
                if (engine.bossBar3 > health)
                    engine.bossBar3 = health;
                engine.bossBar3 -= damage;
                if (engine.bossBar3 < 0)
                    engine.bossBar3 = 0;
            }
            // health falls by the full damage in either case, whatever happened to the bars.
            health -= damage;
        } else
            health -= damage;
    }

    /**
     * 玩家在身后时计时转身；类型 15、16 还会按玩家高度切换垂直方向。
     */
    private void trackPlayerBehind() {
        // This runs only with watchBehind 1, and only when the player is behind the actor.
        if (watchBehind == 1) {
            // Behind means facing 1 with the player's left edge before posX, or facing 0 with the
            // player's right edge past the actor's right edge. When the player's posY is within
            // the actor's height band, aiVars[4] counts ticks: type 1 turns after 40, others after
            // 20. Each turn also clears the patrol pause in aiVars[1] and its counter in
            // aiVars[3].
            if (facing == 1 && posX > engine.player.left || facing == 0 && posX + engine.actorWidth < engine.player.right)
                if (engine.player.posY <= posY && engine.player.posY >= posY - engine.actorHeight) {
                    aiVars[4]++;
                    if (type == 1) {
                        if (aiVars[4] >= 40) {
                            aiVars[4] = 0;
                            flipDirection();
                            aiVars[1] = 0;
                            aiVars[3] = 0;
                        }
                    } else if (aiVars[4] >= 20) {
                        aiVars[4] = 0;
                        aiVars[1] = 0;
                        aiVars[3] = 0;
                        flipDirection();
                    }
                } else if (type == 14 && engine.player.posY - 20 <= posY && engine.player.posY >= posY - engine.actorHeight) {
                    // Type 14 accepts a band that reaches 20 px further past posY.
                    aiVars[4]++;
                    if (aiVars[4] >= 20) {
                        aiVars[4] = 0;
                        aiVars[1] = 0;
                        aiVars[3] = 0;
                        flipDirection();
                    }
                } else if (type == 15 || type == 16) {
                    // Types 15 and 16 react after 2 ticks at any height. They flip and restart
                    // patrol with aiVars[2] at 0; type 15 takes a random action from randomInt(3),
                    // while type 16 idles in action 0.
                    aiVars[4]++;
                    if (aiVars[4] >= 2) {
                        if (type == 15)
                            action = 0 + engine.randomInt(3);
                        else
                            action = 0;
                        state = 1;
                        aiVars[2] = 0;
                        aiVars[4] = 0;
                        aiVars[1] = 0;
                        aiVars[3] = 0;
                        flipDirection();
                    }
                } else if (type == 21 || type == 20) {
                    // Types 20 and 21 also turn when the player is outside the height band, after
                    // 20 ticks.
                    aiVars[4]++;
                    if (aiVars[4] >= 20) {
                        aiVars[4] = 0;
                        aiVars[1] = 0;
                        aiVars[3] = 0;
                        flipDirection();
                    }
                }
            // Types 15 and 16 also reverse their vertical direction, sweepDir, once they pass the
            // player's top or bottom. They set aiVars[2] to 1, which in state 7 halts their
            // approach until it counts up to 12.
            if (type == 15 || type == 16) {
                if (sweepDir == 1 && posY < engine.player.top || sweepDir == 0 && posY - engine.actorHeight > engine.player.bottom) {
                    if (sweepDir == 0) {
                        if (type == 16 || type == 15)
                            aiVars[2] = 1;
                        sweepDir = 1;
                    } else {
                        if (type == 16 || type == 15)
                            aiVars[2] = 1;
                        sweepDir = 0;
                    }
                }
            }
        }
    }

    /**
     * 玩家在身后且处于巡逻或恢复状态时立即转身。
     */
    private void turnIfPlayerBehind() {
        // Only types flagged in kindTurnsBack react, and only in patrol (1) or recovery (12).
        if(engine.kindTurnsBack[type]==1){
            // watchBehind is -1 after action 5 finishes, so such actors never turn here.
            if (watchBehind == 1)
                if (facing == 1 && posX > engine.player.left || facing == 0 && posX + engine.actorWidth < engine.player.right)
                    if (state == 1 || state == 12) {
                        flipDirection();
                        // Type 6 also switches to action 7 when it turns.
                        if (type == 6)
                            action = 7;
                    }
        }
    }

    /**
     * 将精灵坐标对齐到地形边界并处理地形碰撞。
     */
    public final void snapToTiles() {
        // In airborneMode 1 the gap tests use targetY, the height stored at launch, so a launched
        // actor is tested against the ground it left, not the air it is in.
        if (airborneMode != 1)
            engine.probeY = posY;
        else
            engine.probeY = targetY;
        // Only the first correction that applies is made on each call, because each rule returns
        // after adjusting posX.
        if (posX < 0) {
            posX = 0;
            return;
        }
        // The right edge keeps a 4 px margin here, one more than the patrol movers use.
        if (posX + engine.actorWidth > engine.levelWidth - 4) {
            posX = (engine.levelWidth - 4) - engine.actorWidth;
            return;
        }
        // moveMode 1 skips both gap tests but still stops at walls.
        if (moveMode != 1 && engine.tileMap[(posX + engine.actorWidth) / engine.tileSize][engine.probeY / engine.tileSize] == -1) {
            posX = ((posX + engine.actorWidth) / engine.tileSize) * engine.tileSize - engine.actorWidth - 1;
            return;
        }
        if (moveMode != 1 && engine.tileMap[posX / engine.tileSize][engine.probeY / engine.tileSize] == -1) {
            posX = (posX / engine.tileSize) * engine.tileSize + engine.tileSize;
            return;
        }
        // Walls are tested against solidThreshold in the row holding posY - 1, the pixel row just
        // above the feet.
        if (engine.tileMap[posX / engine.tileSize][(posY - 1) / engine.tileSize] > engine.solidThreshold) {
            posX = (posX / engine.tileSize) * engine.tileSize + engine.tileSize;
            return;
        }
        if (engine.tileMap[(posX + engine.actorWidth) / engine.tileSize][(posY - 1) / engine.tileSize] > engine.solidThreshold)
            posX = ((posX + engine.actorWidth) / engine.tileSize) * engine.tileSize - engine.actorWidth - 1;
    }

    /**
     * 将精灵坐标对齐到地形边界，碰到边界或墙壁时进入状态 15。
     */
    private void clampAndEndDash() {
        // The checks and their order match snapToTiles, but the gap tests run for every moveMode.
        // Any correction also ends the dash with state 15 and, for every type except 15, 16, 17,
        // 20 and 26, stop action 7.
        if (airborneMode != 1)
            engine.probeY = posY;
        else
            engine.probeY = targetY;
        if (posX < 0) {
            posX = 0;
            state = 15;
            if (type != 17 && type != 15 && type != 16 && type != 20 && type != 26)
                action = 7;
            return;
        }
        if (posX + engine.actorWidth > engine.levelWidth - 4) {
            posX = (engine.levelWidth - 4) - engine.actorWidth;
            state = 15;
            if (type != 17 && type != 15 && type != 16 && type != 20 && type != 26)
                action = 7;
            return;
        }
        if (engine.tileMap[(posX + engine.actorWidth) / engine.tileSize][engine.probeY / engine.tileSize] == -1) {
            posX = ((posX + engine.actorWidth) / engine.tileSize) * engine.tileSize - engine.actorWidth - 1;
            state = 15;
            if (type != 17 && type != 15 && type != 16 && type != 20 && type != 26)
                action = 7;
            return;
        }
        if (engine.tileMap[posX / engine.tileSize][engine.probeY / engine.tileSize] == -1) {
            posX = (posX / engine.tileSize) * engine.tileSize + engine.tileSize;
            state = 15;
            if (type != 17 && type != 15 && type != 16 && type != 20 && type != 26)
                action = 7;
            return;
        }
        if (engine.tileMap[posX / engine.tileSize][(posY - 1) / engine.tileSize] > engine.solidThreshold) {
            posX = (posX / engine.tileSize) * engine.tileSize + engine.tileSize;
            state = 15;
            if (type != 17 && type != 15 && type != 16 && type != 20 && type != 26)
                action = 7;
            return;
        }
        if (engine.tileMap[(posX + engine.actorWidth) / engine.tileSize][(posY - 1) / engine.tileSize] > engine.solidThreshold) {
            posX = ((posX + engine.actorWidth) / engine.tileSize) * engine.tileSize - engine.actorWidth - 1;
            state = 15;
            if (type != 17 && type != 15 && type != 16 && type != 20 && type != 26)
                action = 7;
        }
    }

    /**
     * 按 targetY 的高度夹紧左右地形边界。
     */
    public final void clampLeftAndRight() {
        // Walls are tested at the row of targetY - 1 instead of posY - 1, and there are no gap
        // tests. probeY is left at targetY.
        engine.probeY = targetY;
        if (posX < 0) {
            posX = 0;
            return;
        }
        if (posX + engine.actorWidth > engine.levelWidth - 4) {
            posX = (engine.levelWidth - 4) - engine.actorWidth;
            return;
        } else {
            if (engine.tileMap[posX / engine.tileSize][(engine.probeY - 1) / engine.tileSize] > engine.solidThreshold) {
                posX = (posX / engine.tileSize) * engine.tileSize + engine.tileSize;
                return;
            }
            if (engine.tileMap[(posX + engine.actorWidth) / engine.tileSize][(engine.probeY - 1) / engine.tileSize] > engine.solidThreshold)
                posX = ((posX + engine.actorWidth) / engine.tileSize) * engine.tileSize - engine.actorWidth - 1;
        }
    }

    /**
     * 检查是否落到地面上，落地时对齐坐标并返回 true；碰到地图左右边界也返回 true。
     */
    public final boolean tryLandOnLedge() {
        // Map edges count as success, and posX is snapped back inside.
        if (posX < 0) {
            posX = 0;
            return true;
        }
        if (posX + engine.actorWidth + 1 > engine.levelWidth) {
            posX = engine.levelWidth - engine.actorWidth - 1;
            return true;
        } else {
            // The scan covers rows from targetY's row to posY's row, in the column under the
            // actor's centre. The first solid tile (above solidThreshold) with an empty tile
            // (negative) right above it counts as ground, and posY snaps to that tile's top edge:
            // with tileSize 16 and row 12, posY becomes 192.
            for (int row = targetY / engine.tileSize; row <= posY / engine.tileSize; row++)
                if (engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row] > engine.solidThreshold && engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row - 1] < 0) {
                    posY = row * engine.tileSize;
                    action = 3;
                    airborneMode = 0;
                    return true;
                }

        }
        return false;
    }

    /**
     * 跳跃：按 aiVars[2] 水平移动，按 jumpTicks 计算高度，下落时检测落地。
     */
    private void updateJumpPhysics(int stepX, int launchSpeed, int reserved1, int reserved2) {
        // airborneMode 1 is the launched state set by processIncomingAttack, and the jump makes no
        // progress while it lasts.
        if (airborneMode == 1)
            return;
        // aiVars[2] chooses the jump: -10 moves against the facing, while -11, -12 and any other
        // value move with it.
        if (aiVars[2] == -10) {
            if (facing != 1)
                posX += stepX;
            else
                posX -= stepX;
        } else if (aiVars[2] == -11) {
            if (facing == 0) {
                posX -= stepX;
                if (aiVars[0] - posX >= 0)
                    posX = posX;
            } else {
                posX += stepX;
                if (posX - aiVars[0] >= 0)
                    posX = posX;
            }
        } else if (facing == 1)
            posX += stepX;
        else
            posX -= stepX;
        if (action != 5)
            action = 2;
        // targetY keeps the height from before this tick's vertical move, so the landing scan
        // covers every row crossed in this tick.
        targetY = posY;
        // The vertical step is launchSpeed - 5 × jumpTicks, rising while positive and falling
        // after; posY changes only from the second animation frame on. With launchSpeed 20 the
        // steps are 20, 15, 10, 5, 0, then -5, -10 and so on.
        if (frameIndex > 0)
            posY -= launchSpeed - jumpTicks * 5;
        // jumpTicks grows only while the step is -30 or more, so the fall speed tops out at 35 px
        // per tick.
        if (launchSpeed - jumpTicks * 5 >= 0 || launchSpeed - jumpTicks * 5 >= -30)
            jumpTicks++;
        // landMode is fixed at 1, so ground here must be a tile above solidThreshold.
        int landMode = 1;
        if (posX < 0)
            posX = 0;
        else if (posX + engine.actorWidth + 1 > engine.levelWidth)
            posX = engine.levelWidth - engine.actorWidth - 1;
        // Landing is tested only once the step is 0 or less, so a rising actor is never stopped by
        // ground.
        if (launchSpeed - jumpTicks * 5 <= 0)
            for (int row = targetY / engine.tileSize; row <= posY / engine.tileSize; row++)
                if ((landMode == 0 && engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row] >= 0 || landMode == 1 && engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row] > engine.solidThreshold) && engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row - 1] < 0) {
                    posY = row * engine.tileSize;
                    action = 3;
                    jumpTicks = 0;
                    airborneMode = 0;
                    engine.playSound(2);
                    // After landing, jumps in mode -10 or -12 go straight to attack state 4, and
                    // any other mode returns to idle state 0. aiVars[2] is cleared either way, so
                    // the next jump chooses again.
                    if (aiVars[2] != -12 && aiVars[2] != -10) {
                        this.state = 0;
                        this.aiVars[4] = 0;
                        this.aiVars[2] = 0;
                    } else {
                        this.state = 4;
                        this.aiVars[4] = 0;
                        this.aiVars[2] = 0;
                    }
                    // Setting row to 1000 ends the scan at the first ground found.
                    row = 1000;
                }

    }

    /**
     * airborneMode 为 2 时检查精灵是否已落地。
     */
    public final void checkThrownLanding(int mode) {
        // Only thrown actors (airborneMode 2) are handled. Mode 0 scans once 16 - 4 × jumpTicks is
        // negative, from jumpTicks 5 on. Any other mode scans whenever 6 - 3 × jumpTicks is not 0,
        // which is every tick except jumpTicks 2. Ground here is any non-negative tile under a
        // negative one, looser than the solidThreshold test used for jumps.
        if (airborneMode == 2)
            if (mode == 0) {
                if (16 - (jumpTicks << 2) < 0) {
                    for (int row = targetY / engine.tileSize; row <= posY / engine.tileSize; row++)
                        if (engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row] >= 0 && engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row - 1] < 0) {
                            posY = row * engine.tileSize;
                            jumpTicks = 0;
                            airborneMode = 0;
                            // Types 4 and 5 play action 8 on landing unless they are already in
                            // hit action 4 or in action 5.
                            if ((type == 4 || type == 5) && action != 5 && action != 4)
                                action = 8;
                            row = 1000;
                        }

                }
            } else if (6 - jumpTicks * 3 != 0) {
                for (int row = targetY / engine.tileSize; row <= posY / engine.tileSize; row++)
                    if (engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row] >= 0 && engine.tileMap[(posX + engine.actorWidth / 2) / engine.tileSize][row - 1] < 0) {
                        posY = row * engine.tileSize;
                        jumpTicks = 0;
                        airborneMode = 0;
                        if ((type == 4 || type == 5) && action != 5 && action != 4)
                            action = 8;
                        row = 1000;
                    }

            }
    }

    /**
     * 受击时切换到受击动作（动作 4 或 6）。
     */
    private void reactToHit(int hitType) {
        // Actors at 0 health or less get no reaction. Every reaction sets nextFrame to 0 and calls
        // advanceAnimation(2) at once, so frame 0 of the new action is loaded this tick from the
        // actionFrames row type + 2.
        if (health > 0) {
            // moveMode 2 actors react by direction while gem perk 14 is off. When not attacking
            // (action below 15), a grounded actor whose facing differs from hitDirection gets
            // action 6; any other gets action 4.
            if (moveMode == 2 && engine.gemPerks[14] == 0) {
                if (action < 15) {
                    if (facing != engine.hitDirection && airborneMode == 0) {
                        action = 6;
                        nextFrame = 0;
                        advanceAnimation(2);
                        return;
                    }
                    action = 4;
                    nextFrame = 0;
                    advanceAnimation(2);
                    return;
                } else if (facing == engine.hitDirection || frameIndex >= engine.staggerFrames[type][0] && frameIndex <= engine.staggerFrames[type][1]) {
                    // An attacking moveMode 2 actor is staggered only when its facing equals
                    // hitDirection or its frameIndex lies inside the type's staggerFrames window.
                    // Otherwise its attack goes on.
                    action = 4;
                    nextFrame = 0;
                    advanceAnimation(2);
                    return;
                }
            } else {
                // For other actors, an attack (action 15 or more) is interrupted only in narrow
                // cases, while any other action always becomes action 4.
                if (action >= 15) {
                    if (action <= 16) {
                        // Actions 15 and 16 stagger when frameIndex lies in the staggerFrames
                        // window, which must have at least two entries.
                        if (engine.staggerFrames[type].length > 1 && frameIndex >= engine.staggerFrames[type][0] && frameIndex <= engine.staggerFrames[type][1]) {
                            action = 4;
                            nextFrame = 0;
                            // For types flagged in kindStaggerToPatrol, a stagger also sends the
                            // actor back to patrol.
                            if (engine.kindStaggerToPatrol[type] == 1) {
                                state = 1;
                                aiVars[2] = 0;
                            }
                            advanceAnimation(2);
                        }
                        // Hit types 2 and 7 stagger action 15 or 16 even outside the window; other
                        // hit types stop here.
                        if (hitType != 2 && hitType != 7)
                            return;
                        action = 4;
                        nextFrame = 0;
                        if (engine.kindStaggerToPatrol[type] == 1) {
                            state = 1;
                            aiVars[2] = 0;
                        }
                        advanceAnimation(2);
                        return;
                    }
                    // Attacks from action 17 up are interrupted only by hit types 2 and 7.
                    if (hitType != 2 && hitType != 7)
                        return;
                }
                action = 4;
                nextFrame = 0;
                advanceAnimation(2);
            }
        }
    }

    /**
     * 更新精灵的受击判定锚点坐标，用于相对命中判定。
     */
    public final void updateDrawAnchor(int hitType) {
        // aiVars[7] = -1 is kept only after a critical hit (critEffect 1).
        if (aiVars[7] == -1 && critEffect != 1)
            aiVars[7] = 0;
        if (hitType != 2 || hitType != 7) {
            // Action 6 uses anchor mode 4, at the feet (posY). Otherwise hit type 0 uses mode 2
            // and other types use mode 3, both at the vertical middle of the engine's current
            // enemy body box.
            if (action == 6)
                aiVars[11] = 4;
            else if (hitType == 0)
                aiVars[11] = 2;
            else
                aiVars[11] = 3;
            if (aiVars[11] == 4)
                aiVars[8] = posY;
            else
                aiVars[8] = (engine.enemyBodyTop + engine.enemyBodyBottom) / 2;
            // The X anchor is the middle of that box: enemyBodyLeft 100 and enemyBodyRight 140
            // give 120.
            aiVars[9] = (engine.enemyBodyLeft + engine.enemyBodyRight) / 2;
        }
    }

    /**
     * 接收攻击请求：判定命中框，计算伤害并处理受击后的状态转换。
     */
    public final void processIncomingAttack(int boxLeft, int boxRight, int boxTop, int boxBottom, int hitType, int sourceIndex) {
        // Actors at 0 health or less ignore attacks.
        if (health <= 0)
            return;
        // The attack box must overlap the engine's current enemy body box. Touching with boxLeft
        // equal to enemyBodyRight still counts, while boxRight equal to enemyBodyLeft does not.
        if (boxLeft > engine.enemyBodyRight || boxRight <= engine.enemyBodyLeft || boxTop > engine.enemyBodyBottom || boxBottom < engine.enemyBodyTop)
            return;
        // Hit type 0 sets aiVars[5] to 1, and types 2 to 7 set aiVars[14] to 1. Type 1 and any
        // other value set aiVars[5] to 2 and clear aiVars[12].
        if (hitType == 0)
            aiVars[5] = 1;
        else if (hitType >= 2 && hitType <= 7)
            aiVars[14] = 1;
        else {
            aiVars[5] = 2;
            aiVars[12] = 0;
        }
        // The reaction is skipped in states 10 and 11. It is also skipped for a thrown actor or
        // one in state 3, unless the hit type is 2 or 7. In boss stages it is skipped unless level
        // + 1 is not 25 and the first boss bar is still up.
        if ((airborneMode != 2 && state != 3 || hitType == 2 || hitType == 7) && state != 10 && state != 11
                && (!engine.bossStage || engine.level + 1 != 25 && engine.bossBarPhase == 0))
            reactToHit(hitType);
        // Push-back applies to hit type 0 or 4 on an actor now in action 4 outside boss stages, or
        // to hit type 4 in a boss stage. kindPushable types, or any type-4 hit, move 4 px along
        // the player's facing. During player actions 22 and 23, a knockback starts instead.
        if (action == 4 && (hitType == 0 || hitType == 4) && !engine.bossStage || engine.bossStage && hitType == 4)
            if (engine.kindPushable[type] == 1 || hitType == 4) {
                if (engine.player.facing == 1) {
                    if (engine.player.action >= 22 && engine.player.action <= 23) {
                        knockedBack = true;
                        knockbackTick = 0;
                    } else
                        posX += 4;
                } else if (engine.player.action >= 22 && engine.player.action <= 23) {
                    knockedBack = true;
                    knockbackTick = 0;
                } else
                    posX -= 4;
                // Type 15 is not snapped back against the tile map after the push.
                if (type != 15)
                    snapToTiles();
            }
        updateDrawAnchor(hitType);
        // Damage is built in engine.maxValues: [3] normal, [4] special, [7] the critical
        // multiplier in percent, [8] the critical chance. Each hit rebuilds them from base stats,
        // so nothing from an earlier hit carries over. For example, base 20, baseStats[0] 5 and
        // bonuses 3 and 2 give a normal value of 20 + 16 + 3 + 2 = 41.
        engine.criticalHit = 0;
        engine.calcClassStats(engine.weaponCategory);
        engine.maxValues[3] = engine.baseStats[3] + ((engine.baseStats[0] - 1) << 2) + engine.classStatBonuses[engine.weaponCategory][2] + engine.attributeBonus[2];
        engine.maxValues[4] = engine.baseStats[4] + ((engine.baseStats[0] - 1) << 2) + engine.classStatBonuses[engine.weaponCategory][3] + engine.attributeBonus[3];
        // attackType 1 doubles the special value.
        if (engine.attackType == 1)
            engine.maxValues[4] = engine.maxValues[4] << 1;
        engine.calcWeaponStats(engine.attackType);
        engine.maxValues[8] = engine.baseStats[8] + engine.classStatBonuses[engine.weaponCategory][7] + engine.attributeBonus[7];
        engine.maxValues[7] = engine.baseStats[7] + engine.attributeBonus[6] + engine.classStatBonuses[engine.weaponCategory][6];
        // Only hit type 0 can be critical. On a grounded actor outside state 8, while the player
        // is not in action 17 or 21, it is critical when randomInt(100) is at most maxValues[8].
        // In state 8, in the air, or during those player actions, it is always critical.
        if (hitType == 0) {
            if (this.state != 8 && this.airborneMode != 1 && this.airborneMode != 2 && engine.player.action != 17 && engine.player.action != 21) {
                if (engine.player.action != 17 && engine.player.action != 21) {
                    engine.applyBonus(8, 7);
                    if (engine.randomInt(100) <= engine.maxValues[8]) {
                        engine.criticalHit = 1;
                        this.critEffect = 1;
                    }
                }
            } else {
                engine.criticalHit = 1;
                this.critEffect = 1;
            }
        }
        // Normal damage scales by 100 / (defense + 100), so 41 against defense 25 gives 32. A hit
        // on an actor in action 6 then deals a third of that, and a critical hit multiplies by
        // maxValues[7] percent and plays sound 2.
        if (hitType < 2) {
            engine.maxValues[3] = engine.maxValues[3] * 100 / (this.defense + 100);
            if (this.action == 6)
                engine.maxValues[3] = engine.maxValues[3] / 3;
            if (engine.criticalHit == 1) {
                engine.applyBonus(7, 6);
                engine.maxValues[3] = engine.maxValues[3] * engine.maxValues[7] / 100;
                engine.playSound(2);
            }
        } else if (hitType == 6 || hitType == 3 || hitType == 2) {
            // Hit types 6, 3 and 2 deal 70 percent of the special value plus skillStats[1], scaled
            // by specialDefense, and show their number here because the shared display below skips
            // them. Types 4, 5, 7 and any other value of 2 or more take half the normal value plus
            // skillStats[1], scaled the same way.
            engine.maxValues[4] = (engine.maxValues[4] * 7 / 10 + engine.skillStats[1])
                    * 100 / (this.specialDefense + 100);
            engine.applyBonus(4, 3);
            engine.applySkillBonus(this, 4);
            engine.applyStatGrowth();
            engine.hud.addDamageNumber(engine.maxValues[4], this.posX + engine.actorWidth / 2 - 32
                    + engine.randomInt(10), this.posY - engine.actorHeight - 55,
                    engine.criticalHit);
        } else
            engine.maxValues[3] = (engine.maxValues[3] * 5 / 10 + engine.skillStats[1])
                    * 100 / (this.specialDefense + 100);
        // These bonus and growth steps on maxValues[3] run for every hit type, including the
        // special types that will deal maxValues[4].
        engine.applyBonus(3, 2);
        engine.applySkillBonus(this, 3);
        engine.applyStatGrowth();
        // Gem perks apply only to hit types below 2.
        if (hitType < 2) {
            if (engine.gemPerks[2] == 1) {
                engine.player.health += 4 * engine.bonusPercent;
                if (engine.player.health > engine.maxValues[1])
                    engine.player.health = engine.maxValues[1];
            }
            if (engine.gemPerks[3] == 1) {
                engine.player.stunTimer += 4 * engine.bonusPercent;
                if (engine.player.stunTimer > engine.maxValues[2])
                    engine.player.stunTimer = engine.maxValues[2];
            }
            // Perk 18 adds 50 × bonusPercent damage, paid from the player's stunTimer at 20 ×
            // bonusPercent. If the pool would go below 0, the bonus is taken back and the pool is
            // emptied.
            if (engine.gemPerks[18] == 1) {
                engine.maxValues[3] += 50 * engine.bonusPercent;
                engine.player.stunTimer -= 20 * engine.bonusPercent;
                if (engine.player.stunTimer < 0) {
                    engine.maxValues[3] -= 50 * engine.bonusPercent;
                    engine.player.stunTimer = 0;
                }
            }
            // Perk 15 works the same way with energy. It spends 10 × bonusPercent when energy is
            // at least 10, and the bonus is removed whenever energy ends below 10.
            if (engine.gemPerks[15] == 1) {
                engine.maxValues[3] += 50 * engine.bonusPercent;
                if (engine.energy >= 10)
                    engine.energy -= 10 * engine.bonusPercent;
                if (engine.energy < 10)
                    engine.maxValues[3] -= 50 * engine.bonusPercent;
            }
        }
        if (hitType != 6 && hitType != 3 && hitType != 2)
            engine.hud.addDamageNumber(engine.maxValues[3], this.posX + engine.actorWidth / 2 - 32
                    + engine.randomInt(10), this.posY - engine.actorHeight - 55,
                    engine.criticalHit);
        // Hit types 3, 6 and 2 deal stats[4]; all others deal stats[3].
        if (hitType == 3 || hitType == 6 || hitType == 2)
            applyDamage(engine.maxValues[4]);
        else
            applyDamage(engine.maxValues[3]);
        // A surviving kindLaunchable actor hit into action 4 while the player is in action 20 is
        // launched (airborneMode 1). targetY takes the ground height only when the launch starts
        // from the ground, so a relaunch keeps the first ground height.
        if (health > 0 && airborneMode != 2 && engine.kindLaunchable[type] == 1 && action == 4 && engine.player.action == 20) {
            if (airborneMode == 0)
                targetY = posY;
            airborneMode = 1;
            jumpTicks = 0;
            aiVars[13] = 0;
        }
        // Player action 24 grabs kindGrabbable types once engine.phase is above 0. The actor takes
        // the facing opposite the player's, goes to action 12 and starts a knockback.
        if (engine.kindGrabbable[type] == 1 && engine.phase > 0 && engine.player.action == 24) {
            knockedBack = true;
            action = 12;
            knockbackTick = 0;
            if (engine.player.facing == 1)
                facing = 0;
            else
                facing = 1;
        }
        // Player action 17 throws kindThrowable actors not in action 6. With engine.phase above 0,
        // or with hit type 5, they take action 12, become thrown (airborneMode 2) and face
        // opposite the player. Only the phase path resets jumpTicks.
        if (action != 6 && engine.kindThrowable[type] == 1 && engine.player.action == 17) {
            if (engine.phase > 0) {
                action = 12;
                airborneMode = 2;
                jumpTicks = 0;
                if (engine.player.facing == 1)
                    facing = 0;
                else
                    facing = 1;
            }
            if (hitType == 5) {
                action = 12;
                airborneMode = 2;
                if (engine.player.facing == 1)
                    facing = 0;
                else
                    facing = 1;
                // When the source effect has type 5, isEnemyTurn is set and hitFlag is cleared.
                if (engine.effects[sourceIndex].type == 5) {
                    engine.isEnemyTurn = true;
                    engine.hitFlag = false;
                }
            }
        }
        // This handles a surviving actor struck from behind, with the player facing the same way
        // and already past it. It reacts unless it is idle, in state 8, or pausing on patrol.
        // Types below 20 go to idle state 0, whose timer then turns them; types 20 to 25 other
        // than 24 turn at once.
        if (health > 0 && engine.player.facing == facing && state != 8 && (facing == 1 && engine.player.right < posX + engine.actorWidth || facing == 0 && engine.player.left > posX) && state != 0 && (aiVars[1] == 0 || state != 1))
            if (type < 20) {
                state = 0;
                aiVars[4] = 0;
            } else if (type < 26 && type != 24)
                flipDirection();
        // Every hit resets the sub-mode timer and cancels the isFrozen hold.
        aiVars[2] = 0;
        if (isFrozen)
            isFrozen = false;
        // Types whose kindThrowable entry is -1 never set isEnemyTurn here. In boss stages,
        // bossBarPhase must also be 0 or more.
        if ((engine.bossStage && engine.bossBarPhase >= 0 && engine.kindThrowable[type] != -1 || !engine.bossStage && engine.kindThrowable[type] != -1) && engine.effects[sourceIndex].type == 5) {
            engine.isEnemyTurn = true;
            engine.hitFlag = false;
        }
    }

    /**
     * 主 AI 状态机：根据状态码(state)执行巡逻、追击、攻击、受击等具体行为。
     */
    public final void updateStateMachine() {
        // turnIfPlayerBehind runs before the switch, so a passed actor turns before its state logic
        // reads facing.
        turnIfPlayerBehind();
        switch (state) {
            // Idle: after 8 ticks the actor turns toward a player who is behind it and facing the
            // same way. Then type 10 dashes (state 2) to 3 tiles past the player, type 27 hovers
            // (state 3), and others patrol (state 1).
            case 0: {
                this.aiVars[4]++;
                if (this.aiVars[4] >= 8) {
                    if (this.engine.player.facing == facing && (this.engine.player.facing == 1 && this.engine.player.right < posX + this.engine.actorWidth || this.engine.player.facing == 0 && this.engine.player.left > posX)) {
                        this.flipDirection();
                    }

                    if (this.type == 10) {
                        this.aiVars[4] = 0;
                        state = 2;
                        this.aiVars[3] = 0;
                        this.aiVars[1] = 0;
                        this.aiVars[2] = 0;
                        if (this.facing == 0) {
                            this.aiVars[0] = this.engine.player.posX - 3 * this.engine.tileSize;
                        } else {
                            this.aiVars[0] = this.engine.player.posX + this.engine.bodyWidth + 3 * this.engine.tileSize;
                        }
                    } else if (this.type == 27) {
                        this.aiVars[4] = 0;
                        this.aiVars[3] = 0;
                        this.aiVars[1] = 0;
                        this.aiVars[2] = 0;
                        state = 3;
                    } else {
                        this.aiVars[4] = 0;
                        state = 1;
                        this.aiVars[3] = 0;
                        this.aiVars[1] = 0;
                        this.aiVars[2] = 0;
                    }
                }

                // Hit actions 4 and 12 keep playing; type 14 idles in action 8 instead of action
                // 0.
                if (action != 4 && action != 12) {
                    if (type == 14) {
                        action = 8;
                    } else {
                        action = 0;
                    }
                }
                break;
            }
            case 1: {
                if (engine.kindTracksBehind[type] == 1) {
                    this.trackPlayerBehind();
                }

                // aiVars[2] at 0 means ready to choose. A positive value is a cooldown counted up
                // below, and no new choice is made during it.
                if (aiVars[2] == 0) {
                    if (this.isPlayerInSight()) {
                        engine.roll = engine.randomInt(10);

                        // enemyAi rows hold [threshold, state, optional slot, optional value]. The
                        // first row whose threshold is above a 0 to 9 roll wins, and setting i to
                        // 100 ends the loop.
                        for (int i = 0; i < engine.enemyAi[this.type].length; ++i) {
                            if (engine.roll < engine.enemyAi[this.type][i][0]) {
                                this.state = engine.enemyAi[this.type][i][1];
                                if (engine.enemyAi[this.type][i].length == 4) {
                                    this.aiVars[engine.enemyAi[this.type][i][2]] = engine.enemyAi[this.type][i][3];
                                }

                                i = 100;
                            }
                        }

                        // After a choice, dash end points are set by type. Types 1 and 3 end one
                        // tile before player.posX when facing 0, or 6 px beyond player.posX +
                        // bodyWidth when facing 1. Type 17 uses two tiles, and type 14 flips its
                        // vertical direction once it has passed the player.
                        if (this.type == 1 || this.type == 3) {
                            if (this.facing == 0) {
                                this.aiVars[0] = engine.player.posX - 1 * engine.tileSize;
                            } else {
                                this.aiVars[0] = engine.player.posX + engine.bodyWidth + 6;
                            }
                        } else if (this.type == 17) {
                            if (this.facing == 0) {
                                this.aiVars[0] = engine.player.posX - 2 * engine.tileSize;
                            } else {
                                this.aiVars[0] = engine.player.posX + engine.bodyWidth + 2 * engine.tileSize;
                            }
                        } else if (this.type == 14) {
                            if (this.sweepDir == 1 && this.posY < engine.player.top || this.sweepDir == 0 && this.posY - engine.actorHeight > engine.player.bottom) {
                                if (this.sweepDir == 0) {
                                    this.sweepDir = 1;
                                } else {
                                    this.sweepDir = 0;
                                }
                            }
                        } else if (this.type == 27) {
                            // Type 27 resets its path step and aims 20 px to the side of
                            // player.posX it approaches from, at player.top + 10, then flips if
                            // the player is behind it.
                            this.aiVars[15] = 0;
                            this.aiVars[16] = 0;
                            if (this.posX > engine.player.left) {
                                this.aimAtTarget(engine.player.posX + 20, engine.player.top + 10);
                            } else {
                                this.aimAtTarget(engine.player.posX - 20, engine.player.top + 10);
                            }

                            if (this.facing == 1 && this.posX > engine.player.left || this.facing == 0 && this.posX + engine.actorWidth < engine.player.right) {
                                this.flipDirection();
                            }
                        }
                    } else if (this.type == 1 || this.type == 3) {
                        // Out of sight, types 1 and 3 still lunge (state 3) at a player within 8
                        // tiles. engine.roll is not rolled again here, so it holds the last value
                        // any actor rolled.
                        if (this.isPlayerInRange(8 * engine.tileSize) && engine.roll < 7) {
                            this.state = 3;
                            this.aiVars[4] = 0;
                            if (this.facing == 0) {
                                this.aiVars[0] = engine.player.posX - 1 * engine.tileSize;
                            } else {
                                this.aiVars[0] = engine.player.posX + engine.bodyWidth + 6;
                            }
                        }
                    } else if (this.type == 17) {
                        // Type 17 within 10 tiles dashes toward the player on a roll below 4.
                        // Otherwise it stays on patrol with a cooldown.
                        if (this.isPlayerInRange(10 * engine.tileSize)) {
                            if (engine.roll < 4) {
                                this.state = 2;
                                this.aiVars[4] = 0;
                                if (this.facing == 0) {
                                    this.aiVars[0] = engine.player.posX - 2 * engine.tileSize;
                                } else {
                                    this.aiVars[0] = engine.player.posX + engine.bodyWidth + 2 * engine.tileSize;
                                }
                            } else {
                                this.state = 1;
                                this.aiVars[2] = 1;
                            }
                        } else if (engine.roll < 4) {
                            // Farther away, the dash end uses the opposite offsets. Setting
                            // aiVars[4] to 1 stops state 2 from flipping the actor on arrival.
                            this.state = 2;
                            if (this.facing == 0) {
                                this.aiVars[0] = engine.player.posX + engine.bodyWidth + 3 * engine.tileSize;
                            } else {
                                this.aiVars[0] = engine.player.posX - 3 * engine.tileSize;
                            }

                            this.aiVars[4] = 1;
                        } else {
                            this.state = 1;
                            this.aiVars[2] = 1;
                        }
                    }
                }

                // The cooldown lasts 12 ticks for types 12 and 13 and 5 ticks for the rest, then
                // aiVars[2] returns to 0.
                if (aiVars[2] > 0) {
                    ++this.aiVars[2];
                    if (this.type == 13 || this.type == 12) {
                        if (this.aiVars[2] > 12) {
                            this.aiVars[2] = 0;
                        }
                    } else if (this.aiVars[2] > 5) {
                        this.aiVars[2] = 0;
                    }
                }

                // The actor walks only if the choice above left it in state 1.
                if (state == 1) {
                    if (this.moveMode == 1) {
                        this.moveIgnoringWalls(engine.walkSpeeds[this.type]);
                    } else {
                        this.moveWithCollision(engine.walkSpeeds[this.type]);
                    }
                    break;
                }
                break;
            }
            // Dash: each type moves toward aiVars[0] and enters another state when it reaches or
            // passes that point.
            case 2: {
                this.action = 1;
                // Type 14 moves 6 px a tick and ends in state 15 with action 8, skipping the tile
                // checks.
                if (this.type == 14) {
                    if (this.facing == 0) {
                        this.posX -= 6;
                        if (this.aiVars[0] - this.posX >= 0) {
                            this.state = 15;
                            this.aiVars[4] = 0;
                            this.action = 8;
                            return;
                        }
                    } else {
                        this.posX += 6;
                        if (this.posX - this.aiVars[0] >= 0) {
                            this.state = 15;
                            this.aiVars[4] = 0;
                            this.action = 8;
                            return;
                        }
                    }
                } else if (this.type == 17) {
                    // Type 17 moves 6 px a tick, then attacks in state 5, flipping on arrival
                    // unless aiVars[4] is 1. The tile check after the move may end the dash early
                    // in state 15.
                    if (this.facing == 0) {
                        this.posX -= 6;
                        if (this.aiVars[0] - this.posX >= 0) {
                            if (this.aiVars[4] != 1) {
                                this.flipDirection();
                            }

                            this.state = 5;
                            this.aiVars[4] = 0;
                        }
                    } else {
                        this.posX += 6;
                        if (this.posX - this.aiVars[0] >= 0) {
                            if (this.aiVars[4] != 1) {
                                this.flipDirection();
                            }

                            this.state = 5;
                            this.aiVars[4] = 0;
                        }
                    }

                    this.clampAndEndDash();
                    return;
                } else {
                    // Other types move 5 px only on frames 2 to 6 and play sound 3 on frame 7.
                    // They go to state 15 on arrival, or when clampAndEndDash finds an edge or a
                    // wall.
                    if (this.frameIndex >= 2) {
                        if (this.facing == 0) {
                            if (this.frameIndex <= 6) {
                                this.posX -= 5;
                            } else if (this.frameIndex == 7) {
                                this.engine.playSound(3);
                            }

                            if (this.aiVars[0] - this.posX >= 0) {
                                this.state = 15;
                            }
                        } else {
                            if (this.frameIndex <= 6) {
                                this.posX += 5;
                            } else if (this.frameIndex == 7) {
                                this.engine.playSound(3);
                            }

                            if (this.posX - this.aiVars[0] >= 0) {
                                this.state = 15;
                            }
                        }
                    }
                    this.clampAndEndDash();
                }
                return;
            }
            case 3: {
                // Type 27 hovers in the idle action for 20 ticks, then returns to state 0.
                if (this.type == 27) {
                    if (GameEngine.tickCounter(this.aiVars, 4, 20)) {
                        this.aiVars[4] = 0;
                        this.aiVars[3] = 0;
                        this.aiVars[1] = 0;
                        this.aiVars[2] = 0;
                        this.state = 0;
                    }
                    if (this.action != 4 && this.action != 12) {
                        this.action = 0;
                    }
                    break;
                }
                // Others lunge: action 7 plays, and from frame 4 the actor moves 6 px a tick until
                // it reaches aiVars[0], then slides in action 8 in state 15. Hit action 4 stops
                // the lunge, but the tile check still runs.
                if (this.action != 4) {
                    this.action = 7;
                    if (this.frameIndex >= 4) {
                        if (this.facing == 0) {
                            this.posX -= 6;
                            if (this.aiVars[0] - this.posX >= 0) {
                                this.action = 8;
                                this.state = 15;
                            }
                        } else {
                            this.posX += 6;
                            if (this.posX - this.aiVars[0] >= 0) {
                                this.action = 8;
                                this.state = 15;
                            }
                        }
                    }
                }

                this.clampAndEndDash();
                break;
            }
            case 4: {
                if (action == 15) {
                    // Attack states 4 and 5 fire once, on the frame given in shotTable column 1,
                    // and only when column 0 is 1. The first tick only switches to the attack
                    // action.
                    if (this.engine.shotTable[this.type][0] == 1 && this.frameIndex == this.engine.shotTable[this.type][1]) {
                        engine.spawnEffect(this.facing, this, this.engine.shotTable[this.type][2], this.attackStrength, this.engine.shotTable[this.type][2]);
                    }
                } else {
                    this.action = 15;
                }
                break;
            }
            case 5: {
                if (this.action == 16) {
                    if (this.engine.shotTable[this.type][0] == 1 && this.frameIndex == this.engine.shotTable[this.type][1]) {
                        engine.spawnEffect(this.facing, this, this.engine.shotTable[this.type][2], this.attackStrength, this.engine.shotTable[this.type][2]);
                    }
                } else {
                    this.action = 16;
                }
                break;
            }
            case 6: {
                // Back off: the actor moves 8 px a tick against its facing for 4 ticks in the walk
                // action, kept on the tile map, then idles.
                if (this.facing == 1) {
                    this.posX -= 8;
                } else {
                    this.posX += 8;
                }

                this.snapToTiles();
                if (this.action != 1) {
                    this.action = 1;
                }
                if (GameEngine.tickCounter(this.aiVars, 4, 4)) {
                    this.state = 0;
                    this.aiVars[4] = 0;
                }
                break;
            }
            case 7: {
                // Type 14 closes in vertically, 6 px a tick, toward player.posY - 15. Y increases
                // when sweepDir is 0 and the player is in action 0 or 1, and decreases otherwise.
                // On reaching that height it snaps there and dashes to 5 tiles past the player.
                if (this.type == 14) {
                    this.action = 8;
                    if (this.sweepDir == 0 && engine.player.action <= 1) {
                        this.posY += 6;
                        if (engine.player.posY - 15 - this.posY <= 0) {
                            this.posY = engine.player.posY - 15;
                            this.state = 2;
                            this.action = 1;
                            if (this.facing == 0) {
                                this.aiVars[0] = engine.player.posX - 5 * engine.tileSize;
                            } else {
                                this.aiVars[0] = engine.player.posX + engine.bodyWidth + 5 * engine.tileSize;
                            }
                        }
                    } else {
                        this.posY -= 6;
                        if (this.posY - (engine.player.posY - 15) <= 0) {
                            this.posY = engine.player.posY - 15;
                            this.state = 2;
                            this.action = 1;
                            if (this.facing == 0) {
                                this.aiVars[0] = engine.player.posX - 5 * engine.tileSize;
                            } else {
                                this.aiVars[0] = engine.player.posX + engine.bodyWidth + 5 * engine.tileSize;
                            }
                        }
                    }
                } else if (this.type == 15 || this.type == 16) {
                    // Types 15 and 16 move 6 px a tick on both axes while the player is in sight
                    // and the aiVars[2] pause is 0, then check again whether the player is behind.
                    if (this.isPlayerInSight() && this.aiVars[2] == 0) {
                        if (this.facing == 0) {
                            this.posX -= 6;
                            if (engine.player.posX + engine.bodyWidth / 2 - this.posX >= 0) {
                                this.posX = this.posX;
                            }
                        } else {
                            this.posX += 6;
                            if (this.posX - engine.player.posX + engine.bodyWidth / 2 >= 0) {
                                this.posX = this.posX;
                            }
                        }

                        if (this.sweepDir == 0) {
                            this.posY += 6;
                            if (engine.player.posY - engine.spriteHeights[0] / 2 - this.posY <= 0) {
                                this.posY = this.posY;
                            }
                        } else {
                            this.posY -= 6;
                            if (this.posY - engine.player.posY - engine.spriteHeights[0] / 2 <= 0) {
                                this.posY = this.posY;
                            }
                        }

                        this.trackPlayerBehind();
                    }

                    // The pause set by trackPlayerBehind runs until aiVars[2] reaches 12.
                    if (this.aiVars[2] > 0) {
                        ++this.aiVars[2];
                        if (this.aiVars[2] >= 12) {
                            this.aiVars[2] = 0;
                        }
                    }
                }
                break;
            }
            case 12: {
                // Recovery length comes from recoveryTicks per type. Type 27 then flies back to its
                // saved home point.
                if (GameEngine.tickCounter(this.aiVars, 4, this.engine.recoveryTicks[this.type])) {
                    // When recovery ends, types 12 and 13 resume patrol with a cooldown, and types
                    // other than 27 resume patrol ready to choose at once.
                    if (this.type == 13 || this.type == 12) {
                        this.state = 1;
                        this.aiVars[2] = 1;
                    } else if (this.type == 27) {
                        this.aiVars[4] = 0;
                        // aiVars[15] is set to 1 before aiming, so aimAtTarget keeps the stored
                        // home and updateAimedMotion tests arrival against it.
                        this.aiVars[15] = 1;
                        this.aimAtTarget(this.savedXPos, this.savedYPos);
                        this.state = 13;
                    } else {
                        this.state = 1;
                        this.aiVars[2] = 0;
                    }
                }
                break;
            }
            case 13: {
                this.updateAimedMotion(1);
                break;
            }
            case 14: {
                // After the recovery time, randomInt(10) values 0 to 2 send the actor to back off
                // (state 6); the rest resume patrol with a cooldown.
                if (GameEngine.tickCounter(this.aiVars, 4, this.engine.recoveryTicks[this.type])) {
                    this.engine.roll = this.engine.randomInt(10);
                    if (this.engine.roll < 3) {
                        this.state = 6;
                        this.aiVars[4] = 0;
                    } else {
                        this.state = 1;
                        this.aiVars[2] = 1;
                    }
                }
                break;
            }
            case 15: {
                // Types 1 and 3 slide 4 px a tick while action 8 plays. aiVars[4] is held at 0
                // meanwhile, so the 4-tick wait only starts once the slide action ends.
                if (this.action == 8 && (this.type == 1 || this.type == 3)) {
                    if (this.facing == 0) {
                        this.posX -= 4;
                    } else {
                        this.posX += 4;
                    }

                    this.snapToTiles();
                    this.aiVars[4] = 0;
                } else if (this.type == 10) {
                    // Type 10 waits 6 ticks when the player is past it and facing the same way,
                    // and 18 ticks otherwise. It then patrols again, turned round, with aiVars[4]
                    // at 8.
                    if (this.engine.player.facing == 1 && this.engine.player.right < this.posX + this.engine.actorWidth || this.engine.player.facing == 0 && this.engine.player.left > this.posX) {
                        if (GameEngine.tickCounter(this.aiVars, 4, 6)) {
                            this.state = 1;
                            this.aiVars[2] = 0;
                            this.aiVars[4] = 8;
                            this.flipDirection();
                        }
                    } else if (GameEngine.tickCounter(this.aiVars, 4, 18)) {
                        this.state = 1;
                        this.aiVars[2] = 0;
                        this.aiVars[4] = 8;
                        this.flipDirection();
                    }

                    if (this.action != 4 && this.action != 12) {
                        this.action = 0;
                    }
                } else if (this.type == 14) {
                    // Type 14 waits 6 ticks in action 8, then patrols, turned round.
                    if (GameEngine.tickCounter(this.aiVars, 4, 6)) {
                        this.state = 1;
                        this.aiVars[2] = 0;
                        this.aiVars[4] = 0;
                        this.flipDirection();
                    }

                    if (this.action != 4 && this.action != 12) {
                        this.action = 8;
                    }
                } else if (this.type != 1 && this.type != 3) {
                    if (GameEngine.tickCounter(this.aiVars, 4, 4)) {
                        this.state = 1;
                        this.aiVars[2] = 0;
                    }
                } else if (GameEngine.tickCounter(this.aiVars, 4, 4)) {
                    this.state = 1;
                    this.aiVars[2] = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 判断玩家是否在朝向前方的水平距离内（不检查高度）。
     */
    private boolean isPlayerNearby(int dist) {
        // This is the same forward band as isPlayerInRange, without any height test.
        if (facing == 0 && engine.player.right >= posX - dist && engine.player.left <= posX + engine.actorWidth || facing == 1 && engine.player.right >= posX && engine.player.left <= posX + engine.actorWidth + dist)
            return true;
        return false;
    }

    /**
     * 首领类型（19 及以上）选定行为后设置移动目标。
     */
    private void setBossTarget() {
        if (type >= 19) {
            // Type 21 aims at the middle of the player whichever way it faces. Type 22 aims 2
            // tiles past the player's right side when facing 0, and 7 tiles before player.posX
            // when facing 1.
            if (type == 21)
                if (facing == 0)
                    aiVars[0] = engine.player.posX + engine.bodyWidth / 2;
                else
                    aiVars[0] = engine.player.posX + engine.bodyWidth / 2;
            else if (type == 22) {
                if (facing == 0)
                    aiVars[0] = engine.player.posX + engine.bodyWidth + 2 * engine.tileSize;
                else
                    aiVars[0] = engine.player.posX - 7 * engine.tileSize;
            } else if (type == 24) {
                // Type 24 in phase 2 flies to the screen position indexed by aiVars[15] through
                // aimAtTarget, and sets no aiVars[0].
                if (engine.bossBarPhase == 2)
                    aimAtTarget(engine.screenPositions[aiVars[15]][0], engine.screenPositions[aiVars[15]][1]);
            } else if (aiVars[2] == -10) {
                // For other bosses, a -10 mode ends just past the player, as for types 1 and 3.
                // Any other mode ends 2 tiles past the player's right side when facing 0, or 5
                // tiles before player.posX when facing 1.
                if (facing == 0)
                    aiVars[0] = engine.player.posX - 1 * engine.tileSize;
                else
                    aiVars[0] = engine.player.posX + engine.bodyWidth + 6;
            } else if (facing == 0)
                aiVars[0] = engine.player.posX + engine.bodyWidth + 2 * engine.tileSize;
            else
                aiVars[0] = engine.player.posX - 5 * engine.tileSize;
        }
    }

    /**
     * 首领 AI 状态机：按首领阶段(bossBarPhase)和生命值选择行为。
     */
    public final void updateBossStateMachine() {
        // Boss actors also run the kindTurnsBack check before their state logic.
        turnIfPlayerBehind();
        switch (state) {
            case 0:
                aiVars[4]++;
                // The idle length per boss phase comes from row 0 of bossAi.
                if (aiVars[4] >= engine.bossAi[type][0][engine.bossBarPhase]) {
                    if (type != 24 && engine.player.facing == facing && (engine.player.facing == 1 && engine.player.right < posX + engine.actorWidth || engine.player.facing == 0 && engine.player.left > posX))
                        flipDirection();
                    // Type 24 in phase 2 starts its shot sequence (state 5, mode -12), and type 25
                    // goes straight to state 5 with aiVars[2] at 1. Type 21 leaves idle only when
                    // tryLandOnLedge finds ground or an edge, which also snaps its position.
                    if (type == 24) {
                        if (engine.bossBarPhase == 2) {
                            state = 5;
                            aiVars[2] = -12;
                            aiVars[4] = 0;
                            aiVars[3] = 0;
                            aiVars[1] = 0;
                        } else {
                            aiVars[4] = 0;
                            state = 1;
                            aiVars[3] = 0;
                            aiVars[1] = 0;
                            aiVars[2] = 0;
                        }
                    } else if (type == 25) {
                        aiVars[4] = 0;
                        state = 5;
                        aiVars[3] = 0;
                        aiVars[1] = 0;
                        aiVars[2] = 1;
                    } else if (type != 21 || tryLandOnLedge()) {
                        aiVars[4] = 0;
                        state = 1;
                        aiVars[3] = 0;
                        aiVars[1] = 0;
                        aiVars[2] = 0;
                    }
                }
                // Hit actions keep playing; other actions become idle.
                if (action != 4 && action != 12)
                    action = 0;
                break;

            case 1:
                if (engine.kindTracksBehind[type] == 1)
                    trackPlayerBehind();
                if (aiVars[2] == 0) {
                    boolean inRange;
                    // Type 24's sight band reaches sightRanges on both sides whatever its facing;
                    // other bosses look only ahead.
                    if (type == 24)
                        inRange = facing == 0 && engine.player.right >= posX - engine.sightRanges[type] && engine.player.left <= posX + engine.actorWidth + engine.sightRanges[type] || facing == 1 && engine.player.right >= posX - engine.sightRanges[type] && engine.player.left <= posX + engine.actorWidth + engine.sightRanges[type];
                    else
                        inRange = facing == 0 && engine.player.right >= posX - engine.sightRanges[type] && engine.player.left <= posX + engine.actorWidth || facing == 1 && engine.player.right >= posX && engine.player.left <= posX + engine.actorWidth + engine.sightRanges[type];
                    if (inRange) {
                        engine.roll = engine.randomInt(10);
                        // Health above two thirds of the maximum uses enemyAi; above one third
                        // uses bossPhase1Ai and forces phase 1; below that uses phase 2 with
                        // bossAi rows from 1. For example, with a maximum of 900 the splits
                        // are at 600 and 300.
                        if (health > (engine.bossMaxHealth << 1) / 3) {
                            for (int i = 0; i < engine.enemyAi[type].length; i++)
                                if (engine.roll < engine.enemyAi[type][i][0]) {
                                    state = engine.enemyAi[type][i][1];
                                    if (engine.enemyAi[type][i].length == 4)
                                        aiVars[engine.enemyAi[type][i][2]] = engine.enemyAi[type][i][3];
                                    i = 100;
                                }

                            setBossTarget();
                        } else if (health > engine.bossMaxHealth / 3) {
                            if (engine.bossBarPhase == 0)
                                engine.bossBarPhase = 1;
                            // bossPhase1Ai is indexed by type - 19, so it holds one row set per
                            // boss type from 19 up. Entering this band raises bossBarPhase from 0
                            // to 1, but never lowers it.
                            for (int j = 0; j < engine.bossPhase1Ai[type - 19].length; j++)
                                if (engine.roll < engine.bossPhase1Ai[type - 19][j][0]) {
                                    state = engine.bossPhase1Ai[type - 19][j][1];
                                    if (engine.bossPhase1Ai[type - 19][j].length == 4)
                                        aiVars[engine.bossPhase1Ai[type - 19][j][2]] = engine.bossPhase1Ai[type - 19][j][3];
                                    j = 100;
                                }

                            setBossTarget();
                        } else {
                            engine.bossBarPhase = 2;
                            // Row 0 of bossAi holds the idle lengths and fallback settings, so the
                            // choice rows start at 1.
                            for (int k = 1; k < engine.bossAi[type].length; k++)
                                if (engine.roll < engine.bossAi[type][k][0]) {
                                    state = engine.bossAi[type][k][1];
                                    if (engine.bossAi[type][k].length == 4)
                                        aiVars[engine.bossAi[type][k][2]] = engine.bossAi[type][k][3];
                                    k = 100;
                                }

                            setBossTarget();
                        }
                    } else if (aiVars[2] == 0 && engine.bossAi[type][0][0] == 1) {
                        // This fallback runs out of sight when bossAi row 0 column 0 is 1. Above
                        // half health, column 1 enables a forward-band check with the reach in
                        // column 3, and the roll picks row 1 or row 2 by row 1's threshold. At
                        // half or below, column 2 enables isPlayerInRange with the reach in column
                        // 4, and the roll picks row 3 or row 4 by row 3's threshold.
                        if (health > engine.bossMaxHealth / 2) {
                            if (engine.bossAi[type][0][1] == 1 && isPlayerNearby(engine.bossAi[type][0][3])) {
                                engine.roll = engine.randomInt(10);
                                if (engine.roll < engine.bossAi[type][1][0]) {
                                    state = engine.bossAi[type][1][1];
                                    aiVars[engine.bossAi[type][1][2]] = engine.bossAi[type][1][3];
                                } else {
                                    state = engine.bossAi[type][2][1];
                                    aiVars[engine.bossAi[type][2][2]] = engine.bossAi[type][2][3];
                                }
                            }
                        } else if (engine.bossAi[type][0][2] == 1 && isPlayerInRange(engine.bossAi[type][0][4])) {
                            engine.roll = engine.randomInt(10);
                            if (engine.roll < engine.bossAi[type][3][0]) {
                                state = engine.bossAi[type][3][1];
                                aiVars[engine.bossAi[type][3][2]] = engine.bossAi[type][3][3];
                            } else {
                                state = engine.bossAi[type][4][1];
                                aiVars[engine.bossAi[type][4][2]] = engine.bossAi[type][4][3];
                            }
                        }
                    }
                }
                // Boss cooldowns last 15 ticks for types 23 and 25 and 5 ticks for the rest.
                if (aiVars[2] > 0) {
                    aiVars[2]++;
                    if (type == 23) {
                        if (aiVars[2] > 15)
                            aiVars[2] = 0;
                    } else if (type == 25) {
                        if (aiVars[2] > 15)
                            aiVars[2] = 0;
                    } else if (aiVars[2] > 5)
                        aiVars[2] = 0;
                }
                // Type 23 stands still while bossBarPhase is 0, and type 24 never walks in this
                // state.
                if (state == 1) {
                    if (type == 23) {
                        if (engine.bossBarPhase != 0) {
                            if (moveMode == 1) {
                                moveIgnoringWalls(engine.walkSpeeds[type]);
                                break;
                            }
                            moveWithCollision(engine.walkSpeeds[type]);
                            break;
                        }
                    } else if (type != 24) {
                        if (moveMode == 1)
                            moveIgnoringWalls(engine.walkSpeeds[type]);
                        else
                            moveWithCollision(engine.walkSpeeds[type]);
                        break;
                    }
                }
                break;

            case 2:
                // Type 26 sweeps the level in four legs counted in aiVars[15], at 4 px a tick,
                // resting in idle state 0 after each. It goes left to posX 4 or less, right to
                // targetX, right to levelWidth - actorWidth, then left back to targetX.
                if (type == 26) {
                    action = 1;
                    if (aiVars[15] == 0) {
                        if (4 - posX >= 0) {
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            state = 0;
                            aiVars[15] = 1;
                        } else {
                            posX -= 4;
                        }
                        break;
                    }
                    if (aiVars[15] == 1) {
                        if (posX - targetX >= 0) {
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            state = 0;
                            aiVars[15] = 2;
                        } else {
                            posX += 4;
                        }
                        break;
                    }
                    if (aiVars[15] == 2) {
                        if (posX - (engine.levelWidth - engine.actorWidth) >= 0) {
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            state = 0;
                            aiVars[15] = 3;
                        } else {
                            posX += 4;
                        }
                        break;
                    }
                    if (aiVars[15] == 3) {
                        if (targetX - posX >= 0) {
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            state = 0;
                            aiVars[15] = 0;
                        } else {
                            posX -= 4;
                        }
                        break;
                    }
                    break;
                }
                // Other bosses choose a jump once, by distance: -10 within bossAi row 0 column 3,
                // -11 within column 4, and -12 beyond. Landing clears aiVars[2] again.
                if (aiVars[2] == 0)
                    if (isPlayerNearby(engine.bossAi[type][0][3]))
                        aiVars[2] = -10;
                    else if (isPlayerNearby(engine.bossAi[type][0][4]))
                        aiVars[2] = -11;
                    else
                        aiVars[2] = -12;
                // The jumps use the (step, launch) pairs (5, 20), (10, 35) and (8, 24), so -11
                // goes farthest per tick and rises fastest.
                if (aiVars[2] == -10)
                    updateJumpPhysics(5, 20, 0, 1);
                else if (aiVars[2] == -11)
                    updateJumpPhysics(10, 35, 0, 1);
                else
                    updateJumpPhysics(8, 24, 0, 1);
                break;

            case 5:
                // Shots fire only on the frame in shotTable column 1, and only when column 0 is 1.
                // Which effects spawn depends on the type, the mode in aiVars[2] and bossBarPhase.
                if (action == 16) {
                    if (engine.shotTable[type][0] == 1) {
                        if (frameIndex == engine.shotTable[type][1]) {
                            if (type == 19)
                                engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                            else if (type == 21)
                                engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                            else if (type == 22) {
                                // Type 22 in gameState 3 when level + 1 is 40 forces mode -999,
                                // which matches no case, so it fires nothing.
                                if (engine.gameState == 3 && engine.level + 1 == 40)
                                    aiVars[2] = -999;
                                switch (aiVars[2]) {
                                    case -14:
                                        // Mode -14 spawns one sub-sprite on the player actor;
                                        // initSubSprites with mode 1 places it at the player's own
                                        // centre.
                                        engine.player.initSubSprites(1);
                                        break;

                                    case -12:
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        break;

                                    case -11:
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (type == 23) {
                                switch (aiVars[2]) {
                                    case -14:
                                        // The three-way spread sets effectVariant -1, 0 and 1
                                        // around each shot, and must reset it to 0 because the
                                        // field is shared with every other shot.
                                        engine.effectVariant = -1;
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        engine.effectVariant = 0;
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        engine.effectVariant = 1;
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        engine.effectVariant = 0;
                                        break;

                                    case -13:
                                        engine.spawnEffect(facing, this, 9, attackStrength, 9);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (type == 24) {
                                switch (aiVars[2]) {
                                    case -12:
                                        engine.effectVariant = -1;
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        engine.effectVariant = 0;
                                        // Type 24's spread also passes the shot number plus 0, 1
                                        // and 2 as the last argument.
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2] + 1);
                                        engine.effectVariant = 1;
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2] + 2);
                                        engine.effectVariant = 0;
                                        break;

                                    case -11:
                                        engine.spawnEffect(facing, this, 9, attackStrength, 9);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (type == 25) {
                                engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                            } else if (type == 26) {
                                engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                            } else if (engine.bossBarPhase == 0) {
                                engine.roll = engine.randomInt(10);
                                if (engine.roll < 5) {
                                    engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                    engine.effectVariant = 1;
                                    engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                    engine.effectVariant = 0;
                                } else {
                                    engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                    engine.effectVariant = -1;
                                    engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                    engine.effectVariant = 0;
                                }
                            } else if (engine.bossBarPhase == 1) {
                                // Phase 1 fires the pair for mode -11, and a three-shot fan of
                                // effect 6 for any other mode.
                                if (aiVars[2] == -11) {
                                    engine.roll = engine.randomInt(10);
                                    if (engine.roll < 5) {
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        engine.effectVariant = 1;
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        engine.effectVariant = 0;
                                    } else {
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        engine.effectVariant = -1;
                                        engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, engine.shotTable[type][2]);
                                        engine.effectVariant = 0;
                                    }
                                } else {
                                    engine.effectVariant = 0;
                                    // These fans pass 0 + effectVariant as the last argument, so
                                    // each of the three shots gets 0, 1 and 2.
                                    engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                                    engine.effectVariant = 1;
                                    engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                                    engine.effectVariant = 2;
                                    engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                                    engine.effectVariant = 0;
                                }
                            } else if (engine.bossBarPhase == 2) {
                                // Phase 2 mode -11 fires four shots: variants 0 and 1 with last
                                // argument 0, then variants 0 and -1 with last argument 2.
                                if (aiVars[2] == -11) {
                                    engine.effectVariant = 0;
                                    engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, 0);
                                    engine.effectVariant = 1;
                                    engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, 0);
                                    engine.effectVariant = 0;
                                    engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, 2);
                                    engine.effectVariant = -1;
                                    engine.spawnEffect(facing, this, engine.shotTable[type][2], attackStrength, 2);
                                    engine.effectVariant = 0;
                                } else {
                                    engine.effectVariant = 0;
                                    engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                                    engine.effectVariant = 1;
                                    engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                                    engine.effectVariant = 2;
                                    engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                                    engine.effectVariant = 0;
                                }
                            }
                        }
                        // aiVars[4] is cleared on every tick of action 16 while shotTable column 0
                        // is 1.
                        aiVars[4] = 0;
                    }
                } else {
                    action = 16;
                }
                break;

            case 6:
                // Only type 22 fires from this state: a three-shot fan of effect 6 on the shot
                // frame.
                if (action == 17) {
                    if (engine.shotTable[type][0] == 1 && frameIndex == engine.shotTable[type][1] && type == 22) {
                        engine.effectVariant = 0;
                        engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                        engine.effectVariant = 1;
                        engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                        engine.effectVariant = 2;
                        engine.spawnEffect(facing, this, 6, attackStrength, 0 + engine.effectVariant);
                        engine.effectVariant = 0;
                    }
                    break;
                }
                action = 17;
                break;

            case 7:
                if (action == 18) {
                    // Charge movement: type 23 moves 17 px on frames 4 to 11, and types 24 and up
                    // move 10 px from frame 7 while frameId is at most 74. Other bosses move 11 px
                    // on frames 5 to 12.
                    if (type == 23) {
                        if (frameIndex >= 4 && frameIndex < 12)
                            if (facing == 1)
                                posX += 17;
                            else
                                posX -= 17;
                    } else if (type >= 24) {
                        if (frameIndex >= 7 && frameId <= 74)
                            if (facing == 0)
                                posX -= 10;
                            else
                                posX += 10;
                        // Type 25 also fires effect 6 on frameIds 66, 70 and 74, passing the
                        // facing opposite its own.
                        if (type == 25 && (frameId == 66 || frameId == 70 || frameId == 74))
                            if (facing == 1)
                                engine.spawnEffect(0, this, 6, attackStrength, 0);
                            else
                                engine.spawnEffect(1, this, 6, attackStrength, 0);
                    } else if (frameIndex >= 5 && frameIndex < 13) {
                        if (facing == 1)
                            posX += 11;
                        else
                            posX -= 11;
                    }
                    // The charge is kept inside the level with the 4 px right margin, without tile
                    // checks.
                    if (posX < 0)
                        posX = 0;
                    else if (posX + engine.actorWidth > engine.levelWidth - 4)
                        posX = engine.levelWidth - 4 - engine.actorWidth;
                } else {
                    action = 18;
                }
                break;

            case 3:
                // Type 19 lunges 8 px a tick from frame 4 and slides in action 8 on arrival. Type
                // 22 walks with moveWithCollision(3), so its gap and wall rules apply, and others
                // move 6 px in the walk action. All arrive in state 15, and clampAndEndDash ends
                // the move early at an edge or wall.
                if (type == 19) {
                    action = 7;
                    if (frameIndex >= 4)
                        if (facing == 0) {
                            if (aiVars[0] - posX >= 0) {
                                action = 8;
                                state = 15;
                            } else {
                                posX -= 8;
                            }
                        } else if (posX - aiVars[0] >= 0) {
                            action = 8;
                            state = 15;
                        } else {
                            posX += 8;
                        }
                } else if (type == 22) {
                    if (facing == 0)
                        if (aiVars[0] - posX >= 0) {
                            action = 0;
                            state = 15;
                        } else {
                            moveWithCollision(3);
                        }
                    else if (posX - aiVars[0] >= 0) {
                        action = 0;
                        state = 15;
                    } else {
                        moveWithCollision(3);
                    }
                } else {
                    action = 1;
                    if (facing == 0) {
                        if (aiVars[0] - posX >= 0) {
                            action = 0;
                            state = 15;
                        } else {
                            posX -= 6;
                        }
                    } else if (posX - aiVars[0] >= 0) {
                        action = 0;
                        state = 15;
                    } else {
                        posX += 6;
                    }
                }
                clampAndEndDash();
                break;

            case 4:
                // Boss state 4 only switches to attack action 15 and clears the timer once; no
                // shot is spawned from this case.
                if (action != 15) {
                    aiVars[4] = 0;
                    action = 15;
                }
                break;

            case 8:
                // The actor waits 40 ticks, then patrols; type 13 also switches to action 7.
                if (GameEngine.tickCounter(aiVars, 4, 40)) {
                    state = 1;
                    if (type == 13)
                        action = 7;
                }
                break;

            case 12:
                if (GameEngine.tickCounter(aiVars, 4, engine.recoveryTicks[type])) {
                    // After recovery, each boss chains its next move from the mode left in
                    // aiVars[2].
                    if (type == 19) {
                        // After a -10 jump, type 19 lunges (state 3) to just past the player.
                        if (aiVars[2] == -10) {
                            if (facing == 0)
                                aiVars[0] = engine.player.posX - 1 * engine.tileSize;
                            else
                                aiVars[0] = engine.player.posX + engine.bodyWidth + 6;
                            state = 3;
                        } else {
                            state = 0;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                        }
                    } else if (type == 21) {
                        // After mode -15, type 21 jumps again (state 2).
                        if (aiVars[2] == -15) {
                            state = 2;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                        } else {
                            state = 0;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                        }
                    } else if (type == 22) {
                        // Type 22 in phase 2 follows mode -11 with the player sub-sprite shot
                        // (-14), and mode -12 with a walk (state 3, mode -16).
                        if (engine.bossBarPhase == 2) {
                            if (aiVars[2] == -11) {
                                state = 5;
                                aiVars[2] = -14;
                                aiVars[4] = 0;
                            } else if (aiVars[2] == -12) {
                                state = 3;
                                aiVars[2] = -16;
                                aiVars[4] = 0;
                            } else {
                                state = 0;
                                aiVars[2] = 0;
                                aiVars[4] = 0;
                            }
                        } else {
                            state = 0;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                        }
                    } else if (type == 23) {
                        // Type 23 in phases 1 and 2 follows mode -11 with the effect-9 shot (-13),
                        // and mode -12 with the spread (-14).
                        if (engine.bossBarPhase != 1 && engine.bossBarPhase != 2) {
                            state = 0;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                        } else if (aiVars[2] == -11) {
                            state = 5;
                            aiVars[2] = -13;
                            aiVars[4] = 0;
                        } else if (aiVars[2] == -12) {
                            state = 5;
                            aiVars[2] = -14;
                            aiVars[4] = 0;
                        } else {
                            state = 1;
                            aiVars[2] = 1;
                            aiVars[4] = 0;
                        }
                    } else if (type == 24) {
                        // Type 24 in phase 2 goes from mode -12 to shot -11, then from -11 to
                        // attack state 4. Outside phase 2, modes -11 and -12 lead to attack state
                        // 4, and other modes fly to screenPositions[aiVars[15]] (state 13).
                        if (engine.bossBarPhase == 2) {
                            if (aiVars[2] == -12) {
                                state = 5;
                                aiVars[2] = -11;
                                aiVars[4] = 0;
                            } else if (aiVars[2] == -11) {
                                state = 4;
                                aiVars[2] = -13;
                                aiVars[4] = 0;
                            } else {
                                state = 1;
                                aiVars[2] = 0;
                                aiVars[4] = 0;
                            }
                        } else if (aiVars[2] == -11) {
                            state = 4;
                            aiVars[2] = -13;
                            aiVars[4] = 0;
                        } else if (aiVars[2] == -12) {
                            state = 4;
                            aiVars[2] = -14;
                            aiVars[4] = 0;
                        } else {
                            state = 13;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            aimAtTarget(engine.screenPositions[aiVars[15]][0], engine.screenPositions[aiVars[15]][1]);
                        }
                    } else if (type == 25) {
                        state = 1;
                        aiVars[2] = 1;
                        aiVars[4] = 0;
                    } else {
                        state = 0;
                        aiVars[2] = 0;
                        aiVars[4] = 0;
                    }
                }
                break;

            case 13:
                updateAimedMotion(1);
                break;

            case 14:
                // After 13 ticks the boss sweeps the level (state 2) once summonCount reaches 2, 4
                // or 6 in phases 0, 1 and 2, resetting the count. Otherwise it attacks in state 4,
                // and in phases 1 and 2 mode -10 attacks at once.
                if (GameEngine.tickCounter(aiVars, 4, 13)) {
                    if (engine.bossBarPhase == 0) {
                        if (engine.summonCount >= 2) {
                            state = 2;
                            engine.summonCount = 0;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            // targetX takes the current posX only when the sweep starts at leg 0,
                            // so legs 1 and 3 stop at this same point.
                            if (aiVars[15] == 0)
                                targetX = posX;
                            break;
                        }
                        state = 4;
                        aiVars[2] = 0;
                        aiVars[4] = 0;
                    } else if (engine.bossBarPhase == 1) {
                        if (aiVars[2] == -10) {
                            state = 4;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            aiVars[2] = 0;
                            break;
                        }
                        if (engine.summonCount >= 4) {
                            state = 2;
                            engine.summonCount = 0;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            if (aiVars[15] == 0)
                                targetX = posX;
                            break;
                        }
                        state = 4;
                        aiVars[2] = 0;
                        aiVars[4] = 0;
                    } else {
                        if (aiVars[2] == -10) {
                            state = 4;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            aiVars[2] = 0;
                            break;
                        }
                        if (engine.summonCount >= 6) {
                            state = 2;
                            engine.summonCount = 0;
                            aiVars[2] = 0;
                            aiVars[4] = 0;
                            if (aiVars[15] == 0)
                                targetX = posX;
                            break;
                        }
                        state = 4;
                        aiVars[2] = 0;
                        aiVars[4] = 0;
                    }
                }
                break;

            case 15:
                // Type 19 slides 4 px a tick while action 8 plays, and its 4-tick wait does not
                // count during the slide.
                if (action == 8 && type == 19) {
                    if (facing == 0) {
                        posX -= 4;
                    } else {
                        posX += 4;
                    }
                    snapToTiles();
                    break;
                }
                // Type 19 then idles after a -10 lunge and otherwise attacks.
                if (type == 19) {
                    if (GameEngine.tickCounter(aiVars, 4, 4)) {
                        if (aiVars[2] == -10) {
                            state = 0;
                            aiVars[4] = 0;
                        } else {
                            state = 4;
                            aiVars[4] = 0;
                        }
                    }
                } else if (type == 22) {
                    // Type 22 attacks after mode -10 and otherwise fires its fan (state 6).
                    if (GameEngine.tickCounter(aiVars, 4, 4))
                        if (aiVars[2] == -10) {
                            state = 4;
                            aiVars[4] = 0;
                        } else {
                            state = 6;
                            aiVars[4] = 0;
                        }
                } else if (type == 23 || type == 24) {
                    // Types 23 and 24 resume patrol with a cooldown.
                    if (GameEngine.tickCounter(aiVars, 4, 4)) {
                        state = 1;
                        aiVars[2] = 1;
                        aiVars[4] = 0;
                    }
                } else if (engine.bossBarPhase == 0) {
                    // For the remaining bosses in phase 0, mode -10 leads to idle and other modes
                    // to attack. In later phases, mode -11 leads to attack state 4 and other modes
                    // to shot state 5.
                    if (GameEngine.tickCounter(aiVars, 4, 4))
                        if (aiVars[2] == -10) {
                            state = 0;
                            aiVars[4] = 0;
                        } else {
                            state = 4;
                            aiVars[4] = 0;
                        }
                } else if (engine.bossBarPhase > 0 && GameEngine.tickCounter(aiVars, 4, 4))
                    if (aiVars[2] == -11) {
                        state = 4;
                        aiVars[4] = 0;
                    } else {
                        state = 5;
                        aiVars[4] = 0;
                    }
                break;

            default:
                break;
        }
    }

}
