/*
 * The tests check how other players, NPCs and gathering points on the map react to packets and to
 * the player's position. Each test that touches GameWorld.player swaps in a fresh walker from
 * player() and puts the kept one back in finally, since the player is static. Packets are built
 * field by field, closed with finish and rewound, or made by the server-side Others and GameMap
 * helpers, then fed to GameWorld.dispatchPacket or GameScreen.handlePacket. Results are read back
 * through findActor, findNpc and gatherNodes, in pixels, where a tile is 16 pixels (<< 4).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import server.GameMap;
import server.Others;
import server.Role;

/** Others on the map: another player's packet-12 record, the NPC's proximity highlight, gathering. */
public class OthersTest {

    /**
     * The player in place before a test, restored in finally.
     */
    private Walker kept;

    @Before
    public void world() throws Exception {
        // Host starts the emulator only on its first call in the JVM, so calling it before every
        // test is cheap.
        Host.startGame();
    }

    /**
     * A walker with its own PlayerCharacter linked both ways and the first sprite, at pixel (x,
     * y); the tests use y 16, one tile down.
     */
    private static Walker player(int x, int y) {
        Walker w = new Walker((byte) 0);
        w.profile = new PlayerCharacter();
        w.profile.owner = w;
        w.sprite = GameWorld.sprites[0];
        w.x = x;
        w.y = y;
        return w;
    }

    @Test
    public void aStandingPlayerIsPlacedWhereHeWalksOn() throws Exception {
        kept = GameWorld.player;
        try {
            GameWorld.player = player(0, 16);
            GameWorld.enterMap(0, (short) 0, (short) 0, false, true);
            Role other = new Role(4711, "guest", "远客");
            // Tile (6, 3); Others.appears turns the role into a packet-12 record.
            other.x = 6;
            other.y = 3;
            Packet p = Others.appears(other);
            p.rewind();
            GameWorld.dispatchPacket(p);

            TaskItem item = GameWorld.findActor(4711);
            assertNotNull(item);
            assertEquals("远客", item.name);
            // standing: on column 6's left edge, y at the feet of row 3, as his walk points are
            assertEquals(6 << 4, item.x);
            assertEquals(4 << 4, item.y);
            assertTrue(item.needsRedraw);
            assertEquals(1, item.state);
            // op 3: he walks from there one step right, without a jump
            Packet walk = new Packet((short) 12);
            walk.writeByte((byte) 3);
            walk.writeInt(4711);
            walk.writeShort((short) (7 << 4));
            walk.writeShort((short) (4 << 4));
            walk.finish();
            walk.rewind();
            GameWorld.dispatchPacket(walk);
            // One update moves the actor by its speed toward the target, so x becomes 96 + speed.
            item.update(0L, null);
            assertEquals((6 << 4) + item.speed, item.x);
        } finally {
            GameWorld.player = kept;
        }
    }

    @Test
    public void theNpcIsHighlightedOnlyWithinItsRange() throws Exception {
        kept = GameWorld.player;
        try {
            Monster2 npc = new Monster2((byte) 2);
            npc.sprite = GameWorld.sprites[0];
            npc.x = 160;
            npc.y = 160;
            npc.alive = true;
            // cx is the NPC sprite's horizontal centre, and cy lies one tile below the NPC's y.
            int cx = npc.x + (npc.sprite.getWidth(0) >> 1);
            int cy = npc.y + GameWorld.tileSize;
            GameWorld.player = player(0, 0);
            int half = GameWorld.player.getWidth() >> 1;

            // 30 across and 40 down is 50 pixels away: the edge of the range, not inside it
            GameWorld.player.x = cx + 30 - half;
            GameWorld.player.y = cy + 40;
            npc.update();
            assertFalse(npc.highlighted);

            // 30 across and 39 down is about 49.2 pixels away (the square root of 900 + 1521),
            // which is inside the range.
            GameWorld.player.y = cy + 39;
            npc.update();
            assertTrue(npc.highlighted);

            // Straight above by 60 pixels, which is outside the range.
            GameWorld.player.x = cx - half;
            GameWorld.player.y = cy - 60;
            npc.update();
            assertFalse(npc.highlighted);
        } finally {
            GameWorld.player = kept;
        }
    }

    @Test
    public void packet1000BringsTheNpcWithItsKindWordsAndQuests() throws Exception {
        kept = GameWorld.player;
        try {
            GameWorld.player = player(0, 16);
            GameWorld.enterMap(0, (short) 0, (short) 0, false, true);
            Packet p = new Packet((short) 1000);
            p.writeByte((byte) 1);
            p.writeInt(321);
            // true: the position follows as tile bytes, column 8 and row 4, which the assertions
            // read as x 128 and y 80, one row lower at the feet.
            p.writeBoolean(true);
            p.writeByte((byte) 8);
            p.writeByte((byte) 4);
            p.writeByte((byte) 0);
            p.writeShort((short) 0);
            p.writeString("村长");
            p.writeBoolean(true);
            p.writeShort((short) 0);
            p.writeInt(321);
            p.writeByte((byte) 1);
            p.writeByte((byte) 2);
            p.writeString("年轻人，去东边看看吧。");
            p.writeByte((byte) 1);
            p.writeShort((short) 7);
            p.writeByte((byte) 2);
            p.writeString("初入江湖");
            p.finish();
            p.rewind();
            GameScreen.handlePacket(p);

            Monster2 npc = GameWorld.findNpc(321);
            assertNotNull(npc);
            assertEquals("村长", npc.name);
            assertEquals(8 << 4, npc.x);
            assertEquals(5 << 4, npc.y);
            assertEquals(321, npc.flags);
            assertTrue(npc.paused);
            assertEquals(2, npc.npcType);
            assertEquals("年轻人，去东边看看吧。", npc.dialogue);
            // the quest icon over the NPC is the highest priority of its list
            assertEquals(2, npc.highestStatus());
            assertEquals("初入江湖", npc.getSortedQuests()[0].title);
        } finally {
            GameWorld.player = kept;
        }
    }

