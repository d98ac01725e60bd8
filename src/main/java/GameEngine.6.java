/*
 * Draws one frame of a scrolling scene and runs its small spawn pools. drawSprites draws an
 * optional attack effect and every on-screen actor, assembled from animation parts cut out of
 * sprite sheets. Each part first calls setFacing and then setFrameFromQ4, which fill clipX, clipY,
 * clipW and clipH, and those fields must be set before the drawImageClip call that reads them.
 * drawHud draws the health and timer bars, the equipped item icons and the item counts.
 * updateItems spawns and moves entries in the 15-slot enemyPool, which drawItems draws, while
 * drawBullets draws the bullets pool in either screen or camera space.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine {
  int tileSize = 16;
  public String levelName;
  public int level;
  int phase = 0;
  public short[][][] collisionLayers;
  Image[] badgeImages;
  Image[] bSHead;
  Image[] bModuleFront;
  Image buttonImage;
  Image altImage;
  public Image[] bossImages;
  public Image[] itemFrames;
  Image[] iconImages = new Image[38];
  public Image[] bonusFrames;
  public Image[] bulletFrames;
  public Image[] numberImages;
  public VolumeListener canvas;
  public int[] flags = new int[70];
  public int clipX;
  public int clipY;
  public int clipW;
  public int clipH;
  public int comboIndex;
  public BattleActor player;
  /**
   * Index 1 is the divisor for the health bar and index 2 the divisor for the timer bar in
   * drawHud, so neither may be zero.
   */
  int[] maxValues;
  int cooldown;
  int timer;
  int offsetY;
  int offsetX;
  int offsetY2;
  public int alpha2;
  short[] attackWeights;
  int activeCount;
  int cameraX2;
  int cameraY;
  public int[][] itemSlots;
  int[][] bossPhases2;
  Image[] effectImages3;
  Effect[] actors2;
  public boolean canSave;
  int clipIndex;
  int effectCount;
  short[][][] animationTable;
  short[][][][] animations;
  short[][][] foamLayers;
  /**
   * Used by drawSprites for the attack effect: index 1 is the facing passed to setFacing, indices
   * 3 and 4 are the base x and y, and index 5 selects the animation in animations[4].
   */
  private int[] animState;
  private boolean attackReady;
  /**
   * Per-row width added when a part is mirrored, indexed by actor kind minus 3, like the other
   * per-row tables.
   */
  private int[] cloudX;
  int[][] itemTable;
  public int gameState;
  public GameScreen hud;
  public ImageLoader dialogMenu;
  int attackMode;
  /**
   * Subtracted from comboIndex to choose the sheet row for a kind, indexed by kind minus 3.
   */
  private int[] enemyVisible;
  private int[] enemyActive;
  private int blinkTick;

  /**
   * Read in slots 0 to 14 by drawBullets, so it needs at least 15 entries whenever it is non-null.
   */
  Bullet[] bullets;
  /**
   * Fixed pool of 15 reusable entries. An entry with active == 0 is free for updateItems to spawn
   * into.
   */
  Bullet[] enemyPool;

  Image[] bulletImages;
  /**
   * Counts updateItems calls since the last spawn and is reset to 0 when a spawn check runs.
   */
  int bannerTimer;

  int enemyMode;
  private int[] hazardX;
  private int[] enemyXTable;
  private int[] enemyYTable;
  int currentItem;
  private int digitBase;

  /**
   * Draws the attack effect when attackReady is set, then every active actor in actors2 that
   * overlaps the 320-pixel view. Each animation part adds its own x and y offsets to the actor
   * position, and every clipped draw is shifted by -cameraX2 + offsetX and -cameraY.
   */
  private void drawSprites() {
    Image image;
    if (attackReady) {
      // On level index 71 (level + 1 == 72), altImage replaces buttonImage, but only if it has
      // been loaded.
      if (level + 1 == 72) {
        if (altImage != null) {
          image = altImage;
        } else {
          image = buttonImage;
        }
      } else {
        image = buttonImage;
      }

      // Each part row holds the clip index in [0], the x and y offsets in [1] and [2], and the
      // value passed to setFacing in [3].
      for (int part = 0; part < animations[4][animState[5]].length; part++) {
        setFacing(animState[1], animations[4][animState[5]][part][3], 0);
        clipIndex = animations[4][animState[5]][part][0];
        effectCount = foamLayers[4].length;
        // A part whose clip index is not below the number of frames in foamLayers for that row is
        // skipped and draws nothing.
        if (clipIndex < effectCount) {
          setFrameFromQ4(4, clipIndex);

          if (animState[1] == 0) {
            // A sheet id of 18 in bossPhases2 means "draw the shared button image" instead of an
            // entry in effectImages3.
            if (bossPhases2[4][comboIndex] != 18) {
              canvas.drawImageClip(effectImages3[bossPhases2[4][comboIndex]], clipX, clipY, clipW, clipH, animState[3] + animations[4][animState[5]][part][1], animState[4] + animations[4][animState[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
            } else {
              canvas.drawImageClip(image, clipX, clipY, clipW, clipH, animState[3] + animations[4][animState[5]][part][1], animState[4] + animations[4][animState[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
            }
          } else if (bossPhases2[4][comboIndex] != 18) {
            if (attackMode == 0) {
              canvas.drawImageClip(effectImages3[bossPhases2[4][comboIndex]], clipX, clipY, clipW, clipH, animState[3] + attackWeights[0] - (clipW + animations[4][animState[5]][part][1]), animState[4] + animations[4][animState[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
            } else {
              canvas.drawImageClip(effectImages3[bossPhases2[4][comboIndex]], clipX, clipY, clipW, clipH, animState[3] + attackWeights[0] - (clipH + animations[4][animState[5]][part][1]), animState[4] + animations[4][animState[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
            }
          } else if (attackMode == 0) {
            canvas.drawImageClip(image, clipX, clipY, clipW, clipH, animState[3] + attackWeights[0] - (clipW + animations[4][animState[5]][part][1]), animState[4] + animations[4][animState[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
          } else {
            canvas.drawImageClip(image, clipX, clipY, clipW, clipH, animState[3] + attackWeights[0] - (clipH + animations[4][animState[5]][part][1]), animState[4] + animations[4][animState[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
          }
        }
      }
    }

    // The actor loop runs only when activeCount is nonzero. The labelled loops simply walk idx
    // from 0 to the end of actors2.
    if (activeCount != 0) {
      int idx = 0;

      label2040:
      while(true) {
        while(true) {
          if (idx >= actors2.length) {
            break label2040;
          }

          if (actors2[idx].active == 1) {
            // Kind 6 actors get an extra layer at params[3], params[4], drawn only when that point
            // lies within 5 pixels of the view and hp is between 1 and 99.
            if (actors2[idx].kind == 6 && actors2[idx].params[3] - 5 <= cameraX2 + 320 && actors2[idx].params[3] + 5 >= cameraX2 && actors2[idx].hp < 100 && actors2[idx].hp > 0) {
              Effect effect = actors2[idx];
              int offset = 3;
              Effect alias = effect;
              if (alias.active > 0) {
                // The layer's animation is looked up from animationTable using params[2] and
                // cached in params[5] for the part loop.
                alias.params[5] = animationTable[alias.kind - 3][0][alias.params[2]];

                for (int part = 0; part < animations[alias.kind - 3][alias.params[5]].length; part++) {
                  setFacing(alias.mode, animations[alias.kind - 3][alias.params[5]][part][3], 0);
                  clipIndex = animations[alias.kind - 3][alias.params[5]][part][0];
                  effectCount = foamLayers[alias.kind - 3].length;
                  if (clipIndex < effectCount) {
                    setFrameFromQ4(alias.kind - 3, clipIndex);
                    if (alias.kind == 7) {
                      alias.params[6] = comboIndex;
                    } else {
                      alias.params[6] = 1;
                    }

                    if (alias.mode == 0) {
                      canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][alias.params[6]]], clipX, clipY, clipW, clipH, alias.params[3] + animations[alias.kind - 3][alias.params[5]][part][1], alias.params[4] + animations[alias.kind - 3][alias.params[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                    } else if (attackMode == 0) {
                      canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][alias.params[6]]], clipX, clipY, clipW, clipH, alias.params[3] + cloudX[alias.kind - 3] - (clipW + animations[alias.kind - 3][alias.params[5]][part][1]), alias.params[4] + animations[alias.kind - 3][alias.params[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                    } else {
                      canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][alias.params[6]]], clipX, clipY, clipW, clipH, alias.params[3] + cloudX[alias.kind - 3] - (clipH + animations[alias.kind - 3][alias.params[5]][part][1]), alias.params[4] + animations[alias.kind - 3][alias.params[5]][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                    }
                  }
                }
              }
            }

            // Horizontal culling uses the actor's minX and maxX with a 5-pixel margin on each side
            // of the view from cameraX2 to cameraX2 + 320.
            if (actors2[idx].minX - 5 <= cameraX2 + 320 && actors2[idx].maxX + 5 >= cameraX2) {
              // Actors with hp of 100 or more skip normal drawing and only reach the overlay
              // switch below.
              if (actors2[idx].hp < 100) {
                // Kinds 3 to 11 map to table rows 0 to 8 through kind - 3, and that row indexes
                // animations, foamLayers, bossPhases2, cloudX, enemyVisible and enemyActive.
                if (actors2[idx].kind >= 3 && actors2[idx].kind <= 11) {
                  Effect effect = actors2[idx];
                  int offset = 3;
                  Effect alias = effect;
                  if (alias.active > 0) {
                    if (level + 1 == 72) {
                      if (altImage != null) {
                        image = altImage;
                      } else {
                        image = buttonImage;
                      }
                    } else {
                      image = buttonImage;
                    }

                    for (int part = 0; part < animations[alias.kind - 3][alias.frame].length; part++) {
                      // Unlike the attack effect, actors pass a per-row value from enemyActive as
                      // the third setFacing argument.
                      setFacing(alias.mode, animations[alias.kind - 3][alias.frame][part][3], enemyActive[alias.kind - 3]);
                      clipIndex = animations[alias.kind - 3][alias.frame][part][0];
                      effectCount = foamLayers[alias.kind - 3].length;
                      if (clipIndex < effectCount) {
                        setFrameFromQ4(alias.kind - 3, clipIndex);
                        if (alias.mode == 1) {
                          // This condition chooses a sheet that follows comboIndex. Rows 0 and 1
                          // qualify unless comboIndex is 5, row 2 unless it is 0, row 6 unless it
                          // is 2, and rows 7 and 8 always. Row 8 still always uses sheet column 0.
                          if (comboIndex != 5 && (alias.kind - 3 == 0 || alias.kind - 3 == 1) || comboIndex != 0 && alias.kind - 3 == 2 || alias.kind - 3 == 6 && comboIndex != 2 || alias.kind - 3 >= 7) {
                            if (alias.kind - 3 == 8) {
                              canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][0]], clipX, clipY, clipW, clipH, alias.x + animations[alias.kind - 3][alias.frame][part][1], alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                            } else {
                              canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][comboIndex - enemyVisible[alias.kind - 3]]], clipX, clipY, clipW, clipH, alias.x + animations[alias.kind - 3][alias.frame][part][1], alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                            }
                          } else if (alias.kind - 3 == 3) {
                            canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][0]], clipX, clipY, clipW, clipH, alias.x + animations[alias.kind - 3][alias.frame][part][1], alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                          } else if (alias.kind - 3 == 6 && comboIndex == 2) {
                            canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][comboIndex + alias.params[6]]], clipX, clipY, clipW, clipH, alias.x + animations[alias.kind - 3][alias.frame][part][1], alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                          } else if (alias.frame != 5 && alias.frame != 6 && alias.frame != 7 && alias.frame != 8 && alias.kind - 3 == 2 || alias.kind - 3 == 0) {
                            canvas.drawImageClip(image, clipX, clipY, clipW, clipH, alias.x + animations[alias.kind - 3][alias.frame][part][1], alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                          }
                        } else if (comboIndex != 5 && (alias.kind - 3 == 0 || alias.kind - 3 == 1) || comboIndex != 0 && alias.kind - 3 == 2 || alias.kind - 3 == 6 && comboIndex != 2 || alias.kind - 3 >= 7) {
                          if (alias.kind - 3 == 8) {
                            if (attackMode == 0) {
                              canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][0]], clipX, clipY, clipW, clipH, alias.x + cloudX[alias.kind - 3] - (clipW + animations[alias.kind - 3][alias.frame][part][1]), alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                            } else {
                              canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][0]], clipX, clipY, clipW, clipH, alias.x + cloudX[alias.kind - 3] - (clipH + animations[alias.kind - 3][alias.frame][part][1]), alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                            }
                          } else if (attackMode == 0) {
                            canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][comboIndex - enemyVisible[alias.kind - 3]]], clipX, clipY, clipW, clipH, alias.x + cloudX[alias.kind - 3] - (clipW + animations[alias.kind - 3][alias.frame][part][1]), alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                          } else {
                            canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][comboIndex - enemyVisible[alias.kind - 3]]], clipX, clipY, clipW, clipH, alias.x + cloudX[alias.kind - 3] - (clipH + animations[alias.kind - 3][alias.frame][part][1]), alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                          }
                        } else if (alias.kind - 3 == 3) {
                          // In the mirrored branch, rows 3 and 6 pass 0 instead of alpha2 and are
                          // not mirrored.
                          canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][0]], clipX, clipY, clipW, clipH, alias.x + animations[alias.kind - 3][alias.frame][part][1], alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, 0, -cameraX2 + offsetX, -cameraY);
                        } else if (alias.kind - 3 == 6 && comboIndex == 2) {
                          canvas.drawImageClip(effectImages3[bossPhases2[alias.kind - 3][comboIndex + alias.params[6]]], clipX, clipY, clipW, clipH, alias.x + animations[alias.kind - 3][alias.frame][part][1], alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, 0, -cameraX2 + offsetX, -cameraY);
                        } else if (alias.frame != 5 && alias.frame != 6 && alias.frame != 7 && alias.frame != 8 && alias.kind - 3 == 2 || alias.kind - 3 == 0) {
                          canvas.drawImageClip(image, clipX, clipY, clipW, clipH, alias.x + animations[alias.kind - 3][alias.frame][part][1], alias.y + animations[alias.kind - 3][alias.frame][part][2], 0, alpha2, -cameraX2 + offsetX, -cameraY);
                        }
                      }
                    }
                  }
                } else {
                  // Actors outside kinds 3 to 11 draw one whole image chosen by their frame, using
                  // their own alpha and a camera offset without offsetX.
                  canvas.drawImageRegion(bossImages[actors2[idx].frame], actors2[idx].x, actors2[idx].y, 0, actors2[idx].alpha, -cameraX2, -cameraY);
                }
              } else {
                // For hp of 100 or more, only kinds 0, 1, 2 and 12 draw anything, through
                // drawActorOverlay with argument 1.
                switch (actors2[idx].kind) {
                  case 0:
                  case 1:
                  case 2:
                    drawActorOverlay(idx, 1);
                    break;
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  default:
                    break;
                  case 12:
                    drawActorOverlay(idx, 1);
                }
              }
            }
          }

          ++idx;
        }
      }
    }

  }

  /**
   * Draws the status panel in fixed screen coordinates on a 320-pixel-wide layout: the health and
   * timer bars with current/max numbers, the two slot icons, and up to two item counters.
   */
  private void drawHud() {
    canvas.drawImage(bonusFrames[19], 0, 0, 0, 0, 0);
    // When canSave is set, the health section is drawn only while flags[19] is even, so it blinks
    // as that value changes.
    if (!canSave || canSave && flags[19] % 2 == 0) {
      // Bar width scales to 103 pixels: health 30 with max 60 gives 30 * 103 / 60 = 51 pixels.
      canvas.fillRect(8375376, 61, 11, player.health * 103 / maxValues[1], 4);
      // The first queueDialog call leaves hud.drawX where its number ended, and the separator and
      // the max value are placed after that point.
      hud.queueDialog(player.health, 166, 10);
      canvas.drawImage(numberImages[10], hud.drawX + 6, 11, 0, 0, 0);
      hud.queueDialog(maxValues[1], hud.drawX + 10, 10);
      // Below a third of max health, a red outline is drawn on every other call, because blinkTick
      // is post-incremented and tested for evenness.
      if (player.health < maxValues[1] / 3 && blinkTick++ % 2 == 0) {
        canvas.drawRectangle(16711680, 61, 10, 102, 5);
        canvas.drawRectangle(16711680, 61, 9, 102, 7);
      }
    }

    // The timer bar uses the same 103-pixel scale, with maxValues[2] as the divisor.
    canvas.fillRect(16446060, 61, 21, player.timer * 103 / maxValues[2], 4);
    canvas.drawImage(bonusFrames[22], 0, 187, 0, 0, 0);
    canvas.drawImageRegion(bulletFrames[31], 10, 237, 36, 0, 0, 0);
    canvas.drawImageRegion(bulletFrames[32], 310, 237, 40, 0, 0, 0);
    hud.queueDialog(player.timer, 166, 20);
    canvas.drawImage(numberImages[10], hud.drawX + 6, 21, 0, 0, 0);
    hud.queueDialog(maxValues[2], hud.drawX + 10, 20);
    // A slot of -1 means empty. The icon is drawn only when the itemTable row has [0] == 1 and [2]
    // != -1, and it uses bonusFrames offset by 25 plus the row's [1] value.
    if (hud.attackSlot != -1 && itemTable[hud.attackSlot][0] == 1 && itemTable[hud.attackSlot][2] != -1) {
      canvas.drawImage(bonusFrames[25 + itemTable[hud.attackSlot][1]], 65, 216, 0, 0, 0);
    }

    if (hud.coinCount != -1 && itemTable[hud.coinCount][0] == 1 && itemTable[hud.coinCount][2] != -1) {
      canvas.drawImage(bonusFrames[25 + itemTable[hud.coinCount][1]], 95, 216, 0, 0, 0);
    }

    // The count is read from itemSlots[currentItem][1] and drawn as up to three digits. 107 draws
    // 1, 0, 7, while 42 draws 4, 2, and 7 draws only 7. Once a hundreds digit is shown, the tens
    // digit is drawn even when it is zero.
    if (findItemMatch(0)) {
      canvas.drawImage(badgeImages[digitBase], 133, 220, 0, 0, 0);
      if (countItem(itemSlots[currentItem][1]) / 100 != 0) {
        canvas.drawImage(numberImages[countItem(itemSlots[currentItem][1]) / 100], 131, 231, 0, 0, 0);
        canvas.drawImage(numberImages[countItem(itemSlots[currentItem][1]) % 100 / 10], 137, 231, 0, 0, 0);
      } else if (countItem(itemSlots[currentItem][1]) % 100 / 10 != 0) {
        canvas.drawImage(numberImages[countItem(itemSlots[currentItem][1]) % 100 / 10], 137, 231, 0, 0, 0);
      }

      canvas.drawImage(numberImages[countItem(itemSlots[currentItem][1]) % 10], 143, 231, 0, 0, 0);
    }

    // Same layout as the first counter, with badge offset 3 and shifted 31 pixels to the right.
    if (findItemMatch(3)) {
      canvas.drawImage(badgeImages[digitBase + 3], 164, 220, 0, 0, 0);
      if (countItem(itemSlots[currentItem][1]) / 100 != 0) {
        canvas.drawImage(numberImages[countItem(itemSlots[currentItem][1]) / 100], 162, 231, 0, 0, 0);
        canvas.drawImage(numberImages[countItem(itemSlots[currentItem][1]) % 100 / 10], 168, 231, 0, 0, 0);
      } else if (countItem(itemSlots[currentItem][1]) % 100 / 10 != 0) {
        canvas.drawImage(numberImages[countItem(itemSlots[currentItem][1]) % 100 / 10], 168, 231, 0, 0, 0);
      }

      canvas.drawImage(numberImages[countItem(itemSlots[currentItem][1]) % 10], 174, 231, 0, 0, 0);
    }

    canvas.drawImage(bonusFrames[36], 80, 208, 0, 0, 0);
  }

  /**
   * Spawns at most one enemyPool entry per check and advances all active entries. The check runs
   * every 6 calls, or every 12 calls when gameState is 13.
   */
  private void updateItems() {
    ++bannerTimer;
    if (bannerTimer >= 6 && gameState != 13 || bannerTimer >= 12) {
      bannerTimer = 0;

      // Only the first free slot is filled. Setting slot to 100 ends the loop right after that
      // spawn.
      for (int slot = 0; slot < 15; slot++) {
        if (enemyPool[slot].active == 0) {
          if (gameState != 13) {
            // In normal play the spawn is placed ahead of the camera: cameraX2 plus a table x, a
            // random jitter and 200, with y taken from a table plus jitter and 200.
            enemyPool[slot].spawn(cameraX2 + enemyXTable[randomInt(5)] + randomInt(20) + 200, enemyYTable[randomInt(8)] + randomInt(20) + 200, 0);
          } else if (randomInt(3) == 2) {
            enemyPool[slot].spawn(0, enemyYTable[randomInt(4)] + randomInt(10), 1);
          } else {
            enemyPool[slot].spawn(hazardX[randomInt(5)] + randomInt(10), -10, 1);
          }

          // only one new entry per tick
          slot = 100;
        }
      }
    }

    // Every active entry is advanced by 1 and freed once its y is more than 10 pixels above
    // cameraY. enemyMode is set to 1 whenever any entry is active.
    for (int slot = 0; slot < 15; slot++) {
      if (enemyPool[slot].active == 1) {
        enemyMode = 1;
        enemyPool[slot].advance(1);
        if (enemyPool[slot].y < cameraY - 10) {
          enemyPool[slot].active = 0;
        }
      }
    }
  }

  /**
   * Draws active pool entries at their stored x and y with no camera offset, using each entry's
   * image index into bulletImages.
   */
  public final void drawItems() {
    for (int slot = 0; slot < 15; slot++) {
      if (enemyPool[slot].active == 1) {
        canvas.drawImage(bulletImages[enemyPool[slot].image], enemyPool[slot].x, enemyPool[slot].y, 0, 0, 0);
      }
    }
  }

  /**
   * Draws nothing when bullets is null. When dialogMenu.mode is 2 or 5, positions are treated as
   * world coordinates: bullets are culled against the view, allowing 40 pixels of width, and
   * shifted by the camera. In every other mode they are drawn at raw coordinates.
   */
  private void drawBullets() {
    if (bullets != null) {
      for (int slot = 0; slot < 15; slot++) {
        if (bullets[slot].active == 1) {
          if (dialogMenu.mode != 2 && dialogMenu.mode != 5) {
            canvas.drawImage(bulletImages[bullets[slot].image], bullets[slot].x, bullets[slot].y, 0, 0, 0);
          } else if (bullets[slot].x + 40 >= cameraX2 && bullets[slot].x <= cameraX2 + 320) {
            canvas.drawImage(bulletImages[bullets[slot].image], bullets[slot].x, bullets[slot].y, 0, -cameraX2, -cameraY);
          }
        }
      }
    }

  }

}
