package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

/**
 * Word-wrapping text box. setText wraps a text to a width and keeps the laid-out rectangle in
 * bounds; paint draws the visible lines firstIndex..lastIndex. Text taller than its height cap
 * scrolls a line at a time through handleKey.
 */
public class ItemRenderer
{
    /**
     * Put before a message as title + ' ' + text; the leading space is dropped by the wrap.
     */
    public static String title = "";
    /**
     * Inline escape: the marker and the next character, whose code minus 16 indexes
     * GameUtil.colorTable, switch the text colour.
     */
    public static char colorMarker = '\u0001';

    /** x, y, width and height of the laid-out text, margin included. */
    public short[] bounds = new short[4];
    /** The wrapped lines. */
    public Vector wrappedLines = new Vector();
    /** Set only while the text is taller than the lines shown, so it can scroll. */
    public ScrollBar scrollBar = null;
    public short firstIndex = 0;
    public short lastIndex = 0;
    /** Most lines shown at once; 0 means no limit. */
    public int maxLines = 0;
    /** 0 draws the text alone; any other style draws a box behind it. */
    public byte style = 0;
    public int textColor = 16777215;
    public int outlineColor = 0;
    public int margin = 0;
    public int lineSpacing = 0;
    /** Gap between the text and its scroll bar. */
    public int lineGap = 0;
    /** Lines shown at once (set by layout), and the pages callers ask for. */
    public int visibleCount = 0;
    public int pageCount = 0;
    /** Time in ms within which a paged text is revealed. */
    public int delay = 0;
    /** True once everything in the window has been drawn. */
    public boolean done = false;
    /** Characters drawn by paint, -1 for all; PagedListView uses it to reveal a page. */
    protected int revealLimit = -1;

    private String text = null;
    private byte mode = 0;
    private int textX = 0;
    private int textY = 0;
    private int textWidth = 0;
    private int maxHeight = -1;
    private short[] frame = null;
    private boolean clipToFrame = false;

    public void init()
    {
        this.firstIndex = 0;
        this.done = false;
    }

    /**
     * Sets the outer box; with clip set the text is clipped to it. The text, if any, is laid out
     * again with the current margin and line spacing.
     */
    public final void setBounds(short x, short y, short width, short height, boolean clip)
    {
        this.frame = new short[]{x, y, width, height};
        this.clipToFrame = clip;
        this.layout();
    }

    public final void setBounds(short x, short y, short width, short height)
    {
        this.setBounds(x, y, width, height, false);
    }

    /**
     * Wraps text to width at x, y. A maxHeight of -1 shows every line; otherwise only the lines
     * that fit are shown and the rest scroll. Mode 3 draws the text outlined, 5 with a shadow,
     * any other plain.
     */
    public final void setText(String text, byte mode, int x, int y, int width, int maxHeight)
    {
        this.text = text;
        this.mode = mode;
        this.firstIndex = 0;
        this.textX = x;
        this.textY = y;
        this.textWidth = width;
        this.maxHeight = maxHeight;
        this.layout();
    }

    /**
     * Wraps the text again and recomputes the visible window from the height cap and maxLines.
     * When not every line fits, the text is wrapped once more beside a scroll bar.
     */
    public final void layout()
    {
        if (this.text == null) return;

        int pitch = GameUtil.lineHeight + this.lineSpacing;
        int width = this.textWidth - (this.margin << 1);
        this.scrollBar = null;
        this.wrap(width);
        int shown = this.countShown(pitch);
        if (shown < this.wrappedLines.size()) {
            this.wrap(width - 9 - this.lineGap);
            shown = this.countShown(pitch);
            this.scrollBar = new ScrollBar();
        }

        this.visibleCount = shown;
        if (this.firstIndex > this.wrappedLines.size() - shown) {
            this.firstIndex = (short)(this.wrappedLines.size() - shown);
        }
        if (this.firstIndex < 0) {
            this.firstIndex = 0;
        }
        this.lastIndex = (short)(this.firstIndex + shown);
        this.bounds[0] = (short)this.textX;
        this.bounds[1] = (short)this.textY;
        this.bounds[2] = (short)this.textWidth;
        this.bounds[3] = (short)(shown * pitch + (this.margin << 1));
        if (this.scrollBar != null) {
            this.scrollBar.setBounds((short)0, (short)0, (short)9, (short)(shown * pitch), shown, this.wrappedLines.size(), false);
        }
    }

    private int countShown(int pitch)
    {
        int shown = this.wrappedLines.size();
        if (this.maxHeight >= 0 && shown * pitch > this.maxHeight - (this.margin << 1)) {
            shown = (this.maxHeight - (this.margin << 1)) / pitch;
        }
        if (this.maxLines > 0 && shown > this.maxLines) {
            shown = this.maxLines;
        }
        return shown < 0 ? 0 : shown;
    }

