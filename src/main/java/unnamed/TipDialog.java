/*
 * Draws a loading screen: a random tip from /indexString.dat in a framed box, with a progress bar
 * below. start clears GameUtil.loadProgress, counts the call and picks a new tip through showTip.
 * The static advanceProgress raises loadProgress toward GameUtil.progressTarget, and paint draws
 * the bar filled in proportion to it, then sets finished. paint reads layoutRect for the bar
 * without a null check, so showTip must have run first.
 */
package unnamed;

import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public final class TipDialog {

    private ItemRenderer textBox = null;
    private boolean pending = false;
    public boolean finished = false;
    /**
     * start increments this counter and reset sets it back to zero.
     */
    private short pressCount = 0;
    private short[] layoutRect = null;
    /**
     * Shared by all instances and loaded by the first constructor that finds it null.
     */
    private static String[] tips = null;
    private String currentTip = null;

    public TipDialog() {
        if(tips == null) {
            tips = new String[11];
            tips = GameEngine.loadStrings("/indexString.dat");
        }
    }

    public final synchronized void reset() {
        this.pressCount = 0;
        this.pending = false;
    }

    public final synchronized void start() {
        this.finished = false;
        this.pending = true;
        GameUtil.loadProgress = 0;
        ++this.pressCount;
        this.showTip();
    }

    public final void showTip() {
        if(this.layoutRect == null) {
            this.layoutRect = new short[4];
        }

        // The box sits 23 px from the sides and 21 px from the top, and leaves 29 px below it for
        // the bar. On a 240x320 screen it is 194 wide and 270 tall.
        this.layoutRect[0] = 23;
        this.layoutRect[1] = 21;
        this.layoutRect[2] = (short)(GameCanvas2.scaledWidth - (this.layoutRect[0] << 1));
        this.layoutRect[3] = (short)(GameCanvas2.scaledHeight - this.layoutRect[1] - 19 - 10);
        if(this.textBox == null) {
            this.textBox = new ItemRenderer();
        }

        this.textBox.setBounds(this.layoutRect[0], this.layoutRect[1], this.layoutRect[1], this.layoutRect[3], false);
        this.textBox.maxLines = 4;
        // The remainder of nextInt lies strictly between -length and length, so its absolute value
        // is a valid index.
        this.currentTip = tips[Math.abs(GameUtil.random.nextInt() % tips.length)];
        // Lay out once to measure, then clip to the box or center vertically
        this.textBox.setText(this.currentTip, (byte)3, this.layoutRect[0] + 15, this.layoutRect[1] + 10, this.layoutRect[2] - 30, -1);
        // Entry 3 of bounds is read as the laid-out text height and compared with the inner
        // box height.
        if(this.textBox.bounds[3] > this.layoutRect[3] - 22) {
            // Text taller than the inner box is laid out clipped to the box height minus 22, the
            // same inner area the bevel box in paint frames.
            this.textBox.setText(this.currentTip, (byte)3, this.layoutRect[0] + 15, this.layoutRect[1] + 10, this.layoutRect[2] - 30, this.layoutRect[3] - 22);
        } else {
            // Shorter text is centred vertically. For example, with a box height of 270 and text
            // 60 tall, the top is 21 + 10 + 135 - 30 = 136.
            this.textBox.setText(this.currentTip, (byte)3, this.layoutRect[0] + 15, this.layoutRect[1] + 10 + this.layoutRect[3] / 2 - this.textBox.bounds[3] / 2, this.layoutRect[2] - 30, this.textBox.bounds[3]);
        }

    }

    public final boolean isPending() {
        return this.pending;
    }

    /**
     * Raises the shared progress value toward progressTarget: once per call below half, every 10th
     * frame until two-thirds, then every 8th frame. It does nothing when the target is 100 or
     * more.
     */
    public static void advanceProgress() {
        // Fast for the first half, then slower as it nears the target
        if(GameUtil.progressTarget < 100) {
            if(GameUtil.loadProgress < GameUtil.progressTarget) {
                // For example, with a target of 90 the value rises each call up to 45, every 10th
                // frame up to 60, then every 8th frame up to 90.
                if(GameUtil.loadProgress < GameUtil.progressTarget / 2) {
                    ++GameUtil.loadProgress;
                } else if(GameUtil.loadProgress < (GameUtil.progressTarget << 1) / 3) {
                    if(GameCanvas2.frameCount % 10 == 0) {
                        ++GameUtil.loadProgress;
                    }
                } else if(GameCanvas2.frameCount % 8 == 0) {
                    ++GameUtil.loadProgress;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        GraphicsUtil.fillRectChecked(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
        if(this.layoutRect != null) {
            DrawScript.drawCommands(g, ResourceManager.getBgTable(701), this.layoutRect[0], this.layoutRect[1], this.layoutRect[2], this.layoutRect[3], 0, null, true);
            GraphicsUtil.drawBevelBox(g, this.layoutRect[0] + 15, this.layoutRect[1] + 11, this.layoutRect[2] - 30, this.layoutRect[3] - 22, 3875364);
        }

        GraphicsUtil.clipToDisplay(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
        // The bar starts 5 px below the box and spans its width less 7 px on each side.
        int barY = this.layoutRect[1] + this.layoutRect[3] + 5;
        // Four stacked fills form the bar's 9 px frame and the trough inside it.
        GraphicsUtil.fillRectChecked(g, this.layoutRect[0] + 7, barY, this.layoutRect[2] - 14, 9, 4129583);
        GraphicsUtil.fillRectChecked(g, this.layoutRect[0] + 7, barY + 1, this.layoutRect[2] - 14, 7, 16699163);
        GraphicsUtil.fillRectChecked(g, this.layoutRect[0] + 6, barY + 2, this.layoutRect[2] - 12, 5, 8068897);
        GraphicsUtil.fillRectChecked(g, this.layoutRect[0] + 7, barY + 3, this.layoutRect[2] - 14, 3, 5585212);
        // loadProgress is a percentage of the bar's inner width. For example, a width of 200 with
        // 50 gives a fill of 93.
        int fill = (this.layoutRect[2] - 14) * GameUtil.loadProgress / 100;
        // The fill is drawn as three 1 px lines in different colours on rows 3 to 5 of the bar.
        GraphicsUtil.drawLine(g, this.layoutRect[0] + 7, barY + 3, this.layoutRect[0] + 7 + fill, barY + 3, 16457878);
        GraphicsUtil.drawLine(g, this.layoutRect[0] + 7, barY + 4, this.layoutRect[0] + 7 + fill, barY + 4, 15209316);
        GraphicsUtil.drawLine(g, this.layoutRect[0] + 7, barY + 5, this.layoutRect[0] + 7 + fill, barY + 5, 13371731);
        // End-cap sprites 16 and 17 sit at the left edge and 9 px in from the right edge.
        GraphicsUtil.drawSprite(g, 16, this.layoutRect[0], barY);
        GraphicsUtil.drawSprite(g, 17, this.layoutRect[0] + this.layoutRect[2] - 9, barY);
        // This is set after the first full paint, and start clears it again.
        this.finished = true;
        if(g != null) {
            this.textBox.paint(g);
        }

    }
}
