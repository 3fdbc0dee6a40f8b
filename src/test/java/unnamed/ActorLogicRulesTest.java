/*
 * Checks ActorLogic's turning, shifting, slam phases, hits and kill counting on the hero and first
 * opponent that level script 84 spawns. Harness.loadScript leaves the game thread frozen, so each
 * test steps ActorLogic.instance.update or Harness.play itself. spawn forces game mode 1 and parks
 * the enemy far away, so only tests that place it interact with it. slam and ramTheEnemy are the
 * two ways a slam is driven, and tearLevelDown empties the level after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ActorLogic through the real actors that level script 84 spawns on the placeholder models. */
public class ActorLogicRulesTest extends Harness {

    /**
     * Both are re-read from EffectManager after each load, since teardown and loadScript rebuild
     * the actors.
     */
    private Actor hero;
    private Actor enemy;

    @Before
    public void spawn() throws Exception {
        // gameMode is static, so setting it before loading stops one test's battle mode 2 from
        // carrying into the next.
        GameScreen2.gameMode = 1;
        assertTrue(loadScript(84));
        hero = EffectManager.instance.player;
        enemy = EffectManager.instance.opponents[0];
        moveTo(enemy, enemy.bodyPos, new float[] {50.0f, 0.0f, 50.0f});      // out of reach
    }

    @After
    public void tearLevelDown() {
        teardown();
    }

    /** Moves the actor so that its part (bodyPos or ram headPos) stands at target. */
    private static void moveTo(Actor actor, float[] part, float[] target) {
        // The offset below is read from part after this zero-step call. Height is never changed,
        // so target[1] is ignored: a part at x 10 sent to x 50 moves by 40.
        ActorLogic.applyTranslation(actor, 0.0f, 0.0f, 0.0f);
        ActorLogic.applyTranslation(actor, target[0] - part[0], 0.0f, target[2] - part[2]);
    }

    /** Runs the hero's slam to its end; returns the phases it went through. */
    private BitSet slam() {
        BitSet phases = new BitSet();
        ActorLogic.startAttack(hero);
        // The phase is recorded before each update, so the starting phase counts. The 500-frame
        // cap makes a slam that never ends fail the assertion below instead of hanging.
        for (int frame = 0; hero.attacking && frame < 500; frame++) {
            phases.set(hero.phase);
            ActorLogic.instance.update(hero);
        }
        assertFalse(hero.attacking);
        return phases;
    }

    /** Starts the hero's slam and, once its ram is out, puts the enemy's body under it. */
    private void ramTheEnemy() {
        ActorLogic.startAttack(hero);
        // There is no frame cap here, so a slam that never reaches phase 1 hangs the test.
        while (hero.phase < 1) {
            ActorLogic.instance.update(hero);
        }
        // One more update after the move lets the hit land in that frame.
        moveTo(enemy, enemy.bodyPos, hero.headPos);
        ActorLogic.instance.update(hero);
    }

    @Test
    public void turningTowardTheFacingSideRequestsAFlipOtherwiseTurnsAndWraps() throws Exception {
        // Turning toward the side already faced leaves heading alone and sets flipping, which
        // three spinSteps complete.
        assertTrue(ActorLogic.turn(hero, 1));
        assertTrue(hero.flipping);                          // the flip request
        assertEquals(0.0f, hero.heading, 0.0f);
        for (int i = 0; i < 3; i++) {
            ActorLogic.spinStep(hero);
        }
        assertTrue(hero.flipped);
        assertFalse(hero.flipping);
        hero.heading = 359.0f;
        assertTrue(ActorLogic.turn(hero, 1));
        // One turn adds turnSpeed*20 and wraps past 360: with turnSpeed 0.1, 359 + 2 - 360 gives
        // 1.0.
        assertEquals(359.0f + hero.turnSpeed * 20 - 360.0f, hero.heading, 0.001f);
        moveTo(enemy, enemy.headPos, hero.bodyPos);             // a ram against the body blocks
        float heading = hero.heading;
        assertFalse(ActorLogic.turn(hero, 1));
        assertEquals(heading, hero.heading, 0.0f);
    }

