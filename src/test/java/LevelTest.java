/*
 * Drives the running game through Game's key presses and screen-text waits to check level play end
 * to end. Later tests call App's board methods directly to check the rules. Game.boot runs once
 * for the class, so every test shares one session, and NAME_ASCENDING order matters: each
 * menu-driven test starts at the main menu and must end by waiting for "PLAY" so the next one
 * finds it there. Stars are read from the high byte of an App.states entry and gem bits from its
 * low byte.
 */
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

    /**
     * Opens the pause menu and waits until its star goal line is drawn, so the following presses
     * land on the menu and not on play.
     */
    static void pauseMenu() {
        Game.press(Game.BACK);
        Game.waitFor("WIN 3 STARS");
    }

    @Test
    public void a_mapPickStartsTheLevelAndWinningOpensOneLevelPerStar() {
        // Asks for level index 1 as character 2; with only level 0 open, the map cursor stays on
        // 0.
        Game.startLevel(1, 2);
        assertEquals("level 2 is locked, the cursor stays", 0, GameScreen.level);
        assertEquals(2, GameScreen.character);
        assertEquals(1, App.lastLevelId);
        pauseMenu();
        // Four steps down and FIRE pick the entry that leaves for the level map; afterwards level
        // 0 holds 2 stars.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        // One level opens per star: index 0 plus 2 stars opens up to index 2, while 3 stays
        // locked.
        assertEquals(2, App.states[0] >> 8);
        assertFalse(App.isLocked(2));
        assertTrue(App.isLocked(3));
        assertEquals("the balls not in play are handed back", 4, GameScreen.heldBalls[2]);
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void b_clearingTheBoardShowsTheResultWithAStarAGem() {
        // Index 1 is open here only because test a ran first.
        Game.startLevel(1, 1);
        assertEquals(1, GameScreen.level);
        Game.clearBoard();
        Game.waitFor("LEVEL CLEARED!");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        // Three stars on index 1 open up to 1 + 3 = 4.
        assertEquals(3, App.states[1] >> 8);
        assertEquals("all three gems are kept", 7, App.states[1] & 0xff);
        assertTrue(GameScreen.totalScore > 0);
        assertFalse(App.isLocked(4));
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void c_pauseResumesAfterTheCountdownOrLeavesToTheMapOrMenu() {
        Game.startLevel(0, 1);
        pauseMenu();
        // FIRE resumes, but play returns only after the countdown, whose "3" must show before
        // "PAUSE" appears again.
        Game.press(Game.FIRE);
        Game.waitFor("3");
        Game.waitFor("PAUSE");
        pauseMenu();
        // DOWN and FIRE pick the level map, and FIRE twice there starts level 0 again.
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
        // A lost ball first shows a line with OK; only the FIRE after it brings the LEVEL LOST
        // result.
        Game.loseTheBall();
        Game.waitFor("OK");
        Game.press(Game.FIRE);
        Game.waitFor("LEVEL LOST");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        // The lost level leaves no balls at index 1.
        assertEquals(0, GameScreen.heldBalls[1]);
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void e_gameOverOffersAgainAndTheMainMenu() {
        // Runs after d, which left heldBalls[1] at 0; this loss goes on to GAME OVER, and
        // afterwards the count is 5 again.
        Game.startLevel(0, 2);
        Game.loseTheBall();
        Game.press(Game.FIRE);
        Game.waitFor("LEVEL LOST");
        Game.press(Game.FIRE);
        Game.waitFor("GAME OVER");
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        assertEquals(5, GameScreen.heldBalls[1]);
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void ea_theLastBlockHintThenTheLastBlockBreaksByItself() {
        // Opens level 2 so startLevel can enter it whatever stars were won before.
        App.openLevel(2, true);
        Game.startLevel(2, 1);
        assertEquals(2, GameScreen.level);
        Game.press(Game.BACK);
        Game.waitFor("RESUME");
        // last keeps the first breakable cell whose upper layer is empty; every other breakable
        // block is hit until its cell is empty, which leaves exactly one block.
        int last = -1;
        for (int cell = 0; cell < 154; cell++) {
            // Loops because a cell can need several hits: the upper layer and a hard coat each go
            // first (see test f). Indestructible blocks are skipped, since hitting them never
            // empties the cell.
            while ((App.board[0][cell] & 0x1f) != 0 && !App.isIndestructible(App.board[0][cell] & 0x1f)) {
                if (last < 0 && App.board[1][cell] == 0) {
                    last = cell;
                    break;
                }
                App.hitBlock(0, cell);
            }
        }
        Game.press(Game.FIRE);
        // With one block left, resuming shows story 35, the last-block hint.
        Game.waitForStory(35);
        Game.press(Game.FIRE);
        Game.waitFor("3");
        assertTrue(GameScreen.hurryTime > 0);
        // Cutting the hurry time to 1 lets it run out at once; the last block then breaks by
        // itself and the level is cleared.
        GameScreen.hurryTime = 1;
        Game.waitFor("LEVEL CLEARED!");
        assertEquals(0, App.board[0][last]);
        Game.press(Game.FIRE);
        Game.waitFor("SELECT LEVEL");
        Game.press(Game.BACK);
        Game.waitFor("PLAY");
    }

    @Test
    public void f_hardBlocksLayersIndestructibleBlocksAndGems() {
        // Works on the board with direct calls and no key presses, so it needs no menu state.
        Game.emptyLevel();
        App.board[0][0] = App.cell('a');
        App.hitBlock(0, 0);
        assertEquals("the first hit only takes the hard coat", 1, App.board[0][0]);
        App.hitBlock(0, 0);
        assertEquals(0, App.board[0][0]);
        // For a layered cell, the first hit removes layer 1 and leaves layer 0 as it was; the
        // second hit then clears layer 0.
        App.board[0][1] = App.cell('3');
        App.board[1][1] = App.cell('7');
        App.hitBlock(0, 1);
        assertEquals(0, App.board[1][1]);
        assertEquals(3, App.board[0][1]);
        App.hitBlock(0, 1);
        App.board[0][2] = App.cell('8');
        // '8' is indestructible: the hit leaves it in place, and boardCleared still reports the
        // board as cleared.
        App.hitBlock(0, 2);
        assertEquals(8, App.board[0][2]);
        assertTrue(App.boardCleared());
        assertEquals(3, App.hits);
        // Each of three gem blocks '*' counts on bonusCount and sets one of the three low bits of
        // states[2], so those bits read 7.
        for (int cell = 3; cell < 6; cell++) {
            App.board[0][cell] = App.cell('*');
            App.hitBlock(0, cell);
        }
        assertEquals(3, GameScreen.bonusCount);
        assertEquals(7, App.states[2] & 0xff);
    }

    @Test
    public void g_ballsHitBlocksBounceOffWallsAndPaddleAndFallOut() {
        Game.emptyLevel();
        // a fireball clears every layer of the cell it meets, a hard coat included
        App.board[0][12] = App.cell('b');
        App.board[1][12] = App.cell('7');
        // The point (19, 30) is origin (7, 20) plus column 1 times 10 and row 1 times 8, with 2
        // added on each axis. That places it in cell 12, which is row 1, column 1 of the 11-wide
        // board.
        assertTrue(App.checkCollision(7 + 1 * 10 + 4 - 2, 20 + 1 * 8 + 2, true));
        assertEquals(0, App.board[0][12]);
        assertEquals(0, App.board[1][12]);
        // The same point now meets nothing for a plain ball, since the cell was emptied.
        assertFalse(App.checkCollision(7 + 1 * 10 + 4 - 2, 20 + 1 * 8 + 2, false));
        // Sets up one updateBalls step with three balls: ball 0 at the left wall moving left, ball
        // 1 just above the paddle moving down, and ball 2 low at y 140 moving down. Positions are
        // multiplied by scaleX and scaleY.
        App.ballState[0] = 1;
        App.ballX[0] = 2 * App.scaleX;
        App.ballY[0] = 60 * App.scaleY;
        App.ballDX[0] = -30;
        App.ballDY[0] = -30;
        App.ballState[1] = 1;
        App.ballX[1] = App.paddleX() * App.scaleX;
        App.ballY[1] = (App.paddleY() - 5) * App.scaleY;
        App.ballDX[1] = 0;
        App.ballDY[1] = 40;
        App.ballState[2] = 1;
        App.ballX[2] = 10 * App.scaleX;
        App.ballY[2] = 140 * App.scaleY;
        App.ballDY[2] = 40;
        App.updateBalls();
        assertTrue(App.ballDX[0] > 0);
        assertTrue(App.ballDY[1] < 0);
        assertTrue(GameScreen.paddleBump);
        assertEquals(0, App.ballState[2]);
    }

    @Test
    public void h_everyLevelParsesWithThreeGemsAndChallengesEndTheStages() {
        for (int i = 0; i < 50; i++) {
            // Each of the 50 levels has exactly three layer-0 cells with gem bit 0x20. Every tenth
            // level (i % 10 == 9) is a timed challenge, and stage and challengeIndex both equal i
            // / 10, so level 19 is challenge 1 of stage 1.
            App.loadLevel(11, 115, 133, i);
            int gems = 0;
            for (int cell = 0; cell < 154; cell++) {
                gems += (App.board[0][cell] & 0x20) != 0 ? 1 : 0;
            }
            assertEquals(3, gems);
            assertEquals(i % 10 == 9, App.challengeMode && App.showTimer);
            assertEquals(i / 10, App.stage);
            assertEquals(i / 10, App.challengeIndex);
        }
        // Level index 4 must have at least one cell with an upper layer.
        App.loadLevel(11, 115, 133, 4);
        boolean layered = false;
        for (int cell = 0; cell < 154; cell++) {
            layered |= App.board[1][cell] != 0;
        }
        assertTrue(layered);
    }
}
