/*
 * Starts a new career, checks its lives and score on the map, then pauses and resumes. It plays
 * stage 1 to its goal and follows it to the map of stage 2, where select opens the shop.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 7: the map with lives and the career score; confirm goes to the shop from stage 2 on, or the stage; back pauses. */
public class MapTest {
    @Test(timeout = 120000)
    public void confirmStartsStageOneThenTheShopAndBackPauses() {
        Game.toMainMenu();
        Game.newCareer();
        assertEquals("three lives", 3, GameScreen.livesLeft);
        assertEquals("no career score yet", 0, GameScreen.careerScore);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> !GameScreen.inGame && GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 2);
        // Select in the pause menu, as it opens, returns to the map.
        Game.press(Game.FIRE);
        Game.waitFor("the map again", () -> GameScreen.inGame && GameScreen.gameMode == 3);

        Game.press(Game.LEFT_SOFT);
        Game.waitFor("stage 1 without the shop", () -> GameScreen.gameMode == 0);
        assertEquals(0, GameScreen.careerStage);
        Game.endStage(GameScreen.goalHigh);
        Game.waitForMessage(1);
        // Select is pressed on every poll to clear the end-of-stage messages, until the map shows
        // with none open.
        Game.waitFor("the map of stage 2", () -> {
            Game.press(Game.FIRE);
            return GameScreen.gameMode == 3 && GameScreen.messageState == 0;
        });
        assertEquals(1, GameScreen.mapLevel);
        assertEquals("the score went into the career score", 600, GameScreen.careerScore);
        Game.press(Game.FIRE);
        Game.waitFor("the shop", () -> GameScreen.gameMode == 2);
    }
}
