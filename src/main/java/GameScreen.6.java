import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Holds the whole game state in static fields. The board is 8 by 8, and a cell index is row * 8 +
 * column.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] tempInts;
    public static int canvasWidth;
    public static int canvasHeight;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static byte[] resourceData = new byte[21914];
    public static Image[] images = new Image[300];
    public static int imageIndex = 0;
    public static int imageTotal = 0;
    private static boolean[] blockedKeys;
    private static Player musicPlayer;
    private static boolean isLoaded = false;
    public static Font font = Font.getFont(64, 1, 16);
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean running;
    public static int frameCount;
    public static short[] gameData;
    public static int tickCount = 0;
    public static Graphics graphics;
    public static int heldKeys;
    public static int pressedKeys;
    public static int[] enemyIds;
    public static int screenState;
    public static int nextScreenState;
    public static int menuIndex;
    public static int menuOffset;
    public static int gameMode;
    public static byte byteState;
    public static int returnScreen;
    public static byte[] levelConfig;
    public static boolean hasKey;
    public static int menuTimer;
    public static byte byteState2;
    public static boolean imageLoaded;
    public static boolean exitRequested;
    public static byte skillMenuIndex;
    public static byte skillMenuState;
    public static int menuKey;
    public static int exitKey;
    public static int bulletCount;
    public static int playState;
    public static int scoreAnim;
    public static byte colorCount;
    public static byte colorRows;
    public static short messageId;
    public static short messageX;
    public static short messageY;
    public static short messageTimer;
    public static byte messageState;
    public static int idleTicks;
    public static boolean skillOneUnlocked;
    public static boolean skillTwoUnlocked;
    public static short skillOneCost;
    public static short skillTwoCost;
    public static short[] gemAnimFrames;
    public static int[] heroStats;
    /**
     * Pending events in order, ended by the first -1.
     */
    public static byte[] eventQueue;
    public static short[] effectQueue;
    public static short effectQueueSize;
    public static boolean levelEnded;
    public static boolean tutorialInputEnabled;
    public static int speedFixed;
    public static boolean gameStart;
    public static short[] levelTargets;
    /**
     * Gem colour per cell; -1 marks an empty cell.
     */
    public static byte[] gems;
    public static byte[] gemStates;
    public static byte[] columnDrops;
    public static int hintTimer;
    public static short[] cellFadeTimers;
    public static byte[] cellGroups;
    public static byte[] sparkleGems;
    public static byte[] chargedGems;
    public static short[] chargeFrames;
    public static short[] effectSlots;
    public static int selectedCell;
    public static int cursorX;
    public static int cursorY;
    public static int animatingCount;
    public static byte[] cellEffects;
    public static int cellSize;
    public static int boardX;
    public static int boardY;
    public static boolean hintShown;
    public static boolean boardBusy;
    public static boolean gridDirty;
    public static int specialBonus;
    public static byte bonusMultiplier;
    public static short keyPressed;
    public static int bombCounter;
    public static boolean comboActive;
    public static boolean roundOver;
    public static int flashTimer;
    public static int flashColor;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int levelTicks;
    public static short progressGoal;
    public static short matchGoal;
    public static int[] levelScores;
    public static int progress;
    public static int matchProgress;
    public static short bonusCounter;
    /**
     * Two heroes of five slots each, at base 0 and base 5. Slot 0 is -1 when the hero is absent,
     * and slot 3 equals 1 when the hero can take gems or skills. Slot 4 becomes 1 after skill one,
     * 2 after skill two and 3 after both.
     */
    public static int[] effectTable;
    public static byte activeHero;
    public static int firstHeroAttackTime;
    public static int secondHeroAttackTime;
    /**
     * Gems each hero still needs. The first hero uses index colour and the second uses colour + 7.
     */
    public static int[] heroGemNeeds;
    public static int firstHeroAttackTimer;
    public static int secondHeroAttackTimer;
    public static short popupX;
    public static short popupY;
    public static short popupTimer;
    public static short popupValue;
    /**
     * Rows of seven colour entries. A positive entry at row r, colour c lets a level use colours
     * up to c.
     */
    public static byte[] colorUnlockTable;
    public static short[] tileFrames;
    public static int skillTwoCharge;
    public static int skillOneCharge;
    public static int boostCharges;
    public static int chainCount;
    public static int chainTimer;
    public static boolean boostFirstHero;
    public static boolean targetFirstHero;
    public static boolean skillTwoOnFirstHero;
    public static boolean skillOneOnFirstHero;
    public static int boostAnimTimer;
    public static int skillOneAnimTimer;
    public static int skillTwoAnimTimer;
    public static int bList;
    public static short[] heroFrames;

    /**
     * Sets every per-level array to null, so initLevel cannot run again until they are
     * reallocated.
     */
    private static void resetLevel() {
        gameData[622] = 0;
        gameData[658] = 0;
        levelScores = null;
        levelTargets = null;
        unloadFrameGroup(3);
        unloadResourceGroup(3);
        gems = null;
        gemStates = null;
        cellFadeTimers = null;
        cellGroups = null;
        columnDrops = null;
        effectTable = null;
        heroGemNeeds = null;
        eventQueue = null;
        effectQueue = null;
        chargedGems = null;
        chargeFrames = null;
        effectSlots = null;
        cellEffects = null;
        sparkleGems = null;
        colorUnlockTable = null;
        tileFrames = null;
        gemAnimFrames = null;
        heroStats = null;
        heroFrames = null;
        freeParticles();
        // Leaving mode 1, or leaving from playState 5 or 6, queues selection 6.
        if ((gameMode == 1) || (playState == 6) || (playState == 5)) {
            setPendingSelection(6);
        }
        hasKey = true;
    }

    private static void requestRedraw() {
        imageLoaded = true;
    }

    /**
     * Expects the per-level arrays, levelTargets, levelConfig and colorUnlockTable to be
     * allocated. Mode 0 derives goals and unlocks from level, while modes 1 and 4 use fixed
     * values.
     */
    private static void initLevel(byte level, byte mode) {
        gameMode = mode;
        playState = -1;
        levelTicks = 0;
        matchProgress = 0;
        progress = 0;
        bonusCounter = 0;
        scoreAnim = 0;
        effectQueueSize = 0;
        levelEnded = false;
        // 655360 is 10 << 16.
        speedFixed = 655360;
        skillMenuState = 0;
        gameStart = false;
        // The byte counters here and below only work while each array has at most 127 entries.
        for (byte i = 0; i < effectQueue.length; i++) {
            effectQueue[i] = -1;
        }
        effectQueueSize = 0;
        if (gameMode == 0) {
            byteState = level;
            progressGoal = levelTargets[byteState];
            // The match goal is always twice the progress goal.
            matchGoal = (short) (progressGoal << 1);
            // Levels 8 and above get 180000. Below that, each missing level removes 11250, so
            // level 0 gets 180000 - 8 * 11250 = 90000.
            if (byteState >= 8) {
                bulletCount = 180000;
            } else {
                bulletCount = 180000 - ((8 - byteState) * 11250);
            }
            boostCharges = levelConfig[1];
            // Each step of levelConfig[3] or levelConfig[2] cuts the cost by 5. For example,
            // levelConfig[3] of 2 gives a skill one cost of 80.
            skillOneCost = (short) (90 - (levelConfig[3] * 5));
            skillTwoCost = (short) (60 - (levelConfig[2] * 5));
            colorRows = (byte) (levelConfig[0] + 2);
            if (colorRows < 3) colorRows = 3;
            // Levels 0 to 4 start with four colours and level 10 starts with six. A colour
            // unlocked in rows 1 to colorRows - 1 can raise the count further; row 0 is never
            // read.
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
            // Level 1 adds one boost charge, level 2 unlocks skill two and level 3 unlocks skill
            // one.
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
            loadRecord(0);
            progressGoal = (short) enemyIds[9];
            matchGoal = (short) enemyIds[0];
            clearScores();
            bulletCount = 180000;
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
            progressGoal = 0;
            matchGoal = 0;
            bulletCount = 0;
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
            gemStates[i] = 0;
            cellFadeTimers[i] = -1;
            cellGroups[i] = -1;
            chargedGems[i] = -1;
            chargeFrames[i] = -1;
            // effectSlots has 28 entries and columnDrops one per column, hence these guards.
            if (i < 28) effectSlots[i] = -1;
            if (i < 8) columnDrops[i] = -1;
        }
        for (byte i = 0; i < effectTable.length; i++) {
            effectTable[i] = -1;
        }
        for (byte i = 0; i < heroGemNeeds.length; i++) {
            heroGemNeeds[i] = -1;
        }
        for (byte i = 0; i < eventQueue.length; i++) {
            eventQueue[i] = -1;
        }
        for (byte i = 0; i < cellEffects.length; i++) {
            cellEffects[i] = -1;
        }
        // The gems must all be -1 before this loop, which refills the board until
        // findMatchGap(false) no longer returns 0.
        while (findMatchGap(false) == 0) {
            fillBoard();
        }
        messageState = 0;
        messageId = -1;
        messageX = 0;
        messageY = 0;
        messageTimer = 0;
        keyPressed = 0;
        skillTwoCharge = 0;
        skillOneCharge = 0;
        bombCounter = 0;
        chainCount = 0;
        chainTimer = 0;
        specialBonus = 0;
        bonusMultiplier = -1;
        skillOneAnimTimer = -1;
        skillTwoAnimTimer = -1;
        boostFirstHero = true;
        targetFirstHero = true;
        skillOneOnFirstHero = true;
        skillTwoOnFirstHero = true;
        boostAnimTimer = -1;
        bList = -1;
        comboActive = false;
        roundOver = false;
        boardBusy = false;
        gridDirty = false;
        hintTimer = 0;
        hintShown = false;
        shakeTimer = 0;
        shakeX = 0;
        shakeY = 0;
        flashTimer = 0;
        flashColor = 0;
        selectedCell = -1;
        cursorX = 0;
        cursorY = 0;
        animatingCount = 0;
        activeHero = 0;
        firstHeroAttackTime = 0;
        secondHeroAttackTime = 0;
        firstHeroAttackTimer = -1;
        secondHeroAttackTimer = -1;
        popupX = 0;
        popupY = 0;
        popupTimer = 0;
        popupValue = 0;
        idleTicks = 0;
        playState = 0;
        // Only mode 0 assigns byteState, so other modes reuse whatever value it already holds.
        if (byteState < 15) {
            switchView(2, 200);
            return;
        }
        switchView(3, 200);
    }

    /**
     * One key event. Board actions are gathered into locals first and applied afterwards.
     */
    private static void handleInput(int keyCode) {
        if (gameMode == 3) {
            handleMenuInput(keyCode);
            return;
        }
        if (gameMode == 2) {
            handleKeys(keyCode);
            return;
        }
        // Once playState is 6, only key 50 is accepted, and it returns to returnScreen.
        if (playState == 6) {
            if (keyMatches(keyCode, 50)) {
                byteState2 = 1;
                showScreen(returnScreen);
                resetState();
                requestRedraw();
            }
            return;
        }
        int specialCell = -1;
        int bombCell = -1;
        int useBoost = 0;
        int useSkillOne = 0;
        int useSkillTwo = 0;
        // While a message shows, keys only dismiss or scroll it, and board and skill keys are
        // ignored.
        if (messageState == 1) {
            if (keyMatches(keyCode, 196616)) {
                popQueueHead();
            }
            if (keyMatches(keyCode, 131072)) {
                scrollMessage(3);
            }
            if (keyMatches(keyCode, 131074)) {
                scrollMessage(1);
            }
        } else {
            if (keyMatches(keyCode, menuKey)) {
                if (skillMenuState == 0) {
                    openSkillMenu();
                } else {
                    skillMenuState = 0;
                }
            }
            // Exit returns before cursor moves and board actions are processed.
            if (keyMatches(keyCode, exitKey)) {
                prepareExit();
                exitRequested = true;
                return;
            }
            // The else-if chain allows at most one cursor step per key.
            if (keyMatches(keyCode, 131072)) {
                setAdvSelection(0, -1);
            } else if (keyMatches(keyCode, 131074)) {
                setAdvSelection(0, 1);
            } else if (keyMatches(keyCode, 131076)) {
                setAdvSelection(-1, 0);
            } else if (keyMatches(keyCode, 131078)) {
                setAdvSelection(1, 0);
            }
            // The action key does nothing before gameStart, during playState 3, or in mode 4
            // unless tutorial input is enabled.
            if (keyMatches(keyCode, 131083) && ((gameMode != 4) || tutorialInputEnabled) && (playState != 3) && gameStart) {
                if (skillMenuState == 0) {
                    // The selection toggles only while nothing animates and the board is idle. The
                    // special and bomb checks below run either way.
                    if ((animatingCount == 0) && !boardBusy) {
                        if (selectedCell == -1) {
                            selectedCell = (cursorY * 8) + cursorX;
                        } else {
                            selectedCell = -1;
                        }
                    }
                    int cell = (cursorY * 8) + cursorX;
                    if (cellHas(cell, 2)) {
                        specialCell = cell;
                    } else if (cellHas(cell, 4) && (bList == -1) && (playState != 3) && ((effectTable[0] > -1) || (effectTable[5] > -1))) {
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
            keyPressed++;
            gems[specialCell] = -1;
            setCellFlag(specialCell, 3, 1);
            spawnParticles(2, 10, boardX + specialCell % 8 * cellSize, boardY + specialCell / 8 * cellSize, cellSize, cellSize, 0);
            switchView(4, 1);
            hintTimer = 0;
            setCellFlag(-1, 1, 0);
            selectedCell = -1;
        } else if (bombCell > -1) {
            gems[bombCell] = -1;
            setCellFlag(bombCell, 5, 1);
            bList = 0;
            // The target is the only hero present; otherwise it is the one with the larger slot 2,
            // and ties go to the second hero.
            if (effectTable[0] == -1) {
                targetFirstHero = false;
            } else if (effectTable[5] == -1) {
                targetFirstHero = true;
            } else if (effectTable[2] > effectTable[7]) {
                targetFirstHero = true;
            } else {
                targetFirstHero = false;
            }
            if (targetFirstHero) {
                firstHeroAttackTimer = 0;
            } else {
                secondHeroAttackTimer = 0;
            }
            hintTimer = 0;
            setCellFlag(-1, 1, 0);
            selectedCell = -1;
            switchView(20, 1);
        }
        // A boost sets the attack timer 50 below the attack time, clamped at 0. It picks the hero
        // with the larger slot 2, and ties go to the second hero.
        if ((useBoost != 0) && (boostCharges > 0)) {
            boostCharges--;
            if (effectTable[2] > effectTable[7]) {
                firstHeroAttackTimer = firstHeroAttackTime - 50;
                if (firstHeroAttackTimer < 0) {
                    firstHeroAttackTimer = 0;
                }
                boostFirstHero = true;
                boostAnimTimer = 0;
            } else {
                secondHeroAttackTimer = secondHeroAttackTime - 50;
                if (secondHeroAttackTimer < 0) {
                    secondHeroAttackTimer = 0;
                }
                boostFirstHero = false;
                boostAnimTimer = 0;
            }
            switchView(20, 1);
        }
        if (useSkillOne != 0) {
            // each hero takes five slots; start with the active one, then try the other
            int heroBase = activeHero * 5;
            for (byte n = 0; n < 2; n++) {
                // Skill one is refused when slot 4 is already 1 or 3. The charge resets on
                // success, so with a positive cost the second pass cannot apply it again.
                if ((effectTable[4 + heroBase] != 3) && (effectTable[heroBase] != -1) && (effectTable[3 + heroBase] == 1) && skillOneUnlocked && (skillOneCharge >= skillOneCost) && (effectTable[4 + heroBase] != 1)) {
                    if (effectTable[4 + heroBase] == 2) {
                        effectTable[4 + heroBase] = 3;
                    } else {
                        effectTable[4 + heroBase] = 1;
                    }
                    skillOneCharge = 0;
                    skillOneAnimTimer = 0;
                    skillOneOnFirstHero = heroBase == 0;
                    switchView(20, 1);
                }
                heroBase = heroBase > 0 ? 0 : 5;
            }
        }
        if (useSkillTwo != 0) {
            int heroBase = activeHero * 5;
            for (byte n = 0; n < 2; n++) {
                // Skill two is refused when slot 4 is already 2 or 3, and it adds to an earlier
                // skill one by setting 3.
                if ((effectTable[4 + heroBase] != 3) && (effectTable[heroBase] != -1) && (effectTable[3 + heroBase] == 1) && skillTwoUnlocked && (skillTwoCharge >= skillTwoCost) && (effectTable[4 + heroBase] != 2) && (effectTable[4 + heroBase] != 3)) {
                    if (effectTable[4 + heroBase] == 1) {
                        effectTable[4 + heroBase] = 3;
                    } else {
                        effectTable[4 + heroBase] = 2;
                    }
                    skillTwoCharge = 0;
                    skillTwoAnimTimer = 0;
                    skillTwoOnFirstHero = heroBase == 0;
                    switchView(20, 1);
                }
                heroBase = heroBase > 0 ? 0 : 5;
            }
            return;
        }
    }

    // Drops the first queued event once it may be dismissed; event 3 first fills the progress goals.
    private static void popQueueHead() {
        // Events 1, 2 and 4 can only be dismissed once idleTicks reaches 2000.
        if (((eventQueue[0] != 1) && (eventQueue[0] != 2) && (eventQueue[0] != 4)) || (idleTicks >= 2000)) {
            // An unfinished event 3 takes two presses: the first fills both progress counters and
            // the second removes the event.
            if ((eventQueue[0] == 3) && ((progress < progressGoal) || (matchProgress < matchGoal))) {
                progress = progressGoal;
                matchProgress = matchGoal;
                return;
            }
            // Shifts entries left up to the first -1. Passing over an event 3 clears both
            // counters, and the last slot is always freed.
            for (byte i = 0; i < eventQueue.length - 1; i++) {
                if (eventQueue[i] == 3) {
                    progress = 0;
                    matchProgress = 0;
                }
                eventQueue[i] = eventQueue[i + 1];
                if (eventQueue[i] == -1) {
                    break;
                }
            }
            eventQueue[eventQueue.length - 1] = -1;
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
                // Needs colorCount of at least 3. With two colours, a cell can be barred from both
                // by its left and upper pairs, and this retry never ends.
                gem = nextRandom() % colorCount;
                valid = true;
                // Only the left and upper neighbours matter, because later cells are filled
                // afterwards.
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

    /**
     * Indices outside the board are ignored and the selection is kept. Otherwise the states swap
     * along with the gems and the selection clears.
     */
    private static void swapGems(int from, int to) {
        if ((from < 0) || (from >= gems.length) || (to < 0) || (to >= gems.length)) {
            return;
        }
        byte fromGem = gems[from];
        byte toGem = gems[to];
        gems[to] = fromGem;
        gems[from] = toGem;
        byte state = gemStates[from];
        gemStates[from] = gemStates[to];
        gemStates[to] = state;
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
        // matchProgress gets 1 for the first run in a pass and 2 for each later run; while a combo
        // is active, every run gets 2. For example, two runs in a fresh pass give 1 + 2 = 3.
        boolean chained = comboActive;
        for (byte cell = 0; cell < gems.length; cell++) {
            int reachedEdge = 0;
            int column = cell % 8;
            // runGem is seeded with the first cell, so that cell counts as run length 1. Empty
            // cells never extend a run.
            if (column == 0) {
                runLength = 0;
                runGem = gems[cell];
                finishedRun = 0;
            }
            // A run closed by a different gem ends at cell - 1, and runLength is reset to 1 so the
            // marks skip the current cell. A run reaching column 7 is closed there with runLength
            // 0, so it includes cell itself. For example, equal gems at columns 5, 6 and 7 mark
            // cell, cell - 1 and cell - 2.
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
            // Columns are scanned only while visiting row 7, each one from row 7 up to row 0, with
            // the same closing rule.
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
                            // colRun is 1 when a run is closed by a change, so the marks start one
                            // row below rowStart. At the top it is 0, so the marks start at row 0.
                            setCellFlag(rowStart + column + (k + colRun) * 8, 0, 1);
                        }
                        // In mode 0, a run of five or more sets the bonus and leaves a special gem
                        // (flag 2) on its third cell, counted from where the run was closed.
                        if ((gameMode == 0) && (colFinished >= 5)) {
                            bonusMultiplier = 0;
                            specialBonus = 2500;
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
                            matchProgress += 2;
                        } else {
                            matchProgress++;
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
                    bonusMultiplier = 0;
                    specialBonus = 2500;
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
                    matchProgress += 2;
                } else {
                    matchProgress++;
                    chained = true;
                }
            }
            runGem = gems[cell];
        }
        if (found) {
            // A copy, so each matched gem claims one need without changing heroGemNeeds here.
            int[] needs = new int[heroGemNeeds.length];
            System.arraycopy(heroGemNeeds, 0, needs, 0, heroGemNeeds.length);
            switchView(19, 1);
            for (byte cell = 0; cell < gemStates.length; cell++) {
                if (cellHas(cell, 0)) {
                    cellFadeTimers[cell] = 0;
                    for (byte k = 0; k < sparkleGems.length; k++) {
                        if (gems[cell] == sparkleGems[k]) {
                            spawnParticles(5, 3, boardX + cell % 8 * cellSize, boardY + cell / 8 * cellSize, cellSize, cellSize, 0);
                            break;
                        }
                    }
                    // Edge particles go out on each side that has no matched neighbour.
                    if (!cellHas(cell - 1, 0)) {
                        spawnParticles(4, 1, boardX + cell % 8 * cellSize, boardY + cell / 8 * cellSize, cellSize, cellSize, -1);
                    }
                    if (!cellHas(cell + 1, 0)) {
                        spawnParticles(4, 1, boardX + cell % 8 * cellSize, boardY + cell / 8 * cellSize, cellSize, cellSize, 1);
                    }
                    if (!cellHas(cell - 8, 0)) {
                        spawnParticles(4, 1, boardX + cell % 8 * cellSize, boardY + cell / 8 * cellSize, cellSize, cellSize, -8);
                    }
                    if (!cellHas(cell + 8, 0)) {
                        spawnParticles(4, 1, boardX + cell % 8 * cellSize, boardY + cell / 8 * cellSize, cellSize, cellSize, 8);
                    }
                    // the active hero gets first claim on a matched gem it still needs
                    int heroOffset = -1;
                    if (activeHero == 0) {
                        if ((needs[gems[cell]] > 0) && (effectTable[3] == 1)) {
                            heroOffset = 0;
                        } else if ((needs[gems[cell] + 7] > 0) && (effectTable[8] == 1)) {
                            heroOffset = 7;
                        }
                    } else if ((needs[gems[cell] + 7] > 0) && (effectTable[8] == 1)) {
                        heroOffset = 7;
                    } else if ((needs[gems[cell]] > 0) && (effectTable[3] == 1)) {
                        heroOffset = 0;
                    }
                    if (heroOffset > -1) {
                        chargedGems[cell] = gems[cell];
                        // For example, colour 3 claimed by the second hero gives frame 3 * 2 + 7 *
                        // 2 = 20.
                        chargeFrames[cell] = (short) (gems[cell] * 2 + heroOffset * 2);
                        needs[gems[cell] + heroOffset]--;
                    }
                    // Each matched cell adds one charge, and the ready event fires once, when the
                    // cost is reached exactly.
                    if (skillOneUnlocked && (skillOneCharge < skillOneCost)) {
                        skillOneCharge++;
                        if (skillOneCharge == skillOneCost) {
                            switchView(15, 1);
                        }
                    }
                    if (skillTwoUnlocked && (skillTwoCharge < skillTwoCost)) {
                        skillTwoCharge++;
                        if (skillTwoCharge == skillTwoCost) {
                            switchView(7, 1);
                        }
                    }
                    // Bomb counting only happens above level 4.
                    if (byteState > 4) {
                        bombCounter++;
                    }
                    // At 100 matched cells during playState 1, a bomb flag goes on a random cell
                    // without flag 2. At least one such cell must exist, or the search never ends.
                    if ((bombCounter >= 100) && (playState == 1)) {
                        int bombCell = nextRandom() % 64;
                        while (true) {
                            if (!cellHas(bombCell, 2)) {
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
            // Saves once for each pass that found a match.
            saveGame();
        }
        return found;
    }
}
