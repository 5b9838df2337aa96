import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SettingsStore {
   public static final short[] directionMarkers = new short[]{110, 110, 110, 110, 111, 111, 111, 111};
   private static byte mapWidth;
   private static byte mapHeight;
   public static final short[] directionAngles = new short[]{90, 135, 180, 225, 270, 315, 0, 45};
   public static byte[][] tiles = (byte[][])null;
   private static Graphics canvas;
   private static byte stateValue;
   public static boolean[] switches = new boolean[5];
   public static final short[] directionFrames = new short[]{402, 404, 405, 401, 399, 400, 398, 403};
   public static final short[] directionShadows = new short[]{73, 73, 73, 73, 74, 74, 74, 74};
   private static int tickCounter;
   private static int elapsed2;
   public static byte[] optionValues = new byte[14];
   private static byte stateFlag;
   private static byte stateStep;
   private static byte stateCounter;
   private static byte stateIndex;
   private static byte stateTimer;
   private static byte stateMode;
   public static boolean blackout;
   private static int[] camera = new int[4];
   // Per-tile tile-set index; bit 0x200 is the flag that isTileFree reports as cleared.
   private static short[][] tileFlags = (short[][])null;
   public static final short[] directionIcons = new short[]{147, 147, 147, 147, 148, 148, 148, 148};
   public static int screenState;
   public static short mapDataEnd;
   private static final short[] remapFor593 = new short[]{593, 766, 599, 602, 597, 598, 600, 601, 595, 596, 594};
   private static final short[] remapForMinus260 = new short[]{-260, -270, -266, -269, -264, -265, -267, -268, -262, -263, -261};
   private static final short[] remapFor629 = new short[]{629, 637, 634, 636, 632, 633, 796, 635, 795, 631, 630};
   private static final short[] remapFor607 = new short[]{607, 617, 613, 616, 611, 612, 614, 615, 609, 610, 608};
   private static short[] tileIds;
   

   public static int update(int delta) {
      // Frame time is clamped to 1..300 so a stalled frame advances the simulation by at most 300,
      // and a zero or negative time still advances it by 1.
      int step = Engine.frameTime;
      if (step < 1) {
         step = 1;
      } else if (step > 300) {
         step = 300;
      }

      // actionDone is consumed once per update. On screen 2 it builds the menu and switches to
      // screen 1; on screen 1 with animState2 at 0 it resets the options.
      if (actionDone) {
         actionDone = false;
         if (screenState == 2) {
            buildMenu();
            screenState = 1;
         } else if (screenState == 1 && animState2 == 0) {
            resetOptions();
         }
      }

      switch(screenState) {
         case 1:
            // The world simulation runs only while animState2 is 0 or 3.
            if (animState2 == 0 || animState2 == 3) {
               // elapsed2 counts down and settles at -1, which marks it as stopped; it never goes
               // lower.
               if (elapsed2 > -1) {
                  elapsed2 -= step;
                  if (elapsed2 < 0) {
                     elapsed2 = -1;
                  }
               }

               advanceAnimation(step);
               advanceAnim(step);
               if (unitCount > 0) {
                  updateUnits(step);
                  assignTargets();
                  updateUnits2(step);
               }

               if (alive2) {
                  applyDamage(step);
               }

               updateTimers(step);
               updateMessages(step);
            }

            if (animState2 != 0) {
               finishSelection(step);
            }

            if (animState == 1) {
               advanceOverlay(step);
            }
            break;
         case 2:
            handleInput();
            break;
         case 3:
            advance(step);
            break;
         case 4:
            updateRows(step);
            break;
         case 5:
            updateGame(step);
            break;
         case 6:
            resetIfPending(step);
            break;
         case 7:
            updateTransition(step);
            updateTriggers(step);
            updateEffects(step);
            // Screen 7 returns here, so sounds, timers2, building timers, events and the level-end
            // check are skipped. Triggers and effects still run once, from here.
            return 0;
         case 8:
            moveTowardTarget(step);
            break;
         default:
            break;
      }

      if (actionPhase != 1 && actionPhase != 2) {
         updateSounds(step);
      }

      updateTimers2(step);

      for(int i = 0; i < buildingCount; ++i) {
         buildingTimers[i] += step;
      }

      updateTriggers(step);
      updateEffects(step);
      updateEvents(step);
      // The level ends only when cursor is nonzero, endDelay has expired, there is no blackout and
      // all three cooldowns are at most zero. Any positive cooldown defers the check to a later
      // update.
      if (cursor != 0 && Game.endDelay <= 0 && !blackout) {
         for(byte j = 0; j < 3; ++j) {
            if (cooldowns[j] > 0) {
               return 0;
            }
         }

         finishLevel();
      }

      return 0;
   }

   public static int render(int painter) {
      canvas = Engine.getGraphics();
      // Blackout paints the whole 240x320 screen black and skips all drawing. It still marks the
      // first frame as rendered.
      if (blackout) {
         canvas.setClip(0, 0, 240, 320);
         canvas.setColor(0);
         canvas.fillRect(0, 0, 240, 320);
         if (!initialized) {
            initialized = true;
         }

         return 0;
      } else {
         boolean skipOverlaysA = false;
         // Screens 3, 4 and 5 draw no world layers, only their own screen.
         if (screenState == 3 || screenState == 4 || screenState == 5) {
            skipOverlaysA = true;
         }

         if (!skipOverlaysA) {
            drawWrapped(camera[0], camera[1], 0, 0);
         }

         canvas.setClip(0, 0, 240, 320);
         // Units and actions are drawn only after one full frame has rendered, since initialized
         // is set at the end of the first render.
         if (!skipOverlaysA && initialized) {
            for(int i = 0; i < unitCount; ++i) {
               // Dead units are drawn first, so they sit under the action sprites.
               if (unitHealth[i] <= 0 && ghostKind[i] != 6) {
                  drawEnemy(i);
               }
            }

            queueAllActions();
            // Actions are sorted before running, so their draw order follows the sort.
            sortActionOrder(0, actionCount);
            runActions();
            drawBurst();
            if (animState2 == 0) {
               drawSelection();
            }

            drawMessages();
            drawHud();
         }

         if (!skipOverlaysA) {
            drawEvents();
         }

         if (!skipOverlaysA) {
            drawEffects();
         }

         if (!skipOverlaysA && (animState2 == 5 || animState2 == 4 || animState2 == 2 || animState2 == 1)) {
            drawProjectile();
         }

         if (animState == 1) {
            drawBackground();
         }

         switch(screenState) {
            case 2:
               drawOptions();
               break;
            case 3:
               drawScene();
               break;
            case 4:
               drawRows();
               break;
            // Case 5 falls through to default and does not reach drawBoard, which runs only for
            // screen 6.
            case 5:
               paintMap();
               drawSparks();
            default:
               break;
            case 6:
               drawBoard();
         }

         if (!initialized) {
            initialized = true;
         }

         return 0;
      }
   }

   public static void setupView() {
      // Viewport is 240x320 with 28-pixel tiles.
      setTileValueAt(240, 320, mapWidth, mapHeight, 1, 1, true, 28);
      clearEventSlots();
   }

   public static void releaseImages() {
      spriteSheet = null;
      bufferGraphics = null;
      System.gc();
   }

   public static void loadLevel(int levelIndex) {
      // Tile-set resource: one count byte, a big-endian 16-bit highest type index, then per entry
      // a 16-bit id and a type byte. Header bytes 0x01 0x2C give 301 type slots.
      byte[] levelData = (byte[])Engine.loadResource(56);
      int idx = 0;
      int tileSetCount = levelData[idx++] & 255;
      tileIds = new short[tileSetCount];
      tileTypes = new byte[((levelData[idx] & 255) << 8 | levelData[idx + 1] & 255) + 1];
      idx += 2;

      for(int i = 0; i < tileSetCount; ++i) {
         tileIds[i] = (short)((levelData[idx] & 255) << 8 | levelData[idx + 1] & 255);
         idx += 2;
         tileTypes[i] = levelData[idx++];
      }

      short offset = 0;
      // Level resource: width byte, height byte, width*height index bytes, then width*height tile
      // bytes. Width and height are signed bytes and must be 1..127.
      levelData = (byte[])Engine.loadResource(Game.levelResources[levelIndex]);
      short idx2 = (short)(offset + 1);
      mapWidth = levelData[offset];
      offset = (short)(idx2 + 1);
      mapHeight = levelData[idx2];
      tiles = new byte[mapHeight][mapWidth];
      tileFlags = new short[mapHeight][mapWidth];

      byte row;
      byte col;
      short tileValue;
      for(row = 0; row < mapHeight; ++row) {
         for(col = 0; col < mapWidth; ++col) {
            // The byte cast below stores 128..255 as negative values, and getTileIndex adds 256
            // back. 200 is stored as -56 and read as 200; 255 becomes -1, which means no index.
            tileValue = (short)(levelData[offset++] & 255);
            if (tileValue != -1) {
               tileFlags[row][col] = (short)(byte)tileValue;
            } else {
               tileFlags[row][col] = -1;
            }

            // Every cell starts blocked. The left and right columns and the bottom row are opened
            // now; the rest is opened later by the flood from unit 0's start cell.
            tileFlags[row][col] = (short)(tileFlags[row][col] | 512);
            if (col == 0 || col == mapWidth - 1 || row == mapHeight - 1) {
               clearTileFlag(col, row);
            }
         }
      }

      for(row = 0; row < mapHeight; ++row) {
         for(col = 0; col < mapWidth; ++col) {
            tileValue = (short)(levelData[offset++] & 255);
            if (tileValue > -1) {
               tiles[row][col] = (byte)tileValue;
            }
         }
      }

      autoTileWalls();
      // Records where the tile data ends in the level resource.
      mapDataEnd = offset;
   }

   // Replaces wall tiles by the variant that fits their neighbours.
   private static void autoTileWalls() {
      // Only interior cells are examined, so direct reads of the neighbouring tiles stay inside
      // the array.
      for(byte r = 1; r < mapHeight - 1; ++r) {
         for(byte c = 1; c < mapWidth - 1; ++c) {
            if (getTileType(c, r) == 0) {
               // Bit 1 means the left side is open, 2 above and 4 right. Neighbours with id 457
               // (sides) or 453 (above) do not count. Values 8, 9 and 10 replace the bits for
               // corner shapes, so the mask always lies in 0..10 and indexes the 11-entry tables.
               byte mask = 0;
               if (getTileType((byte)(c - 1), r) != 0 && (tiles[r][c - 1] & 255) != findTileIndex(457)) {
                  mask = (byte)(mask | 1);
               }

               if (getTileType(c, (byte)(r - 1)) != 0 && (tiles[r - 1][c] & 255) != findTileIndex(453)) {
                  mask = (byte)(mask | 2);
               }

               if (getTileType((byte)(c + 1), r) != 0 && (tiles[r][c + 1] & 255) != findTileIndex(457)) {
                  mask = (byte)(mask | 4);
               }

               if ((mask & 1) != 0 && (mask & 4) != 0 && getTileType((byte)(c - 1), (byte)(r - 1)) == 0 && getTileType((byte)(c + 1), (byte)(r - 1)) == 0) {
                  mask = 8;
               } else if ((mask & 1) != 0 && (mask & 4) == 0 && getTileType((byte)(c - 1), (byte)(r - 1)) == 0) {
                  mask = 9;
               }

               if ((mask & 4) != 0 && (mask & 1) == 0 && getTileType((byte)(c + 1), (byte)(r - 1)) == 0) {
                  mask = 10;
               }

               // Entry 0 of each table is the base id itself, so a wall with mask 0 keeps its
               // tile.
               if (findTileIndex(593) == tiles[r][c]) {
                  tiles[r][c] = findTileIndex(remapFor593[mask]);
               } else if (findTileIndex(-260) == tiles[r][c]) {
                  tiles[r][c] = findTileIndex(remapForMinus260[mask]);
               } else if (findTileIndex(629) == tiles[r][c]) {
                  tiles[r][c] = findTileIndex(remapFor629[mask]);
               } else if (findTileIndex(607) == tiles[r][c]) {
                  tiles[r][c] = findTileIndex(remapFor607[mask]);
               }
            }
         }
      }
   }

   public static void loadLevelTiles(int levelIndex) {
      short offset = 0;
      byte[] levelData = (byte[])Engine.loadResource(Game.levelResources[levelIndex] + 1);
      offset = loadUnits(levelData, parseObjects(levelData, offset));
      offset = (short)(offset + 1);
      // The group count is read as a signed byte. Each group holds a count byte followed by that
      // many 2-byte entries, which are skipped.
      int i = levelData[offset - 1];

      for(int j = 0; j < i; ++j) {
         int m = levelData[offset++];

         for(int p = 0; p < m; ++p) {
            offset += 2;
         }
      }

      initFromBytes(levelData, offset);
      // The flood needs unit 0's start cell from initFromBytes, and fixTileRows reads the freedom
      // it produces, so this order must stay.
      markTilesAround(unitCol[0], unitRow[0]);
      fixTileRows();
   }

   private static void clearTileFlag(byte col, byte row) {
      // Coordinates outside the map are ignored.
      if (row > -1 && row < tileFlags.length && col > -1 && col < tileFlags[row].length) {
         tileFlags[row][col] = (short)(tileFlags[row][col] & -513);
      }

   }

   private static final boolean isTileFree(byte col, byte row) {
      // Cells outside the map count as blocked.
      return row >= 0 && row < tileFlags.length && col >= 0 && col < tileFlags[row].length ? (tileFlags[row][col] & 512) == 0 : false;
   }

   private static final void incrementTileFlag(byte col, byte row) {
      short tileVal = (short)(tileFlags[row][col] & -513);
      ++tileVal;
      // Blocked state is read before the write, because the write would lose bit 0x200.
      boolean free = isTileFree(col, row);
      tileFlags[row][col] = tileVal;
      if (!free) {
         tileFlags[row][col] = (short)(tileFlags[row][col] | 512);
      }

   }

   private static final void setTileValue(byte col, byte row, short tile) {
      boolean free = isTileFree(col, row);
      // An id missing from the set stores -1, which already has bit 0x200 set, so the cell then
      // reads as blocked.
      tileFlags[row][col] = (short)findTileIndex(tile);
      if (!free) {
         tileFlags[row][col] = (short)(tileFlags[row][col] | 512);
      }

   }

   private static int getTileId(byte col, byte row) {
      if (!isTileFree(col, row)) {
         // A blocked cell reports 452 whatever its index.
         return 452;
      } else {
         int idx = getTileIndex(col, row);
         return idx < 0 ? -1 : tileIds[idx];
      }
   }

   private static int getTileIndex(byte col, byte row) {
      int tileVal = (byte)(tileFlags[row][col] & -513);
      if (tileVal < -1) {
         tileVal += 256;
      }

      return tileVal < 0 ? -1 : tileVal;
   }

   private static byte findTileIndex(int tileId) {
      for(short m = 0; m < tileIds.length; ++m) {
         if (tileIds[m] == tileId) {
            return (byte)m;
         }
      }

      return -1;
   }

   private static final int getTileCode(byte col, byte row) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         int b = (byte)(tiles[row][col] & 255);
         b &= 255;
         // A raw tile byte of 255 means no tile; cells outside the map also give -1.
         return b != -1 && b != 255 ? tileIds[b] : -1;
      } else {
         return -1;
      }
   }

   private static void markTilesAround(byte col, byte row) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         // Flood fill over types 0, 8 and 5. It recurses only into cells that are not yet free, so
         // each cell is entered once, but depth can reach the number of connected cells.
         if ((getTileType(col, row) == 0 || getTileType(col, row) == 8 || getTileType(col, row) == 5) && !isTileFree(col, row)) {
            clearTileFlag(col, row);
            markTilesAround((byte)(col + 1), row);
            markTilesAround(col, (byte)(row + 1));
            markTilesAround((byte)(col - 1), row);
            markTilesAround(col, (byte)(row - 1));
         }

         int code = getTileCode(col, row);
         if (code == 453 && !isTileFree(col, row)) {
            clearTileFlag(col, row);
            // Checked before the cell above is opened, so this uses that cell's previous state.
            if (row > 1 && isTileFree(col, (byte)(row - 1))) {
               tiles[row][col] = findTileIndex(456);
            }

            if (row > 0) {
               clearTileFlag(col, (byte)(row - 1));
            }
         } else if (code == 457 && !isTileFree(col, row)) {
            clearTileFlag(col, row);
            if (row > 0) {
               clearTileFlag(col, (byte)(row - 1));
            }

            if (row > 1) {
               clearTileFlag(col, (byte)(row - 2));
            }
         } else if (isClimbable(col, row) && !isTileFree(col, row)) {
            clearTileFlag(col, row);
            if (row < mapHeight && isTileFree(col, (byte)(row + 1))) {
               clearTileFlag(col, (byte)(row + 1));
            }

            if (row > 0) {
               clearTileFlag(col, (byte)(row - 1));
            }

            if (col < mapWidth - 1 && isPlatform((byte)(col + 1), row)) {
               clearTileFlag((byte)(col + 1), row);
               if (row < mapHeight && isPlatform((byte)(col + 1), (byte)(row + 1))) {
                  clearTileFlag((byte)(col + 1), (byte)(row + 1));
               }
            }

            if (col > 0 && isPlatform((byte)(col - 1), row)) {
               clearTileFlag((byte)(col - 1), row);
               if (row > 0 && isPlatform((byte)(col - 1), (byte)(row - 1))) {
                  clearTileFlag((byte)(col - 1), (byte)(row - 1));
               }
            }
         } else if (isPlatform(col, row) && !isTileFree(col, row)) {
            clearTileFlag(col, row);
         }

      }
   }

   private static void fixTileRows() {
      // Starts at row 2 because each cell checks two rows above.
      for(byte row = 2; row < mapHeight; ++row) {
         for(byte col = 0; col < mapWidth; ++col) {
            int code = getTileCode(col, row);
            if (isClimbable(col, row) && code != 805 && isTileFree(col, (byte)(row - 2)) && (getTileType(col, (byte)(row - 1)) == 0 || getTileType(col, (byte)(row - 1)) == 0 || getTileType(col, (byte)(row - 1)) == 5)) {
               // A climbable tile whose cell two rows up is free gets its top variant: 733 becomes
               // 802, 797 becomes 798, and anything else becomes 745.
               if (code == 733) {
                  tiles[row][col] = findTileIndex(802);
               } else if (code == 797) {
                  tiles[row][col] = findTileIndex(798);
               } else {
                  tiles[row][col] = findTileIndex(745);
               }

               if (getTileId(col, row) != -1) {
                  // -1 alone would read as blocked; clearing the flag leaves a free cell with no
                  // index. A blocked cell always passes this check, since getTileId reports 452
                  // for it.
                  tileFlags[row][col] = -1;
                  clearTileFlag(col, row);
               }
            } else if (code == 453 && isTileFree(col, (byte)(row - 2))) {
               tiles[row][col] = findTileIndex(456);
            } else if (row < mapHeight - 1 && (code == 745 || code == 802 || code == 798) && !isTileFree(col, row) && isTileFree(col, (byte)(row - 1)) && isTileFree(col, (byte)(row + 1))) {
               clearTileFlag(col, row);
            } else if (col < mapWidth - 1 && col > 0 && code == 746 && isTileFree(col, row) && !isTileFree((byte)(col - 1), row) && !isTileFree((byte)(col + 1), row)) {
               tileFlags[row][col] = (short)(tileFlags[row][col] | 512);
            }
         }
      }

   }

   private static boolean isClimbable(byte col, byte row) {
      return getTileType(col, row) == 6;
   }

   private static boolean isPlatform(byte col, byte row) {
      return getTileCode(col, row) == 746;
   }

   private static short initFromBytes(byte[] data, short offset) {
      if (data == null) {
         // With no data, the offset is returned unchanged and no state is reset.
         return offset;
      } else {
         cooldown = 2;
         // Difficulty 3 gives 818; 6 would give 1124 and is capped to 1024.
         cageTimer = 512 + difficulty * 102;
         if (cageTimer > 1024) {
            cageTimer = 1024;
         }

         animState2 = 0;
         goalX = -1;
         goalY = -1;
         bonusDamage = false;
         lastState = -1;
         lastTileCol = -1;
         lastTileRow = -1;
         pathCount = new byte[3][8];
         pathCols = new byte[3][8];
         pathIdx = new byte[3];
         pathLength = new byte[3];

         for(int i = 0; i < 3; ++i) {
            ammo[i] = 6 + enemyDamage[i];
            alive[i] = false;
            unitStatus[i] = 0;
            chaseTarget[i] = -1;
            animating[i] = false;
            airborne[i] = false;
            ammo2[i] = 0;
            drawTimers[i] = 0;
            // Each unit reads two bytes, column then row, so the three units use 6 bytes.
            unitCol[i] = data[offset++];
            unitRow[i] = data[offset++];
            // Pixel centre of the tile; unitX and unitY keep 8 fractional bits. Column 3 gives 98,
            // stored as 25088.
            tileX[i] = unitCol[i] * 28 + 14;
            tileY[i] = unitRow[i] * 28 + 14;
            unitX[i] = tileX[i] << 8;
            unitY[i] = tileY[i] << 8;
            aimOffset[i] = 0;
            // Unit 0 starts in state 0 and the others in state 1.
            if (i == 0) {
               enemyState[i] = 0;
            } else {
               enemyState[i] = 1;
            }
         }

         updateCamera();
         if (Game.displayMode == 2) {
         }

         selectUnitsAt((byte)0, (int)unitCol[0], (int)unitRow[0]);
         return offset;
      }
   }

   private static byte[] tileTypes;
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
   private static int counter;
   private static int animTicks = 0;
   public static final short[] frameIds = new short[]{253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265};
   private static int lastState = -1;
   public static byte cooldown;
   public static int[] unitX = new int[3];
   public static int[] unitY = new int[3];
   public static int[] tileX = new int[3];
   public static int[] tileY = new int[3];
   private static byte[] unitCol = new byte[3];
   private static byte[] unitRow = new byte[3];
   public static boolean[] alive = new boolean[3];
   private static byte[] enemyState = new byte[3];
   public static boolean[] animating = new boolean[3];
   public static byte[] unitStatus = new byte[3];
   private static byte[] aimOffset = new byte[3];
   public static boolean[] airborne = new boolean[3];
   public static byte[] ammo2 = new byte[3];
   public static int[] drawTimers = new int[3];
   private static int[] hits = new int[3];
   public static short[] chaseTarget = new short[3];
   private static short lastTileRow;
   private static short lastTileCol;
   private static int angleStep;
   private static int alertLevel;
   private static boolean actionDone;
   private static byte[] pathIdx;
   private static byte[][] pathCount;
   private static byte[][] pathCols;
   private static byte[] pathLength;
   public static boolean bonusDamage = false;
   public static int[] ammo = new int[3];
   public static byte[] enemyDamage = new byte[3];
   public static byte difficulty;
   private static int[] counters = new int[4];
   private static int blinkTimer;
   private static int deathCount = 0;
   private static int[] ghostKind;
   private static byte[] cellX;
   private static int[] unitHealth;
   private static int unitCount;
   private static int actionCount;
   public static byte actionPhase;
   private static int[] buildingTimers;
   private static int buildingCount;
   public static boolean initialized;
   private static int cageTimer;
   public static int animState2;
   private static int goalX;
   private static int goalY;
   public static boolean alive2;
   private static byte animState;
   private static int[] cooldowns;
}
