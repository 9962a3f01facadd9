import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Drawing routines of the game screen: the dialog panels and their borders, the
// machine backdrop, the slot icons and meters, and the values shown in dialogs.
// Members used here and declared elsewhere in this class:
//   private static void stopMusic()
//   private static void playSound(int sound, int progress, int mode)
//   private static int getFrameWidth(int frame)
//   private static int getFrameHeight(int frame)
//   private static int getFontHeight(int font)
//   private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown)
//   private static void drawSoftKeyLabels(int leftKey, int rightKey)
//   private static void paintText(int textId, int x, int y, int line)
//   private static void drawText(int font, String text, int x, int y, int anchor)
//   private static void setClip(int x, int y, int width, int height)
//   private static void drawSlotIconShaded(int slot, int icon, int value, int shade)
//   private static void drawSprite(int frame, int x, int y, int anchor, int transform)
//   private static void drawFadeOverlay()
//   private static void drawQueueItem()
//   private static void drawLabels()
//   private static void drawCounters()
//   private static void drawMap()
//   private static void drawMenu()
//   private static void drawParticles()
public final class GameScreen extends GameCanvas implements Runnable {

	// --- state ---
	public static int[] intBuffer;
	public static int bufferPos;
	public static int bufferLength;
	public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
	public static final byte[] CHUNK_IEND = "IEND".getBytes();
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
	public static int chunkLength;
	public static int loadStep = 0;
	public static int drawFlags;
	public static int animTicks;
	public static int endY;
	public static int deltaTime2;
	public static boolean blinkState;
	public static String[] labels = new String[93];
	public static Graphics graphics2;                          // offscreen
	public static int bulletSpeed;
	public static int selectedItem;
	public static int itemCount;
	public static int scrollPos;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxState;
	public static int boxItemCount;
	public static int boxSelection;
	public static int anchor;
	public static int animTimer2;
	public static int subState;
	public static int gameMode;
	public static byte byteState;
	public static int gold;
	public static int frameDelay;
	public static int indexA;
	public static int indexB;
	public static int indexD;
	public static int phase;
	public static int deltaTime;
	public static short[] sineTable;
	public static short introTimer2;
	public static byte busyState;
	public static boolean canMoveUp;
	public static boolean alertActive;
	public static int currentSound;
	public static int scrollTextY;
	public static byte slotCount;
	public static byte[] byteTableH;
	public static int cellSize;
	public static int indexT;
	public static short firstGoal;
	public static short goalHigh;
	public static int indexU;
	public static int indexV;
	public static int[] channelPeriods;
	public static int comboHits;
	public static int bankedScore;
	public static int[] effectTable;
	public static int leftLevel;
	public static int rightLevel;
	public static short leftPoints;
	public static short payoutB;
	public static short levelWidth;
	public static boolean bonusBOn;
	public static boolean bonusAOn;
	public static int bonusAIndex;
	public static int bonusBIndex;

