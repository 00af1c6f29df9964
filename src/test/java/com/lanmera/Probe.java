package com.lanmera;

import java.lang.reflect.Field;
import java.util.Vector;

import unnamed.Actor;
import unnamed.GameUtil;
import unnamed.ItemData;
import unnamed.ItemRenderer;
import unnamed.KeyMapper;
import unnamed.ProgressBar;
import unnamed.ResourceManager;
import unnamed.ScoreBoard;
import unnamed.SoundPlayer;
import unnamed.StatRow;
import unnamed.UnitSprite;
import unnamed.Widget;

/**
 * Runs inside the MIDlet's class loader (the game's own statics and resources); the JUnit tests
 * reach it through Emu.in. No JUnit here: the MIDlet loader's ASM cannot read JUnit's classes.
 */
public final class Probe {
    static BaseScreen scene() {
        // The scene the game's canvas shows; null until one is set.
        return GameCanvas2.getInstance().scene;
    }

    /** Simple name of the current scene, "" before there is one. */
    static String sceneName() {
        // The package is dropped. lastIndexOf gives -1 on "", so "" stays "".
        String n = scene() == null ? "" : scene().getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    public static Boolean sceneIs(String name) {
        return Boolean.valueOf(sceneName().equals(name));
    }

    /** The main menu's state: 0 sound prompt, 1 menu, 5 loading, 12 options prompt. */
    public static Integer menuState() {
        // -1 for any scene that is not the main menu.
        return scene() instanceof MenuScreen ? new Integer(((MenuScreen) scene()).state) : new Integer(-1);
    }

    public static Boolean menuStateIs(Integer state) {
        return Boolean.valueOf(menuState().equals(state));
    }

    public static Integer menuIndex() throws Exception {
        // Read as a Number, since the field's declared type may be narrower than int.
        return new Integer(((Number) field(scene(), "selectedIndex")).intValue());
    }

    /** "Class:type" of the topmost widget of the scene's UI, or "" when none is open. */
    public static String topWidget() {
        // "" when there is no scene or UI, and when the UI has no widgets.
        if (scene() == null || scene().ui == null || scene().ui.widgets.size() == 0) {
            return "";
        }
        // The last widget in the list is the topmost one.
        Widget w = (Widget) scene().ui.widgets.lastElement();
        String n = w.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1) + ":" + w.type;
    }

    public static Boolean topWidgetIs(String name) {
        return Boolean.valueOf(topWidget().equals(name));
    }

    /** A field of the topmost widget, as an int. */
    public static Integer topField(String name) throws Exception {
        Object w = scene().ui.widgets.lastElement();
        Object v = field(w, name);
        // Booleans read as 1 or 0; any other non-numeric field throws ClassCastException.
        return new Integer(v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue());
    }

    public static Integer widgetCount() {
        return new Integer(scene() == null || scene().ui == null ? 0 : scene().ui.widgets.size());
    }

    /** GameUtil.soundMuted is the mute flag: true means sound is off. */
    public static Boolean muted() {
        return Boolean.valueOf(GameUtil.soundMuted);
    }

