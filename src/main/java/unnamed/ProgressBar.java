/*
 * Holds one item entry's quantity, id, cooldown, level range, price and weight, and reads fixed
 * item data from ResourceManager.itemTable by a 1-based id. Naming and icon drawing go through
 * that table, while cooldown drawing tiles a fixed image; touchControlsShown chooses between two
 * sprite or image sources.
 */
package unnamed;

import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    public int quantity;
    public int itemId = -1;
    public short cooldownLeft = 0;
    public short cooldownLength = 0;
    public short minLevel = 0;
    public short maxLevel = 0;
    public short price = 0;
    public short weight = 0;

    public final String getName() {
        // Column 0 holds a name number offset by 101: a value of 101 reads names[0].
        return ResourceManager.names[getValue((short) this.itemId, 0) - 101];
    }

    public static short getValue(short id, int column) {
        // Ids are 1-based: id 1 reads row 0, and id 0 throws ArrayIndexOutOfBoundsException.
        return ResourceManager.itemTable[id - 1][column];
    }

    public static void drawIcon(Graphics g, int id, int x, int y) {
        // With touch controls shown, id is drawn as a sprite number directly; otherwise it is an
        // item id, and column 3 of its row gives the sprite.
        if (GameCanvas2.touchControlsShown) {
            GraphicsUtil.drawSprite(g, id, x, y);
        } else {
            GraphicsUtil.drawSprite(g, getValue((short) id, 3), x, y);
        }
    }

    public final void drawProgress(Graphics g, int x, int y) {
        if (!GameCanvas2.touchControlsShown) {
            // Draws the full 18 by 18 tile first, then the same image cut to the cooldown height
            // over it.
            GraphicsUtil.drawTiledImage(g, (short) 154, x, y, 18, 18, x, y, 18, 18);
            // The fill height scales cooldownLeft to 18 px: 3 left of a cooldownLength of 6 fills 9
            // px. A cooldownLength of 0 throws ArithmeticException.
            GraphicsUtil.drawTiledImage(g, (short) 154, x, y, 18, this.cooldownLeft * 18 / this.cooldownLength, x, y, 18, this.cooldownLeft * 18 / this.cooldownLength);
        } else {
            GraphicsUtil.drawTiledImage(g, (short) 234, x, y, 18, 18, x, y, 18, 18);
            GraphicsUtil.drawTiledImage(g, (short) 234, x, y, 18, this.cooldownLeft * 18 / this.cooldownLength, x, y, 18, this.cooldownLeft * 18 / this.cooldownLength);
        }
    }
}
