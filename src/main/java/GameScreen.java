import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int crc32;
    public static int pngOffset;
    public static int pngDataLen;
    public static boolean pngTransparent;
    public static final byte[] PNG_IHDR = "IHDR".getBytes();
    public static final byte[] PNG_PLTE = "PLTE".getBytes();
    public static final byte[] PNG_TRNS = "tRNS".getBytes();
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static short[][] gfxPalette;
    public static boolean palettesLoaded = false;
    /**
     * Holds the data of one chunk until writeChunk copies it out; the block caps in buildPng keep
     * every IDAT within these 4096 bytes.
     */
    public static byte[] pngBuffer = new byte[4096];
    /**
     * Raw pixels are read into the tail of this buffer and the PNG is encoded into its head, so
     * the encoded output must never reach pixels that buildPng has not read yet.
     */
    public static byte[] pngData = new byte[21914];
    public static int imagePalette;
    public static boolean pngSwapDims;
    public static int pngWidth;
    public static int pngHeight;
    /**
     * Untouched copy of the raw pixels; the transforms overwrite the pixels in pngData, so every
     * variant is rebuilt from here.
     */
    public static byte[] altData = new byte[21914];
    public static int rawDataStart;
    public static Image[] gfxImage = new Image[300];
    /**
     * gfxTransform[i] names the transform of the image in slot i + 1, and 15 marks the slot of an
     * image's last variant.
     */
    public static int[] gfxTransform = new int[300];
    public static int pngHeaderLength;
    public static int running = 0;
    public static int menuPhase = 0;
    public static int pendingKey = 0;
    public static int frameStep = 1;
    private static boolean[] soundFlags;
    private static int soundCount;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    private static Player currentPlayer;
    private static Sound[] sounds;
    private static int currentSoundId;
    private static boolean soundActive = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font bodyFont = Font.getFont(64, 1, 0);
    public static Font titleFont = Font.getFont(64, 1, 16);
    public static Font textFont = Font.getFont(0, 0, 8);
    public static int activeFont;
    public static int lastFontId = -1;
    public static int lastColor = -1;
    public static Graphics graphics = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean screenDirty;
    public static int repaintCount;
    public static boolean fullRepaint;
    public static int cursorX;
    public static int cursorY;
    public static int scrollOffset;
    public static int selectedItem;
    public static int itemCount;
    public static int[] menuItems = new int[4];
    public static byte[] textData;
    public static byte[] textOffsets;
    public static short[] resourceIndex;
    public static int[] colorTable;
    public static boolean loadPending;
    public static boolean loadDone;
    public static boolean paused;
    public static int loadStep;
    public static DataInputStream resourceStream;
    public static String[] texts = new String[93];
    public static int[] settings = new int[20];
    public static boolean[] unlockedItems = new boolean[116];
    public static boolean[] achievementFlags = new boolean[20];
    public static int keyRepeatTimer = 0;
    public static boolean backBufferReady;
    public static Graphics bufferGraphics;
    public static boolean hasRecordStore = false;
    public static boolean saveDirty;
    public static ByteArrayOutputStream recordBuffer;
    public static DataOutputStream recordStream;
    public static ByteArrayInputStream recordReadBuffer;
    public static DataInputStream recordInputStream;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int frameCounter;
    public static Object lock = new Object();
    public static boolean paintPending;
    public static boolean threadRunning;
    public static boolean interrupted;
    public static boolean resumed;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static int gameState;
    public static String statusText;
    public static int[] highScores = new int[5];
    public static int[] highScoreLevels = new int[5];
    public static int[] levelScores = new int[8];
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int level;
    public static int stage;
    public static int bonus;
    public static int timeLeft;
    public static int combo;
    public static int multiplier;
    public static int targetScore;
    public static int wave;
    public static int kills;
    public static int deaths;
    public static int[] messageLines;
    public static String[] menuLabels;
    public static String titleText;
    public static short[] mapTiles = new short[900];
    public static short[] objectData = new short[150];
    public static short[] enemyData = new short[80];
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int playerX;
    public static int playerY;
    public static int playerVelX;
    public static int playerVelY;
    public static int playerDir;
    public static int playerFrame;
    public static int playerState;
    public static int playerTimer;
    public static String playerName;
    public static boolean playerOnGround;
    public static int animFrame;
    public static int animTimer;
    public static int spawnTimer;
    public static int spawnIndex;
    public static int enemyCount;
    public static int objectCount;
    public static int bulletCount;
    public static int effectCount;
    public static int shakeTimer;
    public static boolean messageVisible;
    public static String messageText;
    public static int messageTimer;
    public static String hintText;
    public static boolean hintVisible;
    public static int fadeLevel;
    public static int fadeStep;
    public static int transitionTimer;
    public static int transitionType;
    public static byte[] levelTiles;
    public static byte[] levelFlags;
    public static boolean levelLoaded;
    public static Random random;
    public static int[] spawnTable;
    public static int tileCount;
    public static byte tileSet;
    public static short startX;
    public static short startY;
    public static int exitIndex;
    public static byte exitDir;
    public static byte[] triggerData;
    public static boolean triggerActive;
    public static int triggerIndex;
    public static boolean doorOpen;
    public static int doorX;
    public static int doorY;
    public static int doorTimer;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int bossHealth;
    public static int bossState;
    public static int bossTimer;
    public static short bossFrame;
    public static byte bossPhase;
    public static int bossAttack;
    public static boolean bossHit;
    public static boolean bossDefeated;
    public static int itemX;
    public static int itemY;
    public static int itemType;
    public static int itemTimer;
    public static byte weaponType;
    public static byte weaponLevel;
    public static int ammo;
    public static int maxAmmo;
    public static int reloadTimer;
    public static int fireTimer;
    public static int shotCount;
    public static int hitCount;
    public static byte armorType;
    public static byte armorLevel;
    public static short[] itemList;
    public static short boundsLeft;
    public static short boundsTop;
    public static short boundsRight;
    public static short boundsBottom;
    public static byte keyCount;
    public static int coinCount;
    public static boolean shieldActive;
    public static boolean speedBoost;
    public static short shieldTimer;
    public static short boostTimer;
    public static short[] platformData;
    public static int[] platformPositions;
    public static byte[] platformTypes;
    public static int platformCount;
    public static int activePlatform;
    public static short[] ladderData;
    public static short ladderCount;
    public static boolean climbing;
    public static boolean swimming;
    public static int airTimer;
    public static boolean drowning;
    public static short[] enemyX;
    public static byte[] enemyType;
    public static byte[] enemyState;
    public static byte[] enemyHealth;
    public static int enemyTotal;
    public static short[] enemyY;
    public static byte[] enemyDir;
    public static byte[] enemyFrame;
    public static byte[] enemyTimer;
    public static short[] enemyMinX;
    public static short[] enemyMaxX;
    public static int bulletX;
    public static int bulletY;
    public static int bulletDir;
    public static int bulletTimer;
    public static boolean bulletActive;
    public static byte bulletType;
    public static byte[] explosionData;
    public static int explosionX;
    public static int explosionY;
    public static int explosionTimer;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static boolean levelFailed;
    public static int endTimer;
    public static byte endReason;
    public static short bonusTime;
    public static int bonusScore;
    public static boolean newRecord;
    public static boolean recordSaved;
    public static int statKills;
    public static int statItems;
    public static int statSecrets;
    public static int statTime;
    public static int statDeaths;
    public static int statShots;
    public static short secretCount;
    public static short secretTotal;
    public static int itemTotal;
    public static int itemFound;
    public static int[] checkpointData;
    public static int checkpointX;
    public static int checkpointY;
    public static short checkpointIndex;
    public static int[] scrollLayers;
    public static byte layerCount;
    public static int backgroundX;
    public static int backgroundY;
    public static int foregroundX;
    public static int foregroundY;
    public static int[] particleData;
    public static int particleCount;
    public static int particleTimer;
    public static short windX;
    public static short windY;
    public static short gravity;
    public static short friction;
    public static short jumpPower;
    public static byte[] collisionMap;
    public static short[] tileAttributes;
    public static int tileWidth;
    public static int tileHeight;
    public static int visibleCols;
    public static int visibleRows;
    public static int firstCol;
    public static int firstRow;
    public static int lastCol;
    public static int lastRow;
    public static int tileOffset;
    public static boolean scrollLeft;
    public static boolean scrollRight;
    public static boolean scrollUp;
    public static boolean scrollDown;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int scrollLimitX;
    public static int scrollLimitY;
    public static short[] animTiles;
    public static int animTileCount;
    public static int animTileTimer;
    public static byte weather;
    public static boolean raining;
    public static int rainTimer;
    public static boolean lightning;
    public static byte lightningFlash;
    public static byte[] dialogData;
    public static int dialogIndex;
    public static byte dialogSpeaker;
    public static byte dialogPage;
    public static int dialogTimer;
    public static byte[] cutsceneData;
    public static int[] cutsceneX;
    public static int[] cutsceneY;
    public static int[] cutsceneFrame;
    public static int[] cutsceneTimer;
    public static int[] cutsceneState;
    public static int[] cutsceneTarget;
    public static int cutsceneIndex;

    // Builds the CRC-32 lookup table used for PNG chunks.
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    // The shift binds tighter than the xor, so this is the polynomial xor (value
                    // >>> 1).
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * crc32 is running state: writeChunk seeds it with -1 and stores its complement. The table is
     * built on first use.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            // The xor with a signed byte is masked to 0..255 before indexing; this parses as table
            // entry xor (crc32 >>> 8).
            crc32 = crcTable[(crc32 ^ data[i]) & 0xff] ^ crc32 >>> 8;
        }
    }

    // Stores a big-endian int in the chunk buffer.
    private static void writeChunkInt(int offset, int value) {
        pngBuffer[offset] = (byte) (value >>> 24);
        pngBuffer[offset + 1] = (byte) (value >>> 16 & 0xff);
        pngBuffer[offset + 2] = (byte) (value >>> 8 & 0xff);
        pngBuffer[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Nothing checks pngOffset against the buffer size; overrunning pngData throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pngData[pngOffset++] = data[i];
        }
    }

    private static void appendInt(int value) {
        pngData[pngOffset++] = (byte) (value >>> 24);
        pngData[pngOffset++] = (byte) (value >>> 16);
        pngData[pngOffset++] = (byte) (value >>> 8);
        pngData[pngOffset++] = (byte) value;
    }

    // Appends a PNG chunk (length, type, data from the chunk buffer, CRC).
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers type and data but not the length field, as PNG requires.
        crc32 = -1;
        appendInt(length);
        appendBytes(type, 4);
        // The chunk data must already sit in pngBuffer[0..length).
        appendBytes(pngBuffer, length);
        updateCrc(type, 4);
        updateCrc(pngBuffer, length);
        appendInt(~crc32);
    }

    // Encodes the raw pixels starting at offset into a PNG at the start of pngData,
    // using uncompressed deflate blocks. Returns the offset after the consumed pixels.
    private static int buildPng(int offset) throws Exception {
        pngOffset = 0;
        // PNG file signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        int width = pngSwapDims ? pngHeight : pngWidth;
        int height = pngSwapDims ? pngWidth : pngHeight;
        int palette = imagePalette;
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        // Bit depth 8, with color type 6 (RGBA) for palette number 255 and 3 (indexed) otherwise.
        pngBuffer[8] = 8;
        boolean transparent = false;
        if (palette == 255) {
            transparent = true;
        }
        pngTransparent = transparent;
        if (pngTransparent) {
            pngBuffer[9] = 6;
        } else {
            pngBuffer[9] = 3;
        }
        // Compression, filter and interlace methods are all 0.
        pngBuffer[10] = 0;
        pngBuffer[11] = 0;
        pngBuffer[12] = 0;
        writeChunk(PNG_IHDR, 13);
        if (palette != 255) {
            // Expand RGB565 palette entries to RGB888.
            for (int entry = 1; entry < gfxPalette[palette].length; entry++) {
                short color = gfxPalette[palette][entry];
                int red = color >> 11 & 0x1f;
                // Copying the top bits into the low ones keeps full intensity full: red 31 gives
                // 248 + 7 = 255, red 16 gives 128 + 4 = 132.
                pngBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                // Green has 6 bits: 63 gives 252 + 3 = 255.
                pngBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                pngBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(PNG_PLTE, gfxPalette[palette].length * 3 + 3);
            // The single tRNS byte is pngBuffer[0], still the top byte of the width written for
            // IHDR, so 0 for any width under 2^24: index 0 is fully transparent and the rest
            // opaque.
            writeChunk(PNG_TRNS, 1);
        }
        // With the calls shown, offset equals rawDataStart here, so this is 0.
        pngHeaderLength = offset - rawDataStart;
        // The zlib header goes out as its own 2-byte IDAT; decoders join the data of all IDAT
        // chunks, so the stream may be split at any byte.
        pngBuffer[0] = 120;
        pngBuffer[1] = -38;
        writeChunk(PNG_IDAT, 2);
        int adlerA = 1;
        int adlerB = 0;
        // One filter byte per row plus one slot per pixel: 10 by 4 gives 44 slots.
        int remaining = (width + 1) * height;
        int pixelIndex = 0;
        do {
            int blockLen = remaining;
            // An RGBA slot takes up to 4 bytes, so 1015 slots give at most 4060 bytes; indexed
            // blocks reach 4087 bytes. With the 5-byte block header both fit in pngBuffer.
            if (palette == 255 && blockLen > 1015) {
                blockLen = 1015;
            } else if (blockLen > 4087) {
                blockLen = 4087;
            }
            remaining -= blockLen;
            if (palette == 255) {
                int outPos = 0;
                int slot = 0;
                while (slot < blockLen) {
                    int lastByte = 0;
                    // Each row starts with a filter byte of 0.
                    if (pixelIndex % (width + 1) != 0) {
                        int c0 = pngData[offset];
                        offset++;
                        int c1 = pngData[offset];
                        offset++;
                        int c2 = pngData[offset];
                        offset++;
                        int c3 = pngData[offset];
                        offset++;
                        if (c3 < 0) {
                            c3 += 256;
                        }
                        if (c2 < 0) {
                            c2 += 256;
                        }
                        if (c1 < 0) {
                            c1 += 256;
                        }
                        if (c0 < 0) {
                            c0 += 256;
                        }
                        // Source pixels are bytes 0..3; PNG RGBA order takes them as bytes 2, 1,
                        // 0, then byte 3 as alpha.
                        pngBuffer[outPos + 5] = (byte) c2;
                        int sumA = adlerA + c2;
                        int sumB = adlerB + sumA;
                        // Reducing modulo 65521 after every byte keeps both sums far below int
                        // overflow.
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        pngBuffer[outPos + 5] = (byte) c1;
                        sumA = adlerA + c1;
                        sumB = adlerB + sumA;
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        pngBuffer[outPos + 5] = (byte) c0;
                        sumA = adlerA + c0;
                        sumB = adlerB + sumA;
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        lastByte = c3;
                    }
                    pixelIndex++;
                    // The alpha byte, or the 0 filter byte at a row start, which consumes no
                    // source byte.
                    pngBuffer[outPos + 5] = (byte) lastByte;
                    if (lastByte < 0) {
                        lastByte += 256;
                    }
                    int sumA = adlerA + lastByte;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                    slot++;
                    outPos++;
                }
                // blockLen now counts bytes rather than slots, as the stored-block header needs.
                blockLen = outPos;
            } else {
                for (int outPos = 0; outPos < blockLen; outPos++) {
                    int value = 0;
                    // A row start consumes no source byte and writes filter 0.
                    if (pixelIndex % (width + 1) != 0) {
                        value = pngData[offset];
                        offset++;
                    }
                    pixelIndex++;
                    pngBuffer[outPos + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                }
            }
            // BFINAL is set only on the last stored block; the BTYPE bits stay 00 (no
            // compression).
            if (remaining == 0) {
                pngBuffer[0] = 1;
            } else {
                pngBuffer[0] = 0;
            }
            // LEN little-endian, then NLEN as its ones' complement: 44 gives 2C 00 D3 FF.
            pngBuffer[1] = (byte) (blockLen & 0xff);
            pngBuffer[2] = (byte) (blockLen >>> 8 & 0xff);
            // Subtraction binds tighter than &, so this masks 0xffff - blockLen.
            pngBuffer[3] = (byte) (0xffff - blockLen & 0xff);
            pngBuffer[4] = (byte) (0xffff - blockLen >>> 8 & 0xff);
            writeChunk(PNG_IDAT, blockLen + 5);
        } while (remaining > 0);
        // Adler-32 trailer, big-endian; both halves are below 65521, so they never overlap.
        writeChunkInt(0, (adlerB << 16) + adlerA);
        writeChunk(PNG_IDAT, 4);
        writeChunk(PNG_IEND, 0);
        // The encoded PNG occupies pngData[0..pngDataLen).
        pngDataLen = pngOffset;
        return offset;
    }

    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            // Layout: a count byte, then per palette a size byte and size - 1 big-endian shorts
            // for entries 1..size-1. Both bytes are read as 0..255, and entry 0 stays 0.
            openResource("p", 0L);
            int count = resourceStream.readByte();
            if (count < 0) {
                count += 256;
            }
            gfxPalette = new short[count][];
            for (int p = 0; p < count; p++) {
                int size = resourceStream.readByte();
                if (size < 0) {
                    size += 256;
                }
                gfxPalette[p] = new short[size];
                for (int entry = 1; entry < size; entry++) {
                    gfxPalette[p][entry] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void backupPixels(int start, int length) {
        // The transforms later read pixels from altData[0..] and write them back starting at
        // rawDataStart.
        rawDataStart = start;
        for (int i = 0; i < length; i++) {
            altData[i] = pngData[i + start];
        }
    }

    // Writes the backed-up pixels mirrored horizontally and/or vertically.
    private static void flipPixels(boolean mirrorX, boolean mirrorY) {
        pngSwapDims = false;
        int step = 1;
        int rowSkip = 0;
        // Unmirrored, dest starts at the first pixel. Mirroring moves it to the end of the first
        // row (X), the start of the last row (Y) or the last pixel (both); step and rowSkip then
        // walk backwards. RGBA pixels take 4 bytes, hence every "* 4".
        int dest = rawDataStart + pngHeaderLength;
        int src = pngHeaderLength;
        if (mirrorX) {
            step = -1;
            dest += pngTransparent ? (pngWidth - 1) * 4 : pngWidth - 1;
            if (!mirrorY) {
                // After a reversed row dest sits one before that row's start; 2 * width moves it
                // to the end of the next row. Width 3: writes 2, 1, 0, ends at -1, jumps to 5.
                rowSkip = pngWidth * 2;
            }
        }
        if (mirrorY) {
            dest += pngTransparent ? pngWidth * (pngHeight - 1) * 4 : pngWidth * (pngHeight - 1);
            if (!mirrorX) {
                // After a row dest sits at the start of the row below; -2 * width moves it to the
                // row above.
                rowSkip = -pngWidth * 2;
            }
        }
        for (int row = 0; row < pngHeight; row++) {
            for (int col = 0; col < pngWidth; col++) {
                pngData[dest] = altData[src];
                if (pngTransparent) {
                    pngData[dest + 1] = altData[src + 1];
                    pngData[dest + 2] = altData[src + 2];
                    pngData[dest + 3] = altData[src + 3];
                    dest += step * 4;
                    src += 4;
                } else {
                    dest += step;
                    src++;
                }
            }
            dest += pngTransparent ? rowSkip * 4 : rowSkip;
        }
    }

    // Writes the backed-up pixels rotated by 90 degrees (width and height swapped).
    private static void rotatePixels(boolean mirrorX, boolean mirrorY) {
        // pngSwapDims makes buildPng encode with width and height exchanged.
        pngSwapDims = true;
        pngData[rawDataStart] = altData[2];
        pngData[rawDataStart + 1] = altData[3];
        pngData[rawDataStart + 2] = altData[0];
        pngData[rawDataStart + 3] = altData[1];
        // Source row r, column c lands at c * h + r, that is new row c, column r. rowStep brings
        // dest back to the top of the next column.
        int step = pngHeight;
        int rowStep = -pngWidth * pngHeight + 1;
        int dest = rawDataStart + pngHeaderLength;
        int src = pngHeaderLength;
        // Both mirrors: new row w - 1 - c, column h - 1 - r.
        if (mirrorX && mirrorY) {
            step = -pngHeight;
            rowStep = pngHeight * pngWidth - 1;
            dest += pngTransparent ? (pngWidth * pngHeight - 1) * 4 : pngWidth * pngHeight - 1;
        } else if (mirrorX) {
            // mirrorX alone: new row c, column h - 1 - r, a clockwise quarter turn.
            rowStep = -pngHeight * pngWidth - 1;
            dest += pngTransparent ? (pngHeight - 1) * 4 : pngHeight - 1;
        } else if (mirrorY) {
            // mirrorY alone: new row w - 1 - c, column r, a counterclockwise quarter turn.
            rowStep = pngHeight * pngWidth + 1;
            step = -pngHeight;
            dest += pngTransparent ? pngHeight * (pngWidth - 1) * 4 : pngHeight * (pngWidth - 1);
        }
        for (int row = 0; row < pngHeight; row++) {
            for (int col = 0; col < pngWidth; col++) {
                pngData[dest] = altData[src];
                if (pngTransparent) {
                    pngData[dest + 1] = altData[src + 1];
                    pngData[dest + 2] = altData[src + 2];
                    pngData[dest + 3] = altData[src + 3];
                    dest += step * 4;
                    src += 4;
                } else {
                    dest += step;
                    src++;
                }
            }
            dest += pngTransparent ? rowStep * 4 : rowStep;
        }
    }

    // Restores the header bytes, applies the given transform to the pixels and re-encodes the PNG.
    private static void buildTransformed(int transform) throws Exception {
        for (int i = 0; i < pngHeaderLength; i++) {
            pngData[i + rawDataStart] = altData[i];
        }
        // Codes: 1 clockwise quarter turn, 2 half turn, 3 counterclockwise quarter turn, 4
        // horizontal mirror, 5 vertical mirror, 6 transpose, 7 transpose about the other diagonal.
        switch (transform) {
            case 1:
                rotatePixels(true, false);
                break;
            case 2:
                flipPixels(true, true);
                break;
            case 3:
                rotatePixels(false, true);
                break;
            case 4:
                flipPixels(true, false);
                break;
            case 5:
                flipPixels(false, true);
                break;
            case 6:
                rotatePixels(false, false);
                break;
            case 7:
                rotatePixels(true, true);
                break;
            default:
                break;
        }
        buildPng(rawDataStart);
    }

    // Returns the image slot for an image and transform; 15 marks the end of its variants.
    private static int findImage(int imageId, int transform) {
        // resourceIndex[272 + imageId] is the base slot; transform 0 selects the base image.
        int index = resourceIndex[272 + imageId];
        if (transform != 0) {
            int current;
            do {
                if ((current = gfxTransform[index]) == 15) {
                    return index;
                }
                // The index moves past a match before the loop test, because gfxTransform[i]
                // describes slot i + 1. Base 10 with transforms 4 and 2: asking for 2 returns 12,
                // and an absent transform returns the last variant's slot, also 12.
                index++;
            } while (current != transform);
            return index;
        }
        return index;
    }

    private static int getImageHeight(int imageId) {
        int index = findImage(imageId, 0);
        // The image's group must be loaded; an empty slot is null and getHeight throws
        // NullPointerException.
        return gfxImage[index].getHeight();
    }

    private static int getImageWidth(int imageId) {
        int index = findImage(imageId, 0);
        return gfxImage[index].getWidth();
    }

    private static void loadImageGroup(int group) {
        // Group g owns slots resourceIndex[267 + g] up to, not including, resourceIndex[268 + g].
        int index = resourceIndex[267 + group];
        // Palettes come first because buildPng reads gfxPalette.
        loadPalettes();
        // Only the first slot is checked, so a group whose first image loaded is never read again.
        if (gfxImage[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; index < resourceIndex[267 + (group + 1)]; index = readImage(index)) {
                reportProgress(2, index);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void unloadImageGroup(int group) {
        for (int index = resourceIndex[267 + group]; index < resourceIndex[267 + (group + 1)]; index++) {
            // gfxTransform is left as is; reloading rewrites it.
            gfxImage[index] = null;
        }
    }

    // Reads one image and its transformed variants into consecutive slots; returns the next slot.
    private static int readImage(int index) {
        try {
            pngWidth = resourceStream.readUnsignedShort();
            pngHeight = resourceStream.readUnsignedShort();
            imagePalette = resourceStream.readUnsignedByte();
            // Pixels take 4 bytes each for palette 255, otherwise 1 byte (a palette index).
            int size = (imagePalette == 255 ? pngWidth * 4 : pngWidth) * pngHeight;
            // Puts the pixels at the tail of pngData, one byte short of the end, so the PNG can be
            // encoded from the head.
            int start = 21914 - size - 1;
            readData(start, size, pngData);
            pngSwapDims = false;
            backupPixels(start, size);
            buildPng(start);
            gfxImage[index] = createImage(pngData, 0, pngDataLen);
            // Only the low 4 bits count, so an image has at most 15 variants.
            int variants = resourceStream.readByte() & 0xf;
            if (variants > 0) {
                int[] transforms = new int[variants];
                for (int v = 0; v < variants; v++) {
                    transforms[v] = resourceStream.readByte();
                }
                for (int v = 0; v < variants; v++) {
                    buildTransformed(transforms[v]);
                    // Each variant goes into the slot after the one whose gfxTransform entry
                    // records it.
                    gfxImage[index + 1] = createImage(pngData, 0, pngDataLen);
                    gfxTransform[index] = transforms[v];
                    index++;
                }
                gfxTransform[index] = 15;
            }
        } catch (Exception e) {}
        // The next free slot: one past the base image, or past its last variant.
        return index + 1;
    }
}
