/*
 * Renders one complete game frame by painting layers back to front onto the shared canvas: the
 * backdrop, scenery entries, the visible tile window, map items, combat auras, enemies with their
 * bar and marks, then actors, player, effects, HUD and full-screen overlays. GameEngine keeps all
 * render state as plain fields. The ImageLoader in dialogMenu, each Sprite (through world) and
 * each BattleActor (through level) read the camera, image banks and frame tables from an engine
 * reference. Frame setters write the clipX..clipH scratch fields that the next drawRegion call
 * reads, so each setter must run right before its draw. World-space draws pass the negated camera
 * position as their last two arguments, while HUD and overlay draws pass 0, 0.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * Pixel size of one map cell. The tile loop turns camera pixels into column and row indices
     * with it; for example cameraX2 = 100 gives a first column of 100 / 16 - 1 = 5.
     */
    int tileSize = 16;
    public String message;
    /**
     * Level counter. The enemy clip swaps read it as level + 1 (equal to 70, or outside 14..16),
     * and the idle mark is gated on it being from 2 up to 40.
     */
    public int level;
    int phase = 0;
    short selectedId = -1;
    int[] defaultValues = {25, 0, 38};
    public Image backgroundImage;
    public Image foregroundImage;
    /**
     * Three banks: index 0 holds map tiles addressed by tile code, index 1 backdrop and scenery
     * images addressed by sprite index, and index 2 item images addressed by Sprite.imageIndex or
     * groupFrames entries.
     */
    Image[][] imageBanks = new Image[3][];
    Image[] numberImages;
    Image[] fontImages;
    Image[] buttonImages;
    /**
     * Entry 21 is the mark drawn above an enemy whose spare is greater than 0.
     */
    public Image[] markImages;
    /**
     * Entries from 21 upward are chosen by flags[20] / 2 for the idle mark.
     */
    public Image[] bossImages;
    public Image[] panelImages;
    /**
     * Thirty-eight slots indexed by enemy layer (id + 2), used for the plain enemy art when
     * comboIndex is 0.
     */
    Image[] iconImages = new Image[38];
    public Image[] hudImages;
    public Image[] menuImages;
    /**
     * Every draw goes through this object. fillRect takes the color first and then x, y, width and
     * height, as the top strip at (0, 0, 240, 20) shows.
     */
    public VolumeListener canvas;
    /**
     * General-purpose counters. This method reads or writes indices 9, 20, 22, 23, 25, 39, 48, 50
     * and 51.
     */
    public int[] flags = new int[70];
    /**
     * The first four entries size the four closing rectangles drawn while fadeOut is set, 20
     * pixels per step.
     */
    public int[] keyTimers = new int[5];
    short[][][] frameData;
    private short[][][] clipTable;
    private short[][][] altClipTable;
    short[][][] auraFrames;
    /**
     * Indexed as [bank][frame][part] = {clip, dx, dy, flip}. Bank 0 feeds the locked-attack aura
     * and bank 3 the enemy auras.
     */
    short[][][][] animationFrames;
    /**
     * These scratch outputs of setFrameFromArray and setFrameFromC5 give the source region for the
     * next drawRegion call.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * A value of 0 selects plain enemy art. A value n above 0 selects colorTableB[id][n - 1] for
     * enemies and column n of equipGroups for auras.
     */
    public int comboIndex;
    public BattleActor player;
    int tick;
    int delayTick;
    int spawnTick;
    String[] actionLabels;
    int selectIndex;
    int scrollOffset;
    int targetX;
    int targetY;
    int offsetX;
    int offsetY;
    public int alpha2;
    int enemyCount;
    /**
     * Per-layer enemy width. It mirrors left-facing parts and centers the mark above an enemy.
     */
    short[] defenseWeights;
    /**
     * Per-layer enemy height. It lifts the mark above posY, and a quarter of it enters the aura y
     * formula.
     */
    short[] attackWeights;
    int killCount;
    int maxEnergy;
    int bonusMode;
    public BattleActor[] enemies2;
    /**
     * Top-left of the 320x240 view in world pixels. The culling tests and all world-space
     * translations use it.
     */
    int cameraX2;
    int cameraY;
    /**
     * Map size in tiles. The tile loop checks each column against mapWidth and each row against
     * mapHeight.
     */
    int mapHeight;
    int mapWidth;
    /**
     * Indexed as [enemy id][comboIndex - 1] to give an effectImages3 index. On layer 21 an entry
     * of 10 suppresses the part.
     */
    int[][] colorTableB;
    Image[] effectImages3;
    Sprite[] actors;
    /**
     * Scenery sizes indexed by sprite index. Scenery entries are anchored at their bottom edge, so
     * the height is subtracted from posY before drawing.
     */
    short[] frameWidths;
    short[] frameHeights;
    /**
     * Tile codes indexed as [column][row], where -1 marks an empty cell.
     */
    short[][] collisionMap2;
    /**
     * Indexed as [group][i] = {bank-2 image, dx, dy}. It is used for composite items whose
     * spriteId is 999.
     */
    short[][][] groupFrames;
    /**
     * Turns a nonzero flip code into the transform argument that drawImageTransformed receives.
     */
    int[] fadeTargets;
    public boolean paused2;
    public boolean fadeOut;
    public boolean blinkScreen;
    public boolean autoMode2;
    public boolean cutscene;
    public boolean attackLocked;
    public boolean bossRoom;
    public boolean endingFlag;
    /**
     * Enemy pose parts, indexed as [layer][pose][part] = {clip, dx, dy, flip}.
     */
    short[][][][] bodyClips;
    int clipIndex;
    int effectCount;
    public int gameState;
    public int playMode;
    public BattleMap battleMap;
    int textX;
    int textY;
    public Hud hud;
    public Menu menu;
    public ImageLoader dialogMenu;
    int alpha;
    int attackMode;
    /**
     * Rows 1 and 5, indexed by comboIndex, choose the effect image for the locked-attack aura and
     * the enemy aura.
     */
    int[][] equipGroups;
    int shakeX;
    int shakeY;
    int menuTimer;
    int animStep2;
    /**
     * Passed as the last argument to drawFramePart when endingFlag is set.
     */
    private int bossSpawnSeed;

    // 绘制一帧游戏画面：背景、地图、物件、敌人、特效及覆盖层
    public final void drawFrame() {

        // 背景绘制
        if (cutscene || menu.soundActive != 0) {
            if (flags[23] % 2 == 0) {
                canvas.fillScreen(0);
            } else {
                canvas.fillScreen(16711680);
            }
        } else {
            // The backdrop style comes from dialogMenu.mode 1 to 6. Any other mode draws no
            // backdrop here, so the canvas keeps whatever it held before.
            ImageLoader imageLoader = dialogMenu;
            switch (imageLoader.mode) {
                case 1:
                case 2: {
                    // Modes 1 and 2 share one path. They differ only in the strip fill color and
                    // in how image 0 of bank 1 is placed.
                    if (imageLoader.mode == 1) {
                        imageLoader.engine.canvas.fillRect(5890043, 0, 0, 240, 20);
                    } else {
                        imageLoader.engine.canvas.fillRect(5622225, 0, 0, 240, 20);
                    }
                    if (imageLoader.mode == 1) {
                        imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][0], 0, 0, 0, 0, 0);
                    } else {
                        imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][0], 120, 0, 0, 0, 0);
                        imageLoader.engine.canvas.drawImageTransformed(imageLoader.engine.imageBanks[1][0], 0, 0, 0, 2, 0, 0);
                    }
                    // The parallax strip scrolls at half the camera speed and wraps every 320
                    // pixels, and a second copy 320 pixels further right fills the gap. For
                    // cameraX2 = 700, 350 % 320 = 30, so the copies land at -30 and 290.
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][1], 0, 240, 36,
                            -(imageLoader.engine.cameraX2 / 2 % 320),
                            0);
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][1], 0, 240, 36, 320 - (imageLoader.engine.cameraX2 / 2 % 320), 0);
                    break;
                }
                case 3: {
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][0], 0, 0, 0, 0, 0);
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][0], 0, 0, 0, 0, 0);
                    // Same wrapped half-speed strip as above, but passed 208 instead of 240 as its
                    // second argument.
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][1], 0, 208, 36,
                            -(imageLoader.engine.cameraX2 / 2 % 320), 0);
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][1], 0, 208, 36,
                            320 - (imageLoader.engine.cameraX2 / 2 % 320), 0);
                    break;
                }
                case 4: {
                    imageLoader.engine.canvas.fillScreen(14343403);
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][0], 0, 0, 0, 0, 0);
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][1], 0, 208, 36,
                            -(imageLoader.engine.cameraX2 / 2 % 320), 0);
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][1], 0, 208, 36,
                            320 - (imageLoader.engine.cameraX2 / 2 % 320), 0);
                    break;
                }
                case 5: {
                    imageLoader.engine.canvas.fillScreen(16777215);
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][0], 0, 16, 0, 0, 0);
                    break;
                }
                case 6: {
                    imageLoader.engine.canvas.fillScreen(2169647);
                    imageLoader.engine.canvas.drawImage(imageLoader.engine.imageBanks[1][0], 120, 0, 0, 0, 0);
                    imageLoader.engine.canvas.drawImageTransformed(imageLoader.engine.imageBanks[1][0], 0, 0, 0, 2, 0, 0);
                    break;
                }
            }

            // With attackLocked, a fill of color 0 covers the backdrop just drawn. The cutscene
            // branch never reaches this line.
            if (attackLocked) {
                canvas.fillScreen(0);
            }
        }

        // 绘制上层表单
        ImageLoader topLoader = dialogMenu;
        // Each topEntries row is {sprite index, x, bottom y, flip code}, and a negative sprite
        // index skips the row. The row is copied into dialogMenu's own fields, which keep the last
        // row's values after the loop.
        if (topLoader.topEntries != null) {
            for (int i = 0; i < topLoader.topEntries.length; i++) {
                topLoader.spriteIndex = topLoader.topEntries[i][0];
                topLoader.posX = topLoader.topEntries[i][1];
                topLoader.posY = topLoader.topEntries[i][2];
                topLoader.flipCode = topLoader.topEntries[i][3];
                // Culling treats posY as the bottom edge and draws only what overlaps the view.
                // With the camera at (0, 0), a 32x48 frame at x = -40 fails because -8 is not
                // above 0, and at y = 250 it passes because 250 - 48 = 202 < 240.
                if (topLoader.spriteIndex >= 0 && topLoader.posX < topLoader.engine.cameraX2 + 320 && topLoader.posX + topLoader.engine.frameWidths[topLoader.spriteIndex] > topLoader.engine.cameraX2 && topLoader.posY > topLoader.engine.cameraY && topLoader.posY - topLoader.engine.frameHeights[topLoader.spriteIndex] < topLoader.engine.cameraY + 240) {
                    if (topLoader.flipCode != 0) {
                        // The image top is posY minus the frame height. A nonzero flip code is
                        // mapped through fadeTargets to the transform.
                        topLoader.engine.canvas.drawImageTransformed(topLoader.engine.imageBanks[1][topLoader.spriteIndex], topLoader.posX, topLoader.posY - topLoader.engine.frameHeights[topLoader.spriteIndex], 0, topLoader.engine.fadeTargets[topLoader.flipCode], -topLoader.engine.cameraX2, -topLoader.engine.cameraY);
                    } else {
                        topLoader.engine.canvas.drawImage(topLoader.engine.imageBanks[1][topLoader.spriteIndex], topLoader.posX, topLoader.posY - topLoader.engine.frameHeights[topLoader.spriteIndex], 0, -topLoader.engine.cameraX2, -topLoader.engine.cameraY);
                    }
                }
            }
        }
        ImageLoader bottomLoader = dialogMenu;
        if (bottomLoader.bottomEntries != null) {
            for (int i2 = 0; i2 < bottomLoader.bottomEntries.length; i2++) {
                bottomLoader.spriteIndex = bottomLoader.bottomEntries[i2][0];
                bottomLoader.flipCode = bottomLoader.bottomEntries[i2][3];
                bottomLoader.shiftY = 0;
                // In mode 2 only, sprite 1 drawn unflipped is pulled 3 pixels left through shiftY,
                // which is subtracted from x. shiftY is reset for every row, so the nudge never
                // carries over to the next entry.
                if (bottomLoader.mode == 2) {
                    if (bottomLoader.spriteIndex == 1 && bottomLoader.flipCode == 0) {
                        bottomLoader.shiftY = 3;
                    }
                    bottomLoader.posX = bottomLoader.bottomEntries[i2][1] - bottomLoader.shiftY;
                } else {
                    bottomLoader.shiftY = 0;
                    bottomLoader.posX = bottomLoader.bottomEntries[i2][1] - bottomLoader.shiftY;
                }
                bottomLoader.posY = bottomLoader.bottomEntries[i2][2];
                // 只绘制落在屏幕范围内的部分
                if (bottomLoader.spriteIndex >= 0 && bottomLoader.posX < bottomLoader.engine.cameraX2 + 320 && bottomLoader.posX + bottomLoader.engine.frameWidths[bottomLoader.spriteIndex] > bottomLoader.engine.cameraX2 && bottomLoader.posY > bottomLoader.engine.cameraY && bottomLoader.posY - bottomLoader.engine.frameHeights[bottomLoader.spriteIndex] < bottomLoader.engine.cameraY + 240) {
                    if (bottomLoader.flipCode != 0) {
                        bottomLoader.engine.canvas.drawImageTransformed(
                                bottomLoader.engine.imageBanks[1][bottomLoader.spriteIndex],
                                bottomLoader.posX,
                                bottomLoader.posY - bottomLoader.engine.frameHeights[bottomLoader.spriteIndex], 0,
                                bottomLoader.engine.fadeTargets[bottomLoader.flipCode],
                                -bottomLoader.engine.cameraX2,
                                -bottomLoader.engine.cameraY);
                    } else {
                        bottomLoader.engine.canvas.drawImage(bottomLoader.engine.imageBanks[1][bottomLoader.spriteIndex], bottomLoader.posX, bottomLoader.posY - bottomLoader.engine.frameHeights[bottomLoader.spriteIndex], 0, -bottomLoader.engine.cameraX2, -bottomLoader.engine.cameraY);
                    }
                }
            }
        }

        // 绘制地图
        ImageLoader tileLoader = dialogMenu;
        // The column range runs one tile past each side of the view, so partly visible edge tiles
        // still appear.
        if (null != tileLoader.engine.collisionMap2) {
            for (int j = tileLoader.engine.cameraX2 / tileLoader.engine.tileSize - 1; j < (tileLoader.engine.cameraX2 + 320) / tileLoader.engine.tileSize + 1; j++) { // 地图宽度
                // Rows go from the bottom of the view upward, so each later, higher row paints
                // over the rows below it.
                for (int k = (tileLoader.engine.cameraY + 240) / tileLoader.engine.tileSize; k >= tileLoader.engine.cameraY / tileLoader.engine.tileSize; k--) { // 地图高度
                    // These checks drop the margin cells that fall outside the map, for example
                    // column -1 when cameraX2 < 16.
                    if (j >= 0 && j < tileLoader.engine.mapWidth && k >= 0 && k < tileLoader.engine.mapHeight) { // 判断是否是在地图范围内
                        tileLoader.tileCode = tileLoader.engine.collisionMap2[j][k];
                        if (tileLoader.tileCode != -1) {
                            tileLoader.tileXOffset = 0;
                            // A tile is lifted by how far its table value exceeds 16. A value of
                            // 32 draws it 16 pixels above its cell, and a value of 16 leaves it in
                            // place.
                            tileLoader.tileShift = tileLoader.tileOffsetTable[tileLoader.tileCode] - 16;
                            // tileXOffset pulls chosen tiles left. In mode 1, codes 10, 12, 14 and
                            // 18 move 1 pixel inside tileRange and code 25 moves 3 pixels outside
                            // it. Modes 3 and 4 move every in-range code 3 pixels, mode 2 moves
                            // codes 10 and 12 by 3, and other modes move in-range codes by 1.
                            if (tileLoader.mode == 1) {
                                if (tileLoader.tileCode >= tileLoader.tileRange[tileLoader.mode][0] && tileLoader.tileCode <= tileLoader.tileRange[tileLoader.mode][1]) {
                                    if (tileLoader.tileCode == 10 || tileLoader.tileCode == 12 || tileLoader.tileCode == 14 || tileLoader.tileCode == 18) {
                                        tileLoader.tileXOffset = 1;
                                    }
                                } else if (tileLoader.tileCode == 25) {
                                    tileLoader.tileXOffset = 3;
                                }
                            } else if (tileLoader.mode == 3 || tileLoader.mode == 4) {
                                if (tileLoader.tileCode >= tileLoader.tileRange[tileLoader.mode][0] && tileLoader.tileCode <= tileLoader.tileRange[tileLoader.mode][1]) {
                                    tileLoader.tileXOffset = 3;
                                }
                            } else if (tileLoader.mode == 2) {
                                if (tileLoader.tileCode == 10 || tileLoader.tileCode == 12) {
                                    tileLoader.tileXOffset = 3;
                                }
                            } else if (tileLoader.tileCode >= tileLoader.tileRange[tileLoader.mode][0] && tileLoader.tileCode <= tileLoader.tileRange[tileLoader.mode][1]) {
                                tileLoader.tileXOffset = 1;
                            }
                            tileLoader.engine.canvas.drawImage(tileLoader.engine.imageBanks[0][tileLoader.tileCode], (j * tileLoader.engine.tileSize) - tileLoader.tileXOffset, (k * tileLoader.engine.tileSize) - tileLoader.tileShift, 0, -tileLoader.engine.cameraX2, -tileLoader.engine.cameraY);
                        }
                    }
                }
            }
        }
        // 绘制地图上物件item
        ImageLoader actorLoader = dialogMenu;
        if (null != actorLoader.engine.actors) {
            for (int i3 = 0; i3 < actorLoader.engine.actors.length; i3++) {
                Sprite ll = actorLoader.engine.actors[i3];
                // Items are drawn only when they have an image, a non-negative spriteId and active
                // equal to 1.
                if (ll.imageIndex != -1 && ll.spriteId >= 0) {
                    if (ll.active == 1) {
                        if (ll.type != 11) { // 如果物件种类不等于11
                            // A spriteId of 999 marks a composite item. Each groupFrames entry is
                            // drawn from bank 2 at the item position plus its offsets, with a
                            // fixed 48-pixel shift downward.
                            if (ll.spriteId == 999) {
                                for (int i2 = 0; i2 < ll.world.groupFrames[ll.groupIndex].length; i2++) {
                                    ll.world.canvas.drawImage(ll.world.imageBanks[2][ll.world.groupFrames[ll.groupIndex][i2][0]], ll.posX + ll.world.groupFrames[ll.groupIndex][i2][1], ll.posY + 48 + ll.world.groupFrames[ll.groupIndex][i2][2], 0, -ll.world.cameraX2, -ll.world.cameraY);
                                }
                            } else {
                                // A single-image item. Facing 0 draws it plainly, and any other
                                // facing goes through fadeTargets as a transform.
                                if (ll.facing == 0) {
                                    ll.world.canvas.drawImage(ll.world.imageBanks[2][ll.imageIndex], ll.posX, ll.posY, 0, -ll.world.cameraX2, -ll.world.cameraY);
                                } else {
                                    ll.world.canvas.drawImageTransformed(ll.world.imageBanks[2][ll.imageIndex], ll.posX, ll.posY, 0, ll.world.fadeTargets[ll.facing], -ll.world.cameraX2, -ll.world.cameraY);
                                }
                            }
                        } else {
                            // Type 11 items are rows of count copies 16 pixels apart (i2 << 4),
                            // stepping right for facing 0, left for 3, down for 4 and up for 5.
                            // Other facings draw nothing. Count 3 at x 100 with facing 3 draws at
                            // 100, 84 and 68.
                            if (ll.spriteId != 999 || ll.count > 0) {
                                for (int i2 = 0; i2 < ll.count; i2++) {
                                    if (ll.facing == 0) {
                                        ll.world.canvas.drawImage(ll.world.imageBanks[2][ll.imageIndex], ll.posX + (i2 << 4), ll.posY, 0, -ll.world.cameraX2, -ll.world.cameraY);
                                    } else if (ll.facing == 3) {
                                        ll.world.canvas.drawImage(ll.world.imageBanks[2][ll.imageIndex], ll.posX - (i2 << 4), ll.posY, 0, -ll.world.cameraX2, -ll.world.cameraY);
                                    } else if (ll.facing == 4) {
                                        ll.world.canvas.drawImage(ll.world.imageBanks[2][ll.imageIndex], ll.posX, ll.posY + (i2 << 4), 0, -ll.world.cameraX2, -ll.world.cameraY);
                                    } else if (ll.facing == 5) {
                                        ll.world.canvas.drawImage(ll.world.imageBanks[2][ll.imageIndex], ll.posX, ll.posY - (i2 << 4), 0, -ll.world.cameraX2, -ll.world.cameraY);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Play mode 1 skips both the locked-attack aura and the ending frame.
        if (playMode != 1) {
            // The aura plays frame flags[48] of sequence 2 at the fixed screen point (120, 148)
            // plus each part offset. Its translation is 0, so the camera does not move it.
            if (attackLocked && flags[48] <= animationSequences[2].length) {
                for (int part = 0; part < animationFrames[0][animationSequences[2][flags[48]]].length; part++) {
                    setFrameFromArray(auraFrames[0], animationFrames[0][animationSequences[2][flags[48]]][part][0]);
                    setFacing(1, animationFrames[0][animationSequences[2][flags[48]]][part][3], 1);
                    canvas.drawRegion(effectImages3[equipGroups[1][comboIndex]], clipX, clipY,
                            clipW, clipH,
                            120 + animationFrames[0][animationSequences[2][flags[48]]][part][1],
                            148 + animationFrames[0][animationSequences[2][flags[48]]][part][2],
                            0, alpha2, 0, 0);
                }
            }

            if (endingFlag) {
                drawFramePart(flags[39], 3, 1, 2, 123, 168, 0, 0, bossSpawnSeed);
            }
        }

        // 绘制敌人
        drawEffectLayer(0);

        if (null != enemies2) {
            for (int index = 0; index <= enemies2.length - 1; index++) {
                // Enemy auras run only in bonusMode 2, so mode is always 2 here, and yOffsets[2]
                // equals the quarter height that the y formula subtracts. The two cancel, leaving
                // posY + 45 for id 24 and posY + 10 otherwise, plus the part offset.
                if (bonusMode == 2) {
                    int mode = bonusMode;
                    int[] yOffsets = {0, 0, attackWeights[enemies2[index].id + 2] / 4};
                    // Ids 27 and 16, inactive enemies and a negative animStep2 get no aura.
                    if (autoMode2 && enemies2[index].id != 27 && enemies2[index].id != 16 && enemies2[index].active == 1 && animStep2 >= 0) {
                        for (int part = 0; part < animationFrames[3][animationSequences[mode + 6][animStep2]].length; part++) {
                            setFrameFromArray(auraFrames[3], animationFrames[3][animationSequences[mode + 6][animStep2]][part][0]);
                            setFacing(1, animationFrames[3][animationSequences[mode + 6][animStep2]][part][3], 1);
                            if (enemies2[index].id == 24) {
                                canvas.drawRegion(effectImages3[equipGroups[5][comboIndex]], clipX, clipY, clipW, clipH, enemies2[index].posX + 15 + animationFrames[3][animationSequences[mode + 6][animStep2]][part][1], (enemies2[index].posY - (attackWeights[enemies2[index].id + 2] / 4)) + yOffsets[mode] + 45 + animationFrames[3][animationSequences[mode + 6][animStep2]][part][2], 0, alpha2, -cameraX2, -cameraY);
                            } else {
                                canvas.drawRegion(effectImages3[equipGroups[5][comboIndex]], clipX, clipY, clipW, clipH, (enemies2[index].posX - 10) + animationFrames[3][animationSequences[mode + 6][animStep2]][part][1], (enemies2[index].posY - (attackWeights[enemies2[index].id + 2] / 4)) + yOffsets[mode] + 10 + animationFrames[3][animationSequences[mode + 6][animStep2]][part][2], 0, alpha2, -cameraX2, -cameraY);
                            }
                        }
                        // animStep2 is shared by all enemies. It advances once per qualifying
                        // enemy each frame and wraps to 0 at the end of sequence 8, so with three
                        // auras it moves three steps per frame and each enemy shows a different
                        // step.
                        animStep2++;
                        if (animStep2 > animationSequences[mode + 6].length - 1) {
                            animStep2 = 0;
                        }
                    }
                }
            }
        }
        if (null != enemies2) {
            for (int index = 0; index <= enemies2.length - 1; index++) {
                if (enemies2[index].id != -1) { // 敌人是否存在
                    if (enemies2[index].active == 1) {
                        if (enemies2[index].pose != -1) {
                            // In state 13 with autoMode2, a bar is drawn at screen point (66, 53)
                            // for every visible enemy, all at the same spot. Widths scale to 110
                            // pixels against maxEnergy / 3: maxEnergy 300 and menuTimer 50 give 50
                            // * 110 / 100 = 55. The fills are layered menuTimer, then shakeY, then
                            // shakeX on top, and the frame image comes last.
                            if (autoMode2 && gameState == 13) {
                                // A dead enemy or a menuTimer of 0 gets a zero-width fill and only
                                // the frame image.
                                if (enemies2[index].health <= 0 || menuTimer == 0) {
                                    canvas.fillRect(1178113, 66, 53, 0, 7);
                                    canvas.drawImage(hudImages[35], 55, 50, 0, 0, 0);
                                } else {
                                    // 怪物血条
                                    canvas.fillRect(14817552, 66, 53, (menuTimer * 110) / (maxEnergy / 3), 7);
                                    canvas.fillRect(16773120, 66, 53, (shakeY * 110) / (maxEnergy / 3), 7);
                                    canvas.fillRect(1178113, 66, 53, (shakeX * 110) / (maxEnergy / 3), 7);
                                    canvas.drawImage(hudImages[35], 55, 50, 0, 0, 0);
                                }
                            }

                            // offsetX is cleared for each enemy before being added to the x
                            // translation of every part it draws.
                            offsetX = 0;
                            offsetY = 0;

                            BattleActor itemTH8 = enemies2[index];
                            // The layer (id + 2) selects the enemy's row in bodyClips, frameData,
                            // iconImages, defenseWeights and attackWeights.
                            itemTH8.layer = itemTH8.id + 2;

                            // 敌人绘制（左右）
                            if (itemTH8.direction == 1) { // 向右
                                // Each pose part is {clip, dx, dy, flip}. A part is skipped unless
                                // its clip index is below frameData[layer].length.
                                for (int part = 0; part < itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose].length; part++) {
                                    itemTH8.level.setFacing(itemTH8.direction, itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][3], 1);
                                    itemTH8.level.clipIndex = itemTH8.level.bodyClips[itemTH8.id + 2][itemTH8.pose][part][0];
                                    itemTH8.level.effectCount = itemTH8.level.frameData[itemTH8.layer].length;
                                    if (itemTH8.level.clipIndex < itemTH8.level.effectCount) {
                                        // Clip swaps depend on level + 1. At 70, layer 6 turns
                                        // clip 25 into 26 and layers up to 5 turn 45 into 47.
                                        // Outside 14..16, layer 6 turns 25 into 26 and layers up
                                        // to 5 turn 45 into 46. Levels 14..16 keep the original
                                        // clips.
                                        if (itemTH8.level.level + 1 == 70) {
                                            if (itemTH8.layer == 6) {
                                                if (itemTH8.level.clipIndex == 25) {
                                                    itemTH8.level.clipIndex = 26;
                                                }
                                            } else if (itemTH8.layer <= 5) {
                                                if (itemTH8.level.clipIndex == 45) {
                                                    itemTH8.level.clipIndex = 47;
                                                }
                                            }
                                        } else if (itemTH8.level.level + 1 < 14 || itemTH8.level.level + 1 > 16) {
                                            if (itemTH8.layer == 6) {
                                                if (itemTH8.level.clipIndex == 25) {
                                                    itemTH8.level.clipIndex = 26;
                                                }
                                            } else if (itemTH8.layer <= 5 && itemTH8.level.clipIndex == 45) {
                                                itemTH8.level.clipIndex = 46;
                                            }
                                        }
                                        // setFrameFromC5 fills clipX..clipH for the chosen clip,
                                        // and the drawRegion below must come before any other
                                        // setter runs.
                                        itemTH8.level.setFrameFromC5(itemTH8.layer, itemTH8.level.clipIndex);
                                        // comboIndex 0 draws the enemy's own icon image. Otherwise
                                        // colorTableB[id][comboIndex - 1] picks an effect image,
                                        // and layer 21 is skipped when that entry is 10.
                                        if (itemTH8.level.comboIndex == 0) {
                                            itemTH8.level.canvas.drawRegion(itemTH8.level.iconImages[itemTH8.layer], itemTH8.level.clipX, itemTH8.level.clipY, itemTH8.level.clipW, itemTH8.level.clipH, itemTH8.posX + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][1], itemTH8.posY + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][2], 0, itemTH8.level.alpha2, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                        } else if (itemTH8.layer != 21 || itemTH8.level.colorTableB[itemTH8.id][itemTH8.level.comboIndex - 1] != 10) {
                                            itemTH8.level.canvas.drawRegion(itemTH8.level.effectImages3[itemTH8.level.colorTableB[itemTH8.id][itemTH8.level.comboIndex - 1]], itemTH8.level.clipX, itemTH8.level.clipY, itemTH8.level.clipW, itemTH8.level.clipH, itemTH8.posX + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][1], itemTH8.posY + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][2], 0, itemTH8.level.alpha2, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                        }
                                    }
                                }
                            } else { // 向左
                                // Left-facing parts are mirrored across the width
                                // defenseWeights[layer] with x = posX + width - (clipW + dx). A
                                // width of 40, clipW 10 and dx 5 put the part at posX + 25, where
                                // facing right it would be at posX + 5. When attackMode is
                                // nonzero, clipH replaces clipW in that sum.
                                for (int part = 0; part < itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose].length; part++) {
                                    itemTH8.level.setFacing(itemTH8.direction, itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][3], 1);
                                    itemTH8.level.clipIndex = itemTH8.level.bodyClips[itemTH8.id + 2][itemTH8.pose][part][0];
                                    itemTH8.level.effectCount = itemTH8.level.frameData[itemTH8.layer].length;
                                    if (itemTH8.level.clipIndex < itemTH8.level.effectCount) {
                                        if (itemTH8.level.level + 1 == 70) {
                                            if (itemTH8.layer == 6) {
                                                if (itemTH8.level.clipIndex == 25) {
                                                    itemTH8.level.clipIndex = 26;
                                                }
                                            } else if (itemTH8.layer <= 5) {
                                                if (itemTH8.level.clipIndex == 45) {
                                                    itemTH8.level.clipIndex = 47;
                                                }
                                            }
                                        } else if (itemTH8.level.level + 1 < 14 || itemTH8.level.level + 1 > 16) {
                                            if (itemTH8.layer == 6) {
                                                if (itemTH8.level.clipIndex == 25) {
                                                    itemTH8.level.clipIndex = 26;
                                                }
                                            } else if (itemTH8.layer <= 5 && itemTH8.level.clipIndex == 45) {
                                                itemTH8.level.clipIndex = 46;
                                            }
                                        }
                                        itemTH8.level.setFrameFromC5(itemTH8.layer, itemTH8.level.clipIndex);
                                        if (itemTH8.level.comboIndex == 0) {
                                            if (itemTH8.level.attackMode == 0) {
                                                itemTH8.level.canvas.drawRegion(itemTH8.level.iconImages[itemTH8.layer], itemTH8.level.clipX, itemTH8.level.clipY, itemTH8.level.clipW, itemTH8.level.clipH, (itemTH8.posX + itemTH8.level.defenseWeights[itemTH8.layer]) - (itemTH8.level.clipW + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][1]), itemTH8.posY + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][2], 0, itemTH8.level.alpha2, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                            } else {
                                                itemTH8.level.canvas.drawRegion(itemTH8.level.iconImages[itemTH8.layer], itemTH8.level.clipX, itemTH8.level.clipY, itemTH8.level.clipW, itemTH8.level.clipH, (itemTH8.posX + itemTH8.level.defenseWeights[itemTH8.layer]) - (itemTH8.level.clipH + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][1]), itemTH8.posY + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][2], 0, itemTH8.level.alpha2, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                            }
                                        } else {
                                            // When a recolored left-facing part fails to draw,
                                            // this prints the enemy id, the table entry, the layer
                                            // and the clip, and the loop goes on with the next
                                            // part.
                                            try {
                                                if (itemTH8.layer == 21) {
                                                    if (itemTH8.level.colorTableB[itemTH8.id][itemTH8.level.comboIndex - 1] != 10) {
                                                        if (itemTH8.level.attackMode == 0) {
                                                            itemTH8.level.canvas.drawRegion(itemTH8.level.effectImages3[itemTH8.level.colorTableB[itemTH8.id][itemTH8.level.comboIndex - 1]], itemTH8.level.clipX, itemTH8.level.clipY, itemTH8.level.clipW, itemTH8.level.clipH, (itemTH8.posX + itemTH8.level.defenseWeights[itemTH8.layer]) - (itemTH8.level.clipW + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][1]), itemTH8.posY + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][2], 0, itemTH8.level.alpha2, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                                        } else {
                                                            itemTH8.level.canvas.drawRegion(itemTH8.level.effectImages3[itemTH8.level.colorTableB[itemTH8.id][itemTH8.level.comboIndex - 1]], itemTH8.level.clipX, itemTH8.level.clipY, itemTH8.level.clipW, itemTH8.level.clipH, (itemTH8.posX + itemTH8.level.defenseWeights[itemTH8.layer]) - (itemTH8.level.clipH + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][1]), itemTH8.posY + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][2], 0, itemTH8.level.alpha2, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                                        }
                                                    }
                                                } else if (itemTH8.level.attackMode == 0) {
                                                    itemTH8.level.canvas.drawRegion(itemTH8.level.effectImages3[itemTH8.level.colorTableB[itemTH8.id][itemTH8.level.comboIndex - 1]], itemTH8.level.clipX, itemTH8.level.clipY, itemTH8.level.clipW, itemTH8.level.clipH, (itemTH8.posX + itemTH8.level.defenseWeights[itemTH8.layer]) - (itemTH8.level.clipW + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][1]), itemTH8.posY + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][2], 0, itemTH8.level.alpha2, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                                } else {
                                                    itemTH8.level.canvas.drawRegion(itemTH8.level.effectImages3[itemTH8.level.colorTableB[itemTH8.id][itemTH8.level.comboIndex - 1]], itemTH8.level.clipX, itemTH8.level.clipY, itemTH8.level.clipW, itemTH8.level.clipH, (itemTH8.posX + itemTH8.level.defenseWeights[itemTH8.layer]) - (itemTH8.level.clipH + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][1]), itemTH8.posY + itemTH8.level.bodyClips[itemTH8.layer][itemTH8.pose][part][2], 0, itemTH8.level.alpha2, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                                }
                                            } catch (Exception e) {
                                                System.out.println("敌人特效绘制报错l.txEnemy[" + itemTH8.id + "][" + (itemTH8.level.comboIndex - 1) + "]:" + itemTH8.level.colorTableB[itemTH8.id][itemTH8.level.comboIndex - 1] + "eName:" + itemTH8.layer + "heroImageName:" + itemTH8.level.clipIndex);
                                            }
                                        }
                                    }
                                }
                            }
                            // When spare is above 0, markImages[21] is drawn at posX + width / 2,
                            // 5 pixels above the enemy height. Id 7 takes its height from
                            // attackWeights[layer + 2] instead of attackWeights[layer].
                            if (itemTH8.spare > 0) {
                                if (itemTH8.id != 7) {
                                    itemTH8.level.canvas.drawImage(itemTH8.level.markImages[21], (itemTH8.posX + (itemTH8.level.defenseWeights[itemTH8.layer] / 2)), (itemTH8.posY - itemTH8.level.attackWeights[itemTH8.layer]) - 5, 33, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                } else {
                                    itemTH8.level.canvas.drawImage(itemTH8.level.markImages[21], (itemTH8.posX + (itemTH8.level.defenseWeights[itemTH8.layer] / 2)), (itemTH8.posY - itemTH8.level.attackWeights[itemTH8.layer + 2]) - 5, 33, (-itemTH8.level.cameraX2) + itemTH8.level.offsetX, -itemTH8.level.cameraY);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Call order is stacking order, so moving a call later makes its layer cover everything
        // drawn before it.
        drawActors();
        if (playMode != 1) {
            drawMonsterSprites(5);
        }
        drawSkillEffects();
        drawPlayer();
        drawExpPopups();
        drawEffectLayer(1);
        dialogMenu.drawPending();
        drawSprites();
        drawMonsterSprites(7);

        // Mob effects are drawn for every enemy slot, and auras only when bonusMode is above 0.
        if (null != enemies2) {
            for (int index = 0; index <= enemies2.length - 1; index++) {
                drawMobEffects(index);
                if (bonusMode > 0) {
                    drawAuras(index);
                }
            }
        }

        // Entities stay hidden while attackLocked is set.
        if (!attackLocked) {
            drawEntities();
        }
        drawBullets();

        // Idle mark: on levels 2 to 40 outside autoMode2, flags[9] counts consecutive frames with
        // the player in state 0 or 14, and any other state resets it. From the sixth frame on it
        // holds at 6 and bossImages[21 + flags[20] / 2] is drawn, so flags[20] = 3 gives image 22.
        if (level >= 2 && level < 41 && !autoMode2) {
            if (player.state == 0 || player.state == 14) {
                flags[9]++;
                if (flags[9] >= 6) {
                    flags[9] = 6;
                    canvas.drawImage(bossImages[21 + (flags[20] / 2)], 264, 140, 0, 0, 0);
                }
            } else {
                flags[9] = 0;
            }
        }

        // HUD layers come after all world layers, so they sit on top. drawHud runs only in state
        // 13, and an exception there is printed while the rest of the frame is still drawn.
        hud.drawAllSprites();
        hud.drawSlotIcons();
        if (gameState == 13) {
            try {
                drawHud();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Text lines and the fade at level alpha are painted over every game and HUD layer.
        canvas.drawLines(actionLabels, textX, textY);
        canvas.drawFade(alpha);

        // In state 3 with menu stage 0 and stateSlots[0] equal to 100, the whole frame is blanked
        // to color 0, and only the overlays below stay visible.
        if (gameState == 3 && menu.stage == 0 && menu.stateSlots[0] == 100) {
            canvas.fillScreen(0);
        }

        // 上下黑边逐帧展开或收起
        if (flags[51] == 1) {
            flags[22]++;
            if (flags[22] >= 4) {
                flags[22] = 4;
            }
        } else if (flags[22] > 0) {
            flags[22]--;
        }
        if (flags[22] > 0) {
            canvas.fillRect(0, 0, 0, 320, 4 * flags[22]);
            canvas.fillRect(0, 0, 240 - (flags[22] << 2), 320, 4 * flags[22]);
        }

        // The pause overlay is drawn after the letterbox, so it covers the bars.
        if (paused2) {
            canvas.drawPauseOverlay(0);
        }

        // In a boss room whose current quest row has column 5 at 0 and column 7 other than -1, the
        // remaining time is drawn at (0, 100) as column 7 minus progressB. A limit of 60 with
        // progressB 45 shows 15.
        if (bossRoom && battleMap.questTable[battleMap.questIndex][5] == 0) {
            if (battleMap.questTable[battleMap.questIndex][7] != -1) {
                canvas.drawText(0, new StringBuffer().append("剩余时间：").append(battleMap.questTable[battleMap.questIndex][7] - battleMap.progressB).toString(), 0, 100, 0);
            }
        }

        // Eight vertical bars start 40 pixels apart, each flags[25] * 2 pixels wide and 240 tall.
        // At flags[25] = 20 each bar is 40 wide and together they cover the full 320 width.
        if ((blinkScreen || gameState == 3) && flags[50] == 1) {
            for (int bar = 0; bar < 8; bar++) {
                canvas.fillRect(0, bar * 40, 0, flags[25] << 1, 240);
            }
        }
        // Four rectangles close in from the edges, sized by keyTimers[0..3] in 20-pixel steps:
        // right (starting at x = 320 - k * 20), top, left and bottom (starting at y = 240 - k *
        // 20). At keyTimers[3] = 2 the bottom band covers y 200 to 240.
        if (fadeOut) {
            canvas.fillRect(0, 320 - (keyTimers[0] * 20), 20, keyTimers[0] * 30, 220);
            canvas.fillRect(0, 20, 0, 300, keyTimers[1] * 20);
            canvas.fillRect(0, 0, 0, keyTimers[2] * 20, 220);
            canvas.fillRect(0, 0, 240 - (keyTimers[3] * 20), 320, keyTimers[3] * 20);
        }

        updateHitBoxes();
    }

}
