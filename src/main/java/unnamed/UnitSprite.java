package unnamed;

import com.lanmera.BaseScreen;
import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;

/**
 * The animated sprite of a unit or an effect: plays the actions of one DrawScript through its
 * ProxyPanel, moves by the frames' moves and reports frame events and the end of its animation to
 * the unit it belongs to, or, for a sprite of a scene, to that scene.
 */
public final class UnitSprite {
    public short action;
    public int variant;
    /** 1 mirrors the sprite (FrameAnimation's flip), 0 draws it as stored. */
    public byte facing;
    public ProxyPanel anim;
    public byte lastKey;
    /** The script id; one effect id is used by at most one child of a unit. */
    public short effectId;
    public byte stage;
    public short group;
    /** The casting unit of an effect (an Actor); for a sprite of a scene, that BaseScreen. */
    public Object owner;
    /** The owner's spawnId, kept by SaveManager until it links the owner back. */
    public int ownerId;
    public byte anchor;
    public byte skillId = -1;
    public byte skillKind;
    public byte chained;
    public byte follow;
    /** Cleared when the animation has ended; an invisible sprite is neither drawn nor advanced. */
    public boolean visible = true;
    public short x;
    public short y;
    /** The unit whose sprite or child effect this is; null for a sprite of a scene. */
    private Actor host;
    /** Where draw puts the point (0, 0) of x and y. */
    private int originX;
    private int originY;
    private short width;
    private short height;
    /**
     * GameCanvas2.frameCount at the last step of the animation: a sprite that is both updated and
     * drawn (an effect of a unit) moves on once a frame, as one only updated or only drawn does.
     */
    private int steppedFrame = -1;

    public UnitSprite(DrawScript script, short variant, short effectId, Actor host) {
        this.effectId = effectId;
        this.host = host;
        this.anim = new ProxyPanel(script, this);
        // anim must exist before setAction, which sets its action and repeat.
        this.setAction((short)0, variant);
        // The size is the box of the parts of the first frame of action 0.
        int list = script.frames[(script.actionFrames[0] & 0xFF) << 2] << 1;
        for (int p = script.partLists[list]; p < script.partLists[list + 1]; p += 4) {
            int rect = script.parts[p] << 2;
            if (script.parts[p + 1] + script.rects[rect + 2] > this.width) {
                this.width = (short)(script.parts[p + 1] + script.rects[rect + 2]);
            }
            if (script.parts[p + 2] + script.rects[rect + 3] > this.height) {
                this.height = (short)(script.parts[p + 2] + script.rects[rect + 3]);
            }
        }
    }

    /**
     * An effect of a unit. A negative mode is a cycle count in FrameAnimation's repeat convention
     * (-99 plays 99 cycles); any other mode plays the animation once.
     */
    public UnitSprite(int effectId, Actor host, byte stage, short group, int spawnMode) {
        this(ResourceManager.getScript(effectId, false), (short)0, (short)effectId, host);
        this.stage = stage;
        this.group = group;
        if (host != null) {
            // It starts at the host's feet, the point its map position stands for.
            this.setX(host.getX() + host.getWidth() / 2);
            this.setY(host.getY() + host.getHeight());
        }
        // Any other mode keeps the single play that setAction set.
        if (spawnMode < 0) {
            this.anim.setRepeat((short)spawnMode);
        }
    }

