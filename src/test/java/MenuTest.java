/*
 * Walks the main menu one pick at a time on a single booted session, pressing keys, waiting for
 * screen text and then checking App and Sound fields. NAME_ASCENDING order ties the tests
 * together: each starts and ends at the main menu. Test f switches the language to German, so
 * later tests wait for German text, and the exit test is named z so it runs last, since it ends
 * the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's picks, each from the main menu back to it; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Game.boot(1);
    }

    static void openOptions() {
        // Three steps down pick the options; waiting for "LANGUAGE" makes sure that page is up
        // before any further presses.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("LANGUAGE");
    }

    @Test
    public void a_helpOpensFromPickThreeAndOkLeaves() {
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("OK");
        Game.press(Game.FIRE);
        Game.waitFor("PLAY");
    }

    @Test
    public void b_soundAndHintsToggleInTheOptionsAndAreSaved() {
        openOptions();
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor("SOUND: ON");
        // Sound is off at this point, so the first toggle turns it on and the second turns it off.
        assertTrue(Sound.soundEnabled);
        Game.press(Game.FIRE);
        Game.waitFor("SOUND: OFF");
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("HINTS: OFF");
        assertFalse(App.hintsEnabled);
        // Setting settings[1] to 1 and then reloading proves the hints toggle was written out,
        // since loadProgress brings back 0.
        App.settings[1] = 1;
        App.loadProgress();
        assertEquals("the toggle was saved", 0, App.settings[1]);
        Game.press(Game.FIRE);
        Game.waitFor("HINTS: ON");
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void c_pagesScrollAndCloseWithBack() {
        // Five steps down open a scrolling page. DOWN and UP each move App.scroll by one, and the
        // drawn screen must differ from the top view.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.pause(500);
        int[] top = Game.screen();
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, App.scroll);
        assertFalse(Arrays.equals(top, Game.screen()));
        Game.press(Game.UP);
        assertEquals(1, App.scroll);
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void d_highScoreShowsTheRecord() {
        App.highScore = 4321;
        // Two steps up from the first pick reach the high score page, which must show the record
        // set just above.
        Game.press(Game.UP, Game.UP, Game.FIRE);
        Game.waitFor("4321");
        Game.press(Game.FIRE);
        Game.waitFor("PLAY");
    }

    @Test
    public void e_resetAsksAndOnlyYesWipes() {
        App.highScore = 99;
        App.openLevel(5, true);
        App.states[3] = 0x301;
        openOptions();
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor("LANGUAGE");
        // Answering no keeps the high score and returns to the options.
        assertEquals(99, App.highScore);
        Game.press(Game.DOWN, Game.FIRE, Game.FIRE);
        Game.waitFor("LANGUAGE");
        // Answering yes wipes the high score, the star and gem state and the opened levels, so
        // level 5 is locked again.
        assertEquals(0, App.highScore);
        assertEquals(0, App.states[3]);
        assertTrue(App.isLocked(5));
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void f_languageChangeRebuildsEveryMenu() {
        openOptions();
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("DEUTSCH");
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("SPRACHE");
        // The language change also rebuilds texts outside the options page, so the result and
        // pause menu strings are checked directly.
        assertEquals("NOCHMAL", GameScreen.resultTexts[3]);
        assertEquals("PAUSE", App.pauseMenu[0]);
        Game.press(Game.BACK);
        Game.waitFor("SPIELEN");
    }

    @Test
    public void g_progressIsSavedAndLoadedBack() {
        // A round trip: values are set and saved, overwritten in memory, then restored by
        // loadProgress. levelId comes back as 12, from the level that was opened.
        App.highScore = 500;
        App.savedScore = 120;
        App.savedBoyBalls = 3;
        App.states[4] = 0x205;
        App.openLevel(12, true);
        App.saveState();
        App.highScore = 0;
        App.savedScore = 0;
        App.savedBoyBalls = 5;
        App.states[4] = 0;
        App.flags[12] = 0;
        App.levelId = 0;
        App.loadProgress();
        assertEquals(500, App.highScore);
        assertEquals(120, App.savedScore);
        assertEquals(3, App.savedBoyBalls);
        assertEquals(0x205, App.states[4]);
        assertEquals(12, App.levelId);
        assertFalse(App.isLocked(12));
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() {
        // UP from the first pick reaches exit, which asks first; DOWN and FIRE choose NEIN and go
        // back to the main menu.
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor("NEIN");
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("SPIELEN");
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor("NEIN");
        // FIRE without moving takes the answer the prompt opens on, and the program exits.
        Game.press(Game.FIRE);
        Game.pause(2000);
        assertTrue(App.exitRequested);
        // The last drawn frame stays on screen, with non-zero RGB bits in its first pixel, and no
        // thread is still running GameScreen code.
        assertNotEquals(0, Game.screen()[0] & 0xffffff);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                assertNotEquals("GameScreen", e.getClassName());
            }
        }
    }
}
