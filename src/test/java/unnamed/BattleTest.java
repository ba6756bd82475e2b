/*
 * Duel and battle handling is driven through the client's own message path: a packet is built,
 * finished, copied into GameScreen.messageQueue and processed, while Host.recordSent collects
 * outgoing requests for the tests to read. GameWorld's static battle and follow fields, the
 * player, the UiTask queue and any loaded stages are shared across tests, so setUp resets them to
 * an idle level-12 player with no stages and tearDown restores the saved player and connection.
 * Busy cases expect exactly one request 63 and no prompt. Other tests run GameWorld's private tick
 * through reflection to follow a monster fight, and check deferred HP refreshes and a failing
 * settlement.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Duels and battles: the challenge prompt (60), the duel start (65) on stage ui_battle1, its end (67). */
public class BattleTest {
    /**
     * The player present after Host.startGame, put back in tearDown because each test swaps in its
     * own walker.
     */
    private Walker kept;
    /**
     * Taken before recording starts; tearDown restores it.
     */
    private Callback keptConnection;
    /**
     * Requests captured by Host.recordSent; the assertions count and read its elements in send
     * order.
     */
    private Vector sent;

    @Before
    public void setUp() throws Exception {
        Host.startGame();
        kept = GameWorld.player;
        // A fresh walker whose profile links back to it as owner, so challenge checks see level 12
        // and not the real player's data.
        GameWorld.player = new Walker((byte) 0);
        GameWorld.player.profile = new PlayerCharacter();
        GameWorld.player.profile.owner = GameWorld.player;
        GameWorld.player.profile.level = 12;
        keptConnection = GameScreen.connection;
        sent = Host.recordSent();
        // No stage may stay open from an earlier test, since anOpenStageAnswersBusy shows an open
        // stage turns a challenge into a busy reply.
        closeStages();
        UiTask.queue.removeAllElements();
        // -1 is the idle battle state; the tests use 50 and 52 for a battle in progress.
        GameWorld.battleState = -1;
        GameWorld.inBattle = false;
        GameWorld.followMode = 0;
        GameWorld.teamLeader = false;
    }

    @After
    public void tearDown() {
        closeStages();
        UiTask.queue.removeAllElements();
        GameWorld.battleState = -1;
        GameWorld.inBattle = false;
        GameWorld.followMode = 0;
        GameWorld.player = kept;
        GameScreen.connection = keptConnection;
    }

    private static void closeStages() {
        // Releases every stage, then runs updateLoaded before the next check.
        ResourceLoader.releaseResource(null, 0);
        ResourceLoader.updateLoaded();
    }

    /** A packet as it arrives from the server, through the queue the stages see first. */
    private static void arrive(Packet out) throws Exception {
        // finish completes data before it is copied, so the new Packet reads the whole message
        // from offset 0 as an incoming one.
        out.finish();
        GameScreen.messageQueue.addElement(new Packet(out.data, 0, out.data.length));
        GameScreen.processQueue();
    }

    /** Packet 60 as the server sends it: challenger 5001 "张三" level 9, bet 0, duel key 777. */
    private static Packet challenge() throws Exception {
        // Fields in order: challenger id, name, an int 16, level 9 as a short, bet 0, duel key
        // 777, then two flags; the prompt text starts with the name and this level.
        Packet p = new Packet((short) 60);
        p.writeInt(5001);
        p.writeString("张三");
        p.writeInt(16);
        p.writeShort((short) 9);
        p.writeInt(0);
        p.writeInt(777);
        p.writeBoolean(false);
        p.writeBoolean(true);
        return p;
    }

    private UiTask prompt() {
        // Scans the whole queue for the first task of type 10, the challenge prompt here; null
        // when none is queued.
        for (int i = 0; i < UiTask.queue.size(); i++) {
            UiTask t = (UiTask) UiTask.queue.elementAt(i);
            if (t.type == 10) {
                return t;
            }
        }
        return null;
    }

    /** The busy answer: request 63 {byte 0, reason, duel key}, and no prompt. */
    private void assertBusy() {
        assertNull(prompt());
        // Exactly one request, so the busy path sends nothing else.
        assertEquals(1, sent.size());
        Packet p = (Packet) sent.elementAt(0);
        assertEquals(63, p.msgId);
        // rewind moves reading back to the start of the payload before the fields are checked.
        p.rewind();
        assertEquals(0, p.readByte());
        assertEquals("我正忙,等会再打", p.readString());
        assertEquals(777, p.readInt());
    }

