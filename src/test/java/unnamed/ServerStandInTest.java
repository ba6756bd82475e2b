package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Test;

import pip.WuLin2MIDLet;
import server.GameMap;
import server.GameServer;
import server.Link;

/** The client's own ServerLink and Packet code against the server stand-in in stubs/server. */
public class ServerStandInTest {

    /** A ServerLink worker whose streams are set by hand, as its connection thread would have them. */
    private static ServerLink link(Socket s) throws Exception {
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
        p.size = serial;
        return p;
    }

    @Test
    public void loginThenMapEntryAnsweredUnderTheirSerials() throws Exception {
        GameServer server = new GameServer(0, GameMap.load(null));
        new Thread(server).start();
        server.world.login("tester", "试炼者").reputation = 77;
        Socket s = new Socket("127.0.0.1", server.port());
        try {
            ServerLink link = link(s);
            link.writePacket(login("tester", "试炼者", 2));
            Packet p = link.readPackets()[0];
            assertEquals(8, p.msgId);
            assertEquals(2, p.size);
            p.readInt();
            String name = p.readString();
            p.readInt();
            short mapId = p.readShort();
            short tx = p.readShort();
            short ty = p.readShort();
            byte[] role = p.readBytes();
            assertEquals("试炼者", name);

            // the role blob is read through to its last fields
            Host.start();
            if (WuLin2MIDLet.instance == null) {
                new WuLin2MIDLet();
            }
            PlayerCharacter profile = new PlayerCharacter();
            profile.owner = new Walker((byte) 0);
            profile.loadFromBytes(name, role, true);
            assertEquals(77, profile.reputation);

            Packet map = new Packet((short) 11);
            map.writeString("SEK700");
            map.writeShort((short) -1);
            map.writeShort((short) 1);
            map.writeShort((short) (mapId >> 4 & 0xFFF));
            map.writeBoolean(false);
            map.writeByte((byte) 0);
            map.finish();
            map.size = 3;
            link.writePacket(map);
            p = link.readPackets()[0];
            assertEquals(11, p.msgId);
            assertEquals(3, p.size);
            assertEquals(1, p.readShort());
            assertEquals(mapId >> 4, p.readShort());
            p.readByte();
            int width = p.readShort();
            int height = p.readShort();
            p.readBytes();
            byte[] blocked = p.readBytes();
            assertEquals(width * height, blocked.length);
            assertEquals(0, blocked[ty * width + tx]);
        } finally {
            s.close();
            server.stop();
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
            bytes[bytes.length - 1] ^= 0x55;
            s.getOutputStream().write(bytes);
            Packet p = link.readPackets()[0];
            assertEquals(-1, p.msgId);
            assertEquals(5, p.size);
            assertEquals(9, p.readShort());

            // The client reads a reply's check byte without testing it ...
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            Packet ack = new Packet((short) 4000);
            ack.finish();
            new Link(null, new DataOutputStream(reply)).write(1, 6, new Packet[] { ack });
            bytes = reply.toByteArray();
            bytes[bytes.length - 1] ^= 0x55;
            link.input = new DataInputStream(new ByteArrayInputStream(bytes));
            assertEquals(6, link.readPackets()[0].size);
            // ... and a header cut short gives no packets.
            link.input = new DataInputStream(new ByteArrayInputStream(bytes, 0, 10));
            assertNull(link.readPackets());
        } finally {
            s.close();
            server.stop();
        }
    }
}
