import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pngInts;
    public static int pngCursor;
    public static int pngLength;
    public static final byte[] TRNS_TAG = "tRNS".getBytes();
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] pngBuffer = new byte[4096];
    public static byte[] pngData = new byte[21914];
    public static int pngOffset;
    public static int pngSize;
    public static int pngIndex;
    public static Image[] images = new Image[300];
    public static int imageIndex = 0;
    public static int imageLoadCount = 0;
    private static Player musicPlayer;
    private static Sound[] sounds;
    public static int currentSound = -1;
    public static int frameCount;
    public static int lastTime;
    public static int startTime;
    public static int pauseTime;
    public static int endY;
    public static int deltaTime2;
    public static boolean blinkState;
    public static int menuDepth;
    public static byte[] eventFlags;
    public static byte[] dataTable;
    public static short[] fontTable;
    public static boolean gameStarted;
    public static int menuSelection;
    public static String[] labels = new String[93];
    public static boolean[] keyFlags = new boolean[20];
    public static boolean frameReady;
    public static Graphics graphics2;
    public static boolean canvasReady;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadStream;
    public static boolean frameBusy;
    public static boolean downPressed;
    public static boolean hidden;
    public static boolean firePressed;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int screenState;
    public static boolean commandBlocked;
    public static boolean autoFireDone;
    public static int nextScreen;
    public static int[] buttonStates = new int[5];
    public static int currentScreen;
    public static int menuX;
    public static int menuY;
    public static int levelIndex;
    public static int labelIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuOffset;
    public static int menuWidth;
    public static int menuHeight;
    public static int bandY;
    public static int bandTarget;
    public static int pageCount;
    public static int bulletSpeed;
    public static int textTop;
    public static int textX;
    public static int textY;
    public static int anchor;
    public static int animTimer2;
    public static String playerName;
    public static int shakeTimer;
    public static String bossName;
    public static boolean active;
    public static int bossX;
    public static int bonusTimer;
    public static int bossPhase;
    public static int bossTimer;
    public static byte[] charOffsets;
    public static byte[] charData;
    public static boolean finished;
    public static Random random;
    public static int[] animFrames2;
    public static int gameMode;
    public static byte byteState;
    public static short coins;
    public static short pendingCoins;
    public static int gold;
    public static byte goalValue;
    public static byte[] levelConfig;
    public static boolean isBossFight;
    public static int introTimer;
    public static boolean hasKey;
    public static int lastFrameTime;
    public static int blinkFrame;
    public static int cloudX;
    public static boolean cloudFlip;
    public static int bannerFrame;
    public static int cloudSpeed;
    public static int birdX;
    public static int birdY;
    public static int birdSpeed;
    public static short scrollSpeed;
    public static byte byteState2;
    public static boolean flagA;
    public static boolean exitRequested;
    public static byte byteA;
    public static byte actionMode;
    public static int boundsTop;
    public static int boundsBottom;
    public static short[] sineTable;
    public static short[] cellWeights;
    public static int[] colorWeights;
    public static byte[] byteTable;
    public static int activeView;
    public static int fadeTimer;
    public static short[] envelope;
    public static boolean canAct;
    public static short[] levelThresholds;
    public static byte[] byteTableC;
    public static byte[] byteTableB;
    public static byte[] bonusTiles;
    public static short[] cellTimers;
    public static byte[] byteTableE;
    public static byte[] byteTableF;
    public static byte[] byteTableG;
    public static short[] durationTable;
    public static short[] rowOffsets;
    public static boolean flagH;
    public static byte slotCount;
    public static byte[] byteTableH;
    public static int cellSize;
    public static int[] channelPeriods;
    public static int[] effectTable;
    public static int indexY;
    public static int indexAb;
    public static int[] intTableE;
    public static short levelWidth;
    public static byte[] byteTableI;
    public static short[] colorOffsets;
    public static short[] frequencyTable;
    public static int bufferPos;
    public static boolean flagS;
    public static byte[] byteTableJ;

    /**
     * Runs its own blocking frame loop until the entry is confirmed or gameThread becomes null,
     * then returns the text. Character tables are loaded only for the duration of the call and
     * released afterwards.
     */
    private static String editText(String question, String initialValue, int row, int maxlen) {
        bossName = question;
        shakeTimer = row;
        charData = readByteBlock(0, 0, 51, null);
        charOffsets = readByteBlock(0, 51, 11, null);
        bossX = maxlen;
        if (initialValue == null) {
            playerName = "";
        } else {
            playerName = initialValue;
        }
        bossTimer = 0;
        active = true;
        finished = false;
        // No pending multi-tap key. bossPhase starts the 1000 timeout from now.
        bonusTimer = -1;
        bossPhase = endY;
        // downPressed is forced off while editing and restored on exit.
        boolean wasDownPending = downPressed;
        downPressed = false;
        resetKeys();
        firePressed = true;
        while (!finished && gameThread != null) {
            // While hidden, polls every 100 ms without drawing. Shutdown is still honoured inside
            // this wait.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer2();
            flushKeyEvents();
            if (gameThread == null) {
                break;
            }
            instance.requestRedraw2();
            // Yields until the canvas is ready and frameReady stays false across a yield, so the
            // next input pass follows the requested redraw.
            do {
                frameReady = false;
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } while (!canvasReady || frameReady);
            // firePressed is true only during the first pass of the loop.
            firePressed = false;
        }
        charData = null;
        charOffsets = null;
        active = false;
        downPressed = wasDownPending;
        return playerName;
    }

    // Multi-tap text entry: repeated presses of the same digit key within a second cycle its characters.
    private static void handleTextKey(int kc) {
        // Clears the pending key, so a following press of the same digit starts a new character
        // instead of cycling.
        if (keyMatches(kc, 52)) {
            bonusTimer = -1;
            return;
        }
        int digit;
        if ((digit = keyToDigit(kc)) != -1) {
            // Same digit within 1000 of the last press: replace the last character with the next
            // one on that key. Replacing never grows the text, so the length limit needs no check
            // here.
            if (bonusTimer == digit && (endY - bossPhase) < 1000) {
                // Key d owns charData from charOffsets[d] up to charOffsets[d + 1]. The index
                // wraps to 0 after the key's last character.
                if (++bossTimer == charOffsets[digit + 1] - charOffsets[digit]) {
                    bossTimer = 0;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                String s = playerName;
                playerName = new StringBuffer().append(s).append((char) charData[charOffsets[digit] + bossTimer]).toString();
            } else if (bonusTimer != digit || (endY - bossPhase) >= 1000) {
                bossTimer = 0;
                // At the length limit bossX, a new character replaces the last one rather than
                // being refused.
                if (playerName.length() == bossX) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                String s = playerName;
                playerName = new StringBuffer().append(s).append((char) charData[charOffsets[digit] + bossTimer]).toString();
            }
            bossPhase = endY;
            bonusTimer = digit;
            return;
        }
        if (keyMatches(kc, 196625)) {
            finished = true;
            return;
        }
        if (keyMatches(kc, 49)) {
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                bossTimer = 0;
                blinkState = true;
            }
            bossPhase = endY;
            bonusTimer = -1;
        }
    }

    /**
     * fontTable[36 + f - 3] gives where font f's character list starts, at base 38. The next
     * font's start bounds the list, so font indices begin at 3. Characters not in the list map to
     * glyph 0.
     */
    private static int charIndex(int fontIndex, char c) {
        for (int i = 0; i < fontTable[36 + (fontIndex + 1 - 3)] - fontTable[36 + (fontIndex - 3)]; i++) {
            if (fontTable[38 + (fontTable[36 + (fontIndex - 3)] + i)] == c) {
                return i;
            }
        }
        return 0;
    }

    private static int stringWidth2(int fontIndex, String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            int idx = charIndex(fontIndex, text.charAt(i));
            total += dataTable[fontTable[30 + (fontIndex - 3)] + idx];
        }
        return total;
    }

    private static void drawString(int fontIndex, String text, int startX, int baseY) {
        int x = startX;
        for (int i = 0; i < text.length(); i++) {
            int idx = charIndex(fontIndex, text.charAt(i));
            byte spriteId;
            // Sprite ids are stored plus one, so 0 means the glyph has an advance width but
            // nothing to draw.
            if ((spriteId = dataTable[694 + (fontTable[680 + (fontIndex - 3)] + idx)]) > 0) {
                drawSprite(spriteId - 1, x + dataTable[224 + (fontTable[32 + (fontIndex - 3)] + idx)], baseY + dataTable[448 + (fontTable[34 + (fontIndex - 3)] + idx)], 20, 0);
            }
            x += dataTable[fontTable[30 + (fontIndex - 3)] + idx];
        }
    }

    private static int abs(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Builds a 512-entry fixed-point sine table by recurrence, mirroring the first quarter.
    private static short[] buildWaveTable(int amplitude, boolean invert) {
        short[] table = new short[512];
        // Q30 fixed point: 1073741824 is 1.0, and 1073660973 is the cosine of one step of 2*pi/512
        // (about 0.9999247).
        long x1 = 1073741824L;
        long x2 = 1073660973L;
        // Peak value is 1 << amplitude, so 14 gives plus or minus 16384. Anything above 14
        // overflows the short cast.
        int shift = 30 - amplitude;
        int offset = invert ? 512 / 4 : 0;
        table[offset + 0] = (short) (x1 >> shift);
        table[offset + 1] = (short) (x2 >> shift);
        for (int i = 2; i < 512 / 4; i++) {
            // Chebyshev recurrence cos((n+1)t) = 2cos(t)cos(nt) - cos((n-1)t), with 2147321946
            // being 2cos(t) in Q30. Each entry depends on the two before it, so the loop order
            // matters.
            long x0 = (x2 * 2147321946L >> 30) - x1;
            table[((offset + i) & (512 - 1))] = (short) (x0 >> shift);
            x1 = x2;
            x2 = x0;
        }
        // Fills the second quarter as the negated mirror of the first. The zero crossing at offset
        // + 128 is never written and keeps the array default 0.
        for (int i = (512 / 4 - 1); i >= 0; i--) {
            table[((offset + (512 / 2) - i) & (512 - 1))] = (short) (-table[(offset + i) & (512 - 1)]);
        }
        // Fills the second half as the negation of the first half. The & 511 mask wraps indices
        // past the end.
        for (int i = (512 / 2 - 1); i > 0; i--) {
            table[((offset + (512 / 2) + i) & (512 - 1))] = (short) (-table[(offset + i) & (512 - 1)]);
        }
        return table;
    }

    /**
     * Example: "1234567" has 1 leading digit, giving "1" + sep + "234" + sep + "567". "123456" has
     * none and gets no leading separator.
     */
    private static String groupDigits(String s, String sep) {
        StringBuffer buf = new StringBuffer();
        int len = s.length();
        int remainder = len % 3;
        buf.append(s.substring(0, remainder));
        int i = remainder;
        while (i < len) {
            if (i > 0) {
                buf.append(sep);
            }
            buf.append(s.substring(i, i + 3));
            i += 3;
        }
        String result;
        return result = buf.toString();
    }

    private static String formatNumber(int n, String sep) {
        return groupDigits(new StringBuffer().append(n).toString(), sep);
    }

    private static void drawNameEntry() {
        drawBackdrop();
        drawFramedPanel(4, 62 - getFontHeight(0), 128 - 8, 36 + getFontHeight(0) * 2, false);
        graphics2.setColor(0x00FFFFFF);
        drawText(0, bossName, 128 / 2, 78, 1 | 32);
        drawText(0, new StringBuffer().append(playerName).append('_').toString(), 128 / 2, 82, 16 | 1);
        drawSoftKeyLabels(shakeTimer, 56);
    }

    /**
     * Every 200 time units, advances blinkFrame through 0..4, matching the five buttons in
     * drawButtons. A clock that moved backwards sets lastFrameTime 1000 behind, so the next call
     * fires at once.
     */
    private static void processInput() {
        if (lastFrameTime > endY) {
            lastFrameTime = endY - 1000;
        }
        if (endY - lastFrameTime > 200) {
            waitForPaint();
            lastFrameTime = endY;
            blinkFrame++;
            if (blinkFrame >= 5) {
                blinkFrame = 0;
            }
        }
    }

    private static void drawButtons() {
        graphics2.setColor(0x003ECCFF);
        graphics2.fillRect(0, 0, 128, 160);
        // Five 13 px cells on an 18 px pitch start at x = 21, 39, 57, 75 and 93. The last ends at
        // 106.
        int x = 13 + 8;
        for (byte i = 0; i < 5; i++) {
            if (gameStarted) {
                int frame = 2;
                if (i == blinkFrame) {
                    frame++;
                }
                drawSprite(frame, x, 80, 6, 0);
            } else {
                graphics2.setColor(i == blinkFrame ? 0x00FFFF00 : 0x00CCCCCC);
                graphics2.fillRect(x, 73, 13 + 1, 13 + 1);
            }
            x += 13 + 5;
        }
    }

    private static void initGame() {
        animFrames2 = readIntArray(0, 61 * 2, 52, null);
        byteState2 = 0;
        introTimer = 0;
        loadSave();
        hasKey = true;
        getFontHeight(0);
        getFontHeight(0);
        cloudX = 0;
        cloudFlip = false;
        bannerFrame = 30;
        cloudSpeed = 80;
        birdX = 0;
        birdY = 50 + 2;
        birdSpeed = 70;
        resetSpeed();
    }

    private static void resetSpeed() {
        scrollSpeed = 2;
        if (scrollSpeed < 0) {
            scrollSpeed = 1;
        }
    }

    private static void onMenuAction(int action) {
        if (action == 1) {
            hasKey = false;
            resetState();
            // eventFlags[3] marks that mode 4 has already been shown. Only the first new game uses
            // it, and later ones go to mode 0.
            if (eventFlags[3] == 0) {
                gameMode = 4;
                eventFlags[3] = 1;
            } else {
                gameMode = 0;
            }
            commandBlocked = true;
            fontTable[594] = 0;
        }
        if (action == 17) {
            gameMode = 1;
            commandBlocked = true;
        }
        if (action == 0) {
            gameMode = 0;
            commandBlocked = true;
        }
        if (action == 16) {
            resetAllSets();
            resetState();
            // Clears that flag after resetState has saved, then saves options again so the cleared
            // flag is kept.
            eventFlags[3] = 0;
            saveOptions();
        }
        if (action == 12) {
            hasKey = true;
            commandBlocked = true;
            requestRedraw();
            // Pending coins are only credited here, and are then cleared so they are not counted
            // twice.
            coins += pendingCoins;
            pendingCoins = 0;
            stopMusic();
            playSound(0, 200, 0);
        }
    }

    /**
     * levelConfig must already be allocated (see initState), and eventFlags needs at least 15
     * entries. Saves both records afterwards.
     */
    private static void resetState() {
        gold = 0;
        coins = 0;
        pendingCoins = 0;
        byteState = 0;
        goalValue = 3;
        isBossFight = false;
        for (byte i = 0; i < levelConfig.length; i++) {
            levelConfig[i] = 0;
        }
        for (short i = 4; i < 15; i++) {
            eventFlags[i] = 0;
        }
        saveOptions();
        saveGame(0);
        fontTable[594] = 2;
        fontTable[597] = 0;
    }

    /**
     * Record "brg" is 13 bytes: level byte, coins short, gold int, goal byte, four levelConfig
     * bytes and a boolean. The order must match saveGame.
     */
    private static void loadSave() {
        byte[] data = readRecord("brg");
        byteState = 0;
        pendingCoins = 0;
        // A missing record keeps the current coins and gold. A read that fails midway keeps
        // whatever fields were read before the failure.
        if (data != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadStream = new DataInputStream(loadBuffer);
                byteState = loadStream.readByte();
                coins = loadStream.readShort();
                gold = loadStream.readInt();
                goalValue = loadStream.readByte();
                levelConfig[0] = loadStream.readByte();
                levelConfig[1] = loadStream.readByte();
                levelConfig[2] = loadStream.readByte();
                levelConfig[3] = loadStream.readByte();
                isBossFight = loadStream.readBoolean();
                loadBuffer = null;
                loadStream = null;
            } catch (Exception ex) {
            }
        }
        // Only levels 1..24 mark a saved game as resumable.
        if (byteState > 0 && byteState < 25) {
            fontTable[594] = 0;
            fontTable[597] = 1;
        }
    }

    /**
     * Writes fields in the order loadSave reads them. Write failures are swallowed.
     */
    private static void saveGame(int level) {
        try {
            saveBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(saveBuffer);
            recordWriter.writeByte((byte) level);
            recordWriter.writeShort(coins);
            recordWriter.writeInt(gold);
            recordWriter.writeByte(goalValue);
            recordWriter.writeByte(levelConfig[0]);
            recordWriter.writeByte(levelConfig[1]);
            recordWriter.writeByte(levelConfig[2]);
            recordWriter.writeByte(levelConfig[3]);
            recordWriter.writeBoolean(isBossFight);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            recordWriter = null;
            writeRecord("brg", data);
        } catch (Exception ex) {
        }
        // Set even when writing failed.
        fontTable[597] = 1;
    }

    private static void startIntro() {
        playSound(0, 200, 0);
        introTimer = 0;
    }

    private static void drawIntro() {
        graphics2.setColor(0x00FFFFFF);
        graphics2.fillRect(0, 0, 128, 160);
        // Three images are shown for 2000 units each. After that a synthesized key press moves
        // past the intro.
        if (introTimer < 2000) {
            drawSprite(34, 64, 80, 3, 0);
        } else if (introTimer < 4000) {
            drawSprite(35, 64, 80, 3, 0);
        } else if (introTimer < 6000) {
            drawSprite(36, 64, 80, 3, 0);
        } else {
            instance.keyPressed(fontTable[17] - 56);
        }
        introTimer += deltaTime2;
    }

    private static void drawScreen() {
        boolean shouldDrawMenuOptions = true;
        if (autoFireDone || buttonStates[currentScreen] != 0) {
            shouldDrawMenuOptions = false;
        }
        if ((downPressed || !frameBusy) && ((levelIndex == 0 || levelIndex == 1) || buttonStates[currentScreen] == 6)) {
            if (hasKey) {
                drawSky();
                if (shouldDrawMenuOptions) {
                    drawSprite(1, 128 / 2, 2, 1 | 16, 0);
                }
                if (buttonStates[currentScreen] == 8 || buttonStates[currentScreen] == 9 || buttonStates[currentScreen] == 10 || buttonStates[currentScreen] == 11 || buttonStates[currentScreen] == 3) {
                    drawBoardPanel(-6, 34, 128 + 12, (160 - 1) - getFontHeight(0) - 10 - 43 + 18);
                }
            } else {
                graphics2.setColor(0x005CB4C2);
                graphics2.fillRect(0, 0, 128, 160);
            }
        } else {
            drawGradient();
        }
        if (bandY > 0) {
            graphics2.setColor(0x00FF7A00);
            graphics2.fillRect(0, bandY, 128, bandY + getFontHeight(1024) - bandY - 1);
            graphics2.setColor(0);
            drawHLine(0, bandY - 1, 128);
            drawHLine(0, bandY + getFontHeight(1024) - 1, 128);
            graphics2.setColor(0x00FFFF89);
            drawHLine(0, bandY - 2, 128);
            drawHLine(0, (bandY + getFontHeight(1024)), 128);
        }
        if (autoFireDone || buttonStates[currentScreen] == 0 || buttonStates[currentScreen] == 6) {
            return;
        } else {
            graphics2.setColor(0x00FFFFFF);
        }
        if (shouldDrawMenuOptions) {
            drawText(1024, labels[labelIndex], 128 / 2, (43 - getFontHeight(0)) / 2, 1 | 16);
        } else {
            drawText(1024, labels[labelIndex], 128 / 2, (43 - getFontHeight(0)) / 2, 1 | 16);
        }
    }

    private static void drawSky() {
        graphics2.setColor(0x003ECCFF);
        graphics2.fillRect(0, 0, 128, 56);
        // Positions carry 12 fraction bits. Speed 80 over a 16-unit frame adds 1280, about 0.3 px.
        cloudX += cloudSpeed * deltaTime2;
        // Past the right edge the cloud restarts 44 px off the left edge with a new height
        // (21..30), a new speed (40..79) and its mirroring toggled.
        if (cloudX > 128 << 12) {
            cloudX = -((24 + 20) << 12);
            bannerFrame = 30 - nextRandom() % 10;
            cloudSpeed = 40 + nextRandom() % 40;
            cloudFlip = !cloudFlip;
        }
        // Birds move at half their stored speed.
        birdX += (birdSpeed >> 1) * deltaTime2;
        if (birdX > 128 << 12) {
            birdX = -(86 << 12);
            birdY = 50 + 2 - (nextRandom() % 5);
            birdSpeed = 40 + nextRandom() % 40;
        }
        drawSprite(47, birdX >> 12, birdY, 6, 0);
        drawSprite(46, cloudX >> 12, bannerFrame, 6, cloudFlip ? 4 : 0);
        // Only i = 0 and 1 run on a 128 px screen, giving ground tiles 120 px apart centred at 64,
        // 184 and -56.
        for (byte i = 0; i * 120 < 128; i++) {
            if (i == 0) {
                drawSprite(37, 64, 160, 32 + 1, 0);
                drawTree(4, 30);
            } else {
                drawSprite(37, 64 + (i * 120), 160, 32 + 1, 0);
                drawTree(64 + (i * 120) - 60, 30);
                drawSprite(37, 64 - (i * 120), 160, 32 + 1, 0);
                drawTree(64 - (i * 120) - 60, 30);
            }
        }
    }

    private static void drawTree(int x, int y) {
        // Cycles the first 13 entries of animFrames2, changing frame every 512 units of endY.
        drawSprite(animFrames2[(endY >> 9) % 13], x + 9, y + 11, 20, 0);
    }

    /**
     * Draws bands outward from row 80 both up and down, each scrollSpeed tall. scrollSpeed must
     * stay positive or the loop never ends.
     */
    private static void drawGradient() {
        graphics2.setColor(0x005CB4C2);
        int red = 92;
        int green = 180;
        int blue = 194;
        int height = 80;
        for (int step = 0; step < height + scrollSpeed; step += scrollSpeed) {
            graphics2.fillRect(0, height - step, 128, scrollSpeed);
            graphics2.fillRect(0, height + step, 128, scrollSpeed);
            int r = 0;
            int g = 0;
            int b = 0;
            if (red != 0) {
                // Channels fall by 2355/4096, 4608/4096 and 4966/4096 per row. At step 40, red is
                // 92 - 22 = 70.
                if ((r = red - (2355 * step >> 12)) < 0) {
                    red = 0;
                }
            }
            if (green != 0) {
                if ((g = green - (4608 * step >> 12)) < 0) {
                    green = 0;
                }
            }
            if (blue != 0) {
                if ((b = blue - (4966 * step >> 12)) < 0) {
                    blue = 0;
                }
            }
            // The colour is set after both bands are filled, so each pair of bands uses the colour
            // computed in the previous step and the first pair uses 0x5CB4C2.
            graphics2.setColor((r << 16) + (g << 8) + b);
        }
    }

    private static void onAction(int action) {
        if (action == 6) {
            drawScores();
        }
    }

    private static void drawEntryMenu(int i) {
        if (i == 6) {
            graphics2.setColor(0x00FFFFFF);
            // byteState2 selects between two pages, 0 and 1. The arrow points toward the other
            // page.
            drawText(1024, labels[22 + byteState2], 128 / 2, (43 - getFontHeight(0)) / 2, 1 | 16);
            if (blinkState) {
                if (byteState2 == 0) {
                    drawSprite(0, 128 - 4, (43 - getFontHeight(0)) / 2 + getFontHeight(0) / 2, 10, 3);
                } else {
                    drawSprite(0, 4, (43 - getFontHeight(0)) / 2 + getFontHeight(0) / 2, 6, 1);
                }
            }
            graphics2.setColor(0x00FFFFFF);
            paintText(anchor, textX, textY, animTimer2);
            boolean hasPrev = false;
            if (animTimer2 > 0) {
                hasPrev = true;
            }
            boolean hasNext = false;
            // Arrows are shown only when an earlier or later page exists among the bulletSpeed
            // pages.
            if (animTimer2 < bulletSpeed - 1) {
                hasNext = true;
            }
            drawScrollArrows(hasPrev, hasNext);
            drawSoftKeyLabels(-1, 6);
        }
    }

    private static void handleKey(int i, int j) {
        if (j == 6) {
            if (keyMatches(i, 131078)) {
                if (byteState2 == 0) {
                    byteState2 = 1;
                    drawScores();
                }
            } else if (keyMatches(i, 131076) && byteState2 == 1) {
                byteState2 = 0;
                drawScores();
            }
            if (keyMatches(i, 131072)) {
                turnPage(3);
            }
            if (keyMatches(i, 131074)) {
                turnPage(1);
            }
            if (keyMatches(i, 49) || keyMatches(i, 131083)) {
                popMenuLevel();
            }
        }
    }

    private static String getLabel(int j) {
        if (j == 1) {
            return labels[39];
        }
        if (j == 16) {
            return labels[38];
        }
        return null;
    }

    private static void initState() {
        sineTable = buildWaveTable(14, true);
        lastFrameTime = endY;
        blinkFrame = 0;
        levelConfig = new byte[4];
        byteTableJ = new byte[4];
        boundsTop = 50;
        boundsBottom = 49;
    }

    private static void initLevel() {
        flagS = false;
        bufferPos = 0;
        fontTable[622] = 2;
        fontTable[658] = 2;
        channelPeriods = readIntArray(0, 31 * 2, 60, null);
        byteA = 0;
        actionMode = 0;
        exitRequested = false;
        loadStrings(3);
        loadFrameGroup(3);
        levelThresholds = readShortArray(0, 119 * 2, 50, null);
        frequencyTable = readShortArray(0, 495, 4 * 31, null);
        byteTableF = readByteBlock(0, 492, 3, null);
        byteTableC = new byte[64];
        byteTableB = new byte[64];
        cellTimers = new short[64];
        bonusTiles = new byte[8];
        byteTableE = new byte[64];
        byteTable = new byte[3];
        byteTableG = new byte[64];
        durationTable = new short[64];
        rowOffsets = new short[4 * 7];
        effectTable = new int[10];
        intTableE = new int[14];
        envelope = new short[3];
        initParticles();
        // Entries start at -1 rather than 0.
        for (byte i = 0; i < byteTable.length; i++) {
            byteTable[i] = -1;
        }
        cellWeights = readShortArray(0, 180 * 2, 8 * 6, null);
        colorWeights = readIntArray(0, 408, 84, null);
        byteTableI = readByteBlock(0, 288, 8 * 7, null);
        colorOffsets = readShortArray(0, 172 * 2, 16, null);
        cellSize = 11;
        initSlots();
        // Fonts taller than 5 px get height + 7, so an 8 px font gives 15. Otherwise the value is
        // fixed at 12.
        levelWidth = getFontHeight(0) > 5 ? (short) (getFontHeight(0) + 5 + 2) : (short) 12;
        flagH = false;
        indexY = 60000;
        indexAb = 375;
        slotCount = 0;
        // slotCount is the sum of the last seven entries of byteTableI. byteTableH holds two bytes
        // per slot.
        for (byte i = 0; i < 1 + 6; i++) {
            slotCount = (byte) (slotCount + byteTableI[byteTableI.length - 1 - i]);
        }
        byteTableH = new byte[slotCount * 2];
        activeView = -1;
        fadeTimer = -1;
        flagA = false;
        if (gameMode == 0) {
            startLevel(byteState, false);
        } else if (gameMode == 1) {
            startLevel((byte) 0, (byte) 1);
        } else if (gameMode == 4) {
            canAct = false;
            startLevel((byte) 0, (byte) 4);
        }
    }
}
