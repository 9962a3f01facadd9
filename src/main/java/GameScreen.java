/*
 * Runs a complete match-three game on one full-screen canvas whose state lives in static fields
 * that every method shares. run() loads packed tables, texts, images and sounds, then loops: it
 * advances a smoothed clock, hands queued keys to the menu, name-entry or game handler, updates
 * the menu or game frame, and asks for a paint and waits for it. Raw images are encoded into PNG
 * streams in memory before Image.createImage reads them. Options, scores and career progress go to
 * one record store indexed by record 1. Matches on an 8x8 board feed two side slots whose timers
 * and needs produce the score.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. Holds the whole game state in static fields. The board is 8 by 8, and a cell
 * index is row * 8 + column. It draws the 8x8 tile board, its side panels and HUD gauges, and
 * handles keys.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    // --- state ---
    public static int[] crcTable;
    /**
     * Running CRC of the chunk being written. writeChunk starts it at -1 and appends its
     * complement after the chunk data, so no other code may touch it while a chunk is being
     * written.
     */
    public static int crc32;
    /**
     * Write position in pngData while buildPng appends the signature and the chunks. buildPng
     * copies it into pngDataLen when the stream is complete, and that length is what createImage
     * is given.
     */
    public static int pngOffset;
    public static int pngDataLen;
    /**
     * Set by buildPng when the image uses palette 255, meaning four source bytes per pixel and PNG
     * colour type 6. flipPixels and rotatePixels read it afterwards to move pixels four bytes at a
     * time instead of one.
     */
    public static boolean pngTransparent;
    /*
     * PNG chunk names
     */
    public static final byte[] PNG_IHDR = "IHDR".getBytes();
    public static final byte[] PNG_PLTE = "PLTE".getBytes();
    public static final byte[] PNG_TRNS = "tRNS".getBytes();
    public static final byte[] PNG_IEND = "IEND".getBytes();
    // PNG image data chunk tag
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    /**
     * One short array per palette read from resource "p". Entry 0 of each array is never read from
     * the file and stays 0. buildPng expands the other entries from packed 5-6-5 shorts to three
     * bytes each.
     */
    public static short[][] gfxPalette;
    public static boolean palettesLoaded = false;
    /**
     * Scratch space for one chunk's data. buildPng caps each stored deflate block at 4087 data
     * bytes so that the block plus its 5-byte header fits in these 4096 bytes.
     */
    public static byte[] pngBuffer = new byte[4096];
    /**
     * Holds the encoded PNG from index 0 onward and, while readImage runs, the raw pixels near its
     * end. An image's raw bytes together with its encoded form must therefore fit in 21914 bytes.
     */
    public static byte[] pngData = new byte[21914];
    /**
     * Palette number of the image being encoded. The value 255 selects four bytes per pixel with
     * no palette; any other value picks a gfxPalette entry.
     */
    public static int imagePalette;
    /**
     * True after rotatePixels has run, so buildPng writes the stored height as the PNG width and
     * the stored width as the PNG height.
     */
    public static boolean pngSwapDims;
    public static int pngWidth;
    public static int pngHeight;
    /**
     * Copy of the untransformed pixels made by backupPixels. Every variant of an image is built
     * from this copy, so a variant never starts from pixels an earlier variant has already moved.
     */
    public static byte[] pixelBackup = new byte[21914];
    /**
     * Index in pngData where the current image's raw pixels begin; the transforms write their
     * output back starting here.
     */
    public static int rawDataStart;
    /**
     * Decoded images by slot. A group of slots is freed by setting it to null, and loadImageGroup
     * takes a non-null first slot to mean that the whole group is loaded.
     */
    public static Image[] gfxImage = new Image[300];
    /**
     * For slot k this holds the transform of the image in slot k + 1, or 15 after an image's last
     * variant. findImage walks these entries from the base slot to find a variant.
     */
    public static int[] gfxTransform = new int[300];
    /**
     * Bytes before the pixels of the current image, copied back by buildTransformed; readImage and
     * buildTransformed both make it 0.
     */
    public static int pngHeaderLength;
    // Current sound
    public static int soundStartTime = 0;
    /**
     * Priority of the sound now playing. stopMusic and stopSfx reset it to 0 so that any later
     * sound may start.
     */
    public static int currentSoundPriority = 0;
    /**
     * Length of one play of the current sound in milliseconds, taken from intTable[25 + id] when
     * it starts.
     */
    public static int soundDuration = 0;
    // Num times the current sound will be played
    public static int currentSoundPlayCount = 1;
    // Loaded state of each sound group
    private static boolean[] soundGroupLoaded;
    /**
     * Set by playSound for media-backed sounds only. stopMusic does nothing while it is -1, so
     * tone sounds never reach it.
     */
    private static int currentMusicId; // Object in mediaData
    // Byte array containing media data
    private static byte[][] mediaData;
    /*
     * Listener for media player
     */
    private static PlayerListener playerListener = new PlayerListener() {
        // Ignores every player event, so looping relies only on setLoopCount and stopping only on
        // stopMusic.
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    /**
     * The single Player for media sounds. playMedia stops and closes the previous one before
     * creating the next, so only one media sound can play at a time.
     */
    private static Player musicPlayer;
    // Sound objects
    private static Sound[] sounds;
    /**
     * Sound id of the tone sound now playing, or -1 when none is.
     */
    private static int currentSfxId; // SFX object in sounds
    /**
     * False until initSounds runs. loadSoundGroup initializes the sound state on first use, and
     * stopMusic returns at once before that.
     */
    private static boolean soundActive = false;
    /*
     * Fonts
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Proportional face, bold style, medium size; font id 1.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    /**
     * Proportional face, bold style, large size; font id 2.
     */
    public static Font fontBoldLarge = Font.getFont(64, 1, 16);
    public static Font bodyFont = Font.getFont(0, 0, 8);
    /**
     * Colour used for drawText's outline. Callers set it to 0 before drawing outlined text.
     */
    public static int drawFlags;
    /**
     * applyFont skips setFont when the target, the frame and the font id all match these three
     * fields. paint resets the id to -1, so each paint sets a font at least once.
     */
    public static int cachedFontId = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedGraphics = null;
    /**
     * Last rectangle passed to setClip; applyClip sets it on screenGraphics again.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /*
     * Game loop timing
     */
    public static int frameCount;
    /**
     * Smoothed milliseconds since startTime. updateTiming moves it toward the real clock a step at
     * a time instead of jumping to it.
     */
    public static int gameTime;
    /**
     * Sum of frameDelta while inGame is set and gameOver is not. Animation phases index sineTable
     * with it, so they stand still outside play.
     */
    public static int accumulatedTime;
    /**
     * Milliseconds the smoothed clock moved this frame. It is never negative, and it is set to 10
     * after a clock jump of more than a second.
     */
    public static int frameDelta;
    /**
     * Flips roughly every 300 ms; cursors, arrows and warnings blink with it.
     */
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static boolean gameOver;
    public static int currentTime;
    public static int lastGameTime;
    public static int sampleCount;
    public static int averageFrameTime;
    public static int startTime;
    /**
     * The last four currentTime readings, newest at index 3, used to average the frame time.
     */
    public static int[] timeSamples = new int[4];
    /*
     * Data tables
     */
    public static byte[] options;
    /**
     * 918 bytes from resource "i": sound types, font heights, glyph metrics and glyph sprite ids,
     * each at a fixed offset.
     */
    public static byte[] dataTable;
    /**
     * 682 shorts from resource "i" holding group bounds, menu and item records, key sets and font
     * indices. Some menu item fields are changed at run time to show, hide or confirm entries.
     */
    public static short[] tables;
    /**
     * 67 ints from resource "i": text group byte offsets, sound group offsets, sound sizes and
     * durations.
     */
    public static int[] intTable;
    /**
     * markTiming refreshes the loading screen only while this is set, so loads made before the
     * first images exist draw nothing.
     */
    public static boolean isLoaded;
    public static boolean baseImagesLoaded;
    /**
     * Set by showLoading so the next loading paint draws the text box once. That paint clears it,
     * and so does computeLayout.
     */
    public static boolean loadingPending;
    public static int loadingDotCount;
    public static DataInputStream resourceStream;
    /**
     * All loaded strings. Groups are loaded and freed by index range, so a null entry means its
     * group is not loaded.
     */
    public static String[] labels = new String[93];
    /**
     * Key events stored as keysDown indices (key code + 56) by the event thread until
     * flushKeyEvents drains them on the game thread.
     */
    public static int[] keyQueue = new int[20];
    public static boolean[] keysDown = new boolean[116]; // Key map
    /**
     * Parallel to keyQueue: true for a press, false for a release.
     */
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0; // number of queued key events
    /**
     * Set by every queued key event. The repaint waits in run() and editText repeat while it is
     * set, so a paint never races a new key.
     */
    public static boolean keyArrived;
    /**
     * Set from paint's argument just before paintScreen, so the drawing helpers only work while a
     * paint is running.
     */
    public static Graphics screenGraphics; // offscreen
    public static boolean repaintRequested = false;
    /**
     * False from requestRepaint until paint has finished drawing. waitForPaint, run() and editText
     * spin on it.
     */
    public static boolean canvasReady;
    /*-------------------------------------------------------------------------
     *  Streaming helpers for (de)serializing score sets
     *------------------------------------------------------------------------*/
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadStream;
    /**
     * True while a level's data is loaded, including while its menu is shown with inGame false.
     */
    public static boolean levelActive;
    /**
     * True while game frames run; false in menus, even when a level is loaded.
     */
    public static boolean inGame;
    /**
     * Set during waitForPaint so that paintScreen draws only the loading box or the progress
     * squares.
     */
    public static boolean loadingPaint;
    /**
     * Set between hideNotify and showNotify. The game loops sleep in 100 ms steps while it holds.
     */
    public static boolean hidden;
    /**
     * Asks the loop to paint after this pass; updates set it whenever the screen changed.
     */
    public static boolean redrawNeeded;
    public static MainMidlet midlet;
    /** thread that runs this canvas. */
    public static Thread gameThread;
    /** static reference to the running canvas. */
    public static GameScreen instance;
    /**
     * Wall-clock milliseconds of the last key press. run() idles only after 10 seconds without
     * one.
     */
    public static int lastKeyTime;
    /**
     * keyPressed notifies this object, which ends run()'s idle wait early.
     */
    public static Object timerLock = new Object();
    /**
     * Cleared on every loop pass and set only by drawCurrentScreen on a plain menu, so idling
     * never happens in a dialog, the intro or play.
     */
    public static boolean idleAllowed;
    /**
     * Makes updateScene return false, which takes run() from the menu into play.
     */
    public static boolean resumeRequested;
    /**
     * True from start until the intro is left with a key; menus are built differently while it
     * holds.
     */
    public static boolean introPhase;
    /**
     * True while a confirmation dialog is shown. Items that need confirmation open the dialog when
     * this is false and run directly when it is true.
     */
    public static boolean confirmOpen;
    public static boolean introStarted;
    public static boolean gameInitialized;
    /**
     * Item waiting for confirmation; runAction(14) activates it.
     */
    public static int confirmItem;
    public static String confirmText;
    /**
     * Screen ids of the open menu levels, with menuHistoryPtr indexing the top. menuSelectionStack
     * keeps the selection of each level so going back restores it.
     */
    public static int[] menuIdStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    /**
     * Item ids shown by the current list menu, at most eight.
     */
    public static int[] menuItems = new int[8];
    public static int menuHistoryPtr;
    public static int selectedIndex;
    public static int menuItemCount;
    /**
     * 0 for a list, 1 for a scrolling text, 2 for a screen drawn by drawEntryMenu.
     */
    public static int menuMode;
    /**
     * Label index of the current menu's title.
     */
    public static int menuParam;
    public static int menuScrollTop;
    /**
     * Menu to push on top of the main menu when it is next built; -1 for none.
     */
    public static int pendingMenu;
    /**
     * Menu to open instead of menu 2 when a running level's menu is next built; -1 for none.
     */
    public static int pendingLevelMenu;
    /**
     * First text line shown on a mode 1 menu screen.
     */
    public static int helpScrollLine;
    /**
     * Number of list rows that fit between y 43 and the soft-key row.
     */
    public static int visibleRows;
    /**
     * Top y of the selection bar, or -1 to hide it.
     */
    public static int highlightY;
    /**
     * Page shown in the confirmation dialog.
     */
    public static int confirmPage;
    /*-------------------------------------------------------------------------
     *  Local score storage: 5 int columns and 2 string columns of 10 rows
     *------------------------------------------------------------------------*/
    public static int cachedSlot;
    /**
     * Column-major: row r of column c is at r + c * 10. The columns are score, rank, level,
     * timestamp in seconds, and id. scoreTexts has name, then message.
     */
    public static int[] scoreColumns;
    /**
     * Name of each row, then the message of each row; null while no set is loaded.
     */
    public static String[] scoreTexts;
    /*-------------------------------------------------------------------------
     *  Layout cache captured from last computeLayout() call
     *------------------------------------------------------------------------*/
    public static String layoutText;
    public static short[] layoutRuns = new short[900]; // (start, len, x, y, width, height) tuples; negative entries switch font or colour
    public static short[] lineTops = new short[150]; // top y of every laid out line
    public static short[] imageRuns = new short[80]; // image placements (code, x, y, h)
    public static int layoutRunCount; // used entries in layoutRuns
    public static int imageRunCount; // used entries in imageRuns
    public static int linesToLastPage; // one past the first line of the last page
    /**
     * Number of entries written to lineTops, including the top of the line after the last one.
     */
    public static int lineEntryCount;
    /**
     * Height of the text window. Paging and paintText clip against it.
     */
    public static int visibleHeight;
    /**
     * Total height of the laid out text; layoutInBox uses it to centre or align the text.
     */
    public static int textHeight;
    /**
     * The badge argument of the last computeLayout call.
     */
    public static int layoutBadge;
    /**
     * Arguments of the last computeLayout call made with saveParams set. run() lays the saved text
     * out again from these when play resumes.
     */
    public static int savedBadge;
    /**
     * Lines per page for the confirmation dialog, assuming every line is one font height tall.
     */
    public static int linesPerPage;
    /**
     * Number of pages counted by layoutPages.
     */
    public static int pageCount;
    /**
     * First line of the last page; scrolling stops there.
     */
    public static int lastPageLine;
    public static int savedFontId;
    public static int savedWidth;
    public static int savedSpan;
    public static String savedText;
    public static boolean savedCentered;
    /**
     * Panel rectangle from layoutInBox with padding included; drawPanelFrame and drawValueCell use
     * it.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    /**
     * Top-left of the text inside the panel, after vertical centring.
     */
    public static int textX;
    public static int textY;
    /**
     * Widest line of the last layout, used for horizontal alignment.
     */
    public static int widestLine;
    /**
     * Font id the last layoutInBox text was laid out in; paintText is called with it.
     */
    public static int boxFontId;
    /**
     * Index into lineTops of the first line shown. turnPage moves it a page at a time, and
     * layoutPages also uses it while counting pages.
     */
    public static int firstVisibleLine;
    /**
     * False during computeLayout; paintText draws nothing until it is set.
     */
    public static boolean layoutReady;
    /**
     * Text being typed in editText, returned when entry ends.
     */
    public static String playerName;
    /**
     * Label index for the left soft key during text entry.
     */
    public static int entryLeftKey;
    public static String entryPrompt;
    public static boolean textEntryActive;
    /**
     * Longest name editText accepts.
     */
    public static int entryMaxLength;
    /**
     * Digit key of the multi-tap in progress, or -1.
     */
    public static int pendingDigit;
    /**
     * gameTime of the last tap; a second tap of the same key counts only within 1000 ms.
     */
    public static int lastTapTime;
    /**
     * Which character of the pending digit's list is shown.
     */
    public static int tapIndex;
    /**
     * Loaded from "b0" during editText: the start of each digit key's characters in charData.
     * There are eleven entries, so digit d's characters end at charOffsets[d + 1].
     */
    public static byte[] charOffsets;
    /**
     * Characters offered by the digit keys, 51 bytes, present only while editText runs.
     */
    public static byte[] charData;
    /**
     * Set by the confirm key to end editText's loop.
     */
    public static boolean finished;
    /**
     * Created on first use by nextRandom.
     */
    public static Random random;
    /**
     * Thirteen sprite ids for the tree animation, loaded from "b0".
     */
    public static int[] treeFrames;
    /**
     * 0 career, 1 timed single round measured against score table 0, 2 shop, 3 map, 4 the
     * first-run round. Shop and map are entered from career play.
     */
    public static int gameMode;
    /**
     * Career level, 0 to 24, saved in record "brg".
     */
    public static byte careerStage;
    // money available in the shop, and money spent on this visit
    public static short coins;
    public static short pendingCoins;
    /**
     * Total of passed stage scores in the career; it goes into score table 1 at game over.
     */
    public static int careerScore;
    /**
     * Lives left in the career; a failed stage costs one.
     */
    public static byte livesLeft;
    // bought upgrade level of each slot
    public static byte[] upgradeLevels;
    /**
     * Set once the two shop introduction messages are queued. It is saved, so they show only once
     * per career.
     */
    public static boolean shopIntroShown;
    /**
     * Milliseconds since the intro started; drawIntro switches sprites on it.
     */
    public static int introTimer;
    /**
     * Menus draw the sky scene when set and a flat colour when not.
     */
    public static boolean showSky;
    public static int lastFrameTime;
    /**
     * Which of the five loading squares is lit.
     */
    public static int blinkFrame;
    /**
     * Cloud and bird x positions are fixed point with 12 fraction bits; their y positions are
     * whole pixels.
     */
    public static int cloudX;
    public static boolean cloudFlip;
    public static int cloudY;
    public static int cloudSpeed;
    public static int birdX;
    public static int birdY;
    public static int birdSpeed;
    /**
     * Height of each band in drawGradient; it must stay positive.
     */
    public static short bandHeight;
    /**
     * Score table shown or used: 0 for single rounds, 1 for careers.
     */
    public static byte scoreSlot;
    /**
     * accumulatedTime at which the message panel's slide-in ends.
     */
    public static int panelSlideEnd;
    /**
     * Once set, updateGameFrame returns false on every call, which makes run() unload the level.
     */
    public static boolean leavingLevel;
    /**
     * Set by the pause key; the next game frame restarts the background sound.
     */
    public static boolean exitRequested;
    /**
     * Left edge and width of the play area: 0 and 128.
     */
    public static int screenLeft;
    /**
     * Top of the slot panels, computed by initLayout.
     */
    public static int panelTop;
    public static int screenWidth;
    public static int panelHeight;
    /**
     * Selected side-panel entry: 0 boost, 1 skill one, 2 skill two, -1 none.
     */
    public static byte skillMenuIndex;
    /**
     * 0 while the cursor is on the board, 1 while it is in the side panel.
     */
    public static byte skillMenuState;
    /**
     * keysDown index that toggles the side panel; pauseKey is the one that leaves play.
     */
    public static int skillMenuKey;
    public static int pauseKey;
    /**
     * Milliseconds a round lasts; 0 in mode 4.
     */
    public static int playTimeLimit;
    /**
     * Round phase: 0 board slides in, 1 play, 2 time is up and slots empty, 3 settling and
     * scoring, 4 success, 5 failure, 6 final scroll.
     */
    public static int phase;
    /**
     * frameDelta copied at the start of each game frame.
     */
    public static int deltaTime;
    /**
     * Milliseconds played in this round; it stops just past playTimeLimit.
     */
    public static int playTime;
    /**
     * Number of gem kinds in play; random gems are drawn from 0 to colorCount - 1.
     */
    public static byte colorCount;
    /**
     * How many rows of colorUnlockTable a slot's level may come from.
     */
    public static byte colorRows;
    // 512 entry sine table, fixed point with 12 fraction bits
    public static short[] sineTable;
    /**
     * Drives the goal banner; -1 while no banner is showing.
     */
    public static short goalBannerTimer;
    public static short heroesCleared;
    public static short skillTwoClears;
    public static short skillOneClears;
    /**
     * 0 no message, 1 a message waiting for a key, 2 a message that closes itself after 2000 ms.
     */
    public static byte messageState;
    /**
     * General millisecond timer reused by the phases, the messages, the map and the shop.
     */
    public static int phaseTimer;
    public static boolean skillOneUnlocked;
    public static boolean skillTwoUnlocked;
    /**
     * Charge needed before skill one can be used; skillTwoCost does the same for skill two.
     */
    public static short skillOneCost;
    public static short skillTwoCost;
    // upgrade prices, 6 per slot
    public static short[] upgradePrices;
    /**
     * Three colours per bar style, read by drawTripleBar.
     */
    public static int[] barColors;
    /**
     * Pending events in order, ended by the first -1.
     */
    // message queue, ended by -1
    public static byte[] messageQueue;
    /**
     * Sound id last started at priority 200 through playGameSound.
     */
    public static int currentSound;
    /**
     * Fade position in milliseconds, -1 when no fade is running.
     */
    public static int fadeTimer;
    /**
     * Up to three hint events waiting for their pointer and message, -1 for empty.
     */
    public static short[] eventQueue;
    /**
     * Timer of the event at the head of eventQueue; negative while its pointer counts down after
     * its message.
     */
    public static short eventQueueTimer;
    /**
     * Records which side crossed 90 percent when event 15 was queued.
     */
    public static boolean firstHeroAhead;
    /**
     * In mode 4, false until the first hint has been shown; input stays locked until then.
     */
    public static boolean canAct;
    /**
     * y of the final scrolling text, fixed point with 12 fraction bits.
     */
    public static int scrollTextY;
    /**
     * Set when a slot first becomes active; input, cursor and countdown wait for it.
     */
    public static boolean playStarted;
    /**
     * First goal for each career stage, loaded from "b0".
     */
    public static short[] levelTargets;
    /**
     * Gem kind per cell, -1 for empty; the cell index is row * 8 + column.
     */
    public static byte[] gems;
    /**
     * Bit flags per cell: 0 matched, 1 hinted, 2 special cell from a five-run, 3 special being
     * used, 4 bomb cell, 5 bomb fired.
     */
    public static byte[] cellFlags;
    /**
     * Gem that drops into each column's top row next.
     */
    public static byte[] nextTiles;
    /**
     * Offset between the two hinted cells from findMatchGap, 0 when no hint is shown.
     */
    public static int hintMove;
    /**
     * Clear timer of each cell in milliseconds, -1 when idle; a matched cell empties at 500.
     */
    public static short[] cellTimers;
    public static byte[] cellGroups;
    /**
     * Gem kinds whose matches also throw sparkle particles.
     */
    public static byte[] sparkleGems;
    /**
     * Gem kind flying from each cell to a slot's counter, -1 for none.
     */
    public static byte[] flyingGems;
    /**
     * Index into needIconPositions of each flying gem's destination.
     */
    public static short[] flightTargets;
    /**
     * x and y of each counter icon, 14 values per side; drawNeedsPanel rewrites them every frame.
     */
    public static short[] needIconPositions;
    /**
     * Cell picked for a swap, -1 for none.
     */
    public static int selectedCell;
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Cell-index offset of a pending swap: ±1 sideways, ±8 vertically, 0 when none.
     */
    public static int swapDirection;
    /**
     * Set while a swap that made no match is moved back, so it is not reverted a second time.
     */
    public static boolean swapReverted;
    /**
     * Item slots per side in heroItems.
     */
    public static byte slotCount;
    public static byte[] heroItems;
    /**
     * Pixel size of one board cell.
     */
    public static int cellSize;
    public static int boardLeft;
    public static int boardOriginY;
    /**
     * Set by message 0; updateTurnTimer empties the board once that message has closed.
     */
    public static boolean boardResetPending;
    /**
     * True while matches are clearing or gems are falling; swaps and slot timers wait for it.
     */
    public static boolean boardDirty;
    /**
     * Set when cells gain or lose flags 2 and 4; updateBoard then empties cells that are not open.
     */
    public static boolean gridDirty;
    public static int bonusTime;
    /**
     * Animation frame of the special cell: 0 holds for 2500 ms, then 1 to 7 cycle; -1 when off.
     */
    public static byte bonusType;
    /**
     * Counts used specials and cleared slots; it becomes coins after a passed career stage.
     */
    public static short bonusMultiplier;
    /**
     * Matched cells counted from stage 5 on; at 100 a bomb cell appears.
     */
    public static int bombCounter;
    /**
     * True during a chain of cascades, so later runs in the chain score 2 each.
     */
    public static boolean boardBusy;
    /**
     * Makes the next shuffleOrder end with the fixed opening, used after a board reset.
     */
    public static boolean fixedRefill;
    /**
     * Pixel offset of the gems while a swap animates.
     */
    public static int swapOffsetX;
    public static int swapOffsetY;
    public static int swapTimer;
    /**
     * Milliseconds into the current 200 ms drop step.
     */
    public static int clearProgress;
    /**
     * Pixel offset of falling gems in the current drop step.
     */
    public static int dropOffset;
    public static int score;
    /**
     * Score needed to pass; goalHigh is the higher goal that doubles the coin reward.
     */
    public static short firstGoal;
    public static short goalHigh;
    /**
     * Milliseconds of the meter slide-in for slot 0; secondMeterSlide for slot 1.
     */
    public static int firstMeterSlide;
    public static int secondMeterSlide;
    /**
     * Triples of table, height above y 23 and sprite for the backdrop, loaded from "b0".
     */
    public static int[] backdropSprites;
    /**
     * Part of bankedScore already shown on the score bar; message boxes also reuse it as a
     * counter.
     */
    public static int displayedGain;
    /**
     * Points waiting to be added to score over one second.
     */
    public static int bankedScore;
    public static short gainTimer;
    /**
     * Five ints per side, side 0 at 0 to 4 and side 1 at 5 to 9; updateProgressTimers describes
     * their meaning.
     */
    public static int[] heroState;
    /**
     * Side that gets first claim on matched gems and fills faster.
     */
    public static byte activeSide;
    /**
     * Milliseconds for a slot to go from 0 to 100 percent.
     */
    public static int heroDuration;
    /**
     * Slot 0's fill in percent, 0 to 100; secondHeroProgress for slot 1.
     */
    public static int firstHeroProgress;
    public static int secondHeroProgress;
    /**
     * Milliseconds until an empty side gets a new slot.
     */
    public static int heroArrivalTimer;
    /**
     * Gems still needed per kind, seven per side; -1 or 0 means none of that kind.
     */
    public static int[] heroGemNeeds;
    /**
     * Progress to drain down to, -1 when no drain is running.
     */
    public static int firstHeroTarget;
    public static int secondHeroTarget;
    /**
     * Points a side pays when it empties before reaching 100.
     */
    public static short firstHeroPayout;
    public static short secondHeroPayout;
    /**
     * Milliseconds of the payout coin animation, 0 when idle.
     */
    public static short firstPayoutFlight;
    public static short secondPayoutFlight;
    /**
     * Height of a slot's needs panel in pixels.
     */
    public static short needsPanelHeight;
    /**
     * Seven counts per level row; a row's non-zero entries are the gems a slot of that level
     * needs.
     */
    public static byte[] colorUnlockTable;
    /**
     * Base payout for each slot level.
     */
    public static short[] colorOffsets;
    public static int skillTwoCharge;
    public static int skillOneCharge;
    /**
     * Boosts left; each lowers one side's progress by 50.
     */
    public static int boostCharges;
    /**
     * Frame of the ready-skill icon animation.
     */
    public static int skillIconFrame;
    public static int skillIconTimer;
    /**
     * x of the left HUD column; the three icon y values below it come from initLayout.
     */
    public static int hudX;
    public static int boostIconY;
    public static int skillOneIconY;
    public static int skillTwoIconY;
    /**
     * Side each flying icon heads for: true sends it to x 87 (slot 0), false to x 41 (slot 1).
     */
    public static boolean boostFirstHero;
    public static boolean targetFirstHero;
    public static boolean skillTwoOnFirstHero;
    public static boolean bonusAOn;
    /**
     * Milliseconds of the boost icon flight, -1 when idle; the next two are for skill one and
     * skill two.
     */
    public static int firstIconTimer;
    public static int thirdIconTimer;
    public static int secondIconTimer;
    /**
     * Milliseconds since a bomb cell fired, -1 when idle.
     */
    public static int cellEffectTimer;
    // x/y pairs of the map nodes
    public static short[] mapNodes;
    // top left corner of the map panel
    public static int mapX;
    /**
     * Top of the map panel; mapX is its left edge.
     */
    public static int mapY;
    /**
     * Career stage the map marker stands on.
     */
    public static byte mapLevel;
    /**
     * True when the map opened after a passed stage, so the marker moves to the next node.
     */
    public static boolean bonusRound;
    /**
     * accumulatedTime until which the lives count blinks.
     */
    public static int livesBlinkEnd;
    /**
     * Set when a stage fails; openMap then blinks the lives count.
     */
    public static boolean lifeLost;
    /**
     * Selected upgrade row in the shop.
     */
    public static byte shopCursor;
    // upgrade steps bought on this shop visit
    public static byte[] pendingUpgrades;
    /**
     * Height of the shop list; above 160 the list scrolls.
     */
    public static int shopHeight;
    /**
     * Number of 16 px steps the shop list is scrolled.
     */
    public static byte shopScroll;
    /**
     * Highest selectable upgrade row.
     */
    public static byte shopMaxIndex;
    /**
     * y of the shop header.
     */
    public static int shopTop;
    // particle type, position, speed, age and sprite
    public static byte[] particleTypes;
    /**
     * The particle arrays are parallel and packed: entries 0 to particleCount - 1 are alive.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleDx;
    public static int[] particleDy;
    public static int[] particleAge;
    public static int[] particleFrames;
    /**
     * Number of live particles.
     */
    public static int particleCount;
    /**
     * Direction of the shop cursor's bounce after a move.
     */
    public static boolean cursorMovedUp;

    // Media types
    private static final byte SOUND_TYPE_DISABLED = 0;
    private static final byte SOUND_TYPE_MIDI = 1;
    private static final byte SOUND_TYPE_TONE = 2; // Nokia Sound object
    private static final byte SOUND_TYPE_WAV = 3;
    private static final byte SOUND_TYPE_AMR = 4;
    private static final byte SOUND_TYPE_MP3 = 9;
    private static final byte SOUND_TYPE_AAC = 15;

    private static final int LEADERBOARD_SIZE = 10;
    private static final int COLUMN_COUNT = 5;
    private static final int COLUMN_LEVEL = 2;
    private static final int COLUMN_TIME = 3;
    private static final int COLUMN_ID = 4;

    /**
     * Score sets are stored under the keys "4200" and "4201".
     */
    private static final String HIGH_SCORE_RECORD_PREFIX = "420";
    private static final int IMAGE_LENGTH = 300;

    /**
     * addParticle drops particles past this count.
     */
    private static final int MAX_PARTICLES = 100;

    // Builds the CRC-32 lookup table used for PNG chunks.
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    // Shifts bind tighter than ^, so this is the polynomial XORed with the shifted
                    // value, the reflected CRC-32 step that PNG uses.
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * Feeds length bytes into crc32 with one table lookup each, and builds the table on first use.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            // By the same precedence, the table entry is XORed with crc32 shifted right by 8.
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
     * Copies bytes to pngData at pngOffset with no bounds check, so callers must keep the encoded
     * image within pngData.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pngData[pngOffset++] = data[i];
        }
    }

    /**
     * Big-endian, as PNG lengths and CRCs are.
     */
    private static void appendInt(int value) {
        pngData[pngOffset++] = (byte) (value >>> 24);
        pngData[pngOffset++] = (byte) (value >>> 16);
        pngData[pngOffset++] = (byte) (value >>> 8);
        pngData[pngOffset++] = (byte) value;
    }

    // Appends a PNG chunk (length, type, data from the chunk buffer, CRC).
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the four type bytes and the data but not the length field.
        crc32 = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(pngBuffer, length);
        updateCrc(type, 4);
        updateCrc(pngBuffer, length);
        // PNG stores the complement of the running CRC.
        appendInt(~crc32);
    }

    // Encodes the raw pixels starting at offset into a PNG at the start of pngData,
    // using uncompressed deflate blocks. Returns the offset after the consumed pixels.
    private static int buildPng(int offset) throws Exception {
        // Output always starts at index 0, so the front of pngData is rewritten while pixels are
        // read from offset onward.
        pngOffset = 0;
        // The fixed signature bytes that every PNG stream begins with.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // After a 90-degree rotation the stored width and height trade places.
        int width = pngSwapDims ? pngHeight : pngWidth;
        int height = pngSwapDims ? pngWidth : pngHeight;
        int palette = imagePalette;
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        // IHDR data: width, height, bit depth 8, colour type, then compression, filter and
        // interlace method, all 0.
        pngBuffer[8] = 8;
        boolean transparent = false;
        // Palette 255 marks four bytes per pixel with no palette.
        if (palette == 255) {
            transparent = true;
        }
        pngTransparent = transparent;
        if (pngTransparent) {
            // Colour type 6 is 8-bit RGBA.
            pngBuffer[9] = 6;
        } else {
            // Colour type 3 is indexed colour through PLTE.
            pngBuffer[9] = 3;
        }
        pngBuffer[10] = 0;
        pngBuffer[11] = 0;
        pngBuffer[12] = 0;
        writeChunk(PNG_IHDR, 13);
        if (palette != 255) {
            // Expand RGB565 palette entries to RGB888.
            for (int entry = 1; entry < gfxPalette[palette].length; entry++) {
                short color = gfxPalette[palette][entry];
                // Each 5 or 6 bit field is widened by repeating its top bits, so full intensity
                // stays full: red 31 gives (31 << 3) + (31 >> 2) = 248 + 7 = 255, and 0 stays 0.
                int red = color >> 11 & 0x1f;
                pngBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                pngBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                pngBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            // The loop never writes entry 0's three bytes, which still hold the leading bytes of
            // the width written for IHDR.
            writeChunk(PNG_PLTE, gfxPalette[palette].length * 3 + 3);
            // A one-byte tRNS gives palette entry 0 the alpha in pngBuffer[0], still the top byte
            // of the width and so 0 for any width under 16777216; all other entries stay opaque.
            writeChunk(PNG_TRNS, 1);
        }
        // readImage and buildTransformed both pass rawDataStart as offset, so this comes out 0.
        pngHeaderLength = offset - rawDataStart;
        // The two-byte zlib stream header goes in its own IDAT chunk; the deflate blocks and the
        // Adler-32 follow in later IDAT chunks, which decoders join into one stream.
        pngBuffer[0] = 120;
        pngBuffer[1] = -38;
        writeChunk(PNG_IDAT, 2);
        // Adler-32 starts with sums of 1 and 0, and both are reduced modulo 65521 after every
        // byte.
        int adlerA = 1;
        int adlerB = 0;
        // Each row is one filter byte plus width pixels. In palette mode a slot is one byte; in
        // RGBA mode a pixel slot becomes four bytes, so 1015 slots give at most 4060 bytes.
        int remaining = (width + 1) * height;
        int pixelIndex = 0;
        // Emits stored (uncompressed) deflate blocks until every byte of every row has been
        // written.
        do {
            int blockLen = remaining;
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
                        // Four source bytes per pixel, made unsigned below before they are summed.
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
                        // Bytes are written in source order 2, 1, 0, with byte 3 last, and each is
                        // folded into the Adler sums as it is written; data starts at buffer
                        // offset 5, after the block header.
                        pngBuffer[outPos + 5] = (byte) c2;
                        int sumA = adlerA + c2;
                        int sumB = adlerB + sumA;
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
                    // A filter slot writes lastByte as 0; a pixel slot writes its fourth source
                    // byte here.
                    pixelIndex++;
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
                // The stored block length counts the bytes produced, not the slots.
                blockLen = outPos;
            } else {
                for (int outPos = 0; outPos < blockLen; outPos++) {
                    int value = 0;
                    // Slot 0 of each row is the filter byte 0; the other slots copy one palette
                    // index each.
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
            // First header byte: 1 marks the final block and 0 means another follows; block type
            // 0, stored, shares the same bits.
            if (remaining == 0) {
                pngBuffer[0] = 1;
            } else {
                pngBuffer[0] = 0;
            }
            // LEN and then its ones' complement NLEN, both little-endian as deflate requires. For
            // blockLen 4087 (0x0FF7) the four bytes are F7, 0F, 08, F0.
            pngBuffer[1] = (byte) (blockLen & 0xff);
            pngBuffer[2] = (byte) (blockLen >>> 8 & 0xff);
            pngBuffer[3] = (byte) (0xffff - blockLen & 0xff);
            pngBuffer[4] = (byte) (0xffff - blockLen >>> 8 & 0xff);
            writeChunk(PNG_IDAT, blockLen + 5);
        } while (remaining > 0);
        // Adler-32 trailer with B in the high half and A in the low half, written big-endian as
        // zlib requires.
        writeChunkInt(0, (adlerB << 16) + adlerA);
        writeChunk(PNG_IDAT, 4);
        writeChunk(PNG_IEND, 0);
        pngDataLen = pngOffset;
        // Returns the first raw byte not consumed, which readImage does not use.
        return offset;
    }

    /**
     * Reads resource "p" once: an unsigned palette count, then for each palette an unsigned size
     * and size - 1 shorts. A failed read leaves palettesLoaded false, so the next image load tries
     * again.
     */
    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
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

    /**
     * Thin wrapper over Image.createImage for one byte range.
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void backupPixels(int start, int length) {
        // The transforms later read pixels from pixelBackup[0..] and write them back starting at
        // rawDataStart.
        rawDataStart = start;
        for (int i = 0; i < length; i++) {
            pixelBackup[i] = pngData[i + start];
        }
    }

    // Writes the backed-up pixels mirrored horizontally and/or vertically.
    private static void flipPixels(boolean mirrorX, boolean mirrorY) {
        // With width 4 and mirrorX only, dest starts at 3 and steps -1, ending a row at -1;
        // rowSkip 8 moves it to 7, the end of the next row. mirrorY alone starts at the last row
        // with rowSkip -8, and both axes start at the last pixel with no skip.
        pngSwapDims = false;
        int step = 1;
        int rowSkip = 0;
        // Offsets count pixels here; in RGBA mode they are multiplied by four as they are used.
        int dest = rawDataStart + pngHeaderLength;
        int src = pngHeaderLength;
        if (mirrorX) {
            step = -1;
            dest += pngTransparent ? (pngWidth - 1) * 4 : pngWidth - 1;
            if (!mirrorY) {
                rowSkip = pngWidth * 2;
            }
        }
        if (mirrorY) {
            dest += pngTransparent ? pngWidth * (pngHeight - 1) * 4 : pngWidth * (pngHeight - 1);
            if (!mirrorX) {
                rowSkip = -pngWidth * 2;
            }
        }
        for (int row = 0; row < pngHeight; row++) {
            for (int col = 0; col < pngWidth; col++) {
                pngData[dest] = pixelBackup[src];
                if (pngTransparent) {
                    pngData[dest + 1] = pixelBackup[src + 1];
                    pngData[dest + 2] = pixelBackup[src + 2];
                    pngData[dest + 3] = pixelBackup[src + 3];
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
        // dest moves by pngHeight for each source column, so source row r, column c lands at c *
        // height + r in the transposed image. rowStep brings dest back to the top of the next
        // destination column.
        pngSwapDims = true;
        pngData[rawDataStart] = pixelBackup[2];
        pngData[rawDataStart + 1] = pixelBackup[3];
        pngData[rawDataStart + 2] = pixelBackup[0];
        pngData[rawDataStart + 3] = pixelBackup[1];
        // Example: for a 3 wide and 2 high image, a row writes indices 0, 2, 4; rowStep -6 + 1
        // then starts the next row at 1.
        int step = pngHeight;
        int rowStep = -pngWidth * pngHeight + 1;
        int dest = rawDataStart + pngHeaderLength;
        int src = pngHeaderLength;
        // The three mirrored variants start dest at a different corner and reverse step or rowStep
        // to match.
        if (mirrorX && mirrorY) {
            step = -pngHeight;
            rowStep = pngHeight * pngWidth - 1;
            dest += pngTransparent ? (pngWidth * pngHeight - 1) * 4 : pngWidth * pngHeight - 1;
        } else if (mirrorX) {
            rowStep = -pngHeight * pngWidth - 1;
            dest += pngTransparent ? (pngHeight - 1) * 4 : pngHeight - 1;
        } else if (mirrorY) {
            rowStep = pngHeight * pngWidth + 1;
            step = -pngHeight;
            dest += pngTransparent ? pngHeight * (pngWidth - 1) * 4 : pngHeight * (pngWidth - 1);
        }
        for (int row = 0; row < pngHeight; row++) {
            for (int col = 0; col < pngWidth; col++) {
                pngData[dest] = pixelBackup[src];
                if (pngTransparent) {
                    pngData[dest + 1] = pixelBackup[src + 1];
                    pngData[dest + 2] = pixelBackup[src + 2];
                    pngData[dest + 3] = pixelBackup[src + 3];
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
        // Restores the leading bytes from the backup; with pngHeaderLength 0 it copies nothing.
        for (int i = 0; i < pngHeaderLength; i++) {
            pngData[i + rawDataStart] = pixelBackup[i];
        }
        // Transform 0 and unknown values re-encode the pixels unchanged. The cases pair with
        // drawSprite, which swaps width and height for 1, 3, 6 and 7, the rotating ones.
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
        // The transformed pixels sit at rawDataStart again, so the PNG is rebuilt from there into
        // the front of pngData.
        buildPng(rawDataStart);
    }

    // Returns the image slot for an image and transform; 15 marks the end of its variants.
    private static int findImage(int imageId, int transform) {
        // tables[272 + imageId] is the base slot; transform 0 selects the base image.
        int index = tables[272 + imageId];
        // Example: base slot 40 with variants 4 then 1 has gfxTransform 40 = 4, 41 = 1, 42 = 15.
        // Asking for 1 checks 40 and 41 and returns 42, the slot holding transform 1; asking for 6
        // reaches 42, sees 15 and returns that last variant.
        if (transform != 0) {
            int current;
            do {
                if ((current = gfxTransform[index]) == 15) {
                    return index;
                }
                index++;
            } while (current != transform);
            return index;
        }
        return index;
    }

    /**
     * Size of the untransformed image; drawSprite swaps width and height for the rotating
     * transforms.
     */
    private static int getImageHeight(int imageId) {
        int index = findImage(imageId, 0);
        return gfxImage[index].getHeight();
    }

    private static int getImageWidth(int imageId) {
        int index = findImage(imageId, 0);
        return gfxImage[index].getWidth();
    }

    /**
     * Decodes every image of group g from resource "g" + g into its slot range, refreshing the
     * loading screen per image. A group whose first slot is already filled is skipped, so a partly
     * loaded group is not completed.
     */
    private static void loadImageGroup(int group) {
        // Group g owns slots tables[267 + g] up to, not including, tables[268 + g].
        int index = tables[267 + group];
        // Palettes must exist before any palette image is encoded.
        loadPalettes();
        if (gfxImage[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // readImage returns the slot after the image and its variants, so one pass covers the
            // whole range.
            for (; index < tables[267 + (group + 1)]; index = readImage(index)) {
                markTiming(2, index);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Drops the group's images for the garbage collector; loadImageGroup decodes them again when
     * needed.
     */
    private static void unloadImageGroup(int group) {
        for (int index = tables[267 + group]; index < tables[267 + (group + 1)]; index++) {
            gfxImage[index] = null;
        }
    }

    // Reads one image and its transformed variants into consecutive slots; returns the next slot.
    private static int readImage(int index) {
        // Each image record: width and height as unsigned shorts, a palette byte, the raw pixels,
        // a byte whose low four bits count the variants, then one transform byte per variant.
        try {
            pngWidth = resourceStream.readUnsignedShort();
            pngHeight = resourceStream.readUnsignedShort();
            imagePalette = resourceStream.readUnsignedByte();
            // Palette 255 means four bytes per pixel, any other palette one index byte. A 10 x 8
            // RGBA image is 320 bytes, a palette image of that size 80.
            int size = (imagePalette == 255 ? pngWidth * 4 : pngWidth) * pngHeight;
            // Raw pixels go at the end of pngData so the PNG can be written from index 0 while
            // pixels further on are still being read.
            int start = 21914 - size - 1;
            readFully(start, size, pngData);
            pngSwapDims = false;
            // The backup lets each variant start from the original pixels.
            backupPixels(start, size);
            buildPng(start);
            gfxImage[index] = createImage(pngData, 0, pngDataLen);
            int variants = resourceStream.readByte() & 0xf;
            if (variants > 0) {
                int[] transforms = new int[variants];
                for (int v = 0; v < variants; v++) {
                    transforms[v] = resourceStream.readByte();
                }
                // Slot index + 1 receives each variant and slot index records its transform,
                // matching what findImage walks.
                for (int v = 0; v < variants; v++) {
                    buildTransformed(transforms[v]);
                    gfxImage[index + 1] = createImage(pngData, 0, pngDataLen);
                    gfxTransform[index] = transforms[v];
                    index++;
                }
                // Marks the end of this image's variants.
                gfxTransform[index] = 15;
            }
        } catch (Exception e) {}
        // Next free slot: one past the base image when there are no variants, otherwise one past
        // the last variant.
        return index + 1;
    }


  /**
   * Places the image so the anchor point lands on x, y, then draws with anchor 0, which MIDP
   * treats as top-left. Example: anchor 3 (HCENTER | VCENTER) on an 11 x 8 image at 50, 40 draws
   * at 45, 36.
   */
  private static void drawSprite(int id, int x, int y, int anchor, int transform) {
    int width = getImageWidth(id);
    int height = getImageHeight(id);
    // These transforms swap the frame's width and height
    if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
      int temp = width;
      width = height;
      height = temp;
    }
    // Anchor offsets use the swapped size, so a rotated image is still centred on the same point.
    int left = x - alignX(anchor, width);
    int top = y - alignY(anchor, height);
    // The found slot already holds the transformed image, so drawImage needs no transform.
    int frame = findImage(id, transform);
    screenGraphics.drawImage(gfxImage[frame], left, top, 0);
  }

  /**
   * Sets up one sound group, one media buffer and no tone Sound objects.
   */
  private static void initSounds() {
    musicPlayer = null;
    currentMusicId = -1;
    soundGroupLoaded = new boolean[1]; // Number of sound groups
    mediaData = new byte[1][];
    sounds = new Sound[0];
    currentSfxId = -1;
    for (int i = 0; i < 1; i++) {
      soundGroupLoaded[i] = false;
    }
    soundActive = true;
  }

  /**
   * Reads one group's items in order from resource "s" at the group's byte offset. For each item
   * the type comes from dataTable[673 + id], the size from intTable[46 + id] and the storage slot
   * from tables[497 + id].
   */
  private static void loadSoundGroup(int group) {
    if (!soundActive) initSounds();
    // A loaded group is never read again; a failed read leaves its flag false, so a later call
    // tries again.
    if (soundGroupLoaded[group]) return;

    short groupStartIndex = tables[496 + group];
    short numInGroup = tables[495 + group];
    int groupOffset = intTable[4 + groupStartIndex];
    try {
      openResource("s", groupOffset);
      for (int itemIndex = groupStartIndex; itemIndex < groupStartIndex + numInGroup; itemIndex++) {
        // Keeps the loading screen moving between items.
        markTiming(3, itemIndex);

        byte type = dataTable[673 + itemIndex];
        int  size = intTable[46 + itemIndex]; // Size of media data
        switch (type) {
          case SOUND_TYPE_MIDI:
          case SOUND_TYPE_WAV:
          case SOUND_TYPE_AMR:
          case SOUND_TYPE_MP3:
          case SOUND_TYPE_AAC: {
            short binDataIndex = tables[497 + itemIndex];
            mediaData[binDataIndex] = new byte[size];
            readFully(0, size, mediaData[binDataIndex]);
            break;
          }
          case SOUND_TYPE_TONE: {
            short sampledIndex = tables[497 + itemIndex];
            byte[] rawData = new byte[size];
            readFully(0, size, rawData);
            sounds[sampledIndex] = new Sound(rawData, Sound.FORMAT_TONE);
            break;
          }
          default:
            // Disabled or unknown types still consume their bytes, so the next item starts at the
            // right place.
            skipBytes(size);
            break;
        }
      }
      soundGroupLoaded[group] = true; // Sound group loaded
    }
    catch (Exception e) { }
  }

  /**
   * A Player reads a fresh stream over the stored bytes each time, so the same sound can be played
   * again.
   */
  private static void playMedia(int binDataIndex, String mimeType, int numberLoops) {
    stopMusic();
    try {
      musicPlayer = Manager.createPlayer(new ByteArrayInputStream(mediaData[binDataIndex]), mimeType);
      musicPlayer.prefetch();
      musicPlayer.addPlayerListener(playerListener);
      // A loop count of 1 is the Player default, so only other counts need setLoopCount.
      if (numberLoops != 1) {
        // 0 means loop forever
        if (numberLoops == 0) numberLoops = -1;
        musicPlayer.setLoopCount(numberLoops);
      }
      // Errors from creating or starting the player are swallowed and the sound simply does not
      // play.
      musicPlayer.start();
    }
    catch (Exception e) { }
  }

  /**
   * Plays a sound, taking into account priorities
   */
  private static void playSound(int soundId, int priority, int numberLoops) {
    // Media sounds are stopped before any new sound starts; a tone sound is stopped only when the
    // new sound is a tone too.
    byte type = dataTable[673 + soundId];
    // options[0] is the sound switch, and type 0 marks a disabled sound id.
    if (options[0] == 0 || type == SOUND_TYPE_DISABLED) return;

    // A lower priority sound does not interrupt one that is still playing
    if (priority < currentSoundPriority && (currentSoundPlayCount <= 0 || gameTime < soundStartTime + currentSoundPlayCount * soundDuration)) {
      // Example: a sound of duration 800 started at gameTime 1000 with priority 200 and count 1
      // blocks a priority 1 request until gameTime 1800; with count 0 it blocks lower priorities
      // until stopped.
      return;
    }
    // Must come before the fields below are set, because stopMusic and stopSfx zero the start
    // time, priority and duration.
    stopMusic();
    if (type == SOUND_TYPE_TONE && currentSfxId != -1) {
      stopSfx(currentSfxId);
    }

    soundStartTime = gameTime;
    currentSoundPriority = priority;
    // Durations come from intTable[25 + id] in milliseconds.
    soundDuration = intTable[25 + soundId];
    currentSoundPlayCount = numberLoops;

    // The same storage slot indexes mediaData for media sounds and sounds for tone sounds.
    short binDataIndex = tables[497 + soundId];
    switch (type) {
      case SOUND_TYPE_MIDI:
        playMedia(binDataIndex, "audio/midi", numberLoops);
        currentMusicId = soundId;
        return;
      case SOUND_TYPE_TONE:
        try {
          // Tone sounds play through their Sound object and leave currentMusicId alone, so only
          // stopSfx stops them.
          sounds[binDataIndex].play(numberLoops);
        } catch (Exception e) { }
        currentSfxId = soundId;
        break;
      case SOUND_TYPE_WAV:
        playMedia(binDataIndex, "audio/x-wav", numberLoops);
        currentMusicId = soundId;
        return;
      case SOUND_TYPE_AMR:
        playMedia(binDataIndex, "audio/amr", numberLoops);
        currentMusicId = soundId;
        return;
      case SOUND_TYPE_MP3:
        playMedia(binDataIndex, "audio/mpeg", numberLoops);
        currentMusicId = soundId;
        return;
      case SOUND_TYPE_AAC:
        playMedia(binDataIndex, "audio/aac", numberLoops);
        currentMusicId = soundId;
        return;
      default:
        break;
    }
  }

  /**
   * A tone sound is stopped only while it is the current one; other types fall through to
   * stopMusic.
   */
  private static void stopSfx(int soundId) {
    short binDataIndex = tables[497 + soundId];
    byte type;
    if ((type = dataTable[673 + soundId]) == SOUND_TYPE_TONE && soundId == currentSfxId) {
      soundStartTime = 0;
      currentSoundPriority = 0;
      soundDuration = 0;
      currentSfxId = -1;
      try {
        sounds[binDataIndex].stop();
      }
      catch (Exception e) { }
      return;
    }
    if (type != SOUND_TYPE_TONE) stopMusic();
  }

  /**
   * Does nothing unless a media sound was started since the last stop, so tone sounds are left
   * playing.
   */
  private static void stopMusic() {
    if (currentMusicId == -1 || !soundActive) return;

    // Reset so that other priority sounds can play
    soundStartTime = 0;
    currentSoundPriority = 0;
    soundDuration = 0;
    try {
      musicPlayer.stop();
      musicPlayer.close();
    }
    catch (Exception e) { }
    musicPlayer = null;
    currentMusicId = -1;
  }

  /**
   * Horizontal offset for the anchor
   */
  private static int alignX(int anchor, int w) {
    // Graphics.HCENTER is 1 and RIGHT is 8. Example: anchor 24 (TOP | RIGHT) with width 30 gives
    // 30; anchor 20 (TOP | LEFT) gives 0.
    return (anchor & Graphics.HCENTER) != 0 ? w >> 1 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
  }

  /**
   * Vertical offset for the anchor
   */
  private static int alignY(int anchor, int h) {
    // VCENTER is 2 and BOTTOM is 32; every other anchor, TOP or BASELINE, gives 0.
    return (anchor & Graphics.VCENTER) != 0 ? h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
  }

  /**
   * Draws text; font ids from 3 up are bitmap fonts, flag 0x400 adds an outline
   */
  private static void drawText(int font, String text, int x, int y, int anchor) {
    // Bitmap fonts draw from their top-left corner, so the anchor offset is applied here; system
    // fonts take the anchor directly in drawString.
    if ((font & 0x7f) >= 3) {
      x -= alignX(anchor, getTextWidth(font, text));
      y -= alignY(anchor, getFontHeight(font));
    }
    // applyFont gets the id without flags, so outlined and plain calls share the cached font.
    applyFont(screenGraphics, font & 0x7f);
    int color = screenGraphics.getColor();
    // The outline is drawn one pixel left, up, right and down in drawFlags, then the text in the
    // caller's colour on top.
    screenGraphics.setColor(drawFlags);
    if ((font & 0x400) != 0) {
      if ((font & 0x7f) >= 3) {
        drawString(font & 0x7f, text, x - 1, y);
      } else {
        screenGraphics.drawString(text, x - 1, y, anchor);
      }
      if ((font & 0x7f) >= 3) {
        drawString(font & 0x7f, text, x, y - 1);
      } else {
        screenGraphics.drawString(text, x, y - 1, anchor);
      }
      if ((font & 0x7f) >= 3) {
        drawString(font & 0x7f, text, x + 1, y);
      } else {
        screenGraphics.drawString(text, x + 1, y, anchor);
      }
      if ((font & 0x7f) >= 3) {
        drawString(font & 0x7f, text, x, y + 1);
      } else {
        screenGraphics.drawString(text, x, y + 1, anchor);
      }
    }
    screenGraphics.setColor(color);
    if ((font & 0x7f) >= 3) {
      drawString(font & 0x7f, text, x, y);
      return;
    }
    screenGraphics.drawString(text, x, y, anchor);
  }

  /**
   * Bitmap fonts sum their glyph advances; system fonts ask the Font.
   */
  private static int getTextWidth(int font, String text) {
    if ((font & 0x7f) >= 3) {
      return bitmapStringWidth(font & 0x7f, text);
    }
    return getSystemFont(font).stringWidth(text);
  }

  private static Font getSystemFont(int font) {
    switch (font & 0x7f) {
      case 0:
        return smallFont;
      case 1:
        return boldFont;
      case 2:
        return fontBoldLarge;
      case 16:
        return bodyFont;
      default:
        // The bitmap fonts have no system font; MIDP's setFont(null) means the default font.
        return Font.getDefaultFont();
    }
  }

  /**
   * Sets the font unless it is already set on this target in this frame
   */
  private static void applyFont(Graphics target, int font) {
    // Example: ids 0 and 1024 both reduce to 0, so drawing outlined then plain text in one frame
    // calls setFont only once.
    int id = font & 0x7f;
    if (cachedGraphics == target && cachedFontFrame == frameCount && cachedFontId == id) {
      return;
    }
    cachedGraphics = target;
    cachedFontFrame = frameCount;
    cachedFontId = id;
    target.setFont(getSystemFont(id));
  }

  /**
   * Bitmap font heights come from dataTable[672 + id - 3]; ids with no font return -1.
   */
  private static int getFontHeight(int font) {
    int id;
    if ((id = font & 0x7f) >= 3) {
      return dataTable[672 + (id - 3)];
    }
    switch (id) {
      case 0:
        return smallFont.getHeight();
      case 1:
        return boldFont.getHeight();
      case 2:
        return fontBoldLarge.getHeight();
      case 16:
        return bodyFont.getHeight();
      default:
        return -1;
    }
  }

  /**
   * Keeps a copy of the rectangle so applyClip can set it again later.
   */
  private static void setClip(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
    applyClip();
  }

  private static void applyClip() {
    screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Fills from x1 up to but not including x2, in either order.
   */
  private static void drawHLine(int x1, int y, int x2) {
    if (x2 < x1) {
      int temp = x1;
      x1 = x2;
      x2 = temp;
    }
    screenGraphics.fillRect(x1, y, x2 - x1, 1);
  }

  /**
   * Fixes the time origin; every later reading is relative to startTime, which keeps the values
   * small enough for ints.
   */
  private static void initTiming() {
    startTime = (int) System.currentTimeMillis();
    gameTime = 0;
    currentTime = 0;
    lastGameTime = 0;
    resetTiming();
  }

  /**
   * Restarts the sampling and counters but keeps startTime, so gameTime continues from the real
   * elapsed time.
   */
  private static void resetTiming() {
    frameCount = 0;
    sampleCount = 0;
    frameDelta = 0;
    accumulatedTime = 0;
    gameOver = false;
    gameTime = (int) System.currentTimeMillis() - startTime;
    for (int i = 0; i < 4; i++) {
      timeSamples[i] = 0;
    }
    blinkState = true;
    lastBlinkTime = 0;
  }

  /**
   * Advances the smoothed game time by the average of the last frame times
   */
  private static void updateTiming() {
    // Advances the smoothed clock by the recent average frame time and a quarter of the gap to the
    // real clock, then updates frameDelta, accumulatedTime and blinkState.
    frameCount++;
    lastGameTime = gameTime;
    currentTime = (int) System.currentTimeMillis() - startTime;
    int elapsed = currentTime - lastGameTime;
    for (int i = 0; i < 3; i++) {
      timeSamples[i] = timeSamples[i + 1];
    }
    timeSamples[3] = currentTime;
    if (sampleCount < 4) {
      sampleCount++;
    }
    if (sampleCount > 1) {
      // Average over the span of the kept samples: with samples 940, 960, 980 and 1010 it is (1010
      // - 940) / 3 = 23.
      averageFrameTime = (currentTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
    } else {
      averageFrameTime = 0;
    }
    // frameDelta briefly holds the old gameTime so the smoothed step can be taken as a difference
    // below.
    frameDelta = gameTime;
    // Example: an old gameTime of 1000 plus 23 is 1023; the real time 1010 is 13 behind, (1010 -
    // 1023) >> 2 is -4, so gameTime becomes 1019 and frameDelta 19.
    gameTime += averageFrameTime;
    gameTime += currentTime - gameTime >> 2;
    frameDelta = gameTime - frameDelta;
    // Clock jumps count as a short frame
    if (elapsed < -1000 || elapsed > 1000) {
      // The smoothed step is ignored after a jump, so game timers do not leap forward.
      frameDelta = 10;
    }
    if (frameDelta < 0) {
      frameDelta = 0;
    }
    // Only running play accumulates animation time, so the pause menu freezes these animations.
    if (inGame && !gameOver) {
      accumulatedTime += frameDelta;
    }
    // Blinking uses the smoothed clock, so it pauses along with a stalled frame rather than
    // skipping.
    if (gameTime - lastBlinkTime > 300) {
      blinkState = !blinkState;
      lastBlinkTime = gameTime;
    }
  }

  /**
   * A missing record, or one that is not 16 bytes, gets defaults with sound and vibration on.
   * Sound is then turned off at every start; the intro's confirmation entry turns it on through
   * runAction(9).
   */
  private static void loadOptions() {
    options = loadRecord("ropt");
    if (options == null || options.length != 16) {
      options = new byte[16];
      for (int i = 0; i < 16; i++) {
        options[i] = 0;
      }
      options[0] = 1;
      options[1] = 1;
    }
    options[0] = 0;
  }

  private static void saveOptions() {
    saveRecord("ropt", options);
  }

  /**
   * Reads dataTable, tables and intTable from resource "i" in that order with fixed sizes, so the
   * file must match them exactly. An IOException leaves the later tables unread.
   */
  private static void loadTables() {
    try {
      openResource("i", 0L);
      dataTable = new byte[918];
      readFully(0, 918, dataTable);
      tables = new short[682];
      for (int i = 0; i < 682; i++) {
        tables[i] = resourceStream.readShort();
      }
      intTable = new int[67];
      for (int i = 0; i < 67; i++) {
        intTable[i] = resourceStream.readInt();
      }
      closeResource();
    }
    catch (IOException e) { }
  }

  /**
   * Picks what one paint draws: the loading box or progress squares during waitForPaint, the name
   * entry, the menus, or the game.
   */
  private static void paintScreen() {
    if (loadingPaint) {
      if (loadingPending) {
        // Loading message with one to three dots
        String text = labels[19];
        for (int dot = 0; dot < 1 + loadingDotCount % 3; dot++) {
          text = text + '.';
        }
        loadingDotCount++;
        int textWidth;
        // The box is sized for the label with three dots plus a quarter, so it does not resize as
        // the dots cycle. Example: a 60 px text gives a 75 px box.
        int boxWidth = (textWidth = getTextWidth(0, labels[19] + "...")) + (textWidth >> 2);
        int height = smallFont.getHeight();
        // Centred at x 64, y 80 of the 128 x 160 screen, with a black shadow 1 px left and 2 px
        // down.
        int boxY = 80 - (height >> 1) - height;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
        screenGraphics.setColor(5092068);
        screenGraphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
        drawText(0, text, 64 - (getTextWidth(0, labels[19] + "...") >> 1), 80, 36);
        // Cleared so later loading paints draw the progress squares instead of the box.
        loadingPending = false;
        return;
      }
      // Progress squares are drawn when no loading text is pending.
      drawButtons();
      return;
    }
    if (textEntryActive) {
      drawNameEntry();
      return;
    }
    if (!inGame) {
      drawCurrentScreen();
      return;
    }
    renderGameScreen();
  }

  private static void markTiming(int step, int value) {
    // step and value are ignored. Timing and progress are refreshed only while isLoaded is
    // set.
    if (!isLoaded) {
      return;
    }
    updateTiming();
    advanceLoadingScreen();
  }

  /**
   * Makes the next loading paint draw the text box and waits for it.
   */
  private static void showLoading() {
    loadingPending = true;
    waitForPaint();
  }

  /*
   * GameCanvas events
   */
  public final void hideNotify() {
    // When hidden during the intro with no dialog open, a press of the key whose keysDown index is
    // tables[17] is queued. Media is stopped, and a running level drops back to its menu.
    if (introPhase && !confirmOpen) {
      // keyPressed adds 56, so subtracting 56 here makes the queued index exactly tables[17], the
      // first key of set 196625.
      instance.keyPressed(tables[17] - 56);
    }
    stopMusic();
    if (inGame) {
      resetAfterPause();
    }
    hidden = true;
  }

  public final void showNotify() {
    // Keys held while the canvas was hidden are forgotten, and the next loop pass repaints.
    resetKeys();
    redrawNeeded = true;
    if (introPhase && !confirmOpen) {
      instance.keyPressed(tables[17] - 56);
    }
    hidden = false;
  }

  /**
   * Reads the key to record id map kept in record 1
   */
  private static Hashtable readIndex(RecordStore store) {
    // Record 1 holds pairs of an int id and a UTF key. Reading stops at the Integer.MAX_VALUE
    // terminator or at the end of the record, because the end-of-stream exception lands in the
    // general catch and the entries read so far are returned.
    Hashtable index = new Hashtable();
    try {
      byte[] record;
      if ((record = store.getRecord(1)) != null) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
        int recordId;
        while ((recordId = stream.readInt()) != Integer.MAX_VALUE) {
          index.put(stream.readUTF(), new Integer(recordId));
        }
        return index;
      }
    }
    catch (InvalidRecordIDException e) {
      // No index yet: create an empty one
      try {
        // On an empty store the first added record gets id 1, so the index takes record 1 before
        // any data record exists.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bytes)).writeInt(Integer.MAX_VALUE);
        out.writeUTF("foo");
        byte[] data = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
      }
      catch (Exception e2) { }
    }
    catch (Exception e) { }
    return index;
  }

  /**
   * Writes every pair with no terminator, which readIndex accepts by stopping at the end of the
   * record. A store with no records receives the index as its first record.
   */
  private static void writeIndex(RecordStore store, Hashtable index) throws Exception {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      Enumeration keys = index.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        out.writeInt(((Integer) index.get(key)).intValue());
        out.writeUTF(key);
      }
      byte[] data = bytes.toByteArray();
      // The index always lives in record 1; later writes replace it in place.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
        return;
      }
      store.setRecord(1, data, 0, data.length);
    }
    catch (Exception e) {
      // Passed on, so that saveRecord does not report a save whose index was not written.
      throw e;
    }
  }

  /**
   * Opens or creates the store, looks the key up in the index and returns the record's bytes, or
   * null when the key is missing or any step fails.
   */
  private static byte[] loadRecord(String key) {
    byte[] data = null;
    try {
      RecordStore store;
      Hashtable index;
      Integer recordId;
      if ((recordId = (Integer) (index = readIndex(store = RecordStore.openRecordStore("mrg_rms", true))).get(key))
          != null) {
        data = store.getRecord(recordId.intValue());
      }
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) { }
    return data;
  }

  /**
   * A new key gets a new record whose id goes into the index; an existing key is overwritten in
   * place. The index is rewritten on every save, and false means some step threw.
   */
  private static boolean saveRecord(String key, byte[] data) {
    RecordStore store = null;
    try {
      Hashtable index;
      Integer recordId;
      if ((recordId = (Integer) (index = readIndex(store = RecordStore.openRecordStore("mrg_rms", true))).get(key))
          == null) {
        index.put(key, new Integer(store.addRecord(data, 0, data.length)));
      } else {
        store.setRecord(recordId.intValue(), data, 0, data.length);
      }
      writeIndex(store, index);
      if (store != null) {
        store.closeRecordStore();
      }
      return true;
    }
    catch (Exception e) {
      e.getMessage();
      try {
        store.closeRecordStore();
      }
      catch (Exception e2) { }
      return false;
    }
  }

  /**
   * Safe to call with nothing open; it also clears the field so a later call does nothing.
   */
  private static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      }
      catch (Exception e) { }
      resourceStream = null;
    }
  }

  /**
   * Opens a class-path resource named by its short code and skips to offset. skip may move less
   * than asked, so it loops until the offset is used up.
   */
  private static void openResource(String name, long offset) {
    try {
      // Each open also refreshes the loading screen.
      markTiming(4, (int) offset);
      closeResource();
      DataInputStream stream = new DataInputStream(instance.getClass()
          .getResourceAsStream("/" + name));
      for (; offset > 0L; offset -= stream.skip(offset)) { }
      resourceStream = stream;
    }
    catch (Exception e) { }
  }

  /**
   * read may return fewer bytes than asked, so it loops until length bytes are in buffer.
   */
  private static void readFully(int offset, int length, byte[] buffer) throws IOException {
    int read;
    for (; length > 0; length -= read) {
      read = resourceStream.read(buffer, offset, length);
      offset += read;
    }
  }

  /**
   * Like readFully, repeats because skip may move less than asked.
   */
  private static void skipBytes(long count) throws IOException {
    for (; count > 0L; count -= resourceStream.skip(count)) { }
  }

  /**
   * Reads length bytes from offset of resource "b" + file, reusing buffer when it is large enough.
   */
  private static byte[] loadBytes(int file, int offset, int length, byte[] buffer) {
    if (buffer == null || buffer.length < length) {
      buffer = new byte[length];
    }
    try {
      openResource("b" + file, offset);
      readFully(0, length, buffer);
      closeResource();
    }
    catch (IOException e) { }
    return buffer;
  }

  /**
   * length is in bytes, and every four become one big-endian int. Example: 52 bytes give 13 ints.
   */
  private static int[] loadInts(int file, int offset, int length, int[] values) {
    if (values == null || values.length < length >> 2) {
      values = new int[length >> 2];
    }
    byte[] bytes = loadBytes(file, offset, length, (byte[]) null);
    for (int i = 0; i < length; i += 4) {
      values[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8)
          + (bytes[i + 3] & 0xff);
    }
    return values;
  }

  /**
   * Every two bytes become one big-endian short. Example: 50 bytes give 25 shorts.
   */
  private static short[] loadShorts(int file, int offset, int length, short[] values) {
    if (values == null || values.length < length >> 1) {
      values = new short[length >> 1];
    }
    byte[] bytes = loadBytes(file, offset, length, (byte[]) null);
    for (int i = 0; i < length; i += 2) {
      values[i >> 1] = (short) (((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
    }
    return values;
  }

  /**
   * Restarts vibration at level 50 for duration ms whenever options[1] allows it.
   */
  private static void vibrate(int duration) {
    if (options[1] != 0) {
      try {
        DeviceControl.stopVibra();
        DeviceControl.startVibra(50, duration);
      }
      catch (Exception e) { }
    }
  }

  /**
   * Frees the strings of group g so the memory can be reused.
   */
  private static void unloadTexts(int group) {
    for (int i = tables[262 + group]; i < tables[262 + (group + 1)]; i++) {
      labels[i] = null;
    }
  }

  /**
   * Group g covers labels tables[262 + g] up to tables[263 + g] and starts at byte intTable[g] of
   * resource "l". The group counts as loaded when its first label is not null.
   */
  private static void loadTexts(int group) {
    if (labels[tables[262 + group]] != null) {
      return;
    }
    try {
      openResource("l", intTable[group]);
      for (int i = tables[262 + group]; i < tables[262 + (group + 1)]; i++) {
        labels[i] = resourceStream.readUTF();
      }
      closeResource();
    }
    catch (Exception e) { }
  }

  /**
   * Replaces the placeholder %n with the value
   */
  private static String replaceParam(String text, String value, int n) {
    // Only the first %n is replaced, and n must be one digit because two characters are cut.
    // Example: "Stage %1" with "3" and 1 gives "Stage 3".
    int indexOf;
    if ((indexOf = text.indexOf("%" + n)) == -1) {
      return text;
    }
    return text.substring(0, indexOf) + value
        + text.substring(indexOf + 2, text.length());
  }

  /**
   * values[i] fills %(i + 1), in order.
   */
  private static String replaceParams(String text, String[] values) {
    for (int i = 0; i < values.length; i++) {
      text = replaceParam(text, values[i], i + 1);
    }
    return text;
  }

  /**
   * Also drops queued events, so nothing typed before the call reaches the next screen.
   */
  private static void resetKeys() {
    keyQueueLength = 0;
    // Clears every entry of keysDown, whose length is 116.
    for (int i = 0; i < 116; i++) {
      keysDown[i] = false;
    }
  }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (timerLock) {
            timerLock.notifyAll();
        }
        // Key codes -56..59 are shifted by 56 into 0..115, the size of keysDown. Only presses
        // stamp lastKeyTime and wake the idle wait in run(); releases do neither.
        if (keyCode + 56 >= 116 || keyCode < -56) {
            return;
        }
        keyArrived = true;
        // At 19 queued events the queue and the held keys are cleared rather than overrunning its
        // 20 entries.
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        // Setting keyArrived above also makes run() wait for one more paint before going on.
        keyQueue[keyQueueLength] = keyCode + 56;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    /**
     * Releases are queued the same way, so flushKeyEvents sees presses and releases in order.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode + 56 >= 116 || keyCode < -56) {
            return;
        }
        keyArrived = true;
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        keyQueue[keyQueueLength] = keyCode + 56;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void flushKeyEvents() {
        // Each press goes to exactly one handler: text entry while it runs, handleKeyInput
        // in the menu phase, handleInput in the game phase. Releases only clear keysDown.
        for (int i = 0; i < keyQueueLength; i++) {
            // Presses set keysDown before the handler runs, so isKeyHeld sees the key being
            // handled.
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keysDown[key] = true;
                if (textEntryActive) {
                    handleTextKey(key);
                } else {
                    if (!inGame) {
                        handleKeyInput(key);
                    } else {
                        handleInput(key);
                    }
                }
            } else {
                if (keysDown[key]) {
                    keysDown[key] = false;
                }
            }
        }
        keyQueueLength = 0;
    }

    // codes from 0x10000 up pack a count (high half) and an offset into tables (low half)
    private static boolean isKeyHeld(int keyCode) {
        if (keyCode < 0x10000) {
            return keysDown[keyCode];
        }
        // Example: 131074 is 2 << 16 | 2, so it checks keysDown at tables[2] and tables[3].
        for (int i = 0; i < (keyCode >> 16); i++) {
            if (keysDown[tables[(keyCode & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same packing as isKeyHeld: 196625 is 3 << 16 | 17 and matches any of tables[17] to
     * tables[19], while codes below 0x10000, such as 49, are single keysDown indices.
     */
    private static boolean keyMatches(int pressedKey, int targetKey) {
        if (targetKey < 0x10000) {
            return pressedKey == targetKey;
        }
        for (int i = 0; i < (targetKey >> 16); i++) {
            if (tables[(targetKey & 0xFFFF) + i] == pressedKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indices 104 to 113 are raw key codes 48 to 57, the number keys 0 to 9.
     */
    private static int keyToDigit(int keyCode) {
        keyCode -= 104;
        return keyCode >= 0 && keyCode <= 9 ? keyCode : -1;
    }

    /**
     * serviceRepaints blocks until pending paints are done; canvasReady turns true once paint has
     * drawn.
     */
    private void requestRepaint() {
        canvasReady = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Also resets the font cache, so fonts are set again on the new Graphics.
     */
    public final void paint(Graphics g) {
        cachedFontId = -1;
        // Repaints the system asks for on its own are dropped. Only requestRepaint sets
        // repaintRequested, so only it leads to paintScreen.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        DirectUtils.getDirectGraphics(g);
        // The helpers draw through screenGraphics, so they only work inside this paint.
        screenGraphics = g;
        paintScreen();
        canvasReady = true;
    }

    /**
     * Forces one loading paint and spins until it completes, then runs the garbage collector. It
     * returns at once while another paint is still pending.
     */
    private static void waitForPaint() {
        if (!canvasReady) {
            return;
        }
        redrawNeeded = false;
        loadingPaint = true;
        instance.requestRepaint();
        while (true) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            if (canvasReady) {
                break;
            }
        }
        loadingPaint = false;
        System.gc();
    }

    /**
     * Runs once: options, sounds, menu state, start texts and base images, in the order their
     * users need them.
     */
    private static void loadStartData() {
        if (isLoaded) {
            return;
        }
        // isLoaded is set before loadImageGroup(0) runs; a second call returns at once.
        initTiming();
        loadOptions();
        loadSoundGroup(0);
        resetMenuState();
        initState();
        loadTexts(0);
        isLoaded = true;
        loadImageGroup(0);
        baseImagesLoaded = true;
    }

    public final void run() {
        // isLoaded false keeps markTiming quiet while the tables load.
        isLoaded = false;
        cachedSlot = -1;
        canvasReady = true;
        // The tables must come first, because every later loader indexes them.
        loadTables();
        loadStartData();
        levelActive = false;
        inGame = false;
        loadingPaint = false;
        redrawNeeded = false;
        textEntryActive = false;
        loadingPending = false;
        hidden = false;
        // Builds the first menu; in the intro phase this loads the intro images and may open the
        // sound dialog.
        refreshMenu();
        resetKeys();
        while (true) {
            // stopGame clears gameThread, and the loop checks it after every step that can take
            // long, so it ends promptly.
            if (gameThread == null) {
                break;
            }
            // Each pass allows idling again only if the menu drawn this pass sets it.
            idleAllowed = false;
            // while suspended, poll until resumed or stopped
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            // Clock and keys update before the screen logic so handlers see the current time.
            updateTiming();
            flushKeyEvents();
            if (gameThread == null) {
                break;
            }
            if (textEntryActive) {
                redrawNeeded = true;
            } else if (!inGame) {
                // A false return means the menu is being left. Without levelActive a level is
                // started; with it, play resumes and the saved status message is laid out again.
                if (!updateScene()) {
                    if (gameThread == null) {
                        break;
                    }
                    redrawNeeded = false;
                    inGame = true;
                    if (!levelActive) {
                        clearPendingCommand();
                        resetTiming();
                        levelActive = true;
                        initLevel();
                    } else if (savedText != null) {
                        computeLayout(savedBadge, savedFontId, savedText,
                                savedWidth, savedSpan,
                                false, savedCentered);
                    }
                    resetKeys();
                }
            } else if (!updateGameFrame()) {
                if (gameThread == null) {
                    break;
                }
                resetLevel();
                resetTiming();
                levelActive = false;
                inGame = false;
                redrawNeeded = false;
                refreshMenu();
                resetKeys();
            }
            if (gameThread == null) {
                break;
            }

            if (redrawNeeded) {
                instance.requestRepaint();
                // wait until painted with no key event arriving meanwhile
                do {
                    keyArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!canvasReady || keyArrived);
                redrawNeeded = false;
            } else {
                if (gameThread == null) {
                    break;
                }

                try {
                    Thread.yield();
                } catch (Exception e2) {
                }
            }
            // idle in the menu: sleep until a key is pressed
            if (!inGame & idleAllowed & (lastKeyTime + 10000 < (int) System.currentTimeMillis())) {
                synchronized (timerLock) {
                    try {
                        // keyPressed notifies timerLock, so a key press ends this wait early.
                        timerLock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread makes run() and editText return at their next check.
     */
    public static void stopGame() {
        gameThread = null;
        stopMusic();
        saveOptions();
    }

    /**
     * Leaves the application through the midlet.
     */
    private static void exitGame() {
        midlet.exitApp();
    }

    /**
     * Drops to the level's menu. levelActive stays set, so the level's data remains and leaving
     * the menu resumes it.
     */
    private static void resetAfterPause() {
        stopMusic();
        inGame = false;
        refreshMenu();
    }

    /**
     * Start-up menu state: intro first, no pending menus, no dialog.
     */
    private static void resetMenuState() {
        introPhase = true;
        pendingMenu = -1;
        introStarted = false;
        gameInitialized = false;
        menuParam = -1;
        pendingLevelMenu = -1;
        highlightY = -1;
        confirmOpen = false;
    }

    private static void setPendingSelection(int cursorPos) {
        pendingMenu = cursorPos;
    }

    /**
     * Rebuilds the menu stack for the current state: the intro screen, the menu of a running
     * level, or the main menu with an optional submenu.
     */
    private static void refreshMenu() {
        if (introPhase) {
            loadImageGroup(1);
            loadTexts(1);
            options[0] = 0;
            // If entry 9 is flagged for confirmation this opens its dialog before the intro, and
            // confirming it runs runAction(9), which turns sound on.
            tryOpenEntry(9);
        } else {
            resumeRequested = false;
            // menuHistoryPtr -1 makes the next startMenuLevelLoad put its menu at the bottom of
            // the stack.
            resetMenuLevel();

            if (levelActive) {
                // pendingLevelMenu and pendingMenu are used once and then reset to -1.
                if (pendingLevelMenu != -1) {
                    startMenuLevelLoad(pendingLevelMenu);
                    pendingLevelMenu = -1;
                } else {
                    // Menu 2 opens when no other level menu is pending.
                    startMenuLevelLoad(2);
                }
                stopMusic();
            } else {
                loadImageGroup(2);
                loadTexts(2);

                if (!gameInitialized) {
                    initGame();
                    gameInitialized = true;
                }
                startMenuLevelLoad(0);
                if (pendingMenu != -1) {
                    startMenuLevelLoad(pendingMenu);
                    pendingMenu = -1;
                }
            }
        }
    }

    /**
     * Frees the main menu's images and texts before a level loads.
     */
    private static void clearPendingCommand() {
        unloadImageGroup(2);
        unloadTexts(2);
        confirmText = null;
    }

    //---------------------- menu input ---------------------
    private static boolean updateScene() {
        // The intro waits for a closed dialog before it starts, so the sound question is answered
        // first.
        if (introPhase) {
            if (!introStarted && !confirmOpen) {
                startIntro();
                introStarted = true;
            }
            redrawNeeded = true;
            return true;
        } else if (resumeRequested) {
            return false;
        } else {
            // keep the selected entry inside the visible rows
            while (menuScrollTop > selectedIndex) {
                menuScrollTop--;
            }
            while ((menuScrollTop + visibleRows) <= selectedIndex) {
                menuScrollTop++;
            }
            if (menuMode == 0) {
                int rowHeight = getFontHeight(1024);
                // Example: the second row below the scroll top with a 13 px font starts at y 43 +
                // 26 = 69.
                highlightY = 43 + (selectedIndex - menuScrollTop) * rowHeight;
            } else {
                highlightY = -1;
            }
            if (confirmOpen) {
                highlightY = -1;
            }
            redrawNeeded = true;
            return true;
        }
    }

    // entries flagged for confirmation open a dialog first and return false
    private static boolean tryOpenEntry(int selectedItem) {
        // Field 1 of an item record doubles as its parameter and, for action items, as the flag
        // that asks for confirmation first.
        int sw = tables[592 + ((selectedItem << 2) | 1)];
        if (!confirmOpen && sw == 1) {
            confirmOpen = true;
            // The item is kept so that confirming (item 14) can run it again while confirmOpen is
            // still set; tryOpenEntry then returns true.
            confirmItem = selectedItem;
            confirmText = getLabel(selectedItem);
            if (confirmText == null) {
                // Items without a fixed question use labels[4] with the item's own label in %1.
                confirmText = replaceParam(labels[4], labels[tables[592 + ((selectedItem << 2) | 3)]], 1);
            }
            // Text area is 120 wide from y 43 down to above the soft-key row.
            layoutPages(1024, confirmText, 120, 159 - getFontHeight(0) - 10 - 43, false);
            confirmPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Item records are four shorts at tables[592 + item * 4]: type, parameter, state and label
     * index. Type 1 opens menu parameter, 4 toggles options[parameter], 2 runs a built-in action
     * and 3 a game action; only turn 1 does anything.
     */
    private static void activateItem(int selectedItem, int turn) {
        int selectedType = tables[592 + (selectedItem << 2)];
        int selectedTypeParameter = tables[592 + ((selectedItem << 2) | 1)];
        if (selectedType == 1 && turn == 1) {
            startMenuLevelLoad(selectedTypeParameter);
        }
        if (selectedType == 4 && turn == 1) {
            // Options hold 0 or 1, so 1 - value toggles them.
            options[selectedTypeParameter] = (byte) (1 - options[selectedTypeParameter]);
            saveOptions();
            if (selectedTypeParameter == 0) {
                stopMusic();
            }
            if (selectedTypeParameter == 1 && options[1] != 0) {
                vibrate(100);
            }
        }
        if (selectedType == 2 && turn == 1) {
            if (tryOpenEntry(selectedItem)) {
                runAction(selectedItem);
            }
        }
        if (selectedType == 3 && turn == 1) {
            if (tryOpenEntry(selectedItem)) {
                onMenuAction(selectedItem);
            }
        }
    }

    /**
     * Built-in items: 11 resumes play, 5 exits, 13 goes back one menu, 14 confirms and 15 cancels
     * the open dialog, 7 resets the career and 9 turns sound on.
     */
    private static void runAction(int selectedItem) {
        if (selectedItem == 11) {
            resumeRequested = true;
        }
        if (selectedItem == 5) {
            exitGame();
        }
        if (selectedItem == 13) {
            openPreviousScreen();
        }
        if (selectedItem == 14) {
            // confirmOpen is cleared only after the stored item has run, so tryOpenEntry lets it
            // through without a new dialog.
            activateItem(confirmItem, 1);
            confirmOpen = false;
        }
        if (selectedItem == 15) {
            confirmOpen = false;
        }
        if (selectedItem == 7) {
            resetState();
        }
        if (selectedItem == 9) {
            options[0] = 1;
        }
    }

    /**
     * Menu keys. Codes above 0xFFFF name key sets (see isKeyHeld): 196625 activates, 131085 and
     * 131087 move up and down, and key 49 backs out.
     */
    private static void handleKeyInput(int keyCode) {
        if (resumeRequested) {
            return;
        }
        if (confirmOpen) {
            if (keyMatches(keyCode, 196625)) {
                activateItem(14, 1);
            }
            if (keyMatches(keyCode, 49)) {
                activateItem(15, 1);
            }
            if (keyMatches(keyCode, 131085)) {
                confirmPage--;
                if (confirmPage < 0) {
                    confirmPage = 0;
                }
            }
            if (keyMatches(keyCode, 131087)) {
                confirmPage++;
                // Held at the last page index.
                if (confirmPage >= (pageCount - 1)) {
                    confirmPage = pageCount - 1;
                }
            }
            return;
        } else if (introPhase) {
            if (introStarted) {
                // Any key of set 262166, four keys from tables[22], leaves the intro and builds
                // the main menu.
                if (keyMatches(keyCode, 262166)) {
                    introPhase = false;
                    unloadImageGroup(1);
                    unloadTexts(1);

                    refreshMenu();
                    resetKeys();
                }
            }
            return;
        }

        int delta;
        switch (menuMode) {

            case 0:
                delta = 0;
                if (keyMatches(keyCode, 131085)) {
                    delta = -1;
                }
                if (keyMatches(keyCode, 131087)) {
                    delta = 1;
                }

                // Steps over entries whose state is not 0, wrapping at both ends; at least one
                // entry must have state 0 or this never stops.
                while (delta != 0) {
                    blinkState = true;
                    lastBlinkTime = gameTime;
                    selectedIndex += delta;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItemCount - 1;
                    }
                    if (selectedIndex >= menuItemCount) {
                        selectedIndex = 0;
                    }
                    // stop on the first enabled entry
                    int sw = tables[592 + ((menuItems[selectedIndex] << 2) | 2)];
                    if (sw == 0) {
                        delta = 0;
                    }
                }

                int selectedItem = menuItems[selectedIndex];
                // 131098 and 131100 activate with turns 2 and 3, which activateItem ignores.
                if (keyMatches(keyCode, 196625) || keyMatches(keyCode, 131098) || keyMatches(keyCode, 131100)) {
                    int turn = 1;
                    if (keyMatches(keyCode, 196625)) {
                        turn = 1;
                    } else if (keyMatches(keyCode, 131098)) {
                        turn = 2;
                    } else if (keyMatches(keyCode, 131100)) {
                        turn = 3;
                    }

                    activateItem(selectedItem, turn);
                }
                break;
            case 1:
                if (keyMatches(keyCode, 131087)) {
                    // turnPage reads and writes the position through firstVisibleLine. The
                    // result is then held to 0..lastPageLine.
                    firstVisibleLine = helpScrollLine;
                    turnPage(1);
                    helpScrollLine = firstVisibleLine;
                }
                if (keyMatches(keyCode, 131085)) {
                    firstVisibleLine = helpScrollLine;
                    turnPage(3);
                    helpScrollLine = firstVisibleLine;
                }
                if (helpScrollLine > lastPageLine) {
                    helpScrollLine = lastPageLine;
                }
                if (helpScrollLine < 0) {
                    helpScrollLine = 0;
                }
                break;
            case 2:
                handleKey(keyCode, menuIdStack[menuHistoryPtr]);

                if (keyMatches(keyCode, 131085) || keyMatches(keyCode, 131087)) {
                    blinkState = true;
                    lastBlinkTime = gameTime;
                }
                return;
            default:
                break;
        }
        // Back: at the root it resumes a running level or exits, deeper it returns one menu.
        if (keyMatches(keyCode, 49)) {
            if (menuHistoryPtr == 0) {
                if (levelActive) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
            } else {
                activateItem(13, 1);
            }
        }
    }

    private static void resetMenuLevel() {
        menuHistoryPtr = -1;
    }

    /**
     * Menu definitions start at tables[518 + id] with id = tables[580 + screen]: mode, title
     * label, item count, then the item ids. Hidden items (state 2) and -1 entries are left out of
     * menuItems.
     */
    private static void loadMenuLevel() {
        int menuScreen = menuIdStack[menuHistoryPtr];

        int id = tables[580 + menuScreen];
        menuMode = tables[518 + id];
        menuParam = tables[518 + (id + 1)];
        menuItemCount = 0;
        menuScrollTop = 0;
        // visibleRows is the number of list rows that fit in the text area.
        visibleRows = (159 - getFontHeight(0) - 10 - 43) / getFontHeight(1024);

        switch (menuMode) {

            case 0:
                int firstEnabled = -1;
                for (int i = 3; i < tables[518 + (id + 2)] + 3; i++) {
                    int item = tables[518 + (id + i)];
                    if (item != -1 && tables[592 + ((item << 2) | 2)] != 2) {
                        menuItems[menuItemCount] = item;
                        if (firstEnabled == -1 && tables[592 + ((item << 2) | 2)] == 0) {
                            firstEnabled = menuItemCount;
                        }
                        menuItemCount++;
                    }
                }

                // selectedIndex comes from the stack; if it points at a disabled entry the first
                // enabled one is chosen instead.
                if (tables[592 + ((menuItems[selectedIndex] << 2) | 2)] != 0 && firstEnabled > -1) {
                    selectedIndex = firstEnabled;
                }
                break;

            // Mode 1 shows a text: a label for type 1 or a score table for type 2; screen 3 also
            // appends labels[31].
            case 1:
                String s = "";
                int e1 = tables[518 + (id + 2)];
                int e2 = tables[518 + (id + 3)];
                switch (e1) {

                    case 1:
                        s = labels[e2];
                        if (menuScreen == 3) {
                            s = s + "\n\n" + labels[31];
                        }
                        break;
                    case 2:
                        if (e2 < 256) {
                            s = formatScores(e2);
                        }
                        break;
                    default:
                        break;
                }

                // Laid out at the same size as the confirmation dialog, so both scroll alike.
                layoutPages(1024, s, 120, 159 - getFontHeight(0) - 10 - 43, false);
                helpScrollLine = 0;
                menuItemCount++;
                break;

            case 2:
                // pass the menu index
                onAction(menuScreen);
                break;

            default:
                break;
        }
    }

    private static void startMenuLevelLoad(int nextMenuId) {
        if (menuHistoryPtr >= 0) {
            // The current selection is saved so openPreviousScreen can restore it. menuIdStack has
            // five slots, so five levels at most.
            menuSelectionStack[menuHistoryPtr] = selectedIndex;
        }
        menuHistoryPtr++;
        menuIdStack[menuHistoryPtr] = nextMenuId;
        selectedIndex = 0;
        loadMenuLevel();
    }

    /**
     * Pops one level and restores the selection saved when it was left.
     */
    private static void openPreviousScreen() {
        menuHistoryPtr--;
        selectedIndex = menuSelectionStack[menuHistoryPtr];
        loadMenuLevel();
    }

    //---------------------------- menu ---------------------
    private static void drawScrollArrows(boolean show_up, boolean show_down) {
        // Draws up and down triangles in black, then white 1 px up and right, for a shadow.
        if (loadingPending) {
            return;
        }
        // Since - binds before >>, the size is (1 + h) >> 1 for font height h: with h 13 it is 7,
        // and the arrows sit above and below y 153.
        int sx = 160 - (159 - getFontHeight(1024)) >> 1;
        int sy = 160 - sx;
        int sz = sx;
        // black shadow first, then the white arrow one pixel up and right
        screenGraphics.setColor(0);
        if (show_up) {
            // Alpha 255 makes the DirectGraphics fill opaque in the colour just set.
            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(64 - sz, sy - 1,
                    64, (sy - sx - 1),
                    64 + sz, sy - 1,
                    (255 << 24) | (screenGraphics.getColor() & 0xFFFFFF));
        }
        if (show_down) {
            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(64 - sz, sy + 1,
                    64, (sy + sx + 1),
                    64 + sz, sy + 1,
                    (255 << 24) | (screenGraphics.getColor() & 0xFFFFFF));
        }
        sy--;
        screenGraphics.setColor(0xFFFFFF);
        if (show_up) {
            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(64 - sz + 1, sy - 1,
                    64 + 1, (sy - sx - 1),
                    64 + sz + 1, sy - 1,
                    (255 << 24) | (screenGraphics.getColor() & 0xFFFFFF));
        }
        if (show_down) {
            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(64 - sz + 1, sy + 1,
                    64 + 1, (sy + sx + 1),
                    64 + sz + 1, sy + 1,
                    (255 << 24) | (screenGraphics.getColor() & 0xFFFFFF));
        }
    }

    /**
     * Draws label lkey bottom-left and rkey bottom-right on the row just above the bottom edge; -1
     * skips a side.
     */
    private static void drawSoftKeyLabels(int lkey, int rkey) {
        if (loadingPending) {
            return;
        }

        drawFlags = 0;
        screenGraphics.setColor(0xFFFFFF);
        if (lkey != -1) {
            // Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT.
            drawText(1024, labels[lkey], 2, (159 - getFontHeight(1024)), 20);
        }
        if (rkey != -1) {
            drawText(1024, labels[rkey], 126,
                    (159 - getFontHeight(1024)), 24);
        }
    }

    /**
     * Black fill, then the dialog, the intro or the menu body.
     */
    private static void drawCurrentScreen() {
        screenGraphics.fillRect(0, 0, 128, 160);
        if (confirmOpen) {
            drawScreen();
            int offsetY = 43;
            drawFlags = 0;

            screenGraphics.setColor(0xFFFFFF);
            // Lines start at the page's first line, confirmPage * linesPerPage.
            paintText(1024, 4, offsetY, confirmPage * linesPerPage);
            boolean showUp = false;
            if (confirmPage > 0) {
                showUp = true;
            }
            boolean showDown = false;
            if (confirmPage < (pageCount - 1)) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeyLabels(2, 3);
            return;
        } else if (introPhase) {
            drawIntro();
            drawSoftKeyLabels(28, -1);
            return;
        } else {
            // Only the plain menu sets idleAllowed, which lets run() idle-wait; the dialog and the
            // intro screen keep the loop running.
            idleAllowed = true;
        }
        drawScreen();
        int offsetY = 43;
        int color = -1;
        int rkey = -1;
        boolean showUp = false;
        boolean showDown = false;

        // Right label matches what key 49 does: back in a submenu, resume in a level's menu, exit
        // at the root.
        if (menuHistoryPtr > 0) {
            rkey = 6;
        } else if (levelActive) {
            rkey = 9;
        } else {
            rkey = 8;
        }
        switch (menuMode) {
            case 0:
                for (int i = menuScrollTop; i < menuItemCount && (i - menuScrollTop) < visibleRows; i++) {
                    int item = menuItems[i];
                    int id = item << 2;
                    int type = tables[592 + id];
                    int parameter = tables[592 + (id | 1)];
                    int sw = tables[592 + (id | 2)];
                    int labelIndex = tables[592 + (id | 3)];
                    String label = labels[labelIndex];
                    int labelColor = 0xFFFFFF;

                    // Toggle items show ": " plus labels[10] when on and labels[11] when off.
                    if (type == 4) {
                        String pre = label + " : ";
                        if (options[parameter] == 1) {
                            label = pre + labels[10];
                        } else {
                            label = pre + labels[11];
                        }
                    }

                    // State 1 items are drawn grey; the selected entry's type chooses the left
                    // soft-key label.
                    if (sw == 1) {
                        labelColor = 0x666666;
                    } else if (i == selectedIndex) {
                        labelColor = 0xFFFFFF;
                        if (type == 4) {
                            color = 7;
                        } else if (type == 5) {
                            int sw1 = 0;
                            if (options[parameter] != 0) {
                                sw1 = 1;
                            }
                            // Type 5 chooses label 10 or 11 from its option.
                            color = 10 + sw1;
                        } else {
                            color = 5;
                        }
                    }
                    drawFlags = 0;
                    screenGraphics.setColor(labelColor);
                    drawText(1024, label, 64, offsetY, Graphics.HCENTER | Graphics.TOP);
                    offsetY += getFontHeight(1024);
                }
                if (menuScrollTop > 0) {
                    showUp = true;
                }
                if (menuScrollTop < (menuItemCount - visibleRows)) {
                    showDown = true;
                }
                drawScrollArrows(showUp, showDown);
                drawSoftKeyLabels(color, rkey);
                return;
            case 1:

                screenGraphics.setColor(0xFFFFFF);
                paintText(1024, 4, offsetY, helpScrollLine);

                if (helpScrollLine > 0) {
                    showUp = true;
                }
                if (helpScrollLine < lastPageLine) {
                    showDown = true;
                }
                drawScrollArrows(showUp, showDown);
                drawSoftKeyLabels(-1, rkey);
                return;

            case 2:
                drawEntryMenu(menuIdStack[menuHistoryPtr]);
                break;

            default:
                break;
        }
    }

    // rank of the score in the group's top ten, or -1 if it does not qualify
    private static int getScoreRank(int group, int score) {
        // Scores are reloaded when another group is asked for. A score only ranks when strictly
        // greater, so a tie does not take a slot; scoreColumns needs at least 10 entries.
        if (cachedSlot != group || scoreColumns == null) {
            // Loading replaces the cached set, so callers must not hold row indices across a
            // change of group.
            loadScores(group);
        }
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            if (score > scoreColumns[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts a score into the table of the given slot. A non-zero id that is
     * already listed with a lower score is moved instead of duplicated.
     */
    private static int insertScore(int slot, String name, int score, int level, int chunk, String message) {
        // The same reload rule as getScoreRank applies, so the set inserted into is the one named.
        if (cachedSlot != slot || scoreColumns == null) {
            loadScores(slot);
        }

        int insertPos = -1;
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            if (score > scoreColumns[i]) {
                if (chunk == 0) {
                    // Shift everything down one slot
                    for (int j = LEADERBOARD_SIZE - 2; j >= i; j--) {
                        for (int col = 0; col < COLUMN_COUNT; col++) {
                            scoreColumns[(j + 1) + col * LEADERBOARD_SIZE] = scoreColumns[j + col * LEADERBOARD_SIZE];
                        }
                        for (int col = 0; col < 2; col++) {
                            scoreTexts[(j + 1) + col * LEADERBOARD_SIZE] = scoreTexts[j + col * LEADERBOARD_SIZE];
                        }
                    }
                } else {
                    // Finds the row with the same id; the last match wins.
                    int existing = -1;
                    for (int j = 0; j < LEADERBOARD_SIZE; j++) {
                        if (scoreColumns[j + COLUMN_ID * LEADERBOARD_SIZE] == chunk) {
                            existing = j;
                        }
                    }
                    if (existing == -1) {
                        // Shift everything down one slot
                        for (int j = LEADERBOARD_SIZE - 2; j >= i; j--) {
                            for (int col = 0; col < COLUMN_COUNT; col++) {
                                scoreColumns[(j + 1) + col * LEADERBOARD_SIZE] = scoreColumns[j + col * LEADERBOARD_SIZE];
                            }
                            for (int col = 0; col < 2; col++) {
                                scoreTexts[(j + 1) + col * LEADERBOARD_SIZE] = scoreTexts[j + col * LEADERBOARD_SIZE];
                            }
                        }
                    } else if (existing >= i) {
                        // Shift items between existing..i-1 down by one
                        for (int k = existing - 1; k >= i; k--) {
                            // Example: an old entry at row 6 and a new rank of 2 move rows 2 to 5
                            // down to 3 to 6, overwriting the old entry.
                            for (int col = 0; col < COLUMN_COUNT; col++) {
                                scoreColumns[(k + 1) + col * LEADERBOARD_SIZE] = scoreColumns[k + col * LEADERBOARD_SIZE];
                            }
                            for (int col = 0; col < 2; col++) {
                                scoreTexts[(k + 1) + col * LEADERBOARD_SIZE] = scoreTexts[k + col * LEADERBOARD_SIZE];
                            }
                        }
                    } else {
                        // existing < i: this id already has a better entry
                        break;
                    }
                }

                scoreColumns[i] = score;
                // Temporary; the tie pass below rewrites every rank.
                scoreColumns[i + LEADERBOARD_SIZE] = i;
                scoreColumns[i + COLUMN_LEVEL * LEADERBOARD_SIZE] = level;
                // Seconds since the epoch.
                scoreColumns[i + COLUMN_TIME * LEADERBOARD_SIZE] = (int) (System.currentTimeMillis() / 1000L);
                scoreColumns[i + COLUMN_ID * LEADERBOARD_SIZE] = chunk;
                scoreTexts[i] = name;
                scoreTexts[i + LEADERBOARD_SIZE] = message == null ? "" : message;
                insertPos = i;
                break;
            }
        }

        if (insertPos < 0)
            return -1;

        // Recompute order values for ties
        int pos = 1;
        int prev = -1;
        // Equal scores share the earlier rank only when their id is non-zero. Example: scores 500,
        // 500, 400 with ids 7, 9, 0 get ranks 1, 1, 3; with ids 0 and 0 the two 500s get 1 and 2.
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            if (scoreColumns[i] != prev || scoreColumns[i + COLUMN_ID * LEADERBOARD_SIZE] == 0) {
                scoreColumns[i + LEADERBOARD_SIZE] = i + 1;
                prev = scoreColumns[i];
                pos = i + 1;
            } else {
                scoreColumns[i + LEADERBOARD_SIZE] = pos;
            }
        }

        saveScores();
        return insertPos;
    }

    /*-------------------------------------------------------------------------
     *  Load and decode a score set. Returns true when data was available.
     *------------------------------------------------------------------------*/
    private static boolean loadScores(int slot) {
        // Record format: the 50 ints column by column, then the 20 strings, matching saveScores.
        if (scoreColumns == null) {
            scoreColumns = new int[LEADERBOARD_SIZE * COLUMN_COUNT];
            scoreTexts = new String[LEADERBOARD_SIZE * 2];
        }

        cachedSlot = slot;
        // cachedSlot is set before reading, so even a failed read leaves the table marked as this
        // set.
        byte[] data = loadRecord(HIGH_SCORE_RECORD_PREFIX + cachedSlot);
        if (data != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadStream = new DataInputStream(loadBuffer);
                for (int i = 0; i < scoreColumns.length; i++) {
                    scoreColumns[i] = loadStream.readInt();
                }
                for (int i = 0; i < scoreTexts.length; i++) {
                    scoreTexts[i] = loadStream.readUTF();
                }
                loadBuffer = null;
                loadStream = null;
            } catch (Exception ex) {
                // A short or broken record is seeded again, as a missing one is.
                resetScores(slot);
                return false;
            }
            return true;
        }

        resetScores(slot);
        return false;
    }

    /**
     * Writes the cached set under "420" + cachedSlot; false when nothing is cached or the save
     * fails.
     */
    private static boolean saveScores() {
        if (cachedSlot < 0) {
            return false;
        }

        boolean success = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(saveBuffer);
            for (int i = 0; i < scoreColumns.length; i++) {
                recordWriter.writeInt(scoreColumns[i]);
            }
            for (int i = 0; i < scoreTexts.length; i++) {
                recordWriter.writeUTF(scoreTexts[i]);
            }
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            recordWriter = null;
            // Strings are written with writeUTF, so a null name would throw and the save would
            // report false.
            success = saveRecord(HIGH_SCORE_RECORD_PREFIX + cachedSlot, data);
        } catch (Exception ex) {

        }
        return success;
    }

    private static void resetAllSets() {
        int oldSet = cachedSlot;
        for (int i = 0; i < 2; i++) {
            resetScores(i);
        }
        // resetScores overwrites cachedSlot, so the previous slot number is put back. The table now
        // holds the last set's rows, so it is dropped and the next use reloads the slot.
        cachedSlot = oldSet;
        clearScores();
    }

    /*-------------------------------------------------------------------------
     *  Seed a set with defaults
     *------------------------------------------------------------------------*/
    private static void resetScores(int slot) {
        if (scoreColumns == null) {
            scoreColumns = new int[LEADERBOARD_SIZE * COLUMN_COUNT];
            scoreTexts = new String[LEADERBOARD_SIZE * 2];
        }

        cachedSlot = slot;

        // Fill simple ordering
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            scoreColumns[i + LEADERBOARD_SIZE] = i + 1;
            // Defaults come from getDefaultScore, with level 0 and the default names.
            scoreColumns[i] = getDefaultScore(slot, i);
            scoreColumns[i + COLUMN_LEVEL * LEADERBOARD_SIZE] = getDefaultLevel();
            scoreTexts[i] = getDefaultName(i);
            scoreColumns[i + COLUMN_ID * LEADERBOARD_SIZE] = 0;
            scoreColumns[i + COLUMN_TIME * LEADERBOARD_SIZE] = (int) (System.currentTimeMillis() / 1000L);
            scoreTexts[i + LEADERBOARD_SIZE] = "";
        }

        // Persist immediately
        saveScores();
    }

    /*-------------------------------------------------------------------------
     *  Drop the in-memory score table (does not touch persisted scores)
     *------------------------------------------------------------------------*/
    private static void clearScores() {
        // Drops only the in-memory copy; the records stay in the store.
        if (scoreColumns != null) {
            for (int i = 0; i < LEADERBOARD_SIZE * 2; i++) {
                scoreTexts[i] = null;
            }
            // insertScore, getScoreRank and formatScores also check for a null table, so they
            // reload after this call.
            scoreColumns = null;
            scoreTexts = null;
            return;
        }
    }

    /*-------------------------------------------------------------------------
     *  Render score rows as markup text (rank, name, score per row)
     *------------------------------------------------------------------------*/
    private static String formatScores(int slot) {
        // Builds markup text for computeLayout, one row per line of the table.
        if (cachedSlot != slot || scoreColumns == null) {
            loadScores(slot);
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < LEADERBOARD_SIZE; i++) {
            // Character 20 switches to left alignment before rank and name, and character 21 to
            // right alignment before the score, so each score sits at the right edge of its line.
            sb.append('\u0014');
            sb.append(scoreColumns[i + LEADERBOARD_SIZE]);
            sb.append(' ');
            sb.append(scoreTexts[i]);
            sb.append('\u0015');
            sb.append(scoreColumns[i]);
        }
        return sb.toString();
    }

    /*-------------------------------------------------------------------------
     *  Lay out text and count the pages for the given visible height
     *------------------------------------------------------------------------*/
    private static void layoutPages(int fontId, String text, int width, int availableHeight, boolean saveParams) {
        // Lays the text out centred in width minus 2, then counts pages from the line tops.
        computeLayout(-1, fontId, text, width - 2, availableHeight, saveParams, true);

        // Approximate number of lines per page
        linesPerPage = availableHeight / getFontHeight(fontId);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;

        // firstVisibleLine serves as the start of the running page here and ends at the start of the
        // last page. layoutInBox resets it.
        for (int i = 1; i < lineEntryCount; i++) {
            if (lineTops[i] - lineTops[firstVisibleLine] > visibleHeight) {
                firstVisibleLine = i - 1;
                pageCount++;
            }
        }
        // linesToLastPage is one past the index of the first line of the last page.
        lastPageLine = linesToLastPage - 1;
    }

    /*-------------------------------------------------------------------------
     *  Build the word-wrapped layout list used by the paint routines
     *------------------------------------------------------------------------*/
    private static void computeLayout(int badge, int fontId, String text, int width, int maxSpan, boolean saveParams, boolean centered) {
        // Walks the text once, writing six-short runs per placed span into layoutRuns, four-short
        // entries per image into imageRuns and one lineTops entry per line. Alignment shifts each
        // finished segment, vertical centring applies to each finished line, and floating images
        // narrow the lines beside them until floatBottom.
        firstVisibleLine = 0;
        lineEntryCount = 0;
        int lastTick = (int) System.currentTimeMillis();
        layoutReady = false;

        if (saveParams) {
            savedBadge = badge;
            savedFontId = fontId;
            savedWidth = width;
            savedSpan = maxSpan;
            savedText = text;
            savedCentered = centered;
        }
        layoutBadge = badge;
        layoutText = text;
        visibleHeight = maxSpan;
        layoutRunCount = 0;
        linesToLastPage = 0;
        widestLine = 0;

        int runCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontId);
        int spaceWidth = getTextWidth(fontId, " ");
        int lineHeight = 0;
        // Centred text starts in alignment 2; markup characters 20, 21 and 22 switch to 0 left, 1
        // right and 2 centre.
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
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
            if ((!levelActive || !inGame && levelActive) && (int) (System.currentTimeMillis() - lastTick) > 250) {
                // This runs at most every 250 ms unless levelActive and inGame are both set.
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
                    // A hard break also clears any floating image, first moving lineY below it.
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
                    // Digits are read up to ':' with no other check, so a tag must end with ':'.
                    // Example: character 19 followed by "12:" gives 12.
                    for (; text.charAt(pos) != ':'; pos++) {
                        number = number * 10 + (text.charAt(pos) - '0');
                    }
                    pos++;
                    // Characters 19 and 27 become single negative marker entries in layoutRuns; 25
                    // and 28 place images. Example: font 1 is stored as -2 and colour 2 as -(2 + 1
                    // + 16383) = -16386, which paintText decodes back.
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // colour change
                            layoutRuns[runCount++] = (short) -(number + 1 + 16383);
                            break;
                        }
                        // font change
                        layoutRuns[runCount++] = (short) -(number + 1);
                        spaceWidth = getTextWidth(fontId = getMarkupFont(), " ");
                        fontHeight = getFontHeight(fontId);
                        if (cursorX == lineStartX) {
                            // Font tags are measured with getMarkupFont()'s font whatever their
                            // number, and the new line height is adopted only while nothing has
                            // been placed on the line yet.
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    // Image size comes packed as width << 16 | height: 0xB0008 is 11 wide and 8
                    // high.
                    int size = getLabelSize(number);
                    int imageWidth = size >> 16 & 0xFFFF;
                    int imageHeight = size & 0xFFFF;
                    if (ch == '\u0019') {
                        // inline image
                        itemX = cursorX;
                        // An inline image that overruns the line moves to the next one, unless it
                        // is wider than the whole width, in which case it stays.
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
                        switch (align) {
                            case 0:
                                // Left floats push text right by the image width, right floats
                                // pull the line end in, and centred floats take whole lines,
                                // adding a lineTops entry for each font height the image covers.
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
                                    lineTops[lineCount] = (short) (lineY + y);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // Lines above floatBottom keep the narrowed margins; the 2 adds a small
                        // gap below the image.
                        floatBottom = lineY + imageHeight + 2;
                        imageRuns[imgCount++] = (short) number;
                        imageRuns[imgCount++] = (short) itemX;
                        imageRuns[imgCount++] = (short) lineY;
                        imageRuns[imgCount++] = (short) imageHeight;
                        imgAlignYStart = imgCount;
                        imgAlignXStart = imgCount;
                        break;
                    }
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
                    // Switching from right to left in centred text, or from centre to anything
                    // else, ends the line once something is on it.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    // A space adds width only after the line's first item, and runs of spaces
                    // collapse into one.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default: {
                    // Steps back to the word's first character; the loop below scans to its end.
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = lineRight - cursorX;
                    int breakAfter = 0;
                    int wrapWidth = wrapRight - wrapLeft;
                    for (; pos <= length; pos++) {
                        int next = pos == length ? -1 : text.charAt(pos);
                        if (next == 32 || next == 10 || next == 9
                                || next >= 19 && next <= 28 || next == -1) {
                            int fw;
                            if ((fw = getTextWidth(fontId, text.substring(wordStart, pos))) > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    if (next == 32 && fw - wordWidth < wrapWidth) {
                                        breakAfter = 1;
                                    }
                                    break;
                                }
                                if (available < wrapWidth && fw < wrapWidth) {
                                    pos = wordStart;
                                    lineBreak = 1;
                                    break;
                                }
                                // word longer than the line: split it
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = getTextWidth(fontId, text.substring(wordStart, pos));
                                for (; partWidth < available; partWidth = getTextWidth(fontId, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                if (wordStart == --pos) {
                                    if (partWidth < wrapWidth) {
                                        lineBreak = 1;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = getTextWidth(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = fw;
                            if (next != 32) {
                                for (; text.charAt(pos - 1) == ' '; pos--) {}
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = getTextWidth(fontId, text.substring(wordStart, pos));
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
                        // most 150 text runs, lineTops 150 line entries and imageRuns 20 images,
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
            if (pos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (widestLine < cursorX) {
                    widestLine = cursorX;
                }
                if (align != 0) {
                    // shift the finished segment horizontally
                    int shift = lineRight - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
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
                        widestLine = lineRight;
                        cursorX = lineStartX;
                        lineRight = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        lineRight -= lineEndX;
                    }
                } else {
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
                lineTops[lineCount] = (short) lineY;
                lineCount++;
            }
        }

        while (lineY <= floatBottom) {
            lineY += fontHeight;
            lineTops[lineCount] = (short) lineY;
            lineCount++;
        }
        textHeight = lineY;
        layoutRunCount = runCount;
        imageRunCount = imgCount;
        lineEntryCount = lineCount;

        // find the first line of the last page
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[lineEntryCount - 1] - lineTops[lineCount - 1] > maxSpan) {
                lineCount++;
                break;
            }
        }

        linesToLastPage = lineCount;
        layoutReady = true;
        loadingPending = false;
    }

    private static void paintText(int fontId, int baseX, int baseY, int topLine) {
        if (!layoutReady) {
            return;
        }

        int col = screenGraphics.getColor();
        int saveFont = fontId;
        int index = 0;
        short top = lineTops[topLine];

        while (index < layoutRunCount) {
            if (layoutRuns[index] >= 0) {
                int dy = layoutRuns[index + 3] - top;
                if (dy >= 0 && dy <= visibleHeight - layoutRuns[index + 5]) {
                    int y = dy + baseY;
                    int x = baseX + layoutRuns[index + 2];
                    short start = layoutRuns[index];

                    drawText(fontId, layoutText.substring(start, start + layoutRuns[index + 1]), x, y, Graphics.TOP | Graphics.LEFT);
                } else if (dy >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int code = -layoutRuns[index] - 1;
            if (code < 16383) {
                fontId = code == 0 ? saveFont : getMarkupFont();
            } else {
                code -= 16383;
                screenGraphics.setColor(code == 0 ? col : getMarkupColor(code));
            }
            index++;
        }

        // render images
        for (int i = 0; i < imageRunCount; i += 4) {
            int dy = imageRuns[i + 2] - top;
            if (dy >= -imageRuns[i + 3] && dy < visibleHeight) {
                int x = baseX + imageRuns[i + 1];
                drawValueCell(imageRuns[i], x, dy + baseY);
            } else if (dy >= 0) {
                break;
            }
        }

        screenGraphics.setColor(col);
    }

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
        if (th < boxHeight) {
            textY = textY + (boxHeight >> 1) - (th >> 1);
        }

        if (align != 0) {
            // vertical align, only for single page text
            if (pageCount == 1) {
                int verticalSpace = height - (vpadding << 1) - th;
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
            int horizontalSpace = width - (hpadding << 1) - widestLine;
            // widestLine is the widest line. For example, an inner width of 112 with widest line 80
            // leaves 32, so the box moves in 16 and becomes 80 wide before the padding is added
            // back.
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += horizontalSpace >> 1;
                boxWidth -= horizontalSpace;
            } else if ((align & 1) != 0) {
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
        firstVisibleLine = 0;
    }

    private static boolean turnPage(int direction) {

        // forward -> page direction
        if (direction == 1) {

            // get next page according to y
            for (int i = firstVisibleLine + 1; i < lineEntryCount; i++) {

                if (lineTops[i] - lineTops[firstVisibleLine] > visibleHeight) {
                    i = i - 1;

                    if (firstVisibleLine != i) firstVisibleLine = i;
                    else firstVisibleLine += 1;
                    return true;
                }
            }
        }

        // back - page direction
        if (direction == 3) {
            if (firstVisibleLine == 0) {
                return false;
            }

            int cur = firstVisibleLine;
            while (true) {
                if (firstVisibleLine <= 0) {
                    firstVisibleLine = 0;
                    return true;
                }

                firstVisibleLine -= 1;
                if (lineTops[cur] - lineTops[firstVisibleLine] > visibleHeight) {
                    firstVisibleLine += 1;
                    if (cur == firstVisibleLine) --firstVisibleLine;
                    return true;
                }
            }
        }

        return false;
    }

    private static String editText(String question, String initialValue, int row, int maxlen) {
        entryPrompt = question;
        entryLeftKey = row;
        charData = loadBytes(0, 0, 51, null);
        charOffsets = loadBytes(0, 51, 11, null);
        entryMaxLength = maxlen;
        if (initialValue == null) {
            playerName = "";
        } else {
            playerName = initialValue;
        }
        tapIndex = 0;
        textEntryActive = true;
        finished = false;
        // No pending multi-tap key. lastTapTime starts the 1000 timeout from now.
        pendingDigit = -1;
        lastTapTime = gameTime;
        // inGame is forced off while editing and restored on exit.
        boolean wasInGame = inGame;
        inGame = false;
        resetKeys();
        redrawNeeded = true;
        while (!finished && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTiming();
            flushKeyEvents();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            // Yields until the canvas is ready and keyArrived stays false across a yield, so the
            // next input pass follows the requested redraw.
            do {
                keyArrived = false;
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } while (!canvasReady || keyArrived);
            // redrawNeeded is true only during the first pass of the loop.
            redrawNeeded = false;
        }
        charData = null;
        charOffsets = null;
        textEntryActive = false;
        inGame = wasInGame;
        return playerName;
    }

    // Multi-tap text entry: repeated presses of the same digit key within a second cycle its characters.
    private static void handleTextKey(int kc) {
        if (keyMatches(kc, 52)) {
            pendingDigit = -1;
            return;
        }
        int digit;
        if ((digit = keyToDigit(kc)) != -1) {
            if (pendingDigit == digit && (gameTime - lastTapTime) < 1000) {
                if (++tapIndex == charOffsets[digit + 1] - charOffsets[digit]) {
                    tapIndex = 0;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                playerName = playerName + (char) charData[charOffsets[digit] + tapIndex];
            } else if (pendingDigit != digit || (gameTime - lastTapTime) >= 1000) {
                tapIndex = 0;
                // At the length limit entryMaxLength, a new character replaces the last one rather than
                // being refused.
                if (playerName.length() == entryMaxLength) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                playerName = playerName + (char) charData[charOffsets[digit] + tapIndex];
            }
            lastTapTime = gameTime;
            pendingDigit = digit;
            return;
        }
        if (keyMatches(kc, 196625)) {
            finished = true;
            return;
        }
        if (keyMatches(kc, 49)) {
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                tapIndex = 0;
                blinkState = true;
            }
            lastTapTime = gameTime;
            pendingDigit = -1;
        }
    }

    /**
     * tables[36 + f - 3] gives where font f's character list starts, at base 38. The next
     * font's start bounds the list, so font indices begin at 3. Characters not in the list map to
     * glyph 0.
     */
    private static int charIndex(int fontIndex, char c) {
        for (int i = 0; i < tables[36 + (fontIndex + 1 - 3)] - tables[36 + (fontIndex - 3)]; i++) {
            if (tables[38 + (tables[36 + (fontIndex - 3)] + i)] == c) {
                return i;
            }
        }
        return 0;
    }

    private static int bitmapStringWidth(int fontIndex, String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            int idx = charIndex(fontIndex, text.charAt(i));
            total += dataTable[tables[30 + (fontIndex - 3)] + idx];
        }
        return total;
    }

    private static void drawString(int fontIndex, String text, int startX, int baseY) {
        int x = startX;
        for (int i = 0; i < text.length(); i++) {
            int idx = charIndex(fontIndex, text.charAt(i));
            byte spriteId;
            if ((spriteId = dataTable[694 + (tables[680 + (fontIndex - 3)] + idx)]) > 0) {
                drawSprite(spriteId - 1, x + dataTable[224 + (tables[32 + (fontIndex - 3)] + idx)], baseY + dataTable[448 + (tables[34 + (fontIndex - 3)] + idx)], 20, 0);
            }
            x += dataTable[tables[30 + (fontIndex - 3)] + idx];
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
        long x1 = 1073741824L;
        long x2 = 1073660973L;
        int shift = 30 - amplitude;
        int offset = invert ? 512 / 4 : 0;
        table[offset + 0] = (short) (x1 >> shift);
        table[offset + 1] = (short) (x2 >> shift);
        for (int i = 2; i < 512 / 4; i++) {
            long x0 = (x2 * 2147321946L >> 30) - x1;
            table[((offset + i) & (512 - 1))] = (short) (x0 >> shift);
            x1 = x2;
            x2 = x0;
        }
        for (int i = (512 / 4 - 1); i >= 0; i--) {
            table[((offset + (512 / 2) - i) & (512 - 1))] = (short) (-table[(offset + i) & (512 - 1)]);
        }
        for (int i = (512 / 2 - 1); i > 0; i--) {
            table[((offset + (512 / 2) + i) & (512 - 1))] = (short) (-table[(offset + i) & (512 - 1)]);
        }
        return table;
    }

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
        return groupDigits(n + "", sep);
    }

    private static void drawNameEntry() {
        drawBackdrop();
        drawFramedPanel(4, 62 - getFontHeight(0), 128 - 8, 36 + getFontHeight(0) * 2, false);
        screenGraphics.setColor(0x00FFFFFF);
        drawText(0, entryPrompt, 128 / 2, 78, 1 | 32);
        drawText(0, playerName + '_', 128 / 2, 82, 16 | 1);
        drawSoftKeyLabels(entryLeftKey, 56);
    }

    private static void advanceLoadingScreen() {
        if (lastFrameTime > gameTime) {
            lastFrameTime = gameTime - 1000;
        }
        if (gameTime - lastFrameTime > 200) {
            waitForPaint();
            lastFrameTime = gameTime;
            blinkFrame++;
            if (blinkFrame >= 5) {
                blinkFrame = 0;
            }
        }
    }

    private static void drawButtons() {
        screenGraphics.setColor(0x003ECCFF);
        screenGraphics.fillRect(0, 0, 128, 160);
        int x = 13 + 8;
        for (byte i = 0; i < 5; i++) {
            if (baseImagesLoaded) {
                int frame = 2;
                if (i == blinkFrame) {
                    frame++;
                }
                drawSprite(frame, x, 80, 6, 0);
            } else {
                screenGraphics.setColor(i == blinkFrame ? 0x00FFFF00 : 0x00CCCCCC);
                screenGraphics.fillRect(x, 73, 13 + 1, 13 + 1);
            }
            x += 13 + 5;
        }
    }

    private static void initGame() {
        treeFrames = loadInts(0, 61 * 2, 52, null);
        scoreSlot = 0;
        introTimer = 0;
        loadSave();
        showSky = true;
        getFontHeight(0);
        getFontHeight(0);
        cloudX = 0;
        cloudFlip = false;
        cloudY = 30;
        cloudSpeed = 80;
        birdX = 0;
        birdY = 50 + 2;
        birdSpeed = 70;
        resetBandHeight();
    }

    private static void resetBandHeight() {
        bandHeight = 2;
        if (bandHeight < 0) {
            bandHeight = 1;
        }
    }

    private static void onMenuAction(int action) {
        if (action == 1) {
            showSky = false;
            resetState();
            // options[3] marks that mode 4 has already been shown. Only the first new game uses
            // it, and later ones go to mode 0.
            if (options[3] == 0) {
                gameMode = 4;
                options[3] = 1;
            } else {
                gameMode = 0;
            }
            resumeRequested = true;
            tables[594] = 0;
        }
        if (action == 17) {
            gameMode = 1;
            resumeRequested = true;
        }
        if (action == 0) {
            gameMode = 0;
            resumeRequested = true;
        }
        if (action == 16) {
            resetAllSets();
            resetState();
            options[3] = 0;
            saveOptions();
        }
        if (action == 12) {
            showSky = true;
            resumeRequested = true;
            requestLeaveLevel();
            coins += pendingCoins;
            pendingCoins = 0;
            stopMusic();
            playSound(0, 200, 0);
        }
    }

    /**
     * upgradeLevels must already be allocated (see initState), and options needs at least 15
     * entries. Saves both records afterwards.
     */
    private static void resetState() {
        careerScore = 0;
        coins = 0;
        pendingCoins = 0;
        careerStage = 0;
        livesLeft = 3;
        shopIntroShown = false;
        for (byte i = 0; i < upgradeLevels.length; i++) {
            upgradeLevels[i] = 0;
        }
        for (short i = 4; i < 15; i++) {
            options[i] = 0;
        }
        saveOptions();
        saveGame(0);
        tables[594] = 2;
        tables[597] = 0;
    }

    /**
     * Record "brg" is 13 bytes: stage byte, coins short, careerScore int, lives byte, four upgradeLevels
     * bytes and a boolean. The order must match saveGame.
     */
    private static void loadSave() {
        byte[] data = loadRecord("brg");
        careerStage = 0;
        pendingCoins = 0;
        // A missing record keeps the current coins and careerScore. A read that fails midway keeps
        // whatever fields were read before the failure.
        if (data != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadStream = new DataInputStream(loadBuffer);
                careerStage = loadStream.readByte();
                coins = loadStream.readShort();
                careerScore = loadStream.readInt();
                livesLeft = loadStream.readByte();
                upgradeLevels[0] = loadStream.readByte();
                upgradeLevels[1] = loadStream.readByte();
                upgradeLevels[2] = loadStream.readByte();
                upgradeLevels[3] = loadStream.readByte();
                shopIntroShown = loadStream.readBoolean();
                loadBuffer = null;
                loadStream = null;
            } catch (Exception ex) {
            }
        }
        if (careerStage > 0 && careerStage < 25) {
            tables[594] = 0;
            tables[597] = 1;
        }
    }

    private static void saveGame(int level) {
        try {
            saveBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(saveBuffer);
            recordWriter.writeByte(level);
            recordWriter.writeShort(coins);
            recordWriter.writeInt(careerScore);
            recordWriter.writeByte(livesLeft);
            recordWriter.writeByte(upgradeLevels[0]);
            recordWriter.writeByte(upgradeLevels[1]);
            recordWriter.writeByte(upgradeLevels[2]);
            recordWriter.writeByte(upgradeLevels[3]);
            recordWriter.writeBoolean(shopIntroShown);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            recordWriter = null;
            saveRecord("brg", data);
        } catch (Exception ex) {
        }
        tables[597] = 1;
    }

    private static void startIntro() {
        playSound(0, 200, 0);
        introTimer = 0;
    }

    private static void drawIntro() {
        screenGraphics.setColor(0x00FFFFFF);
        screenGraphics.fillRect(0, 0, 128, 160);
        if (introTimer < 2000) {
            drawSprite(34, 64, 80, 3, 0);
        } else if (introTimer < 4000) {
            drawSprite(35, 64, 80, 3, 0);
        } else if (introTimer < 6000) {
            drawSprite(36, 64, 80, 3, 0);
        } else {
            instance.keyPressed(tables[17] - 56);
        }
        introTimer += frameDelta;
    }

    private static void drawScreen() {
        boolean shouldDrawMenuOptions = true;
        if (confirmOpen || menuIdStack[menuHistoryPtr] != 0) {
            shouldDrawMenuOptions = false;
        }
        if ((inGame || !levelActive) && ((menuMode == 0 || menuMode == 1) || menuIdStack[menuHistoryPtr] == 6)) {
            if (showSky) {
                drawSky();
                if (shouldDrawMenuOptions) {
                    drawSprite(1, 128 / 2, 2, 1 | 16, 0);
                }
                if (menuIdStack[menuHistoryPtr] == 8 || menuIdStack[menuHistoryPtr] == 9 || menuIdStack[menuHistoryPtr] == 10 || menuIdStack[menuHistoryPtr] == 11 || menuIdStack[menuHistoryPtr] == 3) {
                    drawBoardPanel(-6, 34, 128 + 12, (160 - 1) - getFontHeight(0) - 10 - 43 + 18);
                }
            } else {
                screenGraphics.setColor(0x005CB4C2);
                screenGraphics.fillRect(0, 0, 128, 160);
            }
        } else {
            drawGradient();
        }
        if (highlightY > 0) {
            screenGraphics.setColor(0x00FF7A00);
            screenGraphics.fillRect(0, highlightY, 128, highlightY + getFontHeight(1024) - highlightY - 1);
            screenGraphics.setColor(0);
            drawHLine(0, highlightY - 1, 128);
            drawHLine(0, highlightY + getFontHeight(1024) - 1, 128);
            screenGraphics.setColor(0x00FFFF89);
            drawHLine(0, highlightY - 2, 128);
            drawHLine(0, (highlightY + getFontHeight(1024)), 128);
        }
        if (confirmOpen || menuIdStack[menuHistoryPtr] == 0 || menuIdStack[menuHistoryPtr] == 6) {
            return;
        } else {
            screenGraphics.setColor(0x00FFFFFF);
        }
        if (shouldDrawMenuOptions) {
            drawText(1024, labels[menuParam], 128 / 2, (43 - getFontHeight(0)) / 2, 1 | 16);
        } else {
            drawText(1024, labels[menuParam], 128 / 2, (43 - getFontHeight(0)) / 2, 1 | 16);
        }
    }

    private static void drawSky() {
        screenGraphics.setColor(0x003ECCFF);
        screenGraphics.fillRect(0, 0, 128, 56);
        cloudX += cloudSpeed * frameDelta;
        if (cloudX > 128 << 12) {
            cloudX = -((24 + 20) << 12);
            cloudY = 30 - nextRandom() % 10;
            cloudSpeed = 40 + nextRandom() % 40;
            cloudFlip = !cloudFlip;
        }
        birdX += (birdSpeed >> 1) * frameDelta;
        if (birdX > 128 << 12) {
            birdX = -(86 << 12);
            birdY = 50 + 2 - (nextRandom() % 5);
            birdSpeed = 40 + nextRandom() % 40;
        }
        drawSprite(47, birdX >> 12, birdY, 6, 0);
        drawSprite(46, cloudX >> 12, cloudY, 6, cloudFlip ? 4 : 0);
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
        // Cycles the first 13 entries of treeFrames, changing frame every 512 units of gameTime.
        drawSprite(treeFrames[(gameTime >> 9) % 13], x + 9, y + 11, 20, 0);
    }

    /**
     * Draws bands outward from row 80 both up and down, each bandHeight tall. bandHeight must
     * stay positive or the loop never ends.
     */
    private static void drawGradient() {
        screenGraphics.setColor(0x005CB4C2);
        int red = 92;
        int green = 180;
        int blue = 194;
        int height = 80;
        for (int step = 0; step < height + bandHeight; step += bandHeight) {
            screenGraphics.fillRect(0, height - step, 128, bandHeight);
            screenGraphics.fillRect(0, height + step, 128, bandHeight);
            int r = 0;
            int g = 0;
            int b = 0;
            if (red != 0) {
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
            screenGraphics.setColor((r << 16) + (g << 8) + b);
        }
    }

    private static void onAction(int action) {
        if (action == 6) {
            drawScores();
        }
    }

    private static void drawEntryMenu(int screen) {
        if (screen == 6) {
            screenGraphics.setColor(0x00FFFFFF);
            // scoreSlot selects between two pages, 0 and 1. The arrow points toward the other
            // page.
            drawText(1024, labels[22 + scoreSlot], 128 / 2, (43 - getFontHeight(0)) / 2, 1 | 16);
            if (blinkState) {
                if (scoreSlot == 0) {
                    drawSprite(0, 128 - 4, (43 - getFontHeight(0)) / 2 + getFontHeight(0) / 2, 10, 3);
                } else {
                    drawSprite(0, 4, (43 - getFontHeight(0)) / 2 + getFontHeight(0) / 2, 6, 1);
                }
            }
            screenGraphics.setColor(0x00FFFFFF);
            paintText(boxFontId, textX, textY, firstVisibleLine);
            boolean hasPrev = false;
            if (firstVisibleLine > 0) {
                hasPrev = true;
            }
            boolean hasNext = false;
            // Arrows are shown only when an earlier or later page exists.
            if (firstVisibleLine < linesToLastPage - 1) {
                hasNext = true;
            }
            drawScrollArrows(hasPrev, hasNext);
            drawSoftKeyLabels(-1, 6);
        }
    }

    private static void handleKey(int keyCode, int screen) {
        if (screen == 6) {
            if (keyMatches(keyCode, 131078)) {
                if (scoreSlot == 0) {
                    scoreSlot = 1;
                    drawScores();
                }
            } else if (keyMatches(keyCode, 131076) && scoreSlot == 1) {
                scoreSlot = 0;
                drawScores();
            }
            if (keyMatches(keyCode, 131072)) {
                turnPage(3);
            }
            if (keyMatches(keyCode, 131074)) {
                turnPage(1);
            }
            if (keyMatches(keyCode, 49) || keyMatches(keyCode, 131083)) {
                openPreviousScreen();
            }
        }
    }

    private static String getLabel(int item) {
        if (item == 1) {
            return labels[39];
        }
        if (item == 16) {
            return labels[38];
        }
        return null;
    }

    private static void initState() {
        sineTable = buildWaveTable(14, true);
        lastFrameTime = gameTime;
        blinkFrame = 0;
        upgradeLevels = new byte[4];
        pendingUpgrades = new byte[4];
        skillMenuKey = 50;
        pauseKey = 49;
    }

    private static void initLevel() {
        lifeLost = false;
        livesBlinkEnd = 0;
        tables[622] = 2;
        tables[658] = 2;
        backdropSprites = loadInts(0, 31 * 2, 60, null);
        skillMenuIndex = 0;
        skillMenuState = 0;
        exitRequested = false;
        loadTexts(3);
        loadImageGroup(3);
        levelTargets = loadShorts(0, 119 * 2, 50, null);
        mapNodes = loadShorts(0, 495, 4 * 31, null);
        sparkleGems = loadBytes(0, 492, 3, null);
        gems = new byte[64];
        cellFlags = new byte[64];
        cellTimers = new short[64];
        nextTiles = new byte[8];
        cellGroups = new byte[64];
        messageQueue = new byte[3];
        flyingGems = new byte[64];
        flightTargets = new short[64];
        needIconPositions = new short[4 * 7];
        heroState = new int[10];
        heroGemNeeds = new int[14];
        eventQueue = new short[3];
        initParticles();
        for (byte i = 0; i < messageQueue.length; i++) {
            messageQueue[i] = -1;
        }
        upgradePrices = loadShorts(0, 180 * 2, 8 * 6, null);
        barColors = loadInts(0, 408, 84, null);
        colorUnlockTable = loadBytes(0, 288, 8 * 7, null);
        colorOffsets = loadShorts(0, 172 * 2, 16, null);
        cellSize = 11;
        initLayout();
        needsPanelHeight = getFontHeight(0) > 5 ? (short) (getFontHeight(0) + 5 + 2) : (short) 12;
        swapReverted = false;
        heroDuration = 60000;
        heroArrivalTimer = 375;
        slotCount = 0;
        // slotCount is the sum of the last seven entries of colorUnlockTable. heroItems holds two bytes
        // per slot.
        for (byte i = 0; i < 1 + 6; i++) {
            slotCount = (byte) (slotCount + colorUnlockTable[colorUnlockTable.length - 1 - i]);
        }
        heroItems = new byte[slotCount * 2];
        currentSound = -1;
        fadeTimer = -1;
        leavingLevel = false;
        if (gameMode == 0) {
            openMap(careerStage, false);
        } else if (gameMode == 1) {
            initLevel((byte) 0, (byte) 1);
        } else if (gameMode == 4) {
            canAct = false;
            initLevel((byte) 0, (byte) 4);
        }
    }


    private static void resetLevel() {
        tables[622] = 0;
        tables[658] = 0;
        backdropSprites = null;
        levelTargets = null;
        unloadImageGroup(3);
        unloadTexts(3);
        gems = null;
        cellFlags = null;
        cellTimers = null;
        cellGroups = null;
        nextTiles = null;
        heroState = null;
        heroGemNeeds = null;
        messageQueue = null;
        eventQueue = null;
        flyingGems = null;
        flightTargets = null;
        needIconPositions = null;
        heroItems = null;
        sparkleGems = null;
        colorUnlockTable = null;
        colorOffsets = null;
        upgradePrices = null;
        barColors = null;
        mapNodes = null;
        freeParticles();
        // Leaving mode 1, or leaving from phase 5 or 6, queues selection 6.
        if ((gameMode == 1) || (phase == 6) || (phase == 5)) {
            setPendingSelection(6);
        }
        showSky = true;
    }

    private static void requestLeaveLevel() {
        leavingLevel = true;
    }

    /**
     * Expects the per-level arrays, levelTargets, upgradeLevels and colorUnlockTable to be
     * allocated. Mode 0 derives goals and unlocks from level, while modes 1 and 4 use fixed
     * values.
     */
    private static void initLevel(byte level, byte mode) {
        gameMode = mode;
        phase = -1;
        score = 0;
        bankedScore = 0;
        displayedGain = 0;
        gainTimer = 0;
        playTime = 0;
        eventQueueTimer = 0;
        firstHeroAhead = false;
        scrollTextY = 655360;
        skillMenuState = 0;
        playStarted = false;
        for (byte i = 0; i < eventQueue.length; i++) {
            eventQueue[i] = -1;
        }
        eventQueueTimer = 0;
        if (gameMode == 0) {
            careerStage = level;
            firstGoal = levelTargets[careerStage];
            goalHigh = (short) (firstGoal << 1);
            if (careerStage >= 8) {
                playTimeLimit = 180000;
            } else {
                playTimeLimit = 180000 - ((8 - careerStage) * 11250);
            }
            boostCharges = upgradeLevels[1];
            // Each step of upgradeLevels[3] or upgradeLevels[2] cuts the cost by 5. For example,
            // upgradeLevels[3] of 2 gives a skill one cost of 80.
            skillOneCost = (short) (90 - (upgradeLevels[3] * 5));
            skillTwoCost = (short) (60 - (upgradeLevels[2] * 5));
            colorRows = (byte) (upgradeLevels[0] + 2);
            if (colorRows < 3) colorRows = 3;
            colorCount = (byte) ((level / 5) + 4);
            if (colorCount < 7) {
                for (int row = colorRows - 1; row > 0; row--) {
                    for (int color = 0; color < 7; color++) {
                        if ((colorUnlockTable[(row * 7) + color] > 0) && (colorCount < color + 1)) {
                            colorCount = (byte) (color + 1);
                        }
                    }
                }
            } else {
                colorCount = 7;
            }
            skillOneUnlocked = false;
            skillTwoUnlocked = false;
            if (level >= 1) {
                boostCharges++;
            }
            if (level >= 2) {
                skillTwoUnlocked = true;
            }
            if (level >= 3) {
                skillOneUnlocked = true;
            }
        } else if (gameMode == 1) {
            loadScores(0);
            firstGoal = (short) scoreColumns[9];
            goalHigh = (short) scoreColumns[0];
            clearScores();
            playTimeLimit = 180000;
            skillOneUnlocked = true;
            skillTwoUnlocked = true;
            boostCharges = 7;
            skillOneCost = 60;
            skillTwoCost = 30;
            colorRows = 6;
            colorCount = 4;
            for (int row = colorRows - 1; row > 0; row--) {
                for (int color = 0; color < 7; color++) {
                    if ((colorUnlockTable[(row * 7) + color] > 0) && (colorCount < color + 1)) {
                        colorCount = (byte) (color + 1);
                    }
                }
            }
        } else if (gameMode == 4) {
            firstGoal = 0;
            goalHigh = 0;
            playTimeLimit = 0;
            skillOneUnlocked = false;
            skillTwoUnlocked = false;
            boostCharges = 0;
            skillOneCost = 0;
            skillTwoCost = 0;
            colorRows = 1;
            colorCount = 3;
        }
        for (byte i = 0; i < gems.length; i++) {
            gems[i] = -1;
            cellFlags[i] = 0;
            cellTimers[i] = -1;
            cellGroups[i] = -1;
            flyingGems[i] = -1;
            flightTargets[i] = -1;
            // needIconPositions has 28 entries and nextTiles one per column, hence these guards.
            if (i < 28) needIconPositions[i] = -1;
            if (i < 8) nextTiles[i] = -1;
        }
        for (byte i = 0; i < heroState.length; i++) {
            heroState[i] = -1;
        }
        for (byte i = 0; i < heroGemNeeds.length; i++) {
            heroGemNeeds[i] = -1;
        }
        for (byte i = 0; i < messageQueue.length; i++) {
            messageQueue[i] = -1;
        }
        for (byte i = 0; i < heroItems.length; i++) {
            heroItems[i] = -1;
        }
        while (findMatchGap(false) == 0) {
            fillBoard();
        }
        messageState = 0;
        goalBannerTimer = -1;
        heroesCleared = 0;
        skillTwoClears = 0;
        skillOneClears = 0;
        bonusMultiplier = 0;
        skillTwoCharge = 0;
        skillOneCharge = 0;
        bombCounter = 0;
        skillIconFrame = 0;
        skillIconTimer = 0;
        bonusTime = 0;
        bonusType = -1;
        thirdIconTimer = -1;
        secondIconTimer = -1;
        boostFirstHero = true;
        targetFirstHero = true;
        bonusAOn = true;
        skillTwoOnFirstHero = true;
        firstIconTimer = -1;
        cellEffectTimer = -1;
        boardBusy = false;
        fixedRefill = false;
        boardDirty = false;
        gridDirty = false;
        hintMove = 0;
        boardResetPending = false;
        swapTimer = 0;
        clearProgress = 0;
        dropOffset = 0;
        swapOffsetX = 0;
        swapOffsetY = 0;
        selectedCell = -1;
        cursorCol = 0;
        cursorRow = 0;
        swapDirection = 0;
        activeSide = 0;
        firstHeroProgress = 0;
        secondHeroProgress = 0;
        firstHeroTarget = -1;
        secondHeroTarget = -1;
        firstHeroPayout = 0;
        secondHeroPayout = 0;
        firstPayoutFlight = 0;
        secondPayoutFlight = 0;
        phaseTimer = 0;
        phase = 0;
        // Only mode 0 assigns careerStage, so other modes reuse whatever value it already holds.
        if (careerStage < 15) {
            playGameSound(2, 200);
            return;
        }
        playGameSound(3, 200);
    }

    private static void handleInput(int keyCode) {
        if (gameMode == 3) {
            handleMapInput(keyCode);
            return;
        }
        if (gameMode == 2) {
            handleShopInput(keyCode);
            return;
        }
        // Once phase is 6, only key 50 is accepted, and it returns to careerScore.
        if (phase == 6) {
            if (keyMatches(keyCode, 50)) {
                scoreSlot = 1;
                enterHighScore(careerScore);
                resetState();
                requestLeaveLevel();
            }
            return;
        }
        int specialCell = -1;
        int bombCell = -1;
        int useBoost = 0;
        int useSkillOne = 0;
        int useSkillTwo = 0;
        if (messageState == 1) {
            if (keyMatches(keyCode, 196616)) {
                popQueueHead();
            }
            if (keyMatches(keyCode, 131072)) {
                turnPage(3);
            }
            if (keyMatches(keyCode, 131074)) {
                turnPage(1);
            }
        } else {
            if (keyMatches(keyCode, skillMenuKey)) {
                if (skillMenuState == 0) {
                    resetSelection();
                } else {
                    skillMenuState = 0;
                }
            }
            if (keyMatches(keyCode, pauseKey)) {
                resetAfterPause();
                exitRequested = true;
                return;
            }
            if (keyMatches(keyCode, 131072)) {
                moveCursor(0, -1);
            } else if (keyMatches(keyCode, 131074)) {
                moveCursor(0, 1);
            } else if (keyMatches(keyCode, 131076)) {
                moveCursor(-1, 0);
            } else if (keyMatches(keyCode, 131078)) {
                moveCursor(1, 0);
            }
            // The action key does nothing before playStarted, during phase 3, or in mode 4
            // unless tutorial input is enabled.
            if (keyMatches(keyCode, 131083) && ((gameMode != 4) || canAct) && (phase != 3) && playStarted) {
                if (skillMenuState == 0) {
                    if ((swapDirection == 0) && !boardDirty) {
                        if (selectedCell == -1) {
                            selectedCell = (cursorRow * 8) + cursorCol;
                        } else {
                            selectedCell = -1;
                        }
                    }
                    int cell = (cursorRow * 8) + cursorCol;
                    if (hasCellFlag(cell, 2)) {
                        specialCell = cell;
                    } else if (hasCellFlag(cell, 4) && (cellEffectTimer == -1) && (phase != 3) && ((heroState[0] > -1) || (heroState[5] > -1))) {
                        bombCell = cell;
                    }
                } else if (skillMenuState == 1) {
                    if (skillMenuIndex == 0) {
                        useBoost = 1;
                    } else if (skillMenuIndex == 1) {
                        useSkillOne = 1;
                    } else if (skillMenuIndex == 2) {
                        useSkillTwo = 1;
                    }
                }
            }
        }
        if (specialCell > -1) {
            bonusMultiplier++;
            gems[specialCell] = -1;
            setCellFlag(specialCell, 3, 1);
            spawnParticles(2, 10, boardLeft + specialCell % 8 * cellSize, boardOriginY + specialCell / 8 * cellSize, cellSize, cellSize, 0);
            playGameSound(4, 1);
            hintMove = 0;
            setCellFlag(-1, 1, 0);
            selectedCell = -1;
        } else if (bombCell > -1) {
            gems[bombCell] = -1;
            setCellFlag(bombCell, 5, 1);
            cellEffectTimer = 0;
            if (heroState[0] == -1) {
                targetFirstHero = false;
            } else if (heroState[5] == -1) {
                targetFirstHero = true;
            } else if (heroState[2] > heroState[7]) {
                targetFirstHero = true;
            } else {
                targetFirstHero = false;
            }
            if (targetFirstHero) {
                firstHeroTarget = 0;
            } else {
                secondHeroTarget = 0;
            }
            hintMove = 0;
            setCellFlag(-1, 1, 0);
            selectedCell = -1;
            playGameSound(20, 1);
        }
        if ((useBoost != 0) && (boostCharges > 0)) {
            boostCharges--;
            if (heroState[2] > heroState[7]) {
                firstHeroTarget = firstHeroProgress - 50;
                if (firstHeroTarget < 0) {
                    firstHeroTarget = 0;
                }
                boostFirstHero = true;
                firstIconTimer = 0;
            } else {
                secondHeroTarget = secondHeroProgress - 50;
                if (secondHeroTarget < 0) {
                    secondHeroTarget = 0;
                }
                boostFirstHero = false;
                firstIconTimer = 0;
            }
            playGameSound(20, 1);
        }
        if (useSkillOne != 0) {
            // each hero takes five slots; start with the active one, then try the other
            int heroBase = activeSide * 5;
            for (byte n = 0; n < 2; n++) {
                if ((heroState[4 + heroBase] != 3) && (heroState[heroBase] != -1) && (heroState[3 + heroBase] == 1) && skillOneUnlocked && (skillOneCharge >= skillOneCost) && (heroState[4 + heroBase] != 1)) {
                    if (heroState[4 + heroBase] == 2) {
                        heroState[4 + heroBase] = 3;
                    } else {
                        heroState[4 + heroBase] = 1;
                    }
                    skillOneCharge = 0;
                    thirdIconTimer = 0;
                    bonusAOn = heroBase == 0;
                    playGameSound(20, 1);
                }
                heroBase = heroBase > 0 ? 0 : 5;
            }
        }
        if (useSkillTwo != 0) {
            int heroBase = activeSide * 5;
            for (byte n = 0; n < 2; n++) {
                if ((heroState[4 + heroBase] != 3) && (heroState[heroBase] != -1) && (heroState[3 + heroBase] == 1) && skillTwoUnlocked && (skillTwoCharge >= skillTwoCost) && (heroState[4 + heroBase] != 2) && (heroState[4 + heroBase] != 3)) {
                    if (heroState[4 + heroBase] == 1) {
                        heroState[4 + heroBase] = 3;
                    } else {
                        heroState[4 + heroBase] = 2;
                    }
                    skillTwoCharge = 0;
                    secondIconTimer = 0;
                    skillTwoOnFirstHero = heroBase == 0;
                    playGameSound(20, 1);
                }
                heroBase = heroBase > 0 ? 0 : 5;
            }
            return;
        }
    }

    // Drops the first queued event once it may be dismissed; event 3 first fills the progress goals.
    private static void popQueueHead() {
        // Events 1, 2 and 4 can only be dismissed once phaseTimer reaches 2000.
        if (((messageQueue[0] != 1) && (messageQueue[0] != 2) && (messageQueue[0] != 4)) || (phaseTimer >= 2000)) {
            if ((messageQueue[0] == 3) && ((displayedGain < firstGoal) || (bankedScore < goalHigh))) {
                displayedGain = firstGoal;
                bankedScore = goalHigh;
                return;
            }
            for (byte i = 0; i < messageQueue.length - 1; i++) {
                if (messageQueue[i] == 3) {
                    displayedGain = 0;
                    bankedScore = 0;
                }
                messageQueue[i] = messageQueue[i + 1];
                if (messageQueue[i] == -1) {
                    break;
                }
            }
            messageQueue[messageQueue.length - 1] = -1;
            messageState = 0;
        }
    }

    // Fills the 8x8 board with random gems, avoiding any ready-made line of three.
    private static void fillBoard() {
        for (byte cell = 0; cell < gems.length; cell++) {
            int column = cell % 8;
            int row = cell / 8;
            boolean valid = false;
            int gem = 0;
            while (!valid) {
                gem = nextRandom() % colorCount;
                valid = true;
                if ((column - 2 > -1) && (gems[cell - 1] == gem) && (gems[cell - 2] == gem)) {
                    valid = false;
                }
                if (valid && (row - 2 > -1) && (gems[cell - 8] == gem) && (gems[cell - 16] == gem)) {
                    valid = false;
                }
            }
            gems[cell] = (byte) gem;
        }
        gridDirty = true;
    }

    private static void swapGems(int from, int to) {
        if ((from < 0) || (from >= gems.length) || (to < 0) || (to >= gems.length)) {
            return;
        }
        byte fromGem = gems[from];
        byte toGem = gems[to];
        gems[to] = fromGem;
        gems[from] = toGem;
        byte state = cellFlags[from];
        cellFlags[from] = cellFlags[to];
        cellFlags[to] = state;
        selectedCell = -1;
    }

    // Marks rows of three or more (and columns, scanned upward once the last row is reached),
    // then applies the effects of every marked cell.
    private static boolean resolveMatches() {
        boolean found = false;
        byte runLength = 1;
        byte runGem = -1;
        byte finishedRun = 0;
        setCellFlag(-1, 0, 0);
        // bankedScore gets 1 for the first run in a pass and 2 for each later run; while a combo
        // is active, every run gets 2. For example, two runs in a fresh pass give 1 + 2 = 3.
        boolean chained = boardBusy;
        for (byte cell = 0; cell < gems.length; cell++) {
            int reachedEdge = 0;
            int column = cell % 8;
            if (column == 0) {
                runLength = 0;
                runGem = gems[cell];
                finishedRun = 0;
            }
            if ((runGem != gems[cell]) || (gems[cell] == -1)) {
                finishedRun = runLength;
                runLength = 1;
            } else {
                runLength++;
                if (column == 7) {
                    finishedRun = runLength;
                    runLength = 0;
                    reachedEdge = 1;
                }
            }
            int row = cell / 8;
            if (row == 7) {
                int rowStart = row * 8;
                byte colRun = 0;
                byte colFinished = 0;
                byte colGem = gems[rowStart + column];
                while (rowStart > -1) {
                    if ((colGem != gems[rowStart + column]) || (gems[rowStart + column] == -1)) {
                        colFinished = colRun;
                        colRun = 1;
                    } else {
                        colRun++;
                        if (rowStart == 0) {
                            colFinished = colRun;
                            colRun = 0;
                            reachedEdge = 1;
                        }
                    }
                    if (colFinished >= 3) {
                        for (byte k = 0; k < colFinished; k++) {
                            setCellFlag(rowStart + column + (k + colRun) * 8, 0, 1);
                        }
                        if ((gameMode == 0) && (colFinished >= 5)) {
                            bonusType = 0;
                            bonusTime = 2500;
                            if (reachedEdge != 0) {
                                setCellFlag(rowStart + column + 16, 2, 1);
                            } else {
                                setCellFlag(rowStart + column + 24, 2, 1);
                            }
                            gridDirty = true;
                            triggerEvent(9);
                        }
                        colFinished = 0;
                        found = true;
                        if (chained) {
                            bankedScore += 2;
                        } else {
                            bankedScore++;
                            chained = true;
                        }
                    }
                    colGem = gems[rowStart + column];
                    rowStart -= 8;
                }
            }
            if (finishedRun >= 3) {
                for (byte k = 0; k < finishedRun; k++) {
                    setCellFlag(cell - runLength - k, 0, 1);
                }
                if ((gameMode == 0) && (finishedRun >= 5)) {
                    bonusType = 0;
                    bonusTime = 2500;
                    if (reachedEdge != 0) {
                        setCellFlag(cell - 2, 2, 1);
                    } else {
                        setCellFlag(cell - 3, 2, 1);
                    }
                    gridDirty = true;
                    triggerEvent(9);
                }
                finishedRun = 0;
                found = true;
                if (chained) {
                    bankedScore += 2;
                } else {
                    bankedScore++;
                    chained = true;
                }
            }
            runGem = gems[cell];
        }
        if (found) {
            int[] needs = new int[heroGemNeeds.length];
            System.arraycopy(heroGemNeeds, 0, needs, 0, heroGemNeeds.length);
            playGameSound(19, 1);
            for (byte cell = 0; cell < cellFlags.length; cell++) {
                if (hasCellFlag(cell, 0)) {
                    cellTimers[cell] = 0;
                    for (byte k = 0; k < sparkleGems.length; k++) {
                        if (gems[cell] == sparkleGems[k]) {
                            spawnParticles(5, 3, boardLeft + cell % 8 * cellSize, boardOriginY + cell / 8 * cellSize, cellSize, cellSize, 0);
                            break;
                        }
                    }
                    if (!hasCellFlag(cell - 1, 0)) {
                        spawnParticles(4, 1, boardLeft + cell % 8 * cellSize, boardOriginY + cell / 8 * cellSize, cellSize, cellSize, -1);
                    }
                    if (!hasCellFlag(cell + 1, 0)) {
                        spawnParticles(4, 1, boardLeft + cell % 8 * cellSize, boardOriginY + cell / 8 * cellSize, cellSize, cellSize, 1);
                    }
                    if (!hasCellFlag(cell - 8, 0)) {
                        spawnParticles(4, 1, boardLeft + cell % 8 * cellSize, boardOriginY + cell / 8 * cellSize, cellSize, cellSize, -8);
                    }
                    if (!hasCellFlag(cell + 8, 0)) {
                        spawnParticles(4, 1, boardLeft + cell % 8 * cellSize, boardOriginY + cell / 8 * cellSize, cellSize, cellSize, 8);
                    }
                    // the active hero gets first claim on a matched gem it still needs
                    int heroOffset = -1;
                    if (activeSide == 0) {
                        if ((needs[gems[cell]] > 0) && (heroState[3] == 1)) {
                            heroOffset = 0;
                        } else if ((needs[gems[cell] + 7] > 0) && (heroState[8] == 1)) {
                            heroOffset = 7;
                        }
                    } else if ((needs[gems[cell] + 7] > 0) && (heroState[8] == 1)) {
                        heroOffset = 7;
                    } else if ((needs[gems[cell]] > 0) && (heroState[3] == 1)) {
                        heroOffset = 0;
                    }
                    if (heroOffset > -1) {
                        flyingGems[cell] = gems[cell];
                        flightTargets[cell] = (short) (gems[cell] * 2 + heroOffset * 2);
                        needs[gems[cell] + heroOffset]--;
                    }
                    if (skillOneUnlocked && (skillOneCharge < skillOneCost)) {
                        skillOneCharge++;
                        if (skillOneCharge == skillOneCost) {
                            playGameSound(15, 1);
                        }
                    }
                    if (skillTwoUnlocked && (skillTwoCharge < skillTwoCost)) {
                        skillTwoCharge++;
                        if (skillTwoCharge == skillTwoCost) {
                            playGameSound(7, 1);
                        }
                    }
                    if (careerStage > 4) {
                        bombCounter++;
                    }
                    // At 100 matched cells during phase 1, a bomb flag goes on a random cell
                    // without flag 2. At least one such cell must exist, or the search never ends.
                    if ((bombCounter >= 100) && (phase == 1)) {
                        int bombCell = nextRandom() % 64;
                        while (true) {
                            if (!hasCellFlag(bombCell, 2)) {
                                break;
                            } else {
                                bombCell = nextRandom() % 64;
                            }
                        }
                        setCellFlag(bombCell, 4, 1);
                        bombCounter = 0;
                        gridDirty = true;
                        triggerEvent(14);
                    }
                }
            }
            // Rolls the incoming tiles once for each pass that found a match.
            shuffleOrder();
        }
        return found;
    }

    /**
     * Rerolls the eight nextTiles so each slot differs from its old value and from its left
     * neighbour, favouring the active side's kinds that still have tiles. nextTiles needs at
     * least 8 entries, and colorCount at least 1 or the modulo divides by zero.
     */
    private static void shuffleOrder() {
        byte[] previous = new byte[nextTiles.length];
        System.arraycopy(nextTiles, 0, previous, 0, nextTiles.length);

        for (byte slot = 0; slot < 8; slot++) {
            int upper = colorCount;
            int lower = 0;
            // Only kinds above the middle (kind > colorCount >> 1) are probed, top down. With colorCount 6:
            // if kind 5 still has tiles the range is 3..5, if only kind 4 does it is 2..4, and if
            // neither it is 0..3.
            for (byte kind = (byte) (colorCount - 1); kind > colorCount >> 1; kind--) {
                if (heroGemNeeds[kind + activeSide * 7] > 0) {
                    lower = upper >> 1;
                    break;
                }
                upper--;
            }

            int value = nextRandom() % (upper - lower) + lower;
            boolean accepted = false;

            // pick a value differing from the old one in this slot and from its left neighbour
            while (!accepted) {
                // For slot 0 the neighbour test reads nextTiles[0], which still holds the old
                // value, so it repeats the first test.
                if (value != previous[slot] && value != nextTiles[slot > 0 ? slot - 1 : slot]) {
                    accepted = true;
                    continue;
                }

                boolean found = false;
                for (int next = value + 1; next < colorCount; next++) {
                    if (heroGemNeeds[next + activeSide * 7] > 0) {
                        value = next;
                        found = true;
                        break;
                    }
                }

                // Without such a kind, fall back to any kind below colorCount.
                if (!found) {
                    value = nextRandom() % colorCount;
                }
            }

            nextTiles[slot] = (byte) value;
        }

        // fixedRefill forces a fixed opening of 0, 0, 1, 0 for one shuffle, overriding the no-repeat
        // rule for those slots.
        if (fixedRefill) {
            nextTiles[0] = 0;
            nextTiles[1] = 0;
            nextTiles[2] = 1;
            nextTiles[3] = 0;
            fixedRefill = false;
        }
    }

    // Searches the 8x8 board for a swap that completes a line of three.
    // Returns the index offset between the two cells to swap, or 0 when none is found.
    private static int findMatchGap(final boolean highlight) {
        int first = -1;
        int second = -1;

        for (int row = 0; row < 8; row++) {
            byte color = -1;

            for (int col = 0; col < 8; col++) {
                int cell = row * 8 + col;
                if (gems[cell] > -1) {
                    if (gems[cell] == color) {
                        if (col + 2 < 8 && gems[cell + 2] == color) {
                            first = cell + 1;
                            second = cell + 2;
                            break;
                        }

                        if (col - 3 > -1 && gems[cell - 3] == color) {
                            first = cell - 2;
                            second = cell - 3;
                            break;
                        }

                        if (col + 1 < 8 && row > 0 && gems[cell + 1 - 8] == color) {
                            first = cell + 1;
                            second = cell + 1 - 8;
                            break;
                        }

                        if (col + 1 < 8 && row + 1 < 8 && gems[cell + 1 + 8] == color) {
                            first = cell + 1;
                            second = cell + 1 + 8;
                            break;
                        }

                        if (col - 2 > -1 && row > 0 && gems[cell - 2 - 8] == color) {
                            first = cell - 2;
                            second = cell - 2 - 8;
                            break;
                        }

                        if (col - 2 > -1 && row + 1 < 8 && gems[cell - 2 + 8] == color) {
                            first = cell - 2;
                            second = cell - 2 + 8;
                            break;
                        }
                    } else {
                        color = gems[cell];
                        if (col + 2 < 8 && row > 0 && gems[cell + 1 - 8] == color
                                && gems[cell + 2] == color) {
                            first = cell + 1 - 8;
                            second = cell + 1;
                            break;
                        }

                        if (col + 2 < 8 && row + 1 < 8 && gems[cell + 1 + 8] == color
                                && gems[cell + 2] == color) {
                            first = cell + 1 + 8;
                            second = cell + 1;
                            break;
                        }
                    }

                    if (row > 0) {
                        if (color == gems[cell - 8]) {
                            if (row + 2 < 8 && gems[cell + 16] == color) {
                                first = cell + 8;
                                second = cell + 16;
                                break;
                            }

                            if (col > 0 && row + 1 < 8 && gems[cell + 8 - 1] == color) {
                                first = cell + 8;
                                second = cell + 8 - 1;
                                break;
                            }

                            if (col < 7 && row + 1 < 8 && gems[cell + 8 + 1] == color) {
                                first = cell + 8;
                                second = cell + 8 + 1;
                                break;
                            }

                            if (row - 3 > -1 && gems[cell - 24] == color) {
                                first = cell - 16;
                                second = cell - 24;
                                break;
                            }

                            if (col > 0 && row - 2 > -1 && gems[cell - 16 - 1] == color) {
                                first = cell - 16;
                                second = cell - 16 - 1;
                                break;
                            }

                            if (col < 7 && row - 2 > -1 && gems[cell - 16 + 1] == color) {
                                first = cell - 16;
                                second = cell - 16 + 1;
                                break;
                            }
                        } else {
                            if (col + 1 < 8 && row - 2 > -1 && gems[cell - 16] == color
                                    && gems[cell - 8 + 1] == color) {
                                first = cell - 8;
                                second = cell - 8 + 1;
                                break;
                            }

                            if (col > 0 && row - 2 > -1 && gems[cell - 16] == color
                                    && gems[cell - 8 - 1] == color) {
                                first = cell - 8;
                                second = cell - 8 - 1;
                                break;
                            }
                        }
                    }
                } else {
                    color = -1;
                }
            }

            if (first > -1 && second > -1) {
                if (highlight) {
                    setCellFlag(first, 1, 1);
                    setCellFlag(second, 1, 1);
                }
                return second - first;
            }
        }

        return 0;
    }

    /**
     * Ignored while a swap step is pending (swapDirection non-zero), in phase 3, while playStarted is
     * false, and in mode 4 unless canAct.
     */
    private static void moveCursor(final int dx, final int dy) {
        if (swapDirection == 0 && (gameMode != 4 || canAct) && phase != 3 && playStarted) {
            if (skillMenuState == 0) {
                cursorCol += dx;
                cursorRow += dy;
                int moving = 0;
                if (selectedCell > -1) {
                    moving = 1;
                }
                int swap = moving;

                if (cursorCol < 0) {
                    resetSelection();
                    cursorCol = 0;
                    swap = 0;
                } else if (cursorCol >= 8) {
                    resetSelection();
                    cursorCol = 7;
                    swap = 0;
                }

                if (cursorRow < 0) {
                    cursorRow = 0;
                    swap = 0;
                } else if (cursorRow >= 8) {
                    cursorRow = 7;
                    swap = 0;
                }

                // swapDirection holds the swap direction as a cell-index offset: 1 per column and 8
                // per row on the 8-wide board.
                if (swap != 0) {
                    if (dx > 0) {
                        swapDirection = 1;
                    } else if (dx < 0) {
                        swapDirection = -1;
                    } else if (dy > 0) {
                        swapDirection = 8;
                    } else if (dy < 0) {
                        swapDirection = -8;
                    }
                }
                return;
            }

            // Down cycles skillMenuIndex 0 → 1 → 2 → 0 and up cycles the reverse, skipping 1 unless
            // skillOneUnlocked and 2 unless skillTwoUnlocked.
            if (dy == 1) {
                if (skillMenuIndex == 0) {
                    if (skillOneUnlocked) {
                        skillMenuIndex = 1;
                    } else if (skillTwoUnlocked) {
                        skillMenuIndex = 2;
                    }
                } else if (skillMenuIndex == 1) {
                    if (skillTwoUnlocked) {
                        skillMenuIndex = 2;
                    } else {
                        skillMenuIndex = 0;
                    }
                } else if (skillMenuIndex == 2) {
                    skillMenuIndex = 0;
                }
            }

            if (dy == -1) {
                if (skillMenuIndex == 0) {
                    if (skillTwoUnlocked) {
                        skillMenuIndex = 2;
                    } else if (skillOneUnlocked) {
                        skillMenuIndex = 1;
                    }
                } else if (skillMenuIndex == 1) {
                    skillMenuIndex = 0;
                } else if (skillMenuIndex == 2) {
                    if (skillOneUnlocked) {
                        skillMenuIndex = 1;
                    } else {
                        skillMenuIndex = 0;
                    }
                }
            }

            if (dx == 1) {
                cursorCol = 0;
                // Right returns to column 0 at rows 1, 4 or 7 for skillMenuIndex 0, 1 or 2.
                cursorRow = 1 + skillMenuIndex * 3;
                skillMenuState = 0;
                return;
            }

            if (dx == -1) {
                cursorCol = 7;
                skillMenuState = 0;
            }
        }
    }

    /**
     * With careerStage 0 or below and gameMode not 1, skillMenuIndex becomes -1 and the cursor stays on the
     * board with its selection. Otherwise focus moves to the first panel entry and the selection
     * is dropped.
     */
    private static void resetSelection() {
        if (careerStage <= 0 && gameMode != 1) {
            skillMenuIndex = -1;
        } else {
            skillMenuIndex = 0;
        }

        if (skillMenuIndex > -1) {
            skillMenuState = 1;
            selectedCell = -1;
        }
    }

    /**
     * Returns false once leavingLevel is set, when a mode 1 round ends, and on game over. Otherwise it
     * returns true. redrawNeeded is set on each true return except when the message queue took the
     * frame.
     */
    private static boolean updateGameFrame() {
        if (leavingLevel) {
            return false;
        }

        deltaTime = frameDelta;
        if (gameMode == 3) {
            if (updateMessageQueue()) {
                return true;
            }
            updateMap();
            redrawNeeded = true;
            return true;
        }

        if (gameMode == 2) {
            if (!shopIntroShown) {
                enqueueMessage(7);
                enqueueMessage(8);
                shopIntroShown = true;
            } else {
                if (updateMessageQueue()) {
                    return true;
                }
                updateShop();
            }
            redrawNeeded = true;
            return true;
        }

        // playTime counts play time and stops just past playTimeLimit, which moves phase 1 to
        // phase 2.
        if ((gameMode == 1 || gameMode == 0) && messageState == 0 && phase != 0 && playStarted && playTime <= playTimeLimit) {
            playTime += deltaTime;
        }

        stepFadeTransition(false);
        if (updateMessageQueue()) {
            return true;
        }

        if (gameMode != 4 && heroState[3] == 1) {
            if (careerStage == 0) {
                triggerEvent(5);
            } else if (careerStage == 1) {
                triggerEvent(11);
            } else if (careerStage == 2) {
                triggerEvent(12);
            } else if (careerStage == 3) {
                triggerEvent(13);
            }
        }

        updateQueueHead();
        if (phase == 0) {
            phaseTimer += deltaTime;
            if (phaseTimer >= 1000) {
                if (gameMode == 0) {
                    enqueueMessage(3);
                    if (careerStage == 0) {
                        enqueueMessage(5);
                    }
                } else if (gameMode == 1) {
                    enqueueMessage(10);
                } else if (gameMode == 4) {
                    enqueueMessage(13);
                }
                phase = 1;
                phaseTimer = 0;
            }
        } else if (phase == 1) {
            updateTurnTimer();
            if (playTime > playTimeLimit) {
                phase = 2;
            }
        } else if (phase == 2) {
            if (heroState[0] == -1 && heroState[5] == -1) {
                phase = 3;
                if (skillMenuState == 0) {
                    spawnParticles(5, 20, boardLeft + cursorCol * cellSize, boardOriginY + cursorRow * cellSize, cellSize, cellSize, 0);
                }
            }
            updateTurnTimer();
        } else if (phase == 3) {
            if (gameMode == 4) {
                phaseTimer += deltaTime;
                if (phaseTimer > 2000) {
                    phaseTimer = 0;
                    enqueueMessage(14);
                    phase = 4;
                }
            } else if (!boardDirty) {
                phaseTimer += deltaTime;
                // Waits for the board to settle and for bankedScore to drain. phaseTimer keeps
                // counting meanwhile, so the result follows at once if 2000 ms have already
                // passed.
                if (phaseTimer > 2000 && bankedScore == 0) {
                    phaseTimer = 0;
                    if (gameMode == 0) {
                        if (score >= firstGoal) {
                            if (score >= goalHigh) {
                                coins += bonusMultiplier * 2;
                            } else {
                                coins += bonusMultiplier;
                            }

                            careerScore += score;
                            enqueueMessage(1);
                            phase = 4;
                            saveGame(careerStage + 1);
                        } else {
                            // A miss costs one life. At 0 the game-over message replaces the
                            // retry message, and the current stage is saved.
                            playGameSound(17, 1);
                            --livesLeft;
                            lifeLost = true;
                            if (livesLeft < 1) {
                                enqueueMessage(11);
                            } else {
                                enqueueMessage(4);
                            }

                            phase = 5;
                            saveGame(careerStage);
                        }
                    } else if (gameMode == 1) {
                        enqueueMessage(2);
                        phase = 4;
                    }
                }
            }
        } else if (phase == 4 && messageState == 0) {
            playGameSound(0, 200);
            if (gameMode == 0) {
                ++careerStage;
                // Stage 25 is past the last stage: show the final text with careerScore in labels[64] and
                // hold careerStage at 24.
                if (careerStage >= 25) {
                    layoutInBox(1024, replaceParam(labels[64], careerScore + "", 1), 10, 160, 108, 320, 0, 0, 8, true);
                    phase = 6;
                    careerStage = 24;
                } else {
                    openMap(careerStage, true);
                }
            } else {
                if (gameMode == 1) {
                    scoreSlot = 0;
                    enterHighScore(score);
                    return false;
                }
                if (gameMode == 4) {
                    openMap((byte) 0, false);
                }
            }
        } else if (phase == 5 && messageState == 0) {
            stopMusic();
            // Game over: leavingLevel makes every later call return false at once.
            if (livesLeft < 1) {
                livesLeft = 0;
                scoreSlot = 1;
                enterHighScore(careerScore);
                resetState();
                leavingLevel = true;
                return false;
            }
            openMap(careerStage, false);
        } else if (phase == 6) {
            advanceScroll();
            redrawNeeded = true;
            return true;
        }

        updateBoard();
        updateProgressTimers();
        updateEffects();
        updateParticles();
        // goalBannerTimer climbs to about 2000 ms between the goals and falls once goalHigh is
        // reached. It may end slightly below -1.
        if (gameMode == 0 || gameMode == 1) {
            if (score >= firstGoal && score < goalHigh) {
                if (goalBannerTimer < 2000) {
                    goalBannerTimer += deltaTime;
                }
            } else if (score >= goalHigh && goalBannerTimer > -1) {
                goalBannerTimer -= deltaTime;
            }
        }

        if (exitRequested) {
            if (careerStage < 15) {
                playGameSound(2, 200);
            } else {
                playGameSound(3, 200);
            }
            exitRequested = false;
        }

        redrawNeeded = true;
        return true;
    }

    /**
     * Runs both sides through their timer states. A side owns heroState[base..base + 4], with
     * base 0 or 5. [base] is -1 when the side is empty, [1 + base] is a level index into
     * colorOffsets and colorUnlockTable, [2 + base] is a ms timer, [3 + base] is the state and [4 +
     * base] holds bonus flags. Its seven tile counts sit in heroGemNeeds at side * 7.
     */
    private static void updateProgressTimers() {
        for (byte side = 0; side < 2; side++) {
            int base;
            if (side == 0) {
                base = 0;
            } else {
                base = 5;
            }

            if (heroState[base] > -1) {
                int progress = side == 0 ? firstHeroProgress : secondHeroProgress;
                short points = colorOffsets[heroState[1 + base]];
                if (progress > 5) {
                    points -= points / 2 * progress / 100;
                }

                short bonus = 0;
                if (heroState[4 + base] == 3 || heroState[4 + base] == 1) {
                    bonus = 30;
                }

                if (heroState[4 + base] == 3 || heroState[4 + base] == 2) {
                    bonus += 20;
                }

                if (progress == 100) {
                    points = 0;
                    bonus = 0;
                }

                if (side == 0) {
                    firstHeroPayout = (short) (points + bonus);
                } else {
                    secondHeroPayout = (short) (points + bonus);
                }

                // State 0 waits 1000 ms and sets playStarted. State 2 waits 1000 ms and scores the
                // clear. State 3 waits 2000 ms after progress hits 100. State 4 waits 500 ms and
                // starts a flash. State 5 banks and empties. Any other state, such as 1, advances
                // progress. Each transition resets the timer to 0.
                if (heroState[3 + base] == 0) {
                    heroState[2 + base] += deltaTime;
                    if (heroState[2 + base] >= 1000) {
                        heroState[3 + base] = 1;
                        heroState[2 + base] = 0;
                        if (!playStarted) {
                            playStarted = true;
                        }
                    }
                } else if (heroState[3 + base] == 2) {
                    heroState[2 + base] += deltaTime;
                    if (heroState[2 + base] >= 1000) {
                        heroState[3 + base] = 4;
                        heroesCleared++;
                        if (heroState[4 + base] == 1 || heroState[4 + base] == 3) {
                            skillOneClears++;
                        }

                        if (heroState[4 + base] == 2 || heroState[4 + base] == 3) {
                            skillTwoClears++;
                        }

                        triggerEvent(8);
                        if (progress < 10) {
                            bonusMultiplier += 2;
                        } else {
                            bonusMultiplier++;
                        }

                        heroState[2 + base] = 0;
                    }
                } else if (heroState[3 + base] == 3) {
                    heroState[2 + base] += deltaTime;
                    if (heroState[2 + base] >= 2000) {
                        heroState[3 + base] = 5;
                        heroState[2 + base] = 0;
                    }
                } else if (heroState[3 + base] == 4) {
                    heroState[2 + base] += deltaTime;
                    if (heroState[2 + base] >= 500) {
                        heroState[3 + base] = 5;
                        if (base == 0) {
                            firstPayoutFlight = 1;
                        } else {
                            secondPayoutFlight = 1;
                        }

                        heroState[2 + base] = 0;
                    }
                } else {
                    if (heroState[3 + base] != 5) {
                        boolean hasTiles = false;
                        for (byte kind = 0; kind < 7; kind++) {
                            if (heroGemNeeds[kind + side * 7] > 0) {
                                hasTiles = true;
                                break;
                            }
                        }

                        if (!hasTiles) {
                            heroState[3 + base] = 2;
                            heroState[2 + base] = 0;
                            if (side == 0) {
                                if (firstHeroProgress < 10) {
                                    spawnParticles(1, 10, screenLeft + screenWidth - 22, panelTop + 7, 11, 7, 0);
                                }
                            } else if (secondHeroProgress < 10) {
                                spawnParticles(1, 10, screenLeft + 11, panelTop + 7, 11, 7, 0);
                            }

                            // Mode 4 ends play here, since updateGameFrame grows playTime only
                            // in modes 0 and 1.
                            if (gameMode == 4) {
                                phase = 3;
                            }
                            continue;
                        }

                        int target = side == 0 ? firstHeroTarget : secondHeroTarget;
                        int current;
                        int before = current = side == 0 ? firstHeroProgress : secondHeroProgress;
                        if (target > -1) {
                            if (current > target) {
                                current -= 100 * deltaTime / 1000;
                                if (current < 0) {
                                    current = 0;
                                }
                            } else {
                                // For example, target 30 with heroDuration 20000 sets the timer to 6000.
                                heroState[2 + base] = heroDuration * target / 100;
                                target = -1;
                            }
                        } else if (!boardDirty && messageState == 0 && gameMode != 4) {
                            // the active side fills a quarter faster
                            if (side == activeSide) {
                                heroState[2 + base] += deltaTime + (deltaTime >> 2);
                            } else {
                                heroState[2 + base] += deltaTime;
                            }

                            // heroDuration is the full duration in ms and must be non-zero. With heroDuration
                            // 20000, a timer of 5000 gives 25 percent.
                            current = 100 * heroState[2 + base] / heroDuration;
                            if (current >= 100) {
                                heroState[3 + base] = 3;
                                heroState[2 + base] = 0;
                            }
                        }

                        if (before < 90 && current >= 90) {
                            vibrate(50);
                            triggerEvent(15);
                            playGameSound(6, 1);
                            if (side == 0) {
                                spawnParticles(5, 10, screenLeft + screenWidth - 22, panelTop + 7, 22, 7, 0);
                            } else {
                                spawnParticles(5, 10, screenLeft, panelTop + 7, 22, 7, 0);
                            }
                        }

                        if (side == 0) {
                            firstHeroProgress = current;
                            firstHeroTarget = target;
                            continue;
                        }

                        secondHeroProgress = current;
                        secondHeroTarget = target;
                        continue;
                    }

                    boolean finished = false;
                    if (progress < 100) {
                        heroState[2 + base] += deltaTime;
                        if (heroState[2 + base] >= 500) {
                            finished = true;
                        }
                    } else {
                        finished = true;
                    }

                    if (finished) {
                        if (progress < 100) {
                            if (side == 0) {
                                bankedScore += firstHeroPayout;
                            } else {
                                bankedScore += secondHeroPayout;
                            }

                            playGameSound(5, 1);
                        }

                        for (byte offset = 0; offset < 5; offset++) {
                            heroState[base + offset] = -1;
                        }

                        for (byte kind = 0; kind < 7; kind++) {
                            heroGemNeeds[kind + side * 7] = -1;
                        }

                        if (side == 0) {
                            activeSide = 1;
                        } else {
                            activeSide = 0;
                        }
                    }
                }
            }
        }

        if (phase == 1 && (heroState[0] == -1 || heroState[5] == -1)) {
            if (gameMode == 4) {
                if (heroState[0] == -1) {
                    heroState[2] += deltaTime;
                    if (heroState[2] > 1000) {
                        firstHeroProgress = 0;
                        firstHeroPayout = 0;
                        firstMeterSlide = 0;
                        heroState[0] = 0;
                        heroState[1] = 0;
                        heroGemNeeds[0] = 3;
                        heroGemNeeds[1] = 3;
                        heroItems[0] = -1;
                        heroItems[1] = -1;
                        heroState[3] = 0;
                        heroState[2] = 0;
                        playGameSound(18, 1);
                        triggerEvent(6);
                        triggerEvent(7);
                    }
                }
            } else {
                heroArrivalTimer -= deltaTime;
                if (heroArrivalTimer <= 0) {
                    int base;
                    int tileBase;
                    if (heroState[0] == -1) {
                        base = 0;
                        tileBase = 0;
                        firstHeroProgress = 0;
                        firstHeroPayout = 0;
                        firstMeterSlide = 0;
                    } else {
                        base = 5;
                        tileBase = 7;
                        secondHeroProgress = 0;
                        secondHeroPayout = 0;
                        secondMeterSlide = 0;
                    }

                    heroState[base] = (byte) (nextRandom() % 5);
                    // With a non-negative random result and colorRows 5, level is 2, 3 or 4.
                    byte level = (byte) (colorRows - 3 + nextRandom() % 3);
                    heroState[1 + base] = level;
                    byte levelOffset = (byte) (heroState[1 + base] * 7);

                    for (byte kind = 0; kind < 7; kind++) {
                        heroGemNeeds[tileBase + kind] = -1;
                        if (colorUnlockTable[levelOffset + kind] > 0) {
                            heroGemNeeds[tileBase + kind] = colorUnlockTable[levelOffset + kind];
                        }
                    }

                    for (byte slot = 0; slot < slotCount; slot++) {
                        if (base == 0) {
                            heroItems[slot] = -1;
                        } else {
                            heroItems[slot + slotCount] = -1;
                        }
                    }

                    heroState[3 + base] = 0;
                    heroArrivalTimer = 1500;
                    playGameSound(18, 1);
                }
            }
        }

        if (firstPayoutFlight > 0) {
            firstPayoutFlight += deltaTime;
            if (firstPayoutFlight > 1200) {
                firstPayoutFlight = 0;
            }
        }

        if (secondPayoutFlight > 0) {
            secondPayoutFlight += deltaTime;
            if (secondPayoutFlight > 1200) {
                secondPayoutFlight = 0;
            }
        }
    }

	/**
	 * Takes one of the given item from the stock of the current player, or else
	 * from the other player's stock, and puts it in that player's first free
	 * inventory slot.
	 */
	private static void placeItem(byte item) {
		if(item < 0)
			return;
		// Stock holds 7 item kinds per player, and each player owns slotCount inventory slots; -1
		// marks a free slot. A negative item means the cell carried nothing.
		if(heroGemNeeds[item + activeSide*7] > 0) {
			heroGemNeeds[item + activeSide*7]--;
			for(byte slot=0; slot<slotCount; slot++) {
				if(heroItems[activeSide*slotCount + slot] == -1) {
					heroItems[activeSide*slotCount + slot] = item;
					break;
				}
			}
			return;
		}
		int otherPlayer = activeSide == 0 ? 1 : 0;
		if(heroGemNeeds[item + otherPlayer*7] > 0) {
			heroGemNeeds[item + otherPlayer*7]--;
			for(byte slot=0; slot<slotCount; slot++) {
				if(heroItems[otherPlayer*slotCount + slot] == -1) {
					heroItems[otherPlayer*slotCount + slot] = item;
					return;
				}
			}
		}
	}

	private static void updateBoard() {
		if(gridDirty)
			clearUnlockedCells();

		if(swapDirection != 0 && !boardDirty) {
			if(selectedCell > -1) {
				swapTimer += deltaTime;
				if(swapTimer >= 200) {
					swapTimer = 0;
					swapDirection = 0;
					swapOffsetX = 0;
					swapOffsetY = 0;
					int curCell = selectedCell;
					int destCell = cursorRow*8 + cursorCol;
					swapGems(curCell, destCell);
					boardDirty = resolveMatches();
					// A swap that makes no match is swapped back once
					if(!boardDirty && !swapReverted) {
						swapDirection = destCell - curCell;
						selectedCell = curCell;
						swapReverted = true;
						return;
					}
					clearProgress = 0;
					swapReverted = false;
					boardBusy = true;
				} else {
					if(swapDirection == 8)
						swapOffsetY = (swapTimer*cellSize)/200;
					if(swapDirection == -1)
						swapOffsetX = -((swapTimer*cellSize)/200);
					if(swapDirection == -8)
						swapOffsetY = -((swapTimer*cellSize)/200);
					if(swapDirection == 1)
						swapOffsetX = (swapTimer*cellSize)/200;
				}
			} else swapDirection = 0;
		}

		for(byte index=0; index<cellTimers.length; index++) {
			if(cellTimers[index] > -1 || hasCellFlag(index, 3)) {
				cellTimers[index] += deltaTime;
				if(cellTimers[index] >= 500) {
					cellTimers[index] = -1;
					setCellFlag(index, 0, 0);
					gems[index] = -1;
					placeItem(flyingGems[index]);
					flyingGems[index] = -1;
					if(hasCellFlag(index, 3)) {
						setCellFlag(index, 2, 0);
						setCellFlag(index, 3, 0);
						boardDirty = true;
					}
				}
			}
		}

		if(boardDirty) {
			boolean ok = false;
			for(byte index=0; index<cellTimers.length; index++) {
				if(gems[index] > -1 && hasCellFlag(index, 0)) {
					ok = true;
					break;
				}
			}
			if(!ok || clearProgress > 0) {
				clearProgress += deltaTime;
				if(clearProgress >= 200) {
					clearProgress = 0;
					boolean refill = false;
					// Let gems fall one row; the top row gets new ones
					for(byte index=(byte)(gems.length-1); index>-1; index--) {
						if(gems[index] == -1 && isCellOpen(index)) {
							int srcCell;
							if((srcCell = index-8) > -1)
								swapGems(index, srcCell);
							else
								gems[index] = nextTiles[index%8];
						}
					}
					for(byte index=0; index<gems.length; index++)
						if(gems[index] == -1 && isCellOpen(index))
							refill = true;
					if(!refill) {
						boardDirty = resolveMatches();
						if(!boardDirty) {
							if(findMatchGap(false) == 0) {
								enqueueMessage(0);
								phaseTimer = 0;
							}
							boardBusy = false;
						}
					} else {
						shuffleOrder();
						boardBusy = true;
					}
				}
				dropOffset = (clearProgress*cellSize)/200;
				if(dropOffset > cellSize)
					dropOffset = cellSize;
			}
		} else {
			for(byte index=0; index<gems.length; index++) {
				if(hasCellFlag(index, 0)) {
					setCellFlag(index, 0, 0);
					gems[index] = -1;
				}
			}
		}

		if(bonusType > -1) {
			bonusTime += deltaTime;
			if(bonusType == 0) {
				if(bonusTime >= 2500) {
					bonusType = 1;
					bonusTime = 0;
				}
				return;
			}
			if(bonusTime >= 100) {
				bonusType++;
				if(bonusType >= 8)
					bonusType = 0;
				bonusTime = 0;
			}
		}
	}

	/**
	 * Empties every cell that is not open, unless the board is still
	 * resolving matches.
	 */
	private static void clearUnlockedCells() {
		if(!boardDirty) {
			for(byte index=0; index<gems.length; index++)
				if(gems[index] > -1 && !isCellOpen(index))
					gems[index] = -1;
			gridDirty = false;
		}
	}

	/**
	 * Sets or clears one flag bit of a cell.
	 *
	 * @param index The cell to be processed; a negative index changes every cell
	 * @param flag The bit to alter
	 * @param state The new state of the flag (0 or 1)
	 */
	private static void setCellFlag(int index, int flag, int state) {
		boolean all = false;
		if(index < 0) {
			all = true;
			index = 0;
		}
		for(; index<cellFlags.length; index++) {
			final byte gemOpts = cellFlags[index];
			byte buffer = 0;
			for(int f=0; f<8; f++) {
				if((gemOpts&(1<<f)) != 0 && f != flag) buffer |= (1<<f);
				else if(f == flag && state != 0) buffer |= (1<<f);
			}
			cellFlags[index] = buffer;
			if(!all) return;
		}
	}

	/**
	 * Checks whether a flag bit is set in a cell.
	 * @param index The cell to be checked
	 * @param flag The bit to check for
	 * @return Whether or not the specified cell has the flag set; false for an
	 * index outside the board
	 */
	private static boolean hasCellFlag(int index, int flag) {
		if(index >= 0 && index < cellFlags.length) {
			if((cellFlags[index]&(1<<flag)) != 0) return true;
			return false;
		}
		return false;
	}

	/**
	 * Determines whether a cell takes gems.
	 * @param index The cell index to check
	 * @return true if neither flag 2 nor flag 4 is set on the cell
	 */
	private static boolean isCellOpen(int index) {
		boolean state;
		if(state = !hasCellFlag(index, 2))
			state = !hasCellFlag(index, 4);
		return state;
	}

	private static void updateTurnTimer() {
		if(hintMove == 0) {
			if(messageState == 0 && boardResetPending) {
				for(int index=0; index<gems.length; index++)
					gems[index] = -1;
				fixedRefill = true;
				boardDirty = true;
				hintMove = 0;
				setCellFlag(-1, 1, 0);
				selectedCell = -1;
				swapDirection = 0;
				boardResetPending = false;
				return;
			}
			if(swapDirection == 0 && !boardDirty) {
				phaseTimer += deltaTime;
				if(gameMode == 4)
					phaseTimer += deltaTime;
				if(phaseTimer > 6000) {
					phaseTimer = 0;
					hintMove = findMatchGap(true);
					if(hintMove == 0)
						enqueueMessage(0);
				}
			} else {
				phaseTimer = 0;
			}
			return;
		}
		if(boardDirty) {
			hintMove = 0;
			setCellFlag(-1, 1, 0);
		}
	}

	private static void updateEffects() {
		if(skillOneCharge >= skillOneCost || skillTwoCharge >= skillTwoCost) {
			if(skillIconTimer >= 0) {
				skillIconTimer += deltaTime;
				if(skillIconTimer >= 200) {
					skillIconFrame++;
					if(skillIconFrame > 3) {
						skillIconTimer = -200;
						skillIconFrame = 1;
					} else skillIconTimer = 0;
				}
			} else {
				skillIconTimer += deltaTime;
				if(skillIconTimer >= 0) {
					skillIconFrame--;
					if(skillIconFrame < 0) {
						skillIconTimer = 0;
						skillIconFrame = 1;
					} else skillIconTimer = -200;
				}
			}
		}
		if(thirdIconTimer > -1) {
			thirdIconTimer += deltaTime;
			if(thirdIconTimer >= 500) thirdIconTimer = -1;
		}
		if(secondIconTimer > -1) {
			secondIconTimer += deltaTime;
			if(secondIconTimer >= 500) secondIconTimer = -1;
		}
		if(firstIconTimer > -1) {
			firstIconTimer += deltaTime;
			if(firstIconTimer >= 500) firstIconTimer = -1;
		}
		if(cellEffectTimer > -1) {
			cellEffectTimer += deltaTime;
			if(cellEffectTimer%5 == 0)
				spawnParticles(6, 1, computeAnimPosition(3, true),
						computeAnimPosition(3, false), cellSize, cellSize, 8);
			if(cellEffectTimer >= 500) {
				for(byte index=0; index<gems.length; index++) {
					if(hasCellFlag(index, 5)) {
						setCellFlag(index, 4, 0);
						setCellFlag(-1, 5, 0);
						boardDirty = true;
						break;
					}
				}
				cellEffectTimer = -1;
			}
		}
		if(bankedScore > 0) {
			gainTimer += deltaTime;
			displayedGain = (short)((bankedScore*gainTimer)/1000);
			if(gainTimer >= 1000) {
				score += bankedScore;
				if(score-bankedScore < firstGoal && score >= firstGoal) {
					triggerEvent(4);
					playGameSound(16, 1);
				} else if(score-bankedScore < goalHigh && score >= goalHigh) {
					playGameSound(8, 1);
				}
				displayedGain = 0;
				bankedScore = 0;
				gainTimer = 0;
			}
		}
	}

	/**
	 * Advances the fade timer in or out.
	 * @return true once the fade has finished or no fade is running
	 */
	private static boolean stepFadeTransition(boolean pos) {
		if(fadeTimer > -1) {
			if(pos) {
				fadeTimer += deltaTime;
				if(fadeTimer > 400) return true;
				return false;
			}
			if(fadeTimer > 400) fadeTimer = 400;
			fadeTimer -= deltaTime;
			if(fadeTimer < 0) {
				fadeTimer = -1;
				return true;
			}
			return false;
		}
		return true;
	}

	private static void drawFadeOverlay() {
		if(fadeTimer > -1) {
			final int fade = (64*fadeTimer)/400;
			setClip(0, 0, 128, fade);
			drawGradient();
			setClip(0, 0, fade, 160);
			drawGradient();
			setClip(128-fade, 0, fade, 160);
			drawGradient();
			setClip(0, 0, 128, 160);
		}
	}

	/**
	 * Interpolates the position of a flying icon between its start and its
	 * target over 500 ms.
	 */
	private static int computeAnimPosition(int type, boolean x) {
		int position = 0;
		int target = 0;
		int time = 0;
		switch(type) {
			case 0:
				position = x ? hudX : skillOneIconY;
				if(x)
					target = bonusAOn ? 87 : 41;
				else
					target = 47;
				time = thirdIconTimer;
				break;
			case 1:
				position = x ? hudX : skillTwoIconY;
				if(x)
					target = skillTwoOnFirstHero ? 87 : 41;
				else
					target = 47;
				time = secondIconTimer;
				break;
			case 2:
				position = x ? hudX : boostIconY;
				if(x)
					target = boostFirstHero ? 87 : 41;
				else
					target = 47;
				time = firstIconTimer;
				break;
			case 3:
				for(byte index = 0; index < gems.length; index++) {
					if(!hasCellFlag(index, 5))
						continue;
					if(x) {
						position = boardLeft + index%8*cellSize;
						target = targetFirstHero ? 87 : 41;
					} else {
						position = boardOriginY + index/8*cellSize;
						target = 47;
					}
					break;
				}
				time = cellEffectTimer;
				break;
			default:
				break;
		}
		return position + ((target-position)*time)/500;
	}

	private static void triggerEvent(int event) {
		if(gameMode == 1)
			return;
		if(options[event] == 1)
			return;
		for(byte e=0; e<eventQueue.length; e++) {
			if(eventQueue[e] != -1) continue;
			eventQueue[e] = (short)event;
			if(event == 15) {
				if(firstHeroProgress > secondHeroProgress)
					firstHeroAhead = true;
				else firstHeroAhead = false;
			} else if(event == 9 && (e+1) < eventQueue.length) {
				eventQueue[e+1] = 10;
				options[10] = 1;
			}
			options[event] = 1;
			saveOptions();
			return;
		}
	}

	private static void updateQueueHead() {
		if(eventQueue[0] == -1) return;
		if(eventQueueTimer >= 0) {
			eventQueueTimer += deltaTime;
			if(eventQueue[0] == 8 || eventQueue[0] == 10)
				eventQueueTimer = 1001;
			if(eventQueueTimer > 1000) {
				enqueueMessage(12);
				eventQueueTimer = -1000;
				if(gameMode == 4 && !canAct && eventQueue[0] == 7)
					canAct = true;
			}
			return;
		}
		if(eventQueue[0] != 9 && eventQueue[0] != 10) eventQueueTimer += deltaTime;
		else eventQueueTimer = 0;
		if(eventQueueTimer >= 0) {
			for(byte e=0; e<eventQueue.length-1; e++)
				eventQueue[e] = eventQueue[e+1];
			eventQueue[eventQueue.length-1] = -1;
			eventQueueTimer = 0;
		}
	}

	private static void drawQueueItem() {
		if(eventQueue[0] == -1) return;
		int x;
		int y;
		int frame;
		int type;
		switch(eventQueue[0]) {
			case 4:
				x = boardLeft + 8*cellSize;
				y = boardOriginY + (8*cellSize >> 1);
				frame = 10;
				type = 0;
				break;
			case 5:
				x = boardLeft + 8*cellSize + 7;
				y = boardOriginY + 8*cellSize;
				frame = 24;
				type = 0;
				break;
			case 6:
				if(heroState[3] == 0)
					x = screenLeft + screenWidth - (22*heroState[2])/2000;
				else if(heroState[3] == 1)
					x = screenLeft + screenWidth - 11;
				else x = -1;
				y = 45;
				frame = 17;
				type = 3;
				break;
			case 7:
				x = 87;
				y = 47;
				frame = 17;
				type = 3;
				break;
			case 9:
				x = -1;
				y = -1;
				frame = 24;
				type = 0;
				for(byte index = 0; index < gems.length; index++) {
					if(hasCellFlag(index, 2)) {
						x = boardLeft + index%8*cellSize;
						y = boardOriginY + index/8*cellSize;
						break;
					}
				}
				break;
			case 11:
				x = hudX;
				y = boostIconY;
				frame = 6;
				type = 2;
				break;
			case 12:
				x = hudX;
				y = skillTwoIconY;
				frame = 6;
				type = 2;
				break;
			case 13:
				x = hudX;
				y = skillOneIconY;
				frame = 6;
				type = 2;
				break;
			case 14:
				x = -1;
				y = -1;
				frame = 24;
				type = 0;
				for(byte index = 0; index < gems.length; index++) {
					if(hasCellFlag(index, 4)) {
						x = boardLeft + index%8*cellSize;
						y = boardOriginY + index/8*cellSize;
						break;
					}
				}
				break;
			case 15:
				if(firstHeroAhead) {
					if(heroState[3] == 1)
						x = 87;
					else x = -1;
				} else if(heroState[8] == 1) {
					x = 41;
				} else x = -1;
				y = 45;
				frame = 3;
				type = 3;
				break;
			default:
				x = -1;
				y = -1;
				frame = 0;
				type = 0;
				break;
		}
		if(x != -1) {
			// Bob the pointer along the sine table
			if(type == 0 || type == 2)
				x += sineTable[accumulatedTime&0x1ff]*2 >> 14;
			if(type == 1 || type == 3)
				y += sineTable[accumulatedTime&0x1ff]*2 >> 14;
			drawSprite(98, x, y, frame, type);
		}
	}

	private static boolean updateMessageQueue() {
		if(messageState == 0 && messageQueue[0] > -1) showMessage(messageQueue[0]);
		if(messageState == 1) {
			if((messageQueue[0] == 1 || messageQueue[0] == 2 || messageQueue[0] == 4) && phaseTimer < 2000)
				phaseTimer += deltaTime;
			redrawNeeded = true;
			return true;
		}
		if(messageState == 2) {
			phaseTimer += deltaTime;
			if(phaseTimer > 2000) {
				phaseTimer = 0;
				for(byte index=0; index<messageQueue.length-1; index++) {
					messageQueue[index] = messageQueue[index+1];
					if(messageQueue[index] == -1) break;
				}
				messageQueue[messageQueue.length-1] = -1;
				messageState = 0;
				return false;
			}
		}
		return false;
	}

	private static boolean enqueueMessage(int id) {
		for(byte index=0; index<messageQueue.length; index++) {
			if(messageQueue[index] == -1) {
				messageQueue[index] = (byte)id;
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the message associated with the specified index.
	 *
	 * @param id The code associated with the message to be shown.
	 */
	private static void showMessage(byte id) {
		String text;
		switch(id) {
			case 0:
				text = labels[57];
				boardResetPending = true;
				messageState = 2;
				break;
			case 1: {
				String multiplier = bonusMultiplier + "";
				if(score >= goalHigh)
					multiplier = multiplier + " x 2";
				String[] fields = {(careerStage + 1) + "", multiplier};
				text = replaceParams(labels[62], fields);
				messageState = 1;
				break;
			}
			case 2:
				text = replaceParam(labels[63], formatNumber(score, ","), 1);
				scoreSlot = 0;
				if(getScoreRank(scoreSlot, score) > -1)
					text = text + '\n' + labels[55];
				messageState = 1;
				break;
			case 3:
				text = replaceParam(labels[65], (careerStage + 1) + "", 1);
				messageState = 1;
				break;
			case 4: {
				String[] fields = {formatNumber(score, ","),
						firstGoal + "", livesLeft + ""};
				text = replaceParams(labels[66], fields);
				messageState = 1;
				break;
			}
			case 5:
				text = labels[70];
				messageState = 1;
				break;
			case 7:
				text = labels[50];
				messageState = 1;
				break;
			case 8:
				text = labels[51];
				messageState = 1;
				break;
			case 10:
				text = labels[71];
				messageState = 1;
				break;
			case 11:
				text = labels[72];
				messageState = 1;
				break;
			case 12:
				// Events 4 to 15 map to labels 73 to 84. The text depends on whichever event is at
				// the head of the event queue when the message is shown, not when it was
				// queued.
				text = labels[73+(eventQueue[0]-4)];
				messageState = 1;
				break;
			case 13:
				text = labels[85];
				messageState = 1;
				break;
			case 14:
				text = labels[86];
				messageState = 1;
				break;
			case 15:
				if(careerStage > 20)
					return;
				text = labels[88+(careerStage+1)/5];
				messageState = 1;
				break;
			default:
				messageState = 0;
				return;
		}
		layoutInBox(0, text, 10, 10, 108, 159 - getFontHeight(1024) - 5 - 33, 10, 10, 8, true);
		panelSlideEnd = accumulatedTime+200;
		resetKeys();
	}

	private static int getMarkupFont() {
		return 0;
	}

	private static int getMarkupColor(int sel) {
		if(sel == 1)
			return 0xffffff;
		return 0xffe200;
	}

	/**
	 * Returns the size of a label, width in the high and height in the low
	 * 16 bits.
	 */
	private static int getLabelSize(int type) {
		switch(type) {
			case 1:
				return getTextWidth(0, "$" + formatNumber(firstGoal, ",")) << 16 | getFontHeight(0);
			case 2:
				return getTextWidth(0, "$" + formatNumber(goalHigh, ",")) << 16 | getFontHeight(0);
			case 3:
				return getTextWidth(0, "$" + formatNumber(score, ",")) << 16 | getFontHeight(0);
			case 4:
				return getTextWidth(0, "$" + formatNumber(careerScore, ",")) << 16 | getFontHeight(0);
			case 5:
				return 0xB0008;
			case 6:
				return 0xB0012;
			case 7:
				return 0xD0010;
			case 8:
				return 0x90010;
			case 9:
				return 0xB0010;
			default:
				return 0;
		}
	}

    // Drawing routines of the game screen: the dialog panels and their borders, the
    // machine backdrop, the slot icons and meters, and the values shown in dialogs.

	/** Draws a counting value or an icon inside the dialog box, clipped to the box. */
	private static void drawValueCell(int code, int x, int y) {
		int frame = getFontHeight(0);
		if (code == 5)
			frame = 8;
		if (code == 6)
			frame = 18;
		if (code == 7)
			frame = 16;
		if (code == 8)
			frame = 11;
		if (code == 9)
			frame = 12;
		if (y + frame < boxY + 10 || y + frame > boxY + boxHeight
				- 10)
			return;
		setClip(boxX, boxY + 10, boxWidth, boxHeight - 10);
		switch (code) {
		case 1:
			if (displayedGain < firstGoal)
				displayedGain += firstGoal < 1000 ? deltaTime
						: firstGoal * deltaTime / 1000;
			if (displayedGain > firstGoal)
				displayedGain = firstGoal;
			drawText(0, "$" + displayedGain, x, y, 20);
			break;
		case 2:
			if (displayedGain == firstGoal && bankedScore < goalHigh)
				bankedScore += goalHigh < 1000 ? deltaTime
						: goalHigh * deltaTime / 1000;
			if (bankedScore > goalHigh)
				bankedScore = goalHigh;
			drawText(0, "$" + bankedScore, x, y, 20);
			break;
		case 3:
			if (displayedGain < score)
				displayedGain += score < 1000 ? deltaTime : score
						* deltaTime / 1000;
			if (displayedGain > score)
				displayedGain = score;
			drawText(0, "$" + displayedGain, x, y, 20);
			break;
		case 4:
			if (bankedScore < careerScore)
				bankedScore += careerScore < 1000 ? deltaTime : careerScore * deltaTime
						/ 1000;
			if (bankedScore > careerScore)
				bankedScore = careerScore;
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
			// Eight frames, advancing every 128 ticks of gameTime.
			drawSprite(81 + (gameTime >> 7) % 8, x + 5, y, 17, 0);
			break;
		}
		setClip(0, 0, 128, 160);
	}

	/** At priority 200 the sound becomes the current one, stopping a different previous one first. */
	private static void playGameSound(int soundId, int priority) {
		// Only priority 200 changes currentSound. Any other priority plays the given sound with
		// mode 1 and leaves currentSound unchanged.
		if (priority == 200) {
			if (soundId != currentSound)
				stopMusic();
			currentSound = soundId;
			playSound(currentSound, priority, 0);
		} else
			playSound(soundId, priority, 1);
	}

	/** Moves the scrolling text up and wraps it back to the bottom once it has left the box. */
	private static void advanceScroll() {
		// scrollTextY is fixed point with 12 fractional bits, so 655360 is y 160, the screen
		// bottom. Each call moves it up 80/4096 px per unit of frameDelta.
		if (scrollTextY >> 12 < -boxHeight)
			scrollTextY = 655360;
		scrollTextY -= 80 * frameDelta;
	}

	/** Sky band with a repeated banner sprite and the scrolling text over it. */
	private static void drawHeaderBanner() {
		screenGraphics.setColor(4115711);
		screenGraphics.fillRect(0, 0, 128, 56);
		for (short col = 0; col * 120 < 128; col++) {
			if (col == 0)
				drawSprite(189, 64, 160, 33, 0);
			else {
				drawSprite(189, 64 + col * 120, 160, 33, 0);
				drawSprite(189, 64 - col * 120, 160, 33, 0);
			}
		}
		screenGraphics.setColor(16777215);
		drawFlags = 0;
		paintText(boxFontId, 10, scrollTextY >> 12, firstVisibleLine);
	}

	/** render ingame screen elements */
	private static void renderGameScreen() {
		if (gameMode == 3) {
			drawMap();
			if (messageState == 1)
				drawPanelFrame();
			return;
		}
		if (gameMode == 2) {
			drawShop();
			if (messageState == 1)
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
		drawBoard();
		drawHud();
		// status message moving over the machine while the timer runs
		if (gameMode != 4 && goalBannerTimer > 0 && goalBannerTimer < 2000) {
			screenGraphics.setColor(16777215);
			drawFlags = 0;
			int sy = 80 - goalBannerTimer * 80 / 2 / 2000;
			// accumulatedTime>>2 & 0x1ff needs sineTable to hold at least 512 entries. The sine value is
			// scaled by 8/16384 to sway the text sideways around x 64.
			int sx = 64 + (sineTable[accumulatedTime >> 2 & 0x1ff] * 8 >> 14);
			if (gameMode == 0) {
				if (score >= goalHigh) {
					sy = 80 - (2000 - goalBannerTimer) * 80 / 2 / 2000;
					drawText(1024, labels[59], sx, sy, 33);
				} else
					drawText(1024, labels[58], sx, sy, 33);
			} else {
				if (score >= goalHigh)
					drawText(1024, labels[60], sx, sy, 33);
				else
					drawText(1024, labels[61], sx, sy, 33);
			}
		}
		drawParticles();
		drawQueueItem();
		if (messageState == 1 || messageState == 2)
			drawPanelFrame();
		drawFadeOverlay();
		if (messageState == 1) {
			drawSoftKeyLabels(24, -1);
			return;
		}
		drawSprite(0, 128, 160, 40, 0);
		if (gameMode == 1 || careerStage > 0 || skillTwoUnlocked
				|| skillOneUnlocked)
			drawSprite(0, 0, 160, 36, 2);
		drawSoftKeyLabels(-1, -1);
	}

	private static void drawPanelFrame() {
		drawFramedPanel(boxX, boxY, boxWidth, boxHeight, true);
	}

	private static void drawFramedPanel(int x, int y, int w, int h,
			boolean drawTitle) {
		if (accumulatedTime < panelSlideEnd) {
			// animate dialog border when it show up
			y -= (panelSlideEnd - accumulatedTime) * (y + h) / 200;
		}
		drawBoardPanel(x, y, w, h);

		if (drawTitle) {
			screenGraphics.setColor(16777215);
			drawFlags = 0;
			paintText(boxFontId, x + 10, y + 10, firstVisibleLine);
			if (blinkState) {
				boolean arrowUp = firstVisibleLine > 0;
				boolean arrowDown = firstVisibleLine < linesToLastPage - 1;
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
		screenGraphics.setColor(1139770);
		screenGraphics.fillRect(x + 10, y, w - 20, h);
		setClip(x + 10, y, w - 20, h);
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
		// bgColor has 5 entries and tableColor two per table, so careerStage must stay below 25.
		int tableID = careerStage / 5;
		int frame = 151 + tableID;
		// getImageWidth must be positive, or this tiling loop never ends.
		for (int spX = 0; spX < 128;) {
			drawSprite(frame, spX, 23, 36, 0);
			spX += getImageWidth(frame);
		}
		int spY = 23 - getImageHeight(frame);
		if (spY >= 0) {
			screenGraphics.setColor(bgColor[tableID]);
			screenGraphics.fillRect(0, 0, 128, spY);
		}
		// backdropSprites holds triples of table, height above y 23 and sprite frame, so its length
		// must be a multiple of 3.
		for (int i = 0; i < backdropSprites.length; i += 3) {
			if (tableID == backdropSprites[i])
				drawSprite(backdropSprites[i + 2], 64, 23 - backdropSprites[i + 1], (i / 2 & 1) == 1 ? 40
						: 36, 0);
		}
		// checkered floor below the backdrop, darkening row by row
		int col0 = tableColor[tableID * 2];
		int col1 = tableColor[tableID * 2 + 1];
		int spX = 0;
		spY = 23;
		int cellSize2 = cellSize >> 1;
		for (int row = 0, column = 1; spY <= 160; spY += cellSize2) {
			int c = (column ^= 1);
			for (int i = spX; i < 128; i += cellSize2) {
				if (c != 0)
					screenGraphics.setColor(col0);
				else
					screenGraphics.setColor(col1);
				screenGraphics.fillRect(i, spY, cellSize2, cellSize2);
				c ^= 1;
			}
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
		byte fillHeight1 = 0, fillHeight2 = 0;
		// heroState holds five entries per slot: slot 0 at 0 to 4, slot 1 at 5 to 9. The type is
		// at +0, progress at +2, mode at +3 and bonus flags at +4.
		for (byte a = 0; a < 2; a++) {
			byte b = (byte) (a * 5);
			int sprId = -1;
			int value = a == 0 ? firstHeroProgress : secondHeroProgress;
			byte fillHeight = 0;
			if (heroState[b] > -1) {
				sprId = 162 + heroState[b] * 3;
				if (heroState[b] == 3)
					sprId = 171;
				else if (heroState[b] == 4)
					sprId = 175;
				if (heroState[3 + b] == 3) {
					if (heroState[b] == 3)
						sprId = 174;
					else if (heroState[b] == 4)
						sprId = 178;
					else
						sprId = 164 + heroState[b] * 3;
				} else if (heroState[3 + b] == 2) {
					if (heroState[b] == 3)
						sprId = 182;
					else if (heroState[b] == 4)
						sprId = 183;
					else
						sprId = 179 + heroState[b] * 3;
				} else if (heroState[3 + b] == 4
						|| heroState[3 + b] == 5)
					sprId = -1;
				else {
					// Only the remaining modes let the value pick the frame; at 50 or below the
					// base frame stays. The fill height is needsPanelHeight percent of the value, applied from
					// 6 up.
					if (value > 5)
						fillHeight = (byte) (needsPanelHeight * value / 100);
					if (heroState[b] == 3) {
						if (value > 90)
							sprId = 174;
						else if (value > 70)
							sprId = 173;
						else if (value > 50)
							sprId = 172;
					} else if (heroState[b] == 4) {
						if (value > 90)
							sprId = 178;
						else if (value > 70)
							sprId = 177;
						else if (value > 50)
							sprId = 176;
					} else {
						if (value > 70)
							sprId = 164 + heroState[b] * 3;
						else if (value > 50)
							sprId = 163 + heroState[b] * 3;
					}
				}
			}
			if (a == 0) {
				sprite1 = sprId;
				value1 = value;
				fillHeight1 = fillHeight;
			} else {
				sprite2 = sprId;
				value2 = value;
				fillHeight2 = fillHeight;
			}
		}
		if (sprite1 > -1)
			drawSlotIcon(0, sprite1, value1);
		if (sprite2 > -1)
			drawSlotIcon(1, sprite2, value2);
		if (heroState[3] == 2 || heroState[3] == 4)
			drawSprite(125, 87, 51, 3, 0);
		if (sprite1 > -1)
			drawMeter((byte) 0);
		if (heroState[8] == 2 || heroState[8] == 4)
			drawSprite(125, 41, 51, 3, 0);
		if (sprite2 > -1)
			drawMeter((byte) 1);
		if (sprite1 > -1)
			drawNeedsPanel(0, sprite1, value1, fillHeight1);
		if (sprite2 > -1)
			drawNeedsPanel(1, sprite2, value2, fillHeight2);
	}

	private static void drawSlotIcon(int side, int sprite, int value) {
		byte base = (byte) (side * 5);
		int size = getImageWidth(sprite);
		int x = 0;
		if (heroState[3 + base] == 4
				|| heroState[3 + base] == 5)
			return;
		else if (heroState[3 + base] == 0)
			x = size - size * heroState[2 + base] / 1000;
		else if (heroState[3 + base] == 2)
			x = size * heroState[2 + base] / 1000;
		else if (heroState[3 + base] == 3) {
			if (heroState[2 + base] >= 1000)
				return;
			x = size * heroState[2 + base] / 1000;
		}
		if (side == 0) {
			if (value > 90 && heroState[3] != 2)
				drawSprite(sprite, 128 + x
						+ (sineTable[accumulatedTime & 0xff] >> 13), 45
						+ (sineTable[accumulatedTime & 0x7f] >> 13), 40, 4);
			else
				drawSprite(sprite, 128 + x, 45, 40, 4);
		} else {
			if (value > 90 && heroState[8] != 2)
				drawSprite(sprite, (sineTable[accumulatedTime & 0xff] >> 13)
						- x, 45 + (sineTable[accumulatedTime & 0x7f] >> 13), 36, 0);
			else
				drawSprite(sprite, -x, 45, 36, 0);
		}
	}

	private static void drawMeter(byte side) {
		byte base = (byte) (side * 5);
		int x = side == 0 ? 87 : 41;
		// Meters rest at x 87 for slot 0 and 41 for slot 1. Mode 1 slides them in as firstMeterSlide or
		// secondMeterSlide counts to 1000; at 500, slot 0 sits at 119. Mode 2, and mode 3 past progress
		// 1000, slide them back and stop drawing at 0. In that test && binds before ||.
		if (heroState[3 + base] == 4
				|| heroState[3 + base] == 5) {
			return;
		} else if (heroState[3 + base] == 0)
			x = -23;
		else if (heroState[3 + base] == 1) {
			if (side == 0) {
				if (firstMeterSlide < 1000) {
					firstMeterSlide = firstMeterSlide + deltaTime < 1000 ? firstMeterSlide
							+ deltaTime : 1000;
					x = 151 - 64 * firstMeterSlide / 1000;
				}
			} else if (secondMeterSlide < 1000) {
				secondMeterSlide = secondMeterSlide + deltaTime < 1000 ? secondMeterSlide
						+ deltaTime : 1000;
				x = 64 * secondMeterSlide / 1000 - 23;
			}
		} else if (heroState[3 + base] == 2
				|| heroState[3 + base] == 3
				&& heroState[2 + base] > 1000) {
			if (side == 0) {
				if (firstMeterSlide > 0) {
					firstMeterSlide = firstMeterSlide - deltaTime > 0 ? firstMeterSlide - deltaTime
							: 0;
					x = 151 - 64 * firstMeterSlide / 1000;
				} else
					return;
			} else {
				if (secondMeterSlide > 0) {
					secondMeterSlide = secondMeterSlide - deltaTime > 0 ? secondMeterSlide - deltaTime
							: 0;
					x = 64 * secondMeterSlide / 1000 - 23;
				} else
					return;
			}
		}
		drawSprite(124, x, 47, 17, 0);
		int y = 49;
		drawSprite(135, x, 49, 3, 0);
		for (int d = 0; d < slotCount; d++) {
			byte cardKey;
			if (base == 0)
				cardKey = heroItems[d];
			else
				cardKey = heroItems[d + slotCount];
			if (cardKey <= -1) {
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
		if (heroState[4 + base] == 1
				|| heroState[4 + base] == 3) {
			// Bonus A marker for flag values 1 and 3. When thirdIconTimer is set, it shows on slot 1
			// if bonusAOn and on slot 0 otherwise.
			boolean t = true;
			if (thirdIconTimer > -1) {
				if (side == 0 && bonusAOn)
					t = false;
				else if (side == 1 && !bonusAOn)
					t = false;
			}
			if (t)
				drawSprite(122, x - 11 + 2, 51, 36, 0);
		}
		if (heroState[4 + base] == 2
				|| heroState[4 + base] == 3) {
			boolean t = true;
			if (secondIconTimer > -1) {
				if (side == 0 && skillTwoOnFirstHero)
					t = false;
				else if (side == 1 && !skillTwoOnFirstHero)
					t = false;
			}
			if (t)
				drawSprite(123, x + 11 - 2, 52, 40, 0);
		}
		short v = side == 0 ? firstHeroPayout : secondHeroPayout;
		if (side == 0)
			drawText(3, "$" + v, screenLeft + screenWidth - 1,
					47, 24);
		else
			drawText(3, "$" + v, screenLeft + 1, 47, 20);
	}


    /**
     * Draws one side panel (side 0 or 1) with its frame, the counter icons from heroGemNeeds (7 per
     * side) and an arrow. Width is 10 plus 11 per non-empty count, so three counts give 43.
     */
    private static void drawNeedsPanel( int side, int sprite, int progress, int fillHeight ) {
        int base = side * 5;
        if ( heroState[base] != -1 ) {
            int w = 10;
            for ( int i = 0; i < 7; ++i ) {
                if ( heroGemNeeds[i + side * 7] > 0 ) {
                    w = w + 11;
                }
            }

            int x = screenLeft;
            int y = 0;
            for ( byte pass = 0; pass < 2 && heroState[3 + base] == 1; pass++ ) {
                if ( side == 0 ) {
                    x = 128 - getImageWidth( sprite ) - 6 - w;
                }
                else {
                    x = screenLeft + getImageWidth( sprite ) + 6;
                }

                // The panel on the active side sits one needsPanelHeight lower than the other side's
                // panel.
                if ( activeSide == side ) y = 51 - needsPanelHeight;
                else y = 51 - needsPanelHeight * 2;

                int corner = 185;
                int edge = 184;
                if ( pass != 0 ) {
                    if ( progress < 10 ) fillHeight = 0;

                    setClip( x, y + ( needsPanelHeight - fillHeight ), w, fillHeight );
                    corner = 187;
                    edge = 186;
                    screenGraphics.setColor( 16761798 );
                }
                else {
                    screenGraphics.setColor( 16777215 );
                }

                screenGraphics.fillRect( x + 5, y, w - 10, needsPanelHeight );

                for ( short i1 = (short) getImageWidth( corner ); i1 < w - getImageWidth( corner ); i1 += getImageWidth( edge ) ) {
                    drawSprite( edge, x + i1, y, 20, 0 );
                    drawSprite( edge, x + i1, y + needsPanelHeight, 36, 5 );
                }

                for ( short i2 = (short) getImageHeight( corner ); i2 < needsPanelHeight - getImageHeight( corner ); i2 += getImageWidth( edge ) ) {
                    drawSprite( edge, x, y + i2, 20, 3 );
                    drawSprite( edge, x + w, y + i2, 24, 1 );
                }

                drawSprite( corner, x, y, 20, 0 );
                drawSprite( corner, x + w, y, 24, 4 );
                drawSprite( corner, x, y + needsPanelHeight, 36, 5 );
                drawSprite( corner, x + w, y + needsPanelHeight, 40, 2 );

                if ( heroState[3 + base] != 1 ) break;
            }

            setClip( 0, 0, 128, 160 );
            if ( heroState[3 + base] == 1 ) {
                screenGraphics.setColor( 0 );

                int iconX = x + 5;

                for ( byte b1 = 0; b1 < 7; ++b1 ) {
                    int count;
                    if ( ( count = heroGemNeeds[b1 + side * 7] ) > 0 ) {
                        int iconHeight;
                        if ( getFontHeight( 3 ) > 5 ) iconHeight = getFontHeight( 3 ) + ( getImageHeight( 69 + b1 ) >> 1 );
                        else iconHeight = getImageHeight( 69 + b1 );

                        drawSprite( 69 + b1, iconX, y + ( needsPanelHeight - iconHeight ), 20, 0 );
                        screenGraphics.setColor( 0 );
                        drawText( 3, count + "", iconX, y + ( needsPanelHeight - iconHeight ) + ( iconHeight >> 2 ), 20 );
                        needIconPositions[b1 * 2 + side * 14] = ( short )iconX;
                        needIconPositions[b1 * 2 + side * 14 + 1] = ( short )( y + ( needsPanelHeight >> 1 ) );
                    }

                    if ( count > 0 ) {
                        iconX = iconX + ( getImageWidth( 69 + b1 ) + 1 );
                    }
                }

                int arrowX;
                int arrowY;
                int arrowTransform;
                if ( base == 0 ) {
                    if ( activeSide == 0 ) {
                        arrowX = x + w - 1;
                        arrowY = y + 2;
                        arrowTransform = 0;
                    }
                    else {
                        arrowX = x + w - 1;
                        arrowY = y + 4;
                        arrowTransform = 5;
                    }
                }
                else if ( activeSide == 1 ) {
                    arrowX = screenLeft + getImageWidth( sprite ) + 1;
                    arrowY = y + 2;
                    arrowTransform = 4;
                }
                else {
                    arrowX = screenLeft + getImageWidth( sprite ) + 1;
                    arrowY = y + 4;
                    arrowTransform = 2;
                }

                drawSprite( 188, arrowX, arrowY, 20, arrowTransform );
            }
        }
    }

    private static void drawBoard() {
        drawSprite( 100, boardLeft, boardOriginY + 8 * cellSize - 2, 20, 4 );
        drawSprite( 100, boardLeft + 8 * cellSize, boardOriginY + 8 * cellSize - 2, 24, 0 );
        setClip( boardLeft + 11, boardOriginY + 8 * cellSize, 8 * cellSize - 22, 15 );

        for ( int k = 11; k < 8 * cellSize - 11; ++k ) {
            drawSprite( 101, boardLeft + k, boardOriginY + 8 * cellSize, 20, 0 );
        }

        setClip( 0, 0, 128, 160 );

        for ( int i2 = 21; i2 < 8 * cellSize - 21; i2 += 21 ) {
            drawSprite( 91, boardLeft + i2, boardOriginY, 36, 1 );
            drawSprite( 91, boardLeft + i2, boardOriginY + 8 * cellSize, 20, 1 );
            drawSprite( 91, boardLeft, boardOriginY + i2, 24, 0 );
            drawSprite( 91, boardLeft + 8 * cellSize, boardOriginY + i2, 20, 0 );
        }

        drawSprite( 90, boardLeft, boardOriginY, 24, 0 );
        drawSprite( 90, boardLeft, boardOriginY, 36, 6 );
        drawSprite( 90, boardLeft + 8 * cellSize, boardOriginY, 20, 4 );
        drawSprite( 90, boardLeft + 8 * cellSize, boardOriginY, 40, 1 );
        drawSprite( 90, boardLeft, boardOriginY + 8 * cellSize, 40, 5 );
        drawSprite( 90, boardLeft, boardOriginY + 8 * cellSize, 20, 3 );
        drawSprite( 90, boardLeft + 8 * cellSize, boardOriginY + 8 * cellSize, 36, 2 );
        drawSprite( 90, boardLeft + 8 * cellSize, boardOriginY + 8 * cellSize, 24, 7 );
        int bob = sineTable[accumulatedTime & 511] * 2 >> 14;

        setClip( boardLeft - ( cellSize >> 2 ), boardOriginY - ( cellSize >> 2 ), cellSize * 8 + ( cellSize >> 1 ), cellSize * 8 + ( cellSize >> 1 ) );
        for ( byte k = 0; k < gems.length; ++k ) {
            int cellX = k % 8 * cellSize + boardLeft;
            int cellY = k / 8 * cellSize + boardOriginY;
            if ( cellTimers[k] > -1 ) {
                drawSprite( 77 + cellTimers[k] / 166, cellX, cellY, 20, 0 );
            }
            else if ( ( gameMode == 4 && !canAct ) ||
                    phase == 4 ||
                    phase == 5 ||
                    !playStarted ) {
                drawSprite( 80, cellX, cellY, 20, 0 );
            }
            else if ( !hasCellFlag( k, 1 ) && ( skillMenuState != 0 || selectedCell != k ) && cursorRow * 8 + cursorCol != k ) {
                if ( cursorRow * 8 + cursorCol == k ) {
                    drawSprite( 76, cellX, cellY, 20, 0 );
                }
                else {
                    drawSprite( 80, cellX, cellY, 20, 0 );
                }
            }
            else {
                // Flagged cells, the selected cell while skillMenuState is 0, and the cursor cell get
                // the lit background 76.
                drawSprite( 76, cellX, cellY, 20, 0 );
            }
        }

        int slideOffset = 0;
        if ( phase == 0 ) {
            // The board slides up into place during phase 0. With cellSize 11 the offset goes from
            // 77 at phaseTimer 0 to 0 at 1000; at 500 it is 77 - 38 = 39.
            slideOffset = 7 * cellSize - 7 * cellSize * ( phaseTimer < 1000 ? phaseTimer : 1000 ) / 1000;
        }

        for ( int col = 0; col < 8; ++col ) {
            int animOffsetY = 0;

            // Rows run bottom-up so that once an empty, unflagged cell sets animOffsetY, every
            // tile above it in the same column is drawn shifted down by dropOffset, which makes
            // the column appear to fall into the gap.
            for ( int row = 7; row > -1; row-- ) {
                int cell = row * 8 + col;
                int drawY = boardOriginY + row * cellSize + animOffsetY;
                boolean inGrid = false;
                // The selected cell and its neighbour at selectedCell + swapDirection are hidden here
                // while a swap is shown, because they are redrawn at their moving positions after
                // the grid.
                if ( skillMenuState == 1 || selectedCell != cell && cell != selectedCell + swapDirection || swapDirection == 0 ) {
                    inGrid = true;
                }

                if ( gems[cell] > -1 ) {
                    if ( inGrid ) {
                        int sprite = 69 + gems[cell];
                        int drawX = boardLeft + col * cellSize;
                        if ( hasCellFlag( cell, 0 ) && messageQueue[0] == -1 ) {
                            drawX += ( sineTable[accumulatedTime & 255] >> 12 );
                            drawY += ( sineTable[accumulatedTime & 127] >> 12 );
                        }

                        drawSprite( sprite, drawX, drawY - slideOffset, 20, 0 );
                    }
                }
                else if ( !hasCellFlag( cell, 2 ) && !hasCellFlag( cell, 3 ) ) {
                    if ( !hasCellFlag( cell, 4 ) && !hasCellFlag( cell, 5 ) ) {
                        animOffsetY = dropOffset;
                    }
                    else if ( inGrid ) {
                        int drawX = boardLeft + ( 11 - getImageWidth( 89 ) >> 1 ) + col * cellSize;
                        if ( hasCellFlag( cell, 5 ) && messageQueue[0] == -1 ) {
                            drawX += ( sineTable[accumulatedTime & 255] >> 12 );
                            drawY += ( sineTable[accumulatedTime & 127] >> 12 );
                        }

                        drawSprite( 89, drawX, drawY, 20, 0 );
                    }
                }
                else if ( inGrid ) {
                    int sprite = 81 + bonusType;
                    int drawX = boardLeft + ( 11 - getImageWidth( sprite ) >> 1 ) + col * cellSize;
                    if ( hasCellFlag( cell, 3 ) && messageQueue[0] == -1 ) {
                        drawX += ( sineTable[accumulatedTime & 255] >> 12 );
                        drawY += ( sineTable[accumulatedTime & 127] >> 12 );
                    }

                    drawSprite( sprite, drawX, drawY, 20, 0 );
                }

                // the top row shows the next tile sliding in from above the board
                if ( animOffsetY > 0 && row == 0 ) {
                    setClip( boardLeft, boardOriginY, cellSize * 8, cellSize );
                    drawSprite( 69 + nextTiles[col], boardLeft + col * cellSize, boardOriginY - cellSize + animOffsetY, 20, 0 );
                    setClip( boardLeft - ( cellSize >> 2 ), boardOriginY - ( cellSize >> 2 ), cellSize * 8 + ( cellSize >> 1 ), cellSize * 8 + ( cellSize >> 1 ) );
                }
            }
        }

        if ( swapDirection != 0 && !boardDirty && selectedCell > -1 ) {
            int otherSprite;
            if ( isCellOpen( selectedCell + swapDirection ) ) {
                otherSprite = 69 + gems[selectedCell + swapDirection];
            }
            else if ( hasCellFlag( selectedCell + swapDirection, 2 ) ) {
                otherSprite = 81 + bonusType;
            }
            else {
                otherSprite = 89;
            }

            int selectedSprite;
            if ( isCellOpen( selectedCell ) ) {
                selectedSprite = 69 + gems[selectedCell];
            }
            else if ( hasCellFlag( selectedCell, 2 ) ) {
                selectedSprite = 81 + bonusType;
            }
            else {
                selectedSprite = 89;
            }

            drawSprite( otherSprite, boardLeft + ( selectedCell + swapDirection ) % 8 * cellSize - swapOffsetX, boardOriginY + ( selectedCell + swapDirection ) / 8 * cellSize - swapOffsetY, 20, 0 );
            drawSprite( selectedSprite, boardLeft + selectedCell % 8 * cellSize + swapOffsetX, boardOriginY + selectedCell / 8 * cellSize + swapOffsetY, 20, 0 );
        }
        else if ( hintMove != 0 ) {
            for ( byte cell = 0; cell < gems.length; ++cell ) {
                if ( hasCellFlag( cell, 1 ) ) {
                    int cellX = boardLeft + cell % 8 * cellSize;
                    int cellY = boardOriginY + cell / 8 * cellSize;
                    switch ( hintMove ) {
                    case -8:
                    case 8: {
                        int arrowX = cellX + ( cellSize - 14 >> 1 );
                        drawSprite( 94, arrowX, cellY + cellSize - 4 + bob, 20, 0 );
                        arrowX += 7;
                        drawSprite( 95, arrowX, cellY + cellSize - 4 - bob, 20, 0 );
                        break;
                    }
                    case -1:
                    case 1: {
                        int arrowY = cellY + ( cellSize - 16 >> 1 );
                        drawSprite( 96, cellX + cellSize - 3 + bob, arrowY, 20, 0 );
                        arrowY += 7;
                        drawSprite( 97, cellX + cellSize - 3 - bob, arrowY, 20, 0 );
                        break;
                    }
                    default:
                        break;
                    }
                    // Only the first flagged cell gets hint arrows. A hintMove of ±8 is a row
                    // step and draws vertical arrows; ±1 is a column step and draws horizontal
                    // ones.
                    break;
                }
            }
        }

        if ( skillMenuState == 0 && ( gameMode != 4 || canAct ) && phase != 3 && phase != 4 && phase != 5 && playStarted ) {
            int pulse = 1;
            if ( selectedCell == -1 || messageQueue[0] > -1 ) {
                bob = 0;
                pulse = 0;
            }

            drawSprite( 92 + pulse, boardLeft + cursorCol * cellSize + cellSize - bob + 1, boardOriginY + cursorRow * cellSize + bob - 1, 24, 1 );
            drawSprite( 92 + pulse, boardLeft + cursorCol * cellSize + bob - 1, boardOriginY + cursorRow * cellSize + bob - 1, 20, 0 );
            drawSprite( 92 + pulse, boardLeft + cursorCol * cellSize + cellSize - bob + 1, boardOriginY + cursorRow * cellSize + cellSize - bob + 1, 40, 2 );
            drawSprite( 92 + pulse, boardLeft + cursorCol * cellSize + bob - 1, boardOriginY + cursorRow * cellSize + cellSize - bob + 1, 36, 3 );
        }

        setClip( 0, 0, 128, 160 );

        // tiles flying from their cell towards the counter icons of the side panels
        for ( byte cell = 0; cell < gems.length; ++cell ) {
            if ( flyingGems[cell] > -1 ) {
                int fromX = boardLeft + cell % 8 * cellSize;
                int fromY = boardOriginY + cell / 8 * cellSize;
                int x = fromX + ( needIconPositions[flightTargets[cell]] - fromX ) * cellTimers[cell] / 500;
                int y = fromY + ( needIconPositions[flightTargets[cell] + 1] - fromY ) * cellTimers[cell] / 500;
                drawSprite( 69 + flyingGems[cell], x, y, 20, 0 );
            }
        }

    }

    private static void drawHud() {
        if ( careerStage > 0 || gameMode == 1 ) {
            drawSprite( 115, hudX, boostIconY, 3, 0 );

            if ( boostCharges > 0 ) {
                drawSprite( 102, hudX, boostIconY, 3, 0 );
            }

            drawText( 3, boostCharges + "", hudX, boostIconY, 20 );
        }

        if ( skillOneUnlocked ) {
            drawSprite( 108, hudX, skillOneIconY, 3, 0 );
            if ( skillOneCharge < skillOneCost ) {
                int gaugeHeight = 16 * skillOneCharge / skillOneCost;
                setClip( hudX - 6, skillOneIconY + 8 - gaugeHeight, 13, gaugeHeight );
            }
            else {
                drawSprite( 104 + skillIconFrame, hudX, skillOneIconY, 3, 0 );
            }

            drawSprite( 103, hudX, skillOneIconY, 3, 0 );
            if ( skillOneCharge >= skillOneCost ) {
                int bob = sineTable[accumulatedTime & 511] * 2 >> 13;
                drawSprite( 126, hudX + 6, skillOneIconY + bob, 24, 0 );
            }

            setClip( 0, 0, 128, 160 );
        }

        if ( skillTwoUnlocked ) {
            drawSprite( 114, hudX, skillTwoIconY, 3, 0 );
            if ( skillTwoCharge < skillTwoCost ) {
                int gaugeHeight = 18 * skillTwoCharge / skillTwoCost;
                setClip( hudX - 5, skillTwoIconY + 9 - gaugeHeight, 11, gaugeHeight );
            }
            else {
                drawSprite( 110 + skillIconFrame, hudX, skillTwoIconY, 3, 0 );
            }

            drawSprite( 109, hudX, skillTwoIconY, 3, 0 );
            if ( skillTwoCharge >= skillTwoCost ) {
                int bob = sineTable[accumulatedTime + ( accumulatedTime >> 4 ) & 511] * 2 >> 13;
                drawSprite( 126, hudX + 5, skillTwoIconY + bob, 24, 0 );
            }

            setClip( 0, 0, 128, 160 );
        }

        if ( skillMenuState == 1 ) {
            switch ( skillMenuIndex ) {
            case 0:
                drawSprite( 99, screenLeft + 14, boostIconY + 4, 3, 0 );
                break;
            case 1:
                drawSprite( 99, screenLeft + 14, skillOneIconY + 8, 3, 0 );
                break;
            case 2:
                drawSprite( 99, screenLeft + 14, skillTwoIconY + 9, 3, 0 );
                break;
            default:
                break;
            }
        }

        if ( thirdIconTimer > -1 ) {
            drawSprite( 103, computeAnimPosition( 0, true ), computeAnimPosition( 0, false ), 3, 0 );
        }

        if ( secondIconTimer > -1 ) {
            drawSprite( 109, computeAnimPosition( 1, true ), computeAnimPosition( 1, false ), 3, 0 );
        }

        if ( firstIconTimer > -1 ) {
            drawSprite( 102, computeAnimPosition( 2, true ), computeAnimPosition( 2, false ), 3, 0 );
        }

        if ( cellEffectTimer > -1 ) {
            drawSprite( 89, computeAnimPosition( 3, true ), computeAnimPosition( 3, false ), 20, 0 );
        }

        // Both score bars are 8*cellSize tall (88 px at cellSize 11), and goalHigh must be
        // non-zero here. With score 300, displayedGain 50 and goalHigh 1000, scoreHeight = 88*350/1000 = 30.
        int barHeight = 8 * cellSize;
        int scoreBarX;
        int timeBarX = ( scoreBarX = boardLeft + 8 * cellSize + 2 ) + 7;
        int scoreHeight = 0;
        int bankedHeight = 0;
        if ( messageQueue[0] != 3 ) {
            if ( score < goalHigh ) {
                bankedHeight = barHeight * ( score + bankedScore ) / goalHigh;
                scoreHeight = barHeight * ( score + displayedGain ) / goalHigh;
            }
            else {
                scoreHeight = barHeight;
            }
        }

        int timeHeight;
        if ( gameMode == 4 ) {
            timeHeight = 0;
        }
        else {
            // playTimeLimit must be non-zero outside gameMode 4.
            timeHeight = barHeight * playTime / playTimeLimit;
        }

        setClip( scoreBarX, boardOriginY - 2, 16, barHeight + 2 );
        drawTripleBar( 0, scoreBarX, boardOriginY, 7, barHeight - scoreHeight );
        drawTripleBar( 4, scoreBarX, bankedHeight > barHeight ? boardOriginY : boardOriginY + barHeight - bankedHeight, 7, bankedHeight - scoreHeight );
        if ( score >= firstGoal ) {
            drawTripleBar( 3, scoreBarX, scoreHeight > barHeight ? boardOriginY : boardOriginY + barHeight - scoreHeight, 7, scoreHeight );
        }
        else {
            drawTripleBar( 2, scoreBarX, boardOriginY + barHeight - scoreHeight, 7, scoreHeight );
        }

        drawSprite( 116, scoreBarX, boardOriginY, 36, 0 );

        for ( int markerY = 0; markerY < barHeight + 6; markerY += 6 ) {
            drawSprite( 117, scoreBarX, boardOriginY + markerY, 20, 0 );
        }

        if ( gameMode == 0 || gameMode == 1 ) {
            int offset = barHeight - barHeight * firstGoal / goalHigh;
            if ( score < firstGoal ) {
                drawSprite( 118, scoreBarX + 1, boardOriginY + offset, 20, 0 );
            }
            else {
                drawSprite( 119, scoreBarX + 1, boardOriginY + offset, 20, 0 );
            }
        }

        if ( playTime > playTimeLimit ) {
            drawTripleBar( 6, timeBarX, boardOriginY, 7, timeHeight );
        }
        else if ( playTime > playTimeLimit - ( playTimeLimit >> 3 ) && blinkState ) {
            if ( score >= firstGoal ) {
                drawTripleBar( 1, timeBarX, boardOriginY, 7, timeHeight );
            }
            else {
                drawTripleBar( 6, timeBarX, boardOriginY, 7, timeHeight );
            }
        }
        else {
            drawTripleBar( 0, timeBarX, boardOriginY, 7, timeHeight );
        }

        drawTripleBar( 5, timeBarX, boardOriginY + timeHeight, 7, barHeight - timeHeight );
        drawSprite( 116, timeBarX, boardOriginY, 36, 0 );

        for ( int offset = 0; offset < barHeight + 6; offset += 6 ) {
            drawSprite( 117, timeBarX, boardOriginY + offset, 20, 0 );
        }

        setClip( 0, 0, 128, 160 );
        int iconY = boardOriginY + barHeight - 3;
        drawSprite( 121, timeBarX + 3, iconY, 17, 0 );
        int scoreIconX = scoreBarX + 3;
        drawSprite( 120, scoreIconX, iconY, 17, 0 );
        if ( firstPayoutFlight > 0 ) {
            for ( byte particle = 0; particle < 4; ++particle ) {
                int age;
                if ( ( age = firstPayoutFlight - 100 * particle ) >= 0 && age <= 800 ) {
                    int x = 87 + ( scoreIconX - 87 ) * age / 800;
                    int y = 47 + ( iconY - 47 ) * age / 800;
                    drawSprite( 125, x + ( sineTable[511 * age / 800] * 11 * 2 >> 14 ), y, 3, 0 );
                }
            }
        }

        if ( secondPayoutFlight > 0 ) {
            for ( byte particle = 0; particle < 4; ++particle ) {
                int age;
                if ( ( age = secondPayoutFlight - 100 * particle ) >= 0 && age <= 800 ) {
                    int x = 41 + ( scoreIconX - 41 ) * age / 800;
                    int y = 47 + ( iconY - 47 ) * age / 800;
                    drawSprite( 125, x + ( sineTable[511 * age / 800] * 11 * 2 >> 14 ), y, 3, 0 );
                }
            }
        }

    }

    /**
     * Three overlapping fills taken from three consecutive barColors entries per index. For
     * width 7: full 7 px, then 6 px from x+1, then 1 px at x+3.
     */
    private static void drawTripleBar( int index, int x, int y, int width, int height ) {
        int inset = width >> 2;
        screenGraphics.setColor( barColors[index * 3] );
        screenGraphics.fillRect( x, y, width, height );
        screenGraphics.setColor( barColors[index * 3 + 1] );
        screenGraphics.fillRect( x + inset, y, width - inset, height );
        screenGraphics.setColor( barColors[index * 3 + 2] );
        screenGraphics.fillRect( x + width / 2, y, inset, height );
    }

    private static void initLayout() {
        screenLeft = 0;
        screenWidth = 128;
        panelHeight = 41 + cellSize * 8;
        panelTop = 159 - getFontHeight( 1024 ) - panelHeight;
        hudX = screenLeft + 7;
        boardLeft = 18;
        boardOriginY = 59;
        boostIconY = boardOriginY + 4;
        skillOneIconY = boardOriginY + 47 - 8;
        skillTwoIconY = boardOriginY + 95 - 18;
    }

    private static void openMap( byte level, boolean bonus ) {
        gameMode = 3;
        messageState = 0;
        mapLevel = level;
        bonusRound = bonus;
        mapX = 0;
        mapY = 16;
        phaseTimer = 0;
        // Message 15 is shown on the first normal level, or on a bonus round when careerStage is a
        // multiple of 5.
        if ( careerStage == 0 && !bonus || bonus && careerStage % 5 == 0 ) {
            showMessage( (byte) 15 );
        }

        clearParticles();
        if ( bonus && careerStage != 0 && score >= goalHigh ) {
            // The last 50 entries of mapNodes are x,y pairs per level, so mapLevel must
            // be 1 or more. The byte cast requires the table to be at most 177 entries long.
            byte nodeBase = ( byte )( mapNodes.length - 50 );
            spawnParticles( 3, 7, mapX + mapNodes[nodeBase + ( mapLevel - 1 ) * 2], mapY + mapNodes[nodeBase + ( mapLevel - 1 ) * 2 + 1], 14, 14, 0 );
        }

        if ( lifeLost ) {
            livesBlinkEnd = accumulatedTime + 3000;
            spawnParticles( 5, 7, mapX + 128 - 20 - 4, mapY + 19 + 2, 14, 14, 0 );
            lifeLost = false;
        }

    }

    private static void handleMapInput( int keys ) {
        if ( messageState == 1 ) {
            boolean dismiss = false;
            if ( keyMatches( keys, 131083 ) || keyMatches( keys, 50 ) ) {
                dismiss = true;
            }

            if ( keyMatches( keys, 131072 ) ) {
                turnPage( 3 );
            }
            else if ( keyMatches( keys, 131074 ) ) {
                turnPage( 1 );
            }

            if ( dismiss ) {
                // drop the shown message and move the queued ones forward
                for ( byte slot = 0; slot < messageQueue.length - 1; ++slot ) {
                    messageQueue[slot] = messageQueue[slot + 1];
                    if ( messageQueue[slot] == -1 ) {
                        break;
                    }
                }

                messageQueue[messageQueue.length - 1] = -1;
                messageState = 0;
            }
            return;
        }

        if ( keyMatches( keys, 50 ) || keyMatches( keys, 131083 ) ) {
            startSelectedStage();
        }

        if ( keyMatches( keys, 49 ) ) {
            resetAfterPause();
        }
    }

	private static void startSelectedStage() {
		int allMaxed = 1;
		for(byte index=0; index < upgradeLevels.length; index++)
			if (upgradeLevels[index] != 6)
	{
		allMaxed = 0;
		break;
	}
		
		// the first level, or every upgrade maxed: start right away, else open the shop first
		
		careerStage = mapLevel;
		// careerStage is set before either call because openShop sizes the shop list from it and
		// applyUpgrades later starts the level with it.
		if (mapLevel == 0 || allMaxed == 1)
			initLevel(mapLevel, (byte) 0);
		else
			openShop();
	}

	private static void updateMap() {
		if (phaseTimer > -1)// if timer in progress, see if now complete and move on
		{
			phaseTimer += deltaTime;
			if (phaseTimer > 2000)
				phaseTimer = -1;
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
		int blinkOffset;
	
		byte index = 0;

		// The last 50 values are the 25 x/y pairs of the level nodes; the pairs before them are
		// drawn by the first loop. index is a byte, so mapNodes must stay shorter than 128
		// entries or index += 2 wraps negative.
		byte nodeBase = (byte) (mapNodes.length - 50);
	
		for (; index < nodeBase; index += 2) {
			spriteId = 192;
			if (index == 0) {
				spriteId = 201;
				if (phaseTimer > 0 && mapLevel == 0 && blinkState)
					spriteId = 202;
			}
			else if (index < 4) {
				blinkOffset = 0;
				if (mapLevel >= 5)
					blinkOffset = 1;
				
				spriteId = 200 - blinkOffset;
				if (phaseTimer > 0 && mapLevel == 5 && blinkState)
					spriteId = spriteId + 1;
			}
			else if (index < 6) {
				blinkOffset = 0;
				if (mapLevel >= 10)
					blinkOffset = 1;
				
				spriteId = 198 - blinkOffset;
				if (phaseTimer > 0 && mapLevel == 10 && blinkState)
					spriteId = spriteId + 1;
			}
			else if (index < 8) {
				blinkOffset = 0;
				if (mapLevel >= 15)
					blinkOffset = 1;
				
				spriteId = 196 - blinkOffset;
				if (phaseTimer > 0 && mapLevel == 15 && blinkState)
					spriteId = spriteId + 1;
			}
			else if (index < 10) {
				blinkOffset = 0;
				if (mapLevel >= 20)
					blinkOffset = 1;
				
				spriteId = 194 - blinkOffset;
				if (phaseTimer > 0 && mapLevel == 20 && blinkState)
					spriteId = spriteId + 1;
			}
	
	
			drawSprite(spriteId, mapX + mapNodes[index], mapY + mapNodes[index + 1], 3, 0);
		}
	
		for (; index < mapNodes.length; index += 2) {
			if (index < mapLevel * 2 + nodeBase)
				drawSprite(3, mapX + mapNodes[index], mapY + mapNodes[index + 1], 3, 0);
			else
				drawSprite(2, mapX + mapNodes[index], mapY + mapNodes[index + 1], 3, 0);
		}
		
		if (bonusRound && mapLevel > 0 && phaseTimer > -1) {
			int fromX = mapX + mapNodes[nodeBase + (mapLevel - 1) * 2];
			int fromY = mapY + mapNodes[nodeBase + (mapLevel - 1) * 2 + 1];
			int toX = mapX + mapNodes[nodeBase + mapLevel * 2];
			int toY = mapY + mapNodes[nodeBase + mapLevel * 2 + 1];

			// first second: the marker waits on the previous node
			if (phaseTimer < 1000) {
				if (blinkState)
					drawSprite(3, toX, toY, 3, 0);

				drawSprite(203, fromX, fromY, 3, 0);

			}
			// second second: the marker moves in a straight line to the new node
			else {
				// At phaseTimer 1500 the marker is halfway: fromX + (toX - fromX) * 500 / 1000.
				int moveX = fromX + ((toX - fromX) * (phaseTimer - 1000) / 1000);
				int moveY = fromY + ((toY - fromY) * (phaseTimer - 1000) / 1000);
				
				drawSprite(3, toX, toY, 3, 0);

				// draw at interpolated location
				drawSprite(203, moveX, moveY, 3, 0);
			}
		}
		else {
			// draw at current location
			drawSprite(203, mapX + mapNodes[nodeBase + mapLevel * 2], mapY + mapNodes[nodeBase + mapLevel * 2 + 1], 3, 0);
		}
	
		// draw a panel
		drawPanelBorder(mapX, mapY, 128, 128);
	
		int panelX = mapX;
		int panelY = mapY;
		if (panelX < 0) panelX = 0;
		if (panelY < 0) panelY = 0;
		
				// lives: steady once livesBlinkEnd has passed, blinking before that
				if ((livesBlinkEnd < accumulatedTime) || blinkState) {
					int labelx = mapX + 128;
					// Keeps the lives label from running past x 126.
					if (labelx >= 126)  labelx = 126;
					drawSprite(203, labelx - 2, panelY + 19 + 2, 40, 0);
					drawText(3, livesLeft + "", labelx - 20 - 4, panelY + 19 + 2, 40);
				}

		// text
		drawText(3, "$" + formatNumber(careerScore, ","), panelX + 4, panelY + 4, 20);

		drawParticles();
	
		drawSoftKeyLabels(24, 87);
	}

	private static void openShop() {
		gameMode = 2;
		messageState = 0;
		shopCursor = 0;
	     phaseTimer = -1;
	     cursorMovedUp = false;
	     shopScroll = 0;

	     // the number of selectable upgrade rows depends on the level
		shopMaxIndex = 3;
		if (careerStage < 2)
			shopMaxIndex = 1;
		else if (careerStage < 3)
			shopMaxIndex = 2;
	     
	     shopTop = 38;
	     shopHeight = 40;
	     
			// 96 is four upgrade rows of 24 px, matching the 24 px step in drawShop.
			shopHeight += 96 + getFontHeight(0);
		
		// zero out all temporary upgrades
		for(byte index=0; index < pendingUpgrades.length; index++)
			pendingUpgrades[index] = 0;
		
		pendingCoins = 0;
		
		clearParticles();
	}

	
	private static void handleShopInput(int key) {
		if (messageState == 1) {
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
					for(byte index=0; index < messageQueue.length - 1; index++) {
						messageQueue[index] = messageQueue[index + 1];
						if (messageQueue[index] == -1)
							break;
					}
					
					// erase last element to take its place
					messageQueue[messageQueue.length - 1] = -1;
				
					messageState = 0;
				}
				
				return;
			}

		// move the selection up
		if (isKeyHeld(131072)) {
				if (shopCursor > 0) {
					shopCursor--;
					
					// start the cursor bounce
					phaseTimer = 0;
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
			
					phaseTimer = 0;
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
			// upgradePrices[slot * 6 + 2].
			pendingUpgrades[shopCursor]--;
			coins += getUpgradeCost(shopCursor);
			pendingCoins -= getUpgradeCost(shopCursor);
		}

		
		// The fade only starts when no fade is running, so pressing again does not restart it.
		// updateShop applies the purchases once the fade ends.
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
		
			if (cost > -1 && coins - cost < 0)
		return;
		
			// This check keeps upgradeLevels plus pendingUpgrades at 6 or below for every slot,
			// which getUpgradeCost and applyUpgrades rely on.
			int upgradeLevel = (int) (upgradeLevels[shopCursor] + pendingUpgrades[shopCursor]);
			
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
			// combined level 3 reads upgradePrices[15].
			if (upgradeLevels[index] + pendingUpgrades[index] >= 6)
					return -1;
			else
					return upgradePrices[ (index * 6) + (int) (upgradeLevels[index] + pendingUpgrades[index])];
		}

	
	private static void applyUpgrades() {
		// store the steps bought on this visit as real upgrades
		for(byte index=0; index < pendingUpgrades.length; index++) {
			// pendingUpgrades is not cleared here; openShop zeroes it on the next shop visit.
			upgradeLevels[index] += pendingUpgrades[index];
		}
		
		pendingCoins = 0;
		
		initLevel(careerStage, (byte) 0);
	}

	private static void updateShop() {
		if (phaseTimer > -1)// if timer in progress, see if now complete and move on
		{
			phaseTimer += deltaTime;
			
			if (phaseTimer > 500) {
				
				cursorMovedUp = false;
			
			phaseTimer = -1;
			}
		}

		if (fadeTimer > -1) {
		
			// once the fade has finished, keep the purchases and start the level
			if (stepFadeTransition(true)) {
				applyUpgrades();
			}
		
		}
	}

	private static void drawShop() {
	
		int listTop = shopTop;
		
		if (fadeTimer > -1)
		{
			drawFadeOverlay();
			return;
		}
	
	// gradient background
		drawGradient();
	
		drawPanelBorder(0, 0, 128, 160);
	
		screenGraphics.setColor(0xffffff);

	     drawFlags = 0;
		drawSprite(1, 66, shopTop, 40, 0);
		drawText(1024, labels[54], 8, shopTop, 36);
		drawSprite(61 + ((accumulatedTime >> 8) % 4), 103, shopTop, 36, 0);
		drawText(3, coins + "", 101,shopTop, 40);
	
		
	       // list taller than the screen: clip it below the header and scroll it
	       if (shopHeight > 160)
	       {
	    	   setClip(0, listTop, 128, 160 - shopTop - (getFontHeight(0) > 5 ? getFontHeight(0) : 5));
	    	   listTop++;
	    	   for(byte step=1; step <= shopScroll; step++)
	    	   {
	    		   listTop -= 16;
	    		   if (shopHeight + shopTop < 160)
	    			   break;
	    	   }
	       }
	       
		int spriteId = 48;
		int y = listTop;
		int selectedy = y;
		int selectedSpriteId = 48;
			for (byte index=0; index<4; index++) {
		
					if (index == 0)
						spriteId = 48;
					else if (index == 1)
						spriteId = 53;
					else if (index == 2) {
									if (careerStage < 2)
										spriteId = 57;
									else
										spriteId = 55;
					}
					else 
						if (careerStage < 3)
							spriteId = 52;
						else
							spriteId = 50;
					
					// the selected slot is drawn after the loop
					if (shopCursor == index) {
						selectedy = y;
						selectedSpriteId = spriteId + 1;
					}
					// standard item slot
					else {
						drawSprite(65, 9, y, 20, 0);
						drawSprite(spriteId, 23, y + 8, 20, 0);
					}
					
					// price of the next step, "-" when maxed
					String price = "-";
					
					short cost = getUpgradeCost(index);
					if (cost > -1)
						price = cost + "";
					drawText(3, price, 23, y + (8 - (getFontHeight(0) >> 1)), 17);
		
					// 6 segments: bought, bought on this visit, not bought
					for(byte index2=0; index2 < 6; index2++) {
						spriteId = 59;
						if (index2 < upgradeLevels[index])
							spriteId = 58;
						else if (index2 >= upgradeLevels[index] && index2 < upgradeLevels[index] + pendingUpgrades[index])
						{
							spriteId = 60;
						}
		
						drawSprite(spriteId, 52 + index2 * 11, y + 8, 20, 0);
					}
		
					y += 24;
				}
		
				// bounce the selected slot
				int bouncedY;
				if (phaseTimer > 0)
					bouncedY = selectedy + (cursorMovedUp ? (-(sineTable[phaseTimer & 511] >> 12)) : ((sineTable[phaseTimer & 511] >> 12)));
				else
					bouncedY = selectedy + (sineTable[accumulatedTime & 511] >> 14);
	
				// selected item slot
				drawSprite(66, 9, bouncedY, 20, 0);
				drawSprite(selectedSpriteId, 23, bouncedY + 8, 20, 0);
	
					String price = "-";
				
				        short cost = getUpgradeCost(shopCursor);
					if (cost > -1)
						price = cost + "";
					drawText(3, price, 23, bouncedY + (8- (getFontHeight(0)>>1)), 17);

	
		// restore clip for arrows
		setClip(0,0,128,160);

		// draw up/down arrows
	       if (shopHeight > 160)
	       {
			if (messageState == 0) {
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
				int angle = (512 / numParticles * index);
				int hyp = (nextRandom() % 200 + 400) >> 1;
				dx = (sineTable[angle] * hyp) >> 12;
				dy = (sineTable[((angle + 128) & 511)] * hyp) >> 12;//PHASE SHIFTED SINE
				animFrame = 209;
				break;
			}
			// spreads out in a half circle
			case 3:
			{
				delay = 0;
				int angle = (128 + ((256 / numParticles) * index));
				int hyp = 200;
				dx = (sineTable[angle] * hyp) >> 12;
				dy = (sineTable[((angle + 128) & 511)] * hyp) >> 12;//PHASE SHIFTED SINE
				animFrame = 214;
				break;
			}
			// a quarter circle picked by the direction
			case 4:
			{
				delay = 1500;
				int angle;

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
				dx = (sineTable[angle] * (hyp >> 1)) >> 12;
				dy = (sineTable[((angle + 128) & 511)] * (hyp >> 2)) >> 12;//PHASE SHIFTED SINE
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
			
				dx = (sineTable[angle] * (hyp >> 1)) >> 12;
				dy = (sineTable[((angle + 128) & 511)] * (hyp >> 2)) >> 12;//PHASE SHIFTED SINE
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
		for(int index=0; index < MAX_PARTICLES; index++)
			particleTypes[index] = 0;

		particleCount = 0;
	}

	/** add a particle, ignored when all slots are taken. positions get 6 extra bits of precision. */
	private static void addParticle(int type, int x, int y, int dx, int dy, int delay, int animFrame) {
		if (particleCount >= MAX_PARTICLES)
			return;

		particleTypes[particleCount] = (byte) type;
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
		for(int index=0; index < particleCount; index++) {
			particleAge[index] += deltaTime;

			if (particleAge[index] < 2000) {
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
					particleX[index] += (particleDx[index] + (sineTable[accumulatedTime & 511] >> 6)) * deltaTime;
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
		loadScores(scoreSlot);
		StringBuffer scoresText = new StringBuffer();
		for(int index=0; index < LEADERBOARD_SIZE; index++) {
			// scoreColumns entries 10 to 19 fill parameter 1, scoreTexts fill parameter 2, and entries 0
			// to 9, with thousands separators, fill parameter 3.
			String nameText = replaceParam(labels[49], scoreColumns[index + LEADERBOARD_SIZE] + "", 1);
			nameText = replaceParam(nameText, scoreTexts[index], 2);
			nameText = replaceParam(nameText, formatNumber(scoreColumns[index], ","), 3);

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
	private static void enterHighScore(int points) {
		// A name is asked for only when getScoreRank returns a position in the table.
		if (getScoreRank(scoreSlot, points) > -1) {
			String name = "";
			name = editText(labels[55], name, 24, 8);
			insertScore(scoreSlot, name, points, 0, 0, null);
		}
	}

	/**
	 * default score of a table row 0-9; slot 0 gives the smaller value of each pair.
	 */
	private static int getDefaultScore(int slot, int row) {
		int value;
		// The scores shrink down the rows, and rows past 9 keep the row 9 values.
		switch (row) {
		case 0:
			value = slot == 0 ? 2300 : 35000;
			break;
		case 1:
			value = slot == 0 ? 2000 : 32000;
			break;
		case 2:
			value = slot == 0 ? 1800 : 30000;
			break;
		case 3:
			value = slot == 0 ? 1700 : 25000;
			break;
		case 4:
			value = slot == 0 ? 1500 : 24000;
			break;
		case 5:
			value = slot == 0 ? 1400 : 23000;
			break;
		case 6:
			value = slot == 0 ? 1200 : 22000;
			break;
		case 7:
			value = slot == 0 ? 1150 : 21500;
			break;
		case 8:
			value = slot == 0 ? 1100 : 21000;
			break;
		case 9:
			value = slot == 0 ? 1000 : 20000;
			break;
		default:
			value = slot == 0 ? 1000 : 20000;
			break;
		}
	
		return value;
	
	}

	private static int getDefaultLevel() {
		return 0;
	}

	
	private static String getDefaultName(int index) {
		if (index == 9)
			return labels[26];
		return labels[25];
	}

	
	 public GameScreen() {
	        super(false);
	    }

	 
	public GameScreen(MainMidlet midlet) {
		super(false);
		GameScreen.midlet = midlet;
		instance = this;

		setFullScreenMode( true );
		gameThread = new Thread(this);
	}
}
