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
    public int currentExp;
    public int levelUpExp = 1000;
    public long money;
    public short strength = 5, vitality = 5, agility = 5, intellect = 5, spirit = 5;
    /** Current HP and MP: a new role starts full (the client clamps them to its maxima). */
    public int hp = 9999, mp = 9999;
    public short gatherPoints, craftPoints;
    public int vitalEnergy;
    public String nickname = "";
    public String title = "";
    public final Vector bag = new Vector();
    /** Equipment in the bag (Items.Gear) and worn, by slot (Item2.slotNames). */
    public final Vector gear = new Vector();
    public final Items.Gear[] worn = new Items.Gear[12];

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
        // The role's items come from the stand-in's data file items.txt.
        Items.give(this);
    }

    /** The role data blob of packets 8 and 10. */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeByte(job);
        o.writeShort(0);
        o.writeByte(0);
        o.writeShort(level);
        o.writeInt(currentExp);
        o.writeInt(levelUpExp);
        o.writeLong(money);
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
        // item templates, equipment worn, bag, type 2 / type 1 sections, equipment in the bag
        Items.writeItems(o, this);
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
        o.writeInt(vitalEnergy);
        o.writeByte(0);
        for (int i = 0; i < 5; i++) {
            o.writeInt(0);
        }
        o.flush();
        return bos.toByteArray();
    }

    /** The companion block of packet 8 (PlayerCharacter.loadPets): a short count, none here. */
    public byte[] companionBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeShort(0);
        o.flush();
        return bos.toByteArray();
    }
}
