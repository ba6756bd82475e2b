package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ActorTest {
    private GameWorld world;
    private byte[] blocked;
    private Walker savedPlayer;

    /** An 8 x 8 map of free 16 px tiles. */
    @Before
    public void setUp() throws Exception {
        Host.startGame();
        world = GameWorld.canvas;
        // A shift of 4 gives 1 << 4 = 16 px tiles, which must agree with tileSize below.
        GameWorld.tileShiftX = 4;
        GameWorld.tileShiftY = 4;
        GameWorld.tileSize = 16;
        GameWorld.mapWidth = 8;
        GameWorld.mapHeight = 8;
        GameWorld.spriteHeight = 16;
        GameWorld.targetId = -1;
        // The 8 x 8 map is stored row by row, so cell (col, row) sits at row * 8 + col, 64 cells
        // in all.
        blocked = new byte[64];
        // The field is private and static, so it is set by reflection with a null target.
        Field field = GameWorld.class.getDeclaredField("blocked");
        field.setAccessible(true);
        field.set(null, blocked);
        // walker() replaces the shared player, so the old one is kept for tearDown.
        savedPlayer = GameWorld.player;
        // No key may stay held from an earlier test.
        GameWorld.clearKeys();
    }

    @After
    public void tearDown() {
        GameWorld.player = savedPlayer;
        GameWorld.clearKeys();
    }

    /** A walker with the placeholder body (16 px wide) standing with its feet at (x, y). */
    private Walker walker(int x, int y) {
        Walker walker = new Walker((byte) 0);
        walker.sprite = GameWorld.appearances[0];
        walker.x = x;
        walker.y = y;
        GameWorld.player = walker;
        return walker;
    }

    /**
     * Holds the key of a game action for some frames, each run as the world's loop runs it: the
     * frame's keys, the player's input, the player's update. Returns the action table of the last
     * frame the key was held.
     */
    private byte[][][] hold(int gameAction, int frames) {
        int code = world.getKeyCode(gameAction);
        world.handleKeyDown(code);
        for (int i = 0; i < frames; i++) {
            GameWorld.beginFrame();
            GameWorld.player.handleInput();
            GameWorld.player.update(i, world);
            GameWorld.endFrame();
        }
        // Read before the key goes up, since the release frame turns the player back to idle.
        byte[][][] action = GameWorld.player.action;
        world.handleKeyUp(code);
        // One more frame lets the input see the release.
        GameWorld.beginFrame();
        GameWorld.player.handleInput();
        GameWorld.endFrame();
        return action;
    }

    @Test
    public void playerWalksPathToItsEnd() {
        Walker walker = walker(16, 32);
        // Queued waypoints are walked in order: (16, 32) to (48, 32), then (48, 80), then (16,
        // 80).
        walker.moveTo((short) 48, (short) 32);
        walker.moveTo((short) 48, (short) 80);
        walker.moveTo((short) 16, (short) 80);
        // The bound ends the test if the path never clears.
        for (int i = 0; i < 500 && walker.path != null; i++) {
            walker.update(i, world);
        }
        assertNull(walker.path);
        assertEquals(16, walker.x);
        assertEquals(80, walker.y);
        assertEquals(0, walker.state);
    }

    @Test
    public void eachDirectionKeyWalksThatWay() {
        Walker walker = walker(48, 64);
        // the first frame turns the player, the next two walk 4 px each
        assertSame(Actor.ACTION_WALK, hold(Canvas.RIGHT, 3));
        // 48 + 2 frames x 4 px = 56.
        assertEquals(56, walker.x);
        // let go, he stands on the first frame of the right-facing row (frames 9 to 11)
        assertSame(Actor.ACTION_IDLE, walker.action);
        assertEquals(9, walker.currentFrame);
        hold(Canvas.DOWN, 3);
        assertEquals(72, walker.y);
        hold(Canvas.LEFT, 3);
        assertEquals(48, walker.x);
        hold(Canvas.UP, 3);
        assertEquals(64, walker.y);
        assertEquals(0, walker.state);
    }

    @Test
    public void heldKeyWalkStopsAtBlockedCell() {
        for (int row = 0; row < 8; row++) {
            // Column 4, x 64 to 79, is blocked on every row. A 16 px body stops at x 48, where its
            // right edge reaches 64.
            blocked[row * 8 + 4] = 1;
        }
        Walker walker = walker(0, 32);
        hold(Canvas.RIGHT, 40);
        assertEquals(48, walker.x);
        assertEquals(32, walker.y);
    }

    @Test
    public void heldKeyIntoACornerComesToRest() {
        // Row 0 and column 0 are walls, forming the top-left corner.
        for (int i = 0; i < 8; i++) {
            blocked[i] = 1;
            blocked[i * 8] = 1;
        }
        Walker walker = walker(16, 64);
        hold(Canvas.UP, 30);
        // Further presses against the wall must not shift the player sideways.
        int x = walker.x;
        hold(Canvas.UP, 1);
        assertEquals(x, walker.x);
        hold(Canvas.UP, 2);
        assertEquals(x, walker.x);
        assertEquals(32, walker.y);
    }
}
