/*
 * Tests the chat path from both ends: packet 72 built by hand and fed to GameScreen.handlePacket,
 * and the chat form's Send command sending request 72 through a stub connection. Each test starts
 * with a fresh player (id 100, name 我), empty chat channels and unread counts, an empty blacklist
 * and no recent contacts, and tearDown puts back the player and connection it saved. Most checks
 * read the static ChatMessage.channels tabs through newest(). Other tests drive a type-11
 * GameScreen's MessagePanel frame by frame with logFrame, or call GameWorld's private draw by
 * reflection to check the overlay of arriving lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Chat: packet 72 into ChatMessage channels (GameScreen.handlePacket), the chat form's request 72. */
public class ChatTest {
    /**
     * Shared static state that setUp replaces; tearDown restores both so later test classes find
     * the game as it was.
     */
    private Walker kept;
    private Callback keptConnection;

    @Before
    public void setUp() throws Exception {
        Host.startGame();
        // Keeps a display that is already set and fills it from Host only when none is.
        if (GameWorld.display == null) {
            GameWorld.display = Host.display;
        }
        kept = GameWorld.player;
        keptConnection = GameScreen.connection;
        // Id 100 and name 我 are the sender id and name the whisper tests use to play the player's
        // own echo.
        GameWorld.player = new Walker((byte) 0);
        GameWorld.player.name = "我";
        GameWorld.player.roleId = 100;
        // Cleared in both setUp and tearDown, because channels, unread counts and contacts are
        // static and would carry lines between tests.
        ChatMessage.clearAll();
        ChatMessage.resetUnread();
        GameWorld.blacklist.clear();
        GameWorld.recentContacts.removeAllElements();
    }

    @After
    public void tearDown() {
        GameWorld.player = kept;
        GameScreen.connection = keptConnection;
        GameWorld.blacklist.clear();
        GameWorld.recentContacts.removeAllElements();
        ChatMessage.clearAll();
        ChatMessage.resetUnread();
    }

    /** Packet 72 as the server sends it: sender id and name, channel, text, target, source type. */
    static void chat(int senderId, String sender, int channel, String text, String target) throws Exception {
        Packet p = new Packet((short) 72);
        p.writeInt(senderId);
        p.writeString(sender);
        p.writeInt(channel);
        p.writeString(text);
        p.writeString(target);
        // The final byte is the source type; every line here sends 0.
        p.writeByte((byte) 0);
        // finish seals the packet and rewind moves the read position back to the first field, so
        // handlePacket reads what was just written.
        p.finish();
        p.rewind();
        GameScreen.handlePacket(p);
    }

    private static ChatMessage newest(int tab) {
        Vector v = ChatMessage.channels[tab];
        // Element 0 is the newest line of the tab; an empty tab gives null instead of throwing.
        return v.size() == 0 ? null : (ChatMessage) v.elementAt(0);
    }

    @Test
    public void incomingLineLandsInItsChannelWithUnreadCount() throws Exception {
        // Channel -1 lands in tab 0, and a single line sets that tab's unread count to 16 while
        // tab 2 stays at 0.
        chat(200, "张三", -1, "大家好", "");
        ChatMessage world = newest(0);
        assertNotNull(world);
        assertEquals("大家好", world.text);
        assertEquals("[世] 张三：大家好", world.toString());
        assertEquals(16, ChatMessage.getUnread(0));
        assertEquals(0, ChatMessage.getUnread(2));

        chat(200, "张三", -5, "跟上", "");
        assertEquals("跟上", newest(2).text);
        assertEquals(16, ChatMessage.getUnread(2));
        // The channel -5 line went only to tab 2: tab 0 still holds just the first line.
        assertEquals(1, ChatMessage.channels[0].size());

        // Reading a tab (the chat log's getChannel(.., true)) clears its count only.
        ChatMessage.getChannel(ChatMessage.complement(-5), true);
        assertEquals(0, ChatMessage.getUnread(2));
        assertEquals(16, ChatMessage.getUnread(0));
    }

