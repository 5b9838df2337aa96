import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SettingsStore {
   private static byte mapWidth2;
   private static byte mapHeight2;
   public static byte[][] tiles = null;
   private static short[][] tileFlags = null;
   private static int[] camera = new int[4];
   public static final short[] angleSteps = new short[]{90, 135, 180, 225, 270, 315, 0, 45};
   public static final short[] spriteFramesA = new short[]{147, 147, 147, 147, 148, 148, 148, 148};
   public static final short[] spriteFramesB = new short[]{73, 73, 73, 73, 74, 74, 74, 74};
   public static final short[] frameGroupC = new short[]{110, 110, 110, 110, 111, 111, 111, 111};
   private static byte cursorRow;
   private static Graphics canvas;
   private static short[] tileIds;
   public static byte cursor;
   public static int gameMode;
   public static boolean paused;
   private static int pathX2;
   private static int pathY2;
   private static int halfViewW;
   private static int frameCount;
   private static int offsetX;
   private static int maxTicks;
   private static int lastHit;
   private static int levelHeight;
   public static boolean bufferReady = false;
   public static Image spriteSheet;
   public static Graphics bufferGraphics;
   private static boolean wrapping;
   private static int counter;
   private static int animTicks = 0;
   private static final short[] animSequences = new short[]{519, 4, 2, 533, 4, 2};
   private static byte animStep2 = 0;
   public static int[] tileX = new int[3];
   public static int[] tileY = new int[3];
   public static byte[] enemyDamage = new byte[3];
   private static final byte[][] towerStats = new byte[][]{{18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50}, {0, 30, 2, 0, 50}};
   private static int[] ghostKind;
   private static byte[] unitFlagsA;
   private static int[] unitPixelX;
   private static int[] unitPixelY;
   private static int[] cellX2;
   private static int[] cellY2;
   private static byte[] cellX;
   private static byte[] cellY;
   private static byte[] wanderMinX;
   private static byte[] wanderMinY;
   private static byte[] wanderMaxX;
   private static byte[] wanderMaxY;
   private static byte[] pathLength2;
   private static byte[] entityPath;
   private static int[] animTimer3;
   private static int[] angle2;
   private static byte[] entityAnim;
   private static int focusPixelX;
   private static int focusPixelY;
   private static byte phase;
   private static int activeUnit2;
   private static boolean[] unitAlive;
   private static byte[] cellKind;
   private static byte[] unitMode;
   private static short[] buildingOwner;
   private static int[] reloadTimer;
   private static int[] unitHealth;
   private static boolean[] entityDirty;
   private static boolean[] attackingFlag;
   private static boolean[] animated;
   private static int[] bonusTimer;
   private static int[] cooldown3;
   private static byte[] assignedTarget;
   private static byte[] nearestTargetDist;
   private static byte[] pathIdxA;
   private static byte[][] pathX;
   private static byte[][] pathY;
   private static byte[] pathLen;
   private static int unitCount;
   public static byte actionPhase;
   private static int camX;
   private static int camY;
   public static byte[][] buildingTable;
   public static int buildingCount2;
   private static short[] mapTiles;
   public static boolean keepBuffer;
   public static byte difficulty2;

   // Reads the unit records from the level data and returns the offset just past them.
   private static short loadUnits(byte[] data, short offset) {
      // Each unit record is 6 bytes, plus 4 more when bit 2 of its options byte is set, so the
      // read offset advances by a varying amount per unit.
      unitCount = data[offset++];
      cursorRow = (byte)unitCount;
      cellKind = new byte[unitCount];
      unitMode = new byte[unitCount];
      animTimer3 = new int[unitCount];
      angle2 = new int[unitCount];
      entityAnim = new byte[unitCount];
      nearestTargetDist = new byte[unitCount];
      pathLength2 = new byte[unitCount];
      cooldown3 = new int[unitCount];
      assignedTarget = new byte[unitCount];
      cellX = new byte[unitCount];
      cellY = new byte[unitCount];
      cellX2 = new int[unitCount];
      cellY2 = new int[unitCount];
      ghostKind = new int[unitCount];
      unitFlagsA = new byte[unitCount];
      unitPixelX = new int[unitCount];
      unitPixelY = new int[unitCount];
      wanderMinX = new byte[unitCount];
      wanderMinY = new byte[unitCount];
      wanderMaxX = new byte[unitCount];
      wanderMaxY = new byte[unitCount];
      unitHealth = new int[unitCount];
      entityDirty = new boolean[unitCount];
      entityPath = new byte[unitCount];
      attackingFlag = new boolean[unitCount];
      animated = new boolean[unitCount];
      bonusTimer = new int[unitCount];
      buildingOwner = new short[unitCount];
      reloadTimer = new int[unitCount];
      pathX = new byte[unitCount][8];
      pathY = new byte[unitCount][8];
      pathIdxA = new byte[unitCount];
      pathLen = new byte[unitCount];
      unitAlive = new boolean[unitCount];
      activeUnit2 = -1;
      phase = 0;
      focusPixelX = -1;
      focusPixelY = -1;

      for(int i = 0; i < unitCount; ++i) {
         cellX[i] = data[offset++];
         cellY[i] = data[offset++];
         // Cell to pixel at the centre of a 28-pixel tile, e.g. cell 3 gives 3*28+14 = 98.
         cellX2[i] = cellX[i] * 28 + 14;
         cellY2[i] = cellY[i] * 28 + 14;
         // Pixel positions are kept with 8 fractional bits, e.g. 98 << 8 = 25088.
         unitPixelX[i] = cellX2[i] << 8;
         unitPixelY[i] = cellY2[i] << 8;
         ghostKind[i] = data[offset++];
         unitFlagsA[i] = data[offset++];
         unitMode[i] = data[offset++];
         buildingOwner[i] = -1;
         byte opts = data[offset++];
         if((opts & 1) != 0) {
            // attach to the nearest building of type 12
            byte bestDist = 99;

            for(short k = 0; k < buildingCount2; ++k) {
               if(buildingTable[k][6] == 12) {
                  int distX = Math.abs(cellX[i] - (byte)(buildingTable[k][0] & 255));
                  int distY = Math.abs(cellY[i] - (byte)(buildingTable[k][1] & 255));
                  byte dist = (byte)isqrt(distX * distX + distY * distY);
                  // Strict less-than keeps the earlier building on equal distance.
                  if(dist < bestDist) {
                     buildingOwner[i] = k;
                     if(MenuCanvas.selectedLevel == MenuCanvas.MAX_SQUAD - 1) {
                        // The timer is set each time a closer building is found, which gives the
                        // same value in the end.
                        reloadTimer[i] = 2990;
                     }

                     bestDist = dist;
                  }
               }
            }
         }

         if((opts & 2) != 0) {
            wanderMinX[i] = data[offset++];
            wanderMinY[i] = data[offset++];
            wanderMaxX[i] = data[offset++];
            wanderMaxY[i] = data[offset++];
         } else {
            // -1 in wanderMinX alone marks "no wander box"; the other three bounds are not written
            // in that case.
            wanderMinX[i] = -1;
         }

         cellKind[i] = 0;
         assignedTarget[i] = -1;
         nearestTargetDist[i] = 99;
         entityPath[i] = (byte)randomRange(0, 7);
         // Mode 0 is stored as 2. Mode 3 becomes mode 0 with cellKind 2, and releaseTarget runs
         // after assignedTarget has already been reset to -1.
         if(unitMode[i] == 0) {
            unitMode[i] = 2;
         } else if(unitMode[i] == 3) {
            cellKind[i] = 2;
            unitMode[i] = 0;
            releaseTarget(i);
         }

         // ghostKind must be 0..6 to index towerStats. Column 1 is base health plus 3 per
         // difficulty level, e.g. kind 0 at difficulty 2 gives 10+6 = 16.
         unitHealth[i] = towerStats[ghostKind[i]][1] + difficulty2 * 3;
         if(MenuCanvas.selectedLevel == MenuCanvas.MAX_SQUAD - 1 && ghostKind[i] == 4) {
            // On the last level, kind 4 starts with double health, e.g. (30+0)*2 = 60 at
            // difficulty 0.
            unitHealth[i] <<= 1;
         }
      }

      return offset;
   }

   public static void update() {
      switch(cursor) {
      case 1:
         // Level 0 pauses and shows text 7 instead of scoring.
         if(MenuCanvas.selectedLevel == 0) {
            paused = true;
            cursor = 2;
            TextUtil.showText(7);
         } else {
            applyScore();
         }
         break;
      case 3:
         paused = true;
         // A gameMode of -1 means no pending message.
         if(gameMode > -1) {
            MenuCanvas.pushPending(TextUtil.getText(gameMode), -1, gameMode);
         }
         break;
      default:
         break;
      }

   }

   public static void setState(byte newState, int newMode) {
      cursor = newState;
      gameMode = newMode;
   }

   private static void createBuffer(int width, int height, int mapW, int mapH, int offX, int maxT, boolean wrapArg, int cnt) {
      // Unless keepBuffer is set, the next drawWrapped re-renders the whole buffer.
      if(!keepBuffer) {
         bufferReady = false;
      }

      pathX2 = width;
      pathY2 = height;
      halfViewW = width >> 1;
      frameCount = height >> 1;
      offsetX = offX;
      maxTicks = maxT;
      lastHit = mapW;
      levelHeight = mapH;
      wrapping = wrapArg;
      counter = cnt;
      spriteSheet = Image.createImage(width, height);
      if(spriteSheet == null) {
         spriteSheet = Image.createImage(width, height);
      }

      if(spriteSheet != null) {
         bufferGraphics = spriteSheet.getGraphics();
         // The new buffer starts black.
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, width, height);
      }
   }

   // Draws the wrap-around buffer as up to four pieces so the view appears contiguous.
   private static void drawWrapped(int worldX, int worldY, int destX, int destY) {
      // On the first call the whole buffer is rendered around the camera and nothing is blitted.
      // Later frames only copy from the buffer.
      if(!bufferReady) {
         canvas.setClip(0, 0, 240, 320);
         centerView(camera[0], camera[1]);
         bufferReady = true;
      } else if(spriteSheet != null) {
         int clipX = canvas.getClipX();
         int clipY = canvas.getClipY();
         int clipWidth = canvas.getClipWidth();
         int clipHeight = canvas.getClipHeight();
         int wrapX = worldX % pathX2;
         int wrapY = worldY % pathY2;
         int leftOff = wrapX - halfViewW;
         int topOff = wrapY - frameCount;
         int rightOff = wrapX + halfViewW;
         int bottomOff = wrapY + frameCount;
         int over;
         int under;
         int overY;
         // The view is as wide and tall as the buffer (half extents are width>>1 and height>>1),
         // so at most one horizontal and one vertical edge cross a seam. The four branches cover
         // the corner combinations, and each draws the buffer four times under different clips.
         if(leftOff > 0 || topOff > 0) {
            if(leftOff > 0 || bottomOff < pathY2) {
               if(rightOff >= pathX2 && topOff <= 0) {
                  // Right and top edges cross the seams.
                  over = rightOff - pathX2;
                  canvas.setClip(destX, -topOff + destY, pathX2 - over, pathY2 + topOff);
                  canvas.drawImage(spriteSheet, -over + destX, -topOff + destY, 0);
                  canvas.setClip(pathX2 - over + destX, -topOff + destY, over, pathY2 + topOff);
                  canvas.drawImage(spriteSheet, pathX2 - over + destX, -topOff + destY, 0);
                  canvas.setClip(pathX2 - over + destX, destY, over, -topOff);
                  canvas.drawImage(spriteSheet, pathX2 - over + destX, -pathY2 - topOff + destY, 0);
                  canvas.setClip(destX, destY, pathX2 - over, -topOff);
                  canvas.drawImage(spriteSheet, -over + destX, -pathY2 - topOff + destY, 0);
               } else {
                  // Right and bottom edges cross the seams.
                  over = rightOff - pathX2;
                  overY = bottomOff - pathY2;
                  canvas.setClip(destX, destY, pathX2 - over, pathY2 - overY);
                  canvas.drawImage(spriteSheet, -over + destX, -overY + destY, 0);
                  canvas.setClip(pathX2 - over + destX, destY, over, pathY2 - overY);
                  canvas.drawImage(spriteSheet, pathX2 - over + destX, -overY + destY, 0);
                  canvas.setClip(pathX2 - over + destX, pathY2 - overY + destY, over, overY);
                  canvas.drawImage(spriteSheet, pathX2 - over + destX, pathY2 - overY + destY, 0);
                  canvas.setClip(destX, pathY2 - overY + destY, pathX2 - over, overY);
                  canvas.drawImage(spriteSheet, -over + destX, pathY2 - overY + destY, 0);
               }
            } else {
               // Left and bottom edges cross the seams.
               under = bottomOff - pathY2;
               canvas.setClip(-leftOff + destX, destY, pathX2 + leftOff, pathY2 - under);
               canvas.drawImage(spriteSheet, -leftOff + destX, -under + destY, 0);
               canvas.setClip(destX, destY, -leftOff, pathY2 - under);
               canvas.drawImage(spriteSheet, -pathX2 - leftOff + destX, -under + destY, 0);
               canvas.setClip(destX, pathY2 - under + destY, -leftOff, under);
               canvas.drawImage(spriteSheet, -pathX2 - leftOff + destX, pathY2 - under + destY, 0);
               canvas.setClip(-leftOff + destX, pathY2 - under + destY, pathX2 + leftOff, under);
               canvas.drawImage(spriteSheet, -leftOff + destX, pathY2 - under + destY, 0);
            }
         } else {
            // Left and top edges cross the seams, e.g. width 240 with wrapX 50 gives leftOff -70,
            // so the leftmost 70 columns come from the buffer's right end.
            canvas.setClip(-leftOff + destX, -topOff + destY, pathX2 + leftOff, pathY2 + topOff);
            canvas.drawImage(spriteSheet, -leftOff + destX, -topOff + destY, 0);
            canvas.setClip(destX, -topOff + destY, -leftOff, pathY2 + topOff);
            canvas.drawImage(spriteSheet, -pathX2 - leftOff + destX, -topOff + destY, 0);
            canvas.setClip(destX, destY, -leftOff, -topOff);
            canvas.drawImage(spriteSheet, -pathX2 - leftOff + destX, -pathY2 - topOff + destY, 0);
            canvas.setClip(-leftOff + destX, destY, pathX2 + leftOff, -topOff);
            canvas.drawImage(spriteSheet, -leftOff + destX, -pathY2 - topOff + destY, 0);
         }

         // Restores the caller's clip, which the four-piece drawing overwrote.
         canvas.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   private static void centerView(int centerX, int centerY) {
      // The rectangle is one buffer in size, e.g. centre (120,160) with a 240x320 buffer spans
      // 0..239 by 0..319.
      int left = centerX - (pathX2 >> 1);
      int right = centerX + (pathX2 >> 1) - 1;
      drawTiles(left, centerY - (pathY2 >> 1), right, centerY + (pathY2 >> 1) - 1);
   }

   private static void repaintMoved(int oldX, int oldY, int newX, int newY) {
      // Only the strips uncovered by the move are redrawn, e.g. moving right from 100 to 104 with
      // width 240 redraws columns 220..223.
      if(newX < oldX) {
         int left = newX - (pathX2 >> 1);
         int right = oldX - (pathX2 >> 1) - 1;
         drawTiles(left, newY - (pathY2 >> 1), right, newY + (pathY2 >> 1) - 1);
      } else if(newX > oldX) {
         int left = oldX + (pathX2 >> 1);
         int right = newX + (pathX2 >> 1) - 1;
         drawTiles(left, newY - (pathY2 >> 1), right, newY + (pathY2 >> 1) - 1);
      }

      // A diagonal move draws the corner square in both the horizontal and the vertical strip.
      if(newY < oldY) {
         int left = newX - (pathX2 >> 1);
         int right = newX + (pathX2 >> 1) - 1;
         drawTiles(left, newY - (pathY2 >> 1), right, oldY - (pathY2 >> 1) - 1);
      } else if(newY > oldY) {
         int left = newX - (pathX2 >> 1);
         int right = newX + (pathX2 >> 1) - 1;
         drawTiles(left, oldY + (pathY2 >> 1), right, newY + (pathY2 >> 1) - 1);
      }

   }

   public static boolean updateCamera() {
      // Indices 2 and 3 keep the previous centre so the return value can report movement.
      camera[2] = camera[0];
      camera[3] = camera[1];
      int targetX = tileX[0];
      int targetY = tileY[0];
      if(actionPhase == 1 || actionPhase == 4) {
         // During action phases 1 and 4 the camera follows the fixed-point focus, dropping its 8
         // fractional bits.
         targetX = camX >> 8;
         targetY = camY >> 8;
      }

      // Keeps the 240x320 screen inside a map of 28-pixel tiles, e.g. 20 tiles wide gives 560 and
      // a maximum centre of 440. On a map narrower than the screen the first test wins and the
      // centre stays at 120.
      if(targetX <= 120) {
         camera[0] = 120;
      } else if(targetX >= mapWidth2 * 28 - 120) {
         camera[0] = mapWidth2 * 28 - 120;
      } else {
         camera[0] = targetX;
      }

      if(targetY <= 160) {
         camera[1] = 160;
      } else if(targetY >= mapHeight2 * 28 - 160) {
         camera[1] = mapHeight2 * 28 - 160;
      } else {
         camera[1] = targetY;
      }

      if(camera[0] == camera[2] && camera[1] == camera[3]) {
         return false;
      } else {
         return true;
      }
   }

   // Renders the tiles covering the given world rectangle into the wrap-around buffer.
   private static void drawTiles(int minX, int minY, int maxX, int maxY) {
      int lastIndex = -1;
      TextUtil.setGraphics(bufferGraphics);
      int tMinX = minX / counter;
      int tMinY = minY / counter;
      int tMaxX = maxX / counter;
      int tMaxY = maxY / counter;
      // Margins of offsetX and maxTicks tiles on each side let sprites larger than a tile that
      // overlap from neighbouring cells get drawn.
      int spanX = tMaxX - tMinX + (offsetX << 1);
      int spanY = tMaxY - tMinY + (maxTicks << 1);
      int startX;
      // Integer division truncates toward zero, so a negative edge needs one extra tile, e.g.
      // -5/28 is 0 but the pixel lies in tile -1.
      if(minX < 0) {
         startX = -1 - offsetX;
      } else {
         startX = -offsetX;
      }

      int startY;
      if(minY < 0) {
         startY = -1 - maxTicks;
      } else {
         startY = -maxTicks;
      }

      // With wrapping, pass 0 draws base tiles and pass 1 draws overlays. Without wrapping only
      // one pass runs.
      for(int pass = 0; pass < 2; ++pass) {
         if(!wrapping) {
            pass = 1;
         }

         for(int row = startY; row <= spanY; ++row) {
            for(int col = startX; col <= spanX; ++col) {
               int cx = tMinX + col;
               int cy = tMinY + row;
               int tile;
               if(wrapping) {
                  int flagVal = -1;
                  int rawTile;
                  if(cx >= 0 && cy >= 0 && cx < lastHit && cy < levelHeight) {
                     rawTile = tiles[cy][cx] & 255;
                     flagVal = getTileId((byte)cx, (byte)cy);
                     // No overlay is drawn when the cell below is climbable.
                     if(cy < mapHeight2 - 1 && isClimbable((byte)cx, (byte)(cy + 1))) {
                        flagVal = -1;
                     }
                  } else {
                     rawTile = -1;
                  }

                  if(pass == 0) {
                     tile = (byte)rawTile;
                  } else {
                     tile = flagVal;
                  }

                  if(pass == 0) {
                     // Out-of-map cells carry -1, which becomes index 255 here and yields a tile
                     // only if tileIds has more than 255 entries.
                     int idx = tile & 255;
                     if(idx < tileIds.length) {
                        tile = tileIds[idx];
                        if(!isTileFree((byte)cx, (byte)cy)) {
                           tile = 452;
                        }
                     } else {
                        tile = -1;
                     }
                  }
               } else if(cx >= 0 && cy >= 0 && cx < lastHit && cy < levelHeight) {
                  tile = mapTiles[cy * lastHit + cx];
               } else {
                  // Without wrapping, cells outside the map are filled with tile 678.
                  tile = 678;
               }

               if(tile >= 0) {
                  int spriteOffX = TextUtil.getSpriteValue(tile, 2);
                  int spriteOffY = TextUtil.getSpriteValue(tile, 3);
                  int spriteW = TextUtil.getSpriteValue(tile, 0);
                  int spriteH = TextUtil.getSpriteValue(tile, 1);
                  int tileLeft = cx * counter - spriteOffX;
                  int tileTop = cy * counter - spriteOffY;
                  int subLeft = minX - tileLeft;
                  if(subLeft < 0) {
                     subLeft = 0;
                  }

                  int subRight = maxX - tileLeft + 1;
                  if(subRight > spriteW) {
                     subRight = spriteW;
                  }

                  int subW = subRight - subLeft;
                  if(tileLeft + subLeft + subW >= minX && tileLeft + subLeft <= maxX) {
                     int subTop = minY - tileTop;
                     if(subTop < 0) {
                        subTop = 0;
                     }

                     int subBottom = maxY - tileTop + 1;
                     if(subBottom > spriteH) {
                        subBottom = spriteH;
                     }

                     int subH = subBottom - subTop;
                     if(tileTop + subTop + subH >= minY && tileTop + subTop <= maxY) {
                        // Maps the tile into buffer coordinates. This stays non-negative only for
                        // tileLeft >= -pathX2, e.g. -10 with width 240 gives 230.
                        int wrapLeft = (tileLeft + pathX2) % pathX2;
                        int wrapTop = (tileTop + pathY2) % pathY2;
                        bufferGraphics.setClip(wrapLeft + subLeft, wrapTop + subTop, subW, subH);
                        TextUtil.drawSprite(wrapLeft + spriteOffX, wrapTop + spriteOffY, tile);
                        byte wraps = 0;
                        // A sprite crossing the right seam is drawn again shifted left by the
                        // buffer width, one crossing the bottom seam shifted up, and one crossing
                        // both gets a fourth copy at the corner.
                        if(wrapLeft + subLeft + subW >= pathX2) {
                           if(wrapLeft + subLeft < pathX2) {
                              bufferGraphics.setClip(0, wrapTop + subTop, wrapLeft + subLeft + subW - pathX2, subH);
                           } else {
                              bufferGraphics.setClip(wrapLeft + subLeft - pathX2, wrapTop + subTop, subW, subH);
                           }

                           TextUtil.drawSprite(wrapLeft - pathX2 + spriteOffX, wrapTop + spriteOffY, tile);
                           ++wraps;
                        }

                        if(wrapTop + subTop + subH >= pathY2) {
                           if(wrapTop + subTop < pathY2) {
                              bufferGraphics.setClip(wrapLeft + subLeft, 0, subW, wrapTop + subTop + subH - pathY2);
                           } else {
                              bufferGraphics.setClip(wrapLeft + subLeft, wrapTop + subTop - pathY2, subW, subH);
                           }

                           TextUtil.drawSprite(wrapLeft + spriteOffX, wrapTop - pathY2 + spriteOffY, tile);
                           ++wraps;
                        }

                        if(wraps == 2) {
                           int clipX;
                           int clipW;
                           if(wrapLeft + subLeft < pathX2) {
                              clipX = 0;
                              clipW = wrapLeft + subLeft + subW - pathX2;
                           } else {
                              clipX = wrapLeft + subLeft - pathX2;
                              clipW = subW;
                           }

                           int clipY;
                           int clipH;
                           if(wrapTop + subTop < pathY2) {
                              clipY = 0;
                              clipH = wrapTop + subTop + subH - pathY2;
                           } else {
                              clipY = wrapTop + subTop - pathY2;
                              clipH = subH;
                           }

                           bufferGraphics.setClip(clipX, clipY, clipW, clipH);
                           TextUtil.drawSprite(wrapLeft - pathX2 + spriteOffX, wrapTop - pathY2 + spriteOffY, tile);
                        }
                     }
                  }
               }
            }
         }
      }

      TextUtil.setGraphics((Graphics)null);
   }

   private static void drawTileAt(int tileCX, int tileCY) {
      TextUtil.setGraphics(bufferGraphics);
      // The view rectangle in world pixels is centred on the camera.
      int left = camera[0] - halfViewW;
      int right = camera[0] + halfViewW - 1;
      int top = camera[1] - frameCount;
      int bottom = camera[1] + frameCount - 1;
      // Covers the cell plus one tile on every side, e.g. cell 5 with 28-pixel tiles spans
      // 112..196.
      int px = tileCX * counter - counter;
      int py = tileCY * counter - counter;
      int pxRight = px + counter + (counter << 1);
      int pyBottom = py + counter + (counter << 1);
      // Nothing is drawn unless the area overlaps the view, and it is cut to the view first.
      if(px < right && py < bottom && pxRight > left && pyBottom > top) {
         if(px < left) {
            px = left;
         }

         if(py < top) {
            py = top;
         }

         if(pxRight > right) {
            pxRight = right;
         }

         if(pyBottom > bottom) {
            pyBottom = bottom;
         }

         drawTiles(px, py, pxRight, pyBottom);
      }
   }

   // Steps animated tiles in view through their frame sequences and redraws the changed ones.
   private static void advanceAnimation(int ticks) {
      animTicks += ticks;
      // The check adds ticks a second time, so it continues only when animTicks+ticks crosses a
      // multiple of 155, e.g. 150 after the add with ticks 10: 150/155 = 0 versus 160/155 = 1.
      if(animTicks / 155 == (animTicks + ticks) / 155) {
         return;
      }

      int minCX = (camera[0] - 120) / lastHit;
      int minCY = (camera[1] - 160) / levelHeight;
      int maxCX = (camera[0] + 120) / lastHit;
      int maxCY = (camera[1] + 160) / levelHeight;

      for(int cy = minCY; cy <= maxCY; ++cy) {
         for(int cx = minCX; cx <= maxCX; ++cx) {
            if(cx >= 0 && cy >= 0 && cx < lastHit && cy < levelHeight && isTileFree((byte)cx, (byte)cy)) {
               short tile = (short)getTileId((byte)cx, (byte)cy);
               // 452 is the tile drawTiles substitutes for non-free cells, so it is never
               // animated.
               if(tile != 452 && tile >= 0) {
                  boolean matched = false;

                  // animSequences holds triples of base tile, frame limit and step, e.g. 519 with
                  // limit 4 and step 2 alternates 519 and 521.
                  for(int seq = 0; seq < animSequences.length; seq += 3) {
                     // animStep2 is one counter shared by every tile and both sequences, and it
                     // changes on each match during this scan.
                     if(tile == animSequences[seq] + animStep2) {
                        animStep2 += animSequences[seq + 2];
                        if(animStep2 >= animSequences[seq + 1]) {
                           animStep2 = 0;
                           tile = animSequences[seq];
                        } else {
                           tile += animSequences[seq + 2];
                        }

                        matched = true;
                        break;
                     }
                  }

                  if(matched) {
                     setTileValue((byte)cx, (byte)cy, tile);
                     drawTileAt(cx, cy);
                  }
               }
            }
         }
      }

   }
}
