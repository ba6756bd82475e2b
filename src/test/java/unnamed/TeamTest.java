/*
 * Feeds team packets to GameScreen.handlePacket as if the server had sent them, and checks the
 * team state that GameWorld keeps in static fields. Each test calls world(roleId) first to reset
 * that shared state and to start recording what the client sends. The @After method clears the
 * team, the queue, the actors and the connection again. One test follows a leader through packets
 * 39, 42 and 44. The other follows an invited member through 40, the key press that sends 41, then
 * 42, 44, the walk packet 12 and the leader leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import pip.WuLin2MIDLet;

/** The team packets (39 to 44) as GameScreen.handlePacket and GameWorld keep the team. */
public class TeamTest {
    /**
     * Static and built only once, because GameWorld keeps its state in static fields that each
     * test resets instead of rebuilding.
     */
    private static GameWorld world;
    /**
     * The packets the client sends through the recording connection; tests read the last element
     * to see the request a key press produced.
     */
    private static Vector sent;

    private static final int LEADER = 100;
    private static final int MEMBER = 200;
    /**
     * The team id carried by every team packet the tests build; the packet 41 reply must echo it.
     */
    private static final int TEAM = 5;

    /** The canvas, a connection that keeps what is sent, the player as role id, no team. */
    private static synchronized GameWorld world(int roleId) throws Exception {
        Host.start();
        if (WuLin2MIDLet.instance == null) {
            new WuLin2MIDLet();
        }
        if (world == null) {
            world = new GameWorld();
        }
        // Cleared so that the last element is always a packet sent during the current test.
        sent = Host.recordSent();
        sent.removeAllElements();
        UiTask.queue.removeAllElements();
        GameWorld.clearKeys();
        // Drops any team left from a previous test, so each test starts outside a team.
        GameWorld.leaveTeam();
        // Whether the player is the leader or the member in the packets below depends only on this
        // id.
        GameWorld.player.roleId = roleId;
        GameWorld.player.path = null;
        GameWorld.player.setMode((byte) 0, true);
        GameWorld.battleState = -1;
        GameWorld.frameTime = 0L;
        GameWorld.actors.removeAllElements();
        GameWorld.actorTable.clear();
        return world;
    }

    /**
     * The fields are static, so a failed assertion would otherwise leave a team, queued tasks or a
     * connection for the next test.
     */
    @After
    public void noTeamNoConnection() {
        GameWorld.leaveTeam();
        UiTask.queue.removeAllElements();
        GameWorld.actors.removeAllElements();
        GameWorld.actorTable.clear();
        GameWorld.player.path = null;
        GameScreen.connection = null;
    }

    /** A packet as it arrives from the server, handled by the client. */
    private static void arrive(Packet out) throws Exception {
        // finish completes the outgoing packet; rebuilding it from its byte array reads it the way
        // a received packet is read.
        out.finish();
        GameScreen.handlePacket(new Packet(out.data, 0, out.data.length));
    }

    /** Packet 42: the leader, then the member, both following. */
    private static Packet memberList() throws Exception {
        // Layout: team id, entry count, then per entry an int id, a byte and a name; the count of
        // 2 must match the entries that follow, leader first.
        Packet p = new Packet((short) 42);
        p.writeInt(TEAM);
        p.writeByte((byte) 2);
        p.writeInt(LEADER);
        p.writeByte((byte) 1);
        p.writeString("甲");
        p.writeInt(MEMBER);
        p.writeByte((byte) 1);
        p.writeString("乙");
        return p;
    }

    /**
     * Packet 44: team id, role id, result byte; in these tests 2 removes that role and 1 on the
     * player makes it follow.
     */
    private static Packet change(int id, int res) throws Exception {
        Packet p = new Packet((short) 44);
        p.writeInt(TEAM);
        p.writeInt(id);
        p.writeByte((byte) res);
        return p;
    }

