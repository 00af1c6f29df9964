/*
 * Holds a short code plus byte subType and variant, all zero initially.
 */
package unnamed;

public final class ItemSlot {
    public short code = 0;
    public byte subType = 0;
    public byte variant = 0;
}
