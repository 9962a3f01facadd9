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
        boolean[] loadingShown = new boolean[1];
        Thread watch = new Thread(() -> {
            while (!GameScreen.inGame) {
                loadingShown[0] |= Game.pixel(0, 0) == 0x3ECCFF;
            }
        });
        watch.start();
        Game.openMenuItem(1);
        Game.waitFor("the tutorial", () -> GameScreen.inGame && GameScreen.gameMode == 4);
        watch.join();
        assertTrue("the loading screen shows while the stage's images load", loadingShown[0]);
        Game.quitToMenu();

        Game.openMenuItem(1);
        Game.waitFor("the career's map", () -> GameScreen.inGame && GameScreen.gameMode == 3);
        Game.dismissMapMessage();
        Game.winStageOneAndQuit();

        Game.restart();
        Game.toMainMenu();
        Game.openMenuItem(1);
        assertTrue("New game asks first", GameScreen.confirmOpen);
        assertEquals(GameScreen.labels[39], GameScreen.confirmText);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", Game::atMenuRoot);
        assertEquals("the saved career is kept", 1, Game.record("brg")[0]);
    }
}
