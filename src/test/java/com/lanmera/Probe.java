package com.lanmera;

import java.lang.reflect.Field;

import unnamed.Actor;
import unnamed.GameUtil;
import unnamed.ProgressBar;
import unnamed.ResourceManager;
import unnamed.ScoreBoard;
import unnamed.StatRow;
import unnamed.UnitSprite;
import unnamed.Widget;

/**
 * Runs inside the MIDlet's class loader (the game's own statics and resources); the JUnit tests
 * reach it through Emu.in. No JUnit here: the MIDlet loader's ASM cannot read JUnit's classes.
 */
public final class Probe {
    static BaseScreen scene() {
        return GameCanvas2.getInstance().scene;
    }

    /** Simple name of the current scene, "" before there is one. */
    public static String sceneName() {
        String n = scene() == null ? "" : scene().getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    public static Boolean sceneIs(String name) {
        return Boolean.valueOf(sceneName().equals(name));
    }

    /** The main menu's state: 0 sound prompt, 1 menu, 5 loading, 12 options prompt. */
    public static Integer menuState() {
        return scene() instanceof MenuScreen ? new Integer(((MenuScreen) scene()).state) : new Integer(-1);
    }

    public static Boolean menuStateIs(Integer state) {
        return Boolean.valueOf(menuState().equals(state));
    }

    public static Integer menuIndex() throws Exception {
        return new Integer(((Number) field(scene(), "selectedIndex")).intValue());
    }

    /** "Class:type" of the topmost widget of the scene's UI, or "" when none is open. */
    public static String topWidget() {
        if (scene() == null || scene().ui == null || scene().ui.sprites.size() == 0) {
            return "";
        }
        Widget w = (Widget) scene().ui.sprites.lastElement();
        String n = w.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1) + ":" + w.type;
    }

    /** A field of the topmost widget, as an int. */
    public static Integer topField(String name) throws Exception {
        Object w = scene().ui.sprites.lastElement();
        Object v = field(w, name);
        return new Integer(v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue());
    }

    public static Integer widgetCount() {
        return new Integer(scene() == null || scene().ui == null ? 0 : scene().ui.sprites.size());
    }

    /** GameUtil.soundEnabled is the mute flag: true means sound is off. */
    public static Boolean muted() {
        return Boolean.valueOf(GameUtil.soundEnabled);
    }

