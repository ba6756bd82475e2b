/*
 * Describes an item fetched on demand. load sends request 88 with the key and, when it gets a
 * request id back, parks the item in the shared static cache under that id until removeFromCache
 * is called with the id. Equality is by key alone, and compareByState gives the display order.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class LoadableItem {
    public String title;
    public short key;
    public byte state;
    public short level;
    public String statusText;
    public String[] lines;
    public int index;
    public boolean repeatable = false;
    public boolean visible = true;
    public Vector goals = new Vector();
    public static Hashtable cache = new Hashtable();


    public LoadableItem() {
    }

    public LoadableItem(int index, short key, byte state, String title) {
        this.index = index;
        this.key = key;
        this.state = state;
        this.title = title;
    }

    public final void load() {
        // Hashtable.contains searches values using equals, so any item with the same key that is
        // already waiting blocks a second request.
        if (cache.contains(this)) {
            return;
        }

        int requestId = GameWorld.sendRequest((short) 88, new Object[]{new Short(this.key)}, false, false);
        // A result of -1 means no request went out. The item is then neither cached nor marked as
        // loading.
        if (requestId != -1) {
            this.statusText = "读取中...";
            cache.put(new Integer(requestId), this);
        }
    }

    public final boolean equals(Object obj) {
        boolean isSame = false;
        if (obj instanceof LoadableItem) {
            isSame = ((LoadableItem) obj).key == this.key;
        }
        return isSame;
    }

    /**
     * State 2 sorts first, other items sort by higher state, and ties sort by ascending key.
     * A negative result places this item before the other; a non-item gives -1.
     */
    public final int compareByState(Object obj) {
        if (obj instanceof LoadableItem) {
            LoadableItem other = (LoadableItem) obj;

            if (this.state == 2) {
                if (other.state == 2) {
                    // Both keys are shorts widened to int, so the difference cannot overflow.
                    return this.key - other.key;
                }
                return -1;
            }

            if (other.state == 2) {
                return 1;
            }

            if (this.state == other.state) {
                return this.key - other.key;
            }

            return other.state - this.state;
        }
        return -1;
    }

    public static final LoadableItem removeFromCache(int requestId) {
        return (LoadableItem) cache.remove(new Integer(requestId));
    }
}
