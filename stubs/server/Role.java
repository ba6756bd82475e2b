// Stand-in for the game's server: one role kept in memory, and its data blob written in the order
// the client's PlayerCharacter.loadFromBytes / CharacterStats.read read it.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Role {

    /** Lengths of GameWorld.slotValues, GameWorld.flags (after prepareFlags) and the pair block. */
    public static final int SLOT_COUNT = 8;
    public static final int FLAG_COUNT = 32;
    public static final int PAIR_BYTES = 16;

    /** A stackable bag entry: its template (kind, label, price, level, one attribute) and count. */
    public static final class BagItem {
        public final byte kind;
        public final String label;
        public final int price;
        public final int level;
        public final byte attr;
        public final int amount;
        public short count;

        public BagItem(int kind, String label, int price, int level, int attr, int amount, int count) {
            this.kind = (byte) kind;
            this.label = label;
            this.price = price;
            this.level = level;
            this.attr = (byte) attr;
            this.amount = amount;
            this.count = (short) count;
        }
    }

    public final int id;
    public final String account;
    public String name;
    public byte job;
    public byte classIndex;
    public short level = 1;
    public int experience;
    public int gold;
    public int money = 1000;
    public long money2;
    public short strength = 5, vitality = 5, agility = 5, intellect = 5, spirit = 5;
    /** Current HP and MP: a new role starts full (the client clamps them to its maxima). */
    public int hp = 9999, mp = 9999;
    public short gatherPoints, craftPoints;
    public int reputation;
    public String nickname = "";
    public String title = "";
    public final Vector bag = new Vector();

    /** Where the role stands: map id (map index << 4 | area), x and y as the client sends them. */
    public short mapId;
    public short x, y;
    /** Entered the world and not logged out (request 55 with its last field true). */
    public boolean inWorld;
    public long lostAt;
    public Session session;

    public Role(int id, String account, String name) {
        this.id = id;
        this.account = account;
        this.name = name;
        // The class follows the name, so different accounts look different.
        this.classIndex = (byte) ((name.hashCode() & 0x7fffffff) % 3);
        this.job = this.classIndex;
        this.bag.addElement(new BagItem(1, "金创药", 10, 1, 23, 50, 5));
        this.bag.addElement(new BagItem(2, "回气丹", 10, 1, 24, 50, 5));
    }

    /** The role data blob of packets 8 and 10. */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeByte(job);
        o.writeShort(0);
        o.writeByte(0);
        o.writeShort(level);
        o.writeInt(gold);
        o.writeInt(money);
        o.writeLong(money2);
        o.writeInt(experience);
        // stats 1, 3, 2, 4, 5 in this order
        o.writeShort(strength);
        o.writeShort(agility);
        o.writeShort(vitality);
        o.writeShort(intellect);
        o.writeShort(spirit);
        o.writeLong(0L);
        o.writeInt(hp);
        o.writeInt(mp);
        o.writeShort(level);
        o.writeShort(0);
        o.writeByte(classIndex);
        // CharacterStats.read: no skill record block, no ranges, no skills
        o.writeBoolean(false);
        o.writeShort(0);
        o.writeByte(0);
        o.writeShort(gatherPoints);
        o.writeShort(craftPoints);
        // bag item templates
        o.writeByte(bag.size());
        for (int i = 0; i < bag.size(); i++) {
            BagItem b = (BagItem) bag.elementAt(i);
            o.writeByte(b.kind);
            o.writeUTF(b.label);
            o.writeInt(b.price);
            o.writeByte(b.level);
            o.writeByte(1);
            o.writeByte(1);
            o.writeByte(b.attr);
            o.writeInt(b.amount);
        }
        o.writeShort(0); // equipment worn
        o.writeShort(bag.size());
        for (int i = 0; i < bag.size(); i++) {
            BagItem b = (BagItem) bag.elementAt(i);
            o.writeByte(0); // no payload
            o.writeByte(0);
            o.writeByte(b.kind);
            o.writeByte(0);
            o.writeShort(b.count);
        }
        o.writeShort(0); // skill entries
        o.writeShort(0); // buff entries
        o.writeShort(0); // pets
        o.writeByte(0); // notices
        o.writeByte(0); // names
        for (int i = 0; i < SLOT_COUNT; i++) {
            o.writeShort(0);
        }
        for (int i = 0; i < FLAG_COUNT; i++) {
            o.writeByte(0);
        }
        o.write(new byte[PAIR_BYTES]);
        o.writeUTF("");
        o.writeUTF(nickname);
        o.writeByte(job);
        o.writeUTF(title);
        o.writeInt(reputation);
        o.writeByte(0);
        for (int i = 0; i < 5; i++) {
            o.writeInt(0);
        }
        o.flush();
        return bos.toByteArray();
    }

    /** The companion block of packet 8 (PlayerCharacter.loadTasks): a short count, none here. */
    public byte[] companionBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeShort(0);
        o.flush();
        return bos.toByteArray();
    }
}
