/*
 * Runs the per-tick battle logic for effects and spawns new entities. updateSprite is the entry
 * point for one effect. It branches on the effect type. Animated types step through animationTable
 * via advanceAnimation. Damaging types test the hero's attack box with isNearHero and the hero
 * region with hitSprite, which turns effect power into damage using the stats and bonus tables. An
 * effect is removed by moving its y to 10000. Many branches also zero its box so later overlap
 * tests miss it. spawnEnemies picks a type for each empty slot in entities and passes it to
 * spawnEntity through the shared currentType field.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

/*
 * Mengelola proses permainan: objek, deteksi tumbukan, penyerangan, animasi efek dan kemunculan musuh.
 */
public final class GameEngine {

    /**
     * Pixel size of one map cell: tile-collision checks divide pixel coordinates by this to index
     * collisionMap2.
     */
    int tileSize = 16;
    public String label;
    public int level;
    int phase = 0;
    public short[][][] layerData;
    public Image[] numberImages;
    Image[] enemyImages, enemyImages2, itemImages, effectImages;
    public Image[] bossImages, effectImages2, itemFrames;
    Image[] iconImages = new Image[38];
    public Image[] bonusFrames, bulletFrames, hudImages;
    public int[] flags = new int[70];
    private Random random;
    public BattleActor player;
    int[] baseStats;
    int[] maxValues;
    int cooldown;
    int damage;
    int hitFactor;
    /**
     * Hero attack box and timer read by isNearHero; a deflection is only possible on the tick
     * where attackTimer equals 4.
     */
    int attackTimer, attackLeft, attackRight, attackTop, attackBottom;
    /**
     * Scratch value written by spawnEnemies just before each spawnEntity call; it carries the
     * chosen entity type to that call.
     */
    int currentType;
    /**
     * Upper bound on the column index (effect.right / tileSize) before updateSprite reads
     * collisionMap2.
     */
    int craftProgress;
    int[][] entities;
    public int[][] itemSlots;
    public int[][] buffSlots;
    short[] activeSpriteIds;

    /**
     * Obstacles tested against projectiles; only the indices in the first fadeAlpha entries of
     * activeSpriteIds are checked.
     */
    Sprite[] actors;
    /**
     * Indexed as [column][row] in tiles; a cell value above solidThreshold counts as solid for
     * projectiles.
     */
    short[][] collisionMap2;

    private int currentObstacleId;
    int solidThreshold;
    /**
     * Live effects; anchorIndex and the counter in data[1] select entries here when type 3 spawns
     * its chain.
     */
    Effect[] actors2;

    public boolean attackDisabled;
    public boolean autoMode2;
    public boolean canRevive;
    public boolean hitFlag;

    /**
     * Frame lists indexed [type - 3][sequence][cursor]; an effect's data[0] is the cursor into its
     * current sequence row.
     */
    short[][][] animationTable;
    private int[] animState;
    boolean isEnemyTurn;
    private int animFrameCount;
    /**
     * Per type - 3 and frame, a box row {left, top, right, bottom} of offsets from the effect
     * origin; rows shorter than 4 are ignored.
     */
    short[][][] frameBoxes;
    /**
     * Per type - 3 frame width, used to mirror a frame box for effects that do not face direction
     * 1.
     */
    private int[] cloudX;
    boolean[] isSlotEnabled;
    private int anchorIndex;
    private int[] respawnX;
    /**
     * Maps effect type to one of four damage-reduction cases in hitSprite, or -1 for none.
     */
    private int[] primaryEffects;
    int[] levelStars;
    int[] bonusValues;
    int bonusPercent;

    int[][] monsterSkills;
    private int[] bulletProbs;
    int[][] dropRoster;
    byte saveSlot;

