/*
 * Builds both kinds of saved data through play: a quick play score of 5000 in "4200" and a won
 * first career stage in "brg". It then runs Reset game and Reset all from the options menu. Reset
 * game must clear only the career, while Reset all must also put the quick play table back to its
 * seeded top of 2300 and clear the tutorial flag.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 14: Reset game (the career) and Reset all (career and scores), each after a question. */
public class ResetTest {
    /**
     * Reads only the first int of the "4200" record, which holds the top quick play score.
     */
    static int topQuickPlayScore() throws IOException {
        return new DataInputStream(new ByteArrayInputStream(Game.record("4200"))).readInt();
    }

    @Test(timeout = 180000)
    public void resetGameThenResetAll() throws IOException {
        Game.toMainMenu();
        Game.quickPlayToNameEntry(5000);
        Game.press(Game.FIRE);
        Game.waitFor("the high scores", () -> GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 6);
        Game.press(Game.RIGHT_SOFT);
        Game.newCareer();
        Game.winStageOneAndQuit();
        assertEquals(1, Game.record("brg")[0]);
        assertEquals(5000, topQuickPlayScore());

        Game.openMenuItem(3);
        Game.openMenuItem(7);
        assertTrue("Reset game asks first", GameScreen.confirmOpen);
        // FIRE accepts the question, and only then is the career record cleared.
        Game.press(Game.FIRE);
        assertEquals("the career is reset", 0, Game.record("brg")[0]);
        assertEquals("Continue is hidden", 2, GameScreen.tables[594]);
        assertEquals("the scores stay", 5000, topQuickPlayScore());

        Game.openMenuItem(16);
        // Reset all's question is checked by its text, label 38, rather than by confirmOpen.
        assertEquals("Reset all asks first", GameScreen.labels[38], GameScreen.confirmText);
        Game.press(Game.FIRE);
        assertEquals("the quick play table is seeded again", 2300, topQuickPlayScore());
        assertEquals("the tutorial is offered again", 0, GameScreen.options[3]);
    }
}