    /** Packet 1000 may give a position in pixels: the row is the pixel row's tile, as with tile bytes. */
    @Test
    public void packet1000InPixelsKeepsTheRow() throws Exception {
        kept = GameWorld.player;
        try {
            GameWorld.player = player(0, 16);
            GameWorld.enterMap(0, (short) 0, (short) 0, false, true);
            Packet p = new Packet((short) 1000);
            p.writeByte((byte) 1);
            p.writeInt(322);
            // false: the position follows as pixel shorts (112, 80), and the NPC keeps y 80.
            p.writeBoolean(false);
            p.writeShort((short) (7 << 4));
            p.writeShort((short) (5 << 4));
            p.writeByte((byte) 0);
            p.writeShort((short) 0);
            p.writeString("野狼");
            p.writeBoolean(true);
            p.writeShort((short) 0);
            p.finish();
            p.rewind();
            GameScreen.handlePacket(p);
            assertEquals(5 << 4, GameWorld.findNpc(322).y);
        } finally {
            GameWorld.player = kept;
        }
    }

    /**
     * Stage text in scroll mode (Stage.startOverlay): key 5 turns its page and leaves it open. Each
     * sentence is a line of its own, so the 30 lines fill more than one page at any glyph width.
     */
    @Test
    public void keyFiveTurnsThePageOfLongStageText() throws Exception {
        StringBuffer text = new StringBuffer();
        // Thirty sentences, each on its own line.
        for (int i = 0; i < 30; i++) {
            text.append("年轻人，去东边看看吧。\n");
        }
        ScrollingText overlay = new ScrollingText(text.toString());
        overlay.setScrollMode();
        // Key 5 is tapped before a frame in which only the overlay updates; finished staying false
        // means the text is still open.
        GameWorld.canvas.handleKeyDown(Canvas.KEY_NUM5);
        GameWorld.canvas.handleKeyUp(Canvas.KEY_NUM5);
        GameWorld.beginFrame();
        overlay.update();
        GameWorld.endFrame();
        assertFalse(overlay.finished);
    }

    @Test
    public void aPlayerWhoLeavesIsTakenOffTheMap() throws Exception {
        kept = GameWorld.player;
        try {
            GameWorld.player = player(0, 16);
            GameWorld.enterMap(0, (short) 0, (short) 0, false, true);
            // Role 4712 appears with no position set; only its presence matters here.
            Packet p = Others.appears(new Role(4712, "guest2", "过客"));
            p.rewind();
            GameWorld.dispatchPacket(p);
            assertNotNull(GameWorld.findActor(4712));
            Packet leave = new Packet((short) 12);
            // Op 2 with the actor's id takes that actor off the map.
            leave.writeByte((byte) 2);
            leave.writeInt(4712);
            leave.finish();
            leave.rewind();
            GameWorld.dispatchPacket(leave);
            assertNull(GameWorld.findActor(4712));
        } finally {
            GameWorld.player = kept;
        }
    }

    @Test
    public void fireNextToAGatheringPointOfTheMapAsksToGatherIt() throws Exception {
        kept = GameWorld.player;
        try {
            GameWorld.player = player(0, 16);
            // The map reply for map 1 fills gatherNodes and gatherNames; this test reads the first
            // point.
            Packet p = GameMap.load(null).mapReply(null, 1);
            p.rewind();
            GameWorld.dispatchPacket(p);
            int[] node = GameWorld.gatherNodes[0];
            assertEquals("药草丛", GameWorld.gatherNames[0]);
            GameWorld.player.x = node[1] << 4;
            // + binds tighter than <<, so y is (node[2] + 1) << 4: the feet are on the row below
            // the point, in its column node[1].
            GameWorld.player.y = node[2] + 1 << 4;
            // talkToNpc is private and static, so it is invoked with a null target.
            Method talk = GameWorld.class.getDeclaredMethod("talkToNpc");
            talk.setAccessible(true);
            // State 1 should queue one question, and state 0, a point just gathered, should queue
            // none; the queue size is compared with the state.
            for (int state = 1; state >= 0; state--) {
                node[6] = state;
                UiTask.queue.removeAllElements();
                // FIRE stays down through the frame and is released afterwards.
                GameWorld.canvas.handleKeyDown(GameWorld.canvas.getKeyCode(Canvas.FIRE));
                GameWorld.beginFrame();
                talk.invoke(null);
                GameWorld.endFrame();
                GameWorld.canvas.handleKeyUp(GameWorld.canvas.getKeyCode(Canvas.FIRE));
                // the question (UiTask type 7); a point just gathered (state 0) is not offered
                assertEquals(state, UiTask.queue.size());
                assertTrue(state == 0 || ((UiTask) UiTask.queue.elementAt(0)).texts[0].startsWith("采集资源"));
            }
            UiTask.queue.removeAllElements();
        } finally {
            GameWorld.player = kept;
        }
    }
}
