package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import pip.WuLin2MIDLet;

public class ActorTest {
    private GameWorld world;
    private byte[] blocked;

    /** An 8 x 8 map of free 16 px tiles. */
    @Before
    public void setUp() throws Exception {
        Host.start();
        if (WuLin2MIDLet.instance == null) {
            new WuLin2MIDLet();
        }
        world = GameWorld.canvas != null ? GameWorld.canvas : new GameWorld();
        GameWorld.tileShiftX = 4;
        GameWorld.tileShiftY = 4;
        GameWorld.tileSize = 16;
        GameWorld.mapWidth = 8;
        GameWorld.mapHeight = 8;
        GameWorld.spriteHeight = 16;
        GameWorld.targetId = -1;
        blocked = new byte[64];
        Field field = GameWorld.class.getDeclaredField("blocked");
        field.setAccessible(true);
        field.set(null, blocked);
    }

    @Test
    public void playerWalksPathToItsEnd() {
        Walker walker = new Walker((byte) 0);
        GameWorld.player = walker;
        walker.x = 16;
        walker.y = 32;
        walker.moveTo((short) 48, (short) 32);
        walker.moveTo((short) 48, (short) 80);
        walker.moveTo((short) 16, (short) 80);
        for (int i = 0; i < 500 && walker.path != null; i++) {
            walker.update(i, world);
        }
        assertNull(walker.path);
        assertEquals(16, walker.x);
        assertEquals(80, walker.y);
        assertEquals(0, walker.state);
    }

    @Test
    public void walkStopsAtBlockedCell() {
        blocked[1 * 8 + 4] = 1;
        Actor actor = new Actor((byte) 0) {
            public short getWidth() {
                return 16;
            }
        };
        actor.x = 0;
        actor.y = 32;
        boolean moved = true;
        for (int i = 0; i < 100 && moved; i++) {
            moved = actor.tryMoveTo(120, 32);
        }
        assertFalse(moved);
        assertEquals(48, actor.x);
        assertEquals(32, actor.y);
    }
}
