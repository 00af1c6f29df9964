package com.lanmera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 15: when the hero's HP reaches 0 the death menu opens, and its choices act. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DeathMenuTest {
    static final int DOWN = StartMenuTest.DOWN, FIRE = StartMenuTest.FIRE, SOFT_LEFT = StartMenuTest.SOFT_LEFT,
            SOFT_RIGHT = StartMenuTest.SOFT_RIGHT;

    @BeforeAll
    static void boot() throws Exception {
        Emu.boot();
    }

    /** From the main menu: BẮT ĐẦU, then fire through the opening story until the map is in play. */
    static void newGame() throws Exception {
        assertTrue(Emu.waitFor(20000, "sceneIs", "MenuScreen"));
        if (Emu.waitFor(5000, "menuStateIs", 0)) {
            Emu.key(SOFT_RIGHT);
        }
        StartMenuTest.select(0);
        Emu.key(FIRE);
        inPlay();
    }

    static void inPlay() throws Exception {
        assertTrue(Emu.waitFor(20000, "sceneIs", "GameCanvas"));
        for (int i = 0; i < 40 && !Emu.waitFor(300, "playIdle"); i++) {
            Emu.key(FIRE);
        }
        assertTrue(Emu.waitFor(1000, "playIdle"), "the map is in play");
    }

    /** The hero takes a blow of all its HP; the death menu of the given type opens. */
    static void die(int menu) throws Exception {
        Emu.in("killHero");
        assertTrue(Emu.waitFor(10000, "topWidgetIs", "ChoiceMenu:" + menu), "death menu " + menu);
        assertEquals("2/0", Emu.in("hero"), "the hero is dead");
    }

    /** Menu 6 shows its picture for 46 frames before it takes fire. */
    static void choices() throws Exception {
        for (int i = 0; i < 100 && ((Integer) Emu.in("topField", "waitTicks")).intValue() < 46; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    @Order(1)
    void deathMenuLoadsASaveOrGoesBackToTheMainMenu() throws Exception {
        newGame();
        // Save in play (pause menu -> 1009 -> slot list 9005 -> 1122), so there is a slot to load.
        Emu.key(SOFT_LEFT);
        for (int i = 0; i < 5; i++) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(5000, "playIdle"));

        die(6);
        choices();
        Emu.key(FIRE);
        assertEquals("SaveSlotMenu:9004", Emu.in("topWidget"), "1108 opens the slot list");
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(10000, "playIdle"), "1121 reloads the saved slot");
        assertEquals("0/" + Emu.in("heroMaxHp"), Emu.in("hero"), "the saved hero is back, alive");

        die(6);
        choices();
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(5000, "sceneIs", "MenuScreen"), "1011 goes back to the main menu");
    }

    @Test
    @Order(2)
    void onARouteMapTheSmsReviveFailsAndSaysSo() throws Exception {
        newGame();
        Emu.in("travel", 63);
        inPlay();
        die(4);
        int hpItems = ((Integer) Emu.in("itemCount", 3)).intValue();
        Emu.key(FIRE);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "1126 asks to confirm the revive");
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(3000, "topWidgetIs", "MenuWidget:7012"));
        assertTrue(((String) Emu.in("topText")).endsWith("Tin nhắn gửi đi thất bại!"), "1133: the send failed");
        assertEquals(3, Emu.in("widgetCount"), "the wait dialog (7013) was up and is gone");
        assertEquals("2/0", Emu.in("hero"), "no revive");
        assertEquals(hpItems, Emu.in("itemCount", 3), "no items");
    }
}