    /**
     * Breaks the text into items at '\n' and at the last space that fits the width; a word wider
     * than the width is cut. Spaces at the start of a line are dropped.
     */
    private void wrap(int width)
    {
        this.wrappedLines.removeAllElements();
        StringBuffer line = new StringBuffer();
        int lastSpace = -1;
        for (int i = 0; i < this.text.length(); ++i) {
            char c = this.text.charAt(i);
            if (c == '\n') {
                this.wrappedLines.addElement(line.toString());
                line.setLength(0);
                lastSpace = -1;
                continue;
            }
            if (c == ' ' && line.length() == 0) {
                continue;
            }
            if (c == colorMarker && i + 1 < this.text.length()) {
                line.append(c).append(this.text.charAt(++i));
                continue;
            }
            line.append(c);
            if (c == ' ') {
                lastSpace = line.length() - 1;
            } else if (GameUtil.stringWidth(visible(line.toString())) > width && visible(line.toString()).length() > 1) {
                String rest;
                if (lastSpace > 0) {
                    rest = line.toString().substring(lastSpace + 1);
                    line.setLength(lastSpace);
                } else {
                    rest = String.valueOf(c);
                    line.setLength(line.length() - 1);
                }
                this.wrappedLines.addElement(line.toString());
                line.setLength(0);
                line.append(rest);
                lastSpace = -1;
            }
        }
        if (line.length() > 0) {
            this.wrappedLines.addElement(line.toString());
        }
    }

    /**
     * A line without its colour markers.
     */
    private static String visible(String line)
    {
        StringBuffer visible = new StringBuffer();
        for (int i = 0; i < line.length(); ++i) {
            if (line.charAt(i) == colorMarker) {
                ++i;
            } else {
                visible.append(line.charAt(i));
            }
        }
        return visible.toString();
    }

    /**
     * Draws lines firstIndex..lastIndex at bounds, inset by the margin. A colour marker changes
     * textColor, so callers set the colour again before each paint.
     */
    public void paint(Graphics g)
    {
        if (this.style != 0) {
            GraphicsUtil.drawBevelBox(g, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 3875364);
        }

        int pitch = GameUtil.lineHeight + this.lineSpacing;
        int left = this.revealLimit;
        for (int i = this.firstIndex; i < this.lastIndex && i < this.wrappedLines.size() && left != 0; ++i) {
            String line = (String)this.wrappedLines.elementAt(i);
            int x = this.bounds[0] + this.margin;
            int y = this.bounds[1] + this.margin + (i - this.firstIndex) * pitch;
            int start = 0;
            for (int j = 0; j <= line.length() && left != 0; ++j) {
                boolean marker = j < line.length() && line.charAt(j) == colorMarker;
                if (j == line.length() || marker || j - start == left) {
                    if (j > start) {
                        String segment = line.substring(start, j);
                        this.drawSegment(g, segment, x, y);
                        x += GameUtil.stringWidth(segment);
                    }
                    if (left > 0) {
                        left -= j - start;
                    }
                    if (marker && j + 1 < line.length()) {
                        this.textColor = GameUtil.colorTable[line.charAt(j + 1) - 16];
                        ++j;
                    }
                    start = j + 1;
                }
            }
        }
        this.done = this.revealLimit < 0 || this.revealLimit >= this.windowLength();

        if (this.scrollBar != null) {
            this.scrollBar.setValue(Math.min(this.firstIndex, this.wrappedLines.size() - this.visibleCount));
            this.scrollBar.paintAt(g, this.bounds[0] + this.bounds[2] - this.margin - 9, this.bounds[1] + this.margin);
        }
    }

    /**
     * Characters in lines firstIndex..lastIndex, colour markers not counted.
     */
    protected final int windowLength()
    {
        int length = 0;
        for (int i = this.firstIndex; i < this.lastIndex && i < this.wrappedLines.size(); ++i) {
            length += visible((String)this.wrappedLines.elementAt(i)).length();
        }
        return length;
    }

    private void drawSegment(Graphics g, String segment, int x, int y)
    {
        if (this.clipToFrame) {
            GraphicsUtil.clipRect(g, x - 1, y - 1, GameUtil.stringWidth(segment) + 2, GameUtil.lineHeight + 2, this.frame[0], this.frame[1], this.frame[2], this.frame[3]);
        } else {
            GraphicsUtil.clipToDisplay(g, x - 1, y - 1, GameUtil.stringWidth(segment) + 2, GameUtil.lineHeight + 2);
        }
        if (this.mode == 3) {
            GraphicsUtil.drawTextOutline(g, segment, x, y, this.textColor, this.outlineColor, 0);
        } else if (this.mode == 5) {
            GraphicsUtil.drawTextShadow(g, segment, x, y, this.textColor, this.outlineColor);
        } else {
            GraphicsUtil.drawStringColor(g, segment, x, y, this.textColor);
        }
    }

    /**
     * Moves the box to x, y and paints it there.
     */
    public final void paint(Graphics g, short x, short y)
    {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.paint(g);
    }

    /**
     * Keys 13 and 17 scroll a text that does not fit up or down by one line.
     */
    public final void handleKey(int key)
    {
        if (this.scrollBar == null) return;

        if (key == 13 && this.firstIndex > 0) {
            --this.firstIndex;
        } else if (key == 17 && this.firstIndex < this.wrappedLines.size() - this.visibleCount) {
            ++this.firstIndex;
        }
        this.lastIndex = (short)(this.firstIndex + this.visibleCount);
    }
}
