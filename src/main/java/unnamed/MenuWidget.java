/*
 * Draws a framed dialog holding title text from a pane and, for list menus, a grid of selectable
 * item cells, and moves the selection from key codes. Constructors lay everything out once: the
 * list constructor sizes cells, columns and rows to fit the screen and cuts the visible window,
 * adding a scroll bar, when the box is too tall, while the message constructors size the box
 * around the pane according to the type code. paint then draws frame, pane and cells each frame,
 * and onKey updates selected and scrollOffset, whose sum is the item index used by getIndex,
 * getSelected and drawCell.
 */
package unnamed;

import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuWidget extends Widget
{
    public ItemRenderer pane = null;
    private short[] extraData = null;
    /**
     * Cell position inside the visible window, 0 to visibleCount - 1; the item index is selected +
     * scrollOffset.
     */
    private byte selected = 0;
    private short cellOffsetX = 0;
    private short cellWidth = 25;
    /**
     * One text line plus 2 pixels; rows are spaced cellHeight + cellSpacing apart.
     */
    private short cellHeight = (short) (GameUtil.lineHeight + 2);
    private byte itemCount = 0;
    private String[] items = null;
    private byte columns = 0;
    private byte rows = 0;
    public short[] itemIds = null;
    /**
     * End of a type 7020 widget's countdown, in GameCanvas2.lastFrameTime units; paint marks it
     * expired once under 1000 remain.
     */
    private long deadline = 0L;
    /**
     * Number of items scrolled past, not rows: each scroll step moves it by one item.
     */
    private byte scrollOffset;
    /**
     * Cells drawn and navigable at once; equals itemCount unless the box had to shrink, and stays
     * 0 in the message constructors.
     */
    private byte visibleCount = 0;
    private ScrollBar listScrollBar = null;
    private GameImage image = null;
    private byte cellSpacing = 4;
    /**
     * Frame counter for the opening animation of types 7025 and 7028, rising from 0 to 6 and
     * staying there.
     */
    private byte animStep = 0;
    private byte inset = 4;

    public final int getIndex()
    {
        return selected + scrollOffset;
    }
    
    public final Object getSelected()
    {
        return items[selected + scrollOffset];
    }

    /**
     * Lays out a list menu: the widest label sets a minimum cell width, the screen width less a
     * 30-pixel margin decides columns and rows, then the box is shortened, cut to fewer visible
     * rows with a scroll bar if needed, and centered above the action bar.
     */
    private MenuWidget(String title, String[] items, short[] itemIds, byte[] flags, short extra)
    {
        this.items = items;
        int maxWidth = 0;
        this.type = 7099;
        this.itemIds = itemIds;

        int extraWidth = 0;

        if (flags != null)
        {
            extraWidth = 8;
        }
        for (int index = 0; index < items.length; ++index)
        {
            // Measures each label with extraWidth's digits appended, keeping the widest.
            if (maxWidth < GameUtil.defaultFont.stringWidth((new StringBuffer(String.valueOf(items[index]))).append(extraWidth).toString()))
            {
                maxWidth = GameUtil.defaultFont.stringWidth((new StringBuffer(String.valueOf(items[index]))).append(extraWidth).toString());
            }
        }

        maxWidth += 8;
        this.cellOffsetX = (short) 10;
        this.itemCount = (byte) items.length;
        if (this.pane == null)
        {
            this.pane = new ItemRenderer();
        }

        int listHeight;
        // Touch screens get one full-width column with one row per item.
        if (GameCanvas2.pointerEnabled)
        {
            listHeight = (this.cellHeight + this.cellSpacing) * this.itemCount;
            this.cellWidth = (short) (GameCanvas2.scaledWidth - 30 - 4);
            this.columns = (byte) 1;
            this.rows = this.itemCount;
        }
        else
        {
            // If every item fits side by side, one row of itemCount cells is used; e.g. width 240
            // leaves 210, and 3 items at most 60 pixels wide give 210 / 3 = 70 > 60, so cells are
            // 66 wide.
            if ((GameCanvas2.scaledWidth - 30) / this.itemCount > maxWidth)
            {
                this.cellWidth = (short) ((GameCanvas2.scaledWidth - 30) / this.itemCount - 4);
                listHeight = this.cellHeight + 2;
                this.columns = this.itemCount;
                this.rows = (byte) 1;
            }
            else
            {
                // Otherwise as many columns as the widest label allows, at least 1, with rows
                // rounded up: 210 / 60 gives 3 columns of 66 pixels, and 5 items need 2 rows.
                this.cellWidth = (short) maxWidth;
                this.columns = (byte) ((GameCanvas2.scaledWidth - 30) / maxWidth);
                if (this.columns <= 0)
                {
                    this.columns = (byte) 1;
                }

                this.cellWidth = (short) ((GameCanvas2.scaledWidth - 30) / this.columns - 4);
                this.rows = (byte) (this.itemCount / this.columns + (this.itemCount % this.columns == 0 ? 0 : 1));
                listHeight = (this.cellHeight + this.cellSpacing) * this.rows;
            }
        }

        // Centers the grid on screen: (240 - 66 * 3) / 2 = 21.
        this.cellOffsetX = (short) ((GameCanvas2.scaledWidth - this.cellWidth * this.columns) / 2);
        loadImage((byte) 0);

        this.pane.init();

        int boxHeight;
        int maxHeight;
        if (this.type == 7025 || this.type == 7028)
        {
            this.pane.setText(title, (byte) 5, 10, 24, GameCanvas2.scaledWidth - 20, -1);
            boxHeight = this.pane.bounds[3] + listHeight + 10 + 23 + 19;
            maxHeight = GameCanvas2.scaledHeight - ActionBar.barHeight - (image.image.getHeight() - 23);
        }
        else
        {
            this.pane.setText(title, (byte) 5, 10, 24, GameCanvas2.scaledWidth - 20, -1);
            // Box height is the title text height from pane.bounds[3], the list, and 33 pixels of
            // margins.
            boxHeight = this.pane.bounds[3] + listHeight + 10 + 23;
            maxHeight = GameCanvas2.scaledHeight - ActionBar.barHeight - 23;

        }

        this.pane.lineGap = 4;
        this.visibleCount = this.itemCount;

        // 如果否高度太高
        if (boxHeight > maxHeight)
        {

            int limit = GameCanvas2.scaledHeight - ActionBar.barHeight - 23;
            if (this.type == 7025 || this.type == 7028)
            {
                limit = GameCanvas2.scaledHeight - ActionBar.barHeight - (image.image.getHeight() - 23) - 29;
            }

            // A multi-row grid keeps at least two rows, a single row at least one.
            int minRows = 1;
            if (this.rows > 1)
            {
                minRows = 2;
            }

            // The shift binds after the addition, so this is two lines of lineHeight + 2; when
            // less than that is left for text, rows are cut to what fits beside those two lines.
            if (maxHeight - listHeight < GameUtil.lineHeight + 2 << 1)
            {
                int textHeight = boxHeight - listHeight;
                this.rows = (byte) ((maxHeight - (GameUtil.lineHeight + 2 << 1)) / (this.cellHeight + this.cellSpacing));
                listHeight = (this.cellHeight + this.cellSpacing) * this.rows;
                this.visibleCount = (byte) (this.rows * this.columns);
                boxHeight = textHeight + listHeight;
            }

            // If the remaining height still cannot hold minRows cells, the list is forced down to
            // minRows rows.
            if (limit - (boxHeight - listHeight) < this.cellHeight * minRows)
            {
                listHeight = (this.cellHeight + this.cellSpacing) * minRows;
                this.visibleCount = (byte) (minRows * this.columns);
                if (minRows < this.rows)
                {
                    this.pane.firstIndex = 0;
                }

                this.rows = (byte) minRows;
            }

            if (this.rows > 1 && this.rows * this.columns >= this.itemCount)
            {
                this.pane.firstIndex = 0;
            }

            if (this.type != 7025 && this.type != 7028)
            {
                this.pane.setText(title, (byte) 5, 10, 0, GameCanvas2.scaledWidth - 20, GameCanvas2.scaledHeight - ActionBar.barHeight - 23 - listHeight);
            }
            else
            {
                this.pane.setText(title, (byte) 5, 10, 0, GameCanvas2.scaledWidth - 20, GameCanvas2.scaledHeight - ActionBar.barHeight - (image.image.getHeight() + 29) - listHeight);
            }
        }

        // Only a cut-down list gets a scroll bar; cells narrow by its width, 20 pixels with
        // pointer input and 12 without. posX and posY are not final yet, but paint places the bar
        // through paintAt every frame.
        if (this.visibleCount < this.itemCount)
        {
            this.listScrollBar = new ScrollBar();
            int barWidth;
            if (GameCanvas2.pointerEnabled)
            {
                barWidth = 20;
            }
            else
            {
                barWidth = 12;
            }

            this.cellWidth -= barWidth;
            this.listScrollBar.setBounds((short) (this.posX + this.cellOffsetX + 14 + this.cellWidth), (short) (this.posY + this.pane.bounds[3] + 39), (short) barWidth, (short) listHeight, this.visibleCount, this.itemCount, false);
        }

        // The box spans the pane's text area plus 10 pixels each side and is centered vertically
        // in the screen height above the action bar.
        this.posX = (short) (this.pane.bounds[0] - 10);
        this.width = (short) (this.pane.bounds[2] + 20);
        this.height = (short) (this.pane.bounds[3] + listHeight + 23 + 10);
        if (this.type == 7025 || this.type == 7028)
        {
            this.height = (short) (this.pane.bounds[3] + listHeight + 23 + 10 + 19);
        }
        this.posY = (short) ((GameCanvas2.scaledHeight - ActionBar.barHeight - this.height) / 2);
        if (this.type == 7025 || this.type == 7028)
        {
            this.posY = (short) ((GameCanvas2.scaledHeight - ActionBar.barHeight - this.height - image.image.getHeight()) / 2 + image.image.getHeight());
            if (this.posY < 0)
            {
                this.posY = (short) 0;
            }
        }
    }

    /**
     * Fetches the portrait once, only for types 7025 and 7028, from
     * ResourceManager.imagesById[imageIndex + 600]; index 98 leaves it null, and paint then skips
     * the slide-in.
     */
    private void loadImage(byte imageIndex)
    {
        if ((this.type == 7025 || this.type == 7028) && this.image == null)
        {
            if (imageIndex == 98)
            {
                return;
            }
            this.image = ResourceManager.imagesById[imageIndex + 600];
        }
    }

    private MenuWidget(String title, String[] items, short[] itemIds, byte[] flags, boolean unused)
    {
        this(title, items, itemIds, null, (short) 7099);
    }

    /**
     * Builds a text-only dialog laid out by type: 7025 and 7028 use a PagedListView in white
     * (0xFFFFFF) limited to two lines plus 12 pixels and sit on the screen bottom, 7020 is a timed
     * strip at the top, 7011, 7012, 7013, 7022 and 7023 wrap text inside a tenth of the screen
     * width each side, and the rest are centered above the action bar. No items are set, so no
     * cells are drawn.
     */
    public MenuWidget(String title, short type, byte style, byte imageIndex)
    {
        this.type = type;
        this.loadImage(imageIndex);
        if(this.type != 7025 && this.type != 7028) {
            this.pane = new ItemRenderer();
            this.pane.init();
            if(this.type == 7011) {
                this.pane.setText(title, style, GameCanvas2.scaledWidth / 10 + 8, 24, GameCanvas2.scaledWidth - GameCanvas2.scaledWidth / 5 - 16, GameCanvas2.scaledHeight);
            } else {
                this.pane.setText(title, style, 8, 24, GameCanvas2.scaledWidth - 16, GameCanvas2.scaledHeight);
            }
        } else {
            this.pane = new PagedListView();
            this.pane.init();
            this.pane.textColor = 16777215;
            this.pane.delay = 7000;
            if(this.image != null) {
                this.pane.setText(title, style, 8, 10, GameCanvas2.scaledWidth - 24, (GameUtil.lineHeight << 1) + 12);
            } else {
                this.pane.setText(title, style, 8, 10, GameCanvas2.scaledWidth - 24, (GameUtil.lineHeight << 1) + 12);
            }
        }

        this.posX = (short)0;
        this.width = GameCanvas2.scaledWidth;
        if(this.type == 7020) {
            this.height = this.pane.bounds[3];
        } else if(this.type != 7025 && this.type != 7028) {
            this.posY = (short)(this.pane.bounds[1] + this.inset);
            this.height = (short)(this.pane.bounds[3] + this.inset + 4);
        } else {
            this.height = (short)(this.pane.bounds[3] + 24);
        }

        this.pane.lineGap = 4;
        if(this.type == 7020) {
            // Counts 4000 units from now; paint flags the widget expired once fewer than 1000
            // remain, about 3000 in.
            this.deadline = GameCanvas2.lastFrameTime + 4000L;
            this.leftAction = (short)0;
            this.rightAction = (short)0;
        } else if(this.type == 7011) {
            // Extra 16 pixels hold the bar that paint draws 20 pixels above the bottom.
            this.height += 16;
            this.leftAction = (short)-1;
            this.rightAction = (short)-1;

            try {
                Image.createImage("/s/ry.png");
            } catch (Exception e) {
            }
        } else if(this.type == 7012 || this.type == 7022 || this.type == 7023 || this.type == 7013) {
            if(this.type == 7013) {
                this.leftSoftKey = (byte)0;
                this.rightSoftKey = (byte)0;
                this.leftAction = (short)-1;
                this.rightAction = (short)-1;
            } else {
                this.leftSoftKey = (byte)-1;
                this.rightSoftKey = (byte)2;
                this.leftAction = (short)0;
                this.rightAction = (short)-1;
            }

            // Relays the text narrower and capped 35 pixels short of the screen height, then
            // resizes the box to it.
            this.pane.setText(title, style, GameCanvas2.scaledWidth / 10 + 8, 24, GameCanvas2.scaledWidth - GameCanvas2.scaledWidth / 5 - 16, GameCanvas2.scaledHeight - 35);
            this.height = (short)(this.pane.bounds[3] + this.inset + 4);
        }

        // Default centering; the checks below override it for 7020 (top, inset + 1 down) and for
        // 7025/7028 (against the bottom edge, clamped at 0).
        this.posY = (short)((GameCanvas2.scaledHeight - ActionBar.barHeight - this.height) / 2);
        if(this.type == 7020) {
            this.posX = (short)0;
            this.posY = (short)(this.inset + 1);
        }

        if(this.type == 7025 || this.type == 7028) {
            this.posY = (short)(GameCanvas2.scaledHeight - this.height);
            if(this.posY < 0) {
                this.posY = (short)0;
            }
        }

        if(this.type == 7103) {
            this.leftSoftKey = (byte)3;
            this.rightSoftKey = (byte)2;
            this.rightAction = (short)0;
            this.leftAction = (short)1107;
        }

        // Matches the box to the inset text: a tenth of the screen in from the left and four
        // fifths wide.
        if(this.type == 7012 || this.type == 7013) {
            this.posX = (short)(GameCanvas2.scaledWidth / 10);
            this.width = (short)(GameCanvas2.scaledWidth - GameCanvas2.scaledWidth / 5);
        }

    }

    /**
     * style is dropped; the delegated call passes 0 for both style and image index.
     */
    public MenuWidget(String title, short type, byte style)
    {
        this(title, type, (byte)0, (byte)0);
    }

    /**
     * Creates a bare widget of the given type; only 7101 gets soft keys and actions.
     */
    public MenuWidget(short type)
    {
        this.type = type;
        if(this.type == 7101) {
            this.leftSoftKey = (byte)3;
            this.rightSoftKey = (byte)2;
            this.leftAction = (short)1001;
            this.rightAction = (short)1002;
        }

    }

    public MenuWidget(String title, String[] items, short[] itemIds)
    {
        this(title, items, itemIds, (byte[]) null, false);
    }

    /**
     * Draws only for type codes up to 7103. Types 7020 and 7026 use their own backgrounds; the
     * rest draw frame 702, or frame 705 with an opening animation for 7025 and 7028, then the
     * pane, the type-specific extras, the visible cells and the scroll bar.
     */
    public final void paint(Graphics graphics)
    {
        if(this.type <= 7103) {
            if(this.type == 7020) {
                GraphicsUtil.drawTiledImage(graphics, (short)18, this.posX, this.posY, this.width, this.height, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                if(this.pane != null) {
                    this.pane.textColor = 16777215;
                    this.pane.paint(graphics, (short)(this.posX + 15), this.posY);
                }
            } else if(this.type == 7026) {
                DrawScript.drawCommands(graphics, ResourceManager.getBgTable(711), this.posX, (short)(this.posY + 20), this.width, (short)(this.height - 20), 0, null, true);
                if(this.pane != null) {
                    this.pane.paint(graphics, (short)(this.posX + 10), (short)(this.posY + 25));
                }
            }  else {
                int textOffsetY = 0;
                int textOffsetX = 0;
                // In mode 1 the whole screen is first covered with the tiled background.
                if(MyMIDlet.modeCode == 1) {
                    GraphicsUtil.drawTiledImage(graphics, (short)18, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                }

                int frameId = 702;
                if(this.type == 7025 || this.type == 7028) {
                    frameId = 705;
                    textOffsetY = 8;
                    textOffsetX = 4;
                    short[][] frame = ResourceManager.getBgTable(705);
                    // 打开动画：先展开边框，再滑入头像
                    if(this.animStep < 6) {
                        ++this.animStep;
                        // Steps 1 to 3 grow the frame from its middle, e.g. height 80 gives 20, 40
                        // and 60 pixels; nothing else is drawn yet.
                        if(this.animStep < 4) {
                            int openHeight = this.animStep * this.height / 4;
                            DrawScript.drawCommands(graphics, frame, this.posX, (short)(this.posY + this.height / 2 - openHeight / 2), this.width, (short)openHeight, 0, null, true);
                        } else if(this.image != null) {
                            GraphicsUtil.clipToDisplay(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                            if(this.type == 7025) {
                                GraphicsUtil.drawImage(graphics, this.image, this.posX - this.image.image.getWidth() + this.image.image.getWidth() * (this.animStep - 3) / 3, this.posY - this.image.image.getHeight());
                            } else {
                                GraphicsUtil.drawImageRegion(graphics, this.image, this.posX + this.width - this.image.image.getWidth() * (this.animStep - 3) / 3, this.posY - this.image.image.getHeight(), 0, 0, this.image.image.getWidth(), this.image.image.getHeight(), (byte)2);
                            }

                            DrawScript.drawCommands(graphics, frame, this.posX, this.posY, this.width, this.height, 0, null, true);
                        } else {
                            // Without a portrait the animation ends at once.
                            this.animStep = 6;
                        }

                        // Every step before 6 returns early, so text and cells appear only once
                        // the animation is done.
                        if(this.animStep != 6) {
                            return;
                        }
                    }

                    DrawScript.drawCommands(graphics, frame, this.posX, this.posY, this.width, this.height, 0, null, true);
                    GraphicsUtil.clipToDisplay(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                    if(this.image != null) {
                        if(this.type == 7025) {
                            GraphicsUtil.drawImage(graphics, this.image, this.posX, this.posY - this.image.image.getHeight());
                        } else {
                            GraphicsUtil.drawImageRegion(graphics, this.image, this.posX + this.width - this.image.image.getWidth(), this.posY - this.image.image.getHeight(), 0, 0, this.image.image.getWidth(), this.image.image.getHeight(), (byte)2);
                        }
                    }
                }

                if(this.pane != null) {
                    DrawScript.drawCommands(graphics, ResourceManager.getBgTable(frameId), this.posX, this.posY, this.width, this.height, 0, null, true);
                    this.pane.paint(graphics, (short)(this.posX + 8 + textOffsetX), (short)(this.posY + 4 + textOffsetY));
                }
            }

            if(this.type == 7020) {
                if((int)(this.deadline - GameCanvas2.lastFrameTime) < 1000) {
                    this.expired = true;
                }
            } else if(this.type == 7011) {
                // Bar for 7011 in the 16 pixels added to its height.
                GraphicsUtil.drawBevelBox(graphics, this.posX + 6, this.posY + this.height - 20, this.width - 12, 15, 15120485);
            }

            // Cells are anchored to the box bottom: row r sits rows - r steps of cellHeight +
            // cellSpacing above it, e.g. with 2 rows and 16 + 4 pixels, row 0 is 40 and row 1 is
            // 20 above the bottom margin. Types 7025 and 7028 keep 19 more pixels below.
            for(int index = 0; index < this.visibleCount; ++index) {
                if(this.type != 7025 && this.type != 7028) {
                    this.drawCell(graphics, this.posX + this.cellOffsetX + (this.cellWidth + 4) * (index % this.columns), this.posY + this.height - 4 - (this.cellHeight + this.cellSpacing) * (this.rows - index / this.columns), index, index == this.selected);
                } else {
                    this.drawCell(graphics, this.posX + this.cellOffsetX + (this.cellWidth + 4) * (index % this.columns), this.posY + this.height - 19 - 3 - (this.cellHeight + this.cellSpacing) * (this.rows - index / this.columns), index, index == this.selected);
                }
            }

            if(this.listScrollBar != null) {
                this.listScrollBar.paintAt(graphics, (short)(this.posX + this.cellOffsetX + 10 + this.cellWidth), (short)(this.posY + this.pane.bounds[3] + 29));
            }

        }
    }

    /**
     * Draws one cell at (x, y) with its label centered; index is the window position, so
     * scrollOffset is added to reach the item.
     */
    private void drawCell(Graphics graphics, int x, int y, int index, boolean focused) {
        int pulse;
        // The focused outline grows by 1, then 2 pixels on frames 0 and 1 of every 10, giving a
        // short pulse, and sits 1 pixel higher.
        if(focused) {
            pulse = 0;
            if(GameCanvas2.frameCount % 10 == 0) {
                pulse = 1;
            } else if(GameCanvas2.frameCount % 10 == 1) {
                pulse = 2;
            }

            --y;
            GraphicsUtil.drawBevelBox(graphics, x + 2 - pulse, y + 2 - pulse, this.cellWidth - 2 + pulse * 2, this.cellHeight + pulse * 2, 0);
            GraphicsUtil.drawBevelBox(graphics, x - 1 - pulse, y - 1 - pulse, this.cellWidth + pulse * 2, this.cellHeight + 2 + pulse * 2, 4106008);
            GraphicsUtil.drawBevelBox(graphics, x - pulse, y - pulse, this.cellWidth - 2 + pulse * 2, this.cellHeight + pulse * 2, 14942170);
            GraphicsUtil.drawBevelBox(graphics, x + 1 - pulse, y + 1 - pulse, this.cellWidth - 4 + pulse * 2, this.cellHeight - 2 + pulse * 2, 2545408);
        } else {
            // Unfocused cells get a black box offset 1 pixel down-right beneath the colored box.
            GraphicsUtil.drawBevelBox(graphics, x, y, this.cellWidth - 1, this.cellHeight, 0);
            GraphicsUtil.drawBevelBox(graphics, x - 1, y - 1, this.cellWidth - 1, this.cellHeight, 15120485);
        }

        GraphicsUtil.drawStringColor(graphics, this.items[index + this.scrollOffset], x + (this.cellWidth - GameUtil.defaultFont.stringWidth(this.items[index + this.scrollOffset])) / 2, y + 1, 0);
    }

    /**
     * Returns false for types 7021 and 7020, leaving keys unhandled, and true otherwise. In a
     * list, key codes 12 and 15 step one cell, 13 and 17 step one row, and 18 sends the item's id
     * to engine.handler.
     */
    public final boolean onKey(int key, int keyCode)
    {
        if(this.type == 7021) {
            return false;
        } else if(this.type == 7022 || this.type == 7023){
            this.pane.handleKey(key);
            return true;
        } else if((this.type != 7025 && this.type != 7028) || this.visibleCount != 0) {
            if(this.type == 7020) {
                return false;
            }else if(this.type == 7011) {
                // Any key closes a 7011 box by removing the engine's last sprite.
                this.engine.removeLastSprite();
                return true;
            } else if(this.type == 7001) {
                if(key == 13) {
                    this.pane.handleKey(key);
                    return true;
                }

                if(key == 17) {
                    this.pane.handleKey(key);
                    return true;
                }
            }

            if(key == 12) {
                --this.selected;
                // Wraps to the last cell of the visible window, so with scrolling it stays on an
                // item.
                if(this.selected < 0) {
                    this.selected = (byte)(this.visibleCount - 1);
                }
            } else if(key == 15) {
                ++this.selected;
                if(this.selected > this.visibleCount - 1) {
                    this.selected = (byte)0;
                }
            } else if(key == 13) {
                // When the pane's own text scrolls, vertical keys scroll it instead of the list.
                if(this.pane.scrollBar != null) {
                    this.pane.handleKey(key);
                    return true;
                }

                this.selected -= this.columns;
                // Above the top row: at offset 0 it wraps to the last item (offset itemCount -
                // visibleCount, last cell); otherwise it scrolls back one item and selects cell 0.
                if(this.selected < 0) {
                    if(this.scrollOffset <= 0) {
                        this.selected = (byte)(this.visibleCount - 1);
                        this.scrollOffset = (byte)(this.itemCount - this.visibleCount);
                    } else {
                        --this.scrollOffset;
                        this.selected = (byte)0;
                    }
                }
            } else if(key == 17) {
                if(this.pane.scrollBar != null) {
                    this.pane.handleKey(key);
                    return true;
                }

                this.selected += this.columns;
                // Past the last cell: scroll forward one item keeping the last cell, or at the
                // maximum offset wrap to the first item; e.g. 10 items with 4 visible wrap when
                // the offset is 6, since 6 > 10 - 4 - 1.
                if(this.selected > this.visibleCount - 1) {
                    if(this.scrollOffset > this.itemCount - this.visibleCount - 1) {
                        this.selected = (byte)0;
                        this.scrollOffset = (byte)0;
                    } else {
                        ++this.scrollOffset;
                        this.selected = (byte)(this.visibleCount - 1);
                    }
                }
            } else if(key == 18) {
                if(this.itemIds != null) {
                    this.engine.handler.onAction(this.itemIds[this.selected + this.scrollOffset], this);
                }
                // Returns before the scroll-bar update, as the selection is unchanged.
                return true;
            }
        } else {
            this.pane.handleKey(key);
            return true;
        }

        if(this.listScrollBar != null) {
            // Keeps the list's bar in step with the offset; ScrollBar stores it times 100.
            this.listScrollBar.setValue(this.scrollOffset);
        }

        return true;
    }
}
