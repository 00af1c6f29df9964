package com.lanmera;

import static com.lanmera.Emu.DOWN;
import static com.lanmera.Emu.FIRE;
import static com.lanmera.Emu.SOFT_LEFT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 15: when the hero's HP reaches 0 the death menu opens, and its choices act. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DeathMenuTest {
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
        Emu.newGame();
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
        assertEquals("0/" + Emu.in("hero", "maxHp"), Emu.in("hero"), "the saved hero is back, alive");

        die(6);
        choices();
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(5000, "sceneIs", "MenuScreen"), "1011 goes back to the main menu");
    }

    @Test
    @Order(2)
    void onARouteMapTheSmsReviveFailsAndSaysSo() throws Exception {
        Emu.newGame();
        Emu.in("travel", 63);
        Emu.closeStory();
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
