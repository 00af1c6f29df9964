package com.lanmera;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Actor;
import unnamed.Battle;
import unnamed.ChapterScreen;
import unnamed.ChoiceScreen;
import unnamed.GameEngine;
import unnamed.GameUtil;
import unnamed.GraphicsUtil;
import unnamed.LevelMapScreen;
import unnamed.MapData;
import unnamed.ProgressBar;
import unnamed.Projectile;
import unnamed.ResourceManager;
import unnamed.SaveManager;
import unnamed.ScoreBoard;
import unnamed.StatRow;
import unnamed.StatsPanel;
import unnamed.UnitSprite;
import unnamed.Widget;

/**
 * Man hinh choi game: the map (Battle), its units, shots and effects, the HUD and the UI. The
 * session state is static, so a save, a load and the units reach it without the instance.
 */
public final class GameCanvas extends BaseScreen {
    public static Actor hero = null; // nhan vat nguoi choi
    public static Battle worldState = null; // ban do hien tai
    public static UnitSprite panel = null;
    public static Actor controlled = null; // unit taking the keys instead of the hero
    public static Vector projectiles = null;
    public static Vector pendingActions = null;
    public static short[] pendingScript = null; // {-1, -1, map id, entry} chosen on the world map
    /**
     * Units of maps left this session, by map id, so a map visited again keeps its state.
     */
    public static Hashtable mapCache = new Hashtable();
    /**
     * True while a save runs or a map is left and loaded: the world is neither updated nor painted
     * and only an open widget takes keys.
     */
    public static boolean mapLoading = false;
    /**
     * The slot that a save writes and that a reload with mode 1 reads.
     */
    public static byte saveSlot = 0;
    public static byte mode = 0; // 1 = reload saveSlot in place
    public static int routeStep = 0;
    /**
     * Frames played on this map. The results turn it into seconds.
     */
    public static int elapsedTicks = 0;
    public static int tienDanCount = 0; // Tien Dan picked up
    public static int panelEffectId = -1;
    public static Object popup = null; // results waiting for the dying units
    public static Object routeInfo = null; // set on maps picked on the world map
    public static boolean gemHintPending = true; // the gem hint is still to show
    private static Actor focus = null; // the unit the player hit last
    public ChapterScreen dialog = null;
    private ScoreBoard scoreBoard = new ScoreBoard();

    public GameCanvas() {
        this.scoreBoard.init();
    }

    /**
     * Clears everything a session keeps. mapCache is emptied too, so every map is built fresh from
     * its own data again.
     */
    public static void resetSession() {
        worldState = null;
        mapCache.clear();
        pendingActions = null;
        pendingScript = null;
        panel = null;
        controlled = null;
        projectiles = null;
        focus = null;
        popup = null;
        routeInfo = null;
        panelEffectId = -1;
        routeStep = 0;
        elapsedTicks = 0;
        tienDanCount = 0;
        mode = 0;
        gemHintPending = true;
        ScoreBoard.score = 0;
        ScoreBoard.lastScore = 0;
        ScoreBoard.highScore = 0;
        ScoreBoard.displayTimer = 0;
        ResourceManager.flagTable = new short[2][0];
        ResourceManager.eventList.removeAllElements();
        ResourceManager.buffLists = null;
        ResourceManager.buffSlots = new ProgressBar[2];
        ResourceManager.upgradeLevels = new short[4];
        ResourceManager.rememberedLevel = 0;
    }

    public static void loadRouteAssets(int mapId) {
        ResourceManager.loadSceneResources(String.valueOf(mapId), true);
    }

    public static void leaveMap() {
        worldState.actors.removeElement(hero);
        // The hero is taken out before the units are kept. enterMap adds it again, and it would
        // otherwise be there twice.
        mapCache.put(new Integer(worldState.mapId), worldState.actors);
        worldState = null;
        projectiles = null;
        focus = null;
        ResourceManager.clearLoadedKeys();
        ResourceManager.loadedKeys.removeAllElements();
        System.gc();
    }

    /**
     * Starts the save of saveSlot; ShutdownThread closes the save menu when it is written.
     */
    public static void startSaveThread() {
        // This is set before the thread starts, so update and paint stop before the save touches
        // the session.
        mapLoading = true;
        new ShutdownThread().start();
    }

