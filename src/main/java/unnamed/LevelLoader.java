package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns soft keys into the action ids of the top widget, which subclasses carry out in onAction;
 * GameEngine uses this base as is while it has no handler. Also reads the .wml sprite scripts.
 */
public class LevelLoader {
    public GameEngine screen;

    public LevelLoader(GameEngine engine) {
        this.screen = engine;
    }

    /**
     * Carries out an action id; this base knows none.
     */
    public void onAction(int action, Widget source) {
    }

    /**
     * A soft key of the given type: the left one runs the top widget's leftAction, the right one
     * its rightAction; a back key (type 2) of a widget without an action (-1) closes it (action 0),
     * an OK key (type 3) without one (0) confirms as Fire does, and a key without a label (type 0)
     * does nothing. With no widget open, the default left key (type 1) opens the pause menu (1004).
     */
    public void handleAction(byte type, boolean leftKey, Widget top) {
        // Without a widget only the type-1 key acts, and the return keeps top's fields from being
        // read.
        if (top == null) {
            if (type == 1) {
                this.onAction(1004, null);
            }
            return;
        }
        int action = leftKey ? top.leftAction : top.rightAction;
        if (type == 0) {
            return;
        }
        // Without an action, an OK key confirms the widget itself rather than calling onAction(0),
        // which would close it.
        if (action == 0 && type == 3) {
            top.onKey(18, KeyMapper.fireCode);
            return;
        }
        // Only the back key turns -1 into close; other types pass -1 on to onAction unchanged.
        if (action == -1 && type == 2) {
            action = 0;
        }
        this.onAction(action, top);
    }

    /**
     * Reads the script at path; a missing resource throws, as a short one does.
     */
    public static DrawScript loadScript(String path, boolean images, boolean cache) throws IOException {
        // The path is resolved against String's class, so a name without a leading '/' is looked
        // up under java/lang.
        InputStream in = "".getClass().getResourceAsStream(path);
        try {
            return readScript(path, new DataInputStream(in), images);
        } finally {
            in.close();
        }
    }

    /**
     * Reads a .wml script: a byte that says whether parts are drawn, then the arrays actionFrames,
     * frames, partLists, parts and rects, each a short count followed by that many shorts.
     */
    public static DrawScript readScript(String path, DataInputStream in, boolean images) throws IOException {
        // Parts are drawn only when the file's flag byte is non-zero and the caller also asks for
        // images.
        DrawScript script = new DrawScript(in.readByte() != 0 && images);
        // The five arrays must be read in this file order; each read starts where the previous one
        // ended.
        script.actionFrames = readShorts(in);
        script.frames = readShorts(in);
        script.partLists = readShorts(in);
        script.parts = readShorts(in);
        script.rects = readShorts(in);
        return script;
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        // The count is a signed big-endian short: at most 32767 values, a count of 0 gives an
        // empty array and a negative one throws.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
