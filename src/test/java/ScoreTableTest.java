/*
 * Tests the ranked score tables through direct calls, starting from slot 0 reset to its seeded
 * rows, 2300 down to 1000. GameScreen.scoreColumns keeps a table as columns of ten ints: column 0
 * holds the scores, column 1 the shown ranks and column 4 the ids. scoreTexts holds the names by
 * row. An insert moves the rows of every column together, and the table is saved to and loaded
 * from the record store.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The score tables: ranks, ties and ids, as insertScore and getScoreRank keep them. */
public class ScoreTableTest {
    @Before
    public void seededQuickPlayTable() {
        Game.toMainMenu();
        Game.call("resetScores", 0);
    }

    /**
     * Column c occupies indexes c * 10 to c * 10 + 9 of the flat array.
     */
    static int[] column(int column) {
        int[] values = new int[10];
        System.arraycopy(GameScreen.scoreColumns, column * 10, values, 0, 10);
        return values;
    }

    @Test(timeout = 60000)
    public void insertsByScoreTiesGoBelowAndTheLastRowDrops() {
        // 1800 already sits at index 2, and a tie goes below it, so the new row gets index 3. 1000
        // ties the last row, index 9, so it would fall past the table and gives -1.
        assertEquals("a tie ranks below the row it ties", 3, Game.call("getScoreRank", 0, 1800));
        assertEquals(-1, Game.call("getScoreRank", 0, 1000));
        // Inserting at index 3 moves the rows from 3 down by one and drops the old last row, 1000.
        assertEquals(3, Game.call("insertScore", 0, "AL", 1800, 3, 0, null));
        assertArrayEquals(new int[] {2300, 2000, 1800, 1800, 1700, 1500, 1400, 1200, 1150, 1100}, column(0));
        assertArrayEquals("id-0 rows keep their own ranks", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, column(1));
        assertEquals("AL", GameScreen.scoreTexts[3]);
        // Index 23 is column 2, row 3: the fourth argument of the insert, 3, is stored with the
        // new row.
        assertEquals(3, GameScreen.scoreColumns[23]);
        assertEquals("a score below the table is not inserted", -1, Game.call("insertScore", 0, "LO", 900, 0, 0, null));
        // The table in memory is cleared, so loadScores can only return it from what insertScore
        // wrote to the record.
        Game.call("clearScores");
        assertEquals("the table was saved", true, Game.call("loadScores", 0));
        assertEquals("AL", GameScreen.scoreTexts[3]);
        assertTrue(((String) Game.call("formatScores", 0)).contains("\u00144 AL\u00151800"));
    }

    @Test(timeout = 60000)
    public void anIdIsListedOnceAndTiedIdsShareARank() {
        // Id 7 enters at 1600. A second insert with the same id and a higher score moves that row
        // up instead of adding one, so id 7 appears once in column 4.
        Game.call("insertScore", 0, "ONE", 1600, 1, 7, null);
        assertEquals("a better score of the same id moves its row up", 1, Game.call("insertScore", 0, "ONE", 2100, 1, 7, null));
        int listed = 0;
        for (int id : column(4)) {
            listed += id == 7 ? 1 : 0;
        }
        assertEquals(1, listed);
        assertEquals("a worse score of a listed id is refused", -1, Game.call("insertScore", 0, "ONE", 1900, 1, 7, null));
        // A different id with the same 2100 goes below it and shares rank 2, and the row after the
        // pair gets rank 4.
        Game.call("insertScore", 0, "TWO", 2100, 1, 9, null);
        assertArrayEquals(new int[] {2300, 2100, 2100, 2000, 1800, 1700, 1500, 1400, 1200, 1150}, column(0));
        assertArrayEquals(new int[] {1, 2, 2, 4, 5, 6, 7, 8, 9, 10}, column(1));
    }

    @Test(timeout = 60000)
    public void aClearedOrResetTableIsReadFromItsOwnSlot() {
        // After clearScores, formatScores still shows the seeded 2300, so the table is read back
        // from its record.
        Game.call("clearScores");
        assertTrue("a cleared table is read again", ((String) Game.call("formatScores", 0)).contains("\u00152300"));
        Game.call("resetAllSets");
        // After resetAllSets, the same insert gives the same rows as in the first test, so slot 0
        // is seeded with its own rows.
        Game.call("insertScore", 0, "AL", 1800, 3, 0, null);
        Game.call("clearScores");
        Game.call("loadScores", 0);
        assertArrayEquals("after Reset all, slot 0 keeps its own rows", new int[] {2300, 2000, 1800, 1800, 1700, 1500, 1400, 1200, 1150, 1100}, column(0));
    }
}
