/*
 * Shop widget listing six fixed items, each a sprite beside a text label, under a title bar, in a
 * panel inset by a tenth of the width and a twentieth of the height on each side. The constructor
 * reads the scaled screen size, so the canvas must already be laid out; init sets soft keys and a
 * six-frame opening growth. onKey wraps the selection over rows 0 to 5 and on confirm sends action
 * 1128 to the current scene's ui handler, while getIndex gives the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

public final class ShopMenu extends Widget {
	private byte animStep = 0;
	private byte selectedIndex = 0;
	private String[] labels = new String[]{"Phục Mệnh Đan x 10", "Hồi Nộ Tán x 10", "Thiên Cang Bảo Toản x 5", "Địa Sát Bảo Toản x 5", "Nhân Vương Bảo Toản x 5", "Thuần Dương Chu x 5"};
	/**
	 * Sprite ids drawn beside the labels, row i using entry i.
	 */
	private int[] itemIds = new int[]{67, 68, 70, 71, 72, 73, 74};
	public ShopMenu() {
		this.offsetX = (short)(GameCanvas2.scaledWidth / 10);
		this.panelWidth = (short)(GameCanvas2.scaledWidth - 2 * this.offsetX);
		this.offsetY = (short)(GameCanvas2.scaledHeight / 20);
		this.panelHeight = (short)(GameCanvas2.scaledHeight - 2 * this.offsetY);
		// Label boxes width: the panel less the first item sprite's width and a 5 pixel gap.
		this.rowWidth = (short)(this.panelWidth - ResourceManager.linkTable[67][2] - 5);
		// Seven row heights share the panel height less 40; at 360 high, offsetY is 18, the panel
		// 324 and rows (324 - 40) / 7 = 40.
		this.rowHeight = (short)((this.panelHeight - 40) / 7);
	}

	public final void init() {
		this.leftSoftKey = 3;
		this.rightSoftKey = 2;
		// The same action value that a confirm in onKey sends.
		this.leftAction = 1128;
		this.animStep = 6;
	}

	public final int getIndex() {
		return this.selectedIndex;
	}

	public final Object getSelected() {
		return null;
	}

	public final void paint(Graphics g) {
		if (this.animStep > 0) {
			// Six frames of growth: animStep 6 draws zero width, then one to five fifths, then the
			// full panel.
			int width = this.panelWidth * (-this.animStep + 6) / 5;
			int height = this.panelHeight * (-this.animStep + 6) / 5;
			DrawScript.drawCommands(g, ResourceManager.getBgTable(701), (short)((GameCanvas2.scaledWidth - width) / 2), (short)((GameCanvas2.scaledHeight - height) / 2), (short)width, (short)height, 0, null, true);
			--this.animStep;
		} else {
			DrawScript.drawCommands(g, ResourceManager.getBgTable(701), this.offsetX, this.offsetY, this.panelWidth, this.panelHeight, 0, null, true);
			GraphicsUtil.drawBevelBox(g, this.offsetX + this.panelWidth / 2 - GameUtil.stringWidth("cửa hàng") / 2 - 10, this.offsetY + 7, GameUtil.stringWidth("cửa hàng") + 20, this.rowHeight, 3875364);
			GraphicsUtil.drawStringColor(g, "cửa hàng", this.offsetX + this.panelWidth / 2 - GameUtil.stringWidth("cửa hàng") / 2, this.offsetY + 7 + this.rowHeight / 2 - GameUtil.lineHeight / 2, 16711935);

			for(int i = 0; i < 6; ++i) {
				byte row = (byte)i;
				if (row == this.selectedIndex) {
					// The selection frame blinks every 5 frames: frameCount modulo 10 of 5 to 9
					// gives the 2 pixel outset, 0 to 4 the 3 pixel one.
					if (GameCanvas2.frameCount % 10 > 4) {
						GraphicsUtil.drawBevelBox(g, this.offsetX + 5 * 2 - 2, this.offsetY + 7 + (row + 1) * this.rowHeight + 5 * (row + 1) - 2, this.panelWidth - 10 * 2 + 4, this.rowHeight + 4, 11993200);
					} else {
						GraphicsUtil.drawBevelBox(g, this.offsetX + 5 * 2 - 3, this.offsetY + 7 + (row + 1) * this.rowHeight + 5 * (row + 1) - 3, this.panelWidth - 10 * 2 + 6, this.rowHeight + 6, 11993200);
					}
				}

				// Row y adds a 5 pixel gap per row after the title; for row 0 that is offsetY + 7
				// + rowHeight + 5.
				GraphicsUtil.drawBevelBox(g, this.offsetX + 5 * 2, this.offsetY + 7 + (row + 1) * this.rowHeight + 5 * (row + 1), ResourceManager.linkTable[67][2] + 5 * 2, this.rowHeight, 3875364);
				// The label box starts after the icon box (10 + icon width + 10) plus a 5 pixel
				// gap and ends 10 pixels short of the panel's right edge.
				GraphicsUtil.drawBevelBox(g, this.offsetX + 5 * 2 + ResourceManager.linkTable[67][2] + 5 * 2 + 5, this.offsetY + 7 + (row + 1) * this.rowHeight + 5 * (row + 1), this.panelWidth - (5 * 2 + ResourceManager.linkTable[67][2] + 5 * 2 + 5 + 5 * 2), this.rowHeight, 3875364);
				GraphicsUtil.drawStringColor(g, this.labels[row], this.offsetX + 5 * 2 + ResourceManager.linkTable[67][2] + 5 * 2 + 5 + 5, this.offsetY + 7 + (row + 1) * this.rowHeight + 5 * (row + 1) + this.rowHeight / 2 - GameUtil.lineHeight / 2, 16711935);
				// The icon sits 5 pixels inside its box and is centred down the row by its own
				// height entry.
				GraphicsUtil.drawSprite(g, this.itemIds[row], this.offsetX + 5 * 2 + 5, this.offsetY + 7 + (row + 1) * this.rowHeight + 5 * (row + 1) + this.rowHeight / 2 - ResourceManager.linkTable[this.itemIds[row]][3] / 2);
			}
		}

	}

	public final boolean onKey(int key, int keyCode) {
		if (key == 13) {
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				this.selectedIndex = 5;
			}
		} else if (key == 17) {
			++this.selectedIndex;
			if (this.selectedIndex > 5) {
				this.selectedIndex = 0;
			}
		} else if (key == 18) {
			// Goes through the canvas's current scene ui rather than this widget's engine field;
			// the action does not carry the row, which getIndex returns.
			GameCanvas2.getInstance().scene.ui.handler.onAction(1128, this);
		}

		return true;
	}
}
