package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

/**
 * The soft-key bar at the bottom of the screen: the labels of the two soft keys, whose type codes
 * come from the top widget's prevKey and nextKey, and in play the two quick slots.
 */
public final class ActionBar
{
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
            if (ResourceManager.labelTexts != null && this.types[i] > 0 && this.types[i] < ResourceManager.labelTexts.length) {
                this.labels[i] = ResourceManager.labelTexts[this.types[i]];
            }
        }
        if (MyMIDlet.state == 12) {
            GameCanvas2.getInstance().setCommands(this.labels[0] != null ? this.labels[0] : " ", this.labels[1] != null ? this.labels[1] : " ");
        }
    }

    public final void paint(Graphics g)
    {
        // The quick slots belong to play; other screens only show the soft keys.
        if (this.engine.display instanceof GameCanvas) {
            for (int i = 0; i < 2; ++i) {
                ProgressBar slot = ResourceManager.buffSlots[i];
                int x = GameCanvas2.scaledWidth / 2 - 21 + i * 24;
                int y = GameCanvas2.scaledHeight - barHeight + 2;
                GraphicsUtil.drawBevelBox(g, x - 1, y - 1, 20, 20, 3875364);
                if (slot != null) {
                    ProgressBar.drawIcon(g, slot.itemId, x, y);
                    if (slot.count > 0) {
                        slot.drawProgress(g, x, y);
                    }
                    GraphicsUtil.drawTextFramed(g, String.valueOf(slot.index), x + 18 - GameUtil.stringWidth(String.valueOf(slot.index)), y + 18 - GameUtil.lineHeight, 20, GameUtil.lineHeight, 16777215, 0);
                }
            }
        }
        this.paintSlotOne(g);
        this.paintSlotTwo(g);
    }

    /**
     * The left soft-key label, at the bottom-left corner.
     */
    public final void paintSlotOne(Graphics g)
    {
        if (this.labels[0] != null) {
            GraphicsUtil.drawTextFramed(g, this.labels[0], 2, GameCanvas2.scaledHeight - GameUtil.lineHeight - 2, GameUtil.stringWidth(this.labels[0]), GameUtil.lineHeight, this.highlight == 0 ? 16773120 : 16777215, 0);
        }
    }

    /**
     * The right soft-key label, at the bottom-right corner.
     */
    public final void paintSlotTwo(Graphics g)
    {
        if (this.labels[1] != null) {
            int width = GameUtil.stringWidth(this.labels[1]);
            GraphicsUtil.drawTextFramed(g, this.labels[1], GameCanvas2.scaledWidth - width - 2, GameCanvas2.scaledHeight - GameUtil.lineHeight - 2, width, GameUtil.lineHeight, this.highlight == 1 ? 16773120 : 16777215, 0);
        }
    }

    /**
     * '*' (digit index 10) uses the first quick slot and '#' (11) the second, as the inventory's use (1100) does.
     */
    public final void useSlot(byte digit)
    {
        if (digit < 10) return;

        ProgressBar slot = ResourceManager.buffSlots[digit - 10];
        if (slot != null) {
            Actor.useItem(slot);
        }
    }
}
