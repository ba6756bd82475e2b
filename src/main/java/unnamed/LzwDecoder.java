/*
 * Decompresses LZW data made of fixed 12-bit codes. Codes 0 to 255 are literal bytes, codes from
 * 256 up are dictionary entries built while decoding, and 4095 ends the stream. decompress pulls
 * codes through readCode and expands each one into the shared stack with expandCode. It writes the
 * stack from the top down, then records the previous code plus the first byte as the next entry.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LzwDecoder {
    private InputStream input = null;
    private OutputStream output = null;
    private int bitCount = 0;
    private int bitBuffer = 0;
    private short[] stack = new short[5021];
    private short[] prefixCodes = new short[5021];
    private short[] suffixChars = new short[5021];

    public LzwDecoder(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public final void decompress() throws IOException {
        short nextCode = 256;
        short previousCode;
        // The first code is taken as a literal and written directly.
        short firstChar = previousCode = this.readCode();
        this.writeByte(previousCode);
        short code;
        // 4095 marks the end of the stream
        while ((code = this.readCode()) != 4095) {
            int top;
            // A code that is not yet in the dictionary stands for the previous string plus that
            // string's first byte. So that byte goes at the stack bottom and the previous code is
            // expanded above it.
            if (code >= nextCode) {
                this.stack[0] = firstChar;
                top = this.expandCode(1, previousCode);
            } else {
                top = this.expandCode(0, code);
            }

            // Expansion walks from the last byte back to the root literal, so the stack top holds
            // the string's first byte.
            firstChar = this.stack[top];

            while (top >= 0) {
                this.writeByte(this.stack[top--]);
            }

            // Growth stops at 4094, so 4095 stays free as the end marker.
            if (nextCode <= 4094) {
                this.prefixCodes[nextCode] = previousCode;
                this.suffixChars[nextCode] = firstChar;
                ++nextCode;
            }

            previousCode = code;
        }
    }

    /**
     * Returns the index of the root literal, which is the top of the stack.
     */
    private int expandCode(int stackIndex, short code) {
        int steps = 0;
        for(; code > 255; code = this.prefixCodes[code]) {
            this.stack[stackIndex++] = this.suffixChars[code];
            if(steps++ >= 4094) {
            }
        }

        this.stack[stackIndex] = code;
        return stackIndex;
    }

    public final short readCode() throws IOException {
        int nextByte = -1;
        // Keeps at least 25 bits buffered, so a full 12-bit code is always ready. At end of input
        // read() returns -1, whose low eight bits fill the free bits with ones, so the codes after
        // the last buffered one read as 4095.
        while (this.bitCount <= 24) {
            nextByte = this.input.read();
            this.bitBuffer |= (nextByte & 0xff) << 24 - this.bitCount;
            this.bitCount += 8;
        }
        // Takes the top 12 bits. For example, a buffer of 0xABC00000 gives code 0xABC.
        short code = (short) (this.bitBuffer >>> 20);
        this.bitBuffer <<= 12;
        this.bitCount -= 12;
        return code;
    }

    public final void writeByte(int value) throws IOException {
        this.output.write(value);
    }
}
