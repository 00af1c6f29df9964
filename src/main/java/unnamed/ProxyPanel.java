/*
 * Passes the FrameAnimation callbacks overridden here straight to the wrapped UnitSprite, which
 * also supplies the flip value. onFrameEnd passes on only the frame, and onStep passes on only the
 * fps.
 */
package unnamed;

public final class ProxyPanel extends FrameAnimation {
    private UnitSprite sprite;

    public ProxyPanel(DrawScript stage, UnitSprite unitSprite) {
        super(stage);
        this.sprite = unitSprite;
    }

    public final void onAnimationEnd(int index) {
        this.sprite.onAnimationEnd(index);
    }

    public final void onCycleEnd() {
        this.sprite.onCycleEnd();
    }

    public final byte getFlip() {
        return this.sprite.getFlip();
    }

    public final void moveBy(int offsetX, int offsetY) {
        this.sprite.moveBy(offsetX, offsetY);
    }

    public final void onFrameEnd(int action, int frame) {
        this.sprite.onFrameEnd(frame);
    }

    public final void onStep(int tickCount, int fps) {
        this.sprite.onStep(fps);
    }
}
