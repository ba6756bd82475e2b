/*
 * Holds a set of public fields and a Vector of entries. addEntry widens its eight arguments into
 * one int array, kept in parameter order.
 */
package unnamed;

import java.util.Vector;

public final class ActionTable {
    public Vector entries = new Vector();
    public int hp;
    public int mp;
    public String label;
    public byte kind;
    public short reqLevel;
    public int price;

    public final void addEntry(int id, short code, byte type, byte subtype, int amount, byte level, byte direction, byte state) {
        this.entries.addElement(new int[]{id, ((int) code), ((int) type), ((int) subtype), ((int) amount), ((int) level), ((int) direction), ((int) state)});
    }
}
