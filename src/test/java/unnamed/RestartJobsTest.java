/*
 * Checks the two record stores across a simulated restart, in name order. a_ must run first on a
 * fresh launch and reads the seeded default tables. b_ starts a new game and writes a level score
 * and a high score through GameScreen2's private save methods. It then builds a fresh GameScreen2
 * and checks that both come back and that item 0 offers the saved level.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 20 and 14: the record stores, seeded at the first launch and read back at the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartJobsTest extends Harness {

    @Test
    public void a_firstLaunchSeedsTheDefaultTables() throws Exception {
        DataInputStream story = new DataInputStream(new ByteArrayInputStream(record("hofSlampionship")));
        DataInputStream battle = new DataInputStream(new ByteArrayInputStream(record("hofBattleHarvest")));
        // Each table's first record holds the name and score of its top default entry.
        assertEquals("Rammer", story.readUTF());
        assertEquals(2000, story.readInt());
        assertEquals("Rammer", battle.readUTF());
        assertEquals(500, battle.readInt());
    }

    @Test
    public void b_aSavedGameContinuesAfterARestart() throws Exception {
        toMainMenu();
        choose(1);
        waitForMenu(5);
        tap(LEFT_SOFT);
        waitFor(state(8));
        tap(RIGHT_SOFT);                                    // "Player": a new game is saved
        waitForMenu(3);
        freeze();
        GameScreen2.unlockedLevel = 4;
        ((int[]) get(GameScreen2.instance, "levelScores"))[4] = 1234;
        call("savePlayerData");
        ((int[]) get(GameScreen2.instance, "storyHighScores"))[4] = 1111;
        call("saveHighScores");
        // The statics are zeroed so that the values checked after the restart can only come from
        // the stores.
        GameScreen2.unlockedLevel = 0;                      // the restart: a fresh state machine
        GameScreen2.levelIndex = 0;
        new GameScreen2();
        thaw();
        toMainMenu();
        assertEquals(1234, ((int[]) get(GameScreen2.instance, "levelScores"))[4]);
        // The defaults run 2000 down to 1250, and index 4 now holds 1111.
        assertArrayEquals(new int[] {2000, 1750, 1500, 1250, 1111},
            (int[]) get(GameScreen2.instance, "storyHighScores"));
        // With a saved game, UP from item 1 now stops at item 0.
        tap(UP);                                            // item 0 is offered now
        assertEquals(0, selectedItem());
        choose(0);
        waitForMenu(3);
        assertEquals(4, GameScreen2.levelIndex);
    }
}