	/** Draws a counting value or an icon inside the dialog box, clipped to the box. */
	private static void drawValueCell(int gameState, int x, int y) {
		int frame = getFontHeight(0);
		if (gameState == 5)
			frame = 8;
		if (gameState == 6)
			frame = 18;
		if (gameState == 7)
			frame = 16;
		if (gameState == 8)
			frame = 11;
		if (gameState == 9)
			frame = 12;
		// Here frame serves as the cell height. A cell that would cross the 10-pixel margin at the
		// box top or bottom is skipped rather than drawn cut off.
		if (y + frame < boxY + 10 || y + frame > boxY + boxHeight
				- 10)
			return;
		setClip(boxX, boxY + 10, boxWidth, boxHeight - 10);
		switch (gameState) {
		case 1:
			// Goals under 1000 count up by deltaTime per call. Larger goals step in proportion to
			// the goal, so they fill in about 1000 time units. With firstGoal 5000 and deltaTime
			// 50, each call adds 250. The clamp below catches overshoot.
			if (comboHits < firstGoal)
				comboHits += firstGoal < 1000 ? deltaTime
						: firstGoal * deltaTime / 1000;
			if (comboHits > firstGoal)
				comboHits = firstGoal;
			drawText(0, "$" + comboHits, x, y, 20);
			break;
		case 2:
			// Counts only once the first value has reached its goal, so the two values run one
			// after the other.
			if (comboHits == firstGoal && bankedScore < goalHigh)
				bankedScore += goalHigh < 1000 ? deltaTime
						: goalHigh * deltaTime / 1000;
			if (bankedScore > goalHigh)
				bankedScore = goalHigh;
			drawText(0, "$" + bankedScore, x, y, 20);
			break;
		case 3:
			if (comboHits < indexT)
				comboHits += indexT < 1000 ? deltaTime : indexT
						* deltaTime / 1000;
			if (comboHits > indexT)
				comboHits = indexT;
			drawText(0, "$" + comboHits, x, y, 20);
			break;
		case 4:
			if (bankedScore < gold)
				bankedScore += gold < 1000 ? deltaTime : gold * deltaTime
						/ 1000;
			if (bankedScore > gold)
				bankedScore = gold;
			drawText(0, "$" + bankedScore, x, y, 20);
			break;
		case 5:
			drawSprite(102, x, y, 20, 0);
			break;
		case 6:
			drawSprite(109, x, y, 20, 0);
			break;
		case 7:
			drawSprite(103, x, y, 20, 0);
			break;
		case 8:
			drawSprite(89, x, y, 20, 0);
			break;
		case 9:
			// Eight frames, advancing every 128 ticks of animTicks.
			drawSprite(81 + (animTicks >> 7) % 8, x + 5, y, 17, 0);
			break;
		}
		// Restores the full 128 by 160 screen clip.
		setClip(0, 0, 128, 160);
	}

	/** At progress 200 the sound becomes the current one, stopping a different previous one first. */
	private static void switchView(int gameState, int progress) {
		// Only progress 200 changes currentSound. Any other progress plays the given sound with
		// mode 1 and leaves currentSound unchanged.
		if (progress == 200) {
			if (gameState != currentSound)
				stopMusic();
			currentSound = gameState;
			playSound(currentSound, progress, 0);
		} else
			playSound(gameState, progress, 1);
	}

	/** Moves the scrolling text up and wraps it back to the bottom once it has left the box. */
	private static void advanceScroll() {
		// scrollTextY is fixed point with 12 fractional bits, so 655360 is y 160, the screen
		// bottom. Each call moves it up 80/4096 px per unit of deltaTime2.
		if (scrollTextY >> 12 < -boxHeight)
			scrollTextY = 655360;
		scrollTextY -= 80 * deltaTime2;
	}

	/** Sky band with a repeated banner sprite and the scrolling text over it. */
	private static void drawHeaderBanner() {
		graphics2.setColor(4115711);
		graphics2.fillRect(0, 0, 128, 56);
		// Column 0 is drawn once at the centre, later columns as a pair 120 px to each side. With
		// a 128-px width, only columns 0 and 1 run.
		for (short col = 0; col * 120 < 128; col++) {
			if (col == 0)
				drawSprite(189, 64, 160, 33, 0);
			else {
				drawSprite(189, 64 + col * 120, 160, 33, 0);
				drawSprite(189, 64 - col * 120, 160, 33, 0);
			}
		}
		graphics2.setColor(16777215);
		drawFlags = 0;
		paintText(anchor, 10, scrollTextY >> 12, animTimer2);
	}

