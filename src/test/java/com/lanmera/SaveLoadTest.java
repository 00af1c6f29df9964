/*
 * Drives the running game through the Emu harness to check save slots: new game, saving and
 * loading during play, continue with load or delete, and a full set of slots. The tests share one
 * game session and record store and run in @Order order, so each one starts from the screen, slots
 * and hero the previous test left. Running one alone or reordering them breaks the later ones. The
 * static field saved carries the hero captured in test 2 into tests 3 and 4.
 */
package com.lanmera;

import static com.lanmera.Emu.DOWN;
import static com.lanmera.Emu.FIRE;
import static com.lanmera.Emu.RIGHT;
import static com.lanmera.Emu.SOFT_LEFT;
import static com.lanmera.Emu.UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * New game, continue (load, delete), save and load in play. One run of the
 * game with a fresh record store; each test goes on from where the one before left it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SaveLoadTest {
    static final String EMPTY = "Kh\u00f4ng d\u1eef li\u1ec7u"; // text 126, the label of an empty slot
    /**
     * Written in test 2 and compared in tests 3 and 4; it stays null if test 2 did not run.
     */
    static String saved; // the hero as saved into slot 0

    /** Main menu row (0 new game, 1 continue), then Fire. */
    static void menu(int row) throws Exception {
        // Assumes the main menu is showing and takes input.
        Emu.select(row);
        Emu.key(FIRE);
    }

    /** Pause menu (left soft key), row 8 "quit to the main menu". */
    static void quit() throws Exception {
        Emu.key(SOFT_LEFT);
        // One UP moves the cursor onto the quit row, then Fire picks it.
        Emu.key(UP);
        Emu.key(FIRE);
        // Waits up to 5 s for menu state 1 so later keys reach the main menu, not the closing
        // game.
        assertTrue(Emu.waitFor(5000, "menuStateIs", 1));
    }

    @Test
    @Order(1)
    void newGameTakesTheFirstEmptySlotAndOpensMap63() throws Exception {
        Emu.startGame();
        assertTrue(((String) Emu.in("heroState")).startsWith("map 63 level 1 "));
        // The record store is fresh, so slot 0 is the first empty one.
        assertEquals(0, Emu.in("saveSlot"));
        assertEquals(true, Emu.in("storyUp"), "the map's story starts");
        Emu.closeStory();
    }

    @Test
    @Order(2)
    void saveInPlayWritesTheSlotAndClosesTheList() throws Exception {
        // Changes the hero so the saved state differs from a new game's.
        Emu.in("setHero", 3, 40, 25, 30, 3, 2);
        Emu.key(SOFT_LEFT);
        assertEquals("ChoiceMenu:1", Emu.in("topWidget"));
        // Captured with the pause menu open, just before the save is written.
        saved = (String) Emu.in("heroState");
        // Five DOWN presses move from the top of the pause menu to its save row.
        for (int i = 0; i < 5; i++) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
        assertEquals("SaveSlotMenu:9005", Emu.in("topWidget"));
        // Fire on the first row saves into slot 0, the slot this game already uses.
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(5000, "inPlay"), "the save ends");
        assertEquals(0, Emu.in("widgetCount"), "the slot list closes when the save is written");
        assertEquals("Village", Emu.in("slotLabel", 0), "the list shows the save under the map's name");
    }

    @Test
    @Order(3)
    void loadInPlayBringsTheSavedHeroBack() throws Exception {
        // Different values make it visible whether the load really replaced the hero.
        Emu.in("setHero", 5, 99, 2, -20, 4, 1);
        assertNotEquals(saved, Emu.in("heroState"));
        // The wait below compares against this id to notice that the hero was rebuilt.
        Object before = Emu.in("heroId");
        Emu.in("action", 1108); // the death menu's "load"
        assertEquals("SaveSlotMenu:9004", Emu.in("topWidget"));
        Emu.in("action", 1121); // Fire on the list's first slot
        assertTrue(Emu.waitFor(10000, "reloaded", before), "the slot is reloaded in place");
        assertEquals(saved, Emu.in("heroState"));
    }

    @Test
    @Order(4)
    void continueLoadsOrDeletesASlotAndAnEmptyOneStartsANewGame() throws Exception {
        quit();
        menu(1);
        assertEquals("SaveSlotMenu:9001", Emu.in("topWidget"));
        Emu.key(FIRE);
        assertEquals("ChoiceMenu:5", Emu.in("topWidget"), "a used slot offers load or delete");
        // The first row of the load-or-delete menu is load.
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(15000, "inPlay"));
        assertEquals(saved, Emu.in("heroState"), "load brings the saved game back");

        quit();
        menu(1);
        Emu.key(FIRE);
        // DOWN moves from load to delete on slot 0's menu.
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals("SaveSlotMenu:9001", Emu.in("topWidget"), "delete goes back to the list");
        assertNull(Emu.in("topSelected"), "the deleted slot is empty");
        assertEquals(EMPTY, Emu.in("slotLabel", 0));
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(15000, "inPlay"), "an empty slot starts a new game");
        assertTrue(((String) Emu.in("heroState")).startsWith("map 63 level 1 "));
        assertEquals(0, Emu.in("saveSlot"));
        Emu.closeStory();
    }

    @Test
    @Order(5)
    void withAllSlotsUsedNewGameOffersTheSlotListOrCloses() throws Exception {
        // Slots 0 and 2 become used and 1 and 3 stay empty.
        Emu.in("saveTo", 0);
        Emu.in("saveTo", 2);
        quit();
        // The new game must take slot 1, the lowest empty slot.
        Emu.newGame();
        assertEquals(1, Emu.in("saveSlot"), "the first empty slot is taken");
        Emu.in("saveTo", 1);
        // Now all four slots are used.
        Emu.in("saveTo", 3);
        quit();
        menu(0);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "no free slot: dialog 192");
        // RIGHT moves the dialog's cursor from Yes to No.
        Emu.key(RIGHT);
        Emu.key(FIRE);
        assertEquals(0, Emu.in("widgetCount"), "No closes it");
        menu(0);
        Emu.key(FIRE);
        assertEquals("SaveSlotMenu:9001", Emu.in("topWidget"), "Yes opens the slot list");
    }

    @Test
    @Order(6)
    void aSaveKeepsTheWholeSessionButNotTheDeadUnits() throws Exception {
        // Goes on from the slot list that test 5 left open and reaches play.
        Emu.key(FIRE);
        Emu.key(FIRE);
        Emu.closeStory();
        Emu.key(SOFT_LEFT); // the pause menu stops the world
        Emu.in("setSession");
        String before = (String) Emu.in("session");
        assertTrue(before.contains(" state 2"), "a unit lies dead");
        Emu.in("saveTo", 2);
        Emu.key(UP);
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(5000, "menuStateIs", 1));
        Emu.in("loadSlot", 2);
        // Each " | ... state 2" part is dropped, so "a | b state 2 | c" is expected back as "a |
        // c".
        assertEquals(before.replaceAll(" \\| [^|]* state 2", ""), Emu.in("session"));
    }

    @Test
    @Order(7)
    void onAScreenTooLowForFourSlotsTheListShowsFewerAndFits() throws Exception {
        int[] list = (int[]) Emu.in("slotListOnShortScreen");
        // list[0] is the number of slots shown, list[1] the popup height, list[2] the screen
        // height.
        assertTrue(list[0] > 0 && list[0] < 4, list[0] + " slots");
        assertTrue(list[1] <= list[2], "a popup " + list[1] + " px high on a screen " + list[2] + " px high");
    }

    @Test
    @Order(8)
    void aRecordNameWithASlashReadsBackWhatWasSaved() throws Exception {
        // The record written under a name with a slash must read back as 7.
        assertEquals(7, Emu.in("recordRoundTrip", "s/1"));
    }
}
