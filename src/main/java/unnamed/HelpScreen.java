/*
 * Shows a three-page help panel whose text comes from a string table loaded from /help.dat in the
 * constructor. init sizes the box to the screen, creates a fresh ItemRenderer and fills it with
 * the body text for the current page. paint draws the shared background and HUD, then the boxes,
 * headings, sprites and text panel for that page. onKey passes every key to the panel, then steps
 * the page with keys 12 and 15 and re-runs init so the panel matches the new page. init must run
 * before paint or onKey, because both use the panel it creates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

public final class HelpScreen extends Widget {
	/**
	 * Current page, kept between 0 and 2 by onKey; init and paint both switch on it.
	 */
	private short page = 0;
	private ItemRenderer panel = null;
	/**
	 * The three page 1 headings, taken from helpText entries 5, 7 and 6 in that order; null until
	 * page 1 is first laid out.
	 */
	private String[] pageLabels = null;
	private String pageText = null;
	private String[] helpText = null;

	private GameImage icon1 = null;
	private GameImage icon2 = null;
	private GameImage icon3 = null;
	/**
	 * Counts up once per paint on page 0 and wraps from 37 back to 0, so it cycles through 0 to
	 * 36.
	 */
	private byte animFrame = 0;

	public HelpScreen(short pageIndex) {
		new Vector();
		animFrame = 0;
		type = 9004;
		helpText = new String[9];
		// Pages read this table by fixed index up to 8, so the file must supply at least nine
		// strings.
		helpText = GameEngine.loadStrings("/help.dat");
	}

	public final void init() {
		leftAction = 0;
		leftSoftKey = 0;
		rightAction = 0;
		rightSoftKey = 2;

		posX = 15;
		posY = 15;
		// Leaves a 15 px margin each side; width and height are sizes, not far corners.
		width = (short) (GameCanvas2.scaledWidth - 2 * posX);
		height = (short) (GameCanvas2.scaledHeight - 2 * posY);
		offsetX = posX;
		// With a 240 px tall screen, height is 210 and offsetY is 194, giving a 16 px strip that
		// ends at height.
		offsetY = (short) (height - 16);
		panelWidth = width;
		panelHeight = 16;
		// A new renderer on every init, so switching pages does not keep the previous page's text.
		panel = new ItemRenderer();

		this.icon1 = ResourceManager.uiImages[56];
		this.icon2 = ResourceManager.uiImages[6];
		this.icon3 = ResourceManager.uiImages[3];

		// Each page puts the panel in the lower box, 12 px in and 82 px down, with the text 2 px
		// further in. For a 240 by 320 screen, width is 210 and height is 290, so the bounds are
		// (27, 97, 186, 169).
		switch (page) {
		case 0:
			pageText = helpText[0];
			panel.setBounds((short) (posX + 12), (short) (posY + 82), (short) (width - 24), (short) (height - (posY + 106)),
					true);
			panel.maxLines = 4;
			panel.layout();
			panel.setText(pageText, (byte) 3, posX + 14, posY + 84, width - 26, height - (posY + 106));
			break;
		case 1:
			pageText = helpText[1];
			// pageLabels is filled only here, so it stays null until page 1 has been shown.
			pageLabels = new String[3];
			pageLabels[0] = helpText[5];
			pageLabels[1] = helpText[7];
			pageLabels[2] = helpText[6];
			panel.setBounds((short) (posX + 12), (short) (posY + 82), (short) (width - 24), (short) (height - (posY + 106)),
					true);
			panel.maxLines = 4;
			panel.layout();
			panel.setText(pageText, (byte) 3, posX + 14, posY + 84, width - 26, height - (posY + 106));
			break;
		case 2:
			pageText = helpText[2];
			panel.setBounds((short) (posX + 12), (short) (posY + 82), (short) (width - 24), (short) (height - (posY + 106)),
					true);
			panel.maxLines = 4;
			panel.layout();
			panel.setText(pageText, (byte) 3, posX + 14, posY + 84, width - 26, height - (posY + 106));
		}

	}

	public final void reset() {
		// The current page is kept, so reset re-lays out the same page.
		init();
	}

	public final int getIndex() {
		return 0;
	}

	public final Object getSelected() {
		return null;
	}

	public final void paint(Graphics g) {
		// Later draws cover earlier ones, so the background and HUD go first.
		DrawScript.drawCommands(g, ResourceManager.getBgTable(701), posX, posY, width, height, 0, null, true);
		this.engine.hud.paint(g);
		switch (page) {
		case 0:
			if (GameCanvas2.touchControlsShown) {
				// Centres the title on the assumption that every character is charWidth wide. With
				// posX 15, width 210, charWidth 6 and an 8 character title, x = 15 + 5 + 95 - 24 =
				// 91.
				GraphicsUtil.drawTextLeft(g, helpText[8], posX + 5 + (width - 20) / 2 - GameUtil.charWidth * helpText[8].length() / 2, posY + 12,
						GameUtil.charWidth * helpText[8].length(), GameUtil.lineHeight, 0xFF00FF);
				GraphicsUtil.drawBevelBox(g, posX + 10, posY + 40, width - 20, 35, 3941929);

				// Five stars share the inner box, each in a column (width - 20) / 5 wide.
				for (int i = 0; i < 5; ++i) {
					drawStar(g, posX + 10, posY + 47, (width - 20) / 5, i);
				}

				GraphicsUtil.drawBevelBox(g, posX + 10, posY + 80, width - 20, height - (posY + 100), 3941929);
				// The page indicator box is placed from height alone, 18 px above it, not from
				// posY.
				GraphicsUtil.drawBevelBox(g, posX + 10, height - 18, width - 20, 20, 3941929);
				GraphicsUtil.drawTextLeft(g, "<1/3>", posX + width / 2 - GameUtil.stringWidth("<3/3>") / 2, height - 19,
						GameUtil.charWidth * 5, GameUtil.lineHeight, 0xFF00FF);
				panel.paint(g);
			} else {
				GraphicsUtil.drawTextLeft(g, helpText[8], posX + 5 + (width - 20) / 2
						- GameUtil.charWidth * helpText[8].length() / 2, posY + 12,
						GameUtil.charWidth * helpText[8].length(), GameUtil.lineHeight, 0xFF00FF);
				GraphicsUtil.drawBevelBox(g, posX + 10, posY + 40, width - 20, 35, 3941929);

				for (int i = 0; i < 5; ++i) {
					drawStar(g, posX + 10, posY + 47, (width - 20) / 5, i);
				}

				GraphicsUtil.drawBevelBox(g, posX + 10, posY + 80, width - 20, height - (posY + 100), 3941929);
				GraphicsUtil.drawBevelBox(g, posX + 10, height - 18, width - 20, 20, 3941929);
				GraphicsUtil.drawTextLeft(g, "<1/3>", posX + width / 2 - GameUtil.stringWidth("<3/3>") / 2, height - 19,
						GameUtil.charWidth * 5, GameUtil.lineHeight, 0xFF00FF);
				panel.paint(g);
			}

			++animFrame;
			if (animFrame > 36) {
				animFrame = 0;
			}
			break;
		case 1:
			// The null check covers paint running before init has set up page 1.
			if (pageLabels != null) {
				GraphicsUtil.drawTextLeft(g, pageLabels[0], posX + 10, posY + 12,
						GameUtil.charWidth * pageLabels[0].length(), GameUtil.lineHeight, 0xFF00FF);
				// Right-aligns this label 10 px inside the right edge by subtracting its
				// fixed-width text length.
				GraphicsUtil.drawTextLeft(g, pageLabels[1], posX + width - GameUtil.charWidth * pageLabels[1].length() - 10,
						posY + 12, GameUtil.charWidth * pageLabels[1].length(), GameUtil.lineHeight, 0xFF00FF);
				GraphicsUtil.drawTextLeft(g, pageLabels[2], width / 2 - GameUtil.charWidth * pageLabels[2].length() / 2
						+ 15, posY + 12, GameUtil.charWidth * pageLabels[2].length(), GameUtil.lineHeight, 0xFF00FF);
			}

			GraphicsUtil.drawBevelBox(g, posX + 10, posY + 40, width - 20, 35, 3941929);
			GraphicsUtil.drawImage(g, icon1, posX + 10, posY + 50);
			// Places this icon 28 px in from the right edge, which leaves 18 px for the icon
			// inside the 10 px margin.
			GraphicsUtil.drawImage(g, icon2, posX + width - 10 - 18, posY + 50);
			GraphicsUtil.drawImage(g, icon3, width / 2 + GameUtil.charWidth / 2, posY + 53);
			GraphicsUtil.drawBevelBox(g, posX + 10, posY + 80, width - 20, height - (posY + 100), 3941929);
			GraphicsUtil.drawBevelBox(g, posX + 10, height - 18, width - 20, 20, 3941929);
			GraphicsUtil.drawTextLeft(g, "<2/3>", posX + width / 2 - GameUtil.stringWidth("<3/3>") / 2, height - 19,
					GameUtil.charWidth * 5, GameUtil.lineHeight, 0xFF00FF);
			panel.paint(g);
			break;
		case 2:
			GraphicsUtil.drawBevelBox(g, posX + 10, posY + 40, width - 20, 35, 3941929);
			GraphicsUtil.drawBevelBox(g, posX + 10, posY + 80, width - 20, height - (posY + 100), 3941929);
			GraphicsUtil.drawBevelBox(g, posX + 10, height - 18, width - 20, 20, 3941929);
			GraphicsUtil.drawTextLeft(g, "<3/3>", posX + width / 2 - GameUtil.stringWidth("<3/3>") / 2, height - 19,
					GameUtil.charWidth * 5, GameUtil.lineHeight, 0xFF00FF);
			GraphicsUtil.drawTextLeft(g, helpText[3], posX + 12, posY + 15, GameUtil.charWidth * helpText[3].length(),
					GameUtil.lineHeight, 0xFF00FF);
			GraphicsUtil.drawTextLeft(g, helpText[4], posX + width - GameUtil.charWidth * helpText[4].length(), posY + 15,
					GameUtil.charWidth * helpText[4].length(), GameUtil.lineHeight, 0xFF00FF);
			// Two sprite groups sit either side of the centre, at 44 px left and 22 px right. Each
			// group draws sprite 141, then the content sprite, then the overlay, the same layering
			// drawStar uses.
			GraphicsUtil.drawSprite(g, 141, posX + width / 2 - 44 - 5, posY + 45);
			GraphicsUtil.drawSprite(g, 67, posX + width / 2 - 44 - 2, posY + 47);
			GraphicsUtil.drawSprite(g, 144, posX + width / 2 - 44 - 5, posY + 45);
			GraphicsUtil.drawSprite(g, 141, posX + width / 2 + 22 + 5, posY + 45);
			GraphicsUtil.drawSprite(g, 68, posX + width / 2 + 22 + 8, posY + 47);
			GraphicsUtil.drawSprite(g, 145, posX + width / 2 + 22 + 5, posY + 45);
			panel.paint(g);
		}

	}

	public final boolean onKey(int key, int keyCode) {
		// The panel receives every key, including the paging keys handled below.
		panel.handleKey(key);

		switch (key) {
		case 12:
			// Paging stops at the first and last page, and init reloads the text for the new page.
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
		// Every key counts as handled.
		return true;

	}

	/**
	 * Centres one star in column index. With width 38 and index 2, the frame sits at x + 76 + 19 -
	 * 11 = x + 84. The middle sprite comes from mapTable[index][5], and the top sprite is index +
	 * 78, so the stars use frames 78 to 82.
	 */
	private static void drawStar(Graphics g, int x, int y, int width, int index) {
		GraphicsUtil.drawSprite(g, 141, x + width * index + width / 2 - 11, y);
		GraphicsUtil.drawSprite(g, ResourceManager.mapTable[index][5], x + width * index + width / 2 - 8, y + 4);
		GraphicsUtil.drawSprite(g, index + 78, x + width * index + width / 2 - 11, y);
	}
}
