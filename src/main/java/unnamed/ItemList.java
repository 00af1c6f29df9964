/*
 * Shows a scrolling list of items from ResourceManager.eventList, drawing each row as a bevelled
 * box with a name and one highlighted row that blinks. The item in use is selectedIndex (the row
 * on screen) plus scrollOffset (the first item shown), and onKey changes both while keeping
 * selectedIndex within the visible rows. init must run before paint or onKey, because it sets the
 * row height, the row count and the optional scroll bar. A selected name too wide for its row
 * scrolls sideways: textOffset advances once per paint and resets on every key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemList extends Widget {

    //每页几个
    private short visibleCount;

    private short selectedIndex;

    private byte scrollBarWidth;

    //物品
    private Vector items;

    private short scrollOffset;

    private int textOffset;

    public final void init() {
        // A row is one text line plus 6 px, with 16 px more under pointer input, where the scroll
        // bar also widens from 9 to 40 px.
        int rowHeight = GameUtil.lineHeight + 6;

        this.scrollBarWidth = 9;
        if (com.lanmera.GameCanvas2.pointerEnabled) {
            rowHeight += 16;
            this.scrollBarWidth = 40;
        }
        // The row height is stored in this.rowHeight, and every row position and box height below
        // is computed from it.
        this.rowHeight = (short) rowHeight;

        if (ResourceManager.eventList != null) {
            this.items = ResourceManager.eventList;
        }
        // 20 px of the panel height are reserved. For example, lineHeight 14 without pointer input
        // gives 20 px rows, and a 200 px panel then fits 180 / 20 = 9 rows. items must already be
        // non-null at this point.
        this.visibleCount = (byte) ((panelHeight - 20) / this.rowHeight);
        // a scroll bar is only needed when not all rows fit
        if (this.items.size() > visibleCount) {
            this.scrollBar = new ScrollBar();
            // The bar's width is taken out of the list's width, and the bar sits along the right
            // edge, spanning visibleCount rows out of items.size().
            this.panelWidth -= this.scrollBarWidth;
            this.scrollBar.setBounds((short) (this.offsetX + this.panelWidth + 3 - this.scrollBarWidth),
                    (short) (this.offsetY + 4),
                    this.scrollBarWidth,
                    (short) (this.panelHeight - 8),
                    visibleCount,
                    items.size(), false);
        }

    }

    public final int getIndex() {
        return selectedIndex + scrollOffset;
    }

    /**
     * Returns null when the highlight rests on an empty row, which can happen when there are fewer
     * items than visible rows.
     */
    public final Object getSelected() {
        if (selectedIndex + scrollOffset >= items.size()) {
            return null;
        }
        return items.elementAt(selectedIndex + scrollOffset);
    }

    public final void paint(Graphics g) {
        paintAt(g, this.offsetX, this.offsetY);
    }

    public final void paintAt(Graphics g, short offsetX, short offsetY) {
        if (scrollBar != null) {
            scrollBar.paint(g);
        }
        // Unselected rows are drawn first and the selected row last, on top of its highlight box,
        // so the box does not cover its text.
        for (int i = 0; i < visibleCount; i++) {
            if (i != this.selectedIndex) {
                drawItem(g, i, offsetX, offsetY);
            }
        }
        // On 5 of every 10 frames the highlight box is 1 px larger on each side, which makes it
        // pulse.
        if (com.lanmera.GameCanvas2.frameCount % 10 > 4) {
            GraphicsUtil.drawBevelBox(g, (offsetX + 7), (offsetY + 9) + (this.rowHeight * selectedIndex), panelWidth - 11 - this.scrollBarWidth, rowHeight + 4, 0xB70070);
        } else {
            GraphicsUtil.drawBevelBox(g, (offsetX + 8), (offsetY + 10) + (this.rowHeight * selectedIndex), panelWidth - 13 - this.scrollBarWidth, rowHeight + 2, 0xB70070);
        }
        drawItem(g, selectedIndex, offsetX, offsetY);
    }

    private void drawItem(Graphics g, int index, int offsetX, int offsetY) {
        // Adds a 12 px top margin. Each row's background box is drawn even when no item fills it.
        offsetY += 12;
        GraphicsUtil.drawBevelBox(g, offsetX + 10, offsetY + (rowHeight * index), panelWidth - 6 - 10 - this.scrollBarWidth, rowHeight - 2, 0x3B2224);
        if (index >= items.size()) {
            return;
        }
        ItemData item = (ItemData) items.elementAt(index + scrollOffset);
        // There are three cases. A selected name wider than its row scrolls using textOffset, an
        // over-wide unselected name is drawn left-aligned, and a name that fits is centred. For
        // centring, panelWidth 200 with bar width 9 leaves 174 px, so a 60 px name starts at
        // offsetX + 13 + 87 - 30 = offsetX + 70.
        if (GameUtil.stringWidth(ItemData.getName(item)) > panelWidth - 6 - 15 - this.scrollBarWidth && index == this.selectedIndex) {

            GraphicsUtil.drawTextOutlined(g, ItemData.getName(item), offsetX + 13, offsetY + (rowHeight * index) + 3,
                    (panelWidth - 6 - 15 - this.scrollBarWidth), rowHeight - 2, offsetX + 10, offsetY + (rowHeight * index) + 3,
                    (panelWidth - 6 - 15 - this.scrollBarWidth), rowHeight - 2, 0xFECF1B, textOffset);
            // textOffset grows by 1 per paint until the name width plus the offset reaches the row
            // width plus 100, then it restarts at 0.
            if (GameUtil.stringWidth(ItemData.getName(item)) + textOffset < panelWidth - 6 - 10 - this.scrollBarWidth + 100) {
                textOffset++;
            } else {
                textOffset = 0;
            }
        } else if (panelWidth - 6 - 11 - this.scrollBarWidth - GameUtil.stringWidth(ItemData.getName(item)) < 0) {
            GraphicsUtil.drawShadowedText(g, ItemData.getName(item), offsetX + 13, (offsetY + (rowHeight * index) + 3), (panelWidth - 6 - 11 - this.scrollBarWidth - 5), rowHeight - 2, 0xFECF1B);
        } else {
            GraphicsUtil.drawShadowedText(g, ItemData.getName(item), ((offsetX + 13) + ((panelWidth - 6 - 11 - this.scrollBarWidth) / 2 - (GameUtil.stringWidth(ItemData.getName(item))) / 2)), offsetY + (rowHeight * index) + 3, (panelWidth - 6 - 11 - this.scrollBarWidth), rowHeight - 2, 0xFECF1B);
        }


    }

    /**
     * Key 13 moves up and key 17 moves down. At the top or bottom row the move scrolls the list
     * instead, while items remain in that direction. Key 18 reports action 1021 with this list to
     * the engine's handler. The method always returns false.
     */
    public final boolean onKey(int key, int keyCode) {
        if (key == 13) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                }
            }
            this.textOffset = 0;
        } else if (key == 17) {
            this.selectedIndex++;
            if (this.selectedIndex > visibleCount - 1) {
                this.selectedIndex = (short) (visibleCount - 1);
                if ((null != this.items) && (visibleCount + this.scrollOffset < this.items.size())) {
                    this.scrollOffset++;
                }
            }
            this.textOffset = 0;
        } else if (key == 18) {
            this.engine.handler.onAction(1021, this);
            this.textOffset = 0;
        }
        if (this.scrollBar != null) {
            this.scrollBar.setValue(this.scrollOffset);
        }
        return false;
    }

}
