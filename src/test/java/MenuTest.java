/*
 * Runs through the main menu in one session: wrap-around at both ends, then the Help screen with a
 * scrolling text page, then back twice to the root. Last comes Exit, which after its confirmation
 * ends the game thread and destroys the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 2: menu navigation with wrap-around, select and back, scrolling help pages, Exit. */
public class MenuTest {
    @Test(timeout = 60000)
    public void navigatesWrapsOpensScrollsGoesBackAndExits() {
        Game.toMainMenu();
        int rows = GameScreen.menuItemCount;
        Game.press(Game.UP);
        assertEquals("up from the top wraps to the last row", rows - 1, GameScreen.selectedIndex);
        Game.press(Game.DOWN);
        assertEquals("down from the last row wraps to the top", 0, GameScreen.selectedIndex);

        Game.openMenuItem(4);
        assertEquals("Help opens", 4, GameScreen.menuIdStack[GameScreen.menuHistoryPtr]);
        Game.press(Game.FIRE);
        // menuMode 1 marks a text page; lastPageLine above 0 means there is more text than fits,
        // so scrolling can move.
        assertEquals("the first help page is text", 1, GameScreen.menuMode);
        assertTrue("the help text is longer than one page", GameScreen.lastPageLine > 0);
        Game.press(Game.DOWN);
        assertTrue("down scrolls the text", GameScreen.helpScrollLine > 0);
        Game.press(Game.UP);
        assertEquals("up scrolls back", 0, GameScreen.helpScrollLine);
        // One back leaves the text page, the second leaves Help.
        Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.waitFor("the main menu again", Game::atMenuRoot);

        // The thread and the MIDlet are kept before Exit, since Exit clears gameThread and the
        // emulator's current MIDlet changes.
        Thread game = GameScreen.gameThread;
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        Game.openMenuItem(5);
        assertTrue("Exit asks first", GameScreen.confirmOpen);
        Game.press(Game.FIRE);
        Game.waitFor("the game thread to end", () -> !game.isAlive());
        assertNull(GameScreen.gameThread);
        assertNotSame("the MIDlet is destroyed", midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