    @Test
    public void whisperIsSentAsNameAndTextAndShownFromEachSide() throws Exception {
        // One-element array so the anonymous connection can hand out the packet it was given;
        // handle returns 0 and sends nothing on.
        final Packet[] sent = new Packet[1];
        GameScreen.connection = new Callback() {
            public void close() { }
            public void start() { }
            public int handle(Packet packet) { sent[0] = packet; return 0; }
            public void reportTimeouts() { }
        };
        GameScreen screen = new GameScreen((byte) 2, null);
        screen.openChatWith(false, "李四");
        Form form = screen.chatForm;
        ((TextField) form.get(0)).setString("晚上 见");
        // Expected request: int 0, an empty string, channel -8, then the target name after a
        // slash, one space and the typed line, whose own space is kept.
        screen.commandAction(new Command("发送", Command.OK, 0), form);
        assertNotNull("request sent", sent[0]);
        assertEquals(72, sent[0].msgId);
        sent[0].rewind();
        assertEquals(0, sent[0].readInt());
        assertEquals("", sent[0].readString());
        assertEquals(-8, sent[0].readInt());
        assertEquals("/李四 晚上 见", sent[0].readString());

        // The server's echo to the sender names the target; the receiver's copy names the sender.
        chat(100, "我", 300, "晚上 见", "李四");
        assertEquals("[密] 你对李四说：晚上 见", newest(1).toString());
        chat(300, "李四", 100, "好的", "我");
        assertEquals("[密] 李四对你说：好的", newest(1).toString());
        assertEquals(16, ChatMessage.getUnread(1));
        // Only whispers from others make a whisper partner.
        assertEquals(1, GameWorld.recentContacts.size());
        assertEquals("李四", GameWorld.recentContacts.elementAt(0));
    }

    @Test
    public void emptyLineIsNotSentFromTheChannelForm() throws Exception {
        final Packet[] sent = new Packet[1];
        GameScreen.connection = new Callback() {
            public void close() { }
            public void start() { }
            public int handle(Packet packet) { sent[0] = packet; return 0; }
            public void reportTimeouts() { }
        };
        GameScreen screen = new GameScreen((byte) 2, null);
        screen.openChat(false);
        ((TextField) screen.chatForm.get(0)).setString("   ");
        screen.commandAction(new Command("发送", Command.OK, 0), screen.chatForm);
        // A line of spaces sends nothing, and chatForm is null afterwards, so the form is closed
        // all the same.
        assertEquals(null, sent[0]);
        assertEquals(null, screen.chatForm);
    }

    @Test
    public void blockedSenderIsDropped() throws Exception {
        // The blacklist is keyed by the sender id as an Integer; both the world line and the
        // whisper from 200 are dropped, with no unread count and no contact added.
        GameWorld.blacklist.put(new Integer(200), "张三");
        chat(200, "张三", -1, "广告", "");
        chat(200, "张三", 100, "悄悄话", "我");
        assertEquals(0, ChatMessage.channels[0].size());
        assertEquals(0, ChatMessage.channels[1].size());
        assertEquals(0, ChatMessage.getUnread(0));
        assertTrue(GameWorld.recentContacts.isEmpty());

        // A sender not on the list still gets through.
        chat(201, "王五", -1, "你好", "");
        assertEquals("你好", newest(0).text);
    }

    /** The recent whisper partners keep the last five, newest last. */
    @Test
    public void recentContactsKeepTheLastFive() throws Exception {
        // Six senders 人1..人6 whisper; with five kept, 人1 drops out and the list reads 人2..人6. 人2
        // again moves to the end, giving 人3, 人4, 人5, 人6, 人2.
        for (int i = 1; i <= 6; i++) {
            chat(200 + i, "人" + i, 100, "嗨", "我");
        }
        chat(202, "人2", 100, "又来", "我");
        assertEquals(5, GameWorld.recentContacts.size());
        assertEquals("人3", GameWorld.recentContacts.elementAt(0));
        assertEquals("人2", GameWorld.recentContacts.elementAt(4));
    }

