/*
 * Starts the tutorial from menu item 1 and waits for its first message, 13, and for a customer
 * order of three gems each of kinds 0 and 1. It then plays a move every 500 ms while phase is 1.
 * When play ends, message 14 leads to the map at stage 1, and the tutorial flag, options[3], is
 * set.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 6: the tutorial's messages lead through board play to its end, then to the map. */
public class TutorialTest {
    @Test(timeout = 120000)
    public void leadsThroughPlayToTheMap() {
        Game.toMainMenu();
        Game.openMenuItem(1);
        Game.waitFor("the tutorial", () -> GameScreen.inGame && GameScreen.gameMode == 4);
        Game.waitFor("its first message", () -> GameScreen.messageState == 1);
        assertEquals(13, GameScreen.messageQueue[0]);
        Game.waitDismissing("the customer's order", () -> GameScreen.heroState[0] == 0);
        assertEquals("three of kind 0", 3, GameScreen.heroGemNeeds[0]);
        assertEquals("three of kind 1", 3, GameScreen.heroGemNeeds[1]);
        while (GameScreen.phase == 1) {
            Game.playMove();
            Game.sleep(500);
        }
        Game.waitForMessage(14);
        Game.waitDismissing("the map", () -> GameScreen.gameMode == 3);
        assertEquals("the map starts at stage 1", 0, GameScreen.mapLevel);
        assertEquals("the tutorial is marked as seen", 1, GameScreen.options[3]);
    }
}
