package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import BriteRa.GameMIDlet;

/**
 * Starts BriteRa.GameMIDlet once per test class (Surefire gives each class its own JVM) in
 * MicroEmulator's headless host, and drives it with the key codes MicroEmulator sends.
 */
public abstract class Harness {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, CLEAR = -8;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, HASH = 35;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (GameMIDlet.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208",
                "BriteRa.GameMIDlet"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen2.instance != null;
            }
        });
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Presses a key, waits until the game has taken it (its Pressed flag set), then releases it. */
    static void tap(int key) throws Exception {
        final String flag = consumedFlag(key);
        hold(key);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) GameScreen.class.getField(flag).get(null)).booleanValue();
            }
        });
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) GameScreen.class.getField(flag).get(null)).booleanValue();
            }
        });
    }

    /**
     * MicroEmulator records a press as latched, then as actual key state. getKeyStates, which locks
     * the canvas, could fall between the two and report the key down, up, then down again.
     */
    static void hold(int key) {
        synchronized (GameScreen.instance) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        }
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    private static String consumedFlag(int key) {
        switch (key) {
            case LEFT_SOFT: return "leftSoftPressed";
            case RIGHT_SOFT: return "rightSoftPressed";
            case SELECT: return "firePressed";
            case CLEAR: return "backPressed";
            case UP: return "upPressed";
            case DOWN: return "downPressed";
            case LEFT: return "leftPressed";
            case RIGHT: return "rightPressed";
            case HASH: return "hashPressed";
            default: return "key" + (char) key + "Pressed";
        }
    }

    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static int screenState() throws Exception {
        return ((Integer) get(GameScreen2.instance, "screenState")).intValue();
    }

    /** The menu screen last drawn, which is the one keys act on. */
    static int menu() throws Exception {
        return ((Integer) get(GameScreen2.instance, "activeMenu")).intValue();
    }

    static Object call(String name) throws Exception {
        Method m = GameScreen2.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(GameScreen2.instance);
    }

    static void waitForMenu(final int drawState) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screenState() == 5 && menu() == drawState;
            }
        });
    }

    static int selectedItem() throws Exception {
        return ((Integer) get(GameScreen2.instance, "selectedItem")).intValue();
    }

    /** Moves the main menu's highlight down to item and chooses it. */
    static void choose(final int item) throws Exception {
        while (selectedItem() != item) {
            tap(DOWN);
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(GameScreen2.instance, "lastSelectedItem")).intValue() == item;
            }
        });
        tap(SELECT);
    }

    /** Skips the intro with Fire and answers the sound question with "off": the main menu. */
    static void toMainMenu() throws Exception {
        while (screenState() == 7) {
            tap(SELECT);
        }
        waitForMenu(7);
        tap(RIGHT_SOFT);
        waitForMenu(0);
    }

    static Condition state(final int screenState) {
        return new Condition() {
            public boolean holds() throws Exception {
                return screenState() == screenState;
            }
        };
    }

    /** Host pause: the game thread stops in its wait, and the test owns the game's objects. */
    static void freeze() throws Exception {
        GameMIDlet.instance.pauseApp();
        waitFor(new Condition() {
            public boolean holds() {
                StackTraceElement[] stack = GameLoop.instance.getStackTrace();
                for (int i = 1; i < stack.length && i < 4; i++) {
                    if (stack[i].getClassName().equals(GameLoop.class.getName())) {
                        return stack[0].getMethodName().startsWith("wait");
                    }
                }
                return false;                               // not yet in GameLoop.run's wait
            }
        });
    }

    static void thaw() {
        GameMIDlet.instance.startApp();
    }

    /** Loads level script n with the game thread frozen, on a clean event queue at time 0. */
    static boolean loadScript(int n) throws Exception {
        if (!GameMIDlet.paused) {
            toMainMenu();
            freeze();
        }
        EffectManager.instance.reset();
        GameLoop.levelTime = 0;
        GameLoop.frameDelta = 20;
        return EffectManager.instance.loadLevel(n);
    }

    /** Tears the level down as the game does when a level is over. */
    static void teardown() {
        EffectManager.instance.reset();
        EffectManager.instance.removeMainPlayer();
        EffectManager.instance.clearOpponents();
        EffectManager.instance.releaseBonuses();
        EffectManager.instance.clearZones();
        GameWorld.instance.clearCaches();
        GameWorld.instance.clearBonusFrames();
        GameWorld.instance.releaseBulletIcons();
        GameScreen2.levelOver = false;
    }

    /** Runs the script and the actors for ms of level time, in frames of 20 ms. */
    static void play(int ms) {
        for (int t = 0; t < ms; t += 20) {
            GameLoop.levelTime += 20;
            EffectManager.instance.update();
        }
    }

    /** A blow from attacker that brings victim's charge to 0, as ActorLogic deals it. */
    static void knockOut(Actor victim, Actor attacker) {
        victim.lastAttacker = attacker;
        victim.chargeLevel = 0;
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
