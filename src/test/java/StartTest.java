/*
 * Starts the game from scratch, answers no to the sound question after loading, and times the
 * intro. From its first frame to the main menu must take more than 4 seconds but finish within the
 * 12-second wait. At the menu, the selected entry must be item 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: loading screen, intro frames, the sound question and the main menu. */
public class StartTest {
    @Test(timeout = 60000)
    public void startsThroughTheSoundQuestionAndTheIntroToTheMainMenu() {
        Game.start();
        Game.waitFor("the loading to finish", () -> GameScreen.baseImagesLoaded);
        Game.answerSound(false);
        assertEquals("no leaves sound off", 0, GameScreen.options[0]);
        Game.waitFor("the intro frames", () -> GameScreen.introStarted && GameScreen.introTimer > 0);
        long shown = System.currentTimeMillis();
        Game.waitFor("the main menu after the intro", Game::atMenuRoot, 12000);
        long took = System.currentTimeMillis() - shown;
        assertTrue("the intro runs about 6 s, took " + took, took > 4000);
        assertEquals("New game is the first selectable item", 1, GameScreen.menuItems[GameScreen.selectedIndex]);
    }
}
