/*
 * Draws the top HUD: a frame sprite with HP and MP bars placed for either the normal or the touch
 * layout, then the current score. Each paint compares score with lastScore. A change records the
 * highest decimal position that changed, starts a one-shot highlight over those digits and
 * restarts displayTimer. The timer falls by one per paint; at zero it clears the score and hides
 * it by setting flashPhase to -1.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the HP and MP bars and a combo-style score that resets after it has not changed for
 * displaySeconds seconds. score, lastScore, displayTimer and highScore are static, so every
 * instance shares them.
 */
public final class ScoreBoard extends Widget {
    public static int score = 0;
    /**
     * Set to 0 on each score change and to -1 on timeout; the score is drawn only while this is
     * not negative.
     */
    private byte flashPhase = 0;
    public static int lastScore = 0;
    public static int displayTimer = 0;
    private byte displaySeconds = 3;
    public static int highScore = 0;
    /**
     * The highest changed decimal position, from 0 for units up to 3 for thousands or above.
     * drawDigits highlights this many cells plus one.
     */
    private byte digitDiff = 0;
    private short flashCounter = 0;
    private short flashDuration = 2;
    private boolean flashing = false;

    public final void init() {
        this.panelWidth = 176;
        this.panelHeight = 27;
        this.offsetX = (short)((GameCanvas2.scaledWidth - 176) / 2);
        // The flash loops in drawDigits run inside one paint. Starting from 2 they draw the
        // highlight twice; later flashes, with the counter left at 0, draw it once.
        this.flashCounter = this.flashDuration;
    }

    public final int getIndex() {
        return -1;
    }

    public final Object getSelected() {
        return null;
    }

    public final void paint(Graphics graphics) {
        if (!GameCanvas2.touchControlsShown) {
            GraphicsUtil.drawSprite(graphics, 146, 0, 0);
            // below 30% HP the bar blinks every other frame
            if (GameCanvas.hero.hp * 10 / GameCanvas.hero.maxHp >= 3 || GameCanvas2.frameCount % 2 == 0) {
                GraphicsUtil.drawBarImage(graphics, 13, 5, 3, GameCanvas.hero.hp, GameCanvas.hero.maxHp);
            }

            GraphicsUtil.drawBarImage(graphics, 14, 10, 9, GameCanvas.hero.mp, GameCanvas.hero.maxMp);
        } else {
            GraphicsUtil.drawSprite(graphics, 146, 0, 0);
            if (GameCanvas.hero.hp * 10 / GameCanvas.hero.maxHp >= 3 || GameCanvas2.frameCount % 2 == 0) {
                GraphicsUtil.drawBarImage(graphics, 13, 10, 6, GameCanvas.hero.hp, GameCanvas.hero.maxHp);
            }

            GraphicsUtil.drawBarImage(graphics, 14, 21, 17, GameCanvas.hero.mp, GameCanvas.hero.maxMp);
        }

        if (lastScore != score) {
            this.flashing = true;
            // The tests run in order, so the highest changed position wins. Going from 95 to 105
            // changes the tens and hundreds but not the units or thousands, giving 2.
            if (lastScore % 10 != score % 10) {
                this.digitDiff = 0;
            }

            if (lastScore / 10 != score / 10) {
                this.digitDiff = 1;
            }

            if (lastScore / 100 != score / 100) {
                this.digitDiff = 2;
            }

            if (lastScore / 1000 != score / 1000) {
                this.digitDiff = 3;
            }

            lastScore = score;
            this.flashPhase = 0;
            // The timer length in paints; for example, 3 * 1000 / 100 = 30 when frameDelay is 100.
            displayTimer = this.displaySeconds * 1000 / GameCanvas2.frameDelay;
        }

        // highScore only ever rises and is never cleared here.
        if (highScore < score) {
            highScore = score;
        }

        // A score of 0 or 1 is never drawn.
        if (score > 1 && this.flashPhase > -1) {
            if (MyMIDlet.modeCode == 0) {
                String scoreText = "l\ufffd\ufffd:" + score;
                // Right-aligned text, 10 pixels from the right edge, at y 42.
                GraphicsUtil.drawTextLeft(graphics, scoreText,
                                          GameCanvas2.scaledWidth - GameUtil.defaultFont.stringWidth(scoreText) - 10, 42, 1000, 1000, 0xFFFFFF);
            } else if (GameCanvas2.touchControlsShown) {
                this.drawDigits(graphics, GameCanvas2.scaledWidth - 50, 70);
            } else {
                this.drawDigits(graphics, GameCanvas2.scaledWidth - ResourceManager.linkTable[25][2], 42);
            }
        }

        // Runs on every paint, even when no score is showing.
        --displayTimer;
        if (displayTimer <= 0) {
            score = 0;
            lastScore = 0;
            displayTimer = 0;
            this.flashPhase = -1;
        }

    }

