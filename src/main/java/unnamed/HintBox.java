package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

/**
 * A hint bubble shown for duration frames. lines[0] is the low-HP warning the hero raises.
 */
public final class HintBox
{
    public ItemRenderer bubble = new ItemRenderer();
    public String[] lines = { "Máu sắp hết!" };
    public boolean visible = false;
    public short timer = 0;
    /** Three seconds in frames. */
    public short duration = (short)(3000 / GameCanvas2.frameDelay);

    /**
     * Draws the bubble while visible and counts the timer down; it hides when the timer runs out.
     */
    public final void paint(Graphics g)
    {
        if (!this.visible) return;

        this.bubble.paint(g);
        // The timer runs only while painted. A timer of 0 or less hides the box after one paint.
        if (--this.timer <= 0) {
            this.visible = false;
        }
    }
}
