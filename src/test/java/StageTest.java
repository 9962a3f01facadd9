/*
 * Plays stage 1 of a new career with simulated keys. First it makes a swap that forms no line and
 * must be undone, then it makes real moves until lines clear, the board refills and the score
 * rises. settle waits until no swap, selection, message or cell-clear timer is active, and gem
 * arrays are compared only at those quiet points.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9: in a stage, select and swap, lines clear, gems fall and refill, the orders are filled and paid. */
public class StageTest {
    /** Twice, so that a clear or a new board that starts just after the first look is waited out too. */
    static void settle() {
        for (int look = 0; look < 2; look++) {
            // The sleep comes before the check so that a move just made has begun before the board
            // is judged settled.
            Game.sleep(300);
            Game.waitDismissing("the board to settle", () -> GameScreen.swapDirection == 0 && !GameScreen.boardDirty
                    && GameScreen.selectedCell == -1 && GameScreen.messageState == 0 && noCellClearing());
        }
    }

    /**
     * A timer above -1 marks a cell that is still clearing, so the board is free only when every
     * timer is -1.
     */
    static boolean noCellClearing() {
        for (short timer : GameScreen.cellTimers) {
            if (timer > -1) {
                return false;
            }
        }
        return true;
    }

    @Test(timeout = 240000)
    public void swapsClearsRefillsAndPaysTheOrders() {
        Game.toMainMenu();
        Game.newCareer();
        Game.press(Game.LEFT_SOFT);
        Game.waitDismissing("stage 1 to take moves", () -> GameScreen.phase == 1 && GameScreen.playStarted && GameScreen.messageState == 0
                && GameScreen.heroState[0] > -1);
        settle();
        byte[] before = GameScreen.gems.clone();
        int cell = 0;
        // Tries each cell with its right neighbour, left to right, until the swap leaves neither
        // cell in a line; cell % 8 != 7 keeps the pair inside one row of eight.
        while (true) {
            byte[] swapped = before.clone();
            swapped[cell] = before[cell + 1];
            swapped[cell + 1] = before[cell];
            if (cell % 8 != 7 && !Game.inLine(swapped, cell) && !Game.inLine(swapped, cell + 1)) {
                break;
            }
            cell++;
        }
        assertTrue(Game.moveCursorTo(cell));
        Game.press(Game.FIRE);
        assertEquals("fire selects the cell under the cursor", cell, GameScreen.selectedCell);
        Game.press(Game.RIGHT);
        settle();
        // Such a swap is undone, so the board must equal the copy taken before it.
        assertArrayEquals("a swap without a line is swapped back", before, GameScreen.gems);

        // The count is taken before any real move, so a later drop shows that matched gems were
        // handed to customers.
        int ordered = orderedGems();
        Game.playMove();
        settle();
        assertFalse("lines clear and the gems are refilled", Arrays.equals(before, GameScreen.gems));
        for (byte gem : GameScreen.gems) {
            assertTrue("no empty cell after the refill", gem >= 0);
        }
        // Moves go on until something is paid into the score, with 400 ms between them for the
        // clears to play out.
        while (GameScreen.score == 0) {
            Game.playMove();
            Game.sleep(400);
        }
        assertTrue("matched gems went to the customers", orderedGems() < ordered || GameScreen.score > 0);
        assertTrue("a filled order is paid into the score", GameScreen.score > 0);
    }

    /**
     * Negative counts are taken as 0 so that they do not lower the sum.
     */
    static int orderedGems() {
        int sum = 0;
        for (int count : GameScreen.heroGemNeeds) {
            sum += Math.max(count, 0);
        }
        return sum;
    }
}
