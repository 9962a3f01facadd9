import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
	private static final int IMAGE_LENGTH = 300;

	private static final int MAX_PARTICLES = 100;

	public static int scratch[];

	public static int bestScore;

	public static int cursor;

	// PNG image data chunk tag
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

	public static short[][] palettes;
	public static int bufferOffset;

	public static Image[] spriteImages = new Image[IMAGE_LENGTH];

	private static boolean[] blockedKeys;

	private static Player musicPlayer;
	private static Sound[] sounds;

	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int drawFlags;

	public static int accumulatedTime;

	public static int deltaTime2;

	public static boolean blinkState;

	public static int frameDelay;

	public static int[] ammoSlots = new int[4];

	public static short[] fontTable;

	public static String[] labels = new String[93];

	public static int activeCount = 0;

	public static Graphics graphics2;

	public static MainMidlet currentScreen2;

	/** thread that runs this canvas. */
	public static Thread gameThread;

	/** static reference to the running canvas. */
	public static GameScreen instance;

	public static int cursorY;

	public static int fadeLevel;

	public static int[] enemyIds;

	public static String[] messages;

	public static short[] shortBuffer = new short[150];

	public static int cardSlot;

	public static int animTimer2;

	public static int shakeTimer;

	public static String bossName;

	public static int bossX;

	public static int bonusTimer;

	public static int bossPhase;

	public static int bossTimer;

	public static int gameMode;

	public static byte byteState;

	// money available in the shop, and money spent on this visit
	public static short coins;
	public static short pendingCoins;
	public static int gold;

	public static byte goalValue;

	// bought upgrade level of each slot
	public static byte[] levelConfig;

	public static int introTimer;

	public static int lastFrameTime;

	public static int blinkFrame;

	public static int cloudX;

	public static int bannerFrame;

	public static int cloudSpeed;

	public static byte byteState2;

	public static int deltaTime;

	// 512 entry sine table, fixed point with 12 fraction bits
	public static short[] sineTable2;

	public static byte busyState;

	public static int idleTicks;

	// upgrade prices, 6 per slot
	public static short[] cellWeights;

	// message queue, ended by -1
	public static byte[] queue;

	public static int fadeTimer;

	public static boolean cursorMovedUp;

	// x/y pairs of the map nodes
	public static short[] frequencyTable;

	// top left corner of the map panel
	public static int mapX;
	public static int mapY;

	public static byte mapLevel;

	public static boolean mapAnimate;

	public static int bufferPos;

	public static byte shopCursor;

	// upgrade steps bought on this shop visit
	public static byte[] pendingUpgrades;

	public static int shopHeight;

	public static byte shopScroll;

	public static byte shopMaxIndex;

	public static int shopTop;

	// particle type, position, speed, age and sprite
	public static byte[] particleTypes;
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleDx;
	public static int[] particleDy;
	public static int[] particleAge;
	public static int[] particleFrames;
	public static int particleCount;

	private static void advanceLevel() {
		int allMaxed = 1;
		// Any slot short of the full 6 steps means the shop still has something to sell.
		for(byte index=0; index < levelConfig.length; index++)
			if (levelConfig[index] != 6)
	{
		allMaxed = 0;
		break;
	}
		
		// the first level, or every upgrade maxed: start right away, else open the shop first
		
		byteState = mapLevel;
		// byteState is set before either call because initLevel2 sizes the shop list from it and
		// applyUpgrades later starts the level with it.
		if (mapLevel == 0 || allMaxed == 1)
			initLevel(mapLevel, (byte) 0);
		else
			initLevel2();
	}

	private static void updateTimer() {
		if (idleTicks > -1)// if timer in progress, see if now complete and move on
		{
			// -1 means no map animation. It runs 2000 ms: 1000 waiting on the old node and 1000
			// moving.
			idleTicks += deltaTime;
			if (idleTicks > 2000)
				idleTicks = -1;
		}
	
		updateParticles();
	}
	
	private static void drawMap() {
	
		// gradient background
		drawGradient();
	
		setClip(mapX, mapY, 128, 128);
	
		drawSprite(190, mapX, mapY, 20, 0);
		drawSprite(191, mapX, mapY, 20, 0);
	
		int spriteId;
		int timeAttackOffset;
	
		byte index = 0;

		// The last 50 values are the 25 x/y pairs of the level nodes; the pairs before them are
		// drawn by the first loop. index is a byte, so frequencyTable must stay shorter than 128
		// entries or index += 2 wraps negative.
		byte timeAttackSize = (byte) (frequencyTable.length - 50);
	
		for (; index < timeAttackSize; index += 2) {
			spriteId = 192;
			if (index == 0) {
				spriteId = 201;
				if (idleTicks > 0 && mapLevel == 0 && blinkState)
					spriteId = 202;
			}
			else if (index < 4) {
				timeAttackOffset = 0;
				// Each of these nodes switches to the lower sprite id once mapLevel reaches its
				// threshold, and blinks with the next id only on exactly that level.
				if (mapLevel >= 5)
					timeAttackOffset = 1;
				
				spriteId = 200 - timeAttackOffset;
				if (idleTicks > 0 && mapLevel == 5 && blinkState)
					spriteId = spriteId + 1;
			}
			else if (index < 6) {
				timeAttackOffset = 0;
				if (mapLevel >= 10)
					timeAttackOffset = 1;
				
				spriteId = 198 - timeAttackOffset;
				if (idleTicks > 0 && mapLevel == 10 && blinkState)
					spriteId = spriteId + 1;
			}
			else if (index < 8) {
				timeAttackOffset = 0;
				if (mapLevel >= 15)
					timeAttackOffset = 1;
				
				spriteId = 196 - timeAttackOffset;
				if (idleTicks > 0 && mapLevel == 15 && blinkState)
					spriteId = spriteId + 1;
			}
			else if (index < 10) {
				timeAttackOffset = 0;
				if (mapLevel >= 20)
					timeAttackOffset = 1;
				
				spriteId = 194 - timeAttackOffset;
				if (idleTicks > 0 && mapLevel == 20 && blinkState)
					spriteId = spriteId + 1;
			}
	
	
			drawSprite(spriteId, mapX + frequencyTable[index], mapY + frequencyTable[index + 1], 3, 0);
		}
	
		for (; index < frequencyTable.length; index += 2) {
			// Nodes before the current level use sprite 3, and the rest use sprite 2.
			if (index < mapLevel * 2 + timeAttackSize)
				drawSprite(3, mapX + frequencyTable[index], mapY + frequencyTable[index + 1], 3, 0);
			else
				drawSprite(2, mapX + frequencyTable[index], mapY + frequencyTable[index + 1], 3, 0);
		}
		
		if (mapAnimate && mapLevel > 0 && idleTicks > -1) {
			// mapLevel must be between 1 and 24 here so both the previous and the current node
			// pairs exist.
			int fromX = mapX + frequencyTable[timeAttackSize + (mapLevel - 1) * 2];
			int fromY = mapY + frequencyTable[timeAttackSize + (mapLevel - 1) * 2 + 1];
			int toX = mapX + frequencyTable[timeAttackSize + mapLevel * 2];
			int toY = mapY + frequencyTable[timeAttackSize + mapLevel * 2 + 1];

			// first second: the marker waits on the previous node
			if (idleTicks < 1000) {
				if (blinkState)
					drawSprite(3, toX, toY, 3, 0);

				drawSprite(203, fromX, fromY, 3, 0);

			}
			// second second: the marker moves in a straight line to the new node
			else {
				// At idleTicks 1500 the marker is halfway: fromX + (toX - fromX) * 500 / 1000.
				int moveX = fromX + ((toX - fromX) * (idleTicks - 1000) / 1000);
				int moveY = fromY + ((toY - fromY) * (idleTicks - 1000) / 1000);
				
				drawSprite(3, toX, toY, 3, 0);

				// draw at interpolated location
				drawSprite(203, moveX, moveY, 3, 0);
			}
		}
		else {
			// draw at current location
			drawSprite(203, mapX + frequencyTable[timeAttackSize + mapLevel * 2], mapY + frequencyTable[timeAttackSize + mapLevel * 2 + 1], 3, 0);
		}
	
		// draw a panel
		drawPanelBorder(mapX, mapY, 128, 128);
	
		int shipX = mapX;
		int shipY = mapY;
		if (shipX < 0) shipX = 0;
		if (shipY < 0) shipY = 0;
		
				// level number: steady once bufferPos has passed, blinking before that
				if ((bufferPos < accumulatedTime) || blinkState) {
					int labelx = mapX + 128;
					// Keeps the level label from running past x 126.
					if (labelx >= 126)  labelx = 126;
					drawSprite(203, labelx - 2, shipY + 19 + 2, 40, 0);
					drawText(3, goalValue + "", labelx - 20 - 4, shipY + 19 + 2, 40);
				}

		// text
		drawText(3, "$" + formatNumber(gold, ","), shipX + 4, shipY + 4, 20);

		drawParticles();
	
		drawSoftKeyLabels(24, 87);
	}

	private static void initLevel2() {
		gameMode = 2;
		busyState = 0;
		shopCursor = 0;
	     idleTicks = -1;
	     cursorMovedUp = false;
	     shopScroll = 0;

	     // the number of selectable upgrade rows depends on the level
		shopMaxIndex = 3;
		// Levels 0 and 1 allow rows 0 to 1, level 2 allows rows 0 to 2, and later levels allow all
		// four.
		if (byteState < 2)
			shopMaxIndex = 1;
		else if (byteState < 3)
			shopMaxIndex = 2;
	     
	     shopTop = 38;
	     shopHeight = 40;
	     
			// 96 is four upgrade rows of 24 px, matching the 24 px step in drawMenu.
			shopHeight += 96 + getFontHeight(0);
		
		// zero out all temporary upgrades
		for(byte index=0; index < pendingUpgrades.length; index++)
			pendingUpgrades[index] = 0;
		
		pendingCoins = 0;
		
		clearParticles();
	}
	
	private static void handleKeys(int key) {
		// While a message is open every key is handled here, and the early return keeps the shop
		// from reacting to the same key.
		if (busyState == 1) {
				// a message is open: confirm closes it, up/down turn its pages
				boolean keyConfirmPressed = false;
				if (keyMatches(key, 196616))
					keyConfirmPressed = true;

				if (keyMatches(key, 131072))
					turnPage(3);
				else if (keyMatches(key, 131074))
					turnPage(1);
				
				if (keyConfirmPressed) {
					// shift the message queue up by 1
					for(byte index=0; index < queue.length - 1; index++) {
						queue[index] = queue[index + 1];
						if (queue[index] == -1)
							break;
					}
					
					// erase last element to take its place
					queue[queue.length - 1] = -1;
				
					busyState = 0;
				}
				
				return;
			}

		// move the selection up
		if (isKeyHeld(131072)) {
				if (shopCursor > 0) {
					shopCursor--;
					
					// start the cursor bounce
					idleTicks = 0;
					cursorMovedUp = true;
				}
				
				if (shopScroll > 0) {
					shopScroll--;
					
					if (shopScroll < 0)
						shopScroll = 0;
					
				}
			}
		
		// move the selection down
		if (isKeyHeld(131074)) {
			if (shopCursor < shopMaxIndex) {
				shopCursor++;
			
					idleTicks = 0;
					cursorMovedUp = false;
			}
			
			if (shopScroll < shopMaxIndex) {
					shopScroll++;
			}
		}

		// buy one step of the selected upgrade
		if (isKeyHeld(131078) || keyMatches(key, 131083)) {
				
			upgradeSlot();	
		}
		
		// give back one step bought on this visit
		if (isKeyHeld(131076))
			if (pendingUpgrades[shopCursor] > 0)

		{
			// The step is taken back before its price is read, so getUpgradeCost returns the price
			// paid for this very step. A slot at level 2 with one pending step refunds
			// cellWeights[slot * 6 + 2].
			pendingUpgrades[shopCursor]--;
			coins += getUpgradeCost(shopCursor);
			pendingCoins -= getUpgradeCost(shopCursor);
		}

		
		// The fade only starts when no fade is running, so pressing again does not restart it.
		// updateStep applies the purchases once the fade ends.
		if (keyMatches(key, 50)) {
			if (fadeTimer < 0) {
				fadeTimer = 0;
			}
		}
	else if (keyMatches(key, 49)) {
				resetAfterPause();

	}

}

	/** buys one step of the selected upgrade. */
	private static void upgradeSlot() {
		
		// not enough money
			short cost = getUpgradeCost(shopCursor);
		
			// A maxed slot costs -1, which skips the money check; the level test below then
			// refuses the purchase.
			if (cost > -1 && coins - cost < 0)
		return;
		
			// This check keeps levelConfig plus pendingUpgrades at 6 or below for every slot,
			// which getUpgradeCost and applyUpgrades rely on.
			int upgradeLevel = (int) (levelConfig[shopCursor] + pendingUpgrades[shopCursor]);
			
				// only let upgrade up to 6 times
				if (upgradeLevel < 6) {
						coins -= cost;
						pendingCoins += cost;
						pendingUpgrades[shopCursor]++;
				}
	}
	
	/** price of the next step of an upgrade slot, -1 when it is maxed. */
	private static short getUpgradeCost(byte index) {
		
			// Prices sit 6 per slot and are read at the bought plus pending level, so slot 2 at
			// combined level 3 reads cellWeights[15].
			if (levelConfig[index] + pendingUpgrades[index] >= 6)
					return -1;
			else
					return cellWeights[ (index * 6) + (int) (levelConfig[index] + pendingUpgrades[index])];
		}
	
	private static void applyUpgrades() {
		// store the steps bought on this visit as real upgrades
		for(byte index=0; index < pendingUpgrades.length; index++) {
			// pendingUpgrades is not cleared here; initLevel2 zeroes it on the next shop visit.
			levelConfig[index] += pendingUpgrades[index];
		}
		
		pendingCoins = 0;
		
		initLevel(byteState, (byte) 0);
	}

	private static void updateStep() {
		if (idleTicks > -1)// if timer in progress, see if now complete and move on
		{
			// The cursor bounce lasts 500 ms, after which the direction flag is reset.
			idleTicks += deltaTime;
			
			if (idleTicks > 500) {
				
				cursorMovedUp = false;
			
			idleTicks = -1;
			}
		}

		if (fadeTimer > -1) {
		
			// once the fade has finished, keep the purchases and start the level
			if (stepFadeTransition(true)) {
				applyUpgrades();
			}
		
		}
	}


	private static void drawMenu() {
	
		int appegee = shopTop;
		
		// While fading, the overlay replaces the whole shop screen.
		if (fadeTimer > -1)
		{
			drawFadeOverlay();
			return;
		}
	
	// gradient background
		drawGradient();
	
		drawPanelBorder(0, 0, 128, 160);
	
		graphics2.setColor(0xffffff);

	     drawFlags = 0;
		drawSprite(1, 66, shopTop, 40, 0);
		drawText(1024, labels[54], 8, shopTop, 36);
		drawSprite(61 + ((accumulatedTime >> 8) % 4), 103, shopTop, 36, 0);
		drawText(3, coins + "", 101,shopTop, 40);
	
		
	       // list taller than the screen: clip it below the header and scroll it
	       if (shopHeight > 160)
	       {
	    	   // The list is clipped below the header, leaving a bottom margin of the font height
	    	   // but at least 5 px.
	    	   setClip(0, appegee, 128, 160 - shopTop - (getFontHeight(0) > 5 ? getFontHeight(0) : 5));
	    	   appegee++;
	    	   for(byte rbx=1; rbx <= shopScroll; rbx++)
	    	   {
	    		   // Each scroll step moves the list up 16 px.
	    		   appegee -= 16;
	    		   if (shopHeight + shopTop < 160)
	    			   break;
	    	   }
	       }
	       
		int spriteId = 48;
		int y = appegee;
		int selectedy = y;
		int selectedSpriteId = 48;
			for (byte index=0; index<4; index++) {
		
					if (index == 0)
						spriteId = 48;
					else if (index == 1)
						spriteId = 53;
					else if (index == 2) {
									if (byteState < 2)
										spriteId = 57;
									else
										spriteId = 55;
					}
					else 
						if (byteState < 3)
							spriteId = 52;
						else
							spriteId = 50;
					
					// the selected slot is drawn after the loop
					if (shopCursor == index) {
						// The selected slot is only recorded here and drawn after the loop, so it
						// lies on top of its neighbours and can be offset by the bounce.
						selectedy = y;
						selectedSpriteId = spriteId + 1;
					}
					// standard item slot
					else {
						drawSprite(65, 9, y, 20, 0);
						drawSprite(spriteId, 23, y + 8, 20, 0);
					}
					
					// price of the next step, "-" when maxed
					String perto = "-";
					
					short cost = getUpgradeCost(index);
					if (cost > -1)
						perto = cost + "";
					drawText(3, perto, 23, y + (8 - (getFontHeight(0) >> 1)), 17);
		
					// 6 segments: bought, bought on this visit, not bought
					for(byte index2=0; index2 < 6; index2++) {
						spriteId = 59;
						if (index2 < levelConfig[index])
							spriteId = 58;
						else if (index2 >= levelConfig[index] && index2 < (int) (levelConfig[index] + pendingUpgrades[index]))
						{
							spriteId = 60;
						}
		
						// Six segments at 11 px steps run from x 52 to 107.
						drawSprite(spriteId, 52 + index2 * 11, y + 8, 20, 0);
					}
		
					y += 24;
				}
		
				// bounce the selected slot
				int selectedv;
				// With 12 fraction bits, >>12 leaves a whole pixel offset, and & 511 keeps the
				// tick count inside the 512 entry table. The idle sway uses >>14, a quarter of
				// that.
				if (idleTicks > 0)
					selectedv = selectedy + (cursorMovedUp ? (-(sineTable2[idleTicks & 511] >> 12)) : ((sineTable2[idleTicks & 511] >> 12)));
				else
					selectedv = selectedy + (sineTable2[accumulatedTime & 511] >> 14);
	
				// selected item slot
				drawSprite(66, 9, selectedv, 20, 0);
				drawSprite(selectedSpriteId, 23, selectedv + 8, 20, 0);
	
					String perto = "-";
				
				        short cost = getUpgradeCost(shopCursor);
					if (cost > -1)
						perto = cost + "";
					drawText(3, perto, 23, selectedv + (8- (getFontHeight(0)>>1)), 17);

	
		// restore clip for arrows
		setClip(0,0,128,160);

		// draw up/down arrows
	       if (shopHeight > 160)
	       {
			if (busyState == 0) {
				if (shopScroll > 0)
					drawSprite(0, 64, 151 + 4, 33, 2);
			
				if (shopScroll < shopMaxIndex)
					drawSprite(0, 64, 156 + 4, 33, 0);
			}
		}
	
		// draw button guides
		drawSoftKeyLabels(53, 87);
	}


	private static void initParticles() {
		particleCount = 0;

		particleTypes = new byte[MAX_PARTICLES];
		particleX = new int[MAX_PARTICLES];
		particleY = new int[MAX_PARTICLES];
		particleDx = new int[MAX_PARTICLES];
		particleDy = new int[MAX_PARTICLES];
		particleAge = new int[MAX_PARTICLES];	// time alive
		particleFrames = new int[MAX_PARTICLES];	// sprite index
	}

	private static void freeParticles() {
		particleTypes = null;
		particleX = null;
		particleY = null;
		particleDx = null;
		particleDy = null;
		particleAge = null;
		particleFrames = null;
	}

	/** spawn a number of particles of one type at random spots inside the given area. */
	private static void spawnParticles(int type, int numParticles, int x, int y, int sizex, int sizey, int drx) {
		for(int index = 0; index < numParticles; index++) {
			// sizex and sizey must not be zero, or the remainder throws ArithmeticException.
			int locx = x + (nextRandom() % sizex);
			int locy = y + (nextRandom() % sizey);

			int delay;
			int dx;
			int dy;
			int animFrame;
			switch (type) {
		
			// rises with a random start time
			case 1:
			{
				delay = nextRandom() % 2000;
			
				// pick random x's, pick random y's
				dx = nextRandom() % 200;
				if ((nextRandom() & 1) == 1)
					dx = -dx;
			
				dy = (nextRandom() % 200 + 400) >> 1;
				dy = -dy;

				animFrame = 204 + (nextRandom() % 5);
				break;
			}
			// spreads out in a full circle
			case 2:
			{
				delay = 0;
				// 512 / numParticles truncates. With 3 particles the step is 170 (angles 0, 170,
				// 340), so the ring is even only when the count divides 512. A count of zero never
				// gets here, because the loop does not run.
				int angle = (512 / numParticles * index);
				int hyp = (nextRandom() % 200 + 400) >> 1;
				dx = (sineTable2[angle] * hyp) >> 12;
				// Adding 128, a quarter of the 512 entries, turns the sine lookup into a cosine,
				// so dx and dy point along the angle.
				dy = (sineTable2[((angle + 128) & 511)] * hyp) >> 12;//PHASE SHIFTED SINE
				animFrame = 209;
				break;
			}
			// spreads out in a half circle
			case 3:
			{
				delay = 0;
				int angle = (128 + ((256 / numParticles) * index));
				int hyp = 200;
				dx = (sineTable2[angle] * hyp) >> 12;
				dy = (sineTable2[((angle + 128) & 511)] * hyp) >> 12;//PHASE SHIFTED SINE
				animFrame = 214;
				break;
			}
			// a quarter circle picked by the direction
			case 4:
			{
				delay = 1500;
				int angle;

				// Each direction picks a 128 entry quarter: 1 gives 64 to 191, -8 gives 192 to
				// 319, -1 gives 320 to 447, and any other value is centred on angle 0.
				if (drx == 1)
					angle = 64 + (nextRandom() % 128);
				else if (drx == -8)
					angle = 64 + 128 + (nextRandom() % 128);
				else if (drx == -1)
					angle = 320 + (nextRandom() % 128);
				else {
					angle = -64 + (nextRandom() % 128);
					if (angle < 0)
						angle = 511 + angle;
				}

				int hyp = (nextRandom() % 100 + 400) >> 1;
				dx = (sineTable2[angle] * (hyp >> 1)) >> 12;
				dy = (sineTable2[((angle + 128) & 511)] * (hyp >> 2)) >> 12;//PHASE SHIFTED SINE
				animFrame = 216;
				break;
			}
			case 5:
			{
				delay = nextRandom() % 1000;
			
				// pick random x's, pick random y's
				dx = nextRandom() % 200;
				if ((nextRandom() & 1) == 1)
					dx = -dx;
			
				dy = (nextRandom() % 200 + 400) >> 1;
				dy = -dy;

				animFrame = 218;
				break;
			}
			case 6:
			{
				delay = 0;
				int angle = -64 + (nextRandom() % 128);
				if (angle < 0) {
					angle += 511;
				}
				int hyp = (nextRandom() % 100 + 400) >> 1;
			
				dx = (sineTable2[angle] * (hyp >> 1)) >> 12;
				dy = (sineTable2[((angle + 128) & 511)] * (hyp >> 2)) >> 12;//PHASE SHIFTED SINE
				animFrame = 214;
				break;
			}
			default:
			{
				delay = 0;
				animFrame = 204;
				
				dx = nextRandom() % 400;
				if ((nextRandom() & 1) == 1)
					dx = -dx;
			
				dy = nextRandom() % 400;
				if ((nextRandom() & 1) == 1)
					dy = -dy;
				break;
			}
			}
		
			// startx & starty
			addParticle(type, (locx << 12) / 11, (locy << 12) / 11, dx, dy, delay, animFrame);
		}

	}

	/** clear out all particles. */
	private static void clearParticles() {
		// Only the types are cleared; addParticle overwrites the other arrays. initParticles must
		// have created the arrays first.
		for(int index=0; index < MAX_PARTICLES; index++)
			particleTypes[index] = 0;

		particleCount = 0;
	}

	/** add a particle, ignored when all slots are taken. positions get 6 extra bits of precision. */
	private static void addParticle(int type, int x, int y, int dx, int dy, int delay, int animFrame) {
		// Particles beyond the 100 slots are dropped without notice.
		if (particleCount >= MAX_PARTICLES)
			return;

		particleTypes[particleCount] = (byte) type;
		// The position is stored as pixel * 4096 / 11, then shifted up 6 bits. Pixel 22 becomes
		// 8192, then 524288, and drawParticles turns it back with *11 >>12 >>6 to 22. The *11
		// there stays inside int range only for pixels below about 8192.
		particleX[particleCount] = x << 6;
		particleY[particleCount] = y << 6;
		particleDx[particleCount] = dx;
		particleDy[particleCount] = dy;
		particleAge[particleCount] = delay;
		particleFrames[particleCount] = animFrame;
		particleCount++;
	}

	/** move and age the particles, removing those older than 2 seconds. */
	private static void updateParticles() {
		// Age starts at the spawn delay and counts up to 2000, so a larger delay means a shorter
		// life: a particle spawned with 1500 lives 500 ms.
		for(int index=0; index < particleCount; index++) {
			particleAge[index] += deltaTime;

			if (particleAge[index] < 2000) {
				// The cases fall through on purpose. Type 3 also runs the type 6 and type 4 steps,
				// and type 5 also runs the type 1 step, so reordering the cases changes the
				// motion.
				switch (particleTypes[index]) {
				// moves, animates from frame 209, falls and slows down
				case 2:
					particleX[index] += particleDx[index] * deltaTime;
					particleY[index] += particleDy[index] * deltaTime;

					particleFrames[index] = 209 + (particleAge[index] / 400);
					particleDy[index] += (deltaTime >> 2);
					particleDx[index] -= (particleDx[index] * deltaTime / 400);
					particleDy[index] -= (particleDy[index] * deltaTime / 400);
					break;

				// falls and slows down, then goes on like type 6
				case 3:
					particleDy[index] += (deltaTime >> 2);
					particleDx[index] -= (particleDx[index] * deltaTime / 400);
					particleDy[index] -= (particleDy[index] * deltaTime / 400);
					
				// animates from frame 214, then goes on like type 4
				case 6:
					particleFrames[index] = 214 + (particleAge[index] / 500);
				
				// straight movement
				case 4:
					particleX[index] += particleDx[index] * deltaTime;
					particleY[index] += particleDy[index] * deltaTime;
					break;
				// animates from frame 218, then goes on like type 1
				case 5:
					particleFrames[index] = 218 + (particleAge[index] / 400);
				// moves with a sideways sine sway
				case 1:
					particleX[index] += (particleDx[index] + (sineTable2[accumulatedTime & 511] >> 6)) * deltaTime;
					particleY[index] += (particleDy[index]) * deltaTime;
				default:
					break;
				}
			}
			// if dead, remove this so it doesn't count anymore
			else {
				particleTypes[index] = 0;

				// move the last particle into the freed slot
				if (index < particleCount - 1) {
					// The last particle is copied into the freed slot and the index steps back, so
					// the copied particle is still updated this frame. When the dead one is
					// already last, only the count drops.
					particleTypes[index] = particleTypes[particleCount - 1];
					particleX[index] = particleX[particleCount - 1];
					particleY[index] = particleY[particleCount - 1];
					particleDx[index] = particleDx[particleCount - 1];
					particleDy[index] = particleDy[particleCount - 1];
					particleAge[index] = particleAge[particleCount - 1];
					particleFrames[index] = particleFrames[particleCount - 1];

					// now redo this index
					index--;
				}

				particleCount--;
			}
		}
	}

	/** draw the particles at their screen positions. */
	private static void drawParticles() {
		for(int index=0; index < particleCount; index++) {
			int xx = ((((particleX[index] * 11) >> 12) >> 6));
			int yy = ((((particleY[index] * 11) >> 12) >> 6));
			drawSprite(particleFrames[index], xx, yy, 3, 0);
		}
	}

	/** draw the 10 entries of the score table. */
	private static void drawScores() {
		loadScores(byteState2);
		StringBuffer scoresText = new StringBuffer();
		for(int index=0; index < 10; index++) {
			// enemyIds entries 10 to 19 fill parameter 1, messages fill parameter 2, and entries 0
			// to 9, with thousands separators, fill parameter 3.
			String nameText = insertParam(labels[49], enemyIds[index + 10] + "", 1);
			nameText = insertParam(nameText, messages[index], 2);
			nameText = insertParam(nameText, formatNumber(enemyIds[index], ",") + "", 3);

			scoresText.append(nameText);
			scoresText.append("\n");
		}

		// clean up
		clearScores();

		layoutInBox(1024, scoresText.toString(), 4, 43, 120, 159 - getFontHeight(0) - 10 - 43, 0, 0, 8, true);
	}

	/**
	 * if the value gets a place in the score table, asks for a name and enters it.
	 */
	private static void drawButtonHint(int button) {
		// A name is asked for only when findSlot returns a position in the table.
		if (findSlot(byteState2, button) > -1) {
			String name = "";
			name = editText(labels[55], name, 24, 8);
			insertScore(byteState2, name, button, 0, 0, null);
		}
	}

	
	/**
	 * limit for difficulty step 0-9; type 0 gives the smaller value of each pair.
	 */
	private static int getDifficultyLimit(int type, int howVeryHard) {
		int value;
		// The limits shrink as the step rises, and steps past 9 keep the step 9 values.
		switch (howVeryHard) {
		case 0:
			value = type == 0 ? 2300 : 35000;
			break;
		case 1:
			value = type == 0 ? 2000 : 32000;
			break;
		case 2:
			value = type == 0 ? 1800 : 30000;
			break;
		case 3:
			value = type == 0 ? 1700 : 25000;
			break;
		case 4:
			value = type == 0 ? 1500 : 24000;
			break;
		case 5:
			value = type == 0 ? 1400 : 23000;
			break;
		case 6:
			value = type == 0 ? 1200 : 22000;
			break;
		case 7:
			value = type == 0 ? 1150 : 21500;
			break;
		case 8:
			value = type == 0 ? 1100 : 21000;
			break;
		case 9:
			value = type == 0 ? 1000 : 20000;
			break;
		default:
			value = type == 0 ? 1000 : 20000;
			break;
		}
	
		return value;
	
	}

	private static int getFlag() {
		return 0;
	}
	
	private static String getLabel2(int index) {
		if (index == 9)
			return labels[26];
		return labels[25];
	}
	
	 public GameScreen() {
	        super(false);
	    }
	 
	
	public GameScreen(MainMidlet midlet) {
		super(false);
		currentScreen2 = midlet;
		instance = this;

		setFullScreenMode( true );
		// The thread is created but not started here.
		gameThread = new Thread(this);
	}

}
