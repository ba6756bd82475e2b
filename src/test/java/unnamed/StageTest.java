package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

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
        GameWorld.display = Host.display;
    }

    @AfterClass
    public static void restore() {
        GameWorld.display = display;
    }

    static byte[] builtStage(String name) throws Exception {
        InputStream in = StageTest.class.getResourceAsStream("/" + name + "_" + GameScreen.getProfileName() + ".etf.gz");
        assertNotNull("stage built into the jar root", in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static ScriptVm scriptOf(Stage stage) throws Exception {
        Field field = Stage.class.getDeclaredField("script");
        field.setAccessible(true);
        return (ScriptVm) field.get(stage);
    }

    static Form formOf(ScriptVm vm) {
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
        ServerSocket server = new ServerSocket(0);
        Stage stage = new Stage("ui_gamemenu", builtStage("ui_gamemenu"), null);
        ScriptVm vm = scriptOf(stage);
        stage.start();
        stage.stopAll();

        Form form = formOf(vm);
        assertNotNull("login form shown", form);
        assertEquals("socket://127.0.0.1:7777", ((TextField) form.get(0)).getString());
        String url = "socket://127.0.0.1:" + server.getLocalPort();
        ((TextField) form.get(0)).setString(url);
        ((TextField) form.get(1)).setString("alice");
        ((TextField) form.get(2)).setString("secret");
        ((TextField) form.get(3)).setString("hero");
        vm.commandAction(new Command("登录", Command.OK, 1), form);
        stage.stopAll();

        assertEquals(url, Settings.getString("serverURL"));
        assertEquals("alice", Settings.getString("userName"));
        assertEquals("secret", Settings.getString("password"));
        assertEquals("hero", Settings.getString("roleName"));

        // NetworkTask resumes the run once GameScreen.connect has opened the connection.
        long end = System.currentTimeMillis() + 10000L;
        while (!vm.suspended && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertTrue("connected", vm.suspended && GameScreen.connection != null);
        Callback link = GameScreen.connection;
        final Packet[] sent = new Packet[1];
        GameScreen.connection = new Callback() {
            public void init() { }
            public void update() { }
            public int handle(Packet packet) { sent[0] = packet; return 0; }
            public void release() { }
        };
        stage.stopAll();

        assertNotNull("request sent", sent[0]);
        assertEquals(9, sent[0].msgId);
        sent[0].rewind();
        assertEquals("alice", sent[0].readString());
        assertEquals("secret", sent[0].readString());
        assertEquals("hero", sent[0].readString());
        // Closed quietly (ServerLink.init), so its reader does not report a lost connection.
        link.init();
        server.close();
    }

    /** Job 12: the error text returnToWorldMap queues as packet -2 is shown on the login form. */
    @Test
    public void errorPacketIsShownAsTheFormTitle() throws Exception {
        Stage stage = new Stage("ui_gamemenu", builtStage("ui_gamemenu"), null);
        ScriptVm vm = scriptOf(stage);
        stage.start();
        stage.stopAll();
        Packet error = new Packet((short) -2);
        error.writeString("重新连接失败");
        error.finish();
        GameWorld.currentPacket = error;
        stage.pause();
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
        int array = vm.newArray((byte) 4, 2);
        ((Object[]) vm.resolveObject(array))[1] = "乙";
        assertSame("乙", vm.resolveObject(vm.dispatchBuiltin((short) 16, new int[] { vm.readElement(array, 1) })));
    }

    /** A sheet cut from a plain image has no frame colours: each frame's colour is 0. */
    @Test
    public void aSheetWithoutFrameColoursGivesColour0() {
        SpriteSheet sheet = SpriteSheet.parse(Image.createImage(16, 16), null);
        assertEquals(0, sheet.getFrameColor(0));
    }
}
