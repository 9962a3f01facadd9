import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the first new game runs the tutorial, later ones the career; a saved career is asked about first. */
public class NewGameTest {
    @Test(timeout = 180000)
    public void tutorialFirstThenCareerAndAsksBeforeOverwriting() throws InterruptedException {
        Game.toMainMenu();
        // The loading screen is painted at most every 200 ms of game time, counted from the last
        // loading paint at start-up.
        Game.waitFor("200 ms since the last loading paint", () -> GameScreen.gameTime - GameScreen.lastFrameTime > 200);
        AtomicBoolean loadingShown = new AtomicBoolean();
        AtomicBoolean loaded = new AtomicBoolean();
        // The watcher polls without pause, because the loading screen may be shown only briefly.
        Thread watch = new Thread(() -> {
            // The loading screen fills the whole screen with its colour; the menu has it only in its top rows.
            while (!loaded.get()) {
                // Pixel (0, 100) lies below the menu's top rows, so only the loading screen gives
                // it this colour.
                if (Game.pixel(0, 100) == 0x3ECCFF) {
                    loadingShown.set(true);
                }
            }
        });
        watch.start();
        Game.openMenuItem(1);
        Game.waitFor("the tutorial", () -> GameScreen.inGame && GameScreen.gameMode == 4);
        Game.waitFor("its first message", () -> GameScreen.messageState == 1);
        // This stops the watcher loop before it is joined.
        loaded.set(true);
        watch.join();
        assertTrue("the loading screen shows while the stage's images load", loadingShown.get());
        // The tutorial is now seen, so the next new game starts the career.
        Game.quitToMenu();

        Game.openMenuItem(1);
        Game.waitFor("the career's map", () -> GameScreen.inGame && GameScreen.gameMode == 3);
        Game.dismissMapMessage();
        Game.winStageOneAndQuit();

        Game.restart();
        Game.toMainMenu();
        Game.openMenuItem(1);
        assertTrue("New game asks first", GameScreen.confirmOpen);
        // Label 39 is the question asked before a saved career is overwritten.
        assertEquals(GameScreen.labels[39], GameScreen.confirmText);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", Game::atMenuRoot);
        // Declining keeps stage index 1 (stage 2) saved by winStageOneAndQuit.
        assertEquals("the saved career is kept", 1, Game.record("brg")[0]);
    }
}
