/*
 * Opens the shop at map level 3 with 5 coins and checks the purchase arithmetic step by step.
 * Steps of an upgrade cost 1 and then 2, and a step given back refunds its own price. So two steps
 * leave 2 coins, giving one back leaves 4, and two steps of the fourth upgrade leave 1, which does
 * not pay for a third. Leaving the shop starts the stage with the bought levels applied.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 8: move between the four upgrades, buy and give back steps, start the stage with them. */
public class ShopTest {
    @Test(timeout = 120000)
    public void buysGivesBackAndStartsWithTheUpgrades() {
        Game.toMainMenu();
        Game.newCareer();
        GameScreen.mapLevel = 3;
        GameScreen.coins = 5;
        Game.toShop();
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals("two steps of upgrade 1", 2, GameScreen.pendingUpgrades[0]);
        assertEquals("prices 1 and 2", 2, GameScreen.coins);
        Game.press(Game.LEFT);
        assertEquals("one step given back", 1, GameScreen.pendingUpgrades[0]);
        assertEquals("at the price it was bought for", 4, GameScreen.coins);
        // Four DOWN presses from the first upgrade stop at index 3, the last, instead of wrapping.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals("the cursor stops at the fourth upgrade", 3, GameScreen.shopCursor);
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals("no coins for a third step", 2, GameScreen.pendingUpgrades[3]);
        assertEquals(1, GameScreen.coins);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("stage 4", () -> GameScreen.gameMode == 0);
        // Pending steps become upgradeLevels once the stage starts, and careerStage follows the
        // mapLevel set above.
        assertEquals(3, GameScreen.careerStage);
        assertEquals("upgrade 1 adds a colour row", 1, GameScreen.upgradeLevels[0]);
        assertEquals(2, GameScreen.upgradeLevels[3]);
        assertEquals("upgrade 4 lowers skill one's cost", 80, GameScreen.skillOneCost);
    }
}
