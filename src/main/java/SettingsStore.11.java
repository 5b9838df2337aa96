import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SettingsStore {
    public static int state;
    public static byte[][] tiles = null;
    private static int[] camera = new int[4];
    public static boolean[] actionFlags = new boolean[5];
    /**
     * Entries line up with dirDx/dirDy, in degrees with y growing downward: index 0 (down) is 90,
     * 2 (left) is 180, 4 (up) is 270 and 6 (right) is 0.
     */
    public static final short[] angleSteps = new short[]{(short)90, (short)135, (short)180, (short)225, (short)270, (short)315, (short)0, (short)45};
    /**
     * The first four directions share one frame and the last four another.
     */
    public static final short[] spriteFramesA = new short[]{(short)147, (short)147, (short)147, (short)147, (short)148, (short)148, (short)148, (short)148};
    public static final short[] spriteFramesB = new short[]{(short)73, (short)73, (short)73, (short)73, (short)74, (short)74, (short)74, (short)74};
    private static int timerA = 0;
    private static int timerB = 0;
    private static int timerC = 0;
    private static byte countType12 = 0;
    private static byte countType20 = 0;
    private static byte countType21 = 0;
    private static byte countType12Flagged = 0;
    private static byte countType20Flagged = 0;
    private static byte actionPhase2 = 0;
    private static byte flaggedCount = 0;
    private static Graphics canvas;
    public static int statusValue;
    private static int extraCount;
    private static int extraTime;
    public static Image sceneImage;
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] animating = new boolean[3];
    private static int[] counters = new int[4];
    private static final byte[] dirDx = new byte[]{(byte)0, (byte)-1, (byte)-1, (byte)-1, (byte)0, (byte)1, (byte)1, (byte)1};
    private static final byte[] dirDy = new byte[]{(byte)1, (byte)1, (byte)0, (byte)-1, (byte)-1, (byte)-1, (byte)0, (byte)1};
    public static int actionType;
    public static int actionTarget;
    public static byte actionPhase;
    private static int camX = 0;
    private static int camY = 0;
    private static int moveDestX = 0;
    private static int moveDestY = 0;
    private static byte[] specialIndices = null;
    private static byte[] buildingIds = null;
    private static byte[] doorIds = null;
    private static int[] drawTimers = null;
    private static int specialCount = 0;
    private static int buildingCount = 0;
    private static int doorCount = 0;
    private static int spawnTimer = 0;
    public static byte[][] buildingTable = null;
    public static int buildingCount2 = 0;
    public static int parsedLength = 0;
    /**
     * Payload length in bytes per field type, indexed by the type byte; a type outside 0..29
     * throws.
     */
    private static final byte[] objectSizes = new byte[]{(byte)4, (byte)1, (byte)1, (byte)1, (byte)4, (byte)1, (byte)0, (byte)4, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)2, (byte)0, (byte)2, (byte)2, (byte)4, (byte)4, (byte)2, (byte)1, (byte)1, (byte)5, (byte)0, (byte)3};
    /**
     * Indexed by object type. A value of -1 means the type has no sprite, and drawObject skips it.
     */
    private static final short[] spriteIds = new short[]{(short)406, (short)-1, (short)-1, (short)-1, (short)-1, (short)-1, (short)-1, (short)-1, (short)294, (short)295, (short)292, (short)293, (short)276, (short)-1, (short)0, (short)-1, (short)-1, (short)-1, (short)274, (short)-1, (short)36, (short)1, (short)-1, (short)-1, (short)-1, (short)-1, (short)-1, (short)-1, (short)36};
    /**
     * Types whose active objects get the six-frame overlay in drawObjectFrame.
     */
    private static final boolean[] overlayFlags = new boolean[]{false, false, false, false, false, false, false, false, true, true, true, true, false, false, true, false, false, false, true, false, true, true, false, false, false, false, false, false, false};
    private static int cageTimer = 0;
    private static int areaLeft = 0;
    private static int areaTop = 0;
    private static int areaRight = 0;
    private static int areaBottom = 0;
    /**
     * Each bubble holds x, y and kind. An x of -1 marks a free slot, and only x above 0 is drawn.
     */
    private static int[][] bubbles = new int[20][3];
    private static int flashTimer = 0;
    private static byte highlightIndex = 0;
    private static int pressure = 0;
    private static int score = 0;
    private static boolean active = false;
    /**
     * A 64-entry ring of graph samples; historyCount is one past the newest.
     */
    private static int[] historyX = new int[64];
    private static int[] historyY = new int[64];
    private static int historyCount = 0;
    private static int particleTimer = 0;
    private static int elapsedTime = 0;
    private static boolean paused2 = false;
    private static int levelIndex = 0;
    public static int levelNumber = 0;
    /**
     * Rows with more than two entries repeat their middle entry to fill the width. Two-entry rows
     * become left and right borders.
     */
    private static final int[][] layoutRows = new int[][]{{653, 652, 654}, {726, 725, 727}, {723, 724}, {717, 652, 652, 659, 658, 660, 652, 652, 718}, {646, 647, 648, 656, 655, 657, 651, 647, 649}};

    private static final short parseObjects(byte[] data, short startIndex) {
        parsedLength = 0;
        // Null data consumes nothing: startIndex is returned and buildingTable is left unchanged.
        if(data == null) {
            return startIndex;
        }

        short index = (short)(startIndex + 1);
        // The record count is an unsigned byte, 0 to 255.
        buildingCount2 = data[startIndex] & 255;
        buildingTable = (byte[][])null;
        // A zero count consumes only the count byte and leaves buildingTable null.
        if(buildingCount2 <= 0) {
            return index;
        }

        buildingTable = new byte[buildingCount2][];
        int obj = 0;

        while(true) {
            while(obj < buildingCount2) {
                // Record: header with the field count at offset 5, then per field a type byte and its payload
                int size = 5;
                // The field count sits at offset 5, so fields start at offset 6, and each field
                // adds one type byte plus objectSizes[type]. Example: two fields of types 0 and 1
                // give 6 + (4+1) + (1+1) = 13 bytes.
                byte count = data[index + size++];

                for(int k = 0; k < count; ++k) {
                    size += objectSize(data, index + size) + 1;
                }

                buildingTable[obj] = new byte[size];

                for(int k = 0; k < size; ++k) {
                    buildingTable[obj][k] = data[index + k];
                }

                ++obj;
                index += size;
            }

            // classifyObjects only increments these counters, so they are zeroed here first.
            // Without this, parsing a second table would add to the previous totals.
            flaggedCount = 0;
            countType12 = 0;
            countType20 = 0;
            countType21 = 0;
            countType12Flagged = 0;
            countType20Flagged = 0;
            actionPhase2 = 0;
            classifyObjects();
            return index;
        }
    }

    private static final int objectSize(byte[] data, int pos) {
        byte type = data[pos++];
        byte size = objectSizes[type];
        if(size >= 0) {
            return size;
        }

        return size;
    }

    private static final void classifyObjects() {
        int specials = 0;
        int buildings = 0;
        int doors = 0;

        int i;
        byte type;
        for(i = 0; i < buildingCount2; ++i) {
            type = buildingTable[i][6];
            if(type == 22) {
                ++specials;
            } else if(type == 23) {
                ++doors;
            } else if(type == 0 && buildingTable[i][10] == 1 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12 || type == 14 || type == 21 || type == 20 || type == 28 || type == 18) {
                ++buildings;
            }
        }

        specialCount = specials;
        buildingCount = buildings;
        doorCount = doors;
        specialIndices = null;
        buildingIds = null;
        doorIds = null;
        drawTimers = null;
        if(specials > 0) {
            specialIndices = new byte[specials];
        }

        if(buildings > 0) {
            buildingIds = new byte[buildings];
            drawTimers = new int[buildings];
        }

        if(doors > 0) {
            doorIds = new byte[doors];
        }

        int specialIdx = 0;
        int buildingIdx = 0;
        int doorIdx = 0;
        // In game mode 3, flaggedCount starts one higher.
        if(MenuCanvas.gameMode == 3) {
            ++flaggedCount;
        }

        // This pass must use the same type tests as the counting pass above, because the arrays
        // were sized exactly from those counts. A mismatch overruns an array or leaves slots
        // unset.
        for(i = 0; i < buildingCount2; ++i) {
            type = buildingTable[i][6];
            if(type == 12) {
                ++countType12;
                if((buildingTable[i][4] & 4) != 0) {
                    ++countType12Flagged;
                }
            } else if(type == 20) {
                ++countType20;
                if((buildingTable[i][4] & 4) != 0) {
                    ++countType20Flagged;
                }
            } else if(type == 21) {
                ++countType21;
                if((buildingTable[i][4] & 4) != 0) {
                    ++actionPhase2;
                }
            } else if((buildingTable[i][4] & 4) != 0) {
                ++flaggedCount;
            }

            if(type == 22) {
                // Indices above 127 turn negative as bytes, and every reader masks with & 255 to
                // get 0..255 back.
                specialIndices[specialIdx++] = (byte)i;
            } else if(type == 23) {
                doorIds[doorIdx++] = (byte)i;
            } else if(type == 0 && buildingTable[i][10] == 1 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12 || type == 14 || type == 21 || type == 20 || type == 28 || type == 18) {
                drawTimers[buildingIdx] = randomRange(0, 500);
                buildingIds[buildingIdx++] = (byte)i;
            }
        }

    }

    private static final void updateTriggers(int dt) {
        spawnTimer += dt;
        // Accumulated time past 300 resets to zero rather than carrying over, so this fires at
        // most once per call.
        if(spawnTimer > 300) {
            spawnTimer = 0;

            for(int j = 0; j < doorCount; ++j) {
                int doorId = doorIds[j] & 255;
                // Bit 32 marks a live door. Bytes 7 to 10 give an inclusive tile rectangle, x0..x1
                // by y0..y1.
                if((buildingTable[doorId][4] & 32) != 0) {
                    byte[] b = buildingTable[doorId];
                    int x0 = b[7] & 255;
                    int y0 = b[8] & 255;
                    int x1 = b[9] & 255;
                    int y1 = b[10] & 255;

                    byte p;
                    for(p = 0; p < 3; ++p) {
                        // Units inside the rectangle start animating, and units already animating
                        // are left alone.
                        if(!animating[p] && unitCol[p] >= x0 && unitRow[p] >= y0 && unitCol[p] <= x1 && unitRow[p] <= y1) {
                            animating[p] = true;
                        }
                    }

                    for(int y = y0; y < y1 + 1; ++y) {
                        for(int x = x0; x < x1 + 1; ++x) {
                            // Tile centres are in 8-bit fixed point. The shift binds looser than
                            // +, so tile 3 gives (3*28+14)<<8 = 98*256 = 25088.
                            int px = x * 28 + 14 << 8;
                            int py = y * 28 + 14 << 8;

                            if(isOnScreen(toScreenCoord(px >> 8, false), toScreenCoord(py >> 8, true), 28) && isTileFree((byte)x, (byte)y) && !isClimbable((byte)x, (byte)(y + 1))) {
                                // One offset is added to both axes, so the burst jitters along a
                                // diagonal by up to 7 pixels either way (1792/256).
                                int offset = randomRange(-1792, 1792);
                                int sx = px + offset;
                                int sy = py + offset;
                                spawnBurst(sx, sy, (byte)3, 1, 1, 180, -1);
                                spawnBurst(sx, sy, (byte)4, 20, 3, 180, randomRange(8, 11));
                            }
                        }
                    }
                }
            }
        }

    }

    private static final void updateTimers2(int dt) {
        for(int i = 0; i < specialCount; ++i) {
            int idx = specialIndices[i] & 255;
            byte flags = buildingTable[idx][4];
            if((flags & 2) != 0) {
                byte[] b = buildingTable[idx];
                int base = 6;
                // The countdown is a big-endian 16-bit value in record bytes 9 and 10, with its
                // reload value in bytes 7 and 8. A timer at zero is never decremented, so a zero
                // reload leaves it idle.
                int time = (b[base + 3] & 255) << 8 | b[base + 4] & 255;
                if(time > 0) {
                    int remaining = time - dt;
                    b[base + 3] = (byte)(remaining >> 8 & 255);
                    b[base + 4] = (byte)(remaining & 255);
                    if(remaining <= 0) {
                        // Bit 1 keeps the object active so it repeats. Without it, bit 2 is
                        // cleared and the object fires once.
                        if((flags & 1) == 0) {
                            buildingTable[idx][4] = (byte)(buildingTable[idx][4] & -3);
                        }

                        addSound(idx);
                        b[base + 3] = b[base + 1];
                        b[base + 4] = b[base + 2];
                    }
                }
            }
        }

    }

    private static final void drawObject(int i) {
        int idx = buildingIds[i] & 255;
        byte flags = buildingTable[idx][4];
        byte type = buildingTable[idx][6];
        // Type 12 is drawn even when inactive, using its inactive frame.
        if((flags & 2) != 0 || type == 12) {
            byte[] b = buildingTable[idx];
            short sprite = spriteIds[type];
            if(sprite < 0) {
                return;
            }

            byte col = (byte)(b[0] & 255);
            byte row = (byte)(b[1] & 255);
            // Type 9 is drawn one tile down and right of its stored tile.
            if(type == 9) {
                ++col;
                ++row;
            }

            int sx = toScreenCoord(col * 28 + 14, false);
            int sy = toScreenCoord(row * 28 + 14, true);
            int frame;
            if((flags & 16) == 0 && (type == 12 || type == 0)) {
                TextUtil.drawSprite(sx, sy, 54);
            }

            int sx2;
            int sy2;
            byte col2;
            byte row2;
            if(type == 28) {
                col2 = (byte)(b[2] & 255);
                row2 = (byte)(b[3] & 255);
                sx2 = toScreenCoord(col2 * 28 + 14, false);
                sy2 = toScreenCoord(row2 * 28 + 14, true);
                canvas.setColor(11141120);
                // The link is drawn horizontally when its x span exceeds its y span, otherwise
                // vertically.
                if(sx2 - sx > sy2 - sy) {
                    canvas.drawLine(sx - 14, sy, sx2 - 14, sy);
                    canvas.setColor(10066329);
                    canvas.fillRect(sx - 14 - 2, sy - 2, 4, 4);
                    canvas.fillRect(sx2 - 14 - 2, sy - 2, 4, 4);
                } else {
                    canvas.drawLine(sx, sy - 28, sx, sy2 - 14);
                    canvas.setColor(10066329);
                    canvas.fillRect(sx - 2, sy - 28 - 2, 4, 4);
                    canvas.fillRect(sx - 2, sy2 - 14 - 2, 4, 4);
                }
            } else if(type != 12) {
                if(sprite == 253) {
                    TextUtil.drawSprite(sx, sy + 44, sprite);
                } else {
                    TextUtil.drawSprite(sx, sy, sprite);
                }
            } else {
                if((flags & 16) == 0) {
                    if((flags & 2) != 0) {
                        frame = b[7] == 1?273:276;
                    } else {
                        frame = b[7] == 1?274:277;
                       }
                } else {
                    // Blink once the timer runs past 2000 and vanish after 3500
                    if(drawTimers[i] >= 2000 && (drawTimers[i] / 100 % 3 != 1 || drawTimers[i] >= 3500)) {
                        return;
                    }

                    frame = b[7] == 1?275:278;
                }

                TextUtil.drawSprite(sx, sy, frame);
            }

            drawTileLine(col, (byte)(row + 1), sx, false);
        }

    }

    private static final void drawObjectFrame(int i) {
        int idx = buildingIds[i] & 255;
        byte flags = buildingTable[idx][4];
        byte type = buildingTable[idx][6];
        if((flags & 2) != 0) {
            if(overlayFlags[type] && (type != 14 || (flags & 16) == 0)) {
                byte[] b = buildingTable[idx];
                byte col = (byte)(b[0] & 255);
                byte row = (byte)(b[1] & 255);
                if(type == 9) {
                    ++col;
                    ++row;
                }

                // Six overlay frames, each held for 100 timer units.
                int frame = drawTimers[i] / 100 % 6;
                TextUtil.drawSpriteFrame(toScreenCoord(col * 28 + 14, false), toScreenCoord(row * 28 + 14, true), 806, frame);
            }

        }
    }

    private static void moveTowardTarget(int dt) {
        switch(actionPhase) {
            case 1:
            case 4:
                // Slide the camera toward the destination tile on both axes without overshooting
                int dirIndexX = -1;
                int dirIndexY = -1;
                // camX and camY hold pixels in 8-bit fixed point, and step is dt*10 in 1/256
                // pixel. A dt of 50 moves about 1.95 pixels.
                int step = dt * 40 >> 2;
                // These are direction indices into dirDx/dirDy: 6 is +x, 2 is -x, 0 is +y and 4 is
                // -y.
                if(camX >> 8 < moveDestX) {
                    dirIndexX = 6;
                } else if(camX >> 8 > moveDestX) {
                    dirIndexX = 2;
                }

                if(camY >> 8 < moveDestY) {
                    dirIndexY = 0;
                }

                if(camY >> 8 > moveDestY) {
                    dirIndexY = 4;
                }

                // Snap to the destination when a step carries past it, so the arrival test below
                // matches exactly.
                if(dirIndexX > -1) {
                    camX += dirDx[dirIndexX] * step;
                    if(dirIndexX == 6 && camX >> 8 > moveDestX) {
                        camX = moveDestX << 8;
                    } else if(dirIndexX == 2 && camX >> 8 < moveDestX) {
                        camX = moveDestX << 8;
                    }
                }

                if(dirIndexY > -1) {
                    camY += dirDy[dirIndexY] * step;
                    if(dirIndexY == 4 && camY >> 8 < moveDestY) {
                        camY = moveDestY << 8;
                    } else if(dirIndexY == 0 && camY >> 8 > moveDestY) {
                        camY = moveDestY << 8;
                    }
                }

                if(updateCamera()) {
                    repaintMoved(camera[2], camera[3], camera[0], camera[1]);
                }

                // Phase 1 ends in phase 2, which runs the item action. Phase 4 ends the move and
                // returns to state 1.
                if(camX >> 8 == moveDestX && camY >> 8 == moveDestY) {
                    if(actionPhase == 1) {
                        actionPhase = 2;
                    } else {
                        actionPhase = 0;
                        state = 1;
                        }
                }
                break;
            case 2:
                // The switch does not change actionPhase here, so this call repeats on every
                // update while it stays 2.
                MenuCanvas.onItemAction(TextUtil.spriteFor(actionType), actionTarget, actionType);
                break;
            default:
        }

    }

    private static final void startLevel(int levelNo, int index) {
        pressure = 0;
        score = 256;
        particleTimer = 0;
        elapsedTime = 0;
        paused2 = false;
        levelIndex = index;
        levelNumber = levelNo;
        active = true;
        areaLeft = 20;
        areaTop = 40;
        // areaRight comes to 220 and areaBottom to 184. drawScene also uses areaRight as the width
        // that scales x.
        areaRight = areaLeft + 240 - 40;
        areaBottom = areaTop + 0 + 144;

        int i;
        for(i = 0; i < 20; ++i) {
            bubbles[i][0] = -1;
        }

        historyCount = 0;

        for(i = 0; i < 64; ++i) {
            // A y of -256 gives py -1 in drawScene, which ends the graph at the first unfilled
            // slot.
            historyY[i] = -256;
        }

        state = 3;
        TextUtil.playSound(9);
        highlightIndex = -1;
        flashTimer = 0;
        if(actionFlags[2]) {
            actionFlags[2] = false;
            drawStatusText();
        }

    }

    private static final void drawScene() {
        canvas.setClip(0, 0, 240, 320);
        canvas.setColor(0);
        canvas.fillRect(0, 0, 240, 320);
        int top = areaTop;
        int left = areaLeft;
        int y = areaTop + 71;
        TextUtil.drawSprite(left, y, 720);

        // Body pieces are drawn every 17 pixels up to areaRight, with top reused as the end.
        for(top = areaRight; left < top; left += 17) {
            TextUtil.drawSprite(left, y, 719);
        }

        TextUtil.drawSprite(120, y, 721);
        TextUtil.drawSprite(areaRight - 15, y, 722);
        canvas.setColor(16711680);
        int histIdx = historyCount - 1;
        int lastX = areaLeft;
        int maxLeft = areaLeft + areaRight;
        // pressure is in 1/1024 of areaBottom, so 512 starts the line at 184 - 92 = 92.
        int lastY = areaBottom - (areaBottom * pressure >> 10);

        // Walk the ring buffer backwards from the newest sample
        for(int n = 0; n < 64; ++n) {
            if(histIdx < 0) {
                histIdx = 63;
            }

            // x is a fraction of 4096 of areaRight, so 2048 maps to 110 + 20 = 130.
            int px = (historyX[histIdx] * areaRight >> 12) + areaLeft;
            int py = historyY[histIdx] >> 8;
            if(lastX > maxLeft || py < 0) {
                break;
            }

            canvas.drawLine(lastX, lastY, px, py);
            lastX = px;
            lastY = py;
            --histIdx;
        }

        for(int n = 0; n < 20; ++n) {
            if(bubbles[n][0] > 0) {
                int bx = (bubbles[n][0] * areaRight >> 12) + areaLeft;
                int by = bubbles[n][1] >> 8;
                if(bubbles[n][2] == 0) {
                    if(n == highlightIndex) {
                        TextUtil.drawSpriteFrame(bx, by, 865, flashTimer / 100);
                    } else {
                        TextUtil.drawSprite(bx, by, 266);
                    }
                } else {
                    TextUtil.drawSprite(bx, by, 267);
                }
            }
        }

        int rowY = 0;
        int rowX = 0;
        int markerX = -1;
        int markerXStart = -1;
        int markerY = -1;
        int cellW = 20;
        int cellH = 20;

        for(int r = 0; r < layoutRows.length; ++r) {
            rowX = 0;
            int[] cols = layoutRows[r];
            // Nine-entry rows get middle index 4 and three-entry rows get 1; two-entry rows get
            // -1.
            int mid = cols.length > 2?cols.length - 1 >> 1:-1;
            // This keeps each row at 12 cells of 20 pixels. A nine-entry row has 8 end pieces plus
            // 4 fill cells, and a three-entry row has 2 plus 10.
            int count = 240 / cellW - (cols.length - 1);

            for(int c = 0; c < cols.length; ++c) {
                if(cols[c] > -1) {
                    if(c != mid && mid > -1) {
                        TextUtil.drawSprite(rowX, rowY, cols[c]);
                        rowX += cellW;
                        if(cols[c] == 656) {
                            markerXStart = rowX - 3;
                            markerY = rowY - (cellH >> 2);
                        } else if(cols[c] == 657) {
                            markerX = rowX - (cellW << 1);
                        }
                    } else if(mid == -1) {
                        // Two-piece rows are drawn as vertical side borders
                        int endY = areaTop + 144;

                        for(int yy = rowY; yy <= endY; yy += cellH) {
                            TextUtil.drawSprite(rowX, yy, cols[0]);
                            TextUtil.drawSprite(rowX + cellW * count, yy, cols[1]);
                        }

                        // rowY jumps to the bottom of the border and then gains cellH below.
                        rowY = endY;
                    } else {
                        for(int k = 0; k < count; ++k) {
                            TextUtil.drawSprite(rowX, rowY, cols[mid]);
                            rowX += cellW;
                        }
                    }
                }
            }

            rowY += cellH;
        }

        canvas.setColor(0);
        // Blanks everything right of the last row drawn.
        canvas.fillRect(rowX, 0, 240 - rowX, 320);
        if(cageTimer > 32) {
            // cageTimer is in 1/2048 of markerX, so 2048 draws the full bar; at 32 or less nothing
            // is drawn.
            int markLen = markerX * cageTimer >> 11;
            TextUtil.drawSprite(markerXStart, markerY, 639);

            // 15-pixel segments, each with a 1-pixel line at its left edge.
            for(int x = markerXStart + 15; x < markerXStart + markLen + 1; x += 15) {
                TextUtil.drawSprite(x, markerY, 638);
                canvas.fillRect(x, markerY, 1, 14);
            }
        }

    }
}
