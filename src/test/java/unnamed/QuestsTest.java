package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** An NPC's quest list (packet 85, Monster2.getSortedQuests) and the player's quests (packet 86, TaskItem2). */
public class QuestsTest {
    private Walker kept;
    private Monster2 npc;

    @Before
    public void setUp() throws Exception {
        Host.startGame();
        // The shared player is swapped for a fresh level-10 one and put back in tearDown.
        kept = GameWorld.player;
        GameWorld.player = new Walker((byte) 0);
        GameWorld.player.profile = new PlayerCharacter();
        GameWorld.player.profile.owner = GameWorld.player;
        GameWorld.player.profile.level = 10;
        npc = new Monster2((byte) 2);
        npc.id = 901;
        npc.flags = 901;
        npc.name = "王五";
        npc.sprite = GameWorld.sprites[0];
        GameWorld.addNpc(npc);
        // Quests taken in an earlier test would change what queryState and addQuest return.
        GameWorld.quests.removeAllElements();
    }

    @After
    public void tearDown() {
        GameWorld.player = kept;
        // Undoes the pending id that the sorting test adds, so it hides nothing later.
        GameWorld.pendingIds.removeElement(new Short((short) 906));
        GameWorld.talkNpcId = -1;
        // Marks the NPC gone so a later frame takes it off the shared map.
        npc.alive = false;
    }

    private static void handle(Packet p) {
        // Sealed, then rewound so handlePacket reads the fields from the start.
        p.finish();
        p.rewind();
        GameScreen.handlePacket(p);
    }

    /** Packet 85 for the test NPC: {id, state, level, title} per quest, none repeatable. */
    private static void npcQuests(int[][] quests) throws Exception {
        Packet p = new Packet((short) 85);
        p.writeInt(901);
        p.writeByte((byte) quests.length);
        for (int i = 0; i < quests.length; i++) {
            p.writeShort((short) quests[i][0]);
            p.writeByte((byte) quests[i][1]);
            p.writeShort((short) quests[i][2]);
            p.writeBoolean(false);
            p.writeString("任务" + quests[i][0]);
        }
        handle(p);
    }

    /** Packet 86 for quest 950 of NPC 901 with one goal. */
    private static void questState(byte state, byte kind, String goal, int progress, int total, boolean finished)
            throws Exception {
        Packet p = new Packet((short) 86);
        p.writeShort((short) 950);
        p.writeInt(901);
        p.writeString("送信");
        p.writeByte(state);
        p.writeByte((byte) 1);
        p.writeByte(kind);
        p.writeInt(902);
        p.writeString(goal);
        p.writeInt(progress);
        p.writeInt(total);
        p.writeBoolean(finished);
        handle(p);
    }

