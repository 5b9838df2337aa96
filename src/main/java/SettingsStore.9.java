import javax.microedition.lcdui.Graphics;

public class SettingsStore
{
	private static byte mapWidth2;
	private static byte mapHeight2;
	public static byte tiles[][] = null;
	private static short tileFlags[][] = null;
	private static int camera[] = new int[4];
	public static boolean actionFlags[] = new boolean[5];
	public static final short spriteFramesA[] = {147, 147, 147, 147, 148, 148, 148, 148};
	public static final short spriteFramesB[] = {73, 73, 73, 73, 74, 74, 74, 74};
	private static int frameCounter2 = 0;
	private static int elapsed2;
	private static byte countType12;
	private static byte countType20;
	private static byte countType21;
	private static byte countType12Flagged;
	private static Graphics canvas;
	private static short tileIds[];
	private static byte tileTypes[];
	public static int gameMode;
	public static boolean paused;
	private static int pathX2;
	private static int pathY2;
	private static int halfViewW;
	public static byte mode = 0;
	public static byte cooldown;
	public static int unitX[] = new int[3];
	public static int unitY[] = new int[3];
	public static int tileX[] = new int[3];
	public static int tileY[] = new int[3];
	private static byte unitCol[] = new byte[3];
	private static byte unitRow[] = new byte[3];
	private static byte enemyState[] = new byte[3];
	public static boolean animating[] = new boolean[3];
	public static byte animStep[] = new byte[3];
	public static short chaseTarget[] = new short[3];
	private static byte pathCols[][];
	private static byte pathRows[][];
	private static byte pathLength[];
	public static int ammo[] = new int[3];
	public static byte enemyDamage[] = new byte[3];
	private static byte cellX[];
	private static byte cellY[];
	private static byte effectTypes[] = new byte[400];
	private static int effectX[] = new int[400];
	private static int effectY[] = new int[400];
	private static int effectVX[] = new int[400];
	private static int effectVY[] = new int[400];
	private static int effectLife[] = new int[400];
	private static final int effectDuration[] = {0, 300, 300, 900, 800, 800, 300};
	private static int effectCount;
	private static int sirenTick;
	private static int sirenTimer;
	private static int sirenX;
	private static int sirenY;
	private static int alarmTimer;
	private static int alarmTick;
	private static int alarmX;
	private static int alarmY;
	private static int bombTimer;
	private static int bombTick;
	private static int bombX;
	private static int bombY;
	private static int eventX[] = new int[28];
	private static int eventY[] = new int[28];
	private static short eventType[] = new short[28];
	private static short eventInterval[] = new short[28];
	private static short eventDelay[] = new short[28];
	private static short eventElapsed[] = new short[28];
	private static byte eventRepeats[] = new byte[28];
	private static short eventHead;
	private static long randomSeed = System.currentTimeMillis();
	public static boolean initialized = false;
	public static byte buildingTable[][];
	public static int parsedLength;
	public static byte soundIds[] = new byte[16];
	public static byte scriptStepCounts[] = new byte[16];
	public static short scriptReturnPc[] = new short[16];
	private static int cameraPixelX;
	private static int cameraPixelY;

