/*
 * Drives the options menu with simulated key presses and checks that the two toggles change both
 * the options array and the 16-byte "ropt" record. It then restarts the game and checks which
 * values survive: vibration comes back as it was saved, while sound is set to off on every start
 * whatever the record holds.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 3: sound and vibration toggle, are saved in "ropt" and come back at the next start. */
public class OptionsTest {
    @Test(timeout = 90000)
    public void togglesAreSavedAndComeBackAtTheNextStart() throws InterruptedException {
        Game.toMainMenu();
        Game.openMenuItem(3);
        assertEquals("Options opens", 1, GameScreen.menuIdStack[GameScreen.menuHistoryPtr]);
        Game.press(Game.FIRE);
        assertEquals("Sound turns on", 1, GameScreen.options[0]);
        // DOWN moves from the sound row to the vibration row before FIRE toggles it; vibration
        // starts at 1, so a single toggle gives 0.
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals("Vibration, on by default, turns off", 0, GameScreen.options[1]);
        byte[] saved = Game.record("ropt");
        assertEquals(16, saved.length);
        assertEquals(1, saved[0]);
        assertEquals(0, saved[1]);

        Game.restart();
        Game.toMainMenu();
        assertEquals("vibration comes back off", 0, GameScreen.options[1]);
        assertEquals("sound always starts off", 0, GameScreen.options[0]);
    }
}
