/*
 * Calls the text helpers directly: placeholder replacement, number grouping, line layout and
 * paging, and multi-tap name entry. Layout results are read from the GameScreen fields that
 * computeLayout and layoutPages fill, such as lineTops, lineEntryCount and textHeight. Paging is
 * checked through firstVisibleLine and the return value of turnPage.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Texts: placeholders, number grouping, line layout and paging, and the multi-tap rules of name entry. */
public class TextTest {
    @Before
    public void atTheMainMenu() {
        Game.toMainMenu();
    }

    @Test(timeout = 60000)
    public void placeholdersAndNumbers() {
        // replaceParam fills only the first %1, and text without one comes back unchanged;
        // replaceParams fills %n from array index n - 1, so %2 gets "2".
        assertEquals("only the first %1 is filled", "a 7 %1", Game.call("replaceParam", "a %1 %1", "7", 1));
        assertEquals("x", Game.call("replaceParam", "x", "7", 1));
        assertEquals("2 of 9", Game.call("replaceParams", "%2 of %1", new String[] {"9", "2"}));
        // Digits are grouped in threes from the right: 1234567 gives 1,234,567, 999 gets no
        // separator, and 12000 keeps its zeros as 12,000.
        assertEquals("1,234,567", Game.call("formatNumber", 1234567, ","));
        assertEquals("999", Game.call("formatNumber", 999, ","));
        assertEquals("12,000", Game.call("formatNumber", 12000, ","));
    }

    @Test(timeout = 60000)
    public void linesWrapAndPagesTurn() {
        Game.call("computeLayout", -1, 1024, "one\ntwo\nthree", 120, 200, false, false);
        // Three lines give four entries: one top per line and the bottom.
        assertEquals("a top per line, and the bottom", 4, GameScreen.lineEntryCount);
        // line is the height of one line. Tops advance by it from 0, so the third top is 2 * line
        // and the total height is 3 * line.
        int line = GameScreen.lineTops[1] - GameScreen.lineTops[0];
        assertTrue(line > 0);
        assertEquals(2 * line, GameScreen.lineTops[2]);
        assertEquals(3 * line, GameScreen.textHeight);
        // A 40-pixel box forces the words onto more lines than three, so there are more than four
        // entries.
        Game.call("computeLayout", -1, 1024, "wrap these few words into a narrow box", 40, 200, false, false);
        assertTrue("words wrap to the width", GameScreen.lineEntryCount > 4);
        assertTrue("no line is wider than the box", GameScreen.widestLine <= 40);

        StringBuilder text = new StringBuilder("line 0");
        for (int i = 1; i < 12; i++) {
            text.append("\nline ").append(i);
        }
        // Pages are 4 * line high, so twelve lines need more than one page; firstVisibleLine is
        // reset so that paging starts at the top.
        Game.call("layoutPages", 1024, text.toString(), 120, 4 * line, false);
        GameScreen.firstVisibleLine = 0;
        assertTrue("more than one page", GameScreen.pageCount > 1);
        // turnPage(1) goes forward and turnPage(3) goes back, and each returns whether the page
        // changed; it returns false before the first page.
        assertEquals(true, Game.call("turnPage", 1));
        int second = GameScreen.firstVisibleLine;
        assertTrue("forward starts a later line", second > 0 && second <= 4);
        assertEquals(true, Game.call("turnPage", 3));
        assertEquals("back returns to the first line", 0, GameScreen.firstVisibleLine);
        assertFalse("no page before the first", (Boolean) Game.call("turnPage", 3));
    }

    @Test(timeout = 60000)
    public void multiTapCyclesWrapsAndKeepsTheLengthLimit() {
        // Loads the character data and offsets that handleTextKey reads for each key.
        GameScreen.charData = (byte[]) Game.call("loadBytes", 0, 0, 51, null);
        GameScreen.charOffsets = (byte[]) Game.call("loadBytes", 0, 51, 11, null);
        GameScreen.playerName = "";
        GameScreen.pendingDigit = -1;
        GameScreen.entryMaxLength = 2;
        // With no pending digit and lastTapTime at the current gameTime, repeated taps of one key
        // cycle through its characters instead of adding new ones, as the asserts below show.
        GameScreen.lastTapTime = GameScreen.gameTime;
        for (int i = 0; i < 3; i++) {
            Game.call("handleTextKey", 104);
        }
        assertEquals("key 0 cycles space, + and 0", "0", GameScreen.playerName);
        Game.call("handleTextKey", 104);
        assertEquals("and wraps to its first character", " ", GameScreen.playerName);
        // A different key starts a new character, W, after the space.
        Game.call("handleTextKey", 113);
        assertEquals(" W", GameScreen.playerName);
        // The name already has two characters, the limit, so the letter from these keys replaces
        // the last one.
        Game.call("handleTextKey", 52);
        Game.call("handleTextKey", 112);
        assertEquals("at the length limit a new letter replaces the last", " T", GameScreen.playerName);
        // The first two presses delete the two characters, and the third finds the name empty and
        // leaves it so.
        Game.call("handleTextKey", 49);
        Game.call("handleTextKey", 49);
        Game.call("handleTextKey", 49);
        assertEquals("delete stops at the empty name", "", GameScreen.playerName);
    }
}