	/** render ingame screen elements */
	private static void renderGameScreen() {
		if (gameMode == 3) {
			drawMap();
			if (busyState == 1)
				drawPanelFrame();
			return;
		}
		if (gameMode == 2) {
			drawMenu();
			if (busyState == 1)
				drawPanelFrame();
			return;
		}
		if (phase == 6) {
			drawHeaderBanner();
			drawSoftKeyLabels(24, -1);
			return;
		}
		drawBackdrop();
		drawSlotPair();
		drawLabels();
		drawCounters();
		// status message moving over the machine while the timer runs
		if (gameMode != 4 && introTimer2 > 0 && introTimer2 < 2000) {
			graphics2.setColor(16777215);
			drawFlags = 0;
			// The text rises from y 80 to 40 as the timer goes from 0 to 2000, e.g. y 60 at 1000.
			// The goal-met message in mode 0 moves the other way.
			int sy = 80 - introTimer2 * 80 / 2 / 2000;
			// endY>>2 & 0x1ff needs sineTable to hold at least 512 entries. The sine value is
			// scaled by 8/16384 to sway the text sideways around x 64.
			int sx = 64 + (sineTable[endY >> 2 & 0x1ff] * 8 >> 14);
			if (gameMode == 0) {
				if (indexT >= goalHigh) {
					sy = 80 - (2000 - introTimer2) * 80 / 2 / 2000;
					drawText(1024, labels[59], sx, sy, 33);
				} else
					drawText(1024, labels[58], sx, sy, 33);
			} else {
				if (indexT >= goalHigh)
					drawText(1024, labels[60], sx, sy, 33);
				else
					drawText(1024, labels[61], sx, sy, 33);
			}
		}
		drawParticles();
		drawQueueItem();
		// The panel comes before the fade overlay, so the overlay is drawn above it.
		if (busyState == 1 || busyState == 2)
			drawPanelFrame();
		drawFadeOverlay();
		if (busyState == 1) {
			drawSoftKeyLabels(24, -1);
			return;
		}
		drawSprite(0, 128, 160, 40, 0);
		if (gameMode == 1 || byteState > 0 || alertActive
				|| canMoveUp)
			drawSprite(0, 0, 160, 36, 2);
		drawSoftKeyLabels(-1, -1);
	}

	private static void drawPanelFrame() {
		drawFramedPanel(boxX, boxY, boxWidth, boxHeight, true);
	}

	private static void drawFramedPanel(int x, int y, int w, int h,
			boolean drawTitle) {
		if (endY < indexA) {
			// animate dialog border when it show up
			y -= (indexA - endY) * (y + h) / 200;
		}
		drawBoardPanel(x, y, w, h);

		if (drawTitle) {
			graphics2.setColor(16777215);
			drawFlags = 0;
			paintText(anchor, x + 10, y + 10, animTimer2);
			if (blinkState) {
				boolean arrowUp = animTimer2 > 0;
				boolean arrowDown = animTimer2 < bulletSpeed - 1;
				drawScrollArrows(arrowUp, arrowDown);
			}
		}
	}

	private static void drawPanelBorder(int x, int y, int w, int h) {
		setClip(x + 5, y, w - 10, h);
		for (int i = x + 5; i < x + w - 5; i += 3) {
			drawSprite(68, i, y, 20, 0);
			drawSprite(68, i, y + h, 36, 5);
		}
		setClip(0, 0, 128, 160);
		setClip(x, y + 5, w, h - 10);
		for (int i = y + 5; i < y + h - 5; i += 3) {
			drawSprite(68, x, i, 20, 6);
			drawSprite(68, x + w, i, 24, 1);
		}
		setClip(0, 0, 128, 160);
		drawSprite(67, x, y, 20, 0);
		drawSprite(67, x + w, y, 24, 4);
		drawSprite(67, x, y + h, 36, 5);
		drawSprite(67, x + w, y + h, 40, 2);
	}

	private static void drawBoardPanel(int x, int y, int w, int h) {
		// fill box background
		graphics2.setColor(1139770);
		graphics2.fillRect(x + 10, y, w - 20, h);
		setClip(x + 10, y, w - 20, h);
		// Edge tiles are clipped to the inner span so they never run into the corners, which are
		// drawn last over them.
		for (int i = x + 10; i < x + w - 10; i += 22) {
			drawSprite(6, i, y, 20, 0);
			drawSprite(6, i, y + h, 36, 5);
		}
		setClip(0, 0, 128, 160);
		setClip(x, y, w, h);
		for (int i = y + 13; i < y + h - 13; i += 30) {
			drawSprite(5, x, i, 20, 0);
			drawSprite(5, x + w, i, 24, 4);
		}
		setClip(0, 0, 128, 160);
		drawSprite(4, x, y, 20, 0);
		drawSprite(4, x + w, y, 24, 4);
		drawSprite(4, x, y + h, 36, 5);
		drawSprite(4, x + w, y + h, 40, 2);
	}

