/*
 * Shows a five-row selection list. init fixes the sprite ids and the row pitch, and adds a scroll
 * bar only when the list is taller than panelHeight. paint draws each row with the selected one
 * highlighted, then the separators and the scroll bar. onKey moves the selection and shifts
 * scrollOffset to keep it on screen; key 18 reports action 1103 to the engine handler.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed list of five entries that scrolls when its total height exceeds the visible height held in
 * panelHeight.
 */
public final class SelectScreen extends Widget {
	private int selection = 0;
	private short[] labelIds = null;
	private short[] iconIds = null;
	/**
	 * Rows scrolled, always 0 or negative; row i is drawn at (i + scrollOffset) * rowHeight.
	 */
	private byte scrollOffset = 0;
	private int highlightColor = 0;
	private short listHeight = 0;

	public SelectScreen() {
		type = 9033;
	}

	public final void init() {
		labelIds = new short[] { 134, 135, 136, 137, 138 };
		iconIds = new short[] { 118, 119, 120, 121, 122 };
		short[] starFrames = new short[] { 124, 125, 126, 127, 128, 129, 130, 131, 132 };
		// rowHeight holds the row pitch here; five rows of 51 give a list 255 px tall.
		rowHeight = 51;
		listHeight = (short) (5 * rowHeight);
		// panelHeight must be set before init. With a panelHeight of 200, the 255 px list needs a
		// scroll bar.
		if (listHeight > panelHeight) {
			scrollBar = new ScrollBar();
			scrollBar.setBounds((short) (offsetX + panelWidth - 19), offsetY, (short) 11, panelHeight,
					(short) (panelHeight - 15), listHeight, true);
		}

	}

	public final int getIndex() {
		return selection;
	}

	public final Object getSelected() {
		return null;
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < 5; i++) {
			// Each row is 164 px wide, centred and then moved 12 px left.
			int elementX = offsetX + panelWidth / 2 - 82 - 12;
			// Rows are drawn rowHeight (51) px apart, as the scroll step and separators are.
			int elementY = offsetY + 15 + (i + scrollOffset) * rowHeight;

			if (i == selection) {
				highlightColor = 1159850;
			} else {
				highlightColor = 130372954;
			}

			// The clip is set again for every row, before its drawing.
			GraphicsUtil.clipToDisplay(g, offsetX, offsetY, panelWidth, panelHeight);
			GraphicsUtil.fillCornerCutRect(g, elementX, elementY, 164, 36, highlightColor);
			GraphicsUtil.drawSpriteAt(g, 139, elementX + 2, elementY + 2, offsetX, offsetY, panelWidth, panelHeight);
			GraphicsUtil.drawSpriteAt(g, 141, elementX + 2, elementY + 13, offsetX, offsetY, panelWidth, panelHeight);
			GraphicsUtil.drawSpriteAt(g, iconIds[i], elementX + 4, elementY + 15, offsetX, offsetY, panelWidth,
					panelHeight);
			GraphicsUtil.drawSpriteAt(g, labelIds[i], elementX + 25, elementY + 20, offsetX, offsetY, panelWidth,
					panelHeight);

			// Each row shows a fixed number: 1, 1, 10, 20 or 25.
			switch (i) {
			case 0:
				GraphicsUtil.drawNumberFromSheet(g, true, 1, 171, elementX + 18, elementY - 11, 164, 36, offsetX,
						offsetY, panelWidth, panelHeight, true);
				break;
			case 1:
				GraphicsUtil.drawNumberFromSheet(g, true, 1, 171, elementX + 18, elementY - 11, 164, 36, offsetX,
						offsetY, panelWidth, panelHeight, true);
				break;
			case 2:
				GraphicsUtil.drawNumberFromSheet(g, true, 10, 171, elementX + 18, elementY - 11, 164, 36, offsetX,
						offsetY, panelWidth, panelHeight, true);
				break;
			case 3:
				GraphicsUtil.drawNumberFromSheet(g, true, 20, 171, elementX + 18, elementY - 11, 164, 36, offsetX,
						offsetY, panelWidth, panelHeight, true);
				break;
			case 4:
				GraphicsUtil.drawNumberFromSheet(g, true, 25, 171, elementX + 18, elementY - 11, 164, 36, offsetX,
						offsetY, panelWidth, panelHeight, true);
			}
		}

		// Draws four separators, one between each pair of the five rows.
		for (int sep = 1; sep < 5; sep++) {
			GraphicsUtil.drawSpriteAt(g, 140, offsetX + panelWidth / 2 - 12,
					offsetY + (sep + scrollOffset) * rowHeight, offsetX, offsetY + 10, panelWidth, panelHeight);
		}

		if (scrollBar != null) {
			scrollBar.paint(g);
		}
	}

	public final boolean onKey(int key, int keyCode) {
		if (key == 17) { // down arrow
			selection += 1;
			if (selection > 4) {
				selection = 4;
				return true;
			}
			// Scrolls when the bottom of the selected row passes panelHeight. With panelHeight
			// 200, offset 0 and selection 3, the bottom is 2 + 4 * 51 = 206 > 200, so the offset
			// becomes -1.
			if (2 + (selection + scrollOffset + 1) * rowHeight > panelHeight) {
				scrollOffset -= 1;
			}
		} else if (key == 13) {
			selection -= 1;
			if (selection < 0) {
				selection = 0;
				return true;
			}
			// Scrolls back once the top of the selected row goes above the panel.
			if (2 + (selection + scrollOffset) * rowHeight < 0) {
				scrollOffset += 1;
			}
		} else if (key == 18) {
			this.engine.handler.onAction(1103, this);
		}

		if (scrollBar != null) {
			// The bar takes the scrolled distance in pixels, so an offset of -1 gives 51.
			scrollBar.setValue(Math.abs(scrollOffset) * rowHeight);
		}

		return true;
	}
}
