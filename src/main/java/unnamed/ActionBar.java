package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

/**
 * The soft-key bar at the bottom of the screen: the labels of the two soft keys, whose type codes
 * come from the top widget's leftSoftKey and rightSoftKey, and in play the two quick slots.
 */
public final class ActionBar
{
    /**
     * The digit keys that cast the hero's five skills, in the order of Actor.quests: the five keys
     * that walking and attacking (2, 4, 6, 8 and 5 on a phone keypad) leave free, as KeyMapper's
     * keyboard layout also does.
     */
    private static final byte[] skillKeys = { 1, 3, 7, 9, 0 };

    /** Height kept free at the bottom of the screen for the bar. */
    public static short barHeight = (short)(Math.max(GameUtil.lineHeight, 18) + 4);

    /** Soft-key type codes, left and right. */
    public byte[] types = new byte[2];
    /** The soft key last pressed, 0 or 1, drawn lit until the labels change; -1 for none. */
    public byte highlight = -1;

    private GameEngine engine;
    private String[] labels = new String[2];

    public ActionBar(GameEngine engine)
    {
        this.engine = engine;
    }

    public final void setTypes(byte left, byte right)
    {
        this.types[0] = left;
        this.types[1] = right;
        // The labels change, so no key stays lit.
        this.highlight = -1;
        this.flush();
    }

    /**
     * Looks the labels up again. Type codes 1 up to the end of ResourceManager.labelTexts have a
     * label; 0, -1 and the larger codes (widgets that draw their own) have none. With native
     * commands (MyMIDlet.state 12) the labels go to the canvas commands.
     */
    public final void flush()
    {
        for (int i = 0; i < 2; ++i) {
            this.labels[i] = null;
            if (this.types[i] > 0 && this.types[i] < ResourceManager.labelTexts.length) {
                this.labels[i] = ResourceManager.labelTexts[this.types[i]];
            }
        }
        if (MyMIDlet.deviceProfile == 12) {
            // A missing label becomes " ", so the command is never given null.
            GameCanvas2.getInstance().setCommands(this.labels[0] != null ? this.labels[0] : " ", this.labels[1] != null ? this.labels[1] : " ");
        }
    }

    public final void paint(Graphics g)
    {
        // The skills and the quick slots belong to play; other screens, and widgets over play,
        // only show the soft keys.
        if (this.engine.scene instanceof GameCanvas && this.engine.widgets.isEmpty()) {
            int y = GameCanvas2.scaledHeight - barHeight + 2;
            for (int i = 0; i < GameCanvas.hero.quests.size(); ++i) {
                StatRow skill = (StatRow)GameCanvas.hero.quests.elementAt(i);
                // Five skill boxes, 24 px apart, run from 83 px left of the centre, so the last
                // ends 31 px right of it. The quick slots follow at +37 and +61.
                int x = GameCanvas2.scaledWidth / 2 - 83 + i * 24;
                GraphicsUtil.drawBevelBox(g, x - 1, y - 1, 20, 20, 3875364);
                if (skill.learned) {
                    GraphicsUtil.drawSprite(g, StatRow.getTableShort(skill.skillId, (byte)5), x, y);
                    if (skill.cooldownLeft > 0) {
                        // The part of the cooldown still to run darkens the icon from the top.
                        GraphicsUtil.drawTiledImage(g, (short)154, x, y, 18, skill.cooldownLeft * 18 / skill.cooldownLength, x, y, 18, skill.cooldownLeft * 18 / skill.cooldownLength);
                    }
                }
            }
            for (int i = 0; i < 2; ++i) {
                ProgressBar slot = ResourceManager.buffSlots[i];
                int x = GameCanvas2.scaledWidth / 2 + 37 + i * 24;
                GraphicsUtil.drawBevelBox(g, x - 1, y - 1, 20, 20, 3875364);
                if (slot != null) {
                    // The icon is column 3 of the item's row.
                    GraphicsUtil.drawSprite(g, ProgressBar.getValue((short)slot.itemId, 3), x, y);
                    if (slot.cooldownLeft > 0) {
                        slot.drawProgress(g, x, y);
                    }
                    // The quantity sits against the bottom-right corner of the box.
                    GraphicsUtil.drawTextFramed(g, String.valueOf(slot.quantity), x + 18 - GameUtil.stringWidth(String.valueOf(slot.quantity)), y + 18 - GameUtil.lineHeight, 20, GameUtil.lineHeight, 16777215, 0);
                }
            }
        }
        this.paintLeftLabel(g);
        this.paintRightLabel(g);
    }

    /**
     * The left soft-key label, at the bottom-left corner.
     */
    public final void paintLeftLabel(Graphics g)
    {
        this.paintLabel(g, 0);
    }

    /**
     * The right soft-key label, at the bottom-right corner.
     */
    public final void paintRightLabel(Graphics g)
    {
        this.paintLabel(g, 1);
    }

    private void paintLabel(Graphics g, int i)
    {
        if (this.labels[i] != null) {
            int width = GameUtil.stringWidth(this.labels[i]);
            int x = (i == 0) ? 2 : GameCanvas2.scaledWidth - width - 2;
            // The key last pressed is drawn in the lit colour.
            GraphicsUtil.drawTextFramed(g, this.labels[i], x, GameCanvas2.scaledHeight - GameUtil.lineHeight - 2, width, GameUtil.lineHeight, this.highlight == i ? 16773120 : 16777215, 0);
        }
    }

    /**
     * '*' (digit index 10) uses the first quick slot and '#' (11) the second, as the inventory's use (1100) does;
     * an empty slot hands on 1150 or 1151, which offer the shop.
     * A skill key casts its skill when it is learned and cooled down: like an item with a cast
     * time (Actor.useItem) it waits in Actor.pendingCast for its cast time (column 13), then
     * GameCanvas.triggerQuestEvent sets it off on the hero, and its cooldown starts again.
     */
    public final void useSlot(byte digit)
    {
        if (digit < 10) {
            for (int i = 0; i < skillKeys.length; ++i) {
                // Digits with no skill (2, 4, 5, 6, 8) do nothing here.
                if (skillKeys[i] != digit) {
                    continue;
                }
                StatRow skill = (StatRow)GameCanvas.hero.quests.elementAt(i);
                // Only one cast waits at a time, and only a standing hero casts.
                if (skill.learned && skill.cooldownLeft == 0 && Actor.pendingCast == null && GameCanvas.hero.state == 0) {
                    // The cooldown starts at the key press, before the cast time runs.
                    skill.cooldownLeft = skill.cooldownLength;
                    Actor.pendingCast = skill;
                    Actor.castTimer = StatRow.getTableShort(skill.skillId, (byte)13);
                    Actor.castTarget = GameCanvas.hero;
                }
            }
            return;
        }

        // digit must be 10 or 11 here, giving slot 0 or 1.
        ProgressBar slot = ResourceManager.buffSlots[digit - 10];
        if (slot != null) {
            Actor.useItem(slot);
        } else {
            this.engine.handler.onAction(digit == 10 ? 1150 : 1151, null);
        }
    }
}
