// Stand-in for the game's server: the socket framing of one connection, the server side of the
// client's ServerLink ("UWAP2" frame: session, serial, length, packet count, packets, XOR byte).
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import unnamed.Packet;

public final class Link {

    public static final byte[] MAGIC = { 0x55, 0x57, 0x41, 0x50, 0x32 };
    public static final int HEADER = 19;
    /** Larger frames are taken for a broken stream (the client's requests are small). */
    public static final int MAX_FRAME = 1 << 20;
    /** "CMCCGAME_userId=" and ten characters, which ServerLink writes raw between frames. */
    public static final String USER_ID_TAG = "CMCCGAME_userId=";
    public static final int USER_ID_SIZE = USER_ID_TAG.length() + 10;

    /** One frame as it came from the client. */
    public static final class Frame {
        public int session;
        public int serial;
        public int count;
        public byte[] data;
        public boolean checkOk;
        public String userId;
    }

    private final DataInputStream in;
    private final DataOutputStream out;

    public Link(DataInputStream in, DataOutputStream out) {
        this.in = in;
        this.out = out;
    }

    /**
     * Reads up to the next frame. A raw user id line gives a frame with userId set and no data.
     * Bytes that start neither (the address' extra int and short) are skipped until a frame starts.
     * Returns null at the end of the stream.
     */
    public Frame read() throws IOException {
        byte[] head = new byte[HEADER];
        try {
            in.readFully(head, 0, MAGIC.length);
            while (!startsWith(head, MAGIC) && !startsWith(head, "CMCCG".getBytes("ISO-8859-1"))) {
                System.arraycopy(head, 1, head, 0, MAGIC.length - 1);
                head[MAGIC.length - 1] = in.readByte();
            }
            if (head[0] == 'C') {
                byte[] line = new byte[USER_ID_SIZE];
                System.arraycopy(head, 0, line, 0, MAGIC.length);
                in.readFully(line, MAGIC.length, USER_ID_SIZE - MAGIC.length);
                Frame f = new Frame();
                f.userId = new String(line, "ISO-8859-1").substring(USER_ID_TAG.length()).trim();
                return f;
            }
            in.readFully(head, MAGIC.length, HEADER - MAGIC.length);
        } catch (EOFException e) {
            return null;
        }
        Frame f = new Frame();
        f.session = (int) Packet.readUnsigned(head, 5, 4);
        f.serial = (int) Packet.readUnsigned(head, 9, 4);
        int length = (int) Packet.readUnsigned(head, 13, 4);
        f.count = (int) Packet.readUnsigned(head, 17, 2);
        if (length < HEADER || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        f.data = new byte[length - HEADER];
        in.readFully(f.data);
        int check = in.readUnsignedByte();
        f.checkOk = (xor(head, 0, HEADER) ^ xor(f.data, 0, f.data.length)) == check;
        return f;
    }

    /** Splits the data of a frame into its packets, as ServerLink.readPackets does. */
    public static Packet[] packets(Frame f) throws IOException {
        Packet[] ret = new Packet[f.count];
        int offset = 0;
        for (int i = 0; i < f.count; i++) {
            if (offset > f.data.length - 7) {
                throw new IOException("short packet");
            }
            int size = (int) Packet.readUnsigned(f.data, offset + 2, 4);
            if ((size & 0xFFFFFF) > f.data.length - offset) {
                throw new IOException("packet longer than its frame");
            }
            ret[i] = new Packet(f.data, offset, size);
            ret[i].serial = f.serial;
            offset += size & 0xFFFFFF;
        }
        return ret;
    }

    /** Writes one frame holding the given finished packets under the serial of the request. */
    public synchronized void write(int session, int serial, Packet[] packets) throws IOException {
        int dataLength = 0;
        for (int i = 0; i < packets.length; i++) {
            dataLength += packets[i].data.length;
        }
        byte[] frame = new byte[HEADER + dataLength + 1];
        System.arraycopy(MAGIC, 0, frame, 0, MAGIC.length);
        Packet.writeUnsigned(session, frame, 5, 4);
        Packet.writeUnsigned(serial, frame, 9, 4);
        Packet.writeUnsigned(HEADER + dataLength, frame, 13, 4);
        Packet.writeUnsigned(packets.length, frame, 17, 2);
        int pos = HEADER;
        for (int i = 0; i < packets.length; i++) {
            System.arraycopy(packets[i].data, 0, frame, pos, packets[i].data.length);
            pos += packets[i].data.length;
        }
        frame[pos] = (byte) xor(frame, 0, pos);
        out.write(frame);
        out.flush();
    }

    public static int xor(byte[] b, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i] & 0xFF;
        }
        return x;
    }

    private static boolean startsWith(byte[] b, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (b[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
