/*
 * Drives GameScreen's board rules directly. pausedStage brings the game once to a paused stage,
 * and before each test it lays a board with no line. Each test then edits a few cells, calls the
 * game's private static methods by name through Game.call, and checks the shared static arrays and
 * cell flags. Going by the assert messages, cell flag 0 marks a cell in a line, 1 a hint, 2 a
 * special gem and 3 a cleared cell.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The board rules of a stage (held in the pause menu): lines, falls and cascades, hints, orders and payouts. */
public class BoardTest {
    @Before
    public void pausedStage() {
        // Only the first test in a JVM finds gems null and walks from the main menu to a paused
        // stage 1; later tests reuse that stage and only reset the board below.
        if (GameScreen.gems == null) {
            Game.toMainMenu();
            Game.newCareer();
            Game.press(Game.LEFT_SOFT);
            // endStage waits until the stage runs with no message open; the right soft key then
            // opens the pause menu, screen id 2.
            Game.endStage(0);
            Game.press(Game.RIGHT_SOFT);
            Game.waitFor("the pause menu", () -> !GameScreen.inGame
                    && GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 2);
        }
        // No line anywhere: along a row every kind differs from its neighbour, and a column alternates two kinds.
        for (int cell = 0; cell < 64; cell++) {
            // Kind is (col + 2 * row) % 4, so row 0 reads 0 1 2 3 0 1 2 3 and row 1 reads 2 3 0 1
            // 2 3 0 1. Neighbours in a row differ by one, and a column alternates k and k + 2.
            // Kinds 4 to 6 never appear, so the tests below can place them freely.
            GameScreen.gems[cell] = (byte) ((cell % 8 + 2 * (cell / 8)) % 4);
            GameScreen.cellFlags[cell] = 0;
            GameScreen.cellTimers[cell] = -1;
            GameScreen.flyingGems[cell] = -1;
        }
        // Fourteen needs: seven kinds for each of two sides, with the second side at offset 7, as
        // Game.ordered reads them; all start at -1.
        for (int i = 0; i < 14; i++) {
            GameScreen.heroGemNeeds[i] = -1;
        }
        GameScreen.gameMode = 0;
        GameScreen.activeSide = 0;
        GameScreen.heroState[3] = -1;
        GameScreen.heroState[8] = -1;
        GameScreen.boardDirty = false;
        GameScreen.gridDirty = false;
        GameScreen.swapDirection = 0;
    }

    /**
     * Reads a cell's flag through the game's own hasCellFlag.
     */
    static boolean flag(int cell, int flag) {
        return (Boolean) Game.call("hasCellFlag", cell, flag);
    }

    @Test(timeout = 90000)
    public void linesOfThreeOrMoreAreMarkedAndFiveMakeASpecialGem() {
        // The freshly laid pattern must report no line before the lines below are added.
        assertFalse("the pattern has no line", (Boolean) Game.call("resolveMatches"));
        // Three 5s end row 0, three 6s run down column 0 from row 1, and five 4s run across row 7
        // from cell 56. A pair of 5s at cells 33 and 34 stays short of a line.
        for (int cell : new int[] {5, 6, 7}) {
            GameScreen.gems[cell] = 5;
        }
        for (int cell : new int[] {8, 16, 24}) {
            GameScreen.gems[cell] = 6;
        }
        GameScreen.gems[33] = 5;
        GameScreen.gems[34] = 5;
        for (int cell = 56; cell < 61; cell++) {
            GameScreen.gems[cell] = 4;
        }
        assertTrue((Boolean) Game.call("resolveMatches"));
        for (int cell = 0; cell < 64; cell++) {
            // Exactly the cells of the three real lines are flagged 0; the pair at 33 and 34 is
            // not.
            boolean inLine = cell >= 5 && cell <= 7 || cell == 8 || cell == 16 || cell == 24 || cell >= 56 && cell <= 60;
            assertEquals("cell " + cell, inLine, flag(cell, 0));
        }
        // Cell 58 is the middle of the five, 56 to 60.
        assertTrue("five in a row leave a special gem", flag(58, 2));
    }

