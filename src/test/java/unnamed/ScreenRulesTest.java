/*
 * Drives the running game through the Harness helpers to check three results-screen rules:
 * multi-tap name entry, the name used for an empty entry, and how a level score is kept and placed
 * in the story hall of fame. Tests run in name order and share the game's state, so the name saved
 * by the second test is the one the third expects in the table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Name entry and the score and hall-of-fame rules of the results screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenRulesTest extends Harness {

    /**
     * Reads the private nameInput field, the text typed so far, which the assertions compare.
     */
    private static String name() throws Exception {
        return (String) get(GameScreen2.instance, "nameInput");
    }

    /**
     * Reaches name entry from the main menu by taking the second entry, answering yes on menu 5
     * and waiting for state 8. The name may come prefilled, so CLEAR is tapped until it is empty.
     */
    private static void openNameEntry() throws Exception {
        choose(1);
        waitForMenu(5);
        tap(LEFT_SOFT);
        waitFor(state(8));
        while (name().length() > 0) {
            tap(CLEAR);
        }
    }

    @Test
    public void a_multiTapCyclesWithin700msAndStopsAtEightLetters() throws Exception {
        toMainMenu();
        openNameEntry();
        tap(CLEAR);
        assertEquals("", name());
        for (int i = 0; i < 5; i++) {
            tap('7');                                       // P Q R S P
        }
        // Taps of one key within 700 ms cycle through its letters, so the fifth tap wraps back to
        // P and the name stays one letter long.
        assertEquals("P", name());
        // Once keyHoldMs passes 700, the next tap of 7 starts a second letter instead of cycling
        // the first.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Long) get(GameScreen2.instance, "keyHoldMs")).longValue() > 700;
            }
        });
        tap('7');
        assertEquals("PP", name());
        // Alternating keys start a new letter on each tap, so A D A D A D brings the name to eight
        // letters and the tap of 4 is dropped.
        for (int i = 0; i < 3; i++) {
            tap('2');
            tap('3');
        }
        tap('4');
        assertEquals("PPADADAD", name());
        tap(LEFT_SOFT);                                     // cancel: nothing is kept
        waitForMenu(0);
        assertEquals("Player", get(GameScreen2.instance, "playerName"));
        assertEquals("", get(GameScreen2.instance, "savedPlayerName"));
    }

    @Test
    public void b_anEmptyNameBecomesPlayer() throws Exception {
        openNameEntry();
        tap(SELECT);
        waitForMenu(3);
        assertEquals("Player", get(GameScreen2.instance, "savedPlayerName"));
    }

    @Test
    public void c_aBetterLevelScoreIsKeptAndTakesItsPlaceInTheHallOfFame() throws Exception {
        freeze();
        GameScreen2.gameMode = 1;
        GameScreen2.playerWon = true;
        GameScreen2.killStats[0][0] = 0;
        GameScreen2.killStats[0][1] = 1;
        GameLoop.levelTime = 10000;                         // 5 * 1000000 / 10000 * 3 = 1500
        set(GameScreen2.instance, "lastLevelIndex", Integer.valueOf(2));
        set(GameScreen2.instance, "drawState", Integer.valueOf(4));
        thaw();
        waitForMenu(4);
        assertEquals(1500, ((int[]) get(GameScreen2.instance, "levelScores"))[2]);
        assertEquals(1500, get(GameScreen2.instance, "totalScore"));
        // The new 1500 sits at index 2, ahead of the equal 1500 below it, under the name saved by
        // the previous test.
        assertArrayEquals(new int[] {2000, 1750, 1500, 1500, 1250},
            (int[]) get(GameScreen2.instance, "storyHighScores"));
        assertEquals("Player", ((String[]) get(GameScreen2.instance, "storyHighScoreNames"))[2]);
        freeze();
        GameLoop.levelTime = 20000;                         // a worse score: nothing changes
        set(GameScreen2.instance, "lastLevelIndex", Integer.valueOf(2));
        set(GameScreen2.instance, "needsRedraw", Boolean.TRUE);
        thaw();
        // needsRedraw turning false again shows the screen has handled the new time before the
        // scores are read.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) get(GameScreen2.instance, "needsRedraw")).booleanValue();
            }
        });
        // By the same formula, 20000 ms gives 5 * 1000000 / 20000 * 3 = 750, below the kept 1500,
        // so the total and the table stay as they were.
        assertEquals(1500, get(GameScreen2.instance, "totalScore"));
        assertArrayEquals(new int[] {2000, 1750, 1500, 1500, 1250},
            (int[]) get(GameScreen2.instance, "storyHighScores"));
    }
}
