/*
 * Saves a career at stage 2 by winning stage 1 with 300 points, then restarts the MIDlet in the
 * same emulator so its in-memory records survive. It checks that the preselected Continue entry
 * opens that stage's map.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 10: Continue resumes the saved career at its stage. */
public class ContinueTest {
    @Test(timeout = 180000)
    public void resumesTheSavedCareerAtItsStage() throws InterruptedException {
        Game.toMainMenu();
        Game.newCareer();
        Game.winStageOneAndQuit();

        Game.restart();
        Game.toMainMenu();
        assertEquals("Continue is shown and selected", 0, GameScreen.menuItems[GameScreen.selectedIndex]);
        Game.press(Game.FIRE);
        Game.waitFor("the map", () -> GameScreen.inGame && GameScreen.gameMode == 3);
        assertEquals("at stage 2", 1, GameScreen.mapLevel);
        assertEquals(300, GameScreen.careerScore);
    }
}