    static Object field(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ---- play a map (jobs 9 and 10) ----

    /** In play with nothing open: the story dialogue has closed and no map is loading. */
    public static Boolean inPlay() {
        return Boolean.valueOf(scene() instanceof GameCanvas && scene().ui.sprites.size() == 0 && !GameCanvas.mapLoading);
    }

    /** The hero: x, y, hp, maxHp, level, xp. */
    public static int[] hero() {
        Actor h = GameCanvas.hero;
        return new int[]{h.getX(), h.getY(), h.hp, h.maxHp, h.level, h.xp};
    }

    public static int[] camera() {
        return new int[]{GameCanvas.worldState.getScrollX(), GameCanvas.worldState.getScrollY()};
    }

    /**
     * Unit n of the map (the monsters come first): x, y, hp, maxHp, state, 1 while a damage popup
     * shows, 1 while an effect of it (the hit spark) stands at its feet.
     */
    public static int[] unit(Integer n) {
        Actor a = (Actor) GameCanvas.worldState.actors.elementAt(n.intValue());
        int spark = 0;
        for (int i = 0; a.children != null && i < a.children.size(); ++i) {
            UnitSprite e = (UnitSprite) a.children.elementAt(i);
            if (e.getX() > a.getX() && e.getX() < a.getX() + a.getWidth() && Math.abs(e.getY() - a.getY() - a.getHeight()) < 8) {
                spark = 1;
            }
        }
        return new int[]{a.getX(), a.getY(), a.hp, a.maxHp, a.state, a.popups == null ? 0 : 1, spark};
    }

    public static Boolean unitHpBelow(Integer n, Integer hp) {
        return Boolean.valueOf(unit(n)[2] < hp.intValue());
    }

    /** Unit n has played its death (state 2). */
    public static Boolean unitDead(Integer n) {
        return Boolean.valueOf(unit(n)[4] == 2);
    }

    public static Boolean heroHpBelow(Integer hp) {
        return Boolean.valueOf(GameCanvas.hero.hp < hp.intValue());
    }

    /** Puts the hero, with hp, gap pixels left of unit n, feet level with its feet, facing it. */
    public static void heroBeside(Integer n, Integer gap, Integer hp) {
        Actor m = (Actor) GameCanvas.worldState.actors.elementAt(n.intValue());
        heroAt(new Integer(m.getX() - GameCanvas.hero.getWidth() - gap.intValue()),
                new Integer(m.getY() + m.getHeight() - GameCanvas.hero.getHeight()), hp);
        GameCanvas.hero.sprite.facing = 0;
    }

    public static void heroAt(Integer x, Integer y, Integer hp) {
        GameCanvas.hero.setX(x.intValue());
        GameCanvas.hero.setY(y.intValue());
        GameCanvas.hero.hp = hp.intValue();
    }

    static int comboStep = 0;

    /** For the next 10 s, keeps the highest step the hero's combo reaches (a step lasts one blow). */
    public static void watchCombo() {
        comboStep = 0;
        new Thread() {
            public void run() {
                for (int i = 0; i < 1000; ++i) {
                    comboStep = Math.max(comboStep, GameCanvas.hero.states[0]);
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    /** The combo counter of the ScoreBoard and the highest combo step watched. */
    public static int[] combo() {
        return new int[]{ScoreBoard.score, comboStep};
    }

    /** The text of the message BaseScreen.showMessage put up last, "" for none. */
    public static String message() throws Exception {
        return BaseScreen.currentMessage == null ? "" : (String) field(BaseScreen.currentMessage, "text");
    }

    /** Hero skill i: 1 when learned, its cooldown left and its cooldown in frames. */
    public static int[] skill(Integer i) {
        StatRow q = (StatRow) GameCanvas.hero.quests.elementAt(i.intValue());
        return new int[]{q.visible ? 1 : 0, q.score, q.timeLeft};
    }

    public static Boolean skillReady(Integer i) {
        return Boolean.valueOf(skill(i)[1] == 0);
    }

    /** How many of item id the hero carries, -1 when none is in the inventory. */
    public static Integer item(Integer id) {
        ProgressBar b = ResourceManager.findBuff(id.intValue());
        return new Integer(b == null ? -1 : b.index);
    }

    /** Gives one of item id, as loot without a world model comes (Actor.onStateChanged). */
    public static void giveItem(Integer id) {
        ResourceManager.addBuff(id.intValue(), 0);
    }

    /** Units of kind k on the map (10 pick-ups, 2 NPCs), and how many of them show a speech bubble. */
    public static int[] units(Integer k) {
        int n = 0, talking = 0;
        for (int i = 0; i < GameCanvas.worldState.actors.size(); ++i) {
            Actor a = (Actor) GameCanvas.worldState.actors.elementAt(i);
            if (a.kind == k.intValue()) {
                ++n;
                talking += a.showingBubble ? 1 : 0;
            }
        }
        return new int[]{n, talking};
    }

    public static Boolean pickedUp() {
        return Boolean.valueOf(units(new Integer(10))[0] == 0);
    }

    public static Boolean npcTalks() {
        return Boolean.valueOf(units(new Integer(2))[1] > 0);
    }

    /** A monster of map code 6003 built as the map builds its units, kept off the map. */
    static Actor monster() {
        Actor a = new Actor();
        a.spawnId = 6003;
        a.baseSpawnId = 6003;
        a.modelId = 3;
        a.kind = 3;
        a.side = 1;
        a.resetStats();
        a.loadSprite();
        return a;
    }

    /**
     * Damage and hit chance (Actor.calcDamage, takeDamage): min 10, max 20 at percent 200
     * against evade 2500 (half of GameUtil.timeout), against evade 0, a certain critical hit, the
     * hp the critical hit takes, and the action a blow leaves with hit chance 100 and with 0.
     */
    public static int[] damageRules() {
        Actor attacker = monster();
        Actor target = monster();
        attacker.minDamage = 10;
        attacker.maxDamage = 20;
        attacker.critChance = 0;
        target.evade = 2500;
        int plain = attacker.calcDamage(target, 200);
        target.evade = 0;
        int noEvade = attacker.calcDamage(target, 200);
        target.evade = 2500;
        attacker.critChance = 100;
        int crit = attacker.calcDamage(target, 200);
        target.hp = 100;
        target.takeDamage(crit, 0, attacker);
        int afterCrit = target.hp;
        int calm = target.sprite.action;
        target.takeDamage(1, 100, attacker);
        return new int[]{plain, noEvade, crit, afterCrit, calm, target.sprite.action};
    }

    /** Battle.probeMove of a monster (28 x 32) whose box is at x, y, stepping 6 px in direction dir. */
    public static Integer probeMove(Integer x, Integer y, Integer dir) {
        Actor a = monster();
        a.setX(x.intValue());
        a.setY(y.intValue());
        return new Integer(GameCanvas.worldState.probeMove(a, 6, dir.intValue()));
    }

    /**
     * Experience (Actor.checkLevelUp, ResourceManager.getItemValue): the hero at level 1 with xp
     * gets gain from a kill; returns the xp needed for level 2, then level, xp and maxHp after.
     * The hero's level and xp are put back.
     */
    public static int[] levelAfterKill(Integer xp, Integer gain) {
        Actor h = GameCanvas.hero;
        int level = h.level, had = h.xp;
        h.level = 1;
        h.resetStats();
        h.xp = xp.intValue();
        Actor dead = monster();
        dead.xp = gain.intValue();
        dead.checkLevelUp();
        int[] r = {ResourceManager.getItemValue(2), h.level, h.xp, h.maxHp};
        h.level = (short) level;
        h.xp = had;
        h.resetStats();
        return r;
    }

    /**
     * Buff expiry (Actor.applyBuff, update): buff 1 (+5 damage for 10 s) on a monster; its min
     * damage before, with the buff, after duration + 1 updates (it lasts them) and after one
     * more, with the buffs left then.
     */
    public static int[] buffExpiry() {
        Actor a = monster();
        int before = a.minDamage;
        a.applyBuff(1, 1, a, a);
        int with = a.minDamage;
        int frames = 10 * 1000 / GameCanvas2.frameDelay;
        for (int i = 0; i <= frames; ++i) {
            a.update();
        }
        int last = a.minDamage;
        a.update();
        return new int[]{before, with, last, a.minDamage, a.buffs.size()};
    }
}
