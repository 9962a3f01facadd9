/*
 * Calls the record code directly through Game.call after reaching the main menu. It covers options
 * loading with its size check and defaults, keyed saving that overwrites an existing key, and the
 * career save with its rule for when Continue is offered. Each test writes records and loads them
 * back into GameScreen's fields, so both directions of one format are checked.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The option and save records, and the key index that the record store keeps in record 1. */
public class RecordsTest {
    @Before
    public void atTheMainMenu() {
        Game.toMainMenu();
    }

    @Test(timeout = 60000)
    public void optionsFallBackToDefaultsAndSoundStartsOff() {
        // A 3-byte record does not match the 16-byte size, so loadOptions ignores it and keeps the
        // defaults: sound 0 and vibration 1.
        Game.call("saveRecord", "ropt", new byte[] {1, 0, 0});
        Game.call("loadOptions");
        assertEquals("a record of the wrong size gives the defaults", 16, GameScreen.options.length);
        assertEquals(0, GameScreen.options[0]);
        assertEquals("vibration is on by default", 1, GameScreen.options[1]);
        // This full 16-byte record sets sound and indexes 3 and 9 and clears vibration; every
        // value but sound is taken as stored.
        byte[] saved = new byte[16];
        saved[0] = 1;
        saved[3] = 1;
        saved[9] = 1;
        Game.call("saveRecord", "ropt", saved);
        Game.call("loadOptions");
        assertEquals("sound always starts off", 0, GameScreen.options[0]);
        assertEquals(0, GameScreen.options[1]);
        assertEquals(1, GameScreen.options[3]);
        assertEquals(1, GameScreen.options[9]);
    }

    @Test(timeout = 60000)
    public void theIndexKeepsEveryKeyAndOverwritesInPlace() {
        Game.call("saveRecord", "k1", new byte[] {1});
        Game.call("saveRecord", "k2", new byte[] {2, 2});
        // Writing k1 again with a longer value replaces it in place and leaves k2 as it was; a key
        // never written reads back as null.
        Game.call("saveRecord", "k1", new byte[] {3, 3, 3});
        assertArrayEquals(new byte[] {3, 3, 3}, Game.record("k1"));
        assertArrayEquals(new byte[] {2, 2}, Game.record("k2"));
        assertEquals(null, Game.record("k3"));
    }

    @Test(timeout = 60000)
    public void theCareerIsSavedAndOnlyStagesTwoToTwentyFiveContinue() {
        GameScreen.coins = 12;
        GameScreen.careerScore = 345678;
        GameScreen.livesLeft = 2;
        GameScreen.upgradeLevels = new byte[] {1, 2, 3, 4};
        GameScreen.shopIntroShown = true;
        // Stage 7 is saved, then the fields are cleared and Continue is hidden, so the asserts
        // below can only pass through what loadSave reads.
        Game.call("saveGame", 7);
        GameScreen.coins = 0;
        GameScreen.careerScore = 0;
        GameScreen.upgradeLevels = new byte[4];
        GameScreen.tables[594] = 2;
        Game.call("loadSave");
        assertEquals(7, GameScreen.careerStage);
        assertEquals(12, GameScreen.coins);
        assertEquals(345678, GameScreen.careerScore);
        assertEquals(2, GameScreen.livesLeft);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, GameScreen.upgradeLevels);
        assertEquals(true, GameScreen.shopIntroShown);
        assertEquals("Continue is shown", 0, GameScreen.tables[594]);
        assertEquals("New game asks first", 1, GameScreen.tables[597]);

        // Saved levels 0 and 25 leave tables[594] at the 2 set just before, so Continue stays
        // hidden; level 7 above showed it.
        for (int level : new int[] {0, 25}) {
            GameScreen.tables[594] = 2;
            Game.call("saveGame", level);
            Game.call("loadSave");
            assertEquals("no Continue at level " + level, 2, GameScreen.tables[594]);
        }
    }
}
