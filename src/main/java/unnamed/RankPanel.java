package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

/**
 * Tab 2 of the character screen: one row per upgradable stat with its points and the count of the
 * gem that raises it (item stat index + 7). Keys 13 and 17 move the cursor, 18 opens the stat menu.
 */
public final class RankPanel extends Widget
{
    /** Names of the stats, one per ResourceManager.upgradeLevels entry. */
    public static String[] statNames = null;
    public byte cursorIndex = 0;
    public byte scrollIndex = 0;
    private byte rows = 0;
    private short rowHeight = 0;

    /**
     * Lays out from the offsets the host copies in first. Stat i is named by text 87 + i, the
     * heading of its info message (action 1105).
     */
    public final void init()
    {
        // The array is static and rebuilt on every init, sized to upgradeLevels so a stat index
        // means the same in both.
        statNames = new String[ResourceManager.upgradeLevels.length];
        for (int i = 0; i < statNames.length; ++i) {
            statNames[i] = ResourceManager.getConxText(87 + i);
        }
        this.rowHeight = (short)(GameUtil.lineHeight + 8);
        // A 20-pixel margin is kept at the top and at the bottom. With lineHeight 12 the rows are
        // 20 high, and a panel 200 high fits (200 - 40) / 20 = 8 rows, capped at the number of
        // stats.
        this.rows = (byte)((this.panelHeight - 40) / this.rowHeight);
        if (this.rows > statNames.length) {
            this.rows = (byte)statNames.length;
        }
    }

    public final int getIndex()
    {
        // The cursor stays in 0 .. rows - 1 and the scroll in 0 .. statNames.length - rows.
        return this.cursorIndex + this.scrollIndex;
    }

    public final Object getSelected()
    {
        return statNames[this.getIndex()];
    }

    public final void paint(Graphics g)
    {
        int x = this.offsetX + 10;
        int width = this.panelWidth - 20;
        for (int row = 0; row < this.rows; ++row) {
            int stat = row + this.scrollIndex;
            int y = this.offsetY + 20 + row * this.rowHeight;
            GraphicsUtil.drawBevelBox(g, x, y, width, this.rowHeight - 2, 3875364);
            // The gem icon of stat i is item stat index i + 7, centred in the row as a
            // 20-pixel-high image.
            GraphicsUtil.drawSprite(g, ProgressBar.getValue((short)(stat + 7), 3), x + 2, y + (this.rowHeight - 20) / 2);
            GraphicsUtil.drawTextFramed(g, statNames[stat], x + 24, y + 3, width - 24, GameUtil.lineHeight, 16777215, 0);
            ProgressBar gem = ResourceManager.findBuff(stat + 7);
            String value = ResourceManager.upgradeLevels[stat] + " / x" + (gem != null ? gem.quantity : 0);
            GraphicsUtil.drawTextFramed(g, value, x + width - 4 - GameUtil.stringWidth(value), y + 3, GameUtil.stringWidth(value), GameUtil.lineHeight, 16773120, 0);
            if (row == this.cursorIndex) {
                GraphicsUtil.drawCornerMarks(g, x - 1, y - 1, width + 1, this.rowHeight, 11993200, 0, GameCanvas2.frameCount, 0);
            }
        }
    }

    public final boolean onKey(int keyCode, int charCode)
    {
        // The cursor moves first, and the list scrolls only when the cursor is at an edge. The
        // list never wraps.
        if (keyCode == 13) {
            if (this.cursorIndex > 0) {
                --this.cursorIndex;
            } else if (this.scrollIndex > 0) {
                --this.scrollIndex;
            }
        } else if (keyCode == 17) {
            if (this.cursorIndex < this.rows - 1) {
                ++this.cursorIndex;
            } else if (this.scrollIndex + this.rows < statNames.length) {
                ++this.scrollIndex;
            }
        } else if (keyCode == 18) {
            this.engine.handler.onAction(1109, this);
        }
        // Every key is consumed, including ones this panel ignores.
        return true;
    }
}
