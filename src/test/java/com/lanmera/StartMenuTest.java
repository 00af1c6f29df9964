package com.lanmera;

import static com.lanmera.Emu.DOWN;
import static com.lanmera.Emu.FIRE;
import static com.lanmera.Emu.LEFT;
import static com.lanmera.Emu.RIGHT;
import static com.lanmera.Emu.SOFT_LEFT;
import static com.lanmera.Emu.SOFT_RIGHT;
import static com.lanmera.Emu.UP;
import static com.lanmera.Emu.select;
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
    @BeforeAll
    static void boot() throws Exception {
        Emu.boot();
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
