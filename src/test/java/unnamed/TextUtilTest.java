/*
 * Tests TextUtil: wrapping text to a pixel width around colour markup, how a money notice is
 * drawn, the level and class checks for equipment, big-endian byte access, and reading
 * length-prefixed UTF-16 strings. The font is made once, after Host.start, and shared by all
 * tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextUtilTest {
    private static Font font;

    @BeforeClass
    public static void installFontManager() throws Exception {
        Host.start();
        font = Font.getFont(0, 0, 8);
    }

    /**
     * Strips colour markup so widths are measured on visible text only. For "</c>" the index
     * advances 3, and the loop step skips the fourth character. "<c" counts as a tag only when a
     * '>' follows. Example: "<cff0000>AB</c>" gives "AB".
     */
    private static String visible(String line) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            if (line.startsWith("</c>", i)) {
                i += 3;
            } else if (line.startsWith("<c", i) && line.indexOf('>', i) > 0) {
                i = line.indexOf('>', i);
            } else {
                b.append(line.charAt(i));
            }
        }
        return b.toString();
    }

    @Test
    public void wrapsToThePixelWidthAtNewlinesWithZeroWidthColourMarkup() {
        String text = "<cff0000>名字很长的装备</c>\n需要等级:10 abcdefghij";
        // The width of four characters, so the first text line must break.
        int width = font.stringWidth("需要等级");
        String[] lines = TextUtil.wrapText(text, width, font);

        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String shown = visible(lines[i]);
            assertTrue(shown, font.stringWidth(shown) <= width);
            // The line is full: the next character would not have fitted.
            if (i + 1 < lines.length && !visible(lines[i + 1]).startsWith("需")) {
                assertTrue(font.stringWidth(shown) + font.charWidth(visible(lines[i + 1]).charAt(0)) > width);
            }
            joined.append(shown);
        }
        // Joined without a separator, so the expected text shows that the newline itself is not
        // kept in any line.
        assertEquals("名字很长的装备需要等级:10 abcdefghij", joined.toString());
        // The first text line is red from its start to its end, also where it was broken.
        assertTrue(lines[0].startsWith("<cff0000>") && lines[0].endsWith("</c>"));
        // A line broken inside a coloured span reopens the colour tag.
        assertTrue(lines[1].startsWith("<cff0000>"));
        // A trailing newline does not add an empty line.
        assertEquals(1, TextUtil.wrapText("abc\n", 100, font).length);
    }

    @Test
    public void moneyInANoticeIsDrawnWithoutItsDigitCount() throws Exception {
        Host.startGame();
        UiTask notice = new UiTask(4, 1, 0);
        // The notice must produce, pixel for pixel, the same image as a plain box with the text
        // "获得:" and "钱:$ 60".
        notice.items = new Object[] { new int[] { 16, 60 } };
        Image shown = Image.createImage(176, 220);
        Image plain = Image.createImage(176, 220);
        notice.draw(shown.getGraphics());
        plain.getGraphics().setFont(GameScreen.smallFont);
        TextUtil.drawBox(plain.getGraphics(), -1, 10, new Object[] { "获得:", "钱:$ 60" }, null, null, 4);
        int[] a = new int[176 * 220];
        int[] b = new int[176 * 220];
        shown.getRGB(a, 0, 176, 0, 0, 176, 220);
        plain.getRGB(b, 0, 176, 0, 0, 176, 220);
        assertTrue(java.util.Arrays.equals(a, b));
        // other digits after "$" are text: a price that does not fit breaks the line
        assertEquals(2, TextUtil.wrapText("单价$5 一个", font.stringWidth("单价$5 一个") - 1, font).length);
    }

    @Test
    public void equipmentNeedsTheLevelAndAWeaponTypeOfTheClass() {
        // The sword needs level 10; the staff differs only in the second attribute value and has
        // no level set.
        Item2 sword = new Item2((byte) 3);
        sword.slot = 7;
        sword.reqLevel = 10;
        sword.setAttributes(new short[][] { { 127, 0 } });
        Item2 staff = new Item2((byte) 3);
        staff.slot = 7;
        staff.setAttributes(new short[][] { { 127, 3 } });

        assertTrue(TextUtil.canEquip((byte) 0, (short) 10, sword));
        // At level 9, one below reqLevel, the check fails.
        assertFalse(TextUtil.canEquip((byte) 0, (short) 9, sword));
        assertTrue(TextUtil.canEquipAtLevel(10, sword));
        // Class 2 is refused the sword at the right level, but takes the staff even at level 1.
        assertFalse(TextUtil.canEquip((byte) 2, (short) 10, sword));
        assertTrue(TextUtil.canEquip((byte) 2, (short) 1, staff));
    }

    @Test
    public void bytesAreReadAndWrittenBigEndian() {
        byte[] b = { 0, 0x12, 0x34, 0x56, 0x78, (byte) 0xFF, (byte) 0xFE };
        // From offset 1, the bytes 12 34 56 78 give 0x12345678; at offset 5, FF FE read as a
        // signed short is -2.
        assertEquals(0x12345678, TextUtil.readInt(b, 1));
        assertEquals(-2, TextUtil.readShort(b, 5));
        TextUtil.writeInt(b, 0, -2);
        assertEquals(-2, TextUtil.readInt(b, 0));
        // Writing -2 stores FF FF FF FE, so the low byte lands last at index 3.
        assertEquals((byte) 0xFE, b[3]);
    }

    @Test
    public void etfStringHasAOneOrTwoByteCountThenUtf16Chars() throws Exception {
        // A one-byte count of 3, then three big-endian UTF-16 characters: 'a', U+4E2D and 'c'.
        byte[] shortOne = { 3, 0, 'a', 0x4E, 0x2D, 0, 'c' };
        assertEquals("a\u4e2dc", TextUtil.readString(new DataInputStream(new ByteArrayInputStream(shortOne))));

        byte[] longOne = new byte[2 + 2 * 200];
        // With the top bit set, the count takes two bytes: 0x80C8 with the top bit cleared is 200.
        longOne[0] = (byte) 0x80;
        longOne[1] = (byte) 200;
        for (int i = 0; i < 200; i++) {
            // Each character's high byte stays 0 and its low byte is 'x', starting after the two
            // count bytes.
            longOne[3 + 2 * i] = 'x';
        }
        String s = TextUtil.readString(new DataInputStream(new ByteArrayInputStream(longOne)));
        assertEquals(200, s.length());
        assertEquals('x', s.charAt(199));
    }
}
