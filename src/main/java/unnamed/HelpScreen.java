package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

/**
 * Three-page help panel turned with left and right keys; each page change reruns init to reload
 * the text panel.
 */
public final class HelpScreen extends Widget {
	private short page = 0;
	private ItemRenderer panel = null;
	private String[] pageLabels = null;
	private String title = null;
	private String[] helpText = null;

	private GameImage icon1 = null;
	private GameImage icon2 = null;
	private GameImage icon3 = null;
	private byte animFrame = 0;

	public HelpScreen(short pageIndex) {
		new Vector();
		animFrame = 0;
		type = 9004;
		helpText = new String[9];
		// The nine-slot array is replaced by whatever help.dat holds; indices up to 8 are read
		// later, so the file must give at least nine strings.
		helpText = GameEngine.loadStrings("/help.dat");
	}

	public final void init() {
		actionA = 0;
		prevKey = 0;
		actionB = 0;
		nextKey = 2;

		x1 = 15;
		y1 = 15;
		// Leaves a 15 px margin each side; x2 and y2 are sizes, not far corners.
		x2 = (short) (GameCanvas2.scaledWidth - 2 * x1);
		y2 = (short) (GameCanvas2.scaledHeight - 2 * y1);
		offsetX = x1;
		offsetY = (short) (y2 - 16);
		spacing = x2;
		padding = 16;
		panel = new ItemRenderer();

		this.icon1 = ResourceManager.uiImages[56];
		this.icon2 = ResourceManager.uiImages[6];
		this.icon3 = ResourceManager.uiImages[3];

		switch (page) {
		case 0:
			title = helpText[0];
			// Text box starts 82 px under the top and stops 24 px above the bottom, below the icon
			// strip.
			panel.setBounds((short) (x1 + 12), (short) (y1 + 82), (short) (x2 - 24), (short) (y2 - (y1 + 106)),
					true);
			panel.maxLines = 4;
			panel.layout();
			panel.setText(title, (byte) 3, x1 + 14, y1 + 84, x2 - 26, y2 - (y1 + 106));
			break;
		case 1:
			title = helpText[1];
			pageLabels = new String[3];
			pageLabels[0] = helpText[5];
			pageLabels[1] = helpText[7];
			pageLabels[2] = helpText[6];
			panel.setBounds((short) (x1 + 12), (short) (y1 + 82), (short) (x2 - 24), (short) (y2 - (y1 + 106)),
					true);
			panel.maxLines = 4;
			panel.layout();
			panel.setText(title, (byte) 3, x1 + 14, y1 + 84, x2 - 26, y2 - (y1 + 106));
			break;
		case 2:
			title = helpText[2];
			panel.setBounds((short) (x1 + 12), (short) (y1 + 82), (short) (x2 - 24), (short) (y2 - (y1 + 106)),
					true);
			panel.maxLines = 4;
			panel.layout();
			panel.setText(title, (byte) 3, x1 + 14, y1 + 84, x2 - 26, y2 - (y1 + 106));
		}

	}

	public final void reset() {
		init();
	}

	public final int getIndex() {
		return 0;
	}

	public final Object getSelected() {
		return null;
	}

