import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level play from the map to the result, the pause menu and game over, then the rules of play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void boot() {
        Game.boot(1);
    }

    static void pauseMenu() {
        Game.press(Game.BACK);
        Game.waitFor("WIN 3 STARS");
    }

    @Test
    public void a_mapPickStartsTheLevelAndWinningOpensOneLevelPerStar() {
        Game.startLevel(1, 2);
        assertEquals("level 2 is locked, the cursor stays", 0, GameScreen.level);
        assertEquals(2, GameScreen.character);
        assertEquals(1, App.lastLevelId);
        pauseMenu();
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        assertEquals(2, App.states[0] >> 8);
        assertFalse(App.isLocked(2));
        assertTrue(App.isLocked(3));
        assertEquals("the balls not in play are handed back", 4, GameScreen.chips[2]);
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void b_clearingTheBoardShowsTheResultWithAStarAGem() {
        Game.startLevel(1, 1);
        assertEquals(1, GameScreen.level);
        pauseMenu();
        for (int cell = 0; cell < 154; cell++) {
            while ((App.board[0][cell] & 0x1f) != 0) {
                App.hitBlock(0, cell);
            }
        }
        Game.press(Game.FIRE);
        Game.waitFor("LEVEL CLEARED!");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        assertEquals(3, App.states[1] >> 8);
        assertEquals("all three gems are kept", 7, App.states[1] & 0xff);
        assertTrue(GameScreen.credits > 0);
        assertFalse(App.isLocked(4));
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void c_pauseResumesAfterTheCountdownOrLeavesToTheMapOrMenu() {
        Game.startLevel(0, 1);
        pauseMenu();
        Game.press(Game.FIRE);
        Game.waitFor("3");
        Game.waitFor("PAUSE");
        pauseMenu();
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        Game.press(Game.FIRE, Game.FIRE);
        Game.pause(2000);
        pauseMenu();
        // the pause menu opens on the last choice made: the level map
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("PLAY");
    }

    @Test
    public void d_aLostLevelShowsALineThenTheResult() {
        Game.startLevel(0, 1);
        GameScreen.ballsLeft = 0;
        Game.hold(Game.LEFT, 1500);
        Game.hold(Game.RIGHT, 3000);
        Game.waitFor("OK");
        Game.press(Game.FIRE);
        Game.waitFor("LEVEL LOST");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        assertEquals(0, GameScreen.chips[1]);
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void e_gameOverOffersAgainAndTheMainMenu() {
        Game.startLevel(0, 2);
        GameScreen.ballsLeft = 0;
        Game.hold(Game.LEFT, 1500);
        Game.hold(Game.RIGHT, 3000);
        Game.press(Game.FIRE);
        Game.waitFor("LEVEL LOST");
        Game.press(Game.FIRE);
        Game.waitFor("GAME OVER");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        assertEquals(5, GameScreen.chips[1]);
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }
}