	private static void drawBackdrop() {
		int[] tableColor = { 15517298, 15649654, 13355979, 14869218, 15985869, -1,
				10273495, 10733274, 14408668, -1 };
		int[] bgColor = { 16765096, 13814772, 16762698, 50122, 399410 };
		// bgColor has 5 entries and tableColor two per table, so byteState must stay below 25.
		int tableID = byteState / 5;
		int frame = 151 + tableID;
		// getFrameWidth must be positive, or this tiling loop never ends.
		for (int spX = 0; spX < 128;) {
			drawSprite(frame, spX, 23, 36, 0);
			spX += getFrameWidth(frame);
		}
		int spY = 23 - getFrameHeight(frame);
		if (spY >= 0) {
			graphics2.setColor(bgColor[tableID]);
			graphics2.fillRect(0, 0, 128, spY);
		}
		// channelPeriods holds triples of table, height above y 23 and sprite frame, so its length
		// must be a multiple of 3.
		for (int i = 0; i < channelPeriods.length; i += 3) {
			if (tableID == channelPeriods[i])
				drawSprite(channelPeriods[i + 2], 64, 23 - channelPeriods[i + 1], (i / 2 & 1) == 1 ? 40
						: 36, 0);
		}
		// checkered floor below the backdrop, darkening row by row
		int col0 = tableColor[tableID * 2];
		int col1 = tableColor[tableID * 2 + 1];
		int spX = 0;
		spY = 23;
		int cellSize2 = cellSize >> 1;
		// cellSize must be at least 2. Half of it is both the cell size and the row step, so 0 or
		// 1 would never advance spY. Each row flips its starting colour, which makes the
		// checkerboard.
		for (int row = 0, column = 1; spY <= 160; spY += cellSize2) {
			int c = (column ^= 1);
			for (int i = spX; i < 128; i += cellSize2) {
				if (c != 0)
					graphics2.setColor(col0);
				else
					graphics2.setColor(col1);
				graphics2.fillRect(i, spY, cellSize2, cellSize2);
				c ^= 1;
			}
			// Each row darkens col0 by 4 and col1 by 3 per channel, clamped at 0. A channel of 200
			// becomes 160 and 170 after ten rows.
			int r = ((col0 & 0xff0000) >> 16) - 4, g = ((col0 & 0xff00) >> 8) - 4, b = (col0 & 0xff) - 4;
			if (r < 0)
				r = 0;
			if (g < 0)
				g = 0;
			if (b < 0)
				b = 0;
			col0 = (r << 16) + (g << 8) + b;
			r = ((col1 & 0xff0000) >> 16) - 3;
			g = ((col1 & 0xff00) >> 8) - 3;
			b = (col1 & 0xff) - 3;
			if (r < 0)
				r = 0;
			if (g < 0)
				g = 0;
			if (b < 0)
				b = 0;
			col1 = (r << 16) + (g << 8) + b;
		}
		for (spY = 32; spY < 128; spY += 64)
			drawSprite(156, spY, 36, 33, 0);
		for (spX = 146 + tableID, spY = 29; spY < 128; spY += 19)
			drawSprite(spX, spY, 45, 20, 0);
		for (spX = 141 + tableID, spY = 86; spY < 160; spY += 19)
			drawSprite(spX, 0, spY, 20, 0);
		drawSprite(136 + tableID, 0, 45, 20, 0);
	}

