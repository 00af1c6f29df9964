/*
 * Boots the MIDlet once and walks the start screens by key presses, reading game state through
 * Emu.in after each press. The tests share that one run, so their order matters. The first test
 * answers the sound prompt and leaves the main menu on row 0. The help, options and about tests
 * each start from that menu and close back to it. The last test exits the MIDlet, so nothing can
 * run after it. Tests 5 to 8 only call Emu.in probes and press no keys.
 */
package com.lanmera;

import static com.lanmera.Emu.DOWN;
import static com.lanmera.Emu.FIRE;
import static com.lanmera.Emu.LEFT;
import static com.lanmera.Emu.RIGHT;
import static com.lanmera.Emu.SOFT_LEFT;
import static com.lanmera.Emu.SOFT_RIGHT;
import static com.lanmera.Emu.UP;
import static com.lanmera.Emu.select;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/**
 * The start: intro, sound prompt, main menu, help, options, about, exit; and the
 * rules the start and the menus rest on: key actions and the text box's wrapping.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StartMenuTest {
    @BeforeAll
    static void boot() throws Exception {
        Emu.boot();
    }

    @Test
    @Order(1)
    void introThenSoundPromptThenMenuThatWraps() throws Exception {
        // The intro gets up to 20 s. The sound prompt is menu state 0, and answering it moves to
        // state 1, the main menu.
        assertTrue(Emu.waitFor(20000, "sceneIs", "MenuScreen"), "the intro ends in the menu");
        assertTrue(Emu.waitFor(5000, "menuStateIs", 0), "the sound prompt asks first");
        Emu.key(SOFT_RIGHT);
        assertEquals(1, Emu.in("menuState"));
        assertEquals(true, Emu.in("muted"), "right soft key: sound off");
        assertEquals(0, Emu.in("menuIndex"));
        // Seven rows, 0 to 6: Up from 0 gives 6, and Down from 6 gives 0.
        Emu.key(UP);
        assertEquals(6, Emu.in("menuIndex"), "up from the first row wraps to the last of seven");
        Emu.key(DOWN);
        assertEquals(0, Emu.in("menuIndex"), "down from the last row wraps to the first");
    }

    @Test
    @Order(2)
    void helpPagesTurnAndClose() throws Exception {
        select(2);
        Emu.key(FIRE);
        assertEquals("HelpScreen:9004", Emu.in("topWidget"));
        // Two turns forward and one back leave page 1, so both directions and the page field are
        // checked.
        Emu.key(RIGHT);
        Emu.key(RIGHT);
        assertEquals(2, Emu.in("topField", "page"));
        Emu.key(LEFT);
        assertEquals(1, Emu.in("topField", "page"));
        Emu.key(SOFT_RIGHT);
        assertEquals(0, Emu.in("widgetCount"), "the back key closes help");
    }

    @Test
    @Order(3)
    void optionsAsksForSoundAndReturns() throws Exception {
        select(3);
        Emu.key(FIRE);
        assertEquals(12, Emu.in("menuState"));
        assertEquals("MenuWidget:7101", Emu.in("topWidget"));
        // Options asks the sound question again as state 12. Soft left answers it with sound on
        // and returns to state 1, undoing the mute from the first test.
        Emu.key(SOFT_LEFT);
        assertEquals(1, Emu.in("menuState"));
        assertEquals(false, Emu.in("muted"), "left soft key: sound on");
        assertEquals(0, Emu.in("widgetCount"));
    }

    @Test
    @Order(4)
    void aboutShowsTheCreditsAndCloses() throws Exception {
        select(5);
        Emu.key(FIRE);
        assertEquals("MenuWidget:7012", Emu.in("topWidget"));
        Emu.key(SOFT_RIGHT);
        assertEquals(0, Emu.in("widgetCount"));
    }

    @Test
    @Order(5)
    void keysMapToActionsSoftKeysAndDigits() throws Exception {
        // action/soft-key index/digit index for Up, Down, Left, Right, Fire, soft left, soft right
        assertEquals("13/-1/-1 17/-1/-1 12/-1/-1 15/-1/-1 18/-1/-1", Emu.in("keyActions", new int[]{-1, -2, -3, -4, -5}));
        // Takes the middle field of each action/soft/digit triple: soft left is soft key 0 and
        // soft right is soft key 1.
        assertEquals("0", Emu.in("keyActions", new int[]{-6}).toString().split("/")[1]);
        assertEquals("1", Emu.in("keyActions", new int[]{-7}).toString().split("/")[1]);
        // '*' and '#' follow the digits as 10 and 11.
        assertEquals("0 9 10 11", digits(new int[]{'0', '9', '*', '#'}));
    }

    /**
     * Keeps the third field, the digit index, of each space-separated triple and joins the results
     * with single spaces, so codes '0', '9', '*', '#' give "0 9 10 11".
     */
    private static String digits(int[] codes) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (String s : Emu.in("keyActions", codes).toString().split(" ")) {
            sb.append(sb.length() > 0 ? " " : "").append(s.split("/")[2]);
        }
        return sb.toString();
    }

    @Test
    @Order(6)
    void textWrapsAtSpacesAndNewlinesAndScrollsPastItsCap() throws Exception {
        // Each result reads: the lines joined by |, whether the box scrolls, and how many lines
        // show. Here a space is the break point; in the next case it is the newline.
        assertEquals("aaa bbb|ccc ddd;false;2", Emu.in("wrap", "aaa bbb ccc ddd", "aaa bbb", -1));
        assertEquals("one|two three;false;2", Emu.in("wrap", "one\ntwo three", "one two three", -1));
        // four lines under a two-line cap: two show, and the box scrolls
        assertEquals("aaa|bbb;true;2", Emu.in("wrap", "aaa\nbbb\nccc\nddd", "aaa bbb", 2));
    }

    @Test
    @Order(7)
    void textSpritesAndTilesDraw() throws Exception {
        assertEquals(true, Emu.in("hanText"), "a CJK char with no glyph stops nothing: the next one draws");
        assertArrayEquals(new int[]{5, 7, 20, 10}, (int[]) Emu.in("clipAfterSetClip", 5, 7));
        // bounds end where the third row starts, in each column
        assertArrayEquals(new int[]{1, 1, 1}, (int[]) Emu.in("tiledColumns"), "every column is tiled");
        assertArrayEquals(new int[]{4, 3, 0xFF0000}, (int[]) Emu.in("colourBoxSprite"), "sheet -1: a box in the row's colour");
        assertArrayEquals(new int[]{10, 5, 0xE03030}, (int[]) Emu.in("sheetSceneImage"), "a scene image over a sheet");
    }

    @Test
    @Order(8)
    void aSoundWithoutVolumeControlPlays() throws Exception {
        assertEquals(true, Emu.in("soundWithoutVolumeControl"));
    }

    @Test
    @Order(9)
    void exitEndsTheMidlet() throws Exception {
        select(6);
        Emu.key(FIRE);
        // Half a second lets the exit take effect before the current MIDlet is checked to be no
        // longer a MyMIDlet.
        Thread.sleep(500);
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet), "the MIDlet has ended");
    }
}