    @Test(timeout = 90000)
    public void gemsFallTheTopRefillsAndANewLineCascades() {
        // Cell 26 (row 3, column 2) is emptied. Column 2 above it holds cells 18, 10 and 2, and
        // nextTiles[2] is the gem that enters at the top.
        GameScreen.gems[26] = -1;
        byte above = GameScreen.gems[18];
        byte top = GameScreen.gems[2];
        // The 6 at 10 will fall to 18 and complete 16, 17, 18 as a row of three. Before the fall,
        // 18 still holds kind 2, so there is no line yet.
        GameScreen.gems[16] = 6;
        GameScreen.gems[17] = 6;
        GameScreen.gems[10] = 6;
        GameScreen.nextTiles[2] = 5;
        // clearProgress 1 with 200 ms of deltaTime lets one updateBoard call finish the fall, as
        // the asserts after it expect.
        GameScreen.boardDirty = true;
        GameScreen.clearProgress = 1;
        GameScreen.deltaTime = 200;
        Game.call("updateBoard");
        // Column 2 moves down one cell: 18 to 26, 10 to 18 and 2 to 10, and the incoming 5 fills
        // cell 2.
        assertEquals("the gem above drops into the gap", above, GameScreen.gems[26]);
        assertEquals("the top is refilled from the incoming row", 5, GameScreen.gems[2]);
        assertEquals(top, GameScreen.gems[10]);
        assertEquals(6, GameScreen.gems[18]);
        assertTrue("the fallen 6 lines up with its row: a cascade", GameScreen.boardDirty);
        // The cascade is found in the same call: the new row of 6s is already flagged 0.
        assertTrue(flag(16, 0) && flag(17, 0) && flag(18, 0));
    }

    @Test(timeout = 90000)
    public void aHintIsFoundAndABoardWithoutMovesIsReplaced() {
        // findMatchGap returns 0 when no single swap makes a line.
        assertEquals("no move on the pattern", 0, Game.call("findMatchGap", false));
        // Row 0 now starts 6 6 2, and cell 10 below cell 2 holds a 6, so swapping 2 and 10 makes
        // 0, 1, 2 a line. The result is the distance between the two cells, 8 for one row, with a
        // sign the test does not rely on.
        GameScreen.gems[0] = 7 - 1;
        GameScreen.gems[1] = 6;
        GameScreen.gems[10] = 6;
        assertEquals("swap cell 2 with cell 10 below", 8, Math.abs((Integer) Game.call("findMatchGap", true)));
        assertTrue("the hint marks the two cells", flag(2, 1) && flag(10, 1));

        // With no hint and no message, a pending board reset makes updateTurnTimer start the
        // replacement, seen as boardDirty.
        GameScreen.hintMove = 0;
        GameScreen.messageState = 0;
        GameScreen.boardResetPending = true;
        Game.call("updateTurnTimer");
        assertTrue(GameScreen.boardDirty);
        GameScreen.deltaTime = 200;
        // Up to 12 steps, each forced to full clearProgress, run until the board settles. An empty
        // cell is -1, so every gem must then be 0 or more.
        for (int step = 0; step < 12 && GameScreen.boardDirty; step++) {
            GameScreen.clearProgress = 1;
            Game.call("updateBoard");
        }
        for (byte gem : GameScreen.gems) {
            assertTrue("the new board is full", gem >= 0);
        }
    }

