/*
 * Holds one buff instance's key, remaining frames, timers, child list and owner, along with static
 * groups of attribute codes and lookups into ResourceManager tables.
 */
package unnamed;

import java.util.Vector;

public final class TableData {

    public static final byte[] damageAttrs = new byte[]{8, 9};
    public static final byte[] mpAttrs = new byte[]{12, 13};
    public static final byte[] defenceAttrs = new byte[]{14, 15};
    public static final byte[] hpAttrs = new byte[]{16, 17};
    public static final byte[] critAttrs = new byte[]{18, 19};
    public static final byte[] speedAttrs = new byte[]{20, 21};
    public static final byte[] hitAttrs = new byte[]{22, 23};
    public static final byte[] silenceAttr = new byte[]{26};
    public static final byte[] dodgeAttr = new byte[]{27};

    public short buffKey = 0;
    public int framesLeft = 0;
    public Vector children = null;
    public byte mpApplied = 0;
    public short healTimer = 0;
    public short damageTimer = 0;
    public short tickDamage = 0;
    public Actor owner = null;
    public int ownerId = -1;

    public static short getBuffValue(int group, int row, int column) {
        // Group and row are 1-based: group 1, row 1 reads the first row of element 0. Each element
        // of groupVectors must be a short[][], or the cast throws.
        return ((short[][]) ResourceManager.groupVectors.elementAt(group - 1))[row - 1][column];
    }

    public static short getShopItemValue(int row, int column) {
        // Unlike getBuffValue, the row here is 0-based.
        return ResourceManager.shopItemTable[row][column];
    }
}
