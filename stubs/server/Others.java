// Stand-in for the game's server: what else stands on the map. NPCs and monsters from npcs.txt, the
// other players relayed to each other (packet 12, as TaskItem.load reads it) and the NPC talk (request 23).
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Packet;

public final class Others {

    public static final String DEFAULT_FILE = "stubs/server/npcs.txt";

    /** The marker int of the client's position report (request 258, as Walker sends it). */
    public static final int POSITION_REPORT = 0x40000000;

    static final class Npc {
        int id, tx, ty, type;
        String name, talk;
        final Vector quests = new Vector(); // String[] {questId, priority, title}
    }

    static final class Mob {
        int id, tx, ty;
        String name;
        final Vector path = new Vector(); // int[] {tx, ty}
    }

    private static Vector npcs;
    private static Vector mobs;
    /** Role -> Integer((x << 16) | y), the pixel position last reported (x left, y at the feet). */
    private static final Hashtable positions = new Hashtable();
    /** Role -> Short(mapId): the roles the others on that map have been told about. */
    private static final Hashtable present = new Hashtable();
    private static Thread watcher;

    private Others() {
    }

    /** Reads npcs.txt from the class path (/server/npcs.txt) or from stubs/server/. */
    static synchronized void load() {
        if (npcs != null) {
            return;
        }
        npcs = new Vector();
        mobs = new Vector();
        InputStream in = Others.class.getResourceAsStream("/server/npcs.txt");
        try {
            if (in == null) {
                in = new FileInputStream(DEFAULT_FILE);
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = fields(line);
                if (f[0].equals("npc") && f.length >= 7) {
                    Npc n = new Npc();
                    n.id = Integer.parseInt(f[1]);
                    n.tx = Integer.parseInt(f[2]);
                    n.ty = Integer.parseInt(f[3]);
                    n.type = Integer.parseInt(f[4]);
                    n.name = f[5];
                    n.talk = f[6];
                    npcs.addElement(n);
                } else if (f[0].equals("quest") && f.length >= 5) {
                    Npc n = npc(Integer.parseInt(f[1]));
                    if (n != null) {
                        n.quests.addElement(new String[] { f[2], f[3], f[4] });
                    }
                } else if (f[0].equals("monster") && f.length >= 5) {
                    Mob m = new Mob();
                    m.id = Integer.parseInt(f[1]);
                    m.tx = Integer.parseInt(f[2]);
                    m.ty = Integer.parseInt(f[3]);
                    m.name = f[4];
                    String[] pts = f.length > 5 ? split(f[5], ' ') : new String[0];
                    for (int i = 0; i < pts.length; i++) {
                        String[] xy = split(pts[i], ',');
                        if (xy.length == 2) {
                            m.path.addElement(new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) });
                        }
                    }
                    mobs.addElement(m);
                }
            }
            r.close();
            System.out.println("npcs.txt: " + npcs.size() + " NPCs, " + mobs.size() + " monsters");
        } catch (IOException e) {
            System.out.println("no NPC data: " + e.getMessage());
        }
    }

    static Npc npc(int id) {
        for (int i = 0; i < npcs.size(); i++) {
            Npc n = (Npc) npcs.elementAt(i);
            if (n.id == id) {
                return n;
            }
        }
        return null;
    }

    /** The monster at index n of the map's monster block (the client's Monster.spawnId), or null. */
    static Mob mob(int n) {
        load();
        return n >= 0 && n < mobs.size() ? (Mob) mobs.elementAt(n) : null;
    }

    private static String[] fields(String line) {
        String[] f = split(line, '|');
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim();
        }
        return f;
    }

    private static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                String part = s.substring(start, i);
                if (sep != ' ' || part.length() > 0) {
                    v.addElement(part);
                }
                start = i + 1;
            }
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * The map reply's last field (GameWorld.readResourceReply): byte count, then per monster what
     * Monster.load reads.
     */
    public static byte[] monsterBlock() throws IOException {
        load();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(mobs.size());
        for (int i = 0; i < mobs.size(); i++) {
            Mob m = (Mob) mobs.elementAt(i);
            out.writeInt(m.id); // spawn key
            out.writeShort(m.id);
            out.writeByte(0x80); // hostile
            out.writeUTF(m.name);
            out.writeByte(1); // level
            out.writeShort(30); // respawn: 30 s of rest after a fight
            out.writeByte(m.tx);
            out.writeByte(m.ty);
            out.writeByte(1); // facing down
            out.writeByte((4 << 3) | 1); // chase within 4 tiles, attack within 1
            out.write(new byte[4]); // no bounds
            out.writeByte(m.path.size());
            for (int j = 0; j < m.path.size(); j++) {
                int[] p = (int[]) m.path.elementAt(j);
                out.writeShort((p[0] << 8) | p[1]);
            }
            out.writeByte(0); // no waypoints
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** Packet 1000: every NPC of the map, with the NPC tail GameScreen reads after the slot. */
    public static Packet npcPacket() throws IOException {
        load();
        Packet p = new Packet((short) 1000);
        p.writeByte((byte) npcs.size());
        for (int i = 0; i < npcs.size(); i++) {
            Npc n = (Npc) npcs.elementAt(i);
            p.writeInt(n.id);
            p.writeBoolean(true); // tile position
            p.writeByte((byte) n.tx);
            p.writeByte((byte) n.ty);
            p.writeByte((byte) 0); // state: a standing NPC
            p.writeShort((short) 0); // duration: not timed
            p.writeString(n.name);
            p.writeBoolean(true); // active
            p.writeShort((short) 0); // sprite slot
            p.writeInt(n.id); // flags: the key the dialogs carry
            p.writeByte((byte) 1); // packed flags: bit 0 paused (talks through request 23)
            p.writeByte((byte) n.type);
            p.writeString(n.talk);
            p.writeByte((byte) n.quests.size());
            for (int j = 0; j < n.quests.size(); j++) {
                String[] q = (String[]) n.quests.elementAt(j);
                p.writeShort(Short.parseShort(q[0]));
                p.writeByte(Byte.parseByte(q[1]));
                p.writeString(q[2]);
            }
        }
        p.finish();
        return p;
    }

    /**
     * After the map reply (request 11, kind 1): the NPCs and the players already on the map go to
     * the one entering, and he goes to them.
     */
    public static Packet[] enter(World world, Session s, Request r, Packet[] mapReply) throws IOException {
        Role me = s.role();
        if (me == null || r.intAt(2, -1) != 1 || mapReply.length != 1 || mapReply[0].msgId != 11) {
            return mapReply;
        }
        Vector v = new Vector();
        v.addElement(mapReply[0]);
        return arrive(world, me, v);
    }

    /**
     * What follows the map reply (in v, if any) for a role entering its map: the NPCs, the quests
     * and the players there; they are told of him.
     */
    static Packet[] arrive(World world, Role me, Vector v) throws IOException {
        startWatcher(world);
        // until the first report from this map the role stands on its tile
        positions.remove(me);
        v.addElement(npcPacket());
        // the NPCs' quest lists and the role's own quests need the NPCs placed first (W5)
        Packet[] qs = Quests.join(Quests.npcLists(me), Quests.taken(me));
        for (int q = 0; q < qs.length; q++) {
            v.addElement(qs[q]);
        }
        Vector others = world.online(me.mapId, me);
        for (int i = 0; i < others.size(); i++) {
            Role o = (Role) others.elementAt(i);
            if (o.inWorld) {
                v.addElement(appears(o));
            }
        }
        present.put(me, new Short(me.mapId));
        tell(others, new Packet[] { appears(me) });
        Packet[] out = new Packet[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * A login answered with 8: a client that holds the map enters it again without request 11
     * (GameScreen.sendPosition), which clears what stood there. Unless request 11 has come by then,
     * the role is put in the world a moment later and gets what follows the map reply.
     */
    public static void held(final World world, final Session s) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500L);
                    Role me = s.role();
                    if (me != null && me.session == s && !present.containsKey(me)) {
                        me.inWorld = true;
                        Social.enterWorld(world, s, me);
                        s.push(arrive(world, me, new Vector()));
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /** Request 258 {int marker, short x, short y}: a position report is relayed as packet 12 op 3. */
    public static Packet[] moved(World world, Session s, Request r) throws IOException {
        Role me = s.role();
        if (me != null && r.intAt(0, 0) == POSITION_REPORT) {
            int x = r.intAt(1, 0);
            int y = r.intAt(2, 0);
            positions.put(me, new Integer((x << 16) | (y & 0xFFFF)));
            Packet p = new Packet((short) 12);
            p.writeByte((byte) 3);
            p.writeInt(me.id);
            p.writeShort((short) x);
            p.writeShort((short) y);
            p.finish();
            tell(world.online(me.mapId, me), new Packet[] { p });
        }
        return new Packet[] { Session.ack() };
    }

    /** Request 23 {int npc key}: the NPC answers with its words (packet 82, a toast). */
    public static Packet[] talk(Request r) throws IOException {
        load();
        Npc n = npc(r.intAt(0, -1));
        if (n == null) {
            return new Packet[] { Session.error(23, "对方不在这里") };
        }
        Packet p = new Packet((short) 82);
        p.writeString(n.name + "：" + n.talk);
        p.writeByte((byte) 0);
        p.finish();
        return new Packet[] { p };
    }

    /** Packet 12 op 1: the record TaskItem.load reads for another player. */
    public static Packet appears(Role o) throws IOException {
        Integer pos = (Integer) positions.get(o);
        if (pos == null) {
            // not reported yet: its tile (left edge, y at the feet)
            pos = new Integer((o.x << GameMap.TILE_SHIFT << 16) | ((o.y + 1) << GameMap.TILE_SHIFT));
        }
        Packet p = new Packet((short) 12);
        p.writeByte((byte) 1);
        p.writeInt(o.id);
        p.writeByte((byte) 1); // state 1: a player
        p.writeInt(0x00010000); // sort field 1 (full record follows), flags 0
        p.writeInt(pos.intValue()); // x << 16 | y, pixels
        p.writeBoolean(false); // no alert badge
        p.writeByte((byte) 0); // overlay
        p.writeByte((byte) 0); // mode (palette)
        p.writeString(o.name);
        p.writeByte(o.classIndex); // image id
        p.writeShort(o.level); // kind
        p.writeByte((byte) 0); // badge kind
        p.writeString(o.title); // subtitle
        p.writeByte((byte) 0); // rarity
        p.writeByte((byte) 0); // skipped byte
        p.writeString(""); // status text
        p.writeInt(0xFFFFFF); // name colour
        p.writeShort((short) 0); // image id override (none)
        p.writeShort((short) 0); // title id
        p.writeInt(0);
        p.writeBoolean(false); // no pet (the stand-in's roles have none)
        p.writeInt(0); // no clan
        p.writeInt(0); // action: idle
        p.writeByte((byte) 0); // layer
        p.finish();
        return p;
    }

    private static void tell(Vector roles, Packet[] packets) {
        for (int i = 0; i < roles.size(); i++) {
            Role o = (Role) roles.elementAt(i);
            Session s = o.session;
            if (s != null && o.inWorld) {
                s.push(packets);
            }
        }
    }

    /** Tells the others on the map when a role leaves it (logout, lost connection, another map). */
    private static synchronized void startWatcher(final World world) {
        if (watcher != null) {
            return;
        }
        watcher = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (Enumeration e = present.keys(); e.hasMoreElements();) {
                        Role r = (Role) e.nextElement();
                        short mapId = ((Short) present.get(r)).shortValue();
                        if (r.session == null || !r.inWorld || r.mapId != mapId) {
                            present.remove(r);
                            try {
                                Packet p = new Packet((short) 12);
                                p.writeByte((byte) 2);
                                p.writeInt(r.id);
                                p.finish();
                                tell(world.online(mapId, r), new Packet[] { p });
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }
}
