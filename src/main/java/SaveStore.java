import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persists and restores game state between sessions using MIDP RecordStore.
 */
public final class SaveStore {
    GameEngine game;
    RecordStore store;

    public SaveStore(GameEngine g) {
        this.game = g;
    }

    public final void loadSaveFlag() {
        try {
            this.store = RecordStore.openRecordStore("jianS3", true);
            if (this.store.getNumRecords() == 0) {
                this.game.saveFlag = 0;
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(this.store.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            if (dis.readInt() == 1) {
                this.game.saveFlag = 1;
            } else {
                this.game.saveFlag = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void newGame(int flag) {
        int i2;
        this.game.score = 0;
        this.game.saveFlag = 0;
        this.game.lives = 0;
        this.game.playerData.posX = 0;
        this.game.playerData.posY = 1;
        for (i2 = 0; i2 < this.game.combatants.length; i2++) {
            this.game.combatants[i2] = null;
            this.game.combatants[i2] = new Combatant();
            this.game.combatants[i2].reset();
        }
        for (i2 = 0; i2 < this.game.enemies.length; i2++) {
            this.game.enemies[i2] = null;
            this.game.enemies[i2] = new Combatant();
            this.game.enemies[i2].reset();
        }
        for (i2 = 0; i2 < this.game.itemSlots.length; i2++) {
            this.game.itemSlots[i2][0] = 0;
            this.game.itemSlots[i2][1] = i2;
            this.game.itemSlots[i2][2] = -1;
        }
        for (i2 = 0; i2 < this.game.skills.length; i2++) {
            this.game.skills[i2][0] = 0;
            this.game.skills[i2][1] = 0;
            this.game.skills[i2][2] = 0;
            this.game.skills[i2][3] = -1;
        }
        for (i2 = 0; i2 < this.game.inventory.length; i2++) {
            this.game.inventory[i2][0] = 0;
            this.game.inventory[i2][1] = 0;
            this.game.inventory[i2][2] = 0;
            this.game.inventory[i2][3] = -1;
        }
        for (i2 = 0; i2 < this.game.equipment.length; i2++) {
            this.game.equipment[i2][0] = 0;
            this.game.equipment[i2][1] = 0;
            this.game.equipment[i2][2] = 0;
            this.game.equipment[i2][3] = -1;
        }
        for (i2 = 0; i2 < this.game.flags.length; i2++) {
            this.game.flags[i2] = 0;
        }
        this.game.money = 0;
        this.game.playerData.checkpoint = 0;
        this.game.playerData.selected = -1;
        this.game.setItemSlot(0, -1, 0, -1, 0);
        this.game.setItemSlot(1, -1, 0, -1, 0);
        this.game.setItemSlot(2, -1, 0, -1, 0);
        this.game.setItemSlot(3, -1, 1, 0, 0);
        this.game.setItemSlot(4, -1, 0, -1, 0);
        this.game.setItemSlot(5, -1, 0, -1, 0);
        this.game.setItemSlot(6, -1, 0, -1, 0);
        this.game.setItemSlot(7, -1, 1, 0, 0);
        this.game.stats = null;
        this.game.stats = new int[]{1, 100, 50, 20, 20, 100, 100, 150, 5, 0};
        for (i2 = 0; i2 < this.game.maxStats.length; i2++) {
            this.game.maxStats[i2] = this.game.stats[i2];
        }
        for (i2 = 0; i2 < this.game.unlocked.length; i2++) {
            this.game.unlocked[i2] = 1;
        }
        for (i2 = 0; i2 < this.game.playerData.achievements.length; i2++) {
            this.game.playerData.achievements[i2] = 0;
        }
        for (i2 = 0; i2 < this.game.tokens.length; i2++) {
            this.game.tokens[i2] = 0;
        }
        this.game.stage = 0;
        this.game.turn = 0;
        this.game.addItem(153, 1, this.game.inventory);
        this.game.combatants[0].active = true;
        this.game.enterLevel(0, 0, 0);
        this.game.stats[0] = 1;
        this.game.updateHud(0);
        this.game.hud.hudX = this.game.maxStats[1];
        this.game.hud.hudY = this.game.maxStats[2];
        this.game.quests.questCount = 0;
        this.game.quests.questStep = 0;
        for (i2 = 0; i2 < this.game.quests.questRows.length; i2++) {
            if (i2 == 0) {
                this.game.quests.questRows[i2][1] = 2;
            } else {
                this.game.quests.questRows[i2][1] = 0;
            }
        }
        for (i2 = 0; i2 < this.game.quests.questFlags.length; i2++) {
            if (i2 == 6 || i2 == 10 || i2 == 11) {
                this.game.quests.questFlags[i2][0] = 0;
            } else {
                this.game.quests.questFlags[i2][0] = 1;
            }
        }
        for (i2 = 0; i2 < this.game.positions.length; i2++) {
            this.game.positions[i2] = 0;
        }
        for (i2 = 0; i2 < this.game.profile.smsPurchases.length; i2++) {
            if (i2 >= 6 && i2 <= 10) {
                this.game.profile.smsPurchases[i2] = 0;
            }
        }
        this.game.quests.questIndex = 0;
        this.game.dayCount = 0;
        this.game.timeLeft = 40;
        this.game.playerData.timeBonus = 0;
        this.game.bonus = 0;
        this.game.energy = 0;
        this.game.smsBonus = 0;
        if (flag == 1) {
            saveGame(0);
        }
    }

    public final void saveSmsData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < this.game.profile.smsPurchases.length; i++) {
                dos.writeByte(this.game.profile.smsPurchases[i]);
            }
            dos.writeInt(this.game.profile.coinsBank);
            this.store = RecordStore.openRecordStore("jian3Sms", true);
            if (this.store.getNumRecords() != 0) {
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
            if (this.store.getNumRecords() != 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(this.store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < this.game.profile.smsPurchases.length; i++) {
                    this.game.profile.smsPurchases[i] = dis.readByte();
                }
                this.game.profile.coinsBank = dis.readInt();
                dis.close();
                bais.close();
            }
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveGame(int slot) {
        try {
            this.game.saveFlag = slot;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.game.saveFlag);
            for (int i = 0; i < this.game.skills.length; i++) {
                dos.writeInt(this.game.skills[i][0]);
                dos.writeInt(this.game.skills[i][1]);
                dos.writeInt(this.game.skills[i][2]);
                dos.writeInt(this.game.skills[i][3]);
            }
            for (int i2 = 0; i2 < this.game.inventory.length; i2++) {
                dos.writeInt(this.game.inventory[i2][0]);
                dos.writeInt(this.game.inventory[i2][1]);
                dos.writeInt(this.game.inventory[i2][2]);
                dos.writeInt(this.game.inventory[i2][3]);
            }
            for (int i3 = 0; i3 < this.game.equipment.length; i3++) {
                dos.writeInt(this.game.equipment[i3][0]);
                dos.writeInt(this.game.equipment[i3][1]);
                dos.writeInt(this.game.equipment[i3][2]);
                dos.writeInt(this.game.equipment[i3][3]);
            }
            dos.writeInt(this.game.money);
            dos.writeInt(this.game.lives);
            for (int i4 = 0; i4 < this.game.stats.length; i4++) {
                dos.writeInt(this.game.stats[i4]);
            }
            dos.writeInt(this.game.stage);
            for (int i5 = 0; i5 < this.game.unlocked.length; i5++) {
                dos.writeInt(this.game.unlocked[i5]);
            }
            dos.writeInt(this.game.quests.questCount);
            dos.writeInt(this.game.quests.questStep);
            for (int i6 = 0; i6 < this.game.quests.questRows.length; i6++) {
                dos.writeShort(this.game.quests.questRows[i6][1]);
            }
            for (int i7 = 0; i7 < this.game.quests.questFlags.length; i7++) {
                dos.writeShort(this.game.quests.questFlags[i7][0]);
            }
            for (int i8 = 0; i8 < this.game.positions.length; i8++) {
                dos.writeInt(this.game.positions[i8]);
            }
            dos.writeInt(this.game.quests.questIndex);
            dos.writeByte(this.game.dayCount);
            dos.writeInt(this.game.timeLeft);
            dos.writeInt(this.game.playerData.timeBonus);
            dos.writeInt(this.game.bonus);
            dos.writeInt(this.game.energy);
            for (int i9 = 0; i9 < this.game.playerData.achievements.length; i9++) {
                dos.writeByte(this.game.playerData.achievements[i9]);
            }
            dos.writeInt(this.game.kills);
            for (int i10 = 0; i10 < this.game.itemSlots.length; i10++) {
                dos.writeInt(this.game.itemSlots[i10][0]);
                dos.writeInt(this.game.itemSlots[i10][2]);
                dos.writeInt(this.game.itemSlots[i10][3]);
                dos.writeInt(this.game.itemSlots[i10][4]);
            }
            dos.writeInt(this.game.playerData.posX);
            dos.writeInt(this.game.playerData.posY);
            for (int i11 = 0; i11 < this.game.flags.length; i11++) {
                dos.writeByte(this.game.flags[i11]);
            }
            for (int i12 = 0; i12 < this.game.timers.length; i12++) {
                dos.writeInt(this.game.timers[i12]);
            }
            for (int i13 = 0; i13 < this.game.counters.length; i13++) {
                dos.writeInt(this.game.counters[i13]);
            }
            for (int i14 = 0; i14 < this.game.angles.length; i14++) {
                dos.writeInt(this.game.angles[i14]);
            }
            dos.writeInt(this.game.highScore);
            dos.writeByte(this.game.mode);
            dos.writeInt(this.game.playerData.rank);
            for (int i15 = 0; i15 < this.game.tokens.length; i15++) {
                dos.writeInt(this.game.tokens[i15]);
            }
            dos.writeByte(this.game.playerData.selected);
            dos.writeInt(this.game.playerData.checkpoint);
            for (int i16 = 0; i16 < this.game.combatants.length; i16++) {
                dos.writeInt(this.game.combatKinds[i16]);
                dos.writeInt(this.game.combatants[i16].kind);
                if (this.game.combatants[i16].kind == 1) {
                    dos.writeBoolean(this.game.combatants[i16].active);
                    dos.writeInt(this.game.combatants[i16].hp);
                    for (int j = 0; j < this.game.combatants[i16].count; j++) {
                        dos.writeInt(this.game.combatants[i16].targets[j]);
                        dos.writeInt(this.game.combatants[i16].slots[this.game.combatants[i16].targets[j]][j]);
                    }
                    for (int k = 0; k < this.game.combatants[i16].count; k++) {
                        dos.writeInt(this.game.combatants[i16].moves[k][0]);
                        dos.writeInt(this.game.combatants[i16].moves[k][1]);
                        dos.writeInt(this.game.combatants[i16].moves[k][2]);
                    }
                }
            }
            dos.writeInt(this.game.smsBonus);
            dos.writeInt(this.game.bestSmsBonus);
            this.store = RecordStore.openRecordStore("jianS3", true);
            if (this.store.getNumRecords() != 0) {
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
}