    @Test
    public void leaderKeepsTheMemberListThroughJoinAndLeave() throws Exception {
        world(LEADER);
        Packet made = new Packet((short) 39);
        made.writeInt(TEAM);
        arrive(made);
        assertTrue(GameWorld.inTeam);
        assertTrue(GameWorld.teamLeader);
        assertEquals(LEADER, GameWorld.leaderId);
        // Packet 39 alone already lists the creator, with rank 2.
        assertEquals(2, GameWorld.findTeamMember(LEADER).teamRank);
        // a new leader may invite (the chat log offers 邀请入队)
        assertTrue(GameWorld.canInviteTeam);

        arrive(memberList());
        TaskItem member = GameWorld.findTeamMember(MEMBER);
        assertNotNull(member);
        assertEquals(1, member.teamRank);
        assertTrue(member.enabled);
        assertTrue(GameWorld.teamLeader);
        assertEquals(LEADER, GameWorld.leaderId);

        // A member leaving removes only that member; the leader's team and flags stay.
        arrive(change(MEMBER, 2));
        assertNull(GameWorld.findTeamMember(MEMBER));
        assertNotNull(GameWorld.findTeamMember(LEADER));
        assertTrue(GameWorld.inTeam);
        assertTrue(GameWorld.teamLeader);
    }

    @Test
    public void invitedPlayerAnswersForTheTeamJoinsFollowsAndIsDissolvedWithItsLeader() throws Exception {
        GameWorld w = world(MEMBER);
        Packet invite = new Packet((short) 40);
        invite.writeInt(TEAM);
        invite.writeInt(LEADER);
        invite.writeString("甲");
        invite.writeInt(0);
        arrive(invite);
        // The invite queues a task of type 11 at index 0, which holds because world() emptied the
        // queue.
        assertEquals(11, ((UiTask) UiTask.queue.elementAt(0)).type);

        // key 1 accepts: request 41 carries the inviting team's id
        w.handleKeyDown(Canvas.KEY_NUM1);
        w.handleKeyUp(Canvas.KEY_NUM1);
        // The key is only acted on inside a frame: UiTask.update runs between beginFrame and
        // endFrame and sends the reply.
        GameWorld.beginFrame();
        UiTask.update(false);
        GameWorld.endFrame();
        Packet answer = (Packet) sent.lastElement();
        assertEquals(41, answer.msgId);
        // Rewound to read the body from its start: the team id, then byte 0 after key 1.
        answer.rewind();
        assertEquals(TEAM, answer.readInt());
        assertEquals(0, answer.readByte());

        arrive(memberList());
        assertTrue(GameWorld.inTeam);
        assertFalse(GameWorld.teamLeader);
        // Joining alone does not start following; followMode stays 0 until packet 44 with result
        // 1.
        assertEquals(0, GameWorld.followMode);
        assertEquals(LEADER, GameWorld.leaderId);
        assertEquals(2, GameWorld.findTeamMember(LEADER).teamRank);
        assertEquals(1, GameWorld.findTeamMember(MEMBER).teamRank);

        arrive(change(MEMBER, 1));
        assertEquals(1, GameWorld.followMode);
        assertEquals(5, GameWorld.player.state);

        // the leader walks: the member's path gets his point
        Packet walk = new Packet((short) 12);
        // Packet 12 here: a byte 3, the mover's id, then x 64 and y 48 as shorts.
        walk.writeByte((byte) 3);
        walk.writeInt(LEADER);
        walk.writeShort((short) 64);
        walk.writeShort((short) 48);
        arrive(walk);
        assertEquals(64, GameWorld.findTeamMember(LEADER).x);
        Vector path = GameWorld.player.path;
        assertNotNull(path);
        // A path point packs both coordinates: 64 << 16 | 48 = 4194304 + 48 = 4194352.
        assertEquals((64 << 16) | 48, ((Integer) path.lastElement()).intValue());

        // Result 2 for the leader dissolves the team for the member: followMode is reset and both
        // entries are gone.
        arrive(change(LEADER, 2));
        assertFalse(GameWorld.inTeam);
        assertEquals(0, GameWorld.followMode);
        assertNull(GameWorld.findTeamMember(LEADER));
        assertNull(GameWorld.findTeamMember(MEMBER));
    }
}
