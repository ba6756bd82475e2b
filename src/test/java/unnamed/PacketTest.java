/*
 * Packet serialisation is checked in both directions: fields written to a Packet are sealed by
 * finish() into a data array with a 7-byte header, then read back in write order through the
 * byte-array constructor. The second test packs the same bytes by hand into 12-bit codes and
 * expects the constructor to expand them when the length argument carries the 0x01000000 flag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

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
        // The id 72 fills two bytes, high byte first, so byte 0 is 0.
        assertEquals(72, out.data[1]);
        // The stored length counts the header as well as the fields.
        assertEquals(out.data.length, (int) Packet.readUnsigned(out.data, 2, 4));
        // Four fields were written: int, string, short array and byte.
        assertEquals(4, out.data[6]);

        // Reads must follow write order, because each read takes the next field.
        Packet in = new Packet(out.data, 0, out.data.length);
        assertEquals(72, in.msgId);
        assertEquals(-8, in.readInt());
        assertEquals("/bob hello", in.readString());
        assertArrayEquals(new short[] { 3, -1 }, in.readShortArray());
        assertEquals(5, in.readByte());
    }

    @Test
    public void compressedPacketKeepsItsLastFields() throws Exception {
        Packet out = new Packet((short) 72);
        out.writeInt(-8);
        out.writeString("hi");
        out.finish();

        // The id and length, then the rest as 12-bit literal codes and the end code 4095.
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Only the 6 id and length bytes stay unpacked; the packing starts at the field-count
        // byte.
        wire.write(out.data, 0, 6);
        int bits = 0;
        int count = 0;
        for (int i = 6; i <= out.data.length; i++) {
            bits = bits << 12 | (i < out.data.length ? out.data[i] & 0xff : 4095);
            // Two 12-bit codes make 3 bytes: with count 12 one byte goes out and 4 bits wait, and
            // with count 16 two more bytes go out.
            for (count += 12; count >= 8; count -= 8) {
                wire.write(bits >> (count - 8));
            }
        }
        if (count > 0) {
            // Four leftover bits are padded with zeros on the right.
            wire.write(bits << (8 - count));
        }
        byte[] data = wire.toByteArray();

        // The low bits give the packed length, and the flag marks the input as packed.
        Packet in = new Packet(data, 0, 0x01000000 | data.length);
        assertArrayEquals(out.data, in.data);
        assertEquals(-8, in.readInt());
        assertEquals("hi", in.readString());
    }
}