    @Test
    public void idlePlayerGetsThePrompt() throws Exception {
        arrive(challenge());
        UiTask t = prompt();
        assertNotNull(t);
        // The duel key from the packet is kept in params[4] for the answer the prompt sends later.
        assertEquals(777, t.params[4]);
        assertTrue(t.texts[0].startsWith("张三 9级"));
        // Nothing is sent until the player answers the prompt.
        assertEquals(0, sent.size());
    }

    @Test
    public void inBattleAnswersBusy() throws Exception {
        GameWorld.battleState = 52;
        arrive(challenge());
        assertBusy();
    }

    @Test
    public void aSecondChallengeWhileThePromptIsUpAnswersBusy() throws Exception {
        arrive(challenge());
        assertNotNull(prompt());
        UiTask first = prompt();
        arrive(challenge());
        // Still one task: the second challenge adds no prompt and leaves the first in place.
        assertEquals(1, UiTask.queue.size());
        assertEquals(first, prompt());
        assertEquals(1, sent.size());
        assertEquals(63, ((Packet) sent.elementAt(0)).msgId);
    }

    @Test
    public void followingAnotherLeaderAnswersBusyButTheLeaderIsAsked() throws Exception {
        GameWorld.followMode = 1;
        arrive(challenge());
        assertBusy();
        // Cleared so the leader case is counted from zero.
        sent.removeAllElements();
        GameWorld.teamLeader = true;
        arrive(challenge());
        assertNotNull(prompt());
        assertEquals(0, sent.size());
    }

    @Test
    public void anOpenStageAnswersBusy() throws Exception {
        ResourceLoader.load("ui_pk", true);
        assertTrue(ResourceLoader.hasStages());
        arrive(challenge());
        assertBusy();
    }

    /** 65 loads ui_battle1, the stage takes the rounds (66) and acts on fire; 67 ends it. */
    @Test
    public void duelRunsOnTheBattleStageAndEndsBackOnTheMap() throws Exception {
        GameWorld.battleState = 52;
        // Battle id 3, a byte 2, two combatants each as id, name, level and two ints, then a
        // closing id; the id 3 reappears in request 66.
        Packet start = new Packet((short) 65);
        start.writeInt(3);
        start.writeByte((byte) 2);
        start.writeInt(5002);
        start.writeString("李四");
        start.writeShort((short) 12);
        start.writeInt(110);
        start.writeInt(220);
        start.writeInt(5001);
        start.writeString("张三");
        start.writeShort((short) 9);
        start.writeInt(190);
        start.writeInt(190);
        start.writeInt(5002);
        arrive(start);
        assertTrue(GameWorld.inBattle);
        // A duel sets "0|-1", where the monster fight below sets "1|0".
        assertEquals("0|-1", Settings.getString("ui_parameter"));
        assertTrue(ResourceLoader.isLoading("ui_battle1"));

        // Fire on the player's turn sends request 66 {battle id, 0 = attack}.
        GameWorld.canvas.handleKeyDown(-5);
        GameWorld.beginFrame();
        ResourceLoader.updateLoaded();
        GameWorld.endFrame();
        GameWorld.canvas.handleKeyUp(-5);
        assertEquals(1, sent.size());
        Packet act = (Packet) sent.elementAt(0);
        assertEquals(66, act.msgId);
        act.rewind();
        assertEquals(3, act.readInt());
        assertEquals(0, act.readByte());

        // The round is the stage's: GameScreen does not see it.
        Packet round = new Packet((short) 66);
        round.writeInt(-1);
        round.writeInt(110);
        round.writeInt(0);
        round.writeString("李四 获胜！");
        round.finish();
        // Kept so dirty can be read afterwards; true shows the battle stage took the round.
        Packet in = new Packet(round.data, 0, round.data.length);
        GameScreen.messageQueue.addElement(in);
        GameScreen.processQueue();
        assertTrue(in.dirty);

        Packet over = new Packet((short) 67);
        arrive(over);
        // One more updateLoaded before checking that ui_battle1 is gone.
        ResourceLoader.updateLoaded();
        assertFalse(GameWorld.inBattle);
        assertEquals(-1, GameWorld.battleState);
        assertFalse(ResourceLoader.isLoading("ui_battle1"));
    }

