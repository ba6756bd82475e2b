/*
 * The reconnect screen is driven by hand: each test moves the screen's lastConnectTime into the
 * past and calls update(), then checks which screen GameWorld holds and what the screen sent. A
 * local ServerSocket stands in for the server, and its address and a stored account are put in
 * Settings before any screen is made, since the login is built from those settings. GameScreen's
 * connection, flags, attempt count and message queue are static and shared across tests, so both
 * @Before and @After reset them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.Link;

/**
 * Job 12: the reconnect screen (GameScreen type 5) driven by its own update: one login 5 s after the
 * screen was made, a fresh screen 65 s after that, and the return to the login stage with
 * "重新连接失败" after more than three attempts; and the loss of the link noticed at all.
 */
public class ReconnectTest {
    private ServerSocket server;

    @Before
    public void inTheWorld() throws Exception {
        Host.startGame();
        server = new ServerSocket(0);
        // With this timeout, a client that never connects makes accept throw instead of hanging
        // the test.
        server.setSoTimeout(5000);
        // Port 0 lets the system pick a free port, and the URL built from it is where the screen's
        // login goes.
        Settings.setObject("serverURL", "socket://127.0.0.1:" + server.getLocalPort());
        Settings.setObject("userName", "acc");
        Settings.setObject("password", "pw");
        Settings.setObject("roleName", "hero");
        GameScreen.connection = null;
        GameScreen.closing = false;
        GameScreen.connectionAlive = true;
        // The count starts at 0, so the first screen made counts as attempt 1.
        GameScreen.reconnectCount = 0;
        GameScreen.messageQueue.removeAllElements();
    }

    @After
    public void offline() throws Exception {
        // closing stays raised while the connection is closed, then drops so the next test starts
        // with it false.
        GameScreen.closing = true;
        if (GameScreen.connection != null) {
            GameScreen.connection.close();
        }
        GameScreen.connection = null;
        GameScreen.connectionAlive = false;
        GameScreen.closing = false;
        GameScreen.reconnectCount = 0;
        GameScreen.messageQueue.removeAllElements();
        // The screen is cleared and the loader is reset, because the fourth-attempt test leaves
        // ui_gamemenu loading.
        GameWorld.setScreen(null);
        ResourceLoader.releaseResource(null, 0);
        ResourceLoader.updateLoaded();
        server.close();
    }

    @Test
    public void logsInAgainWithTheStoredAccount5SecondsAfterTheScreenCame() throws Exception {
        GameScreen screen = new GameScreen((byte) 5, null);
        GameWorld.setScreen(screen);
        assertEquals(1, GameScreen.reconnectCount);
        assertTrue(screen.statusMessage.endsWith("第1次"));

        // 4900 ms is under the 5 s delay, so no login is tried yet; the 5100 ms below is past it.
        screen.lastConnectTime = System.currentTimeMillis() - 4900L;
        screen.update();
        assertFalse(screen.reconnectTried);

        screen.lastConnectTime = System.currentTimeMillis() - 5100L;
        screen.update();
        assertTrue(screen.reconnectTried);
        // This waits up to the 5 s timeout for the client's connection.
        Socket s = server.accept();
        Link link = new Link(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
        Link.Frame f;
        // Frames with no data are skipped until one carries packets.
        do {
            f = link.read();
        } while (f.data == null);
        Packet login = Link.packets(f)[0];
        assertEquals(9, login.msgId);
        // rewind puts the read position back at the first field; the fields are account, password
        // and role.
        login.rewind();
        assertEquals("acc", login.readString());
        assertEquals("pw", login.readString());
        assertEquals("hero", login.readString());
        s.close();
    }

    @Test
    public void aFreshScreenComes65SecondsAfterAnAttemptThatGotNoAnswer() throws Exception {
        GameScreen screen = new GameScreen((byte) 5, null);
        GameWorld.setScreen(screen);
        // Marking an attempt as made sends update into the wait for an answer instead of another
        // login.
        screen.reconnectTried = true;
        // 64000 ms is under 65 s, so the screen stays; 65100 ms below is past it and brings a new
        // type-5 screen, raising the count to 2.
        screen.lastConnectTime = System.currentTimeMillis() - 64000L;
        screen.update();
        assertSame(screen, GameWorld.currentScreen);

        screen.lastConnectTime = System.currentTimeMillis() - 65100L;
        screen.update();
        assertNotSame(screen, GameWorld.currentScreen);
        assertEquals(5, GameWorld.currentScreen.screenType);
        assertEquals(2, GameScreen.reconnectCount);
    }

    @Test
    public void moreThanThreeAttemptsReturnToTheLoginStageWithTheError() throws Exception {
        // Starting from 2, the third screen makes 3 attempts, which still wait; the fourth makes
        // 4, which is more than three.
        GameScreen.reconnectCount = 2;
        GameScreen third = new GameScreen((byte) 5, null);
        GameWorld.setScreen(third);
        third.update();
        assertSame("a third attempt still waits", third, GameWorld.currentScreen);

        GameScreen fourth = new GameScreen((byte) 5, null);
        GameWorld.setScreen(fourth);
        fourth.update();
        // Giving up clears the screen, marks the link dead, resets the count, starts loading the
        // login stage and queues packet -2 last.
        assertEquals(null, GameWorld.currentScreen);
        assertFalse(GameScreen.connectionAlive);
        assertEquals(0, GameScreen.reconnectCount);
        assertTrue(ResourceLoader.isLoading("ui_gamemenu"));
        Packet error = (Packet) GameScreen.messageQueue.lastElement();
        assertEquals(-2, error.msgId);
        error.rewind();
        assertEquals("重新连接失败", error.readString());
    }

    @Test
    public void theServerClosingTheLinkBringsTheReconnectScreen() throws Exception {
        // No screen is set, so any screen that appears comes from the lost link.
        GameWorld.setScreen(null);
        GameScreen.connect(Settings.getString("serverURL"));
        Socket s = server.accept();
        // Closing the accepted socket from the server side is the loss under test.
        s.close();
        Host.await(new Host.Condition() {
            public boolean holds() {
                return GameWorld.currentScreen != null;
            }
        });
        assertNotNull("the loss is noticed", GameWorld.currentScreen);
        assertEquals(5, GameWorld.currentScreen.screenType);
        // A count of 1 shows the loss started the first attempt.
        assertEquals(1, GameScreen.reconnectCount);
    }
}
