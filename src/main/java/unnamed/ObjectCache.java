package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Objects kept under int keys: scene images, sprite scripts and background tables. A null (a
 * failed load) is not stored.
 */
public final class ObjectCache {
    private Hashtable table = new Hashtable();

    public final Object get(int key) {
        // Keys are boxed so that equal ints match through Integer.equals.
        return this.table.get(new Integer(key));
    }

    public final void put(int key, Object value) {
        // Hashtable takes no null values. Skipping a null also leaves any earlier entry under this
        // key in place.
        if (value != null) {
            this.table.put(new Integer(key), value);
        }
    }

    public final void remove(int key) {
        this.table.remove(new Integer(key));
    }

    /**
     * The entry count and the cached keys, for an error message.
     */
    public final String describe() {
        StringBuffer sb = new StringBuffer("cached ").append(this.table.size()).append(':');
        // The keys come in the Hashtable's own order, not in insertion order.
        for (Enumeration keys = this.table.keys(); keys.hasMoreElements();) {
            sb.append(' ').append(keys.nextElement());
        }
        return sb.toString();
    }
}
