/*
 * The tests drive the in-game menu through the real game loop: the shared canvas from
 * Host.startGame, the private GameWorld.tick reached by reflection and run between beginFrame and
 * endFrame, and key taps sent through handleKeyDown and handleKeyUp. Before each test, onTheMap
 * resets an 8x8 map and routes every sent packet into a fresh vector. A test opens the menu with
 * key code -6, moves down to an entry and fires, then checks the packets, flags and stages that
 * follow. The class points GameWorld.display at the host's Display and puts the old one back after
 * the last test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the in-game menu stage ui_mainmenu2 (built into the jar root) as the game loop reaches it:
 * the left soft key on the map opens it, an entry goes through StateAccess / GameWorld.execute to
 * GameScreen.handleMenuAction, a bound digit key runs its entry.
 */
public class MenuTest {
    /**
     * The game's single canvas, shared by all tests; its key handlers and tick are what the tests
     * drive.
     */
    private static GameWorld world;
    private static Method tick;
    /**
     * GameWorld's own display, kept so restore() can put it back once the class is done.
     */
    private static Display display;
    /**
     * Replaced before every test by Host.recordSent, so packets sent by an earlier test end up in
     * the old vector.
     */
    private static Vector sent;

    // entry indices in ui_mainmenu2
    private static final int CHAT = 0, REPLY = 1, CHAT_LOG = 2, MAP = 3, TITLE = 4, REST = 5, LEAVE_TEAM = 6,
            UNSTICK = 7, CHANGE_ROLE = 8, QUIT = 9, BIND = 15;

    @BeforeClass
    public static void host() throws Exception {
        Host.startGame();
        world = GameWorld.canvas;
        display = GameWorld.display;
        // setCurrent calls, such as those in chatEntriesOpenTheChat, now go to the headless
        // emulator's Display.
        GameWorld.display = Host.display;
        tick = GameWorld.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
    }

    /**
     * Clears the shared static state so that later test classes find no connection, no active
     * world and no screen.
     */
    @AfterClass
    public static void restore() {
        GameWorld.display = display;
        GameScreen.connection = null;
        GameWorld.worldActive = false;
        GameWorld.setScreen(null);
        ResourceLoader.releaseResource(null, 0);
        ResourceLoader.updateLoaded();
    }

    /** On an 8x8 map, player at tile (2, 2), no stage, screen or dialog open; sent packets kept. */
    @Before
    public void onTheMap() throws Exception {
        sent = Host.recordSent();
        ResourceLoader.releaseResource(null, 0);
        ResourceLoader.updateLoaded();
        // Emptied only after the resource calls, so any packet those calls send is not counted in
        // the test.
        sent.removeAllElements();
        UiTask.queue.removeAllElements();
        GameScreen.messageQueue.removeAllElements();
        GameWorld.setScreen(null);
        GameWorld.mapWidth = 8;
        GameWorld.mapHeight = 8;
        // The private blocked grid becomes 64 zero bytes: 8 by 8 tiles, all passable, indexed as
        // row * 8 + column.
        Field field = GameWorld.class.getDeclaredField("blocked");
        field.setAccessible(true);
        field.set(null, new byte[64]);
        // x 32 is tile column 2; y 48 sits at the player's feet, so its tile row is (48 - 1) >> 4
        // = 2, the row the unstick test blocks.
        GameWorld.player.x = 2 << 4;
        GameWorld.player.y = 3 << 4;
        GameWorld.player.path = null;
        GameWorld.worldActive = true;
        GameWorld.inputLocked = false;
        GameWorld.chatOpen = false;
        GameWorld.talkNpcId = -1;
        // Fresh hotkeys and no saved hotkeyCommand, so a binding made in
        // aBoundDigitKeyRunsItsEntry does not carry over into another test.
        GameWorld.hotkeys = new GameWorld.Hotkeys();
        Settings.remove("hotkeyCommand");
        GameWorld.clearKeys();
    }

