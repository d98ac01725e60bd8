/*
 * Tracks the player's level, experience and derived stats, and draws the player, skill effects,
 * rising experience popups and monster sprites through the canvas. Stats are derived in a chain:
 * recalcAllStats refreshes weapon damage, then attack, then the extra stats through
 * recalcExtraStats and calcBaseStats, then the maximum HP and energy. levelUp triggers that chain.
 * Drawing relies on shared scratch fields: a frame loader fills comboIndex and clipX..clipH, and
 * setFacing sets alpha2 and attackMode. The draw call that follows reads them at once, so each
 * part must be loaded before it is drawn. resetState parks the game in state 888 and remembers the
 * state it left.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   int tileSize = 16;
   public String levelName;
   public int level;
   int phase = 0;
   Image[] enemyImages;
   Image[] enemyImages2;
   Image[] effectImages;
   Image buttonImage;

   Image altImage;
   public Image[] bossImages;
   public Image[] effectImages2;
   public Image[] itemFrames;
   Image[] iconImages = new Image[38];
   public Image[] bonusFrames;
   public Image[] bulletFrames;

   public Image[] numberImages;
   public VolumeListener canvas;
   /**
    * Shared flag slots; this code reads or writes index 3 (bonus frame), 10 (blink counter), 20
    * and 21 (skill effect selector).
    */
   public int[] flags = new int[70];
   private Random random;

   short[][][] frameData;
   private short[][] clipDataH;
   private short[][][] tileData;
   private short[][][] clipDataU;
   private short[][] clipDataI;
   /**
    * clipX..clipH, with comboIndex, hold the last frame record loaded by one of the
    * setFrame/setClip helpers; each draw reads them right after loading.
    */
   public int clipX;
   public int clipY;
   public int clipW;
   public int clipH;
   public int comboIndex;
   public boolean isAttacking;
   public boolean autoMode;
   public boolean isSliding;
   public BattleActor player;
   int[] baseStats;
   int[] maxValues;
   private int[] counters2;
   int expCurrent;
   int cooldown;
   int ammo;
   int coins;
   int dialogIndex;
   int accessoryIdx;
   String[] actionLabels;
   int offsetX;
   int offsetY2;
   int[] enemySpeeds;
   int[] enemyTimers;
   /**
    * Transform code chosen by setFacing and passed as the transform argument of canvas.drawRegion.
    */
   public int alpha2;
   short[] attackWeights;
   short[] defenseWeights;
   int activeCount;
   int bodyWidth;
   int cameraX2;
   int cameraY;
   private String[] hintTexts;
   Image[] effectImages3;
   Effect[] actors2;
   public boolean paused2;
   public boolean attackDisabled;
   public boolean bonusActive;
   public boolean cutscene;
   public boolean demoMode;
   public boolean canLoad;
   public boolean isTimerOn;
   short[][][][] bodyClips;
   int clipIndex;
   int effectCount;
   private short[][] clickData;
   private short[][][] decorLayers;
   short[][][] animationTable;
   short[][][][] animations;
   short[][][] foamLayers;
   int attackType;
   /**
    * Attack animation cursor: index 0 picks the sequence, 2 is the frame position, 5 receives the
    * current frame value.
    */
   private int[] animState;
   private boolean attackReady;
   private int animFrameCount;
   private int[] cloudX;
   int[][] itemTable;
   private int[][] hurtboxTable;
   int[] damageBuf;
   int[] classSkillLevels;
   int[][] actionCooldowns;
   private int[][] actionTable;
   private int[][] equipGrowth;
   public int gameState;
   /**
    * State to return to after leaving 888; never set to 888 itself.
    */
   private int prevState;
   public GameScreen hud;
   /**
    * Controls levelUp: -2 lets level-ups run, -1 is switched to 1 on the first qualifying check,
    * other values block both branches.
    */
   int lastSaveSlot;
   /**
    * Fixed pool of popup slots, parallel to hintTexts; a null slot is free.
    */
   private int[][] expPopups;
   /**
    * Set to 1 by setFacing for mirrored transforms where drawing offsets use clipH instead of
    * clipW as the horizontal extent.
    */
   int attackMode;
   int[][] equipGroups;
   /**
    * Highest body clip index drawn directly from iconImages[0]; higher indices go to the player's
    * equipment draw methods.
    */
   private int fxTimer;
   private int hazardPhase;
   private int hazardDir;
   private int[] checkpointX;
   int[] bonusValues;
   int bonusPercent;
   public int pendingEnemyId;
   public int bestScore;

   /**
    * Leaves gameState alone if it is already 888, so prevState keeps the real state to return to
    * rather than 888.
    */
   public final void resetState() {
      this.isAttacking = false;
      this.isSliding = false;
      this.autoMode = false;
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
      // The level-up cost is cooldown + (level - 1) * ammo, and levels are capped at 99. For
      // example, cooldown 100, ammo 50 and level 3 need 200 experience. The level-up is skipped
      // while canLoad or paused2 is set.
      if (this.baseStats[0] < 99 && !this.canLoad && !this.paused2 && this.expCurrent >= this.cooldown + (this.baseStats[0] + 1 - 2) * this.ammo) {
         if (this.lastSaveSlot == -2) {
            this.flags[20] = 1;
            // counters2 snapshots the old level, maxima and attacks before anything changes, so
            // the summary can show old and new values.
            this.counters2[0] = this.baseStats[0];
            this.counters2[1] = this.maxValues[1];
            this.counters2[2] = this.maxValues[2];
            // Attack grows by 4 per level above 1 (the shift by 2), matching the formula in
            // recalcAllStats.
            this.counters2[3] = this.baseStats[3] + (this.baseStats[0] - 1 << 2);
            this.counters2[4] = this.baseStats[4] + (this.baseStats[0] - 1 << 2);
            // Only the cost is subtracted; any surplus experience is kept, and one call raises at
            // most one level.
            this.expCurrent -= this.cooldown + (this.baseStats[0] + 1 - 2) * this.ammo;
            this.baseStats[0]++;
            // Every tenth level adds 100 to pendingEnemyId and raises bestScore if beaten; the
            // HighScoreRecord form is created only once.
            if (this.baseStats[0] % 10 == 0) {
               this.pendingEnemyId += 100;
               if (this.bestScore < this.pendingEnemyId) {
                  this.bestScore = this.pendingEnemyId;
                  if (this.hud.form == null) {
                     this.hud.form = new HighScoreRecord(this);
                  }
               }
            }

            this.player.hp = this.maxValues[1];
            this.player.energy = this.maxValues[2];
            // recalcAllStats clamps hp and energy to the new maxima, and the lines after it refill
            // both to those maxima.
            this.recalcAllStats(0);
            this.player.hp = this.maxValues[1];
            this.player.energy = this.maxValues[2];
            this.actionLabels = null;
            this.actionLabels = new String[6];
            // Builds the six summary lines: a title, then old to new level, HP, energy and both
            // attacks, before switching the HUD to mode 7.
            this.actionLabels[0] = "等级提升";
            this.actionLabels[1] = "等级: " + this.counters2[0] + " —> " + this.baseStats[0];
            this.actionLabels[2] = "生命: " + this.counters2[1] + " —> " + this.maxValues[1];
            this.actionLabels[3] = "剑气: " + this.counters2[2] + " —> " + this.maxValues[2];
            // The new attack shown here is the base plus level growth, not maxValues[3], so gear
            // and bonuses are excluded.
            this.actionLabels[4] = "物攻: " + this.counters2[3] + " —> " + (this.baseStats[3] + (this.baseStats[0] - 1 << 2));
            this.actionLabels[5] = "法攻: " + this.counters2[4] + " —> " + (this.baseStats[4] + (this.baseStats[0] - 1 << 2));
            this.hud.changeMode(7);
         } else if (this.lastSaveSlot == -1) {
            this.lastSaveSlot = 1;
            this.flags[21] = 1;
         }

      }
   }

   public final void addExpPopup(int source, int amount) {
      // Takes the first free slot; if every slot is busy the popup is dropped.
      for(int slot = 0; slot < this.expPopups.length; ++slot) {
         if (null == this.expPopups[slot]) {
            // Slot layout: [1] x and [2] y in world coordinates, starting attackWeights[0] above
            // the player, [3] amount, [4] age in updates.
            this.expPopups[slot] = new int[5];
            this.expPopups[slot][0] = 0;
            this.expPopups[slot][1] = this.player.x;
            this.expPopups[slot][2] = this.player.y - this.attackWeights[0];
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
            this.canvas.drawText(16777215, this.hintTexts[i], this.expPopups[i][1] - this.cameraX2, this.expPopups[i][2] - this.cameraY, 36);
         }
      }

   }

   public final void recalcExtraStats() {
      this.calcBaseStats(this.dialogIndex);
      // Each maxValues[k] adds the base, the class row actionCooldowns[dialogIndex][k-1] and
      // enemyTimers[k-1], then applyBonus(k, k-1).
      this.maxValues[5] = this.baseStats[5] + this.actionCooldowns[this.dialogIndex][4] + this.enemyTimers[4];
      this.applyBonus(5, 4);
      this.maxValues[6] = this.baseStats[6] + this.actionCooldowns[this.dialogIndex][5] + this.enemyTimers[5];
      this.applyBonus(6, 5);
   }

   /**
    * Order matters: weapon damage first, then attack, then recalcExtraStats (which refreshes the
    * actionCooldowns row), then the remaining stats. maxValues[3] and [4] read that row as it
    * stood before the refresh.
    */
   public final void recalcAllStats(int mode) {
      this.calcWeaponStats(this.attackType);
      this.maxValues[3] = this.baseStats[3] + (this.baseStats[0] - 1 << 2) + this.actionCooldowns[this.dialogIndex][2] + this.enemyTimers[2];
      this.applyBonus(3, 2);
      this.maxValues[4] = this.baseStats[4] + (this.baseStats[0] - 1 << 2) + this.actionCooldowns[this.dialogIndex][3] + this.enemyTimers[3];
      this.applyBonus(4, 3);
      this.recalcExtraStats();
      this.maxValues[8] = this.baseStats[8] + this.actionCooldowns[this.dialogIndex][7] + this.enemyTimers[7];
      this.applyBonus(8, 7);
      this.maxValues[7] = this.baseStats[7] + this.enemyTimers[6] + this.actionCooldowns[this.dialogIndex][6];
      this.applyBonus(7, 6);
      // Maximum HP gains 20 per level above 1 and energy gains 10; current values are clamped down
      // when the new maximum is lower.
      this.maxValues[1] = this.baseStats[1] + (this.baseStats[0] - 1) * 20 + this.actionCooldowns[this.dialogIndex][0] + this.enemyTimers[0];
      this.applyBonus(1, 0);
      if (this.player.hp > this.maxValues[1]) {
         this.player.hp = this.maxValues[1];
      }

      this.maxValues[2] = this.baseStats[2] + (this.baseStats[0] - 1) * 10 + this.actionCooldowns[this.dialogIndex][1] + this.enemyTimers[1];
      this.applyBonus(2, 1);
      if (this.player.energy > this.maxValues[2]) {
         this.player.energy = this.maxValues[2];
      }

      // applyStatGrowth runs last, after every maxValues entry is rebuilt.
      this.applyStatGrowth();
   }

   public final void calcBaseStats(int index) {
      // Rows grow linearly with (classSkillLevel - 1). For example, level 3 with growth 5 adds 10.
      this.actionCooldowns[index][0] = this.actionTable[index][0] + (this.classSkillLevels[index] - 1) * this.equipGrowth[index][0];
      this.actionCooldowns[index][1] = this.actionTable[index][1] + (this.classSkillLevels[index] - 1) * this.equipGrowth[index][1];
      // Rows 2 and 3 grow with the square of (level - 1) and add enemySpeeds[0] or [1]. For
      // example, level 3 with growth 5 adds 4 * 5 = 20.
      this.actionCooldowns[index][2] = this.actionTable[index][2] + (this.classSkillLevels[index] - 1) * (this.classSkillLevels[index] - 1) * this.equipGrowth[index][2] + this.enemySpeeds[0];
      this.actionCooldowns[index][3] = this.actionTable[index][3] + (this.classSkillLevels[index] - 1) * (this.classSkillLevels[index] - 1) * this.equipGrowth[index][3] + this.enemySpeeds[1];
      this.actionCooldowns[index][4] = this.actionTable[index][4] + (this.classSkillLevels[index] - 1) * this.equipGrowth[index][4];
      this.actionCooldowns[index][5] = this.actionTable[index][5] + (this.classSkillLevels[index] - 1) * this.equipGrowth[index][5];
      this.actionCooldowns[index][6] = this.actionTable[index][6] + (this.classSkillLevels[index] - 1) * this.equipGrowth[index][6];
      this.actionCooldowns[index][7] = this.actionTable[index][7] + (this.classSkillLevels[index] - 1) * this.equipGrowth[index][7];
   }

   public final void calcWeaponStats(int weapon) {
      // damageBuf[1] comes from hurtboxTable rows 0 and 1 and damageBuf[0] from rows 2 and 3, both
      // scaled by the weapon's itemTable[weapon][4] level.
      this.damageBuf[1] = this.hurtboxTable[0][weapon] + (this.itemTable[weapon][4] - 1) * this.hurtboxTable[1][weapon];
      this.damageBuf[0] = this.hurtboxTable[2][weapon] + (this.itemTable[weapon][4] - 1) * this.hurtboxTable[3][weapon];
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
      this.damageBuf[1] += this.damageBuf[1] * this.bonusValues[this.checkpointX[slot]] * this.bonusPercent / 100;
   }

   public final int randomInt(int bound) {
      // Clearing the sign bit makes the result non-negative, in 0..bound-1. bound must be
      // positive, and 0 throws ArithmeticException.
      return (this.random.nextInt() & Integer.MAX_VALUE) % bound;
   }

   public final void setFacing(int facing, int transform, int flipped) {
      // Picks the mirrored table when the facing and flipped flags disagree. Transform codes
      // outside 0..7 leave alpha2 unchanged.
      if (facing == 1 && flipped == 0 || facing == 0 && flipped == 1) {
         // Only this branch writes attackMode; odd transform codes here set it to 1.
         this.attackMode = 0;
         if (transform == 0) {
            this.alpha2 = 2;
            return;
         }

         if (transform == 1) {
            this.alpha2 = 4;
            this.attackMode = 1;
            return;
         }

         if (transform == 2) {
            this.alpha2 = 1;
            return;
         }

         if (transform == 3) {
            this.alpha2 = 7;
            this.attackMode = 1;
            return;
         }

         if (transform == 4) {
            this.alpha2 = 0;
            return;
         }

         if (transform == 5) {
            this.alpha2 = 5;
            this.attackMode = 1;
            return;
         }

         if (transform == 6) {
            this.alpha2 = 3;
            return;
         }

         if (transform == 7) {
            this.alpha2 = 6;
            this.attackMode = 1;
            return;
         }
      } else {
         if (transform == 0) {
            this.alpha2 = 0;
            return;
         }

         if (transform == 1) {
            this.alpha2 = 5;
            return;
         }

         if (transform == 2) {
            this.alpha2 = 3;
            return;
         }

         if (transform == 3) {
            this.alpha2 = 6;
            return;
         }

         if (transform == 4) {
            this.alpha2 = 2;
            return;
         }

         if (transform == 5) {
            this.alpha2 = 4;
            return;
         }

         if (transform == 6) {
            this.alpha2 = 1;
            return;
         }

         if (transform == 7) {
            this.alpha2 = 7;
            return;
         }
      }

   }

   /**
    * Five-element records are [comboIndex, x, y, w, h]; the four-element setClip variants load
    * only x, y, w and h.
    */
   public final void loadFrame(short[][][] table, int group, int index) {
      this.comboIndex = table[group][index][0];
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
      this.comboIndex = this.frameData[group][index][0];
      this.clipX = this.frameData[group][index][1];
      this.clipY = this.frameData[group][index][2];
      this.clipW = this.frameData[group][index][3];
      this.clipH = this.frameData[group][index][4];
   }

   private void setFrameFromFoamLayers(int group, int index) {
      this.comboIndex = this.foamLayers[group][index][0];
      this.clipX = this.foamLayers[group][index][1];
      this.clipY = this.foamLayers[group][index][2];
      this.clipW = this.foamLayers[group][index][3];
      this.clipH = this.foamLayers[group][index][4];
   }

   /**
    * Parameters are (index, group) but the table is indexed [group][index], as in
    * setClipFromClipDataU.
    */
   public final void setClipFromTileData(int index, int group) {
      this.clipX = this.tileData[group][index][0];
      this.clipY = this.tileData[group][index][1];
      this.clipW = this.tileData[group][index][2];
      this.clipH = this.tileData[group][index][3];
   }

   public final void setFrameFromClipDataI(int index) {
      this.comboIndex = this.clipDataI[index][0];
      this.clipX = this.clipDataI[index][1];
      this.clipY = this.clipDataI[index][2];
      this.clipW = this.clipDataI[index][3];
      this.clipH = this.clipDataI[index][4];
   }

   public final void setClipFromClipDataU(int index, int group) {
      this.clipX = this.clipDataU[group][index][0];
      this.clipY = this.clipDataU[group][index][1];
      this.clipW = this.clipDataU[group][index][2];
      this.clipH = this.clipDataU[group][index][3];
   }

   public final void setClipFromClipDataH(int index) {
      this.clipX = this.clipDataH[index][0];
      this.clipY = this.clipDataH[index][1];
      this.clipW = this.clipDataH[index][2];
      this.clipH = this.clipDataH[index][3];
   }

   private void setFrameFromArray(short[][] table, int index) {
      this.comboIndex = table[index][0];
      this.clipX = table[index][1];
      this.clipY = table[index][2];
      this.clipW = table[index][3];
      this.clipH = table[index][4];
   }

   private void drawSkillEffects() {
      int i;
      if (this.flags[21] > 0) {
         // flags[21] - 1 selects a row in skillEffectIds[1], which names the decorLayers entry.
         // Each part holds a clickData frame, x and y offsets, and a transform.
         for(i = 0; i < this.decorLayers[skillEffectIds[1][this.flags[21] - 1]].length; ++i) {
            this.setFrameFromArray(this.clickData, this.decorLayers[skillEffectIds[1][this.flags[21] - 1]][i][0]);
            // Only transforms 0 and 4 are drawn; parts with other values are skipped. The image
            // comes from equipGroups[0] via the loaded comboIndex.
            if (this.decorLayers[skillEffectIds[1][this.flags[21] - 1]][i][3] == 0) {
               this.canvas.drawRegion(this.effectImages3[this.equipGroups[0][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.player.x + this.decorLayers[skillEffectIds[1][this.flags[21] - 1]][i][1] - this.attackWeights[0] - 15, this.player.y + this.decorLayers[skillEffectIds[1][this.flags[21] - 1]][i][2], 0, 0, -this.cameraX2, -this.cameraY);
            } else if (this.decorLayers[skillEffectIds[1][this.flags[21] - 1]][i][3] == 4) {
               this.canvas.drawRegion(this.effectImages3[this.equipGroups[0][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, this.player.x + this.decorLayers[skillEffectIds[1][this.flags[21] - 1]][i][1] - this.attackWeights[0] - 15, this.player.y + this.decorLayers[skillEffectIds[1][this.flags[21] - 1]][i][2], 0, 2, -this.cameraX2, -this.cameraY);
            }
         }
      }

   }

   private void updateVisibility() {
      this.player.visible = 1;
      // While attackDisabled, the player blinks by hiding on even flags[10] ticks, except during a
      // cutscene or in state 4.
      if (this.attackDisabled && this.flags[10] % 2 == 0 && !this.cutscene && this.player.state != 4) {
         this.player.visible = 0;
      }

   }

   private void drawPlayer() {
      int part;
      // Hit boxes are refreshed before drawing so they match the frame about to be shown.
      this.updateHitBoxes();
      if (this.isTimerOn) {
         this.canvas.drawImage(this.effectImages2[4], this.player.x - 2, this.player.y - this.defenseWeights[0] - 30, 0, -this.cameraX2, -this.cameraY);
      }

      if (this.player.visible == 1 || this.demoMode) {
         this.offsetY2 = 0;
         this.offsetX = 0;
         if (this.player.facing == 0) {
            // Each body part is [clip index, dx, dy, transform]. Indices 0..fxTimer come from the
            // frameData sheet, and the other ranges go to equipment draws with their range base.
            for(part = 0; part < this.bodyClips[0][this.player.action].length; ++part) {
               this.clipIndex = this.bodyClips[0][this.player.action][part][0];
               this.setFacing(this.player.facing, this.bodyClips[0][this.player.action][part][3], 0);
               if (this.clipIndex >= 0 && this.clipIndex <= this.fxTimer) {
                  this.setClipFromFrameData(0, this.clipIndex);
                  this.canvas.drawRegion(this.iconImages[0], this.clipX, this.clipY, this.clipW, this.clipH, this.player.x + this.bodyClips[0][this.player.action][part][1], this.player.y + this.bodyClips[0][this.player.action][part][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
               } else if (this.clipIndex <= 102) {
                  this.player.drawAccessoryFrame(part, 97);
               } else if (this.clipIndex >= 103 && this.clipIndex <= 112) {
                  this.player.drawArmorFrame(part, 103);
               } else if (this.clipIndex >= 113 && this.clipIndex <= 121) {
                  this.player.drawArmorFrame(part, 113);
               } else if (this.clipIndex >= 122 && this.clipIndex <= 143) {
                  this.player.drawWeaponFrame(part, 122);
               } else if (this.clipIndex >= 144 && this.clipIndex <= 154) {
                  this.player.drawWeaponFrame(part, 144);
               } else if (this.clipIndex >= 155) {
                  this.player.drawSpecialFrame(part, 155);
               }
            }
         } else {
            // When facing right, parts are mirrored inside bodyWidth: x + bodyWidth - (w + dx).
            // For example, bodyWidth 30, w 10 and dx 4 put the part at x + 16.
            for(part = 0; part < this.bodyClips[0][this.player.action].length; ++part) {
               this.clipIndex = this.bodyClips[0][this.player.action][part][0];
               this.setFacing(this.player.facing, this.bodyClips[0][this.player.action][part][3], 0);
               if (this.clipIndex >= 0 && this.clipIndex <= this.fxTimer) {
                  this.setClipFromFrameData(0, this.clipIndex);
                  if (this.attackMode == 0) {
                     this.canvas.drawRegion(this.iconImages[0], this.clipX, this.clipY, this.clipW, this.clipH, this.player.x + this.bodyWidth - (this.clipW + this.bodyClips[0][this.player.action][part][1]), this.player.y + this.bodyClips[0][this.player.action][part][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
                  } else {
                     this.canvas.drawRegion(this.iconImages[0], this.clipX, this.clipY, this.clipW, this.clipH, this.player.x + this.bodyWidth - (this.clipH + this.bodyClips[0][this.player.action][part][1]), this.player.y + this.bodyClips[0][this.player.action][part][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
                  }
               } else if (this.clipIndex <= 102) {
                  this.player.drawAccessoryFrame(part, 97);
               } else if (this.clipIndex >= 103 && this.clipIndex <= 112) {
                  this.player.drawArmorFrame(part, 103);
               } else if (this.clipIndex >= 113 && this.clipIndex <= 121) {
                  this.player.drawArmorFrame(part, 113);
               } else if (this.clipIndex >= 122 && this.clipIndex <= 143) {
                  this.player.drawWeaponFrame(part, 122);
               } else if (this.clipIndex >= 144 && this.clipIndex <= 154) {
                  this.player.drawWeaponFrame(part, 144);
               } else if (this.clipIndex >= 155) {
                  this.player.drawSpecialFrame(part, 155);
               }
            }
         }

         // The bonus frame is drawn only while bonusActive with a non-negative flags[3], shifted
         // 10 or 25 px left depending on facing.
         if (this.bonusActive && this.flags[3] >= 0) {
            if (this.player.facing == 0) {
               this.drawFramePart(this.flags[3], 10, 5, 8, this.hazardPhase - 10, this.hazardDir + 5, this.cameraX2, this.cameraY, 0);
            } else {
               this.drawFramePart(this.flags[3], 10, 5, 8, this.hazardPhase - 25, this.hazardDir + 5, this.cameraX2, this.cameraY, 0);
            }
         }
      }

   }

   private void updateAnimation(int step) {
      if (this.attackReady) {
         // One frame before the sequence ends, an actor of kind 7 is spawned, but only while
         // animFrameCount is below 5.
         if (this.animState[2] == this.animationTable[4][this.animState[0]].length - 2 && this.animFrameCount < 5) {
            this.spawnActor(this.player.facing, this.player, 7, 0, 0);
         }

         if (this.animState[2] >= this.animationTable[4][this.animState[0]].length) {
            // Sequence 0 loops over its last four frames; any other sequence ends and clears
            // attackReady.
            if (this.animState[0] == 0) {
               this.animState[2] = this.animationTable[4][this.animState[0]].length - 4;
            } else {
               this.animState[2] = 0;
               this.attackReady = false;
            }
         } else {
            // The frame value is always read from animationTable[4][0], whatever sequence
            // animState[0] selects.
            this.animState[5] = this.animationTable[4][0][this.animState[2]];
            this.animState[2]++;
         }
      }

   }

   private void drawMonsterSprites(int type) {
      if (this.activeCount != 0) {
         for(int i = 0; i < this.actors2.length; ++i) {
            // Culls to a 320 px wide window past cameraX2 with a 5 px margin, and skips actors
            // whose stateTimer reached 100 or of another type.
            if (this.actors2[i].visible == 1 && this.actors2[i].left - 5 <= this.cameraX2 + 320 && this.actors2[i].right + 5 >= this.cameraX2 && this.actors2[i].stateTimer < 100 && this.actors2[i].type == type && this.actors2[i].visible > 0) {
               Effect actor = this.actors2[i];
               // Level 72 (level + 1) uses altImage when it is loaded, otherwise buttonImage.
               Image sheet = this.level + 1 == 72 ? (this.altImage != null ? this.altImage : this.buttonImage) : this.buttonImage;

               // animations, foamLayers and cloudX are indexed by type - 3, so actor types start
               // at 3.
               for(int part = 0; part < this.animations[actor.type - 3][actor.action].length; ++part) {
                  this.setFacing(actor.facing, this.animations[actor.type - 3][actor.action][part][3], 0);
                  this.clipIndex = this.animations[actor.type - 3][actor.action][part][0];
                  this.effectCount = this.foamLayers[actor.type - 3].length;
                  if (this.clipIndex < this.effectCount) {
                     this.setFrameFromFoamLayers(actor.type - 3, this.clipIndex);
                     // Draws parts only for type-offset 2 outside actions 0..4, or for type-offset
                     // 4 when the loaded comboIndex is 2; other types draw nothing here.
                     if ((actor.action != 1 && actor.action != 2 && actor.action != 3 && actor.action != 4 && actor.action != 0 && actor.type - 3 == 2 || actor.type - 3 == 4) && (actor.type - 3 == 4 && this.comboIndex == 2 || actor.type - 3 == 2)) {
                        // Only type-offset 4 facing non-zero is mirrored, using cloudX as its
                        // width; type-offset 2 is always drawn unmirrored.
                        if (actor.facing != 0 && actor.type - 3 != 2) {
                           if (this.attackMode == 0) {
                              this.canvas.drawRegion(sheet, this.clipX, this.clipY, this.clipW, this.clipH, actor.x + this.cloudX[actor.type - 3] - (this.clipW + this.animations[actor.type - 3][actor.action][part][1]), actor.y + this.animations[actor.type - 3][actor.action][part][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
                           } else {
                              this.canvas.drawRegion(sheet, this.clipX, this.clipY, this.clipW, this.clipH, actor.x + this.cloudX[actor.type - 3] - (this.clipH + this.animations[actor.type - 3][actor.action][part][1]), actor.y + this.animations[actor.type - 3][actor.action][part][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
                           }
                        } else {
                           this.canvas.drawRegion(sheet, this.clipX, this.clipY, this.clipW, this.clipH, actor.x + this.animations[actor.type - 3][actor.action][part][1], actor.y + this.animations[actor.type - 3][actor.action][part][2], 0, this.alpha2, -this.cameraX2 + this.offsetX, -this.cameraY);
                        }
                     }
                  }
               }
            }
         }

      }
   }

}
