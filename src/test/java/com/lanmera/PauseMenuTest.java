/*
 * Ten ordered tests share one game, which @BeforeAll starts once, so the state each test leaves
 * carries into the next. Item 8 given in the inventory test is the gem used by the following test,
 * and upgrade levels stay as the upgrade tests leave them. Before each test, @BeforeEach closes
 * anything still open and waits for idle play. pause opens the menu and steps down to a row. The
 * quit test ends the session, so it must keep the highest order.
 */
package com.lanmera;

import static com.lanmera.Emu.DOWN;
import static com.lanmera.Emu.FIRE;
import static com.lanmera.Emu.LEFT;
import static com.lanmera.Emu.RIGHT;
import static com.lanmera.Emu.SOFT_LEFT;
import static com.lanmera.Emu.SOFT_RIGHT;
import static com.lanmera.Emu.STAR;
import static com.lanmera.Emu.UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * In play, the pause menu (left soft key -> 1004 -> ChoiceMenu 1) and what it opens: the
 * character screen and its tabs, sound, and quit to the main menu.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PauseMenuTest {
    /** New game with sound off, its first chapter dialogue read. */
    @BeforeAll
    static void play() throws Exception {
        Emu.newGame();
    }

    /** Each test starts in play with nothing open. */
    @BeforeEach
    void inPlay() throws Exception {
        // The loop is capped at five presses so that a widget that ignores the right soft key
        // cannot hang the setup; the playIdle wait then fails instead.
        for (int i = 0; i < 5 && ((Integer) Emu.in("widgetCount")).intValue() > 0; i++) {
            Emu.key(SOFT_RIGHT);
        }
        assertTrue(Emu.waitFor(3000, "playIdle"), "in play");
    }

    /** Opens the pause menu and picks row i of its nine. */
    static void pause(int row) throws Exception {
        Emu.key(SOFT_LEFT);
        // The pause menu has to be on top before DOWN is counted, or the presses would move
        // through some other widget.
        assertEquals("ChoiceMenu:1", Emu.in("topWidget"));
        for (int i = 0; i < row; i++) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
        // This gives the chosen row time to open its screen before the caller reads the top
        // widget.
        Thread.sleep(500);
    }

    /** On a touch screen the pause menu spans the screen; paint puts row i at 14 + i * pitch, pitch - 2 high. */
    @Test
    @Order(0)
    void onATouchScreenThePauseMenuHoldsItsNineRows() throws Exception {
        // The finally block switches pointer layouts off again even if an assertion fails, so
        // later tests lay out for keys.
        Emu.in("setPointer", true);
        try {
            Emu.key(SOFT_LEFT);
            assertEquals("ChoiceMenu:1", Emu.in("topWidget"));
            int pitch = (Integer) Emu.in("topField", "rowHeight");
            int panel = (Integer) Emu.in("topField", "panelHeight");
            // Row 8 starts at 14 + 8 * pitch and ends pitch - 2 lower, at 14 + 9 * pitch - 2. With
            // a pitch of 20 it ends at 192, which must not pass the panel height.
            assertTrue(14 + 8 * pitch + pitch - 2 <= panel, "the ninth row ends inside the " + panel + " px panel");
            // If the assertion fails, the menu stays open and the next test's @BeforeEach closes
            // it.
            Emu.key(SOFT_RIGHT);
        } finally {
            Emu.in("setPointer", false);
        }
    }

    @Test
    @Order(1)
    void characterScreenTurnsItsTabsAndClosesBackToPlay() throws Exception {
        // Row 0 opens the character screen, whose tabs are numbered 0 to 4 by selectedIndex.
        pause(0);
        assertEquals("MenuPanelHost:2234", Emu.in("topWidget"));
        assertEquals(0, Emu.in("topField", "selectedIndex"), "status first");
        // These are the left soft key action ids of tabs 1 to 4; tab 0's is not checked.
        int[] softKey = {1120, 1109, 1021, 1103};
        for (int tab = 1; tab <= 4; tab++) {
            Emu.key(RIGHT);
            assertEquals(tab, Emu.in("topField", "selectedIndex"));
            assertEquals(softKey[tab - 1], Emu.in("topField", "leftAction"), "the left soft key of tab " + tab);
        }
        Emu.key(RIGHT);
        assertEquals(0, Emu.in("topField", "selectedIndex"), "right wraps to the first tab");
        Emu.key(LEFT);
        assertEquals(4, Emu.in("topField", "selectedIndex"), "left wraps to the last tab");
        // The first right soft key goes back to the pause menu, and the second leaves it for play.
        Emu.key(SOFT_RIGHT);
        assertEquals("ChoiceMenu:1", Emu.in("topWidget"));
        Emu.key(SOFT_RIGHT);
        assertEquals(true, Emu.in("playIdle"));
    }

    @Test
    @Order(2)
    void inventoryUsesShowsAndDiscardsAnItem() throws Exception {
        // Two of item 3 let one use show a count of 1. Item 8 is the gem that the next test uses.
        Emu.in("give", 3, 2);
        Emu.in("give", 8, 1);
        Emu.in("heroAt", 96, 290, 10); // on row 20, out of the monsters' sight
        // Row 1 opens the character screen on tab 1, the inventory.
        pause(1);
        assertEquals(1, Emu.in("topField", "selectedIndex"));
        // Fire on the first item opens its action menu; the next Fire picks the first action, use,
        // which takes the stack from 2 to 1.
        Emu.key(FIRE);
        assertEquals("ChoiceMenu:2", Emu.in("topWidget"));
        Emu.key(FIRE);
        assertEquals(1, Emu.in("itemCount", 3), "using a potion takes one");
        assertTrue(((Integer) Emu.in("hero", "hp")).intValue() > 10, "and heals");
        // This reopens the action menu, moves to the second action and shows the item's info text.
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals("Phuc Menh Dan.", Emu.in("topText"), "info shows the item's text");
        Emu.key(SOFT_RIGHT);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // Discard drops the whole remaining stack, from 1 to 0, not just one item.
        assertEquals(0, Emu.in("itemCount", 3), "discard drops the stack");
        assertEquals(0, Emu.in("quickSlot", 0), "and empties its quick slot");
        assertEquals(0, Emu.in("widgetCount"), "and returns to play");
        // The star key uses quick slot 0, which is now empty.
        Emu.key(STAR);
        assertTrue(((String) Emu.in("topText")).endsWith("Phục Mệnh Đan bạn không thể hồi máu tức thì. Bạn có muốn vào shop đồ không?"), "* on the empty slot offers the shop (1150)");
    }

    @Test
    @Order(3)
    void aGemUsedFromTheInventoryLeadsToTheUpgradeTab() throws Exception {
        // With the potion stack gone, the gem given in the previous test is the first inventory
        // row. Fire, Fire uses it, and the game asks about an upgrade instead of spending it.
        pause(1);
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "the gem asks to upgrade");
        // Confirming jumps to the character screen's tab 2.
        Emu.key(FIRE);
        assertEquals("MenuPanelHost:2234", Emu.in("topWidget"));
        assertEquals(2, Emu.in("topField", "selectedIndex"));
        assertEquals(1, Emu.in("itemCount", 8), "nothing is spent yet");
    }

    @Test
    @Order(4)
    void gemsUpgradeAWeaponAndItsStatAndWithoutGemsItIsRefused() throws Exception {
        // Three of item 9 are exactly what the raise to level 3 below takes.
        Emu.in("give", 9, 3);
        int maxHp = ((Integer) Emu.in("hero", "maxHp")).intValue();
        pause(2);
        // Two DOWN presses select upgrade row 2, the row tied to max HP here.
        Emu.key(DOWN);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals("ChoiceMenu:3", Emu.in("topWidget"));
        Emu.key(FIRE);
        // This assumes row 2 was still at 0 in this game.
        assertEquals(3, Emu.in("upgrade", 2), "three gems raise row 2 by three");
        assertEquals(0, Emu.in("itemCount", 9), "and are taken");
        int raised = ((Integer) Emu.in("hero", "maxHp")).intValue();
        assertTrue(raised > maxHp, "the stat rises: " + maxHp + " -> " + raised);
        assertEquals("MenuWidget:7012", Emu.in("topWidget"));
        // The result message is closed and the same row is tried again, now with no gems left.
        Emu.key(SOFT_RIGHT);
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals("MenuWidget:7099", Emu.in("topWidget"), "without gems: the shop is offered");
        assertEquals(3, Emu.in("upgrade", 2));
        assertEquals(raised, Emu.in("hero", "maxHp"));
    }

    @Test
    @Order(5)
    void theFirstUpgradeRunsItsStoryAndNinetyNineIsTheMost() throws Exception {
        // Row 2 is put back to 0 after the previous test, and item 7 is the gem that row 0 takes.
        Emu.in("setUpgrade", 2, 0);
        Emu.in("give", 7, 1);
        pause(2);
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals(1, Emu.in("upgrade", 0));
        assertEquals("ChapterScreen:0", Emu.in("topWidget"), "the first point runs script 10062");
        // The chapter screen can take several Fire presses to get through. The cap of five stops a
        // loop if it never closes.
        for (int i = 0; i < 5 && "ChapterScreen:0".equals(Emu.in("topWidget")); i++) {
            Emu.key(FIRE);
        }
        Emu.key(SOFT_RIGHT);
        // 99 is the cap, so this gem must be refused and kept.
        Emu.in("setUpgrade", 0, 99);
        Emu.in("give", 7, 1);
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals("Attack is at its maximum.", Emu.in("topText"));
        assertEquals(99, Emu.in("upgrade", 0));
        assertEquals(1, Emu.in("itemCount", 7), "the gem is kept");
    }

    @Test
    @Order(6)
    void itemListAndSelectScreenDescribeTheirRows() throws Exception {
        // An entry for shopItemTable row 0 is added so that tab 3 has a row to describe.
        Emu.in("note", 0);
        pause(3);
        assertEquals(3, Emu.in("topField", "selectedIndex"));
        Emu.key(FIRE);
        assertEquals("Letter.", Emu.in("topText"), "the entry's text (shopItemTable column 3)");
        Emu.key(SOFT_RIGHT);
        // RIGHT moves from tab 3 to tab 4, the skills, and DOWN selects the second skill.
        Emu.key(RIGHT);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals("Skill 2: hits the enemies in front.", Emu.in("topText"), "the second skill's text");
    }

    @Test
    @Order(7)
    void soundTurnsOffAndOnAndHolds() throws Exception {
        // Row 6 opens the sound prompt, SaveSlotMenu 9002.
        pause(6);
        assertEquals("SaveSlotMenu:9002", Emu.in("topWidget"));
        Emu.key(SOFT_RIGHT);
        assertEquals(true, Emu.in("muted"), "right soft key: off");
        assertEquals("ChoiceMenu:1", Emu.in("topWidget"));
        // This closes the pause menu, and the two Fire presses in play would normally make sounds;
        // with sound off, none may be queued.
        Emu.key(SOFT_RIGHT);
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals(true, Emu.in("muted"), "it holds in play");
        assertEquals("", Emu.in("soundIds"), "and nothing plays");
        pause(6);
        Emu.key(SOFT_LEFT);
        assertEquals(false, Emu.in("muted"), "left soft key: on");
        // soundIds ends each id with a space, so one music id reads as "id ".
        assertEquals(Emu.in("mapMusic") + " ", Emu.in("soundIds"), "the map's music starts");
    }

    /** The eighth row's alert; once it is dismissed the game paints and moves again. */
    @Test
    @Order(8)
    void afterTheGiftAlertIsDismissedPlayGoesOn() throws Exception {
        // The hero is put out of the monsters' sight with 10 HP, so nothing attacks while the
        // alert is up.
        Emu.in("heroAt", 96, 290, 10);
        pause(7);
        // The alert replaces the canvas as the LCDUI display's current screen, so the test reads
        // and dismisses it through the display.
        DisplayAccess display = MIDletBridge.getMIDletAccess(Emu.midlet).getDisplayAccess();
        assertTrue(display.getCurrent() instanceof Alert, "the alert shows");
        Thread.sleep(1500); // the run loop spins paused meanwhile, long enough to be compiled
        display.commandAction(Alert.DISMISS_COMMAND, display.getCurrent()); // its OK
        Thread.sleep(500);
        assertTrue(display.getCurrent() instanceof Canvas, "OK brings the canvas back");
        Emu.key(SOFT_RIGHT);
        assertTrue(Emu.waitFor(1000, "playIdle"), "Back closes the pause menu");
        int x = ((int[]) Emu.in("heroStats"))[0];
        Emu.hold(RIGHT, 1000);
        // The hero must gain more than 20 px in one second of holding, which shows the run loop is
        // no longer paused.
        assertTrue(((int[]) Emu.in("heroStats"))[0] > x + 20, "and a held arrow walks the hero on");
    }

    @Test
    @Order(9)
    void quitEndsTheSessionAndTheMainMenuComesBack() throws Exception {
        // One UP from the first row reaches the ninth row, quit.
        Emu.key(SOFT_LEFT);
        Emu.key(UP);
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(3000, "sceneIs", "MenuScreen"));
        // Menu state 1 is the menu itself; state 0 would be the sound prompt.
        assertEquals(1, Emu.in("menuState"), "the menu, no sound prompt");
        assertEquals(true, Emu.in("sessionEnded"));
    }
}
