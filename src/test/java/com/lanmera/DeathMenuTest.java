package com.lanmera;

import static com.lanmera.Emu.DOWN;
import static com.lanmera.Emu.FIRE;
import static com.lanmera.Emu.SOFT_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * When the hero's HP reaches 0 the death menu opens, and its choices act. The reload of
 * the chosen slot is SaveLoadTest's.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DeathMenuTest {
    /** The hero takes a blow of all its HP; the death menu of the given type opens. */
    static void die(int menu) throws Exception {
        Emu.in("killHero");
        assertTrue(Emu.waitFor(10000, "topWidgetIs", "ChoiceMenu:" + menu), "death menu " + menu);
        assertEquals("2/0", Emu.in("hero"), "the hero is dead");
    }

    /**
     * The tests run in this order against one emulator booted once per JVM, and each starts its
     * own new game.
     */
    @Test
    @Order(1)
    void deathMenuOpensTheSlotListOrGoesBackToTheMainMenu() throws Exception {
        Emu.newGame();
        die(6);
        // Menu 6 shows its picture for 46 frames before it takes fire.
        for (int i = 0; i < 100 && ((Integer) Emu.in("topField", "waitTicks")).intValue() < 46; i++) {
            Thread.sleep(100);
        }
        Emu.key(FIRE);
        assertEquals("SaveSlotMenu:9004", Emu.in("topWidget"), "1108 opens the slot list");
        Emu.key(SOFT_RIGHT);
        assertEquals("ChoiceMenu:6", Emu.in("topWidget"), "back closes it");
        // The second row is the choice that goes back to the main menu.
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(5000, "sceneIs", "MenuScreen"), "1011 goes back to the main menu");
    }

    @Test
    @Order(2)
    void onARouteMapTheSmsReviveFailsAndSaysSo() throws Exception {
        Emu.newGame();
        // On map 63 the hero dies into menu 4, not menu 6.
        Emu.in("travel", 63);
        Emu.closeStory();
        die(4);
        // Item 3 is counted before the revive attempt so the test can show that none were granted.
        int hpItems = ((Integer) Emu.in("itemCount", 3)).intValue();
        Emu.key(FIRE);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "1126 asks to confirm the revive");
        Emu.key(FIRE);
        // The failure state comes from SmsBillingTest.
        assertTrue(SmsBillingTest.failed(), "1133: the send failed");
        assertEquals("2/0", Emu.in("hero"), "no revive");
        assertEquals(hpItems, Emu.in("itemCount", 3), "no items");
    }
}
