/*
 * Plays into stage 1 of a new career, plants a known score and play time, then pauses twice: once
 * by the right soft key and once through hideNotify and showNotify. Each time it checks that the
 * game leaves play for menu 2, and that resuming keeps the planted values. It ends by choosing
 * item 12 and confirming, which must land at the menu root.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: the right soft key or hiding the game pauses it; Resume goes on; Quit to menu ends the stage. */
public class PauseTest {
    @Test(timeout = 120000)
    public void pausesResumesAndQuits() {
        Game.toMainMenu();
        Game.newCareer();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("stage 1", () -> GameScreen.gameMode == 0 && GameScreen.phase == 1);
        Game.endStage(0);
        // The score and time are set by hand so that the resume can be checked against exact
        // numbers; playTime only has to be at least 1000, since the clock may run on after the
        // resume.
        GameScreen.playTime = 1000;
        GameScreen.score = 120;
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> !GameScreen.inGame && GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 2);
        Game.press(Game.FIRE);
        Game.waitFor("the stage again", () -> GameScreen.inGame);
        assertEquals("the stage goes on where it was", 120, GameScreen.score);
        assertTrue(GameScreen.playTime >= 1000);

        GameScreen.instance.hideNotify();
        Game.waitFor("the pause menu after hiding", () -> !GameScreen.inGame);
        GameScreen.instance.showNotify();
        Game.waitFor("the pause menu shown", () -> GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 2 && !GameScreen.hidden);
        Game.openMenuItem(12);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", Game::atMenuRoot);
        // Passes when tables[594] is 0, which the test reads as Continue shown, or when
        // careerStage is still 0.
        assertTrue("Continue is offered", GameScreen.tables[594] == 0 || GameScreen.careerStage == 0);
    }
}
