/*
 * Answers yes to the sound question and waits until the static musicPlayer field, read by
 * reflection, holds an MMAPI Player in the STARTED state. It then captures System.out while
 * turning vibration on in the options menu, because the request to vibrate shows up only as a
 * printed line. The finally block restores the stream, so later output still reaches the console.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 16: with sound on the music plays through MMAPI; with vibration on the device is asked to vibrate. */
public class SoundTest {
    @Test(timeout = 60000)
    public void musicPlaysAndTheDeviceVibrates() throws ReflectiveOperationException {
        Game.answerSound(true);
        assertEquals("yes turns sound on", 1, GameScreen.options[0]);
        // setAccessible lets the test read a field it cannot otherwise see; get(null) works
        // because the field is static.
        Field music = GameScreen.class.getDeclaredField("musicPlayer");
        music.setAccessible(true);
        Game.waitFor("the intro music", () -> {
            try {
                Player player = (Player) music.get(null);
                return player != null && player.getState() == Player.STARTED;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });

        Game.press(Game.FIRE);
        Game.waitFor("the main menu", Game::atMenuRoot);
        Game.openMenuItem(3);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Vibration starts on, so the first FIRE turns it off and the second turns it back on,
            // which prints the request to vibrate.
            Game.press(Game.DOWN, Game.FIRE, Game.FIRE);
        } finally {
            System.setOut(out);
        }
        assertEquals(1, GameScreen.options[1]);
        assertTrue("vibration turned on asks the device to vibrate", printed.toString().contains("vibra 50 for 100 ms"));
    }
}
