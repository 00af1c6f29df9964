/*
 * Draws a scrolling list from ResourceManager.buffLists[0]. Each row shows an item icon, a
 * progress overlay while a cooldown remains, and the item name, followed by x and the quantity
 * when the quantity is not 1. selectedIndex is the row within the visible window and scrollOffset
 * is the first item shown, so getIndex adds them. Key actions 13 and 17 move the selection and
 * scroll at the edges, and action 18 sends action 1120 to the engine's handler. The selected row
 * is painted last, inside a frame that alternates size, and its overlong name scrolls by
 * scrollTick.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

public final class ItemListPanel extends Widget {
    /**
     * Number of rows that fit the panel, set in init.
     */
    private short visibleRows;

    private short selectedIndex;

    /**
     * Width kept clear on the right for the scroll bar: 9, or 40 with pointer input.
     */
    private byte scrollBarWidth;

    private Vector items;

    /**
     * Index in items of the first visible row.
     */
    private short scrollOffset;

    /**
     * Pixel width of the name-and-quantity string last measured in paintRow.
     */
    private short textWidth;

    /**
     * Scroll offset passed to drawTextOutlined for the selected row's overlong name. Every key
     * resets it.
     */
    private byte scrollTick;

    public ItemListPanel() {
        visibleRows = 0;
        selectedIndex = 0;
        scrollBarWidth = 0;
        items = new Vector();
        scrollOffset = 0;
        textWidth = 0;
        scrollTick = 0;
    }

    public final void init() {
        int rowHeight = GameUtil.lineHeight + 6;
        this.scrollBarWidth = 9;
        if (GameCanvas2.pointerEnabled) {
            rowHeight += 16;
            scrollBarWidth = 40;
        }
        // The row height is stored in this.rowHeight; touch screens get 16 more
        // pixels.
        this.rowHeight = ((short) (rowHeight));
        // Visible rows fit the panelHeight minus 20, capped at 10.
        visibleRows = ((byte) ((panelHeight - 20) / rowHeight));
        // With lineHeight 12 and no pointer, rows are 18 pixels high, so a panelHeight of 200
        // gives (200 - 20) / 18 = 10 rows.
        if (visibleRows > 10) {
            visibleRows = 10;
        }
        // paintAt fetches buffLists[0] again, so a replaced list shows up on the next paint.
        if (ResourceManager.buffLists != null) {
            this.items = ResourceManager.buffLists[0];
        }
    }

    public final int getIndex() {
        return scrollOffset + selectedIndex;
    }

    /**
     * Returns null when the list is empty or the absolute index is past the end of buffLists[0].
     * That array is read directly, so it must be non-null here.
     */
    public final Object getSelected() {
        if ((this.items.isEmpty())
            || (((this.getIndex() + 1) > ResourceManager.buffLists[0].size()))) { return null; }
        return this.items.elementAt(scrollOffset + selectedIndex);
    }

    public final void paint(Graphics context) {
        this.paintAt(context, offsetX, offsetY);
    }

    /**
     * Unselected rows are drawn first, then the frame, then the selected row, so the selected row
     * sits on top of its frame.
     */
    public final void paintAt(Graphics graphics, short drawX,
        short drawY) {
        if (ResourceManager.buffLists != null) {
            this.items = ResourceManager.buffLists[0];
        }
        int i;
        for (i = 0; i < visibleRows; i++) {
            if (i == selectedIndex) {
                continue;
            }
            this.paintRow(graphics, i, drawX, drawY);
        }
        {
            // blinking frame around the selected row
            if ((GameCanvas2.frameCount % 10) > 4) {
                GraphicsUtil.drawBevelBox(graphics, drawX + 7,
                    drawY + 9 + (rowHeight * selectedIndex),
                    panelWidth - 11 - scrollBarWidth, rowHeight + 4,
                    11993200);
            } else {
                GraphicsUtil.drawBevelBox(graphics, drawX + 8,
                    drawY + 10 + (rowHeight * selectedIndex), panelWidth - 13
                        - scrollBarWidth, rowHeight + 4 - 2,
                    11993200);
            }
        }
        {
            this.paintRow(graphics, selectedIndex, drawX, drawY);
            if (scrollBar != null) {
                scrollBar.paint(graphics);
            }
        }
    }

    /**
     * Rows start 12 pixels below originY and are rowHeight apart. Each row has a square icon box
     * with a name box to its right. A row past the end of the list keeps only its empty boxes.
     */
    private void paintRow(Graphics g, int pos, int originX,
        int originY) {
        originY += 12;
        GraphicsUtil.drawBevelBox(g, originX + 10, originY + rowHeight
            * pos, rowHeight - 2, rowHeight - 2, 3875364);
        GraphicsUtil.drawBevelBox(g, originX + 10 + rowHeight, originY
            + rowHeight * pos, panelWidth - rowHeight - 6 - 11 - scrollBarWidth, rowHeight
            - 2, 3875364);
        // pos is the window row, so the item shown is at pos + scrollOffset.
        if (items != null && (pos + scrollOffset) < items.size()) {
            ProgressBar item = (ProgressBar) items.elementAt(pos + scrollOffset);
            // Centred for an 18-pixel sprite: with rowHeight 18 the inset is 0, and with 34 it is
            // 8.
            GraphicsUtil.drawSprite(g, ProgressBar.getValue((short) item.itemId,
                3), originX + 10 + (rowHeight - 18) / 2, originY
                + (rowHeight - 18) / 2 + rowHeight * pos);
            if (item.cooldownLeft > 0) {
                item.drawProgress(g, originX + 10 + (rowHeight - 18) / 2, originY
                    + (rowHeight - 18) / 2 + rowHeight * pos);
            }
            // For quantity 1, the fit test uses charWidth times the character count instead of the
            // font's measured width.
            if (item.quantity == 1) {
                if ((GameUtil.charWidth * item.getName().length()) < ((panelWidth - 45) - scrollBarWidth)) {
                    GraphicsUtil.drawTextWithShadowBox(g, item.getName(), ((originX + 10) + 3)
                        + rowHeight, (originY + 3)
                        + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11)
                            - scrollBarWidth,
                        rowHeight - 2, 16777215, ((originX + 10) + 3)
                            + rowHeight, (originY + 3)
                            + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11)
                            - scrollBarWidth,
                        rowHeight - 2);
                } else if (pos == selectedIndex) {
                    // Only the selected row scrolls a name that does not fit. Other rows draw it
                    // in the plain shadowed box.
                    GraphicsUtil.drawTextOutlined(
                        g,
                        item.getName(),
                        ((originX + 10) + 3)
                            + rowHeight,
                        (originY + 3)
                            + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11 - 4)
                            - scrollBarWidth,
                        rowHeight - 2,
                        ((originX + 10) + 3)
                            + rowHeight,
                        (originY + 3)
                            + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11 - 4)
                            - scrollBarWidth,
                        rowHeight - 2, 16777215, scrollTick);
                    // scrollTick grows by one on each paint until text width plus tick reaches the
                    // available width plus 100, then it restarts at 0. With a width of 150 and 100
                    // available, it resets when the tick reaches 50.
                    if ((GameUtil.charWidth * item.getName().length() + scrollTick) < ((panelWidth - 45) - scrollBarWidth)
                        + 100) {
                        scrollTick++;
                    } else {
                        scrollTick = 0;
                    }
                } else {
                    GraphicsUtil.drawTextWithShadowBox(g, item.getName(), ((originX + 10) + 3)
                        + rowHeight, (originY + 3)
                        + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11)
                            - scrollBarWidth,
                        rowHeight - 2, 16777215, ((originX + 10) + 3)
                            + rowHeight, (originY + 3)
                            + (rowHeight * pos),
                        ((((panelWidth - rowHeight) - 6) - 11)
                            - scrollBarWidth - 5),
                        rowHeight - 2);
                }
            } else {
                // Any other quantity, including 0, shows the name followed by x and the count,
                // measured with the default font.
                textWidth = ((short) GameUtil.defaultFont.stringWidth("" + item.getName() + "x" + item.quantity));
                String name = "" + item.getName() + "x" + item.quantity;
                if (textWidth < ((panelWidth - 45) - scrollBarWidth)) {
                    GraphicsUtil.drawTextWithShadowBox(g, name, ((originX + 10) + 3)
                        + rowHeight, (originY + 3)
                        + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11 - 4)
                            - scrollBarWidth,
                        rowHeight - 2, 16777215, ((originX + 10) + 3)
                            + rowHeight, (originY + 3)
                            + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11)
                            - scrollBarWidth,
                        rowHeight - 2);
                } else if (pos == selectedIndex) {
                    GraphicsUtil.drawTextOutlined(g, name, ((originX + 10) + 3)
                        + rowHeight, (originY + 3)
                        + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11 - 4)
                            - scrollBarWidth,
                        rowHeight - 2, ((originX + 10) + 3)
                            + rowHeight, (originY + 3)
                            + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11 - 4)
                            - scrollBarWidth,
                        rowHeight - 2, 16777215, scrollTick);
                    // Uses the same wrap rule as the quantity-1 branch, but with the measured
                    // width.
                    if ((textWidth + scrollTick) < ((panelWidth - 45) - scrollBarWidth)
                        + 100) {
                        scrollTick++;
                    } else {
                        scrollTick = 0;
                    }
                } else {
                    GraphicsUtil.drawTextWithShadowBox(
                        g,
                        ("" + item.getName() + "x" + item.quantity),
                        ((originX + 10) + 3)
                            + rowHeight,
                        (originY + 3)
                            + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11 - 4)
                            - scrollBarWidth,
                        rowHeight - 2, 16777215, ((originX + 10) + 3)
                            + rowHeight, (originY + 3)
                            + (rowHeight * pos),
                        (((panelWidth - rowHeight) - 6) - 11 - 4)
                            - scrollBarWidth,
                        rowHeight - 2);
                }
            }
        }
    }

    /**
     * Always returns false, so handleKey reports these keys as not consumed.
     */
    public final boolean onKey(int keyAction, int nativeCode) {
        // Action 13 moves toward row 0. At row 0 it scrolls back one item, stopping when
        // scrollOffset reaches 0.
        if (keyAction == 13) {
            selectedIndex = (short) (selectedIndex - 1);
            if (selectedIndex < 0) {
                selectedIndex = 0;
                if (scrollOffset > 0) {
                    scrollOffset = (short) (scrollOffset - 1);
                }
            }
        } else if (keyAction == 17) {
            // Action 17 moves toward the last visible row, then scrolls while more items lie
            // below. With 10 rows and 12 items, scrollOffset stops at 2.
            selectedIndex = (short) (selectedIndex + 1);
            if (selectedIndex > (visibleRows - 1)) {
                selectedIndex = (short) (visibleRows - 1);
                if (items != null) {
                    if ((scrollOffset + visibleRows) < items.size()) {
                        scrollOffset = (short) (scrollOffset + 1);
                    }
                }
            }
        } else if (keyAction == 18) {
            // Sends code 1120 with this panel only when an item is selected.
            if ((this.getSelected() != null) && (!items.isEmpty())) {
                this.engine.handler.onAction(1120, this);
            }
        }
        // Any key restarts the scroll of the selected name.
        scrollTick = 0;
        return false;
    }
}
