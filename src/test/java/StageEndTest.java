/*
 * Plays three career stage ends in a row in one career: a won first stage, a missed second try,
 * and a miss with one life left. After each end it checks the coins, score and lives, and reads
 * the "brg" record field by field: a byte stage, a short coin count and an int score. Finally it
 * checks that game over enters the score into the "4201" career table and starts the career over.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9, its ends: goal reached pays tips and saves the next stage; a miss costs a life; no lives is game over. */
public class StageEndTest {
    /**
     * Enters the shop from the map and leaves it with the left soft key, which starts the stage at
     * the current map level.
     */
    static void startStageFromMap() {
        Game.toShop();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the stage", () -> GameScreen.gameMode == 0);
    }

    /**
     * Dismisses messages until mode 3 is reached with no message open, which the test takes as the
     * map.
     */
    static void toMap() {
        Game.waitDismissing("the map", () -> GameScreen.gameMode == 3 && GameScreen.messageState == 0);
    }

    @Test(timeout = 240000)
    public void goalReachedMissedAndGameOver() throws IOException {
        Game.toMainMenu();
        Game.newCareer();
        Game.press(Game.LEFT_SOFT);
        Game.endStage(600);
        // The multiplier is set after endStage but before the stage-end message, and the 4 coins
        // checked below are the doubled tips.
        GameScreen.bonusMultiplier = 2;
        Game.waitForMessage(1);
        assertEquals("tips doubled at the expert goal", 4, GameScreen.coins);
        assertEquals(600, GameScreen.careerScore);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Game.record("brg")));
        assertEquals("the next stage is saved", 1, saved.readByte());
        assertEquals(4, saved.readShort());
        assertEquals(600, saved.readInt());
        toMap();
        assertEquals(1, GameScreen.mapLevel);

        startStageFromMap();
        Game.endStage(10);
        Game.waitForMessage(4);
        assertEquals("a miss costs a life", 2, GameScreen.livesLeft);
        // Byte 7 comes after the 1-byte stage, the 2-byte coins and the 4-byte score (1 + 2 + 4),
        // and it holds the lives.
        assertEquals("lives are saved with the same stage", 2, Game.record("brg")[7]);
        toMap();
        assertEquals("the same stage again", 1, GameScreen.mapLevel);

        // With one life left, the next miss brings message 11 and name entry instead of another
        // try.
        GameScreen.livesLeft = 1;
        startStageFromMap();
        // The score is set high so that it must top the career table.
        GameScreen.careerScore = 99999;
        Game.endStage(0);
        Game.waitForMessage(11);
        Game.toNameEntry();
        Game.press(50, Game.FIRE);
        Game.waitFor("the high scores", () -> !GameScreen.inGame
                && GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 6);
        // Slot 1 is the career table, stored under "4201" beside quick play's "4200".
        assertEquals("the career table", 1, GameScreen.scoreSlot);
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(Game.record("4201")));
        assertEquals("the career score tops the career table", 99999, table.readInt());
        for (int i = 1; i < 50; i++) {
            table.readInt();
        }
        assertEquals("under the entered name", "A", table.readUTF());
        assertEquals("the career starts over", 0, Game.record("brg")[0]);
        assertTrue("Continue is hidden", GameScreen.tables[594] == 2);
    }
}
