package com.lanmera;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the start and the menus rest on: key actions and the text box's wrapping. */
public class RulesTest {
    @BeforeAll
    static void boot() throws Exception {
        Emu.boot();
        Emu.waitFor(20000, "sceneIs", "MenuScreen");
    }

    @Test
    void keysMapToActionsSoftKeysAndDigits() throws Exception {
        // action/soft-key index/digit index for Up, Down, Left, Right, Fire, soft left, soft right
        assertEquals("13/-1/-1 17/-1/-1 12/-1/-1 15/-1/-1 18/-1/-1", Emu.in("keyActions", new int[]{-1, -2, -3, -4, -5}));
        assertEquals("0", Emu.in("keyActions", new int[]{-6}).toString().split("/")[1]);
        assertEquals("1", Emu.in("keyActions", new int[]{-7}).toString().split("/")[1]);
        assertEquals("0 9 10 11", digits(new int[]{'0', '9', '*', '#'}));
    }

    private static String digits(int[] codes) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (String s : Emu.in("keyActions", codes).toString().split(" ")) {
            sb.append(sb.length() > 0 ? " " : "").append(s.split("/")[2]);
        }
        return sb.toString();
    }

    @Test
    void textWrapsAtSpacesAndNewlinesAndScrollsPastItsCap() throws Exception {
        assertEquals("aaa bbb|ccc ddd;false;2", Emu.in("wrap", "aaa bbb ccc ddd", "aaa bbb", -1));
        assertEquals("one|two three;false;2", Emu.in("wrap", "one\ntwo three", "one two three", -1));
        // four lines under a two-line cap: two show, and the box scrolls
        assertEquals("aaa|bbb;true;2", Emu.in("wrap", "aaa\nbbb\nccc\nddd", "aaa bbb", 2));
    }
}
