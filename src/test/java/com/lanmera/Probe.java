package com.lanmera;

import java.lang.reflect.Field;
import java.util.Vector;

import unnamed.GameUtil;
import unnamed.ItemData;
import unnamed.ProgressBar;
import unnamed.ResourceManager;
import unnamed.SoundPlayer;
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

    // ---- Job 11: the pause menu and the character screen ----

    /** In play with the scene loaded and nothing open on top. */
    public static Boolean inPlay() {
        return Boolean.valueOf(scene() instanceof GameCanvas && !GameCanvas.mapLoading && GameCanvas.hero != null
                && scene().ui.sprites.size() == 0 && ((GameCanvas) scene()).dialog == null);
    }

    /** Adds n of an item to the inventory, as a pick-up does. */
    public static void give(Integer id, Integer n) {
        for (int i = 0; i < n.intValue(); ++i) {
            ResourceManager.addBuff(id.intValue(), 0);
        }
    }

    /** How many of an item the inventory holds. */
    public static Integer held(Integer id) {
        ProgressBar item = ResourceManager.findBuff(id.intValue());
        return new Integer(item == null ? 0 : item.index);
    }

    /** An int field of the hero. */
    public static Integer hero(String name) throws Exception {
        return new Integer(((Number) field(GameCanvas.hero, name)).intValue());
    }

    public static void setHeroHp(Integer hp) {
        GameCanvas.hero.hp = hp.intValue();
    }

    /** Weapon upgrade level i (ResourceManager.fightParams). */
    public static Integer upgrade(Integer i) {
        return new Integer(ResourceManager.fightParams[i.intValue()]);
    }

    public static void setUpgrade(Integer i, Integer level) {
        ResourceManager.fightParams[i.intValue()] = level.shortValue();
    }

    /** Item id in quick slot i, 0 when empty. */
    public static Integer quickSlot(Integer i) {
        ProgressBar item = ResourceManager.buffSlots[i.intValue()];
        return new Integer(item == null ? 0 : item.itemId);
    }

    /** Adds an entry (a shopItemTable row) to the list of the character screen's tab 3. */
    public static void note(Integer row) {
        ItemData entry = new ItemData();
        entry.itemId = row.shortValue();
        ResourceManager.eventList.addElement(entry);
    }

    /** The text of the topmost widget's text pane (MenuWidget messages and dialogs). */
    public static String topText() throws Exception {
        return (String) field(field(scene().ui.sprites.lastElement(), "pane"), "text");
    }

    /** Ids of the sounds the game has asked to play so far (BaseScreen.sounds). */
    public static String soundIds() throws Exception {
        Field f = BaseScreen.class.getDeclaredField("sounds");
        f.setAccessible(true);
        Vector sounds = (Vector) f.get(null);
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < sounds.size(); ++i) {
            ids.append(((SoundPlayer) sounds.elementAt(i)).repeatCount).append(' ');
        }
        return ids.toString();
    }

    /** The music of the current map (statTable column 9). */
    public static Integer mapMusic() {
        return new Integer(ResourceManager.statTable[GameCanvas.worldState.mapId - 1][9]);
    }

    /** Quitting ended the session: no world and no inventory are left. */
    public static Boolean sessionEnded() {
        return Boolean.valueOf(GameCanvas.worldState == null && ResourceManager.buffLists == null);
    }
}