    /**
     * Digits are 26 pixels wide and right-aligned to end at x, so the box is 26 times the digit
     * count, capped at five digits. For example, 1234 draws in 104 pixels starting at x - 104.
     */
    private void drawDigits(Graphics graphics, int x, int y) {
        GraphicsUtil.drawSprite(graphics, 25, x, y);
        if (score > 9999) {
            GraphicsUtil.drawNumberSimple(graphics, true, score, 26, x - 130, y + 10, 130, 37, true);
        } else if (score > 999) {
            GraphicsUtil.drawNumberSimple(graphics, true, score, 26, x - 104, y + 10, 104, 37, true);
        } else if (score > 99) {
            GraphicsUtil.drawNumberSimple(graphics, true, score, 26, x - 78, y + 10, 78, 37, true);
        } else if (score > 9) {
            GraphicsUtil.drawNumberSimple(graphics, true, score, 26, x - 52, y + 10, 52, 37, true);
        } else {
            GraphicsUtil.drawNumberSimple(graphics, true, score, 26, x - 26, y + 10, 26, 37, true);
        }

        // Sprite 199 covers the rightmost digitDiff + 1 cells, stepping left 26 pixels per cell.
        if (this.digitDiff == 0) {
            while (this.flashing) {
                GraphicsUtil.drawSprite(graphics, 199, x - 26, y + 10);
                --this.flashCounter;
                if (this.flashCounter <= 0) {
                    this.flashCounter = 0;
                    this.flashing = false;
                }
            }
        } else if (this.digitDiff == 1) {
            while (this.flashing) {
                GraphicsUtil.drawSprite(graphics, 199, x - 26, y + 10);
                GraphicsUtil.drawSprite(graphics, 199, x - 52, y + 10);
                --this.flashCounter;
                if (this.flashCounter <= 0) {
                    this.flashCounter = 0;
                    this.flashing = false;
                }
            }
        } else if (this.digitDiff == 2) {
            while (this.flashing) {
                GraphicsUtil.drawSprite(graphics, 199, x - 26, y + 10);
                GraphicsUtil.drawSprite(graphics, 199, x - 52, y + 10);
                GraphicsUtil.drawSprite(graphics, 199, x - 78, y + 10);
                --this.flashCounter;
                if (this.flashCounter <= 0) {
                    this.flashCounter = 0;
                    this.flashing = false;
                }
            }
        } else {
            while (this.flashing) {
                GraphicsUtil.drawSprite(graphics, 199, x - 26, y + 10);
                GraphicsUtil.drawSprite(graphics, 199, x - 52, y + 10);
                GraphicsUtil.drawSprite(graphics, 199, x - 78, y + 10);
                GraphicsUtil.drawSprite(graphics, 199, x - 104, y + 10);
                --this.flashCounter;
                if (this.flashCounter <= 0) {
                    this.flashCounter = 0;
                    this.flashing = false;
                }
            }
        }

        ++this.flashPhase;
    }
}
