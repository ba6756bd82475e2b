package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketTest {
    @Test
    public void fieldsWrittenAndSealedReadBackFromTheWireBytes() throws Exception {
        Packet out = new Packet((short) 72);
        out.writeInt(-8);
        out.writeString("/bob hello");
        out.writeShortArray(new short[] { 3, -1 });
        out.writeByte((byte) 5);
        out.finish();

        // id, 4-byte length and field count make the 7-byte header
        assertEquals(0, out.data[0]);
        assertEquals(72, out.data[1]);
        assertEquals(out.data.length, (int) Packet.readUnsigned(out.data, 2, 4));
        assertEquals(4, out.data[6]);

        Packet in = new Packet(out.data, 0, out.data.length);
        assertEquals(72, in.msgId);
        assertEquals(-8, in.readInt());
        assertEquals("/bob hello", in.readString());
        assertArrayEquals(new short[] { 3, -1 }, in.readShortArray());
        assertEquals(5, in.readByte());
    }
}
