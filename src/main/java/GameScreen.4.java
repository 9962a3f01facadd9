import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int LEADERBOARD_SIZE = 10;
    private static final int COLUMN_COUNT = 5;
    private static final int FIELD_ENEMY_IDS = 2;
    private static final int FIELD_PENDING_FLAGS = 3;
    private static final int FIELD_CHUNK_ID = 4;
    /**
     * Each slot has its own record, named "420" followed by the slot number, for example "4200".
     */
    private static final String HIGH_SCORE_RECORD_PREFIX = "420";

    public static int[] values;
    public static int value;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static int hintCount;
    public static int flashTime;
    private static boolean[] blockedKeys;
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {}
    };
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int cachedFontId = -1;
    public static boolean blinkState;
    public static int[] ammoSlots = new int[4];
    public static byte[] eventFlags;
    public static boolean drawingSuspended;
    public static int activeCount;
    public static int displayHeight = 0;
    public static Graphics graphics2;

    /*-------------------------------------------------------------------------
     *  Streaming helpers for (de)serializing score sets
     *------------------------------------------------------------------------*/
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadStream;

    public static boolean frameBusy;
    public static boolean downPressed;

    /*-------------------------------------------------------------------------
     *  Local score storage: 5 int columns and 2 string columns of 10 rows
     *------------------------------------------------------------------------*/
    public static int cachedSlot;
    /**
     * Column-major: row r of column c is at r + c * 10. The columns are score, rank, level,
     * timestamp in seconds, and id. messages has name, then message.
     */
    public static int[] enemyIds;
    public static String[] messages;

    /*-------------------------------------------------------------------------
     *  Layout cache captured from last computeLayout() call
     *------------------------------------------------------------------------*/
    public static String layoutText;
    public static short[] layoutRuns = new short[900];  // (start, len, x, y, width, height) tuples; negative entries switch font or colour
    public static short[] enemyPos = new short[150];    // top y of every laid out line
    public static short[] imageRuns = new short[80];    // image placements (code, x, y, h)
    public static int bulletCount;   // used entries in layoutRuns
    public static int bulletTimer;   // used entries in imageRuns
    public static int bulletSpeed;   // first line of the last page
    public static int cursorCol;     // number of line entries
    public static int colCount;      // visible height
    public static int textHeight;
    public static int anchor;
    public static int metaMode;
    public static int animTimer;     // lines per page
    public static int comboTimer;    // page count
    public static int cardSlot;
    public static int metaFontId;
    public static int metaWidth;
    public static int metaHeight;
    public static String metaText;
    public static boolean metaCentered;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int animFrame;     // widest line
    public static int boxFontId;
    public static int animTimer2;    // first visible line
    public static boolean layoutReady;
    public static String statusText;

    /**
     * Inserts a score into the table of the given slot. A non-zero id that is
     * already listed with a lower score is moved instead of duplicated.
     */
    private static int insertScore(int slot, String name, int score, int level, int chunk, String message) {
        if (cachedSlot != slot || enemyIds == null) {
            loadScores(slot);
        }

        int insertPos = -1;
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            // The comparison is strict, so a score equal to an existing one goes below it. Row 9
            // drops off when rows shift down.
            if (score > enemyIds[i]) {
                if (chunk == 0) {
                    // Shift everything down one slot
                    for (int j = LEADERBOARD_SIZE - 2; j >= i; j--) {
                        for (int col = 0; col < COLUMN_COUNT; col++) {
                            enemyIds[(j + 1) + col * LEADERBOARD_SIZE] = enemyIds[j + col * LEADERBOARD_SIZE];
                        }
                        for (int col = 0; col < 2; col++) {
                            messages[(j + 1) + col * LEADERBOARD_SIZE] = messages[j + col * LEADERBOARD_SIZE];
                        }
                    }
                } else {
                    int existing = -1;
                    // If the id appears more than once, the last (lowest) matching row is the one
                    // used.
                    for (int j = 0; j < LEADERBOARD_SIZE; j++) {
                        if (enemyIds[j + FIELD_CHUNK_ID * LEADERBOARD_SIZE] == chunk) {
                            existing = j;
                        }
                    }
                    if (existing == -1) {
                        // Shift everything down one slot
                        for (int j = LEADERBOARD_SIZE - 2; j >= i; j--) {
                            for (int col = 0; col < COLUMN_COUNT; col++) {
                                enemyIds[(j + 1) + col * LEADERBOARD_SIZE] = enemyIds[j + col * LEADERBOARD_SIZE];
                            }
                            for (int col = 0; col < 2; col++) {
                                messages[(j + 1) + col * LEADERBOARD_SIZE] = messages[j + col * LEADERBOARD_SIZE];
                            }
                        }
                    } else if (existing >= i) {
                        // Shift items between existing..i-1 down by one
                        for (int k = existing - 1; k >= i; k--) {
                            // Rows i..existing-1 move down one, which overwrites the old row of
                            // this id, so the id is never listed twice.
                            for (int col = 0; col < COLUMN_COUNT; col++) {
                                enemyIds[(k + 1) + col * LEADERBOARD_SIZE] = enemyIds[k + col * LEADERBOARD_SIZE];
                            }
                            for (int col = 0; col < 2; col++) {
                                messages[(k + 1) + col * LEADERBOARD_SIZE] = messages[k + col * LEADERBOARD_SIZE];
                            }
                        }
                    } else {
                        // existing < i: this id already has a better entry
                        break;
                    }
                }

                enemyIds[i] = score;
                enemyIds[i + LEADERBOARD_SIZE] = i;
                enemyIds[i + FIELD_ENEMY_IDS * LEADERBOARD_SIZE] = level;
                // The timestamp is in whole seconds, truncated to int.
                enemyIds[i + FIELD_PENDING_FLAGS * LEADERBOARD_SIZE] = (int) (System.currentTimeMillis() / 1000L);
                enemyIds[i + FIELD_CHUNK_ID * LEADERBOARD_SIZE] = chunk;
                messages[i] = name;
                // writeUTF cannot write null, so a missing message is stored as "".
                messages[i + LEADERBOARD_SIZE] = message == null ? "" : message;
                insertPos = i;
                break;
            }
        }

        // Nothing is saved when the score did not place.
        if (insertPos < 0)
            return -1;

        // Recompute order values for ties
        int pos = 1;
        int prev = -1;
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            // Rows with a non-zero id that tie the previous score share its rank, while id-0 rows
            // always get their own. For example, 500/id 7, 500/id 9, 400/id 0 are ranked 1, 1, 3.
            if (enemyIds[i] != prev || enemyIds[i + FIELD_CHUNK_ID * LEADERBOARD_SIZE] == 0) {
                enemyIds[i + LEADERBOARD_SIZE] = i + 1;
                prev = enemyIds[i];
                pos = i + 1;
            } else {
                enemyIds[i + LEADERBOARD_SIZE] = pos;
            }
        }

        saveScores();
        return insertPos;
    }

    /*-------------------------------------------------------------------------
     *  Load and decode a score set. Returns true when data was available.
     *------------------------------------------------------------------------*/
    private static boolean loadScores(int slot) {
        if (enemyIds == null) {
            enemyIds = new int[LEADERBOARD_SIZE * COLUMN_COUNT];
            messages = new String[LEADERBOARD_SIZE * 2];
        }

        // Set before reading, so saveScores writes back to this slot.
        cachedSlot = slot;
        byte[] data = readRecord(HIGH_SCORE_RECORD_PREFIX + cachedSlot);
        if (data != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadStream = new DataInputStream(loadBuffer);
                // The order must match saveScores: 50 ints, then 20 UTF strings.
                for (int i = 0; i < enemyIds.length; i++) {
                    enemyIds[i] = loadStream.readInt();
                }
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = loadStream.readUTF();
                }
                loadBuffer = null;
                loadStream = null;
            } catch (Exception ex) {

            }
            return true;
        }

        // With no record, defaults are seeded and written at once.
        resetScores(slot);
        return false;
    }

    /**
     * Writes the cached table to the current slot's record. Returns false if no slot is set or if
     * any step throws.
     */
    private static boolean saveScores() {
        if (cachedSlot < 0) {
            return false;
        }

        boolean success = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(saveBuffer);
            for (int i = 0; i < enemyIds.length; i++) {
                recordWriter.writeInt(enemyIds[i]);
            }
            for (int i = 0; i < messages.length; i++) {
                recordWriter.writeUTF(messages[i]);
            }
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            recordWriter = null;
            success = writeRecord(HIGH_SCORE_RECORD_PREFIX + cachedSlot, data);
        } catch (Exception ex) {

        }
        return success;
    }

    private static void resetAllSets() {
        int oldSet = cachedSlot;
        for (int i = 0; i < 2; i++) {
            resetScores(i);
        }
        // resetScores overwrites cachedSlot, so the previous slot number is put back.
        cachedSlot = oldSet;
    }

    /*-------------------------------------------------------------------------
     *  Seed a set with defaults
     *------------------------------------------------------------------------*/
    private static void resetScores(int slot) {
        if (enemyIds == null) {
            enemyIds = new int[LEADERBOARD_SIZE * COLUMN_COUNT];
            messages = new String[LEADERBOARD_SIZE * 2];
        }

        cachedSlot = slot;

        // Fill simple ordering
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            enemyIds[i + LEADERBOARD_SIZE] = i + 1;
            enemyIds[i] = getDifficultyLimit(slot, i);
            enemyIds[i + FIELD_ENEMY_IDS * LEADERBOARD_SIZE] = getFlag();
            messages[i] = getLabel2(i);
            // Id 0 means the default rows never merge with a submitted id.
            enemyIds[i + FIELD_CHUNK_ID * LEADERBOARD_SIZE] = 0;
            enemyIds[i + FIELD_PENDING_FLAGS * LEADERBOARD_SIZE] = (int) (System.currentTimeMillis() / 1000L);
            messages[i + LEADERBOARD_SIZE] = "";
        }

        // Persist immediately
        saveScores();
    }

    /*-------------------------------------------------------------------------
     *  Drop the in-memory score table (does not touch persisted scores)
     *------------------------------------------------------------------------*/
    private static void clearScores() {
        if (enemyIds != null) {
            for (int i = 0; i < LEADERBOARD_SIZE * 2; i++) {
                messages[i] = null;
            }
            // insertScore also checks for a null table, so it reloads after this call.
            enemyIds = null;
            messages = null;
            return;
        }
    }

    /*-------------------------------------------------------------------------
     *  Render score rows as markup text (rank, name, score per row)
     *------------------------------------------------------------------------*/
    private static String formatScores(int slot) {
        if (cachedSlot != slot) {
            loadScores(slot);
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            // Each row is a left-aligned "rank name" and a right-aligned score, using the
            // alignment tags computeLayout reads.
            sb.append('\u0014');
            sb.append(enemyIds[i + LEADERBOARD_SIZE]);
            sb.append(' ');
            sb.append(messages[i]);
            sb.append('\u0015');
            sb.append(enemyIds[i]);
        }
        return sb.toString();
    }

    /*-------------------------------------------------------------------------
     *  Lay out text and count the pages for the given visible height
     *------------------------------------------------------------------------*/
    private static void layoutPages(int fontId, String text, int width, int availableHeight, boolean saveParams) {
        // Keeps a 1-pixel margin on each side and centres the text.
        computeLayout(-1, fontId, text, width - 2, availableHeight, saveParams, true);

        // Approximate number of lines per page
        animTimer = availableHeight / getFontHeight(fontId);
        // At least one line per page, even when a font is taller than the height. For example, 100
        // / 14 gives 7.
        if (animTimer < 1) {
            animTimer = 1;
        }
        comboTimer = 1;

        // animTimer2 serves as the start of the running page here and ends at the start of the
        // last page. layoutInBox resets it.
        for (int i = 1; i < cursorCol; i++) {
            if (enemyPos[i] - enemyPos[animTimer2] >= colCount) {
                animTimer2 = i - 1;
                comboTimer++;
            }
        }
        // bulletSpeed is one past the index of the first line of the last page.
        cardSlot = bulletSpeed - 1;
    }

    /*-------------------------------------------------------------------------
     *  Build the word-wrapped layout list used by the paint routines
     *------------------------------------------------------------------------*/
    private static void computeLayout(int badge, int fontId, String text, int width, int maxSpan, boolean saveParams, boolean centered) {
        animTimer2 = 0;
        cursorCol = 0;
        int lastTick = (int) System.currentTimeMillis();
        // This stays false while the buffers are being rebuilt, so a repaint from showLoading
        // draws nothing.
        layoutReady = false;

        if (saveParams) {
            metaMode = badge;
            metaFontId = fontId;
            metaWidth = width;
            metaHeight = maxSpan;
            metaText = text;
            metaCentered = centered;
        }
        anchor = badge;
        layoutText = null;
        layoutText = text;
        colCount = maxSpan;
        bulletCount = 0;
        bulletSpeed = 0;
        animFrame = 0;

        int runCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontId);
        int spaceWidth = textWidth(fontId, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        enemyPos[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int lineRight = width;
        int imgCount = 0;
        int wrapLeft = 0;
        int wrapRight = lineRight;
        int floatBottom = -1;       // bottom of a floating image, -1 when none
        int imgAlignYStart = 0;
        int imgAlignXStart = 0;
        int wordWidth = 0;
        int runAlignYStart = 0;
        int alignChanged = 0;
        int runAlignXStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // keep the loading screen alive during long layouts
            if ((!frameBusy || !downPressed && frameBusy) && (int) (System.currentTimeMillis() - lastTick) > 250) {
                // This runs at most every 250 ms unless frameBusy and downPressed are both set.
                // The int casts are fine because only the elapsed difference is used.
                showLoading();
                lastTick = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int lineBreak = 0;
            int hardBreak = 0;
            switch (ch) {
                case '\n':
                    // When a floating image is still open, lineY is raised so that adding
                    // lineHeight lands exactly on floatBottom.
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    hardBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // tag with a numeric argument terminated by ':'
                    int tagStart = pos - 1;
                    int number = 0;
                    // The argument is decimal digits ended by ':'. Without the ':', charAt runs
                    // past the end of the text and throws.
                    for (; text.charAt(pos) != ':'; pos++) {
                        number = number * 10 + (text.charAt(pos) - '0');
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // colour change
                            layoutRuns[runCount++] = (short) -(number + 1 + 16383);
                            break;
                        }
                        // font change
                        layoutRuns[runCount++] = (short) -(number + 1);
                        spaceWidth = textWidth(fontId = getDefaultState(), " ");
                        fontHeight = getFontHeight(fontId);
                        if (cursorX == lineStartX) {
                            // Font tags are measured with getDefaultState()'s font whatever their
                            // number, and the new line height is adopted only while nothing has
                            // been placed on the line yet.
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    // The value packs the width in the high 16 bits and the height in the low 16
                    // bits. For example, 0x00200010 gives 32 x 16.
                    int size = getLabelCode(number);
                    int imageWidth = size >> 16 & 0xFFFF;
                    int imageHeight = size & 0xFFFF;
                    if (ch == '\u0019') {
                        // inline image
                        itemX = cursorX;
                        // An image that does not fit is re-read from its tag on the next line. An
                        // image wider than the whole width is placed anyway, so it never loops.
                        if ((cursorX += imageWidth) > lineRight && width >= imageWidth) {
                            pos = tagStart;
                            lineBreak = 1;
                            break;
                        }
                        imageRuns[imgCount++] = (short) number;
                        imageRuns[imgCount++] = (short) itemX;
                        imageRuns[imgCount++] = (short) lineY;
                        imageRuns[imgCount++] = (short) imageHeight;
                        if (lineHeight < imageHeight) {
                            lineHeight = imageHeight;
                        }
                        lineEndX = cursorX;
                        if (pos == length) {
                            lineBreak = 1;
                        }
                        break;
                    }
                    // floating image, placed only at the start of a line
                    if (cursorX == 0) {
                        // Align 0 floats the image on the left, and text wraps to its right. Align
                        // 1 floats it on the right and narrows the line. Align 2 centres it on its
                        // own lines, and one line entry is added per font height it covers.
                        switch (align) {
                            case 0:
                                itemX = 0;
                                wrapLeft = imageWidth;
                                cursorX = imageWidth;
                                break;
                            case 1: {
                                int left = width - imageWidth;
                                itemX = left;
                                wrapRight = left;
                                lineRight = left;
                                break;
                            }
                            case 2:
                                itemX = (width - imageWidth) / 2;
                                lineHeight = imageHeight;
                                lineBreak = 1;
                                hardBreak = 1;
                                for (int y = fontHeight; y < imageHeight; y += fontHeight) {
                                    enemyPos[lineCount] = (short) (lineY + y);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // The 2 pixels keep following text clear of the image. The start markers
                        // skip past the image so that line alignment never shifts or centres it.
                        floatBottom = lineY + imageHeight + 2;
                        imageRuns[imgCount++] = (short) number;
                        imageRuns[imgCount++] = (short) itemX;
                        imageRuns[imgCount++] = (short) lineY;
                        imageRuns[imgCount++] = (short) imageHeight;
                        imgAlignYStart = imgCount;
                        imgAlignXStart = imgCount;
                        break;
                    }
                    // The floating image is not at the start of a line. The line is broken, and
                    // the tag is re-read at the start of the next one.
                    lineBreak = 1;
                    hardBreak = 1;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change: 0 left, 1 right, 2 center
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    // A right segment followed by left text, or a centred segment followed by a
                    // non-centred one, cannot share the line once it holds content.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    // Runs of spaces collapse to one, and a space at the start of a line adds no
                    // width.
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = lineRight - cursorX;
                    int breakAfter = 0;
                    int wrapWidth = wrapRight - wrapLeft;
                    // The scan continues past spaces while the text still fits, so one run can
                    // cover several words. lastFit keeps the end of the longest prefix that fits.
                    for (; pos <= length; pos++) {
                        int next = pos == length ? -1 : (int) text.charAt(pos);
                        if (next == 32 || next == 10 || next == 9
                                || next >= 19 && next <= 28 || next == -1) {
                            int fw;
                            if ((fw = textWidth(fontId, text.substring(wordStart, pos))) > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // When the run is cut at lastFit and the overflowing remainder
                                    // would fit on a fresh line, the line is broken right after
                                    // this run.
                                    if (next == 32 && fw - wordWidth < wrapWidth) {
                                        breakAfter = 1;
                                    }
                                    break;
                                }
                                // Nothing fits on a partly used line, but the word fits on a full
                                // one, so the word is re-read on the next line.
                                if (available < wrapWidth && fw < wrapWidth) {
                                    pos = wordStart;
                                    lineBreak = 1;
                                    break;
                                }
                                // word longer than the line: split it
                                pos = wordStart + 1;
                                // The word is wider than a whole line, so it is split. Characters
                                // are added until the width reaches the available space, and then
                                // one character is taken back.
                                int partWidth;
                                int fitWidth = partWidth = textWidth(fontId, text.substring(wordStart, pos));
                                for (; partWidth < available; partWidth = textWidth(fontId, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // Not even one character fits. If it would fit on a fresh line,
                                // the line is broken. Otherwise one character is forced onto this
                                // line so the layout always moves forward.
                                if (wordStart == --pos) {
                                    if (partWidth < wrapWidth) {
                                        lineBreak = 1;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = textWidth(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = fw;
                            if (next != 32) {
                                for (; text.charAt(pos - 1) == ' '; pos--) {}
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = textWidth(fontId, text.substring(wordStart, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (lineBreak == 0) {
                        itemX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        // The tuple is start, length, x, y, width and height. layoutRuns holds at
                        // most 150 text runs, enemyPos 150 line entries and imageRuns 20 images,
                        // and text offsets must fit in a short.
                        layoutRuns[runCount++] = (short) wordStart;
                        layoutRuns[runCount++] = (short) (pos - wordStart);
                        layoutRuns[runCount++] = (short) itemX;
                        layoutRuns[runCount++] = (short) lineY;
                        layoutRuns[runCount++] = (short) wordWidth;
                        layoutRuns[runCount++] = (short) fontHeight;
                        if (breakAfter != 0) {
                            lineBreak = 1;
                        }
                        if (lineHeight < fontHeight) {
                            lineHeight = fontHeight;
                        }
                    }
                    break;
                }
            }
            // The end of the text always closes the last line.
            if (pos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (animFrame < cursorX) {
                    animFrame = cursorX;
                }
                if (align != 0) {
                    // shift the finished segment horizontally
                    int shift = lineRight - lineEndX;
                    // The segment moves by the free space on its right. Centring uses half of it,
                    // rounded up. For example, lineRight 100 and lineEndX 61 give 39, or 20 when
                    // centred.
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    // Font and colour entries are single shorts, while text runs take 6.
                    while (runAlignXStart < runCount) {
                        if (layoutRuns[runAlignXStart] >= 0) {
                            layoutRuns[runAlignXStart + 2] += shift;
                            runAlignXStart += 6;
                            continue;
                        }
                        runAlignXStart++;
                    }
                    for (; imgAlignXStart < imgCount; imgAlignXStart += 4) {
                        imageRuns[imgAlignXStart + 1] += shift;
                    }
                    if (align == 1) {
                        animFrame = lineRight;
                        cursorX = lineStartX;
                        lineRight = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        lineRight -= lineEndX;
                    }
                } else {
                    // Left-aligned segments are never shifted, so the markers simply move past
                    // them.
                    runAlignXStart = runCount;
                    imgAlignXStart = imgCount;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // center the items of the finished line vertically
                while (runAlignYStart < runCount) {
                    if (layoutRuns[runAlignYStart] >= 0) {
                        // Each item is centred in the line height. For example, a line 20 high
                        // with a 14-high font moves the text down by 3.
                        layoutRuns[runAlignYStart + 3] += (lineHeight - layoutRuns[runAlignYStart + 5]) / 2;
                        runAlignYStart += 6;
                        continue;
                    }
                    runAlignYStart++;
                }
                for (; imgAlignYStart < imgCount; imgAlignYStart += 4) {
                    imageRuns[imgAlignYStart + 2] += (lineHeight - imageRuns[imgAlignYStart + 3]) / 2;
                }
                lineY += lineHeight;
                if (hardBreak != 0) {
                    lineY += 0;
                }
                lineHeight = fontHeight;
                // Below a floating image the full width comes back. Beside it, the next line keeps
                // the narrowed wrap bounds.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    lineRight = width;
                    wrapLeft = 0;
                    wrapRight = width;
                } else {
                    cursorX = wrapLeft;
                    lineRight = wrapRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                enemyPos[lineCount] = (short) lineY;
                lineCount++;
            }
        }

        // Line entries are added until they pass the floating image, so its full height can be
        // scrolled to.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            enemyPos[lineCount] = (short) lineY;
            lineCount++;
        }
        textHeight = lineY;
        bulletCount = runCount;
        bulletTimer = imgCount;
        cursorCol = lineCount;

        // find the first line of the last page
        while (lineCount > 1) {
            // The walk goes back while the span to the last line entry stays within maxSpan. For
            // example, tops 0,14,28,42,56 with maxSpan 30 stop at lineCount 3, and entry 2 (28) is
            // the first line of the last page.
            lineCount--;
            if (enemyPos[cursorCol - 1] - enemyPos[lineCount - 1] > maxSpan) {
                lineCount++;
                break;
            }
        }

        bulletSpeed = lineCount;
        layoutReady = true;
        drawingSuspended = false;
    }

    /**
     * Draws the laid-out text from line topLine at (baseX, baseY). Only text runs that fit wholly
     * inside the visible height are drawn.
     */
    private static void paintText(int fontId, int baseX, int baseY, int topLine) {
        if (!layoutReady) {
            return;
        }

        int col = graphics2.getColor();
        int saveFont = fontId;
        int index = 0;
        short top = enemyPos[topLine];

        while (index < bulletCount) {
            // Font and colour entries are applied even for runs above the window, so the state is
            // correct when drawing starts.
            if (layoutRuns[index] >= 0) {
                int dy = layoutRuns[index + 3] - top;
                if (dy >= 0 && dy <= colCount - layoutRuns[index + 5]) {
                    int y = dy + baseY;
                    int x = baseX + layoutRuns[index + 2];
                    short start = layoutRuns[index];

                    drawText(fontId, layoutText.substring(start, start + layoutRuns[index + 1]), x, y, Graphics.TOP | Graphics.LEFT);
                } else if (dy >= 0) {
                    // Stops at the first text run that starts below the window.
                    break;
                }
                index += 6;
                continue;
            }
            // Code 0 restores the font passed in, and colour 0 restores the colour found on entry.
            int code = -layoutRuns[index] - 1;
            if (code < 16383) {
                fontId = code == 0 ? saveFont : getDefaultState();
            } else {
                code -= 16383;
                graphics2.setColor(code == 0 ? col : getColorForState(code));
            }
            index++;
        }

        // render images
        for (int i = 0; i < bulletTimer; i += 4) {
            int dy = imageRuns[i + 2] - top;
            // Images are drawn when any part of them is visible.
            if (dy >= -imageRuns[i + 3] && dy < colCount) {
                int x = baseX + imageRuns[i + 1];
                drawValueCell(imageRuns[i], x, dy + baseY);
            } else if (dy >= 0) {
                break;
            }
        }

        graphics2.setColor(col);
    }

    /**
     * Lays out the text inside the box minus padding and sets the box and text origin. Align bits
     * 1 and 2 act horizontally, and 4 and 8 vertically, the latter only for single-page text.
     */
    private static void layoutInBox(int fontId, String text, int x, int y, int width, int height, int hpadding, int vpadding, int align, boolean saveParams) {
        layoutPages(fontId, text, width - (hpadding << 1), height - (vpadding << 1), saveParams);

        // set working pos
        boxX = x + hpadding;
        boxY = y + vpadding;
        boxWidth = width - (hpadding << 1);
        boxHeight = height - (vpadding << 1);

        textX = boxX;
        textY = boxY;

        // center
        int th = textHeight;
        // Text shorter than the box is centred vertically by default.
        if (th < boxHeight) {
            textY = textY + (boxHeight >> 1) - (th >> 1);
        }

        if (align != 0) {
            // vertical align, only for single page text
            if (comboTimer == 1) {
                int verticalSpace = height - (vpadding << 1) - th;
                // With both bits set, the box shrinks to the text height around the centred text.
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += verticalSpace >> 1;
                    boxHeight -= verticalSpace;
                } else if ((align & 4) != 0) {
                    // bottom
                    textY = boxY + boxHeight - th;
                    boxY = textY;
                    boxHeight = th;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = th;
                }
            }

            // horizontal align
            int horizontalSpace = width - (hpadding << 1) - animFrame;
            // animFrame is the widest line. For example, an inner width of 112 with widest line 80
            // leaves 32, so the box moves in 16 and becomes 80 wide before the padding is added
            // back.
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += horizontalSpace >> 1;
                boxWidth -= horizontalSpace;
            } else if ((align & 1) != 0) {
                // The left edge moves in by half the space, and the right edge stays.
                boxX += horizontalSpace >> 1;
                boxWidth -= horizontalSpace >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= horizontalSpace >> 1;
            }
        }

        // add margin for drawing
        boxX -= hpadding;
        boxY -= vpadding;
        boxWidth += hpadding << 1;
        boxHeight += vpadding << 1;

        boxFontId = fontId;
        // layoutPages leaves this at the start of the last page, so it is reset to the first.
        animTimer2 = 0;
    }

    /**
     * Direction 1 moves forward a page and 3 moves back. Returns false when there is no page to
     * move to.
     */
    private static boolean turnPage(int direction) {

        // forward -> page direction
        if (direction == 1) {

            // get next page according to y
            for (int i = animTimer2 + 1; i < cursorCol; i++) {

                // The next page starts at the last line that still overlaps the current one.
                if (enemyPos[i] - enemyPos[animTimer2] > colCount) {
                    i = i - 1;

                    // A single line taller than the page would not move, so it steps by one.
                    if (animTimer2 != i) animTimer2 = i;
                    else animTimer2 += 1;
                    return true;
                }
            }
        }

        // back - page direction
        if (direction == 3) {
            // Already on the first page.
            if (animTimer2 == 0) {
                return false;
            }

            int cur = animTimer2;
            while (true) {
                if (animTimer2 <= 0) {
                    animTimer2 = 0;
                    return true;
                }

                animTimer2 -= 1;
                // Steps back until the span to the old start exceeds the visible height, then
                // keeps the line after that.
                if (enemyPos[cur] - enemyPos[animTimer2] > colCount) {
                    animTimer2 += 1;
                    // The page must always change, so it goes one further back.
                    if (cur == animTimer2) --animTimer2;
                    return true;
                }
            }
        }

        return false;
    }

}
