package com.lanmera;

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
    static MIDlet midlet;
    static ClassLoader loader;

    static synchronized void boot() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[]{"--logCallLocation", "false", "--resizableDevice", "640", "360",
                "com.lanmera.MyMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        loader = midlet.getClass().getClassLoader();
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void key(int code) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        da.keyPressed(code);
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
        Class probe = loader.loadClass("com.lanmera.Probe");
        for (Method m : probe.getMethods()) {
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
        return Boolean.TRUE.equals(in(name, args));
    }

    private Emu() {
    }
}
