package unnamed;

import java.util.Vector;

public final class TableData {

    public static final byte[] pairA = new byte[]{8, 9};
    public static final byte[] pairB = new byte[]{12, 13};
    public static final byte[] pairC = new byte[]{14, 15};
    public static final byte[] pairD = new byte[]{16, 17};
    public static final byte[] pairE = new byte[]{18, 19};
    public static final byte[] pairF = new byte[]{20, 21};
    public static final byte[] pairG = new byte[]{22, 23};
    public static final byte[] typeH = new byte[]{26};
    public static final byte[] typeI = new byte[]{27};

    public short kind = 0;
    public int value = 0;
    public Vector children = null;
    public byte level = 0;
    public short hp = 0;
    public short mp = 0;
    public short exp = 0;
    public Actor owner = null;
    public int slot = -1;

    public static short getTile(int group, int row, int column) {
        // Group and row numbers are 1-based; the column is 0-based. A group past the vector size
        // throws.
        return ((short[][]) ResourceManager.groupVectors.elementAt(group - 1))[row - 1][column];
    }

    public static short getMapValue(int row, int column) {
        // Unlike getTile, the row here is 0-based.
        return ResourceManager.shopItemTable[row][column];
    }
}
