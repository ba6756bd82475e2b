// Part of the stand-in for the game's server: each role's friends and blacklist (request 87), sent to
// the client as packet 87 entries and packet 134 online states, as GameScreen.handlePacket reads them.
package server;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Packet;

public final class Social {

    /** Request/packet 87 list types and flags. */
    public static final byte FRIEND = 1, BLOCKED = 2, ADD = 1, REMOVE = 2;

    /** Role -> Vector of Role, per list type. */
    private static final Hashtable friends = new Hashtable();
    private static final Hashtable blocked = new Hashtable();
    /** Sessions that were sent their lists already (once per connection). */
    private static final Vector greeted = new Vector();

    private Social() {
    }

    private static synchronized Vector list(byte type, Role owner) {
        Hashtable h = type == FRIEND ? friends : blocked;
        Vector v = (Vector) h.get(owner);
        if (v == null) {
            v = new Vector();
            h.put(owner, v);
        }
        return v;
    }

    /**
     * Request 87 {byte type (1 friend, 2 blacklist), String name, byte flag (1 add, 2 remove)}.
     * Answered with packet 87 for the entry, or -1 {87, reason} (the client posts "添加失败：reason").
     */
    public static Packet[] answer(World world, Session session, Request r) throws IOException {
        Role owner = session.role();
        byte type = (byte) r.intAt(0, FRIEND);
        String name = r.stringAt(1);
        byte flag = (byte) r.intAt(2, ADD);
        if (owner == null) {
            return new Packet[] { Session.error(87, "请先登录") };
        }
        Vector v = list(type, owner);
        synchronized (Social.class) {
            if (flag == REMOVE) {
                for (int i = 0; i < v.size(); i++) {
                    Role o = (Role) v.elementAt(i);
                    if (o.name.equals(name)) {
                        v.removeElementAt(i);
                        return new Packet[] { entry(o, type, REMOVE) };
                    }
                }
                return new Packet[] { Session.error(87, "名单中没有" + name) };
            }
            Role o = world.byName(name);
            if (o == null) {
                return new Packet[] { Session.error(87, name + "不在线") };
            }
            if (o == owner) {
                return new Packet[] { Session.error(87, "不能添加自己") };
            }
            if (!v.contains(o)) {
                v.addElement(o);
            }
            return new Packet[] { entry(o, type, ADD) };
        }
    }

    /**
     * When a connection enters the world the first time: its friend and blacklist entries, then the
     * friends' online states (the first 134 only fills the client's table, so it goes even when the
     * lists are empty), and a 134 to each online role that has this one as a friend (the client
     * announces it).
     */
    public static void enterWorld(World world, Session session, Role role) throws IOException {
        synchronized (Social.class) {
            if (greeted.contains(session)) {
                return;
            }
            greeted.addElement(session);
        }
        Vector f = list(FRIEND, role);
        Vector b = list(BLOCKED, role);
        Vector out = new Vector();
        for (int i = 0; i < f.size(); i++) {
            out.addElement(entry((Role) f.elementAt(i), FRIEND, ADD));
        }
        for (int i = 0; i < b.size(); i++) {
            out.addElement(entry((Role) b.elementAt(i), BLOCKED, ADD));
        }
        out.addElement(states(f));
        Packet[] p = new Packet[out.size()];
        out.copyInto(p);
        session.push(p);
        announce(world, role);
    }

    /** Tells the online roles that list this one as a friend whether it is online now. */
    public static void announce(World world, Role role) throws IOException {
        Vector all = world.online((short) -1, role);
        Vector one = new Vector();
        one.addElement(role);
        for (int i = 0; i < all.size(); i++) {
            Role o = (Role) all.elementAt(i);
            if (list(FRIEND, o).contains(role) && o.session != null) {
                o.session.push(new Packet[] { states(one) });
            }
        }
    }

    /**
     * A connection has ended: it is greeted again next time, and its friends hear it went offline,
     * unless it had left the world before (Session.savePosition told them then).
     */
    public static void leave(World world, Session session, Role role) {
        synchronized (Social.class) {
            greeted.removeElement(session);
        }
        try {
            if (role != null && role.session == null && role.inWorld) {
                announce(world, role);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Packet 87 {int id, byte type, String name, byte flag}; a friend added also carries online,
     * a short (the class) and, when online, the level.
     */
    static Packet entry(Role o, byte type, byte flag) throws IOException {
        Packet p = new Packet((short) 87);
        p.writeInt(o.id);
        p.writeByte(type);
        p.writeString(o.name);
        p.writeByte(flag);
        if (type == FRIEND && flag == ADD) {
            boolean online = o.session != null;
            p.writeBoolean(online);
            p.writeShort(o.classIndex);
            if (online) {
                p.writeShort(o.level);
            }
        }
        p.finish();
        return p;
    }

    /** Packet 134 {byte count, per friend: int id, boolean online (in the world), short level}. */
    static Packet states(Vector roles) throws IOException {
        Packet p = new Packet((short) 134);
        p.writeByte((byte) roles.size());
        for (int i = 0; i < roles.size(); i++) {
            Role o = (Role) roles.elementAt(i);
            p.writeInt(o.id);
            p.writeBoolean(o.session != null && o.inWorld);
            p.writeShort(o.level);
        }
        p.finish();
        return p;
    }
}