    /** A sprite of a scene, which hears onSpriteEvent when the animation has ended. */
    public UnitSprite(int effectId, BaseScreen scene, int mode) {
        // With no host the sprite keeps position (0, 0). The owner can only be set after the
        // chained constructor has run.
        this(effectId, null, (byte)0, (short)0, mode);
        this.owner = scene;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setX(int x) {
        // Positions are stored as shorts, so values outside -32768 .. 32767 wrap.
        this.x = (short)x;
    }

    public final void setY(int y) {
        this.y = (short)y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * This sets the origin only; draw adds x and y to it.
     */
    public final void setPosition(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /** Plays an action once from its first frame. */
    public final void setAction(short action, int variant) {
        this.playAction(action, variant, (byte)0, false);
    }

    /**
     * Plays combo step `step` of an action, which is animation action action + step, from its
     * first frame: once, or without end when loop is set.
     */
    public final void playAction(short action, int variant, byte step, boolean loop) {
        this.action = action;
        this.variant = variant;
        this.anim.setAction((short)(action + step));
        // Repeat 0 loops without end, and -1 plays a single cycle in the negative count
        // convention.
        this.anim.setRepeat((short)(loop ? 0 : -1));
    }

    /** Paints the current frame at x, y; advance then moves the animation on by one tick. */
    public final void paint(Graphics graphics, short[] equipment, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean advance, UnitSprite attached) {
        // Only the unit's own sprite shifts when mirrored; its child effects are drawn at x as
        // given.
        if (this.facing == 1 && this.host != null && this.host.sprite == this) {
            // A unit's parts stand right of the left edge of its box; mirrored they fold about x,
            // so they are drawn from the right edge to stay in the box.
            x += this.width;
        }
        this.anim.paint(graphics, equipment, x, y, clipX, clipY, clipWidth, clipHeight, attached);
        if (advance) {
            this.step();
        }
    }

    private void step() {
        // An effect can be both updated and drawn in one frame; comparing frameCount keeps it to
        // one advance per frame.
        if (this.steppedFrame != GameCanvas2.frameCount) {
            this.steppedFrame = GameCanvas2.frameCount;
            this.anim.advance();
        }
    }

    /** Paints one frame at the position plus x, y and advances the animation. */
    public final void draw(Graphics graphics) {
        if (this.visible) {
            this.paint(graphics, null, this.originX + this.x, this.originY + this.y, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, true, null);
        }
    }

    public final void update() {
        if (this.visible) {
            this.step();
        }
    }

    /**
     * Combat events of units: 3 hit (value = damage), 4 critical hit, 5 death (value 12 the hero,
     * 14 another unit, 13 its death animation ended), 6 the hero killed by actor. Popups and the
     * HUD show the rest; a critical hit and the hero's death shake the view.
     */
    public static void notifyEvent(Actor actor, byte type, int value) {
        // && binds before ||: a type 4 event always shakes, while a type 5 event shakes only for
        // value 12.
        if (type == 4 || type == 5 && value == 12) {
            Battle.shakeFrames = (byte)Battle.shakeTable.length;
        }
    }

    /** The animation has ended (FrameAnimation passes the script id). */
    public final void onAnimationEnd(int scriptId) {
        // A scene sprite and a child effect are hidden before their callback runs. A unit's own
        // sprite stays visible and its unit decides what comes next.
        if (this.host == null) {
            this.visible = false;
            ((BaseScreen)this.owner).onSpriteEvent(this);
        } else if (this.host.sprite == this) {
            this.host.onStateChanged(this);
        } else {
            this.visible = false;
            this.host.onChildRemoved(this);
        }
    }

    /** A cycle of a repeated animation has ended; only the end of the animation is reported. */
    public final void onCycleEnd() {
    }

    public final byte getFlip() {
        return this.facing;
    }

    /** The move of the frame just entered. */
    public final void moveBy(int dx, int dy) {
        // The compound assignment narrows back to short, so a move past the short range wraps.
        this.x += dx;
        this.y += dy;
    }

    /** A frame has run its time: frame events go to the unit, whose own sprite also triggers. */
    public final void onFrameEnd(int frame) {
        if (this.host != null) {
            this.host.onAnimEvent(frame, this);
            // Only the unit's own sprite triggers actions, so the frames of an effect never launch
            // shots.
            if (this.host.sprite == this) {
                this.host.triggerAction(frame);
            }
        }
    }

    /** Called on every tick; frame events are raised once per frame by onFrameEnd. */
    public final void onStep(int frame) {
    }
}
