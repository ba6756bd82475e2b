/*
 * Reads one character record from a stream into the inherited stat fields plus a few extra ones,
 * then answers stat and string lookups from what was read. load must take the fields in the exact
 * order they were written, ending with the inherited block, a recalculation, a checksum and one
 * trailing byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ExtendedRecord extends CharacterStats {
    public int levelCount;
    public boolean enabled;
    public byte flags;
    public int spriteId;
    public short checksum;

    public final void load(DataInputStream stream) throws IOException {
        formulaType = 4;
        experience = stream.readInt();
        levelCount = stream.readInt();
        name = stream.readUTF();
        level = stream.readShort();
        // values[0] mirrors level, so lookups through values agree with the level field.
        values[0] = level;
        values[1] = stream.readInt();
        values[2] = stream.readInt();
        values[3] = stream.readInt();
        values[4] = stream.readInt();
        values[5] = stream.readInt();
        attributePoints = (short) stream.readInt();
        currentExp = stream.readInt();
        levelUpExp = stream.readInt();
        values[23] = stream.readInt();
        values[24] = stream.readInt();

        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            // Each item lands at the slot it names; a later item with the same slot replaces an
            // earlier one.
            Item2 item = PlayerCharacter.readItem(stream, (byte) 3);
            equipment[item.slot] = item;
        }

        // Slots that no record item filled get an item built for that slot index, so no equipment
        // entry is null after load.
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] == null) {
                equipment[i] = Item2.createWithSlot((byte)i);
            }
        }

        enabled = stream.readBoolean();
        flags = stream.readByte();
        spriteId = stream.readInt();
        // The inherited part of the record sits between spriteId and checksum.
        read(stream);
        // Runs after read(stream), so it sees every field read so far.
        recalculate(true);
        checksum = stream.readShort();
        // The trailing byte is read and discarded so the stream ends past the whole record.
        stream.readByte();
    }

    public final int getStat(int key) {
        // Keys below 38, and key 60, are answered by the superclass; other keys from 38 up come
        // from this record or from GameWorld statics, and a key without a case gives 0.
        if (key >= 38 && key != 60) {
            switch (key) {
                case 38:
                    return currentExp;
                case 39:
                    return levelUpExp;
                case 42:
                    return classIndex;
                case 45:
                    return GameWorld.sharedStat;
                case 46:
                    return job;
                case 47:
                    return experience;
                case 48:
                    return attributePoints;
                case 58:
                    return GameWorld.globalStat;
                case 59:
                    return spriteId;
                case 60:
                    return flags;
                case 61:
                    return levelCount;
                default:
                    return 0;
            }
        } else {
            return super.getStat(key);
        }
    }

    public final String getStringValue(int key) {
        // Only key 0 has a string, the name; any other key gives an empty string.
        switch (key) {
            case 0:
                return name;
            default:
                return "";
        }
    }
}