    /** KeyMapper's answers for the given device key codes, space separated. */
    public static String keyActions(int[] codes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            // Each code is written as "action/soft key index/digit index".
            sb.append(KeyMapper.getKeyAction(codes[i])).append('/').append(KeyMapper.getSoftKeyIndex(codes[i]))
                    .append('/').append(KeyMapper.toDigitIndex(codes[i])).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Lays a text out in the game's text box, as wide as the sample measures, with the given
     * height cap in lines (-1: none). Answers "line|line;scrolls;height in lines".
     */
    public static String wrap(String text, String sample, int capLines) {
        ItemRenderer box = new ItemRenderer();
        // The cap goes in as pixels, lines times the line height; -1 stays -1.
        box.setText(text, (byte) 3, 0, 0, GameUtil.stringWidth(sample), capLines < 0 ? -1 : capLines * GameUtil.lineHeight);
        StringBuffer sb = new StringBuffer();
        // Only the rows from firstIndex up to lastIndex are the ones shown.
        for (int i = box.firstIndex; i < box.lastIndex; i++) {
            sb.append(i > box.firstIndex ? "|" : "").append(box.wrappedLines.elementAt(i));
        }
        // bounds[3] is the box height in pixels; for example, 48 with a line height of 16 gives 3.
        return sb.append(';').append(box.scrollBar != null).append(';').append(box.bounds[3] / GameUtil.lineHeight).toString();
    }

    static Object field(Object o, String name) throws Exception {
        Class c = o.getClass();
        // Walks up from the object's class. The first class declaring the name wins, so a subclass
        // field hides one of the same name higher up.
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                // Makes private fields readable.
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        // No class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    // ---- new game, continue, save and load ----

    /** A map is up and running with the hero on it (no load or save under way). */
    public static Boolean inPlay() {
        // The hero must also be in the world's actor list, not just set.
        return Boolean.valueOf(scene() instanceof GameCanvas && scene().ui != null && !GameCanvas.mapLoading
                && GameCanvas.worldState != null && GameCanvas.worldState.actors.contains(GameCanvas.hero));
    }

    /** The story dialogue of the map is still up. */
    public static Boolean storyUp() {
        return Boolean.valueOf(scene() instanceof GameCanvas && ((GameCanvas) scene()).dialog != null);
    }

    /** What a save keeps of the hero: map, level, experience, HP, MP, position and items. */
    public static String heroState() {
        unnamed.Actor h = GameCanvas.hero;
        StringBuffer b = new StringBuffer("map ").append(GameCanvas.worldState.mapId).append(" level ")
                .append(h.level).append(" xp ").append(h.xp).append(" hp ").append(h.hp).append(" mp ").append(h.mp)
                .append(" at ").append(h.getX()).append(',').append(h.getY()).append(" items");
        // buffLists is null once a session ends; buffLists[0] is the inventory.
        for (int i = 0; unnamed.ResourceManager.buffLists != null && i < unnamed.ResourceManager.buffLists[0].size(); i++) {
            unnamed.ProgressBar item = (unnamed.ProgressBar) unnamed.ResourceManager.buffLists[0].elementAt(i);
            b.append(' ').append(item.itemId).append('x').append(item.quantity);
        }
        return b.toString();
    }

    /** Sets what a save keeps of the hero (as play would) and gives it count of item. */
    public static void setHero(Integer level, Integer xp, Integer hp, Integer dx, Integer item, Integer count) {
        unnamed.Actor h = GameCanvas.hero;
        // shortValue keeps only the low 16 bits.
        h.level = level.shortValue();
        h.xp = xp.intValue();
        h.hp = hp.intValue();
        // dx moves the hero from where it stands.
        h.setX(h.getX() + dx.intValue());
        // The items are added on top of what the inventory already holds.
        give(item, count);
    }

    public static Integer heroId() {
        // The object's identity hash, so a new hero object normally reads differently.
        return new Integer(System.identityHashCode(GameCanvas.hero));
    }

    /** Runs an action id as a menu of the scene's UI raises it. */
    public static void action(Integer id) {
        scene().ui.handler.onAction(id.intValue(), null);
    }

    public static Integer saveSlot() {
        return new Integer(GameCanvas.saveSlot);
    }

    /** The label the slot list shows for slot i, read back from the record store. */
    public static String slotLabel(Integer i) {
        // Re-reads the slot index so the label comes from the record store, not from memory.
        unnamed.SaveManager.loadSlotIndex();
        return unnamed.SaveManager.slots[i.intValue()][0];
    }

    /** Saves the running game into slot i, as ShutdownThread does. */
    public static void saveTo(Integer i) {
        unnamed.SaveManager.saveSlot(i.intValue());
    }

    /** The hero object was replaced (a load) and play goes on. */
    public static Boolean reloaded(Integer before) {
        // A new hero alone is not enough; play must be running again.
        return Boolean.valueOf(!heroId().equals(before) && inPlay().booleanValue());
    }

    /** getSelected of the topmost widget (a slot list gives null for an empty slot). */
    public static Object topSelected() {
        return ((Widget) scene().ui.widgets.lastElement()).getSelected();
    }

    /** What a save keeps besides the hero: score and time, marks, equipment, pending rows, units. */
    public static String session() {
        StringBuffer b = new StringBuffer(heroState()).append(" score ").append(unnamed.ScoreBoard.score)
                .append(" ticks ").append(GameCanvas.elapsedTicks).append(" marks");
        for (int i = 0; i < unnamed.ResourceManager.flagTable[1].length; i++) {
            b.append(' ').append(unnamed.ResourceManager.flagTable[1][i]);
        }
        for (int i = 0; i < unnamed.ResourceManager.eventList.size(); i++) {
            unnamed.ItemData e = (unnamed.ItemData) unnamed.ResourceManager.eventList.elementAt(i);
            b.append(" gear ").append(e.itemId).append(' ').append(e.amount).append(' ').append(e.cost).append(' ')
                    .append(e.tierA).append(e.tierB).append(e.tierC).append(e.tierD);
        }
        for (int i = 0; GameCanvas.pendingActions != null && i < GameCanvas.pendingActions.size(); i++) {
            short[] row = (short[]) GameCanvas.pendingActions.elementAt(i);
            b.append(" row");
            for (int j = 0; j < row.length; j++) {
                b.append(' ').append(row[j]);
            }
        }
        for (int i = 0; i < GameCanvas.worldState.actors.size(); i++) {
            unnamed.Actor a = (unnamed.Actor) GameCanvas.worldState.actors.elementAt(i);
            // The hero is already reported by heroState.
            if (a != GameCanvas.hero) {
                b.append(" | ").append(a.kind).append(' ').append(a.spawnId).append(' ').append(a.modelId).append(" hp ")
                        .append(a.hp).append(" at ").append(a.getX()).append(',').append(a.getY()).append(" side ")
                        .append(a.side).append(" state ").append(a.state);
            }
        }
        return b.toString();
    }

    /** Play's traces: score, a mark, a piece of gear with tiers, a pending row, a hurt and a dead unit. */
    public static void setSession() {
        unnamed.ScoreBoard.score = 321;
        // appendShort's result is stored back, so mark 7 becomes part of table 1.
        unnamed.ResourceManager.flagTable[1] = unnamed.GameUtil.appendShort(unnamed.ResourceManager.flagTable[1], (short) 7);
        unnamed.ItemData gear = new unnamed.ItemData();
        gear.itemId = 1;
        gear.amount = 2;
        gear.cost = 30;
        gear.tierA = 1;
        gear.tierB = 0;
        gear.tierC = 9;
        gear.tierD = 4;
        unnamed.ResourceManager.eventList.addElement(gear);
        GameCanvas.pendingActions = new java.util.Vector();
        GameCanvas.pendingActions.addElement(new short[] {5, -1, 63});
        java.util.Vector units = GameCanvas.worldState.actors;
        // kills counts units of kind 3 other than the hero. The first gets state 2 (dead); each
        // later one loses half its HP, for example 45 -> 22.
        for (int i = 0, kills = 0; i < units.size(); i++) {
            unnamed.Actor a = (unnamed.Actor) units.elementAt(i);
            if (a.kind == 3 && a != GameCanvas.hero) {
                if (kills++ == 0) {
                    a.state = 2;
                } else {
                    a.hp = a.hp / 2;
                }
            }
        }
    }

    /** Loads slot i as the main menu's Continue does. */
    public static void loadSlot(Integer i) {
        // The session is reset first, so the load starts from no session.
        GameCanvas.resetSession();
        unnamed.SaveManager.loadSlot(null, i.intValue());
    }

    // ---- the pause menu and the character screen; the inventory and the hero ----

    /** In play with the scene loaded and nothing open on top. */
    public static Boolean playIdle() {
        return Boolean.valueOf(scene() instanceof GameCanvas && !GameCanvas.mapLoading && GameCanvas.hero != null
                && scene().ui.widgets.size() == 0 && ((GameCanvas) scene()).dialog == null);
    }

    /** Adds n of an item to the inventory, as a pick-up does. */
    public static void give(Integer id, Integer n) {
        for (int i = 0; i < n.intValue(); ++i) {
            // One addBuff per item; n of 0 or less adds nothing.
            ResourceManager.addBuff(id.intValue(), 0);
        }
    }

    /** Stack quantity of inventory item id, 0 when there is none. */
    public static Integer itemCount(Integer id) {
        ProgressBar item = ResourceManager.findBuff(id.intValue());
        return new Integer(item == null ? 0 : item.quantity);
    }

    /** The hero's state (0 in play, 1 dying, 2 dead) and HP, as "state/hp". */
    public static String hero() {
        return GameCanvas.hero.state + "/" + GameCanvas.hero.hp;
    }

    /** An int field of the hero. */
    public static Integer hero(String name) throws Exception {
        return new Integer(((Number) field(GameCanvas.hero, name)).intValue());
    }

    /** Weapon upgrade level i (ResourceManager.upgradeLevels). */
    public static Integer upgrade(Integer i) {
        return new Integer(ResourceManager.upgradeLevels[i.intValue()]);
    }

    public static void setUpgrade(Integer i, Integer level) {
        ResourceManager.upgradeLevels[i.intValue()] = level.shortValue();
    }

    /** Item id in quick slot i, 0 when empty. */
    public static Integer quickSlot(Integer i) {
        // buffSlots holds the quick slots.
        ProgressBar item = ResourceManager.buffSlots[i.intValue()];
        return new Integer(item == null ? 0 : item.itemId);
    }

    /** Adds an entry (a shopItemTable row) to the list of the character screen's tab 3. */
    public static void note(Integer row) {
        ItemData entry = new ItemData();
        entry.itemId = row.shortValue();
        ResourceManager.eventList.addElement(entry);
    }

    /** The text of the topmost widget's text pane (MenuWidget messages and dialogs). */
    public static String topText() throws Exception {
        // The text sits in the widget's pane.
        return (String) field(field(scene().ui.widgets.lastElement(), "pane"), "text");
    }

    /** Ids of the sounds the game has asked to play so far (BaseScreen.sounds). */
    public static String soundIds() throws Exception {
        // sounds is a private static field of BaseScreen, so it is read by reflection.
        Field f = BaseScreen.class.getDeclaredField("sounds");
        f.setAccessible(true);
        Vector sounds = (Vector) f.get(null);
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < sounds.size(); ++i) {
            // Appends each player's repeatCount and a space; an empty list reads "".
            ids.append(((SoundPlayer) sounds.elementAt(i)).repeatCount).append(' ');
        }
        return ids.toString();
    }

    /** The music of the current map (statTable column 9). */
    public static Integer mapMusic() {
        // Map ids start at 1 and statTable rows at 0, so map 63 reads row 62.
        return new Integer(ResourceManager.statTable[GameCanvas.worldState.mapId - 1][9]);
    }

    /** Quitting ended the session: no world and no inventory are left. */
    public static Boolean sessionEnded() {
        return Boolean.valueOf(GameCanvas.worldState == null && ResourceManager.buffLists == null);
    }

    // ---- death menu, shop and full-version unlock (SMS) ----

    /** A blow of the hero's whole HP lands, as a monster's does (Actor.takeDamage). */
    public static void killHero() {
        // Hit chance 0 and no attacker.
        GameCanvas.hero.takeDamage(GameCanvas.hero.hp, 0, null);
    }

    /** The first byte of RMS record "r" (the full-version unlock), -1 when there is none. */
    public static Integer recordR() {
        byte[] r = GameUtil.readRecord("r");
        return new Integer(r == null ? -1 : r[0]);
    }

    /** The world map's choice at the end of its walk: the old map is left and map id loads. */
    public static void travel(Integer id) {
        // mapLoading goes up first, so mapIs, playIdle and inPlay read false during the change.
        GameCanvas.mapLoading = true;
        GameCanvas.leaveMap();
        // The map id sits third in the script row; the other three entries are -1.
        GameCanvas.pendingScript = new short[] {-1, -1, id.shortValue(), -1};
        ((GameCanvas) scene()).advanceTransition();
    }

    // ---- story, tips, stage clear, world map ----

    /** Text of the story line on screen, "" when no story dialogue is open. */
    public static String dialogLine() throws Exception {
        Object d = ((GameCanvas) scene()).dialog;
        // currentEntry may be null, which reads as "".
        Object line = d == null ? null : field(d, "currentEntry");
        return line == null ? "" : (String) field(((unnamed.MenuWidget) line).pane, "text");
    }

    /** "type:portrait" of the story line on screen; portrait is its imagesById index, -1 none. */
    public static String dialogSpeaker() throws Exception {
        unnamed.MenuWidget line = (unnamed.MenuWidget) field(((GameCanvas) scene()).dialog, "currentEntry");
        Object image = field(line, "image");
        int index = -1;
        // Compares by identity; a missing image leaves -1.
        for (int i = 0; i < unnamed.ResourceManager.imagesById.length; ++i) {
            if (image != null && unnamed.ResourceManager.imagesById[i] == image) {
                index = i;
            }
        }
        return line.type + ":" + index;
    }

    /** Whether the story line on screen is fully shown. */
    public static Boolean dialogLineDone() throws Exception {
        Object d = ((GameCanvas) scene()).dialog;
        Object line = d == null ? null : field(d, "currentEntry");
        return Boolean.valueOf(line != null && ((unnamed.MenuWidget) line).pane.done);
    }

    public static void runScript(Integer id) {
        ((GameCanvas) scene()).runScript(id.intValue());
    }

    public static Boolean hasMark(Integer mark) {
        return Boolean.valueOf(unnamed.ResourceManager.containsFlag(mark.intValue()));
    }

    /** Runs row id of the game's tip table, as Actor's events do. */
    public static void tip(Integer id) {
        GameCanvas.showTip(unnamed.ResourceManager.getSoundRow(id.intValue()));
    }

    public static void tipRow(short[] row) {
        GameCanvas.showTip(row);
    }

    /** Text of the banner (MenuWidget 7020) on screen, "" when none. */
    public static String banner() throws Exception {
        // The UI's dialog field holds the banner.
        Object b = field(scene().ui, "dialog");
        return b == null ? "" : (String) field(((unnamed.MenuWidget) b).pane, "text");
    }

    public static Boolean bannerGone() throws Exception {
        return Boolean.valueOf(banner().length() == 0);
    }

    /** The hero strikes down the opponents on the map through the game's damage rule, all but standing of them. */
    public static void heroDefeats(Integer standing) {
        java.util.Vector actors = GameCanvas.worldState.actors;
        int left = standing.intValue();
        // Walks from the end of the list, so the first standing matching opponents met, the last
        // ones in the list, are spared. left only counts living opponents of kind 3.
        for (int i = actors.size() - 1; i > -1; --i) {
            unnamed.Actor a = (unnamed.Actor) actors.elementAt(i);
            if (a.kind == 3 && a.state == 0 && a.side != GameCanvas.hero.side && left-- <= 0) {
                a.takeDamage(a.hp, 0, GameCanvas.hero);
            }
        }
    }

    public static String topString(String name) throws Exception {
        // A null field reads as "null".
        return String.valueOf(field(scene().ui.widgets.lastElement(), name));
    }

    /** {dx, dy} from the world map's cursor to the node of the given map. */
    public static int[] cursorGap(Integer mapId) throws Exception {
        Object m = scene().ui.widgets.lastElement();
        short[] ids = (short[]) field(m, "levelIds");
        short[][] nodes = (short[][]) field(m, "nodePoints");
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == mapId.intValue()) {
                // Node minus cursor, so a positive dx means the node lies right of the cursor.
                return new int[] {nodes[i][0] - ((Integer) field(m, "cursorX")).intValue(),
                        nodes[i][1] - ((Integer) field(m, "cursorY")).intValue()};
            }
        }
        // null when the map is not one of the world map's nodes.
        return null;
    }

    public static Boolean mapIs(Integer id) {
        return Boolean.valueOf(!GameCanvas.mapLoading && GameCanvas.worldState != null
                && GameCanvas.worldState.mapId == id.intValue());
    }

    public static Boolean mapCached(Integer id) {
        // The cache is keyed by Integer.
        return Boolean.valueOf(GameCanvas.mapCache.containsKey(new Integer(id.intValue())));
    }

    /** The hero object and its progress, to tell whether a map change kept them. */
    public static String heroIdentity() {
        unnamed.Actor h = GameCanvas.hero;
        return System.identityHashCode(h) + " L" + h.level + " xp" + h.xp + " hp" + h.maxHp
                + " in world " + GameCanvas.worldState.actors.contains(h);
    }

    /** Whether the map file passes the game's map check (GameEngine.loadBytes). */
    public static Boolean mapFileAccepted(String path) {
        return Boolean.valueOf(unnamed.GameEngine.loadBytes(path, -1) != null);
    }

    // ---- play a map ----

    /** The hero: x, y, hp, maxHp, level, xp. */
    public static int[] heroStats() {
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
        // A child counts as the spark when its x is strictly inside the unit's width and its y is
        // within 8 px of the unit's feet.
        for (int i = 0; a.children != null && i < a.children.size(); ++i) {
            UnitSprite e = (UnitSprite) a.children.elementAt(i);
            if (e.getX() > a.getX() && e.getX() < a.getX() + a.getWidth() && Math.abs(e.getY() - a.getY() - a.getHeight()) < 8) {
                spark = 1;
            }
        }
        // A non-null popups is read as a popup showing.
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
        // Hero x = unit x - hero width - gap, so the hero's right edge ends gap px left of the
        // unit; y lines the feet up.
        heroAt(new Integer(m.getX() - GameCanvas.hero.getWidth() - gap.intValue()),
                new Integer(m.getY() + m.getHeight() - GameCanvas.hero.getHeight()), hp);
        GameCanvas.hero.sprite.facing = 0;
    }

    public static void heroAt(Integer x, Integer y, Integer hp) {
        GameCanvas.hero.setX(x.intValue());
        GameCanvas.hero.setY(y.intValue());
        // HP is set as given, with no cap at maxHp.
        GameCanvas.hero.hp = hp.intValue();
    }

    /**
     * Written by the watcher thread and read by combo.
     */
    static int comboStep = 0;

    /** For the next 10 s, keeps the highest step the hero's combo reaches (a step lasts one blow). */
    public static void watchCombo() {
        comboStep = 0;
        new Thread() {
            public void run() {
                // 1000 rounds of 10 ms, about 10 s; an interrupt ends the watch early.
                for (int i = 0; i < 1000; ++i) {
                    // Keeps the highest value, not the last one.
                    comboStep = Math.max(comboStep, GameCanvas.hero.comboSteps[0]);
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
        // score doubles as the combo counter.
        return new int[]{ScoreBoard.score, comboStep};
    }

    /** The text of the message BaseScreen.showMessage put up last, "" for none. */
    public static String message() throws Exception {
        return BaseScreen.currentMessage == null ? "" : (String) field(BaseScreen.currentMessage, "text");
    }

    /** Hero skill i: 1 when learned, its cooldown left and its cooldown in frames. */
    public static int[] skill(Integer i) {
        // Skill i is element i of the hero's quests.
        StatRow q = (StatRow) GameCanvas.hero.quests.elementAt(i.intValue());
        return new int[]{q.learned ? 1 : 0, q.cooldownLeft, q.cooldownLength};
    }

    public static Boolean skillReady(Integer i) {
        return Boolean.valueOf(skill(i)[1] == 0);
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
        // True only when no kind-10 unit is left on the map at all.
        return Boolean.valueOf(units(new Integer(10))[0] == 0);
    }

    public static Boolean npcTalks() {
        return Boolean.valueOf(units(new Integer(2))[1] > 0);
    }

    /** A monster of map code 6003 built as the map builds its units, kept off the map. */
    static Actor monster() {
        // Set as the map sets them, before resetStats and loadSprite build the unit.
        Actor a = new Actor();
        a.spawnId = 6003;
        a.baseSpawnId = 6003;
        a.modelId = 3;
        a.kind = 3;
        a.side = 1;
        a.resetStats();
        a.loadSprite();
        // Never added to the world's actors, so the map is untouched.
        return a;
    }

    /**
     * Damage and hit chance (Actor.calcDamage, takeDamage): min 10, max 20 at percent 200 against
     * defence 2500 (half of GameUtil.timeout), against defence 0, a certain critical hit, the hp
     * the critical hit takes, and the action a blow leaves with hit chance 100 and with 0.
     */
    public static int[] damageRules() {
        Actor attacker = monster();
        Actor target = monster();
        attacker.minDamage = 10;
        attacker.maxDamage = 20;
        // critChance 0 keeps the first two results free of critical hits.
        attacker.critChance = 0;
        target.defence = 2500;
        int plain = attacker.calcDamage(target, 200);
        target.defence = 0;
        int noDefence = attacker.calcDamage(target, 200);
        // Defence goes back to 2500 so the critical hit is measured the same way as the plain one.
        target.defence = 2500;
        attacker.critChance = 100;
        int crit = attacker.calcDamage(target, 200);
        // HP 100 so the HP left reads as 100 minus the critical damage.
        target.hp = 100;
        target.takeDamage(crit, 0, attacker);
        int afterCrit = target.hp;
        // The action after a blow with hit chance 0; the next blow does 1 damage with hit chance
        // 100.
        int calm = target.sprite.action;
        target.takeDamage(1, 100, attacker);
        return new int[]{plain, noDefence, crit, afterCrit, calm, target.sprite.action};
    }

    /** Battle.probeMove of a monster (28 x 32) whose box is at x, y, stepping 6 px in direction dir. */
    public static Integer probeMove(Integer x, Integer y, Integer dir) {
        Actor a = monster();
        a.setX(x.intValue());
        a.setY(y.intValue());
        // The step is always 6 px.
        return new Integer(GameCanvas.worldState.probeMove(a, 6, dir.intValue()));
    }

    /**
     * Experience (Actor.checkLevelUp, ResourceManager.getLevelXp): the hero at level 1 with xp
     * gets gain from a kill; returns the xp needed for level 2, then level, xp and maxHp after.
     * The hero's level and xp are put back.
     */
    public static int[] levelAfterKill(Integer xp, Integer gain) {
        Actor h = GameCanvas.hero;
        // Level and xp are put back and stats rebuilt, so the hero leaves as it came.
        int level = h.level, had = h.xp;
        h.level = 1;
        // Stats are rebuilt at level 1, so maxHp is level 1's before the kill.
        h.resetStats();
        h.xp = xp.intValue();
        Actor dead = monster();
        dead.xp = gain.intValue();
        dead.checkLevelUp();
        // Read before anything is put back.
        int[] r = {ResourceManager.getLevelXp(2), h.level, h.xp, h.maxHp};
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
        // 10 s in frames: with a frame delay of 50 ms that is 200, and the loop then runs 201
        // updates.
        int frames = 10 * 1000 / GameCanvas2.frameDelay;
        for (int i = 0; i <= frames; ++i) {
            a.update();
        }
        int last = a.minDamage;
        a.update();
        return new int[]{before, with, last, a.minDamage, a.buffs.size()};
    }

    // ---- items, skills and buffs ----

    /** Gives the potion of quick slot 0 (item 3) HP and MP costs in percent of the maxima; the hero gets mp. */
    public static void potionCosts(Integer hpCost, Integer mpCost, Integer mp) {
        // findBuff answers null when the hero holds no item 3, so a potion must be given first.
        ProgressBar potion = ResourceManager.findBuff(3);
        // minLevel and maxLevel serve as the HP and MP costs in percent.
        potion.minLevel = hpCost.shortValue();
        potion.maxLevel = mpCost.shortValue();
        GameCanvas.hero.mp = mp.intValue();
    }

    /** The potion (item 3) needs n of item id (itemTable columns 10 and 11; id -1: none). */
    public static void potionNeeds(Integer id, Integer n) {
        // Row 2 of itemTable is item 3, since rows start at item 1.
        ResourceManager.itemTable[2][10] = id.shortValue();
        ResourceManager.itemTable[2][11] = n.shortValue();
    }

    /** No item or skill cast is under way (Actor.pendingCast). */
    public static Boolean castDone() {
        return Boolean.valueOf(Actor.pendingCast == null);
    }

    /** Starts drinking the potion (item 3) with a cast time of the given frames; answers the frame count. */
    public static Integer castPotion(Integer frames) {
        // One potion is given so findBuff(3) finds a stack.
        give(new Integer(3), new Integer(1));
        Actor.castTarget = GameCanvas.hero;
        Actor.castTimer = frames.intValue();
        // pendingCast goes last because castDone keys on it, so target and timer are in place
        // first.
        Actor.pendingCast = ResourceManager.findBuff(3);
        return new Integer(GameCanvas2.frameCount);
    }

    public static Integer frameCount() {
        return new Integer(GameCanvas2.frameCount);
    }

    /** Units painted on screen now besides the hero (alive, inside the view). */
    public static Integer unitsInView() {
        int n = 0;
        for (int i = 0; i < GameCanvas.worldState.actors.size(); ++i) {
            Actor a = (Actor) GameCanvas.worldState.actors.elementAt(i);
            int x = a.getX() - GameCanvas.worldState.getScrollX(), y = a.getY() - GameCanvas.worldState.getScrollY();
            // Counts units overlapping the screen in scroll-relative coordinates; dead (state 2)
            // and inactive units are left out.
            if (a != GameCanvas.hero && a.active && a.state != 2 && x + a.getWidth() >= 0 && x < GameCanvas2.scaledWidth
                    && y + a.getHeight() >= 0 && y < GameCanvas2.scaledHeight) {
                ++n;
            }
        }
        return new Integer(n);
    }

    /**
     * Buffs, damage and shots of a monster whose min damage equals its max (10): its damage at 200%
     * against defence 2500, the buffs it has after it casts buff 1 (no damage fields) on itself,
     * its walk step before and after another monster gives it a buff of +3 to attribute 20, and the
     * bonus a bonus shot (rules[11], frame rules[12]) carries when 7 is pending.
     */
    public static int[] evenMonster() {
        Actor a = monster();
        a.minDamage = 10;
        a.maxDamage = 10;
        a.critChance = 0;
        Actor target = monster();
        target.defence = 2500;
        target.minDamage = 10;
        target.maxDamage = 20;
        int damage = a.calcDamage(target, 200);
        a.applyBuff(1, 1, a, a);
        int buffs = a.buffs == null ? 0 : a.buffs.size();
        int step = a.moveSpeed;
        // A copy of the first row of group 0, so the table's own row is untouched.
        short[] speed = (short[]) ((short[][]) ResourceManager.groupVectors.elementAt(0))[0].clone();
        speed[4] = 2;
        speed[8] = 0;
        speed[20] = 3;
        short[][] group = {speed};
        // The group is added at the end, so its buff id is the new size, as ids count from 1. With
        // four groups, this one is buff 5.
        ResourceManager.groupVectors.addElement(group);
        try {
            a.applyBuff(ResourceManager.groupVectors.size(), 1, a, target);
        } finally {
            // Removed again even if applyBuff throws.
            ResourceManager.groupVectors.removeElement(group);
        }
        int faster = a.moveSpeed;
        // Cloned so the rules shared with other units stay as they are.
        a.rules = (short[]) a.rules.clone();
        a.rules[11] = 1;
        a.rules[12] = 2;
        a.pendingBonus = 7;
        a.sprite.action = 13;
        // The list may not exist yet.
        if (GameCanvas.projectiles == null) {
            GameCanvas.projectiles = new Vector();
        }
        int bonus;
        // While the list's lock is held, code that also locks it cannot see the shot between
        // triggerAction adding it and its removal here.
        synchronized (GameCanvas.projectiles) {
            a.triggerAction(2);
            // The newest shot is the one triggerAction just added.
            unnamed.Projectile shot = (unnamed.Projectile) GameCanvas.projectiles.lastElement();
            GameCanvas.projectiles.removeElement(shot);
            bonus = shot.bonus;
        }
        return new int[]{damage, buffs, step, faster, bonus};
    }

    // ---- resources, drawing and sound ----

    /** Colour of pixel (x, y) of an image, alpha included. */
    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] p = new int[1];
        // getRGB gives ARGB, with alpha in the top byte.
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    static javax.microedition.lcdui.Image white(int w, int h) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /**
     * BitmapFont draws U+4E00 (index entry 0: no glyph) then U+4E01 (glyph 0, all set), 8 x 8, in
     * black on white: whether the second came out.
     */
    public static Boolean hanText() {
        unnamed.BitmapFont font = new unnamed.BitmapFont();
        font.hanWidth = 8;
        font.hanHeight = 8;
        font.hanIndex = new byte[] {0, 0, 0, 1};
        font.hanBits = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
        javax.microedition.lcdui.Image image = white(16, 8);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0);
        font.drawText(g, "\u4e00\u4e01", 0, 0);
        // x 12, y 4 lies in the second 8-px cell; opaque black is 0xFF000000.
        return Boolean.valueOf(pixel(image, 12, 4) == 0xFF000000);
    }

    /** The clip that GraphicsUtil.setClip leaves: x, y, width, height. */
    public static int[] clipAfterSetClip(Integer x, Integer y) {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(64, 64).getGraphics();
        unnamed.GraphicsUtil.setClip(g, x.intValue(), y.intValue(), 20, 10);
        return new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }

    /**
     * Scene image 18 (16 x 16) tiled over 48 x 48 on white, in bounds 48 x 32: 1 for each of the
     * three columns whose top tile got painted.
     */
    public static int[] tiledColumns() {
        javax.microedition.lcdui.Image image = white(64, 64);
        unnamed.GraphicsUtil.drawTiledImage(image.getGraphics(), (short) 18, 0, 0, 48, 48, 0, 0, 48, 32);
        int[] r = new int[3];
        for (int i = 0; i < 3; ++i) {
            // Samples x 8, 24 and 40 at y 8, the middle of each top tile; anything not white
            // counts as painted.
            r[i] = (pixel(image, 8 + 16 * i, 8) & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        return r;
    }

    /** Sprite 239 as a link-table row [colour hi, lo, w, h, sheet, 255], the row put back after. */
    static short[] spriteRow(short hi, short lo, short w, short h, short sheet) {
        // The old row is returned so the caller can put it back, as colourBoxSprite and
        // sheetSceneImage do in finally.
        short[] row = ResourceManager.linkTable[239];
        ResourceManager.linkTable[239] = new short[] {hi, lo, w, h, sheet, 255};
        return row;
    }

    /** A colour-box sprite (sheet -1) of 4 x 3 in red: its width, height and colour. */
    public static int[] colourBoxSprite() {
        short[] row = spriteRow((short) 0xFF, (short) 0, (short) 4, (short) 3, (short) -1);
        try {
            javax.microedition.lcdui.Image box = ResourceManager.getSpriteImage((short) 239).image;
            // Alpha is masked off before the colour is compared.
            return new int[] {box.getWidth(), box.getHeight(), pixel(box, 1, 1) & 0xFFFFFF};
        } finally {
            ResourceManager.linkTable[239] = row;
        }
    }

    /** A scene image of 10 x 5 over sheet 13 (the red HP bar): its width, height and colour. */
    public static int[] sheetSceneImage() {
        short[] row = spriteRow((short) 0, (short) 0, (short) 10, (short) 5, (short) 13);
        try {
            javax.microedition.lcdui.Image scene = ResourceManager.getSceneImage((short) 239, false);
            return new int[] {scene.getWidth(), scene.getHeight(), pixel(scene, 5, 2) & 0xFFFFFF};
        } finally {
            ResourceManager.linkTable[239] = row;
        }
    }

    /** An MP3 sound (the device gives its player no volume control) opens, plays and stops. */
    public static Boolean soundWithoutVolumeControl() {
        SoundPlayer sound = new SoundPlayer();
        sound.open(new java.io.ByteArrayInputStream(new byte[] {-1, -5, -112, 0, 0, 0, 0, 0}), "audio/mpeg", 1);
        sound.play();
        sound.stop();
        // TRUE whenever open, play and stop complete without throwing.
        return Boolean.TRUE;
    }

    /** Hero image 1 for a level-1 equipment variant and for level 0 (as FrameAnimation asks). */
    public static Boolean leveledImageLoads() {
        unnamed.GameImage leveled = ResourceManager.getImage((short) 1, (short) 2, 1);
        // Levels 1 and 0 must give back the same object.
        return Boolean.valueOf(leveled != null && leveled.image != null && leveled == ResourceManager.getImage((short) 1, (short) 2, 0));
    }

    /**
     * A 70-frame action whose frame 65 moves (5, -3) and the others not: the move that advancing
     * from frame 64 to 65 makes.
     */
    public static int[] moveIntoFrame65() {
        unnamed.DrawScript script = new unnamed.DrawScript();
        script.actionFrames = new short[] {0, 69};
        script.frames = new short[70 * 4];
        // Four shorts per frame, with columns 2 and 3 holding the move: 65 * 4 + 2 = 262.
        script.frames[65 * 4 + 2] = 5;
        script.frames[65 * 4 + 3] = -3;
        script.partLists = new short[] {0, 0};
        final int[] moved = new int[2];
        unnamed.FrameAnimation anim = new unnamed.FrameAnimation(script) {
            protected void moveBy(int dx, int dy) {
                moved[0] += dx;
                moved[1] += dy;
            }

            protected byte getFlip() {
                return 0;
            }

            protected void onAnimationEnd(int action) {
            }

            protected void onFrameEnd(int action, int frame) {
            }

            protected void onStep(int id, int frame) {
            }

            protected void onCycleEnd() {
            }
        };
        anim.setAction((short) 0);
        // From frame 64, one advance enters frame 65 and applies its move.
        anim.frameIndex = 64;
        anim.advance();
        return moved;
    }

    /** getLevelXp of item 3 with price halves hi, lo (stageData[0][2] cols 9, 10, put back after). */
    public static Integer itemValue(Integer hi, Integer lo) {
        short[] row = ResourceManager.getStageRow(3, 0);
        // The row's own halves are put back in finally.
        short oldHi = row[9], oldLo = row[10];
        row[9] = hi.shortValue();
        row[10] = lo.shortValue();
        try {
            return new Integer(ResourceManager.getLevelXp(3));
        } finally {
            row[9] = oldHi;
            row[10] = oldLo;
        }
    }

    // ---- menus, key prompts, slot list and record names ----

    /** Pointer layouts on or off (GameCanvas2.pointerEnabled), as a touch phone would have them. */
    public static void setPointer(Boolean on) {
        GameCanvas2.pointerEnabled = on.booleanValue();
    }

    /** Opens a list of n long options over the scene, a dialog as the game shows them (MenuWidget 7099). */
    public static void showList(Integer n) {
        String[] items = new String[n.intValue()];
        for (int i = 0; i < items.length; ++i) {
            items[i] = "Option " + i + " of a list that is far too long to show all at once on the screen of a phone";
        }
        // One zero per item in the short array.
        scene().ui.showDialog(items, "Pick one", new short[items.length]);
    }

    /** getIndex of the topmost widget: the item a list has selected. */
    public static Integer topIndex() {
        return new Integer(((Widget) scene().ui.widgets.lastElement()).getIndex());
    }

    /**
     * The slot list (SaveSlotMenu 9001) laid out on a screen one pixel lower than its four rows
     * need: {slots shown, popup height, screen height}.
     */
    public static int[] slotListOnShortScreen() throws Exception {
        unnamed.SaveSlotMenu full = new unnamed.SaveSlotMenu(9001);
        full.init();
        // One pixel less than the four rows need.
        short h = (short) (full.panelHeight - 1);
        unnamed.SaveSlotMenu menu = new unnamed.SaveSlotMenu(9001);
        do { // the frame loop sets the height back from the screen's; lay out again if it did meanwhile
            GameCanvas2.scaledHeight = h;
            menu.init();
        } while (GameCanvas2.scaledHeight != h);
        // The height goes back to the screen's.
        GameCanvas2.scaledHeight = (short) GameCanvas2.screenHeight;
        return new int[]{((Number) field(menu, "slotCount")).intValue(), menu.panelHeight, h};
    }

    /** Saves the byte 7 under the record name and reads it back (-1: nothing found), then deletes it. */
    public static Integer recordRoundTrip(String name) {
        GameUtil.saveRecord(name, new byte[]{7});
        byte[] read = GameUtil.readRecord(name);
        // Deleted whether or not the read found it.
        GameUtil.deleteRecord(name);
        return new Integer(read == null ? -1 : read[0]);
    }
}
