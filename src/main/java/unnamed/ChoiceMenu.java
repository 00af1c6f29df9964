/*
 * Menu widget whose type, set by the constructor, decides in init its item count, panel and row
 * sizes, position and soft-key settings. init must run before paint or onKey, and only type 1
 * fills the item labels and ids itself, so other types need setItemLabels and setItemIds. Type 1
 * opens with a panel that grows over five frames, types 4 and 6 with a band that grows one row per
 * frame, and type 6 then shows a sprite for 46 frames before its items. onKey moves the selection
 * with wraparound and on confirm passes the selected item id to the engine handler.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

/**
 * Menu widget whose layout depends on type 1 to 6; fields such as panelWidth, panelHeight, rowWidth
 * and rowHeight are used as panel width, panel height, item width and row pitch.
 */
public final class ChoiceMenu extends Widget {
	/**
	 * Frames left in the opening panel growth; only type 1 sets it, to 5.
	 */
	private byte animStep = 0;
	private byte selectedIndex = 0;
	private byte itemCount = 0;
	private short[] itemIds = null;
	private short[] itemLabels = null;
	/**
	 * Type 6 only: frames the centred sprite has shown; confirm is refused until this reaches 46.
	 */
	private int waitTicks = 0;
	/**
	 * Types 4 and 6: band height in rows, drawn at 0 to 4 rows over the first five paints before
	 * the full panel.
	 */
	private int revealCount = 0;

	public ChoiceMenu() {
	}

	public ChoiceMenu(short type) {
		this.type = type;
	}

	/**
	 * Offsets centre the panel; for example type 2 on 640x360 gives x = (640 - 80) / 2 = 280 and y
	 * = 140. Types 4 and 6 span the full width from x 0 with rightSoftKey 0. A type outside 1 to 6
	 * leaves every field unchanged.
	 */
	public final void init() {
		switch(this.type) {
		case 1:
			this.itemCount = 9;
			// Parallel arrays: entry i is the label sprite drawn for row i and the id sent when
			// row i is confirmed.
			this.itemLabels = new short[]{(short) 90, (short) 91, (short) 92, (short) 93, (short) 94, (short) 95, (short) 96, (short) 221, (short) 97};
			this.itemIds = new short[]{(short) 1003, (short) 1005, (short) 1006, (short) 1007, (short) 1008, (short) 1009, (short) 1010, (short) 1152, (short) 1011};
			if (GameCanvas2.pointerEnabled) {
				// With pointers the panel fills the screen less a 20 pixel margin, and row pitch
				// divides the rest among the 9 rows, for example 360 high gives (340 - 28) / 9 = 34.
				this.panelWidth = (short) (GameCanvas2.scaledWidth - 20);
				this.panelHeight = (short) (GameCanvas2.scaledHeight - 20);
				this.rowWidth = (short) (this.panelWidth - 20);
				this.rowHeight = (short) ((this.panelHeight - 28) / 9);
			} else {
				// Without pointers, 9 rows of 18 starting 14 below the top end at 14 + 162 = 176,
				// inside the 180 panel.
				this.panelWidth = (short) 110;
				this.panelHeight = (short) 180;
				this.rowWidth = (short) 90;
				this.rowHeight = (short) 18;
			}

			this.animStep = (short) 5;
			this.offsetX = (short) ((GameCanvas2.scaledWidth - this.panelWidth) / 2);
			this.offsetY = (short) ((GameCanvas2.scaledHeight - this.panelHeight) / 2);
			this.leftSoftKey = 3;
			this.rightAction = 0;
			this.rightSoftKey = 2;
			break;
		case 2:
			this.itemCount = 3;
			this.panelWidth = 80;
			this.panelHeight = 80;
			this.rowWidth = 67;
			this.rowHeight = 18;
			this.offsetX = (short) ((GameCanvas2.scaledWidth - this.panelWidth) / 2);
			this.offsetY = (short) ((GameCanvas2.scaledHeight - this.panelHeight) / 2);
			this.rightAction = 0;
			this.rightSoftKey = 2;
			this.leftSoftKey = 3;
			break;
		case 3:
			this.itemCount = 2;
			this.panelWidth = 80;
			this.panelHeight = 60;
			this.rowWidth = 67;
			this.rowHeight = 18;
			this.offsetX = (short) ((GameCanvas2.scaledWidth - this.panelWidth) / 2);
			this.offsetY = (short) ((GameCanvas2.scaledHeight - this.panelHeight) / 2);
			this.rightAction = 0;
			this.rightSoftKey = 2;
			this.leftSoftKey = 3;
			break;
		case 4:
			this.itemCount = 2;
			this.panelWidth = GameCanvas2.scaledWidth;
			this.panelHeight = 60;
			this.rowWidth = 100;
			this.rowHeight = 20;
			this.offsetX = 0;
			this.offsetY = (short) ((GameCanvas2.scaledHeight - this.panelHeight) / 2);
			this.rightAction = 0;
			this.rightSoftKey = 0;
			this.leftSoftKey = 3;
			break;
		case 5:
			this.itemCount = 2;
			this.panelWidth = 100;
			this.panelHeight = 60;
			this.rowWidth = 67;
			this.rowHeight = 18;
			this.offsetX = (short) ((GameCanvas2.scaledWidth - this.panelWidth) / 2);
			this.offsetY = (short) ((GameCanvas2.scaledHeight - this.panelHeight) / 2);
			this.rightAction = 0;
			this.rightSoftKey = 2;
			this.leftSoftKey = 3;
			break;
		case 6:
			this.itemCount = 2;
			this.panelWidth = GameCanvas2.scaledWidth;
			this.panelHeight = 60;
			this.rowWidth = 120;
			this.rowHeight = 15;
			this.offsetX = 0;
			this.offsetY = (short) ((GameCanvas2.scaledHeight - this.panelHeight) / 2);
			this.rightAction = 0;
			this.rightSoftKey = 0;
			this.leftSoftKey = 3;
		}

	}