	private static boolean isClearForEnemy(int enemyIndex, byte col, byte row)
	{
		if (isWalkable(col, row, false))
		{
			for (byte otherIdx = 0; otherIdx < 3; ++otherIdx)
			{
				if (otherIdx == enemyIndex)
				{
					continue;
				}

				int px = col * 28;
				int py = row * 28;
				int radius = 56;
				if (tileX[otherIdx] < px - radius && tileX[otherIdx] > px + radius)
				{
					if (tileY[otherIdx] < py - radius && tileY[otherIdx] > py + radius)
					{
						return false;
					}
				}

				if (enemyState[otherIdx] == 2)
				{
					int lastX = pathCols[otherIdx][pathLength[otherIdx] - 1] * 28;
					int lastY = pathRows[otherIdx][pathLength[otherIdx] - 1] * 28;
					if (lastX < col * 28 - radius && lastX > col * 28 + radius)
					{
						if (lastY < row * 28 - radius && lastY > row * 28 + radius)
						{
							return false;
						}
					}
				}

				if (chaseTarget[otherIdx] != -1)
				{
					short target = chaseTarget[otherIdx];
					if (scareNearby(col, row, cellX[target], cellY[target], (byte)3, false) == 99)
					{
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	private static final byte getTileType(byte col, byte row)
	{
		// The mask reads the byte as 0 to 255; ids beyond tileTypes count as type 0.
		int tileId = tiles[row][col] & 255;
		if (tileId >= 0 && tileId <= tileTypes.length - 1)
		{
			return tileTypes[tileId];
		}
		return 0;
	}

	private static final byte getWalkCost(byte col, byte row)
	{
		// Off-map or blocked cells return cost 1.
		if (col >= 0 && row >= 0 && col < mapWidth2 && row < mapHeight2
			&& tileFlags[row][col] != -1 && isTileFree(col, row))
		{
			int tileIndex = getTileIndex(col, row);
			if (tileIndex < 0)
			{
				return 0;
			}
			return tileTypes[tileIndex];
		}
		return 1;
	}

	// returns a direction from 0 to 7 for the keys held, -1 for none
	private static final byte readDirection()
	{
		// Diagonals are tested before single directions, so holding two keys yields the diagonal.
		if ((TextUtil.isSet(1) || TextUtil.isSet(12))
			&& (TextUtil.isSet(3) || TextUtil.isSet(14))
			|| TextUtil.isSet(11))
		{
			return 3;
		}
		if ((TextUtil.isSet(1) || TextUtil.isSet(12))
			&& (TextUtil.isSet(4) || TextUtil.isSet(16))
			|| TextUtil.isSet(13))
		{
			return 5;
		}
		if ((TextUtil.isSet(2) || TextUtil.isSet(18))
			&& (TextUtil.isSet(4) || TextUtil.isSet(16))
			|| TextUtil.isSet(19))
		{
			return 7;
		}
		if ((TextUtil.isSet(2) || TextUtil.isSet(18))
			&& (TextUtil.isSet(3) || TextUtil.isSet(14))
			|| TextUtil.isSet(17))
		{
			return 1;
		}
		if (TextUtil.isSet(1) || TextUtil.isSet(12))
		{
			return 4;
		}
		if (TextUtil.isSet(2) || TextUtil.isSet(18))
		{
			return 0;
		}
		if (TextUtil.isSet(3) || TextUtil.isSet(14))
		{
			return 2;
		}
		if (TextUtil.isSet(4) || TextUtil.isSet(16))
		{
			return 6;
		}
		return -1;
	}

	private static final void updateEnemy(int col, int row)
	{
		int tileId = getTileId((byte)col, (byte)row);
		// Positions are 8.8 fixed point: 3584 is 14 px, half a 28 px tile, and the random term
		// adds up to ±14 px, so col 2 lands near 56 + 14 = 70 px.
		int x = (col * 28 << 8) + 3584 + (nextRandom() % 3584);
		int y = (row * 28 << 8) + 3584 + (nextRandom() % 3584);
		int angle;
		// Picks the burst direction in 45-degree steps from the signs of the column and row
		// differences to unit 0's cell; any case not matched, including the same cell, gives 315.
		if (unitCol[0] - col == 0 && unitRow[0] - row < 0)
		{
			angle = 0;
		}
		else if (unitCol[0] - col < 0 && unitRow[0] - row < 0)
		{
			angle = 45;
		}
		else if (unitCol[0] - col < 0 && unitRow[0] - row == 0)
		{
			angle = 90;
		}
		else if (unitCol[0] - col < 0 && unitRow[0] - row > 0)
		{
			angle = 135;
		}
		else if (unitCol[0] - col == 0 && unitRow[0] - row > 0)
		{
			angle = 180;
		}
		else if (unitCol[0] - col > 0 && unitRow[0] - row > 0)
		{
			angle = 225;
		}
		else if (unitCol[0] - col > 0 && unitRow[0] - row == 0)
		{
			angle = 270;
		}
		else
		{
			angle = 315;
		}
		spawnBurst(x, y, (byte)1, 45, 3, angle, 10);
		if (tileId < 1)
		{
			if (!isClimbable((byte)col, (byte)row) && tiles[row][col] != findTileIndex(453))
			{
				return;
			}

			if (tiles[row][col] != findTileIndex(803)
				&& tiles[row][col] != findTileIndex(804)
				&& tiles[row][col] != findTileIndex(805)
				&& isTileFree((byte)col, (byte)row))
			{
				int newTile = 541 + randomRange(0, 1);
				int index = (byte)(tiles[row][col] & 255) & 255;
				short oldId = index != -1 ? tileIds[index] : (short)-1;
				if (oldId == 735 || oldId == 736 || oldId == 737)
				{
					newTile = 558 + randomRange(0, 2);
				}
				tileFlags[row][col] = (short)findTileIndex(newTile);
				getTileId((byte)col, (byte)row);
				drawTileAt(col, row);
			}
			return;
		}
		int tileIndex = getTileIndex((byte)col, (byte)row);
		if (tileIndex < 0)
		{
			return;
		}
		byte type = tileTypes[tileIndex];
		if (type != 4)
		{
			if (type != 7)
			{
				return;
			}
		}
		int chainLeft = 0;
		int chainRight = 0;
		// "+" binds before "<<", so this is the tile centre in 8.8 fixed point; col 3 gives 98 <<
		// 8 = 25088.
		int centerX = col * 28 + 14 << 8;
		int centerY = row * 28 + 14 << 8;
		if (type == 7)
		{
			if (tileId == 548)
			{
				sirenTimer = 3000;
				sirenX = centerX;
				sirenY = centerY;
			}
			else if (tileId == 518 || tileId == 519 || tileId == 521)
			{
				bombTimer = 3000;
				bombX = centerX;
				bombY = centerY;
			}
			blastAround((byte)col, (byte)row, (byte)2);
			if (tileId != 738 && tileId != 740)
			{
				queueEvent(centerX, centerY, 853, (byte)0, 880, 0);
			}
			else
			{
				// these tiles set off their neighbour on one side
				if (tileId == 738)
				{
					chainRight = 1;
				}
				else
				{
					chainLeft = 1;
				}
				spawnBurst(centerX, centerY, (byte)1, 360, 6, 270, 10);
			}
		}
		else if (tileId == 533 || tileId == 535 || tileId == -254)
		{
			spawnBurst(centerX, centerY, (byte)3, 1, 2, 180, -1);
			spawnBurst(centerX, centerY, (byte)4, 20, 8, 180, 10);
		}
		incrementTileFlag((byte)col, (byte)row);
		drawTileAt(col, row);
		// Tile 738 sets off the tile to its right and 740 the one to its left; the chain goes on
		// while neighbours keep matching.
		if (chainRight == 1)
		{
			updateEnemy(col + 1, row);
		}
		else if (chainLeft == 1)
		{
			updateEnemy(col - 1, row);
		}
	}

	private static final int directionAngle(int fromX, int fromY, int toX, int toY, boolean randomize)
	{
		int dx = fromX - toX;
		int dy = fromY - toY;
		// Chooses one of four diagonals from the signs of dx and dy; randomize adds up to 15
		// degrees either way.
		if (dx > 0)
		{
			if (dy > 0)
			{
				return randomize ? randomRange(210, 240) : 225;
			}
			return randomize ? randomRange(120, 150) : 135;
		}
		if (dy > 0)
		{
			return randomize ? randomRange(300, 330) : 315;
		}
		return randomize ? randomRange(30, 60) : 45;
	}

	private static final boolean isOnScreen(int tileScreenX, int tileScreenY, int margin)
	{
		if (tileScreenX <= 240 + margin && tileScreenX >= -margin &&
			tileScreenY <= 320 + margin && tileScreenY >= -margin)
			return true;
		return false;
	}

	public static final int toScreenCoord(int worldPos, boolean isVertical)
	{
		// camera[0] and camera[1] are the world point shown at the centre of a 240 by 320 screen;
		// world x 300 with camera x 200 draws at 220.
		return isVertical ? worldPos - camera[1] + 160 + 0 : worldPos - camera[0] + 120 + 0;
	}

	private static final void resetEffects()
	{
		for (int i = 0; i < 400; ++i)
		{
			effectTypes[i] = 0;
			effectX[i] = -1;
			effectY[i] = -1;
		}
		sirenTimer = -1;
		sirenTick = -1;
		bombTimer = -1;
		bombTick = -1;
		alarmTimer = -1;
		alarmTick = -1;
		effectCount = 0;
	}

	private static void updateTimers(int dt)
	{
		if (sirenTimer > 0)
		{
			sirenTimer -= dt;
			sirenTick += dt;
			// Emits one spark about every 50 time units while the siren runs.
			if (sirenTick > 50)
			{
				sirenTick = 0;
				spawnBurst(sirenX, sirenY, (byte)2, 50, 1, 0, 5);
			}
		}
		if (alarmTimer > 0)
		{
			alarmTimer -= dt;
			alarmTick += dt;
			if (alarmTick > 250)
			{
				alarmTick = 0;
				int hitX = alarmX + randomRange(-1792, 1792);
				int hitY = alarmY + randomRange(-1792, 1792);
				for (byte ei = 0; ei < 3; ++ei)
				{
					// A unit with ammo starts its animation when within 14 px of the hit point on
					// both axes; 1792 is a 7 px scatter in 8.8 fixed point.
					if (ammo[ei] > 0 && !animating[ei] && Math.abs(unitX[ei] - hitX) >> 8 < 14 && Math.abs(unitY[ei] - hitY) >> 8 < 14)
					{
						animating[ei] = true;
						animStep[ei] = 0;
					}
				}
				spawnBurst(hitX, hitY, (byte)3, 1, 1, 180, -1);
				spawnBurst(hitX, hitY, (byte)4, 20, 4, 180, 10);
			}
		}
		if (bombTimer > 0)
		{
			bombTimer -= dt;
			bombTick += dt;
			if (bombTick > 250)
			{
				bombTick = 0;
				spawnBurst(bombX + randomRange(-1792, 1792), bombY + randomRange(-1792, 1792), (byte)4, 20, 4, 180, 10);
			}
		}
	}

	private static final void addEffect(byte effectType, int startX, int startY, int velX, int velY, int extraLife)
	{
		if (effectCount >= 400)
		{
			return;
		}
		int slot;
		// Type 0 marks a free slot; the count check above caps live effects at 400.
		for (slot = 0; slot < 400 && effectTypes[slot] != 0; ++slot)
		{
		}
		++effectCount;
		effectTypes[slot] = effectType;
		effectX[slot] = startX;
		effectY[slot] = startY;
		effectVX[slot] = velX;
		effectVY[slot] = velY;
		// effectDuration is indexed by type, so effectType must be 0 to 6.
		effectLife[slot] = effectDuration[effectType] + extraLife;
	}

	private static final void updateEffects(int dt)
	{
		if (effectCount < 1)
		{
			return;
		}
		for (int i = 0; i < 400; ++i)
		{
			if (effectTypes[i] == 0)
			{
				continue;
			}
			effectLife[i] -= dt;
			// Extra life set in addEffect acts as a delay: the effect neither moves nor expires
			// until its life falls to the type's base duration.
			if (effectLife[i] <= effectDuration[effectTypes[i]])
			{
				if (effectLife[i] > 0)
				{
					// Velocity is scaled by dt and shifted back out of 8.8 fixed point.
					effectX[i] += (effectVX[i] * dt) >> 8;
					effectY[i] += (effectVY[i] * dt) >> 8;
				}
				else
				{
					effectTypes[i] = 0;
					if (effectCount-- < 1)
					{
						return;
					}
				}
			}
		}
	}

	private static final void drawEffects()
	{
		if (effectCount < 1)
		{
			return;
		}
		for (int i = 0; i < 400; ++i)
		{
			if (effectTypes[i] == 0)
			{
				continue;
			}
			int screenX = toScreenCoord(effectX[i] >> 8, false);
			int screenY = toScreenCoord(effectY[i] >> 8, true);
			byte col = (byte)((effectX[i] / 28) >> 8);
			byte row = (byte)((effectY[i] / 28) >> 8);
			if (!isOnScreen(screenX, screenY, 56) || col < 0 || col >= mapWidth2
				|| row < 0 || row >= mapHeight2 || !isTileFree(col, row))
			{
				continue;
			}
			switch (effectTypes[i])
			{
				case 1:
					canvas.setColor(13421772);
					canvas.fillRect(screenX, screenY, 1, 1);
				break;
				case 2:
					canvas.setColor(13619151);
					canvas.fillRect(screenX, screenY, i % 2 == 0 ? 2 : 1,
						i % 2 == 0 ? 2 : 1);
				break;
				case 3:
					// Cycles through sprites 55 to 57, changing every 100 of remaining life.
					int smokeFrame = effectLife[i] / 100 % 3;
					if (smokeFrame > -1)
					{
						TextUtil.drawSprite(screenX, screenY, 55 + smokeFrame);
					}
				break;
				case 4:
					// Splits the duration into 8 frames; type 4 lasts 800, so each frame is 100
					// and a life of 450 shows frame 4.
					int boomFrame = effectLife[i] / (effectDuration[effectTypes[i]] / 8) % 8;
					if (boomFrame > -1)
					{
						TextUtil.drawSprite(screenX, screenY, 61 + boomFrame);
					}
				break;
				case 6:
					canvas.setColor(0);
					canvas.fillRect(screenX, screenY, 1, 1);
				break;
			}
		}
	}

	private static final void drawSparks()
	{
		for (int i = 0; i < 400; ++i)
		{
			if (effectTypes[i] == 0)
			{
				continue;
			}
			// The camera here is in 8.8 fixed point and is centred on the screen the same way as
			// toScreenCoord.
			int screenX = cameraPixelX >> 8;
			screenX = -screenX + 0 + 120;
			int screenY = cameraPixelY >> 8;
			screenY = -screenY + 0 + 160;
			screenX += effectX[i] >> 8;
			screenY += effectY[i] >> 8;
			canvas.setColor(16776960);
			canvas.fillRect(screenX, screenY, i % 2 == 0 ? 2 : 1, i % 2 == 0 ? 2 : 1);
		}
	}

	private static final void spawnBurst(int centerX, int centerY, byte effectType, int angleRange,
	                                     int count, int baseAngle, int speed)
	{
		int vx = 0;
		int vy = 0;
		for (int n = 0; n < count; ++n)
		{
			// The random term can be negative, so the spread covers baseAngle ± (angleRange - 1);
			// a single wrap brings it into 0..359.
			int spread = (baseAngle + (nextRandom() % angleRange));
			if (spread >= 360)
			{
				spread -= 360;
			}
			if (spread < 0)
			{
				spread += 360;
			}
			int angle = spread;
			// Reading the sine table 90 degrees on gives the cosine, so vx and vy follow one
			// angle.
			int angle2 = spread + 90 >= 360 ? spread - 270 : spread + 90;
			if (speed > 0)
			{
				vx = (speed + (nextRandom() % 3)) * MenuCanvas.sinTable[angle % 360];
				vy = (speed + (nextRandom() % 3)) * MenuCanvas.sinTable[angle2 % 360];
			}
			addEffect(effectType, centerX, centerY, vx, vy, 0);
		}
	}

	private static void clearEventSlots()
	{
		for (int i = 0; i < 28; ++i)
		{
			eventX[i] = -1;
		}
	}

	public static void queueEvent(int worldX, int worldY, int gfxId, byte repeats, int interval,
	                              int delay)
	{
		if (MenuCanvas.enableDebug && gfxId == 853 && delay <= 0 && ammo[0] > 0)
		{
			TextUtil.playSfx(47, 1);
		}
		if (TextUtil.isMuted())
		{
			TextUtil.vibrate(1000);
		}
		// Ring buffer of 28 slots: once the head wraps, the slot is overwritten whether or not its
		// event has finished.
		eventX[eventHead] = worldX;
		eventY[eventHead] = worldY;
		eventType[eventHead] = (short)gfxId;
		eventRepeats[eventHead] = repeats;
		eventInterval[eventHead] = (short)interval;
		eventDelay[eventHead] = (short)delay;
		eventElapsed[eventHead] = 0;
		++eventHead;
		if (eventHead >= 28)
		{
			eventHead = 0;
		}
	}

	private static void updateEvents(int dt)
	{
		for (int i = 0; i < 28; ++i)
		{
			if (eventX[i] <= -1)
			{
				continue;
			}
			// The delay counts down first; only after it reaches zero does elapsed time advance
			// and the event get drawn.
			if (eventDelay[i] <= 0)
			{
				eventElapsed[i] += dt;
				if (eventElapsed[i] >= eventInterval[i])
				{
					// Each repeat restarts the interval; with no repeats left the slot is freed by
					// setting eventX to -1.
					if (eventRepeats[i] > 0)
					{
						eventElapsed[i] = 0;
						--eventRepeats[i];
					}
					else
					{
						eventX[i] = -1;
					}
				}
				continue;
			}
			eventDelay[i] -= dt;
			if (eventDelay[i] <= 0 && MenuCanvas.enableDebug
				&& eventType[i] == 853 && ammo[0] > 0)
			{
				TextUtil.playSfx(47, 1);
			}
		}
	}

	private static void drawEvents()
	{
		int i = 0;
		for (i = 0; i < 28; ++i)
		{
			if (eventX[i] <= -1 || eventDelay[i] > 0 || eventType[i] <= -1)
			{
				continue;
			}
			int frameCount = TextUtil.getFrameCount(eventType[i]);
			// Needs frameCount of at least 2 and interval of at least frameCount - 1, or the
			// divisor is zero; interval 880 with 5 frames gives 220 per frame.
			int frame = eventElapsed[i] / (eventInterval[i] / (frameCount - 1)) % frameCount;
			int screenX = toScreenCoord(eventX[i] >> 8, false);
			int screenY = toScreenCoord(eventY[i] >> 8, true);
			if (isOnScreen(screenX, screenY, 28))
			{
				TextUtil.drawEvent(screenX, screenY, eventType[i], frame);
			}
		}
	}

	private static final int isqrt(int value)
	{
		int result = 0;
		int bit = 32768;
		int shift = 15;
		do
		{
			// Builds the root one bit at a time from bit 15 down, giving the floor square root of
			// a non-negative value; 10 gives 3.
			int candidate = (result << 1) + bit << shift--;
			if (value >= candidate)
			{
				result += bit;
				value -= candidate;
			}
		} while ((bit >>= 1) != 0);
		return result;
	}

	// 48-bit linear congruential generator
	public static final int nextRandom()
	{
		// Keeps the seed to 48 bits and returns bits 16 to 47, so the int can be negative and "%
		// n" on it gives values from -(n-1) to n-1.
		randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
		return (int)(randomSeed >>> 16);
	}

	public static int randomRange(int min, int max)
	{
		// The unsigned shift clears the sign bit, so the result stays within min..max inclusive;
		// randomRange(0, 1) gives 0 or 1.
		return (nextRandom() >>> 1) % ((max - min + 1 == 0 ? max + 1 : max) - min + 1) + min;
	}

	public static final void addSound(int soundId)
	{
		int queueLen = parsedLength;
		// The queue holds at most 16 ids, and an id already queued is not added twice.
		if (soundIds.length == queueLen)
		{
			return;
		}
		for (int i = 0; i < queueLen; ++i)
		{
			if (soundIds[i] == (byte)soundId)
			{
				return;
			}
		}
		soundIds[queueLen] = (byte)soundId;
		scriptStepCounts[queueLen] = 0;
		// New entries start their script at position 6.
		scriptReturnPc[queueLen] = 6;
		parsedLength++;
	}

	private static final void updateSounds(int dt)
	{
		if (parsedLength == 0 || initialized != true)
		{
			return;
		}
		short pc = scriptReturnPc[parsedLength - 1];
		int soundId = soundIds[parsedLength - 1] & 255;
		byte step = scriptStepCounts[parsedLength - 1];
		// The last entry is the one that runs; entries whose step count has reached column 5 of
		// their row are dropped until one still has work.
		while (step >= buildingTable[soundId][5])
		{
			if (step == buildingTable[soundId][5]
				&& (buildingTable[soundId][4] & 1) == 0
				&& buildingTable[soundId][6] != 13)
			{
				buildingTable[soundId][4] &= -3;
			}
			--parsedLength;
			if (parsedLength == 0)
			{
				return;
			}
			pc = scriptReturnPc[parsedLength - 1];
			soundId = soundIds[parsedLength - 1] & 255;
			step = scriptStepCounts[parsedLength - 1];
		}
		pc = (short)executeScript(soundId, pc, dt);
		if (buildingTable[soundId][6] != 12
			&& buildingTable[soundId][6] != 20
			&& buildingTable[soundId][6] != 21
			&& (buildingTable[soundId][4] & 4) != 0)
		{
			buildingTable[soundId][4] &= -5;
			onTileCounted((byte)13);
		}
		if (parsedLength > 0)
		{
			// Stores where the script stopped, so the next call resumes there.
			scriptReturnPc[parsedLength - 1] = pc;
		}
		return;
	}
}