    /**
     * A tip row: kind 0 shows text row[1] as a banner; any other kind waits for a key
     * (ChoiceScreen), unless a key prompt is already up.
     */
    public static void showTip(short[] row) {
        if (row == null) {
            return;
        }
        GameEngine engine = GameCanvas2.getInstance().scene.ui;
        if (row[0] == 0) {
            engine.showMessage((short) 7020, ResourceManager.getConxText(row[1]));
        } else if (!engine.prompt.visible) {
            engine.prompt = new ChoiceScreen(row);
            engine.addSprite(engine.prompt);
        }
    }

    /**
     * Unit host casts skill id: its effect group (column 1, less 10000) is spawned on host with
     * the caster as owner.
     */
    public static void triggerEvent(Actor source, int id, Actor host, Vector target) {
        // The group is column 1 of the skill row mod 10000, so 10023 gives group 23. With no
        // source, the host owns the effect.
        host.spawnFromTable((short) 0, (byte) 0, (short) (StatRow.getTableShort((short) id, (byte) 1) % 10000), 1, id, 0,
                source != null ? source : host, target);
    }

    public static void triggerQuestEvent(short id, Actor target, Vector out) {
        triggerEvent(hero, id, target, out);
    }

    public static void setFocus(Actor actor) {
        focus = actor;
    }

    public static void clearFocus(Actor actor) {
        if (focus == actor) {
            focus = null;
        }
    }

    public static void changeSide(Actor actor, byte side) {
        actor.side = side;
    }

    public static void castEffect(Actor source, Actor target, short buffId, short level, short chance) {
        // chance is a percentage, compared with a roll of randomInt(100, false).
        if (GameUtil.randomInt(100, false) < chance) {
            target.applyBuff(buffId, level, target, source);
        }
    }

    /**
     * New game: builds the hero and enters its first map.
     */
    public final void openHome(int mapId) {
        hero = new Actor();
        hero.spawnId = 1; // SaveManager resolves id 1 to the hero
        // Its kind stays 0: Actor.onInput stops a unit of kind 0 at blocked tiles and steers it
        // round them, where fighting units (kind 3) walk over them.
        hero.resetStats();
        hero.loadSprite();
        this.enterMap(mapId, -1, null);
    }

    /**
     * Builds map mapId. units are the saved units of a load; without them the units of an earlier
     * visit come back, or the map's own are spawned and its story runs. Entry -1 puts the hero on
     * the map's start point; otherwise it keeps its position.
     */
    public final void enterMap(int mapId, int entry, Vector units) {
        // Units handed in win over the cache, so a load ignores any earlier visit to the map.
        Vector saved = (units != null) ? units : (Vector) mapCache.get(new Integer(mapId));
        worldState = new Battle();
        worldState.setMap(mapId, false);
        worldState.renderMap(null);
        if (saved != null) {
            // The saved vector itself becomes the map's list, and the hero is added to it below.
            worldState.actors = saved;
        } else {
            MapData map = worldState.map;
            for (int i = 0; i < map.sprites.size(); ++i) {
                short[] spawn = (short[]) map.sprites.elementAt(i);
                // Monsters, built as Actor.summonGroup builds its units.
                Actor actor = new Actor();
                actor.spawnId = spawn[3];
                actor.baseSpawnId = spawn[3];
                actor.modelId = spawn[0];
                actor.kind = 3;
                actor.side = 1;
                // Each monster gets its own delay, 10 plus a roll, so a group does not all strike
                // on the same frame.
                actor.attackDelay = (short) (GameUtil.randomInt(20, false) + 10);
                actor.resetStats();
                actor.loadSprite();
                // This runs after resetStats and loadSprite have read the table id, which
                // baseSpawnId keeps. The first spawn gets id + 20000 and the second + 40000, so no
                // two spawns share an id.
                actor.spawnId += (i + 1) * 20000;
                actor.posX = spawn[1];
                actor.posY = spawn[2];
                this.place(actor, spawn);
            }
            for (int i = 0; i < map.items.size(); ++i) {
                short[] spawn = (short[]) map.items.elementAt(i);
                // Items lying on the map, built as Actor's loot drops.
                Actor actor = new Actor();
                actor.kind = 10;
                actor.spawnId = spawn[0];
                actor.modelId = ProgressBar.getValue(spawn[0], 38);
                actor.loadSprite();
                this.place(actor, spawn);
            }
            for (int i = 0; i < map.effects.size(); ++i) {
                short[] spawn = (short[]) map.effects.elementAt(i);
                // Characters who talk (Actor.findNearby, kind 2).
                Actor actor = new Actor();
                actor.kind = 2;
                actor.modelId = spawn[0];
                actor.loadSprite();
                this.place(actor, spawn);
            }
        }
        // The hero is added last, after the map's units or the saved ones.
        worldState.actors.addElement(hero);
        if (entry == -1) {
            worldState.spawnPlayer(hero);
        }
        this.restartMapMusic();
        // The story runs only on a first visit. A return or a load does not play it again.
        if (saved == null) {
            this.runScript(mapId);
        }
    }

