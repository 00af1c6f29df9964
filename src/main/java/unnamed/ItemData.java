package unnamed;

/**
 * An entry of ResourceManager.eventList, listed on the character screen and kept in the save:
 * itemId is its 0-based row in shopItemTable (read through TableData.getShopItemValue), and the
 * four tiers are digits 0..9.
 */
public final class ItemData {
    public short itemId;
    public short amount;
    public short cost;
    public byte tierA;
    public byte tierB;
    public byte tierC;
    public byte tierD;

    /**
     * As in the item table, column 0 of the row holds the name id offset by 101.
     */
    public static String getName(ItemData data) {
        // A column 0 value of 105 reads names[4].
        return ResourceManager.names[TableData.getShopItemValue(data.itemId, 0) - 101];
    }
}
