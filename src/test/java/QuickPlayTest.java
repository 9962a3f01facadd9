/*
 * Starts quick play from menu item 17, checks its goals and three-minute limit, ends the round at
 * 5000 and enters a one-letter name. It then reads the "4200" record back and expects that score
 * on top. The record starts with 50 ints, so the first int is the top score and the first UTF
 * string after them is the top row's name.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: a timed round against the quick play table; at its end the score and name entry. */
public class QuickPlayTest {
    @Test(timeout = 120000)
    public void aTimedRoundEndsInTheQuickPlayTable() throws IOException {
        Game.toMainMenu();
        Game.openMenuItem(17);
        Game.waitFor("quick play", () -> GameScreen.inGame && GameScreen.gameMode == 1 && GameScreen.playTimeLimit > 0);
        // 1000 and 2300 are the last and first rows of the seeded quick play table, the same rows
        // ScoreTableTest starts from.
        assertEquals("the goal is the last row of the table", 1000, GameScreen.firstGoal);
        assertEquals("the top goal is its first row", 2300, GameScreen.goalHigh);
        assertEquals("three minutes", 180000, GameScreen.playTimeLimit);
        Game.endStage(5000);
        Game.waitForMessage(2);
        assertTrue(GameScreen.savedText.endsWith(GameScreen.labels[55]));
        Game.toNameEntry();
        // One key press followed by FIRE gives the one-letter name that is read back as D below.
        Game.press(51, Game.FIRE);
        Game.waitFor("the high scores", () -> !GameScreen.inGame
                && GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 6);
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(Game.record("4200")));
        assertEquals(5000, table.readInt());
        for (int i = 1; i < 50; i++) {
            table.readInt();
        }
        assertEquals("D", table.readUTF());
    }
}
