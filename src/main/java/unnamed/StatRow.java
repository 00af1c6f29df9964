/*
 * Holds per-row skill data: id, learned flag, cooldown and placement. Two static helpers read one
 * mapTable cell at a row and column, one of them narrowed to a byte.
 */
package unnamed;

public final class StatRow {

    public static byte currentMode = 0;
    public short skillId = 0;
    public int cooldownLength = 0;
    public int cooldownLeft = 0;
    public boolean learned = false;
    public short offsetX = 0;
    public short offsetY = 0;
    public short width = 0;

    public static byte getTableByte(short index, byte column) {
        return (byte)ResourceManager.mapTable[index][column];
    }

    public static short getTableShort(short index, byte column) {
        return ResourceManager.mapTable[index][column];
    }
}