    /**
     * Recomputes an effect's collision box from frameBoxes for its current frame, shrinking it
     * horizontally by inset on each side. Direction 1 and type 5 take the offsets as stored. Other
     * directions mirror them across the frame width in cloudX. Example: width 40, box left 5 and
     * right 30 gives a mirrored span of x+10 to x+35. The flag and extra arguments are not read.
     */
    private void setFrameBounds(Effect effect, int flag, int inset, int extra) {
        if (frameBoxes != null) {
            if (effect.direction == 1) {
                if (frameBoxes[effect.type - 3][effect.frame].length >= 4) {
                    effect.left = effect.x + frameBoxes[effect.type - 3][effect.frame][0] + inset;
                    effect.right = effect.x + frameBoxes[effect.type - 3][effect.frame][2] - inset;
                    effect.bottom = effect.y + frameBoxes[effect.type - 3][effect.frame][3];
                    effect.top = effect.y + frameBoxes[effect.type - 3][effect.frame][1];
                }
            } else if (effect.type == 5) {
                if (frameBoxes[effect.type - 3][effect.frame].length >= 4) {
                    effect.left = effect.x + frameBoxes[effect.type - 3][effect.frame][0] + inset;
                    effect.right = effect.x + frameBoxes[effect.type - 3][effect.frame][2] - inset;
                    effect.bottom = effect.y + frameBoxes[effect.type - 3][effect.frame][3];
                    effect.top = effect.y + frameBoxes[effect.type - 3][effect.frame][1];
                }
            } else if (frameBoxes[effect.type - 3][effect.frame].length >= 4) {
                // Kotak tumbukan dicerminkan terhadap lebar frame
                effect.left = effect.x + cloudX[effect.type - 3] - frameBoxes[effect.type - 3][effect.frame][2] + inset;
                effect.right = effect.x + cloudX[effect.type - 3] - frameBoxes[effect.type - 3][effect.frame][0] - inset;
                effect.bottom = effect.y + frameBoxes[effect.type - 3][effect.frame][3];
                effect.top = effect.y + frameBoxes[effect.type - 3][effect.frame][1];
            }
        }
    }

    /**
     * Sets the box of actors2[index] from its top-left origin and size, inset by dx horizontally
     * and dy vertically. Example: x 100, width 32, dx 4 gives left 104 and right 128.
     */
    private void placeSprite(int index, int dx, int dy) {
        actors2[index].left = actors2[index].x + dx;
        actors2[index].right = actors2[index].x + actors2[index].width - dx;
        actors2[index].top = actors2[index].y + dy;
        actors2[index].bottom = actors2[index].y + actors2[index].height - dy;
    }

    /**
     * Like placeSprite, but y is the bottom edge and the box extends upward by height. Type 5 is
     * also shifted right by 40 pixels per sequence step, so sequence 2 moves the box 80 pixels.
     */
    private void placeSpriteMirrored(int index, int dx, int dy) {
        if (actors2[index].type == 5) {
            actors2[index].left = actors2[index].x + dx + actors2[index].sequence * 40;
            actors2[index].right = actors2[index].x + actors2[index].width - dx + actors2[index].sequence * 40;
            actors2[index].top = actors2[index].y - actors2[index].height + dy;
            actors2[index].bottom = actors2[index].y - dy;
        } else {
            actors2[index].left = actors2[index].x + dx;
            actors2[index].right = actors2[index].x + actors2[index].width - dx;
            actors2[index].top = actors2[index].y - actors2[index].height + dy;
            actors2[index].bottom = actors2[index].y - dy;
        }
    }

    /**
     * Reports whether the hero's current attack reaches the effect, which lets the caller skip the
     * hero hit for that tick. It can only be true when the hero's action is 15 to 19 and
     * attackTimer is exactly 4. The range argument is not read.
     */
    private boolean isNearHero(Effect effect, int range) {
        if (player.action >= 15 && player.action <= 19 && attackTimer == 4)
            switch (effect.direction) {
                case 0:
                    // For direction 0, the hero must be on the effect's left side (the +6 terms
                    // cancel). The attack must reach effect.left, and its vertical span must lie
                    // inside the effect's span.
                    if (player.right + 6 <= effect.left + 6 && attackRight >= effect.left && attackBottom <= effect.bottom && attackTop >= effect.top)
                        return true;
                    break;
                case 1:
                    // Mirror of case 0: the hero must be on the effect's right side, and the
                    // attack's left edge must reach effect.right.
                    if (attackLeft <= effect.right && player.left - 6 >= effect.right - 6 && attackBottom <= effect.bottom && attackTop >= effect.top)
                        return true;
                    break;
                default:
                    // For vertical directions the attack must overlap horizontally and lie at
                    // least 6 pixels inside the effect's top and bottom.
                    if (attackLeft <= effect.right && attackRight >= effect.left
                            && attackBottom <= effect.bottom - 6
                            && attackTop >= effect.top + 6)
                        return true;
                    break;
            }
        return false;
    }

