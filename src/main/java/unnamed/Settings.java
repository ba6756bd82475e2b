/*
 * Keeps named values in one static Hashtable shared by every caller for the life of the program.
 */
package unnamed;

import java.util.Hashtable;

// Compact name-value storage backed by a Hashtable.
public final class Settings {
    private static Hashtable store = new Hashtable();

    public static final void setInt(String key, int value) {
        store.put(key, new Integer(value));
    }

    public static final void setObject(String key, Object value) {
        store.put(key, value);
    }

    public static final void remove(String key) {
        store.remove(key);
    }

    public static final int getInt(String key) {
        // Returns 0 for a missing key; a stored value that is not an Integer throws
        // ClassCastException.
        return store.containsKey(key) ? ((Integer) store.get(key)).intValue() : 0;
    }

    public static final String getString(String key) {
        // Returns an empty string for a missing key.
        return store.containsKey(key) ? (String) store.get(key) : "";
    }

    public static final Object getObject(String key) {
        // Returns null for a missing key.
        return store.get(key);
    }
}