	public final void paint(Graphics g) {
		DrawScript.drawCommands(g, ResourceManager.getBgTable(701), x1, y1, x2, y2, 0, (short[][]) null, true);
		EventBus.overlay.paint(g);
		switch (page) {
		case 0:
			if (GameCanvas2.touchControlsShown) {
				GraphicsUtil.drawTextLeft(g, helpText[8], x1 + 5 + (x2 - 20) / 2 - GameUtil.charWidth / 2, y1 + 12,
						GameUtil.charWidth * helpText[8].length(), GameUtil.lineHeight, 0xFF00FF);
				GraphicsUtil.drawBevelBox(g, x1 + 10, y1 + 40, x2 - 20, 35, 3941929);

				// Five equal columns across the inner width, one icon per column.
				for (int i = 0; i < 5; ++i) {
					drawStar(g, x1 + 10, y1 + 47, (x2 - 20) / 5, i);
				}

				GraphicsUtil.drawBevelBox(g, x1 + 10, y1 + 80, x2 - 20, y2 - (y1 + 100), 3941929);
				GraphicsUtil.drawBevelBox(g, x1 + 10, y2 - 18, x2 - 20, 20, 3941929);
				// Every page indicator is centred by the width of "<3/3>", so all three labels sit
				// at the same spot.
				GraphicsUtil.drawTextLeft(g, "<1/3>", x1 + x2 / 2 - GameUtil.stringWidth("<3/3>") / 2, y2 - 19,
						GameUtil.charWidth * 5, GameUtil.lineHeight, 0xFF00FF);
				panel.paint(g);
			} else {
				GraphicsUtil.drawTextLeft(g, helpText[8], x1 + 5 + (x2 - 20) / 2
						- GameUtil.charWidth * helpText[8].length() / 2, y1 + 12,
						GameUtil.charWidth * helpText[8].length(), GameUtil.lineHeight, 0xFF00FF);
				GraphicsUtil.drawBevelBox(g, x1 + 10, y1 + 40, x2 - 20, 35, 3941929);

				for (int i = 0; i < 5; ++i) {
					drawStar(g, x1 + 10, y1 + 47, (x2 - 20) / 5, i);
				}

				GraphicsUtil.drawBevelBox(g, x1 + 10, y1 + 80, x2 - 20, y2 - (y1 + 100), 3941929);
				GraphicsUtil.drawBevelBox(g, x1 + 10, y2 - 18, x2 - 20, 20, 3941929);
				GraphicsUtil.drawTextLeft(g, "<1/3>", x1 + x2 / 2 - GameUtil.stringWidth("<3/3>") / 2, y2 - 19,
						GameUtil.charWidth * 5, GameUtil.lineHeight, 0xFF00FF);
				panel.paint(g);
			}

			// Cycles 0 to 36 and back to 0.
			++animFrame;
			if (animFrame > 36) {
				animFrame = 0;
			}
			break;
		case 1:
			if (pageLabels != null) {
				GraphicsUtil.drawTextLeft(g, pageLabels[0], x1 + 10, y1 + 12,
						GameUtil.charWidth * pageLabels[0].length(), GameUtil.lineHeight, 0xFF00FF);
				GraphicsUtil.drawTextLeft(g, pageLabels[1], x1 + x2 - GameUtil.charWidth * pageLabels[1].length() - 10,
						y1 + 12, GameUtil.charWidth * pageLabels[1].length(), GameUtil.lineHeight, 0xFF00FF);
				GraphicsUtil.drawTextLeft(g, pageLabels[2], x2 / 2 - GameUtil.charWidth * pageLabels[2].length() / 2
						+ 15, y1 + 12, GameUtil.charWidth * pageLabels[2].length(), GameUtil.lineHeight, 0xFF00FF);
			}

			GraphicsUtil.drawBevelBox(g, x1 + 10, y1 + 40, x2 - 20, 35, 3941929);
			GraphicsUtil.drawImage(g, icon1, x1 + 10, y1 + 50);
			GraphicsUtil.drawImage(g, icon2, x1 + x2 - 10 - 18, y1 + 50);
			GraphicsUtil.drawImage(g, icon3, x2 / 2 + GameUtil.charWidth / 2, y1 + 53);
			GraphicsUtil.drawBevelBox(g, x1 + 10, y1 + 80, x2 - 20, y2 - (y1 + 100), 3941929);
			GraphicsUtil.drawBevelBox(g, x1 + 10, y2 - 18, x2 - 20, 20, 3941929);
			GraphicsUtil.drawTextLeft(g, "<2/3>", x1 + x2 / 2 - GameUtil.stringWidth("<3/3>") / 2, y2 - 19,
					GameUtil.charWidth * 5, GameUtil.lineHeight, 0xFF00FF);
			panel.paint(g);
			break;
		case 2:
			GraphicsUtil.drawBevelBox(g, x1 + 10, y1 + 40, x2 - 20, 35, 3941929);
			GraphicsUtil.drawBevelBox(g, x1 + 10, y1 + 80, x2 - 20, y2 - (y1 + 100), 3941929);
			GraphicsUtil.drawBevelBox(g, x1 + 10, y2 - 18, x2 - 20, 20, 3941929);
			GraphicsUtil.drawTextLeft(g, "<3/3>", x1 + x2 / 2 - GameUtil.stringWidth("<3/3>") / 2, y2 - 19,
					GameUtil.charWidth * 5, GameUtil.lineHeight, 0xFF00FF);
			GraphicsUtil.drawTextLeft(g, helpText[3], x1 + 12, y1 + 15, GameUtil.charWidth * helpText[3].length(),
					GameUtil.lineHeight, 0xFF00FF);
			GraphicsUtil.drawTextLeft(g, helpText[4], x1 + x2 - GameUtil.charWidth * helpText[4].length(), y1 + 15,
					GameUtil.charWidth * helpText[4].length(), GameUtil.lineHeight, 0xFF00FF);
			GraphicsUtil.drawSprite(g, 141, x1 + x2 / 2 - 44 - 5, y1 + 45);
			GraphicsUtil.drawSprite(g, 67, x1 + x2 / 2 - 44 - 2, y1 + 47);
			GraphicsUtil.drawSprite(g, 144, x1 + x2 / 2 - 44 - 5, y1 + 45);
			GraphicsUtil.drawSprite(g, 141, x1 + x2 / 2 + 22 + 5, y1 + 45);
			GraphicsUtil.drawSprite(g, 68, x1 + x2 / 2 + 22 + 8, y1 + 47);
			GraphicsUtil.drawSprite(g, 145, x1 + x2 / 2 + 22 + 5, y1 + 45);
			panel.paint(g);
		}

	}

	public final boolean onKey(int key, int arg) {
		// The text panel sees every key first, so left and right also reach it before the page
		// changes.
		panel.onKey(key);

		switch (key) {
		case 12:
			if (page > 0) {
				page--;
				init();
			}
			break;
		case 15:
			if (page < 2) {
				page++;
				init();
			}
		}
		return true;

	}

	private static void drawStar(Graphics g, int x, int y, int width, int index) {
		GraphicsUtil.drawSprite(g, 141, x + width * index + width / 2 - 11, y);
		// Column 5 of each mapTable row picks the sprite drawn inside the frame; mapTable needs at
		// least five rows.
		GraphicsUtil.drawSprite(g, ResourceManager.mapTable[index][5], x + width * index + width / 2 - 8, y + 4);
		GraphicsUtil.drawSprite(g, index + 78, x + width * index + width / 2 - 11, y);
	}
}
