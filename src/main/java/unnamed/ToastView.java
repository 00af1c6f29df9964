/*
 * Shows a passing message in one of two styles chosen by mode. Mode 0 draws wrapped text through
 * an ItemRenderer over a black screen and scrolls it up 4 px per paint. Any other mode draws one
 * line over a tiled strip and scrolls it left 2 px per paint. setContent and then init must come
 * before paint, since init sets the size and the start position. The view hides itself once the
 * text has left the screen, and onKey returns true for every key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToastView extends Widget {
    private ItemRenderer renderer = null;
    private String text = null;
    private int scrollPos = 0;
    private byte mode = 0;
    private int textWidth = 0;

    public ToastView() {
        visible = false;
    }


    public final void setContent(String text, byte mode) {
        this.text = text;
        this.mode = mode;
    }

    public final int getIndex() {
        return -1;
    }

    public final Object getSelected() {
        return null;
    }

    public final void init() {
        width = com.lanmera.GameCanvas2.scaledWidth;
        height = com.lanmera.GameCanvas2.scaledHeight;
        visible = true;
        this.offsetX = 10;
        this.offsetY = 0;
        this.panelWidth = (short) (width - 2 * offsetX);
        this.panelHeight = height;
        // Outside mode 0 the text must be non-empty, because charAt(0) is read here and in paint.
        if (this.mode == 0) {
            // The renderer is built only once and receives the text only at that point, so later
            // inits reuse it with the same text.
            if (this.renderer == null) {
                this.renderer = new ItemRenderer();
                this.renderer.setText(this.text, (byte) 3, offsetX, offsetY, panelWidth, -1);
            }
            this.renderer.margin = 4;
            this.renderer.lineSpacing = 2;
            this.renderer.setBounds(this.offsetX, this.offsetY, this.panelWidth, this.panelHeight);
            this.renderer.textColor = 0xAF5C0;
            this.renderer.outlineColor = 0x432B;
            // Starting at panelHeight puts the text just below the panel. The other mode starts at
            // width, just past the right edge.
            this.scrollPos = this.panelHeight;
        } else {
            // a leading color marker and its color index are not measured
            if (text.charAt(0) == ItemRenderer.colorMarker) {
                this.textWidth = GameUtil.stringWidth(text.substring(2));
            } else {
                this.textWidth = GameUtil.stringWidth(text);
            }
            this.scrollPos = width;
        }
        this.visible = true;
    }


    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.mode == 0) {
            GraphicsUtil.fillRect(g, 0, 0, com.lanmera.GameCanvas2.scaledWidth, com.lanmera.GameCanvas2.scaledHeight, 0x000000);
            this.renderer.textColor = 0xAF5C0;
            this.renderer.paint(g, this.offsetX, (short) this.scrollPos);
            this.scrollPos -= 4;
            // Example: panelHeight 320 with a renderer bounds[3] of 400 hides the view after (320
            // + 400) / 4 = 180 paints.
            if (this.scrollPos <= -this.renderer.bounds[3]) {
                this.visible = false;
            }

        } else {
            GraphicsUtil.drawTiledImage(g, (short) 18, 0, this.offsetY + (this.panelHeight - 12) / 2, com.lanmera.GameCanvas2.scaledWidth, GameUtil.lineHeight, 0, 0, com.lanmera.GameCanvas2.scaledWidth, com.lanmera.GameCanvas2.scaledHeight);
            if (text.charAt(0) == ItemRenderer.colorMarker) {
                // The second character picks a colour; marker indices start at 16, so char 16
                // selects colorTable[0].
                GraphicsUtil.drawTextClipped(g, text.substring(2), GameUtil.colorTable[text.charAt(1) - 16], this.scrollPos, this.offsetY + (this.panelHeight - 12) / 2, 2000, this.height);
            } else {
                GraphicsUtil.drawTextClipped(g, text, 0xffffff, this.scrollPos, this.offsetY + (this.panelHeight - 12) / 2, 2000, this.height);
            }
            this.scrollPos -= 2;
            // Example: width 240 with a textWidth of 100 hides the view after (240 + 100) / 2 =
            // 170 paints.
            if (this.scrollPos <= -this.textWidth) {
                this.visible = false;
            }
        }
    }

    public final boolean onKey(int key, int keyCode) {
        return true;
    }

}
