/*
 * Reads a character record from a stream into the inherited CharacterStats fields, then derives
 * extra stats from the level. The reads must follow the stream layout exactly, because some values
 * are read only to be overwritten or dropped so the stream moves on. When the stored level is
 * negative, it is rebased on the player's level and every core stat is raised. integerSqrt
 * supplies the level-based term of stat 6.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterData extends CharacterStats {
    public short typeId;
    public byte variant;

    public final void load(DataInputStream stream) throws IOException {
        this.typeId = stream.readShort();
        this.name = stream.readUTF();
        // Only bits 2 and 3 of the byte are kept, so the class index is 0 to 3. For example, 0x0C
        // shifted right by 2 gives 3, and masking with 3 keeps 3.
        this.classIndex = (byte) (stream.readByte() >> 2 & 3);
        this.formulaType = 1;
        this.level = stream.readShort();
        this.values[2] = stream.readShort();
        this.values[1] = stream.readShort();
        this.values[4] = stream.readShort();
        this.values[3] = stream.readShort();
        this.values[5] = stream.readShort();
        // A negative level is relative to the player's level
        if (this.level < 0) {
            // Example: player level 30 and stored level -5 give 30 + 50 - 5 = 75, so statBonus is
            // 154.
            this.level = (short) (GameWorld.player.profile.level + 50 + this.level);
            int statBonus = (this.level * 2) + 4;
            this.values[2] += statBonus;
            this.values[1] += statBonus;
            this.values[4] += statBonus;
            this.values[3] += statBonus;
            this.values[5] += statBonus;
        }

        // Example: level 10 gives 50 + integerSqrt(3200) = 50 + 56 = 106, and level 4 gives 20 +
        // 20 = 40. From level 5 up, the root's argument is at least 700. The short read next is
        // added on top.
        int stat = this.level < 5 ? 20 + this.level * 5
                : this.level * 5 + ((int) CharacterData.integerSqrt(this.level * 500 - 1800));
        stat += stream.readShort();
        this.values[6] = stat;
        this.values[27] = stat;
        stat = stream.readShort();
        this.values[7] = stat;
        this.values[28] = stat;
        this.values[8] = stream.readShort();
        this.values[9] = stream.readShort();
        this.values[10] = stream.readShort();
        this.values[18] = stream.readShort();
        this.values[19] = stream.readShort();
        this.values[20] = stream.readShort();
        this.values[21] = stream.readShort();
        this.values[22] = stream.readShort();
        this.values[12] = stream.readShort();
        int firstFlat = stream.readInt();
        int secondFlat = stream.readInt();
        this.flatBonuses[13] = firstFlat;
        this.flatBonuses[14] = secondFlat;
        // These three reads only advance the stream. The class tables below replace the values.
        this.values[15] = stream.readShort();
        this.values[16] = stream.readShort();
        this.values[17] = stream.readShort();
        this.values[16] = CharacterStats.classBaseDodge[this.classIndex];
        this.values[17] = CharacterStats.classBaseCrit[this.classIndex];
        this.values[15] = CharacterStats.classBaseHit[this.classIndex];
        this.refreshStats();
        stream.readByte();
        // These are filled only after refreshStats has run on the values above.
        this.values[23] = this.getStat(13);
        this.values[24] = this.getStat(14);
        stream.skip(stream.readByte() * 3);
    }

    /**
     * Finds the floor square root bit by bit, two bits of the argument per step. A negative
     * argument gives 0. Example: 3200 gives 56.
     */
    public static final long integerSqrt(long value) {
        if (value < 0) {
            return 0;
        }
        long result = 0;
        long mask = 4611686018427387904L; // 2^62

        while (mask > 0) {
            if (value >= result + mask) {
                value -= result + mask;
                result = (result >> 1) + mask;
            } else {
                result = result >> 1;
            }

            mask = mask >> 2;
        }
        return result;
    }
}
