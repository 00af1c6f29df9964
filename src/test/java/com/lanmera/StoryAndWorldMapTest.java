/*
 * Plays one new game through its story screens, tips, first results, world map and a map change,
 * checking on-screen state through Emu.in after each key. Every test carries on from where the one
 * before left off. The story of map 63 is read first, the results need its last opponent gone, and
 * the world map is opened from the results panel. Later tests write their own chapter and map
 * files under target/test-classes, so resource paths such as /s/da9001.dat exist for runScript and
 * mapFileAccepted to read. readLine is the shared step for each dialog line.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** In play from a new game: story, tips, stage clear, results, world map, map change. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StoryAndWorldMapTest {
    /** A new game, its opening story still up. */
    @BeforeAll
    static void newGame() throws Exception {
        Emu.startGame();
    }

    /** The line on screen is the expected one; Fire shows it whole, the next Fire moves on. */
    static void readLine(String expected) throws Exception {
        // dialogLine holds the whole line even while it is still being typed, so it matches both
        // before and after the first Fire.
        assertEquals(expected, Emu.in("dialogLine"));
        Emu.key(FIRE);
        // Allows up to 8 s for the typing to finish; only then does the second Fire move to the
        // next line.
        assertTrue(Emu.waitFor(8000, "dialogLineDone"));
        assertEquals(expected, Emu.in("dialogLine"), "Fire shows the line whole before moving on");
        Emu.key(FIRE);
    }

    @Test
    @Order(1)
    void theMapsStoryComesUpLineByLineAndSetsItsMark() throws Exception {
        assertEquals("ChapterScreen:0", Emu.in("topWidget"), "the first visit of map 63 opens its story");
        assertFalse((Boolean) Emu.in("hasMark", 1));
        readLine("Hero, monsters came down to the village!");
        readLine("I will drive them away.");
        readLine("Fire attacks. Then take the river road on the world map.");
        assertEquals("", Emu.in("topWidget"), "the last Fire closes the story");
        assertTrue((Boolean) Emu.in("hasMark", 1), "its mark (*1) applies");
    }

    @Test
    @Order(2)
    void tipsShowAsBannersOrWaitForTheirKey() throws Exception {
        Emu.in("tip", 64);
        assertEquals("A gem! Open the menu to upgrade your weapon.", Emu.in("banner"));
        assertTrue(Emu.waitFor(5000, "bannerGone"), "the banner closes by itself");

        // A key prompt: kind 1, Fire once, text 203, then tip 64 and story 1 follow.
        Emu.in("tipRow", new short[] {1, 0, 18, 1, 203, 0, -64, 1});
        assertEquals("ChoiceScreen:9007", Emu.in("topWidget"));
        // The hero's first stat is kept so that holding Right can be shown not to change it while
        // the prompt waits.
        int x = ((int[]) Emu.in("heroStats"))[0];
        Emu.hold(RIGHT, 400);
        assertEquals("ChoiceScreen:9007", Emu.in("topWidget"), "other keys leave the prompt waiting");
        assertEquals(x, ((int[]) Emu.in("heroStats"))[0], "and do not reach the hero");
        Emu.key(FIRE);
        assertEquals("A gem! Open the menu to upgrade your weapon.", Emu.in("banner"), "follow-up tip");
        assertEquals("ChapterScreen:0", Emu.in("topWidget"), "follow-up story");
        readLine("Welcome, hero.");
        readLine("Let us go.");
        assertEquals("", Emu.in("topWidget"));
    }

    @Test
    @Order(3)
    void theResultsComeWhenTheLastOpponentFalls() throws Exception {
        Thread.sleep(1500);
        // With 1, an opponent still stands and no results appear within 1.5 s. With 0, the
        // StatsPanel must come within 5 s.
        Emu.in("heroDefeats", 1);
        Thread.sleep(1500);
        assertEquals("", Emu.in("topWidget"), "no results while an opponent stands");
        Emu.in("heroDefeats", 0);
        assertTrue(Emu.waitFor(5000, "topWidgetIs", "StatsPanel:30001"));
        assertEquals("Village", Emu.in("topString", "subtitle"));
        assertTrue((Integer) Emu.in("topField", "time") >= 1, "seconds of play");
    }

    @Test
    @Order(4)
    void aMapPickedOnTheWorldMapBecomesTheBattleWithTheSameHero() throws Exception {
        // The identity is kept to compare with the hero on map 2 after the change.
        String hero = (String) Emu.in("heroIdentity");
        Emu.key(SOFT_LEFT);
        assertEquals("LevelMapScreen:30000", Emu.in("topWidget"));
        assertTrue(Emu.waitFor(3000, "mapCached", 63), "PrepareThread has left map 63");
        // cursorGap 2 gives the cursor's gap to map 2 as x and y. Right is held until x is 8 or
        // less, and Up until y is -8 or more; then Fire picks the map.
        while (((int[]) Emu.in("cursorGap", 2))[0] > 8) {
            Emu.hold(RIGHT, 500);
        }
        while (((int[]) Emu.in("cursorGap", 2))[1] < -8) {
            Emu.hold(UP, 500);
        }
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(10000, "mapIs", 2), "the walk ends and InitThread loads map 2");
        assertEquals(hero, Emu.in("heroIdentity"), "the hero comes along as it was");
        readLine("The river road is full of monsters.");
        readLine("Then I will clear it.");
        assertEquals("", Emu.in("topWidget"));
    }

    static void write(String path, byte[] data) throws Exception {
        // Resource paths are absolute, so /s/da9001.dat lands at target/test-classes/s/da9001.dat.
        // The directories are made first because they may not exist yet.
        Path p = Paths.get("target/test-classes" + path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** A chapter file (GameEngine.parseStrings): 2 unused bytes, the count, each line as length + UTF-8. */
    static void chapter(int n, String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF puts each line's two-byte length before its UTF-8 bytes, which is the length +
        // UTF-8 layout the javadoc names.
        out.writeShort(0);
        out.writeShort(lines.length);
        for (String line : lines) {
            out.writeUTF(line);
        }
        write("/s/da" + n + ".dat", bytes.toByteArray());
    }

    /**
     * Chapter codes: 1NN / 2NN a line with portrait NN-1 on the left / right, *n a mark, #k a key
     * that also ends the last line. A soft key closes a story early; its marks still apply.
     */
    @Test
    @Order(5)
    void chapterCodesAndClosing() throws Exception {
        // 202 puts portrait 1 on the right, and 101 puts portrait 0 on the left. #10 waits for key
        // 10, which StartMenuTest maps to '*', so STAR below ends the last line. *7 and *8 are the
        // marks checked afterwards.
        chapter(9001, "202Right speaker.", "*7", "#10", "101Left speaker.", "*8");
        Emu.in("runScript", 9001);
        // The first line's speaker is set before any key. After that line is read, the last line's
        // left speaker replaces it.
        assertEquals("7028:601", Emu.in("dialogSpeaker"));
        readLine("Right speaker.");
        assertEquals("7025:600", Emu.in("dialogSpeaker"));
        assertTrue(Emu.waitFor(8000, "dialogLineDone"));
        Emu.key(STAR);
        assertEquals("", Emu.in("topWidget"), "the # key ends the last line");
        assertTrue((Boolean) Emu.in("hasMark", 7) && (Boolean) Emu.in("hasMark", 8));

        // A second chapter, closed by soft left before its only line is read, still applies its
        // mark 9.
        chapter(9002, "101Skipped.", "*9");
        Emu.in("runScript", 9002);
        Emu.key(SOFT_LEFT);
        assertEquals("", Emu.in("topWidget"), "a soft key closes the story");
        assertTrue((Boolean) Emu.in("hasMark", 9));
        // The next soft left opens the pause menu, showing the story no longer holds the key; soft
        // right then closes that menu.
        Emu.key(SOFT_LEFT);
        assertEquals("ChoiceMenu:1", Emu.in("topWidget"), "and the pause menu opens again");
        Emu.key(SOFT_RIGHT);
    }

    /** A map file whose Adler-32 sum over bytes [0,2) + [4,6) + [10,end) differs from [6,10) is refused. */
    @Test
    @Order(6)
    void mapChecksum() throws Exception {
        // The shipped map 63 passes first, so the refusal below comes from flipping the low bit of
        // the last byte. That byte lies in [10,end), so it changes the sum.
        byte[] map = Files.readAllBytes(Paths.get("target/classes/d/63.map"));
        assertTrue((Boolean) Emu.in("mapFileAccepted", "/d/63.map"));
        map[map.length - 1] ^= 1;
        write("/d/9063.map", map);
        assertFalse((Boolean) Emu.in("mapFileAccepted", "/d/9063.map"), "a changed byte");
    }

    @Test
    @Order(7)
    void aPromptForASoftKeyKeepsTheSoftKeys() throws Exception {
        // The third value is 18 for the Fire prompt earlier and 34 here. leftSoftKey stays 99
        // while this prompt waits.
        Emu.in("tipRow", new short[] {1, 0, 34, 1, 203, 0});
        assertEquals(99, Emu.in("topField", "leftSoftKey"), "a prompt for the right soft key keeps the soft keys live");
        Emu.key(SOFT_RIGHT);
        assertEquals("", Emu.in("topWidget"), "and that key answers it");
    }

    /** A dialog list longer than the screen shows a window of it; the cell keys stay on its options. */
    @Test
    @Order(8)
    void aLongListStaysOnItsOptionsAsItScrolls() throws Exception {
        Emu.in("showList", 40);
        // window is the number of options on screen, between 2 and 39 for a list of 40.
        int window = (Integer) Emu.in("topField", "visibleCount");
        assertTrue(window > 1 && window < 40, "the list shows " + window + " of its 40 options");
        // Presses one Down per row of the window, stepping i by the column count, and ends one
        // past the last visible option. With a window of 6 in 2 columns, that is 3 presses and
        // topIndex 6.
        for (int i = 0; i < window; i += (Integer) Emu.in("topField", "columns")) {
            Emu.key(DOWN);
        }
        assertEquals(window, Emu.in("topIndex"), "down past the last row scrolls by one");
        // window - 1 Lefts walk back from index window to 1, the first option still on screen
        // after the scroll by one.
        for (int i = 1; i < window; i++) {
            Emu.key(LEFT);
        }
        assertEquals(1, Emu.in("topIndex"), "the first option on screen");
        Emu.key(LEFT);
        assertEquals(window, Emu.in("topIndex"), "left from it wraps to the last option on screen");
        Emu.key(RIGHT);
        assertEquals(1, Emu.in("topIndex"), "and right from there back to the first");
        Emu.key(FIRE);
        assertEquals("", Emu.in("topWidget"), "its option (action 0) closes it");
    }
}
