package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

import server.GameMap;
import server.GameServer;
import server.Link;

/** The client's own ServerLink and Packet code against the server stand-in in stubs/server. */
public class ServerStandInTest {

    /** A ServerLink worker whose streams are set by hand, as its connection thread would have them. */
    private static ServerLink link(Socket s) throws Exception {
        // No parent link; the streams are set by hand below.
        ServerLink link = new ServerLink((ServerLink) null, (byte) 0);
        link.input = new DataInputStream(s.getInputStream());
        link.output = new DataOutputStream(s.getOutputStream());
        return link;
    }

    /** Request 9 with the fields of GameScreen.checkReconnect and the login stage. */
    private static Packet login(String account, String role, int serial) throws Exception {
        Packet p = new Packet((short) 9);
        p.writeString(account);
        p.writeString("pw");
        p.writeString(role);
        p.writeString("SEK700/MicroEmulator-2.0");
        p.writeString("2.0-CCCCABNW-");
        p.writeByte((byte) 0);
        p.writeString("");
        p.writeString("");
        p.finish();
        // Set after finish; a reply must carry this serial back.
        p.serial = serial;
        return p;
    }

    /** Waits for the reader thread to queue n packets, then handles them as the game loop does. */
    private static void handle(final int n) throws Exception {
        Host.await(new Host.Condition() {
            public boolean holds() {
                return GameScreen.messageQueue.size() >= n;
            }
        });
        // Exactly n, so an extra packet fails the test.
        assertEquals(n, GameScreen.messageQueue.size());
        GameScreen.processQueue();
    }

    /** Waits until a packet msgId is queued, then handles the queue as the game loop does. */
    private static void handleUntil(final short msgId) throws Exception {
        Host.await(new Host.Condition() {
            public boolean holds() {
                for (int i = 0; i < GameScreen.messageQueue.size(); i++) {
                    if (((Packet) GameScreen.messageQueue.elementAt(i)).msgId == msgId) {
                        return true;
                    }
                }
                return false;
            }
        });
        GameScreen.processQueue();
    }

    @Test
    public void loginThenMapEntryThroughTheClientsOwnCode() throws Exception {
        Host.startGame();
        Walker kept = GameWorld.player;
        GameWorld.player = new Walker((byte) 0);
        GameWorld.player.profile = new PlayerCharacter();
        GameWorld.player.profile.owner = GameWorld.player;
        GameServer server = new GameServer(0, GameMap.load(null));
        new Thread(server).start();
        // The role's last blob field gets a value before login, to show the client reads the blob
        // to its end.
        server.world.login("tester", "试炼者").vitalEnergy = 77;
        try {
            GameScreen.messageQueue.removeAllElements();
            GameScreen.connect("socket://127.0.0.1:" + server.port());
            GameWorld.sendRequest((short) 9, new Object[] { "tester", "pw", "试炼者", "SEK700", "2.0-CCCCABNW-",
                    new Byte((byte) 0), "", "" }, false, false);
            handle(2); // packets 8 and 90
            assertEquals("试炼者", GameWorld.player.profile.name);
            // the role blob was read through to its last fields
            assertEquals(77, GameWorld.player.profile.vitalEnergy);
            GameScreen loading = GameWorld.currentScreen;
            assertEquals(2, loading.screenType);

            // -1 so only the map entry reply can set the index.
            GameWorld.mapIndex = -1;
            loading.sendPosition(); // request 11, as the loading screen's worker sends it
            // the map comes with the NPCs and their quests (1000, 85) and may follow other pushes
            handleUntil((short) 11);
            assertNull(GameWorld.currentScreen);
            assertTrue(GameScreen.connectionAlive);
            // The target map id keeps the map index above its low 4 bits: 0x35 is map 3.
            assertEquals(loading.targetMapId >> 4, GameWorld.mapIndex);
            // The tile is turned into pixels by the tile shift.
            assertEquals(loading.targetTileX << GameWorld.tileShiftX, GameWorld.player.x);
            // every request got its answer: nothing is left to time out
            assertEquals(0, ServerLink.sentTimes.size());
        } finally {
            // Closed even when an assertion fails, so the server thread can stop.
            GameScreen.connection.close();
            server.stop();
            GameWorld.player = kept;
        }
    }

    @Test
    public void badCheckByteAndShortHeader() throws Exception {
        GameServer server = new GameServer(0, GameMap.load(null));
        new Thread(server).start();
        Socket s = new Socket("127.0.0.1", server.port());
        try {
            // A request whose check byte is wrong is answered with an error under its serial.
            ServerLink link = link(s);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            link.output = new DataOutputStream(frame);
            link.writePacket(login("tester", "", 5));
            byte[] bytes = frame.toByteArray();
            // XOR with 0x55 changes only the last byte, the check byte.
            bytes[bytes.length - 1] ^= 0x55;
            s.getOutputStream().write(bytes);
            Packet p = link.readPackets()[0];
            assertEquals(-1, p.msgId);
            assertEquals(5, p.serial);
            // The error body starts with the failed request's id.
            assertEquals(9, p.readShort());

            // The client reads a reply's check byte without testing it ...
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            Packet ack = new Packet((short) 4000);
            ack.finish();
            // A reply frame under serial 6, written by the server's own Link.
            new Link(null, new DataOutputStream(reply)).write(1, 6, new Packet[] { ack });
            bytes = reply.toByteArray();
            bytes[bytes.length - 1] ^= 0x55;
            link.input = new DataInputStream(new ByteArrayInputStream(bytes));
            assertEquals(6, link.readPackets()[0].serial);
            // ... and a header cut short is the end of the link: readLoop's catch reports the loss.
            link.input = new DataInputStream(new ByteArrayInputStream(bytes, 0, 10));
            try {
                link.readPackets();
                fail("a short header reads as the end of the link");
            } catch (IOException e) {
            }
        } finally {
            s.close();
            server.stop();
        }
    }
}
