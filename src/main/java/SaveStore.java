/*
 * Keeps two RecordStore stores: the game store, whose record 1 starts with the continue flag, and
 * the SMS store, which holds the purchase flags and a counter. loadSaveFlag reads only that
 * leading flag into game.hasContinueSave. saveGame turns game, HUD, quest and equipment state into
 * one byte array and writes it as record 1. newGame resets the same state to starting values and
 * can save the result with flag 0. Anything that reads the game record must follow the exact field
 * order and widths that saveGame writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persists and restores game state between sessions using MIDP RecordStore.
 */
public final class SaveStore {
    /**
     * The engine whose fields every method here resets, writes or reads.
     */
    GameEngine game;
    /**
     * Reassigned by each open. In the normal path it is closed again before the method returns.
     */
    RecordStore store;

    public SaveStore(GameEngine g) {
        this.game = g;
    }

    public final void loadSaveFlag() {
        try {
            // With create set to true, a first run gets an empty store instead of an exception.
            this.store = RecordStore.openRecordStore("jianS3", true);
            try {
                // An empty store means nothing was ever saved, so continue stays unavailable.
                if (this.store.getNumRecords() == 0) {
                    this.game.hasContinueSave = 0;
                    return;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(this.store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                // Only the first int of record 1 is read, which is the flag saveGame writes first.
                // Any value other than 1 turns continue off, including the 0 that newGame saves.
                if (dis.readInt() == 1) {
                    this.game.hasContinueSave = 1;
                } else {
                    this.game.hasContinueSave = 0;
                }
            } finally {
                // The finally closes the store on the early return and on a read failure alike.
                this.store.closeRecordStore();
            }
        } catch (Exception e) {
            // A failure is only printed, and hasContinueSave keeps whatever value it had.
            e.printStackTrace();
        }
    }

    /**
     * Resets all progress for a new character. With overwriteSave equal to 1 the reset state is
     * also saved with flag 0, so a record exists but the title does not offer continue.
     */
    public final void newGame(int overwriteSave) {
        int i2;
        this.game.score = 0;
        this.game.hasContinueSave = 0;
        this.game.loadedFlag = 0;
        this.game.hud.key7Skill = 0;
        this.game.hud.key9Skill = 1;
        // Each equipment and card slot gets a fresh object, so nothing from the previous game
        // stays reachable through these arrays.
        for (i2 = 0; i2 < this.game.equipment.length; i2++) {
            this.game.equipment[i2] = null;
            this.game.equipment[i2] = new Equipment();
            this.game.equipment[i2].reset();
        }
        for (i2 = 0; i2 < this.game.cards.length; i2++) {
            this.game.cards[i2] = null;
            this.game.cards[i2] = new Equipment();
            this.game.cards[i2].reset();
        }
        for (i2 = 0; i2 < this.game.itemTable.length; i2++) {
            // Each itemTable row gets column 1 set to its own row index and column 2 set to -1.
            this.game.itemTable[i2][0] = 0;
            this.game.itemTable[i2][1] = i2;
            this.game.itemTable[i2][2] = -1;
        }
        // The item, second item and buff slot tables share a four-int row, cleared here to 0, 0,
        // 0, -1. saveGame writes all four columns of each row.
        for (i2 = 0; i2 < this.game.itemSlots.length; i2++) {
            this.game.itemSlots[i2][0] = 0;
            this.game.itemSlots[i2][1] = 0;
            this.game.itemSlots[i2][2] = 0;
            this.game.itemSlots[i2][3] = -1;
        }
        for (i2 = 0; i2 < this.game.itemSlots2.length; i2++) {
            this.game.itemSlots2[i2][0] = 0;
            this.game.itemSlots2[i2][1] = 0;
            this.game.itemSlots2[i2][2] = 0;
            this.game.itemSlots2[i2][3] = -1;
        }
        for (i2 = 0; i2 < this.game.buffSlots.length; i2++) {
            this.game.buffSlots[i2][0] = 0;
            this.game.buffSlots[i2][1] = 0;
            this.game.buffSlots[i2][2] = 0;
            this.game.buffSlots[i2][3] = -1;
        }
        for (i2 = 0; i2 < this.game.eventFlags.length; i2++) {
            this.game.eventFlags[i2] = 0;
        }
        this.game.coins = 0;
        this.game.hud.scrollOffset = 0;
        this.game.hud.chosenEntry = -1;
        this.game.setSlotData(0, -1, 0, -1, 0);
        this.game.setSlotData(1, -1, 0, -1, 0);
        this.game.setSlotData(2, -1, 0, -1, 0);
        this.game.setSlotData(3, -1, 1, 0, 0);
        this.game.setSlotData(4, -1, 0, -1, 0);
        this.game.setSlotData(5, -1, 0, -1, 0);
        this.game.setSlotData(6, -1, 0, -1, 0);
        this.game.setSlotData(7, -1, 1, 0, 0);
        this.game.baseStats = null;
        // Ten starting base stats. The loop below copies the first maxValues.length entries, so
        // maxValues must not be longer than this array.
        this.game.baseStats = new int[]{1, 100, 50, 20, 20, 100, 100, 150, 5, 0};
        for (i2 = 0; i2 < this.game.maxValues.length; i2++) {
            this.game.maxValues[i2] = this.game.baseStats[i2];
        }
        for (i2 = 0; i2 < this.game.classSkillLevels.length; i2++) {
            this.game.classSkillLevels[i2] = 1;
        }
        for (i2 = 0; i2 < this.game.hud.openPlaces.length; i2++) {
            this.game.hud.openPlaces[i2] = 0;
        }
        for (i2 = 0; i2 < this.game.achievementProgress.length; i2++) {
            this.game.achievementProgress[i2] = 0;
        }
        this.game.expCurrent = 0;
        this.game.turn = 0;
        // The order matters: item 153 is added to itemSlots2, equipment slot 0 is marked equipped,
        // its effects are applied, stat 0 is set back to 1, and only then are all stats
        // recalculated.
        this.game.addItem(153, 1, this.game.itemSlots2);
        this.game.equipment[0].equipped = true;
        this.game.applyEquipmentEffects(0, 0, 0);
        this.game.baseStats[0] = 1;
        this.game.recalcAllStats(0);
        // Health and stunTimer are read from maxValues after recalcAllStats, so they start at the
        // recalculated maxima rather than the raw base values.
        this.game.player.health = this.game.maxValues[1];
        this.game.player.stunTimer = this.game.maxValues[2];
        this.game.questManager.questProgress = 0;
        this.game.questManager.questStep = 0;
        // Quest state 0 starts at 2 and every other quest state at 0.
        for (i2 = 0; i2 < this.game.questManager.questStates.length; i2++) {
            if (i2 == 0) {
                this.game.questManager.questStates[i2][1] = 2;
            } else {
                this.game.questManager.questStates[i2][1] = 0;
            }
        }
        for (i2 = 0; i2 < this.game.questManager.questTable.length; i2++) {
            // Quest table rows 6, 10 and 11 start at 0, and all other rows at 1.
            if (i2 == 6 || i2 == 10 || i2 == 11) {
                this.game.questManager.questTable[i2][0] = 0;
            } else {
                this.game.questManager.questTable[i2][0] = 1;
            }
        }
        for (i2 = 0; i2 < this.game.unlockFlags.length; i2++) {
            this.game.unlockFlags[i2] = 0;
        }
        // Only purchase flags 6 to 10 are cleared, which are the weapon flags SmsController sets
        // as weaponIdx + 6. The other purchase flags survive a new game.
        for (i2 = 0; i2 < this.game.inventory.purchaseFlags.length; i2++) {
            if (i2 >= 6 && i2 <= 10) {
                this.game.inventory.purchaseFlags[i2] = 0;
            }
        }
        this.game.questManager.questIndex = 0;
        this.game.alertLevel = 0;
        this.game.respawnLevel = 40;
        this.game.hud.lastLevel = 0;
        this.game.returnLevel = 0;
        this.game.attackPower = 0;
        this.game.points = 0;
        // A save with flag 0 writes the reset state but keeps continue unavailable.
        if (overwriteSave == 1) {
            saveGame(0);
        }
    }

    /**
     * Writes purchaseFlags one byte each, then the counter int, as the only record of the SMS
     * store. loadSaveData is not involved; loadSmsData reads the same sequence back, so the flag
     * array length must match between the two calls.
     */
    public final void saveSmsData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < this.game.inventory.purchaseFlags.length; i++) {
                dos.writeByte(this.game.inventory.purchaseFlags[i]);
            }
            dos.writeInt(this.game.inventory.counter);
            this.store = RecordStore.openRecordStore("jian3Sms", true);
            if (this.store.getNumRecords() != 0) {
                // Once record 1 exists it is overwritten, so this method never adds a second
                // record.
                this.store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                this.store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            this.store.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadSmsData() {
        try {
            this.store = RecordStore.openRecordStore("jian3Sms", true);
            // With an empty store, the flags and counter keep their values in memory.
            if (this.store.getNumRecords() != 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(this.store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < this.game.inventory.purchaseFlags.length; i++) {
                    // readByte returns the same signed values that writeByte stored.
                    this.game.inventory.purchaseFlags[i] = dis.readByte();
                }
                this.game.inventory.counter = dis.readInt();
                dis.close();
                bais.close();
            }
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns false, with the save flag as it was, when the record could not be written. */
    public final boolean saveGame(int saveFlag) {
        // Kept so that a failed write can put the flag back.
        int previous = this.game.hasContinueSave;
        try {
            // The flag is set before serialising because it is the first int of the record.
            this.game.hasContinueSave = saveFlag;
            // A save the title can continue (1) keeps the level it was made in; continue loads it.
            if (saveFlag == 1) {
                this.game.returnLevel = this.game.level;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout from here on: the flag, then three slot tables at four ints per row,
            // then scalars and arrays in a fixed order. Changing any array length or this order
            // moves every later field.
            dos.writeInt(this.game.hasContinueSave);
            for (int i = 0; i < this.game.itemSlots.length; i++) {
                dos.writeInt(this.game.itemSlots[i][0]);
                dos.writeInt(this.game.itemSlots[i][1]);
                dos.writeInt(this.game.itemSlots[i][2]);
                dos.writeInt(this.game.itemSlots[i][3]);
            }
            for (int i2 = 0; i2 < this.game.itemSlots2.length; i2++) {
                dos.writeInt(this.game.itemSlots2[i2][0]);
                dos.writeInt(this.game.itemSlots2[i2][1]);
                dos.writeInt(this.game.itemSlots2[i2][2]);
                dos.writeInt(this.game.itemSlots2[i2][3]);
            }
            for (int i3 = 0; i3 < this.game.buffSlots.length; i3++) {
                dos.writeInt(this.game.buffSlots[i3][0]);
                dos.writeInt(this.game.buffSlots[i3][1]);
                dos.writeInt(this.game.buffSlots[i3][2]);
                dos.writeInt(this.game.buffSlots[i3][3]);
            }
            dos.writeInt(this.game.coins);
            dos.writeInt(this.game.loadedFlag);
            for (int i4 = 0; i4 < this.game.baseStats.length; i4++) {
                dos.writeInt(this.game.baseStats[i4]);
            }
            dos.writeInt(this.game.expCurrent);
            for (int i5 = 0; i5 < this.game.classSkillLevels.length; i5++) {
                dos.writeInt(this.game.classSkillLevels[i5]);
            }
            dos.writeInt(this.game.questManager.questProgress);
            dos.writeInt(this.game.questManager.questStep);
            for (int i6 = 0; i6 < this.game.questManager.questStates.length; i6++) {
                // Quest states and quest table entries are written as shorts, so only values that
                // fit a short come back unchanged.
                dos.writeShort(this.game.questManager.questStates[i6][1]);
            }
            for (int i7 = 0; i7 < this.game.questManager.questTable.length; i7++) {
                dos.writeShort(this.game.questManager.questTable[i7][0]);
            }
            for (int i8 = 0; i8 < this.game.unlockFlags.length; i8++) {
                dos.writeInt(this.game.unlockFlags[i8]);
            }
            dos.writeInt(this.game.questManager.questIndex);
            dos.writeByte(this.game.alertLevel);
            dos.writeInt(this.game.respawnLevel);
            dos.writeInt(this.game.hud.lastLevel);
            dos.writeInt(this.game.returnLevel);
            dos.writeInt(this.game.attackPower);
            for (int i9 = 0; i9 < this.game.hud.openPlaces.length; i9++) {
                dos.writeByte(this.game.hud.openPlaces[i9]);
            }
            dos.writeInt(this.game.entryDoor);
            // From each itemTable row, columns 0, 2, 3 and 4 are written. Column 1 is not stored.
            for (int i10 = 0; i10 < this.game.itemTable.length; i10++) {
                dos.writeInt(this.game.itemTable[i10][0]);
                dos.writeInt(this.game.itemTable[i10][2]);
                dos.writeInt(this.game.itemTable[i10][3]);
                dos.writeInt(this.game.itemTable[i10][4]);
            }
            dos.writeInt(this.game.hud.key7Skill);
            dos.writeInt(this.game.hud.key9Skill);
            for (int i11 = 0; i11 < this.game.eventFlags.length; i11++) {
                dos.writeByte(this.game.eventFlags[i11]);
            }
            for (int i12 = 0; i12 < this.game.bonusRates.length; i12++) {
                dos.writeInt(this.game.bonusRates[i12]);
            }
            for (int i13 = 0; i13 < this.game.bonusValues.length; i13++) {
                dos.writeInt(this.game.bonusValues[i13]);
            }
            for (int i14 = 0; i14 < this.game.gemPerks.length; i14++) {
                dos.writeInt(this.game.gemPerks[i14]);
            }
            dos.writeInt(this.game.bonusPercent);
            dos.writeByte(this.game.physicalBoost);
            dos.writeInt(this.game.hud.mapPlace);
            for (int i15 = 0; i15 < this.game.achievementProgress.length; i15++) {
                dos.writeInt(this.game.achievementProgress[i15]);
            }
            dos.writeByte(this.game.hud.chosenEntry);
            dos.writeInt(this.game.hud.scrollOffset);
            // For each equipment slot the record holds equipStatus and then status. Only when
            // status is 1 do more fields follow: the equipped flag, typeId, socketCount pairs of
            // attribute and flag, and socketCount triples of socket data. socketCount itself is
            // not written, so the block length depends on the data.
            for (int i16 = 0; i16 < this.game.equipment.length; i16++) {
                dos.writeInt(this.game.equipStatus[i16]);
                dos.writeInt(this.game.equipment[i16].status);
                if (this.game.equipment[i16].status == 1) {
                    dos.writeBoolean(this.game.equipment[i16].equipped);
                    dos.writeInt(this.game.equipment[i16].typeId);
                    for (int j = 0; j < this.game.equipment[i16].socketCount; j++) {
                        dos.writeInt(this.game.equipment[i16].attributes[j]);
                        // attributeFlags is indexed first by the attribute value and then by the
                        // socket position.
                        dos.writeInt(this.game.equipment[i16].attributeFlags[this.game.equipment[i16].attributes[j]][j]);
                    }
                    for (int k = 0; k < this.game.equipment[i16].socketCount; k++) {
                        dos.writeInt(this.game.equipment[i16].sockets[k][0]);
                        dos.writeInt(this.game.equipment[i16].sockets[k][1]);
                        dos.writeInt(this.game.equipment[i16].sockets[k][2]);
                    }
                }
            }
            dos.writeInt(this.game.points);
            dos.writeInt(this.game.bestScore);
            // The byte array is complete before the store is opened, so an error while serialising
            // leaves the stored record untouched.
            this.store = RecordStore.openRecordStore("jianS3", true);
            try {
                if (this.store.getNumRecords() != 0) {
                    // Record 1 is replaced in place. In an empty store the first addRecord
                    // receives id 1.
                    this.store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
                } else {
                    this.store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                }
            } finally {
                this.store.closeRecordStore();
            }
            dos.close();
            baos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether in serialising, opening or writing, restores the flag and
            // reports false.
            this.game.hasContinueSave = previous;
            return false;
        }
    }
}