    @Test
    public void shiftingIsClampedToZeroAndFourHundred() throws Exception {
        // Each shift moves animOffset by 20 (+1 lowers it), clamped to 0..400. At the 400 bound
        // the call returns false.
        assertFalse(ActorLogic.shiftPosition(hero, -1));
        assertEquals(400, hero.animOffset);
        assertTrue(ActorLogic.shiftPosition(hero, 1));
        assertEquals(380, hero.animOffset);
        assertEquals(3, hero.shiftLevel);
        hero.animOffset = 10;
        // 10 - 20 clamps to 0 and returns false, unless canBounce turns the clamp into a bounce
        // that returns true.
        assertFalse(ActorLogic.shiftPosition(hero, 1));
        assertEquals(0, hero.animOffset);
        hero.canBounce = true;
        hero.animOffset = 10;
        assertTrue(ActorLogic.shiftPosition(hero, 1));
        assertTrue(hero.bounced);
        hero.moveSpeed = 0.0f;                                 // a stunned actor does not move
        assertFalse(ActorLogic.shiftPosition(hero, -1));
        assertEquals(0, hero.animOffset);
    }

    @Test
    public void aPlainSlamRunsPhasesZeroToTwoThenTurnsAround() throws Exception {
        // A plain slam ends turned around: heading 180, flipped, offset back at 0.
        BitSet phases = slam();
        assertEquals("{0, 1, 2}", phases.toString());
        assertEquals(180.0f, hero.heading, 0.0f);
        assertTrue(hero.flipped);
        assertEquals(0, hero.animOffset);
    }

    @Test
    public void aDirectHitDamagesAndAKillIsCountedOnce() throws Exception {
        enemy.chargeLevel = 10;
        ramTheEnemy();
        assertEquals(0, enemy.chargeLevel);                 // 10 times the hero's strength
        assertEquals(hero, enemy.lastAttacker);
        // Phase 3 is where a hit puts the slam.
        assertEquals(3, hero.phase);
        while (hero.attacking) {
            ActorLogic.instance.update(hero);
        }
        assertEquals(-5, enemy.chargeLevel);                // the final blow at the end of the slam
        // The removal and the kill count happen in EffectManager's frames, not in
        // ActorLogic.update, so the level has to run.
        play(400);
        assertEquals(0, EffectManager.instance.opponentCount);
        assertEquals(1, EffectManager.instance.killCount);
        assertEquals(1, hero.kills);
    }

    @Test
    public void aTruckLeftWithOneChargeIsStillDrawn() throws Exception {
        // One charge above the hit's 10 leaves 1, so the enemy survives with a bar of width 0.
        enemy.chargeLevel = 11;
        ramTheEnemy();
        assertEquals(1, enemy.chargeLevel);
        play(20);
        GameWorld.instance.renderFrame();                   // the frame as GameScreen2 draws it
        EffectManager.instance.renderPlayers();
        assertTrue(enemy.onScreen);                            // its bar, not the edge marker
        assertEquals(0, enemy.barWidth);
    }

    @Test
    public void inBattleModeAHitStunsAndMarksInsteadOfDamaging() throws Exception {
        GameScreen2.gameMode = 2;
        ramTheEnemy();
        // In mode 2 the hit sets moveSpeed to 0, stores item 5 first in the list and counts a hit.
        assertEquals(30, enemy.chargeLevel);
        assertEquals(0.0f, enemy.moveSpeed, 0.0f);
        assertEquals(5, enemy.itemIds[0]);
        assertEquals(1, enemy.hitCount);
    }

    @Test
    public void aBossStartsInTheSecondHalfAndPaysForAMiss() throws Exception {
        hero.skipsFirstHalf = true;
        BitSet phases = slam();
        assertEquals("{4, 5, 6}", phases.toString());
        // Only the second-half phases 4 to 6 run. The miss leaves charge at 95 and no flip.
        assertEquals(95, hero.chargeLevel);
        assertFalse(hero.flipped);
    }

    @Test
    public void aRepeatingSlamChainsBothHalves() throws Exception {
        hero.chainsHalves = true;
        BitSet phases = slam();
        // Phase 1 leads straight into the second half, so phase 2 never occurs.
        assertTrue(phases.get(1) && phases.get(4) && phases.get(6));
        assertFalse(phases.get(2));
    }

    @Test
    public void aRandomSlamStopsAfterThreeSecondHalves() throws Exception {
        hero.randomized = true;
        int secondHalves = 0;
        int phase = 0;
        ActorLogic.startAttack(hero);
        for (int frame = 0; hero.attacking && frame < 2000; frame++) {
            ActorLogic.instance.update(hero);
            // A second half is counted on each entry into phase 4 from another phase. The
            // 2000-frame cap bounds the loop, and rounds ends at 0.
            if (hero.phase == 4 && phase != 4) {
                secondHalves++;
            }
            phase = hero.phase;
        }
        assertFalse(hero.attacking);
        assertEquals(3, secondHalves);
        assertEquals(0, hero.rounds);
    }
}
