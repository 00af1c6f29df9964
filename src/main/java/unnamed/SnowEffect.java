package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

/**
 * Falling snow overlay: a fixed set of particles drawn and moved once per paint call, with
 * occasional sideways gusts.
 */
public final class SnowEffect {
    private Vector particles;

    private short particleCount;

    private GameImage[] sprites;

    private short windSpeed;

    private byte driftRange;

    private byte fallRange;

    private short windTimer;

    private short windRange;

    public SnowEffect() {
        particles = new Vector();
        particleCount = 10;
        sprites = null;
        windSpeed = 0;
        driftRange = 2;
        fallRange = 5;
        windTimer = 0;
        windRange = 2;
        sprites = new GameImage[4];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new GameImage();
            sprites[i].image = GameUtil.loadImage("/s/l" + i + ".png");
        }
        // Each particle is a short[5] of x, y, sprite index 0..3, horizontal step and vertical
        // step; indices must stay below sprites.length.
        for (int i = 0; i < particleCount; i++) {
            // { x, y, type, dx, dy }
            short[] p = new short[5];
            p[0] = (short) Math.abs(GameUtil.random.nextInt()
                % GameCanvas2.scaledWidth);
            p[1] = (short) Math.abs(GameUtil.random.nextInt()
                % GameCanvas2.scaledHeight);
            p[2] = (short) Math.abs(GameUtil.random.nextInt() % 4);
            // The horizontal step can be negative because the raw random value is not made
            // positive, so with driftRange 2 it is -1, 0 or 1.
            p[3] = (short) (GameUtil.random.nextInt() % driftRange);
            // The vertical step is always at least 1 so every particle keeps falling; with
            // fallRange 5 it is 1..4, and fallRange must stay above 1 or the modulo divides by
            // zero.
            p[4] = (short) (Math.abs(GameUtil.random.nextInt() % (fallRange - 1)) + 1);
            particles.addElement(p);
        }
    }

    public final void paint(Graphics g) {
        GraphicsUtil.clipToDisplay(g, 0, 0, GameCanvas2.scaledWidth,
            GameCanvas2.scaledHeight);

        for (int i = 0; i < particleCount; i++) {
            short[] p;
            // A particle whose 4x4 box has left the screen is recycled at a new random column
            // instead of being drawn.
            if (!GameUtil.rectsOverlap(
                (p = (short[]) particles.elementAt(i))[0], p[1], 4, 4, 0, 0,
                GameCanvas2.scaledWidth, GameCanvas2.scaledHeight)) {
                // reset particle
                p[0] = (short) Math.abs(GameUtil.random.nextInt()
                    % GameCanvas2.scaledWidth);
                // Starting at -4 places the 4-pixel box just above the top edge, so it falls into
                // view on the next frames.
                p[1] = -4;
                p[3] = (short) (GameUtil.random.nextInt() % driftRange);
                p[4] = (short) (Math.abs(GameUtil.random.nextInt()
                    % (fallRange - 1)) + 1);
            } else {
                GraphicsUtil.drawImage(g, sprites[p[2]], p[0], p[1]);
                p[0] += p[3];
                p[1] += p[4];
                // A gust adds to the horizontal step permanently until the particle is recycled,
                // so drift accumulates.
                p[3] += windSpeed;
            }
        }

        // A gust lasts exactly one frame; the wind is cleared before the timer counts again.
        if (windSpeed != 0) {
            windSpeed = 0;
            return;
        }
        if (windTimer > 0) {
            windTimer--;
            return;
        }
        // next wind gust
        windTimer = (short) Math.abs(GameUtil.random.nextInt() % 20);
        windSpeed = (short) (GameUtil.random.nextInt() % windRange);
    }
}
