/*
 * Drives the shop and unlock dialogs by key presses and checks game state after each sms send,
 * first with the test connection failing and then with Connection.paid set. Both tests run in a
 * fixed order on one game started before them, so the second begins where the first left play.
 * openShop and closeAll move between play and the shop, and failed recognises the failure message.
 * The paid flag is cleared in a finally block, so an assertion that throws still leaves later
 * sends failing.
 */
package com.lanmera;

import static com.lanmera.Emu.DOWN;
import static com.lanmera.Emu.FIRE;
import static com.lanmera.Emu.SOFT_LEFT;
import static com.lanmera.Emu.SOFT_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.cldc.sms.Connection;

/**
 * The shop's SMS packs and the full-version unlock. The program as shipped has no sms://
 * connection, so a send fails (1133) and grants nothing; only the last test's own call makes the
 * test connection answer paid, to check what a paid send grants.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SmsBillingTest {
    /** The items each shop row grants (SmsSender types 2-7) and how many. */
    static final int[] PACK_ITEM = {3, 4, 7, 8, 9, 10}, PACK_COUNT = {10, 10, 5, 5, 5, 5};

    @BeforeAll
    static void boot() throws Exception {
        Emu.newGame();
    }

    /** Pause menu -> weapon upgrade -> upgrade with no gem -> "go to the shop?" -> ShopMenu. */
    static void openShop() throws Exception {
        // Each key is one step of the path in the javadoc. The assertions in between pin which
        // widget is on top, so a changed menu layout fails here and not later.
        Emu.key(SOFT_LEFT);
        Emu.key(DOWN);
        Emu.key(DOWN);
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals("ChoiceMenu:3", Emu.in("topWidget"));
        Emu.key(FIRE);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "1102 without a gem offers the shop");
        Emu.key(FIRE);
        assertEquals("ShopMenu:0", Emu.in("topWidget"), "1127 opens the shop");
    }

    /** The send has failed and the game says so (1133). */
    static boolean failed() throws Exception {
        // Waits up to 3 s for the message widget and then requires its text to end with the
        // failure line. A paid send also ends in MenuWidget:7012 (see the second test), so only
        // the text tells the two apart.
        return Emu.waitFor(3000, "topWidgetIs", "MenuWidget:7012")
                && ((String) Emu.in("topText")).endsWith("Tin nhắn gửi đi thất bại!");
    }

    /** The right soft key closes the open widgets one by one, back to play. */
    static void closeAll() throws Exception {
        // Each pass first waits 100 ms for play to be idle and presses soft right only if it is
        // not. Six presses bound the loop, and the assertion after it fails if widgets are still
        // open.
        for (int i = 0; i < 6 && !Emu.waitFor(100, "playIdle"); i++) {
            Emu.key(SOFT_RIGHT);
        }
        assertTrue(Emu.waitFor(1000, "playIdle"));
    }

    @Test
    @Order(1)
    void unpaidSendsOfAShopPackAndOfTheUnlockFailAndGrantNothing() throws Exception {
        openShop();
        // The count before buying lets the later check be relative to whatever is already open
        // under the shop.
        int open = ((Integer) Emu.in("widgetCount")).intValue();
        // Down moves to the second row, whose pack grants item 4 (PACK_ITEM[1]); that is why item
        // 4 is the count checked below.
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "the pack asks to confirm");
        Emu.key(FIRE);
        assertTrue(failed(), "1133: the pack's send failed");
        // Two above the shop: the confirmation and the failure message. A wait dialog left open
        // would make it three.
        assertEquals(open + 2, Emu.in("widgetCount"), "confirmation and message: the wait dialog is gone");
        assertEquals(0, Emu.in("itemCount", 4), "nothing granted");
        closeAll();

        Emu.in("action", 1129); // nothing in the code reaches 1129: the test asks for the unlock
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "the lock shows (1130)");
        Emu.key(FIRE);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "1131 asks again");
        Emu.key(FIRE);
        assertTrue(failed(), "1133: the unlock's send failed");
        assertEquals(0, Emu.in("recordR"), "record r stays locked");
        closeAll();
        Emu.in("action", 1129);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "the lock shows again");
        closeAll();
    }

    @Test
    @Order(2)
    void paidSendsGrantThePacksTheUnlockAndTheRevive() throws Exception {
        // Set before openShop, so every send in this test reaches openConnection with paid true
        // and is recorded in Connection.sent.
        Connection.paid = true;
        try {
            openShop();
            for (int row = 0; row < 6; row++) {
                int before = ((Integer) Emu.in("itemCount", PACK_ITEM[row])).intValue();
                // Fire picks the row and Fire confirms. The count must then rise by exactly
                // PACK_COUNT[row]; for row 0, item 3 goes from before to before + 10.
                Emu.key(FIRE);
                Emu.key(FIRE);
                assertTrue(Emu.waitFor(3000, "topWidgetIs", "MenuWidget:7012"), "1139: bought");
                assertEquals(before + PACK_COUNT[row], Emu.in("itemCount", PACK_ITEM[row]), "pack " + row);
                // Soft right closes the message back to the shop and Down moves to the next row,
                // so the six passes cover rows 0 to 5.
                Emu.key(SOFT_RIGHT);
                assertEquals("ShopMenu:0", Emu.in("topWidget"));
                Emu.key(DOWN);
            }
            closeAll();

            Emu.in("action", 1129);
            Emu.key(FIRE);
            Emu.key(FIRE);
            assertTrue(Emu.waitFor(3000, "topWidgetIs", "MenuWidget:7012"), "1134: unlocked");
            assertEquals(1, Emu.in("recordR"), "record r says unlocked");
            closeAll();
            Emu.in("action", 1129);
            // With record r at 1, the same action opens no widget at all.
            assertEquals(0, Emu.in("widgetCount"), "the lock no longer shows");

            Emu.in("travel", 63);
            Emu.closeStory();
            // hpItems and mpItems are read after the death, so the revive's grant of 10 of item 3
            // and 5 of item 4 is checked against them.
            DeathMenuTest.die(4);
            int hpItems = ((Integer) Emu.in("itemCount", 3)).intValue();
            int mpItems = ((Integer) Emu.in("itemCount", 4)).intValue();
            Emu.key(FIRE);
            Emu.key(FIRE);
            assertTrue(Emu.waitFor(3000, "topWidgetIs", "MenuWidget:7012"), "1138: revived");
            assertEquals(hpItems + 10, Emu.in("itemCount", 3));
            assertEquals(mpItems + 5, Emu.in("itemCount", 4));
            // Eight sends in call order: six from the pack loop, then the unlock, then the revive.
            // The first test's sends are absent because openConnection threw before send was
            // reached.
            assertEquals("[8501 NTO MUA 7, 8501 NTO MUA 2, 8501 NTO MUA 3, 8501 NTO MUA 4, 8501 NTO MUA 5, "
                    + "8501 NTO MUA 6, 8701 NTO DK, 8501 NTO MUA 1]", Connection.sent.toString());
            assertEquals("0/" + Emu.in("hero", "maxHp"), Emu.in("hero"), "the hero is back with full HP");
            closeAll();
        } finally {
            // Cleared even when an assertion fails, so later tests see every send fail again.
            Connection.paid = false;
        }
    }
}