    /**
     * Memberikan damage dari efek kepada hero bila kotak efek berada di area serangan.
     */
    private void hitSprite(Effect effect) {
        // Both direction branches test the same effect box with isInRegion, so every direction
        // uses one hero-region test.
        if (effect.direction <= 1 && isInRegion(effect.left, effect.right, effect.top, effect.bottom) || effect.direction >= 2 && isInRegion(effect.left, effect.right, effect.top, effect.bottom)) {
            if (effect.type != 2 && effect.type != 1) {
                // Equals baseStats[0] + 5. recalcExtraStats runs before maxValues[6] is read.
                hitFactor = 6 + (baseStats[0] - 1);
                recalcExtraStats();
                // Example: baseStats[0] 3 gives hitFactor 8, and power 100 with maxValues[6] 12
                // gives 100*8/20 = 40. Integer division truncates.
                damage = effect.power * hitFactor / (maxValues[6] + hitFactor);
                if (primaryEffects[effect.type] != -1) switch (primaryEffects[effect.type]) {
                    case 0:
                        // The index 21 - 10 is 11, so case 0 scales with bonusValues[11]. Example:
                        // damage 40, bonusValues[11] 5 and bonusPercent 10 pass 40*5*10/100 = 20
                        // to nonZeroOrOne.
                        damage -= nonZeroOrOne(damage * bonusValues[21 - 10] * bonusPercent / 100, bonusValues[21 - 10]);
                        break;
                    case 1:
                        damage -= nonZeroOrOne(damage * bonusValues[21 - 11] * bonusPercent / 100, bonusValues[21 - 11]);
                        break;
                    case 2:
                        damage -= nonZeroOrOne(damage * bonusValues[21 - 9] * bonusPercent / 100, bonusValues[21 - 9]);
                        break;
                    case 3:
                        damage -= nonZeroOrOne(damage * bonusValues[21 - 8] * bonusPercent / 100, bonusValues[21 - 8]);
                        break;
                }
                // Each type mapped here loses a flat 9 * bonusPercent, but only when the matching
                // star (levelStars[4] or levelStars[5]) equals 1.
                if (respawnX[effect.type] != -1)
                    switch (respawnX[effect.type]) {
                        case 0:
                            if (levelStars[4] == 1) damage -= 9 * bonusPercent;
                            break;
                        case 1:
                            if (levelStars[5] == 1) damage -= 9 * bonusPercent;
                            break;
                    }
            } else {
                // Types 1 and 2 ignore power and deal an eighth of maxValues[1]; example 200 gives
                // 25.
                damage = maxValues[1] / 8;
            }
            // Types 0, 2 and 12 start the 100-to-104 impact countdown in updateSprite, so each
            // hits only once.
            if (effect.type == 0 || effect.type == 2 || effect.type == 12) effect.status = 100;
            // Reductions can push damage to zero or below, so every hit deals at least 1.
            if (damage <= 0) damage = 1;
            takeDamage(damage);
            // tambahan action untuk efek
            if (effect.type == 9) {
                effect.sequence = 2;
                effect.data[0] = 0;
            } else if (effect.type == 11) {
                effect.sequence = 2;
                effect.data[0] = 0;
                effect.status = 2;
                effect.y = effect.data[4];
            }
        }
    }

    /**
     * Reports whether an effect has left the 320 by 240 view in its direction of travel.
     * Directions 0 and 1 are horizontal, and 2 and 3 are vertical. Example for direction 0 with
     * margin 40: cameraX2 100 and x 55 give 95 < 100, so the effect counts as gone.
     */
    private boolean isOutOfView(Effect effect, int margin) {
        switch (effect.direction) {
            case 0:
                if (effect.x + margin < cameraX2) return true;
                break;
            case 1:
                if (effect.x > cameraX2 + 320) return true;
                break;
            case 2:
                if (effect.bottom < cameraY) return true;
                break;
            case 3:
                if (effect.y > cameraY + 240) return true;
                break;
        }
        return false;
    }

