/*
 * Shows a results box over a tiled background, with a portrait sprite, a name header, an optional
 * subtitle, a 0 to 100 gauge and three labelled rows holding attack, time and coins. init computes
 * the gauge from attack, time and coins, so those must be set before it runs, and it lays out the
 * box. paint only reads these values, and onKey consumes every key.
 */
package unnamed;

import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public final class StatsPanel extends Widget {
    /**
     * May be null, in which case its box is drawn empty.
     */
    public String subtitle = null;
    /**
     * Computed only by init, so later changes to attack, time or coins show in the rows but not in
     * the gauge until init runs again.
     */
    private short gauge = 0;
    public short attack = 0;
    public int time = 0;
    public short coins = 0;
    private String[] labels = null;

    public final void init() {
        this.type = 0x7531;
        this.offsetX = (short)(GameCanvas2.scaledWidth / 10);
        this.offsetY = 55;
        // The width leaves a 10% margin on each side. On a 240-wide screen that is 24 each side,
        // giving panelWidth 192.
        this.panelWidth = (short)(GameCanvas2.scaledWidth - (this.offsetX << 1));
        this.panelHeight = 173;
        // This recentring gives the same offsetX again, for example 24 on a 240-wide screen.
        this.offsetX = (short)((GameCanvas2.scaledWidth - this.panelWidth) / 2);
        // The +20 shifts the box 10 pixels down; for example, scaledHeight 320 gives 83.
        this.offsetY = (short)((GameCanvas2.scaledHeight + 20 - this.panelHeight) / 2);
        this.labels = new String[] { "Tấn công:", "Thời gian:", "Tiên Đan:" };
        // Half the attack, minus one per 100 of time, plus two per coin, then clamped to 0 to 100.
        // Attack 80, time 1500 and coins 10 give 40 - 15 + 20 = 45.
        this.gauge = (short)(this.attack * 50 / 100 - this.time / 100 + (this.coins << 1));
        if (this.gauge > 100) {
            this.gauge = 100;
        }

        if (this.gauge < 0) {
            this.gauge = 0;
        }

        this.gauge = this.gauge;
        this.rightSoftKey = 2;
        this.leftSoftKey = 99;
        this.leftAction = 1124;
        this.rightAction = 0;
    }

    public final int getIndex() {
        return 0;
    }

    public final Object getSelected() {
        return null;
    }

    public final void paint(Graphics graphics) {
        // Tiled image 18 fills the whole screen behind the box.
        GraphicsUtil.drawTiledImage(graphics, (short)18, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0, 0,
                                    GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
        DrawScript.drawCommands(graphics, ResourceManager.getBgTable(701), this.offsetX, this.offsetY, this.panelWidth,
                                this.panelHeight, 0, null, true);
        GraphicsUtil.drawSprite(graphics, 56, this.offsetX - 4, this.offsetY);
        GraphicsUtil.drawSprite(graphics, 43, this.offsetX + 6, this.offsetY + 6);
        // The name and subtitle boxes end 6 pixels inside the panel, as the gauge box does.
        GraphicsUtil.drawBevelBox(graphics, this.offsetX + 75, this.offsetY + 6, this.panelWidth - 6 - 75,
                                  GameUtil.lineHeight, 3875364);
        // The header text is centred in its box: the box's left edge plus half its width, minus
        // half the text width.
        GraphicsUtil.drawTextLeft(graphics, "tên",
                                  this.offsetX + 75 + (this.panelWidth - 6 - 75) / 2 -
                                  GameUtil.stringWidth("tên") / 2, this.offsetY + 6,
                                  GameUtil.charWidth << 2, GameUtil.lineHeight, 0xFF00FF);
        // The subtitle box sits one line plus one pixel below the header box.
        GraphicsUtil.drawBevelBox(graphics, this.offsetX + 75, this.offsetY + 6 + GameUtil.lineHeight + 1,
                                  this.panelWidth - 6 - 75, GameUtil.lineHeight, 3875364);
        if (this.subtitle != null) {
            GraphicsUtil.drawTextLeft(graphics, this.subtitle,
                                      this.offsetX + 75 + (this.panelWidth - 6 - 75) / 2 -
                                      GameUtil.stringWidth(this.subtitle) / 2,
                                      this.offsetY + GameUtil.lineHeight + 6 + 2, GameUtil.charWidth << 2,
                                      GameUtil.lineHeight, 0xFF00FF);
        }

        // The gauge box starts two lines plus 10 pixels below the top and is 36 pixels tall, with
        // sprite 169 and the number inside it.
        GraphicsUtil.drawBevelBox(graphics, this.offsetX + 6, this.offsetY + (GameUtil.lineHeight << 1) + 6 + 4,
                                  this.panelWidth - 12, 36, 3875364);
        GraphicsUtil.drawSprite(graphics, 169, this.offsetX + 10, this.offsetY + (GameUtil.lineHeight << 1) + 6 + 4 + 2);
        GraphicsUtil.drawNumberSimple(graphics, true, this.gauge, 170, this.offsetX + 80,
                                      this.offsetY + (GameUtil.lineHeight << 1) + 6 + 4, 70, 30, true);

        // Box i and its label both start at offsetY + 2 * lineHeight + 48 + i * (lineHeight + 2),
        // since 6 + 4 + 36 + 2 equals 6 + 4 + 30 + 8.
        for (int i = 0; i < 3; ++i) {
            GraphicsUtil.drawBevelBox(graphics, this.offsetX + 6,
                                      this.offsetY + (GameUtil.lineHeight << 1) + 6 + 4 + 36 +
                                      i * (GameUtil.lineHeight + 2) + 2, this.panelWidth - 12, GameUtil.lineHeight,
                                      3875364);
            GraphicsUtil.drawTextLeft(graphics, this.labels[i], this.offsetX + 8,
                                      this.offsetY + (GameUtil.lineHeight << 1) + 6 + 4 + 30 +
                                      i * (GameUtil.lineHeight + 2) + 8, GameUtil.charWidth * this.labels[i].length(),
                                      GameUtil.lineHeight, 0xFF00FF);
        }

        GraphicsUtil.drawSprite(graphics, 57, this.offsetX + this.panelWidth - 21, this.offsetY + this.panelHeight - 34);
        // Each value starts 3 pixels after its label's width, counted as charWidth per character.
        // Row i sits at offsetY + 2 * lineHeight + 46 + lineHeight / 2 + i * lineHeight.
        GraphicsUtil.drawNumberSimple(graphics, true, this.attack, 171,
                                      this.offsetX + GameUtil.charWidth * this.labels[0].length() + 3,
                                      this.offsetY + (GameUtil.lineHeight << 1) + 6 + 4 + 30 + GameUtil.lineHeight / 2 +
                                      6, 40, 10, true);
        GraphicsUtil.drawNumberSimple(graphics, true, this.time, 171,
                                      this.offsetX + GameUtil.charWidth * this.labels[1].length() + 3,
                                      this.offsetY + (GameUtil.lineHeight << 1) + 6 + 4 + 30 + GameUtil.lineHeight +
                                      GameUtil.lineHeight / 2 + 6, 40, 10, true);
        GraphicsUtil.drawNumberSimple(graphics, true, this.coins, 171,
                                      this.offsetX + GameUtil.charWidth * this.labels[2].length() + 3,
                                      this.offsetY + (GameUtil.lineHeight << 1) + 6 + 4 + 30 +
                                      (GameUtil.lineHeight << 1) + GameUtil.lineHeight / 2 + 6, 40, 10, true);
        // Sprite 198 sits at the left edge, 29 pixels above the bottom.
        GraphicsUtil.drawSprite(graphics, 198, 0, GameCanvas2.scaledHeight - 29);
    }

    public final boolean onKey(int key, int keyCode) {
        return true;
    }
}
