/*
 * Drives packet 87, which adds or removes one player on the friend or black list, and packet 134,
 * which brings friends' online status, through GameScreen.handlePacket. The test then checks the
 * friends table, the contact list, the blacklist, chat filtering and the UI messages queued. Each
 * test starts and ends with all of these cleared and friendsLoaded false, and runs as a fresh
 * player with id 100. The last test reads the online contacts back out through script builtin
 * 12302.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Friends, contacts and the blacklist: packets 87 and 134 (GameScreen.handlePacket). */
public class FriendsTest {
    private Walker kept;

    @Before
    public void setUp() throws Exception {
        Host.startGame();
        kept = GameWorld.player;
        GameWorld.player = new Walker((byte) 0);
        GameWorld.player.name = "我";
        GameWorld.player.roleId = 100;
        clear();
    }

    @After
    public void tearDown() {
        GameWorld.player = kept;
        clear();
    }

    /**
     * The lists, chat and unread counts are static, so both setUp and tearDown empty them.
     */
    private static void clear() {
        GameWorld.friends.clear();
        GameWorld.contacts.removeAllElements();
        GameWorld.blacklist.clear();
        GameWorld.friendsLoaded = false;
        ChatMessage.clearAll();
        ChatMessage.resetUnread();
    }

    private static void handle(Packet p) {
        // Seals the packet and rewinds it so handlePacket reads from the first field.
        p.finish();
        p.rewind();
        GameScreen.handlePacket(p);
    }

    /** Packet 87 {id, list, name, flag}; an added friend also carries online, a short and, online, the level. */
    static void entry(int id, int list, String name, int flag, boolean online, int kind, int level) throws Exception {
        Packet p = new Packet((short) 87);
        p.writeInt(id);
        p.writeByte((byte) list);
        p.writeString(name);
        p.writeByte((byte) flag);
        // Only adding to list 1, the friend list, carries the status fields, and the level follows
        // only when online; removals and blacklist entries end after the flag.
        if (list == 1 && flag == 1) {
            p.writeBoolean(online);
            p.writeShort((short) kind);
            if (online) {
                p.writeShort((short) level);
            }
        }
        handle(p);
    }

    @Test
    public void friendIsAddedUpdatedAndRemovedWithItsContact() throws Exception {
        entry(200, 1, "张三", 1, true, 2, 15);
        // A friend row holds the name, the online text and the level as text.
        String[] row = (String[]) GameWorld.friends.get(new Integer(200));
        assertEquals("张三", row[0]);
        assertEquals("在线", row[1]);
        assertEquals("15", row[2]);
        assertEquals(1, GameWorld.contacts.size());
        Contact c = (Contact) GameWorld.contacts.elementAt(0);
        assertEquals(200, c.id);
        assertEquals("张三", c.name);
        assertEquals(1, c.status);
        assertEquals(15, c.level);
        assertEquals(1, TextUtil.countOf((byte) 1));

        // Packet 134: he went offline.
        Packet p = new Packet((short) 134);
        // Packet 134: a count, then for each friend the id, online flag and a short.
        p.writeByte((byte) 1);
        p.writeInt(200);
        p.writeBoolean(false);
        p.writeShort((short) 15);
        handle(p);
        // row was taken before this packet and still shows the change, so the status is updated in
        // that same array; the Contact object c also changes in place.
        assertEquals("离线", row[1]);
        assertEquals(0, c.status);
        assertTrue(GameWorld.friendsLoaded);

        // The same friend again replaces, never duplicates, his contact.
        entry(200, 1, "张三", 1, false, 2, 0);
        assertEquals(1, GameWorld.contacts.size());
        // Added while offline with no level sent, the contact's level is -1.
        assertEquals(-1, ((Contact) GameWorld.contacts.elementAt(0)).level);

        // Flag 2 removes the friend from both the table and the contact list.
        entry(200, 1, "张三", 2, false, 0, 0);
        assertNull(GameWorld.friends.get(new Integer(200)));
        assertEquals(0, GameWorld.contacts.size());
    }

    /** A later 134 that also names an id not in the table still updates and announces the friends in it. */
    @Test
    public void laterStatusNamingAnIdNotInTheTableUpdatesTheOthers() throws Exception {
        entry(200, 1, "张三", 1, true, 2, 15);
        // Marks the list as loaded so this 134 counts as a later one; the queue is emptied so only
        // its messages are counted.
        GameWorld.friendsLoaded = true;
        UiTask.queue.removeAllElements();
        Packet p = new Packet((short) 134);
        // Two entries: the unknown id 999 first, then friend 200 going offline.
        p.writeByte((byte) 2);
        p.writeInt(999);
        p.writeBoolean(true);
        p.writeShort((short) 9);
        p.writeInt(200);
        p.writeBoolean(false);
        p.writeShort((short) 15);
        handle(p);
        assertEquals("离线", ((String[]) GameWorld.friends.get(new Integer(200)))[1]);
        assertNull(GameWorld.friends.get(new Integer(999)));
        // A single message is queued, for 200; the unknown id adds neither a row nor a message.
        assertEquals(1, UiTask.queue.size());
        assertEquals("张三下线了", ((UiTask) UiTask.queue.elementAt(0)).items[0]);
        UiTask.queue.removeAllElements();
    }

    @Test
    public void blockedPlayerIsListedAndHisChatDroppedUntilUnblocked() throws Exception {
        // List 2 is the blacklist: the name is kept under the id, and no contact is made.
        entry(300, 2, "李四", 1, false, 0, 0);
        assertEquals("李四", GameWorld.blacklist.get(new Integer(300)));
        assertTrue(GameWorld.isBlocked(300));
        assertEquals(0, GameWorld.contacts.size());

        ChatTest.chat(300, "李四", -1, "广告", "");
        assertEquals(0, ChatMessage.channels[0].size());

        // Removing from list 2 unblocks, and the same sender's next line reaches tab 0.
        entry(300, 2, "李四", 2, false, 0, 0);
        assertTrue(!GameWorld.isBlocked(300));
        ChatTest.chat(300, "李四", -1, "你好", "");
        assertEquals(1, ChatMessage.channels[0].size());
    }

    /** Builtin 12302: the online contacts, wherever they stand in the list, after their count. */
    @Test
    public void onlineContactsPacketHoldsEveryOnlineContact() throws Exception {
        // The offline friend comes first in the list, so the packet must skip him and still take
        // the two after.
        entry(200, 1, "张三", 1, false, 2, 0);
        entry(201, 1, "王五", 1, true, 2, 12);
        entry(202, 1, "赵六", 1, true, 2, 14);
        ScriptVm vm = StageTest.scriptOf(new Stage("ui_friend", StageTest.builtStage("ui_friend"), null));
        // The builtin returns a handle that resolveObject turns into the Packet it built.
        Packet p = (Packet) vm.resolveObject(vm.dispatchBuiltin((short) 12302, new int[0]));
        p.rewind();
        assertEquals(2, p.readInt());
        for (int id = 201; id <= 202; id++) {
            assertEquals(id, p.readInt());
            assertEquals(id == 201 ? "王五" : "赵六", p.readString());
            // The fields after each name are read only to reach the next contact.
            p.readInt();
            p.readByte();
            p.readInt();
            p.readString();
        }
    }
}
