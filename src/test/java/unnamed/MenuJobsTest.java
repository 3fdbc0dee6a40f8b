package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import BriteRa.GameMIDlet;

/** Jobs 1 to 4 and 16 to 19, in the order a player meets them; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends Harness {

    @Test
    public void a_introShowsSplashThenLogoThenAsksForSound() throws Exception {
        // The class's MIDlet starts on the splash, step 0 of the intro.
        assertEquals(7, screenState());
        assertEquals(0, ((Integer) get(GameScreen2.instance, "introStep")).intValue());
        tap(SELECT);                                        // a fresh Fire skips the splash
        assertEquals(1, ((Integer) get(GameScreen2.instance, "introStep")).intValue());
        long shown = System.currentTimeMillis();
        waitForMenu(7);                                     // the logo leaves by itself
        // The logo stays at least 1500 ms after the tap before the sound question appears.
        assertTrue(System.currentTimeMillis() - shown >= 1500);
    }

    @Test
    public void b_soundOnCreatesTheMenuMusic() throws Exception {
        // Left soft answers "on", where toMainMenu's right soft answers "off".
        tap(LEFT_SOFT);
        waitForMenu(0);
        assertTrue(GameScreen2.musicOn);
        assertNotNull(GameScreen2.instance.musicPlayer);
    }

    @Test
    public void c_soundScreenTogglesAndApplies() throws Exception {
        choose(4);
        waitForMenu(2);
        tap(LEFT);
        // Both SELECT and RIGHT_SOFT apply the toggled choice on the sound screen.
        tap(SELECT);                                        // applies "off"
        waitForMenu(0);
        assertFalse(GameScreen2.musicOn);
        assertNull(GameScreen2.instance.musicPlayer);
        choose(4);
        waitForMenu(2);
        tap(RIGHT);
        tap(RIGHT_SOFT);                                    // applies "on"
        waitForMenu(0);
        assertTrue(GameScreen2.musicOn);
        assertEquals(Player.STARTED, GameScreen2.instance.musicPlayer.getState());
    }

    @Test
    public void d_mainMenuWrapsOverItemsOneToSevenWithoutSavedGame() throws Exception {
        while (selectedItem() != 1) {
            tap(DOWN);
        }
        // Without a saved game, the main menu wraps between 1 and 7 and skips item 0.
        tap(UP);
        assertEquals(7, selectedItem());
        tap(DOWN);
        assertEquals(1, selectedItem());
    }

    @Test
    public void e_highScoresSwitchTabs() throws Exception {
        choose(5);
        waitForMenu(8);
        tap(RIGHT);
        assertEquals(1, get(GameScreen2.instance, "statsTab"));
        tap(RIGHT);
        // RIGHT cycles between two tabs.
        assertEquals(0, get(GameScreen2.instance, "statsTab"));
        tap(LEFT);
        tap(LEFT_SOFT);
        waitForMenu(0);
        // LEFT set the tab to 1, yet it reads 0 after the screen is left.
        assertEquals(0, get(GameScreen2.instance, "statsTab"));
    }

    @Test
    public void f_helpTurnsTipsAndUpgrades() throws Exception {
        choose(3);
        waitForMenu(10);
        tap(LEFT);
        // LEFT wraps the tip index to 10, and two RIGHTs then land on 2.
        assertEquals(10, GameScreen2.tipIndex);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(2, GameScreen2.tipIndex);
        tap(RIGHT_SOFT);
        assertEquals(1, get(GameScreen2.instance, "helpTab"));
        tap(LEFT);
        assertEquals(14, GameScreen2.upgradeIndex);
        // On the second tab, LEFT_SOFT goes back to tab 0, and a second LEFT_SOFT leaves help.
        tap(LEFT_SOFT);
        assertEquals(0, get(GameScreen2.instance, "helpTab"));
        tap(LEFT_SOFT);
        waitForMenu(0);
    }

    @Test
    public void g_creditsAndBack() throws Exception {
        choose(6);
        waitForMenu(9);
        tap(LEFT_SOFT);
        waitForMenu(0);
    }

    @Test
    public void h_hostPauseStopsLoopAndMusic() throws Exception {
        final Player music = GameScreen2.instance.musicPlayer;
        freeze();
        // The host pause moves the music from STARTED to PREFETCHED, and thaw restarts it.
        assertEquals(Player.PREFETCHED, music.getState());
        thaw();
        waitFor(new Condition() {
            public boolean holds() {
                return music.getState() == Player.STARTED;
            }
        });
        tap(DOWN);                                          // the menu answers again
        // Holding GameLoop's monitor blocks the loop in run before its wait. Pause and resume then
        // both happen first, and the UP tap checks the loop did not stay waiting.
        synchronized (GameLoop.instance) {                  // the resume comes before the wait
            GameMIDlet.instance.pauseApp();
            waitFor(new Condition() {
                public boolean holds() {
                    return GameLoop.instance.getState() == Thread.State.BLOCKED
                        && GameLoop.instance.getStackTrace()[0].getMethodName().equals("run");
                }
            });
            thaw();
        }
        tap(UP);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        while (selectedItem() != 7) {
            tap(UP);
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(GameScreen2.instance, "lastSelectedItem")).intValue() == 7;
            }
        });
        // The key is held, not tapped, because tap waits for a release the ended loop never takes.
        // The join allows 10 s for the thread to finish.
        hold(SELECT);                                       // the loop ends before the key is up
        GameLoop.instance.join(10000);
        assertFalse(GameMIDlet.running);
        assertFalse(GameLoop.instance.isAlive());
    }
}