    private void place(Actor actor, short[] spawn) {
        actor.setX(spawn[1]);
        actor.setY(spawn[2]);
        worldState.actors.addElement(actor);
    }

    /**
     * Restarts the music of the current map (statTable column 9).
     */
    public final void restartMapMusic() {
        BaseScreen.stopAllSounds();
        // mapId counts from 1, so map 1 reads row 0.
        BaseScreen.playSound(ResourceManager.statTable[worldState.mapId - 1][9], true);
    }

    /**
     * Runs on InitThread: reloads saveSlot in place when mode is 1, otherwise enters the map
     * chosen on the world map.
     */
    public final void loadScene() {
        if (mode == 1) {
            // leaveMap needs worldState, so it runs before resetSession. resetSession then empties
            // the cache that leaveMap has just filled, and sets mode back to 0 so update starts no
            // second reload.
            leaveMap();
            resetSession();
            SaveManager.loadSlot(this, saveSlot);
            this.ui.hud.flush();
        } else {
            loadRouteAssets(pendingScript[2]);
            this.enterMap(pendingScript[2], pendingScript[3], null);
            // The row outlives pendingScript as the route of this map.
            routeInfo = pendingScript;
            pendingScript = null;
        }
        // Cleared only at the end, so update and paint wait for the whole load.
        mapLoading = false;
    }

    /**
     * The world map has closed after its walk: the chosen map loads.
     */
    public final void advanceTransition() {
        new InitThread(this).start();
    }

    /**
     * After the results: the world map opens while PrepareThread frees the finished map.
     */
    public final void startRoute() {
        LevelMapScreen levelMap = new LevelMapScreen(worldState.mapId);
        levelMap.init();
        this.ui.addSprite(levelMap);
        // The world stops while PrepareThread frees it. The level map, being a widget, still takes
        // keys.
        mapLoading = true;
        new PrepareThread(this).start();
    }

    /**
     * Runs story dialogue id (/s/da<id>.dat).
     */
    public final void runScript(int id) {
        ChapterScreen story = new ChapterScreen();
        story.chapterNumber = (short) id;
        story.init();
        // On the widget stack first: keyPressed counts a dialog that is not on it as closed.
        this.ui.addSprite(story);
        this.dialog = story;
    }

    /**
     * When no opponent of the hero is left standing, the results (StatsPanel) wait for the dying
     * units and then show.
     */
    public final void checkObjectives() {
        for (int i = 0; i < worldState.actors.size(); ++i) {
            Actor actor = (Actor) worldState.actors.elementAt(i);
            // A standing, active fighting unit on another side keeps the map going. Category 23
            // units do not count.
            if (actor.kind == 3 && actor.state == 0 && actor.active && actor.side != hero.side && actor.category != 23) {
                return;
            }
        }
        StatsPanel results = new StatsPanel();
        results.subtitle = ResourceManager.messages[worldState.mapId - 1];
        results.attack = (short) ScoreBoard.highScore;
        // Frames to seconds: 600 frames at a frameDelay of 50 ms give 30 s.
        results.time = elapsedTicks * GameCanvas2.frameDelay / 1000;
        results.coins = (short) tienDanCount;
        results.init();
        // The results are built now, but update shows them only once no unit is dying.
        popup = results;
    }