    /**
     * One loop step: tick only runs inside the beginFrame and endFrame pair.
     */
    private static void frame() throws Exception {
        GameWorld.beginFrame();
        tick.invoke(world);
        GameWorld.endFrame();
    }

    /**
     * Both down and up are sent before one frame, so each call is one complete tap.
     */
    private static void press(int keyCode) throws Exception {
        world.handleKeyDown(keyCode);
        world.handleKeyUp(keyCode);
        frame();
    }

    /**
     * Scans ResourceLoader's private loaded list for a ui_mainmenu2 stage that is not disposed;
     * null means the menu is closed.
     */
    private static Stage menu() throws Exception {
        Field field = ResourceLoader.class.getDeclaredField("loaded");
        field.setAccessible(true);
        Vector loaded = (Vector) field.get(null);
        for (int i = 0; i < loaded.size(); i++) {
            Stage stage = (Stage) loaded.elementAt(i);
            if (stage.name.equals("ui_mainmenu2") && !stage.disposed) {
                return stage;
            }
        }
        return null;
    }

    /** Opens the menu with the left soft key, moves down to the entry and confirms it. */
    private static void choose(int entry) throws Exception {
        // Key code -6 is the left soft key; one more frame runs before the lookup, as in every
        // test that opens the menu.
        press(-6);
        frame();
        assertNotNull("the menu is open", menu());
        pick(entry);
    }

    /** In the list shown: moves down to the entry, confirms it and lets the stage run on. */
    private static void pick(int entry) throws Exception {
        assertNotNull("a list is shown", menu().animation);
        for (int i = 0; i < entry; i++) {
            // Entry N takes N presses of DOWN from the first entry: REST (5) takes five, and CHAT
            // (0) takes none.
            press(world.getKeyCode(Canvas.DOWN));
        }
        press(world.getKeyCode(Canvas.FIRE));
        frame();
    }

