/*
 * Checks what bonuses do when picked up and when they expire, on level script 85 with the game
 * thread frozen and frames driven by play. item finds a laid bonus by type in EffectManager's
 * private list. pickUp puts it on the hero's body, and turn registers it as hero.bonus. The next
 * frame applies it, adds it to the hero's timed item list and removes it from the field. addItem
 * is also called directly to check the list's duplicate, capacity and battle-mode rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Bonus effects on pickup and on expiry (level script 85 lays bonuses of types 1, 2 and 12). */
public class BonusRulesTest extends Harness {

    private Actor hero;

    @Before
    public void spawn() throws Exception {
        GameScreen2.gameMode = 1;
        assertTrue(loadScript(85));
        hero = EffectManager.instance.player;
    }

    @After
    public void tearLevelDown() {
        teardown();
    }

    private Arrow item(int type) throws Exception {
        Arrow[] items = (Arrow[]) get(EffectManager.instance, "bonusItems");
        // There is no bound: a type the script did not lay runs past the array and throws.
        int i = 0;
        while (items[i].type != type) {
            i++;
        }
        return items[i];
    }

    /** Drives the hero onto the bonus of the given type and lets the next frame apply it. */
    private void pickUp(int type) throws Exception {
        Arrow item = item(type);
        item.setPosition(hero.bodyPos[0], hero.bodyPos[1], hero.bodyPos[2]);
        // This turn is what sets hero.bonus; the effect waits for the play frame after it.
        ActorLogic.turn(hero, -1);
        assertEquals(item, hero.bonus);
        play(20);
    }

    private void finishSlam() {
        while (hero.attacking) {
            play(20);
        }
        play(20);
    }

    @Test
    public void aPickedUpBonusActsUntilItExpires() throws Exception {
        pickUp(1);
        assertNull(hero.bonus);
        // Three bonuses were laid, so taking one leaves 2.
        assertEquals(2, ((Integer) get(EffectManager.instance, "bonusCount")).intValue());
        assertEquals(1, hero.score);
        assertEquals(1.5f, hero.strength, 0.0f);
        assertEquals(1, hero.itemCount);
        // The effect lasts 30000 ms from the pickup frame: still on after 29980, gone one 20 ms
        // frame later.
        play(29980);
        assertEquals(1.5f, hero.strength, 0.0f);
        play(20);
        assertEquals(1.0f, hero.strength, 0.0f);
        assertEquals(0, hero.itemCount);
    }

    @Test
    public void aBonusCancelsItsOpposite() throws Exception {
        pickUp(1);
        // Type 2 removes type 1 from the list instead of stacking, leaving strength 0.5.
        pickUp(2);
        assertEquals(1, hero.itemCount);
        assertEquals(2, hero.itemIds[0]);
        assertEquals(0.5f, hero.strength, 0.0f);
    }

    /** Types 6 and 10 to 13 take effect, and revert, only between slams (attacking false). */
    @Test
    public void aTypeTakenWithTheRamWaitsForTheSlamToEnd() throws Exception {
        Arrow item = item(12);
        ActorLogic.startAttack(hero);
        play(20);
        // The bonus is placed at the ram's head mid-slam, so it is taken but held until the slam
        // ends.
        item.setPosition(hero.headPos[0], hero.headPos[1], hero.headPos[2]);
        play(20);
        assertEquals(item, hero.bonus);
        assertFalse(hero.chainsHalves);
        finishSlam();
        assertNull(hero.bonus);
        assertTrue(hero.chainsHalves);
        // This stops 100 ms before expiry, so the 200 ms below spans the expiry while a new slam
        // runs.
        play((int) (hero.itemExpiry[0] - GameLoop.levelTime) - 100);
        ActorLogic.startAttack(hero);
        play(200);
        assertTrue(hero.chainsHalves);                        // expired during a slam
        finishSlam();
        assertFalse(hero.chainsHalves);
    }

    @Test
    public void inBattleModeOnlyTheMarkIsStoredAndOthersCountAsMisses() throws Exception {
        GameScreen2.gameMode = 2;
        // In mode 2 addItem still returns true, but type 1 is not stored and counts a miss, while
        // type 5 is stored and counts a hit.
        assertTrue(hero.addItem(1, 1000L));
        assertEquals(0, hero.itemCount);
        assertEquals(1, hero.missCount);
        assertTrue(hero.addItem(5, 1000L));
        assertEquals(1, hero.itemCount);
        assertEquals(1, hero.hitCount);
    }

    @Test
    public void aRepeatedItemRestartsItsTimeAndAFullListRefusesNewOnes() throws Exception {
        GameLoop.levelTime = 1000;
        hero.addItem(3, 5000L);
        GameLoop.levelTime = 3000;
        hero.addItem(3, 5000L);
        assertEquals(1, hero.itemCount);
        // The repeat at 3000 restarts the time: 3000 + 5000 = 8000, still one entry.
        assertEquals(8000L, hero.itemExpiry[0]);
        for (int type = 4; type < 8; type++) {
            assertTrue(hero.addItem(type, 5000L));
        }
        // Type 3 plus types 4 to 7 make five entries, and a sixth type is refused.
        assertFalse(hero.addItem(9, 5000L));
    }
}
