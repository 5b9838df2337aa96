import javax.microedition.lcdui.Graphics;

public class SettingsStore {
    private static byte mapWidth2;
    private static byte mapHeight2;
    public static byte[][] tiles = (byte[][])null;
    private static short[][] tileFlags = (short[][])null;
    private static int[] camera = new int[4];
    public static boolean[] actionFlags = new boolean[5];
    public static final short[] hitSprites = new short[]{402, 404, 405, 401, 399, 400, 398, 403};
    public static final short[] spriteFramesA = new short[]{147, 147, 147, 147, 148, 148, 148, 148};
    public static final short[] spriteFramesB = new short[]{73, 73, 73, 73, 74, 74, 74, 74};
    public static final short[] frameGroupC = new short[]{110, 110, 110, 110, 111, 111, 111, 111};
    private static byte countType20;
    private static byte countType21;
    private static Graphics canvas;
    public static byte cursor;
    public static int gameMode;
    public static boolean paused;
    public static final short[] frameIds = new short[]{253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265};
    private static int lastState = -1;
    public static byte cooldown;
    public static int[] tileX = new int[3];
    public static int[] tileY = new int[3];
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] alive = new boolean[3];
    public static byte[] unitDir = new byte[3];
    private static byte[] playerOrders = new byte[3];
    public static byte[] unitStatus = new byte[3];
    public static boolean[] airborne = new boolean[3];
    public static int[] damageTimer = new int[3];
    private static int[] hits = new int[3];
    public static short[] chaseTarget = new short[3];
    private static short lastTileRow;
    private static short lastTileCol;
    private static int angleStep;
    public static boolean bonusDamage = false;
    public static int[] ammo = new int[3];
    public static byte[] enemyDamage = new byte[3];
    private static int[] animTicks2 = new int[3];
    private static byte actionKind;
    private static short[][] baseFrames = new short[][]{{320, 321, 322, 323}, {316, 317, 318, 319}, {324, 325, 326, 327}, {304, 305, 306, 307}, {308, 309, 310, 311}, {300, 301, 302, 303}, {296, 297, 298, 299}, {312, 313, 314, 315}};
    private static short[][] glowFrames = new short[][]{{433, 434, 435, 436}, {429, 430, 431, 432}, {437, 438, 439, 440}, {417, 418, 419, 420}, {421, 422, 423, 424}, {413, 414, 415, 416}, {409, 410, 411, 412}, {425, 426, 427, 428}};
    private static short[][] bodyFrames = new short[][]{{174, 175, 176, 177}, {170, 171, 172, 173}, {178, 179, 180, 181}, {158, 159, 160, 161}, {162, 163, 164, 165}, {154, 155, 156, 157}, {150, 151, 152, 153}, {166, 167, 168, 169}};
    private static short[][] barrelFrames = new short[][]{{99, 100, 101, 102}, {95, 96, 97, 98}, {103, 104, 105, 106}, {83, 84, 85, 86}, {87, 88, 89, 90}, {79, 80, 81, 82}, {75, 76, 77, 78}, {91, 92, 93, 94}};
    private static short[][] topFrames = new short[][]{{136, 137, 138, 139}, {132, 133, 134, 135}, {140, 141, 142, 143}, {120, 121, 122, 123}, {124, 125, 126, 127}, {116, 117, 118, 119}, {112, 113, 114, 115}, {128, 129, 130, 131}};
    private static final boolean lowRes = TextUtil.getScreenMode() != 1;
    private static final byte[][] towerStats = new byte[][]{{18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50}, {0, 30, 2, 0, 50}};
    private static int[] ghostKind;
    private static int[] cellX2;
    private static int[] cellY2;
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] entityPath;
    private static int[] animTimer3;
    private static int[] angle2;
    private static byte[] cellKind;
    private static byte[] unitMode;
    private static short[] buildingOwner;
    private static int[] reloadTimer;
    private static int[] unitHealth;
    private static boolean[] attackingFlag;
    private static boolean[] animated;
    private static int[] bonusTimer;
    private static int[] cooldown3;
    private static byte[] buildingIds;
    private static byte[] doorIds;
    private static int buildingCount;
    private static int doorCount;
    public static byte[][] buildingTable;
    public static int goldAmount;
    public static boolean alive2;
    public static byte difficulty2;

    // Looks up a 9x9 pattern cell for the offset between two tiles, rotated by direction.
    private static byte pathTile(byte x0, byte y0, byte x1, byte y1, byte dir, byte spare, boolean unusedFlag) {
        byte[] offsets;
        int offX;
        int offY;

        if (dir % 2 == 0) {
            offsets = evenDirPattern;
            offX = 4;
            offY = 2;
        } else {
            offsets = oddDirPattern;
            offX = 6;
            offY = 2;
        }

        int dx;
        int dy;

        switch (dir) {
            case 0:
                dx = (int) x1 - (int) x0;
                dy = (int) y1 - (int) y0;
                break;
            case 1:
                dx = (int) x0 - (int) x1;
                dy = (int) y1 - (int) y0;
                break;
            case 2:
                dx = (int) y0 - (int) y1;
                dy = (int) x0 - (int) x1;
                break;
            case 4:
                dx = (int) x0 - (int) x1;
                dy = (int) y0 - (int) y1;
                break;
            case 5:
                dx = (int) x1 - (int) x0;
                dy = (int) y0 - (int) y1;
                break;
            case 6:
                dx = (int) y1 - (int) y0;
                dy = (int) x1 - (int) x0;
                break;
            case 7:
                dx = (int) x0 - (int) x1;
                dy = (int) y1 - (int) y0;
                break;
            default:
                dx = (int) x1 - (int) x0;
                dy = (int) y0 - (int) y1;
                break;
        }

        int tx = dx + offX;
        int ty = dy + offY;

        return tx >= 0 && tx < 9 && ty >= 0 && ty < 9 ? offsets[ty * 9 + tx] : -1;
    }

    // Walks a Bresenham line between two tiles; returns 99 when the line is blocked.
    private static byte lineCost(byte x0, byte y0, byte x1, byte y1, byte range, boolean byUnits) {
        byte absDx = (byte) Math.abs(x0 - x1);
        byte absDy = (byte) Math.abs(y0 - y1);

        if (!byUnits && (absDx > range || absDy > range)) return 99;

        int stepX;
        int stepY;
        int dy = (int) y1 - (int) y0;
        int dx = (int) x1 - (int) x0;

        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }

        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }

        int dx2 = dx << 1;
        int dy2 = dy << 1;


        if (dx2 > dy2) {
            int err = dy2 - (dx2 >> 1);
            while (x0 != x1) {
                if (err >= 0) {
                    y0 = (byte) (y0 + stepY);
                    err -= dx2;
                }

                x0 = (byte) (x0 + stepX);
                err += dy2;

                if (byUnits) {
                    if (isBlocked(x0, y0)) return 99;
                } else {
                    byte tile = getTileType(x0, y0);
                    if (tile == 1 || tile == 7 || tile == 6) return 99;
                }
            }

            return (byte) (absDx + absDy * 40 / 100);
        } else {
            int err = dx2 - (dy2 >> 1);

            while (y0 != y1) {
                if (err >= 0) {
                    x0 = (byte) (x0 + stepX);
                    err -= dy2;
                }

                y0 = (byte) (y0 + stepY);
                err += dx2;

                if (byUnits) {
                    if (isBlocked(x0, y0)) return 99;
                } else {
                    if (getTileType(x0, y0) == 1 || getWalkCost(x0, y0) == 7 || getTileType(x0, y0) == 6) return 99;
                }
            }

            return (byte) (absDy + absDx * 40 / 100);
        }
    }

    private static boolean isBlocked(byte x, byte y) {
        for (int k = 0; k < doorCount; k++) {
            int id = (int) doorIds[k] & 255;
            if ((buildingTable[id][4] & 32) != 0) {
                byte[] row = buildingTable[id];
                int x0 = (int) row[7] & 255;
                int y0 = (int) row[8] & 255;
                int x1 = (int) row[9] & 255;
                int y1 = (int) row[10] & 255;

                if ((int) x >= x0 && (int) y >= y0 && (int) x <= x1 && (int) y <= y1) return true;
            }
        }

        for (int k = 0; k < buildingCount; k++) {
            int id = (int) buildingIds[k] & 255;
            byte flags = buildingTable[id][4];

            if (buildingTable[id][6] == 28 && (flags & 2) != 0) {
                byte x0 = buildingTable[id][0];
                byte y0 = buildingTable[id][1];
                byte x1 = buildingTable[id][2];
                byte y1 = buildingTable[id][3];

                if ((int) x >= (int) x0 && (int) y >= (int) y0 && (int) x <= (int) x1 && (int) y <= (int) y1) return true;
            }
        }

        return false;
    }

    private static final byte directionBetween(byte x0, byte y0, byte x1, byte y1) {
        if (x1 > x0) {
            return y1 > y0 ? (byte) 7 : (y1 < y0 ? (byte) 5 : (byte) 6);
        } else if (x1 < x0) {
            return y1 > y0 ? (byte) 1 : (y1 < y0 ? (byte) 3 : (byte) 2);
        } else {
            return y1 < y0 ? (byte) 4 : (byte) 0;
        }
    }

    private static final byte wrapDirection(byte bas, byte offset) {
        byte dir = (byte) (bas + offset);

        while (dir < 0 || (int) dir > 7) {
            if (dir < 0) {
                dir = (byte) (dir + 8);
            } else {
                dir = (byte) (dir - 8);
            }
        }

        return dir;
    }

    private static void drawTower(int idx) {
        int sx = toScreenCoord(tileX[idx], false);
        int sy = toScreenCoord(tileY[idx], true);
        int frame = ammo[idx] > frameIds.length - 1 ? frameIds.length - 1 : (ammo[idx] < 0 ? 0 : (int) ammo[idx]);

        if (unitStatus[idx] != 0) {
            if (unitStatus[idx] == 2) {
                sy = toScreenCoord((int) unitRow[idx] * 28 + 14, true);
            } else if (unitStatus[idx] == 1) {
                sx = toScreenCoord((int) unitCol[idx] * 28 + 14, false);
            }

            if (frame == -1) {
                drawGauge(sx, sy - 44, 28, 14, (int) (6 + enemyDamage[idx]), ammo[idx]);
            } else {
                TextUtil.drawSprite(sx, (sy + 44) - 5, (int) frameIds[frame]);
            }

            return;
        }

        if (frame == -1) {
            if (ammo[idx] <= 0) {
                TextUtil.drawSprite(sx, sy, 253);
            } else {
                drawGauge(sx, sy - 44, 28, 14, (int) (6 + enemyDamage[idx]), ammo[idx]);
            }
        } else {
            TextUtil.drawSprite(sx, sy, (int) frameIds[frame]);
        }

        TextUtil.drawSprite(sx, sy, 54);
        byte dir = unitDir[idx] % 2 != 0 ? (byte) (((int) unitDir[idx] + 1 > 7) ? 0 : (byte) ((int) unitDir[idx] + 1)) : unitDir[idx];

        if (ammo[idx] > 0) {
            int anim = animTicks2[idx] / 150 % 4;
            if (!alive[idx]) anim = 0;
            TextUtil.drawSprite(sx, sy, (int) baseFrames[unitDir[idx]][anim]);

            if (bonusDamage) {
                TextUtil.drawSprite(sx, sy, (int) glowFrames[unitDir[idx]][anim]);
            }

            if (airborne[idx] && damageTimer[idx] > 80) {
                TextUtil.drawSprite(sx, sy, (int) hitSprites[unitDir[idx]]);
            }

            drawTileLine(unitCol[idx], (byte) ((int) unitRow[idx] + 1), sx, false);
            drawTileLine((byte) ((int) unitCol[idx] - 1), (byte) ((int) unitRow[idx] + 1), sx, false);
            drawTileLine((byte) ((int) unitCol[idx] + 1), (byte) ((int) unitRow[idx] + 1), sx, false);
        } else {
            TextUtil.drawSprite(sx, sy, (int) baseFrames[unitDir[idx]][0]);
        }
    }

    // Redraws the tiles below a sprite so that foreground tiles overlap it.
    private static void drawTileLine(byte x, byte rowStart, int centerX, boolean wide) {
        canvas.setClip(centerX - 28, 0, 56, 320);
        canvas.clipRect(0, 0, 240, 320);
        byte row = -1;
        boolean more = true;

        while (more) {
            ++row;
            more = false;

            for (int side = wide ? -1 : 0; side < (wide ? 2 : 1); ++side) {
                byte tx = (byte) (x + side);
                byte ty = (byte) ((int) rowStart + (int) row);

                if (tx < 0 || (int) tx >= (int) mapWidth2 || ty < 0 || (int) ty >= (int) mapHeight2 || !isTileFree(tx, ty))
                    break;

                if (row < 2) {
                    boolean hasBlocker = false;

                    for (byte k = 0; k < 3 && (int) ty + (int) k < (int) mapHeight2; ++k) {
                        if (tiles[ty + k][tx] == findTileIndex(457) || tx > '\u0001' && tiles[ty + k][x - 1] == findTileIndex(457) || (int) tx < (int) mapWidth2 - 1 && tiles[ty + k][x + 1] == findTileIndex(457)) {
                            hasBlocker = true;
                            break;
                        }
                    }

                    if (hasBlocker) break;
                }

                int code = getTileCode(tx, ty);

                if ((getTileType(tx, ty) == 1 || getTileType(tx, ty) == 5 || isClimbable(tx, ty)) && code != 746) {
                    TextUtil.drawSprite(toScreenCoord((int) tx * 28, false), toScreenCoord((int) ty * 28, true), code);
                    more = true;
                }

                for (byte k = -1; k < 2 && (int) tx + (int) k >= 0 && (int) tx + (int) k < (int) mapWidth2 && (int) ty >= 0 && (int) ty < (int) mapHeight2 && isTileFree((byte) (tx + k), ty); ++k) {
                    int tileId = getTileId((byte) (tx + k), ty);
                    if (tileId > 0 && tileId != 452 && tileId != 482 && tileId != 603 && tileId != 604 && tileId != 605) {
                        TextUtil.drawSprite(toScreenCoord(((int) tx + (int) k) * 28, false), toScreenCoord((int) ty * 28, true), tileId);
                        if (k == 0) more = true;
                    }
                }
            }
        }

        canvas.setClip(0, 0, 240, 320);
    }

    private static void drawSelection() {
        if ((chaseTarget[0] != -1 || lastTileCol != -1 || lastTileRow != -1) && playerOrders[2] != 1) {
            int target = 0;

            if (actionKind != 0 && actionKind != 1) {
                if (actionKind == 3) {
                    target = (int) lastTileRow;
                } else {
                    target = (int) lastTileCol;
                }
            } else {
                target = chaseTarget[0];
                if (chaseTarget[0] == -1 || unitHealth[chaseTarget[0]] < 1) return;
            }

            int sx = 0;
            int sy = 0;

            switch (actionKind) {
                case 0: {
                    int sx0 = toScreenCoord(cellX2[target], false);
                    int sy0 = toScreenCoord(cellY2[target] - 30 + 4, true);
                    int radius = 6 + (MenuCanvas.cosValue((1000 - angleStep << 16) / 1000 * 180 >> 16) >> 6);
                    if (alive[0] || airborne[0]) radius <<= 1;
                    if (radius > 26) radius = 26;
                    TextUtil.drawSprite(sx0 + radius, sy0, 280);
                    TextUtil.drawSprite(sx0 - radius, sy0, 283);
                    TextUtil.drawSprite(sx0, sy0 + radius, 282);
                    TextUtil.drawSprite(sx0, sy0 - radius, 281);
                    break;
                }
                case 3:
                    if (actionKind == 3) {
                        sx = toScreenCoord((buildingTable[target][0] & 255) * 28 + 14, false);
                        sy = toScreenCoord((buildingTable[target][1] & 255) * 28 + 14, true);
                    }
                case 1:
                    if (actionKind == 1) {
                        sx = toScreenCoord(cellX2[target], false);
                        sy = toScreenCoord(cellY2[target], true);
                    }

                    TextUtil.drawSprite(sx, sy, 284);
                    TextUtil.drawSprite(sx, sy, 285);
                    TextUtil.drawSprite(sx, sy, 286);
                    TextUtil.drawSprite(sx, sy, 287);
                    break;
                case 2: {
                    int sx0 = toScreenCoord(target % mapWidth2 * 28 + 14, false);
                    int sy0 = toScreenCoord(target / mapWidth2 * 28 + 14, true);
                    int tileId = getTileId((byte) (target % mapWidth2), (byte) (target / mapWidth2));

                    if (tileId == 738) {
                        TextUtil.drawSprite(sx0 + 28, sy0 - 28, 288);
                        TextUtil.drawSprite(sx0, sy0 - 28, 289);
                        TextUtil.drawSprite(sx0 + 28, sy0, 290);
                        TextUtil.drawSprite(sx0, sy0, 291);
                    } else if (tileId == 740) {
                        TextUtil.drawSprite(sx0, sy0 - 28, 288);
                        TextUtil.drawSprite(sx0 - 28, sy0 - 28, 289);
                        TextUtil.drawSprite(sx0, sy0, 290);
                        TextUtil.drawSprite(sx0 - 28, sy0, 291);
                    } else {
                        TextUtil.drawSprite(sx0, sy0, 288);
                        TextUtil.drawSprite(sx0, sy0, 289);
                        TextUtil.drawSprite(sx0, sy0, 290);
                        TextUtil.drawSprite(sx0, sy0, 291);
                    }
                }
            }

        }
    }

    private static void drawHud() {
        int y = lowRes ? 10 : 310;

        TextUtil.setTextStyle(51, 0);
        TextUtil.drawString(String.valueOf(cooldown), 0, 1, 238, y + (lowRes ? 6 : -6), 40);
        TextUtil.drawSprite(240 - TextUtil.stringWidth(TextUtil.getFont(), String.valueOf(cooldown), 0, 1) - 10, y, 293);

        if (alive2 && goldAmount > 0) {
            drawTime(35, y, goldAmount);
        }

    }

    private static void drawEnemy(int idx) {
        int sx = toScreenCoord(cellX2[idx], false);
        int sy = toScreenCoord(cellY2[idx], true);

        if (unitHealth[idx] < 1) {
            switch (ghostKind[idx]) {
                case 1:
                    TextUtil.drawSprite(sx, sy, spriteFramesB[entityPath[idx]]);
                    break;
                case 4:
                    TextUtil.drawSprite(sx, sy, frameGroupC[entityPath[idx]]);
                    break;
                case 5:
                default:
                    TextUtil.drawSprite(sx, sy, spriteFramesA[entityPath[idx]]);
                    break;
                case 6:
                    TextUtil.drawSprite(sx, sy, 408);
            }

            drawTileLine(cellX[idx], cellY[idx], sx, true);
            drawTileLine(cellX[idx], (byte) (cellY[idx] + 1), sx, true);
        } else {
            byte dir = entityPath[idx] % 2 != 0 ? (byte) (entityPath[idx] + 1 <= 7 ? (byte) (entityPath[idx] + 1) : 0) : entityPath[idx];

            if (cellKind[idx] != 2 && cellKind[idx] != 3) {
                TextUtil.drawSprite(sx, sy, 54);
                int frame = animTimer3[idx] / 150 % 4;
                if (!animated[idx]) frame = 0;

                switch (ghostKind[idx]) {
                    case 1:
                        TextUtil.drawSprite(sx, sy, barrelFrames[entityPath[idx]][frame]);
                        break;
                    case 4:
                        TextUtil.drawSprite(sx, sy, topFrames[entityPath[idx]][frame]);
                        break;
                    case 5:
                    default:
                        TextUtil.drawSprite(sx, sy, bodyFrames[entityPath[idx]][frame]);
                        break;
                    case 6:
                        TextUtil.drawSprite(sx, sy, 407);
                }

                if (unitMode[idx] == 4) {
                    int angle = Math.abs(angle2[idx] << 16) / 1000 * 360 >> 16;
                    angle %= 360;
                    TextUtil.drawSprite(sx + (MenuCanvas.sinValue(angle) >> 5), sy + (MenuCanvas.cosValue(angle) >> 6) - 28, 442 + (angle < 180 ? 1 : 0));
                }

                drawTileLine(cellX[idx], (byte) (cellY[idx] + 1), sx, true);

                if (playerOrders[2] == 1 && idx == chaseTarget[2]) {
                    TextUtil.drawSprite(sx, sy, 381);
                }

                if (unitMode[idx] != 4 && cooldown3[idx] > 0) {
                    TextUtil.drawSprite(sx, sy, 69);
                }

                if (cellKind[idx] == 1) {
                    drawGauge(sx, sy - 44, 28, 14, towerStats[ghostKind[idx]][1] + difficulty2 * 3 << (MenuCanvas.selectedLevel == MenuCanvas.MAX_SQUAD - 1 && ghostKind[idx] == 4 ? 1 : 0), unitHealth[idx]);

                    if (buildingOwner[idx] > -1 && (buildingTable[buildingOwner[idx]][4] & 16) == 0) {
                        byte bx = (byte) (buildingTable[buildingOwner[idx]][0] & 255);
                        byte by = (byte) (buildingTable[buildingOwner[idx]][1] & 255);
                        int gx = toScreenCoord((int) bx * 28 + 14, false);
                        int gy = toScreenCoord((int) by * 28 + 14, true);
                        gy -= 37;
                        drawGauge(gx, gy, 28, 14, 3000, 3000 - reloadTimer[idx]);
                    }
                }

                if (attackingFlag[idx] && bonusTimer[idx] > 80) {
                    TextUtil.drawSprite(sx, sy, (int) hitSprites[entityPath[idx]]);
                }
            } else {
                if (ghostKind[idx] != 6) {
                    if (cellKind[idx] == 2) {
                        if (idx == lastState) {
                            switch (ghostKind[idx]) {
                                case 1:
                                    TextUtil.drawSprite(sx, sy, 71);
                                    break;
                                case 4:
                                    TextUtil.drawSprite(sx, sy, 108);
                                    break;
                                case 5:
                                default:
                                    TextUtil.drawSprite(sx, sy, 145);
                            }
                        } else {
                            switch (ghostKind[idx]) {
                                case 1:
                                    TextUtil.drawSprite(sx, sy, 107);
                                    break;
                                case 4:
                                    TextUtil.drawSprite(sx, sy, 144);
                                    break;
                                case 5:
                                default:
                                    TextUtil.drawSprite(sx, sy, 182);
                            }
                        }
                    } else {
                        switch (ghostKind[idx]) {
                            case 1:
                                TextUtil.drawSprite(sx, sy, 72);
                                break;
                            case 4:
                                TextUtil.drawSprite(sx, sy, 109);
                                break;
                            case 5:
                            default:
                                TextUtil.drawSprite(sx, sy, 146);
                        }
                    }
                } else {
                    TextUtil.drawSprite(sx, sy, 407);
                }

                if (idx == lastState) {
                    int arc = MenuCanvas.cosValue((angle2[idx] << 16) / 3000 * 90 >> 16) % 360;
                    canvas.setColor(0);
                    canvas.fillArc(sx - 8, sy - 39, 14, 14, 0, 360);
                    canvas.setColor(43520);
                    canvas.fillArc(sx - 6, sy - 37, 10, 10, 0, arc);
                }

                drawTileLine(cellX[idx], (byte) (cellY[idx] + 1), sx, true);
            }
        }
    }
}
