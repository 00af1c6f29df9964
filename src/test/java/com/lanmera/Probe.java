package com.lanmera;

import java.lang.reflect.Field;

import unnamed.GameUtil;
import unnamed.ItemRenderer;
import unnamed.KeyMapper;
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

    /** KeyMapper's answers for the given device key codes, space separated. */
    public static String keyActions(int[] codes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            sb.append(KeyMapper.getKeyAction(codes[i])).append('/').append(KeyMapper.getSoftKeyIndex(codes[i]))
                    .append('/').append(KeyMapper.toDigitIndex(codes[i])).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Lays a text out in the game's text box, as wide as the sample measures, with the given
     * height cap in lines (-1: none). Answers "line|line;scrolls;height in lines".
     */
    public static String wrap(String text, String sample, int capLines) {
        ItemRenderer box = new ItemRenderer();
        box.setText(text, (byte) 3, 0, 0, GameUtil.stringWidth(sample), capLines < 0 ? -1 : capLines * GameUtil.lineHeight);
        StringBuffer sb = new StringBuffer();
        for (int i = box.firstIndex; i < box.lastIndex; i++) {
            sb.append(i > box.firstIndex ? "|" : "").append(box.items.elementAt(i));
        }
        return sb.append(';').append(box.lines != null).append(';').append(box.bounds[3] / GameUtil.lineHeight).toString();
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
}
