import javax.microedition.lcdui.Graphics;

// Draws the board, the option overlay, panel frames, the timer and the
// background, sets the status text and computes the level score. It also runs
// the floating message queue and the background animation timer.
// Members used here but declared elsewhere in this class:
//   private static boolean isTileFree(byte x, byte y)
//   private static byte getTileType(byte x, byte y)
//   private static int getTileCode(byte x, byte y)
//   static int toScreenCoord(int value, boolean vertical)
public class SettingsStore {
    public static byte[][] tiles = null;
    private static int levelHeight;
    private static int camera[] = new int[4];
    public static int state = 0;
    public static byte[] inventory = new byte[14];
    private static byte mapWidth2; // map width in tiles
    private static byte mapHeight2; // map height in tiles
    private static int blinkTimer;
    public static int animState2 = 0;
    private static int deathCount = 0;
    public static boolean paused = false;
    public static final short[] spriteFramesA = {0x0093, 0x0093, 0x0093, 0x0093, 0x0094, 0x0094, 0x0094, 0x0094};

    private static int cooldown2;
    private static int counter;
    private static int frameCounter = 0;
    private static int animTicks = 0;
    private static byte[] menuOptions;
    private static Graphics canvas;
    private static byte selectedOption;
    private static boolean attackMode2 = false;
    private static boolean actionPressed;
    private static int[] counters = new int[4];
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] cellKind;
    private static int[] unitHealth;
    private static int unitCount;
    private static byte[] buildingIds;
    private static int buildingCount;
    public static byte[][] buildingTable;
    private static boolean deathPending = false;
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    private static byte animFrame;
    private static int animTimer2;
    private static byte animState;
    private static boolean mirrorX;
    private static boolean useAltFrames;
    private static final short tileSprites[];
    private static final short altTileSprites[];
    private static int alertLevel;
    public static byte totalPoints, displayPoints; // sum of rank gains
    public static byte[] levelStars; // best rank reached on each level
    public static short bestScores[]; // best score for each level
    public static byte[] enemyDamage = new byte[3];
    public static byte cooldown;
    private static byte[] playerOrders = new byte[3];
    private static int[] hits = new int[3];

    private static void drawOptions() {
        if (!deathPending) {
            TextUtil.drawAnimation(120, 160, 870, 0);
        } else {
            // Frame 870 points pack x in the high 16 bits and signed y in the low 16. Point 0 is
            // the first option, and point 5 places the cooldown number.
            TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) & 0xffff), 2);
        }


        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 0) >> 16), 160 +
                (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 0) & 0xffff), selectedOption == 0 ? 6 : 5);

        for (int i = 1; i < menuOptions.length; i++) {
            if (selectedOption == menuOptions[i]) {
                TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), 4);
            }
            if (attackMode2) {
                switch (i) {
                    case 1:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 1 ? 23 : 14);
                        break;
                    case 2:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 2 ? 18 : 9);
                        break;
                    case 3:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 3 ? 20 : 11);
                        TextUtil.setFont(51, 0);
                        TextUtil.drawString(String.valueOf(cooldown), 0, 1, 120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 5) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 5) & 0xffff), 3);
                        break;
                    case 4:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 4 ? 24 : 15);
                        break;
                    default:
                        break;
                }
            } else if (deathPending) {
                // In this mode the sprite depends on menuOptions[1] and is always drawn at point
                // 1.
                switch (menuOptions[1]) {
                    case 1:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) & 0xffff), selectedOption == 1 ? 25 : 16);
                        break;
                    case 2:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) & 0xffff), selectedOption == 2 ? 21 : 12);
                        break;
                    case 3:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) & 0xffff), selectedOption == 3 ? 17 : 8);
                        break;
                    default:
                        break;
                }
            } else {
                switch (i) {
                    case 1:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 1 ? 22 : 13);
                        break;
                    case 2:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 2 ? 26 : 28);
                        break;
                    case 3:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 3 ? 20 : 11);
                        TextUtil.setFont(51, 0);
                        TextUtil.drawString(String.valueOf(cooldown), 0, 1, 120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 5) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 5) & 0xffff), 3);
                        break;
                    case 4:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 4 ? 27 : 29);
                        break;
                    default:
                        break;
                }
            }
            // An empty option (-1) gets the marker sprite, except while deathPending.
            if (!deathPending && menuOptions[i] == -1) {
                TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), 3);
            }
        }
    }

    // Marks every option after the first as empty
    public static void resetOptions() {
        // Slot 0 is kept. menuOptions must already be allocated.
        for (int i = 1; i < menuOptions.length; i++) {
            menuOptions[i] = -1;
        }
        attackMode2 = false;
        deathPending = false;
        TextUtil.resetInput();
    }

    // Draws the game board
    private static final void drawBoard() {
        canvas.setColor(0x000000);
        canvas.fillRect(0, 0, 240, 320);
        // Center board on screen
        int startX = 0 + (240 - mapWidth2 * cooldown2 >> 1);
        int startY = 0 + (320 - mapHeight2 * cooldown2 >> 1);
        int x = 0, y = 0, index = 0; // Screen coordinates

        for (byte i = 0; i < mapWidth2; i++) // Loop through horizontally
            for (byte j = 0; j < mapHeight2; j++) { // Loop through vertically
                // index % mapWidth2 and index / mapWidth2 just give back i and j.
                index = j * mapWidth2 + i;
                x = startX + cooldown2 * (index % mapWidth2);
                y = startY + cooldown2 * (index / mapWidth2);
                byte tileType = getTileType(i, j);
                if ((tileType != 0) && (tileType != 8))
                    canvas.setColor(0x18427C);
                else if (isTileFree(i, j)) canvas.setColor(0x72A7E6);
                else canvas.setColor(0x18427C);
                // A free cell above a type 6 cell, or above a type 1 cell whose code is not
                // 0x01C4, is drawn dark when the cell above it is blocked.
                if ((j < mapHeight2 - 1) && isTileFree(i, j) && (getTileType(i, j) != 8)) {
                    if (getTileType(i, (byte) (j + 1)) == 6
                            || (getTileType(i, (byte) (j + 1)) == 1 && (getTileCode(i, (byte) (j + 1)) != 0x01C4)))
                        if ((j > 0) && !(isTileFree(i, (byte) (j - 1)))) {
                            canvas.setColor(0x18427C);
                        }
                }
                canvas.fillRect(x, y, cooldown2, cooldown2);
                int code = getTileCode(i, j);
                if ((code == 0x01C5) || (code == 0x01C9) || (code == 0x01C8))
                    TextUtil.drawSprite(x + (cooldown2 >> 1), y + (cooldown2 >> 1), 0x0180);
            }
        for (byte i = 0; i < 3; i++) {
            index = unitRow[i] * mapWidth2 + unitCol[i];
            x = startX + cooldown2 * (index % mapWidth2);
            y = startY + cooldown2 * (index / mapWidth2);
            TextUtil.drawSprite(x + (cooldown2 >> 1), y + (cooldown2 >> 1), 0x0182);
        }
        for (short i = 0; i < unitCount; i++) {
            if ((unitHealth[i] > 0) && ((cellKind[i] == 0) || (cellKind[i] == 1) || (cellKind[i] == 2))) {
                // A unit is drawn only when both its cell and the cell above it are free.
                if (isTileFree(cellX[i], cellY[i]) && isTileFree(cellX[i], (byte) (cellY[i] - 1))) {
                    index = cellY[i] * mapWidth2 + cellX[i];
                    x = startX + cooldown2 * (index % mapWidth2);
                    y = startY + cooldown2 * (index / mapWidth2);
                    TextUtil.drawSprite(x + (cooldown2 >> 1), y + (cooldown2 >> 1), 0x0183);
                }
            }
        }
        for (short i = 0; i < buildingCount; i++) {
            int type = buildingIds[i] & 0xFF;
            if (((buildingTable[type][4] & 0x02) != 0) && isTileFree(buildingTable[type][0], buildingTable[type][1])) {
                int cellIdx = buildingTable[type][1] * mapWidth2 + buildingTable[type][0];
		int _x = startX + cooldown2 * (cellIdx % mapWidth2);
		int _y = startY + cooldown2 * (cellIdx / mapWidth2);
                if (buildingTable[type][6] == 12) {
                    if ((buildingTable[type][4] & 0x10) == 0)  TextUtil.drawSprite(_x + (cooldown2 >> 1), _y + (cooldown2 >> 1), 0x0181);
                } else if (buildingTable[type][6] == 21) {
                    TextUtil.drawSprite(_x + (cooldown2 >> 1), _y + (cooldown2 >> 1), 0x017F);
                } else if (buildingTable[type][6] == 20) {
                    TextUtil.drawSprite(_x + (cooldown2 >> 1), _y + (cooldown2 >> 1), 0x017E);
                } else if (buildingTable[type][6] == 18) {
                    canvas.setColor(0xAA0000); //dark red tile
        	    canvas.fillRect(_x, _y, cooldown2, cooldown2);
		}
            }
        }
				// draw frame
				drawFrame(startX - 1, startY - 1, (startX + (cooldown2 * mapWidth2)) - startX + 2, (startY + (cooldown2 * mapHeight2)) - startY + 3, (byte) 0);
    }

    private static final void resetIfPending(int interval) {
        // The flag and the input are cleared before the state changes, so one press triggers this
        // only once.
        if (actionPressed) {
            TextUtil.resetInput();
            actionPressed = false;
            state = 1;
            TextUtil.showMessage(1, TextUtil.getString(0x0066), 2);
        }
    }

    private static void drawBackground() {
        // The clip is reset first because drawFrame leaves a widened clip.
        canvas.setClip(0, 0, 240, 320);
        int offset = mirrorX ? 6 : 0;
        short tile = -1;
        if (useAltFrames) {
            // Mirrored play reads entries 6 down to 0 and plain play reads 0 up to 6, so each
            // table needs seven frames after the offset.
            tile = altTileSprites[offset + (mirrorX ? -animFrame : animFrame)];
        } else {
            tile = tileSprites[offset + (mirrorX ? -animFrame : animFrame)];
        }
        // 16 by 21 tiles of 16 px cover 256 by 336, more than the 240 by 320 screen.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 21; y++) {
                TextUtil.drawSprite(x * 16, y * 16, tile);
            }
        }
    }
		
    private static void advanceAnim(int time) {
       
        animTimer2 += time;
        // Time beyond 50 ms is dropped, not carried over. Reaching frame 7 ends the pass at frame
        // 0 and sets animState back to 0.
        if (animTimer2 > 50) {

            animTimer2 = 0;
            animFrame++;

            if (animFrame == 7) {
                animState = 0;
                animFrame = 0;
                animState = 0;
            }
        }
    }
		
    private static void startAnimation(boolean mirror, boolean alt) {
        // animFrame is not reset here; it is 0 only after a full pass has finished.
        mirrorX = mirror;
        animState = 1;
        animTimer2 = 0;
        useAltFrames = alt;
    }

    public static void applyScore() {
        // Weighted sum cast to short: slots 0, 3 and 12 add, slots 4 and 10 subtract, so s can be
        // negative and is still stored in coinCount.
        short s = (short) (inventory[0] * 50
                + inventory[1] * 1
                + inventory[2] * 1
                + inventory[3] * 5
                + inventory[12] * 5
                + inventory[5] * 1
		+ inventory[4] * -10
		+ inventory[10] * -5);
        if (s > 59) {
            // Rank is 1 at exactly 60 and then 1 + (s - 61) / 10, capped at 5; for example 75
            // gives 2 and 130 gives 5. A score of 59 or less gives rank 0.
            MenuCanvas.rank = (byte) ((s == 60) ? 1 : 1 + ((s - 61) / 10));
            if (MenuCanvas.rank > 5) MenuCanvas.rank = 5;
            // From here rank holds only the gain over the stars already stored for this level, so
            // replaying at the same or a lower rank adds nothing to totalPoints.
            byte starDiff = levelStars[MenuCanvas.selectedLevel];
            if (starDiff < MenuCanvas.rank) {
                levelStars[MenuCanvas.selectedLevel] = MenuCanvas.rank;
                MenuCanvas.rank -= starDiff;
            } else MenuCanvas.rank = 0;
        } else MenuCanvas.rank = 0;
        totalPoints += MenuCanvas.rank;
        displayPoints = totalPoints;

        // bestScores is indexed by selectedLevel - 1, so selectedLevel must be at least 1. The
        // best score is not updated while paused.
        if (!paused && (bestScores[MenuCanvas.selectedLevel - 1] < s)) {
            bestScores[MenuCanvas.selectedLevel - 1] = s;
        }
        MenuCanvas.coinCount = s;
        TextUtil.setScreen(7);
    }

    public static void drawFrame(int x, int y, int w, int h, byte type) {
        if ((panelSprites != null) && (panelSprites[type][0] > -1)) {
            int stepX = ((type == 0) ? 19 : 27);
            int stepY = ((type == 0) ? 15 : 21);
            int padX = ((type == 0) ? 6 : 9);
            int padY = ((type == 0) ? 11 : 27);

            // Fill image:
            canvas.setClip(x - padX, y - padY, w + (padX << 1), h + (padY << 1));
            // Right and bottom pieces sit at x + w - 1 and y + h - 1.
            w -= 1;
            h -= 1;
            // Index 0 and the far end are left to the corner sprites drawn last, which cover the
            // edge joins.
            for (int i = 1; i < (w / stepX) + 1; i++)
                TextUtil.drawSprite(x + (stepX * i), y, panelSprites[type][0]); //top
            // One extra side piece runs past the bottom; the clip trims it.
            for (int j = 0; j < (h / stepY) + 2; j++) { 
                TextUtil.drawSprite(x, y + (stepY * j), panelSprites[type][1]);
                TextUtil.drawSprite(x + w, y + (stepY * j), panelSprites[type][2]);
            }// left and right
            for (int i = 1; i < (w / stepX) + 1; i++)
                TextUtil.drawSprite(x + (stepX * i), y + h, panelSprites[type][3]); //bottom

            TextUtil.drawSprite(x, y, panelSprites[type][4]); //tl
            TextUtil.drawSprite(x + w, y, panelSprites[type][5]); //tr
            TextUtil.drawSprite(x, y + h, panelSprites[type][6]); //bl
            TextUtil.drawSprite(x + w, y + h, panelSprites[type][7]); //br

        } else {
            // Used when there are no panel sprites or slot 0 of the type is -1; it draws two
            // outlines.
            canvas.setColor(0x3B3C5B);
            canvas.drawRect(x - 1, y - 1, w + 1, h + 1);
            canvas.setColor(0x6D709A);
            canvas.drawRect(x - 2, y - 2, w + 3, h + 3);
        }
    }
    private static final short[][] panelSprites;

    public static void drawTime(int x, int y, int time) {
        String tempTime = "";
        int mins = (int) (time / 60000);
        // Example: 83456 ms gives 1 min, 23 s and 45 hundredths, shown as "01:23:45". The last
        // field is hundredths, and minutes above 99 print more digits.
        int dMins = (int) (time - (mins * 60000));
        int secs = (int) (dMins / 1000);
        int ms = (int) ((dMins - (secs * 1000)) / 10);
        if (mins < 10) tempTime = tempTime + "0" + mins + ":";
        else tempTime = tempTime + mins + ":";
        if (secs < 10) tempTime = tempTime + "0" + secs + ":";
        else tempTime = tempTime + secs + ":";
        if (ms < 10) tempTime = tempTime + "0" + ms;
        else tempTime = tempTime + ms;
        TextUtil.drawString(tempTime, 0, 8, x, y, 3);
    }

    public static void drawStatusText() {
        // States outside 1 to 6 push no text.
        switch (state) {
            case 1:
                if (animState2 != 0)
                    MenuCanvas.pushPending(TextUtil.getString(0x0074),-1, 0x0074);
                else if (playerOrders[2] == 1)
                    MenuCanvas.pushPending(TextUtil.getString(0x0075),-1, 0x0075);
                else
                    MenuCanvas.pushPending(TextUtil.formatString(0x0076, new String[]{TextUtil.getString((TextUtil.getSetting(1) & 0xD) == 0x8 ? 0x00B7 : 0x00B6)}),-1, 0x0076);
                break;
            case 2:
                if (attackMode2)
                    MenuCanvas.pushPending(TextUtil.getString(0x0077),-1, 0x0077);
                else if (deathPending)
                    MenuCanvas.pushPending(TextUtil.getString(0x0078),-1, 0x0078);
                else MenuCanvas.pushPending(TextUtil.getString(0x0079),-1, 0x0079);
                break;
            case 3:
                MenuCanvas.pushPending(TextUtil.getString(0x007A),-1, 0x007A);
                break;
            case 4:
                MenuCanvas.pushPending(TextUtil.getString(0x007B),-1, 0x007B);
                break;
            case 5:
                MenuCanvas.pushPending(TextUtil.getString(0x007C),-1, 0x007C);
                break;
            case 6:
                MenuCanvas.pushPending(TextUtil.getString(0x007D),-1, 0x007D);
                break;
        }
    }
    private static byte messageHead = 0;
    private static int[] messageIds; //text - x pos(screen position, not actual) - y pos - cooldown
    private static int[] messageX;
    private static int[] messageY;
    private static int[] cooldowns;

    private static final void clearMessages() {
        for (byte i = 0; i < 3; i++) {
            // -1 marks a free slot; addMessage only spaces against slots whose y is above -1.
            messageIds[i] = messageX[i] = messageY[i] = -1;
            cooldowns[i] = 0;
        }
        messageHead = 0;
    }

    public static void addMessage(int id, int x, int y) {
        for (byte i = 0; i < 3; i++) {
            //ordinary messages are dropped while a blocking message is showing
            if (id != 155 && id != 156 && id != 152 && id != 153 && id != 154) if ((cooldowns[i] > 0) && messageIds[i] == 157 || messageIds[i] == 158 || messageIds[i] == 155 || messageIds[i] == 156) return;
        }
        messageIds[messageHead] = id;
        String s = TextUtil.getString(id);
        // Text width shifted left by 7 is half the width in 8-bit fixed point, so x - len centres
        // the text on x. A 40 px string gives 5120.
        int len = TextUtil.getStringWidth(53, s, 0, s.length()) << 7;
        //center the x position regardless of length
        messageX[messageHead] = x - len;
        if (messageX[messageHead] < 0) messageX[messageHead] = 0;
        else if (messageX[messageHead] + len > (mapWidth2 * 28) << 8) messageX[messageHead] -= ((messageX[messageHead] + len) - ((mapWidth2 * 28) << 8));
        cooldowns[messageHead] = 1500;
        //adjust height to be free
        for (byte i = 0; i < 3; i++) {
            // 3584 is 14 px in fixed point. A live message within 14 px moves this one 14 px
            // lower, and the scan restarts from slot 0. It ends because y only grows.
            if ((messageY[i] > -1) && (messageY[i] + 3584 > y) && (messageY[i] - 3584 < y)) {
                y += 3584;
                i = -1;
            }
        }
        messageY[messageHead] = y;
        // The three slots form a ring, so a fourth message overwrites the oldest.
        messageHead++;
        if (messageHead >= 3) messageHead = 0;
    }

    private static void updateMessages(int time) {
        for (byte i = 0; i < 3; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i] -= time;
                // Rise per tick is time * 280 / 32 fixed units. A 32 ms tick moves 280 units,
                // about 1.1 px, or about 51 px over the 1500 ms life.
                messageY[i] -= (time * 10) * 28 >> 5;
                if (cooldowns[i] <= 0) {
                    cooldowns[i] = 0;
                    // Slots go back to -1 so the spacing test and the blocking test ignore them.
                    messageX[i] = -1;
                    messageY[i] = -1;
                    messageIds[i] = -1;
                }
            }
        }
    }

    private static void drawMessages() {
        for (byte i = 0; i < 3; i++) {
            if (cooldowns[i] > 0) {
                String s = TextUtil.getString(messageIds[i]);
                TextUtil.setFont(53, 0);
                // Positions are 8-bit fixed point, so the shift drops the fraction before mapping
                // to the screen.
                int sx = toScreenCoord(messageX[i] >> 8, false);
                int sy = toScreenCoord(messageY[i] >> 8, true);
                TextUtil.drawString(s, 0, s.length(), sx, sy, 20);
            }
        }
    }

	
}