    private static int[] keys(LoadableItem[] list) {
        int[] k = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            k[i] = list[i].key;
        }
        return k;
    }

    @Test
    public void npcListSortsNewFirstThenDoneThenTakenAndLeavesOutHiddenAndTooHigh() throws Exception {
        // While 906 is pending, quest 906 is left out of the sorted list.
        GameWorld.pendingIds.addElement(new Short((short) 906));
        npcQuests(new int[][] {
            { 905, 1, 1 }, { 903, 2, 5 }, { 904, 3, 1 }, { 902, 2, 25 },
            { 906, 2, 1 },   // hidden by a script (ItemTable.isExcluded)
            { 907, 2, 26 },  // new and more than 15 levels above the player's 10
            { 908, 1, 40 },  // taken: its level does not hide it
            { 901, 3, 1 } });
        // All eight stay stored, the left-out ones too; only getSortedQuests filters.
        assertEquals(8, npc.quests.size());
        assertEquals(901, ((LoadableItem) npc.quests.elementAt(0)).index);
        // State 2 first, then 3, then 1. 907 at level 26 is 16 above 10 and left out; 902 at 25 is
        // exactly 15 above and stays.
        int[] expected = { 902, 903, 901, 904, 905, 908 };
        int[] got = keys(npc.getSortedQuests());
        assertEquals(expected.length, got.length);
        for (int i = 0; i < got.length; i++) {
            assertEquals(expected[i], got[i]);
        }
        // the NPC's icon still counts what the list leaves out
        assertEquals(3, npc.highestStatus());
        // a new list replaces the old one
        npcQuests(new int[][] { { 903, 1, 5 } });
        // The single quest sent in the second list is the only one left.
        assertEquals(1, npc.getSortedQuests().length);
        assertEquals(1, npc.getSortedQuests()[0].state);
    }

    @Test
    public void takingCopiesTheOfferOnceAndGoalsPrintTheirProgress() throws Exception {
        npcQuests(new int[][] { { 950, 2, 3 } });
        GameWorld.talkNpcId = 901;
        // Before taking, the state comes from the talk NPC's offer: 2.
        assertEquals(2, GameWorld.queryState(950));
        // UiTask's offer calls addQuest twice: only the first takes the quest
        assertTrue(GameWorld.addQuest(950, null, false));
        assertFalse(GameWorld.addQuest(950, null, false));
        LoadableItem taken = GameWorld.getQuest((short) 950, false);
        assertEquals("任务950", taken.title);
        // Title and level come from the offer in packet 85.
        assertEquals(3, taken.level);
        assertEquals(1, GameWorld.queryState(950));

        // Cleared so lastElement below is the toast this packet queues.
        UiTask.queue.removeAllElements();
        questState((byte) 1, (byte) 1, "打狼", 1, 3, false);
        assertEquals(1, taken.goals.size());
        TaskItem2 goal = (TaskItem2) taken.goals.elementAt(0);
        assertEquals("打狼(1/3)", goal.toString());
        // the toast shows the goal as TaskItem2 prints it
        assertEquals("打狼(1/3)", ((String[]) ((UiTask) UiTask.queue.lastElement()).items)[0]);

        // The same goal sent again replaces the first one rather than adding a second.
        questState((byte) 3, (byte) 1, "打狼", 3, 3, true);
        assertEquals("打狼(3/3 完成)", ((TaskItem2) taken.goals.elementAt(0)).toString());
        assertEquals(1, taken.goals.size());
        assertEquals(3, GameWorld.queryState(950));

        // Kind 0 goals print no count, only the finished mark.
        questState((byte) 3, (byte) 0, "把信交给李四", 1, 1, true);
        assertEquals("把信交给李四(完成)", ((TaskItem2) taken.goals.elementAt(0)).toString());
        // Shared queues are emptied so later tests start with none.
        UiTask.queue.removeAllElements();
        GameWorld.questUpdates.removeAllElements();
    }

    @Test
    public void aTakenQuestChosenInTheNpcListShowsItsGoals() throws Exception {
        npcQuests(new int[][] { { 950, 1, 3 } });
        questState((byte) 1, (byte) 1, "打狼", 1, 3, false);
        // first met in 86 (as after a new login): the level comes from the NPC's offer
        assertEquals(3, GameWorld.getQuest((short) 950, false).level);
        UiTask.queue.removeAllElements();
        // tick is private; reflection runs one frame of the game loop.
        Method tick = GameWorld.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        // Set only for the frames below and cleared at the end.
        GameWorld.worldActive = true;
        GameWorld.talkNpcId = 901;
        tick.invoke(GameWorld.canvas);
        // With a talk NPC set, the first frame queues its quest list, type 16.
        assertEquals(16, ((UiTask) UiTask.queue.elementAt(0)).type);
        // fire chooses the quest: the list closes and the quest's goals show beside the NPC
        GameWorld.canvas.handleKeyDown(-5);
        // The key press takes effect inside a frame between beginFrame and endFrame.
        GameWorld.beginFrame();
        tick.invoke(GameWorld.canvas);
        GameWorld.endFrame();
        UiTask shown = (UiTask) UiTask.queue.elementAt(0);
        assertEquals(1, shown.type);
        // items[1] holds the text lines; the goal line comes last.
        String[] lines = (String[]) shown.items[1];
        assertEquals("打狼(1/3)", lines[lines.length - 1]);
        UiTask.queue.removeAllElements();
        GameWorld.worldActive = false;
    }

    /** The talk step is confirmed after its NPC has left the map: it closes. */
    @Test
    public void aStepConfirmedAfterItsNpcLeftCloses() throws Exception {
        UiTask.queue.removeAllElements();
        npc.paused = true;
        UiTask.showTaskStep(npc, "你好");
        Method tick = GameWorld.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        GameWorld.worldActive = true;
        // the NPC is gone: the next frame takes it off the map
        npc.alive = false;
        tick.invoke(GameWorld.canvas);
        // findNpc gives null once the frame has removed the NPC.
        assertNull(GameWorld.findNpc(901));
        GameWorld.worldActive = false;
        // fire confirms the step, as the next frame's dialog update does
        GameWorld.canvas.handleKeyDown(-5);
        GameWorld.beginFrame();
        UiTask.update(false);
        GameWorld.endFrame();
        assertEquals(0, UiTask.queue.size());
        // talkNpcId stays 901 after the step closes, though the NPC is gone.
        assertEquals(901, GameWorld.talkNpcId);
    }

    /** An NPC that never had a quest list loses none. */
    @Test
    public void removingAQuestFromAnNpcWithoutQuestsKeepsItWithout() {
        npc.removeQuest((short) 950);
        // With no list ever received, highestStatus stays -1 after a removal.
        assertEquals(-1, npc.highestStatus());
    }
}
