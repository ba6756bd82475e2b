/*
 * Tests the GameWorld canvas: key input across frames, requests written by sendRequest, and
 * incoming packets passed through GameWorld.dispatchPacket or GameScreen.handlePacket. Each test
 * first calls world(), which starts the host, makes one MIDlet and one shared canvas, and installs
 * a connection that keeps the last packet sent and gives it serial 77. Packets are sealed and read
 * back from their bytes by incoming() so they arrive as they would on the wire. The task cache
 * tests turn its writes off and on and wipe its in-memory arrays by reflection to check which file
 * version survives.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import pip.WuLin2MIDLet;

public class GameWorldTest {
    /**
     * Made once and shared by every test; the connection is replaced on each call to world().
     */
    private static GameWorld world;
    private static Packet sent;

    /** The canvas, with a connection that keeps the last packet sent and answers serial 77. */
    private static synchronized GameWorld world() throws Exception {
        Host.start();
        if (WuLin2MIDLet.instance == null) {
            new WuLin2MIDLet();
        }
        if (world == null) {
            world = new GameWorld();
        }
        // Each call installs a fresh stub that keeps the last packet handed to it and returns
        // serial 77.
        GameScreen.connection = new Callback() {
            public void close() {
            }

            public void start() {
            }

            public int handle(Packet packet) {
                sent = packet;
                packet.serial = 77;
                return 77;
            }

            public void reportTimeouts() {
            }
        };
        // Clears keys left by an earlier test so each one starts with nothing pressed.
        GameWorld.clearKeys();
        return world;
    }

    /** A packet as it arrives: written, sealed and read back from its bytes. */
    private static Packet incoming(Packet out) throws Exception {
        // Reading from a new Packet built on the sealed bytes checks the wire format, not just the
        // writer's read position.
        out.finish();
        return new Packet(out.data, 0, out.data.length);
    }

    @Test
    public void pressReleasedBeforeTheFrameCountsOnce() throws Exception {
        GameWorld w = world();
        // KEY_NUM5 is game key 16; down and up both come before beginFrame.
        w.handleKeyDown(Canvas.KEY_NUM5);
        w.handleKeyUp(Canvas.KEY_NUM5);
        GameWorld.beginFrame();
        assertTrue(GameWorld.isKeyHeld(16, false));
        assertTrue(GameWorld.isKeyPressed(16, true));
        // After a query with true, the same press reads false again in that frame.
        assertFalse(GameWorld.isKeyPressed(16, true));
        GameWorld.endFrame();
        GameWorld.beginFrame();
        // The next frame shows the key neither pressed nor held, since it was released before the
        // first.
        assertFalse(GameWorld.isKeyPressed(16, false));
        assertFalse(GameWorld.isKeyHeld(16, false));
        GameWorld.endFrame();
    }

    @Test
    public void replayedKeyReachesTheGame() throws Exception {
        GameWorld w = world();
        w.handleKeyDown(Canvas.KEY_NUM2);
        GameWorld.beginFrame();
        assertTrue(GameWorld.isKeyPressed(13, true));
        // KEY_NUM2 is game key 13 and also holds direction 0 while it stays down.
        assertTrue(GameWorld.isDirectionHeld(0, false));
        GameWorld.endFrame();
        w.handleKeyUp(Canvas.KEY_NUM2);
        GameWorld.beginFrame();
        assertFalse(GameWorld.isDirectionHeld(0, false));
        GameWorld.endFrame();
    }

    @Test
    public void sendRequestWritesOnePacketFieldPerValue() throws Exception {
        world();
        // An Integer is written as an int and a String as a string, in order; the returned serial
        // is the one the stub connection gave.
        int serial = GameWorld.sendRequest((short) 72, new Object[] { new Integer(0), "", new Integer(-8), "hi" }, false, false);
        Packet expected = new Packet((short) 72);
        expected.writeInt(0);
        expected.writeString("");
        expected.writeInt(-8);
        expected.writeString("hi");
        expected.finish();
        assertEquals(77, serial);
        assertArrayEquals(expected.data, sent.data);
        // Byte 6 of the sent packet is expected to be 4, the number of values given.
        assertEquals(4, sent.data[6]);
    }

    @Test
    public void mapReplyBuildsTheMapAndPlacesThePlayer() throws Exception {
        GameWorld w = world();
        GameWorld.setScreen(null);
        Packet p = new Packet((short) 11);
        // Map reply: version 1 (as getMapVersion shows), map index 7, a byte 1, width 4 and 3.
        p.writeShort((short) 1);
        p.writeShort((short) 7);
        p.writeByte((byte) 1);
        p.writeShort((short) 4);
        p.writeShort((short) 3);
        p.writeBytes(new byte[12]);
        // Two 12-byte layers, one byte per tile of a 4-wide map in rows; the 1 at index 6 is row
        // 1, column 2, the tile the comment below calls blocked.
        p.writeBytes(new byte[] { 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 });
        GameWorld.dispatchPacket(incoming(p));
        assertTrue(GameWorld.worldActive);
        assertEquals(7, GameWorld.mapIndex);
        assertEquals(4, GameWorld.mapWidth);
        assertEquals(1, GameWorld.getMapVersion((short) 7));
        // no start tile: the player stands in the middle, tile (2, 1); that tile is blocked, (0, 1) is free
        assertEquals(2 << 4, GameWorld.player.x);
        assertEquals(2 << 4, GameWorld.player.y);
        assertEquals(0, w.probe(32, 24 - 4, 8, 8, 0, 4, 32, 24));
        assertEquals(4, w.probe(0, 20, 8, 8, 0, 4, 0, 24));
    }

    @Test
    public void otherPlayersComeMoveAndLeave() throws Exception {
        world();
        Packet p = new Packet((short) 12);
        // One player: id 501, a byte 3, an int 0xFFFF, two coordinates packed high and low in one
        // int, and a false flag.
        p.writeByte((byte) 1);
        p.writeInt(501);
        p.writeByte((byte) 3);
        p.writeInt(0xFFFF);
        p.writeInt(40 << 16 | 48);
        p.writeBoolean(false);
        GameWorld.dispatchPacket(incoming(p));
        assertNotNull(GameWorld.findActor(501));

        // Packet 80 with the same id removes the player.
        p = new Packet((short) 80);
        p.writeInt(501);
        GameWorld.dispatchPacket(incoming(p));
        assertNull(GameWorld.findActor(501));
    }

    @Test
    public void fileReplyIsKeptInTheTaskCache() throws Exception {
        world();
        Packet p = new Packet((short) 20);
        // The short 3 is the file's version, then its three bytes.
        p.writeString("x_Midp2Small.etf.gz");
        p.writeShort((short) 3);
        p.writeBytes(new byte[] { 1, 2, 3 });
        GameWorld.dispatchPacket(incoming(p));
        assertArrayEquals(new byte[] { 1, 2, 3 }, TaskCache.getCached("x_Midp2Small.etf.gz"));
    }

    /** The file reply (packet 20) of a name, version and bytes. */
    private static void fileReply(String name, int version, byte[] bytes) throws Exception {
        Packet p = new Packet((short) 20);
        p.writeString(name);
        p.writeShort((short) version);
        p.writeBytes(bytes);
        GameWorld.dispatchPacket(incoming(p));
    }

    /** The task cache as the next start of the app finds it: only what its record stores hold. */
    private static void restartTaskCache() throws Exception {
        // TaskCache's private static arrays, each swapped for an empty one of the same type and
        // length, so only what its record stores hold can fill them again.
        String[] arrays = { "keys", "versions", "data", "recordIds" };
        for (int i = 0; i < arrays.length; i++) {
            Field field = TaskCache.class.getDeclaredField(arrays[i]);
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, Array.newInstance(old.getClass().getComponentType(), Array.getLength(old)));
        }
        // loaded false makes the cache read its record stores again on next use.
        Field loaded = TaskCache.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, Boolean.FALSE);
    }

    @Test
    public void fileStoredAgainAfterAnUnwrittenOneIsFoundPastTheSlotsInMemory() throws Exception {
        world();
        // writeEnabled is private and static, so it is set by reflection.
        Field writes = TaskCache.class.getDeclaredField("writeEnabled");
        writes.setAccessible(true);
        // With writes off, as after a slow one, the first reply is kept without a record.
        writes.set(null, Boolean.FALSE);
        fileReply("w_Midp2Small.etf.gz", 1, new byte[] { 1 });
        writes.set(null, Boolean.TRUE);
        // With writes back on, version 2 of the same name is stored.
        fileReply("w_Midp2Small.etf.gz", 2, new byte[] { 2 });
        // Six newer files move it past the six slots whose bytes stay in memory.
        for (int i = 0; i < 6; i++) {
            fileReply("w" + i + "_Midp2Small.etf.gz", 1, new byte[] { 0 });
        }
        // Past the in-memory slots, the lookup must find version 2's bytes and not the unwritten
        // version 1.
        assertArrayEquals(new byte[] { 2 }, TaskCache.getCached("w_Midp2Small.etf.gz"));
    }

    @Test
    public void newVersionOfACachedFileIsCurrentAfterARestart() throws Exception {
        world();
        fileReply("v_Midp2Small.etf.gz", 1, new byte[] { 1 });
        fileReply("v_Midp2Small.etf.gz", 2, new byte[] { 2 });
        // Only the record stores survive, so version 2 must come back from them.
        restartTaskCache();
        // The file list (packet 19) gives version 2, which the cached file has.
        Packet p = new Packet((short) 19);
        // File list: a count of 1, a byte 0, the name without the size suffix, and version 2.
        p.writeByte((byte) 1);
        p.writeByte((byte) 0);
        p.writeString("v.etf.gz");
        p.writeShort((short) 2);
        GameScreen.handlePacket(incoming(p));
        assertArrayEquals(new byte[] { 2 }, TaskCache.getCached("v_Midp2Small.etf.gz"));
    }

    @Test
    public void battleLoadingScreenThenSettlement() throws Exception {
        world();
        // An empty packet 50 opens a screen in state 50 and sets battleState to 50.
        GameWorld.dispatchPacket(incoming(new Packet((short) 50)));
        assertEquals(50, GameWorld.currentScreen.screenState);
        assertEquals(50, GameWorld.battleState);
        // Packet 67 closes the screen and sets battleState back to -1.
        GameWorld.dispatchPacket(incoming(new Packet((short) 67)));
        assertNull(GameWorld.currentScreen);
        assertEquals(-1, GameWorld.battleState);
    }

    @Test
    public void revivePointAndPlacement() throws Exception {
        world();
        Packet p = new Packet((short) 230);
        // Four shorts: area 2, then 5, revive x 9, then 4.
        p.writeShort((short) 2);
        p.writeShort((short) 5);
        p.writeShort((short) 9);
        p.writeShort((short) 4);
        GameWorld.dispatchPacket(incoming(p));
        assertEquals(2, GameWorld.areaId);
        assertEquals(9, GameWorld.reviveX);

        // Packet 3000 with two shorts 1 and 1 places the player at x 16 and y 32.
        p = new Packet((short) 3000);
        p.writeShort((short) 1);
        p.writeShort((short) 1);
        GameWorld.dispatchPacket(incoming(p));
        assertEquals(16, GameWorld.player.x);
        assertEquals(32, GameWorld.player.y);
    }
}
