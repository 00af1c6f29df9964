package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;

/**
 * A shot a unit fires on the frame its rules row names (Actor.triggerAction). The same row gives
 * its look and flight: [1] sprite id (0 for none), [3] speed in pixels per frame, [4] range in
 * pixels, [5] and [6] width and height of its hit box. Speed 0 makes a melee blow that strikes
 * once in front of the unit.
 */
public final class Projectile {
    public int damage = 0;
    public byte staggerChance = 0;
    public Actor owner = null;
    public short bonus = 0;
    private short[] rules = null;
    private byte facing = 0;
    private int x = 0;
    private int y = 0;
    private int travelled = 0;
    private UnitSprite sprite = null;

    public final void launch(int x, int y, int width, byte facing, short[] rules) {
        this.rules = rules;
        this.facing = facing;
        // The hit box starts at the unit's front edge; facing 1 is left.
        this.x = (facing == 1) ? x - rules[5] : x + width;
        this.y = y;
        // The sprite is made only for a positive id; otherwise paint draws nothing.
        if (rules[1] > 0) {
            this.sprite = new UnitSprite(rules[1], GameCanvas2.getInstance().scene, -99);
            this.sprite.facing = facing;
        }
    }

    /**
     * Hits the first opposing unit the box touches, then moves one frame on. Returns true when the
     * shot is spent: it hit, or it has flown its range.
     */
    public final boolean update(Vector actors) {
        // The first unit in list order that matches takes the whole blow. The shot then ends, so
        // one shot never hits two units.
        for (int i = 0; i < actors.size(); ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            if ((actor.kind == 3 || actor.kind == 4 || actor == GameCanvas.hero) && actor.state == 0 && actor.active
                    && actor.side != this.owner.side && actor.category != 23
                    && GameUtil.rectsOverlap(this.x, this.y, this.rules[5], this.rules[6], actor.getX(),
                            actor.getY(), actor.getWidth(), actor.getHeight())) {
                actor.takeDamage(this.damage + this.bonus, this.staggerChance, this.owner);
                return true;
            }
        }
        // Range is checked before the move, so the box is tested at its last position too. With
        // speed 6 and range 30 it is tested at 0, 6, 12, 18, 24 and 30 pixels.
        if (this.travelled >= this.rules[4]) {
            return true;
        }
        // Facing 1 flies left; travelled counts the distance in both directions.
        this.x += (this.facing == 1) ? -this.rules[3] : this.rules[3];
        this.travelled += this.rules[3];
        return false;
    }

    public final void paint(Graphics graphics, int scrollX, int scrollY) {
        if (this.sprite != null) {
            // The sprite stands on the middle of the hit box's bottom edge.
            this.sprite.setPosition(this.x + this.rules[5] / 2 - scrollX, this.y + this.rules[6] - scrollY);
            this.sprite.draw(graphics);
        }
    }
}
