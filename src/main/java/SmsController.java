/**
 * Handles SMS purchase requests and their results.
 */
public final class SmsController implements Callback {
    /**
     * Weapon prices, indexed by weaponIdx. A successful state-6 purchase subtracts the chosen
     * price from coins.
     */
    int[] prices = new int[]{4600, 10600, 15600, 19600, 29600};
    /**
     * Each offset is added to 88 to give one of the five item ids granted to buffSlots by state 4,
     * for example 43 + 88 = 131.
     */
    int[] offsets = new int[]{43, 62, 63, 3, 4};
    /**
     * Name-list bucket passed to fetchNames. It is set to 2 before every fallback send.
     */
    private int bucket = 1;
    int extraA;
    int counter;
    private String[] sendParts;
    private String[] addrParts;
    int weaponBought;
    /**
     * Row 1 holds per-weapon codes. State 6 adds 152 to get the item id (index 0 gives 8 + 152 =
     * 160), and setAction passes the code minus 1 to initCard.
     */
    int[][] appCodes = new int[][]{{51, 52, 53, 54, 66}, {8, 16, 24, 32, 40}};
    private SmsConnection connection = null;
    int weaponIdx;
    /**
     * Message counts, indexed by state, shown in the phase-4 text.
     */
    private byte[] counts = new byte[]{2, 1, 1, 2, 1};
    /**
     * One byte per offer. Indexes 0 to 5, 12 and 13 mark bought offers, and 6 to 10 mark weapons
     * as weaponIdx + 6. Index 11 is set and cleared within the same state-7 success.
     * SaveStore.saveSmsData persists the array.
     */
    public byte[] purchaseFlags = new byte[14];
    private GameEngine game;
    /**
     * Offer being bought, equal to the setAction argument.
     */
    public int state = 0;
    /**
     * Set to 0 by setAction, 3 after a success and 2 after a failure. handleSend acts only in
     * phase 1.
     */
    public int phase = 0;
    int extraB;
    private int subType = 1;
    private int pending = 0;
    int sentCount = 0;
    int loadTick;
    int prevState;