    /**
     * A one-shot effect at world point (x, y), the middle of its bottom edge.
     */
    public final void spawnEffect(int id, int x, int y, byte facing) {
        UnitSprite effect = new UnitSprite(id, this, -1);
        effect.facing = facing;
        effect.setX(x);
        effect.setY(y);
        // paint walks children under the same lock.
        synchronized (this.children) {
            this.children.addElement(effect);
        }
    }

    public final void onSpriteEvent(UnitSprite sprite) {
        this.children.removeElement(sprite);
    }

    public final void update() {
        if (mapLoading) {
            return;
        }
        // The reload starts once. mapLoading is set first, so the next frames return above.
        if (mode == 1) {
            mapLoading = true;
            new InitThread(this).start();
            return;
        }
        ++elapsedTicks;
        // Cooldowns run down one a frame: those of the hero's skills and of the items it carries.
        for (int i = 0; i < hero.quests.size(); ++i) {
            StatRow skill = (StatRow) hero.quests.elementAt(i);
            if (skill.cooldownLeft > 0) {
                --skill.cooldownLeft;
            }
        }
        if (ResourceManager.buffLists != null) {
            for (int i = 0; i < ResourceManager.buffLists[0].size(); ++i) {
                ProgressBar item = (ProgressBar) ResourceManager.buffLists[0].elementAt(i);
                if (item.cooldownLeft > 0) {
                    --item.cooldownLeft;
                }
            }
        }
        Vector actors = worldState.actors;
        // Walked from the end, so a unit removed during its update shifts only units already
        // visited.
        for (int i = actors.size() - 1; i > -1; --i) {
            Actor actor = (Actor) actors.elementAt(i);
            actor.update();
            // Only standing fighting units think. The hero and the controlled unit move by keys.
            if (actor.kind == 3 && actor.state == 0 && actor != hero && actor != controlled) {
                think(actor);
            }
        }
        hero.findNearby();
        if (projectiles != null) {
            // paint reads the same vector under this lock.
            synchronized (projectiles) {
                for (int i = projectiles.size() - 1; i > -1; --i) {
                    // A shot whose update returns true is dropped.
                    if (((Projectile) projectiles.elementAt(i)).update(actors)) {
                        projectiles.removeElementAt(i);
                    }
                }
            }
        }
        if (popup != null) {
            // The results wait until no unit is dying.
            for (int i = 0; i < actors.size(); ++i) {
                if (((Actor) actors.elementAt(i)).state == 1) {
                    return;
                }
            }
            this.ui.addSprite((Widget) popup);
            popup = null;
        }
    }

    /**
     * A unit goes for its target (enemy: the unit that hit it, or the first opponent within
     * sightRange) and attacks it in reach. idleTicks counts the frames since its last attack; it
     * attacks again after attackDelay of them.
     */
    private static void think(Actor actor) {
        // This counts every frame, even while an animation runs.
        ++actor.idleTicks;
        // Attacking, hit or knocked down: the animation has to end first.
        if (actor.sprite.action > 2) {
            return;
        }
        Actor target = actor.enemy;
        // The old enemy is kept only while it stands and is still on another side, which
        // changeSide can alter.
        if (target == null || target.state != 0 || target.side == actor.side) {
            target = null;
            for (int i = 0; i < worldState.actors.size(); ++i) {
                Actor other = (Actor) worldState.actors.elementAt(i);
                // The first match in list order is taken, not the nearest.
                if ((other.kind == 3 || other == hero) && other.state == 0 && other.active && other.side != actor.side
                        && actor.inRange(other, 0, actor.sightRange, actor.sightRange, false)) {
                    target = other;
                    break;
                }
            }
            actor.enemy = target;
        }
        if (target == null) {
            if (actor.sprite.action != 0) {
                // With nothing to chase, a moving unit gets key 12 released, as keyReleased does
                // for the player.
                actor.processInput(-1, 12);
            }
            return;
        }
        // dx runs between the centres and dy between the bottom edges. A target centred at 110 and
        // a unit centred at 70 give dx 40.
        int dx = target.getX() + target.getWidth() / 2 - (actor.getX() + actor.getWidth() / 2);
        int dy = target.getY() + target.getHeight() - (actor.getY() + actor.getHeight());
        // Reach is the flight of the unit's shot (Projectile); without one only contact counts.
        int reach = (actor.rules == null) ? 0 : actor.rules[4] + actor.rules[5];
        // The unit attacks only while facing the target; facing 1 goes with a target to the left.
        if ((actor.sprite.facing == 1) == (dx < 0) && actor.inRange(target, actor.getHeight() - 12, reach, 24, true)) {
            if (actor.sprite.action != 0) {
                actor.processInput(-1, 12);
            }
            if (actor.idleTicks > actor.attackDelay) {
                actor.handleInput(-1, 18, false);
            }
        } else if (Math.abs(dy) > 8) {
            actor.handleInput(-1, (dy < 0) ? 13 : 17, false);
        } else {
            actor.handleInput(-1, (dx < 0) ? 12 : 15, false);
        }
    }

