/*
 * Draws the world layer: visible entities with their badges and effects, an overlay on attacking
 * actors, and multi-part animation frames. Entity rows are int arrays: slot 0 is a type code that
 * chooses the drawing branch, slots 1 and 2 are the position, and other slots choose the badge,
 * tint and lift. Every draw is shifted by the negative camera position, except drawFramePart,
 * which is shifted by its own offsets. Shared fields such as flags, hudColors2, comboIndex and
 * alpha2 choose image variants, colors and transparency.
 */
import javax.microedition.lcdui.Image;

final public class GameEngine {
  int tileSize = 16;
  int phase = 0;
  Image[] badgeImages;
  public Image[] effectImages2, numberImages;
  public VolumeListener canvas;
  /**
   * Only flags[14] and flags[40] are read here: flags[14] picks a block of nine effect images, and
   * flags[40] sets the lift of type 201.
   */
  public int[] flags = new int[70];
  private short auraFrames[][][];
  short clipFrames[][][];
  short animationFrames[][][][];
  public int clipX, clipY, clipW;
  public int clipH;
  public int comboIndex, alpha2;
  /**
   * A null row in entities is skipped; slot 3 drives blinking, 5 a tint index, 6 and 11 badge
   * choices, 7 a vertical lift, 9 an inventory column.
   */
  int cameraX2, cameraY, entities[][];
  Image[] effectImages3;
  int[] hudColors2;
  Effect[] actors2;
  private int attackOffsets[][][];
  public boolean cutscene;
  public GameScreen hud;
  SmsController inventory;
  int equipGroups[][];
  private int animTick;
  private int animIndex2;

  // Draws every entity whose 32x32 box touches the 320x240 view.
  private void drawEntities() {
    // During a cutscene no entity is drawn at all.
    if (!cutscene) {
      for (int index = 0; index < this.entities.length; ++index) {
        // Worked example with cameraX2=100: an entity at x=70 passes because 70+32=102 reaches the
        // view, but one at x=67 ends at 99 and is skipped.
        if (null != this.entities[index] && this.entities[index][1] <= this.cameraX2 + 320 && this.entities[index][1] + 32 >= this.cameraX2 && this.entities[index][2] <= this.cameraY + 240 && this.entities[index][2] + 32 >= this.cameraY) {
          if (this.entities[index][0] < 202) {
            // The lift in slot 7 is rewritten every frame before it is used below: 0 when
            // flags[40] is 2, otherwise 2, which raises the badge two pixels.
            if (this.entities[index][0] == 201 && this.entities[index][8] == 1) {
              if (this.flags[40] == 2) {
                this.entities[index][7] = 0;
              } else {
                this.entities[index][7] = 2;
              }
            }

            // For types 9 to 200, slot 11 chooses badgeImages[27 + value], so 1 gives index 28,
            // drawn 13 left and 30 above the entity.
            if (this.entities[index][0] > 8 && this.entities[index][0] < 201 && this.entities[index][11] > 0) {
              this.canvas.drawImage(this.badgeImages[28 + this.entities[index][11] - 1], this.entities[index][1] - 13, this.entities[index][2] - 30, 0, -this.cameraX2, -this.cameraY);
            }

            // The badge above the entity is shown on odd values only, which makes it blink.
            if (this.entities[index][3] % 2 == 1) {
              // A positive slot 6 takes this branch first, so an entity of a type other than 201
              // with slot 6 set draws no blinking badge.
              if (this.entities[index][6] > 0) {
                if (this.entities[index][0] == 201) {
                  this.canvas.drawImage(this.badgeImages[24 + this.entities[index][6]], this.entities[index][1], this.entities[index][2] - 18 - this.entities[index][7], 0, -this.cameraX2, -this.cameraY);
                }
              } else if (this.entities[index][0] >= 9 && this.entities[index][0] <= 28) {
                this.canvas.drawImage(this.badgeImages[9], this.entities[index][1], this.entities[index][2] - 25 - this.entities[index][7], 0, -this.cameraX2, -this.cameraY);
              } else if (this.entities[index][0] >= 29 && this.entities[index][0] <= 88) {
                this.canvas.drawImage(this.badgeImages[10], this.entities[index][1], this.entities[index][2] - 25 - this.entities[index][7], 0, -this.cameraX2, -this.cameraY);
              } else if (this.entities[index][0] >= 89 && this.entities[index][0] <= 152) {
                this.canvas.drawImage(this.badgeImages[11], this.entities[index][1], this.entities[index][2] - 26 - this.entities[index][7], 0, -this.cameraX2, -this.cameraY);
              } else if (this.entities[index][0] >= 153 && this.entities[index][0] <= 200) {
                // Types 153 to 200 look up hud.imageIndex at type minus 153 and add 12 to get the
                // badge index.
                this.canvas.drawImage(this.badgeImages[this.hud.imageIndex[this.entities[index][0] - 153] + 12], this.entities[index][1], this.entities[index][2] - 26 - this.entities[index][7], 0, -this.cameraX2, -this.cameraY);
              } else if (this.entities[index][0] == 201) {
                this.canvas.drawImage(this.badgeImages[24], this.entities[index][1], this.entities[index][2] - 18 - this.entities[index][7], 0, -this.cameraX2, -this.cameraY);
              } else if (this.entities[index][0] != 6 && this.entities[index][0] != 7) {
                this.canvas.drawImage(this.badgeImages[this.entities[index][0]], this.entities[index][1], this.entities[index][2] - 20 - this.entities[index][7], 0, -this.cameraX2, -this.cameraY);
              } else {
                this.canvas.drawImage(this.badgeImages[this.entities[index][0]], this.entities[index][1], this.entities[index][2] - 25 - this.entities[index][7], 0, -this.cameraX2, -this.cameraY);
              }
            }

            // This uses the same position as the slot 11 badge above, so both can be drawn at the
            // same spot.
            if (this.entities[index][6] > 0) {
              this.canvas.drawImage(this.badgeImages[28 + this.entities[index][6] - 1], this.entities[index][1] - 13, this.entities[index][2] - 30, 0, -this.cameraX2, -this.cameraY);
            }
          } else {
            if (this.entities[index][0] == 203) {
              if (this.entities[index][3] != -1) {
                // A slot 3 value of -1 hides this icon. animTick goes up once for each type-203
                // entity drawn, and only every third value gives a bob of 0 instead of 2, so the
                // icon jitters.
                this.canvas.drawTinted(this.badgeImages[this.hud.imageIndex[this.inventory.codes[1][this.entities[index][9]] - 1] + 12], this.entities[index][1], this.entities[index][2] - 28 - (this.animTick++ % 3 == 0 ? 0 : 2), 0, this.hudColors2[this.entities[index][5]], -this.cameraX2, -this.cameraY);
              }
            } else if (this.entities[index][0] == 202) {
              // Three copies of effect image 19 are stacked 20, 40 and 60 pixels up, tinted with
              // hudColors2[1] when slot 5 is 0 and hudColors2[0] otherwise.
              if (this.entities[index][5] == 0) {
                this.canvas.drawTinted(this.effectImages2[19], this.entities[index][1], this.entities[index][2] - 20, 0, this.hudColors2[1], -this.cameraX2, -this.cameraY);
                this.canvas.drawTinted(this.effectImages2[19], this.entities[index][1], this.entities[index][2] - 40, 0, this.hudColors2[1], -this.cameraX2, -this.cameraY);
                this.canvas.drawTinted(this.effectImages2[19], this.entities[index][1], this.entities[index][2] - 60, 0, this.hudColors2[1], -this.cameraX2, -this.cameraY);
              } else {
                this.canvas.drawTinted(this.effectImages2[19], this.entities[index][1], this.entities[index][2] - 20, 0, this.hudColors2[0], -this.cameraX2, -this.cameraY);
                this.canvas.drawTinted(this.effectImages2[19], this.entities[index][1], this.entities[index][2] - 40, 0, this.hudColors2[0], -this.cameraX2, -this.cameraY);
                this.canvas.drawTinted(this.effectImages2[19], this.entities[index][1], this.entities[index][2] - 60, 0, this.hudColors2[0], -this.cameraX2, -this.cameraY);
              }
            }

            // Example: type 206 with flags[14]=1 uses effectImages2[206-205+9] =
            // effectImages2[10].
            if (this.entities[index][0] >= 204 && this.entities[index][0] <= 212) {
              this.canvas.drawImage(this.effectImages2[this.entities[index][0] - 205 + this.flags[14] * 9], this.entities[index][1], this.entities[index][2] - 1, 36, -this.cameraX2, -this.cameraY);
            } else if (this.entities[index][0] >= 213) {
              // Types from 213 map to effectImages2[type-196], for example 213 to index 17, tinted
              // by the color in slot 5.
              this.canvas.drawTinted(this.effectImages2[this.entities[index][0] - 196], this.entities[index][1], this.entities[index][2] - 16, 0, this.hudColors2[this.entities[index][5]], -this.cameraX2, -this.cameraY);
            }
          }
        }
      }

    }
  }

