import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The HUD and the game's screens: timed messages and yes/no dialogs, the damage numbers, the
 * in-game menu (state 26) and its pages, the shop and trade panels, the SMS form (state 35), the
 * world map (state 25) and the loading, sound, help, about and stage-info screens. Every screen
 * is a layout (ItemList) read from a .uid file; the format is described at ItemList.loadLayout.
 *
 * Screens by game state and the layout each one shows:
 * 2/17/20/22 loading.uid (loadingUi: progress0, textbox0)    5 sound.uid   6 help.uid   7 about.uid
 *   14 attr.uid   24 system.uid   26 /ui/status.uid (menuUi)   27 equip.uid
 *   28/29 buy.uid   30 sell.uid   33 buysell2.uid   34 skill.uid   35 smsstate.uid / smswuqi.uid
 *   39 achieve.uid   40 trade.uid   41 hotkey.uid   42 items.uid   43 quest.uid   44 stginfo.uid
 *   45 gems.uid   25 the world map, drawn from smallMapData.
 * List pages show their entries on the buttons row0, row1, ... of their layout; the other widgets
 * they fill are named where they are filled. A widget a layout lacks is skipped.
 *
 * The screen's own texts and small tables are read from /ui/text.txt (TableReader string groups,
 * "---" between groups), in this order:
 *   0 loading tips   1 help page lines   2 about page lines   3 skill track names
 *   4 story hint lines   5 command hints   6 tutorial banners   7 gem names (ids 89..152)
 *   8 map place names   9 weapon picture numbers, one per line (imageIndex)
 *   10 prices by item id, one per line   11 the line added after an achievement name
 * /smallMap.txt (loaded by the engine) has one row per map place: x, y, level (1-based).
 * /ui/shop.txt has one row per shopkeeper (dialogCharIndex): the item ids sold.
 */
public final class GameScreen {
    GameEngine game;
    /**
     * The layout loader: layoutLoader.loadLayout(file) reads a .uid file into a new layout.
     */
    ItemList layoutLoader;
    /**
     * Default widget of every layout; its font is the game's font.
     */
    Item style;
    /**
     * Layout of the current screen (sound, help, about, shop, stage info and the menu pages).
     */
    ItemList currentUi;
    /**
     * Loading screen, painted in states 2, 17, 20 and 22.
     */
    ItemList loadingUi;
    /**
     * The in-game menu (/ui/status.uid), loaded with each stage and dropped when it unloads.
     */
    ItemList menuUi;
    /**
     * The SMS purchase form of state 35, and the weapon form kept while a result is shown.
     */
    ItemList dialogUi;
    ItemList prevForm;
    /**
     * Score-upload page of state 47, created on the first new best score.
     */
    HighScoreRecord highScoreRecord;
    /** The best score last offered for upload. */
    private int offeredBest;
    /**
     * World map places: rows of {x, y, level}.
     */
    short[][] smallMapData;
    /**
     * Up to 10 rising damage numbers {value, x, y, age, kind}; the engine ages them and drops
     * them at age 6.
     */
    int[][] damageNumbers;
    /**
     * Weapon picture number per weapon (item id - 153): /wq/<n>.png and item image n + 12.
     */
    int[] weaponPictures;
    String[] itemNames;
    String[] descriptions;
    String[] gemNames;
    String[] skillNames;
    String[] tipTexts;
    /**
     * Index of the loading tip shown; the engine wraps it to 0 past the end.
     */
    int tipIndex;
    String[] helpLines;
    String[] creditLines;
    String[] commandHints;
    String[] tutorialBanners;
    /**
     * Story hints shown once by the scripts; lastHint is the latest, shown again in the menu.
     */
    String[] storyHints;
    int lastHint;
    private String[] mapNames;
    /**
     * Added after an achievement's name in its notice.
     */
    String achievementSuffix;
    /**
     * Volume on the sound screen, 0 to 100.
     */
    int volumeLevel;
    /**
     * Left edge of the last digit drawNumber drew.
     */
    int lastDigitX;
    /**
     * Top-left corner of the focused entry; the engine draws its cursor beside it.
     */
    int focusedX;
    int focusedY;
    /**
     * On the equipment page: 0 while choosing an entry, 1 once one is picked.
     */
    int subMode;
    /**
     * On the world map: 0 while the player stands on an open place (select enters it), -1
     * otherwise.
     */
    int placeEnterState;
    /**
     * Which question the open yes/no dialog asks: 0 save the game, 1 nothing to do on yes.
     */
    int confirmQuestion;
    /**
     * 1 while a pickup can be taken with 5; the engine clears it when the key is used.
     */
    int pickupPrompt;
    /**
     * Weapons in the bag (itemSlots2, 20 places).
     */
    int weaponCount;
    /**
     * Skill slots (itemTable rows) put on keys 7 and 9; -1 is none.
     */
    int key7Skill;
    int key9Skill;
    /**
     * The level last left; the map opens at its place.
     */
    int lastLevel;
    /**
     * 1 for each open place of the world map.
     */
    byte[] openPlaces = new byte[20];
    /**
     * The place the player is at on the world map.
     */
    int mapPlace;
    /**
     * The entry chosen on a list page (-1 none) and the first entry shown.
     */
    byte chosenEntry;
    int scrollOffset;
    /**
     * The place saved when a script starts; the map opens there once, then at mapPlace.
     */
    int savedPlace = -1;
    /**
     * The state the screens go back to when closed.
     */
    int returnState = 13;
    int stagesEntered;
    /**
     * 1 from a stage's map load until play starts; play then shows the place's name.
     */
    int placeNamePending;
    /**
     * Shop stock read from /ui/shop.txt, kept for the stage (shopLoaded) and dropped with it.
     */
    short[][] shopStock;
    boolean shopLoaded;
    /**
     * Price of each item id; buying costs quantity * price (twice that when priceMode is 1),
     * selling gives a tenth.
     */
    int[] prices;
    int buyItemId;
    int sellItemId;
    int priceMode;

    /**
     * Row count of the open actionLabels popup, 0 when none is open.
     */
    private int popupRows;
    private int cursor;
    private int parentState;
    private int quantity = 1;
    /**
     * Ids of the entries of the list page shown.
     */
    private int[] entryIds = new int[0];
    /**
     * Entries a row on the item grid; up and down move by this many.
     */
    private int gridColumns = 1;
    private int openMode;
    /**
     * stagesEntered when the loading tip last moved on.
     */
    private int tipStage;
    private static final int MESSAGE_TICKS = 18;

    public GameScreen(GameEngine game) {
        this.game = game;
        this.layoutLoader = ItemList.createLoader();
        this.style = this.layoutLoader.style;
        String[][] texts = TableReader.readStringTable("/ui/text.txt");
        this.tipTexts = group(texts, 0);
        // The loading screen indexes tipTexts, so there is always at least one tip.
        if (this.tipTexts.length == 0) {
            this.tipTexts = new String[]{""};
        }
        this.helpLines = group(texts, 1);
        this.creditLines = group(texts, 2);
        this.skillNames = group(texts, 3);
        this.storyHints = group(texts, 4);
        this.commandHints = group(texts, 5);
        this.tutorialBanners = group(texts, 6);
        this.gemNames = group(texts, 7);
        this.mapNames = group(texts, 8);
        this.weaponPictures = numbers(group(texts, 9));
        this.prices = numbers(group(texts, 10));
        String[] notice = group(texts, 11);
        this.achievementSuffix = notice.length > 0 ? notice[0] : "";
        this.loadingUi = this.layoutLoader.loadLayout("loading.uid");
        this.key7Skill = 0;
        this.key9Skill = 1;
        this.placeEnterState = -1;
        this.chosenEntry = -1;
    }