    /**
     * Searches from the newest packet backward, so the latest one with the id is returned; it is
     * rewound so reads start at its first field.
     */
    private static Packet sentPacket(int id) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            Packet p = (Packet) sent.elementAt(i);
            if (p.msgId == id) {
                p.rewind();
                return p;
            }
        }
        return null;
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndRightSoftKeyClosesIt() throws Exception {
        press(-6);
        frame();
        Stage stage = menu();
        assertNotNull(stage);
        // The list has 16 entries, and BIND (15) is the last.
        assertEquals(16, stage.animation.items.length);
        assertEquals("设置快捷键", stage.animation.items[BIND]);
        // Key code -7, the right soft key, disposes the stage, so menu() finds nothing.
        press(-7);
        frame();
        assertNull(menu());
        // the cached menu opens again
        press(-6);
        frame();
        assertNotNull(menu().animation);
    }

    @Test
    public void mapToggleSendsTheOptionsWithRequest141() throws Exception {
        boolean visible = GameWorld.mapVisible;
        short option = GameWorld.options[1];
        choose(MAP);
        Packet p = sentPacket(141);
        assertNotNull(p);
        assertEquals(!visible, GameWorld.mapVisible);
        // The option flips: 0 becomes 1, and any other value becomes 0.
        assertEquals(option == 0 ? 1 : 0, GameWorld.options[1]);
        assertNull(menu());
    }

    @Test
    public void restSendsPropertyRestNormal() throws Exception {
        choose(REST);
        Packet p = sentPacket(81);
        assertNotNull(p);
        // The first string of request 81 carries the command text.
        assertTrue(p.readString().startsWith("property rest normal "));
    }

    @Test
    public void changeTitleCountsTheClick() throws Exception {
        GameWorld.titleClicks = 0;
        choose(TITLE);
        assertEquals(1, GameWorld.titleClicks);
    }

    @Test
    public void chatEntriesOpenTheChat() throws Exception {
        choose(CHAT);
        assertTrue(GameWorld.chatOpen);
        GameWorld.chatOpen = false;
        GameWorld.display.setCurrent(world);
        choose(REPLY);
        assertTrue(GameWorld.chatOpen);
        GameWorld.display.setCurrent(world);
        choose(CHAT_LOG);
        assertEquals(11, GameWorld.currentScreen.screenType);
    }

    /** A script's list (ScriptVm's MenuItem, its digits offset by one): key 1 lies before its first entry. */
    @Test
    public void aDigitBeforeTheFirstEntryPicksNothing() throws Exception {
        MenuItem list = new MenuItem("选择", new Object[] {"甲", "乙"}, null, -1, -1, 0, (byte) 2, (byte) 1, 1, true, 1, 1);
        // Key 1 is tapped, then only the list's update runs inside the frame.
        world.handleKeyDown(Canvas.KEY_NUM1);
        world.handleKeyUp(Canvas.KEY_NUM1);
        GameWorld.beginFrame();
        list.update();
        GameWorld.endFrame();
        assertFalse(list.changed);
        assertEquals(0, list.selected);
    }

    @Test
    public void leaveTeamSendsRequest44() throws Exception {
        choose(LEAVE_TEAM);
        Packet p = sentPacket(44);
        assertNotNull(p);
        assertFalse(GameWorld.inTeam);
    }

    @Test
    public void unstickMovesThePlayerOffABlockedTile() throws Exception {
        // Blocks tile (2, 2), index 2 * 8 + 2 = 18, the tile under the player's feet.
        Field field = GameWorld.class.getDeclaredField("blocked");
        field.setAccessible(true);
        ((byte[]) field.get(null))[2 * 8 + 2] = 1;
        choose(UNSTICK);
        assertFalse(GameWorld.player.x == 2 << 4 && GameWorld.player.y == 3 << 4);
        // The tile the player now stands on is free, found with the same (y - 1) >> 4 row rule as
        // in onTheMap.
        assertEquals(0, ((byte[]) field.get(null))[((GameWorld.player.y - 1) >> 4) * 8 + (GameWorld.player.x >> 4)]);
    }

    @Test
    public void quitSavesWith55AndReturnsToTheLoginStage() throws Exception {
        // A marker that the quit packet must carry in its saved hotkey bytes.
        GameWorld.hotkeys.data[3] = 5;
        choose(QUIT);
        Packet p = sentPacket(55);
        assertNotNull(p);
        // The first short is skipped; the next two are the player's x of 32 and y of 48.
        p.readShort();
        assertEquals(2 << 4, p.readShort());
        assertEquals(3 << 4, p.readShort());
        byte[] saved = p.readBytes();
        assertEquals(5, saved[3]);
        assertTrue(p.readBoolean());
        assertFalse(GameWorld.worldActive);
        // Quitting starts loading ui_gamemenu.
        assertTrue(ResourceLoader.isLoading("ui_gamemenu"));
    }

    @Test
    public void changeRoleSavesAndOpensTheRoleList() throws Exception {
        // Starts from 0 so the test can see changing role set it to 1.
        Settings.setInt("enterRoleList", 0);
        choose(CHANGE_ROLE);
        assertNotNull(sentPacket(55));
        assertEquals(1, Settings.getInt("enterRoleList"));
        assertTrue(ResourceLoader.isLoading("ui_gamemenu"));
    }

    @Test
    public void aBoundDigitKeyRunsItsEntry() throws Exception {
        // BIND opens a second list; the test picks MAP there and then the second entry of the list
        // that follows, which stores MAP + 1 = 4 in data[1], the slot that key 1 then runs.
        choose(BIND);
        pick(MAP);
        pick(1);
        assertNull(menu());
        assertEquals(MAP + 1, GameWorld.hotkeys.data[1]);
        UiTask.queue.removeAllElements();
        boolean visible = GameWorld.mapVisible;
        press(Canvas.KEY_NUM1);
        frame();
        assertNotNull(sentPacket(141));
        assertEquals(!visible, GameWorld.mapVisible);
        assertNull(menu());
        // an unbound digit opens nothing
        press(Canvas.KEY_NUM3);
        frame();
        assertNull(menu());
    }
}