    /** 频道发言 on a [区] line of the chat log opens the form on 地区, not on the channel used last. */
    @Test
    public void channelSpeechOnARegionLineOpensOnRegion() throws Exception {
        GameWorld.player.profile = new PlayerCharacter();
        // Channel 4 as the last one used, so opening on index 0 shows the region line wins over
        // it; the -2 line lands in tab 0.
        GameWorld.chatChannel = 4;
        chat(200, "张三", -2, "集合", "");
        GameScreen screen = new GameScreen((byte) 11, null);
        MessagePanel.activeTab = 0;
        // The selection is set directly instead of by key presses; buildMenu must run before
        // runMenuAction can find the menu item.
        screen.chatView.selectedMessage = newest(0);
        screen.chatView.buildMenu();
        screen.chatView.runMenuAction("频道发言");
        assertEquals(0, ((ChoiceGroup) screen.chatForm.get(1)).getSelectedIndex());
    }

    /** A line arriving on the map is drawn over it in its colours for 50 frames (GameWorld.draw). */
    @Test
    public void linesArrivingTogetherShowOverTheMapOneAfterTheOther() throws Exception {
        // draw is private, so it is reached by reflection and called on the shared canvas.
        Method draw = GameWorld.class.getDeclaredMethod("draw", Graphics.class);
        draw.setAccessible(true);
        boolean active = GameWorld.worldActive;
        GameWorld.worldActive = true;
        GameWorld.setScreen(null);
        GameWorld.player.sprite = GameWorld.appearances[0];
        // Both lines arrive before any frame, so the second waits in sentQueue behind the first.
        chat(200, "张三", -2, "集合", "");
        chat(201, "李四", -1, "来了", "");
        Image shot = Image.createImage(GameWorld.screenWidth, GameWorld.screenHeight);
        draw.invoke(GameWorld.canvas, shot.getGraphics());
        // The frame counter is moved on by hand rather than by drawing 49 frames; 49 frames after
        // the first draw the first line is still shown and its second colour is on the image.
        GameWorld.frameCount += 49;
        draw.invoke(GameWorld.canvas, shot.getGraphics());
        ChatMessage shown = (ChatMessage) ChatMessage.sentQueue.firstElement();
        assertEquals("[区] 张三：集合", shown.lines[0]);
        assertTrue(drawn(shot, shown.getColors()[1]));
        // The 50th frame retires the first line and puts the second at the head of the queue.
        GameWorld.frameCount += 1;
        draw.invoke(GameWorld.canvas, shot.getGraphics());
        assertEquals("[世] 李四：来了", ((ChatMessage) ChatMessage.sentQueue.firstElement()).lines[0]);
        GameWorld.frameCount += 50;
        // A fresh image, so pixels left from earlier frames cannot match the colour test.
        shot = Image.createImage(GameWorld.screenWidth, GameWorld.screenHeight);
        draw.invoke(GameWorld.canvas, shot.getGraphics());
        // worldActive is put back before the last assertions so it is restored even when they
        // fail.
        GameWorld.worldActive = active;
        assertTrue(ChatMessage.sentQueue.isEmpty());
        assertFalse(drawn(shot, shown.getColors()[1]));
    }

    /** One frame of the chat log (GameScreen type 11) as the game loop runs it; 0 presses no key. */
    private static void logFrame(MessagePanel log, Image shot, int keyCode) {
        // Down and up both come before beginFrame; a press released before the frame still counts
        // once, as GameWorldTest checks.
        if (keyCode != 0) {
            GameWorld.canvas.handleKeyDown(keyCode);
            GameWorld.canvas.handleKeyUp(keyCode);
        }
        GameWorld.beginFrame();
        log.update();
        log.paint(shot.getGraphics());
        GameWorld.endFrame();
    }