    private static String[] group(String[][] texts, int index) {
        return index < texts.length ? texts[index] : new String[0];
    }

    private static int[] numbers(String[] texts) {
        int[] values = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            values[i] = Item.parseInt(texts[i]);
        }
        return values;
    }

    // ----------------------------------------------------------------------------------------
    // Layouts

    /**
     * Reads a .uid layout and shows it: in state 35 as the SMS form, otherwise as the current
     * screen.
     */
    public final void loadLayout(String file) {
        ItemList layout = this.layoutLoader.loadLayout(file);
        if (this.game.gameState == 35) {
            this.dialogUi = layout;
        } else {
            this.currentUi = layout;
            this.cursor = 0;
            focus(layout);
        }
    }

    private static void setText(ItemList ui, String name, String text) {
        Item item = ui.getItem(name);
        if (item != null) {
            item.setText(text);
        }
    }

    /**
     * Focuses button cursor of ui and moves the anchor there.
     */
    private void focus(ItemList ui) {
        Item item = ui.focus(this.cursor);
        if (item != null) {
            this.focusedX = item.x;
            this.focusedY = item.y;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Messages and dialogs

    /**
     * Shows text in the popup box for a short while; rows is the box height in lines.
     */
    public final void showMessage(String text, int rows) {
        openPopup(new String[]{text}, rows);
    }

    public final void showTwoMessages(String first, String second) {
        openPopup(new String[]{first, second}, 2);
    }

    public final void showThreeMessages(String first, String second, String third) {
        openPopup(new String[]{first, second, third}, 3);
    }

    /**
     * A notice (title, text, detail) that stays open as a dialog until a key closes it.
     */
    public final void showNotice(String title, String text, String detail) {
        openPopup(new String[]{title, text, detail}, 3);
        this.confirmQuestion = 1;
        this.game.flags[46] = 0;
        this.game.dialogOpen = true;
        this.game.levelName = text;
    }

    /**
     * Opens a yes/no dialog asking text. extraRows is the dialog's row count beyond the question,
     * questionId the question number kept in confirmQuestion.
     */
    public final void showConfirm(String text, int extraRows, int questionId) {
        this.game.dialogOpen = true;
        this.game.levelName = text;
        this.confirmQuestion = questionId;
        openPopup(new String[]{text}, 1 + extraRows);
        this.game.flags[46] = 0;
    }

    /**
     * Closes the open dialog or popup.
     */
    public final void closePopup() {
        this.game.dialogOpen = false;
        this.game.flags[45] = 0;
        this.game.flags[46] = 0;
        this.game.actionLabels = new String[0];
        this.popupRows = 0;
        this.game.popupVisible = false;
    }

    /**
     * Opens the popup box over the labels already in actionLabels, with boxRows rows (the
     * level-up summary uses 7).
     */
    public final void openLabelPopup(int boxRows) {
        if (this.game.actionLabels == null) {
            this.game.actionLabels = new String[0];
        }
        openPopup(this.game.actionLabels, boxRows);
    }

    /**
     * flags[45] counts the box open (text shows from 3; a dialog, whose text the canvas draws
     * only at 3, stops there), flags[46] counts a timed popup to MESSAGE_TICKS (5 jumps it to
     * the end); a popup with flags[46] at 0 waits for a key.
     */
    private void openPopup(String[] labels, int rows) {
        this.game.actionLabels = labels;
        this.popupRows = rows;
        // The canvas draws the box (drawPopupBox) from the engine's popupVisible and popupRows.
        this.game.popupRows = rows;
        this.game.popupVisible = true;
        this.game.flags[45] = 0;
        this.game.flags[46] = 1;
        // In play the box is drawn at the engine's text position: centred, fully scaled.
        this.game.textX = 0;
        this.game.textY = 2;
    }

    /**
     * Advances the popup box: it opens over 6 ticks (a dialog over 3) and a timed one closes
     * after MESSAGE_TICKS.
     */
    public final void tickPopup() {
        if (this.popupRows == 0) {
            return;
        }
        if (this.game.flags[45] < (this.game.dialogOpen ? 3 : 6)) {
            this.game.flags[45]++;
        }
        if (this.game.flags[46] > 0) {
            this.game.flags[46]++;
            if (this.game.flags[46] > MESSAGE_TICKS) {
                this.game.flags[45] = 0;
                this.game.flags[46] = 0;
                this.game.actionLabels = new String[0];
                this.popupRows = 0;
                this.game.popupVisible = false;
            }
        }
    }

    /**
     * Ends a timed popup and drops the pickup prompt before a soft key is handled in play.
     */
    public final void resetActiveState() {
        if (this.game.flags[46] > 0) {
            this.game.flags[46] = MESSAGE_TICKS;
        }
        this.pickupPrompt = 0;
        this.subMode = 0;
    }

    /**
     * Yes on the open dialog (5 or the left soft key); with none open the left soft key opens
     * the system menu.
     */
    public final void onConfirmAction() {
        if (!this.game.dialogOpen) {
            if (this.game.gameState == 13) {
                showPauseMenu();
            }
            return;
        }
        if (this.game.isEventRunning) {
            this.game.isEventRunning = false;
            closePopup();
        } else if (this.game.dying) {
            // Yes on the death dialog leaves it to the revive offer that follows.
            closePopup();
        } else if (this.game.archiveRequested) {
            // After a notice, yes asks whether to save.
            this.game.archiveRequested = false;
            closePopup();
            this.game.confirmRequested = true;
            showConfirm("\u662f\u5426\u5b58\u6863", 0, 0);
        } else if (this.game.confirmRequested) {
            this.game.confirmRequested = false;
            closePopup();
            if (this.confirmQuestion == 0) {
                if (this.game.saveStorage.saveGame(1)) {
                    showMessage("\u5df2\u5b58\u6863", 1);
                }
            }
        } else {
            closePopup();
        }
        this.game.keyCode = 0;
        this.game.keyDown = false;
    }

    // ----------------------------------------------------------------------------------------
    // HUD drawing in play

    /**
     * Draws value with the digit images from x on, at y; lastDigitX is left at the last digit.
     */
    public final void drawNumber(int value, int x, int y) {
        String digits = Integer.toString(value < 0 ? 0 : value);
        for (int i = 0; i < digits.length(); i++) {
            this.lastDigitX = x;
            Image digit = this.game.numberImages == null ? null : this.game.numberImages[digits.charAt(i) - '0'];
            this.game.canvas.drawImageAt(digit, x, y, 0, 0, 0);
            x += digit == null ? 6 : digit.getWidth();
        }
    }

    /**
     * Starts a rising number at (x, y) in world coordinates. kind 0 is a normal hit, 1 a
     * critical hit and 2 damage taken by the player.
     */
    public final void addDamageNumber(int value, int x, int y, int kind) {
        if (this.damageNumbers == null) {
            this.damageNumbers = new int[10][];
        }
        for (int i = 0; i < this.damageNumbers.length; i++) {
            if (this.damageNumbers[i] == null) {
                this.damageNumbers[i] = new int[]{value, x, y, 0, kind};
                return;
            }
        }
        // All places taken: the oldest number gives way.
        int oldest = 0;
        for (int i = 1; i < this.damageNumbers.length; i++) {
            if (this.damageNumbers[i][3] > this.damageNumbers[oldest][3]) {
                oldest = i;
            }
        }
        this.damageNumbers[oldest] = new int[]{value, x, y, 0, kind};
    }

    /**
     * Draws the rising damage numbers.
     */
    public final void drawDamageNumbers() {
        if (this.damageNumbers == null) {
            return;
        }
        for (int i = 0; i < this.damageNumbers.length; i++) {
            int[] number = this.damageNumbers[i];
            if (number != null) {
                int color = number[4] == 2 ? 0xff0000 : number[4] == 1 ? 0xffff00 : 0xffffff;
                this.game.canvas.drawText(color, Integer.toString(number[0]), number[1] - this.game.cameraX, number[2] - this.game.cameraY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the pickup prompt over the player while pickupPrompt is set.
     */
    public final void drawPickupPrompt() {
        if (this.pickupPrompt != 0 && this.game.gameState == 13 && this.game.miscImages != null) {
            this.game.canvas.drawImageAt(this.game.miscImages[4 + this.game.flags[14] * 9], this.game.player.posX, this.game.player.posY - 40, 0, -this.game.cameraX, -this.game.cameraY);
        }
    }

    /**
     * Draws, standing on the talk panel whose top is y, the head of the one talking
     * (npcPortraits[dialogCharIndex], the picture the engine also shows over him).
     */
    public final void drawSpeakerHead(int y) {
        Image[] heads = this.game.npcPortraits;
        if (heads != null && this.game.dialogCharIndex >= 0 && this.game.dialogCharIndex < heads.length) {
            this.game.canvas.drawImageAt(heads[this.game.dialogCharIndex], 4, y, 36, 0, 0);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Per-tick work

    /**
     * Runs every tick in play and on the screens: counts the weapon bag, sets the pickup prompt,
     * names the place when play starts on a newly loaded stage, picks the next loading tip after
     * a stage is entered and lets the popup advance outside play.
     */
    public final void tickState() {
        // The talk box opened by loadTalkById (talkOpen): flags[41] opens it over six ticks, the
        // fire key pages it (GameEngine.pageTalkText, GameCanvas.advanceText), and once paging
        // passes the last line (flags[44]) it closes and the waiting script goes on.
        if (this.game.talkOpen) {
            if (this.game.flags[44] == 1) {
                this.game.flags[41]--;
                if (this.game.flags[41] <= 0) {
                    this.game.flags[41] = 0;
                    this.game.flags[43] = 0;
                    this.game.flags[44] = 0;
                    this.game.talkOpen = false;
                    // A townsman's greeting (talk page 0) ends in his shop, whose stock is his
                    // row of /ui/shop.txt (dialogCharIndex).
                    if (this.game.dialogPage == 0 && this.game.townMode == 1) {
                        this.returnState = 13;
                        this.game.openShop();
                    }
                }
            } else if (this.game.flags[41] < 6) {
                this.game.flags[41]++;
            }
        }
        int count = 0;
        if (this.game.itemSlots2 != null) {
            for (int i = 0; i < 20 && i < this.game.itemSlots2.length; i++) {
                if (this.game.itemSlots2[i][0] > 0) {
                    count++;
                }
            }
        }
        this.weaponCount = count;
        if (this.game.gameState == 13 && this.game.npcInRange && this.game.pendingAction != -1) {
            this.pickupPrompt = 1;
        }
        if (this.placeNamePending == 1 && this.game.gameState == 13) {
            this.placeNamePending = 0;
            if (this.mapPlace >= 0 && this.mapPlace < this.mapNames.length) {
                showMessage(this.mapNames[this.mapPlace], 1);
            }
        }
        // Each stage entered moves the next loading screen on to the next tip.
        if (this.stagesEntered != this.tipStage) {
            this.tipStage = this.stagesEntered;
            this.tipIndex++;
        }
        if (this.game.gameState != 13 && this.game.gameState != 16) {
            tickPopup();
        }
    }

    // ----------------------------------------------------------------------------------------
    // World map (states 17 and 25)

    /**
     * Opens the world map: through the loading screen (state 17), at the place of the level last
     * left (mode 1) or of the saved place (mode 0, continuing a saved game).
     */
    public final void openWorldMap(int mode) {
        this.openMode = mode;
        closePopup();
        this.currentUi = null;
        this.game.flags[0] = 0;
        this.game.gameState = 17;
    }

    /**
     * One step of the map loading, 12 in all; the last one puts the player on his place and
     * shows the map (state 25).
     */
    public final void runMapLoadStep() {
        if (this.game.flags[0] == 1 && this.smallMapData == null) {
            this.smallMapData = new TableReader(getClass().getResourceAsStream("/smallMap.txt")).readShort2D(0);
        }
        this.game.flags[0]++;
        if (this.game.flags[0] < 12) {
            return;
        }
        this.game.flags[0] = 0;
        if (this.openMode == 1) {
            // The map opens at the place whose level is the one just left, if it has one.
            for (int i = 0; i < this.smallMapData.length; i++) {
                if (this.smallMapData[i].length >= 3 && this.smallMapData[i][2] == this.lastLevel + 1) {
                    this.mapPlace = i;
                }
            }
        }
        int place = this.savedPlace >= 0 ? this.savedPlace : this.mapPlace;
        this.savedPlace = -1;
        if (place >= 0 && place < this.smallMapData.length && this.smallMapData[place].length >= 2) {
            this.game.player.posX = this.smallMapData[place][0];
            this.game.player.posY = this.smallMapData[place][1];
        }
        if (this.mapPlace >= 0 && this.mapPlace < this.openPlaces.length) {
            this.openPlaces[this.mapPlace] = 1;
        }
        this.game.gameState = 25;
        updateMapView();
    }

    /**
     * Keeps the player in the middle of the 320x240 view and finds the open place he stands on:
     * mapPlace and level become that place's, and placeEnterState 0 lets select enter it.
     */
    public final void updateMapView() {
        int right = 320;
        int bottom = 240;
        this.placeEnterState = -1;
        if (this.smallMapData != null) {
            for (int i = 0; i < this.smallMapData.length; i++) {
                short[] place = this.smallMapData[i];
                if (place.length < 3) {
                    continue;
                }
                if (place[0] + 160 > right) {
                    right = place[0] + 160;
                }
                if (place[1] + 120 > bottom) {
                    bottom = place[1] + 120;
                }
                int dx = this.game.player.posX - place[0];
                int dy = this.game.player.posY - place[1];
                if (i < this.openPlaces.length && this.openPlaces[i] == 1 && dx > -12 && dx < 12 && dy > -12 && dy < 12) {
                    this.placeEnterState = 0;
                    this.mapPlace = i;
                    this.game.level = place[2] - 1;
                }
            }
        }
        this.game.cameraX = clamp(this.game.player.posX - 160, 0, right - 320);
        this.game.cameraY = clamp(this.game.player.posY - 120, 0, bottom - 240);
    }

    private static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    /**
     * Draws the world map: the ground, the roads between open places, the places and their
     * names; the engine draws the player on top.
     */
    public final void drawMap() {
        this.game.canvas.fillRect(0x3c5a2a, 0, 0, 320, 240);
        if (this.smallMapData == null) {
            return;
        }
        int cx = this.game.cameraX;
        int cy = this.game.cameraY;
        for (int i = 0; i < this.smallMapData.length; i++) {
            short[] place = this.smallMapData[i];
            if (place.length < 3 || i >= this.openPlaces.length || this.openPlaces[i] != 1) {
                continue;
            }
            // A road joins each open place to the open place before it.
            for (int j = i - 1; j >= 0; j--) {
                if (this.smallMapData[j].length >= 3 && this.openPlaces[j] == 1) {
                    drawRoad(this.smallMapData[j][0] - cx, this.smallMapData[j][1] - cy, place[0] - cx, place[1] - cy);
                    break;
                }
            }
        }
        for (int i = 0; i < this.smallMapData.length; i++) {
            short[] place = this.smallMapData[i];
            if (place.length < 3 || i >= this.openPlaces.length || this.openPlaces[i] != 1) {
                continue;
            }
            int color = i == this.mapPlace ? 0xffe070 : 0xc08040;
            this.game.canvas.fillRect(color, place[0] - cx - 6, place[1] - cy - 6, 12, 12);
            this.game.canvas.drawRect(0x000000, place[0] - cx - 6, place[1] - cy - 6, 12, 12);
            if (i < this.mapNames.length) {
                this.game.canvas.drawText(0xffffff, this.mapNames[i], place[0] - cx, place[1] - cy + 8, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * A road of 4x4 dots from (x1, y1) to (x2, y2).
     */
    private void drawRoad(int x1, int y1, int x2, int y2) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 8;
        for (int s = 0; s <= steps; s++) {
            int x = steps == 0 ? x1 : x1 + (x2 - x1) * s / steps;
            int y = steps == 0 ? y1 : y1 + (y2 - y1) * s / steps;
            this.game.canvas.fillRect(0xd8c090, x - 2, y - 2, 4, 4);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Opening and closing the screens

    /**
     * Opens the in-game menu (state 26) over play.
     */
    public final void openGameMenu() {
        this.returnState = 13;
        this.game.keyDown = false;
        if (this.menuUi == null) {
            this.menuUi = this.layoutLoader.loadLayout("/ui/status.uid");
        }
        this.cursor = 0;
        focus(this.menuUi);
        this.game.gameState = 26;
    }

    /**
     * Opens the system menu (state 24: go on, save, back to the title) over play.
     */
    public final void showPauseMenu() {
        this.returnState = 13;
        this.game.keyDown = false;
        // The key that opened the menu is used up, so the menu does not take it as a select.
        this.game.keyCode = 0;
        openPage(24, 13);
    }

    /**
     * Shows page state with its layout; parent is where -7 goes back to.
     */
    private void openPage(int state, int parent) {
        String file = layoutOf(state);
        if (file != null) {
            this.currentUi = this.layoutLoader.loadLayout(file);
        }
        this.parentState = parent;
        this.cursor = 0;
        this.scrollOffset = 0;
        this.chosenEntry = 0;
        this.subMode = 0;
        // Outside the towns (levels 41 to 50) shops ask double.
        if (state == 28 || state == 29) {
            this.priceMode = this.game.level + 1 >= 41 && this.game.level + 1 <= 50 ? 0 : 1;
        }
        this.game.gameState = state;
        if (this.currentUi != null) {
            focus(this.currentUi);
        }
    }

    private static String layoutOf(int state) {
        switch (state) {
            case 14:
                return "attr.uid";
            case 24:
                return "system.uid";
            case 27:
                return "equip.uid";
            case 28:
            case 29:
                return "buy.uid";
            case 30:
                return "sell.uid";
            case 33:
                return "buysell2.uid";
            case 34:
                return "skill.uid";
            case 39:
                return "achieve.uid";
            case 40:
                return "trade.uid";
            case 41:
                return "hotkey.uid";
            case 42:
                return "items.uid";
            case 43:
                return "quest.uid";
            case 45:
                return "gems.uid";
            default:
                return null;
        }
    }

    /**
     * Closes every screen and popup, back to the state in returnState.
     */
    public final void closeScreens() {
        reset();
        this.game.gameState = this.returnState;
    }

    /**
     * Drops the screen shown, the open dialog or popup and the map and pickup state.
     */
    public final void reset() {
        closePopup();
        this.currentUi = null;
        this.subMode = 0;
        this.placeEnterState = -1;
        this.pickupPrompt = 0;
        this.cursor = 0;
    }

    /**
     * A new best score that has not been offered yet opens its upload page (state 47) once.
     */
    final boolean offersUpload() {
        if (this.highScoreRecord == null || this.game.bestScore <= this.offeredBest) {
            return false;
        }
        this.offeredBest = this.game.bestScore;
        this.highScoreRecord.page = 0;
        return true;
    }

    /**
     * Leaves the score-upload page (state 47) for the title menu.
     */
    public final void exitRecordScreen() {
        if (this.highScoreRecord != null) {
            this.highScoreRecord.page = 0;
        }
        this.currentUi = null;
        this.game.gameState = 4;
    }

    // ----------------------------------------------------------------------------------------
    // Keys on the screens (every state but play)

    /**
     * Handles the key of this tick on the screens the engine leaves to the HUD.
     */
    public final void handleScreenKey() {
        int key = this.game.keyCode;
        if (key == 0) {
            return;
        }
        boolean up = key == Canvas.KEY_NUM2 || key == -1;
        boolean down = key == Canvas.KEY_NUM8 || key == -2;
        boolean left = key == Canvas.KEY_NUM4 || key == -3;
        boolean right = key == Canvas.KEY_NUM6 || key == -4;
        boolean fire = key == Canvas.KEY_NUM5 || key == -5 || key == -6;
        boolean back = key == -7;
        int state = this.game.gameState;
        boolean handled = true;
        switch (state) {
            case 5:
                if (left || right) {
                    this.volumeLevel = clamp(this.volumeLevel + (right ? 10 : -10), 0, 100);
                    this.game.canvas.setVolume(this.volumeLevel);
                } else if (fire || back) {
                    this.currentUi = null;
                    this.game.gameState = 4;
                }
                break;
            case 6:
            case 7:
                if (back) {
                    this.currentUi = null;
                    this.game.gameState = 4;
                } else {
                    handled = false;
                }
                break;
            case 26:
                if (up || down) {
                    moveCursor(this.menuUi, up ? -1 : 1);
                } else if (fire) {
                    Item entry = this.menuUi.button(this.cursor);
                    if (entry != null && layoutOf(entry.value) != null) {
                        // In the spell tutorial the banner moves on once the hotkey page opens.
                        if (entry.value == 41 && this.game.scriptController.spellTutorial == 1) {
                            this.game.scriptController.tutorialHint = 101;
                        }
                        openPage(entry.value, 26);
                    }
                } else if (back) {
                    this.game.gameState = this.returnState;
                }
                break;
            case 24:
                if (up || down) {
                    moveCursor(this.currentUi, up ? -1 : 1);
                } else if (fire) {
                    Item entry = this.currentUi.button(this.cursor);
                    int action = entry == null ? 0 : entry.value;
                    if (action == 1) {
                        if (this.game.saveStorage.saveGame(1)) {
                            showMessage("\u5df2\u5b58\u6863", 1);
                        }
                    } else if (action == 2) {
                        this.currentUi = null;
                        this.game.flags[0] = 0;
                        this.game.beginTitleLoad(1, 2);
                    } else if (action >= 100) {
                        // The SMS mall: button value 100 + n offers SMS purchase n.
                        this.game.inventory.setAction(action - 100);
                    } else {
                        this.currentUi = null;
                        this.game.gameState = this.returnState;
                    }
                } else if (back) {
                    this.currentUi = null;
                    this.game.gameState = this.returnState;
                }
                break;
            case 33:
                if (up || down) {
                    moveCursor(this.currentUi, up ? -1 : 1);
                } else if (fire) {
                    Item entry = this.currentUi.button(this.cursor);
                    if (entry != null && entry.value >= 28 && entry.value <= 30) {
                        openPage(entry.value, 33);
                    }
                } else if (back) {
                    this.currentUi = null;
                    this.game.gameState = this.returnState;
                }
                break;
            case 35:
                smsKey(fire, back);
                break;
            case 44:
                if (fire || back) {
                    this.currentUi = null;
                    // Play begins: in the scene of the taken quest the quest becomes active.
                    this.game.questManager.updateStates();
                    this.game.gameState = 13;
                }
                break;
            case 14:
            case 27:
            case 28:
            case 29:
            case 30:
            case 34:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 45:
                pageKey(state, up, down, left, right, fire, back);
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            this.game.keyCode = 0;
            this.game.keyDown = false;
        }
    }

    private void moveCursor(ItemList ui, int step) {
        int count = ui.buttonCount();
        if (count == 0) {
            return;
        }
        this.cursor = (this.cursor + step + count) % count;
        focus(ui);
    }

    /**
     * Keys of the list pages: up and down (and left and right on the grids) move over the
     * entries, select acts on the chosen one, -7 goes back.
     */
    private void pageKey(int state, boolean up, boolean down, boolean left, boolean right, boolean fire, boolean back) {
        if (back) {
            if (state == 41 && this.game.scriptController.spellTutorial == 1) {
                // Leaving the hotkey page ends the spell tutorial.
                this.game.scriptController.spellTutorial = 0;
            }
            if (state == 40) {
                // The trade page goes back to the shop page it came from.
                openPage(this.parentState, 33);
            } else if (this.parentState == 26) {
                this.currentUi = null;
                this.cursor = 0;
                focus(this.menuUi);
                this.game.gameState = 26;
            } else if (this.parentState == 33) {
                openPage(33, this.returnState);
            } else {
                this.currentUi = null;
                this.game.gameState = this.returnState;
            }
            return;
        }
        if (state == 40) {
            if (left || right) {
                this.quantity = clamp(this.quantity + (right ? 1 : -1), 1, 99);
            } else if (fire) {
                trade();
            }
            return;
        }
        if (state == 41 && (left || right)) {
            // Left and right pick the key the chosen skill goes on: 7 or 9.
            this.subMode = right ? 1 : 0;
            return;
        }
        int columns = state == 42 ? this.gridColumns : 1;
        int step = up ? -columns : down ? columns : left && columns > 1 ? -1 : right && columns > 1 ? 1 : 0;
        if (step != 0 && this.entryIds.length > 0) {
            int chosen = clamp(this.chosenEntry + step, 0, this.entryIds.length - 1);
            this.chosenEntry = (byte) chosen;
            int rows = rowCount();
            if (chosen < this.scrollOffset) {
                this.scrollOffset = chosen;
            } else if (rows > 0 && chosen >= this.scrollOffset + rows) {
                this.scrollOffset = chosen - rows + 1;
            }
            return;
        }
        if (!fire || this.chosenEntry < 0 || this.chosenEntry >= this.entryIds.length) {
            return;
        }
        int id = this.entryIds[this.chosenEntry];
        if (state == 41) {
            // The engine's castSkill lets key 7 or 9 start only a skill whose itemTable entry 2
            // is not -1, so entry 2 holds the key a skill is set on (0 for 7, 1 for 9).
            int[][] table = this.game.itemTable;
            int previous = this.subMode == 0 ? this.key7Skill : this.key9Skill;
            if (previous >= 0 && previous < table.length) {
                table[previous][2] = -1;
            }
            if (this.subMode == 0) {
                this.key7Skill = id;
            } else {
                this.key9Skill = id;
            }
            table[id][2] = this.subMode;
            if (this.game.scriptController.spellTutorial == 1) {
                this.game.scriptController.tutorialHint = 102;
            }
        } else if (state == 27) {
            if (this.subMode == 1) {
                equip(bagRow(this.game.itemSlots2, this.chosenEntry));
            }
            this.subMode = this.subMode == 0 ? 1 : 0;
        } else if (state == 34) {
            // A skill book opens the next rank (eventFlags 1); selecting the skill learns it.
            int rank = SKILL_RANKS[id] + skillLevel(id);
            if (skillLevel(id) < 10 && this.game.eventFlags[rank] == 1) {
                this.game.upgradeSkill(rank, 1);
            }
        } else if (state == 42) {
            useItem(id);
        } else if (state == 45) {
            socket(id);
        } else if (state >= 28 && state <= 30) {
            if (state == 30) {
                this.sellItemId = id;
            } else {
                this.buyItemId = id;
            }
            this.quantity = 1;
            openPage(40, state);
        }
    }

    private int rowCount() {
        int rows = 0;
        while (this.currentUi != null && this.currentUi.getItem("row" + rows) != null) {
            rows++;
        }
        return rows;
    }

    /**
     * Buys or sells quantity of the item chosen on the trade page.
     */
    private void trade() {
        if (this.parentState == 30) {
            int id = this.sellItemId;
            int[][] slots = id >= 153 ? this.game.itemSlots2 : id >= 89 ? this.game.buffSlots : this.game.itemSlots;
            for (int i = 0; i < 20 && i < slots.length; i++) {
                // The worn weapon is not sold (the list does not offer it).
                if (slots[i][0] > 0 && slots[i][1] == id && (id < 153 || !this.game.equipment[slots[i][3]].equipped)) {
                    int sold = Math.min(this.quantity, slots[i][2]);
                    slots[i][2] -= sold;
                    if (slots[i][2] <= 0) {
                        slots[i][0] = 0;
                        slots[i][2] = 0;
                    }
                    this.game.coins += sold * price(id) / 10;
                    this.game.capGold();
                    break;
                }
            }
        } else {
            int id = this.buyItemId;
            int cost = this.quantity * price(id) * (this.priceMode == 1 ? 2 : 1);
            if (cost > this.game.coins) {
                showMessage("\u94dc\u5e01\u4e0d\u8db3", 1);
                // Back on the list, whose screen draws and times the message.
                openPage(this.parentState, 33);
                return;
            }
            int[][] slots = id >= 153 ? this.game.itemSlots2 : id >= 89 ? this.game.buffSlots : this.game.itemSlots;
            for (int i = 0; i < this.quantity; i++) {
                // Items stack to 99; weapons and gems, as every other caller adds them, one a place.
                // Only what finds a place in the bag is paid for.
                if (this.game.findFreeSlot(id, id >= 89 ? 1 : 99, slots) != 0) {
                    this.game.coins -= cost / this.quantity;
                }
                this.game.addItem(id, id >= 89 ? 1 : 99, slots);
            }
        }
        openPage(this.parentState, 33);
    }

    private int price(int id) {
        return id >= 0 && id < this.prices.length ? this.prices[id] : 0;
    }

    /**
     * The place of the index-th entry of a bag page: its index-th used place among the first 20.
     */
    private static int bagRow(int[][] slots, int index) {
        for (int i = 0; i < 20 && i < slots.length; i++) {
            if (slots[i][0] > 0 && index-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The equipment entry of the weapon worn, -1 when none is.
     */
    private int worn() {
        for (int i = 0; i < this.game.equipment.length; i++) {
            if (this.game.equipment[i].equipped) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Select on the picked weapon of bag place row: puts it on in place of the one worn, if the
     * hero's level is its required level, or takes off the one worn, whose attacks then count no
     * more.
     */
    private void equip(int row) {
        Equipment weapon = this.game.equipment[this.game.itemSlots2[row][3]];
        if (!weapon.equipped && this.game.baseStats[0] < weapon.requiredLevel) {
            showMessage("\u7b49\u7ea7\u4e0d\u8db3", 1);
            return;
        }
        boolean wear = !weapon.equipped;
        int old = worn();
        if (old >= 0) {
            this.game.equipment[old].equipped = false;
        }
        weapon.equipped = wear;
        this.game.attackValues[0] = 0;
        this.game.attackValues[1] = 0;
        if (wear) {
            // The weapon's picture and glow, loaded as the story's weapon change loads them.
            this.game.weaponImage = ImageLoader.loadImage("/wq/" + this.weaponPictures[weapon.typeId]);
            this.game.guangImages[weapon.category] = ImageLoader.loadImage("/guang" + weapon.category);
            this.game.eguangImages[weapon.category] = ImageLoader.loadImage("/eguang" + weapon.category);
        }
        refit();
    }

    /**
     * Select on the gem page: a gem of the bag goes into the first free socket of the weapon
     * worn; a socketed gem (entry id -1 - socket) goes back into the bag.
     */
    private void socket(int id) {
        int wornEntry = worn();
        if (wornEntry < 0) {
            showMessage("\u8bf7\u5148\u88c5\u5907\u6b66\u5668", 1);
            return;
        }
        Equipment weapon = this.game.equipment[wornEntry];
        int[][] bag = this.game.buffSlots;
        if (id < 0) {
            int[] socket = weapon.sockets[-1 - id];
            if (this.game.findFreeSlot(socket[1], 1, bag) == 0) {
                showMessage("\u5305\u88f9\u5df2\u6ee1\u8bf7\u53ca\u65f6\u6574\u7406", 1);
                return;
            }
            bag[this.game.currentItem] = new int[]{1, socket[1], 1, this.game.currentItem};
            socket[0] = -1;
            socket[1] = -1;
        } else {
            int s = 0;
            while (s < weapon.socketCount && weapon.sockets[s][0] == 1) {
                s++;
            }
            if (s == weapon.socketCount) {
                showMessage("\u6ca1\u6709\u7a7a\u7684\u9576\u5d4c\u5b54", 1);
                return;
            }
            this.game.hasItem(id, 1, bag);
            this.game.reduceSlot(this.game.currentItem, 1, bag);
            weapon.sockets[s][0] = 1;
            weapon.sockets[s][1] = id;
        }
        refit();
    }

    /**
     * Works the weapon and gem effects out anew after a change: the worn weapon's attacks,
     * attributes and gems, and on the other weapons the gems that count unworn (see
     * GameEngine.applyEquipmentEffects); then the stats.
     */
    private void refit() {
        this.game.resetGemEffects();
        this.game.attributeBonus = new int[8];
        for (int i = 0; i < this.game.equipment.length; i++) {
            if (this.game.equipment[i].equipped) {
                this.game.applyEquipmentEffects(i, 0, 0);
            }
            for (int s = 0; !this.game.equipment[i].equipped && s < this.game.equipment[i].socketCount; s++) {
                this.game.applyEquipmentEffects(i, 0, s);
            }
        }
        this.game.recalcAllStats(0);
    }

    /**
     * Select on the item page: a health item (ids 0 to 2) or sword-energy item (3 to 5) is used
     * as the * and # keys use one in play.
     */
    private void useItem(int id) {
        if (id <= 2) {
            if (this.game.player.health == this.game.maxValues[1]) {
                showMessage("\u6c14\u8840\u5df2\u6ee1", 1);
            } else {
                this.game.useHealthItem(0);
            }
        } else if (id <= 5) {
            if (this.game.player.stunTimer == this.game.maxValues[2]) {
                showMessage("\u5251\u6c14\u5df2\u6ee1", 1);
            } else {
                this.game.useMpItem(0);
            }
        }
    }

    /**
     * Keys of the SMS form: select sends (or buys the weapon shown, the one of the pickup), -7
     * leaves; after a failure select goes back to the offer.
     */
    private void smsKey(boolean fire, boolean back) {
        SmsController sms = this.game.inventory;
        if (back) {
            this.dialogUi = null;
            this.prevForm = null;
            this.game.gameState = sms.prevState;
            if (sms.state == 7 && this.game.dying) {
                // Declining the revive asks once more: yes offers it again, no ends the life.
                showConfirm("\u662f\u5426\u590d\u6d3b", 0, 0);
            }
            return;
        }
        if (!fire) {
            return;
        }
        if (sms.phase == 0 || sms.phase == 4) {
            sms.phase = 1;
            if (sms.state == 6) {
                sms.handleSend(this.game.coins >= sms.prices[sms.weaponIdx]);
            } else {
                sms.sendCurrent();
            }
        } else if (sms.phase == 2) {
            if (sms.state == 6 && this.prevForm != null) {
                this.dialogUi = this.prevForm;
            }
            sms.phase = 0;
        } else if (sms.phase == 3) {
            this.dialogUi = null;
            this.prevForm = null;
            this.game.gameState = sms.prevState;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Filling the screens (called every tick while they show)

    /**
     * Refresh of the screens with no page of their own: the volume bar on the sound screen
     * (progress0), and the coins and focused entry of the shop and system menus.
     */
    public final void refreshProgress() {
        if (this.currentUi == null) {
            return;
        }
        if (this.game.gameState == 5) {
            setText(this.currentUi, "progress0", Integer.toString(this.volumeLevel));
        } else if (this.game.gameState == 33 || this.game.gameState == 24) {
            setText(this.currentUi, "coins", Integer.toString(this.game.coins));
            focus(this.currentUi);
        }
    }

    /**
     * Attributes: level, health, sword energy, attacks, defences, experience, copper coins,
     * stages entered and the latest story hint. Shown on the attribute page and on the in-game
     * menu.
     */
    public final void refreshStatusPanel() {
        ItemList ui = this.game.gameState == 26 ? this.menuUi : this.currentUi;
        if (ui == null) {
            return;
        }
        int[] max = this.game.maxValues;
        setText(ui, "level", Integer.toString(this.game.baseStats[0]));
        setText(ui, "hp", this.game.player.health + "/" + max[1]);
        setText(ui, "mp", this.game.player.stunTimer + "/" + max[2]);
        setText(ui, "atk", Integer.toString(max[3]));
        setText(ui, "matk", Integer.toString(max[4]));
        setText(ui, "def", Integer.toString(max[5]));
        setText(ui, "mdef", Integer.toString(max[6]));
        setText(ui, "exp", Integer.toString(this.game.expCurrent));
        setText(ui, "coins", Integer.toString(this.game.coins));
        setText(ui, "stages", Integer.toString(this.stagesEntered));
        if (this.lastHint >= 0 && this.lastHint < this.storyHints.length) {
            setText(ui, "textbox0", this.storyHints[this.lastHint]);
        }
        focus(ui);
    }

    /**
     * Fills rows row0, row1, ... from entries scrollOffset on, and textbox0 with the text of
     * the chosen entry.
     */
    /**
     * Shows the first n of the gathered entries, with the description of the one under the cursor.
     */
    private void showGathered(int[] ids, String[] texts, int n) {
        int[] usedIds = new int[n];
        String[] usedTexts = new String[n];
        System.arraycopy(ids, 0, usedIds, 0, n);
        System.arraycopy(texts, 0, usedTexts, 0, n);
        int chosen = this.chosenEntry >= 0 && this.chosenEntry < n ? usedIds[this.chosenEntry] : -1;
        showEntries(usedIds, usedTexts, chosen < 0 ? "" : descriptionOf(chosen));
    }

    private void showEntries(int[] ids, String[] texts, String detail) {
        this.entryIds = ids;
        if (this.chosenEntry >= ids.length) {
            this.chosenEntry = (byte) (ids.length - 1);
        }
        if (this.scrollOffset > this.chosenEntry && this.chosenEntry >= 0) {
            this.scrollOffset = this.chosenEntry;
        }
        for (int row = 0; ; row++) {
            Item item = this.currentUi.getItem("row" + row);
            if (item == null) {
                break;
            }
            int entry = this.scrollOffset + row;
            item.setText(entry < texts.length ? texts[entry] : "");
            item.focused = entry == this.chosenEntry;
            if (item.focused) {
                this.focusedX = item.x;
                this.focusedY = item.y;
            }
        }
        setText(this.currentUi, "textbox0", detail);
        setText(this.currentUi, "page", (ids.length == 0 ? 0 : this.chosenEntry + 1) + "/" + ids.length);
    }

    private String nameOf(int id) {
        if (id >= 89 && id <= 152) {
            return id - 89 < this.gemNames.length ? this.gemNames[id - 89] : "";
        }
        return this.itemNames != null && id >= 0 && id < this.itemNames.length ? this.itemNames[id] : "";
    }

    private String descriptionOf(int id) {
        return this.descriptions != null && id >= 0 && id < this.descriptions.length ? this.descriptions[id] : "";
    }

    /**
     * Entries of a bag: every used place of its first 20, by the id in column idColumn; the
     * count follows the name when stacked.
     */
    private void showBag(int[][] slots, int idColumn, boolean counts) {
        int n = 0;
        int[] ids = new int[20];
        String[] texts = new String[20];
        for (int i = 0; i < 20 && i < slots.length; i++) {
            if (slots[i][0] > 0) {
                ids[n] = slots[i][idColumn];
                texts[n] = counts ? nameOf(ids[n]) + " x" + slots[i][2] : nameOf(ids[n]);
                n++;
            }
        }
        showGathered(ids, texts, n);
    }

    /**
     * Equipment page: the weapons in the bag, by the id in column idColumn of itemSlots2; the
     * weapon whose piece in list is worn is marked "*". With one picked (subMode 1) its
     * requirements and attacks are shown.
     */
    public final void showEquipment(Equipment[] list, int idColumn) {
        int[][] slots = this.game.itemSlots2;
        int n = 0;
        int[] ids = new int[20];
        String[] texts = new String[20];
        for (int i = 0; i < 20 && i < slots.length; i++) {
            if (slots[i][0] > 0) {
                int piece = slots[i][3];
                boolean worn = list != null && piece >= 0 && piece < list.length && list[piece].equipped;
                ids[n] = slots[i][idColumn];
                texts[n] = (worn ? "*" : "") + nameOf(ids[n]);
                n++;
            }
        }
        int[] usedIds = new int[n];
        String[] usedTexts = new String[n];
        System.arraycopy(ids, 0, usedIds, 0, n);
        System.arraycopy(texts, 0, usedTexts, 0, n);
        String detail = "";
        if (this.subMode == 1 && this.chosenEntry >= 0 && this.chosenEntry < n) {
            int row = usedIds[this.chosenEntry] - 153;
            short[] data = this.game.weaponData != null && row >= 0 && row < this.game.weaponData.length ? this.game.weaponData[row] : null;
            if (data != null && data.length >= 6) {
                // weaponData columns: 3 required level, 4 physical attack, 5 magic attack.
                detail = "\u7b49\u7ea7" + data[3] + " \u7269\u653b" + data[4] + " \u6cd5\u653b" + data[5];
            }
        } else if (this.chosenEntry >= 0 && this.chosenEntry < n) {
            detail = descriptionOf(usedIds[this.chosenEntry]);
        }
        showEntries(usedIds, usedTexts, detail);
    }

    /**
     * Item page: the item bag (itemSlots) as a grid of columns entries a row.
     */
    public final void showItems(int columns) {
        this.gridColumns = columns < 1 ? 1 : columns;
        showBag(this.game.itemSlots, 1, true);
    }

    /**
     * Gem page: the gems socketed in the worn weapon and the gem bag (buffSlots).
     */
    public final void showGems() {
        // First the gems socketed in the worn weapon, in brackets, by the id -1 - socket.
        int[] ids = new int[23];
        String[] texts = new String[23];
        int n = 0;
        int wornEntry = worn();
        for (int s = 0; wornEntry >= 0 && s < this.game.equipment[wornEntry].socketCount; s++) {
            int[][] sockets = this.game.equipment[wornEntry].sockets;
            if (sockets[s][0] == 1) {
                ids[n] = -1 - s;
                texts[n++] = "[" + nameOf(sockets[s][1]) + "]";
            }
        }
        for (int i = 0; i < 20; i++) {
            if (this.game.buffSlots[i][0] > 0) {
                ids[n] = this.game.buffSlots[i][1];
                texts[n++] = nameOf(ids[n - 1]) + " x" + this.game.buffSlots[i][2];
            }
        }
        showGathered(ids, texts, n);
    }

    /**
     * Skill page: each skill slot from first on, with its track name and level (itemTable
     * column 4; tracks 3 and 7 keep theirs in classSkillLevels 1 and 0, see upgradeSkill).
     */
    public final void showSkillGrid(int first) {
        int[][] table = this.game.itemTable;
        int count = table.length - first;
        if (count < 0) {
            count = 0;
        }
        int[] ids = new int[count];
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            int slot = first + i;
            ids[i] = slot;
            String name = slot < this.skillNames.length ? this.skillNames[slot] : "";
            texts[i] = table[slot][0] == 1 ? name + " " + skillLevel(slot) + "\u7ea7" : name + " -";
        }
        showEntries(ids, texts, "");
    }

    /** upgradeSkill's first id of each skill slot's track: the rank after level n is first + n. */
    private static final byte[] SKILL_RANKS = {29, 39, 49, 9, 59, 69, 79, 19};

    private int skillLevel(int slot) {
        return slot == 3 ? this.game.classSkillLevels[1] : slot == 7 ? this.game.classSkillLevels[0] : this.game.itemTable[slot][4];
    }

    /**
     * Hotkey page: the learned skills the keys can start, and on key7 and key9 the skills put on
     * keys 7 and 9; the key picked with left and right is marked. Tracks 3 and 7 (column 3 is 0,
     * not -1) are not cast: they have no MP cost, no case in triggerSkill, and 7 no longAttackTicks
     * entry.
     */
    public final void showHotkeys() {
        int[][] table = this.game.itemTable;
        int n = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == 1 && table[i][3] == -1) {
                n++;
            }
        }
        int[] ids = new int[n];
        String[] texts = new String[n];
        n = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == 1 && table[i][3] == -1) {
                ids[n] = i;
                texts[n] = i < this.skillNames.length ? this.skillNames[i] : "";
                n++;
            }
        }
        showEntries(ids, texts, "");
        setText(this.currentUi, "key7", (this.subMode == 0 ? ">" : "") + skillName(this.key7Skill));
        setText(this.currentUi, "key9", (this.subMode == 1 ? ">" : "") + skillName(this.key9Skill));
    }

    private String skillName(int slot) {
        return slot >= 0 && slot < this.skillNames.length ? this.skillNames[slot] : "";
    }

    /**
     * Achievement page: the achievement names, and the chosen one's text.
     */
    public final void showAchievements() {
        String[][] texts = this.game.achievementTexts;
        int count = texts == null || texts.length == 0 ? 0 : texts[0].length;
        int[] ids = new int[count];
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = i;
            names[i] = texts[0][i];
        }
        int chosen = this.chosenEntry;
        showEntries(ids, names, chosen >= 0 && chosen < count && texts.length > 2 && chosen < texts[2].length ? texts[2][chosen] : "");
    }

    /**
     * Shop pages (28 and 29 buy from the stock of shopkeeper npc, items and weapons; 30 sells
     * from the bags). list and pieces are the equipment and card pieces: the weapon whose piece in
     * list is worn cannot be sold.
     */
    public final void showShop(int npc, Equipment[] list, Equipment[] pieces) {
        if (!this.shopLoaded) {
            this.shopStock = new TableReader(getClass().getResourceAsStream("/ui/shop.txt")).readShort2D(0);
            this.shopLoaded = true;
        }
        int state = this.game.gameState;
        int[] ids = new int[64];
        String[] texts = new String[64];
        int n = 0;
        if (state == 30) {
            int[][][] bags = {this.game.itemSlots, this.game.buffSlots, this.game.itemSlots2};
            for (int b = 0; b < bags.length; b++) {
                for (int i = 0; i < 20 && i < bags[b].length && n < ids.length; i++) {
                    int[] slot = bags[b][i];
                    if (slot[0] <= 0) {
                        continue;
                    }
                    if (b == 2 && list != null && slot[3] >= 0 && slot[3] < list.length && list[slot[3]].equipped) {
                        continue;
                    }
                    ids[n] = slot[1];
                    texts[n] = nameOf(slot[1]) + " " + price(slot[1]) / 10;
                    n++;
                }
            }
        } else if (npc >= 0 && npc < this.shopStock.length) {
            short[] stock = this.shopStock[npc];
            for (int i = 0; i < stock.length && n < ids.length; i++) {
                boolean weapon = stock[i] >= 153;
                if (weapon == (state == 29)) {
                    ids[n] = stock[i];
                    texts[n] = nameOf(stock[i]) + " " + price(stock[i]) * (this.priceMode == 1 ? 2 : 1);
                    n++;
                }
            }
        }
        showGathered(ids, texts, n);
    }

    /**
     * Trade page: the item, the quantity and what it comes to; the engine does not repaint this
     * page's texts, so they are taken up here.
     */
    public final void refreshTradePanel() {
        if (this.currentUi == null) {
            return;
        }
        boolean selling = this.parentState == 30;
        int id = selling ? this.sellItemId : this.buyItemId;
        int total = selling ? this.quantity * price(id) / 10 : this.quantity * price(id) * (this.priceMode == 1 ? 2 : 1);
        setText(this.currentUi, "name", nameOf(id));
        setText(this.currentUi, "count", Integer.toString(this.quantity));
        setText(this.currentUi, "price", Integer.toString(total));
        setText(this.currentUi, "coins", Integer.toString(this.game.coins));
        this.currentUi.update();
    }

    /**
     * SMS form: on the weapon form the pickup's weapon and its price (label22, price); the form is
     * taken up here because the engine does not update it.
     */
    public final void refreshMapPanel() {
        if (this.dialogUi == null) {
            return;
        }
        SmsController sms = this.game.inventory;
        if (sms.state == 6) {
            int weapon = sms.appCodes[1][sms.weaponIdx] + 152;
            setText(this.dialogUi, "label22", nameOf(weapon));
            setText(this.dialogUi, "price", Integer.toString(sms.prices[sms.weaponIdx]));
        }
        this.dialogUi.update();
    }

    /**
     * Stage info (state 44): the place name and level, and on loot0 and loot1 the skills this
     * level can drop (dropRoster offsets + 9).
     */
    public final void updateLootLabels() {
        int level = this.game.level;
        setText(this.currentUi, "stage", Integer.toString(level + 1));
        if (this.mapPlace >= 0 && this.mapPlace < this.mapNames.length) {
            setText(this.currentUi, "place", this.mapNames[this.mapPlace]);
        }
        int[][] roster = this.game.dropRoster;
        for (int k = 0; k < 2; k++) {
            String text = "";
            if (roster != null && level >= 0 && level < roster.length && k < roster[level].length) {
                text = nameOf(9 + roster[level][k]);
            }
            setText(this.currentUi, "loot" + k, text);
        }
    }
}
