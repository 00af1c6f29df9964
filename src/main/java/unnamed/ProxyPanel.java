package unnamed;

/**
 * A FrameAnimation that passes its animation calls through to a UnitSprite.
 */
public final class ProxyPanel extends FrameAnimation {
    private UnitSprite sprite;

    public ProxyPanel(DrawScript stage, UnitSprite unitSprite) {
        super(stage);
        this.sprite = unitSprite;
    }

    public final void jumpToAction(int index) {
        this.sprite.jumpToAction(index);
    }

    public final void onCycleEnd() {
        this.sprite.onCycleEnd();
    }

    public final byte getFlip() {
        return this.sprite.getFlip();
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.sprite.setOffset(offsetX, offsetY);
    }

    public final void setActionFrame(int action, int frame) {
        // Only the frame is forwarded; the action argument is dropped.
        this.sprite.setActionFrame(frame);
    }

    public final void onStep(int tickCount, int fps) {
        // Only fps reaches the sprite; tickCount is unused.
        this.sprite.onStep(fps);
    }
}