    /**
     * Moves an effect's frame cursor data[0] through animationTable and handles the end of each
     * sequence. Each type has its own rule: loop, switch to another sequence, hold, or remove by
     * setting y to 10000. The frame field is set from the table at the cursor.
     */
    private void advanceAnimation(Effect effect) {
        switch (effect.type) {
            case 3:
                // When the cursor reaches 4, the anchor's counter data[1] grows by one, up to 4,
                // and another type 3 actor is spawned. The entry at index data[1] is then placed
                // 32 pixels further along. Example: counter 2 while facing direction 1 gives
                // player.x + 84.
                if (effect.data[0] == 4 && actors2[anchorIndex].data[1] < 4) {
                    actors2[anchorIndex].data[1]++;
                    spawnActor(player.direction, player, 3, 1, 21);
                    if (player.direction == 1) {
                        actors2[actors2[anchorIndex].data[1]].x = player.x + 20 + 32 * actors2[anchorIndex].data[1];
                    } else {
                        actors2[actors2[anchorIndex].data[1]].x = player.x - 40 - 32 * actors2[anchorIndex].data[1];
                    }
                }
                if (effect.data[0] == 9) grantReward(2);
                break;
            case 6:
            case 11:
                // While status is below 2, data[2] counts intro ticks. When it reaches the length
                // of sequence row 0 it is clamped and the effect settles into looping sequence 1
                // with status 1.
                if (effect.status < 2) {
                    effect.data[2]++;
                    if (effect.data[2] >= animationTable[effect.type - 3][0].length) {
                        effect.data[2] = animationTable[effect.type - 3][0].length - 1;
                        effect.sequence = 1;
                        effect.status = 1;
                    }
                }
                if (effect.status > 0) {
                    // At the end of a row, status 1 restarts the loop, while any other positive
                    // status (2, set on landing or on a hit) removes the effect.
                    if (effect.data[0] >= animationTable[effect.type - 3][effect.sequence].length) {
                        effect.data[0] = 0;
                        if (effect.status == 1) effect.sequence = 1;
                        else effect.y = 10000;
                    } else {
                        effect.frame = animationTable[effect.type - 3][effect.sequence][effect.data[0]];
                        effect.data[0]++;
                    }
                }
                break;
            case 7:
                if (effect.status > 0) {
                    if (effect.data[0] >= animationTable[effect.type - 3][effect.sequence].length) {
                        effect.data[0] = 0;
                        effect.sequence = 1;
                    } else {
                        effect.frame = animationTable[effect.type - 3][effect.sequence][effect.data[0]];
                        effect.data[0]++;
                    }
                }
                break;
            case 9:
                if (effect.status >= 0) {
                    if (effect.data[0] >= animationTable[effect.type - 3][effect.sequence].length) {
                        // Sequence 2 is the closing animation, so finishing it removes the effect;
                        // any other sequence falls back to looping sequence 1.
                        if (effect.sequence == 2) effect.y = 10000;
                        else {
                            effect.data[0] = 0;
                            effect.sequence = 1;
                        }
                    } else {
                        effect.frame = animationTable[effect.type - 3][effect.sequence][effect.data[0]];
                        effect.data[0]++;
                    }
                }
                break;
            case 10:
                if (effect.status >= 0) {
                    if (effect.data[0] >= animationTable[effect.type - 3][effect.sequence].length) {
                        // Only sequence 0 ends in removal; when other sequences run out, the
                        // cursor is not reset here.
                        if (effect.sequence == 0) effect.y = 10000;
                    } else {
                        effect.frame = animationTable[effect.type - 3][effect.sequence][effect.data[0]];
                        effect.data[0]++;
                    }
                }
                break;
        }
        // Types 3, 4, 5, 8 and 10 reach this shared tail. Type 10 reaches it after its own case
        // above.
        if (effect.type != 6 && effect.type != 7 && effect.type != 9 && effect.type != 11) {
            if (effect.data[0] >= animationTable[effect.type - 3][effect.sequence].length) {
                if (effect.type == 5) {
                    // For type 5, sequence 3 ends the effect once the hero's action is below 23
                    // and otherwise loops. Other sequences loop until isEnemyTurn is set, which
                    // removes the effect and clears the turn flag.
                    if (effect.sequence == 3) {
                        if (player.action < 23) {
                            effect.data[0] = 0;
                            effect.data[6] = 0;
                            effect.y = 10000;
                        } else effect.data[0] = 0;
                    } else {
                        if (!isEnemyTurn) effect.data[0] = 0;
                        else {
                            effect.data[0] = 0;
                            effect.data[6] = 0;
                            effect.y = 10000;
                            isEnemyTurn = false;
                        }
                    }
                } else {
                    // Any other type is reset to sequence 0 and removed. The cursor is 0 at this
                    // point, so the frame read below is always in range.
                    effect.sequence = 0;
                    effect.data[0] = 0;
                    effect.y = 10000;
                }
            }
            effect.frame = animationTable[effect.type - 3][effect.sequence][effect.data[0]];
            effect.data[0]++;
        }
    }

