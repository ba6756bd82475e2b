package unnamed;

/**
 * Motion tables handed to the stage scripts by builtins 24626 and 24631. Every table has one row
 * per direction (0 up, 1 down, 2 left, 3 right) and one entry per animation frame. The X and Y
 * tables hold the step in pixels taken on that frame; idleFrames holds the sprite frame shown.
 * The steps follow the actors: 4 px a frame (Actor.speed) over the 8 frames of ACTION_WALK, twice
 * that over the 2 frames of ACTION_RUN.
 */
public final class Mover {
    public static final byte[][] walkX = {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
            {-4, -4, -4, -4, -4, -4, -4, -4}, {4, 4, 4, 4, 4, 4, 4, 4}};
    public static final byte[][] walkY = {{-4, -4, -4, -4, -4, -4, -4, -4}, {4, 4, 4, 4, 4, 4, 4, 4},
            {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * A run covers 16 px in its 2 frames, against 32 px over the 8 frames of a walk.
     */
    public static final byte[][] runX = {{0, 0}, {0, 0}, {-8, -8}, {8, 8}};
    public static final byte[][] runY = {{-8, -8}, {8, 8}, {0, 0}, {0, 0}};
    /**
     * A jump advances 4 px per frame in its direction. On Y the arc -6, -4, -2, 2, 4, 6 rises and
     * lands back on the same height, and is added to the vertical advance for up and down.
     */
    public static final byte[][] jumpX = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {-4, -4, -4, -4, -4, -4}, {4, 4, 4, 4, 4, 4}};
    /**
     * Up nets -24 px and down +24 px over the six frames, the same 4 px a frame as walking. Left
     * and right net 0 on Y.
     */
    public static final byte[][] jumpY = {{-10, -8, -6, -2, 0, 2}, {-2, 0, 2, 6, 8, 10}, {-6, -4, -2, 2, 4, 6}, {-6, -4, -2, 2, 4, 6}};
    /**
     * The standing frame of each direction (3 sprite frames per direction: stand, step, step).
     */
    public static final byte[][] idleFrames = {{0}, {3}, {6}, {9}};

    /**
     * Gives a whole set under the ids builtin 24626 uses: 0 walk, 4 run and 5 jump as {X, Y}
     * tables, 6 the idle frames. Any other id gives null.
     */
    public static final Object pathFor(int id) {
        // Ids 1 to 3 give null, and id 6 gives a byte[][] rather than an {X, Y} pair, so callers
        // must cast by id.
        switch (id) {
            case 0:
                return new byte[][][]{walkX, walkY};
            case 4:
                return new byte[][][]{runX, runY};
            case 5:
                return new byte[][][]{jumpX, jumpY};
            case 6:
                return idleFrames;
            default:
                return null;
        }
    }
}
