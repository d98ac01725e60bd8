/*
 * Holds the player's equipment, cards, gem effects, stats and achievement state for a J2ME game,
 * and draws an equipment detail panel through the renderer. Item data comes from itemTable rows
 * that applyItem and initCard copy into Combatant entries. applyEquipmentEffects then moves an
 * equipped item's attack and attribute values into the engine and applies or removes socketed gem
 * effects. Gem effects land in the shared statBonus, growthBonus, bonusMultiplier and
 * specialEffects fields, which regenerate, withGrowthBonus and applyStatGrowth read. Achievement
 * counters live in achievementProgress. The advance and check methods call unlockAchievement,
 * which grants an item, adds points and marks state for saving.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine {
    int cellSize = 16;
    public String text;
    public int value;
    int counter = 0;
    short selectedIndex = -1;
    int[] startParams = {25, 0, 38};
    public Image image;
    Image[] iconImages;
    Image[] tileImages;
    Image[] effectImages;
    Image[] frameImages;
    public Image[] itemImages;
    public Image[] skillImages;
    public Image[] buttonImages;
    Image[] spriteImages = new Image[38];
    public Image[] portraitImages;
    public Image[] backgroundImages;
    public VolumeListener renderer;
    /**
     * Shared counters and timer slots; indexes 7, 65 and 66 are used below as a progress-notice
     * gate and as the HP and MP regeneration timers.
     */
    public int[] flags = new int[70];
    public BattleActor player;
    int[] stats;
    int weaponCategory;
    int weaponFlag;
    int weaponType;
    Combatant[] equipment;
    Combatant[] cards;
    int[] equipStatus;
    int[] attackValues;
    String[] categoryNames;
    /**
     * Rows of item data: column 0 type id, 1 category, 2 socket count, 3 required level, 4
     * physical attack, 5 magic attack. Equipment rows are addressed by item id minus 153.
     */
    short[][] itemTable;
    int[] attributeValues;
    int[] attributeBonus;
    int areaWidth;
    int offsetX;
    int offsetY;
    public int sceneIndex;
    int tickCount;
    int frameCount;
    int waitCount;
    int delayCount;
    /**
     * Each row is read as: [0] set to 1 means refresh the item, [1] the item id, [3] the index
     * into equipment, or -1 when the slot is empty.
     */
    public int[][] equipSlots;
    public int[][] itemBag;
    public boolean dirty;
    public boolean saveNeeded;
    int skillIndex;
    int[][] slotData;
    int[] specialCounts;
    public int gameMode;
    public GameScreen screen;
    private String[] skillNames;
    String[] attributeNames;
    int[] statBonus;
    int[] growthBonus;
    int bonusMultiplier;
    int[] specialEffects;
    /**
     * Each row is read as: [0] effect kind, [1] target index or multiplier, [2] amount, and
     * optionally [3] and [4] as a second target and amount. Rows are addressed by gem item id
     * minus 89.
     */
    short[][] gemEffects;
    byte physicalBoost;
    byte magicBoost;
    /**
     * Doubles as counters (for example 5, 6, 10 and 11) and as one-shot done flags (7, 8 and 23 to
     * 26).
     */
    int[] achievementProgress;
    private short[] achievementRewards;
    String[][] achievementTexts;
    private boolean achievementUnlocked;
    public int points;
    public int bestPoints;

    /**
     * Every equipment entry must be non-null here, because status is read without a null check.
     * The loop stops at the first entry with status above zero. If none qualifies, only the skill
     * block and the back label are drawn.
     */
    private void drawCombatantInfo() {
        this.renderer.clear(0);
        for (int i = 0; i < this.equipment.length; i++) {
            if (this.equipment[i].status > 0) {
                this.renderer.drawString(16711680, new StringBuffer().append("\u9700\u8981\u7b49\u7ea7\uff1a").append(this.equipment[i].requiredLevel).append(" ").append(this.categoryNames[this.equipment[i].category]).toString(), 10, 28, 0);
                this.renderer.drawString(16777215, new StringBuffer().append("\u7269\u653b\uff1a").append(this.equipment[i].physicalAttack).toString(), 10, 46, 0);
                this.renderer.drawString(16777215, new StringBuffer().append("\u6cd5\u653b\uff1a").append(this.equipment[i].magicAttack).toString(), 80, 46, 0);
                this.renderer.drawString(16777215, new StringBuffer().append("\u9576\u5d4c\u5b54\uff1a").append(this.equipment[i].socketCount).toString(), 60, 64, 0);
                this.renderer.drawString(16777215, new StringBuffer().append("\u9644\u5e26\u5c5e\u6027\uff1a").append(this.equipment[i].socketCount).toString(), 60, 82, 0);
                // Rows start four lines below the top, so the first attribute lands at y 82 and
                // the second at 100, below the fixed lines.
                for (int i2 = 0; i2 < this.equipment[i].attributes.length; i2++) {
                    this.renderer.drawString(16777215, new StringBuffer().append("\u9644\u5e26\u5c5e\u6027:").append(this.attributeNames[this.equipment[i].attributes[i2]]).append("\uff1a").append(this.attributeValues[this.equipment[i].attributes[i2]]).toString(), 60, 10 + 18 * (4 + i2), 0);
                }
                // stop after the first occupied slot
                i = 10000;
            }
        }
        // Shifts the skill block down 60 pixels, so y 100 is drawn at 160. The matching
        // translate(0, -60) at the end must stay paired, or later drawing inherits the offset.
        this.renderer.translate(0, 60);
        this.renderer.drawString(16711680, new StringBuffer().append("\u6cd5\u672f\u540d\u79f0\uff1a").append(this.skillNames[this.skillIndex]).toString(), 10, 100, 0);
        this.renderer.drawString(16777215, new StringBuffer().append("\u6cd5\u672f\u7c7b\u578b\uff1a").append(this.skillIndex).toString(), 10, 82, 0);
        this.renderer.drawString(16777215, "\u8fd4\u56de", 320, 240, 40);
        this.renderer.translate(0, -60);
    }

    /**
     * Runs over every slot, so an equipped item's weaponType and weaponCategory are set by its
     * slot. When more than one slot holds an equipped item, the last such slot wins.
     */
    public final void updateActiveSlots() {
        for (int i = 0; i < this.equipSlots.length; i++) {
            if (this.equipSlots[i][3] != -1) {
                if (this.equipSlots[i][0] == 1) {
                    // Mode 1 only refreshes an entry whose status is already 1; it never creates a
                    // new item.
                    applyItem(this.equipSlots[i][3], this.equipSlots[i][1], this.equipment[this.equipSlots[i][3]].equipped, 1);
                }
                if (this.equipment[this.equipSlots[i][3]].equipped) {
                    this.weaponType = this.equipment[this.equipSlots[i][3]].typeId;
                    this.weaponCategory = this.equipment[this.equipSlots[i][3]].category;
                }
            }
        }
    }

    /**
     * Mode i3 == 0 builds a new item in entry i from itemTable row i2 - 153, but only if the entry
     * exists and has status 0. Any other mode re-copies the table values into an entry that
     * already has status 1. Either way, an equipped item then goes through applyEquipmentEffects
     * with no socket index, which only refreshes attack and attribute totals. For example, item id
     * 160 reads row 7.
     */
    private void applyItem(int i, int i2, boolean z, int i3) {
        if (i3 == 0) {
            boolean z2 = z;
            int i4 = i2 - 153;
            int i5 = i;
            GameEngine gameEngine = this;
            if (gameEngine.equipment[i5] != null && gameEngine.equipment[i5].status == 0) {
                Combatant combatant = gameEngine.equipment[i5];
                short sh = gameEngine.itemTable[i4][2];
                Combatant combatant2 = combatant;
                combatant.socketCount = sh;
                // Equipment stores the table's type id minus one; initCard stores it unchanged.
                gameEngine.equipment[i5].typeId = gameEngine.itemTable[i4][0] - 1;
                gameEngine.equipment[i5].category = gameEngine.itemTable[i4][1];
                gameEngine.equipment[i5].requiredLevel = gameEngine.itemTable[i4][3];
                gameEngine.equipment[i5].baseSockets = gameEngine.itemTable[i4][2];
                gameEngine.equipment[i5].physicalAttack = gameEngine.itemTable[i4][4];
                gameEngine.equipment[i5].magicAttack = gameEngine.itemTable[i4][5];
                gameEngine.equipment[i5].status = 1;
                gameEngine.equipment[i5].equipped = z2;
                gameEngine.equipStatus[i5] = gameEngine.equipment[i5].status;
                gameEngine.equipment[i5].progress = 0;
                // Each socket draws a random attribute from 0 to 7. Its flag is set to -1, so
                // applyEquipmentEffects adds nothing for it until something sets the flag to 1.
                for (int i6 = 0; i6 < gameEngine.equipment[i5].socketCount; i6++) {
                    gameEngine.equipment[i5].attributes[i6] = gameEngine.randomInt(8);
                    gameEngine.equipment[i5].attributeFlags[gameEngine.equipment[i5].attributes[i6]][i6] = -1;
                }
                // Marks every socket as empty with no gem, so gem removal logic sees [1] == -1 and
                // skips it.
                for (int i7 = 0; i7 < gameEngine.equipment[i5].socketCount; i7++) {
                    gameEngine.equipment[i5].sockets[i7][0] = -1;
                    gameEngine.equipment[i5].sockets[i7][1] = -1;
                    gameEngine.equipment[i5].sockets[i7][2] = 0;
                }
            }
            if (z) {
                applyEquipmentEffects(i, 0, -1);
                return;
            }
            return;
        }
        int i8 = i2 - 153;
        int i9 = i;
        GameEngine gameEngine2 = this;
        if (gameEngine2.equipment[i9].status == 1) {
            Combatant combatant3 = gameEngine2.equipment[i9];
            short sh2 = gameEngine2.itemTable[i8][2];
            Combatant combatant4 = combatant3;
            combatant3.socketCount = sh2;
            gameEngine2.equipment[i9].typeId = gameEngine2.itemTable[i8][0] - 1;
            gameEngine2.equipment[i9].category = gameEngine2.itemTable[i8][1];
            gameEngine2.equipment[i9].requiredLevel = gameEngine2.itemTable[i8][3];
            gameEngine2.equipment[i9].baseSockets = gameEngine2.itemTable[i8][2];
            gameEngine2.equipment[i9].physicalAttack = gameEngine2.itemTable[i8][4];
            gameEngine2.equipment[i9].magicAttack = gameEngine2.itemTable[i8][5];
        }
        if (z) {
            applyEquipmentEffects(i, 0, -1);
        }
    }

    /**
     * Unlike applyItem, i2 is used directly as the itemTable row, with no 153 offset. An entry is
     * filled only once, while its status is still 0; later calls leave it unchanged.
     */
    public final void initCard(int i, int i2) {
        if (this.cards[i] != null && this.cards[i].status == 0) {
            Combatant combatant = this.cards[i];
            short sh = this.itemTable[i2][2];
            Combatant combatant2 = combatant;
            combatant.socketCount = sh;
            this.cards[i].typeId = this.itemTable[i2][0];
            this.cards[i].category = this.itemTable[i2][1];
            this.cards[i].requiredLevel = this.itemTable[i2][3];
            this.cards[i].baseSockets = this.itemTable[i2][2];
            this.cards[i].physicalAttack = this.itemTable[i2][4];
            this.cards[i].magicAttack = this.itemTable[i2][5];
            this.cards[i].status = 1;
        }
    }

    /**
     * i2 == 1 means remove and any other value means add, and i3 selects a socket, with -1 meaning
     * none. When the item is equipped, its attack values replace attackValues and its flagged
     * attributes are added into attributeBonus. Nothing here clears attributeBonus, so each call
     * adds to the totals. Socket gems are processed only when i3 is not -1, and then all sockets
     * are walked, not just i3.
     */
    public final void applyEquipmentEffects(int i, int i2, int i3) {
        if (this.attributeBonus == null) {
            // Created lazily with eight entries, matching the 0 to 7 range of randomly drawn
            // attributes.
            this.attributeBonus = new int[8];
        }
        if (this.equipment[i].equipped) {
            this.weaponType = this.equipment[i].typeId;
            this.weaponCategory = this.equipment[i].category;
            this.attackValues[0] = this.equipment[i].physicalAttack;
            this.attackValues[1] = this.equipment[i].magicAttack;
            for (int i4 = 0; i4 < this.equipment[i].attributes.length; i4++) {
                if (this.equipment[i].attributeFlags[this.equipment[i].attributes[i4]][i4] == 1) {
                    this.attributeBonus[this.equipment[i].attributes[i4]] = this.attributeBonus[this.equipment[i].attributes[i4]] + this.attributeValues[this.equipment[i].attributes[i4]];
                }
            }
            for (int i5 = 0; i5 < this.equipment[i].socketCount; i5++) {
                if (i3 != -1) {
                    if (this.equipment[i].sockets[i5][0] == 1) {
                        if (i2 != 1) {
                            // Socket [1] holds the gem item id; subtracting 89 gives its
                            // gemEffects row, so id 152 maps to row 63.
                            addGemEffect(this.equipment[i].sockets[i5][1] - 89);
                        }
                    } else if (this.equipment[i].sockets[i5][0] == -1 && i2 == 1 && this.equipment[i].sockets[i5][1] != -1) {
                        removeGemEffect(this.equipment[i].sockets[i5][1] - 89);
                    }
                }
            }
            return;
        }
        // For an unequipped item, only the single socket i3 is considered, and only gem row 63 has
        // any effect.
        if (i3 != -1) {
            if (this.equipment[i].sockets[i3][0] == 1) {
                if (i2 != 1 && this.equipment[i].sockets[i3][1] - 89 == 63) {
                    addGemEffect(this.equipment[i].sockets[i3][1] - 89);
                    return;
                }
                return;
            }
            if (this.equipment[i].sockets[i3][0] == -1 && i2 == 1 && this.equipment[i].sockets[i3][1] - 89 == 63) {
                removeGemEffect(this.equipment[i].sockets[i3][1] - 89);
            }
        }
    }

    /**
     * Returns every gem-driven bonus to neutral; the multiplier goes back to 1, not 0, because it
     * is used as a factor.
     */
    public final void resetEffects() {
        for (int i = 0; i < this.statBonus.length; i++) {
            this.statBonus[i] = 0;
        }
        for (int i2 = 0; i2 < this.growthBonus.length; i2++) {
            this.growthBonus[i2] = 0;
        }
        this.bonusMultiplier = 1;
        for (int i3 = 0; i3 < this.specialEffects.length; i3++) {
            this.specialEffects[i3] = 0;
        }
    }

    // Effect kinds: 0 stat bonus, 1 growth bonus, 2 bonus multiplier, 3 special effect flag
    private void addGemEffect(int i) {
        // Kind 0 rows have length 3 for one stat, or length 5 for two stats.
        if (this.gemEffects[i][0] == 0) {
            if (this.gemEffects[i].length <= 3) {
                this.statBonus[this.gemEffects[i][1]] = this.statBonus[this.gemEffects[i][1]] + this.gemEffects[i][2];
                return;
            }
            this.statBonus[this.gemEffects[i][1]] = this.statBonus[this.gemEffects[i][1]] + this.gemEffects[i][2];
            this.statBonus[this.gemEffects[i][3]] = this.statBonus[this.gemEffects[i][3]] + this.gemEffects[i][4];
            return;
        }
        if (this.gemEffects[i][0] == 1) {
            this.growthBonus[this.gemEffects[i][1]] = this.growthBonus[this.gemEffects[i][1]] + this.gemEffects[i][2];
            return;
        }
        if (this.gemEffects[i][0] == 2) {
            // Kind 2 replaces the multiplier instead of adding to it, so the last applied gem of
            // this kind decides its value.
            this.bonusMultiplier = this.gemEffects[i][1];
        } else if (this.gemEffects[i][0] == 3) {
            this.specialEffects[this.gemEffects[i][1]] = 1;
        }
    }

    /**
     * Removal zeroes the targeted entries outright instead of subtracting the gem's amount. Any
     * other gem's share of the same stat or growth entry is lost as well.
     */
    private void removeGemEffect(int i) {
        if (this.gemEffects[i][0] == 0) {
            if (this.gemEffects[i].length <= 3) {
                this.statBonus[this.gemEffects[i][1]] = 0;
                return;
            }
            this.statBonus[this.gemEffects[i][1]] = 0;
            this.statBonus[this.gemEffects[i][3]] = 0;
            return;
        }
        if (this.gemEffects[i][0] == 1) {
            this.growthBonus[this.gemEffects[i][1]] = 0;
            return;
        }
        if (this.gemEffects[i][0] == 2) {
            // Writes 1 back into the gem's row before copying it, so that row's multiplier value
            // is 1 from then on, including for a later addGemEffect of the same gem.
            this.gemEffects[i][1] = 1;
            this.bonusMultiplier = this.gemEffects[i][1];
        } else if (this.gemEffects[i][0] == 3) {
            this.specialEffects[this.gemEffects[i][1]] = 0;
        }
    }

    /**
     * HP regeneration takes priority: when specialEffects[0] is set, MP is never regenerated in
     * the same call. Each effect is gated by its own timer in flags, 65 for HP and 66 for MP.
     */
    private void regenerate() {
        if (this.specialEffects[0] == 1) {
            if (tickTimer(this.flags, 65, 22)) {
                // With a multiplier of 3, each tick adds 6 HP; the result is clamped to stats[1].
                this.player.hp += 2 * this.bonusMultiplier;
                if (this.player.hp > this.stats[1]) {
                    this.player.hp = this.stats[1];
                    return;
                }
                return;
            }
            return;
        }
        if (this.specialEffects[1] == 1 && tickTimer(this.flags, 66, 11)) {
            this.player.mp += 1 * this.bonusMultiplier;
            if (this.player.mp > this.stats[2]) {
                this.player.mp = this.stats[2];
            }
        }
    }

    /**
     * Scales only the bonus, not the base: base 10, bonus 2 and multiplier 3 give 16.
     */
    private int withGrowthBonus(int i, int i2) {
        int i3 = i + (this.growthBonus[i2] * this.bonusMultiplier);
        return i3;
    }

    /**
     * Only the first set effect among 10 to 13 applies. Stats are changed in place, so each call
     * compounds on the previous result.
     */
    public final void applyStatGrowth() {
        if (this.specialEffects[10] == 1) {
            // physicalBoost 7 adds 7 / 2 = 3 to stats[3] and subtracts 7 << 1 = 14 from stats[5].
            this.stats[3] = this.stats[3] + (this.physicalBoost / 2);
            this.stats[5] = this.stats[5] - (this.physicalBoost << 1);
            return;
        }
        if (this.specialEffects[11] == 1) {
            this.stats[4] = this.stats[4] + (this.magicBoost / 2);
            this.stats[6] = this.stats[6] - (this.magicBoost << 1);
            return;
        }
        if (this.specialEffects[12] == 1) {
            // Adds a share of the stat equal to the fraction of stats[1] missing from player HP:
            // stat 40, cap 100 and HP 25 add 30. A zero stats[1] makes this divide by zero.
            this.stats[3] = this.stats[3] + ((this.stats[3] * (this.stats[1] - this.player.hp)) / this.stats[1]);
            this.stats[4] = this.stats[4] + ((this.stats[4] * (this.stats[1] - this.player.hp)) / this.stats[1]);
        } else if (this.specialEffects[13] == 1) {
            this.stats[5] = this.stats[5] + ((this.stats[5] * (this.stats[1] - this.player.hp)) / this.stats[1]);
            this.stats[6] = this.stats[6] + ((this.stats[6] * (this.stats[1] - this.player.hp)) / this.stats[1]);
        }
    }

    /**
     * Parameters map out of order: i3 goes to column 0, i2 to column 2, and i4 and i5 to columns 3
     * and 4. Column 1 is left untouched.
     */
    public final void setSlotData(int i, int i2, int i3, int i4, int i5) {
        this.slotData[i][0] = i3;
        this.slotData[i][2] = i2;
        this.slotData[i][3] = i4;
        this.slotData[i][4] = i5;
    }

    public final void unlockAchievement(int i) {
        // The reward is an item id 88 above the value stored for achievement i.
        addItem(this.achievementRewards[i] + 88, 1, this.itemBag);
        this.screen.showNotice("\u83b7\u5f97\u6210\u5c31\uff1a", new StringBuffer().append("").append(this.achievementTexts[0][i]).append(this.screen.hintText).toString(), this.achievementTexts[2][i]);
        this.dirty = true;
        this.saveNeeded = true;
        this.points += 100;
        // A HighScoreRecord is created only on the first new best while screen.form is still null.
        if (this.bestPoints < this.points) {
            this.bestPoints = this.points;
            if (this.screen.form == null) {
                this.screen.form = new HighScoreRecord(this);
            }
        }
        this.achievementUnlocked = true;
    }

    /**
     * Progress entries 23 to 26 act as done flags, so each of these achievements unlocks once.
     * Achievements 10 and 11 are unlocked only here, because advanceAchievement skips them, and
     * never in gameMode 3.
     */
    private void checkAchievements() {
        if (this.achievementProgress[23] == 0 && this.achievementProgress[5] >= 100) {
            unlockAchievement(5);
            this.achievementProgress[23] = 1;
        }
        if (this.achievementProgress[24] == 0 && this.achievementProgress[6] >= 100) {
            unlockAchievement(6);
            this.achievementProgress[24] = 1;
        }
        if (this.achievementProgress[25] == 0 && this.gameMode != 3 && this.achievementProgress[11] >= 15) {
            unlockAchievement(11);
            this.achievementProgress[25] = 1;
        }
        if (this.achievementProgress[26] == 0 && this.gameMode != 3 && this.achievementProgress[10] >= 50) {
            unlockAchievement(10);
            this.achievementProgress[26] = 1;
        }
    }

    /**
     * Counts up to a cap of 100, the same value checkAchievements waits for with entries 5 and 6.
     */
    private void incrementProgress(int i) {
        if (this.achievementProgress[i] < 100) {
            this.achievementProgress[i] = this.achievementProgress[i] + 1;
            showProgress(i, this.achievementProgress[i]);
        }
    }

    private void checkSpecialAchievements() {
        // Entries 7 and 8 serve both as the done flag and as the achievement id passed to
        // unlockAchievement.
        if (this.achievementProgress[7] == 0 && this.specialCounts[1] >= 5) {
            this.achievementProgress[7] = 1;
            unlockAchievement(7);
        }
        if (this.achievementProgress[8] == 0 && this.specialCounts[0] >= 5) {
            this.achievementProgress[8] = 1;
            unlockAchievement(8);
        }
    }

    /**
     * Because counting stops at the target, the unlock fires exactly once. With a target of 50,
     * the call that moves the counter from 49 to 50 unlocks, and later calls do nothing.
     */
    public final void advanceAchievement(int i, int i2) {
        if (this.achievementProgress[i] < i2) {
            this.achievementProgress[i] = this.achievementProgress[i] + 1;
            if (i != 10 && i != 11 && this.achievementProgress[i] >= i2) {
                unlockAchievement(i);
            }
            showProgress(i, this.achievementProgress[i]);
        }
    }

    private void advanceTypeAchievement(int i) {
        // Maps a type index to its counter, all with a target of 50; type 3 and out-of-range
        // values count toward nothing.
        switch (i) {
            case 0:
                advanceAchievement(14, 50);
                return;
            case 1:
                advanceAchievement(15, 50);
                return;
            case 2:
                advanceAchievement(13, 50);
                return;
            case 3:
                return;
            case 4:
                advanceAchievement(16, 50);
                return;
            case 5:
                advanceAchievement(12, 50);
                return;
            case 6:
                advanceAchievement(17, 50);
                return;
            default:
                return;
        }
    }

    public final void showProgress(int i, int i2) {
        // Runs only while flags[7] is 0 and then sets it, so later calls do nothing until
        // something clears that flag.
        if (this.flags[7] == 0) {
            new StringBuffer().append(this.achievementTexts[0][i]).append(i2).append(this.achievementTexts[3][i]).toString();
            this.flags[7] = 1;
        }
    }
}
