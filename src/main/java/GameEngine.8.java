/*
 * Central game engine that owns the game state, loaded resource tables, images, the player actor
 * and shared counters, and ties them to the canvas, HUD, script controller and image loader.
 * render draws one screen per gameState value by delegating to the canvas and HUD, or by drawing
 * the score-upload form itself. Input helpers clear keys and movement, tryAttack starts a skill
 * and charges mana, and the item helpers restore hp or mp up to caps in armorValues.
 * loadStageResources is meant to be called repeatedly: it performs one loading step per call,
 * counted in flags[0], and then switches to state 4. updateHitBoxes turns the player's position
 * and per-pose offset tables into absolute body, attack and hit rectangles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    int tileSize = 16;
    public String mapName;
    public int level;
    int stageSectionMarker = 0;
    short pendingAction = -1;
    int[] frameIdxCodes = {25, 0, 38};
    public short[][][] frameRects;
    public short[][][] collisionLayers;
    public Image[] fish;
    /**
     * Three image banks; only bank 2 is filled here, with 20 images from "/bianMap" during loading
     * step 2 in state 22.
     */
    Image[][] imageBanks = new Image[3][];
    Image[] panelImages;
    Image[] objImages;
    Image[] objImages2;
    Image[] blockImages;
    Image[] mapImages;
    public Image[] hudImages;
    public Image[] jnImages;
    Image[] utilImages = new Image[38];
    public Image[] arrowImages;
    public Image[] dieSpiritImages;
    public Image[] numberImages;
    private Image cursorImage;
    public VolumeListener canvas;
    /**
     * Seventy shared integer slots. flags[0] is the loading step counter, flags[41] gates the stop
     * calls on key release, flags[46] is reset by resetPendingKey, and flags[6], flags[39] and
     * flags[48] are cleared whenever a skill starts.
     */
    public int[] flags = new int[70];
    private String[] menuLabels;
    short[][][] itemFrames;
    private short[][] clickData;
    private short[][][] glowFrames;
    private short[][][] glowFrames2;
    private short[][] roleEffectData;
    /**
     * Last key code. 50, 53 and 56 are the MIDP codes for keypad 2, 5 and 8, and each is checked
     * alongside a negative device key code.
     */
    public int keyCode;
    public boolean autoMode;
    public BattleActor player;
    /**
     * Index 1 is the cap for player.hp and index 2 the cap for player.mp, used both as the healing
     * base and as the clamp.
     */
    int[] armorValues;
    int pageIndex;
    /**
     * Kept at or below 999999 by capGold and drawn as a number in states 28 to 30.
     */
    int coins;
    String[] actionLabels;
    int pageCount;
    String[] pageLines;
    short[][] weaponData;
    private int hitTopY;
    /**
     * Set by updateBounds to 45 above hitTopY and used by isInside as the player's lower edge in
     * the vertical test.
     */
    private int baseY;
    private int hitBottomY;
    int rowOffset;
    public int columnOffset;
    int offsetMode;
    short[] bodySizes;
    /**
     * 4 when the current pose has a box of at least four values, 1 when it has none and the box
     * coordinates keep their previous values.
     */
    int attackBoxType;
    int hitBoxType;
    short[][][] physicsParts;
    short[][][] physicsBodies;
    private short[][] flyData;
    int attackLeft;
    int attackRight;
    int attackTop;
    int attackBottom;
    int hitLeft;
    int hitRight;
    int hitTop;
    int hitBottom;
    int bodyWidth;
    int bodyHeight;
    private int hitInsetLeft;
    private int hitInsetRight;
    int[][] physicsRegions;
    short[][][] enemyAi;
    short[][][] enemyAi2;
    short[][][] enemyAttackAi;
    short[][][] enemyShapes;
    short[][] actionCodes;
    int menuOffset;
    int menuCursor;
    public int[][] itemSlots;
    Sprite[] sprites;
    int[] animWidths;
    int[] animHeights;
    public boolean paused;
    public boolean attackLocked;
    public boolean canLoad;
    public boolean endingFlag;
    short[][][][] heroSkillData;
    int skillStep;
    int[][] skillTable;
    short[][][] actionFrames;
    short[][][] actionEndFrames;
    private short[][] decorClickData;
    private short[][][] decorLayers;
    boolean spelling;
    int currentSkill;
    /**
     * Per slot, entry 0 equal to 1 marks the slot as usable, entry 1 is the skill id passed to
     * calcWeaponStats and startSkill, and entry 2 of -1 blocks use only when currentHand is 0.
     */
    int[][] skillSlots;
    /**
     * tryAttack reads entry 0 after calcWeaponStats, adds the bonus to it and uses the sum as the
     * mana cost.
     */
    int[] damageBuf;
    /**
     * Selects the branch taken by render; loadStageResources ends by setting it to 4 and
     * enterScene sets it to 20 or 22.
     */
    public int gameState;
    public int skillCooldown;
    public int menuMode;
    public int introStep;
    int startMode;
    int cursorX;
    int cursorY;
    public GameScreen hud;
    public ScriptController control;
    public ImageLoader menu;
    /**
     * Fade level passed to paintFade after the labels are drawn in several states.
     */
    int alpha;
    /**
     * Pool of 15 bullets, created once at the end of loading and kept on later loads.
     */
    Bullet[] bullets;
    Image[] flowerImages;
    int introTimer;
    int itemIdx;
    int[] unlockFlags;
    int[] skillLevel;
    int skillBonus;
    short[][] propData;
    String[][] titleNames;

    /**
     * Draws exactly one screen for the current gameState. Most branches return right after
     * drawing; the rest break, and unknown states draw nothing.
     */
    public final void render(Graphics g) {
        switch (gameState) {
            case 1:
                canvas.paintSplash();
                return;
            case 2:
            case 17:
            case 20:
            case 22:
                canvas.paintBackground(0);
                hud.buyMenu.paint(g, 0, 0);
                return;
            case 3:
                drawFrame();
                // In state 3 the frame is drawn first, and the skip hint is overlaid only during
                // stage 0 of the script controller while its first state slot is 100.
                if (gameState == 3 && control.stage == 0 && control.stateSlots[0] == 100) {
                    canvas.prepareOverlay(0);
                    canvas.fillRect(0, 0, 212, 320, 28);
                    canvas.drawText(16777215, "0键跳过", 160, 216, 17);
                    return;
                }
                break;
            case 4:
                canvas.paintMenu();
                canvas.paintFade(alpha);
                return;
            case 5:
            case 6:
            case 7:
            case 14:
            case 24:
            case 27:
            case 32:
            case 34:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                // If cachedUi has not been built, these states draw nothing at all, not even
                // labels or fade.
                if (null != hud.cachedUi) {
                    hud.cachedUi.paint(g, 0, 0);
                    // Only this subset of states gets the action labels and fade on top of the
                    // cached UI; the others show the cached UI alone.
                    if (gameState == 38 || gameState == 27 || gameState == 14 || gameState == 34 || gameState == 42 || gameState == 41 || gameState == 24 || gameState == 45) {
                        canvas.drawLabels(actionLabels, 0, 2);
                        canvas.paintFade(alpha);
                        if (gameState == 27 && hud.subMode == 0) {
                            // The cursor sits 11 pixels right and 9 pixels down from the HUD
                            // anchor (5 + 6 and 18 - 5 - 4).
                            canvas.drawRegion(cursorImage, hud.anchorX + 5 + 6, hud.anchorY + 18 - 5 - 4, 0, 0, 0, 0);
                        }
                        if ((gameState == 27 || gameState == 42) && control.finished == 1) {
                            canvas.fillRect(0, 0, 10, 320, 25);
                            // Shows the hint that spareFlagB selects, but only after the
                            // controller reports finished equal to 1.
                            canvas.drawText(12357718, hud.commandHints[control.spareFlagB], 160, 15, 17);
                        }
                        if (gameState == 41 && control.spareFlagA == 1) {
                            canvas.fillRect(0, 0, 10, 320, 25);
                            // spareFlagB carries a base of 100 here, so a value of 103 shows
                            // descriptions2[3]; a value below 100 would give a negative index.
                            canvas.drawText(12357718, hud.descriptions2[control.spareFlagB - 100], 160, 15, 17);
                        }
                    }
                    // States 6 and 7 add a text page over the cached UI and return, so they skip
                    // the state checks below.
                    if (gameState == 6) {
                        canvas.paintTextPage(hud.buttonLabels);
                        return;
                    }
                    if (gameState == 7) {
                        canvas.paintTextPage(hud.creditLines);
                        return;
                    }
                }
                break;
            case 12:
                canvas.paintHelpScreen();
                return;
            case 16:
                canvas.paintBackground(0);
                // When loading is not allowed, an overlay is prepared before the labels so the
                // menu appears in its unavailable form.
                if (!canLoad) {
                    canvas.prepareOverlay(1);
                }
                canvas.drawLabels(actionLabels, cursorX, cursorY);
                return;
            case 23:
                canvas.paintResultScreen();
                return;
            case 25:
                hud.drawMap();
                drawPlayer();
                canvas.drawLabels(actionLabels, 0, 2);
                canvas.paintFade(alpha);
                return;
            case 26:
                hud.battleScreen.paint(g, 0, 0);
                if (control.spareFlagA == 1) {
                    canvas.fillRect(0, 0, 10, 320, 25);
                    // Same banner as in state 41, shown over the battle screen while spareFlagA is
                    // 1.
                    canvas.drawText(12357718, hud.descriptions2[control.spareFlagB - 100], 160, 15, 17);
                    return;
                }
                break;
            case 28:
            case 29:
            case 30:
            case 33:
                if (null != hud.cachedUi) {
                    hud.cachedUi.paint(g, 0, 0);
                    // The cursor is drawn only in state 30 while menuMode is 2, at the same offset
                    // from the anchor as in state 27.
                    if (gameState == 30 && menuMode == 2) {
                        canvas.drawRegion(cursorImage, hud.anchorX + 5 + 6, hud.anchorY + 18 - 5 - 4, 0, 0, 0, 0);
                    }
                    // State 33 only repaints the cached UI; states 28, 29 and 30 also get labels,
                    // fade and the coin panel.
                    if (gameState != 33) {
                        canvas.drawLabels(actionLabels, 0, 2);
                        canvas.paintFade(alpha);
                    }
                    if (gameState != 33) {
                        canvas.drawImage(panelImages[8], 75, 240, 33, 0, 0);
                        // The coin count is drawn beside panel image 8, using string concatenation
                        // to turn the number into text.
                        canvas.drawText(16446060, coins + "", 110, 222, 17);
                        return;
                    }
                }
                break;
            case 35:
                if (null != hud.dialogUi) {
                    hud.dialogUi.paint(g, 0, 0);
                }
                canvas.drawLabels(actionLabels, 0, 2);
                canvas.paintFade(alpha);
                return;
            case 46:
                canvas.paintShop();
                return;
            case 47: {
                // The upload form is drawn straight onto the Graphics of a 320 by 240 screen. It
                // has a background fill, black bars of 20 pixels at the top and 30 at the bottom,
                // and content chosen by form.page.
                ScoreUploadForm form = hud.form;
                int page = form.page;
                g.setColor(1196910);
                g.fillRect(0, 0, 320, 240);
                g.setColor(0);
                g.fillRect(0, 0, 320, 20);
                g.fillRect(0, 210, 320, 30);
                g.setColor(16777215);
                // Pages 1 and 2 show status text only and have no title; anchor 17 is HCENTER plus
                // TOP.
                if (page != 1 && page != 2) {
                    g.drawString(form.titles[page], 160, 2, 17);
                }
                // The left and right arrows around the title appear only on pages 0 and 3, the
                // pages the form can step between.
                if (page == 0 || page == 3) {
                    g.drawImage(form.engine.arrowImages[14], 80, 1, 0);
                    g.drawImage(form.engine.arrowImages[15], 220, 1, 0);
                }
                g.setColor(2141678);
                if (page == 0) {
                    g.drawString("\u4e0a\u4f20\u79ef\u5206\u4e3a\uff1a" + form.engine.uploadScore, 10, 30, 0);
                    ScoreUploadForm.drawLines(g, form.introLines, 15);
                } else if (page != 2 && page != 1) {
                    if (page == 3) {
                        for (int i = 0; i < form.resultLines.length; i++) {
                            g.drawString(form.resultLines[i], 10, 30 + (i << 4), 0);
                        }
                    }
                } else {
                    ScoreUploadForm.drawLines(g, form.statusLines, 12);
                }
                g.setColor(16770602);
                if (page == 0) {
                    // The left soft-key label is drawn only on page 0 at the bottom-left corner
                    // (anchor 36 is BOTTOM plus LEFT); the right label on the next line appears on
                    // every page.
                    g.drawString("\u514d\u8d39\u4e0a\u4f20", 0, 240, 36);
                }
                g.drawString("\u8fd4\u56de\u6e38\u620f", 320, 240, 40);
                return;
            }
            case 110:
                drawOverlay();
                return;
            // The debug screen is painted and then falls out of the switch.
            case 777:
                canvas.paintDebug();
                break;
        }
    }

    /**
     * Handles the release of a movement key. Down or fire keys stop horizontal motion and up keys
     * stop a jump, but only when flags[41] is at least 6. autoMode is cleared for any of these
     * keys whatever flags[41] holds; other keys return with autoMode unchanged.
     */
    private void releaseKey() {
        if (keyCode == 56 || keyCode == -2 || keyCode == 53 || keyCode == -5) {
            if (flags[41] >= 6) {
                canvas.stopMoveX(0);
            }
        } else if (keyCode == 50 || keyCode == -1) {
            if (flags[41] >= 6) {
                canvas.stopJump(0);
            }
        } else {
            return;
        }
        autoMode = false;
    }

    /**
     * Diverts the level when the next stage is locked: at level 6 with unlockFlags[0] equal to 0,
     * level becomes 73, and at level 18 with unlockFlags[1] equal to 0, it becomes 76. Otherwise
     * level is left as it is.
     */
    public final void checkStageUnlock() {
        if (level + 1 == 7 && unlockFlags[0] == 0) {
            level = 73;
        } else if (level + 1 == 19 && unlockFlags[1] == 0) {
            level = 76;
        }
    }

    /**
     * Acts only on the fire keys: it clears the key and autoMode, and a positive flags[46] is set
     * back to 18 while zero or negative values are kept.
     */
    public final void resetPendingKey() {
        if (keyCode == 53 || keyCode == -5) {
            if (flags[46] > 0) {
                flags[46] = 18;
            }
            keyCode = 0;
            autoMode = false;
        }
    }

    /**
     * Starts the skill in slot idx when there is no cooldown and the slot is usable. A nonzero
     * readOnly starts it without checking or spending mana. currentHand 0 also needs entry 2 of
     * the slot to differ from -1. Nothing happens while the player is in state 4, in state 22 or
     * above, or while paused.
     */
    private void tryAttack(int idx, int readOnly, int currentHand) {
        int itemLv;
        if (currentHand == 0) {
            if (skillCooldown == 0 && skillSlots[idx][0] == 1 && skillSlots[idx][2] != -1) {
                itemLv = skillSlots[idx][1];
                calcWeaponStats(itemLv);
                // The bonus uses integer math, so with a cost of 50, skillLevel[18] of 2 and
                // skillBonus of 10, the first argument is 50 * 2 * 10 / 100 = 10. nonZeroOrOne's
                // result is then added to the cost.
                damageBuf[0] += nonZeroOrOne(damageBuf[0] * skillLevel[18] * skillBonus / 100, skillLevel[18]);
                // itemLv now holds the full mana cost including the bonus, and it is compared with
                // player.mp below.
                itemLv = damageBuf[0];
                if (player.state != 4 && player.state < 22 && !paused) {
                    if (readOnly != 0) {
                        skillStep = 0;
                        // The player's state comes from the first entry of skillTable[2], offset
                        // by 14, because skillStep has just been reset to 0.
                        player.state = 14 + skillTable[2][skillStep];
                        flags[6] = 0;
                        currentSkill = skillSlots[idx][1];
                        spelling = true;
                        attackLocked = true;
                        endingFlag = true;

                        // currentSkill and the spelling and lock flags are set before startSkill
                        // runs, and flags 48 and 39 are cleared only after it returns.
                        startSkill(currentSkill);

                        flags[48] = 0;
                        flags[39] = 0;
                        return;
                    }

                    if (player.mp >= itemLv) {
                        skillStep = 0;
                        player.state = 14 + skillTable[2][skillStep];
                        flags[6] = 0;
                        currentSkill = skillSlots[idx][1];
                        spelling = true;
                        attackLocked = true;
                        endingFlag = true;
                        // Mana is charged only on this path, after the check above shows player.mp
                        // covers the cost, so mp does not go negative here.
                        player.mp -= damageBuf[0];

                        startSkill(currentSkill);

                        flags[48] = 0;
                        flags[39] = 0;
                        return;

                    }
                    // Shown when mana is short; no state changes in that case.
                    hud.showMessageWithValue("剑气不足", 1);
                }
            }
        } else if (skillCooldown == 0 && skillSlots[idx][0] == 1) {
            itemLv = skillSlots[idx][1];
            calcWeaponStats(itemLv);
            damageBuf[0] += nonZeroOrOne(damageBuf[0] * skillLevel[18] * skillBonus / 100, skillLevel[18]);
            itemLv = damageBuf[0];
            if (player.state != 4 && player.state < 22 && !paused) {
                if (readOnly != 0) {
                    skillStep = 0;
                    player.state = 14 + skillTable[2][skillStep];
                    flags[6] = 0;
                    currentSkill = skillSlots[idx][1];
                    spelling = true;
                    attackLocked = true;
                    endingFlag = true;
                    startSkill(currentSkill);
                    flags[48] = 0;
                    flags[39] = 0;
                    return;
                }
                if (player.mp >= itemLv) {
                    skillStep = 0;
                    player.state = 14 + skillTable[2][skillStep];
                    flags[6] = 0;
                    currentSkill = skillSlots[idx][1];
                    spelling = true;
                    attackLocked = true;
                    endingFlag = true;
                    player.mp -= damageBuf[0];
                    startSkill(currentSkill);
                    flags[48] = 0;
                    flags[39] = 0;
                } else {
                    hud.showMessageWithValue("剑气不足", 1);
                }
            }
        }
    }

    /**
     * Applies only an upper limit of six digits; a negative balance is left unchanged.
     */
    public final void capGold() {
        if (coins > 999999) {
            coins = 999999;
        }
    }

    /**
     * Uses a healing item when findItemMatch(0) succeeds and itemIdx points at a slot (-1 means
     * none). With flag 0 the item is consumed through damageTarget, then ids 0, 1 and 2 restore
     * 20, 50 or 70 percent of max hp. Any nonzero flag skips consumption and healing but still
     * bumps counter 5 and clamps hp.
     */
    public final void useHealthItem(int flag) {
        if (findItemMatch(0) && itemIdx != -1) {
            if (flag == 0) {
                damageTarget(itemSlots[itemIdx][1], 99, itemSlots, 1);
                if (itemSlots[itemIdx][1] == 0) {
                    // Integer math truncates: with a max hp of 250, id 1 restores 250 * 5 / 10 =
                    // 125.
                    player.hp += armorValues[1] * 2 / 10;
                } else if (itemSlots[itemIdx][1] == 1) {
                    player.hp += armorValues[1] * 5 / 10;
                } else if (itemSlots[itemIdx][1] == 2) {
                    player.hp += armorValues[1] * 7 / 10;
                }
            }
            bumpCounter(5);
            // The clamp runs after every path, so hp never ends above armorValues[1] after this
            // call.
            if (player.hp > armorValues[1]) {
                player.hp = armorValues[1];
            }
        }
    }

    /**
     * Mana version of useHealthItem: it matches type 3, ids 3, 4 and 5 restore 20, 50 or 70
     * percent of armorValues[2], it bumps counter 6 and it clamps mp to that cap.
     */
    public final void useMpItem(int flag) {
        if (findItemMatch(3) && itemIdx != -1) {
            if (flag == 0) {
                damageTarget(itemSlots[itemIdx][1], 99, itemSlots, 1);
                if (itemSlots[itemIdx][1] == 3) {
                    player.mp += armorValues[2] * 2 / 10;
                } else if (itemSlots[itemIdx][1] == 4) {
                    player.mp += armorValues[2] * 5 / 10;
                } else if (itemSlots[itemIdx][1] == 5) {
                    player.mp += armorValues[2] * 7 / 10;
                }
            }
            bumpCounter(6);
            if (player.mp > armorValues[2]) {
                player.mp = armorValues[2];
            }
        }
    }

    /**
     * Resetting flags[0] makes the next loadStageResources(0) calls run the loading steps from the
     * first one. kind 0 selects state 22, the state most loading steps require.
     */
    public final void enterScene(int kind, int subKind) {
        flags[0] = 0;
        if (kind == 0) {
            gameState = 22;
        } else {
            gameState = 20;
        }
        introStep = subKind;
    }

    /**
     * With stage 0, each call runs one loading step selected by flags[0] and then advances it.
     * Steps 1, 2, 3, 5, 6, 8 and 9 load data and the other steps only count. Starting from 0, the
     * tenth call runs step 9, reaches 10 and finishes in that same call. A nonzero stage skips all
     * steps and finishes at once.
     */
    public final void loadStageResources(int stage) {
        canvas.showLoading();
        if (stage == 0) {
            if (flags[0] == 1) {
                menu.loadBaseResources();
            } else if (flags[0] == 2) {
                if (gameState == 22) {
                    imageBanks[2] = new Image[20];
                    // Width and height arrays are sized to the bank, so entry i describes image i
                    // of bank 2.
                    ImageLoader.loadImages(0, 20, imageBanks[2], "/bianMap");
                    animWidths = new int[imageBanks[2].length];
                    animHeights = new int[imageBanks[2].length];
                    for (int i = 0; i < imageBanks[2].length; i++) {
                        animWidths[i] = imageBanks[2][i].getWidth();
                        animHeights[i] = imageBanks[2][i].getHeight();
                    }
                    // The click table and layer table are loaded together behind one null check,
                    // so entering the step again does not reload them.
                    if (decorClickData == null) {
                        decorClickData = new TableReader(getClass().getResourceAsStream("/sjclick.txt")).readShort2D(0);
                        decorLayers = new TableReader(getClass().getResourceAsStream("/sj.txt")).readShort3D();
                    }
                }
            } else if (flags[0] == 3) {
                if (gameState == 22) {
                    if (null == dieSpiritImages) {
                        dieSpiritImages = new Image[48];
                        ImageLoader.loadImages(0, 48, dieSpiritImages, "/wz");
                    }

                    // The six tables are guarded by actionFrames alone; attackMove and tattack are
                    // read but their results are not kept.
                    if (null == actionFrames) {
                        actionFrames = new TableReader(getClass().getResourceAsStream("/action.txt")).readShort3D();
                        actionEndFrames = new TableReader(getClass().getResourceAsStream("/actionEnd.txt")).readShort3D();
                        actionCodes = new TableReader(getClass().getResourceAsStream("/ac.txt")).readShort2D(0);
                        new TableReader(getClass().getResourceAsStream("/attackMove.txt")).readShort2D(0);
                        new TableReader(getClass().getResourceAsStream("/tattack.txt")).readShort2D(0);
                        flyData = new TableReader(getClass().getResourceAsStream("/fei.txt")).readShort2D(0);
                    }
                }
            } else if (flags[0] == 5) {
                if (gameState == 22) {
                    // These tables are stored through menu.engine, and the 38-entry arrays get
                    // only index 0 filled at this step.
                    if (null == menu.engine.heroSkillData) {
                        menu.engine.heroSkillData = new short[38][][][];
                    }
                    if (null == menu.engine.weaponData) {
                        menu.engine.weaponData = new TableReader(menu.getClass().getResourceAsStream("/weapon.txt")).readShort2D(0);
                    }
                    if (null == menu.engine.propData) {
                        menu.engine.propData = new TableReader(menu.getClass().getResourceAsStream("/gxprop.txt")).readShort2D(0);
                    }
                    if (null == menu.engine.itemFrames) {
                        menu.engine.itemFrames = new short[38][][];
                        menu.engine.itemFrames[0] = new TableReader(menu.getClass().getResourceAsStream("/rwclick0.txt")).readShort2D(0);
                    }
                    if (null == menu.engine.physicsParts) {
                        menu.engine.physicsParts = new short[38][][];
                        menu.engine.physicsParts[0] = new TableReader(menu.getClass().getResourceAsStream("/attack0.txt")).readShort2D(0);
                    }
                    if (null == menu.engine.physicsBodies) {
                        menu.engine.physicsBodies = new short[38][][];
                        menu.engine.physicsBodies[0] = new TableReader(menu.getClass().getResourceAsStream("/isattack0.txt")).readShort2D(0);
                    }
                    if (null == hud.smallMapData) {
                        hud.smallMapData = new TableReader(getClass().getResourceAsStream("/smallMap.txt")).readShort2D(0);
                    }
                }
                if (gameState == 22) {

                }
            } else if (flags[0] == 6) {
                if (gameState == 22) {
                    if (glowFrames == null) {
                        glowFrames = new TableReader(getClass().getResourceAsStream("/guang.txt")).readShort3D();
                        glowFrames2 = new TableReader(getClass().getResourceAsStream("/guang1.txt")).readShort3D();
                    }
                    if (clickData == null) {
                        clickData = new TableReader(getClass().getResourceAsStream("/wq.txt")).readShort2D(0);
                    }
                    if (roleEffectData == null) {
                        roleEffectData = new TableReader(getClass().getResourceAsStream("/rwtx.txt")).readShort2D(0);
                    }
                    if (enemyShapes == null) {
                        enemyShapes = new TableReader(getClass().getResourceAsStream("/enemyShu.txt")).readShort3D();
                        enemyAi = new TableReader(getClass().getResourceAsStream("/eAi.txt")).readShort3D();
                        enemyAi2 = new TableReader(getClass().getResourceAsStream("/eAi2.txt")).readShort3D();
                        enemyAttackAi = new TableReader(getClass().getResourceAsStream("/eAttack2Ai.txt")).readShort3D();
                    }
                    if (titleNames == null) {
                        titleNames = TableReader.readStringTable("/t/chengju.txt");
                    }
                }
            } else if (flags[0] == 7) {
                if (gameState == 22) {
                }
            } else if (flags[0] == 8) {
                // Number images need state 22, but the flower images load in any state the first
                // time this step runs.
                if (gameState == 22 && numberImages == null) {
                    numberImages = new Image[11];
                    ImageLoader.loadImages(0, 11, numberImages, "/number1");
                }
                if (null == flowerImages) {
                    flowerImages = new Image[3];
                    ImageLoader.loadImages(0, flowerImages.length, flowerImages, "/flower");
                }
            } else if (flags[0] == 9) {
                // The fish images and their two tables load together only once; outside state 22
                // the view is reset before loading.
                if (fish == null) {
                    if (gameState != 22) {
                        canvas.resetView();
                    }
                    if (fish == null) {
                        fish = new Image[21];
                        ImageLoader.loadImages(0, fish.length, fish, "/fm");
                        frameRects = new TableReader(getClass().getResourceAsStream("/fm.txt")).readShort3D();
                        collisionLayers = new TableReader(getClass().getResourceAsStream("/fmClick.txt")).readShort3D();
                    }
                }
            }
            flags[0]++;
        }

        // Finishing block: it runs once the step counter reaches 10 or a nonzero stage was given,
        // and moves to the menu in state 4.
        if (flags[0] >= 10 || stage != 0) {

            if (bullets == null) {
                bullets = new Bullet[15];
                for (int i = 0; i < bullets.length; i++) {
                    bullets[i] = new Bullet();
                }
            }
            // A nonzero stage forces introStep to 2; otherwise introStep keeps the value set by
            // enterScene.
            introTimer = 10;
            if (stage != 0) {
                introStep = 2;
            }
            flags[32] = 0;
            flags[0] = 0;
            flags[31] = 0;
            // flags[1] records the start mode, 0 for startMode 0 and 1 for any other value.
            if (startMode == 0) {
                flags[1] = 0;
            } else {
                flags[1] = 1;
            }
            gameState = 4;
            menuOffset = 0;
            menuCursor = 0;
            menuLabels = null;
            // A new nine-entry label array is built on every finish and the menu cursor and offset
            // start at 0.
            menuLabels = new String[]{"start", "load", "qq", "qq", "qq", "music", "help", "about", "exit"};
        }
    }

    /**
     * Player collision with sprite slot, delegated to the sprite's own rectangle test.
     */
    private boolean collidesWith(int slot) {
        if (sprites[slot].intersects(player)) {
            return true;
        }
        return false;
    }

    /**
     * Overlap test in which the player's horizontal edges are pulled in by one pixel. The vertical
     * test uses baseY rather than player.bottom as the player's lower edge, so updateBounds must
     * have run for the result to reflect current positions.
     */
    private boolean isInside(int slot, int flag) {
        if (player.left + 1 <= sprites[slot].right && player.right - 1 >= sprites[slot].left && baseY >= sprites[slot].top && player.top < sprites[slot].bottom) {
            return true;
        }
        return false;
    }

    // Updates the player's body box and, when box data is loaded, its attack and hit boxes,
    // mirroring them across the body width when the player faces the other way.
    public final void updateHitBoxes() {
        // Two-pixel insets each side make the body box bodySizes[0] minus 4 wide; with posX 100
        // and a width of 20 it spans 102 to 118.
        hitInsetLeft = 2;
        hitInsetRight = 2;
        bodyWidth = bodySizes[0];
        player.left = player.posX + hitInsetLeft;
        player.right = player.posX + bodyWidth - hitInsetRight;
        // posY is the player's foot line; state 6 uses a 32-pixel body and every other state uses
        // 46.
        if (player.state == 6) {
            player.top = player.posY - 32;
            bodyHeight = 32;
        } else {
            player.top = player.posY - 46;
            bodyHeight = 46;
        }
        player.bottom = player.posY;
        // Box tables are indexed by facing and poseIndex. Each entry holds left, bottom, right and
        // top offsets at positions 0 to 3, relative to posX and posY.
        if (physicsParts != null) {
            int boxType;
            // moveState 0 uses the offsets as stored; any other value takes the branch that
            // reflects them.
            if (player.moveState == 0) {
                if (physicsParts[player.facing][player.poseIndex].length >= 4) {
                    attackLeft = player.posX + physicsParts[player.facing][player.poseIndex][0];
                    attackRight = player.posX + physicsParts[player.facing][player.poseIndex][2];
                    attackTop = player.posY + physicsParts[player.facing][player.poseIndex][3];
                    attackBottom = player.posY + physicsParts[player.facing][player.poseIndex][1];
                    boxType = 4;
                } else {
                    boxType = 1;
                }

                attackBoxType = boxType;
                if (physicsBodies[player.facing][player.poseIndex].length >= 4) {
                    hitLeft = player.posX + physicsBodies[player.facing][player.poseIndex][0];
                    hitRight = player.posX + physicsBodies[player.facing][player.poseIndex][2];
                    hitTop = player.posY + physicsBodies[player.facing][player.poseIndex][3];
                    hitBottom = player.posY + physicsBodies[player.facing][player.poseIndex][1];
                    boxType = 4;
                } else {
                    boxType = 1;
                }

                hitBoxType = boxType;
            } else {
                if (physicsParts[player.facing][player.poseIndex].length >= 4) {
                    // The reflected box swaps and reverses the x offsets within the body width:
                    // with a width of 20 and stored offsets 4 to 12, the box runs from 8 to 16.
                    attackLeft = player.posX + bodyWidth - physicsParts[player.facing][player.poseIndex][2];
                    attackRight = player.posX + bodyWidth - physicsParts[player.facing][player.poseIndex][0];
                    attackTop = player.posY + physicsParts[player.facing][player.poseIndex][3];
                    attackBottom = player.posY + physicsParts[player.facing][player.poseIndex][1];
                    boxType = 4;
                } else {
                    boxType = 1;
                }

                attackBoxType = boxType;
                if (physicsBodies[player.facing][player.poseIndex].length >= 4) {
                    hitLeft = player.posX + bodyWidth - physicsBodies[player.facing][player.poseIndex][2];
                    hitRight = player.posX + bodyWidth - physicsBodies[player.facing][player.poseIndex][0];
                    hitTop = player.posY + physicsBodies[player.facing][player.poseIndex][3];
                    hitBottom = player.posY + physicsBodies[player.facing][player.poseIndex][1];
                    boxType = 4;
                } else {
                    boxType = 1;
                }

                hitBoxType = boxType;
            }

        }
    }

    /**
     * Derives the player's lower reference from hitTopY: a hitTopY of 200 gives a baseY of 155,
     * and hitBottomY simply copies hitTopY.
     */
    private void updateBounds() {
        baseY = hitTopY - 45;
        hitBottomY = hitTopY;
    }
}