    /** Where the chat log's list area holds exactly ten lines, an eleventh line selected is scrolled to. */
    @Test
    public void lineSelectedBelowAnExactlyFilledLogIsScrolledTo() throws Exception {
        int height = GameWorld.screenHeight;
        MessagePanel log = new GameScreen((byte) 11, null).chatView;
        // Top of the list area: the header height less 3, plus the height of icon frame 2, plus 5.
        int listTop = GameScreen.headerHeight - 3 + GameWorld.iconSprite.getHeight(2) + 5;
        // Makes the screen just tall enough for ten rows of lineHeight below listTop plus the
        // height of icon frame 36 at the bottom.
        GameWorld.screenHeight = listTop + 10 * GameScreen.lineHeight + GameWorld.iconSprite.getHeight(36);
        try {
            for (int i = 0; i < 11; i++) {
                chat(200, "张三", -1, "第" + i + "句", "");
            }
            MessagePanel.activeTab = 0;
            Image shot = Image.createImage(GameWorld.screenWidth, GameWorld.screenHeight);
            for (int i = 0; i < 10; i++) {
                logFrame(log, shot, GameWorld.canvas.getKeyCode(Canvas.DOWN));
            }
            // A frame with no key lets update act on the last move; the selected eleventh line
            // must scroll the list by exactly one row.
            logFrame(log, shot, 0);
            assertEquals(1, log.scrollOffset);
        } finally {
            // screenHeight is static and shared, so it is restored even when an assertion fails.
            GameWorld.screenHeight = height;
        }
    }

    /** Left on the first tab of a scrolled chat log shows the last tab from its top, nothing selected. */
    @Test
    public void previousTabFromTheFirstShowsTheLastFromTheTop() throws Exception {
        // Twenty lines on tab 0, more than the list shows, so 15 presses down scroll it.
        for (int i = 0; i < 20; i++) {
            chat(200, "张三", -1, "第" + i + "句", "");
        }
        scrollThenWrap(0, Canvas.LEFT, 4);
    }

    /** Right on the last tab of a scrolled chat log shows the first tab from its top, nothing selected. */
    @Test
    public void nextTabFromTheLastShowsTheFirstFromTheTop() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Channel -7 with sender id 0 and an empty name lands in tab 4, the last tab.
            chat(0, "", -7, "第" + i + "条", "");
        }
        scrollThenWrap(4, Canvas.RIGHT, 0);
    }

    /** Scrolls the chat log's tab down, then presses the tab key that wraps round to the other end. */
    private static void scrollThenWrap(int tab, int action, int wrappedTab) throws Exception {
        MessagePanel log = new GameScreen((byte) 11, null).chatView;
        MessagePanel.activeTab = tab;
        Image shot = Image.createImage(GameWorld.screenWidth, GameWorld.screenHeight);
        // Fifteen presses down and a keyless frame must leave the list scrolled, or the reset
        // after the wrap would prove nothing.
        for (int i = 0; i < 15; i++) {
            logFrame(log, shot, GameWorld.canvas.getKeyCode(Canvas.DOWN));
        }
        logFrame(log, shot, 0);
        assertTrue(log.scrollOffset > 0);
        // The tab key that wraps past the end must switch tabs, reset the scroll to 0 and clear
        // the selection.
        logFrame(log, shot, GameWorld.canvas.getKeyCode(action));
        assertEquals(wrappedTab, MessagePanel.activeTab);
        assertEquals(0, log.scrollOffset);
        assertNull(log.selectedMessage);
    }

    private static boolean drawn(Image shot, int rgb) {
        // Reads every pixel of the image into one array, row after row.
        int[] px = new int[shot.getWidth() * shot.getHeight()];
        shot.getRGB(px, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        for (int i = 0; i < px.length; i++) {
            // The mask drops the alpha byte so only the red, green and blue values are compared.
            if ((px[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }
}
