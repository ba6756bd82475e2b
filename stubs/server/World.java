// Stand-in for the game's server: the state all connections share (roles by account, the map).
package server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class World {

    /** A lost connection counts as a reconnect for this long (the client retries for about 4.5 min). */
    public static final long RECONNECT_WINDOW = 5 * 60 * 1000L;

    public final GameMap map;
    private final Hashtable roles = new Hashtable();
    private int nextRoleId = 10001;
    private int nextSession = 1;

    public World(GameMap map) {
        this.map = map;
    }

    public synchronized int newSession() {
        return nextSession++;
    }

    /**
     * Any account is let in. The role is made on its first login, named after the role name given
     * (or the account), and placed at the map's start point.
     */
    public synchronized Role login(String account, String roleName) {
        Role r = (Role) roles.get(account);
        if (r == null) {
            r = new Role(nextRoleId++, account, roleName.length() > 0 ? roleName : account);
            r.mapId = (short) (map.index << 4);
            r.x = (short) map.startX;
            r.y = (short) map.startY;
            roles.put(account, r);
        }
        return r;
    }

    /** True when the role was in the world and its connection went away without logging out. */
    public synchronized boolean isReconnect(Role r) {
        if (!r.inWorld) {
            return false;
        }
        return r.session != null || System.currentTimeMillis() - r.lostAt < RECONNECT_WINDOW;
    }

    /** Binds the role to a connection and returns the connection that held it before, if any. */
    public synchronized Session take(Role r, Session s) {
        Session old = r.session;
        r.session = s;
        return old == s ? null : old;
    }

    public synchronized void release(Role r, Session s) {
        if (r.session == s) {
            r.session = null;
            r.lostAt = System.currentTimeMillis();
        }
    }

    /** The roles logged in now, on a map (mapId >= 0) or anywhere (-1), the given one left out. */
    public synchronized Vector online(short mapId, Role except) {
        Vector v = new Vector();
        for (Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role r = (Role) e.nextElement();
            if (r != except && r.session != null && (mapId < 0 || r.mapId == mapId)) {
                v.addElement(r);
            }
        }
        return v;
    }

    /** The logged-in role with that id, or null. */
    public synchronized Role byId(int id) {
        for (Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role r = (Role) e.nextElement();
            if (r.session != null && r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** The logged-in role of that name, or null. */
    public synchronized Role byName(String name) {
        for (Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role r = (Role) e.nextElement();
            if (r.session != null && r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }
}
