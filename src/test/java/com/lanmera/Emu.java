package com.lanmera;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game once per JVM in MicroEmulator's headless host and drives it with real key
 * events. Game state is read through Probe, which runs inside the MIDlet's own class loader.
 */
final class Emu {
    /**
     * Digit, star and pound codes are their character codes, as MIDP defines them. The game keys
     * take the emulator's negative codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35, KEY_1 = 49;

    static MIDlet midlet;
    static ClassLoader loader;

    /**
     * The boot is synchronized and returns early once a MIDlet exists, so every test class shares
     * one boot.
     */
    static synchronized void boot() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[]{"--logCallLocation", "false", "--resizableDevice", "640", "360",
                "com.lanmera.MyMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 seconds for the MIDlet to appear.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        loader = midlet.getClass().getClassLoader();
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void key(int code) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        da.keyPressed(code);
        // The key stays down 60 ms, and after release 250 ms pass so the game can react before the
        // next step.
        Thread.sleep(60);
        da.keyReleased(code);
        Thread.sleep(250);
    }

    /** Holds a key down for the given time (held keys repeat every frame in play). */
    static void hold(int code, long ms) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        da.keyPressed(code);
        Thread.sleep(ms);
        da.keyReleased(code);
        Thread.sleep(200);
    }

    /** Calls a static method of Probe inside the MIDlet class loader. */
    static Object in(String name, Object... args) throws Exception {
        // Probe is loaded through the MIDlet's loader so that it reads the running game's statics
        // and not a separate copy.
        Class probe = loader.loadClass("com.lanmera.Probe");
        for (Method m : probe.getMethods()) {
            // A method is matched by name and argument count only, and the first match wins.
            // Arguments of the wrong type make invoke throw.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the Probe method answers true, or the time is up; returns its last answer. */
    static boolean waitFor(long ms, String name, Object... args) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(in(name, args))) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline, so a state reached during the final sleep still
        // counts.
        return Boolean.TRUE.equals(in(name, args));
    }

    /** Moves the main menu's selection down to row i. */
    static void select(int i) throws Exception {
        // There is no limit; the loop relies on DOWN reaching row i.
        while (((Integer) in("menuIndex")).intValue() != i) {
            key(DOWN);
        }
    }

    /**
     * From the start or the main menu: sound off at the sound prompt if it shows, then BẮT ĐẦU.
     * Returns with map 63 in play and its story still up.
     */
    static void startGame() throws Exception {
        boot();
        assertTrue(waitFor(20000, "sceneIs", "MenuScreen"), "the main menu");
        // Menu state 0 is the sound prompt, and the right soft key turns sound off.
        if (Integer.valueOf(0).equals(in("menuState"))) {
            key(SOFT_RIGHT);
        }
        select(0);
        key(FIRE);
        assertTrue(waitFor(20000, "inPlay"), "BẮT ĐẦU opens map 63 with the hero");
    }

    /** Waits for the map, then fires through its story (each line whole, then the next) until it closes. */
    static void closeStory() throws Exception {
        assertTrue(waitFor(20000, "inPlay"), "the map is up");
        // Up to 40 rounds, each waiting 300 ms for play to go idle before firing again.
        for (int i = 0; i < 40 && !waitFor(300, "playIdle"); i++) {
            key(FIRE);
        }
        assertTrue(waitFor(1000, "playIdle"), "the story has closed and the map is in play");
    }

    /** A new game with its opening story read: map 63 in play with nothing open. */
    static void newGame() throws Exception {
        startGame();
        closeStory();
    }

    private Emu() {
    }
}
