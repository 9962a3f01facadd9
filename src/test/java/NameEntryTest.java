/*
 * Reaches the quick play name entry with a score of 5000 and types on the digit keys. Their MIDP
 * key codes are the digits' character codes: 50 for 2 and 51 for 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: multi-tap letters on the digit keys, the right soft key deletes, select ends. */
public class NameEntryTest {
    @Test(timeout = 120000)
    public void multiTapDeleteAndDone() {
        Game.toMainMenu();
        Game.quickPlayToNameEntry(5000);
        assertTrue("the title fits the screen", (int) Game.call("getTextWidth", 0, GameScreen.entryPrompt) <= 128);
        Game.press(50, 50);
        assertEquals("a second tap on 2 within a second gives B", "B", GameScreen.playerName);
        Game.press(Game.RIGHT, 50);
        assertEquals("right ends the letter, so 2 starts a new one", "BA", GameScreen.playerName);
        Game.press(51);
        assertEquals("another key starts a new letter", "BAD", GameScreen.playerName);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("the right soft key deletes", "BA", GameScreen.playerName);
        // More than a second passes, so the next tap of 2 starts a new letter instead of turning A
        // into B.
        Game.sleep(1100);
        Game.press(50);
        assertEquals("after a second the same key starts a new letter", "BAA", GameScreen.playerName);
        Game.press(Game.FIRE);
        Game.waitFor("the name entry to end", () -> !GameScreen.textEntryActive);
        Game.waitFor("the high scores", () -> GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 6);
        // 5000 beats every default row, so the name is on the first row after the rank and a
        // space, as in 1 BAA 5,000.
        assertEquals("BAA", GameScreen.layoutText.substring(2, 5));
    }
}
