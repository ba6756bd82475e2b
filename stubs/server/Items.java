// Stand-in for the game's server: a role's items (bag and equipment) read from items.txt, written in
// the role data, and the answers to item details (101), item actions (33) and the equipment another
// role wears (35).
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import unnamed.Packet;

public final class Items {

    public static final String DEFAULT_FILE = "stubs/server/items.txt";

    /** Request 33's action byte, as the bag stage ui_itembag sends it. */
    public static final int USE = 1, EQUIP = 2, TAKE_OFF = 3, DROP = 4, SELL = 5;

    /** A piece of equipment (client type 3), as PlayerCharacter.readItem reads it. */
    public static final class Gear {
        public int itemId, subId;
        public int slot, level, quality;
        public int maxDurability, durability;
        public int price;
        public String name;
        public short[][] attributes;

        Gear copy() {
            Gear g = new Gear();
            g.itemId = itemId;
            g.subId = subId;
            g.slot = slot;
            g.level = level;
            g.quality = quality;
            g.maxDurability = maxDurability;
            g.durability = durability;
            g.price = price;
            g.name = name;
            g.attributes = attributes;
            return g;
        }
    }

    /** Lines B of the data file: {Role.BagItem prototype, description}. */
    private static Vector basics;
    /** Lines E of the data file: {Integer class, Gear}. */
    private static Vector gears;
    /** Line M of the data file: the money a new role starts with (PlayerCharacter.money). */
    private static long money;