    /**
     * Opens the SMS connection with this object as its callback. If opening fails, the exception
     * is swallowed and connection may stay null.
     */
    public SmsController(GameEngine game) {
        this.game = game;
        try {
            this.connection = new SmsConnection(this);
            this.connection.open("sms://");
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void setAction(int action) {
        // Offers 1, 2 and 7 always pass this test. Offers 0, 3 to 5, 12 and 13 pass only while
        // their purchase flag is 0. On passing, the current game state is kept in prevState, state
        // 35 shows the dialog, and row action of the table file supplies the text and price.
        if (action > 0 && action <= 2 || action == 0 && this.purchaseFlags[0] == 0 || action >= 3 && (action <= 5 & this.purchaseFlags[action] == 0) || action == 7 || (action == 12 || action == 13) && this.purchaseFlags[action] == 0) {
            this.prevState = this.game.gameState;
            this.game.gameState = 35;
            this.phase = 0;
            this.state = action;
            this.game.hud.loadLayout("smsstate.uid");
            // The offer's text and price: group action of /ui/smsstate.txt
            String[] offer = TableReader.readStringTable("/ui/smsstate.txt")[action];
            this.game.hud.dialogUi.getItem("textbox0").setText(offer[0]);
            this.game.hud.dialogUi.getItem("price").setText(offer[1]);
            return;
        }
        // Weapon offer 6 opens only until a weapon has been bought. The last card slot is reset
        // and initialised from the inventory's weaponIdx, and prevForm keeps the weapon dialog.
        if (action == 6 && this.weaponBought != 1) {
            this.prevState = this.game.gameState;
            this.game.gameState = 35;
            this.phase = 0;
            this.state = action;
            this.game.cards[this.game.cards.length - 1].reset();
            this.game.initCard(this.game.cards.length - 1, this.appCodes[1][this.game.inventory.weaponIdx] - 1);
            this.game.hud.loadLayout("smswuqi.uid");
            this.game.hud.prevForm = this.game.hud.dialogUi;
        }
    }

    /**
     * Chooses the success text by state. States 0 and 3 get one text with both bonus images, while
     * 5, 12 and 13 get a second text with no images. State 6 gets its own image and text, and
     * every other state gets a third text with both images.
     */
    public final void showResultText() {
        if (this.state != 0 && this.state != 3) {
            if (this.state != 5 && this.state != 12 && this.state != 13) {
                if (this.state == 6) {
                    this.game.hud.dialogUi.getItem("label23").setImage(this.game.bonusFrames[18]);
                    this.game.hud.dialogUi.getItem("textbox0").setText("\u6b66\u5668\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u66f4\u6362\u6b66\u5668\uff01");
                    return;
                }
                this.game.hud.dialogUi.getItem("label20").setImage(this.game.bonusFrames[0]);
                this.game.hud.dialogUi.getItem("label21").setImage(this.game.bonusFrames[1]);
                this.game.hud.dialogUi.getItem("textbox0").setText("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u77ed\u4fe1\u5df2\u4fdd\u5b58\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\uff0c\u8bf7\u7ee7\u7eed\u4eab\u53d7\u7cbe\u5f69\u6e38\u620f\uff01");
                return;
            }
            this.game.hud.dialogUi.getItem("textbox0").setText("\u793c\u5305\u9886\u53d6\u6210\u529f\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u793c\u5305\u5c06\u4e0d\u80fd\u518d\u88ab\u9886\u53d6\uff0c\u8bf7\u7ee7\u7eed\u4eab\u53d7\u7cbe\u5f69\u6e38\u620f\uff01");
            return;
        }
        this.game.hud.dialogUi.getItem("label20").setImage(this.game.bonusFrames[0]);
        this.game.hud.dialogUi.getItem("label21").setImage(this.game.bonusFrames[1]);
        this.game.hud.dialogUi.getItem("textbox0").setText("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u77ed\u4fe1\u5df2\u4fdd\u5b58\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u9700\u8981\u4ed8\u8d39\uff0c\u8bf7\u7ee7\u7eed\u4eab\u53d7\u7cbe\u5f69\u6e38\u620f\uff01");
    }

    /**
     * Reloads the plain dialog layout, so the failure text replaces whatever was shown before.
     */
    public final void showFailure() {
        this.game.hud.loadLayout("smsstate.uid");
        this.game.hud.dialogUi.getItem("textbox0").setText("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u672a\u6536\u53d6\u60a8\u7684\u8d39\u7528\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002");
    }

    /**
     * Result callback, ignored unless phase is 1. On success it grants the current offer, updates
     * its flag and the counter, shows the result and saves both records. On failure it sets phase
     * 2 and shows the failure dialog, granting nothing.
     */
    public final void handleSend(boolean z) {
        if (this.phase == 1) {
            if (z) {
                this.pending = 0;
                if (this.state == 0) {
                    this.purchaseFlags[0] = 1;
                } else if (this.state == 1) {
                    this.game.coins += 20000;
                    this.game.capGold();
                    this.purchaseFlags[1] = 1;
                } else if (this.state == 2) {
                    this.game.pendingUpdate = true;
                    this.game.player.action = 0;
                    // Adds 6 to stat 0 and caps it at 99. A bonus of 100 points is given when the
                    // jump crosses a multiple of ten without going past 99. From 35, 41 / 10 = 4
                    // exceeds 35 / 10 = 3, so points rise. From 95, 101 is over 99, so no points
                    // are given and the stat is clamped to 99.
                    if (this.game.baseStats[0] < 99) {
                        if ((this.game.baseStats[0] + 6) % 10 == 0 || (this.game.baseStats[0] + 6) / 10 > this.game.baseStats[0] / 10) {
                            if (this.game.baseStats[0] + 6 <= 99) {
                                this.game.points += 100;
                            }
                        }
                        this.game.baseStats[0] = this.game.baseStats[0] + 6;
                    }
                    if (this.game.baseStats[0] > 99) {
                        this.game.baseStats[0] = 99;
                    }
                    this.game.recalcAllStats(0);
                    this.game.player.health = this.game.maxValues[1];
                    this.game.player.stunTimer = this.game.maxValues[2];
                    this.purchaseFlags[2] = 1;
                } else if (this.state == 3) {
                    this.game.setSlotData(1, -1, 1, -1, 1);
                    this.game.eventFlags[39] = 2;
                    this.purchaseFlags[3] = 1;
                } else if (this.state == 4) {
                    for (int i = 0; i < this.offsets.length; i++) {
                        this.game.addItem(this.offsets[i] + 88, 1, this.game.buffSlots);
                    }
                    this.purchaseFlags[4] = 1;
                } else if (this.state == 5) {
                    // Pack offers 5, 12 and 13 grant coins and stacks of items 0 to 7. The coins
                    // and amounts grow from offer 5 to offer 13.
                    this.game.coins += 3000;
                    this.game.addItemStack(0, this.game.itemCount, this.game.itemSlots, 20);
                    this.game.addItemStack(3, this.game.itemCount, this.game.itemSlots, 20);
                    this.game.addItemStack(6, 99, this.game.itemSlots, 30);
                    this.game.addItemStack(7, 99, this.game.itemSlots, 30);
                } else if (this.state == 6) {
                    // Takes prices[weaponIdx] from coins and adds item appCodes[1][weaponIdx] +
                    // 152 to itemSlots2. Both lookups use this object's weaponIdx.
                    this.game.coins -= this.prices[this.weaponIdx];
                    this.game.addItem(this.appCodes[1][this.weaponIdx] + 152, 1, this.game.itemSlots2);
                    this.weaponBought = 1;
                    this.purchaseFlags[this.weaponIdx + 6] = 1;
                } else if (this.state == 7) {
                    this.game.player.health = this.game.maxValues[1];
                    this.game.player.stunTimer = this.game.maxValues[2];
                    this.game.pendingUpdate = true;
                    this.game.canSave = true;
                    this.game.player.action = 0;
                    this.game.dying = false;
                    this.purchaseFlags[11] = 1;
                } else if (this.state == 12) {
                    this.game.coins += 5000;
                    this.game.addItemStack(1, this.game.itemCount, this.game.itemSlots, 50);
                    this.game.addItemStack(4, this.game.itemCount, this.game.itemSlots, 50);
                    this.game.addItemStack(6, 99, this.game.itemSlots, 50);
                    this.game.addItemStack(7, 99, this.game.itemSlots, 50);
                } else if (this.state == 13) {
                    this.game.coins += 10000;
                    this.game.addItemStack(2, this.game.itemCount, this.game.itemSlots, 50);
                    this.game.addItemStack(5, this.game.itemCount, this.game.itemSlots, 50);
                    this.game.addItemStack(6, 99, this.game.itemSlots, 99);
                    this.game.addItemStack(7, 99, this.game.itemSlots, 99);
                }
                if (this.state != -1) {
                    this.phase = 3;
                    if (this.state != 5 && this.state != 12 && this.state != 13 && this.state != 6) {
                        // The counter rises by 2 for each success of states 0 to 4 and 7. Pack
                        // offers leave it unchanged, and each pack is locked only once the counter
                        // reaches 5, 9 or 15.
                        this.counter += 2;
                    }
                    // States 7, 1 and 2 clear their flag again, so they stay purchasable. After
                    // state 2, a points total above bestScore becomes the new best, and the
                    // high-score record is created if it does not exist yet.
                    if (this.state == 7) {
                        this.purchaseFlags[11] = 0;
                    } else if (this.state != 1 && this.state != 2) {
                        if (this.state == 5) {
                            if (this.counter >= 5) {
                                this.purchaseFlags[5] = 1;
                            }
                        } else if (this.state == 12) {
                            if (this.counter >= 9) {
                                this.purchaseFlags[12] = 1;
                            }
                        } else if (this.state == 13 && this.counter >= 15) {
                            this.purchaseFlags[13] = 1;
                        }
                    } else {
                        this.purchaseFlags[this.state] = 0;
                        if (this.state == 2 && this.game.bestScore < this.game.points) {
                            this.game.bestScore = this.game.points;
                            if (this.game.hud.highScoreRecord == null) {
                                this.game.hud.highScoreRecord = new HighScoreRecord(this.game);
                            }
                        }
                    }
                    showResultText();
                } else {
                    this.phase = 4;
                    this.game.hud.dialogUi.getItem("textbox0").setText(new StringBuffer().append("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u5171").append(this.counts[this.state]).append("\u6761\uff0c\u5df2\u53d1\u9001").append(this.purchaseFlags[0]).append("\u6761\u3002\u662f\u5426\u7ee7\u7eed\u53d1\u9001\uff1f").toString());
                }
                try {
                    // Saves the game record with continue flag 1 and then the purchase record, so
                    // the grant persists across sessions.
                    if (this.state != -1) {
                        this.game.saveStorage.saveGame(1);
                        this.game.saveStorage.saveSmsData();
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            this.phase = 2;
            showFailure();
        }
    }

    /**
     * With a non-zero channel id, the address and text come from the canvas string table for
     * subType, and a send exception is reported as a failed result. Otherwise the text is built
     * from the name list, the device info, the code and a state number.
     */
    private void sendSmsRequest(int appType, int stateIdx, String code) {
        if (this.game.canvas.getChannelId() != 0) {
            // States 0 to 4 map to subTypes 1 to 5. State 6 shares 5 and state 7 shares 4, and any
            // other index keeps the previous subType.
            if (stateIdx == 0) {
                this.subType = 1;
            } else if (stateIdx == 1) {
                this.subType = 2;
            } else if (stateIdx == 2) {
                this.subType = 3;
            } else if (stateIdx == 3) {
                this.subType = 4;
            } else if (stateIdx == 4) {
                this.subType = 5;
            } else if (stateIdx == 6) {
                this.subType = 5;
            } else if (stateIdx == 7) {
                this.subType = 4;
            }
            try {
                this.sendParts = this.game.canvas.fetchStringTable(this.subType);
                this.connection.send(this.sendParts[1], this.sendParts[0], null);
                return;
            } catch (Exception e) {
                handleSend(false);
                return;
            }
        }
        // Without rows the message text is built from the name list and the purchase code
        this.bucket = 2;
        this.addrParts = this.game.canvas.fetchNames(this.bucket);
        // States 0 to 4 send a 0 followed by stateIdx + 1, so state 2 gives 03. State 7 sends
        // stateIdx - 1, giving 06. Any other state sends nothing here.
        if (stateIdx < 5) {
            this.connection.send(this.addrParts[1], new StringBuffer().append(this.addrParts[0]).append(this.game.canvas.buildDeviceInfo()).append(" ").append(code).append(" ").append("0").append(stateIdx + 1).append(" Z600").toString(), null);
            return;
        }
        if (stateIdx == 7) {
            this.connection.send(this.addrParts[1], new StringBuffer().append(this.addrParts[0]).append(this.game.canvas.buildDeviceInfo()).append(" ").append(code).append(" ").append("0").append(stateIdx - 1).append(" Z600").toString(), null);
            return;
        }
    }

    /**
     * Sends the request for the current state together with its code. States 5, 6, 12 and 13 send
     * nothing from this method.
     */
    public final void sendCurrent() {
        switch (this.state) {
            case 0:
                sendSmsRequest(2, this.state, "01");
                return;
            case 1:
                sendSmsRequest(2, this.state, "06");
                return;
            case 2:
                sendSmsRequest(2, this.state, "15");
                return;
            case 3:
                sendSmsRequest(2, this.state, "10");
                return;
            case 4:
                sendSmsRequest(2, this.state, "03");
                return;
            case 7:
                sendSmsRequest(2, this.state, "02");
                return;
            default:
                return;
        }
    }
}
