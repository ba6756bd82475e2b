package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import pip.WuLin2MIDLet;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts MicroEmulator's default device headless once per test JVM: record stores in memory, the
 * JSR-75 file system under target/emu-home/.microemulator/filesystem, and an empty MIDlet whose
 * Display the tests use.
 */
final class Host {
    static final File HOME = new File("target/emu-home").getAbsoluteFile();
    static MIDlet midlet;
    static Display display;

    public static class EmptyMidlet extends MIDlet {
        public EmptyMidlet() {
            // initMIDlet gives no handle to the instance it builds, so the constructor records it;
            // start() reads it right after.
            midlet = this;
        }

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    static synchronized void start() throws Exception {
        // Runs once per JVM: display is set only after the emulator is up, so later calls from any
        // test class return here.
        if (display != null) {
            return;
        }
        // Both properties must be set before Headless is built, so the emulator's file system root
        // lands under HOME.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getPath());
        Headless headless = new Headless();
        // Headless keeps its Common in a private field; it is taken by reflection so these
        // arguments can be passed in.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("--impl");
        args.add("org.microemu.cldc.file.FileSystem");
        // EmptyMidlet then comes from the test class path, so the class the emulator builds is
        // this one and its constructor fills this class's midlet field.
        args.add("--usesystemclassloader");
        args.add(EmptyMidlet.class.getName());
        emulator.initParams(args,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        display = Display.getDisplay(midlet);
        RecordStorage.midlet = midlet;
        RecordStorage.display = display;
    }

    /** start(), then the MIDlet instance and the game canvas that the game's code reaches statically. */
    static void startGame() throws Exception {
        start();
        if (WuLin2MIDLet.instance == null) {
            new WuLin2MIDLet();
        }
        if (GameWorld.canvas == null) {
            new GameWorld();
        }
    }

    /** Puts in place a connection that keeps every packet the game sends, in order. */
    static Vector recordSent() {
        final Vector sent = new Vector();
        GameScreen.connection = new Callback() {
            public void close() {
            }

            public void start() {
            }

            public int handle(Packet packet) {
                sent.addElement(packet);
                return packet.serial;
            }

            public void reportTimeouts() {
            }
        };
        return sent;
    }

    /** Waits up to five seconds for a condition that another thread makes true. */
    static void await(Condition condition) throws Exception {
        // 250 tries of 20 ms make the five seconds. On timeout it returns quietly; the caller must
        // assert the condition itself.
        for (int i = 0; i < 250 && !condition.holds(); i++) {
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
