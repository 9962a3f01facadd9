/*
 * Jumps a new career to the last stage by setting mapLevel to 24 on the map, then ends that stage
 * at its goal. It follows the game through the ending text and the name entry to the high scores.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: after stage 25 the ending text scrolls, then name entry, and the career starts over. */
public class EndingTest {
    @Test(timeout = 180000)
    public void endingScrollsThenNameEntryAndTheCareerStartsOver() {
        Game.toMainMenu();
        Game.newCareer();
        GameScreen.mapLevel = 24;
        StageEndTest.startStageFromMap();
        assertEquals("stage 25", 24, GameScreen.careerStage);
        GameScreen.careerScore = 99999;
        Game.endStage(GameScreen.goalHigh);
        Game.waitForMessage(1);
        Game.waitDismissing("the ending", () -> GameScreen.phase == 6);
        assertTrue(GameScreen.layoutText.startsWith(GameScreen.labels[64].substring(0, 10)));
        // scrollTextY is read with >> 12, dropping 12 fraction bits; below 140, the text has risen
        // from the bottom of the 160-pixel screen.
        Game.waitFor("the ending text to scroll up from the bottom", () -> GameScreen.scrollTextY >> 12 < 140);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the name entry", () -> GameScreen.textEntryActive);
        Game.press(Game.FIRE);
        Game.waitFor("the high scores", () -> !GameScreen.inGame
                && GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 6);
        assertEquals("the career starts over", 0, Game.record("brg")[0]);
        assertEquals(0, GameScreen.careerScore);
    }
}
