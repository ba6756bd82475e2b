// Stand-in for the game's server: one request from the client, its tagged fields decoded with the
// client's own Packet reader (the tag byte before each field tells which read to use).
package server;

import unnamed.Packet;

public final class Request {

    public final short id;
    public final int serial;
    public final Object[] fields;

    public Request(Packet p) {
        this.id = p.msgId;
        this.serial = p.serial;
        p.rewind();
        int count = p.fieldCount & 0xFF;
        Object[] f = new Object[count];
        int n = 0;
        while (n < count && p.readPos < p.data.length) {
            f[n++] = readField(p);
        }
        if (n < count) {
            Object[] shorter = new Object[n];
            System.arraycopy(f, 0, shorter, 0, n);
            f = shorter;
        }
        this.fields = f;
    }

    private static Object readField(Packet p) {
        byte tag = p.data[p.readPos];
        switch (tag) {
            case 1: return new Boolean(p.readBoolean());
            case 2: return new Byte(p.readByte());
            case 3: {
                char c = (char) Packet.readUnsigned(p.data, p.readPos + 1, 2);
                p.readPos += 3;
                return new Character(c);
            }
            case 4: return new Integer(p.readInt());
            case 5: {
                long v = Packet.readUnsigned(p.data, p.readPos + 1, 8);
                p.readPos += 9;
                return new Long(v);
            }
            case 6: return new Short(p.readShort());
            case 7: return p.readString();
            case 17: return p.readBooleanArray();
            case 18: return p.readBytes();
            case 19: case 21: {
                int width = tag == 19 ? 2 : 8;
                int count = (int) Packet.readUnsigned(p.data, p.readPos + 1, 2);
                int pos = p.readPos + 3;
                p.readPos = pos + count * width;
                if (tag == 19) {
                    char[] a = new char[count];
                    for (int i = 0; i < count; i++) {
                        a[i] = (char) Packet.readUnsigned(p.data, pos + i * 2, 2);
                    }
                    return a;
                }
                long[] a = new long[count];
                for (int i = 0; i < count; i++) {
                    a[i] = Packet.readUnsigned(p.data, pos + i * 8, 8);
                }
                return a;
            }
            case 20: return p.readIntArray();
            case 22: return p.readShortArray();
            case 23: return p.readStringArray();
            default:
                // An unknown tag: the rest of the packet cannot be walked.
                p.readPos = p.data.length;
                return null;
        }
    }

    public int intAt(int i, int dflt) {
        if (i < fields.length && fields[i] instanceof Number) {
            return ((Number) fields[i]).intValue();
        }
        return dflt;
    }

    public String stringAt(int i) {
        return i < fields.length && fields[i] instanceof String ? (String) fields[i] : "";
    }

    public boolean boolAt(int i) {
        return i < fields.length && fields[i] instanceof Boolean && ((Boolean) fields[i]).booleanValue();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer().append("request ").append(id).append(" #").append(serial).append(" [");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object o = fields[i];
            if (o instanceof byte[]) {
                sb.append("bytes(").append(((byte[]) o).length).append(')');
            } else if (o instanceof short[]) {
                sb.append("shorts(").append(((short[]) o).length).append(')');
            } else if (o instanceof int[]) {
                sb.append("ints(").append(((int[]) o).length).append(')');
            } else if (o instanceof String) {
                sb.append('"').append(o).append('"');
            } else {
                sb.append(o);
            }
        }
        return sb.append(']').toString();
    }
}
