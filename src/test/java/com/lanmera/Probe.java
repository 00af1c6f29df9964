package com.lanmera;

import java.lang.reflect.Field;

import unnamed.GameUtil;
import unnamed.ProgressBar;
import unnamed.ResourceManager;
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

    // Jobs 15-16: death menu, shop and full-version unlock (SMS).

    /** The map is up: GameCanvas has loaded it and no widget or story is open. */
    public static Boolean inPlay() {
        return Boolean.valueOf(scene() instanceof GameCanvas && !GameCanvas.mapLoading && GameCanvas.hero != null
                && widgetCount().intValue() == 0);
    }

    /** A blow of the hero's whole HP lands, as a monster's does (Actor.takeDamage). */
    public static void killHero() {
        GameCanvas.hero.takeDamage(GameCanvas.hero.hp, 0, null);
    }

    public static Boolean topWidgetIs(String name) {
        return Boolean.valueOf(topWidget().equals(name));
    }

    public static Integer heroMaxHp() {
        return new Integer(GameCanvas.hero.maxHp);
    }

    /** The hero's state (0 in play, 1 dying, 2 dead) and HP, as "state/hp". */
    public static String hero() {
        return GameCanvas.hero.state + "/" + GameCanvas.hero.hp;
    }

    /** Stack quantity of inventory item id, 0 when there is none. */
    public static Integer itemCount(Integer id) {
        ProgressBar item = ResourceManager.findBuff(id.intValue());
        return new Integer(item == null ? 0 : item.index);
    }

    /** The first byte of RMS record "r" (the full-version unlock), -1 when there is none. */
    public static Integer recordR() {
        byte[] r = GameUtil.readRecord("r");
        return new Integer(r == null ? -1 : r[0]);
    }

    /** Runs an action id as a menu entry does (the scene's UI state). */
    public static void action(Integer id) {
        scene().ui.state.onAction(id.intValue(), null);
    }

    /** The text of the topmost widget when it is a message or dialog (MenuWidget). */
    public static String topText() throws Exception {
        return (String) field(field(scene().ui.sprites.lastElement(), "pane"), "text");
    }

    /** The world map's choice at the end of its walk: the old map is left and map id loads. */
    public static void travel(Integer id) {
        GameCanvas.mapLoading = true;
        GameCanvas.leaveMap();
        GameCanvas.pendingScript = new short[] {-1, -1, id.shortValue(), -1};
        ((GameCanvas) scene()).advanceTransition();
    }
}
