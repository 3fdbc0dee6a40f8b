/*
 * Plays a story game end to end through the Harness key and wait helpers: the overwrite question,
 * name entry, level select, a scripted level, movement, pause, quitting, losing, winning and the
 * final hero screen. Tests run in name order, and each begins on the screen the previous one left.
 * For example, b types into the name entry that a opened, and d starts the level that c selected.
 * Saved data is checked by reading the "player" and "hofSlampionship" records through a
 * DataInputStream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 to 13: a story game from its name to the hero screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryJobsTest extends Harness {

    /**
     * Starts the level chosen in level select and waits for screen state 3, where play runs.
     */
    private static void startSelectedLevel() throws Exception {
        tap(SELECT);
        waitFor(state(3));
    }

    /**
     * Knocks out each of the opponentCount opponents, passing the hero as the second argument; the
     * win tests rely on this.
     */
    private static void destroyEnemies() {
        EffectManager em = EffectManager.instance;
        for (int i = 0; i < em.opponentCount; i++) {
            knockOut(em.opponents[i], em.player);
        }
    }

    @Test
    public void a_newGameAsksBeforeOverwriting() throws Exception {
        toMainMenu();
        choose(1);
        waitForMenu(5);
        tap(RIGHT_SOFT);                                    // no
        waitForMenu(0);
        choose(1);
        waitForMenu(5);
        tap(LEFT_SOFT);                                     // yes
        // Ends in name entry (state 8), where the next test types.
        waitFor(state(8));
    }

    @Test
    public void b_nameEntryStartsANewGame() throws Exception {
        // Set beforehand so that the later check for 0 shows that confirming a name resets
        // progress.
        GameScreen2.unlockedLevel = 3;
        for (int i = 0; i < 6; i++) {
            tap(CLEAR);                                     // "Player" is deleted letter by letter
        }
        tap('5');
        tap('5');                                           // J, then K within 700 ms
        // Judging by the expected Kd, HASH switches to lower case, so 3 then gives d.
        tap(HASH);
        tap('3');
        // Here RIGHT_SOFT confirms the name and leads to level select (menu 3).
        tap(RIGHT_SOFT);
        waitForMenu(3);
        assertEquals("Kd", get(GameScreen2.instance, "playerName"));
        assertEquals(0, GameScreen2.unlockedLevel);
        // The player record holds the name as UTF, then the unlocked level as an int.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("player")));
        assertEquals("Kd", saved.readUTF());
        assertEquals(0, saved.readInt());
    }

    @Test
    public void c_levelSelectWrapsAndStartsOnlyUnlockedLevels() throws Exception {
        // Level select wraps: left from level 0 gives 9, and right from 9 gives 0.
        tap(LEFT);
        assertEquals(9, GameScreen2.levelIndex);
        tap(SELECT);                                        // closed: nothing starts
        assertEquals(5, screenState());
        tap(RIGHT);
        assertEquals(0, GameScreen2.levelIndex);
        tap(LEFT_SOFT);
        waitForMenu(0);
        choose(0);                                          // continue
        waitForMenu(3);
    }

    @Test
    public void d_levelRunsItsScriptAndShowsItsMessage() throws Exception {
        startSelectedLevel();
        EffectManager em = EffectManager.instance;
        // Level 0's script sets up one opponent, one zone, one bonus and the background colour
        // 0x203040.
        assertEquals(1, em.opponentCount);
        assertEquals(1, get(em, "zoneCount"));
        assertEquals(1, get(em, "bonusCount"));
        java.lang.reflect.Field bg = GameWorld.class.getDeclaredField("bg");
        bg.setAccessible(true);
        assertEquals(0x203040, ((javax.microedition.m3g.Background) bg.get(GameWorld.instance)).getColor());
        waitFor(state(6));                                  // the text line, due at 1 s
        assertTrue(GameScreen2.overlayMessage.startsWith("Round 1"));
        assertEquals(1, GameScreen2.messageFace);
        // The bonus count is taken before the message is dismissed, so the wait below can spot the
        // one bonus the follow-up adds.
        final int bonuses = ((Integer) get(em, "bonusCount")).intValue();
        tap(RIGHT_SOFT);
        waitFor(state(3));
        waitFor(new Condition() {
            public boolean holds() throws Exception {       // its follow-up lays a bonus
                return ((Integer) get(EffectManager.instance, "bonusCount")).intValue() == bonuses + 1;
            }
        });
    }

    @Test
    public void e_keysTurnAndSlam() throws Exception {
        tap(RIGHT_SOFT);                                    // while paused, the enemy is moved
        waitFor(state(1));                                  // out of reach: it can block a turn
        Actor enemy = EffectManager.instance.opponents[0];
        ActorLogic.applyTranslation(enemy, 0.0f, 0.0f, 0.0f);
        // Moving by the difference puts the enemy at x 50, z 50. For example, a body at (10, y,
        // 20) is moved by (40, 0, 30).
        ActorLogic.applyTranslation(enemy, 50.0f - enemy.bodyPos[0], 0.0f, 50.0f - enemy.bodyPos[2]);
        tap(SELECT);
        waitFor(state(3));
        final Actor hero = EffectManager.instance.player;
        final float heading = hero.heading;
        // levelTime is sampled so that, after the turn, the test can show the game clock moved
        // while LEFT was held.
        final long clock = GameLoop.levelTime;
        hold(LEFT);
        waitFor(new Condition() {
            public boolean holds() {
                return hero.heading != heading;
            }
        });
        release(LEFT);
        assertTrue(GameLoop.levelTime > clock);
        hold(UP);                                           // away from the ram
        waitFor(new Condition() {
            public boolean holds() {
                return hero.animOffset < 400;
            }
        });
        release(UP);
        tap(SELECT);
        waitFor(new Condition() {
            public boolean holds() {
                return hero.phase > 0;                  // the slam's phases run
            }
        });
    }

    @Test
    public void f_pauseAndResume() throws Exception {
        tap(RIGHT_SOFT);
        waitFor(state(1));
        // While paused, levelTime must not move: it is the same before and after a 100 ms sleep.
        long clock = GameLoop.levelTime;
        Thread.sleep(100);
        assertEquals(clock, GameLoop.levelTime);
        tap(SELECT);
        waitFor(state(3));
    }

    @Test
    public void g_leavingALevelAsksFirst() throws Exception {
        tap(LEFT_SOFT);
        waitFor(state(9));
        tap(RIGHT_SOFT);                                    // no
        waitFor(state(3));
        tap(LEFT_SOFT);
        waitFor(state(9));
        tap(LEFT_SOFT);                                     // yes: the results of a lost level
        // Quitting counts as a loss: the results (menu 4) show playerWon false, and RIGHT_SOFT
        // goes on to level select.
        waitForMenu(4);
        assertFalse(GameScreen2.playerWon);
        tap(RIGHT_SOFT);
        waitForMenu(3);
    }

    @Test
    public void h_theHerosDeathLosesTheLevel() throws Exception {
        startSelectedLevel();
        // The opponent knocks the hero out, and the loss leaves unlockedLevel at 0.
        knockOut(EffectManager.instance.player, EffectManager.instance.opponents[0]);
        waitForMenu(4);
        assertFalse(GameScreen2.playerWon);
        assertEquals(0, GameScreen2.unlockedLevel);
        tap(SELECT);
        waitForMenu(3);
    }

    @Test
    public void i_winningShowsResultsKeepsTheScoreAndUnlocks() throws Exception {
        startSelectedLevel();
        destroyEnemies();
        waitForMenu(4);
        assertTrue(GameScreen2.playerWon);
        // Level 0 has one opponent, so the kill count is 1 and the next level, 1, is unlocked.
        assertEquals(1, GameScreen2.killStats[0][0]);
        assertEquals(1, GameScreen2.unlockedLevel);
        int[] levelScores = (int[]) get(GameScreen2.instance, "levelScores");
        assertTrue(levelScores[0] > 0);
        // Only level 0 has scored in this game, so its score makes up the whole total.
        assertEquals(levelScores[0], get(GameScreen2.instance, "totalScore"));
        // The first hall-of-fame entry is the name Kd from the name test, written as UTF, followed
        // by its score as an int.
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(record("hofSlampionship")));
        assertEquals("Kd", table.readUTF());
        assertEquals(levelScores[0], table.readInt());
        tap(RIGHT_SOFT);
        waitForMenu(3);
        assertEquals(1, GameScreen2.levelIndex);
    }

    @Test
    public void j_theLastLevelLeadsToTheHeroScreenOnce() throws Exception {
        GameScreen2.unlockedLevel = 9;
        GameScreen2.levelIndex = 9;
        startSelectedLevel();
        assertEquals(5, EffectManager.instance.opponentCount);
        destroyEnemies();
        waitForMenu(4);
        // heroUnlocked is set by winning the last level and cleared once the hero screen (menu 11)
        // has been shown, so that screen appears once.
        assertTrue(GameScreen2.heroUnlocked);
        tap(RIGHT_SOFT);
        waitForMenu(11);
        assertFalse(GameScreen2.heroUnlocked);
        tap(RIGHT_SOFT);
        waitForMenu(0);
    }
}