    public final void paint(Graphics g) {
        if (mapLoading) {
            // While loading, the screen is filled with colour 0 instead of the world.
            GraphicsUtil.fillRectChecked(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
        } else {
            worldState.paintWorld(g);
            int scrollX = worldState.getScrollX();
            int scrollY = worldState.getScrollY();
            GraphicsUtil.clipToDisplay(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
            // A local copy is taken because leaveMap may set projectiles to null meanwhile. The
            // lock is on the copy.
            Vector shots = projectiles;
            if (shots != null) {
                synchronized (shots) {
                    for (int i = 0; i < shots.size(); ++i) {
                        ((Projectile) shots.elementAt(i)).paint(g, scrollX, scrollY);
                    }
                }
            }
            synchronized (this.children) {
                for (int i = this.children.size() - 1; i > -1; --i) {
                    UnitSprite effect = (UnitSprite) this.children.elementAt(i);
                    // Effects hold map positions; the view's scroll is their origin.
                    effect.setPosition(-scrollX, -scrollY);
                    effect.draw(g);
                }
            }
            // The effects have changed the clip, so the full screen is set again for the HUD.
            GraphicsUtil.clipToDisplay(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
            this.scoreBoard.paint(g);
            hero.paintStatusIcons(g, 4, this.scoreBoard.panelHeight + 24);
            Actor target = focus;
            if (target != null) {
                // HP bar and buffs of the unit the player hit last.
                int x = (GameCanvas2.scaledWidth - ResourceManager.linkTable[13][2]) / 2;
                GraphicsUtil.drawBarImage(g, 13, x, 4, target.hp, target.maxHp);
                GraphicsUtil.clipToDisplay(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                target.paintStatusIcons(g, x, 8 + ResourceManager.linkTable[13][3]);
            }
            this.ui.hint.paint(g);
        }
        // Drawn last, so widgets lie over the world and the HUD.
        super.paint(g);
    }

    /**
     * BaseScreen.showMessage text stays up for GameUtil.timeout ms.
     */
    public final void paintOverlay(Graphics g) {
        if (currentMessage != null) {
            // Both times are in ms.
            if (GameCanvas2.lastFrameTime - messageTime > GameUtil.timeout) {
                currentMessage = null;
            } else {
                currentMessage.paint(g);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // While loading, only an open widget takes keys.
        if (!mapLoading || this.ui.widgets.size() > 0) {
            // Widgets see the key first. Only a key they leave unhandled moves the unit.
            if (!this.ui.handleKey(keyCode) && !mapLoading) {
                ((controlled != null) ? controlled : hero).handleInput(keyCode, -1, false);
            }
        }
        if (this.dialog != null && (this.dialog.state == 2 || !this.ui.widgets.contains(this.dialog))) {
            // The story has ended, or a soft key has closed it: its rewards become marks (flagTable[1]).
            this.ui.widgets.removeElement(this.dialog);
            if (this.dialog.rewardIds != null) {
                for (int i = 0; i < this.dialog.rewardIds.length; ++i) {
                    // Each mark is added only once.
                    if (!ResourceManager.containsFlag(this.dialog.rewardIds[i])) {
                        ResourceManager.flagTable[1] = GameUtil.appendShort(ResourceManager.flagTable[1],
                                this.dialog.rewardIds[i]);
                    }
                }
            }
            this.dialog = null;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releases reach the unit only with no widget over play, and not while loading.
        if (!mapLoading && this.ui.isScreenClear()) {
            ((controlled != null) ? controlled : hero).processInput(keyCode, -1);
        }
    }
}
