/*
 * Checks the level script reader, using scripts 80 to 86 and the absent 55, through
 * Harness.loadScript and play. It counts the events still queued via EffectManager's private
 * eventCount and reads GameWorld's Background colour to see when a delayed line runs. It also
 * covers how alldead and the hero's death set levelOver, playerWon and unlockedLevel, how an end
 * line drives GameLoop.timeLeft, and which scripts are refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Background;

import org.junit.After;
import org.junit.Test;

/** The level script reader and its event queue. */
public class LevelScriptRulesTest extends Harness {

    @After
    public void tearLevelDown() {
        teardown();
    }

    private static int queued() throws Exception {
        // Counts the script lines still waiting in EffectManager's queue.
        return ((Integer) get(EffectManager.instance, "eventCount")).intValue();
    }

    private static int background() throws Exception {
        return ((Background) get(GameWorld.instance, "bg")).getColor();
    }

    @Test
    public void startLineRunsDueLinesDropsMalformedOnesAndKeepsDelayedOnes() throws Exception {
        assertTrue(loadScript(80));
        EffectManager em = EffectManager.instance;
        assertEquals(1, em.opponentCount);                 // "player q" is dropped
        assertEquals(1, ((Integer) get(em, "bonusCount")).intValue());
        assertEquals(5, screenState());                     // the unclosed text shows nothing
        assertEquals(2, queued());                          // the delayed back line and alldead
        // The delayed back line falls due between 480 and 520 ms of level time.
        play(480);
        assertNotEquals(0x00ff00, background());
        play(40);
        assertEquals(0x00ff00, background());
        play(1000);
        // Only alldead is still queued, because the enemy is alive.
        assertEquals(1, queued());                          // alldead waits for the enemy
        assertFalse(GameScreen2.levelOver);
    }

    @Test
    public void alldeadQueuesTheWinOnceTheLastEnemyIsGoneAndUnlockingOnlyRises() throws Exception {
        GameScreen2.unlockedLevel = 1;
        assertTrue(loadScript(80));
        EffectManager em = EffectManager.instance;
        // knockOut fakes the killing blow, and 400 ms lets the level remove the enemy and run
        // alldead.
        knockOut(em.opponents[0], em.player);
        play(400);
        assertEquals(0, em.opponentCount);
        assertEquals(1, em.killCount);
        assertEquals(1, em.player.kills);
        assertTrue(GameScreen2.levelOver);
        assertTrue(GameScreen2.playerWon);
        assertEquals(3, GameScreen2.levelIndex);
        // The win raises unlockedLevel from 1 to 3, but the rerun starting at 5 keeps 5.
        assertEquals(3, GameScreen2.unlockedLevel);
        teardown();
        GameScreen2.unlockedLevel = 5;
        assertTrue(loadScript(80));
        knockOut(em.opponents[0], em.player);
        play(400);
        assertEquals(5, GameScreen2.unlockedLevel);
    }

    @Test
    public void theHerosDeathFollowUpEndsTheLevelWithoutAWin() throws Exception {
        GameScreen2.unlockedLevel = 0;
        GameScreen2.playerWon = false;
        assertTrue(loadScript(80));
        EffectManager em = EffectManager.instance;
        // The hero's death credits the opponent with the kill and leaves unlockedLevel at 0.
        knockOut(em.player, em.opponents[0]);
        play(20);
        assertTrue(GameScreen2.levelOver);
        assertFalse(GameScreen2.playerWon);
        assertEquals(0, GameScreen2.unlockedLevel);
        assertEquals(1, em.opponents[0].kills);
        teardown();
        assertTrue(loadScript(83));                         // the follow-up end comes 2 s later
        knockOut(em.player, em.opponents[0]);
        // At 1980 ms the end is still queued and the kill is counted once; by 2020 ms the level is
        // over without a win.
        play(1980);
        assertEquals(1, queued());
        assertEquals(1, em.opponents[0].kills);
        play(40);
        assertTrue(GameScreen2.levelOver);
        assertFalse(GameScreen2.playerWon);
    }

    @Test
    public void anEndWithoutLevelOpensTheHeroScreenAndDrivesTheClock() throws Exception {
        GameScreen2.heroUnlocked = false;
        assertTrue(loadScript(81));
        // timeLeft falls with level time, 100 to 60 after 40 ms, and the end line runs once 100 ms
        // have passed.
        assertEquals(100, GameLoop.timeLeft);              // time left until the end line
        play(40);
        assertEquals(60, GameLoop.timeLeft);
        play(60);
        assertTrue(GameScreen2.playerWon);
        assertTrue(GameScreen2.heroUnlocked);
    }

    @Test(timeout = 30000)                                 // a full pool once hung the loader
    public void fullPoolsAndAFullFieldLayNothingMoreAndIdTwentyLoads() throws Exception {
        assertTrue(loadScript(86));
        // Both pools stop at 10, and nothing is left queued.
        assertEquals(10, ((Integer) get(EffectManager.instance, "bonusCount")).intValue());
        assertEquals(10, ((Integer) get(EffectManager.instance, "zoneCount")).intValue());
        assertEquals(0, queued());
    }

    @Test
    public void aMissingFileOrAnEmptyStartLineIsRefused() throws Exception {
        // Both a missing script file and a script with an empty start line make loadScript return
        // false.
        assertFalse(loadScript(55));
        assertFalse(loadScript(82));
    }
}
