package unnamed;

import com.lanmera.GameCanvas;

import javax.microedition.lcdui.Graphics;

// Fixed-layout panel: a large sprite, three value boxes and two bar rows showing the hero's stats.
public final class ButtonPanel extends Widget {

    public ButtonPanel() {
        type = 9032;
    }

    public final void init() {
    }

    public final int getIndex() {
        return -1;
    }

    public final Object getSelected() {
        return null;
    }

    public final void paint(Graphics g) {
        paintAt(g, offsetX, offsetY);
    }

    /**
     * Every element is offset from (x, y); the width-dependent ones read the panel width from
     * panelWidth, so the layout stretches horizontally only.
     */
    public final void paintAt(Graphics g, short x, short y) {
        GraphicsUtil.drawSprite(g, 43, x + 6, y + 6);
        paintButton(g, x + 69, y + 12, panelWidth - 69 - 8, 35, 54,
                GameCanvas.hero.level);
        // The two half-width boxes split panelWidth minus 16 px of margins; with panelWidth 176
        // each box is 80 px wide and the second starts at x + 88.
        paintButton(g, x + 6, y + 56, (panelWidth - 16) / 2, 35, 9,
                GameCanvas.hero.minDamage);
        paintButton(g, x + 8 + (panelWidth - 16) / 2, y + 56,
                (panelWidth - 16) / 2, 35, 10, GameCanvas.hero.defence);
        // ---- wide bar rows with small sprite ----
        paintIconButton(g, x + 6, y + 95, panelWidth - 12, 25, 11,
                GameCanvas.hero.hp, GameCanvas.hero.maxHp);
        paintIconButton(g, x + 6, y + 121, panelWidth - 12, 25, 12,
                GameCanvas.hero.mp, GameCanvas.hero.maxMp);
    }

    /**
     * The box height is always 35 whatever h is passed, and the divider sits 17 px down, under the
     * icon.
     */
    private static void paintButton(Graphics g, int x, int y, int w, int h,
                                           int icon, int value) {
        GraphicsUtil.drawBevelBox(g, x, y, w, 35, 3875364);
        GraphicsUtil.fillRectChecked(g, x + 2, y + 17, w - 4, 1, 5585212);
        GraphicsUtil.drawSprite(g, icon, x + 3, y + 3);
        GraphicsUtil.drawNumberSimple(g, true, value, 55, x + 3,
                y + 6 + 17, w, 9, true);
    }

    /**
     * The box height is always 25 whatever h is passed; icon 11 selects bar image 13, any other
     * icon selects 14.
     */
    private static void paintIconButton(Graphics g, int x, int y, int w, int h,
                                               int icon, int value, int maxValue) {
        GraphicsUtil.drawBevelBox(g, x, y, w, 25, 3875364);
        GraphicsUtil.drawSprite(g, icon, x + 3, y + 3);
        if (icon == 11) {
            GraphicsUtil.drawBarImage(g, 13, x + 4, y + 16,
                    value, maxValue);
        } else {
            GraphicsUtil.drawBarImage(g, 14, x + 4, y + 16,
                    value, maxValue);
        }
        GraphicsUtil.drawNumberSimple(g, true, value, 55, x + 62,
                y + 14, w, 9, true);
    }
}
