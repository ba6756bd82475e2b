/*
 * Decompresses a complete GZIP byte array in one synchronized call, keeping the decoder state in
 * static fields for that call. inflate checks and skips the header, sizes the output from the
 * trailer's length field, then decodes DEFLATE blocks until one has its final bit set, passing
 * each to the stored, fixed or dynamic reader. The readers pull bits least significant first
 * through readBits and, for coded blocks, decodeSymbol, and write through ensureOutput. The
 * finally block clears every static field, so each call starts from zero.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {
    private static byte[] input;
    private static int inputPos;
    private static int bitBuf;
    private static int bitCount;
    private static byte[] output;
    private static int outPos;
    private static int outLimit;
    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    private static byte[] distExtraBits;
    private static short[] distBase;
    private static byte[] codeLengthOrder;

    public static final synchronized byte[] inflate(byte[] data) {
        try {
            input = data;
            // readBits(16) reads two bytes little-endian, so 0x8b1f matches the GZIP magic bytes
            // 0x1f 0x8b; the next byte must be 8, the deflate method.
            if (readBits(16) != 0x8b1f || readBits(8) != 8) throw new IOException("Invalid GZIP format");

            int flags = readBits(8);
            // Skips the four-byte modification time, the extra-flags byte and the OS byte.
            inputPos += 6;
            // GZIP header flag bits: 4 is an extra field with a two-byte length, 8 and 16 are a
            // zero-terminated name and comment, 2 is a two-byte header CRC.
            if ((flags & 4) != 0) inputPos += readBits(16);
            if ((flags & 8) != 0) while (input[inputPos++] != 0) {}
            if ((flags & 16) != 0) while (input[inputPos++] != 0) {}
            if ((flags & 2) != 0) inputPos += 2;

            // The uncompressed size is the last four input bytes, little-endian; the position is
            // saved and restored around that read.
            int saved = inputPos;
            inputPos = input.length - 4;
            int outLen = readBits(16) | (readBits(16) << 16);
            inputPos = saved;
            // A size of 2^31 or more reads as negative and is rejected.
            if (outLen < 0) throw new IOException("Invalid GZIP size");
            outLimit = outLen;
            // The buffer starts no larger than the input and grows on demand up to outLimit in
            // ensureOutput.
            output = new byte[Math.min(outLen, input.length)];

            // DEFLATE length and distance tables, indexed by length symbol minus 257 and by
            // distance symbol.
            lengthExtraBits = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
                                            1, 1, 1, 1, 2, 2, 2, 2,
                                            3, 3, 3, 3, 4, 4, 4, 4,
                                            5, 5, 5, 5, 0, 99, 99 };
            lengthBase = new short[] { 3, 4, 5, 6, 7, 8, 9, 10,
                                          11, 13, 15, 17, 19, 23, 27, 31,
                                          35, 43, 51, 59, 67, 83, 99, 115,
                                          131, 163, 195, 227, 258, 0, 0 };
            distExtraBits = new byte[] { 0, 0, 0, 0, 1, 1, 2, 2,
                                              3, 3, 4, 4, 5, 5, 6, 6,
                                              7, 7, 8, 8, 9, 9, 10, 10,
                                              11, 11, 12, 12, 13, 13 };
            distBase = new short[] { 1, 2, 3, 4, 5, 7, 9, 13,
                                         17, 25, 33, 49, 65, 97, 129, 193,
                                         257, 385, 513, 769, 1025, 1537, 2049, 3073,
                                         4097, 6145, 8193, 12289, 16385, 24577 };
            // Order in which a dynamic block lists the lengths of the code-length alphabet.
            codeLengthOrder = new byte[] { 16, 17, 18, 0, 8, 7, 9, 6,
                                                10, 5, 11, 4, 12, 3, 13, 2,
                                                14, 1, 15 };

            boolean done;
            do {
                // Each block header is a final-block bit and then a two-bit type.
                done = readBits(1) != 0;
                int type = readBits(2);
                if (type == 0) {
                    storedBlock();
                } else if (type == 1) {
                    fixedBlock();
                } else if (type == 2) {
                    dynamicBlock();
                } else {
                    throw new IOException("Invalid GZIP block");
                }
            } while (!done);

            // The buffer may be larger than what was written, so the result is trimmed to outPos
            // bytes.
            if (output.length != outPos) {
                byte[] result = new byte[outPos];
                System.arraycopy(output, 0, result, 0, outPos);
                return result;
            }
            return output;
        } catch (Throwable t) {
            // rethrown unchecked, the method declares no exceptions
            throw sneakyThrow(t);
        } finally {
            // Resetting here keeps a failed call from leaving a bit position or buffers behind for
            // the next call.
            outPos = 0;
            outLimit = 0;
            bitCount = 0;
            bitBuf = 0;
            inputPos = 0;
            lengthExtraBits = null;
            lengthBase = null;
            distExtraBits = null;
            distBase = null;
            codeLengthOrder = null;
            output = null;
            input = null;
        }
    }

    private static void storedBlock() {
        // A stored block starts on a byte boundary; clearing bitCount drops the rest of the
        // current byte, because readBits fetches a new byte whenever bitCount is 0.
        bitCount = 0;
        int len = readBits(16);
        readBits(16); // nlen
        // The length is checked against the remaining input before copying.
        if (len > input.length - inputPos) throw sneakyThrow(new IOException("Invalid GZIP block"));
        ensureOutput(len);
        System.arraycopy(input, inputPos, output, outPos, len);
        inputPos += len;
        outPos += len;
    }

    private static void fixedBlock() {
        // DEFLATE fixed code lengths: literals 0-143 take eight bits, 144-255 nine, 256-279 seven
        // and 280-287 eight; all 32 distance codes take five bits.
        byte[] lengths = new byte[288];
        for (int i = 0; i < 144; i++) lengths[i] = 8;
        for (int i = 144; i < 256; i++) lengths[i] = 9;
        for (int i = 256; i < 280; i++) lengths[i] = 7;
        for (int i = 280; i < 288; i++) lengths[i] = 8;

        int[] litTable = buildHuffman(lengths, 287);

        byte[] distLengths = new byte[32];
        for (int i = 0; i < distLengths.length; i++) {
            distLengths[i] = 5;
        }

        int[] distTable = buildHuffman(distLengths, 31);
        inflateCodes(litTable, distTable);
    }

    private static void dynamicBlock() {
        // Header counts: literal/length codes are 257 plus 5 bits, distance codes 1 plus 5 bits,
        // code-length codes 4 plus 4 bits.
        int numLit = readBits(5) + 257;
        int numDist = readBits(5) + 1;
        int numCodeLen = readBits(4) + 4;

        byte[] cllengths = new byte[19];
        // Entries past numCodeLen stay 0, so those code-length symbols get no code.
        for (int i = 0; i < numCodeLen; i++) {
            cllengths[codeLengthOrder[i]] = (byte) readBits(3);
        }
        int[] clTable = buildHuffman(cllengths, 18);

        // Both length lists are one run of code lengths, so a repeat may run from one into the
        // other.
        byte[] allLengths = readCodeLengths(clTable, numLit + numDist);
        byte[] litLengths = new byte[numLit];
        System.arraycopy(allLengths, 0, litLengths, 0, numLit);
        int[] litTable = buildHuffman(litLengths, numLit - 1);
        byte[] distLengths = new byte[numDist];
        System.arraycopy(allLengths, numLit, distLengths, 0, numDist);
        int[] distTable = buildHuffman(distLengths, numDist - 1);
        inflateCodes(litTable, distTable);
    }

    private static void inflateCodes(int[] litTable, int[] distTable) {
        int sym, len, dist;
        // Symbols below 256 are literal bytes, 256 ends the block, and larger ones start a length
        // and distance pair.
        while ((sym = decodeSymbol(litTable)) != 256) {
            if (sym > 256) {
                sym -= 257;
                len = lengthBase[sym];
                int extra = lengthExtraBits[sym];
                if (extra > 0) len += readBits(extra);
                int distSym = decodeSymbol(distTable);
                dist = distBase[distSym];
                extra = distExtraBits[distSym];
                if (extra > 0) dist += readBits(extra);
                // A distance reaching back before the start of output is rejected.
                if (dist > outPos) throw sneakyThrow(new IOException("Invalid GZIP distance"));
                ensureOutput(len);
                int src = outPos - dist;
                // Bytes are copied one at a time so a copy may overlap itself: distance 1 with
                // length 5 repeats the last byte five times.
                for (int j = 0; j < len; j++) output[outPos++] = output[src + j];
            } else {
                ensureOutput(1);
                output[outPos++] = (byte) sym;
            }
        }
    }

    private static void ensureOutput(int n) {
        // Rejects any write past the size from the trailer. Growth example: with input 1000 and
        // outLimit 5000, capacity goes 1000, 2000, 4000, then straight to 5000, since 4000 is more
        // than half the limit.
        if (n < 0 || n > outLimit - outPos) throw sneakyThrow(new IOException("Invalid GZIP data"));
        int needed = outPos + n;
        if (needed > output.length) {
            int grown = output.length <= (outLimit >> 1) ? output.length << 1 : outLimit;
            byte[] larger = new byte[Math.max(needed, grown)];
            System.arraycopy(output, 0, larger, 0, outPos);
            output = larger;
        }
    }

    private static int readBits(int n) {
        int val = 0;
        // bitCount counts the bits already used from the byte in bitBuf, and 0 means a new byte
        // must be fetched. Example: bitCount 5, n 6: three bits come from bitBuf, the next byte is
        // ORed in at shift 3, bitCount becomes 3 and the low six bits are returned.
        if (bitCount == 0) {
            bitBuf = input[inputPos++] & 0xff;
            val = bitBuf;
        } else {
            val = bitBuf >> bitCount;
        }
        int shift = 8 - bitCount;
        while (shift < n) {
            bitBuf = input[inputPos++] & 0xff;
            val |= bitBuf << shift;
            shift += 8;
        }
        bitCount = (bitCount + n) & 7;
        return val & ((1 << n) - 1);
    }

    // 哈夫曼解码
    private static int decodeSymbol(int[] table) {
        // A tree entry holds the 0-bit child index in its high 16 bits and the 1-bit child index
        // in its low 16; a leaf has the sign bit set and its symbol in the low 16 bits. One stream
        // bit is taken per step until a leaf is reached.
        int node = table[0];
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuf = input[inputPos++] & 0xff;
            }
            node = (bitBuf & (1 << bitCount)) == 0 ? table[node >> 16] : table[node & 0xffff];
            bitCount = (bitCount + 1) & 7;
        }
        return node & 0xffff;
    }

    // 构建哈夫曼树
    private static int[] buildHuffman(byte[] lengths, int maxSymbol) {
        // Assigns canonical codes from the lengths and inserts each one most significant bit
        // first. Example: lengths 2, 1, 3, 3 for symbols 0-3 give nextCode 0, 2, 6 for lengths 1,
        // 2, 3, so symbol 1 is 0, symbol 0 is 10, symbol 2 is 110 and symbol 3 is 111.
        int[] blCount = new int[17];
        int i;
        for (i = 0; i < lengths.length; i++) {
            blCount[lengths[i]]++;
        }
        // Zero-length entries are unused symbols and must not take part in code assignment.
        blCount[0] = 0;

        int[] nextCode = new int[17];
        int code = 0;
        for (i = 1; i <= 16; i++) {
            code = (code + blCount[i - 1]) << 1;
            nextCode[i] = code;
        }

        // Node 0 is the root, and len is the next free node index.
        int[] tree = new int[(maxSymbol << 1) + 16];
        int len = 1;
        for (i = 0; i <= maxSymbol; i++) {
            int codeLen = lengths[i];
            if (codeLen != 0) {
                int codeVal = nextCode[codeLen]++;
                int node = 0;
                int bit = codeLen - 1;
                while (bit >= 0) {
                    if ((codeVal & (1 << bit)) == 0) {
                        int curr = tree[node] >> 16;
                        if (curr == 0) {
                            tree[node] |= (len << 16);
                            node = len++;
                        } else {
                            node = curr;
                        }
                    } else {
                        int curr = tree[node] & 0xffff;
                        if (curr == 0) {
                            tree[node] |= len;
                            node = len++;
                        } else {
                            node = curr;
                        }
                    }
                    bit--;
                }
                // The sign bit marks this node as a leaf for decodeSymbol.
                tree[node] = i | 0x80000000;
            }
        }
        return tree;
    }

    private static byte[] readCodeLengths(int[] codeLenTable, int count) {
        byte[] lengths = new byte[count];
        int idx = 0;
        int prev = 0;
        while (idx < count) {
            int sym = decodeSymbol(codeLenTable);
            // Code-length symbols 0-15 are lengths; 16 repeats the previous length 3-6 times, 17
            // writes 3-10 zeros and 18 writes 11-138 zeros.
            if (sym >= 16) {
                int val, repeat;
                if (sym == 16) {
                    val = prev;
                    repeat = 3 + readBits(2);
                } else if (sym == 17) {
                    val = 0;
                    repeat = 3 + readBits(3);
                } else {
                    val = 0;
                    repeat = 11 + readBits(7);
                }
                if (repeat > count - idx) throw sneakyThrow(new IOException("Invalid GZIP code lengths"));
                while (repeat-- > 0) {
                    lengths[idx++] = (byte) val;
                }
                // prev becomes the repeated value, so a 16 after a 17 or 18 repeats zeros.
                sym = val;
            } else if (sym != 0) {
                lengths[idx++] = (byte) sym;
            } else {
                // The array starts zeroed, so a zero length only advances the index.
                idx++;
            }
            prev = sym;
        }
        return lengths;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave a method that declares none. It
     * never returns normally; the RuntimeException return type lets callers write throw
     * sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
