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

    private Actor hero;
    private Actor enemy;

    @Before
    public void spawn() throws Exception {
        GameScreen2.gameMode = 1;
        assertTrue(loadScript(84));
        hero = EffectManager.instance.player;
        enemy = EffectManager.instance.companions[0];
        moveTo(enemy, enemy.offset, new float[] {50.0f, 0.0f, 50.0f});      // out of reach
    }

    @After
    public void tearLevelDown() {
        teardown();
    }

    /** Moves the actor so that its part (body offset or ram tilt) stands at target. */
    private static void moveTo(Actor actor, float[] part, float[] target) {
        ActorLogic.applyTranslation(actor, 0.0f, 0.0f, 0.0f);
        ActorLogic.applyTranslation(actor, target[0] - part[0], 0.0f, target[2] - part[2]);
    }

    /** Runs the hero's slam to its end; returns the phases it went through. */
    private BitSet slam() {
        BitSet phases = new BitSet();
        ActorLogic.resetState(hero);
        for (int frame = 0; hero.alive && frame < 500; frame++) {
            phases.set(hero.stunTimer);
            ActorLogic.instance.update(hero);
        }
        assertFalse(hero.alive);
        return phases;
    }

    /** Starts the hero's slam and, once its ram is out, puts the enemy's body under it. */
    private void ramTheEnemy() {
        ActorLogic.resetState(hero);
        while (hero.stunTimer < 1) {
            ActorLogic.instance.update(hero);
        }
        moveTo(enemy, enemy.offset, hero.tilt);
        ActorLogic.instance.update(hero);
    }

    @Test
    public void turningTowardTheFacingSideRequestsAFlipOtherwiseTurnsAndWraps() throws Exception {
        assertTrue(ActorLogic.turn(hero, 1));
        assertTrue(hero.grounded);                          // the flip request
        assertEquals(0.0f, hero.posX, 0.0f);
        for (int i = 0; i < 3; i++) {
            ActorLogic.spinStep(hero);
        }
        assertTrue(hero.flipped);
        assertFalse(hero.grounded);
        hero.posX = 359.0f;
        assertTrue(ActorLogic.turn(hero, 1));
        assertEquals(359.0f + hero.velX * 20 - 360.0f, hero.posX, 0.001f);
        moveTo(enemy, enemy.tilt, hero.offset);             // a ram against the body blocks
        float heading = hero.posX;
        assertFalse(ActorLogic.turn(hero, 1));
        assertEquals(heading, hero.posX, 0.0f);
    }

    @Test
    public void shiftingIsClampedToZeroAndFourHundred() throws Exception {
        assertFalse(ActorLogic.shiftPosition(hero, -1));
        assertEquals(400, hero.idleTimer);
        assertTrue(ActorLogic.shiftPosition(hero, 1));
        assertEquals(380, hero.idleTimer);
        assertEquals(3, hero.jumpTimer);
        hero.idleTimer = 10;
        assertFalse(ActorLogic.shiftPosition(hero, 1));
        assertEquals(0, hero.idleTimer);
        hero.hasTarget = true;
        hero.idleTimer = 10;
        assertTrue(ActorLogic.shiftPosition(hero, 1));
        assertTrue(hero.looping);
        hero.scaleZ = 0.0f;                                 // a stunned actor does not move
        assertFalse(ActorLogic.shiftPosition(hero, -1));
        assertEquals(0, hero.idleTimer);
    }

    @Test
    public void aPlainSlamRunsPhasesZeroToTwoThenTurnsAround() throws Exception {
        BitSet phases = slam();
        assertEquals("{0, 1, 2}", phases.toString());
        assertEquals(180.0f, hero.posX, 0.0f);
        assertTrue(hero.flipped);
        assertEquals(0, hero.idleTimer);
    }

    @Test
    public void aDirectHitDamagesAndAKillIsCountedOnce() throws Exception {
        enemy.chargeLevel = 10;
        ramTheEnemy();
        assertEquals(0, enemy.chargeLevel);                 // 10 times the hero's scaleX
        assertEquals(hero, enemy.nextActor);
        assertEquals(3, hero.stunTimer);
        while (hero.alive) {
            ActorLogic.instance.update(hero);
        }
        assertEquals(-5, enemy.chargeLevel);                // the final blow at the end of the slam
        play(400);
        assertEquals(0, EffectManager.instance.companionCount);
        assertEquals(1, EffectManager.instance.killCount);
        assertEquals(1, hero.totalScore);
    }

    @Test
    public void aTruckLeftWithOneChargeIsStillDrawn() throws Exception {
        enemy.chargeLevel = 11;
        ramTheEnemy();
        assertEquals(1, enemy.chargeLevel);
        play(20);
        GameWorld.instance.renderFrame();                   // the frame as GameScreen2 draws it
        EffectManager.instance.renderPlayers();
        assertTrue(enemy.armed);                            // its bar, not the edge marker
        assertEquals(0, enemy.chargeFrames);
    }

    @Test
    public void inBattleModeAHitStunsAndMarksInsteadOfDamaging() throws Exception {
        GameScreen2.gameMode = 2;
        ramTheEnemy();
        assertEquals(30, enemy.chargeLevel);
        assertEquals(0.0f, enemy.scaleZ, 0.0f);
        assertEquals(5, enemy.itemIds[0]);
        assertEquals(1, enemy.hitCount);
    }

    @Test
    public void aBossStartsInTheSecondHalfAndPaysForAMiss() throws Exception {
        hero.hurt = true;
        BitSet phases = slam();
        assertEquals("{4, 5, 6}", phases.toString());
        assertEquals(95, hero.chargeLevel);
        assertFalse(hero.flipped);
    }

    @Test
    public void aRepeatingSlamChainsBothHalves() throws Exception {
        hero.invincible = true;
        BitSet phases = slam();
        assertTrue(phases.get(1) && phases.get(4) && phases.get(6));
        assertFalse(phases.get(2));
    }

    @Test
    public void aRandomSlamStopsAfterThreeSecondHalves() throws Exception {
        hero.stunned = true;
        int secondHalves = 0;
        int phase = 0;
        ActorLogic.resetState(hero);
        for (int frame = 0; hero.alive && frame < 2000; frame++) {
            ActorLogic.instance.update(hero);
            if (hero.stunTimer == 4 && phase != 4) {
                secondHalves++;
            }
            phase = hero.stunTimer;
        }
        assertFalse(hero.alive);
        assertEquals(3, secondHalves);
        assertEquals(0, hero.energy);
    }
}
