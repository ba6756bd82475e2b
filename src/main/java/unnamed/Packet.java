/*
 * Builds and parses tagged binary messages and opens the HTTP connections they travel over. An
 * outgoing message is created with a message id and filled with write calls, each of which appends
 * a type tag and a big-endian value. finish then seals it by patching the 7-byte header with the
 * id, total length and field count. An incoming message is built from a received buffer and
 * decompressed if it is flagged. It is then read back through a shared cursor, field by field in
 * the order the fields were written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Packet {

    /**
     * When proxy is true, the request goes to a fixed proxy host and the original host travels in
     * the X-Online-Host header. Otherwise the URL is opened as given.
     */
    public static final HttpConnection openConnection(String url, boolean proxy) throws IOException
    {
        String host = null;
        if (proxy)
        {
            host = "10.0.0.172:80";
        }

        String realUrl = url;
        String headerHost = null;
        if (host != null)
        {
            // Assumes a 7-character scheme prefix, so the search for the first slash starts just
            // after it, and the host is the text in between. If no slash follows, the URL is left
            // unchanged and no header is set.
            int idx = url.indexOf('/', 7);
            if (idx >= 0)
            {
                realUrl = url.substring(0, 7) + host + url.substring(idx);
                headerHost = url.substring(7, idx);
            }
        }

        HttpConnection conn = (HttpConnection)Connector.open(realUrl);
        if (headerHost != null)
        {
            conn.setRequestProperty("X-Online-Host", headerHost);
        }

        return conn;
    }

    /**
     * The only field that equals compares.
     */
    public long key = 0;
    public byte[] data;
    public short msgId = -1;
    /**
     * Counts write calls. finish stores it in header byte 6, and the receiving constructor reads
     * it back from there.
     */
    public byte fieldCount = 0;
    public int serial, handledTime;

    public ByteArrayOutputStream buffer = null;
    public DataOutputStream out = null;
    public boolean dirty;
    /**
     * Seven zero bytes that reserve the header until finish fills them in.
     */
    public byte[] header = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
    public boolean expectsReply = true, closed = false;
    /**
     * Read cursor, starting just past the header. Each read method advances it.
     */
    public int readPos = Packet.SIZE_HEADER;

    public Packet()
    {
        try
        {
            buffer = new ByteArrayOutputStream(10);
            out = new DataOutputStream(buffer);
            // The header placeholder goes first, so written fields start at index 7.
            out.write(header);
        }
        catch (IOException e)
        {
        }
    }

    public Packet(short msgId)
    {
        this();
        this.msgId = msgId;
    }

    /**
     * size packs a compression flag in its top 8 bits and the byte length in its low 24 bits. For
     * example, 0x01000020 means 32 compressed bytes and 0x00000020 means 32 plain bytes.
     */
    public Packet(byte[] inBuffer, int offset, int size) throws IOException
    {
        boolean compressed = (size >>> 24) != 0;
        int length = size & 0xffffff;

        this.data = new byte[length];
        System.arraycopy(inBuffer, offset, this.data, 0, length);
        this.msgId = (short)readUnsigned(this.data, Packet.MSG_ID_MSB_INDEX, 2);

        if (compressed)
        {
            ByteArrayInputStream in = new ByteArrayInputStream(this.data);
            ByteArrayOutputStream decompressedBuffer = new ByteArrayOutputStream();
            DataOutputStream decompressedOut = new DataOutputStream(decompressedBuffer);
            try
            {
                // Skips the 6 id and length bytes and writes 6 placeholder bytes in their place.
                // The decoded output therefore starts at index 6, and its first byte becomes the
                // field count.
                in.skip(6);
                decompressedOut.writeShort(this.msgId);
                decompressedOut.writeInt(0);
                LzwDecoder decoder = new LzwDecoder(in, decompressedBuffer);
                decoder.decompress();
                this.data = decompressedBuffer.toByteArray();
            }
            finally
            {
                try
                {
                    decompressedOut.close();
                }
                catch (IOException io)
                {
                }
                try
                {
                    in.close();
                }
                catch (IOException io)
                {
                }
            }
            // Restores the id and records the decompressed length, so the header matches the new
            // data.
            this.data[Packet.MSG_ID_MSB_INDEX] = (byte)(this.msgId >> 8);
            this.data[Packet.MSG_ID_LSB_INDEX] = (byte)this.msgId;
            writeUnsigned(this.data.length, this.data, Packet.SIZE_MSB_INDEX, 4);
        }

        this.fieldCount = this.data[Packet.FIELD_COUNT_INDEX];
    }

    /**
     * Each writer emits a one-byte type tag, then the value big-endian. The tags are 1 boolean, 2
     * byte, 3 char, 4 int, 5 long, 6 short and 7 string, and each array tag is the scalar tag plus
     * 16.
     */
    public final void writeBoolean(boolean value) throws IOException
    {
        out.writeByte(1);
        out.writeByte(value ? 1 : 0);
        fieldCount++;
    }

    public final void writeByte(byte value) throws IOException
    {
        out.writeByte(2);
        out.writeByte(value);
        fieldCount++;
    }

    public final void writeChar(char value) throws IOException
    {
        out.writeByte(3);
        out.writeByte((byte)(value >> 8));
        out.writeByte((byte)value);
        fieldCount++;
    }

    public final void writeInt(int value) throws IOException
    {
        out.writeByte(4);
        out.writeByte((byte)(value >> 24));
        out.writeByte((byte)(value >> 16));
        out.writeByte((byte)(value >> 8));
        out.writeByte((byte)value);
        fieldCount++;
    }

    public final void writeShort(short value) throws IOException
    {
        out.writeByte(6);
        out.writeByte((byte)(value >> 8));
        out.writeByte((byte)value);
        fieldCount++;
    }

    public final void writeLong(long value) throws IOException
    {
        out.writeByte(5);
        out.writeByte((byte)(value >> 56));
        out.writeByte((byte)(value >> 48));
        out.writeByte((byte)(value >> 40));
        out.writeByte((byte)(value >> 32));
        out.writeByte((byte)(value >> 24));
        out.writeByte((byte)(value >> 16));
        out.writeByte((byte)(value >> 8));
        out.writeByte((byte)value);
        fieldCount++;
    }

    /**
     * Null is sent as an empty string. writeUTF adds its own 2-byte length before the modified
     * UTF-8 bytes.
     */
    public final void writeString(String value) throws IOException
    {
        out.writeByte(7);
        out.writeUTF(value == null ? "" : value);
        fieldCount++;
    }

    /**
     * An array carries a 2-byte count before its elements, and only the low 16 bits of the length
     * are written. A null array is written with count 0, so it reads back as an empty array.
     */
    public final void writeBooleanArray(boolean[] array) throws IOException
    {
        out.writeByte(17);
        if (array == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        }
        else
        {
            out.writeByte((byte)(array.length >> 8));
            out.writeByte((byte)array.length);
            for (int i = 0; i < array.length; i++)
            {
                out.writeByte(array[i] ? 1 : 0);
            }
        }
        fieldCount++;
    }

    public final void writeBytes(byte[] array) throws IOException
    {
        out.writeByte(18);
        if (array == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        }
        else
        {
            out.writeByte((byte)(array.length >> 8));
            out.writeByte((byte)array.length);
            for (int i = 0; i < array.length; i++)
            {
                out.writeByte(array[i]);
            }
        }
        fieldCount++;
    }

    public final void writeCharArray(char[] array) throws IOException
    {
        out.writeByte(19);
        if (array == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        }
        else
        {
            out.writeByte((byte)(array.length >> 8));
            out.writeByte((byte)array.length);
            for (int i = 0; i < array.length; i++)
            {
                out.writeByte((byte) (array[i] >> 8));
                out.writeByte((byte) array[i]);
            }
        }
        fieldCount++;
    }

    public final void writeIntArray(int[] array) throws IOException
    {
        out.writeByte(20);
        if (array == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        }
        else
        {
            out.writeByte((byte)(array.length >> 8));
            out.writeByte((byte)array.length);
            for (int i = 0; i < array.length; i++)
            {
                out.writeByte(((byte) (array[i] >> 24)));
                out.writeByte(((byte) (array[i] >> 16)));
                out.writeByte(((byte) (array[i] >> 8)));
                out.writeByte((byte)array[i]);
            }
        }
        fieldCount++;
    }

    public final void writeLongArray(long[] array) throws IOException
    {
        out.writeByte(21);
        if (array == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        }
        else
        {
            out.writeByte((byte)(array.length >> 8));
            out.writeByte((byte)array.length);
            for (int i = 0; i < array.length; i++)
            {
                out.writeByte((byte)(array[i] >> 56));
                out.writeByte((byte)(array[i] >> 48));
                out.writeByte((byte)(array[i] >> 40));
                out.writeByte((byte)(array[i] >> 32));
                out.writeByte((byte)(array[i] >> 24));
                out.writeByte((byte)(array[i] >> 16));
                out.writeByte((byte)(array[i] >> 8));
                out.writeByte((byte)array[i]);
            }
        }
        fieldCount++;
    }

    public final void writeShortArray(short[] array) throws IOException
    {
        out.writeByte(22);
        if (array == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        }
        else
        {
            out.writeByte((byte)(array.length >> 8));
            out.writeByte((byte)array.length);
            for (int i = 0; i < array.length; i++)
            {
                out.writeByte((byte) (array[i] >> 8));
                out.writeByte((byte) array[i]);
            }
        }
        fieldCount++;
    }

    /**
     * Elements carry no tag of their own, only writeUTF's length and bytes, and readStringArray
     * depends on that layout.
     */
    public final void writeStringArray(String[] array) throws IOException
    {
        out.writeByte(23);
        if (array == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        }
        else
        {
            out.writeByte((byte)(array.length >> 8));
            out.writeByte((byte)array.length);
            for (int i = 0; i < array.length; i++)
            {
                out.writeUTF(array[i] == null ? "" : array[i]);
            }
        }
        fieldCount++;
    }

    /**
     * Must follow all writes, because it drops the stream and a later write would find out null.
     * The closed flag makes repeat calls return early. The length stored at bytes 2 to 5 covers
     * the whole array, header included, so one int field gives 7 + 5 = 12.
     */
    public final void finish()
    {
        if (closed)
        {
            return;
        }
        closed = true;
        try
        {
            out.flush();
        }
        catch (Exception io)
        {
        }
        data = buffer.toByteArray();

        try
        {
            out.close();
        }
        catch (IOException io)
        {
        }
        buffer = null;
        out = null;

        data[Packet.MSG_ID_MSB_INDEX] = (byte)(msgId >> 8);
        data[Packet.MSG_ID_LSB_INDEX] = (byte)msgId;
        data[Packet.FIELD_COUNT_INDEX] = fieldCount;
        writeUnsigned(data.length, data, Packet.SIZE_MSB_INDEX, 4);
    }

    public final void rewind()
    {
        readPos = Packet.SIZE_HEADER;
    }

    /**
     * Readers check no tags. Each one skips the tag byte and reads a fixed width, so reading a
     * field as the wrong type shifts every later read. Here the cursor moves 2 and the second byte
     * holds the value.
     */
    public final boolean readBoolean()
    {
        readPos += 2;
        return (data[readPos - 1] & 0x01) == 1;
    }

    public final byte readByte()
    {
        readPos += 2;
        return data[readPos - 1];
    }

    /**
     * Moves past the tag and 4 bytes, then reads the 4 bytes just passed.
     */
    public final int readInt()
    {
        readPos += 5;
        return (int)readUnsigned(data, readPos - 4, 4);
    }

    public final short readShort()
    {
        readPos += 3;
        return (short)readUnsigned(data, readPos - 2, 2);
    }

    /**
     * At or past the end of data, this returns an empty string without moving the cursor.
     */
    public final String readString()
    {
        String s = "";
        if (readPos < data.length)
        {
            byte type = data[readPos];
            ++readPos;
            s = readValue(type);
        }
        return s;
    }

    /**
     * The 2-byte value L at the cursor sets the span, and the cursor moves L + 2 bytes. Tag 7
     * decodes those bytes with readUTF. Any other tag moves the cursor 2 more bytes and reads (L -
     * 2) / 2 chars starting 4 bytes in, low byte first. For L = 6 that gives 2 chars and a cursor
     * 10 bytes on. Any exception yields an empty string, with the cursor already moved.
     */
    public final String readValue(byte inType)
    {
        try
        {
            int length = (int)readUnsigned(data, readPos, 2) + 2;
            int pos = readPos;
            readPos += length;
            if (inType == 7)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, pos, length));
                return in.readUTF();
            }
            readPos += 2;
            int count = (length - 4) / 2;
            if (count == 0)
            {
                return "";
            }
            char[] inChars = new char[count];
            int charCount = 0;
            for (int a = pos + 4; charCount < count; a += 2)
            {
                inChars[charCount] = (char) ((data[a] & 0xff) + ((data[a + 1] & 0xff) << 8));
                ++charCount;
            }
            return new String(inChars);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Skips the tag, reads a 2-byte count, then reads one byte per element, whose low bit gives
     * the value.
     */
    public final boolean[] readBooleanArray()
    {
        ++readPos;
        int count = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        boolean[] array = new boolean[count];
        for (int i = 0; i < count; ++i)
        {
            array[i] = (data[readPos++] & 0x01) == 1;
        }
        return array;
    }

    public final byte[] readBytes()
    {
        ++readPos;
        int count = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        byte[] array = new byte[count];
        // Copies count bytes in one step. A count that runs past the end of data makes arraycopy
        // throw.
        System.arraycopy(data, readPos, array, 0, count);
        readPos += count;
        return array;
    }

    public final int[] readIntArray()
    {
        ++readPos;
        int count = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        int[] array = new int[count];
        for (int i = 0; i < count; i++)
        {
            // Assembles each element big-endian from four bytes, masking each byte to avoid sign
            // extension.
            array[i] =
                ((data[readPos] & 0xff) << 24) |
                ((data[readPos + 1] & 0xff) << 16) |
                ((data[readPos + 2] & 0xff) << 8) |
                (data[readPos + 3] & 0xff);
            readPos += 4;
        }
        return array;
    }

    public final short[] readShortArray()
    {
        ++readPos;
        int count = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        short[] array = new short[count];
        for (int i = 0; i < count; i++)
        {
            array[i] = (short)(((data[readPos] & 0xff) << 8) | (data[readPos + 1] & 0xff));
            readPos += 2;
        }
        return array;
    }

    /**
     * Gets the element type by subtracting 16 from the array tag. Tag 23 gives 7, so readValue
     * decodes each element as UTF.
     */
    public final String[] readStringArray()
    {
        byte inType = (byte)(data[readPos] - 16);
        ++readPos;
        int count = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        String[] array = new String[count];
        for (int i = 0; i < count; i++)
        {
            array[i] = readValue(inType);
        }
        return array;
    }

    /**
     * Big-endian: each byte shifts the total left by 8, so bytes 0x01 0x02 give 258. Up to 8 bytes
     * fit in the long.
     */
    public final static long readUnsigned(byte[] inBuffer, int offset, int length)
    {
        long result = 0;
        for (int i = 0; i < length; i++)
        {
            result <<= 8;
            result |= inBuffer[offset + i] & 0xff;
        }
        return result;
    }

    /**
     * Fills from the last byte backwards, so 300 with length 4 becomes 00 00 01 2C.
     */
    public final static void writeUnsigned(int value, byte[] outBuffer, int offset, int length)
    {
        for (int i = length - 1; i >= 0; i--)
        {
            outBuffer[offset + i] = (byte)(value & 0xff);
            value >>= 8;
        }
    }

    /**
     * Packets are equal when their key matches, whatever their contents.
     */
    public final boolean equals(Object o)
    {
        if (o == null || !(o instanceof Packet))
            return false;

        Packet p = (Packet)o;
        return p.key == key;
    }

    /**
     * Header layout: bytes 0 and 1 hold the message id, bytes 2 to 5 the total length and byte 6
     * the field count. Reading starts at byte 7.
     */
    public static final int SIZE_HEADER = 7;
    public static final int FIELD_COUNT_INDEX = 6;
    public static final int SIZE_MSB_INDEX = 2;
    public static final int MSG_ID_MSB_INDEX = 0;
    public static final int MSG_ID_LSB_INDEX = 1;

}