    /** The map's monster (packet 11) that reaches the player loads ui_battle1 for its fight, which asks for it (46). */
    @Test
    public void monsterThatReachesThePlayerStartsItsBattle() throws Exception {
        // The real player is used here because the map reply places it.
        GameWorld.player = kept;
        // the stand-in's map: the wolf of npcs.txt starts on tile (15, 9); the player a tile left of it
        arrive(server.GameMap.load(null).mapReply(null, 1));
        // With 16 px tiles (shift 4) this is pixel 224, 160, beside the wolf.
        GameWorld.player.x = 14 << 4;
        GameWorld.player.y = 10 << 4;
        Method tick = GameWorld.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        // Up to 100 ticks 10 ms apart, about one second, for the wolf to reach the player.
        for (int i = 0; i < 100 && !ResourceLoader.isLoading("ui_battle1"); i++) {
            tick.invoke(GameWorld.canvas);
            Thread.sleep(10);
        }
        assertEquals("1|0", Settings.getString("ui_parameter"));
        tick.invoke(GameWorld.canvas);
        // the wolf then rests for its respawn time: reaching the player again starts no fight
        UiTask.queueBattle(0);
        assertNull(UiTask.findByType(5));
        // With cooldowns cleared and the world reset, the last request is 46 for monster 0.
        GameWorld.spawnCooldowns.clear();
        GameWorld.resetWorld();
        Packet ask = (Packet) sent.lastElement();
        assertEquals(46, ask.msgId);
        ask.rewind();
        assertEquals(0, ask.readInt());
    }

    /** A map with more monsters than eight runs its frames (the stand-in's wolf nine times). */
    @Test
    public void aMapOfNineMonstersRunsItsFrames() throws Exception {
        GameWorld.player = kept;
        server.GameMap map = server.GameMap.load(null);
        byte[] wolf = server.Others.monsterBlock();
        ByteArrayOutputStream nine = new ByteArrayOutputStream();
        nine.write(9);
        for (int i = 0; i < 9; i++) {
            // Each copy drops the block's first byte; the single 9 written above counts the whole
            // list.
            nine.write(wolf, 1, wolf.length - 1);
        }
        Packet p = new Packet((short) 11);
        // Header shorts 1 and 1, a byte 1, the size, and two all-zero width × height layers.
        p.writeShort((short) 1);
        p.writeShort((short) 1);
        p.writeByte((byte) 1);
        p.writeShort((short) map.width);
        p.writeShort((short) map.height);
        p.writeBytes(new byte[map.width * map.height]);
        p.writeBytes(new byte[map.width * map.height]);
        p.writeBytes(nine.toByteArray());
        // A trailing zero byte ends the packet after the monster list.
        p.writeBytes(new byte[] { 0 });
        arrive(p);
        GameWorld.player.x = 2 << 4;
        GameWorld.player.y = 2 << 4;
        Method tick = GameWorld.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        tick.invoke(GameWorld.canvas);
        // All nine monsters get a battle entry, more than eight.
        assertEquals(9, GameWorld.battleEntries.length);
    }

    /** HP/MP refreshes (3001) are left out while a battle runs and applied after it. */
    @Test
    public void hpRefreshWaitsForTheEndOfTheBattle() throws Exception {
        GameWorld.battleState = 52;
        // values[23] is the field the refresh of -5 changes.
        int before = GameWorld.player.profile.values[23];
        // Ignored while battleState is 52.
        arrive(hpRefresh(-5));
        assertEquals(before, GameWorld.player.profile.values[23]);
        arrive(new Packet((short) 67));
        assertEquals(-1, GameWorld.battleState);
        before = GameWorld.player.profile.values[23];
        arrive(hpRefresh(-5));
        // Once 67 has reset the state, the same refresh lowers the value by 5.
        assertEquals(before - 5, GameWorld.player.profile.values[23]);
    }

    /** A settlement that fails still resets the battle state and leaves the screen. */
    @Test
    public void failedSettlementResetsTheBattleState() throws Exception {
        // Saved so the finally block puts them back even if settlement throws.
        short[] options = GameWorld.options;
        GameWorld.battleState = 50;
        // A screen is set so leaving it shows as currentScreen becoming null.
        GameWorld.setScreen(new GameScreen((byte) 2, null));
        // Without options the settlement fails.
        GameWorld.options = null;
        try {
            GameScreen.settleBattle();
        } finally {
            GameWorld.options = options;
        }
        assertEquals(-1, GameWorld.battleState);
        assertNull(GameWorld.currentScreen);
    }

    private static Packet hpRefresh(int delta) throws Exception {
        Packet p = new Packet((short) 3001);
        // The delta and a second 0 as an int array, then a false flag.
        p.writeIntArray(new int[] { delta, 0 });
        p.writeBoolean(false);
        return p;
    }
}
