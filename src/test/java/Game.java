import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: starts MainMidlet in MicroEmulator headless and in-process, presses keys through
 * GameScreen's own keyPressed and keyReleased, and reads the game's fields, records and screen.
 */
final class Game {
    /**
     * Key codes of the emulated device. Digit keys are passed as their character codes, such as 50
     * for 2.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    static void start() {
        // The emulator starts once per JVM. Later calls reuse the running game.
        if (GameScreen.instance != null) {
            return;
        }
        // A 128 x 160 screen. With "memory" record storage, records last for the JVM's lifetime
        // and survive restart.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "160", "--rms", "memory",
                "MainMidlet"});
        waitFor("the game screen", () -> GameScreen.instance != null);
    }

    /** Ends the running MIDlet as Exit does and starts it again in the same emulator (same records). */
    static void restart() throws InterruptedException {
        // The thread is read before exitApp, because stopping the game clears gameThread.
        Thread old = GameScreen.gameThread;
        ((MainMidlet) MIDletBridge.getCurrentMIDlet()).exitApp();
        // A bounded wait, so an old thread that does not end cannot stall the restart.
        old.join(5000);
        // Cleared so that the wait below sees only the new screen and not the old one.
        GameScreen.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the restarted game's sound question", () -> GameScreen.instance != null && GameScreen.introPhase
                && GameScreen.confirmOpen);
    }

    /** The RGB colour of a pixel of the emulated screen, as last painted. */
    static int pixel(int x, int y) {
        try {
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            Field context = display.getClass().getDeclaredField("context");
            context.setAccessible(true);
            MutableImage screen = ((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
            // -1 before anything is painted. It cannot be a real colour, because colours are
            // masked to 0..0xFFFFFF.
            if (screen == null) {
                return -1;
            }
            int[] argb = new int[1];
            screen.getRGB(argb, 0, 1, x, y, 1, 1);
            return argb[0] & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            GameScreen.instance.keyPressed(key);
            // Each key is held 60 ms and followed by 90 ms, so the game loop sees both the press
            // and the release.
            sleep(60);
            GameScreen.instance.keyReleased(key);
            sleep(90);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (introPhase " + GameScreen.introPhase + ", dialog " + GameScreen.confirmOpen
                        + ", intro " + GameScreen.introStarted + ", screen " + GameScreen.menuIdStack[GameScreen.menuHistoryPtr < 0 ? 0
                        : GameScreen.menuHistoryPtr] + ", in game " + GameScreen.inGame + ", phase " + GameScreen.phase
                        + ", mode " + GameScreen.gameMode + ", message " + GameScreen.messageState + ")");
            }
            // The condition is polled every 20 ms until the deadline.
            sleep(20);
        }
    }

    /** Waits for a condition, dismissing with select each message that shows meanwhile. */
    static void waitDismissing(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            if (GameScreen.messageState == 1) {
                press(FIRE);
                // Time for the game to take the key, so that a second select does not reach the board.
                sleep(150);
            }
            return condition.getAsBoolean();
        });
    }

    /** The sound question at start-up; yes or no. A key that comes before the game loop runs is dropped, so it is pressed again. */
    static void answerSound(boolean yes) {
        start();
        waitFor("the sound question", () -> GameScreen.confirmOpen && GameScreen.introPhase && GameScreen.confirmItem == 9);
        // The answer is repeated until the dialog closes, because an early key is lost.
        waitFor("the sound question to take the answer", () -> {
            press(yes ? FIRE : RIGHT_SOFT);
            sleep(200);
            return !GameScreen.confirmOpen;
        });
    }

    /** Starts the game, answers no, skips the intro and waits for the main menu (once a JVM). */
    static void toMainMenu() {
        // Once the intro is over, the main menu has been reached before in this JVM.
        if (GameScreen.instance != null && !GameScreen.introPhase) {
            return;
        }
        answerSound(false);
        waitFor("the intro", () -> GameScreen.introStarted && !GameScreen.confirmOpen);
        press(FIRE);
        waitFor("the main menu", Game::atMenuRoot);
    }

    static boolean atMenuRoot() {
        return !GameScreen.introPhase && !GameScreen.confirmOpen && !GameScreen.inGame && GameScreen.menuHistoryPtr == 0
                && GameScreen.menuMode == 0 && GameScreen.menuIdStack[0] == 0;
    }

    /** Opens main-menu item `item` (its position in the list, from the top) with down presses. */
    static void openMenuItem(int item) {
        // `item` is a value held in menuItems, not a row index. Down wraps, so any listed item is
        // reached.
        while (GameScreen.menuItems[GameScreen.selectedIndex] != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * From the main menu, a new career past the tutorial: the map of stage 1. The tutorial and the
     * one-time hints are marked as seen, so no hint stops the keys of a test.
     */
    static void newCareer() {
        // Options 3 to 15 mark the tutorial and one-time hints as seen.
        for (int i = 3; i < 16; i++) {
            GameScreen.options[i] = 1;
        }
        openMenuItem(1);
        waitFor("the map", () -> GameScreen.inGame && GameScreen.gameMode == 3);
        dismissMapMessage();
    }

    /** The map's message; a key that comes while the message opens is dropped, so it is pressed again. */
    static void dismissMapMessage() {
        waitFor("the map's message", () -> GameScreen.messageState == 1);
        waitDismissing("the map to take keys", () -> GameScreen.messageState == 0);
    }

    /** In a running stage: reaches the given score, ends the time and lets the customers go. */
    static void endStage(int score) {
        waitDismissing("the stage to run", () -> GameScreen.phase == 1 && GameScreen.messageState == 0 && GameScreen.playStarted);
        GameScreen.score = score;
        // One tick short of the limit, so the time runs out on the game's next update.
        GameScreen.playTime = GameScreen.playTimeLimit - 1;
        GameScreen.heroDuration = 10;
    }

    /** From a stage or the map: the pause menu, then Quit to menu, confirmed. */
    static void quitToMenu() {
        waitFor("the pause menu", () -> {
            if (GameScreen.inGame && GameScreen.messageState == 0) {
                press(RIGHT_SOFT);
            } else if (GameScreen.messageState == 1) {
                press(FIRE);
            }
            return !GameScreen.inGame && GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 2;
        });
        openMenuItem(12);
        press(FIRE);
        waitFor("the main menu", Game::atMenuRoot);
    }

    /** From the map of stage 1: plays it to its goal, which saves the career at stage 2, then quits to the menu. */
    static void winStageOneAndQuit() {
        press(LEFT_SOFT);
        endStage(300);
        waitForMessage(1);
        quitToMenu();
    }

    /** Waits for the name entry, dismissing the messages that come first. */
    static void toNameEntry() {
        waitDismissing("the name entry", () -> GameScreen.textEntryActive);
    }

    /** From the main menu: a quick play round that ends with the given score, up to its name entry. */
    static void quickPlayToNameEntry(int score) {
        openMenuItem(17);
        waitFor("quick play", () -> GameScreen.inGame && GameScreen.gameMode == 1 && GameScreen.playTimeLimit > 0);
        endStage(score);
        toNameEntry();
    }

    /** From the map: confirm, then the shop once its first-visit messages are dismissed. */
    static void toShop() {
        press(FIRE);
        waitFor("the shop", () -> GameScreen.gameMode == 2);
        waitDismissing("the shop to take keys", () -> GameScreen.shopIntroShown && GameScreen.messageState == 0
                && GameScreen.messageQueue[0] == -1);
    }

    /** Waits for message `id`, dismissing the other messages (hints) that come first. */
    static void waitForMessage(int id) {
        waitFor("message " + id, () -> {
            // Only other messages are dismissed, so message `id` is left open for the caller.
            if (GameScreen.messageState == 1 && GameScreen.messageQueue[0] != id) {
                press(FIRE);
            }
            return GameScreen.messageState == 1 && GameScreen.messageQueue[0] == id;
        }, 30000);
    }

    /** A game record of "mrg_rms", read as the game wrote it (record 1 is the key index). */
    static byte[] record(String key) {
        return (byte[]) call("loadRecord", key);
    }

    /** Calls one of GameScreen's own static methods, picked by name and argument count. */
    static Object call(String name, Object... args) {
        // Overloads are told apart only by argument count, and the first match found wins.
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    // The game's own exception is unwrapped from the reflective wrapper.
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Waits for the board to take a move, then swaps two gems that make a line of three. */
    static void playMove() {
        waitFor("a board ready for a move", () -> {
            if (GameScreen.messageState == 1 && GameScreen.phase == 1) {
                press(FIRE);
            }
            // The board takes a move only when no swap, fall or message is pending. In mode 4 it
            // must also allow action.
            return GameScreen.phase != 1 || GameScreen.swapDirection == 0 && !GameScreen.boardDirty && GameScreen.playStarted
                    && GameScreen.messageState == 0 && (GameScreen.gameMode != 4 || GameScreen.canAct);
        });
        if (GameScreen.phase != 1) {
            return;
        }
        // A snapshot, so the game thread cannot change the board during the scan.
        byte[] gems = GameScreen.gems.clone();
        int best = -1;
        int bestStep = 0;
        for (int cell = 0; cell < 64; cell++) {
            for (int step : new int[] {1, 8}) {
                int other = cell + step;
                // A step of 1 from column 7 would reach the next row's first cell, so it is
                // skipped.
                if (other >= 64 || step == 1 && cell % 8 == 7) {
                    continue;
                }
                byte[] swapped = gems.clone();
                swapped[cell] = gems[other];
                swapped[other] = gems[cell];
                // The swap counts if either of the two cells ends up in a line.
                int made = inLine(swapped, cell) ? cell : inLine(swapped, other) ? other : -1;
                // A line of a kind that a customer still orders is taken first.
                if (made >= 0 && (best < 0 || ordered(swapped[made]))) {
                    best = cell;
                    bestStep = step;
                }
            }
        }
        if (best < 0) {
            // No move is left: the game says so, then deals a new board.
            waitFor("the no-move message", () -> GameScreen.messageState == 1 || GameScreen.phase != 1);
            return;
        }
        if (moveCursorTo(best) && GameScreen.messageState == 0) {
            // Select picks the cell, then right or down swaps it with that neighbour.
            press(FIRE, bestStep == 1 ? RIGHT : DOWN);
        }
    }

    static boolean ordered(int kind) {
        return GameScreen.heroGemNeeds[kind] > 0 || GameScreen.heroGemNeeds[kind + 7] > 0;
    }

    /** Moves the cursor to a cell, dismissing a message that shows meanwhile; false if it cannot get there. */
    static boolean moveCursorTo(int cell) {
        // At most 40 presses. A cell needs at most 14 moves, and the rest covers messages.
        for (int i = 0; i < 40 && GameScreen.cursorRow * 8 + GameScreen.cursorCol != cell; i++) {
            if (GameScreen.messageState == 1) {
                press(FIRE);
            } else if (GameScreen.cursorCol != cell % 8) {
                press(GameScreen.cursorCol < cell % 8 ? RIGHT : LEFT);
            } else {
                press(GameScreen.cursorRow < cell / 8 ? DOWN : UP);
            }
        }
        return GameScreen.cursorRow * 8 + GameScreen.cursorCol == cell;
    }

    static boolean inLine(byte[] gems, int cell) {
        int col = cell % 8, row = cell / 8, kind = gems[cell];
        // An empty cell, held as a negative kind, is never part of a line.
        if (kind < 0) {
            return false;
        }
        int run = 1;
        // The run counts the cell itself plus the same kind on both sides.
        for (int x = col - 1; x >= 0 && gems[row * 8 + x] == kind; x--) run++;
        for (int x = col + 1; x < 8 && gems[row * 8 + x] == kind; x++) run++;
        if (run >= 3) {
            return true;
        }
        run = 1;
        for (int y = row - 1; y >= 0 && gems[y * 8 + col] == kind; y--) run++;
        for (int y = row + 1; y < 8 && gems[y * 8 + col] == kind; y++) run++;
        return run >= 3;
    }
}
