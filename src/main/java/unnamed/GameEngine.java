/*
 * Keeps a stack of Widget objects that is painted bottom to top. It routes key presses to a
 * visible ChoiceScreen prompt, to the HUD soft keys, or to the topmost widget, and also holds one
 * separate MenuWidget that is drawn above the stack. Widgets enter through addSprite or the
 * private enqueueSprite, and paint drops any widget flagged expired. The handler picked in the
 * constructor, or a LevelLoader created lazily, receives soft-key actions together with the top
 * widget. Static helpers read length-prefixed binary resources: slice albums, short tables with a
 * checksum test for .map files, and UTF-8 string tables.
 */
package unnamed;

import com.lanmera.BaseScreen;
import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameEngine {
    public ActionBar hud;

    /**
     * Index 0 is painted first. The last element is the top: it receives keys and supplies the HUD
     * soft-key types. Every change to this Vector locks on the Vector itself.
     */
    public Vector widgets;

    /**
     * Set in the constructor to a MessageHandler or CommandHandler. It is replaced by a new
     * LevelLoader if it is found null when a soft key is pressed.
     */
    public LevelLoader handler;

    private TipDialog tip;

    private Vector pending;

    private Vector queue;

    /**
     * Set only by enqueueSprite, for widgets of type 7020. paint draws it after the stack and
     * drops it once it is expired.
     */
    private MenuWidget dialog;

    private ToastView toast;

    /**
     * Gets keys before anything else while visible. The constructor creates it hidden.
     */
    public ChoiceScreen prompt;

    public BaseScreen scene;

    public MenuPanelHost menuPanel;

    public HintBox hint = new HintBox();

    public GameEngine(TipDialog tipDialog, boolean isZombieMode,
        BaseScreen disp) {
        hud = null;
        widgets = new Vector();
        handler = null;
        tip = null;
        pending = null;
        queue = null;
        dialog = null;
        toast = null;
        (prompt = new ChoiceScreen()).visible = false;
        scene = null;
        menuPanel = null;
        tip = null;
        scene = disp;
        // The mode flag picks which handler subclass is used. The HUD is built after the handler
        // and is given this engine.
        if (isZombieMode) {
            handler = new MessageHandler(this);
        } else {
            handler = new CommandHandler(this);
        }
        hud = new ActionBar(this);
    }

    /**
     * Returns true only while a Canvas is the current displayable and either the stack is empty or
     * isDialogActive holds. Any other current screen gives false.
     */
    public final boolean isScreenClear() {
        if (!((GameUtil.display.getCurrent()) instanceof Canvas)) {
            return false;
        }
        if (widgets.size() == 0) { return true; }
        if (this.isDialogActive()) { return true; }
        return false;
    }

    public final boolean isDialogActive() {
        if ((widgets.size() == 1) && (prompt != null)
            && (prompt.active && prompt.visible)) { return true; }
        return false;
    }

    /**
     * Widgets are painted from index 0 upward, so the top widget lands over the rest. The top
     * widget's soft-key types are copied into the HUD only when they differ, and the HUD labels
     * are drawn right after it. Every visited widget has enabled cleared, and expired widgets are
     * removed during the walk.
     */
    public final void paint(Graphics g, boolean paintHud) {
        if (widgets.size() > 0) {
            if ((MyMIDlet.modeCode == 1) && !isScreenClear()) {
                GraphicsUtil.drawTiledImage(g,
                    (short) 18, 0, 0,
                    GameCanvas2.scaledWidth,
                    GameCanvas2.scaledHeight, 0, 0,
                    GameCanvas2.scaledWidth,
                    GameCanvas2.scaledHeight);
            }
            for (int i = widgets.size() - 1; i > -1; i--) {
                widgets.elementAt(i);
            }
            int start = -1;
            if (start < 0) {
                start = 0;
            }
            for (int pos = start; pos < widgets.size(); pos++) {
                Widget spr = (Widget) widgets.elementAt(pos);
                // With start at 0, this test holds only while fewer than 10 widgets are stacked.
                // With 10 or more, no widget in the stack is painted on that frame.
                if (start > (widgets.size() - 10)) {
                    if (spr != null) {
                        spr.paint(g);
                        if (pos == (widgets.size() - 1)) {
                            if ((spr.leftSoftKey != this.hud.types[0])
                                || (spr.rightSoftKey != this.hud.types[1])) {
                                this.hud.setTypes(spr.leftSoftKey,
                                    spr.rightSoftKey);
                            }
                            this.hud.paintRightLabel(g);
                            this.hud.paintLeftLabel(g);
                        }
                    }
                }
                if (spr.expired) {
                    this.removeSprite(spr);
                }
                spr.enabled = false;
            }
        }
        // With an empty stack, the HUD falls back to soft-key types 1 and 16, set only when the
        // current types differ.
        if ((widgets.size() == 0)
            && ((this.hud.types[0] != 1)
                || (this.hud.types[1] != 16))) {
            this.hud.setTypes((byte) 1, (byte) 16);
        }
        // The standalone dialog is painted over every widget but under the HUD. Its reference is
        // dropped after the frame in which it reports expired.
        if (dialog != null) {
            dialog.paint(g);
            dialog.enabled = false;
            if (dialog.expired) {
                dialog = null;
            }
        }
        if (paintHud) {
            this.hud.paint(g);
        }
    }

    /**
     * Builds a MenuWidget and passes it to enqueueSprite, which calls init before deciding where
     * the widget goes.
     */
    public final void showMessage(short code, String msg) {
        enqueueSprite(new MenuWidget(msg, code, (byte) 0));
    }

    public final void showDialog(String[] options, String header,
        short[] action) {
        enqueueSprite(new MenuWidget(header, options, action));
    }

    /**
     * Null is ignored. Vector.removeElement removes only the first matching occurrence.
     */
    private void removeSprite(Widget spr) {
        if (spr != null) {
            synchronized (widgets) {
                widgets.removeElement(spr);
            }
        }
    }

    /**
     * Before adding, the topmost widget of type 7011 already on the stack is removed, whatever the
     * new widget's type is. Only one such widget is removed per call.
     */
    public final void addSprite(Widget spr) {
        spr.engine = this;
        Widget old;
        if ((old = findSpriteById((short) 7011)) != null) {
            removeSprite(old);
        }
        synchronized (widgets) {
            int pos;
            // A type-9037 widget is inserted at the index of the topmost type-9034 widget, which
            // pushes that widget up so the new one sits just below it. A result of -99 means none
            // was found, and the widget is appended on top instead.
            if ((!widgets.isEmpty())
                && (spr.type == 9037)
                && ((pos = findInsertIndex((short) 9034)) != -99)) {
                widgets.insertElementAt(spr, pos);
            } else {
                widgets.addElement(spr);
            }
        }
    }

    /**
     * Scans from the top down and returns the index of the first type-9034 widget, or -99 when
     * there is none.
     */
    private int findInsertIndex(short type) {
        synchronized (widgets) {
            for (int i = widgets.size() - 1; i > -1; i--) {
                Widget spr;
                if (((spr = (Widget) widgets.elementAt(i)) != null)
                    && (spr.type == 9034)) { return i; }
            }
            return -99;
        }
    }

    /**
     * Locks on the engine, not on widgets. init runs before the type test, so the type checked is
     * the one after init. A type-7020 widget replaces the current overlay dialog instead of being
     * stacked, and the cast throws ClassCastException for any widget of that type that is not a
     * MenuWidget.
     */
    private synchronized void enqueueSprite(Widget spr) {
        spr.init();
        if (spr.type == 7020) {
            dialog = (MenuWidget) spr;
            return;
        }
        addSprite(spr);
    }

    /**
     * Empties the stack from the top down under the widgets lock. The overlay dialog and the
     * menuPanel reference are kept.
     */
    public final void clearSprites() {
        synchronized (widgets) {
            for (int i = widgets.size() - 1; i > -1; i--) {
                widgets.elementAt(i);
                widgets.removeElementAt(i);
            }
        }
    }

    /**
     * Pops the top widget. An empty stack is left unchanged.
     */
    public final void removeLastSprite() {
        synchronized (widgets) {
            if (widgets.size() > 0) {
                widgets.elementAt(widgets.size() - 1);
                widgets.removeElementAt(widgets.size() - 1);
            }
        }
    }

    /**
     * Returns the topmost widget of the given type, searching from the last element. It returns
     * null for a null list, an empty list or no match.
     */
    private static Widget findSprite(short type, Vector list) {
        if (list == null) { return null; }
        if (list.size() > 0) {
            for (int i = list.size() - 1; i > -1; i--) {
                Widget spr;
                if (((spr = (Widget) list.elementAt(i)) != null)
                    && (spr.type == type)) { return spr; }
            }
            return null;
        }
        return null;
    }

    /**
     * Any exception during the search, such as an element failing the Widget cast, is printed and
     * turned into null.
     */
    public final Widget findSpriteById(short type) {
        try {
            Widget result = findSprite(type, null);
            if (result == null) {
                result = findSprite(type, widgets);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks in this order: a visible prompt that consumes the key, then soft keys, then the top
     * widget, then digit keys for HUD slots. The result tells the caller whether the key was
     * consumed.
     */
    public final boolean handleKey(int keyCode) {
        // dialog prompt
        if ((prompt != null) && prompt.visible) {
            if (prompt.onKey(KeyMapper.getKeyAction(keyCode), keyCode)) {
                return true;
            }
        }

        byte softIndex;
        // A soft key stores its index in hud.highlight and passes the HUD type at that index to
        // the handler. The boolean is true for index 0, the same flag pressLeftSoftKey always
        // passes.
        if ((softIndex = KeyMapper.getSoftKeyIndex(keyCode)) != -1) {
            if (handler == null) {
                handler = new LevelLoader(this);
            }
            hud.highlight = softIndex;
            // With no widgets, the action still runs, but false is returned.
            if (widgets.isEmpty()) {
                handler.handleAction(hud.types[softIndex], softIndex == 0,
                    null);
                return false;
            }
            handler.handleAction(hud.types[softIndex], softIndex == 0,
                (Widget) widgets.elementAt(widgets.size() - 1));
            return true;
        }
        if (widgets.size() > 0) {
            Widget target;
            // If the prompt is on top and something lies under it, the key goes to the widget
            // beneath. A lone prompt receives the key itself.
            if ((target = (Widget) widgets.elementAt(widgets.size() - 1)) == prompt) {
                if (widgets.size() > 1) {
                    target = (Widget) widgets.elementAt(widgets.size() - 2);
                }
            }
            return target.onKey(KeyMapper.getKeyAction(keyCode), keyCode);
        }
        byte digit;
        // Digit keys reach the HUD only when the stack is empty. A negative index means the key is
        // not a digit.
        if ((digit = KeyMapper.toDigitIndex(keyCode)) >= 0) {
            hud.useSlot(digit);
        }
        return false;
    }

    public final void pressLeftSoftKey(byte code, boolean animate) {
        if (handler == null) {
            handler = new LevelLoader(this);
        }
        if (widgets.isEmpty()) {
            handler.handleAction(code, true, null);
            return;
        }
        // Acts like the left soft key, but without setting hud.highlight.
        handler.handleAction(code, true,
            (Widget) widgets.elementAt(widgets.size() - 1));
    }

    /**
     * The panel is created once and reused; panel 2 also rewinds the rank list to its first row.
     */
    public final void showMenuPanel(int panel) {
        if (menuPanel == null) {
            menuPanel = new MenuPanelHost();
            menuPanel.engine = this;
            menuPanel.init();
        }
        menuPanel.selectedIndex = (byte) panel;
        // Reset on every call, including when the panel is reused.
        menuPanel.transitionFrames = 5;
        if (menuPanel.selectedIndex == 2) {
            menuPanel.rankPanel.cursorIndex = 0;
            menuPanel.rankPanel.scrollIndex = 0;
        }
        addSprite(menuPanel);
    }

    /**
     * Reads the record store first and falls back to the class-path resource. If that read fails,
     * null is returned. The layout is a 4-byte count N, then N 4-byte lengths, then the slices
     * back to back. For example, count 2 with lengths 3 and 5 places the slices at offsets 12 and
     * 15.
     */
    public static Vector loadSpriteAlbum(String resourcePath) {
        Vector album = new Vector();
        DataInputStream dis = null;
        byte[] last = null;
        // The body runs once, so break can leave the try block and still reach the append below.
        do {
            try {
                byte[] data;
                if ((data = GameUtil.readRecord(resourcePath)) == null) {
                    try {
                        // new String().getClass() is String.class, so the path resolves as it
                        // would through String.class.getResourceAsStream.
                        dis = new DataInputStream(
                            new String ().getClass()
                                .getResourceAsStream(
                                    resourcePath));
                        data = ResourceUtil.readAll(dis);
                    } catch (Exception e) {
                        return null;
                    }
                }

                // Captured before parsing, so the final one-byte entry is appended even when
                // parsing fails partway through. An empty buffer throws here instead, leaving last
                // null.
                last = new byte[] { data[data.length - 1] };

                // read header
                byte[] intBuf = new byte[4];
                System.arraycopy(data, 0, intBuf, 0, 4);
                int count = GameUtil.bytesToInt(intBuf);

                Vector lengths = new Vector();
                intBuf = new byte[4];
                for (int i = 0; i < count; i++) {
                    System.arraycopy(data, 4 * (i + 1), intBuf, 0, 4);
                    lengths.addElement(new Integer(GameUtil
                        .bytesToInt(intBuf)));
                }

                // read each slice
                int pos = 0;
                for (int i = 0; i < lengths.size(); i++) {
                    byte[] slice = new byte[Integer
                        .parseInt(String.valueOf(lengths
                            .elementAt(i)))];
                    // Slice i starts after the 4-byte count, the 4 bytes per length, and the total
                    // length of the slices before it.
                    System.arraycopy(data, 4 + lengths.size() * 4
                        + pos, slice, 0, slice.length);
                    pos += slice.length;
                    album.addElement(slice);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            } finally {
                // The finally block also runs on the early null return above.
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } while(false);

        album.addElement(last);
        return album;
    }

    /**
     * Uses the same layout as loadSpriteAlbum, but reads from a buffer in memory. A null element
     * is appended after the slices. Nothing is caught here, so a buffer that is too short throws.
     */
    public static Vector splitEntries(byte[] data) {
        Vector entries = new Vector();

        byte[] header = new byte[4];
        System.arraycopy(data, 0, header, 0, 4);
        int count = GameUtil.bytesToInt(header);

        Vector lengths = new Vector();
        byte[] lengthBuf = new byte[4];
        for (int i = 0; i < count; i++) {
            System.arraycopy(data, 4 * (i + 1), lengthBuf, 0, 4);
            lengths.addElement(new Integer(GameUtil
                .bytesToInt(lengthBuf)));
        }

        int pos = 0;
        for (int i = 0; i < lengths.size(); i++) {
            byte[] entry = new byte[Integer.parseInt(String
                .valueOf(lengths.elementAt(i)))];
            System.arraycopy(data, 4 + lengths.size() * 4 + pos,
                entry, 0, entry.length);
            pos += entry.length;
            entries.addElement(entry);
        }
        entries.addElement(null);

        return entries;
    }

    public static short[][] loadShortTable(String resourcePath,
        int expectedSize) {
        try {
            // expectedSize is not forwarded; loadBytes gets -1, which skips its count test.
            return parseShortTable(loadBytes(resourcePath, -1));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the whole buffer only if its length is even, a .map file matches its checksum, and
     * the first short equals expectedCount unless that is -1. Every other case, and any exception,
     * returns null.
     */
    public static byte[] loadBytes(String resourcePath,
        int expectedCount) {
        try {
            byte[] data = ResourceUtil.readResource(resourcePath);
            if (data.length % 2 != 0) {
                return null;
            }
            // 验证校验和
            if (resourcePath.endsWith(".map")) {
                // The checksum covers bytes 0-1, bytes 4-5 and everything from byte 10 onward, and
                // is compared with the int stored at offset 6. For a 14-byte file that is 2 + 2 +
                // 4 = 8 bytes.
                GameUtil.checksum.reset();
                GameUtil.checksum.update(data, 0, 2);
                GameUtil.checksum.update(data, 4, 2);
                GameUtil.checksum.update(data, 10, data.length - 10);
                if (ResourceUtil.readInt(data, 6) != GameUtil.checksum
                    .getValue()) {
                    new StringBuffer("\u0427\ufffd\ufffd").append(resourcePath)
                        .append("=").append(GameUtil.checksum.getValue())
                        .append("\t\u0427\ufffd\ufffd\u02a7\ufffd\ufffd").toString();
                    return null;
                }
                new StringBuffer("\u0427\ufffd\ufffd").append(resourcePath)
                    .append("=").append(GameUtil.checksum.getValue())
                    .append("\t\u0427\ufffd\ufffd\u0279\ufffd").toString();
            }

            short count;
            if ((count = ResourceUtil.readShort(data, 0)) != expectedCount) {
                if (expectedCount != -1) {
                    return null;
                }
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Skips the first short and reads length-prefixed records from the second short onward. For
     * example, the shorts [n, 2, 7, 8, 0] give the records {7, 8} and {}. A last record whose
     * values run out is dropped. If no record completes, null is returned.
     */
    public static short[][] parseShortTable(byte[] data) {
        if (data == null) { return null; }
        short[] entry = null;
        short[][] result = null;

        Vector entries = new Vector();
        int pos = 0;

        // parse records
        for (int i = 1; i < data.length / 2; i++) {
            if (entry == null) {
                // read length prefix
                short size = ResourceUtil.readShort(data, i << 1);
                // A zero length is a complete, empty record.
                entry = new short[size];
                if (size == 0) {
                    entries.addElement(entry);
                    entry = null;
                }
            } else {
                // read one short value
                entry[pos++] = ResourceUtil.readShort(data, i << 1);
                if (pos == entry.length) {
                    entries.addElement(entry);
                    entry = null;
                    pos = 0;
                }
            }
        }

        if (entries.size() <= 0) { return result; }
        result = new short[entries.size()][];
        for (int i = 0; i < entries.size(); i++) {
            result[i] = (short[]) entries.elementAt(i);
        }
        return result;
    }

    /**
     * Offset 2 holds the string count; the short at offset 0 is not read. From offset 4, each
     * string is a short byte length followed by that many UTF-8 bytes, read until the buffer ends.
     * After length 3 and its 3 bytes, the next length is at offset 9. More strings than the count
     * overflow the array, and the exception gives null.
     */
    public static String[] parseStrings(byte[] data) {
        try {
            int index = 0;
            int pos = 0;

            pos += 2;
            String[] strings = new String[ResourceUtil.readShort(
                data, 2)];
            pos += 2;

            while (pos < data.length) {
                int length;
                length = ResourceUtil.readShort(data, pos);
                pos += 2;

                strings[index++] = GameUtil.decodeUtf8(data, pos,
                    length);

                pos += length;
            }

            return strings;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any failure inside parseStrings yields null.
     */
    public static String[] loadStrings(String resourcePath) {
        byte[] data = ResourceUtil.readResource(resourcePath);
        String[] result = parseStrings(data);

        return result;
    }

    public GameEngine() {
    }
}
