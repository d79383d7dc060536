/*
 * Plays items, character skills, hurry-up, challenges, the ending and random mode on one booted
 * session. It mixes key presses with direct writes to App and GameScreen fields to force the
 * timing. Each test that starts a level ends with Game.quit or a wait for "PLAY", so the next test
 * in NAME_ASCENDING order starts from the main menu; test h works only on an empty board. The
 * timing loops press FIRE or set a field again until a condition appears, and fail once their
 * deadline passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Items, the characters' skills, hurry-up, challenges, the ending and random mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {
    @BeforeClass
    public static void boot() {
        Game.boot(1);
    }

    @Test
    public void a_aFallingItemIsCaughtByThePaddle() {
        Game.startLevel(0, 1);
        Game.press(Game.BACK);
        Game.waitFor("RESUME");
        // an item block above the paddle, holding the long paddle
        App.board[0][16] = App.cell('A');
        // Cell 16 is row 1, column 5 of the 11-wide board; hitting it drops one item.
        App.hitBlock(0, 16);
        assertEquals(1, App.activeItems());
        for (int i = 0; i < 20; i++) {
            App.powerups[i] = App.powerups[i] != 0 ? 3 : 0;
        }
        // Resuming lets the item fall. The wait ends once effect 6, the long paddle, is on, and by
        // then the item is gone and the paddle is 32 wide.
        Game.press(Game.FIRE);
        Game.waitUntil("the long paddle never came", 15, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return App.effects[6];
            }
        });
        assertEquals(0, App.activeItems());
        assertEquals(32, App.paddleWidth());
        Game.quit();
    }

    @Test
    public void b_theBoyChargesWhileFireIsHeld() {
        Game.startLevel(0, 1);
        // Pressed through the canvas with no release, so the key stays held. After 1.5 s the
        // charge is at least 850, and the release drops it to 0.
        App.canvas.keyPressed(Game.FIRE);
        Game.pause(1500);
        assertTrue(App.charging);
        assertTrue(App.charge >= 850);
        App.canvas.keyReleased(Game.FIRE);
        Game.pause(300);
        assertEquals(0, App.charge);
        Game.quit();
    }

    @Test
    public void c_theGirlAimsThenLaunchesThatWay() {
        // Stops the ball from launching by itself while the aim is set; it is put back to 3000 at
        // the end.
        GameScreen.autoLaunchDelay = 60000;
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        // From the map, FIRE, RIGHT and FIRE start level 0 as the girl. FIRE is then pressed until
        // App.charging is set, which shows she is aiming with no ball in play yet.
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        for (long end = System.currentTimeMillis() + 20000; !App.charging;) {
            assertTrue(System.currentTimeMillis() < end);
            Game.press(Game.FIRE);
        }
        assertEquals(0, App.ballsInPlay());
        // Holding RIGHT for 1.2 s turns the aim, and the launch then gives a horizontal speed of
        // speed * 800 / 1000.
        Game.hold(Game.RIGHT, 1200);
        Game.press(Game.FIRE);
        assertEquals(1, App.ballsInPlay());
        assertEquals(App.speed * 800 / 1000, App.ballDX[0]);
        GameScreen.autoLaunchDelay = 3000;
        Game.quit();
    }

    @Test
    public void d_hurryUpShowsAndSpeedsTheBallUp() {
        Game.startLevel(0, 1);
        // 20 s since the last block broke, kept so while the ball breaks more
        for (long end = System.currentTimeMillis() + 15000; !Game.shows("HURRY UP!");) {
            assertTrue("no hurry-up", System.currentTimeMillis() < end);
            App.idleTime = App.now() - 1;
        }
        // Once the hurry-up shows, speedFactor has risen above 1000.
        assertTrue(App.speedFactor > 1000);
        Game.quit();
    }

    @Test
    public void e_aChallengeHasStoriesATimerAndEndsItsStage() {
        // Index 9 is a challenge (i % 10 == 9); opening it makes it playable from the map.
        App.openLevel(9, true);
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        Game.press(Game.RIGHT, Game.FIRE, Game.FIRE);
        Game.pause(500);
        // The challenge opens with the first line of text 23.
        assertEquals(App.getTexts(23, -1)[0], App.storyTexts[0]);
        Game.press(Game.FIRE);
        // The timer shows 90 s minus the seconds since idleTime. The presses skip the opening
        // until idleTime is set and the drawn TIME matches that value.
        for (long end = System.currentTimeMillis() + 20000; App.idleTime == 0 || !Game.shows("TIME " + (90 - (App.now() - App.idleTime) / 1000));) {
            assertTrue("no timer", System.currentTimeMillis() < end);
            Game.press(Game.FIRE);
        }
        Game.clearBoard();
        // Clearing the challenge shows story 25, then the result, then STAGE DONE!, and states[9]
        // ends up holding 3 stars.
        Game.waitForStory(25);
        Game.press(Game.FIRE);
        Game.waitFor("LEVEL CLEARED!");
        Game.press(Game.FIRE);
        Game.waitFor("STAGE DONE!");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        assertEquals(3, App.states[9] >> 8);
        // the same challenge again, lost on time
        Game.press(Game.LEFT, Game.FIRE, Game.FIRE);
        Game.pause(500);
        Game.press(Game.FIRE);
        Game.waitUntil("the opening never ended", 20, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return App.idleTime != 0;
            }
        });
        // A time limit of 1 ends the challenge at once; the loss shows OK, then the map, and
        // leaves no balls at index 1.
        App.timeLimit = 1;
        Game.waitFor("OK");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        assertEquals(0, GameScreen.heldBalls[1]);
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void f_clearingTheLastLevelShowsTheEnding() {
        Game.startLevel(0, 2);
        Game.press(Game.BACK);
        Game.waitFor("RESUME");
        // Six steps down in the pause menu pick the entry after which index 49 is open.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        assertFalse(App.isLocked(49));
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        // Moves the map cursor up four rows, left nine, down four and right nine, until LEVEL 50
        // shows.
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP);
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        Game.waitFor("LEVEL 50");
        Game.press(Game.FIRE, Game.FIRE);
        Game.launch();
        Game.clearBoard();
        Game.waitFor("LEVEL CLEARED!");
        Game.press(Game.FIRE);
        // Clearing level 50 starts showEnding with text 33. One FIRE, checked a second later, does
        // not end it; the next FIRE returns to the main menu.
        Game.waitUntil("no ending", 10, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Game.running("showEnding");
            }
        });
        assertEquals(App.getTexts(33, -1)[0], App.storyTexts[0]);
        Game.press(Game.FIRE);
        Game.pause(1000);
        assertTrue(Game.running("showEnding"));
        Game.press(Game.FIRE);
        Game.waitFor("PLAY");
    }

    @Test
    public void g_randomModeCarriesTheScoreToItsGameOver() {
        App.highScore = 0;
        // DOWN and FIRE start random mode, whose pause menu has no star goal line.
        Game.press(Game.DOWN, Game.FIRE);
        Game.launch();
        Game.press(Game.BACK);
        Game.waitFor("RESUME");
        assertFalse(Game.shows("WIN 1 STAR"));
        Game.press(Game.FIRE);
        Game.waitFor("3");
        Game.pause(3000);
        Game.clearBoard();
        // After the cleared board, the next round must begin: the loop runs until the score is
        // above 0 and inGame is set again.
        for (long end = System.currentTimeMillis() + 20000; GameScreen.totalScore == 0 || !GameScreen.inGame;) {
            assertTrue("no second round", System.currentTimeMillis() < end);
            Game.press(Game.FIRE);
        }
        int score = GameScreen.totalScore;
        Game.loseTheBall();
        // Losing ends random mode with PLAY AGAIN, and the score carried this far is already
        // counted in the high score.
        Game.waitFor("PLAY AGAIN");
        assertTrue(App.highScore >= score);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("PLAY");
    }

    @Test
    public void h_effectsEndOnTimeShotsBreakBlocksTheLineAndAFullChargeHold() {
        Game.emptyLevel();
        // Item 1 turns on effect 3; after resetTimer(now() + 16000), one updateItems call already
        // ends it.
        App.applyItem(1);
        assertTrue(App.effects[3]);
        App.resetTimer(App.now() + 16000);
        App.updateItems();
        assertFalse("a timed effect ends", App.effects[3]);
        // guns: two shots go up from the paddle's ends and break the first block they meet
        App.applyItem(2);
        App.ballState[0] = 1;
        App.ballX[0] = 20 * App.scaleX;
        App.ballY[0] = 60 * App.scaleY;
        // The last movePaddle argument fires the guns. col is the board column under shot 0, and
        // the '4' block placed in row 5 there must break within 40 item steps.
        App.movePaddle(false, false, false, true);
        int col = (8 + App.shotX[0] / App.scaleX - 11) / 10;
        App.board[0][5 * 11 + col] = App.cell('4');
        for (int i = 0; i < 40; i++) {
            App.updateItems();
        }
        assertEquals(0, App.board[0][5 * 11 + col]);
        // the safety line sends back a ball the paddle missed
        App.applyItem(5);
        App.ballX[0] = 5 * App.scaleX;
        App.ballY[0] = (App.paddleY() + 2) * App.scaleY;
        App.ballDX[0] = 0;
        App.ballDY[0] = 40;
        App.updateBalls();
        assertTrue(App.ballDY[0] < 0);
        // a full charge turns the ball into a fireball on the paddle
        App.charge = 900;
        App.ballX[0] = App.paddleX() * App.scaleX;
        App.ballY[0] = (App.paddleY() - 5) * App.scaleY;
        App.ballDY[0] = 40;
        App.updateBalls();
        assertEquals(2, App.ballState[0]);
        assertTrue(App.shake > 0);
    }
}
