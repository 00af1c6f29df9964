package unnamed;

import java.util.Vector;

/**
 * The short tables of d.dat entry 39 in file order, ending with the null that splitEntries
 * appends.
 */
public final class SaveData {
    /**
     * There is one static list for the whole program, and its last element is the terminating
     * null, not a table.
     */
    public static Vector entries = new Vector();
}