    /** Reads items.txt from the class path, else from stubs/server/ (once). */
    static synchronized void load() {
        if (basics != null) {
            return;
        }
        basics = new Vector();
        gears = new Vector();
        try {
            InputStream in = Items.class.getResourceAsStream("/server/items.txt");
            if (in == null) {
                in = new FileInputStream(DEFAULT_FILE);
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\\s+");
                    if (f[0].equals("M")) {
                        money = Long.parseLong(f[1]);
                    } else if (f[0].equals("B")) {
                        Role.BagItem b = new Role.BagItem(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]),
                                Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]));
                        basics.addElement(new Object[] { b, f.length > 8 ? f[8] : "" });
                    } else if (f[0].equals("E")) {
                        Gear g = new Gear();
                        g.itemId = Integer.parseInt(f[2]);
                        g.subId = Integer.parseInt(f[3]);
                        g.slot = Integer.parseInt(f[4]);
                        g.level = Integer.parseInt(f[5]);
                        g.quality = Integer.parseInt(f[6]);
                        g.maxDurability = Integer.parseInt(f[7]);
                        g.durability = Integer.parseInt(f[8]);
                        g.price = Integer.parseInt(f[9]);
                        g.name = f[10];
                        String[] a = f.length > 11 ? f[11].split(",") : new String[0];
                        g.attributes = new short[a.length][2];
                        for (int i = 0; i < a.length; i++) {
                            int c = a[i].indexOf(':');
                            g.attributes[i][0] = Short.parseShort(a[i].substring(0, c));
                            g.attributes[i][1] = Short.parseShort(a[i].substring(c + 1));
                        }
                        gears.addElement(new Object[] { new Integer(Integer.parseInt(f[1])), g });
                    }
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            System.out.println("items: " + e);
        }
    }

    /** Gives a new role the items of the data file (equipment only of its class or of every class). */
    public static void give(Role r) {
        load();
        r.money = money;
        for (int i = 0; i < basics.size(); i++) {
            Role.BagItem b = (Role.BagItem) ((Object[]) basics.elementAt(i))[0];
            r.bag.addElement(new Role.BagItem(b.kind, b.label, b.price, b.level, b.attr, b.amount, b.count));
        }
        for (int i = 0; i < gears.size(); i++) {
            Object[] e = (Object[]) gears.elementAt(i);
            int cls = ((Integer) e[0]).intValue();
            if (cls == -1 || cls == r.classIndex) {
                r.gear.addElement(((Gear) e[1]).copy());
            }
        }
    }

    /**
     * The item part of the role data, in PlayerCharacter.loadFromBytes' order: item templates, the
     * equipment worn, the bag (type 0), the type 2 and type 1 sections (none) and the equipment in
     * the bag (type 3).
     */
    public static void writeItems(DataOutputStream o, Role r) throws IOException {
        o.writeByte(r.bag.size());
        for (int i = 0; i < r.bag.size(); i++) {
            Role.BagItem b = (Role.BagItem) r.bag.elementAt(i);
            o.writeByte(b.kind);
            o.writeUTF(b.label);
            o.writeInt(b.price);
            o.writeByte(b.level);
            o.writeByte(1); // one effect
            o.writeByte(1); // effect type 1: attribute, amount
            o.writeByte(b.attr);
            o.writeInt(b.amount);
        }
        int worn = 0;
        for (int i = 0; i < r.worn.length; i++) {
            worn += r.worn[i] != null ? 1 : 0;
        }
        o.writeShort(worn);
        for (int i = 0; i < r.worn.length; i++) {
            if (r.worn[i] != null) {
                writeGear(o, r.worn[i]);
            }
        }
        o.writeShort(r.bag.size());
        for (int i = 0; i < r.bag.size(); i++) {
            Role.BagItem b = (Role.BagItem) r.bag.elementAt(i);
            writeBasic(o, b, b.count);
        }
        o.writeShort(0); // type 2 entries
        o.writeShort(0); // type 1 entries
        o.writeShort(r.gear.size());
        for (int i = 0; i < r.gear.size(); i++) {
            writeGear(o, (Gear) r.gear.elementAt(i));
        }
    }

    /** A type 0 entry: no payload, use flag 1 (usable), template kind, no time limit, count. */
    static void writeBasic(DataOutputStream o, Role.BagItem b, int count) throws IOException {
        o.writeByte(0);
        o.writeByte(1);
        o.writeByte(b.kind);
        o.writeByte(0);
        o.writeShort(count);
    }

    /** A type 3 entry as PlayerCharacter.readItem case 3 reads it. */
    static void writeGear(DataOutputStream o, Gear g) throws IOException {
        o.writeInt(g.itemId);
        o.writeInt(g.subId);
        o.writeUTF(g.name);
        o.writeByte(0);
        o.writeByte(g.level);
        o.writeByte(g.quality);
        o.writeByte(g.slot);
        o.writeShort(g.maxDurability);
        o.writeShort(g.durability);
        o.writeInt(g.price);
        o.writeByte(0); // not bound, no bind type
        o.writeByte(0);
        o.writeByte(g.attributes.length);
        for (int i = 0; i < g.attributes.length; i++) {
            o.writeByte(g.attributes[i][0]);
            o.writeShort(g.attributes[i][1]);
        }
        o.writeInt(0); // set name colour
        o.writeUTF(""); // no set
        o.writeByte(0); // no time limit
    }

    /**
     * Request 101 {byte 3, int item id, int 0, byte 2} (Item2.requestInfo): packet 102 {byte 3,
     * String text}, GameScreen case 102's default branch; an unknown id gets "" ("暂无说明信息").
     */
    public static Packet[] details(Request r) throws IOException {
        load();
        int id = r.intAt(1, -1);
        String text = "";
        for (int i = 0; i < basics.size(); i++) {
            Object[] e = (Object[]) basics.elementAt(i);
            if (((Role.BagItem) e[0]).kind == (byte) id) {
                text = (String) e[1];
            }
        }
        Packet p = new Packet((short) 102);
        p.writeByte((byte) 3);
        p.writeString(text);
        p.finish();
        return new Packet[] { p };
    }

    /**
     * Request 33 {byte action, byte type, int item id, int count (type 3: sub id), int target}
     * (Item2.toPacket). Use, drop and sell are answered with batch packet 94 as
     * GameScreen.handleBatch reads it (record 2: bag counts, 7: equipment removed, 1: events 17 HP,
     * 18 MP, 16 money); equipping and taking off are done by the client itself and only recorded.
     */
    public static Packet[] action(Role role, Request r) throws IOException {
        if (role == null) {
            return new Packet[] { Session.error(33, "请先登录") };
        }
        int action = r.intAt(0, -1);
        int type = r.intAt(1, -1);
        int id = r.intAt(2, -1);
        int arg = r.intAt(3, 0);
        Vector records = new Vector();
        synchronized (role) {
            if (type == 0) {
                Role.BagItem b = null;
                for (int i = 0; i < role.bag.size(); i++) {
                    Role.BagItem c = (Role.BagItem) role.bag.elementAt(i);
                    if ((c.kind & 0xFF) == id && c.count > 0) {
                        b = c;
                    }
                }
                if (b == null || action != USE && action != DROP && action != SELL) {
                    return new Packet[] { Session.error(33, "物品不存在") };
                }
                int n = action == USE ? 1 : Math.max(1, Math.min(arg, b.count));
                if (action == USE && role.level < b.level) {
                    return new Packet[] { Session.error(33, "等级不足") };
                }
                b.count -= n;
                records.addElement(bagChange(b, -n));
                if (action == USE) {
                    records.addElement(events(b.attr == 24 ? 18 : 17, b.amount));
                } else if (action == SELL) {
                    role.money += (long) b.price * n;
                    records.addElement(events(16, b.price * n));
                }
            } else if (type == 3) {
                Gear g = find(role.gear, id, arg);
                if (action == EQUIP && g != null) {
                    role.gear.removeElement(g);
                    if (role.worn[g.slot] != null) {
                        role.gear.addElement(role.worn[g.slot]);
                    }
                    role.worn[g.slot] = g;
                    return new Packet[] { Session.ack() };
                }
                if (action == TAKE_OFF) {
                    for (int i = 0; i < role.worn.length; i++) {
                        if (role.worn[i] != null && role.worn[i].itemId == id && role.worn[i].subId == arg) {
                            role.gear.addElement(role.worn[i]);
                            role.worn[i] = null;
                            return new Packet[] { Session.ack() };
                        }
                    }
                }
                if ((action == DROP || action == SELL) && g != null) {
                    role.gear.removeElement(g);
                    ByteArrayOutputStream gone = new ByteArrayOutputStream();
                    DataOutputStream o = new DataOutputStream(gone);
                    o.writeByte(7);
                    o.writeByte(1);
                    o.writeInt(g.itemId);
                    o.writeInt(g.subId);
                    records.addElement(gone.toByteArray());
                    if (action == SELL) {
                        role.money += g.price;
                        records.addElement(events(16, g.price));
                    }
                }
            }
        }
        if (records.size() == 0) {
            return new Packet[] { Session.error(33, "物品不存在") };
        }
        return new Packet[] { batch(records) };
    }

    /**
     * Request 35 {int role id} (the stage ui_viewequip, 观察 in the chat log): packet 35 {int role
     * id, String name, byte count, then each piece the role wears as a byte block in writeGear's
     * layout}; a role not online gets an error.
     */
    public static Packet[] view(World world, Request r) throws IOException {
        Role role = world.byId(r.intAt(0, -1));
        if (role == null || !role.inWorld) {
            return new Packet[] { Session.error(35, "该玩家不在线") };
        }
        Vector pieces = new Vector();
        synchronized (role) {
            for (int k = 0; k < role.worn.length; k++) {
                if (role.worn[k] != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    writeGear(new DataOutputStream(bos), role.worn[k]);
                    pieces.addElement(bos.toByteArray());
                }
            }
        }
        Packet p = new Packet((short) 35);
        p.writeInt(role.id);
        p.writeString(role.name);
        p.writeByte((byte) pieces.size());
        for (int k = 0; k < pieces.size(); k++) {
            p.writeBytes((byte[]) pieces.elementAt(k));
        }
        p.finish();
        return new Packet[] { p };
    }

    private static Gear find(Vector list, int itemId, int subId) {
        for (int i = 0; i < list.size(); i++) {
            Gear g = (Gear) list.elementAt(i);
            if (g.itemId == itemId && g.subId == subId) {
                return g;
            }
        }
        return null;
    }

    /** Batch record 2 with one bag item whose count changes by delta. */
    static byte[] bagChange(Role.BagItem b, int delta) throws IOException {
        ByteArrayOutputStream bag = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bag);
        o.writeByte(2);
        o.writeByte(1);
        writeBasic(o, b, delta);
        return bag.toByteArray();
    }

    /** Batch record 1 (PlayerCharacter.readEvents) with one event. */
    static byte[] events(int event, int value) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeByte(1);
        o.writeByte(1);
        o.writeByte(event);
        o.writeInt(value);
        return bos.toByteArray();
    }

    /** Packet 94: a byte, the record count, each record as a byte block (GameScreen.handleBatch). */
    static Packet batch(Vector records) throws IOException {
        Packet p = new Packet((short) 94);
        p.writeByte((byte) 0);
        p.writeByte((byte) records.size());
        for (int i = 0; i < records.size(); i++) {
            p.writeBytes((byte[]) records.elementAt(i));
        }
        p.finish();
        return p;
    }
}
