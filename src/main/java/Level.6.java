/*
 * Draws a tile-based battle map and the screens around it: a loading progress bar, a scrolling
 * text page, a two-choice prompt, and the map view itself. render picks one of these from
 * frameDelay first, then from isLoading, finished and animTimer. In the map view it draws tiles,
 * units, the planned path, the cursor, effects and the HUD panels. The camera helpers keep
 * cameraX/cameraY inside the map, and drawMap, the units and the effects all add that shared
 * offset to their 24-pixel tile positions. startTextPage and setText fill dialogLines and set
 * frameDelay to 3, so the next render draws the text page.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Level extends Strings {
   /**
    * Height of the bottom terrain panel; it also sets iconPad, (32 - 24) >> 1 = 4.
    */
   private static byte panelHeight = 32;
   public int screenWidth2;
   public int screenHeight2;
   private int focusX;
   private int focusY;
   private byte mode;
   /**
    * BASE_WIDTH and BASE_HEIGHT serve as the side codes for drawOverlay: 1024 anchors a button
    * frame on the left, 2048 on the right.
    */
   public static int BASE_WIDTH = 1024;
   public static int BASE_HEIGHT = 2048;
   public static final byte[] byteTable;
   private String[] hintTexts;
   private int pixelWidth;
   private int pixelHeight;
   /**
    * Pixel offset added to every map coordinate when drawing; it is zero or negative when the map
    * is wider than the viewport and positive when a small map is centred.
    */
   private int cameraX;
   private int cameraY;
   public int mapHeight;
   private ImageFrame[][] mapFrames;
   private int phase;
   private Sprite2 actionLayer;
   private Sprite2 cursorCopy;
   public Sprite2 extraSprite;
   public Sprite2 buttonsSprite;
   public int cursorX;
   public int cursorY;
   /**
    * Indexed [column][row]; values above 89 are overlay tiles drawn over a base tile.
    */
   private byte[][] layoutTable;
   private byte animTimer;
   private int stage;
   private int activeIndex;
   private Unit[] activeTracks;
   private Unit activeTrack;
   /**
    * Same [column][row] indexing as layoutTable; a positive value gets the alphaSprite overlay on
    * that tile.
    */
   public byte[][] cells;
   private boolean attackDone;
   private boolean isMuted;
   private boolean active;
   /**
    * Holds Unit objects, which the map view draws each frame.
    */
   public Vector messages;
   /**
    * Each element is a short[] {tileX, tileY}, one per path step in order; it is null when no path
    * is shown.
    */
   private Vector pendingActions;
   private byte currentSide;
   private byte[] frameFlags;
   /**
    * Holds Sprite2 effects, drawn in map space above the units and cursor.
    */
   private Vector effects;
   private boolean cancelRequested;
   private boolean hasTarget;
   /**
    * Selects render's screen: 4 progress bar, 3 text page, 20 prompt; any other non-zero value
    * allows the map view, and 1 also enables the bottom-left button.
    */
   private byte frameDelay;
   private boolean finished;
   private int loadIndex;
   private boolean isLoading;
   public ImageFrame extraFrame;
   private Unit hoverUnit;
   private Sprite2 hudIcons;
   public Sprite2 hudIconsSmall;
   private int bannerTimer;
   private Sprite2 alphaSprite;
   private int bannerOffset;
   private boolean bannerActive;
   private Sprite2 arrowIconSprite;
   private int idleTicks;
   private int dropSpeed;
   private int cameraMode;
   private boolean canAct;
   private int frameDelay2;
   private int frameCountdown;
   private int repeatTicks;
   private int frameIndex;
   private String[] dialogLines;
   private boolean dialogDone;
   private byte mode2;
   private int cellWidth;
   private int cellHeight;
   private int rowCount;
   private int rowHeight;
   private int colCount;
   private int colWidth;
   private int actionIndex;
   private int counter2;
   private boolean cooldown2;
   private boolean facingRight;
   private boolean listEnabled;
   private int dropSpeed2;
   private String emptyText;
   private int attackPower;
   private int defense;
   private byte listMode;
   private byte listState;
   private ImageFrame listFrame;
   private boolean hintDismissed;
   private ImageFrame enemyFrame;
   private int delayFrames;
   private int enemyIndex;
   public int cooldown;
   private int dropTicks;
   private boolean scrollActive;
   private Sprite2 mapLayer;
   private boolean hasMap;
   private int hudY;
   public static String[] alphabet;

   private boolean isCameraCentredOn(int x, int y) {
      // Compares against the clamped target, so near a map edge this becomes true even though the
      // point cannot reach the focus position.
      return this.cameraX == this.clampCameraX(x) && this.cameraY == this.clampCameraY(y);
   }

   private boolean isCentredOnTile(int x, int y) {
      // Converts a tile to its centre pixel, for example tile (3, 5) gives (84, 132).
      return this.isCameraCentredOn(x * 24 + 12, y * 24 + 12);
   }

   // Camera offset that puts x at the focus point, kept inside the map; small maps are centred.
   private int clampCameraX(int x) {
      // With pixelWidth 480, screenWidth2 240 and focusX 120: x = 60 gives 60, clamped to 0; x =
      // 420 gives -300, clamped to -240; x = 200 gives -80. A 200-pixel map is centred at (240 -
      // 200) / 2 = 20.
      int cx;
      if (this.pixelWidth > this.screenWidth2) {
         cx = this.focusX - x;
         if (cx > 0) {
            cx = 0;
         } else if (cx < this.screenWidth2 - this.pixelWidth) {
            cx = this.screenWidth2 - this.pixelWidth;
         }
      } else {
         cx = (this.screenWidth2 - this.pixelWidth) / 2;
      }

      return cx;
   }

   private int clampCameraY(int y) {
      // Same rule as clampCameraX, using focusY, pixelHeight and screenHeight2.
      int cy;
      if (this.pixelHeight > this.screenHeight2) {
         cy = this.focusY - y;
         if (cy > 0) {
            cy = 0;
         } else if (cy < this.screenHeight2 - this.pixelHeight) {
            cy = this.screenHeight2 - this.pixelHeight;
         }
      } else {
         cy = (this.screenHeight2 - this.pixelHeight) / 2;
      }

      return cy;
   }

   private void centreCameraOn(int x, int y) {
      // Jumps straight to the clamped position of the tile centre with no animation, unlike
      // smoothScrollCamera.
      int pixelY = y * 24 + 12;
      x = x * 24 + 12;
      Level self = this;
      this.cameraX = self.clampCameraX(x);
      self.cameraY = self.clampCameraY(pixelY);
   }

   // Moves the camera half way towards the target, with the step kept between cameraMode and dropSpeed.
   private void smoothScrollCamera(int x, int y) {
      // canAct stays true only when both axes already sit on the target; any step clears it, so
      // repeated calls show when scrolling has settled.
      this.canAct = true;
      x = this.clampCameraX(x);
      y = this.clampCameraY(y);
      int difX = x - this.cameraX;
      int difY = y - this.cameraY;
      if (difX != 0) {
         // The step is half the remaining distance, kept between cameraMode and dropSpeed in size.
         // With cameraMode 2 and dropSpeed 16, difX = -50 gives -25, which is capped at -16; difX
         // = 10 gives 5, which is kept.
         int step = difX / 2;
         if (difX < 0) {
            if (step > -this.cameraMode) {
               step = -this.cameraMode;
            } else if (step < -this.dropSpeed) {
               step = -this.dropSpeed;
            }
         } else if (step < this.cameraMode) {
            step = this.cameraMode;
         } else if (step > this.dropSpeed) {
            step = this.dropSpeed;
         }

         this.cameraX += step;
         this.canAct = false;
      }

      if (difY != 0) {
         int step = difY / 2;
         if (difY < 0) {
            if (step > -this.cameraMode) {
               step = -this.cameraMode;
            } else if (step < -this.dropSpeed) {
               step = -this.dropSpeed;
            }
         } else if (step < this.cameraMode) {
            step = this.cameraMode;
         } else if (step > this.dropSpeed) {
            step = this.dropSpeed;
         }

         this.cameraY += step;
         this.canAct = false;
      }

   }

   private void setTile(int x, int y) {
      this.cursorX = x;
      this.cursorY = y;
      // The action layer is placed at the tile's top-left in map space; render adds the camera
      // offset when it draws it.
      this.actionLayer.setOffset(x * 24, y * 24);
      this.hoverUnit = this.findUnit(this.cursorX, this.cursorY, (byte)0, (byte)-1);
   }

   private void drawMap(Graphics graphics) {
      // Visible tile range. With cameraX -100 and screenWidth2 240: startCol is 100 / 24 = 4,
      // startX is -100 % 24 = -4, so the first column begins 4 pixels off screen, and endCol is
      // 339 / 24 = 14. Rows are clamped to the map, columns are not.
      int startCol = -this.cameraX / 24;
      int startRow;
      if ((startRow = -this.cameraY / 24) < 0) {
         startRow = 0;
      }

      int endCol = (this.screenWidth2 - this.cameraX - 1) / 24;
      int endRow;
      if ((endRow = (this.screenHeight2 - this.cameraY - 1) / 24) >= this.mapHeight) {
         endRow = this.mapHeight - 1;
      }

      int startX;
      if (this.cameraX < 0) {
         startX = this.cameraX % 24;
      } else {
         startX = this.cameraX;
      }

      int drawY;
      if (this.cameraY < 0) {
         drawY = this.cameraY % 24;
      } else {
         drawY = this.cameraY;
      }

      int overlayFrame = 0;
      // The highlight overlay uses alphaSprite frame 1 when isMuted, otherwise frame 0.
      if (this.isMuted) {
         overlayFrame = 1;
      }

      byte ind = 0;

      // Any failing index ends the drawing of this frame; the handler prints the tile value it
      // reached and the table size.
      try {
         for(int y = startRow; y <= endRow; ++y) {
            int x = startX;

            for(int i = startCol; i <= endCol; ++i) {
               // Tiles above 89 are drawn over a base ground tile
               if ((ind = this.layoutTable[i][y]) > 89) {
                  // The base tile is frame 31 on stage 6 and frame 35 otherwise; the overlay frame
                  // is the value minus 10, so a layout value of 95 draws frame 85.
                  if (this.stage == 6) {
                     this.mapFrames[this.phase][31].paint(graphics, x, drawY);
                  } else {
                     this.mapFrames[this.phase][35].paint(graphics, x, drawY);
                  }

                  this.mapFrames[this.phase][ind - 10].paint(graphics, x, drawY);
               } else {
                  this.mapFrames[this.phase][ind].paint(graphics, x, drawY);
               }

               this.attackDone = true;
               if (this.attackDone && this.cells[i][y] > 0) {
                  this.alphaSprite.drawFrame(graphics, overlayFrame, x, drawY, 0);
               }

               x += 24;
            }

            drawY += 24;
         }

      } catch (Exception e) {
         System.out.println(ind + "==错误块");
         System.out.println(this.layoutTable.length + "==宽");
         System.out.println(this.layoutTable[0].length + "==高");
      }
   }

   private void drawLoadingBar(Graphics graphics) {
      // idleTicks is shown as a percentage after string 28; anchor 17 is HCENTER|TOP, centred on
      // the screen.
      graphics.setFont(Game.boldFont);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(16777215);
      Game.drawText(graphics, Strings.lookupString(28) + this.idleTicks + "%", this.screenWidth / 2, (this.screenHeight - Game.boldFont.getHeight()) / 2, 17);
   }

   // Blends each RGB channel from one colour towards another by step / steps.
   public static int blendColor(int from, int to, int step, int steps) {
      // The endpoints are returned exactly, so step 0 and step == steps never lose a bit to the
      // integer division.
      if (step == 0) {
         return from;
      } else if (step == steps) {
         return to;
      } else {
         // Each channel is kept in place by its mask instead of being shifted. Blending from black
         // to 0xdfe0ca at step 8 of 16 gives red 0x6f8000 masked to 0x6f0000, green 0x7000 and
         // blue 0x65, so the result is 0x6f7065.
         int red = from & 16711680;
         int green = from & '\uff00';
         int blue = from & 255;
         return (((to & 16711680) - red) * step / steps & 16711680) + red | (((to & '\uff00') - green) * step / steps & '\uff00') + green | ((to & 255) - blue) * step / steps + blue;
      }
   }

   private void startTextPage(int page, int cellWidth, int cellHeight) {
      // Builds a text page from string page + 127 and stores the current frameDelay in mode2
      // before switching render to mode 3.
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
      if (this.cellWidth == 3) {
         this.cellWidth = 1;
      }

      if (this.cellHeight == 3) {
         this.cellHeight = 1;
      }

      if (this.cellHeight == 2) {
         this.cellHeight = 2;
      }

      this.mode2 = this.frameDelay;
      this.frameDelay2 = Game.lineSpacing;
      this.rowCount = 0;
      // loadIndex 16 matches the 16 steps render passes to blendColor, so the text starts at full
      // brightness.
      this.loadIndex = 16;
      String text = Strings.lookupString(page + 127);
      // The text area holds screenHeight / lineSpacing lines; with height 320 and spacing 16, that
      // is 20 lines, and the first line starts at 304. enemyIndex takes the same value as the
      // lower edge, so the loop in render stops any line that starts at or below it.
      this.repeatTicks = this.screenHeight / this.frameDelay2;
      this.frameCountdown = this.screenHeight - this.frameDelay2;
      this.dialogLines = Strings.wrapText(text, this.screenWidth, Game.italicFont, false);
      this.enemyIndex = this.frameCountdown;
      this.frameIndex = 0;
      this.dialogDone = false;
      Strings.instance.clearKeys();
      this.frameDelay = 3;
      // Only pages 0 and 1 start track 0.
      if (page < 2) {
         Game.playTrack(0, 0);
      }

   }

   private void setText(String text) {
      // Works like startTextPage for text the caller supplies, but sets both cell values to 3 and
      // leaves enemyIndex as it was, so the earlier lower limit still bounds the lines.
      this.mode2 = this.frameDelay;
      this.dialogLines = Strings.wrapText(text, this.screenWidth, Game.italicFont, false);
      this.loadIndex = 16;
      this.dialogDone = false;
      this.cellWidth = 3;
      this.cellHeight = 3;
      this.rowCount = 0;
      this.frameDelay2 = Game.lineSpacing;
      this.repeatTicks = this.screenHeight / this.frameDelay2;
      this.frameCountdown = this.screenHeight - this.frameDelay2;
      this.frameIndex = 0;
      Strings.instance.clearKeys();
      this.frameDelay = 3;
   }

   public final void render(Graphics graphics) {
      // In mode 4, with screenHeight 320 the bar is 320 / 18 = 17 pixels high, never under 12. At
      // 50% on a 240-pixel screen the fill is 50 * 234 / 100 = 117 pixels wide.
      if (this.frameDelay == 4) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setFont(Game.boldFont);
         graphics.setColor(0);
         graphics.drawString(Strings.lookupString(28), this.screenWidth / 2, this.screenHeight / 2 - 1, 33);
         int barHeight;
         if ((barHeight = this.screenHeight / 18) < 12) {
            barHeight = 12;
         }

         int barY = this.screenHeight / 2 + 1;
         graphics.setColor(13553358);
         MenuPanel.fillRoundedRect(graphics, 1, barY, this.screenWidth - 2, barHeight);
         graphics.setColor(2370117);
         MenuPanel.fillRoundedRect(graphics, 2, barY + 2, this.idleTicks * (this.screenWidth - 6) / 100, barHeight - 4);
      } else if (this.frameDelay == 3) {
         Graphics textGraphics = graphics;
         Level self = this;
         textGraphics.setFont(Game.italicFont);
         textGraphics.setColor(0);
         textGraphics.fillRect(0, 0, self.screenWidth, self.screenHeight);
         textGraphics.setClip(0, 0, self.screenWidth, self.screenHeight);
         int fade = self.loadIndex;
         // When the text is done and cellHeight is 2, the fade level drops by 24 and is clamped at
         // 0, giving black text.
         if (self.dialogDone && self.cellHeight == 2 && (fade -= 24) < 0) {
            fade = 0;
         }

         int lineY = self.frameCountdown;
         int index = self.frameIndex;

         // Draws from frameIndex at most repeatTicks lines, stopping at the end of dialogLines or
         // at the enemyIndex lower limit.
         for(; index < self.frameIndex + self.repeatTicks && index < self.dialogLines.length && lineY < self.enemyIndex; lineY += self.frameDelay2) {
            int visible = self.frameDelay2;
            // A line nearer the top than one line height shows lineY pixels; a line crossing the
            // lower limit shows what is left above it.
            if (lineY < 0 + self.frameDelay2) {
               visible = lineY;
            } else if (lineY + self.frameDelay2 > self.enemyIndex) {
               visible = self.enemyIndex - lineY;
            }

            int color;
            // Lines partly outside the text area fade towards black
            if (visible < self.frameDelay2) {
               int lineHeight = self.frameDelay2;
               int part = visible;
               // Scales each channel of the text colour by visible / lineHeight; a line half
               // visible (8 of 16 pixels) gets 0x6f7065.
               color = (0xdfe0ca & 16711680) * part / lineHeight & 16711680 | (0xdfe0ca & '\uff00') * part / lineHeight & '\uff00' | part * 202 / lineHeight;
            } else {
               color = 14672074;
            }

            if (self.dialogDone) {
               color = blendColor(0, color, fade, 16);
            }

            textGraphics.setColor(color);
            Game.drawText(textGraphics, self.dialogLines[index], self.centerX, lineY + 3, 17);
            ++index;
         }

         if (!self.dialogDone) {
            // The left button frame 2 is shown only while the text is still running.
            self.drawOverlay(textGraphics, BASE_WIDTH, 2, self.screenHeight);
         }
      } else if (this.frameDelay == 20) {
         Graphics promptGraphics = graphics;
         Strings screen = this;
         promptGraphics.setColor(0);
         promptGraphics.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
         promptGraphics.setColor(16777215);
         // Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, so the two choices sit in the
         // bottom corners.
         Game.drawText(promptGraphics, "是否开启音乐", screen.screenWidth >> 1, screen.screenHeight >> 1, 17);
         Game.drawText(promptGraphics, "是", 10, screen.screenHeight, 36);
         Game.drawText(promptGraphics, "否", screen.screenWidth - 10, screen.screenHeight, 40);
      } else if (this.isLoading) {
         this.drawLoadingBar(graphics);
      } else if (this.finished) {
         // Until loadIndex reaches delayFrames, loadIndex is passed to drawFogShadow; after that
         // the screen is black for animTimer 10 or 11, otherwise it shows the loading bar.
         if (this.loadIndex >= this.delayFrames) {
            if (this.animTimer == 11 || this.animTimer == 10) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            } else {
               this.drawLoadingBar(graphics);
            }
         } else {
            this.drawFogShadow(graphics, 0, this.loadIndex);
         }
      } else {
         // At frameDelay 0 the map is skipped and only the overlay buttons and banner below are
         // drawn.
         if (this.frameDelay != 0) {
            if (this.animTimer == 14) {
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            } else if ((this.animTimer == 10 || this.animTimer == 20) && this.counter2 >= 1) {
               this.drawLoadingBar(graphics);
            } else if (this.animTimer == 11 && !this.finished) {
               String message = Strings.lookupString(29);
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               graphics.setFont(Game.boldFont);
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               if (this.mode == 0) {
                  graphics.setColor(16777215);
                  int messageY = this.centerY - Game.boldFont.getHeight() / 2;
                  Game.drawText(graphics, message, this.centerX, messageY, 17);
               }
            } else {
               // The map draws only in the screenWidth2 × screenHeight2 viewport; a centred small
               // map leaves borders, so the viewport is cleared to black first.
               graphics.setClip(0, 0, this.screenWidth2, this.screenHeight2);
               if (this.pixelWidth < this.screenWidth2 || this.pixelHeight < this.screenHeight2) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
               }

               if (this.cooldown2) {
                  // The offsets are the remainders of two random draws; the translation is undone
                  // right away so the layers after the map are not shaken.
                  int shakeX = Game.nextRandom() % 10;
                  int shakeY = Game.nextRandom() % 4;
                  graphics.translate(shakeX, shakeY);
                  this.drawMap(graphics);
                  graphics.translate(-shakeX, -shakeY);
               } else {
                  this.drawMap(graphics);
               }

               int count = this.messages.size();

               for(int i = 0; i < count; ++i) {
                  Unit unit;
                  // Units in state 3 are skipped, and the active unit is drawn later so it appears
                  // above the other units and the path.
                  if ((unit = (Unit)this.messages.elementAt(i)).state != 3 && unit != this.activeTrack) {
                     unit.drawEffect(graphics, this.cameraX, this.cameraY);
                  }
               }

               count = this.messages.size();

               // Stats are drawn in a second pass so no unit's sprite covers another unit's stats.
               for(int i = 0; i < count; ++i) {
                  ((Unit)this.messages.elementAt(i)).paintStats(graphics, this.cameraX, this.cameraY);
               }

               // Path segments join each step to its neighbours; the last step shows the cursor
               if (this.pendingActions != null) {
                  graphics.setColor(14745682);
                  // With colCount 8 the segment is 14 pixels and the inset 10. A join toward the
                  // right neighbour covers left + 10 to left + 24, and one toward the left covers
                  // left to left + 14. Each tile draws joins to both its previous and next step,
                  // so neighbouring tiles meet at their shared edge. Steps that are not adjacent
                  // draw no join.
                  int segment = 12 + this.colCount / 4;
                  int inset = 24 - segment;
                  int steps = this.pendingActions.size();

                  for(int step = 0; step < steps; ++step) {
                     short[] pos = (short[])this.pendingActions.elementAt(step);
                     int left = pos[0] * 24 + this.cameraX;
                     int top = pos[1] * 24 + this.cameraY;
                     int midX = left + 12;
                     int midY = top + 12;
                     if (step != 0) {
                        short[] prev = (short[])this.pendingActions.elementAt(step - 1);
                        if (prev[0] == pos[0] + 1) {
                           graphics.fillRect(left + inset, midY - this.colWidth, segment, this.colCount);
                        } else if (prev[0] == pos[0] - 1) {
                           graphics.fillRect(left, midY - this.colWidth, segment, this.colCount);
                        } else if (prev[1] == pos[1] + 1) {
                           graphics.fillRect(midX - this.colWidth, top + inset, this.colCount, segment);
                        } else if (prev[1] == pos[1] - 1) {
                           graphics.fillRect(midX - this.colWidth, top, this.colCount, segment);
                        }
                     }

                     // The last step draws cursorCopy at the tile centre and no forward join; the
                     // clip is reset first so the cursor is not cut off.
                     if (step == steps - 1) {
                        graphics.setClip(0, 0, this.screenWidth2, this.screenHeight2);
                        this.cursorCopy.drawCurrent(graphics, midX, midY, 3);
                     } else {
                        short[] next = (short[])this.pendingActions.elementAt(step + 1);
                        if (next[0] == pos[0] + 1) {
                           graphics.fillRect(left + inset, midY - this.colWidth, segment, this.colCount);
                        } else if (next[0] == pos[0] - 1) {
                           graphics.fillRect(left, midY - this.colWidth, segment, this.colCount);
                        } else if (next[1] == pos[1] + 1) {
                           graphics.fillRect(midX - this.colWidth, top + inset, this.colCount, segment);
                        } else if (next[1] == pos[1] - 1) {
                           graphics.fillRect(midX - this.colWidth, top, this.colCount, segment);
                        }
                     }
                  }
               }

               if (this.activeTrack != null) {
                  this.activeTrack.drawEffect(graphics, this.cameraX, this.cameraY);
                  this.activeTrack.paintStats(graphics, this.cameraX, this.cameraY);
               }

               if (this.hasMap) {
                  this.mapLayer.drawFrame(graphics, 0, this.cameraX + 12, this.cameraY + 12, 3);
               }

               if (this.active) {
                  this.actionLayer.drawCurrent(graphics, this.cameraX + 12, this.cameraY + 12, 3);
                  // On stage 0, until the hint is dismissed, the listed actionIndex values draw
                  // mapLayer again above the cursor.
                  if (!this.hintDismissed && this.stage == 0 && (this.actionIndex == 41 || this.actionIndex == 45 || this.actionIndex == 52 || this.actionIndex == 59)) {
                     this.mapLayer.drawFrame(graphics, 0, this.cameraX + 12, this.cameraY + 12, 3);
                  }
               }

               int effectCount = this.effects.size();

               // Effects are drawn last in map space, each moved by its own yOffset.
               for(int i = 0; i < effectCount; ++i) {
                  Sprite2 effect;
                  (effect = (Sprite2)this.effects.elementAt(i)).drawEffect(graphics, this.cameraX, this.cameraY + effect.yOffset);
               }

               // The clip goes back to the full screen because the HUD panels reach outside the
               // map viewport.
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               int iconPad = (panelHeight - 24) >> 1;
               graphics.setFont(Game.boldFont);
               int panelWidth = 20 + Game.sampleWidth;
               int panelEdge;
               if (this.facingRight) {
                  panelEdge = 10;
               } else {
                  panelEdge = this.screenWidth - 10;
               }

               // The panel begins 10 pixels from the left or right edge, depending on facingRight,
               // and moves left by two pixels for each bannerTimer tick.
               int panelX = panelEdge - (this.bannerTimer << 1);
               if (this.active) {
                  MenuPanel.drawBox(graphics, panelX, this.screenHeight - panelHeight, panelWidth + 1, panelHeight, 12, 136876, 136876, this.bannerTimer, panelHeight);
                  int textX = panelX + 2;
                  int textY = this.screenHeight - (panelHeight + Game.boldFont.getHeight() >> 1);
                  graphics.setColor(16711680);
                  // The terrain name and value come from the table index paletteValue gives for
                  // the cursor tile.
                  Game.drawText(graphics, this.hintTexts[paletteValue(this.cursorX, this.cursorY)], textX, textY, 21);
                  String value = "." + byteTable[paletteValue(this.cursorX, this.cursorY)];
                  int valueX = textX + (panelWidth - 2);
                  int valueY = textY + (Game.boldFont.getHeight() >> 1);
                  Game.drawAligned(graphics, value, valueX, valueY, 0, 10);
                  // iconPad is 0 only when panelHeight is 24 or 25.
                  if (iconPad == 0) {
                     graphics.setColor(0);
                     graphics.drawRect(valueX, valueY, 24, 24);
                  }

                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               int boxHeight = Game.lineSpacing + 4 + Game.glyphHeight((byte)1);
               int boxWidth = (Game.sampleWidth << 1) + panelHeight;
               // Works out to -3 * dropSpeed2, so the box sits at x = 0 and slides off to the left
               // as dropSpeed2 grows.
               int boxX = 10 - (this.dropSpeed2 * 3 + 10);
               if (this.active && this.listEnabled) {
                  MenuPanel.drawBox(graphics, boxX, this.hudY, boxWidth, boxHeight, 3, 0, 0, 0, 0);
                  graphics.setFont(Game.boldFont);
                  graphics.setColor(65280);
                  if (this.listMode == 0) {
                     this.listFrame.paintAnchored(graphics, boxX + 2, this.hudY + (boxHeight >> 1), 18);
                  } else {
                     this.enemyFrame.paintAnchored(graphics, boxX + 2, this.hudY + (boxHeight >> 1), 6);
                  }

                  Game.drawGradientText(graphics, this.emptyText, boxX + 28, this.hudY + 2, 16739842, 16776960, 21);
                  // The level suffix is drawn at the right edge only when the name does not
                  // already end with it.
                  if (!this.emptyText.endsWith(alphabet[this.attackPower])) {
                     Game.drawGradientText(graphics, alphabet[this.attackPower], boxX + boxWidth - 2, this.hudY + 2, 16739842, 16776960, 25);
                  }

                  this.hudIcons.drawFrame(graphics, 2, boxX + 34, this.hudY + boxHeight, 40);
                  Game.drawAligned(graphics, this.defense + "", boxX + 44, this.hudY + boxHeight - 2, 0, 40);
                  this.hudIconsSmall.drawFrame(graphics, 0, boxX + boxWidth - 27, this.hudY + boxHeight, 40);
                  Game.drawAligned(graphics, this.listState + "", boxX + boxWidth - 3, this.hudY + boxHeight - 2, 0, 40);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               // In animTimer state 6 the preview shows two bars. The top bar compares the active
               // unit with the target. The bottom bar is the reverse, placed so it overlaps the
               // button strip by 2 pixels. With screenHeight2 300, button height 20 and rowHeight
               // 24, it starts at 258.
               if (this.animTimer == 6 && this.activeTracks[this.activeIndex].state != 4) {
                  this.drawUnitStats(graphics, this.activeTrack, this.activeTracks[this.activeIndex], 0, 0);
                  int lowerTop = this.screenHeight2 - this.buttonsSprite.cellHeight - this.rowHeight + 2;
                  this.drawUnitStats(graphics, this.activeTracks[this.activeIndex], this.activeTrack, lowerTop, 1);
               }

               if (this.animTimer == 21) {
                  graphics.setColor(0);
                  // Two black bars of height dropTicks close in from the top and bottom edges.
                  graphics.fillRect(0, 0, this.screenWidth, this.dropTicks);
                  graphics.fillRect(0, this.screenHeight - this.dropTicks, this.screenWidth, this.dropTicks);
                  if (this.cooldown == 1 && !this.scrollActive) {
                     Game.drawGradientText(graphics, "按0键跳过", this.focusX, this.screenHeight - 35, 16739842, 16776960, 18);
                  }
               }
            }
         }

         // The soft-key buttons are drawn only while isActiveCanvas holds: cancel on the right,
         // target on the left, and frame 3 in mode 1 unless the current side's flag is set and
         // animTimer is not 0, and never while animTimer is 11.
         if (this.isActiveCanvas()) {
            if (this.cancelRequested) {
               this.drawOverlay(graphics, BASE_HEIGHT, 1, this.screenHeight2);
            }

            if (this.hasTarget) {
               this.drawOverlay(graphics, BASE_WIDTH, 0, this.screenHeight2);
            }

            if (this.frameDelay == 1 && (this.frameFlags[this.currentSide] == 0 || this.animTimer == 0) && this.animTimer != 11) {
               this.drawOverlay(graphics, BASE_WIDTH, 3, this.screenHeight2);
            }
         }

         // The banner is drawn last so it covers the map and the HUD.
         if (this.bannerActive) {
            this.drawFogShadow(graphics, 1, this.bannerOffset);
         }
      }
   }

   public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      // Three nested fills leave a 1-pixel outer ring of the first colour, a 2-pixel ring of the
      // second colour and a centre of the first colour.
      graphics.setColor(4344163);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(16115637);
      graphics.fillRect(1, 1, width - 2, height - 2);
      graphics.setColor(4344163);
      graphics.fillRect(3, 3, width - 6, height - 6);
   }

   // Draws a bar with the unit's damage range, defence and level in three columns.
   private void drawUnitStats(Graphics graphics, Unit unit, Unit target, int top, int mode) {
      int barHeight = this.rowHeight - 2;
      // The bar colour shows whether the unit is on team 0.
      graphics.setColor(unit.team == 0 ? 7865105 : 136540);
      graphics.fillRect(0, top, this.screenWidth2, barHeight);
      graphics.setColor(0);
      graphics.fillRect(0, barHeight + top, this.screenWidth2, 2);
      int columnX = 10;
      int centreY = barHeight / 2 + top;

      for(int column = 0; column < 3; ++column) {
         this.hudIcons.drawFrame(graphics, column, columnX + 1, centreY, 6);
         int textStart = columnX + (this.hudIcons.cellWidth + 2);
         int rowTop = top + 1;
         int columnWidth;
         // Column widths are fixed for screens up to 120 or 132 pixels wide, and otherwise scaled
         // from a 176-pixel layout. With screenWidth2 240 the first column is 61 * 240 / 176 = 83
         // pixels, and the last column takes what remains, minus 20.
         if (column == 0) {
            if (this.screenWidth <= 120) {
               columnWidth = 54;
            } else if (this.screenWidth <= 132) {
               columnWidth = 56;
            } else {
               columnWidth = 61 * this.screenWidth2 / 176;
            }
         } else if (column == 1) {
            if (this.screenWidth <= 120) {
               columnWidth = 25;
            } else if (this.screenWidth <= 132) {
               columnWidth = 28;
            } else {
               columnWidth = 47 * this.screenWidth2 / 176;
            }
         } else {
            columnWidth = this.screenWidth2 - 20 - textStart;
         }

         int innerHeight = barHeight - 2;
         int textX = textStart + 1;
         if (column == 0 || this.screenWidth > 132) {
            textX += 4;
         }

         int modifier = 0;
         String text;
         if (column == 0) {
            // In the bottom bar, mode 1, the range shows "0-0" when the target cannot reach the
            // unit's tile.
            if (mode != 0 && !target.isInRange(unit.tileX, unit.tileY)) {
               text = "0-0";
            } else {
               int bonus;
               // One modifier shifts both ends of the range; min 5, max 8 and a bonus of 2 give
               // "7-10".
               modifier = bonus = unit.getDamageModifier(target);
               text = (unit.minDamage + bonus) + "-" + (unit.maxDamage + bonus);
            }
         } else if (column == 1) {
            int terrain = unit.getTerrainBonus();
            text = "" + (unit.defense + terrain);
         } else {
            text = "" + unit.level;
         }

         Game.drawGlyphString(graphics, text, textX, rowTop + 2, 1);
         // Only the damage column sets modifier, so the up or down arrow (frame 0 or 1) appears
         // only there.
         if (modifier > 0) {
            this.arrowIconSprite.drawFrame(graphics, 0, this.screenWidth >> -9, rowTop + innerHeight / 2, 6);
         } else if (modifier < 0) {
            this.arrowIconSprite.drawFrame(graphics, 1, this.screenWidth >> -9, rowTop + innerHeight / 2, 6);
         }

         // The next column starts where this column's width ends, measured from its text start,
         // not from its icon.
         columnX = textStart + columnWidth;
      }

   }

   // Side 1024 anchors the button frame on the left edge, 2048 on the right edge.
   public final void drawOverlay(Graphics graphics, int side, int frame, int y) {
      // A side other than 1024 or 2048 draws at x = 0 with anchor 0. Anchors 36 and 40 are
      // LEFT|BOTTOM and RIGHT|BOTTOM, so y is the bottom edge of the button.
      int x = 0;
      int anchor = 0;
      if (side == 1024) {
         anchor = 36;
      } else if (side == 2048) {
         x = this.screenWidth;
         anchor = 40;
      }

      this.buttonsSprite.drawFrame(graphics, frame, x, y, anchor);
   }
}
