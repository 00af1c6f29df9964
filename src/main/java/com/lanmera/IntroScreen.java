/*
 * Shows a centred logo sprite on a white screen until that sprite reports its event, then starts
 * the loading animator and switches the canvas to a new MenuScreen in state 0. The introDone flag
 * links the steps: onSpriteEvent sets it to 1, paint then stops filling the white background, and
 * update performs the switch.
 */
package com.lanmera;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GraphicsUtil;
import unnamed.ResourceManager;
import unnamed.TipDialog;
import unnamed.UnitSprite;

/**
 * Man hinh intro
 * Hien thi logo, sau do chuyen sang MenuScreen
 */
public final class IntroScreen extends BaseScreen {
    /**
     * Holds 0 while the logo plays and 1 once sprite 1000 has reported its event.
     */
    private int introDone = 0;

    public IntroScreen() {
        if (children == null)
            children = new Vector();
        UnitSprite logo = new UnitSprite(1000, this, -1);

        children.addElement(logo);
    }

    /**
     * Paint man hinh intro
     * Ve nen trang va logo o giua man hinh
     * 
     * @param g: graphic context
     */
    public final void paint(Graphics g) {
        if (introDone == 0) {
            GraphicsUtil.fillRectChecked(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight,
                    0xffffff);
        }
        if (children != null && children.size() > 0) {
            // While pending, the animator is drawn beneath the sprites and advances the tip
            // progress once per frame.
            if (animator != null && animator.isPending()) {
                animator.paint(g);
                TipDialog.advanceProgress();
            }
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    UnitSprite sprite;
                    if ((sprite = (UnitSprite) children.elementAt(i)) != null) {
                        if (sprite != null && sprite.visible) {
                            // Sprites are recentred on every frame; for example, a sprite 100 px
                            // wide on a 240 px screen is placed at x = (240 - 100) / 2 = 70.
                            sprite.setPosition(
                                    (GameCanvas2.screenWidth - sprite.getWidth()) / 2,
                                    (GameCanvas2.screenHeight - sprite.getHeight()) / 2);
                            sprite.draw(g);
                        }
                    }
                }
            }
        }
    }

    public final void onSpriteEvent(UnitSprite sprite) {
        // Only the logo's event ends the intro, and the logo's images are released at that point.
        if (sprite.effectId == 1000) {
            introDone = 1;
            ResourceManager.releaseImages(sprite.effectId);
        }
    }

    public final void update() {
        if (introDone == 1) {
            // The null check stops later update calls from creating a second animator.
            if (animator == null) {
                animator = new TipDialog();
                animator.start();
            }
            MenuScreen menuScreen = new MenuScreen((byte) 0);
            GameCanvas2.getInstance().setScene(menuScreen);
        }
    }
}
