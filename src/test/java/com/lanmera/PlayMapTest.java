/*
 * Runs fifteen ordered tests on map 63 of one new game, and the tests share its state. The monster
 * killed in the fourth test gives the level that the fifth checks, and the skill learned then is
 * used later. Units are addressed by their index in the world's actor list. The later tests mostly
 * call probes that build a monster off the map or change a table, and each probe answers an int
 * array. Probes that change items, upgrade tables or need rows put them back, or are undone in a
 * finally block, so later tests see the game's own data.
 */
package com.lanmera;

import static com.lanmera.Emu.FIRE;
import static com.lanmera.Emu.KEY_1;
import static com.lanmera.Emu.POUND;
import static com.lanmera.Emu.RIGHT;
import static com.lanmera.Emu.SOFT_RIGHT;
import static com.lanmera.Emu.STAR;
import static com.lanmera.Emu.UP;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * On map 63 of a new game: walk, attack, monsters, pick-ups and level-up, skills and
 * quick items, NPCs; then the rules they rest on. Units 0 and 1 of the map are its two monsters of
 * code 6003, unit 2 the one of code 6004.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PlayMapTest {
    /**
     * This casts a probe's answer to int[], so it is only for probes that return an int array.
     */
    static int[] ints(String probe, Object... args) throws Exception {
        return (int[]) Emu.in(probe, args);
    }

    @BeforeAll
    static void newGame() throws Exception {
        Emu.newGame();
    }

    @Test
    @Order(1)
    void arrowsWalkTheHeroAndTheCameraFollows() throws Exception {
        // Along row 20, out of the monsters' sight.
        Emu.in("heroAt", 96, 290, 130);
        // Index 0 of camera is the horizontal scroll.
        int scroll = ints("camera")[0];
        Emu.hold(RIGHT, 3500);
        // Held for 3.5 s, the hero must pass x 246, more than 150 px from where it starts.
        assertTrue(ints("heroStats")[0] > 96 + 150, "right walks the hero right");
        assertTrue(ints("camera")[0] > scroll, "the view scrolls after it");
    }

    @Test
    @Order(2)
    void anNpcTalksWhenTheHeroWalksUp() throws Exception {
        // A short step right from here brings the hero up to the NPC. npcTalks is true once any
        // kind-2 unit shows a bubble.
        Emu.in("heroAt", 176, 90, 130);
        Emu.hold(RIGHT, 300);
        assertTrue(Emu.waitFor(3000, "npcTalks"), "the NPC shows its speech bubble");
    }

    @Test
    @Order(3)
    void hashWithNoHoiNoiTanOffersTheShop() throws Exception {
        Emu.in("heroAt", 96, 200, 40);
        // Quick slot 1 belongs to the pound key, and an empty slot makes the key offer the shop.
        assertEquals(0, Emu.in("quickSlot", 1), "a new game holds no Hồi Nội Tán");
        Emu.key(POUND);
        assertTrue(((String) Emu.in("topText")).endsWith("Hồi Nội Tán bạn không thể phục hồi nội khí tức thì. Bạn có muốn vào shop đồ không?"), "1151");
        Emu.key(FIRE);
        assertEquals("ShopMenu:0", Emu.in("topWidget"), "its confirm (1127) opens the shop");
        Emu.key(SOFT_RIGHT);
        assertTrue(Emu.waitFor(1000, "playIdle"), "back to play");
    }

    @Test
    @Order(4)
    void fireChainsAComboAndKillsAMonster() throws Exception {
        // The hero stands 2 px left of unit 0 with its feet level, facing it.
        Emu.in("heroBeside", 0, 2, 130);
        // unit answers x, y, hp, maxHp, state, popup flag and spark flag, so index 2 is hp and
        // index 4 is state.
        int hp = ints("unit", 0)[2];
        int counter = 0;
        boolean popup = false, spark = false;
        // A thread samples the combo step every 10 ms for 10 s, so a step that lasts only one blow
        // between key presses is still seen.
        Emu.in("watchCombo");
        // Presses stop once the monster leaves state 0, with at most 15 so that a monster that
        // never dies fails the asserts rather than looping on.
        for (int i = 0; i < 15 && ints("unit", 0)[4] == 0; i++) {
            Emu.key(FIRE);
            counter = Math.max(counter, ints("combo")[0]);
            popup |= ints("unit", 0)[5] == 1;
            spark |= ints("unit", 0)[6] == 1;
        }
        assertTrue(ints("unit", 0)[2] < hp, "hits take the monster's hp");
        assertTrue(popup, "hits show damage popups");
        assertTrue(spark, "and a hit spark on the monster");
        assertTrue(counter >= 2, "the ScoreBoard counts the hits: " + counter);
        assertTrue(ints("combo")[1] >= 1, "Fire during a blow chains the next step of the combo");
        // HP reaches exactly 0 on the kill, but death, state 2, is played later, hence the wait of
        // up to 4 s.
        assertEquals(0, ints("unit", 0)[2]);
        assertTrue(Emu.waitFor(4000, "unitDead", 0), "the monster dies");
    }

    @Test
    @Order(5)
    void theKillRaisesTheLevelAndAPickUpHeals() throws Exception {
        // The kill gave 30 xp, the threshold of level 2 (ResourceManager.getLevelXp(2)).
        int[] hero = ints("heroStats");
        // heroStats answers x, y, hp, maxHp, level and xp. Gaining exactly 30 xp reaches level 2
        // with 0 xp left over.
        assertEquals(2, hero[4]);
        assertEquals(0, hero[5]);
        assertEquals(160, hero[3], "level 2 stats");
        assertEquals(1, ints("skill", 2)[0], "level 2 teaches skill 2");
        assertEquals("New skill learned!", Emu.in("message"));
        // The HP orb lying on the map (item 1) is used on touch: 20% of max HP.
        assertEquals(1, ints("units", 10)[0]);
        Emu.in("heroAt", 296, 270, 50);
        assertTrue(Emu.waitFor(2000, "pickedUp"), "the orb is picked up");
        // 160 / 5 = 32, so the hero goes from 50 to 82 HP.
        assertEquals(50 + 160 / 5, ints("heroStats")[2]);
    }

    @Test
    @Order(6)
    void aMonsterComesAtTheHeroAndHitsIt() throws Exception {
        // Unit 2 is the monster of code 6004. It starts 28 px right of the hero, so moving toward
        // the hero lowers its x.
        int x = ints("unit", 2)[0];
        Emu.in("heroBeside", 2, 28, 160);
        // The hero starts at 160 HP, its max, so any blow shows.
        assertTrue(Emu.waitFor(5000, "heroHpBelow", 160), "the monster hits the hero");
        assertTrue(ints("unit", 2)[0] < x, "it stepped toward the hero");
    }

    @Test
    @Order(7)
    void digitKeysDrinkAPotionAndCastASkill() throws Exception {
        Emu.in("give", 3, 2);
        int potions = ((Integer) Emu.in("itemCount", 3)).intValue();
        Emu.in("heroAt", 96, 200, 40);
        Emu.key(STAR);
        // 160 * 30 / 100 = 48, so 40 becomes 88.
        assertEquals(40 + 160 * 30 / 100, ints("heroStats")[2], "* drinks the potion of quick slot 0: 30% of max HP");
        assertEquals(potions - 1, Emu.in("itemCount", 3), "one potion fewer");
        // Key 1 casts skill 0 when it is cooled down; its cooldown then runs again.
        assertTrue(Emu.waitFor(5000, "skillReady", 0));
        // The hero stands 2 px from unit 1 so that the skill reaches it.
        Emu.in("heroBeside", 1, 2, 160);
        int hp = ints("unit", 1)[2];
        Emu.key(KEY_1);
        assertTrue(Emu.waitFor(2000, "unitHpBelow", 1, hp), "the skill hits the monster in front");
        int[] skill = ints("skill", 0);
        // A cooldown strictly between 0 and its full length shows it started with the cast and is
        // counting down.
        assertTrue(skill[1] > 0 && skill[1] < skill[2], "the cooldown runs: " + skill[1]);
        assertTrue(Emu.waitFor(5000, "skillReady", 0), "and runs out");
    }

    @Test
    @Order(8)
    void damageAndHitChance() throws Exception {
        // damageRules answers, in order: damage against defence 2500, damage against defence 0,
        // the critical damage, HP after that blow, the action after the hit-chance-0 blow, and the
        // action after the hit-chance-100 blow.
        int[] r = ints("damageRules");
        assertTrue(r[0] >= 10 && r[0] <= 19, "10..19 at 200% less half for defence: " + r[0]);
        assertEquals(1, r[1], "no defence: always 1");
        // A critical result carries 100000000 added as a mark. 10 to 19 times 1.8 gives 18 to 34.
        assertTrue(r[2] >= 100000000 + 18 && r[2] <= 100000000 + 34, "a critical hit is 1.8 times, marked: " + r[2]);
        // The target starts at 100 HP, so only the unmarked part is taken; a crit of 30 leaves 70.
        assertEquals(100 - (r[2] - 100000000), r[3], "it takes only the damage");
        // r[4] is read after the critical blow, which was dealt with hit chance 0.
        assertEquals(0, r[4], "hit chance 0 leaves the unit standing");
        assertEquals(4, r[5], "hit chance 100 staggers it");
    }

    @Test
    @Order(9)
    void blockedTilesStopTheHero() throws Exception {
        // probeMove answers 1 when the 6 px step is blocked and 0 when it is free. At the same
        // box, direction 13 hits the wall and direction 17 does not.
        assertEquals(1, Emu.in("probeMove", 100, 34, 13), "the wall above row 4");
        assertEquals(0, Emu.in("probeMove", 100, 34, 17));
        assertEquals(1, Emu.in("probeMove", 186, 126, 17), "a rock at column 12, row 10");
        Emu.in("heroAt", 100, 40, 160);
        Emu.hold(UP, 1000);
        // The test adds 40 to y for the feet; after holding UP for a second they must still be at
        // or below 64.
        assertTrue(ints("heroStats")[1] + 40 >= 64, "the hero's feet stay below the wall");
    }

    @Test
    @Order(10)
    void experienceTable() throws Exception {
        // The answer is xp for level 2, then level, xp and maxHp. 20 xp stays under 30, so the
        // hero stays at level 1 with max HP 130.
        assertArrayEquals(new int[]{30, 1, 20, 130}, ints("levelAfterKill", 0, 20), "short of 30 xp: level 1");
        // 100 xp gives one level only. 100 - 30 leaves 70 xp, and max HP becomes 160.
        assertArrayEquals(new int[]{30, 2, 70, 160}, ints("levelAfterKill", 0, 100), "one level a kill, the rest kept");
        // ResourceManager.getLevelXp: column 9 the high half, column 10 the low half, unsigned
        assertEquals(0x18000, Emu.in("itemValue", 1, 0x8000 - 0x10000));
    }

    @Test
    @Order(11)
    void aBuffRunsOutAfterItsDuration() throws Exception {
        // buffExpiry answers min damage before, with the buff, after duration + 1 updates and
        // after one more, then the buffs left.
        int[] r = ints("buffExpiry");
        assertEquals(r[0] + 5, r[1], "buff 1 adds 5 damage");
        assertEquals(r[1], r[2], "for its 10 s");
        assertEquals(r[0], r[3], "then it is gone");
        assertEquals(0, r[4]);
    }

    @Test
    @Order(12)
    void aMonsterWithEvenDamageHitsBuffsAndShoots() throws Exception {
        int[] r = ints("evenMonster");
        // 10 against defence 2500 at 200% comes out at 10, with no range because min equals max.
        assertEquals(10, r[0], "min = max = 10 at 200% less half for defence");
        assertEquals(1, r[1], "buff 1, with no damage fields, is added");
        assertEquals(r[2] + 3, r[3], "a buff of +3 to attribute 20 raises the walk step");
        // The shot set up in rules 11 and 12 carries the 7 that was pending.
        assertEquals(7, r[4], "the bonus shot carries the pending bonus");
    }

    @Test
    @Order(13)
    void aPotionPaysItsCostsAndNeedsOnceAndOnlyWhenAllAreMet() throws Exception {
        Emu.in("heroAt", 96, 200, 100);
        Emu.in("give", 3, 2);
        int maxHp = ints("heroStats")[3], maxMp = ((Integer) Emu.in("hero", "maxMp")).intValue();
        // Arguments are HP cost in percent, MP cost in percent and the hero's MP. Having exactly
        // half when half is the cost is not enough, so nothing is paid.
        Emu.in("potionCosts", 10, 50, maxMp / 2);
        int potions = ((Integer) Emu.in("itemCount", 3)).intValue();
        Emu.key(STAR);
        assertTrue(Emu.waitFor(2000, "castDone"));
        assertEquals(100, ints("heroStats")[2], "an MP cost of half with just half: no HP is taken");
        assertEquals(potions, Emu.in("itemCount", 3), "nor the potion");
        // An MP cost of 10% with maxMp / 10 + 1 MP leaves 1 MP after paying.
        Emu.in("potionCosts", 10, 10, maxMp / 10 + 1);
        Emu.key(STAR);
        assertTrue(Emu.waitFor(2000, "castDone"));
        // With max HP 160: 100 - 16 + 48 = 132.
        assertEquals(100 - maxHp / 10 + maxHp * 30 / 100, ints("heroStats")[2], "10% of max HP paid, 30% healed");
        assertEquals(1, Emu.in("hero", "mp"));
        assertEquals(potions - 1, Emu.in("itemCount", 3), "the potion is spent though little MP is left");
        // Costs are zeroed and MP is full, so only the need of two of item 9 can block the third
        // drink.
        Emu.in("potionCosts", 0, 0, maxMp);
        Emu.in("give", 9, 3);
        Emu.in("potionNeeds", 9, 2);
        try {
            Emu.key(STAR);
            assertTrue(Emu.waitFor(2000, "castDone"));
        } finally {
            // The need is cleared in finally so that a failed wait does not leave every later
            // drink needing gems.
            Emu.in("potionNeeds", -1, 0);
        }
        assertEquals(1, Emu.in("itemCount", 9), "it takes two of its three gems");
        assertEquals(potions - 2, Emu.in("itemCount", 3));
    }

    @Test
    @Order(14)
    void aCastLastsItsFramesWhateverTheUnitsInView() throws Exception {
        Emu.in("heroBeside", 1, 20, 160);
        assertTrue(((Integer) Emu.in("unitsInView")).intValue() >= 2, "units in view");
        // castPotion starts a 30-frame cast and answers the frame count at its start.
        int start = ((Integer) Emu.in("castPotion", 30)).intValue();
        assertTrue(Emu.waitFor(6000, "castDone"));
        int frames = ((Integer) Emu.in("frameCount")).intValue() - start;
        // At least 28 frames are accepted, allowing for frames that pass between the probe calls.
        assertTrue(frames >= 28, "30 frames: " + frames);
    }

    @Test
    @Order(15)
    void spriteFramesAndEquipmentImages() throws Exception {
        // Advancing from frame 64 to 65 applies only frame 65's move, (5, -3).
        assertArrayEquals(new int[]{5, -3}, ints("moveIntoFrame65"), "frame 65 moves by its own record");
        assertEquals(true, Emu.in("leveledImageLoads"), "an equipment variant of level 1 takes the plain image");
    }
}
