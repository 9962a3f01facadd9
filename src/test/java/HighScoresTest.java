/*
 * Opens High scores from the main menu and checks the laid-out rows of both tables, one per line
 * as rank, name and score with thousands commas, then goes back.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the quick play and career tables with their default rows, switched and scrolled. */
public class HighScoresTest {
    @Test(timeout = 60000)
    public void showsBothSeededTablesAndScrolls() {
        Game.toMainMenu();
        Game.openMenuItem(2);
        assertEquals("High scores opens", 6, GameScreen.menuIdStack[GameScreen.menuHistoryPtr]);
        assertEquals("the quick play table first", 0, GameScreen.scoreSlot);
        assertTrue(GameScreen.layoutText.startsWith("1 Player 2,300\n2 Player 2,000\n"));
        assertTrue("the last default row has its own name", GameScreen.layoutText.endsWith("10 Rookie 1,000\n"));
        Game.press(Game.DOWN);
        // Down and up move firstVisibleLine; left and right switch scoreSlot between the quick
        // play table, 0, and the career table, 1.
        assertTrue("down scrolls the rows", GameScreen.firstVisibleLine > 0);
        Game.press(Game.UP);
        assertEquals(0, GameScreen.firstVisibleLine);
        Game.press(Game.RIGHT);
        assertEquals("right shows the career table", 1, GameScreen.scoreSlot);
        assertTrue(GameScreen.layoutText.startsWith("1 Player 35,000\n"));
        Game.press(Game.LEFT);
        assertEquals(0, GameScreen.scoreSlot);
        // The right soft key leaves the table for the main menu.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", Game::atMenuRoot);
    }
}
