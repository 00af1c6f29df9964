package com.lanmera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Jobs 1-4 and 6 of the start: intro, sound prompt, main menu, help, options, about, exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StartMenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeAll
    static void boot() throws Exception {
        Emu.boot();
    }

    /** Moves the menu selection to row i (counting down from the current row). */
    static void select(int i) throws Exception {
        while (((Integer) Emu.in("menuIndex")).intValue() != i) {
            Emu.key(DOWN);
        }
    }

    @Test
    @Order(1)
    void introThenSoundPromptThenMenuThatWraps() throws Exception {
        assertTrue(Emu.waitFor(20000, "sceneIs", "MenuScreen"), "the intro ends in the menu");
        assertTrue(Emu.waitFor(5000, "menuStateIs", 0), "the sound prompt asks first");
        Emu.key(SOFT_RIGHT);
        assertEquals(1, Emu.in("menuState"));
        assertEquals(true, Emu.in("muted"), "right soft key: sound off");
        assertEquals(0, Emu.in("menuIndex"));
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
    void exitEndsTheMidlet() throws Exception {
        select(6);
        Emu.key(FIRE);
        Thread.sleep(500);
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet), "the MIDlet has ended");
    }
}
