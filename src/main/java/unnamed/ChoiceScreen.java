/*
 * Shows a blinking prompt in a strip near the bottom of the screen and waits for one key, read
 * from script[2], to be pressed script[3] times. Other keys are swallowed without counting. On the
 * last required press it hides itself and removes the engine's last sprite. It then sets the HUD
 * types to 1 and 16 and forwards the raw key to the canvas. Finally it runs each entry from
 * script[6] on, in order.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public final class ChoiceScreen extends Widget {

    private short[] script;
    private short remaining;
    public boolean active;

    public ChoiceScreen() {
        this.script = null;
        this.remaining = 1;
        this.active = true;
    }

    /**
     * The script array gives the awaited key code at index 2, the press count at index 3 and the
     * prompt text id at index 4. Follow-up entries start at index 6.
     */
    public ChoiceScreen(short[] script) {
        this.script = null;
        this.remaining = 1;
        this.active = true;
        this.type = 9007;
        this.visible = true;
        this.script = script;
        this.remaining = script[3];
        // A prompt awaiting a soft key (action 33 or 34) gets key code 99 in both slots; any other uses 0.
        if(script[2] != 33 && script[2] != 34) {
            this.leftSoftKey = 0;
            this.rightSoftKey = 0;
        } else {
            this.leftSoftKey = 99;
            this.rightSoftKey = 99;
        }

        this.leftAction = 0;
        this.rightAction = 0;
    }

    public final void init() {
    }

    public final int getIndex() {
        return 0;
    }

    public final Object getSelected() {
        return null;
    }

    public final void paint(Graphics g) {
        // Nothing is drawn, not even the HUD, while the engine's scene is inactive.
        if(!this.engine.scene.isActive()) {
            return;
        }
        String prompt = ResourceManager.getConxText(this.script[4]);
        int promptWidth = GameUtil.stringWidth(prompt);
        GraphicsUtil.clipToDisplay(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
        // The backing strip is lineHeight + 2 tall and ends 51 px above the bottom edge. The
        // prompt is drawn 1 px below the strip's top.
        GraphicsUtil.drawTiledImage(g, (short)85, 0, GameCanvas2.scaledHeight - 51 - 2 - GameUtil.lineHeight, GameCanvas2.scaledWidth, GameUtil.lineHeight + 2, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
        // Blinking prompt
        if(GameCanvas2.frameCount % 10 >= 3) {
            GraphicsUtil.drawTextLeft(g, prompt, GameCanvas2.scaledWidth / 2 - promptWidth / 2, GameCanvas2.scaledHeight - 51 - 1 - GameUtil.lineHeight, promptWidth, GameUtil.lineHeight, 16721301);
        }

        this.engine.hud.paint(g);
    }

    public final boolean onKey(int keyCode, int rawKey) {
        // Key code -111 stands for a digit key, so it is replaced by the digit index from the raw
        // key before the comparison.
        if(keyCode == -111) {
            keyCode = KeyMapper.toDigitIndex(rawKey);
        }

        // A non-matching key returns true without touching the counter.
        if(keyCode != this.script[2]) {
            return true;
        } else {
            --this.remaining;
            // For example, with script[3] = 2, the first matching press leaves 1 and returns
            // false, and the second reaches 0 and runs the follow-ups.
            if(this.remaining <= 0) {
                this.visible = false;
                this.engine.removeLastSprite();
                if(this.engine.hud.types[0] != 1 || this.engine.hud.types[1] != 16) {
                    this.engine.hud.setTypes((byte)1, (byte)16);
                }

                // The raw key is passed on, so the canvas also handles the press that closed the
                // prompt.
                GameCanvas2.getInstance().keyPressed(rawKey);

                // Entries from index 6 on: negative values are sound rows, others are script ids
                for(int step = 6; step < this.script.length; ++step) {
                    if(this.script[step] < 0) {
                        GameCanvas2.getInstance();
                        GameCanvas.showTip(ResourceManager.getSoundRow(-this.script[step]));
                    } else {
                        ((GameCanvas)GameCanvas2.getInstance().scene).runScript(this.script[step]);
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
