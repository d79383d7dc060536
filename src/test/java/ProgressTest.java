/*
 * Checks the rules for opening levels and for the rewind after a game over by calling App and
 * GameScreen directly, with no booted game. @Before rebuilds flags from loadTable and clears
 * states and levelId, so each test starts with nothing open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of open levels and of the rewind after a game over. */
public class ProgressTest {
    @Before
    public void freshProgress() {
        App.flags = App.loadTable((short) 3803);
        App.states = new short[50];
        App.levelId = 0;
    }

    @Test
    public void openingALevelUnlocksItAndOnlyRaisesTheFurthestLevel() {
        assertTrue(App.isLocked(7));
        App.openLevel(7, true);
        assertFalse(App.isLocked(7));
        // Opening 3 after 7 leaves levelId, the furthest level, at 7.
        App.openLevel(3, true);
        assertEquals(7, App.levelId);
        App.openLevel(3, true);
        assertEquals("opening twice adds once", 2, App.flags[3]);
        assertTrue(App.isStageEnd(19));
        assertFalse(App.isStageEnd(20));
    }

    @Test
    public void gameOverRewindsAtMostTwoLevelsAndNotPastTheStageStart() {
        // Opens levels 0 to 23 with 2 stars each, which leaves levelId at 23.
        for (int i = 0; i <= 23; i++) {
            App.openLevel(i, true);
            App.states[i] = 0x200;
        }
        // A game over rewinds two levels, from 23 to 21. Level 21's state is cleared and 22 is
        // locked, while 20 keeps its stars.
        GameScreen.reset(true);
        assertEquals(21, App.levelId);
        assertEquals(21, App.lastLevelId);
        assertEquals(0x200, App.states[20]);
        assertEquals(0, App.states[21]);
        assertFalse(App.isLocked(21));
        assertTrue(App.isLocked(22));
        App.levelId = 21;
        // Two back from 21 would be 19, but stage ends fall on 19, so the rewind stops at 20 and
        // the balls at index 1 refill to 5.
        GameScreen.reset(true);
        assertEquals(20, App.levelId);
        assertEquals(5, GameScreen.heldBalls[1]);
    }
}