    @Test(timeout = 90000)
    public void matchedGemsGoToTheActiveCustomerFirstAndOrdersPay() {
        // Two customers are set up, the active side 0 and the other side 1, each needing two 5s:
        // heroGemNeeds[5] for side 0 and [7 + 5] for side 1.
        GameScreen.heroState[0] = 0;
        GameScreen.heroState[1] = 0;
        GameScreen.heroState[3] = 1;
        GameScreen.heroState[4] = -1;
        GameScreen.heroState[5] = 1;
        GameScreen.heroState[6] = 0;
        GameScreen.heroState[8] = 1;
        GameScreen.heroGemNeeds[5] = 2;
        GameScreen.heroGemNeeds[7 + 5] = 2;
        // A row of three 5s at 40 to 42; kind 5 is not in the pattern, so this is the only line.
        for (int cell : new int[] {40, 41, 42}) {
            GameScreen.gems[cell] = 5;
        }
        Game.call("resolveMatches");
        // The active side gets flight target 5 * 2 = 10 and the other side 5 * 2 + 14 = 24. The
        // active side's need of two is filled first, so only the third gem goes across.
        assertEquals("the active customer claims two", 10, GameScreen.flightTargets[40]);
        assertEquals(10, GameScreen.flightTargets[41]);
        assertEquals("the other customer the third", 5 * 2 + 14, GameScreen.flightTargets[42]);
        // Each placed 5 lowers a need: side 0 goes 2, 1, 0, then the third gem takes side 1 from 2
        // to 1.
        Game.call("placeItem", (byte) 5);
        Game.call("placeItem", (byte) 5);
        Game.call("placeItem", (byte) 5);
        assertEquals(0, GameScreen.heroGemNeeds[5]);
        assertEquals("a gem the active side no longer needs goes to the other", 1, GameScreen.heroGemNeeds[12]);

        // With deltaTime 0 no time passes in this call, so the payout is taken at progress 40. For
        // a base of 200 the expected value is 200 - 100 * 40 / 100 + 50 = 210, dividing left to
        // right.
        GameScreen.firstHeroProgress = 40;
        GameScreen.heroState[4] = 3;
        GameScreen.deltaTime = 0;
        Game.call("updateProgressTimers");
        int base = GameScreen.colorOffsets[0];
        assertEquals("the payout falls with the waiting, plus both skill bonuses", base - base / 2 * 40 / 100 + 50,
                GameScreen.firstHeroPayout);
        // The loop runs in steps of 100 ms until heroState[0] turns -1, and the payout is then in
        // bankedScore. It stops after 50 steps, so a stuck order fails the assert instead of
        // hanging.
        int banked = GameScreen.bankedScore;
        GameScreen.deltaTime = 100;
        for (int i = 0; i < 50 && GameScreen.heroState[0] != -1; i++) {
            Game.call("updateProgressTimers");
        }
        assertEquals("the filled order is paid", banked + base - base / 2 * 40 / 100 + 50, GameScreen.bankedScore);
    }

    @Test(timeout = 90000)
    public void theSkillMenuUsesBoostAndSkillsAndASpecialGemTips() {
        // A running stage 4 with no message open, both skills unlocked, two boosts and a customer
        // at progress 80.
        GameScreen.careerStage = 3;
        GameScreen.phase = 1;
        GameScreen.messageState = 0;
        GameScreen.playStarted = true;
        GameScreen.skillMenuState = 0;
        GameScreen.skillOneUnlocked = true;
        GameScreen.skillTwoUnlocked = true;
        GameScreen.boostCharges = 2;
        GameScreen.heroState[0] = 0;
        GameScreen.heroState[2] = 100;
        GameScreen.heroState[3] = 1;
        GameScreen.heroState[4] = -1;
        GameScreen.heroState[7] = 0;
        GameScreen.firstHeroProgress = 80;
        // handleInput takes the game's input codes. Going by the messages here, 50 opens the skill
        // menu, 51 uses the selected entry, 54 moves down it and 52 goes back.
        Game.call("handleInput", 50);
        assertEquals("the left soft key opens the skill menu", 1, GameScreen.skillMenuState);
        assertEquals("on the boost", 0, GameScreen.skillMenuIndex);
        // The boost spends one charge and sets firstHeroTarget to 30 from progress 80.
        Game.call("handleInput", 51);
        assertEquals("a boost is used", 1, GameScreen.boostCharges);
        assertEquals("the first customer's patience goes back", 30, GameScreen.firstHeroTarget);

        // Skill one needs a full charge, skillOneCost. Using it sets heroState[4] from -1 to 1 and
        // empties the charge, so a second use changes nothing.
        GameScreen.skillOneCharge = GameScreen.skillOneCost;
        Game.call("handleInput", 54);
        assertEquals(1, GameScreen.skillMenuIndex);
        Game.call("handleInput", 51);
        assertEquals("skill one goes to the customer", 1, GameScreen.heroState[4]);
        assertEquals("and its charge is spent", 0, GameScreen.skillOneCharge);
        Game.call("handleInput", 51);
        assertEquals("without charge nothing more", 1, GameScreen.heroState[4]);

        Game.call("handleInput", 52);
        assertEquals("right goes back to the board", 0, GameScreen.skillMenuState);
        // Back on the board, flag 2 makes the cursor cell special. Selecting it then raises
        // bonusMultiplier by one, empties the gem to -1 and flags the cell 3.
        int cell = GameScreen.cursorRow * 8 + GameScreen.cursorCol;
        Game.call("setCellFlag", cell, 2, 1);
        int tips = GameScreen.bonusMultiplier;
        Game.call("handleInput", 51);
        assertEquals("a special gem tapped is a tip", tips + 1, GameScreen.bonusMultiplier);
        assertEquals(-1, GameScreen.gems[cell]);
        assertTrue("and its cell is cleared", flag(cell, 3));
    }
}