	private static void drawSlotPair() {
		int sprite1 = -1, sprite2 = -1;
		int value1 = -1, value2 = -1;
		byte darkness1 = 0, darkness2 = 0;
		// effectTable holds five entries per slot: slot 0 at 0 to 4, slot 1 at 5 to 9. The type is
		// at +0, progress at +2, mode at +3 and bonus flags at +4.
		for (byte a = 0; a < 2; a++) {
			byte b = (byte) (a * 5);
			int sprId = -1;
			int value = a == 0 ? leftLevel : rightLevel;
			byte darkness = 0;
			if (effectTable[b] > -1) {
				sprId = 162 + effectTable[b] * 3;
				if (effectTable[b] == 3)
					sprId = 171;
				else if (effectTable[b] == 4)
					sprId = 175;
				if (effectTable[3 + b] == 3) {
					if (effectTable[b] == 3)
						sprId = 174;
					else if (effectTable[b] == 4)
						sprId = 178;
					else
						sprId = 164 + effectTable[b] * 3;
				} else if (effectTable[3 + b] == 2) {
					if (effectTable[b] == 3)
						sprId = 182;
					else if (effectTable[b] == 4)
						sprId = 183;
					else
						sprId = 179 + effectTable[b] * 3;
				} else if (effectTable[3 + b] == 4
						|| effectTable[3 + b] == 5)
					sprId = -1;
				else {
					// Only the remaining modes let the value pick the frame; at 50 or below the
					// base frame stays. Darkness is levelWidth percent of the value, applied from
					// 6 up.
					if (value > 5)
						darkness = (byte) (levelWidth * value / 100);
					if (effectTable[b] == 3) {
						if (value > 90)
							sprId = 174;
						else if (value > 70)
							sprId = 173;
						else if (value > 50)
							sprId = 172;
					} else if (effectTable[b] == 4) {
						if (value > 90)
							sprId = 178;
						else if (value > 70)
							sprId = 177;
						else if (value > 50)
							sprId = 176;
					} else {
						if (value > 70)
							sprId = 164 + effectTable[b] * 3;
						else if (value > 50)
							sprId = 163 + effectTable[b] * 3;
					}
				}
			}
			if (a == 0) {
				sprite1 = sprId;
				value1 = value;
				darkness1 = darkness;
			} else {
				sprite2 = sprId;
				value2 = value;
				darkness2 = darkness;
			}
		}
		if (sprite1 > -1)
			drawSlotIcon(0, sprite1, value1);
		if (sprite2 > -1)
			drawSlotIcon(1, sprite2, value2);
		if (effectTable[3] == 2 || effectTable[3] == 4)
			drawSprite(125, 87, 51, 3, 0);
		if (sprite1 > -1)
			drawMeter((byte) 0);
		if (effectTable[8] == 2 || effectTable[8] == 4)
			drawSprite(125, 41, 51, 3, 0);
		if (sprite2 > -1)
			drawMeter((byte) 1);
		// Shaded icons are drawn last so they sit above the meters and markers.
		if (sprite1 > -1)
			drawSlotIconShaded(0, sprite1, value1, darkness1);
		if (sprite2 > -1)
			drawSlotIconShaded(1, sprite2, value2, darkness2);
	}

	private static void drawSlotIcon(int a, int sprite, int value) {
		byte b = (byte) (a * 5);
		int size = getFrameWidth(sprite);
		int x = 0;
		// x is the slide offset as a share of frame width, from progress 0 to 1000. Mode 0 slides
		// in, modes 2 and 3 slide out, and mode 3 vanishes once progress reaches 1000. With width
		// 40 and progress 250, mode 0 gives 30 and mode 2 gives 10.
		if (effectTable[3 + b] == 4
				|| effectTable[3 + b] == 5)
			return;
		else if (effectTable[3 + b] == 0)
			x = size - size * effectTable[2 + b] / 1000;
		else if (effectTable[3 + b] == 2)
			x = size * effectTable[2 + b] / 1000;
		else if (effectTable[3 + b] == 3) {
			if (effectTable[2 + b] >= 1000)
				return;
			x = size * effectTable[2 + b] / 1000;
		}
		if (a == 0) {
			// Above value 90 the icon wobbles with the sine table, except in mode 2.
			if (value > 90 && effectTable[3] != 2)
				drawSprite(sprite, 128 + x
						+ (sineTable[endY & 0xff] >> 13), 45
						+ (sineTable[endY & 0x7f] >> 13), 40, 4);
			else
				drawSprite(sprite, 128 + x, 45, 40, 4);
		} else {
			if (value > 90 && effectTable[8] != 2)
				drawSprite(sprite, (sineTable[endY & 0xff] >> 13)
						- x, 45 + (sineTable[endY & 0x7f] >> 13), 36, 0);
			else
				drawSprite(sprite, -x, 45, 36, 0);
		}
	}

