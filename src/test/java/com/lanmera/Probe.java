package com.lanmera;

import java.lang.reflect.Field;

import unnamed.GameUtil;
import unnamed.Widget;

/**
 * Runs inside the MIDlet's class loader (the game's own statics and resources); the JUnit tests
 * reach it through Emu.in. No JUnit here: the MIDlet loader's ASM cannot read JUnit's classes.
 */
public final class Probe {
    static BaseScreen scene() {
        return GameCanvas2.getInstance().scene;
    }

    /** Simple name of the current scene, "" before there is one. */
    public static String sceneName() {
        String n = scene() == null ? "" : scene().getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    public static Boolean sceneIs(String name) {
        return Boolean.valueOf(sceneName().equals(name));
    }

    /** The main menu's state: 0 sound prompt, 1 menu, 5 loading, 12 options prompt. */
    public static Integer menuState() {
        return scene() instanceof MenuScreen ? new Integer(((MenuScreen) scene()).state) : new Integer(-1);
    }

    public static Boolean menuStateIs(Integer state) {
        return Boolean.valueOf(menuState().equals(state));
    }

    public static Integer menuIndex() throws Exception {
        return new Integer(((Number) field(scene(), "selectedIndex")).intValue());
    }

    /** "Class:type" of the topmost widget of the scene's UI, or "" when none is open. */
    public static String topWidget() {
        if (scene() == null || scene().ui == null || scene().ui.sprites.size() == 0) {
            return "";
        }
        Widget w = (Widget) scene().ui.sprites.lastElement();
        String n = w.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1) + ":" + w.type;
    }

    /** A field of the topmost widget, as an int. */
    public static Integer topField(String name) throws Exception {
        Object w = scene().ui.sprites.lastElement();
        Object v = field(w, name);
        return new Integer(v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue());
    }

    public static Integer widgetCount() {
        return new Integer(scene() == null || scene().ui == null ? 0 : scene().ui.sprites.size());
    }

    /** GameUtil.soundEnabled is the mute flag: true means sound is off. */
    public static Boolean muted() {
        return Boolean.valueOf(GameUtil.soundEnabled);
    }

    static Object field(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ---- job 12: story, tips, stage clear, world map ----

    /** Text of the story line on screen, "" when no story dialogue is open. */
    public static String dialogLine() throws Exception {
        Object d = ((GameCanvas) scene()).dialog;
        Object line = d == null ? null : field(d, "currentEntry");
        return line == null ? "" : (String) field(((unnamed.MenuWidget) line).pane, "text");
    }

    /** "type:portrait" of the story line on screen; portrait is its imagesById index, -1 none. */
    public static String dialogSpeaker() throws Exception {
        unnamed.MenuWidget line = (unnamed.MenuWidget) field(((GameCanvas) scene()).dialog, "currentEntry");
        Object image = field(line, "image");
        int index = -1;
        for (int i = 0; i < unnamed.ResourceManager.imagesById.length; ++i) {
            if (image != null && unnamed.ResourceManager.imagesById[i] == image) {
                index = i;
            }
        }
        return line.type + ":" + index;
    }

    /** Whether the story line on screen is fully shown. */
    public static Boolean dialogLineDone() throws Exception {
        Object d = ((GameCanvas) scene()).dialog;
        Object line = d == null ? null : field(d, "currentEntry");
        return Boolean.valueOf(line != null && ((unnamed.MenuWidget) line).pane.done);
    }

    public static void runScript(Integer id) {
        ((GameCanvas) scene()).runScript(id.intValue());
    }

    public static Boolean hasMark(Integer mark) {
        return Boolean.valueOf(unnamed.ResourceManager.containsFlag(mark.intValue()));
    }

    /** Runs row id of the game's tip table, as Actor's events do. */
    public static void tip(Integer id) {
        GameCanvas.keyPressed(unnamed.ResourceManager.getSoundRow(id.intValue()));
    }

    public static void tipRow(short[] row) {
        GameCanvas.keyPressed(row);
    }

    /** Text of the banner (MenuWidget 7020) on screen, "" when none. */
    public static String banner() throws Exception {
        Object b = field(scene().ui, "dialog");
        return b == null ? "" : (String) field(((unnamed.MenuWidget) b).pane, "text");
    }

    public static Boolean bannerGone() throws Exception {
        return Boolean.valueOf(banner().length() == 0);
    }

    public static Integer heroX() {
        return new Integer(GameCanvas.hero.getX());
    }

    /** The hero strikes down the opponents on the map through the game's damage rule, all but standing of them. */
    public static void heroDefeats(Integer standing) {
        java.util.Vector actors = GameCanvas.worldState.actors;
        int left = standing.intValue();
        for (int i = actors.size() - 1; i > -1; --i) {
            unnamed.Actor a = (unnamed.Actor) actors.elementAt(i);
            if (a.kind == 3 && a.state == 0 && a.side != GameCanvas.hero.side && left-- <= 0) {
                a.takeDamage(a.hp, 0, GameCanvas.hero);
            }
        }
    }

    public static Boolean topWidgetIs(String name) {
        return Boolean.valueOf(topWidget().equals(name));
    }

    public static String topString(String name) throws Exception {
        return String.valueOf(field(scene().ui.sprites.lastElement(), name));
    }

    /** {dx, dy} from the world map's cursor to the node of the given map. */
    public static int[] cursorGap(Integer mapId) throws Exception {
        Object m = scene().ui.sprites.lastElement();
        short[] ids = (short[]) field(m, "levelIds");
        short[][] nodes = (short[][]) field(m, "nodePoints");
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == mapId.intValue()) {
                return new int[] {nodes[i][0] - ((Integer) field(m, "cursorX")).intValue(),
                        nodes[i][1] - ((Integer) field(m, "cursorY")).intValue()};
            }
        }
        return null;
    }

    public static Boolean mapIs(Integer id) {
        return Boolean.valueOf(!GameCanvas.mapLoading && GameCanvas.worldState != null
                && GameCanvas.worldState.mapId == id.intValue());
    }

    public static Boolean mapCached(Integer id) {
        return Boolean.valueOf(GameCanvas.mapCache.containsKey(new Integer(id.intValue())));
    }

    /** The hero object and its progress, to tell whether a map change kept them. */
    public static String heroState() {
        unnamed.Actor h = GameCanvas.hero;
        return System.identityHashCode(h) + " L" + h.level + " xp" + h.xp + " hp" + h.maxHp
                + " in world " + GameCanvas.worldState.actors.contains(h);
    }

    /** Whether the map file passes the game's map check (GameEngine.loadBytes). */
    public static Boolean mapFileAccepted(String path) {
        return Boolean.valueOf(unnamed.GameEngine.loadBytes(path, -1) != null);
    }
}