    /**
     * Advances one effect by one tick: it runs the type's animation, checks it against the hero,
     * the map and obstacles, and removes it when it finishes or leaves view.
     */
    private void updateSprite(Effect effect) {
        switch (effect.type) {
            case 0:
            case 1:
            case 2:
                if (effect.status < 100) {
                    // The hero hit is skipped when attacks are disabled, or when the hero's attack
                    // reaches the effect while its status is below 99.
                    if ((effect.status < 99 && isNearHero(effect, 6)) || attackDisabled) ;
                    else hitSprite(effect);
                    if (isOutOfView(effect, 40)) effect.y = 10000;
                    else if (effect.x / tileSize >= 0 && effect.right / tileSize < craftProgress && effect.y > 0) {
                        // Tumbukan dengan petak padat pada peta
                        boolean hit = false;
                        switch (effect.direction) {
                            case 0:
                                // Each direction probes the leading edge of the effect: left,
                                // right, the origin, or bottom with a 4-pixel inset.
                                if (collisionMap2[effect.left / tileSize][effect.y / tileSize] > solidThreshold) hit = true;
                                break;
                            case 1:
                                if (collisionMap2[effect.right / tileSize][effect.y / tileSize] > solidThreshold) hit = true;
                                break;
                            case 2:
                                if (collisionMap2[effect.x / tileSize][effect.y / tileSize] > solidThreshold) hit = true;
                                break;
                            case 3:
                                if (collisionMap2[(effect.x + 4) / tileSize][effect.bottom / tileSize] > solidThreshold) hit = true;
                                break;
                        }
                        if (hit) {
                            if (effect.status < 100) effect.status = 100;
                            // Snaps the effect against the struck tile. Example with tileSize 16:
                            // right 50 gives x = 48 - 15 = 33, and for direction 0, x 37 gives 32
                            // + 16 - 3 = 45.
                            if (effect.direction == 1) effect.x = effect.right / tileSize * tileSize - 18 + 3;
                            else if (effect.direction == 0) effect.x = effect.x / tileSize * tileSize + tileSize - 3;
                            else effect.y = effect.y / tileSize * tileSize + tileSize - 3;
                        }
                    }
                }
                // Any live obstacle (state 1) that overlaps the effect starts its impact
                // countdown; setting i to 100 ends the scan after the first match.
                if (fadeAlpha != 0) for (int i = 0; i < fadeAlpha; i++) {
                    currentObstacleId = activeSpriteIds[i];
                    if (actors[currentObstacleId].state == 1 && effect.intersects(actors[currentObstacleId])) {
                        if (effect.status < 100) effect.status = 100;
                        i = 100;
                    }
                }
                // Status 100 to 103 is the impact phase. It increments each tick, so 100, 101,
                // 102, 103, 104 takes four ticks before the effect is removed with status reset to
                // 0.
                if (effect.status >= 100) {
                    effect.status++;
                    if (effect.status > 103) {
                        effect.status = 0;
                        effect.y = 10000;
                        return;
                    }
                }
                break;
            case 3:
            case 4:
                advanceAnimation(effect);
                // A removed effect gets a zero box so later overlap tests skip it.
                if (effect.y == 10000) {
                    effect.left = 0;
                    effect.right = 0;
                    effect.bottom = 0;
                    effect.top = 0;
                    return;
                }
                break;
            case 5:
                advanceAnimation(effect);
                // After each frame, the box is refit to the new frame with no inset.
                setFrameBounds(effect, 3, 0, 0);
                // While it is not the enemy turn, hitFlag mirrors whether data[6] equals 1. Once
                // the enemy turn starts, the effect is removed and the turn flag is cleared.
                if (!isEnemyTurn) {
                    if (effect.data[6] == 1) {
                        hitFlag = true;
                        return;
                    }
                    hitFlag = false;
                    return;
                }
                effect.data[0] = 0;
                effect.data[6] = 0;
                effect.y = 10000;
                isEnemyTurn = false;
                effect.left = 0;
                effect.right = 0;
                effect.bottom = 0;
                effect.top = 0;
                return;
            case 6:
            case 11:
                advanceAnimation(effect);
                if (effect.sequence == 1) {
                    if (effect.type != 11) {
                        // Type 6 hits the hero on every frame of its loop except the first.
                        if (effect.data[0] != 0 && !attackDisabled) hitSprite(effect);
                        // The effect has landed once its box covers the target point in data[3],
                        // data[4], with a 17-pixel allowance to the right and 6 pixels above. It
                        // then plays sequence 2, grants reward 2 and snaps to the target y.
                        if (effect.left <= effect.data[3] && effect.right > effect.data[3] + 17 && effect.top <= effect.data[4] && effect.bottom >= effect.data[4] - 6) {
                            effect.sequence = 2;
                            effect.data[0] = 0;
                            effect.status = 2;
                            grantReward(2);
                            effect.y = effect.data[4];
                        }
                    } else if (!attackDisabled) hitSprite(effect);
                    else if (isOutOfView(effect, 150)) {
                        effect.sequence = 2;
                        effect.data[0] = 0;
                        effect.status = 2;
                    }
                    if (effect.y == 10000) {
                        effect.left = 0;
                        effect.right = 0;
                        effect.bottom = 0;
                        effect.top = 0;
                    }
                }
                break;
            case 7:
                advanceAnimation(effect);
                if (effect.sequence == 1) {
                    // In sequence 1, the effect is removed once it leaves the view (80 pixels of
                    // slack on the left, 20 pixels short of the bottom). If animFrameCount is 5 or
                    // more, it also sets animState[0] to 2, clears animState[2] and resets the
                    // count.
                    if ((effect.x + 80 < cameraX2 || effect.x > cameraX2 + 320)
                                || (effect.bottom < cameraY || effect.y > cameraY + 240 - 20)) if (animFrameCount < 5) {
                        effect.data[0] = 0;
                        effect.y = 10000;
                    } else {
                        animState[0] = 2;
                        animState[2] = 0;
                        effect.data[0] = 0;
                        effect.y = 10000;
                        animFrameCount = 0;
                    }
                }
                if (effect.y == 10000) {
                    effect.left = 0;
                    effect.right = 0;
                    effect.bottom = 0;
                    effect.top = 0;
                    return;
                }
                break;
            case 9:
                // Type 9 is frozen entirely while canRevive is set.
                if (!canRevive) {
                    advanceAnimation(effect);
                    if (effect.sequence == 1) {
                        // Status 1 follows the hero and keeps isSlotEnabled[data[6]] on. When
                        // data[7] passes 20 (21 ticks), it switches to the closing sequence and
                        // turns the slot off.
                        if (effect.status == 1) {
                            effect.x = player.x;
                            effect.y = player.y;
                            isSlotEnabled[effect.data[6]] = true;
                            effect.data[7]++;
                            if (effect.data[7] > 20) {
                                isSlotEnabled[effect.data[6]] = false;
                                effect.sequence = 2;
                                effect.data[0] = 0;
                                effect.data[7] = 0;
                                effect.data[10] = 0;
                            }
                        } else if (effect.status == 2) {
                            // Status 2 lasts until data[3] passes 5, which is six ticks, then
                            // closes and frees the slot.
                            effect.data[3]++;
                            if (effect.data[3] > 5) {
                                effect.sequence = 2;
                                effect.data[0] = 0;
                                effect.data[3] = 0;
                                effect.data[10] = 0;
                                isSlotEnabled[effect.data[6]] = false;
                            }
                        } else if (isOutOfView(effect, 80)) {
                            effect.y = 10000;
                            isSlotEnabled[effect.data[6]] = false;
                            if (effect.y == 10000) {
                                effect.left = 0;
                                effect.right = 0;
                                effect.bottom = 0;
                                effect.top = 0;
                            }
                        }
                    } else if (!attackDisabled && effect.sequence == 2) hitSprite(effect);
                    if (effect.sequence == 2 && effect.y == 10000) {
                        effect.left = 0;
                        effect.right = 0;
                        effect.bottom = 0;
                        effect.top = 0;
                    }
                }
                break;
            case 10:
                advanceAnimation(effect);
                // Type 10 only hits during sequence 0 and only after its cursor has passed frame
                // 10.
                if (effect.sequence == 0)
                    if (effect.status >= 0 && effect.data[0] > 10)
                        if (!attackDisabled) hitSprite(effect);
                if (effect.sequence == 0)
                    if (effect.y == 10000) {
                        effect.left = 0;
                        effect.right = 0;
                        effect.bottom = 0;
                        effect.top = 0;
                    }
                break;
            case 12:
                if (effect.status < 100) {
                    // Like types 0 to 2, but without the tile or obstacle checks: the effect hits
                    // unless deflected below status 99 or attacks are disabled.
                    if ((effect.status >= 99 || !isNearHero(effect, 6)) && !attackDisabled) hitSprite(effect);
                    if (isOutOfView(effect, 40)) effect.y = 10000;
                }
                if (effect.status >= 100) {
                    effect.status++;
                    if (effect.status > 103) {
                        effect.status = 0;
                        effect.y = 10000;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Memunculkan musuh dan item pada slot entitas yang masih kosong.
     */
    public final void spawnEnemies(BattleActor player, int x, int y) {
        // Fills empty entity slots in order, counting filled slots in lastCheckpoint. Normal mode
        // fills at most three slots and auto mode at most five, and setting slot to 1000 ends the
        // loop. The player used here is the parameter, which hides the field.
        if (!autoMode2) {
            lastCheckpoint = 0;
            for (int slot = 0; slot < entities.length; slot++) {
                if (null == entities[slot]) {
                    if (lastCheckpoint == 0) {
                        // First slot: type 8 with 85 percent chance; otherwise an even split
                        // between levelTier() and levelTier() + 3.
                        if (randomInt(100) < 85)
                            currentType = 8;
                        else if (randomInt(100) < 50)
                            currentType = GameEngine.this.levelTier();
                        else currentType = levelTier() + 3;
                        this.spawnEntity(slot, x, y, 0);
                    } else if (lastCheckpoint == 1) {
                        if (randomInt(100) < 50) currentType = 8;
                        else {
                            int roll = randomInt(100);
                            int bonusLeft = 0;
                            int bonusRight = 0;
                            // Second slot: star 16 lowers the chance of type 6 and star 17 raises
                            // it, each by 5 * bonusPercent. Example: bonusPercent 2 with only star
                            // 17 gives roll < 60, so type 6 comes up 60 percent of the time.
                            if (levelStars[16] == 1)
                                bonusLeft = -bonusPercent * 5;
                            if (levelStars[17] == 1)
                                bonusRight = bonusPercent * 5;
                            if (roll < (50 + bonusLeft + bonusRight)) currentType = 6;
                            else currentType = 7;
                        }
                        this.spawnEntity(slot, x, y, 0);
                    } else if (player.spare > 0) {
                        // Only a level with exactly one monster skill can roll that skill's type
                        // (skill + 152), using the chance scaled from bulletProbs.
                        if (monsterSkills[GameEngine.this.level].length == 1) {
                            if (randomInt(100) < GameEngine.this.scaledBonus(bulletProbs[monsterSkills[GameEngine.this.level][0]], 14))
                                currentType = monsterSkills[GameEngine.this.level][0] + 152;
                            else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 1);
                    } else {
                        if (((checkpointRows[level].length == 1))) {
                            if (randomInt(100) < scaledBonus(checkpointFlags[checkpointRows[level][0]], 16)) {
                                // Type 88 + id appears only if it is not already held in buffSlots
                                // and its event flag is 0. saveSlot must also be -1, and setting
                                // it to 0 blocks further rolls until saveSlot is -1 again.
                                if (!hasItem(88 + checkpointRows[level][0], 1, buffSlots) && eventFlags[88 + checkpointRows[level][0]] == 0 && saveSlot == -1) {
                                    currentType = 88 + checkpointRows[level][0];
                                    saveSlot = 0;
                                } else currentType = 8;
                            } else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 0);
                    }
                    lastCheckpoint++;
                    if (lastCheckpoint >= 3) slot = 1000;
                }
            }
        } else {
            lastCheckpoint = 0;
            for (int slot = 0; slot < entities.length; slot++) {
                if (null == entities[slot]) {
                    if (lastCheckpoint == 0) {
                        // Auto mode, slot 0 rolls the skill type only when the level has exactly
                        // one skill. Slot 1 rolls the second skill only when the level has exactly
                        // two, so with two skills slot 0 is always type 8.
                        if (monsterSkills[GameEngine.this.level].length == 1)
                            if (randomInt(100) < GameEngine.this.scaledBonus(bulletProbs[monsterSkills[GameEngine.this.level][0]], 14))
                                currentType = monsterSkills[GameEngine.this.level][0] + 152;
                            else currentType = 8;
                        else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    } else if (lastCheckpoint == 1) {
                        if (monsterSkills[GameEngine.this.level].length == 2)
                            if (randomInt(100) < GameEngine.this.scaledBonus(bulletProbs[monsterSkills[GameEngine.this.level][1]], 14))
                                currentType = monsterSkills[GameEngine.this.level][1] + 152;
                            else currentType = 8;
                        else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    } else if (lastCheckpoint == 2) {
                        // Slots 2 and 3 use the first and second checkpoint ids of a level that
                        // has at least two, with the same held-item and event-flag checks as
                        // normal mode but no saveSlot limit.
                        if (((checkpointRows[level].length >= 2))) {
                            int checkId = checkpointRows[level][0];
                            if (randomInt(100) < scaledBonus(checkpointFlags[checkId], 16)) {
                                if (!hasItem(88 + checkId, 1, buffSlots) && eventFlags[88 + checkId] == 0) currentType = 88 + checkId;
                                else currentType = 8;
                            } else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    } else if (lastCheckpoint == 3) {
                        if (((checkpointRows[level].length >= 2))) {
                            int checkId = checkpointRows[level][1];
                            if (randomInt(100) < scaledBonus(checkpointFlags[checkId], 16)) {
                                if (!hasItem(88 + checkId, 1, buffSlots) && eventFlags[88 + checkId] == 0) currentType = 88 + checkId;
                                else currentType = 8;
                            } else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    } else if (lastCheckpoint == 4) {
                        // The last slot rolls with scaledBonus(100, 15) before checking that the
                        // level's drop roster is non-empty. It yields 9 plus the first drop id if
                        // that item is absent from itemSlots and its event flag is 0.
                        if ((randomInt(100) < GameEngine.this.scaledBonus(100, 15) && dropRoster[level].length > 0)) {
                            if (!hasItem(9 + dropRoster[GameEngine.this.level][0], 1, itemSlots) && eventFlags[9 + dropRoster[GameEngine.this.level][0]] == 0)
                                currentType = 9 + dropRoster[GameEngine.this.level][0];
                            else currentType = 8;
                        } else currentType = 8;
                        this.spawnEntity(slot, x, y, 2);
                    }
                    lastCheckpoint++;
                    if (lastCheckpoint >= 5) slot = 1000;
                }
            }
        }
    }

    /**
     * Per level, the checkpoint ids used by spawnEnemies; each id indexes checkpointFlags for its
     * chance and offsets type 88.
     */
    int[][] checkpointRows;
    /**
     * Number of slots spawnEnemies has filled in the current call; it also selects which rule
     * applies to the next empty slot.
     */
    int lastCheckpoint;

    private int[] checkpointFlags;

    /**
     * Count of active entries in activeSpriteIds that projectiles of types 0 to 2 are tested
     * against.
     */
    int fadeAlpha;

    /**
     * Top-left of the 320 by 240 view in map pixels, used by isOutOfView and the type 7 view
     * check.
     */
    int cameraX2, cameraY;

    /**
     * Indexed by entity type; a nonzero entry stops spawnEnemies from producing that item type
     * again.
     */
    byte[] eventFlags;


}
