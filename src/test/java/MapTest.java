import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 7: the map with lives and gold; confirm goes to the shop from stage 2 on, or the stage; back pauses. */
public class MapTest {
    @Test(timeout = 120000)
    public void confirmStartsStageOneThenTheShopAndBackPauses() {
        Game.toMainMenu();
        Game.newCareer();
        assertEquals("three lives", 3, GameScreen.goalValue);
        assertEquals("no gold yet", 0, GameScreen.gold);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> !GameScreen.inGame && GameScreen.menuIdStack[GameScreen.menuHistoryPtr] == 2);
        Game.press(Game.FIRE);
        Game.waitFor("the map again", () -> GameScreen.inGame && GameScreen.gameMode == 3);

        Game.press(Game.LEFT_SOFT);
        Game.waitFor("stage 1 without the shop", () -> GameScreen.gameMode == 0);
        assertEquals(0, GameScreen.byteState);
        Game.endStage(GameScreen.goalHigh);
        Game.waitForMessage(1);
        Game.waitFor("the map of stage 2", () -> {
            Game.press(Game.FIRE);
            return GameScreen.gameMode == 3 && GameScreen.busyState == 0;
        });
        assertEquals(1, GameScreen.mapLevel);
        assertEquals("the score went into the gold", 600, GameScreen.gold);
        Game.press(Game.FIRE);
        Game.waitFor("the shop", () -> GameScreen.gameMode == 2);
    }
}
