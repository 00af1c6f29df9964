/*
 * Represents one unit on the battle map, whether the hero, a fighting unit, a talking figure or a
 * dropped pickup. It holds the unit's combat numbers, buff list, effect sprites and damage popups.
 * Each frame update() advances the sprite, runs skill-frame hits through applyCombatEffects and
 * ticks buff timers, while paintUnit draws the unit with its overlays, popups, health bar and the
 * shared cast bar. Commands pass through handleInput and onInput, which probe the map and move the
 * unit, and attacks flow from onAnimEvent or triggerAction into calcDamage and takeDamage.
 * recalcStats rebuilds the live stats from the base arrays that setStat writes, folding in each
 * active buff, and the static pendingCast, castTimer and castTarget hold a single cast that counts
 * down only while the hero is painted.
 */
package unnamed;

import com.lanmera.BaseScreen;
import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Skill entries (StatRow) of the hero. takeDamage scans them for tips and checkLevelUp unlocks
     * those from index 2 on, so both need the list set on the hero before a unit is hit or
     * defeated.
     */
    public Vector quests = null;
    /**
     * Current hit points. heal, applyBuffHp and recalcStats cap it at maxHp, and takeDamage sets
     * it to 0 when it falls to 0 or below.
     */
    public int hp = 0;
    public int mp = 0;
    /**
     * Damage range rolled by calcDamage and by percent-based buff ticks in applyBuff. recalcStats
     * overwrites both from stats[0] and stats[1] plus buffs.
     */
    public int minDamage = 10;
    public int maxDamage = 100;
    public int defence;
    /**
     * Percent crit chance. calcDamage adds critCounter to it before comparing it with a
     * randomInt(100) roll.
     */
    public short critChance = 30;
    /**
     * Base movement added to the gauge term in getMoveStep, and the distance probeMove checks.
     * recalcStats rebuilds it from extraStats[1].
     */
    public short moveSpeed = 6;
    /**
     * Percent chance that this unit's hits stagger the target, passed on to takeDamage.
     * recalcStats sets it from extraBytes[0] plus buffs.
     */
    public byte staggerChance = 100;
    /**
     * Read from the hero as the percent chance that an event-52 hit in onAnimEvent knocks the
     * target down. recalcStats sets it from extraBytes[1].
     */
    public byte knockdownChance = 0;
    /**
     * Base minimum damage, maximum damage and defence, written through setStat indices 0 to 2 and
     * read by recalcStats.
     */
    public int[] stats = new int[3];
    /**
     * Base crit chance, move speed, gauge and top speed, written through setStat indices 10 to 13.
     */
    public short[] extraStats = new short[4];
    /**
     * Base stagger and knockdown chances, written through setStat indices 20 and 21.
     */
    public byte[] extraBytes = new byte[2];
    public int maxHp = 0;
    public int maxMp = 0;
    /**
     * Cap on the value getMoveStep returns. For a kind-3 unit it is reloaded from speedTable on
     * every call.
     */
    public short topSpeed = 8;
    /**
     * Counts non-critical hits since the last crit. Each miss raises the effective crit chance by
     * 1 until calcDamage lands a crit and resets it.
     */
    private byte critCounter = 0;
    /**
     * Acceleration accumulator for getMoveStep. Every 100 in the gauge adds one unit of movement.
     */
    public short gauge = 0;
    /**
     * Hero level. checkLevelUp stops handing out xp once it reaches 30.
     */
    public short level = 1;
    /**
     * Running total of damage received, not counting overkill. It is cleared when the death
     * animation ends.
     */
    public int damageTaken = 0;
    /**
     * For pickups (kind 10) the item id. For summoned units it is the unit id plus (i + 1000) *
     * 20000, as summonGroup adds it.
     */
    public int spawnId;
    public short baseSpawnId = 0;
    /**
     * Unit type as the code tests it. 3 is a fighting unit with a health bar, 10 a pickup, 2 a
     * figure with speech lines, 11 is returned by findNearby on contact, and 3 and 4 are hit by
     * the hero's melee events. Only kind 0 tries detours in onInput.
     */
    public byte kind = 0;
    /**
     * Sprite script id loaded by loadSprite. summonGroup derives it as the unit id modulo 6000.
     */
    public short modelId = 2;
    public short extraX = 0;
    public byte category = 0;
    /**
     * Team id. Units on the side of the controlled unit, or of the hero, get the ally marker and
     * health bar. Side 10 is never picked as a skill target.
     */
    public byte side = 0;
    /**
     * Index 0 is both the gauge increment per move step and the top speed of a kind-3 unit with no
     * enemy. Index 1 is that unit's top speed while it has an enemy.
     */
    public byte[] speedTable = { 10, 10, 10, 10, 10, 10 };
    /**
     * Only index 3 is read here. It is the reach within which pushing against a wall hurts
     * obstacle actors in onInput.
     */
    public short[] resistances = new short[4];
    /**
     * Reset to 0 whenever an attack or stagger action starts.
     */
    public long idleTicks = 0L;
    /**
     * Combo state. [0] is the step now playing, [1] the step queued by the attack key (-1 for
     * none), and [2] the count that [1] must stay below. Each actor gets its own array.
     */
    public byte[] comboSteps = defaultComboSteps();
    /**
     * Set by summonGroup to the map id at the time of summoning.
     */
    public int spawnTick = 0;
    /**
     * Variant argument passed to setAction and sprite painting. Only index 0 is read in this
     * class, and the constructor also sets index 1 to 1.
     */
    private short[] actionIds;
    public UnitSprite sprite;
    /**
     * Set to 1 for actors that take 10 damage when a unit keeps pushing against a wall near them.
     */
    public byte obstacle;
    /**
     * Seven damage popup slots, newest at index 0. takeDamage creates and shifts the array, and
     * paintUnit sets it back to null once every slot holds the filler value. Both work under a
     * lock on the array.
     */
    public int[] popups;
    /**
     * Life state. 0 is alive, 1 means hp has reached 0 and the death animation is playing, and 2
     * means that animation has ended.
     */
    public byte state;
    public int turn;
    /**
     * Current opponent. calcDamage on a null enemy yields 0, and for kind 3 it selects which
     * speedTable entry becomes top speed.
     */
    public Actor enemy;
    /**
     * Effect sprites owned by this unit. createChild creates the vector lazily and never adds a
     * second sprite with the same effect id.
     */
    public Vector children;
    /**
     * Direction used to walk around a blocked step, -1 while no detour is in use. onInput clears
     * it after a free step.
     */
    private byte detourDirection;
    /**
     * Detour used by updateDirection for a blocked horizontal move when turning is false.
     */
    private byte defaultDetour;
    /**
     * Stored position used by summonGroup and by the shift of frame action 11, then copied into
     * the sprite with setX and setY.
     */
    public short posX;
    public short posY;
    public short score;
    public short cooldown;
    /**
     * Inactive units are not painted, not hit by onAnimEvent or skill areas, and skipped by
     * findNearby.
     */
    public boolean active;
    /**
     * One pair per animation frame, used during action 5. The even entry is the x slide applied by
     * update, and the odd entry is the y offset applied when painting.
     */
    public short[] frameMoves;
    /**
     * Index into ResourceManager.flashImages, drawn under the unit during action 5. -1 disables
     * it.
     */
    public short effectImageId;
    public short[][] subTable;
    /**
     * Projectile rule row for ranged units. rules[2] is the frame that fires the attack
     * projectile, and rules[12] is the frame for the bonus projectile that rules[11] enables.
     * While this is set, onAnimEvent ignores the unit.
     */
    public short[] rules;
    /**
     * Bonus value carried by the next bonus projectile. triggerAction uses it once and clears it
     * to 0.
     */
    public short pendingBonus;
    /**
     * Tip shown once when the hero's feet touch this kind-3 unit in findNearby, then cleared.
     */
    public short pendingTip;
    /**
     * Selects row tier - 1 of the drop tables in onStateChanged. Above 1 it also lets a kind-3
     * unit knock the hero down when it recovers from action 5.
     */
    public byte tier;
    /**
     * For a defeated unit, the amount handed to the hero. For the hero, progress toward the next
     * level.
     */
    public int xp;
    /**
     * 0 gives a 20 percent knockdown roll in onStateChanged. Any other value gives a 5 in 10 roll.
     */
    public byte attackMode;
    public short sightRange;
    public short stunTime;
    public short slowTime;
    public short poisonTime;
    public short rageTime;
    /**
     * Stays -1 until the unit's death has been handled once, so the drop roll happens a single
     * time. After that it holds the frame time of that death.
     */
    public long lastEventTime;
    public byte hasAura;
    /**
     * When 1, a buff with column 28 set moves this unit to the hero's side.
     */
    public byte convertible;
    /**
     * Active buffs (TableData), each keyed by buffKey = (id << 8) + level, so id 5 at level 2 is
     * 1282. applyBuff puts buffs with column 7 equal to 1 at the front. update and recalcStats
     * lock on the vector.
     */
    public Vector buffs;
    /**
     * Frame count at which the hero last handled input. It is static, so all actors share it.
     */
    private static int lastFrameStamp = 0;
    private UnitSprite focusSprite;
    private short pendingTimer;
    public short attackDelay;
    public short comboCount;
    public short deathCount;
    public long lastActionTime;
    /**
     * When false, the hero's getMoveStep returns 0. onAnimEvent clears it for event code 51 and
     * sets it again for other hero attack events and for non-attack actions.
     */
    private boolean canMove;
    /**
     * Set by recalcStats from the silence attribute of the buffs. While true, onInput ignores
     * every command.
     */
    public boolean silenced;
    /**
     * Floating icons (ItemSlot) over the hero, added by addEffect. variant counts frames drawn,
     * and subType 1 marks an icon for removal.
     */
    private Vector effects;
    /**
     * Actions moved here by flushPendingActions. The vector is created on first use.
     */
    public Vector actionQueue;
    /**
     * Actions collected by addPendingAction until flushPendingActions sorts them into actionQueue.
     */
    private Vector pendingActions;
    /**
     * -1 by default. summonGroup stores its second argument here.
     */
    public short spawnGroup;
    /**
     * Speech bubble over the unit. bubbleTimer counts frames while the bubble shows, update hides
     * it once the timer reaches 0, and findNearby keeps counting below 0 before it picks a new
     * line.
     */
    public boolean showingBubble;
    public ItemRenderer bubble;
    public short bubbleTimer;
    /**
     * Counts consecutive blocked move attempts. Past 50, the unit hits nearby obstacles.
     */
    private short holdCount;
    public Actor lastTarget;
    /**
     * One cast for the whole game: either an item (ProgressBar) or a skill (StatRow). castTimer
     * counts the frames left, and castTarget receives a skill cast.
     */
    public static Object pendingCast = null;
    public static long castTimer = 0L;
    public static Actor castTarget = null;
    public short bonusX;
    public short lastSkill;
    // kept only by the save record (SaveManager)
    public int gold;
    public int heroState;
    /**
     * Selects row hitEffect - 1 of ResourceManager.offsetTable to shift the knockdown flash image.
     * 0 means no shift.
     */
    public byte hitEffect;
    public short animId;
    public short flags;
    public short roleId;
    public byte rank;
    public byte variant;
    public byte passive;
    public byte actionSpeed;
    public byte mode;
    public byte priority;
    public byte element;
    public short spell;
    public short evasion;
    public short critRate;
    public short resist;
    public short hitBonus;
    public short mpGrowth;
    public short spGrowth;
    public short spawnX;
    public short spawnY;

    /**
     * Sets the starting values not given at the declarations. The unit starts alive and active,
     * with no sprite, no detour and no last skill, and with its own speech bubble ready for
     * findNearby and paintUnit.
     */
    public Actor() {
        short[] table = new short[10];
        table[1] = 1;
        this.actionIds = table;
        this.sprite = null;
        this.obstacle = 0;
        this.popups = null;
        this.state = 0;
        this.turn = 0;
        this.enemy = null;
        this.children = null;
        this.detourDirection = -1;
        this.defaultDetour = -1;
        this.posX = 0;
        this.posY = 0;
        this.score = 0;
        this.cooldown = 0;
        this.active = true;
        this.frameMoves = null;
        this.effectImageId = 0;
        this.subTable = new short[2][0];
        this.rules = null;
        this.pendingBonus = 0;
        this.pendingTip = 0;
        this.tier = 1;
        this.xp = 0;
        this.attackMode = 0;
        this.sightRange = 30;
        this.stunTime = 0;
        this.slowTime = 0;
        this.poisonTime = 0;
        this.rageTime = 0;
        this.lastEventTime = -1L;
        this.hasAura = 0;
        this.convertible = 0;
        this.buffs = null;
        this.focusSprite = null;
        this.pendingTimer = 0;
        this.attackDelay = 0;
        this.comboCount = 0;
        this.deathCount = 0;
        this.lastActionTime = 0L;
        this.canMove = true;
        this.silenced = false;
        this.effects = null;
        this.actionQueue = null;
        this.pendingActions = null;
        this.spawnGroup = -1;
        this.showingBubble = false;
        this.bubble = new ItemRenderer();
        this.bubbleTimer = 0;
        this.holdCount = 0;
        this.lastTarget = null;
        this.bonusX = 0;
        this.lastSkill = -1;
        this.hitEffect = 0;
    }

    /**
     * Appends one action to actionQueue, creating the vector on first use.
     */
    private void queuePending(int[] event) {
        if (this.actionQueue == null) {
            this.actionQueue = new Vector();
        }
        this.actionQueue.addElement(event);
    }

    /**
     * Collects a command until the next flushPendingActions. Element 0 of each array is its type,
     * and type-1 actions compete for the single place that flushPendingActions keeps for them.
     */
    public final void addPendingAction(int[] command) {
        if (this.pendingActions == null) {
            this.pendingActions = new Vector();
        }
        this.pendingActions.addElement(command);
    }

    /**
     * Moves every collected action to actionQueue in list order, except that only one type-1
     * action survives. The kept one is found by walking the list cyclically and counting down a
     * limit drawn with randomInt(size) at each type-1 entry.
     */
    public final void flushPendingActions() {
        if (this.pendingActions == null || this.pendingActions.size() == 0) {
            return;
        }
        int limit = GameUtil.randomInt(this.pendingActions.size(), false);
        int priorityCount = 0;
        for (int i = 0; i < this.pendingActions.size(); ++i) {
            final int[] action = (int[])this.pendingActions.elementAt(i);
            if (action[0] == 1) {
                priorityCount = 1;
                break;
            }
        }
        // only one randomly chosen priority action (type 1) is kept
        int[] priorityAction = null;
        int i = 0;
        // A limit of 0 skips the search, so priorityAction stays null and every type-1 action is
        // queued too. Example: list A (type 1), B (type 0), C (type 1) with limit 2 counts A down
        // to 1 and C down to 0, so C is kept. The loop ends because at least one type-1 entry
        // exists.
        while (limit > 0 && priorityCount != 0) {
            final int[] action = (int[])this.pendingActions.elementAt(i % this.pendingActions.size());
            if (action[0] == 1 && --limit <= 0) {
                priorityAction = action;
                break;
            }
            ++i;
        }
        for (int j = 0; j < this.pendingActions.size(); ++j) {
            final int[] action = (int[])this.pendingActions.elementAt(j);
            // Once an action has been chosen, the other type-1 entries are dropped. Every other
            // type is queued, and so is everything when nothing was chosen.
            if (priorityAction == null || action[0] != 1 || priorityAction == action) {
                this.queuePending(action);
            }
        }
        this.pendingActions.removeAllElements();
    }

    /**
     * Builds a fresh array on each call so actors never share combo state. It holds step 0,
     * nothing queued, and a cap of 5 steps on device profile 3 or 4 otherwise.
     */
    public static byte[] defaultComboSteps() {
        return (MyMIDlet.deviceProfile == 3) ? new byte[] { 0, -1, 5 } : new byte[] { 0, -1, 4 };
    }

    /**
     * Draws a row of status icons from (x, y), one per buff that has an icon. Before the first
     * buff and before the first debuff it meets, it draws a header sprite. Other units use icon
     * column 29, 13-pixel steps and the given row. The hero uses column 5 and is drawn 24 pixels
     * higher with 24-pixel steps and larger headers when touch controls are shown, or 22 pixels
     * higher with 13-pixel steps when they are not.
     */
    public final void paintStatusIcons(final Graphics graphics, int x, final int y) {
        // 0 = not seen yet, 1 = draw the header icon now, 2 = header already drawn
        int buffIconState = 0;
        int debuffIconState = 0;
        if (this.buffs != null) {
            if (this != GameCanvas.hero) {
                this.buffs.size();
                for (int i = 0; i < this.buffs.size(); ++i) {
                    final TableData buff = (TableData)this.buffs.elementAt(i);
                    // Column 7 of the buff row separates buffs (1) from debuffs, and each header
                    // is drawn only once per call.
                    if (TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, 7) == 1) {
                        if (buffIconState == 0) {
                            buffIconState = 1;
                        }
                    }
                    else if (debuffIconState == 0) {
                        debuffIconState = 1;
                    }
                    if (buffIconState == 1) {
                        GraphicsUtil.drawSprite(graphics, 172, x, y);
                        x += 13;
                        buffIconState = 2;
                    }
                    if (debuffIconState == 1) {
                        GraphicsUtil.drawSprite(graphics, 173, x, y);
                        x += 13;
                        debuffIconState = 2;
                    }
                    // -1 in the icon column means the buff has no icon and takes no space in the
                    // row.
                    final short iconId = TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, 29);
                    if (iconId != -1) {
                        GraphicsUtil.drawSprite(graphics, iconId, x, y);
                        x += 13;
                    }
                }
                return;
            }
            if (GameCanvas2.touchControlsShown) {
                this.buffs.size();
                int iconX = x;
                final int statusY = y - 24;
                for (int i = 0; i < this.buffs.size(); ++i) {
                    final TableData buff = (TableData)this.buffs.elementAt(i);
                    if (TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, 7) == 1) {
                        if (buffIconState == 0) {
                            buffIconState = 1;
                        }
                    }
                    else if (debuffIconState == 0) {
                        debuffIconState = 1;
                    }
                    if (buffIconState == 1) {
                        GraphicsUtil.drawSprite(graphics, 235, iconX, statusY);
                        iconX += 24;
                        buffIconState = 2;
                    }
                    if (debuffIconState == 1) {
                        GraphicsUtil.drawSprite(graphics, 236, iconX, statusY);
                        iconX += 24;
                        debuffIconState = 2;
                    }
                    final short iconId = TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, 5);
                    if (iconId != -1) {
                        GraphicsUtil.drawSprite(graphics, iconId, iconX, statusY);
                        iconX += 24;
                    }
                }
                return;
            }
            if (this == GameCanvas.hero) {
                this.buffs.size();
                int iconX = x;
                final int statusY = y - 22;
                for (int i = 0; i < this.buffs.size(); ++i) {
                    final TableData buff = (TableData)this.buffs.elementAt(i);
                    if (TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, 7) == 1) {
                        if (buffIconState == 0) {
                            buffIconState = 1;
                        }
                    }
                    else if (debuffIconState == 0) {
                        debuffIconState = 1;
                    }
                    if (buffIconState == 1) {
                        GraphicsUtil.drawSprite(graphics, 172, iconX, statusY);
                        iconX += 13;
                        buffIconState = 2;
                    }
                    if (debuffIconState == 1) {
                        GraphicsUtil.drawSprite(graphics, 173, iconX, statusY);
                        iconX += 13;
                        debuffIconState = 2;
                    }
                    final short iconId = TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, 5);
                    if (iconId != -1) {
                        GraphicsUtil.drawSprite(graphics, iconId, iconX, statusY);
                        iconX += 13;
                    }
                }
            }
        }
    }

    /**
     * Returns the distance to move this step, growing with the gauge and capped at topSpeed.
     */
    public final int getMoveStep() {
        // The hero moves only while canMove is set. Other units stop only when both speeds are 0.
        if (this == GameCanvas.hero) {
            if (!this.canMove) {
                return 0;
            }
        }
        else {
            if (this.topSpeed == 0 && this.moveSpeed == 0) {
                return 0;
            }
            if (this.kind == 3) {
                // Fighting units without an enemy take their topSpeed from speedTable[0]. Units
                // with an enemy take it from speedTable[1].
                if (this.enemy == null) {
                    this.topSpeed = this.speedTable[0];
                    // setStat(13) writes extraStats[3], which recalcStats restores topSpeed from,
                    // so the switch survives the next rebuild.
                    this.setStat(13, this.topSpeed);
                }
                else {
                    this.topSpeed = this.speedTable[1];
                    this.setStat(13, this.topSpeed);
                }
            }
        }
        final short base = this.moveSpeed;
        final short limit = this.topSpeed;
        // Each call adds speedTable[0] to the gauge, so the returned amount grows while movement
        // goes on. resetAnim and processInput set the gauge back to 0.
        this.gauge += this.speedTable[0];
        // The amount goes through a byte cast, so base + gauge/100 wraps if it is above 127. It is
        // then capped at topSpeed.
        short amount = (byte)(base + this.gauge / 100);
        // Example: moveSpeed 6, speedTable[0] 10 and topSpeed 8 give 6 for the first nine calls, 7
        // from the tenth call (gauge 100), and the cap of 8 from the twentieth call.
        if (amount > limit) {
            amount = limit;
        }
        return amount;
    }

    /**
     * Position and size come from the sprite. Without a sprite, position reads as 0 and the
     * setters do nothing.
     */
    public final int getX() {
        if (this.sprite != null) {
            return this.sprite.getX();
        }
        return 0;
    }

    public final int getY() {
        if (this.sprite != null) {
            return this.sprite.getY();
        }
        return 0;
    }

    public final void setX(final int x) {
        if (this.sprite != null) {
            this.sprite.setX(x);
        }
    }

    public final void setY(final int y) {
        if (this.sprite != null) {
            this.sprite.setY(y);
        }
    }

    /**
     * Without a sprite, width and height read as 1.
     */
    public final int getWidth() {
        if (this.sprite == null) {
            return 1;
        }
        return this.sprite.getWidth();
    }

    public final int getHeight() {
        if (this.sprite == null) {
            return 1;
        }
        return this.sprite.getHeight();
    }

    /**
     * Reloads this unit's role stats and refills hp and mp to their new maximums. checkLevelUp and
     * summonGroup call it.
     */
    public final void resetStats() {
        ResourceManager.loadRoleStats(this);
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    /**
     * Builds the sprite from the model's script with variant actionIds[0]. A missing script leaves
     * the previous sprite in place. Any exception is printed and swallowed, so callers may still
     * find a null sprite.
     */
    public final void loadSprite() {
        try {
            final DrawScript spriteData = ResourceManager.getScriptDefault(this.modelId, 1);
            if (spriteData == null) {
                return;
            }
            this.sprite = new UnitSprite(spriteData, this.actionIds[0], this.modelId, this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a non-idle sprite to idle (action 0) and clears the gauge, so movement accelerates
     * from the start again. An idle sprite keeps its gauge.
     */
    public final void resetAnim() {
        if (this.sprite == null) {
            return;
        }
        if (this.sprite.action != 0) {
            this.gauge = 0;
            this.sprite.setAction((short)0, this.actionIds[0]);
        }
    }

    /**
     * Paints the unit at screen position (x, y) in layers: the knockdown flash, the back effect
     * pass, the sprite, the ally marker, the front effect pass, damage popups, floating icons, the
     * ally health bar and the speech bubble. It also drives the shared cast countdown and draws
     * the cast bar.
     */
    public final void paintUnit(final Graphics graphics, int x, int y, final int viewX, final int viewY, final int viewWidth, final int viewHeight) {
        if (!this.active) {
            return;
        }
        // During knockdown (action 5), a flash image is drawn at the unit's feet, shifted by
        // offsetTable row hitEffect - 1 when hitEffect is set.
        if (this.sprite.action == 5 && this.effectImageId != -1) {
            final GameImage flashImage = ResourceManager.flashImages[this.effectImageId];
            short offsetX = 0;
            short offsetY = 0;
            if (this.hitEffect > 0) {
                offsetX = ResourceManager.offsetTable[this.hitEffect - 1][0];
                offsetY = ResourceManager.offsetTable[this.hitEffect - 1][1];
            }
            if (flashImage != null) {
                final int imageY = y + offsetY + this.getHeight();
                final int width = flashImage.image.getWidth();
                GraphicsUtil.clipToDisplay(graphics, x + offsetX, imageY, width, flashImage.image.getHeight());
                GraphicsUtil.drawImage(graphics, flashImage, x + offsetX, y + offsetY + this.getHeight());
            }
            final int currentFrameIndex = this.sprite.anim.frameIndex;
            if (this.frameMoves == null) {
                return;
            }
            // The odd entry of the current frame's pair moves the sprite up or down. Frames past
            // the end of the table leave y unchanged.
            if (currentFrameIndex * 2 < this.frameMoves.length) {
                y += this.frameMoves[currentFrameIndex * 2 + 1];
            }
        }
        // The first pass is drawn before the sprite so those effects sit behind it. The second
        // pass after the sprite lands on top.
        this.paintOverlays(graphics, true, x, y);
        this.sprite.paint(graphics, this.actionIds, x, y, viewX, viewY, viewWidth, viewHeight, false, null);
        if (GameCanvas.controlled != null) {
            // Marker 217 floats 20 pixels above each other kind-3 unit on the side of the
            // controlled unit, or of the hero when nothing is controlled. linkTable[217][2] serves
            // as its width for centring.
            if (GameCanvas.controlled.side == this.side && this.kind == 3 && this != GameCanvas.controlled) {
                GraphicsUtil.drawSprite(graphics, 217, x + (this.getWidth() - ResourceManager.linkTable[217][2]) / 2, y - 20);
            }
        }
        else if (GameCanvas.hero.side == this.side && this.kind == 3 && this != GameCanvas.hero) {
            GraphicsUtil.drawSprite(graphics, 217, x + (this.getWidth() - ResourceManager.linkTable[217][2]) / 2, y - 20);
        }
        this.paintOverlays(graphics, false, x, y);
        // Popups are skipped for the hero while another unit is controlled.
        if ((this != GameCanvas.hero || GameCanvas.controlled == null) && this.popups != null) {
            int numberWidth = 110;
            int numberHeight = 14;
            int numberOffset = 11;
            // Locks the array because takeDamage shifts it under the same lock. The null check
            // repeats inside the lock since the field can be dropped in between.
            synchronized (this.popups) {
                if (this.popups != null) {
                    boolean visible = false;
                    // Slots are drawn from oldest to newest so the latest number lands on top.
                    for (int i = this.popups.length - 1; i >= 0; --i) {
                        int popupValue = this.popups[i];
                        GameImage textFrame = null;
                        GameImage valueFrame = null;
                        // 1000000000 fills unused slots; values from 100000000 up are critical hits
                        if (popupValue < 1000000000) {
                            int yOffset;
                            // Critical values lose their marker and use larger digits, and larger
                            // still outside the two newest slots.
                            if (popupValue >= 100000000) {
                                popupValue -= 100000000;
                                int digitSet = 0;
                                yOffset = 4;
                                numberWidth = 180;
                                numberHeight = 23;
                                numberOffset = 17;
                                if (i > 1) {
                                    digitSet = 1;
                                    numberWidth = 250;
                                    numberHeight = 28;
                                    numberOffset = 21;
                                }
                                if (MyMIDlet.modeCode == 1) {
                                    textFrame = ResourceManager.skillImages[digitSet][0];
                                    valueFrame = ResourceManager.skillImages[digitSet][1];
                                }
                            }
                            else {
                                int digitSet;
                                // Positive damage uses digit set 0 with a 4-pixel lift. Zero or
                                // negative values use set 3 with a 1-pixel lift.
                                if (popupValue > 0) {
                                    digitSet = 0;
                                    yOffset = 4;
                                }
                                else {
                                    digitSet = 3;
                                    yOffset = 1;
                                }
                                if (MyMIDlet.modeCode == 1) {
                                    textFrame = ResourceManager.effectImages[digitSet][0];
                                    valueFrame = ResourceManager.effectImages[digitSet][1];
                                }
                            }
                            // Row i of offsetTable places each slot at its own offset from the
                            // unit.
                            final int popupX = x - numberOffset + ResourceManager.offsetTable[i][0];
                            final int popupY = y - numberHeight + ResourceManager.offsetTable[i][1];
                            // Resets the clip to the whole screen, undoing the narrow clip set for
                            // the flash image.
                            GraphicsUtil.clipToDisplay(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                            if (MyMIDlet.modeCode == 1) {
                                GraphicsUtil.drawImage(graphics, textFrame, popupX, popupY + yOffset);
                                // Digits are drawn only when modeCode is 1, but the slot counts as
                                // visible either way.
                                GraphicsUtil.drawNumberDigits(graphics, true, Math.abs(popupValue), valueFrame, popupX + numberOffset, popupY, numberWidth, numberHeight, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, true);
                            }
                            visible = true;
                        }
                        else if (this.popups[i] > 1000000000) {
                            // Values above the filler keep the array alive without drawing
                            // anything.
                            visible = true;
                        }
                    }
                    // Once every slot holds the filler, the array is dropped and takeDamage starts
                    // a new one on the next hit.
                    if (!visible) {
                        this.popups = null;
                    }
                }
            }
        }
        // Floating icons rise one pixel per frame until their variant passes 20. They are then
        // marked with subType 1 and removed on the following paint.
        if (this.effects != null) {
            for (int i = 0; i < this.effects.size(); ++i) {
                final ItemSlot effect = (ItemSlot)this.effects.elementAt(i);
                if (effect.subType == 1) {
                    // The index steps back after a removal so the next element is not skipped.
                    this.effects.removeElementAt(i);
                    --i;
                }
                else if (effect.variant > 20) {
                    effect.subType = 1;
                }
                else {
                    final int effectY = y - 1 * effect.variant;
                    // Row code - 1 of stageTable holds triples of sprite id, x offset and y
                    // offset, drawn together as one icon.
                    for (int j = 0; j < ResourceManager.stageTable[effect.code - 1].length / 3; ++j) {
                        GraphicsUtil.drawSprite(graphics, ResourceManager.stageTable[effect.code - 1][j * 3], x + ResourceManager.stageTable[effect.code - 1][j * 3 + 1], effectY + ResourceManager.stageTable[effect.code - 1][j * 3 + 2]);
                    }
                    ++effect.variant;
                }
            }
        }
        if (GameCanvas.controlled != null) {
            // Ally health bar, 40 pixels wide and 3 high, drawn 9 pixels above the unit and filled
            // to hp * 40 / maxHp. hp 50 of 200 fills 10 pixels. The maxHp check avoids dividing by
            // zero.
            if (this.kind == 3 && this.side == GameCanvas.controlled.side && this.maxHp != 0) {
                GraphicsUtil.fillRectChecked(graphics, x + (this.getWidth() - 40) / 2, y - 9, 40, 3, 0);
                GraphicsUtil.fillRectChecked(graphics, x + (this.getWidth() - 40) / 2, y - 9, this.hp * 40 / this.maxHp, 3, 16711680);
            }
        }
        else if (this.kind == 3 && this.side == GameCanvas.hero.side && this.maxHp != 0) {
            GraphicsUtil.fillRectChecked(graphics, x + (this.getWidth() - 40) / 2, y - 9, 40, 3, 0);
            GraphicsUtil.fillRectChecked(graphics, x + (this.getWidth() - 40) / 2, y - 9, this.hp * 40 / this.maxHp, 3, 16711680);
        }
        if (this.showingBubble) {
            this.bubble.style = 1;
            this.bubble.layout();
            // The bubble is centred over the unit and sits 34 pixels above its own height.
            this.bubble.paint(graphics, (short)(x - (this.bubble.bounds[2] - this.getWidth()) / 2), (short)(y - this.bubble.bounds[3] - 34));
        }
        if (Actor.pendingCast != null && this == GameCanvas.hero) {
            // The pending cast finishes when the timer reaches 1 or less. Paint counts it down, so
            // cast time is measured in frames in which the hero is painted.
            if (Actor.castTimer <= 1L) {
                Actor.castTimer = 0L;
                // An item cast resolves through consumeItem, which may remove the emptied item. A
                // skill cast fires its quest event on castTarget.
                if (Actor.pendingCast instanceof ProgressBar) {
                    GameCanvas.hero.consumeItem((ProgressBar)Actor.pendingCast, (byte)1);
                }
                if (Actor.pendingCast instanceof StatRow) {
                    GameCanvas.triggerQuestEvent(((StatRow)Actor.pendingCast).skillId, Actor.castTarget, null);
                }
                Actor.pendingCast = null;
                Actor.castTarget = null;
            }
            else {
                Actor.castTimer -= 1L;
            }
        }
        // The cast bar is drawn at the bottom centre of the screen during any actor's paint while
        // a cast is counting. Its fill is castTimer * 50 divided by the item's weight or skill
        // column 13, so it shrinks as the cast nears its end. Example: 30 frames left of 60 fills
        // 25 pixels.
        if (Actor.pendingCast != null && Actor.castTimer != 0L) {
            if (Actor.castTimer > 1L) {
                if (Actor.pendingCast instanceof ProgressBar) {
                    GraphicsUtil.drawFrame(graphics, GameCanvas2.scaledWidth / 2 - 25, GameCanvas2.scaledHeight - 50, 50, 3, 16711680);
                    GraphicsUtil.fillRectChecked(graphics, GameCanvas2.scaledWidth / 2 - 25, GameCanvas2.scaledHeight - 50, (int)(Actor.castTimer * 50L / ((ProgressBar)Actor.pendingCast).weight), 3, 16711935);
                    return;
                }
                if (Actor.pendingCast instanceof StatRow) {
                    GraphicsUtil.drawFrame(graphics, GameCanvas2.scaledWidth / 2 - 25, GameCanvas2.scaledHeight - 50, 50, 3, 16711680);
                    GraphicsUtil.fillRectChecked(graphics, GameCanvas2.scaledWidth / 2 - 25, GameCanvas2.scaledHeight - 50, (int)(Actor.castTimer * 50L / StatRow.getTableShort(((StatRow)Actor.pendingCast).skillId, (byte)13)), 3, 16711935);
                }
            }
        }
    }

    /**
     * Fires projectiles for ranged units on the frames that rules names. At most one projectile is
     * launched per call, because the attack frame is checked first and returns. Non-attack actions
     * below 13 only restore movement.
     */
    public final void triggerAction(final int frameIndex) {
        if (this.sprite.action < 13) {
            this.canMove = true;
            return;
        }
        if (this.rules == null) {
            return;
        }
        if (frameIndex == this.rules[2]) {
            if (GameCanvas.projectiles == null) {
                GameCanvas.projectiles = new Vector();
            }
            final Projectile projectile = new Projectile();
            // Damage is rolled at launch against the current enemy (0 when there is none) and
            // travels with the projectile.
            projectile.damage = this.calcDamage(this.enemy, 100);
            projectile.staggerChance = this.staggerChance;
            projectile.owner = this;
            projectile.launch(this.getX(), this.getY(), this.getWidth(), this.sprite.facing, this.rules);
            // Additions to the shared projectile list are made under a lock on that list.
            synchronized (GameCanvas.projectiles) {
                GameCanvas.projectiles.addElement(projectile);
            }
            return;
        }
        if (frameIndex == this.rules[12] && this.rules[11] != 0 && this.pendingBonus != 0) {
            if (GameCanvas.projectiles == null) {
                GameCanvas.projectiles = new Vector();
            }
            final Projectile projectile = new Projectile();
            projectile.bonus = this.pendingBonus;
            // The bonus is used up here, so no second bonus projectile fires until pendingBonus is
            // set again.
            this.pendingBonus = 0;
            projectile.owner = this;
            projectile.launch(this.getX(), this.getY(), this.getWidth(), this.sprite.facing, this.rules);
            synchronized (GameCanvas.projectiles) {
                GameCanvas.projectiles.addElement(projectile);
            }
        }
    }

    /**
     * Handles an animation event from this unit's own sprite. For the hero in an attack action, it
     * applies the event's code from eventTable to enemies in reach. For any unit without
     * projectile rules, it then advances a queued combo step. Exceptions are swallowed, so a table
     * error ends the handling without breaking the animation.
     */
    public final void onAnimEvent(final int eventId, final UnitSprite unitSprite) {
        try {
            if (unitSprite != this.sprite) {
                return;
            }
            if (this.sprite.action < 13) {
                this.canMove = true;
                return;
            }
            if (this.rules != null) {
                // Units with projectile rules are handled by triggerAction instead.
                return;
            }
            final short[] comboRanges;
            // getPetRow supplies the combo ranges as [start, end) pairs, one per step. Without a
            // row there is no combo.
            if ((comboRanges = ResourceManager.getPetRow(this)) == null) {
                return;
            }
            final byte comboStep = this.comboSteps[0];
            if (this == GameCanvas.hero && 13 <= this.sprite.action) {
                int manaGained = 0;
                if (ResourceManager.eventTable[eventId][0] != 0) {
                    // These codes run the hit loop over targets. Other codes only set canMove and
                    // play sounds below.
                    if (ResourceManager.eventTable[eventId][0] == 1 || ResourceManager.eventTable[eventId][0] == 50 || ResourceManager.eventTable[eventId][0] == 52 || ResourceManager.eventTable[eventId][0] > 10000) {
                        for (int i = 0; i < GameCanvas.worldState.actors.size(); ++i) {
                            final Actor actor = (Actor)GameCanvas.worldState.actors.elementAt(i);
                            // Targets must be active, living units of kind 3 or 4 on another side,
                            // with their feet inside the forward box of offset 30, reach 50 and
                            // depth 30.
                            if (!actor.active || (actor.kind != 3 && actor.kind != 4) || actor.side == this.side || actor.state != 0 || !this.inRange(actor, 30, 50, 30, true)) {
                                continue;
                            }
                            if (ResourceManager.eventTable[eventId][0] == 50) {
                                // Code 50 shakes the screen for the whole shake table and plays
                                // effect group 5 on the target.
                                Battle.shakeFrames = (byte)Battle.shakeTable.length;
                                actor.spawnChildren((short)1, (byte)0, (short)5, null, null);
                            }
                            else if (ResourceManager.eventTable[eventId][0] == 52) {
                                // Code 52 knocks the target down with the hero's knockdownChance,
                                // turning it toward the hero first.
                                if (GameUtil.randomInt(100, false) < GameCanvas.hero.knockdownChance) {
                                    if (actor.getX() > GameCanvas.hero.getX()) {
                                        actor.sprite.facing = 1;
                                    }
                                    else {
                                        actor.sprite.facing = 0;
                                    }
                                    actor.sprite.setAction((short)5, 0);
                                }
                            }
                            else if (ResourceManager.eventTable[eventId][0] > 10000 && ResourceManager.eventTable[eventId][0] < 11000) {
                                // Codes 10001 to 10999 fire event code - 10000.
                                GameCanvas.triggerEvent(null, (short)(ResourceManager.eventTable[eventId][0] - 10000), this, null);
                            }
                            else {
                                if (ResourceManager.eventTable[eventId][0] > 11000 && ResourceManager.eventTable[eventId][0] < 12000) {
                                    // Codes 11001 to 11999 roll a drop. Row code - 11001 of
                                    // table48 holds pairs of item id and percent chance, each
                                    // chance raised by upgradeLevels[j] / 5, and one passing item
                                    // is picked at random.
                                    final short[] dropTable = ResourceManager.table48[ResourceManager.eventTable[eventId][0] - 11001];
                                    final int[] candidates = new int[dropTable.length / 2];
                                    int candidateCount = 0;
                                    for (int j = 0; j < dropTable.length / 2; ++j) {
                                        if (GameUtil.randomInt(100, false) < dropTable[j * 2 + 1] + ResourceManager.upgradeLevels[j] / 5) {
                                            candidates[candidateCount] = dropTable[j * 2];
                                            ++candidateCount;
                                        }
                                    }
                                    int chosenId;
                                    if (candidateCount > 0) {
                                        int remaining = GameUtil.randomInt(candidateCount, false);
                                        int j = 0;
                                        int chosen = 0;
                                        // Counts down a random number of passing items, and chosen
                                        // becomes the index of the last one counted. It stays 0
                                        // when the count starts at 0. Example: candidates {7, 9}
                                        // with remaining 2 ends with chosen 1.
                                        while (remaining > 0) {
                                            if (candidates[j % candidates.length] > 0) {
                                                --remaining;
                                                chosen = j;
                                            }
                                            ++j;
                                        }
                                        // Items 54, 55 and 56 among the first four candidates also
                                        // show their tip.
                                        if (chosen < 4) {
                                            if (candidates[chosen] == 54) {
                                                GameCanvas2.getInstance();
                                                GameCanvas.showTip(ResourceManager.getSoundRow(66));
                                            }
                                            else if (candidates[chosen] == 55) {
                                                GameCanvas2.getInstance();
                                                GameCanvas.showTip(ResourceManager.getSoundRow(68));
                                            }
                                            else if (candidates[chosen] == 56) {
                                                GameCanvas2.getInstance();
                                                GameCanvas.showTip(ResourceManager.getSoundRow(69));
                                            }
                                        }
                                        chosenId = candidates[chosen];
                                    }
                                    else {
                                        chosenId = -1;
                                    }
                                    if (chosenId != -1) {
                                        GameCanvas.triggerEvent(null, chosenId, this, null);
                                    }
                                    // Drop codes skip the damage step and move on to the next
                                    // target.
                                    continue;
                                }
                                // Codes 13001 to 13999 do nothing to the target. Every other code
                                // in this branch deals damage.
                                if (ResourceManager.eventTable[eventId][0] <= 13000 || ResourceManager.eventTable[eventId][0] >= 14000) {
                                    // A hit scores a point, focuses the target and makes it fight
                                    // the hero. The percent is 100 plus column 5 of the event, so
                                    // 20 there deals 120 percent.
                                    ++ScoreBoard.score;
                                    GameCanvas.setFocus(actor);
                                    if (actor.enemy != this) {
                                        actor.enemy = this;
                                    }
                                    final int damage = this.calcDamage(actor, 100 + ResourceManager.eventTable[eventId][5]);
                                    actor.takeDamage(damage, GameCanvas.hero.staggerChance, GameCanvas.hero);
                                    UnitSprite.notifyEvent(actor, (byte)3, damage);
                                    // Only the first target hit by one event restores 3 mp to the
                                    // living hero.
                                    if (manaGained == 0) {
                                        manaGained = 1;
                                        if (GameCanvas.hero.state == 0) {
                                            GameCanvas.hero.heal(0, 3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Code 51 holds the hero in place until another attack event or a non-attack
                    // action comes.
                    if (ResourceManager.eventTable[eventId][0] == 51) {
                        this.canMove = false;
                    }
                    else {
                        this.canMove = true;
                    }
                    if (eventId == 3) {
                        BaseScreen.startSound(6, 1);
                    }
                    if (eventId == 12) {
                        BaseScreen.startSound(7, 2);
                    }
                    if (eventId == 24) {
                        BaseScreen.playSound(8, false);
                    }
                }
            }
            // A queued combo step moves the combo forward only when the event lies in the current
            // step's range [start, end). The next step must differ from the current one and stay
            // below the cap in comboSteps[2].
            if (comboRanges[comboStep << 1] > eventId || eventId >= comboRanges[(comboStep << 1) + 1] || this.comboSteps[0] == this.comboSteps[1] || this.comboSteps[1] >= this.comboSteps[2]) {
                return;
            }
            // Example: ranges {0, 4, 4, 9}, step 0 with 1 queued and cap 4. Event 3 lies in [0,
            // 4), so step 1 starts as action 13. Event 5 would be out of range and ignored.
            this.comboSteps[0] = this.comboSteps[1];
            this.sprite.playAction((short)13, this.sprite.variant, this.comboSteps[1], false);
            this.idleTicks = 0L;
        }
        catch (Exception ex) {}
    }

    /**
     * Creates a group's first stage, or the later-stage effects matched by effectId, in this
     * unit's own children with no skill attached. The last argument is not passed on.
     */
    private void spawnChildren(final short effectId, final byte stage, final short group, final Actor owner, final Vector target) {
        this.spawnFromTable(effectId, stage, group, 1, -1, -1, owner, null);
    }

    /**
     * Applies damage to a living unit (state 0) and handles what follows. That covers popups,
     * stagger, the hit effect, crit decoding and low-health hints, and on death the state change,
     * objective check, buff removal, death animation and xp handover. Negative damage raises hp
     * instead, without a cap.
     */
    public final void takeDamage(final int damage, final int staggerChance, final Actor attacker) {
        if (this.state != 0) {
            return;
        }
        if (this != GameCanvas.hero) {
            // Being hit by the hero makes any other unit fight the hero.
            if (attacker == GameCanvas.hero) {
                this.enemy = GameCanvas.hero;
            }
            if (damage != 0) {
                if (this.popups == null) {
                    this.popups = new int[] { damage, 1000000000, 1000000000, 1000000000, 1000000000, 1000000000, 1000000000 };
                }
                else {
                    synchronized (this.popups) {
                        int[] popups;
                        if ((popups = this.popups) != null) {
                            // Shifts every slot one place toward the end, dropping the oldest, and
                            // puts the new value at index 0. The value keeps its crit marker so
                            // paintUnit can draw crits differently.
                            System.arraycopy(popups, 0, popups, 1, popups.length - 1);
                            popups[0] = damage;
                            this.popups = popups;
                        }
                    }
                }
            }
            // A unit that is already knocked down (action 5) does not stagger.
            if (this.sprite.action != 5 && GameUtil.randomInt(100, false) < staggerChance) {
                this.sprite.setAction((short)4, this.sprite.variant);
                this.idleTicks = 0L;
            }
        }
        else if (GameUtil.randomInt(100, false) < staggerChance && (this.sprite.action < 7 || this.sprite.action >= 13) && this.sprite.action != 5) {
            // The hero is not staggered during actions 7 to 12 or while knocked down.
            this.sprite.setAction((short)4, this.sprite.variant);
        }
        if (damage > 0) {
            // Only positive damage spawns hit effect group 4.
            this.spawnChildren((short)0, (byte)0, (short)4, null, null);
        }
        if (Math.abs(damage) >= 100000000) {
            // Strips the crit marker, so 100000150 % 100000000 is 150, and tells the attacker
            // about the crit with event 4.
            this.hp -= damage % 100000000;
            this.damageTaken += damage % 100000000;
            UnitSprite.notifyEvent(attacker, (byte)4, 0);
        }
        else {
            this.hp -= damage;
            this.damageTaken += damage;
        }
        if (this == GameCanvas.hero) {
            // Below 30 percent of max hp, the hero gets the first hint line as a warning bubble
            // near the bottom of the screen, shown for the hint's full duration.
            if (this.hp < this.maxHp * 30 / 100) {
                final HintBox hint = GameCanvas2.getInstance().scene.ui.hint;
                hint.bubble.setText(hint.lines[0], (byte)3, 2, GameCanvas2.scaledHeight - 110, (GameUtil.charWidth << 2) + 4, -1);
                hint.bubble.setBounds(hint.bubble.bounds[0], hint.bubble.bounds[1], hint.bubble.bounds[2], hint.bubble.bounds[3], true);
                hint.bubble.style = 7;
                hint.visible = true;
                hint.timer = hint.duration;
            }
        }
        else if (attacker == GameCanvas.hero && this.hp < this.maxHp * 90 / 100) {
            // When the hero hits another unit that is below 90 percent of its max hp, each ready,
            // learned skill with a tip in column 54 shows that tip. Units of category 23 show
            // none.
            for (int i = 0; i < GameCanvas.hero.quests.size(); ++i) {
                final StatRow quest = (StatRow)GameCanvas.hero.quests.elementAt(i);
                final short tipId;
                if (quest.cooldownLeft == 0 && quest.learned && this.category != 23 && (tipId = StatRow.getTableShort(quest.skillId, (byte)54)) > 0) {
                    GameCanvas2.getInstance();
                    final short[] tip = new short[2];
                    tip[1] = tipId;
                    GameCanvas.showTip(tip);
                }
            }
        }
        if (this.hp <= 0) {
            // Overkill is taken back off damageTaken, so the total only counts damage up to the hp
            // that was left.
            this.damageTaken -= Math.abs(this.hp);
            this.hp = 0;
            if (this == GameCanvas.hero) {
                BaseScreen.playSound(5, false);
                if (attacker != null) {
                    UnitSprite.notifyEvent(attacker, (byte)6, 0);
                }
            }
            // The dying unit loses focus and notifies event 5, with 12 for the hero and 14 for
            // others.
            GameCanvas.clearFocus(this);
            if (this == GameCanvas.hero) {
                UnitSprite.notifyEvent(this, (byte)5, 12);
            }
            else {
                UnitSprite.notifyEvent(this, (byte)5, 14);
            }
            // State 1 blocks further damage and heals until onStateChanged moves the unit to 2.
            this.state = 1;
            // Objectives are rechecked only for active units outside category 23.
            if (this.active && this.category != 23) {
                ((GameCanvas)GameCanvas2.getInstance().scene).checkObjectives();
            }
            if (this.buffs != null) {
                synchronized (this.buffs) {
                    // Buffs are cleared under their lock. recalcStats then rebuilds the stats from
                    // the base values alone.
                    this.buffs.removeAllElements();
                }
            }
            this.recalcStats();
            this.sprite.setAction((short)3, this.sprite.variant);
            if (this != GameCanvas.hero) {
                // A defeated unit other than the hero hands its xp to the hero.
                this.checkLevelUp();
            }
        }
    }

    /**
     * Hands this defeated unit's xp to the hero and raises the hero by at most one level per call.
     * Example: a hero with xp 90 who needs 100 gains 30, reaches 120, keeps 20, and goes up one
     * level with hp and mp refilled.
     */
    public final void checkLevelUp() {
        if (GameCanvas.hero.level >= 30) {
            return;
        }
        if (this.xp > 0) {
            GameCanvas.hero.xp += this.xp;
            final int needed = ResourceManager.getLevelXp(GameCanvas.hero.level + 1);
            if (GameCanvas.hero.xp >= needed) {
                GameCanvas.hero.xp -= needed;
                ++GameCanvas.hero.level;
                GameCanvas.hero.resetStats();
                BaseScreen.playSound(4, false);
                GameCanvas.hero.spawnFromTable((short)0, (byte)0, (short)8, 1, 52, 0, null, null);
                ResourceManager.applyBonus(4, 0);
                // Skill entries from index 2 on become learned when their unlock level (column 6)
                // equals the new level. Each starts on a full cooldown, shows a message chosen by
                // skill type (column 3) and adds floating icon 14.
                for (int i = 2; i < GameCanvas.hero.quests.size(); ++i) {
                    final StatRow quest = (StatRow)GameCanvas.hero.quests.elementAt(i);
                    if (GameCanvas.hero.level == StatRow.getTableShort(quest.skillId, (byte)6) && !quest.learned) {
                        quest.learned = true;
                        String message = null;
                        quest.cooldownLeft = quest.cooldownLength;
                        switch (StatRow.getTableShort(quest.skillId, (byte)3)) {
                            case 1: {
                                message = ResourceManager.getConxText(112);
                                break;
                            }
                            case 4: {
                                message = ResourceManager.getConxText(110);
                                break;
                            }
                            case 5: {
                                message = ResourceManager.getConxText(111);
                                break;
                            }
                            default:
                                break;
                        }
                        if (message != null) {
                            GameCanvas2.getInstance();
                            BaseScreen.showMessageDefault(message);
                        }
                        addEffect((short)14);
                    }
                }
            }
        }
    }

    /**
     * Chooses what the sprite does next when it reports a state change. A start-of-walk action
     * becomes the walk loop, an ending knockdown may knock the hero down, and action 3 completes a
     * death. Every other action returns to idle and clears the combo.
     */
    public final void onStateChanged(final UnitSprite unitSprite) {
        if (this.sprite.action == 1) {
            this.sprite.setAction((short)2, this.actionIds[0]);
            return;
        }
        if (this.sprite.action == 5 && this.tier > 1 && this.kind == 3) {
            // The area reaches 60 pixels past each side of the unit and covers its lower half plus
            // 20 pixels. The hero's 9-pixel feet strip must overlap it. Example: a unit at x 100
            // with width 40 gives an area starting at x 40 and 160 wide.
            final int areaX = this.getX() - 60;
            final int areaY = this.getY() + this.getHeight() / 2 - 20;
            final int areaWidth = 120 + this.getWidth();
            final int areaHeight = 60 + this.getHeight() / 2;
            boolean knockDown = false;
            if (this.attackMode == 0) {
                if (GameUtil.randomInt(100, false) < 20) {
                    knockDown = true;
                }
            }
            else if (GameUtil.randomInt(10, false) < 5) {
                knockDown = true;
            }
            if (knockDown && GameUtil.rectsOverlap(areaX, areaY, areaWidth, areaHeight, GameCanvas.hero.getX(), GameCanvas.hero.getY() + GameCanvas.hero.getHeight() - 9, GameCanvas.hero.getWidth(), 9)) {
                GameCanvas.hero.sprite.setAction((short)5, 0);
            }
        }
        // The death animation (action 3) has ended.
        if (unitSprite.action == 3) {
            this.state = 2;
            this.damageTaken = 0;
            if (this != GameCanvas.hero && GameCanvas.hero.side != this.side) {
                // lastEventTime makes the death effect and the drop roll happen only once per
                // unit.
                if (this.lastEventTime == -1L) {
                    this.lastEventTime = GameCanvas2.lastFrameTime;
                    if (this.category != 23) {
                        UnitSprite.notifyEvent(this, (byte)5, 13);
                        ((GameCanvas)GameCanvas2.getInstance().scene).spawnEffect(2028, this.getX() + this.getWidth() / 2, this.getY() + this.getHeight(), this.sprite.facing);
                    }
                    // The roll is matched against [low, high) pairs in row tier - 1 of
                    // skillOffsets. The matching slot's item comes from skillTable at slot * 2,
                    // and 0 there means no drop.
                    final int roll = GameUtil.randomInt(101, false);
                    final short[] chances = ResourceManager.skillOffsets[this.tier - 1];
                    int slot = -1;
                    for (int i = 0; i < chances.length / 2; ++i) {
                        if (roll >= chances[i * 2] && roll < chances[i * 2 + 1]) {
                            slot = i;
                            break;
                        }
                    }
                    if (slot != -1 && ResourceManager.skillTable[this.tier - 1][slot * 2] != 0) {
                        final Actor drop = new Actor();
                        final short itemId = ResourceManager.skillTable[this.tier - 1][slot * 2];
                        // Items without a world model (column 38 not positive) are granted at once
                        // instead of dropping, and of those only ids below 500 do anything here.
                        if (ProgressBar.getValue(itemId, 38) <= 0) {
                            if (itemId < 500) {
                                final short effectId = ProgressBar.getValue(itemId, 36);
                                if (effectId > 0) {
                                    addEffect(effectId);
                                }
                                if (itemId == 11) {
                                    ++GameCanvas.tienDanCount;
                                }
                                ResourceManager.addBuff(itemId, ProgressBar.getValue(itemId, 37));
                                for (int i = 0; i < 4; ++i) {
                                    // Holding any of buffs 7 to 10 shows tip 64. The first time
                                    // one of them reaches 10, a one-time message follows.
                                    if (ResourceManager.hasBuff(i + 7)) {
                                        GameCanvas2.getInstance();
                                        GameCanvas.showTip(ResourceManager.getSoundRow(64));
                                        if (GameCanvas.gemHintPending && ResourceManager.findBuff(i + 7).quantity >= 10) {
                                            GameCanvas.gemHintPending = false;
                                            GameCanvas2.getInstance();
                                            BaseScreen.showMessage(ResourceManager.getConxText(131), true);
                                        }
                                    }
                                }
                                return;
                            }
                            return;
                        }
                        // Items with a model drop as a kind-10 actor standing on this unit's floor
                        // line, and findNearby picks them up later.
                        drop.kind = 10;
                        drop.spawnId = itemId;
                        drop.modelId = ProgressBar.getValue(itemId, 38);
                        drop.loadSprite();
                        drop.setX(this.getX());
                        drop.setY(this.getY() + this.getHeight() - drop.getHeight());
                        GameCanvas.worldState.actors.addElement(drop);
                    }
                    return;
                }
            }
            else {
                // A fallen ally other than the hero is only taken off the overlay list.
                if (this != GameCanvas.hero && GameCanvas.hero.side == this.side) {
                    GameCanvas.worldState.overlays.removeElement(this);
                    return;
                }
                // The hero's death opens one choice menu: id 6 without route info, id 4 with it.
                // It opens only in mode 0 and only if that menu is not already shown.
                if (GameCanvas.routeInfo == null) {
                    if (GameCanvas2.getInstance().scene.ui.findSpriteById((short)6) == null && GameCanvas.mode == 0) {
                        final ChoiceMenu choiceMenu = new ChoiceMenu((short)6);
                        choiceMenu.init();
                        choiceMenu.setItemIds(new short[] { 1108, 1011 });
                        choiceMenu.setItemLabels(new short[] { 175, 218 });
                        GameCanvas2.getInstance().scene.ui.addSprite(choiceMenu);
                        return;
                    }
                }
                else if (GameCanvas2.getInstance().scene.ui.findSpriteById((short)4) == null && GameCanvas.mode == 0) {
                    final ChoiceMenu choiceMenu = new ChoiceMenu((short)4);
                    choiceMenu.init();
                    choiceMenu.setItemLabels(new short[] { 174, 175 });
                    choiceMenu.setItemIds(new short[] { 1126, 1108 });
                    GameCanvas2.getInstance().scene.ui.addSprite(choiceMenu);
                }
            }
            return;
        }
        // Any other finished action ends in idle, with the repeat and animation reset and the
        // combo cleared.
        unitSprite.setAction((short)0, unitSprite.variant);
        unitSprite.anim.setRepeat((short)0);
        unitSprite.anim.reset();
        this.comboSteps[0] = 0;
        this.comboSteps[1] = -1;
    }

    /**
     * Handles an effect sprite leaving this unit. A chained sprite (chained 1) starts the next
     * stage of its group, passes on an Actor owner, and releases GameCanvas.panel if it held it.
     * Other sprites are just removed.
     */
    public final void onChildRemoved(final UnitSprite unitSprite) {
        if (unitSprite.chained == 1) {
            this.children.removeElement(unitSprite);
            if (unitSprite == GameCanvas.panel) {
                GameCanvas.panel = null;
            }
            if (unitSprite.owner == null) {
                this.spawnChildren(unitSprite.effectId, (byte)(unitSprite.stage + 1), unitSprite.group, null, null);
            }
            else if (unitSprite.owner instanceof Actor) {
                this.spawnChildren(unitSprite.effectId, (byte)(unitSprite.stage + 1), unitSprite.group, (Actor)unitSprite.owner, null);
            }
            else {
                this.spawnChildren(unitSprite.effectId, (byte)(unitSprite.stage + 1), unitSprite.group, null, null);
            }
        }
        else {
            if (this.children != null) {
                this.children.removeElement(unitSprite);
            }
            if (unitSprite == null) {
                this.focusSprite = null;
            }
        }
    }

    /**
     * Adds hp and mp to a living unit and caps both at their maximums. Negative amounts are not
     * floored.
     */
    public final void heal(final int hpAmount, final int mpAmount) {
        if (this.state == 0) {
            this.hp += hpAmount;
            if (this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }
            this.mp += mpAmount;
            if (this.mp > this.maxMp) {
                this.mp = this.maxMp;
            }
        }
    }

    /**
     * Handles a command while the hero is alive. A directional command stops a walking unit
     * (outside attack action 13 and actions 7 to 12) by returning it to idle and clearing the
     * gauge, and then returns true. Command -111 is accepted without any action.
     */
    public final boolean processInput(int keyCode, int command) {
        // The loop tests the hero's state rather than this unit's. With command -1 it maps the key
        // code and runs once more.
        while (GameCanvas.hero.state != 1) {
            if (this.sprite == null) {
                return false;
            }
            if (command == -111) {
                return true;
            }
            if (command != -1) {
                if ((command == 12 || command == 15 || command == 13 || command == 17) && this.sprite.action != 13 && (this.sprite.action < 7 || this.sprite.action >= 13)) {
                    if (this.sprite.action != 0) {
                        this.sprite.setAction((short)0, this.actionIds[0]);
                    }
                    this.gauge = 0;
                }
                return true;
            }
            command = KeyMapper.getKeyAction(keyCode);
            keyCode = -1;
        }
        return false;
    }

    /**
     * Chooses detourDirection for a blocked move. 12 and 15 are horizontal (setFacing turns them
     * into facing 1 and 0), and 13 and 17 are vertical. Pass 0 picks a first detour only when none
     * is set: blocked 12 becomes 13 and blocked 15 becomes 17 when turning, else defaultDetour,
     * and blocked vertical moves go horizontal in the facing direction. Pass 1 swaps to the
     * opposite detour on the same axis.
     */
    private void updateDirection(final int direction, final int pass, final boolean turning) {
        if (this.detourDirection == -1 && pass == 0) {
            if (direction == 12) {
                if (turning) {
                    this.detourDirection = 13;
                    return;
                }
                this.detourDirection = this.defaultDetour;
                return;
            }
            else if (direction == 15) {
                if (turning) {
                    this.detourDirection = 17;
                    return;
                }
                this.detourDirection = this.defaultDetour;
                return;
            }
            else if (direction == 13) {
                this.detourDirection = ((this.sprite.facing == 1) ? (byte)12 : (byte)15);
                return;
            }
            else if (direction == 17) {
                this.detourDirection = ((this.sprite.facing == 1) ? (byte)12 : (byte)15);
                return;
            }
        }
        else if (pass == 1) {
            if (direction == 12 || direction == 15) {
                if (this.detourDirection == 13) {
                    this.detourDirection = 17;
                    return;
                }
                this.detourDirection = 13;
                return;
            }
            else if (direction == 13 || direction == 17) {
                if (this.detourDirection == 12) {
                    this.detourDirection = 15;
                    return;
                }
                this.detourDirection = 12;
            }
        }
    }

    /**
     * Builds one effect sprite for this unit. With no target vector the sprite goes into children,
     * and none is made if children already holds that effect id. With a target vector it is built
     * with spawn mode -99 and left for the caller to store. Returns null when skipped. When
     * construction throws, the message goes to GameCanvas2.errorMessage and whatever was built is
     * returned.
     */
    private UnitSprite createChild(final short effectId, final byte stage, final short group, final int spawnMode, final int skillId, final int skillKind, final Actor owner, final Vector target) {
        if (target == null && this.children == null) {
            this.children = new Vector();
        }
        UnitSprite unitSprite = null;
        try {
            if (target == null) {
                for (int i = 0; i < this.children.size(); ++i) {
                    if (((UnitSprite)this.children.elementAt(i)).effectId == effectId) {
                        return null;
                    }
                }
            }
            if (target == null) {
                unitSprite = new UnitSprite(effectId, this, stage, group, spawnMode);
            }
            else {
                unitSprite = new UnitSprite(effectId, this, stage, group, -99);
            }
            // effectTable packs facing mode in the ones digit (1 same, 2 opposite) and the anchor
            // in the tens digit. Example: 21 means same facing, anchor 2.
            if (ResourceManager.effectTable[effectId % 1000][0] % 10 == 1) {
                unitSprite.facing = this.sprite.facing;
            }
            else if (ResourceManager.effectTable[effectId % 1000][0] % 10 == 2) {
                if (this.sprite.facing == 1) {
                    unitSprite.facing = 0;
                }
                else {
                    unitSprite.facing = 1;
                }
            }
            unitSprite.anchor = (byte)(ResourceManager.effectTable[effectId % 1000][0] / 10);
            unitSprite.owner = owner;
            // The sprite is parked at (1000, 1000) until a position is set below or during
            // painting.
            unitSprite.setPosition(1000, 1000);
            if (skillId != -1) {
                unitSprite.skillId = (byte)skillId;
                unitSprite.skillKind = (byte)skillKind;
                // A skill of kind 0 reads its chain and follow flags from mapTable columns 48 and
                // 49.
                if (unitSprite.skillKind == 0) {
                    unitSprite.chained = (byte)ResourceManager.mapTable[skillId][48];
                    unitSprite.follow = (byte)ResourceManager.mapTable[skillId][49];
                }
                // An effect that does not follow is fixed at the unit's feet centre at spawn time.
                if (unitSprite.follow == 0) {
                    unitSprite.setX(this.getX() + this.getWidth() / 2);
                    unitSprite.setY(this.getY() + this.getHeight());
                }
                // A chained skill effect becomes GameCanvas.panel, and onChildRemoved clears it
                // again.
                if (unitSprite.chained == 1) {
                    GameCanvas.panel = unitSprite;
                }
            }
            if (target == null) {
                this.children.addElement(unitSprite);
            }
        }
        catch (Exception ex) {
            GameCanvas2.errorMessage = ex.getMessage();
        }
        return unitSprite;
    }

    /**
     * Creates the effects listed for one stage of a group in ResourceManager.animationGroups, in
     * table order. When a target vector is given, the new sprites go into it instead of this
     * unit's children.
     */
    public final void spawnFromTable(final short effectId, final byte stage, final short group, final int spawnMode, final int skillId, final int skillKind, final Actor owner, final Vector target) {
        final short[][] table = (short[][])ResourceManager.animationGroups.elementAt(group);
        // DrawScript 0 rows list plain effect ids. Later stages list pairs of (trigger effect, next
        // effect), so they are walked in steps of 2.
        final int step = (stage != 0) ? 2 : 1;
        // Stages past the group's last row spawn nothing, which ends a chain.
        if (stage >= table.length) {
            return;
        }
        for (int i = 0; i < table[stage].length; i += step) {
            if (stage != 0) {
                // Example: a stage-1 row {5, 7, 6, 8} with effectId 6 spawns effect 8 only.
                if (table[stage][i] != effectId) {
                    continue;
                }
                final UnitSprite child;
                if ((child = this.createChild(table[stage][i + 1], stage, group, spawnMode, skillId, skillKind, owner, target)) != null && target != null) {
                    target.addElement(child);
                }
            }
            else {
                final UnitSprite child;
                if ((child = this.createChild(table[stage][i], stage, group, spawnMode, skillId, skillKind, owner, target)) != null && target != null) {
                    target.addElement(child);
                }
            }
        }
    }

    /**
     * Rolls the damage this unit deals to target at the given percent, where 100 is normal. A
     * critical hit multiplies by 18/10 and adds the 100000000 marker, which takeDamage and the
     * popups strip again.
     */
    public final int calcDamage(final Actor target, final int percent) {
        if (target == null) {
            return 0;
        }
        // A target with zero defence always takes exactly 1 damage. This check runs before the
        // damage range is looked at.
        if (target.defence == 0) {
            return 1;
        }
        if (this.minDamage == 0 && this.maxDamage == 0) {
            return 0;
        }
        // Defence is turned into a percent of GameUtil.timeout. If defence is larger than that,
        // the reduction goes over 100, the damage comes out negative, and the next check clamps it
        // to 0.
        final int reduction = target.defence * 100 / GameUtil.timeout;
        final int min = this.minDamage;
        final int max = this.maxDamage;
        // The random spread is nextInt() % (max - min), none when max equals min (no modulo by
        // zero). Example: min 10, max 100, defence reduction 20, percent 150 gives a base
        // of 10..99, then times 80/100, then times 150/100.
        int damage = (min + Math.abs(GameUtil.random.nextInt() % (max != min ? max - min : 1))) * (100 - reduction) / 100 * percent / 100;
        if (damage <= 0) {
            damage = 0;
        }
        final int roll = GameUtil.randomInt(100, false);
        // critical hits are marked by adding 100000000
        if (this.critChance + this.critCounter > roll) {
            // Example: 100 damage crits to 180 and is returned as 100000180. After 5 misses,
            // critChance 30 compares 35 against the roll.
            final int critDamage = damage * 18 / 10;
            this.critCounter = 0;
            damage = critDamage + 100000000;
        }
        else {
            ++this.critCounter;
        }
        return damage;
    }

    /**
     * Advances the unit one frame. It slides the unit during knockdown, updates the sprite and
     * bubble timer, runs the skill-frame effects of its own and its buffs' sprites, and ticks the
     * buff timers.
     */
    public final void update() {
        if (this.sprite != null) {
            if (this.sprite.action == 5) {
                final int frame = this.sprite.anim.frameIndex;
                // During knockdown, the even entry of the frame's pair slides the unit: toward
                // larger x up to the map edge for facing 1, toward 0 for facing 0. A tile flagged
                // 1 under the feet centre blocks the slide for that frame.
                if (this.frameMoves != null && frame * 2 < this.frameMoves.length) {
                    final short step = this.frameMoves[frame * 2];
                    if (this.sprite.facing == 1) {
                        final int newX = (this.sprite.getX() + step > GameCanvas.worldState.map.mapWidth - this.sprite.getWidth()) ? (GameCanvas.worldState.map.mapWidth - this.sprite.getWidth()) : (this.sprite.getX() + step);
                        if (GameCanvas.worldState.getTileFlags(this.sprite.getY() + this.sprite.getHeight(), newX + this.sprite.getWidth() / 2) != 1) {
                            this.sprite.setX(newX);
                        }
                    }
                    else if (this.sprite.facing == 0) {
                        final int newX = (this.sprite.getX() - step < 0) ? 0 : (this.sprite.getX() - step);
                        if (GameCanvas.worldState.getTileFlags(this.sprite.getY() + this.sprite.getHeight(), newX + this.sprite.getWidth() / 2) != 1) {
                            this.sprite.setX(newX);
                        }
                    }
                }
            }
            this.sprite.update();
            if (this.bubbleTimer > 0) {
                --this.bubbleTimer;
            }
            else {
                this.showingBubble = false;
            }
        }
        // Effects are not run for script 51, except on models 19 and 21.
        if (this.sprite.anim.spriteData.scriptId != 51 || this.modelId == 19 || this.modelId == 21) {
            if (this.children != null) {
                this.applyCombatEffects(this.children, true);
            }
            if (this.buffs != null) {
                for (int index = 0; index < this.buffs.size(); ++index) {
                    final TableData buff = (TableData)this.buffs.elementAt(index);
                    if (buff.children != null) {
                        this.applyCombatEffects(buff.children, false);
                    }
                }
            }
        }
        try {
            if (this.buffs != null) {
                boolean changed = false;
                // Walks backward so that removing an expired buff does not skip the next one.
                for (int index = this.buffs.size() - 1; index > -1; --index) {
                    synchronized (this.buffs) {
                        final TableData buff = (TableData)this.buffs.elementAt(index);
                        if (buff.framesLeft < 0) {
                            this.buffs.removeElementAt(index);
                            changed = true;
                        }
                        else {
                            final short healDelay;
                            // Column 25 is a heal interval in seconds, turned into frames. 2
                            // seconds at a 100 ms frame delay gives 20 frames.
                            if ((healDelay = TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, 25)) > 0) {
                                if (buff.healTimer == 0) {
                                    this.applyBuffHp(buff);
                                    buff.healTimer = (short)(healDelay * 1000 / GameCanvas2.frameDelay);
                                }
                                else {
                                    --buff.healTimer;
                                }
                            }
                            final short damageDelay;
                            // Column 24 is the damage-over-time interval, counted the same way.
                            if ((damageDelay = TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, 24)) > 0) {
                                if (buff.damageTimer == 0) {
                                    this.applyBuffEffect(buff);
                                    buff.damageTimer = (short)(damageDelay * 1000 / GameCanvas2.frameDelay);
                                }
                                else {
                                    --buff.damageTimer;
                                }
                            }
                            // framesLeft drops below 0 one frame after it reaches 0, and the buff
                            // is removed on the next update.
                            --buff.framesLeft;
                        }
                    }
                    // Once any buff has expired, stats are rebuilt on each remaining step of the
                    // loop.
                    if (changed) {
                        this.recalcStats();
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Vertical directions leave the facing unchanged.
     */
    private void setFacing(final byte direction) {
        if (direction == 12) {
            this.sprite.facing = 1;
            return;
        }
        if (direction == 15) {
            this.sprite.facing = 0;
        }
    }

    /**
     * Turns one command into an attack or a movement. It returns false only when a pending cast of
     * a kind that blocks input is running (item column 8 equal to 1, or skill column 12 equal to
     * 2). Otherwise the command counts as handled. A command of -1 maps the key code and loops
     * again with turning set.
     */
    private boolean onInput(int keyCode, int command, boolean turning) {
        while (command != -111) {
            if (command != -1) {
                if (this.silenced) {
                    return true;
                }
                if (Actor.pendingCast != null) {
                    if (Actor.pendingCast instanceof ProgressBar) {
                        if (ProgressBar.getValue((short)((ProgressBar)Actor.pendingCast).itemId, 8) == 1) {
                            return false;
                        }
                    }
                    else if (Actor.pendingCast instanceof StatRow && StatRow.getTableShort(((StatRow)Actor.pendingCast).skillId, (byte)12) == 2) {
                        return false;
                    }
                }
                // Command 18 is the attack key. Other non-directional commands do nothing.
                if (command != 12 && command != 15 && command != 13 && command != 17) {
                    if (command == 18) {
                        // Pressing the attack key outside an attack action starts a new combo.
                        if (this.sprite.action < 13) {
                            this.comboSteps[1] = -1;
                            this.comboSteps[0] = 0;
                        }
                        // Example: the first press from [0, -1] queues step 0 and starts action
                        // 13. A press during step 0 ([0, 0]) queues step 1, which onAnimEvent
                        // plays inside its event range. Further presses before that are ignored.
                        if (this.comboSteps[0] == this.comboSteps[1] && this.comboSteps[1] > -1) {
                            ++this.comboSteps[1];
                        }
                        else if (this.comboSteps[1] == -1) {
                            this.comboSteps[1] = 0;
                            this.sprite.setAction((short)13, this.actionIds[0]);
                            this.idleTicks = 0L;
                        }
                    }
                }
                else if (this.sprite != null) {
                    // From idle, a new direction with turning enabled only turns the unit in place
                    // on this call.
                    if (this.sprite.action == 0) {
                        if (this.sprite.lastKey != command) {
                            this.sprite.lastKey = (byte)command;
                            if (command == 12 && this.sprite.facing != 1 && turning) {
                                this.sprite.facing = 1;
                                return true;
                            }
                            if (command == 15 && this.sprite.facing != 0 && turning) {
                                this.sprite.facing = 0;
                                return true;
                            }
                        }
                        if (this.sprite.action == 0) {
                            this.sprite.setAction((short)2, this.actionIds[0]);
                        }
                    }
                    this.sprite.lastKey = (byte)command;
                    if (this.sprite.action == 2 || this.sprite.action == 1) {
                        // The step is computed before probing, so the gauge builds up even on
                        // blocked attempts.
                        final int step = this.getMoveStep();
                        if (this.sprite.lastKey == command) {
                            int moveResult;
                            // From probeMove, 2 means blocked, 0 means free, and a positive value
                            // means a redirect is needed. A fighting unit (kind 3) treats 1 as
                            // free.
                            if ((moveResult = this.probeMove(command)) != 2) {
                                this.holdCount = 0;
                                if (moveResult == 1 && this.kind == 3) {
                                    moveResult = 0;
                                }
                            }
                            else {
                                ++this.holdCount;
                                // pushing against an obstacle for a while hurts the obstacles nearby
                                if (this.holdCount > 50) {
                                    if (this != GameCanvas.hero) {
                                        this.sprite.setAction((short)13, this.actionIds[0]);
                                    }
                                    for (int i = 0; i < GameCanvas.worldState.actors.size(); ++i) {
                                        final Actor actor;
                                        // Obstacles take 10 damage when their feet lie in this
                                        // unit's forward box, whose reach and depth are both
                                        // resistances[3].
                                        if ((actor = (Actor)GameCanvas.worldState.actors.elementAt(i)).state == 0 && actor.obstacle == 1 && this.inRange(actor, 0, this.resistances[3], this.resistances[3], true)) {
                                            actor.takeDamage(10, 0, this);
                                        }
                                    }
                                    this.holdCount = 0;
                                }
                            }
                            // A blocked or redirected move lets only kind 0 try detours. It tries
                            // the pass-0 direction first, then the opposite one, and stays put if
                            // both are blocked.
                            if (moveResult > 0) {
                                if (this.kind > 0) {
                                    return true;
                                }
                                this.updateDirection(command, 0, turning);
                                if (this.probeMove(this.detourDirection) > 0) {
                                    this.updateDirection(command, 1, turning);
                                    if (this.probeMove(this.detourDirection) > 0) {
                                        return true;
                                    }
                                    this.setFacing(this.detourDirection);
                                    Battle.moveActor(this, step, this.detourDirection);
                                }
                                else {
                                    this.setFacing(this.detourDirection);
                                    Battle.moveActor(this, step, this.detourDirection);
                                }
                                return true;
                            }
                            // A free step clears any detour and moves in the commanded direction.
                            this.detourDirection = -1;
                            this.setFacing((byte)command);
                            Battle.moveActor(this, step, command);
                        }
                        else {
                            this.sprite.lastKey = (byte)command;
                            this.sprite.action = 1;
                            this.setFacing((byte)command);
                        }
                    }
                }
                return true;
            }
            final byte mapped = KeyMapper.getKeyAction(keyCode);
            turning = true;
            command = mapped;
            keyCode = -1;
        }
        return true;
    }

    /**
     * Checks this unit's 9-pixel feet strip against each active actor, newest first. It returns
     * the first pickup, kind-11 actor or talking figure it touches. Pickups are consumed and
     * removed on contact. Touched kind-3 units only show their pending tip and are not returned.
     */
    public final Actor findNearby() {
        for (int i = GameCanvas.worldState.actors.size() - 1; i > -1; --i) {
            final Actor actor;
            if ((actor = (Actor)GameCanvas.worldState.actors.elementAt(i)).active) {
                if (actor.kind == 10) {
                    if (GameUtil.rectsOverlap(this.getX(), this.getY() + this.getHeight() - 9, this.getWidth(), 9, actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight())) {
                        GameCanvas.hero.consumeItem(ResourceManager.createBuff(actor.spawnId), (byte)0);
                        GameCanvas.worldState.actors.removeElement(actor);
                        final short effectGroup;
                        // Column 39 above 10000 names an effect group to play, so 10003 plays
                        // group 3.
                        if ((effectGroup = ProgressBar.getValue((short)actor.spawnId, 39)) > 10000) {
                            this.spawnFromTable((short)0, (byte)0, (short)(effectGroup % 10000), 1, -1, -1, null, null);
                        }
                        return actor;
                    }
                }
                else if (actor.kind == 11) {
                    if (GameUtil.rectsOverlap(this.getX(), this.getY() + this.getHeight() - 9, this.getWidth(), 9, actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight())) {
                        return actor;
                    }
                }
                else if (actor.kind == 2) {
                    if (GameUtil.rectsOverlap(this.getX(), this.getY() + this.getHeight() - 9, this.getWidth(), 9, actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight())) {
                        final String[] lines;
                        // A figure speaks only after its timer has counted down past -10 while
                        // touched. The new line then stays for 20000 / frameDelay frames, which is
                        // 20 seconds.
                        if ((lines = ResourceManager.getMenuTexts(actor.modelId)) != null && actor.bubbleTimer <= 0) {
                            if (actor.bubbleTimer < -10) {
                                final String line;
                                if ((line = lines[Math.abs(GameUtil.random.nextInt() % lines.length)]) != null) {
                                    actor.bubbleTimer = (short)(20000 / GameCanvas2.frameDelay);
                                    actor.showingBubble = true;
                                    actor.bubble.setText(line, (byte)3, actor.getX() + 30, actor.getY() - 30, GameUtil.charWidth * 7, -1);
                                }
                            }
                            else {
                                --actor.bubbleTimer;
                            }
                        }
                        return actor;
                    }
                }
                else if (actor.kind == 3 && GameUtil.rectsOverlap(this.getX(), this.getY() + this.getHeight() - 9, this.getWidth(), 9, actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight()) && actor.pendingTip != 0) {
                    GameCanvas2.getInstance();
                    final short[] tip = new short[2];
                    tip[1] = actor.pendingTip;
                    GameCanvas.showTip(tip);
                    actor.pendingTip = 0;
                }
            }
        }
        return null;
    }

    /**
     * Tests whether the target's 9-pixel feet strip meets this unit's body box or an attack box.
     * Forward boxes stretch reach pixels ahead (toward smaller x for facing 1), starting offsetY
     * down and depth tall. Otherwise the box stretches reach to both sides and is centred on this
     * unit's bottom edge. Example: x 100, width 20, reach 30 and facing 1 give a box from x 70 to
     * 120.
     */
    public final boolean inRange(final Actor actor, final int offsetY, final int reach, final int depth, final boolean forward) {
        final int x = this.getX();
        final int y = this.getY();
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (GameUtil.rectsOverlap(x, y, width, height, actor.getX(), actor.getY() + actor.getHeight() - 9, actor.getWidth(), 9)) {
            return true;
        }
        if (forward) {
            if (this.sprite.facing == 1) {
                if (GameUtil.rectsOverlap(x - reach, y + offsetY, reach + width, depth, actor.getX(), actor.getY() + actor.getHeight() - 9, actor.getWidth(), 9)) {
                    return true;
                }
            }
            else if (GameUtil.rectsOverlap(x, y + offsetY, reach + width, depth, actor.getX(), actor.getY() + actor.getHeight() - 9, actor.getWidth(), 9)) {
                return true;
            }
        }
        else if (GameUtil.rectsOverlap(x - reach, y + height - depth / 2, (reach << 1) + width, depth, actor.getX(), actor.getY() + actor.getHeight() - 9, actor.getWidth(), 9)) {
            return true;
        }
        return false;
    }

    /**
     * Works like the forward box of inRange, but uses only a 12-pixel-tall strip just beyond the
     * front edge, tested against the lower half of the target.
     */
    public final boolean inRangeSimple(final Actor actor, final int offsetY, final int reach, final int depth) {
        final int x = this.getX();
        final int y = this.getY();
        final int width = this.getWidth();
        if (this.sprite.facing == 1) {
            if (GameUtil.rectsOverlap(x - reach, y + offsetY, reach, 12, actor.getX(), actor.getY() + actor.getHeight() / 2, actor.getWidth(), actor.getHeight() / 2)) {
                return true;
            }
        }
        else if (GameUtil.rectsOverlap(x + width, y + offsetY, reach, 12, actor.getX(), actor.getY() + actor.getHeight() / 2, actor.getWidth(), actor.getHeight() / 2)) {
            return true;
        }
        return false;
    }

    /**
     * A dying hero takes no input, and a second call in the same frame reports success without
     * doing anything. Other units go straight to onInput.
     */
    public final boolean handleInput(final int keyCode, final int command, final boolean turning) {
        if (this == GameCanvas.hero) {
            if (GameCanvas.hero.state == 1) {
                return false;
            }
            // the player handles input at most once per frame
            if (Actor.lastFrameStamp == GameCanvas2.frameCount) {
                return true;
            }
            Actor.lastFrameStamp = GameCanvas2.frameCount;
        }
        return this.onInput(keyCode, command, turning);
    }

    /**
     * Adds buff buffId at buffLevel to this unit, with source as its owner. A buff with the same
     * id and the same column-3 group is replaced if its level is not higher. If none is replaced,
     * one buff of another id in the same column-4 group is. The new buff is dropped when a same-id
     * buff exists and nothing was replaced. Example: holding level 3, level 4 of the same group
     * replaces it, while level 2 is ignored unless a column-4 replacement happens.
     */
    public final void applyBuff(final int buffId, final int buffLevel, final Actor target, final Actor source) {
        if (this.buffs != null) {
            boolean removed = false;
            boolean found = false;
            for (int index = this.buffs.size() - 1; index > -1; --index) {
                final TableData buff = (TableData)this.buffs.elementAt(index);
                final int id = buff.buffKey >> 8;
                final int lvl = buff.buffKey & 0xFF;
                if (buffId == id) {
                    found = true;
                    if (TableData.getBuffValue(id, lvl, 3) == TableData.getBuffValue(buffId, buffLevel, 3)) {
                        if (lvl <= buffLevel) {
                            this.buffs.removeElementAt(index);
                            removed = true;
                        }
                        break;
                    }
                }
            }
            if (!removed) {
                for (int index = this.buffs.size() - 1; index > -1; --index) {
                    final TableData buff = (TableData)this.buffs.elementAt(index);
                    final int id = buff.buffKey >> 8;
                    final int lvl = buff.buffKey & 0xFF;
                    if (buffId != id && TableData.getBuffValue(id, lvl, 4) == TableData.getBuffValue(buffId, buffLevel, 4)) {
                        this.buffs.removeElementAt(index);
                        removed = true;
                        break;
                    }
                }
            }
            if (!removed && found) {
                return;
            }
        }
        final TableData newBuff = new TableData();
        newBuff.owner = source;
        newBuff.buffKey = (short)((buffId << 8) + buffLevel);
        // The duration in column 2 is in seconds and is turned into frames, so 5 seconds at 100 ms
        // per frame is 50 frames.
        newBuff.framesLeft = TableData.getBuffValue(buffId, buffLevel, 2);
        newBuff.framesLeft = newBuff.framesLeft * 1000 / GameCanvas2.frameDelay;
        final short healDelay;
        // A heal interval of 0 applies the heal once right now. Otherwise the first heal waits one
        // interval.
        if ((healDelay = TableData.getBuffValue(buffId, buffLevel, 25)) == 0) {
            this.applyBuffHp(newBuff);
        }
        else {
            newBuff.healTimer = (short)(healDelay * 1000 / GameCanvas2.frameDelay);
        }
        final short damageDelay = TableData.getBuffValue(buffId, buffLevel, 24);
        final short fixedDamage = TableData.getBuffValue(buffId, buffLevel, 10);
        final short damagePercent = TableData.getBuffValue(buffId, buffLevel, 11);
        // Column 27 knocks the target down facing the source, except for pickups, kind 11,
        // category 23, inactive units and side 10.
        if (TableData.getBuffValue(buffId, buffLevel, 27) == 1) {
            if (target.kind != 10 && target.kind != 11 && target.category != 23 && target.active && target.side != 10) {
                if (target.getX() > source.getX()) {
                    target.sprite.facing = 1;
                }
                else {
                    target.sprite.facing = 0;
                }
                target.sprite.setAction((short)5, 0);
            }
        }
        // Tick damage comes from column 10 when column 11 is 0. Otherwise it is column 11 percent
        // of a damage roll by source: a source dealing 10 to 20 at 50 percent gives 5 to 9.
        if (fixedDamage != 0 && damagePercent == 0) {
            newBuff.tickDamage = fixedDamage;
        }
        else {
            // A source whose min damage equals max damage has no spread, as in calcDamage.
            newBuff.tickDamage = (short)((source.minDamage + Math.abs(GameUtil.random.nextInt() % (source.maxDamage != source.minDamage ? source.maxDamage - source.minDamage : 1))) * damagePercent / 100);
        }
        // Without an interval, the damage lands once right now through takeDamage.
        if (damageDelay == 0) {
            this.applyBuffEffect(newBuff);
        }
        else {
            newBuff.damageTimer = (short)(damageDelay * 1000 / GameCanvas2.frameDelay);
        }
        if (TableData.getBuffValue(buffId, buffLevel, 28) == 1 && this.convertible == 1) {
            GameCanvas.changeSide(this, GameCanvas.hero.side);
            GameCanvas2.getInstance();
            GameCanvas.showTip(ResourceManager.getSoundRow(67));
        }
        final short visualId;
        // Column 6 names a visual. A positive id is one sprite, and a negative id is effect group
        // |id| spawned into the buff's own children. paintOverlays draws them and update advances
        // them.
        if ((visualId = TableData.getBuffValue(buffId, buffLevel, 6)) != 0) {
            if (visualId > 0) {
                final UnitSprite unitSprite;
                (unitSprite = new UnitSprite(visualId, GameCanvas2.getInstance().scene, -99)).anchor = (byte)(ResourceManager.effectTable[visualId % 1000][0] / 10);
                if (newBuff.children == null) {
                    newBuff.children = new Vector();
                }
                newBuff.children.addElement(unitSprite);
            }
            else if (visualId < 0) {
                if (newBuff.children == null) {
                    newBuff.children = new Vector();
                }
                this.spawnFromTable((short)0, (byte)0, (short)Math.abs(visualId), 1, visualId, 0, target, newBuff.children);
            }
        }
        if (this.buffs == null) {
            this.buffs = new Vector();
        }
        // Buffs with column 7 equal to 1 go to the front, and others go just before the last
        // element. Stats are rebuilt under the lock once the buff is in.
        synchronized (this.buffs) {
            if (this.buffs.isEmpty()) {
                this.buffs.addElement(newBuff);
            }
            else if (TableData.getBuffValue(newBuff.buffKey >> 8, newBuff.buffKey & 0xFF, 7) == 1) {
                this.buffs.insertElementAt(newBuff, 0);
            }
            else {
                this.buffs.insertElementAt(newBuff, this.buffs.size() - 1);
            }
            this.recalcStats();
        }
    }

    /**
     * Indices 0 to 9 go to stats, 10 to 19 to extraStats at index - 10, and 20 up to extraBytes at
     * index - 20, narrowed to short or byte. setStat(13, 8) sets extraStats[3]. The arrays hold 3,
     * 4 and 2 entries.
     */
    public final void setStat(final int index, final int value) {
        if (index < 10) {
            this.stats[index] = value;
            return;
        }
        if (index < 20) {
            this.extraStats[index - 10] = (short)value;
            return;
        }
        this.extraBytes[index - 20] = (byte)value;
    }

    /**
     * Applies one buff's values for the listed attribute columns to value, in list order, and
     * skips columns that hold 0. 17 adds that percent of maxHp, 22 adds the value divided by 100,
     * 24, 25 and 27 add flat, and 26 replaces the result. A null buff returns value unchanged.
     */
    private int applyModifiers(final byte[] attrs, int value, final TableData buff) {
        if (buff == null) {
            return value;
        }
        for (int i = 0; i < attrs.length; ++i) {
            if (TableData.getBuffValue(buff.buffKey >> 8, (byte)buff.buffKey, attrs[i]) != 0) {
                final byte attr = attrs[i];
                int result = value;
                // even attribute ids add a flat amount, odd ones scale by a percentage
                if (attr == 8) {
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 9) {
                    // Example: 200 with 25 in column 9 becomes 200 * 125 / 100 = 250.
                    result = result * (100 + TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr)) / 100;
                }
                else if (attr == 14) {
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 15) {
                    result = result * (100 + TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr)) / 100;
                }
                else if (attr == 12) {
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 13) {
                    result = result * (100 + TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr)) / 100;
                }
                else if (attr == 18) {
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 19) {
                    result = result * (100 + TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr)) / 100;
                }
                else if (attr == 16) {
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 17) {
                    // Example: 20 in column 17 on maxHp 300 adds 60.
                    result += this.maxHp * TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr) / 100;
                }
                else if (attr == 22) {
                    // Only hundredths count, so 250 in column 22 adds 2.
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr) / 100;
                }
                else if (attr == 23) {
                    result = result * (100 + TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr)) / 100;
                }
                else if (attr == 20) {
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 21) {
                    result = result * (100 + TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr)) / 100;
                }
                else if (attr == 27) {
                    // Columns 27, 25 and 24 add flat amounts.
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 25) {
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 24) {
                    result += TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                else if (attr == 26) {
                    // Column 26 sets the value outright, whatever the earlier columns gave.
                    result = TableData.getBuffValue(buff.buffKey >> 8, buff.buffKey & 0xFF, attr);
                }
                value = result;
            }
        }
        return value;
    }

    /**
     * Rebuilds the live combat stats from the base arrays plus every buff, walking the list from
     * its end. It returns at once when the unit has never had a buff list, leaving the live fields
     * as they are.
     */
    public final void recalcStats() {
        if (this.buffs == null) {
            return;
        }
        // hp starts from its current value and is only capped here. Buff changes to hp go through
        // applyBuffHp.
        int hpValue = this.hp;
        int mpValue = this.mp;
        // For the player, talent points raise base damage, defence and crit by 5% each. Example:
        // stat 40 with talent 2 gives 44.
        int minDmg = this.stats[0] + this.stats[0] * (ResourceManager.upgradeLevels[0] * 5) / 100;
        int maxDmg = this.stats[1] + this.stats[1] * (ResourceManager.upgradeLevels[0] * 5) / 100;
        int defenceValue = this.stats[2] + this.stats[2] * (ResourceManager.upgradeLevels[1] * 5) / 100;
        short crit = (short)(this.extraStats[0] + this.extraStats[0] * (ResourceManager.upgradeLevels[3] * 5) / 100);
        if (this != GameCanvas.hero) {
            minDmg = this.stats[0];
            maxDmg = this.stats[1];
            defenceValue = this.stats[2];
            crit = this.extraStats[0];
        }
        short moveSpeedValue = this.extraStats[1];
        short gaugeValue = this.extraStats[2];
        short topSpeedValue = this.extraStats[3];
        byte hit = this.extraBytes[0];
        byte dodge = this.extraBytes[1];
        boolean moveSpeedChanged = false;
        boolean silence = false;
        if (this.buffs != null) {
            int i = this.buffs.size() - 1;
            while (i > -1) {
                synchronized (this.buffs) {
                    final TableData buff = (TableData)this.buffs.elementAt(i);
                    // mp is a pool, not a stat, so each buff's mp modifiers are applied only once,
                    // marked by mpApplied. Reapplying them on every rebuild would stack them.
                    if (buff.mpApplied == 0) {
                        mpValue = this.applyModifiers(TableData.mpAttrs, mpValue, buff);
                        buff.mpApplied = 1;
                    }
                    minDmg = this.applyModifiers(TableData.damageAttrs, minDmg, buff);
                    maxDmg = this.applyModifiers(TableData.damageAttrs, maxDmg, buff);
                    defenceValue = this.applyModifiers(TableData.defenceAttrs, defenceValue, buff);
                    crit = (short)this.applyModifiers(TableData.critAttrs, crit, buff);
                    // The same speed attributes are applied to move speed, gauge and top speed.
                    // Gauge and top speed are kept at 0 or above.
                    final short newMoveSpeed = (short)this.applyModifiers(TableData.speedAttrs, moveSpeedValue, buff);
                    if (newMoveSpeed != moveSpeedValue) {
                        moveSpeedChanged = true;
                        moveSpeedValue = newMoveSpeed;
                    }
                    short newGauge;
                    if ((newGauge = (short)this.applyModifiers(TableData.speedAttrs, gaugeValue, buff)) <= 0) {
                        newGauge = 0;
                    }
                    if (newGauge != gaugeValue) {
                        moveSpeedChanged = true;
                        gaugeValue = newGauge;
                    }
                    short newTopSpeed;
                    if ((newTopSpeed = (short)this.applyModifiers(TableData.speedAttrs, topSpeedValue, buff)) <= 0) {
                        newTopSpeed = 0;
                    }
                    if (newTopSpeed != topSpeedValue) {
                        moveSpeedChanged = true;
                        topSpeedValue = newTopSpeed;
                    }
                    hit = (byte)this.applyModifiers(TableData.hitAttrs, hit, buff);
                    dodge = (byte)this.applyModifiers(TableData.dodgeAttr, dodge, buff);
                    // The silence attribute is read by applying it to 0. A result of 1 from any
                    // buff silences the unit.
                    if (this.applyModifiers(TableData.silenceAttr, 0, buff) == 1) {
                        silence = true;
                    }
                    --i;
                }
            }
        }
        this.silenced = silence;
        if (hpValue > this.maxHp) {
            hpValue = this.maxHp;
        }
        if (mpValue > this.maxMp) {
            mpValue = this.maxMp;
        }
        this.hp = hpValue;
        this.mp = mpValue;
        this.minDamage = minDmg;
        this.maxDamage = maxDmg;
        this.defence = defenceValue;
        this.critChance = crit;
        // Buffed moveSpeed, gauge and topSpeed are kept only if a buff actually changed them.
        // Otherwise they are reset to base values.
        if (moveSpeedChanged) {
            this.moveSpeed = moveSpeedValue;
            this.gauge = gaugeValue;
            this.topSpeed = topSpeedValue;
        }
        else {
            this.moveSpeed = this.extraStats[1];
            this.gauge = this.extraStats[2];
            this.topSpeed = this.extraStats[3];
        }
        this.staggerChance = hit;
        this.knockdownChance = dodge;
    }

    /**
     * Applies the buff's hp attributes to the current hp, capped at maxHp.
     */
    private void applyBuffHp(final TableData buff) {
        int value;
        if ((value = this.applyModifiers(TableData.hpAttrs, this.hp, buff)) > this.maxHp) {
            value = this.maxHp;
        }
        this.hp = value;
    }

    /**
     * Deals the buff's tick damage through takeDamage with -1 as the stagger chance, credited to
     * the buff's owner as the attacker.
     */
    private void applyBuffEffect(final TableData buff) {
        this.takeDamage(buff.tickDamage, -1, buff.owner);
    }

    /**
     * For each sprite in the list, runs the skill action tied to its current frame when the list
     * is this unit's own children, then updates the sprite. Buff visuals (owned false) are only
     * updated.
     */
    private void applyCombatEffects(final Vector sprites, final boolean owned) {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.size(); ++i) {
            final UnitSprite unitSprite = (UnitSprite)sprites.elementAt(i);
            check: {
                if (owned && unitSprite.skillId > -1) {
                    final int frame = unitSprite.anim.frameIndex;
                    // Item sprites (skillKind not 0) index actionTable by skill id directly. Skill
                    // sprites use column 50 minus 1, and column 1 equal to 10000 or a row of -1
                    // means no action.
                    int row = unitSprite.skillId;
                    short frameAction = 0;
                    if (unitSprite.skillKind == 0) {
                        if (StatRow.getTableShort(unitSprite.skillId, (byte)1) == 10000) {
                            break check;
                        }
                        row = StatRow.getTableShort(unitSprite.skillId, (byte)50) - 1;
                    }
                    if (row == -1) {
                        break check;
                    }
                    // Frames past the end of the row, and entries of 0, do nothing.
                    if (frame < ResourceManager.actionTable[row].length) {
                        frameAction = ResourceManager.actionTable[row][frame];
                    }
                    if (frameAction == 0) {
                        break check;
                    }
                    int areaX = 0;
                    int areaY = 0;
                    short areaWidth = 0;
                    short areaHeight = 0;
                    byte alignment;
                    short width;
                    short height;
                    byte areaMode;
                    if (unitSprite.skillKind == 0) {
                        alignment = StatRow.getTableByte(unitSprite.skillId, (byte)20);
                        width = StatRow.getTableShort(unitSprite.skillId, (byte)22);
                        height = StatRow.getTableShort(unitSprite.skillId, (byte)21);
                        areaMode = StatRow.getTableByte(unitSprite.skillId, (byte)26);
                    }
                    else {
                        alignment = (byte)ProgressBar.getValue(unitSprite.skillId, 17);
                        width = ProgressBar.getValue(unitSprite.skillId, 18);
                        height = ProgressBar.getValue(unitSprite.skillId, 18);
                        areaMode = (byte)ProgressBar.getValue(unitSprite.skillId, 22);
                    }
                    // Area mode 1 centres the box on the unit (alignment 1) or reaches from the
                    // unit's centre toward its facing (alignment 2). Mode 2 sets the box 40 pixels
                    // ahead. Both centre the height on the feet line. Other modes leave an empty
                    // box at (0, 0).
                    if (areaMode == 1) {
                        if (alignment == 1) {
                            areaX = this.getX() + this.getWidth() / 2 - width / 2;
                            areaWidth = width;
                            areaY = this.getY() + this.getHeight() - height / 2;
                            areaHeight = height;
                        }
                        else if (alignment == 2) {
                            if (this.sprite.facing == 1) {
                                areaX = this.getX() + this.getWidth() / 2 - width;
                                areaWidth = width;
                                areaY = this.getY() + this.getHeight() - height / 2;
                                areaHeight = height;
                            }
                            else if (this.sprite.facing == 0) {
                                areaX = this.getX() - this.getWidth() / 2;
                                areaWidth = width;
                                areaY = this.getY() + this.getHeight() - height / 2;
                                areaHeight = height;
                            }
                        }
                    }
                    else if (areaMode == 2) {
                        if (this.sprite.facing == 1) {
                            areaX = this.getX() - 40 - width / 2;
                            areaWidth = width;
                            areaY = this.getY() + this.getHeight() - height / 2;
                            areaHeight = height;
                        }
                        else if (this.sprite.facing == 0) {
                            areaX = this.getX() - this.getWidth() / 2 + 40;
                            areaWidth = width;
                            areaY = this.getY() + this.getHeight() - height / 2;
                            areaHeight = height;
                        }
                    }
                    // maxTargets (column 23 for skills, 19 for items) limits how many targets one
                    // frame hits. targetRule (column 25 or 21) chooses who can be hit.
                    short maxTargets;
                    short targetRule;
                    if (unitSprite.skillKind == 0) {
                        maxTargets = StatRow.getTableShort(unitSprite.skillId, (byte)23);
                        targetRule = StatRow.getTableShort(unitSprite.skillId, (byte)25);
                    }
                    else {
                        maxTargets = ProgressBar.getValue(unitSprite.skillId, 19);
                        targetRule = ProgressBar.getValue(unitSprite.skillId, 21);
                    }
                    final Actor caster = (Actor)unitSprite.owner;
                    if (this == GameCanvas.hero) {
                        // The hero's frame codes 56 to 60 each play their own sound.
                        if (frameAction == 56) {
                            BaseScreen.playSound(9, false);
                        }
                        else if (frameAction == 60) {
                            BaseScreen.playSound(10, false);
                        }
                        else if (frameAction == 57) {
                            BaseScreen.playSound(11, false);
                        }
                        else if (frameAction == 58) {
                            BaseScreen.playSound(12, false);
                        }
                        else if (frameAction == 59) {
                            BaseScreen.playSound(13, false);
                        }
                    }
                    if (frameAction == 1 || frameAction == 50 || frameAction == 52 || frameAction == 55) {
                        for (int j = 0; j < GameCanvas.worldState.actors.size(); ++j) {
                            final Actor target = (Actor)GameCanvas.worldState.actors.elementAt(j);
                            // Rule 4 hits only this unit, 3 any living unit, 2 living units of
                            // another side, 5 living units of this side, 6 nobody, 7 only the
                            // hero, and 1 or any other value anyone. Pickups, kind 11, side 10,
                            // category 23 and inactive units are excluded under every rule.
                            if (target.kind != 10 && target.side != 10 && target.category != 23 && target.kind != 11 && target.active
                                    && (targetRule == 4 ? target == this
                                    : targetRule == 3 ? target.state == 0
                                    : targetRule == 2
                                    ? target.state == 0 && target.side != this.side && target.side != 10 && target.category != 23
                                    : targetRule == 5 ? target.state == 0 && target.side == this.side
                                    : targetRule != 6 && (targetRule == 1 || targetRule != 7 || target == GameCanvas.hero))
                                    && GameUtil.rectsOverlap(target.getX(), target.getY() + target.getHeight() - 9, target.getWidth(), 9, areaX, areaY, areaWidth, areaHeight)) {
                                if (maxTargets <= 0) {
                                    break;
                                }
                                --maxTargets;
                                // Code 50 plays effect group mapTable column 17 on the target
                                // unless that column is -1.
                                if (frameAction == 50) {
                                    if (ResourceManager.mapTable[unitSprite.skillId][17] != -1) {
                                        target.spawnChildren((short)0, (byte)0, ResourceManager.mapTable[unitSprite.skillId][17], null, null);
                                    }
                                }
                                else if (frameAction == 52) {
                                    // Code 52 knocks the target down, with the chance in column 18
                                    // of the stage row for the hero's level, turning it toward the
                                    // hero.
                                    final short[] levelRow = ResourceManager.getStageRow(GameCanvas.hero.level, 0);
                                    if (GameUtil.randomInt(100, false) < levelRow[18]) {
                                        if (target.getX() > GameCanvas.hero.getX()) {
                                            target.sprite.facing = 1;
                                        }
                                        else {
                                            target.sprite.facing = 0;
                                        }
                                        target.sprite.setAction((short)5, 0);
                                    }
                                }
                                else {
                                    // Other hit codes deal column 19 percent damage using the
                                    // caster's stagger chance. They then apply the flat heal in
                                    // column 27 and the percent heal in column 28 unless the skill
                                    // targets enemies (rule 2).
                                    if (ResourceManager.mapTable[unitSprite.skillId][19] != 0) {
                                        if (this == GameCanvas.hero) {
                                            ++ScoreBoard.score;
                                            GameCanvas.setFocus(target);
                                        }
                                        target.takeDamage(this.calcDamage(target, ResourceManager.mapTable[unitSprite.skillId][19]), caster.staggerChance, caster);
                                    }
                                    if (StatRow.getTableShort(unitSprite.skillId, (byte)27) != -1 && StatRow.getTableShort(unitSprite.skillId, (byte)25) != 2) {
                                        final short healAmount = StatRow.getTableShort(unitSprite.skillId, (byte)27);
                                        target.hp += healAmount;
                                        if (target.hp > target.maxHp) {
                                            target.hp = target.maxHp;
                                        }
                                    }
                                    if (StatRow.getTableShort(unitSprite.skillId, (byte)28) != -1 && StatRow.getTableShort(unitSprite.skillId, (byte)25) != 2) {
                                        target.healByPercent(StatRow.getTableShort(unitSprite.skillId, (byte)28));
                                    }
                                }
                            }
                        }
                    }
                    else if (frameAction == 2) {
                        // Code 2 makes the caster damage this unit itself.
                        this.takeDamage(caster.calcDamage(this, ResourceManager.mapTable[unitSprite.skillId][19]), this.staggerChance, caster);
                    }
                    else if (frameAction == 10) {
                        // Code 10 summons up to two groups: the unit id is in column 39 or 42, a
                        // second value is in column 40 or 43, and the count is in column 41 or 44.
                        // The second value is turned from seconds into frames unless it is -1.
                        if (StatRow.getTableShort(unitSprite.skillId, (byte)39) != 0 && StatRow.getTableByte(unitSprite.skillId, (byte)40) != 0) {
                            if (StatRow.getTableShort(unitSprite.skillId, (byte)40) == -1) {
                                this.summonGroup(StatRow.getTableShort(unitSprite.skillId, (byte)39), (short)(-1), StatRow.getTableShort(unitSprite.skillId, (byte)41));
                            }
                            else {
                                this.summonGroup(StatRow.getTableShort(unitSprite.skillId, (byte)39), (short)(StatRow.getTableShort(unitSprite.skillId, (byte)40) * 1000 / GameCanvas2.frameDelay), StatRow.getTableShort(unitSprite.skillId, (byte)41));
                            }
                        }
                        if (StatRow.getTableShort(unitSprite.skillId, (byte)42) != 0 && StatRow.getTableByte(unitSprite.skillId, (byte)43) != 0) {
                            if (StatRow.getTableShort(unitSprite.skillId, (byte)43) == -1) {
                                this.summonGroup(StatRow.getTableShort(unitSprite.skillId, (byte)42), (short)(-1), StatRow.getTableShort(unitSprite.skillId, (byte)44));
                            }
                            else {
                                this.summonGroup(StatRow.getTableShort(unitSprite.skillId, (byte)42), (short)(StatRow.getTableShort(unitSprite.skillId, (byte)43) * 1000 / GameCanvas2.frameDelay), StatRow.getTableShort(unitSprite.skillId, (byte)44));
                            }
                        }
                    }
                    else if (frameAction == 11 && StatRow.getTableShort(unitSprite.skillId, (byte)37) != -1 && StatRow.getTableShort(unitSprite.skillId, (byte)38) != -1) {
                        // Code 11 shifts the unit by column 37, toward 0 for direction 1 and
                        // toward viewWidth for direction 0, clamped at both ends.
                        final short shift = StatRow.getTableShort(unitSprite.skillId, (byte)37);
                        final short shiftDirection;
                        if ((shiftDirection = StatRow.getTableShort(unitSprite.skillId, (byte)38)) == 1) {
                            this.posX -= shift;
                            if (this.posX <= 0) {
                                this.posX = 0;
                            }
                            this.setX(this.posX);
                        }
                        else if (shiftDirection == 0) {
                            this.posX += shift;
                            if (this.posX >= GameCanvas.worldState.viewWidth) {
                                this.posX = (short)GameCanvas.worldState.viewWidth;
                            }
                            this.setX(this.posX);
                        }
                    }
                }
            }
            // Each non-null sprite is updated after its check, whether or not an action ran.
            if (unitSprite != null) {
                unitSprite.update();
            }
        }
    }

    /**
     * Draws one pass of effect sprites, chosen by effect id band. The front pass takes 1000 to
     * 1999 and 3000 up, and the other pass takes ids below 1000 and 2000 to 2999. Ids 3000 up and
     * 2000 to 2999 are placed around the unit's screen box first, and the rest keep their own
     * position.
     */
    private void paintChildren(final Graphics graphics, final Vector sprites, final boolean front, final int x, final int y, final boolean ownSprites) {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.size(); ++i) {
            final UnitSprite unitSprite;
            if ((unitSprite = (UnitSprite)sprites.elementAt(i)) != null) {
                if (front) {
                    if (unitSprite.effectId >= 1000 && unitSprite.effectId < 2000 || unitSprite.effectId >= 3000) {
                        if (unitSprite.effectId >= 3000) {
                            // Anchors 0 and 4 place the effect at the feet centre, 1 centred above
                            // the head, 2 below the feet by the effect's height, and 3 one unit
                            // width before the left edge at the feet.
                            int drawX = 0;
                            int drawY = 0;
                            // An effect that does not follow is placed at the negative camera
                            // offset rather than near the unit.
                            if (unitSprite.follow == 0) {
                                drawX = 0 - Battle.s_cameraX;
                                drawY = 0 - Battle.s_cameraY;
                            }
                            else if (unitSprite.anchor == 0) {
                                drawX = x + this.sprite.getWidth() / 2;
                                drawY = y + this.sprite.getHeight();
                            }
                            else if (unitSprite.anchor == 1) {
                                drawX = x + (this.sprite.getWidth() - unitSprite.getWidth()) / 2;
                                drawY = y - unitSprite.getHeight();
                            }
                            else if (unitSprite.anchor == 2) {
                                drawX = x + this.sprite.getWidth() / 2;
                                drawY = y + unitSprite.getHeight() + this.sprite.getHeight();
                            }
                            else if (unitSprite.anchor == 3) {
                                drawX = x - this.sprite.getWidth();
                                drawY = y + this.sprite.getHeight();
                            }
                            else if (unitSprite.anchor == 4) {
                                drawX = x + this.sprite.getWidth() / 2;
                                drawY = y + this.sprite.getHeight();
                            }
                            unitSprite.setPosition(drawX, drawY);
                        }
                        unitSprite.draw(graphics);
                    }
                }
                else {
                    if (unitSprite.effectId < 1000) {
                        unitSprite.draw(graphics);
                    }
                    if (unitSprite.effectId >= 2000 && unitSprite.effectId < 3000) {
                        int drawX = 0;
                        int drawY = 0;
                        if (unitSprite.follow == 0) {
                            drawX = 0 - Battle.s_cameraX;
                            drawY = 0 - Battle.s_cameraY;
                        }
                        else if (unitSprite.anchor == 0) {
                            drawX = x + this.sprite.getWidth() / 2;
                            drawY = y + this.sprite.getHeight();
                        }
                        else if (unitSprite.anchor == 1) {
                            drawX = x + (this.sprite.getWidth() - unitSprite.getWidth()) / 2;
                            drawY = y - unitSprite.getHeight();
                        }
                        else if (unitSprite.anchor == 2) {
                            drawX = x + this.sprite.getWidth() / 2;
                            drawY = y + unitSprite.getHeight() + this.sprite.getHeight();
                        }
                        unitSprite.setPosition(drawX, drawY);
                        unitSprite.draw(graphics);
                    }
                }
            }
        }
    }

    /**
     * Draws one pass of this unit's own effects, then the visuals of each buff while the unit is
     * alive.
     */
    private void paintOverlays(final Graphics graphics, final boolean front, final int x, final int y) {
        if (this.children != null && !this.children.isEmpty()) {
            this.paintChildren(graphics, this.children, front, x, y, true);
        }
        if (this.buffs == null || this.state != 0) {
            return;
        }
        if (this.buffs != null) {
            for (int i = 0; i < this.buffs.size(); ++i) {
                final TableData buff = (TableData)this.buffs.elementAt(i);
                if (buff.children != null) {
                    this.paintChildren(graphics, buff.children, front, x, y, false);
                }
            }
        }
    }

    /**
     * Asks the map whether a move of moveSpeed in direction is possible. onInput reads 2 as
     * blocked, 0 as free, and other positive values as needing a detour.
     */
    private int probeMove(final int direction) {
        return GameCanvas.worldState.probeMove(this, this.moveSpeed, direction);
    }

	/**
	 * Summons count units of unitId as kind-3 actors around this unit, or, for a negative unitId,
	 * each unit listed in one dropTable row. The second argument is stored in each new unit's
	 * spawnGroup.
	 */
	public final void summonGroup(short unitId, short groupId, short count)
	{
		if (unitId > 0 && count > 0)
		{
			int centerX = getX() + getWidth() / 2;
			int centerY = getY() + getHeight() / 2;
			// units are placed in a ring of 8 slots around the summoner
			short positions[][] = new short[count][2];
			// Slots 0 to 2 form a row 25 pixels above the centre at x - 25, x and x + 25. Slots 3
			// and 4 stand 25 pixels to the right, at centre height and 25 below. Slot 5 is 25
			// below the centre. Slots 6 and 7 mirror 3 and 4 on the left.
			for (int k = 0; k < positions.length; k++)
			{
				short slot;
				if ((slot = (short) (k % 8)) == 0 || slot == 1 || slot == 2)
				{
					positions[k][1] = (short) (centerY - 25);
					positions[k][0] = (short) (centerX + (k - 1) * 25);
				} else
				if (slot == 3 || slot == 4)
				{
					positions[k][0] = (short) (centerX + 25);
					positions[k][1] = (short) (centerY + (k - 3) * 25);
				} else
				if (slot == 5)
				{
					positions[k][0] = (short) centerX;
					positions[k][1] = (short) (centerY + 25);
				} else
				if (slot == 6 || slot == 7)
				{
					positions[k][0] = (short) (centerX - 25);
					positions[k][1] = (short) (centerY + (k - 6) * 25);
				}
			}

			for (int i = 0; i < count; i++)
			{
				Actor actor;
				(actor = new Actor()).spawnGroup = groupId;
				actor.attackMode = 0;
				actor.spawnTick = GameCanvas.worldState.mapId;
				// nextInt() % 20 lies between -19 and 19, so attackDelay falls between -9 and 29.
				actor.attackDelay = (byte)(GameUtil.random.nextInt() % 20 + 10);
				actor.comboSteps = defaultComboSteps();
				actor.spawnId = unitId;
				actor.baseSpawnId = unitId;
				// Example: unit id 6012 gives model 12, and after loading, the first unit's
				// spawnId becomes 6012 + 20000000.
				actor.modelId = (short) (actor.spawnId % 6000);
				actor.kind = 3;
				// Stats and sprite are loaded before the position is set, because setX and setY do
				// nothing without a sprite.
				actor.resetStats();
				actor.loadSprite();
				actor.spawnId += (i + 1000) * 20000;
				actor.posX = positions[i][0];
				actor.posY = positions[i][1];
				actor.setX(actor.posX);
				actor.setY(actor.posY);

				((GameCanvas)GameCanvas2.getInstance().scene).spawnEffect(2029, actor.getX() + actor.getWidth() / 2, actor.getY() + actor.getHeight(), sprite.facing);
				GameCanvas.worldState.actors.addElement(actor);
			}

			return;
		}
		// Negative ids point at dropTable rows, which hold triples of unit, group and count.
		if (unitId < 0)
		{
			int entries = ResourceManager.dropTable[Math.abs(unitId) - 1].length / 3;
			for (int j = 0; j < entries; j++)
			{
				short entryUnit = ResourceManager.dropTable[Math.abs(unitId) - 1][j * 3];
				short entryCount = ResourceManager.dropTable[Math.abs(unitId) - 1][2 + j * 3];
				// Each entry is summoned by a recursive call with its own group and count.
				summonGroup(entryUnit, ResourceManager.dropTable[Math.abs(unitId) - 1][1 + j * 3], entryCount);
			}

		}
	}

    private void healByPercent(final int percent) {
        // Example: 30% of max hp 160 heals 48.
        final int amount = this.maxHp * percent / 100;
        this.hp += amount;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
    }

    /**
     * Starts using an item for the hero, handling only items with type 2 in column 1. An active
     * item (column 2 equal to 1) must be off cooldown, the hero must have at least minLevel
     * percent of max hp and maxLevel percent of max mp, and any material in column 10 must be held
     * in more than the column 11 count, which is then taken. The effect itself waits for the cast
     * set up below.
     */
    public static void useItem(final ProgressBar item) {
        if (ProgressBar.getValue((short)item.itemId, 1) == 2) {
            if (ProgressBar.getValue((short)item.itemId, 2) == 1) {
                if (item.cooldownLeft > 0) {
                    return;
                }
                // Example: minLevel 10 with max hp 200 needs hp of 20 or more.
                if (GameCanvas.hero.hp < item.minLevel * GameCanvas.hero.maxHp / 100) {
                    return;
                }
                if (GameCanvas.hero.mp < item.maxLevel * GameCanvas.hero.maxMp / 100) {
                    return;
                }
                if (ProgressBar.getValue((short)item.itemId, 10) != -1) {
                    final short requiredId = ProgressBar.getValue((short)item.itemId, 10);
                    boolean owned = false;
                    for (int j = 0; j < ResourceManager.buffLists[0].size(); ++j) {
                        if (((ProgressBar)ResourceManager.buffLists[0].elementAt(j)).itemId == requiredId) {
                            owned = true;
                            break;
                        }
                    }
                    if (!owned) {
                        return;
                    }
                    if (ResourceManager.findBuff(requiredId).quantity <= ProgressBar.getValue((short)item.itemId, 11)) {
                        return;
                    }
                    final short requiredCount = ProgressBar.getValue((short)item.itemId, 11);
                    for (int i = 0; i < requiredCount; ++i) {
                        --ResourceManager.findBuff(requiredId).quantity;
                    }
                }
                // Column 8 not equal to -1 starts the shared cast, with price as its length in
                // frames. paintUnit counts it down and then calls consumeItem.
                if (ProgressBar.getValue((short)item.itemId, 8) != -1) {
                    Actor.pendingCast = item;
                    Actor.castTimer = item.price;
                    Actor.castTarget = GameCanvas.hero;
                }
            }
            else if (ProgressBar.getValue((short)item.itemId, 2) == 2) {
                // Items 7 to 10 close the top UI sprite and open a two-option dialog. Other items
                // of this kind only show a message.
                if (item.itemId == 7 || item.itemId == 8 || item.itemId == 9 || item.itemId == 10) {
                    GameCanvas2.getInstance().scene.ui.removeLastSprite();
                    final GameEngine ui = GameCanvas2.getInstance().scene.ui;
                    final String[] options = { ResourceManager.getConxText(140), ResourceManager.getConxText(141) };
                    final String title = ResourceManager.getConxText(158);
                    final short[] optionIds = new short[2];
                    optionIds[0] = 1106;
                    ui.showDialog(options, title, optionIds);
                    return;
                }
                GameCanvas2.getInstance();
                BaseScreen.showMessageDefault(ResourceManager.getConxText(157));
            }
        }
    }

    /**
     * Applies an item's effect to the hero when its cast ends or it is picked up. It pays minLevel
     * percent of max hp and maxLevel percent of max mp, summons units, heals and casts a buff,
     * then uses up one and starts the cooldown. Nothing happens unless the hero holds strictly
     * more than each cost.
     */
    private void consumeItem(final ProgressBar item, final byte removeWhenEmpty) {
        final short buffId = ProgressBar.getValue((short)item.itemId, 27);
        final short buffChance = ProgressBar.getValue((short)item.itemId, 29);
        final short buffLevel = ProgressBar.getValue((short)item.itemId, 28);
        if (GameCanvas.hero.hp <= item.minLevel * GameCanvas.hero.maxHp / 100) {
            return;
        }
        if (GameCanvas.hero.mp <= item.maxLevel * GameCanvas.hero.maxMp / 100) {
            return;
        }
        GameCanvas.hero.hp -= item.minLevel * GameCanvas.hero.maxHp / 100;
        GameCanvas.hero.mp -= item.maxLevel * GameCanvas.hero.maxMp / 100;
        if (ProgressBar.getValue((short)item.itemId, 32) != -1 && ProgressBar.getValue((short)item.itemId, 33) != 0) {
            final short unitId = ProgressBar.getValue((short)item.itemId, 32);
            final short count = ProgressBar.getValue((short)item.itemId, 33);
            // Summoned units get 100 as their spawnGroup.
            GameCanvas.hero.summonGroup(unitId, (short)100, count);
        }
        if (ProgressBar.getValue((short)item.itemId, 21) != -1) {
            // Only effect type 4 is handled here: percent heals of hp (column 23) and mp (column
            // 24), and a buff from columns 27 to 29.
            switch (ProgressBar.getValue((short)item.itemId, 21)) {
                case 4: {
                    if (ProgressBar.getValue((short)item.itemId, 23) != 0) {
                        GameCanvas.hero.healByPercent(ProgressBar.getValue((short)item.itemId, 23));
                    }
                    if (ProgressBar.getValue((short)item.itemId, 24) != 0) {
                        final Actor player = GameCanvas.hero;
                        final short percent = ProgressBar.getValue((short)item.itemId, 24);
                        // The same percent rule as healByPercent.
                        player.mp += player.maxMp * percent / 100;
                        if (player.mp > player.maxMp) {
                            player.mp = player.maxMp;
                        }
                    }
                    if (buffId != -1 && buffChance != -1 && buffLevel != -1) {
                        GameCanvas.castEffect(GameCanvas.hero, GameCanvas.hero, buffId, buffLevel, buffChance);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        --item.quantity;
        item.cooldownLeft = item.cooldownLength;
        final short effectId;
        if ((effectId = ProgressBar.getValue((short)item.itemId, 41)) > 0) {
            addEffect(effectId);
        }
        final short tipId;
        // A positive tip id in column 42 also returns the sprite to idle before the tip shows.
        if ((tipId = ProgressBar.getValue((short)item.itemId, 42)) > 0) {
            this.resetAnim();
            GameCanvas2.getInstance();
            final short[] tip = new short[2];
            tip[1] = tipId;
            GameCanvas.showTip(tip);
        }
        // removeWhenEmpty of 0 (the pickup path, whose fresh item stands in no list) removes
        // nothing.
        if (item.quantity <= 0 && removeWhenEmpty != 0) {
            // Quick slots holding the same item id are emptied before the item leaves the list.
            if (ResourceManager.buffSlots[0] != null && item.itemId == ResourceManager.buffSlots[0].itemId) {
                ResourceManager.buffSlots[0] = null;
            }
            if (ResourceManager.buffSlots[1] != null && item.itemId == ResourceManager.buffSlots[1].itemId) {
                ResourceManager.buffSlots[1] = null;
            }
            ResourceManager.buffLists[0].removeElement(item);
        }
    }

    /**
     * Queues floating icon id over the hero, whichever actor calls it. paintUnit draws it and
     * later removes it.
     */
    public static void addEffect(final short id) {
        if (GameCanvas.hero.effects == null) {
            GameCanvas.hero.effects = new Vector();
        }
        final ItemSlot effect = new ItemSlot();
        effect.code = id;
        effect.subType = 0;
        GameCanvas.hero.effects.addElement(effect);
    }
}