	public final void paint(Graphics g) {
		int i;
		if (this.type != 6 && this.type != 4) {
			if (this.animStep > 0) {
				// The scale is (6 - animStep) / 5, so animStep 5 down to 1 draws one to five
				// fifths of the panel, centred; a 110 wide panel is 22 wide at step 5. Items
				// appear on the paint after animStep reaches 0.
				int width = this.panelWidth * (-this.animStep + 6) / 5;
				int height = this.panelHeight * (-this.animStep + 6) / 5;
				DrawScript.drawCommands(g, ResourceManager.getBgTable(701), (short) ((GameCanvas2.scaledWidth - width) / 2), (short) ((GameCanvas2.scaledHeight - height) / 2), (short) width, (short) height, 0, null, true);
				--this.animStep;
				return;
			}

			DrawScript.drawCommands(g, ResourceManager.getBgTable(701), this.offsetX, this.offsetY, this.panelWidth, this.panelHeight, 0, null, true);
			switch(this.type) {
			case 1:
				for(i = 0; i < this.itemCount; ++i) {
					// Items are centred across the panel and start 14 pixels below its top, each
					// one rowHeight tall less 2 pixels of gap.
					this.paintItem(g, this.offsetX + (this.panelWidth - this.rowWidth) / 2, this.offsetY + 14 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}

				return;
			case 2:
				for(i = 0; i < 3; ++i) {
					this.paintItem(g, this.offsetX + (this.panelWidth - this.rowWidth) / 2, this.offsetY + 14 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}

				return;
			case 3:
				for(i = 0; i < 2; ++i) {
					this.paintItem(g, this.offsetX + (this.panelWidth - this.rowWidth) / 2, this.offsetY + 14 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}

				return;
			case 4:
			case 5:
				for(i = 0; i < 2; ++i) {
					this.paintItem(g, this.offsetX + (this.panelWidth - this.rowWidth) / 2, this.offsetY + 14 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}
			}
		} else {
			if (this.revealCount <= 4) {
				// Three nested boxes centred on the screen's middle row, the outer one 2 pixels
				// larger and the inner one inset 5; with rowHeight 20 and revealCount 2 the middle
				// box is 40 tall from scaledHeight / 2 - 20.
				GraphicsUtil.drawBevelBox(g, 0, GameCanvas2.scaledHeight / 2 - this.revealCount * this.rowHeight / 2 - 2, this.panelWidth, this.revealCount * this.rowHeight + 4, 3476747);
				GraphicsUtil.drawBevelBox(g, 0, GameCanvas2.scaledHeight / 2 - this.revealCount * this.rowHeight / 2, this.panelWidth, this.revealCount * this.rowHeight, 14981445);
				GraphicsUtil.drawBevelBox(g, 0, GameCanvas2.scaledHeight / 2 - this.revealCount * this.rowHeight / 2 + 5, this.panelWidth, this.revealCount * this.rowHeight - 10, 16776646);
				++this.revealCount;
			} else {
				GraphicsUtil.drawBevelBox(g, 0, GameCanvas2.scaledHeight / 2 - this.panelHeight / 2 - 2, this.panelWidth, this.panelHeight + 4, 3476747);
				GraphicsUtil.drawBevelBox(g, 0, GameCanvas2.scaledHeight / 2 - this.panelHeight / 2, this.panelWidth, this.panelHeight, 14981445);
				GraphicsUtil.drawBevelBox(g, 0, GameCanvas2.scaledHeight / 2 - this.panelHeight / 2 + 5, this.panelWidth, this.panelHeight - 10, 16776646);
				// Type 4 draws its items as soon as the reveal ends, while type 6 first shows
				// sprite 219 for 46 paints.
				if (this.type != 6) {
					if (this.type == 4) {
						for(i = 0; i < this.itemCount; ++i) {
							this.paintItem(g, this.offsetX + (this.panelWidth - this.rowWidth) / 2, this.offsetY + 14 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
						}
					}

					return;
				}

				if (this.waitTicks < 46) {
					++this.waitTicks;
					// Entries 2 and 3 of the sprite's linkTable row serve here as its width and
					// height for centring.
					GraphicsUtil.drawSprite(g, 219, GameCanvas2.scaledWidth / 2 - ResourceManager.linkTable[219][2] / 2, GameCanvas2.scaledHeight / 2 - ResourceManager.linkTable[219][3] / 2);
					return;
				}

				for(i = 0; i < this.itemCount; ++i) {
					this.paintItem(g, this.offsetX + (this.panelWidth - this.rowWidth) / 2, this.offsetY + 14 + this.rowHeight * i, this.rowWidth, this.rowHeight - 2, i);
				}
			}
		}
	}

	/**
	 * The selected row gets a different fill, with one colour pair for panel types and another for
	 * band types 4 and 6; the label sprite is centred across by its linkTable width and down by a
	 * fixed 13 pixel height.
	 */
	private void paintItem(Graphics g, int x, int y, int w, int h, int index) {
		if (this.type != 6 && this.type != 4) {
			if (index == this.selectedIndex) {
				GraphicsUtil.drawBevelBox(g, x, y, w, h, 16408584);
			} else {
				GraphicsUtil.drawBevelBox(g, x, y, w, h, 3875364);
			}
		} else if (index == this.selectedIndex) {
			GraphicsUtil.drawBevelBox(g, x, y, w, h, 14981445);
		} else {
			GraphicsUtil.drawBevelBox(g, x, y, w, h, 16776646);
		}

		GraphicsUtil.drawSprite(g, this.itemLabels[index], x + (w - ResourceManager.linkTable[this.itemLabels[index]][2]) / 2, y + (h - 13) / 2);
	}

	/**
	 * Key 13 steps back and 17 forward, each wrapping, so 0 goes back to itemCount - 1; 18
	 * confirms. Every key reports true except a confirm refused during the type 6 wait.
	 */
	public final boolean onKey(int key, int keyCode) {
		if (key == 13) {
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				this.selectedIndex = (byte)(this.itemCount - 1);
			}
		} else if (key == 17) {
			++this.selectedIndex;
			if (this.selectedIndex > this.itemCount - 1) {
				this.selectedIndex = 0;
			}
		} else if (key == 18) {
			if (this.type == 6 && this.waitTicks < 46) {
				return false;
			}

			// Confirm sends the chosen item id to the engine state, not its index.
			this.engine.handler.onAction(this.itemIds[this.selectedIndex], this);
		}

		return true;
	}

	/**
	 * Returns the selected item's id rather than its index, the same value confirm sends.
	 */
	public final int getIndex() {
		return this.itemIds[this.selectedIndex];
	}

	public final Object getSelected() {
		return null;
	}

	/**
	 * Must hold at least itemCount entries, since onKey and getIndex index it by the selection.
	 */
	public final void setItemIds(short[] itemIds) {
		this.itemIds = itemIds;
	}

	/**
	 * paintItem reads one entry per drawn row, so it needs at least itemCount entries.
	 */
	public final void setItemLabels(short[] itemLabels) {
		this.itemLabels = itemLabels;
	}
}