	private static void drawMeter(byte b) {
		byte c = (byte) (b * 5);
		int x = b == 0 ? 87 : 41;
		// Meters rest at x 87 for slot 0 and 41 for slot 1. Mode 1 slides them in as indexU or
		// indexV counts to 1000; at 500, slot 0 sits at 119. Mode 2, and mode 3 past progress
		// 1000, slide them back and stop drawing at 0. In that test && binds before ||.
		if (effectTable[3 + c] == 4
				|| effectTable[3 + c] == 5) {
			return;
		} else if (effectTable[3 + c] == 0)
			x = -23;
		else if (effectTable[3 + c] == 1) {
			if (b == 0) {
				if (indexU < 1000) {
					indexU = indexU + deltaTime < 1000 ? indexU
							+ deltaTime : 1000;
					x = 151 - 64 * indexU / 1000;
				}
			} else if (indexV < 1000) {
				indexV = indexV + deltaTime < 1000 ? indexV
						+ deltaTime : 1000;
				x = 64 * indexV / 1000 - 23;
			}
		} else if (effectTable[3 + c] == 2
				|| effectTable[3 + c] == 3
				&& effectTable[2 + c] > 1000) {
			if (b == 0) {
				if (indexU > 0) {
					indexU = indexU - deltaTime > 0 ? indexU - deltaTime
							: 0;
					x = 151 - 64 * indexU / 1000;
				} else
					return;
			} else {
				if (indexV > 0) {
					indexV = indexV - deltaTime > 0 ? indexV - deltaTime
							: 0;
					x = 64 * indexV / 1000 - 23;
				} else
					return;
			}
		}
		drawSprite(124, x, 47, 17, 0);
		int y = 49;
		drawSprite(135, x, 49, 3, 0);
		for (int d = 0; d < slotCount; d++) {
			byte cardKey;
			if (c == 0)
				cardKey = byteTableH[d];
			else
				cardKey = byteTableH[d + slotCount];
			// Each slot has slotCount card keys, slot 1's after slot 0's, and a negative key ends
			// the stack. Each card sits 2 px higher, alternating sides and mirroring.
			if (cardKey <= -1) {
				// An empty stack still takes one step, so the cap lands at y 45, as it would above
				// one card.
				if (d == 0)
					y -= 2;
				break;
			} else {
				y -= 2;
				if (d % 2 == 0)
					drawSprite(128 + cardKey, x - 1, y, 3,
							0);
				else
					drawSprite(128 + cardKey, x + 1, y, 3,
							4);
				if (y < 0)
					break;
			}
		}
		y -= 2;
		drawSprite(127, x, y, 3, 0);
		if (effectTable[4 + c] == 1
				|| effectTable[4 + c] == 3) {
			// Bonus A marker for flag values 1 and 3. When bonusAIndex is set, it shows on slot 1
			// if bonusAOn and on slot 0 otherwise.
			boolean t = true;
			if (bonusAIndex > -1) {
				if (b == 0 && bonusAOn)
					t = false;
				else if (b == 1 && !bonusAOn)
					t = false;
			}
			if (t)
				drawSprite(122, x - 11 + 2, 51, 36, 0);
		}
		if (effectTable[4 + c] == 2
				|| effectTable[4 + c] == 3) {
			boolean t = true;
			if (bonusBIndex > -1) {
				if (b == 0 && bonusBOn)
					t = false;
				else if (b == 1 && !bonusBOn)
					t = false;
			}
			if (t)
				drawSprite(123, x + 11 - 2, 52, 40, 0);
		}
		short v = b == 0 ? leftPoints : payoutB;
		if (b == 0)
			drawText(3, "$" + v, indexB + indexD - 1,
					47, 24);
		else
			drawText(3, "$" + v, indexB + 1, 47, 20);
	}

}
