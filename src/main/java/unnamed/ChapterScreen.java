/*
 * Shows a chapter's dialogue as a queue of MenuWidget entries read from a text resource named
 * after chapterNumber. init parses tagged lines into entries and side settings, then moves the
 * first entry into currentEntry. onKey steps through pages and pulls the next queued entry when a
 * pane ends. paint counts waitFrames, so an entry counts as done when its pane says so or after a
 * timeout; state and pressedCode report how the sequence ended.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas2;

public final class ChapterScreen extends Widget {
    private Vector entries = null;
    public short chapterNumber = 1;
    private MenuWidget currentEntry = null;
    /**
     * 0 before any advance, 1 after moving to a queued entry, and 2 once the last entry has
     * finished and currentEntry is null.
     */
    public byte state = 0;
    public short[] rewardIds = null;
    public short[] penaltyIds = null;
    public short limit = 0;
    private byte waitFrames = 0;
    /**
     * Read from a '#' line; it works like key 18, but only while no entries remain queued.
     */
    private byte markerKey = -110;
    /**
     * Stays -9999 until the marker key closes the final entry, then holds that key's charCode.
     */
    public int pressedCode = -9999;

    public final void init() {
        String[] lines = GameEngine.loadStrings("/s/da" + this.chapterNumber + ".dat");
        byte level = 0;
        this.entries = new Vector();
        for (int i = 0; i < lines.length && lines[i] != null; ++i) {
            MenuWidget entry;
            int kind;
            // A '1' or '2' tag is followed by a two-digit level stored minus one, with the text
            // starting at index 3; for example "105Hi" gives level 4 and text "Hi".
            if (lines[i].charAt(0) == '1') {
                kind = 7025;
                level = (byte)((byte)Integer.parseInt(lines[i].substring(1, 3)) - 1);
            } else if (lines[i].charAt(0) == '2') {
                kind = 7028;
                level = (byte)((byte)Integer.parseInt(lines[i].substring(1, 3)) - 1);
            } else {
                if (lines[i].charAt(0) == '*') {
                    this.rewardIds =
                            GameUtil.appendShort(this.rewardIds, (short)Integer.parseInt(lines[i].substring(1)));
                    continue;
                }

                if (lines[i].charAt(0) == '#') {
                    this.markerKey = (byte)Integer.parseInt(lines[i].substring(1));
                    continue;
                }

                if (lines[i].charAt(0) == '^') {
                    this.penaltyIds =
                            GameUtil.appendShort(this.penaltyIds, (short)Integer.parseInt(lines[i].substring(1)));
                    continue;
                }

                if (lines[i].charAt(0) == '!') {
                    this.limit = (short)Integer.parseInt(lines[i].substring(1));
                    continue;
                }

                // Untagged lines also lose their first three characters and reuse the level of the
                // latest '1' or '2' line, or 0 if none has come yet.
                kind = 0;
            }

            (entry = new MenuWidget(lines[i].substring(3), (short)kind, (byte)3, level)).init();
            entry.pane.outlineColor = 8997660;
            entry.pane.textColor = 16238726;
            this.entries.addElement(entry);
        }

        // At least one entry line is required, or Vector.elementAt throws here.
        this.currentEntry = (MenuWidget)this.entries.elementAt(0);
        this.entries.removeElementAt(0);
    }

    public final void reset() {
        if (this.currentEntry != null) {
            this.currentEntry.init();
        }

        for (int i = 0; i < this.entries.size(); ++i) {
            MenuWidget entry = (MenuWidget)this.entries.elementAt(i);
            entry.init();
        }

    }

    private boolean isCurrentDone() {
        if (this.currentEntry.pane.done) {
            return true;
        } else if (this.waitFrames < 10000 / GameCanvas2.frameDelay) {
            return false;
        } else {
            return true;
        }
    }

    public final int getIndex() {
        return 0;
    }

    public final Object getSelected() {
        return null;
    }

    public final void paint(Graphics graphics) {
        if (this.currentEntry != null) {
            if (!this.isCurrentDone()) {
                ++this.waitFrames;
            }

            this.currentEntry.paint(graphics);
            if (this.isCurrentDone()) {
                GraphicsUtil.clipToDisplay(graphics, this.currentEntry.pane.bounds[0],
                                          this.currentEntry.pane.bounds[1], this.currentEntry.pane.bounds[2],
                                          this.currentEntry.pane.bounds[3]);
                // Once done, sprite 168 is drawn centred for a 61-pixel width, two text lines plus
                // one pixel below the pane top.
                GraphicsUtil.drawSprite(graphics, 168,
                                        this.currentEntry.pane.bounds[0] + (this.currentEntry.pane.bounds[2] - 61) / 2,
                                        this.currentEntry.pane.bounds[1] + (GameUtil.lineHeight << 1) + 1);
            }
        }

    }

    public final boolean onKey(int keyCode, int charCode) {
        if (this.currentEntry == null) {
            return false;
        } else if (keyCode == 18 || keyCode == this.markerKey && this.entries.size() == 0) {
            if (this.isCurrentDone()) {
                boolean lastPage = ((PagedListView)this.currentEntry.pane).advance();
                // A true result moves on to the next queued entry; false stays on this pane and
                // restarts the timeout.
                if (lastPage) {
                    if (this.entries.size() > 0) {
                        this.waitFrames = 0;
                        this.currentEntry = (MenuWidget)this.entries.elementAt(0);
                        this.entries.removeElementAt(0);
                        this.state = 1;
                    } else {
                        this.state = 2;
                        this.currentEntry = null;
                    }
                } else {
                    this.waitFrames = 0;
                }

                if (keyCode == this.markerKey && this.entries.size() == 0) {
                    this.pressedCode = charCode;
                }

                return true;
            } else if (((PagedListView)this.currentEntry.pane).revealedChars > 0) {
                ((PagedListView)this.currentEntry.pane).revealedChars =
                        ((PagedListView)this.currentEntry.pane).pageChars;
                return true;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