  // Actions from 101 upward pick an overlay image and offset from attackOffsets[1].
  private void drawActorOverlay(int actor, int option) {
    // The result is kept in a field, and it is only used once the check below passes. Example:
    // action 103 uses row 2, whose columns are a badge index above 28 and x and y offsets from the
    // actor's center.
    this.animIndex2 = this.actors2[actor].action - 101;
    if (this.actors2[actor].action >= 101 && this.animIndex2 <= this.attackOffsets[1].length - 1) {
      this.canvas.drawImage(this.badgeImages[this.attackOffsets[1][this.animIndex2][0] + 28], this.actors2[actor].x + this.actors2[actor].w / 2 + this.attackOffsets[1][this.animIndex2][1], this.actors2[actor].y + this.actors2[actor].hgt / 2 + this.attackOffsets[1][this.animIndex2][2], 0, -this.cameraX2, -this.cameraY);
    }

  }

  private void drawFramePart(int step, int sequence, int animSet, int group, int x, int y, int offsetX, int offsetY, int frameOffset) {
    // A step past the end of the sequence draws nothing.
    if (step < this.animationSequences[sequence].length) {
      // The frame drawn is the sequence entry plus frameOffset. Each part row holds a clip frame
      // id, x and y offsets, and a facing value.
      for (int part = 0; part < this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset].length; ++part) {
        this.setFrameFromArray(this.clipFrames[animSet], this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset][part][0]);
        this.setFacing(1, this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset][part][3], 1);
        // comboIndex chooses the image within equipGroups[group], and the clip fields are read
        // just after setFrameFromArray and setFacing run for the same part.
        this.canvas.drawClipped(this.effectImages3[this.equipGroups[group][this.comboIndex]], this.clipX, this.clipY, this.clipW, this.clipH, x + this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset][part][1], y + this.animationFrames[animSet][this.animationSequences[sequence][step] + frameOffset][part][2], 0, this.alpha2, -offsetX, -offsetY);
      }

    }
  }
}
