import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] actionCountTable;

    public static int userCursor;
    public static int userCursorCount;

    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

    public static short[][] colorTables;

    public static byte[] dataBuffer = new byte[21914];
    public static int dataBufferOffset;
    public static int dataBufferPos;
    public static byte[] backupBufferB = new byte[21914];

    public static Image[] imagePool = new Image[300];
    public static int[] imageSizeCache = new int[300];
    public static int poolColorMode = 0;
    public static int poolStart = 0;
    public static int poolCount = 0;
    public static int poolScale = 1;

    private static boolean[] soundLoaded;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };

    public static Font defaultFont = Font.getFont(0, 0, 8);
    public static int g_clipY2;
    public static int dirtyRegionFlag = -1;
    public static int dirtyRegionIndex = -1;

    public static int currentTime;
    public static int lastTime;
    public static int deltaTime;
    public static int animFrame;
    public static int cursorFlash;
    public static int tickCount;
    public static int tickRemainder;
    public static int frameDelay;
    public static boolean selectionChanged;
    public static int selectionTick;
    public static int scrollTick;
    public static int scrollPos;
    public static int scrollMax;
    public static int scrollDelay;
    public static int scrollDir;

    public static byte[] options;
    public static short[] tables;
    public static int[] intTable;
    public static boolean isLoaded;
    public static boolean g_runningGame;
    public static boolean IS_MOTOROLA;
    public static int loadedGroup;
    public static String[] missionNames = new String[93];

    public static int[] eventStack = new int[20];
    public static boolean[] keysDown = new boolean[116];
    public static boolean[] eventPressed = new boolean[20];
    public static int eventStackPos = 0;
    public static boolean menuNeedsRebuild;

    public static Graphics graphics2;
    public static boolean repaintRequested = false;
    public static boolean canvasReady;
    public static boolean autoStart;
    public static boolean cursorFlashPhase;
    public static boolean clickPending;
    public static boolean renderHostActive;
    public static boolean mediaReady;

    public static GameMidlet midlet;
    public static Thread mediaThread;
    public static GameScreen MAIN_SCREEN;
    public static int realtimeFreeze;
    public static Object timerLock = new Object();

    public static boolean fixedRate;
    public static boolean resumeRequested;
    public static boolean cooldown5;
    public static boolean animCount;
    public static boolean resetLevel;
    public static boolean groupId;
    public static int introTimer2;
    public static String defeatMessage;

    public static int[] entryStack = new int[5];
    public static int[] menuScrollStack = new int[5];
    public static int[] inventoryItems = new int[8];
    public static int menuHistoryPtr;
    public static int selectedIndex;
    public static int inventoryRows;
    public static int gameMode;
    public static int menuParam;
    public static int inventoryStart;
    public static int dificultyLevel;
    public static int mainState;
    public static int currentMouseY;
    public static int inventoryColumns;
    public static int menuState;
    public static int currentLastSelectedItem;
    public static int currentGroupId;
    public static int[] highScores;

    public static int colorStyle;
    public static int g_clipY1;
    public static int labelTimer;
    public static int currentLevelHeight;
    public static int currentLives;
    public static int statusWidth;
    public static int statusHeight;
    public static String currentStatusMessage;
    public static boolean hasMissionText;
    public static int keyPressCount;
    public static boolean missionRunning;

    public final void keyPressed(int keyCode) {
        realtimeFreeze = (int) System.currentTimeMillis();
        synchronized (timerLock) {
            timerLock.notifyAll();
        }
        // Key codes -56..59 are shifted by 56 into 0..115, the size of keysDown. Only presses
        // stamp realtimeFreeze and wake the idle wait in run(); releases do neither.
        if (keyCode + 56 >= 116 || keyCode < -56) {
            return;
        }
        menuNeedsRebuild = true;
        // The queue holds 20 events, so resetKeys is called once 19 are waiting, before this one
        // is stored.
        if (eventStackPos >= 19) {
            resetKeys();
        }
        // Setting menuNeedsRebuild above also makes run() wait for one more paint before going on.
        eventStack[eventStackPos] = keyCode + 56;
        eventPressed[eventStackPos] = true;
        eventStackPos++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 56 >= 116 || keyCode < -56) {
            return;
        }
        menuNeedsRebuild = true;
        if (eventStackPos >= 19) {
            resetKeys();
        }
        eventStack[eventStackPos] = keyCode + 56;
        eventPressed[eventStackPos] = false;
        eventStackPos++;
    }

    private static void flushKeyEvents() {
        // Each press goes to exactly one handler: text entry while a mission runs, handleKeyInput
        // in the menu phase, handleInput in the game phase. Releases only clear keysDown.
        for (int i = 0; i < eventStackPos; i++) {
            int key = eventStack[i];
            if (eventPressed[i]) {
                keysDown[key] = true;
                if (missionRunning) {
                    handleTextKey(key);
                } else {
                    if (!cursorFlashPhase) {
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
        eventStackPos = 0;
    }

    // codes from 0x10000 up pack a count (high half) and an offset into tables (low half)
    private static boolean isKeyHeld(int keyCode) {
        if (keyCode < 0x10000) {
            return keysDown[keyCode];
        }
        for (int i = 0; i < (keyCode >> 16); i++) {
            if (keysDown[tables[(keyCode & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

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

    private static int keyToDigit(int keyCode) {
        // After the +56 shift, MIDP KEY_NUM0..KEY_NUM9 (48..57) sit at 104..113, so they become
        // digits 0..9 and anything else becomes -1.
        keyCode -= 104;
        return keyCode >= 0 && keyCode <= 9 ? keyCode : -1;
    }

    private void requestRedraw2() {
        // canvasReady is cleared before the repaint so run() and waitForPaint see a paint as
        // pending. serviceRepaints blocks until paint() has returned.
        canvasReady = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        dirtyRegionFlag = -1;
        // Repaints the system asks for on its own are dropped. Only requestRedraw2 sets
        // repaintRequested, so only it leads to renderScreen.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics2 = g;
        renderScreen();
        canvasReady = true;
    }

    private static void waitForPaint() {
        // Does nothing while a paint is already pending. Otherwise it yields until the forced
        // paint completes.
        if (!canvasReady) {
            return;
        }
        mediaReady = false;
        clickPending = true;
        MAIN_SCREEN.requestRedraw2();
        while (true) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            if (canvasReady) {
                break;
            }
        }
        clickPending = false;
        System.gc();
    }

    private static void initGame2() {
        if (isLoaded) {
            return;
        }
        // isLoaded is set before loadFrameGroup(0) runs; a second call returns at once.
        initTimer();
        loadOptions();
        loadSoundGroup(0);
        resetMenuState();
        resetSelection();
        loadStrings(0);
        isLoaded = true;
        loadFrameGroup(0);
        g_runningGame = true;
    }

    public final void run() {
        isLoaded = false;
        currentGroupId = -1;
        canvasReady = true;
        loadDataTables();
        initGame2();
        autoStart = false;
        cursorFlashPhase = false;
        clickPending = false;
        mediaReady = false;
        missionRunning = false;
        IS_MOTOROLA = false;
        renderHostActive = false;
        refreshMenu();
        resetKeys();
        while (true) {
            // stopGame clears mediaThread, and the loop checks it after every step that can take
            // long, so it ends promptly.
            if (mediaThread == null) {
                break;
            }
            fixedRate = false;
            // while suspended, poll until resumed or stopped
            while (renderHostActive) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (mediaThread == null) {
                    return;
                }
            }
            updateTimer2();
            flushKeyEvents();
            if (mediaThread == null) {
                break;
            }
            if (missionRunning) {
                mediaReady = true;
            } else if (!cursorFlashPhase) {
                // A false return means the menu is being left. Without autoStart a level is
                // started; with it, play resumes and the saved status message is laid out again.
                if (!updateScene()) {
                    if (mediaThread == null) {
                        break;
                    }
                    mediaReady = false;
                    cursorFlashPhase = true;
                    if (!autoStart) {
                        clearPendingCommand();
                        resetTimer();
                        autoStart = true;
                        startLevel();
                    } else if (currentStatusMessage != null) {
                        computeLayout(colorStyle, currentLives, currentStatusMessage,
                                statusWidth, statusHeight,
                                false, hasMissionText);
                    }
                    resetKeys();
                }
            } else if (!updateGameFrame()) {
                if (mediaThread == null) {
                    break;
                }
                reloadMenu();
                resetTimer();
                autoStart = false;
                cursorFlashPhase = false;
                mediaReady = false;
                refreshMenu();
                resetKeys();
            }
            if (mediaThread == null) {
                break;
            }

            if (mediaReady) {
                MAIN_SCREEN.requestRedraw2();
                // wait until painted with no key event arriving meanwhile
                do {
                    menuNeedsRebuild = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!canvasReady || menuNeedsRebuild);
                mediaReady = false;
            } else {
                if (mediaThread == null) {
                    break;
                }

                try {
                    Thread.yield();
                } catch (Exception e2) {
                }
            }
            // idle in the menu: sleep until a key is pressed
            if (!cursorFlashPhase & fixedRate & (realtimeFreeze + 10000 < (int) System.currentTimeMillis())) {
                synchronized (timerLock) {
                    try {
                        timerLock.wait(10000L);
                    } catch (Exception e) {
                        realtimeFreeze = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stopGame() {
        // Cleared first so the run loop stops before music stops and options are saved.
        mediaThread = null;
        stopMusic();
        saveOptions();
    }

    private static void stopScene() {
        midlet.exitApp();
    }

    private static void resetAfterPause() {
        stopMusic();
        cursorFlashPhase = false;
        refreshMenu();
    }

    private static void resetMenuState() {
        cooldown5 = true;
        dificultyLevel = -1;
        resetLevel = false;
        groupId = false;
        menuParam = -1;
        mainState = -1;
        menuState = -1;
        animCount = false;
    }

    private static void setPendingSelection(int cursorPos) {
        dificultyLevel = cursorPos;
    }

    private static void refreshMenu() {
        if (cooldown5) {
            loadFrameGroup(1);
            loadStrings(1);
            // options[0] is cleared before entry 9 is tried; runAction(9) is the only shown place
            // that sets it back to 1.
            options[0] = 0;
            tryOpenEntry(9);
        } else {
            resumeRequested = false;
            // Emptying the history lets the next startMenuLevelLoad push onto slot 0.
            resetMenuLevel();

            if (autoStart) {
                // mainState and dificultyLevel are used once and then reset to -1.
                if (mainState != -1) {
                    startMenuLevelLoad(mainState);
                    mainState = -1;
                } else {
                    startMenuLevelLoad(2);
                }
                stopMusic();
            } else {
                loadFrameGroup(2);
                loadStrings(2);

                if (!groupId) {
                    initMenu();
                    groupId = true;
                }
                startMenuLevelLoad(0);
                if (dificultyLevel != -1) {
                    startMenuLevelLoad(dificultyLevel);
                    dificultyLevel = -1;
                }
            }
        }
    }

    private static void clearPendingCommand() {
        unloadFrameGroup(2);
        clearStrings(2);
        defeatMessage = null;
    }
    //---------------------- menu input ---------------------

    private static boolean updateScene() {
        if (cooldown5) {
            // The intro menu is rebuilt once, and not while a dialog is open.
            if (!resetLevel && !animCount) {
                rebuildMenu();
                resetLevel = true;
            }
            mediaReady = true;
            return true;
        } else if (resumeRequested) {
            return false;
        } else {
            // keep the selected entry inside the visible rows
            while (inventoryStart > selectedIndex) {
                inventoryStart--;
            }
            while ((inventoryStart + inventoryColumns) <= selectedIndex) {
                inventoryStart++;
            }
            if (gameMode == 0) {
                int rowHeight = getFontHeight(1024);
                // The highlight's y position: 43 plus the visible row times the row height; -1
                // hides it when no list is shown or a dialog is open.
                menuState = 43 + (selectedIndex - inventoryStart) * rowHeight;
            } else {
                menuState = -1;
            }
            if (animCount) {
                menuState = -1;
            }
            mediaReady = true;
            return true;
        }
    }

    // entries flagged for confirmation open a dialog first and return false
    private static boolean tryOpenEntry(int selectedItem) {
        // Menu entries take four shorts each at 592 + item*4: type, parameter, state (0
        // selectable, 1 greyed, 2 hidden), label index. A type 2 or 3 entry whose parameter is 1
        // asks for confirmation.
        int sw = tables[592 + ((selectedItem << 2) | 1)];
        if (!(animCount) && (sw) == 1) {
            animCount = true;
            // The item is kept so that confirming (item 14) can run it again while animCount is
            // still set; tryOpenEntry then returns true.
            introTimer2 = selectedItem;
            defeatMessage = getLabel(selectedItem);
            if (defeatMessage == null) {
                defeatMessage = replacePlaceholder(missionNames[4], missionNames[tables[592 + ((selectedItem << 2) | 3)]], 1);
            }
            // The text height runs from the top offset 43 down to 10 pixels above the soft-key
            // row.
            layoutPages(1024, defeatMessage, 120, 159 - getFontHeight(0) - 10 - 43, false);
            currentLastSelectedItem = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int selectedItem, int gameTurn) {
        int selectedType = tables[592 + (selectedItem << 2)];
        int selectedTypeParameter = tables[592 + ((selectedItem << 2) | 1)];
        // Only turn 1 acts on an entry; turns 2 and 3 reach activateItem but change nothing here.
        if (selectedType == 1 && gameTurn == 1) {
            startMenuLevelLoad(selectedTypeParameter);
        }
        if (selectedType == 4 && gameTurn == 1) {
            // Toggles the option between 0 and 1 and saves it at once.
            options[selectedTypeParameter] = (byte) (1 - options[selectedTypeParameter]);
            saveOptions();
            if (selectedTypeParameter == 0) {
                stopMusic();
            }
            if (selectedTypeParameter == 1 && options[1] != 0) {
                vibrate(100);
            }
        }
        if (selectedType == 2 && gameTurn == 1) {
            if (tryOpenEntry(selectedItem)) {
                runAction(selectedItem);
            }
        }
        if (selectedType == 3 && gameTurn == 1) {
            if (tryOpenEntry(selectedItem)) {
                onMenuAction(selectedItem);
            }
        }
    }

    private static void runAction(int selectedItem) {
        if (selectedItem == 11) {
            resumeRequested = true;
        }
        if (selectedItem == 5) {
            stopScene();
        }
        if (selectedItem == 13) {
            openPreviousScreen();
        }
        if (selectedItem == 14) {
            // animCount is cleared only after the stored item has run, so tryOpenEntry lets it
            // through without a new dialog.
            activateItem(introTimer2, 1);
            animCount = false;
        }
        if (selectedItem == 15) {
            animCount = false;
        }
        if (selectedItem == 7) {
            resetGame();
        }
        if (selectedItem == 9) {
            options[0] = 1;
        }
    }

    private static void handleKeyInput(int keyCode) {
        if (resumeRequested) {
            return;
        }
        if (animCount) {
            if (keyMatches(keyCode, 196625)) {
                activateItem(14, 1);
            }
            if (keyMatches(keyCode, 49)) {
                activateItem(15, 1);
            }
            if (keyMatches(keyCode, 131085)) {
                currentLastSelectedItem--;
                if (currentLastSelectedItem < 0) {
                    currentLastSelectedItem = 0;
                }
            }
            if (keyMatches(keyCode, 131087)) {
                currentLastSelectedItem++;
                if (currentLastSelectedItem >= (labelTimer - 1)) {
                    currentLastSelectedItem = labelTimer - 1;
                }
            }
            return;
        } else if (cooldown5) {
            if (resetLevel) {
                if (keyMatches(keyCode, 262166)) {
                    cooldown5 = false;
                    unloadFrameGroup(1);
                    clearStrings(1);

                    refreshMenu();
                    resetKeys();
                }
            }
            return;
        }

        int delta;
        switch (gameMode) {

            case 0:
                delta = 0;
                if (keyMatches(keyCode, 131085)) {
                    delta = -1;
                }
                if (keyMatches(keyCode, 131087)) {
                    delta = 1;
                }

                // Moves with wrap-around until it lands on an entry with state 0. At least one
                // such entry must be in the list, or the loop never ends.
                while (delta != 0) {
                    selectionChanged = true;
                    selectionTick = tickCount;
                    selectedIndex += delta;
                    if (selectedIndex < 0) {
                        selectedIndex = inventoryRows - 1;
                    }
                    if (selectedIndex >= inventoryRows) {
                        selectedIndex = 0;
                    }
                    // stop on the first enabled entry
                    int sw = tables[592 + ((inventoryItems[selectedIndex] << 2) | 2)];
                    if (sw == 0) {
                        delta = 0;
                    }
                }

                int selectedItem = inventoryItems[selectedIndex];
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
                    // changePageIndex reads and writes the position through keyPressCount. The
                    // result is then held to 0..currentLevelHeight.
                    keyPressCount = currentMouseY;
                    changePageIndex(1);
                    currentMouseY = keyPressCount;
                }
                if (keyMatches(keyCode, 131085)) {
                    keyPressCount = currentMouseY;
                    changePageIndex(3);
                    currentMouseY = keyPressCount;
                }
                if (currentMouseY > currentLevelHeight) {
                    currentMouseY = currentLevelHeight;
                }
                if (currentMouseY < 0) {
                    currentMouseY = 0;
                }
                break;
            case 2:
                keyHandler(keyCode, entryStack[menuHistoryPtr]);

                if (keyMatches(keyCode, 131085) || keyMatches(keyCode, 131087)) {
                    selectionChanged = true;
                    selectionTick = tickCount;
                }
                // Returns here so mode 2 never reaches the back-key handling below.
                return;
            default:
                break;
        }
        // At the root, back resumes the game (11) if one is running and exits (5) otherwise;
        // deeper down it goes up one level (13).
        if (keyMatches(keyCode, 49)) {
            if (menuHistoryPtr == 0) {
                if (autoStart) {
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

    private static void loadMenuLevel() {
        int menuScreen = entryStack[menuHistoryPtr];

        // tables[580 + screen] gives an offset into the records at 518: mode, parameter, item
        // count, then the item ids.
        int id = tables[580 + menuScreen];
        gameMode = tables[518 + id];
        menuParam = tables[518 + (id + 1)];
        inventoryRows = 0;
        inventoryStart = 0;
        // inventoryColumns is the number of list rows that fit in the text area.
        inventoryColumns = (159 - getFontHeight(0) - 10 - 43) / getFontHeight(1024);

        switch (gameMode) {

            case 0:
                int firstEnabled = -1;
                for (int i = 3; i < tables[518 + (id + 2)] + 3; i++) {
                    int item = tables[518 + (id + i)];
                    // Hidden entries (state 2) and -1 slots are left out of the list.
                    if (item != -1 && tables[592 + ((item << 2) | 2)] != 2) {
                        inventoryItems[inventoryRows] = item;
                        if (firstEnabled == -1 && tables[592 + ((item << 2) | 2)] == 0) {
                            firstEnabled = inventoryRows;
                        }
                        inventoryRows++;
                    }
                }

                // A remembered selection that is no longer selectable moves to the first
                // selectable row, if there is one.
                if (tables[592 + ((inventoryItems[selectedIndex] << 2) | 2)] != 0 && firstEnabled > -1) {
                    selectedIndex = firstEnabled;
                }
                break;

            case 1:
                String s = "";
                int e1 = tables[518 + (id + 2)];
                int e2 = tables[518 + (id + 3)];
                switch (e1) {

                    case 1:
                        s = missionNames[e2];
                        if (menuScreen == 3) {
                            s = s + "\n\n" + missionNames[31];
                        }
                        break;
                    case 2:
                        // For e1 == 2, e2 is passed to formatScores only when below 256; otherwise
                        // the text stays empty.
                        if (e2 < 256) {
                            s = formatScores(e2);
                        }
                        break;
                    default:
                        break;
                }

                layoutPages(1024, s, 120, 159 - getFontHeight(0) - 10 - 43, false);
                currentMouseY = 0;
                // A text page counts as one row.
                inventoryRows++;
                break;

            case 2:
                // pass the menu index
                entryActivateCallback(menuScreen);
                break;

            default:
                break;
        }
    }

    private static void startMenuLevelLoad(int nextMenuId) {
        if (menuHistoryPtr >= 0) {
            // The current selection is saved so openPreviousScreen can restore it. entryStack has
            // five slots, so five levels at most.
            menuScrollStack[menuHistoryPtr] = selectedIndex;
        }
        menuHistoryPtr++;
        entryStack[menuHistoryPtr] = nextMenuId;
        selectedIndex = 0;
        loadMenuLevel();
    }

    private static void openPreviousScreen() {
        menuHistoryPtr--;
        selectedIndex = menuScrollStack[menuHistoryPtr];
        loadMenuLevel();
    }

    //---------------------------- menu ---------------------

    private static void drawScrollArrows(boolean show_up, boolean show_down) {
        if (IS_MOTOROLA) {
            return;
        }
        // Shifts bind looser than subtraction, so this is (h + 1) >> 1 for font height h; h = 12
        // gives 6.
        int sx = 160 - (159 - getFontHeight(1024)) >> 1;
        int sy = 160 - sx;
        int sz = sx;
        // black shadow first, then the white arrow one pixel up and right
        graphics2.setColor(0);
        if (show_up) {
            DirectUtils.getDirectGraphics(graphics2).fillTriangle(64 - sz, (sy) - 1,
                    64, (sy - sx - 1),
                    64 + sz, sy - 1,
                    (255 << 24) | (graphics2.getColor() & (16777215)));
        }
        if (show_down) {
            DirectUtils.getDirectGraphics(graphics2).fillTriangle(64 - sz, (sy) + 1,
                    64, (sy + sx + 1),
                    64 + sz, sy + 1,
                    (255 << 24) | (graphics2.getColor() & (16777215)));
        }
        sy--;
        graphics2.setColor(0xFFFFFF);
        if (show_up) {
            DirectUtils.getDirectGraphics(graphics2).fillTriangle(64 - sz + 1, (sy) - 1,
                    64 + 1, (sy - sx - 1),
                    64 + sz + 1, sy - 1,
                    (255 << 24) | (graphics2.getColor() & (16777215)));
        }
        if (show_down) {
            DirectUtils.getDirectGraphics(graphics2).fillTriangle(64 - sz + 1, (sy) + 1,
                    64 + 1, (sy + sx + 1),
                    64 + sz + 1, sy + 1,
                    (255 << 24) | (graphics2.getColor() & (16777215)));
        }
    }

    private static void drawSoftKeyLabels(int lkey, int rkey) {
        if (IS_MOTOROLA) {
            return;
        }

        g_clipY2 = 0;
        graphics2.setColor(0xFFFFFF);
        if (lkey != -1) {
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT in MIDP Graphics, placing the labels at
            // both screen edges.
            drawText(1024, missionNames[lkey], 2, (159 - getFontHeight(1024)), 20);
        }
        if (rkey != -1) {
            drawText(1024, missionNames[rkey], 126,
                    (159 - getFontHeight(1024)), 24);
        }
    }


    private static void drawCurrentScreen() {
        fillRect(0, 0, 128, 160);
        if (animCount) {
            drawBackdrop();
            int offsetY = 43;
            g_clipY2 = 0;

            graphics2.setColor(0xFFFFFF);
            paintText(1024, 4, offsetY, currentLastSelectedItem * g_clipY1);
            boolean showUp = false;
            if (currentLastSelectedItem > 0) {
                showUp = true;
            }
            boolean showDown = false;
            if (currentLastSelectedItem < (labelTimer - 1)) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeyLabels(2, 3);
            return;
        } else if (cooldown5) {
            drawEmptyMenu();
            drawSoftKeyLabels(28, -1);
            return;
        } else {
            // Only the plain menu sets fixedRate, which lets run() idle-wait; the dialog and the
            // intro screen keep the loop running.
            fixedRate = true;
        }
        drawBackdrop();
        int offsetY = 43;
        int color = -1;
        int rkey = -1;
        boolean showUp = false;
        boolean showDown = false;

        // The right label is 6 below the root, 9 at the root in game, and 8 at the main-menu root.
        if (menuHistoryPtr > 0) {
            rkey = 6;
        } else if (autoStart) {
            rkey = 9;
        } else {
            rkey = 8;
        }
        switch (gameMode) {
            case 0:
                for (int i = inventoryStart; i < inventoryRows && (i - inventoryStart) < inventoryColumns; i++) {
                    int item = inventoryItems[i];
                    int id = item << 2;
                    int type = tables[592 + id];
                    int parameter = tables[592 + (id | 1)];
                    int sw = tables[592 + (id | 2)];
                    int labelIndex = tables[592 + (id | 3)];
                    String label = missionNames[labelIndex];
                    int labelColor = 0xFFFFFF;

                    if (type == 4) {
                        String pre = label + " : ";
                        if (options[parameter] == 1) {
                            label = pre + missionNames[10];
                        } else {
                            label = pre + missionNames[11];
                        }
                    }

                    // Greyed entries are never highlighted. The selected entry's type picks the
                    // left soft-key label: 7 for type 4, 10 or 11 for type 5 by option value, 5
                    // for the rest. It stays -1 when nothing is selected.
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
                            color = 10 + sw1;
                        } else {
                            color = 5;
                        }
                    }
                    g_clipY2 = 0;
                    graphics2.setColor(labelColor);
                    drawText(1024, label, 64, offsetY, Graphics.HCENTER | Graphics.TOP);
                    offsetY += getFontHeight(1024);
                }
                // Arrows show when rows are hidden above or below the visible window.
                if (inventoryStart > 0) {
                    showUp = true;
                }
                if (inventoryStart < (inventoryRows - inventoryColumns)) {
                    showDown = true;
                }
                drawScrollArrows(showUp, showDown);
                drawSoftKeyLabels(color, rkey);
                return;
            case 1:

                graphics2.setColor(0xFFFFFF);
                paintText(1024, 4, offsetY, currentMouseY);

                if (currentMouseY > 0) {
                    showUp = true;
                }
                if (currentMouseY < currentLevelHeight) {
                    showDown = true;
                }
                drawScrollArrows(showUp, showDown);
                drawSoftKeyLabels(-1, rkey);
                return;

            case 2:
                drawEntryMenu(entryStack[menuHistoryPtr]);
                break;

            default:
                break;
        }
    }

    // rank of the score in the group's top ten, or -1 if it does not qualify
    private static int getScoreRank(int group, int score) {
        // Scores are reloaded when another group is asked for. A score only ranks when strictly
        // greater, so a tie does not take a slot; highScores needs at least 10 entries.
        if (currentGroupId != group || highScores == null) {
            loadHighScores(group);
        }
        for (int i = 0; i < 10; i++) {
            if (score > highScores[i]) {
                return i;
            }
        }
        return -1;
    }
}
