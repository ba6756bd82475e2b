package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pip.WuLin2MIDLet;

/**
 * Runs the built login stage ui_gamemenu (the jar-root file ui_gamemenu_Midp2Small.etf.gz) in its own
 * Stage, ticking it by hand as ResourceLoader does.
 */
public class StageTest {
    private static Display display;

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        // GameScreen reads the MIDlet's properties when it is first used (GameScreen.connect).
        if (WuLin2MIDLet.instance == null) {
            new WuLin2MIDLet();
        }
        // The stage shows its form on the display (op 100).
        display = GameWorld.display;
        // Swapped for the host display and put back after the class.
        GameWorld.display = Host.display;
    }

    @AfterClass
    public static void restore() {
        GameWorld.display = display;
    }

    static byte[] builtStage(String name) throws Exception {
        // The file name joins the stage name and the device profile.
        InputStream in = StageTest.class.getResourceAsStream("/" + name + "_" + GameScreen.getProfileName() + ".etf.gz");
        assertNotNull("stage built into the jar root", in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at the end of the stream, where read gives -1.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static ScriptVm scriptOf(Stage stage) throws Exception {
        // The script field is private, so reflection reads it.
        Field field = Stage.class.getDeclaredField("script");
        field.setAccessible(true);
        return (ScriptVm) field.get(stage);
    }

    static Form formOf(ScriptVm vm) {
        // Searched from the end so the latest Form stored wins.
        for (int i = vm.objects.length - 1; i >= 0; i--) {
            if (vm.objects[i] instanceof Form) {
                return (Form) vm.objects[i];
            }
        }
        return null;
    }

    /** Job 2: the typed fields go to Settings under checkReconnect's names and into request 9. */
    @Test
    public void loginStoresTheFieldsAndSendsRequest9() throws Exception {
        // Connecting needs no accept call; the OS completes the connection on this port.
        ServerSocket server = new ServerSocket(0);
        Stage stage = new Stage("ui_gamemenu", builtStage("ui_gamemenu"), null);
        ScriptVm vm = scriptOf(stage);
        stage.start();
        stage.step();

        Form form = formOf(vm);
        assertNotNull("login form shown", form);
        // The stage fills in this URL before anything is typed.
        assertEquals("socket://127.0.0.1:7777", ((TextField) form.get(0)).getString());
        String url = "socket://127.0.0.1:" + server.getLocalPort();
        ((TextField) form.get(0)).setString(url);
        ((TextField) form.get(1)).setString("alice");
        ((TextField) form.get(2)).setString("secret");
        ((TextField) form.get(3)).setString("hero");
        // The OK command 登录 runs the login part of the script.
        vm.commandAction(new Command("登录", Command.OK, 1), form);
        stage.step();

        assertEquals(url, Settings.getString("serverURL"));
        assertEquals("alice", Settings.getString("userName"));
        assertEquals("secret", Settings.getString("password"));
        assertEquals("hero", Settings.getString("roleName"));

        // NetworkTask resumes the run once GameScreen.connect has opened the connection.
        long end = System.currentTimeMillis() + 10000L;
        // Waits up to 10 s for the script to suspend on the network task.
        while (!vm.suspended && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertTrue("connected", vm.suspended && GameScreen.connection != null);
        Callback link = GameScreen.connection;
        final Packet[] sent = new Packet[1];
        // Replaces the link so the next step's request is caught instead of sent.
        GameScreen.connection = new Callback() {
            public void close() { }
            public void start() { }
            public int handle(Packet packet) { sent[0] = packet; return 0; }
            public void reportTimeouts() { }
        };
        stage.step();

        assertNotNull("request sent", sent[0]);
        assertEquals(9, sent[0].msgId);
        sent[0].rewind();
        assertEquals("alice", sent[0].readString());
        assertEquals("secret", sent[0].readString());
        assertEquals("hero", sent[0].readString());
        // Closed quietly (ServerLink.close), so its reader does not report a lost connection.
        link.close();
        server.close();
    }

    /** Job 12: the error text returnToWorldMap queues as packet -2 is shown on the login form. */
    @Test
    public void errorPacketIsShownAsTheFormTitle() throws Exception {
        Stage stage = new Stage("ui_gamemenu", builtStage("ui_gamemenu"), null);
        ScriptVm vm = scriptOf(stage);
        stage.start();
        stage.step();
        Packet error = new Packet((short) -2);
        error.writeString("重新连接失败");
        error.finish();
        // The stage reads the packet from GameWorld.currentPacket; it is cleared after so nothing
        // handles it again.
        GameWorld.currentPacket = error;
        stage.handlePacket();
        GameWorld.currentPacket = null;

        assertEquals("重新连接失败", formOf(vm).getTitle());
        assertTrue("packet -2 is the stage's", error.dirty);
    }

    /** Native 24609 {sprite, graphics, frame, x, y, anchor, transform} paints the sprite's frame. */
    @Test
    public void spriteNativeDrawsOnTheGraphicsItIsGiven() throws Exception {
        // a sprite of one red 2 x 2 frame, its pixels stored as they are
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("PIP");
        out.writeByte(1);
        out.writeInt(1);
        out.writeBytes("PLTE");
        out.writeInt(0xFFFF0000);
        out.writeByte(1);
        out.writeInt(4 + 6);
        out.writeBytes("DUNZ");
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(2);
        out.writeByte(0);
        out.write(new byte[4]);
        PipSprite sprite = new PipSprite(new ByteArrayInputStream(bytes.toByteArray()));
        ScriptVm vm = scriptOf(new Stage("ui_gamemenu", builtStage("ui_gamemenu"), null));
        Image image = Image.createImage(10, 10);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so at (4, 4) the 2 x 2 frame covers pixel (5,
        // 5).
        vm.dispatchBuiltin((short) 24609, new int[] { vm.storeObject(sprite), vm.storeObject(image.getGraphics()), 0, 4, 4, 20, 0 });
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFFFF0000, pixel[0]);
    }

    /** Builtin 16 keeps what a string handle or an array element names, not another object. */
    @Test
    public void keepingAStringOrAnElementKeepsThatObject() throws Exception {
        ScriptVm vm = scriptOf(new Stage("ui_gamemenu", builtStage("ui_gamemenu"), null));
        int text = Integer.MIN_VALUE | 1;
        assertNotNull(vm.resolveObject(text));
        assertSame(vm.resolveObject(text), vm.resolveObject(vm.dispatchBuiltin((short) 16, new int[] { text })));
        // A type-4 array of two; element 1 is set straight in its backing Object[].
        int array = vm.newArray((byte) 4, 2);
        ((Object[]) vm.resolveObject(array))[1] = "乙";
        // readElement gives a handle for the element, and builtin 16 must resolve to that same
        // string.
        assertSame("乙", vm.resolveObject(vm.dispatchBuiltin((short) 16, new int[] { vm.readElement(array, 1) })));
    }

    /** A sheet cut from a plain image has no frame colours: each frame's colour is 0. */
    @Test
    public void aSheetWithoutFrameColoursGivesColour0() {
        // No frame colours are given.
        SpriteSheet sheet = SpriteSheet.parse(Image.createImage(16, 16), null);
        assertEquals(0, sheet.getFrameColor(0));
    }

    /** Appends n bits of value, low bit first, as deflate writes its numbers. */
    private static void field(StringBuffer bits, int value, int n) {
        for (int i = 0; i < n; i++) {
            bits.append((value >> i) & 1);
        }
    }

    /**
     * A stage file is gzip, and a dynamic block may send its code lengths with a repeat that runs
     * from the literal/length list into the distance list. This one holds "ABABA".
     */
    @Test
    public void codeLengthRepeatAcrossBothListsInflates() throws Exception {
        // BFINAL 1, then BTYPE 2 (dynamic) low bit first: 0 then 1.
        StringBuffer bits = new StringBuffer("101");
        // The three counts are stored less their minimum: 257 + 1, 1 + 3 and 4 + 12.
        field(bits, 1, 5); // 258 literal/length codes
        field(bits, 3, 5); // 4 distance codes
        field(bits, 12, 4); // 16 code length code lengths, for 16 17 18 0 8 7 9 6 10 5 11 4 12 3 13 2
        // In that order: 16 gets length 2, 18 length 1, 2 length 2, all others none.
        int[] clLengths = { 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 };
        for (int i = 0; i < clLengths.length; i++) {
            field(bits, clLengths[i], 3);
        }
        // Codes: 18 is 0, 2 is 10, 16 is 11. Zeros to 64, 65 and 66 get 2, zeros to 255, 256 gets
        // 2, then 16 repeats it 5 times: for 257 and the 4 distance codes.
        bits.append("0");
        // Code 18 adds 11 to its 7 bits: 65, 138 and 51 zeros. Code 16 adds 3 to its 2 bits: 5
        // repeats. 65 + 2 + 138 + 51 + 1 + 5 = 262 = 258 + 4.
        field(bits, 54, 7);
        bits.append("1010").append("0");
        field(bits, 127, 7);
        bits.append("0");
        field(bits, 40, 7);
        bits.append("10").append("11");
        field(bits, 2, 2);
        // A (00), B (01), length 3 (257: 11) at distance 2 (1: 01), end of block (256: 10).
        bits.append("00" + "01" + "11" + "01" + "10");

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // A ten-byte gzip header comes before the deflate bits.
        gz.write(new byte[] { 31, -117, 8, 0, 0, 0, 0, 0, 0, -1 });
        // Bits fill each byte from its low bit, as deflate packs them; the last byte is padded
        // with zeros.
        for (int i = 0; i < bits.length(); i += 8) {
            int b = 0;
            for (int j = 0; j < 8 && i + j < bits.length(); j++) {
                b |= (bits.charAt(i + j) - '0') << j;
            }
            gz.write(b);
        }
        byte[] text = "ABABA".getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(text);
        // CRC-32 then the length 5, both low byte first, end the gzip member.
        for (int i = 0; i < 32; i += 8) {
            gz.write((int) (crc.getValue() >> i));
        }
        gz.write(new byte[] { 5, 0, 0, 0 });

        byte[] data = gz.toByteArray();
        byte[] check = new byte[5];
        // The JDK's GZIPInputStream first shows the bytes are valid gzip.
        new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data))).readFully(check);
        assertArrayEquals("valid gzip", text, check);
        assertArrayEquals(text, GzipInflater.inflate(data));
    }

    /** An ETF file read from a stream that gives one byte a call, as a network stream may. */
    @Test
    public void etfEntryIsReadWholeFromAShortReadingStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45544600);
        out.write(new byte[14]);
        out.write(new byte[] { 0, 0 }); // empty title and second string
        out.writeShort(0);
        out.writeShort(17236); // the entry section: 1 entry of 9 bytes
        out.writeShort(1);
        out.writeShort(9);
        // The 9-byte entry: 4-byte key 7, 2-byte length 3, then 3 value bytes.
        out.writeInt(7);
        out.writeShort(3);
        out.write(new byte[] { 1, 2, 3 });

        EtfFile etf = EtfFile.read(new ByteArrayInputStream(bytes.toByteArray()) {
            // One byte per call, so the entry comes out whole only if the reader loops until it
            // has every byte.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals(7, etf.keys[0]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) etf.values[0]);
    }
}
