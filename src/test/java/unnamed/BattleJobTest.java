package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 15: battle mode from its name entry back to battle setup. */
public class BattleJobTest extends Harness {

    @Test
    public void battleRunsLevel99AsATimedRaceAndScoresTheShareOfBonuses() throws Exception {
        toMainMenu();
        choose(2);
        waitFor(state(8));
        tap('2');                                           // "Player" + "A"
        tap(RIGHT_SOFT);
        waitForMenu(6);
        tap(LEFT);
        tap(LEFT);
        assertEquals(2, GameScreen2.enemyCount);            // 1 -> 3 -> 2
        tap(RIGHT_SOFT);
        waitFor(state(3));
        EffectManager em = EffectManager.instance;
        assertEquals(2, em.opponentCount);                 // the third opponent's line is dropped
        assertFalse(em.opponents[0].followsPlayer);
        waitFor(new Condition() {
            public boolean holds() {
                return GameLoop.levelTime > 0;              // the race is on
            }
        });
        freeze();
        em.player.score = 6;
        em.opponents[0].score = 2;
        em.opponents[1].score = 4;
        GameLoop.levelTime = 59900;                         // the race ends at 60 s
        thaw();
        waitFor(state(1));                                  // a host pause pauses the race
        tap(SELECT);
        waitForMenu(4);
        assertEquals(500, get(GameScreen2.instance, "battleScore"));      // 6 of 12 bonuses
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(record("hofBattleHarvest")));
        assertEquals("PlayerA", table.readUTF());
        assertEquals(500, table.readInt());
        assertEquals("Rammer", table.readUTF());            // a tie goes above the old entry
        assertEquals(500, table.readInt());
        tap(RIGHT_SOFT);
        waitForMenu(6);
    }
}
