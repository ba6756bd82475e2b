// Part of the stand-in for the game's server: the quests of the NPCs (read from quests.txt), each
// role's taken quests, the quest text (request 88), taking a quest (request 86), the progress
// when a goal is met (talking to the goal NPC, request 23) and handing a done quest in (request 86
// again).
package server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Packet;

public final class Quests {

    public static final String DEFAULT_FILE = "stubs/server/quests.txt";
    /** Quest states as the client's LoadableItem.priority holds them. */
    public static final byte TAKEN = 1, NEW = 2, DONE = 3;
    /** A quest handed in (packet 86's state 0); a repeatable one is new again instead. */
    public static final byte HANDED_IN = 0;

    /** One line of quests.txt. */
    public static final class Quest {
        public short id;
        public int npc;
        public short level;
        public boolean repeatable;
        public String title;
        public String text;
        public byte goalKind;
        public int goalNpc;
        public int goalTotal;
        public String goalTitle;
        public int reward;
    }

    private static Vector all;
    /** Per role (Integer id): Hashtable of quest id (Short) -> int[] {state, progress}. */
    private static final Hashtable byRole = new Hashtable();

    /** The quests, read once from quests.txt (class path, then stubs/server/). */
    public static synchronized Vector all() {
        if (all == null) {
            all = new Vector();
            try {
                InputStream in = Quests.class.getResourceAsStream("/server/quests.txt");
                if (in == null) {
                    in = new FileInputStream(DEFAULT_FILE);
                }
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.startsWith("#") || line.trim().length() == 0) {
                        continue;
                    }
                    all.addElement(parse(line));
                }
                r.close();
            } catch (IOException e) {
                System.out.println("quests.txt not read: " + e);
            }
        }
        return all;
    }

    static Quest parse(String line) {
        String[] f = new String[11];
        int start = 0;
        for (int i = 0; i < 11; i++) {
            int end = i == 10 ? line.length() : line.indexOf('|', start);
            f[i] = line.substring(start, end).trim();
            start = end + 1;
        }
        Quest q = new Quest();
        q.id = Short.parseShort(f[0]);
        q.npc = Integer.parseInt(f[1]);
        q.level = Short.parseShort(f[2]);
        q.repeatable = f[3].equals("1");
        q.title = f[4];
        q.text = f[5];
        q.goalKind = Byte.parseByte(f[6]);
        q.goalNpc = Integer.parseInt(f[7]);
        q.goalTotal = Integer.parseInt(f[8]);
        q.goalTitle = f[9];
        q.reward = Integer.parseInt(f[10]);
        return q;
    }

    public static Quest find(int id) {
        Vector v = all();
        for (int i = 0; i < v.size(); i++) {
            Quest q = (Quest) v.elementAt(i);
            if (q.id == id) {
                return q;
            }
        }
        return null;
    }

    private static synchronized int[] state(Role role, Quest q, boolean create) {
        Hashtable h = (Hashtable) byRole.get(new Integer(role.id));
        if (h == null) {
            h = new Hashtable();
            byRole.put(new Integer(role.id), h);
        }
        int[] s = (int[]) h.get(new Short(q.id));
        if (s == null && create) {
            s = new int[] { TAKEN, 0 };
            h.put(new Short(q.id), s);
        }
        return s;
    }

    /** Requests 86 (take) and 88 (text). */
    public static Packet[] answer(World world, Session session, Request r) throws IOException {
        Quest q = find(r.intAt(0, -1));
        Role role = session.role();
        if (q == null || role == null) {
            return new Packet[] { Session.error(r.id, "没有这个任务") };
        }
        if (r.id == 88) {
            Packet p = new Packet((short) 88);
            p.writeShort(q.id);
            p.writeString(q.text);
            p.finish();
            return new Packet[] { p };
        }
        int[] s = state(role, q, false);
        if (s != null && s[0] == DONE) {
            return handIn(role, q, s);
        }
        if (s != null && (s[0] == TAKEN || !q.repeatable)) {
            return new Packet[] { Session.error(r.id, "已经接过这个任务了") };
        }
        s = state(role, q, true);
        s[0] = TAKEN;
        s[1] = 0;
        return new Packet[] { questState(q, s), npcList(role, q.npc) };
    }

    /**
     * Request 86 for a done quest: the role gets the reward money (batch 94, as a sale's money) and
     * the quest leaves its list (86 with state 0); a repeatable quest is offered again.
     */
    static Packet[] handIn(Role role, Quest q, int[] s) throws IOException {
        s[0] = HANDED_IN;
        if (q.repeatable) {
            ((Hashtable) byRole.get(new Integer(role.id))).remove(new Short(q.id));
        }
        Vector records = new Vector();
        synchronized (role) {
            role.money += q.reward;
        }
        records.addElement(Items.events(16, q.reward));
        return new Packet[] { questState(q, s), Items.batch(records), npcList(role, q.npc) };
    }

    /** Packets 85 for every NPC that gives quests (sent when the NPCs are placed). */
    public static Packet[] npcLists(Role role) throws IOException {
        Vector npcs = new Vector();
        Vector v = all();
        for (int i = 0; i < v.size(); i++) {
            Integer npc = new Integer(((Quest) v.elementAt(i)).npc);
            if (!npcs.contains(npc)) {
                npcs.addElement(npc);
            }
        }
        Packet[] out = new Packet[npcs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = npcList(role, ((Integer) npcs.elementAt(i)).intValue());
        }
        return out;
    }

    /** Packets 86 for the role's quests (after a login). */
    public static Packet[] taken(Role role) throws IOException {
        Vector out = new Vector();
        Vector v = all();
        for (int i = 0; i < v.size(); i++) {
            Quest q = (Quest) v.elementAt(i);
            int[] s = state(role, q, false);
            if (s != null && s[0] != HANDED_IN) {
                out.addElement(questState(q, s));
            }
        }
        Packet[] a = new Packet[out.size()];
        out.copyInto(a);
        return a;
    }

    /**
     * The role talked to NPC npcId (request 23): every taken quest whose goal is that NPC counts one
     * more; a goal at its total makes the quest done. Returns the packets to send (86 and the
     * giver's 85), none when no goal moved.
     */
    public static Packet[] talked(Role role, int npcId) throws IOException {
        Vector out = new Vector();
        Vector v = all();
        for (int i = 0; i < v.size(); i++) {
            Quest q = (Quest) v.elementAt(i);
            int[] s = state(role, q, false);
            if (q.goalNpc == npcId && s != null && s[0] == TAKEN) {
                s[1]++;
                if (s[1] >= q.goalTotal) {
                    s[0] = DONE;
                }
                out.addElement(questState(q, s));
                out.addElement(npcList(role, q.npc));
            }
        }
        Packet[] a = new Packet[out.size()];
        out.copyInto(a);
        return a;
    }

    /** The packets of a, then those of b (to add quest packets to another reply). */
    public static Packet[] join(Packet[] a, Packet[] b) {
        Packet[] out = new Packet[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Packet 85: the quests NPC npc offers (new) or has given this role (taken, done). */
    static Packet npcList(Role role, int npc) throws IOException {
        Vector mine = new Vector();
        Vector v = all();
        for (int i = 0; i < v.size(); i++) {
            Quest q = (Quest) v.elementAt(i);
            int[] s = state(role, q, false);
            if (q.npc == npc && (s == null || s[0] != HANDED_IN)) {
                mine.addElement(q);
            }
        }
        Packet p = new Packet((short) 85);
        p.writeInt(npc);
        p.writeByte((byte) mine.size());
        for (int i = 0; i < mine.size(); i++) {
            Quest q = (Quest) mine.elementAt(i);
            int[] s = state(role, q, false);
            p.writeShort(q.id);
            p.writeByte((byte) (s == null ? NEW : s[0]));
            p.writeShort(q.level);
            p.writeBoolean(q.repeatable);
            p.writeString(q.title);
        }
        p.finish();
        return p;
    }

    /** Packet 86: a quest of the role with its goal (none once handed in). */
    static Packet questState(Quest q, int[] s) throws IOException {
        Packet p = new Packet((short) 86);
        p.writeShort(q.id);
        p.writeInt(q.npc);
        p.writeString(q.title);
        p.writeByte((byte) s[0]);
        p.writeByte((byte) (s[0] == HANDED_IN ? 0 : 1));
        if (s[0] != HANDED_IN) {
            p.writeByte(q.goalKind);
            p.writeInt(q.goalNpc);
            p.writeString(q.goalTitle);
            p.writeInt(Math.min(s[1], q.goalTotal));
            p.writeInt(q.goalTotal);
            p.writeBoolean(s[1] >= q.goalTotal);
        }
        p.finish();
        return p;
    }
}
