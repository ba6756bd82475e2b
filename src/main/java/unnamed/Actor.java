package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything drawn on the map: position (x, and y at the bottom edge), the body sprite and
 * its frame animation, the overhead name, and movement along a path of points packed as
 * Integer((x << 16) | y).
 */
public class Actor {
    /**
     * Per-direction frame tables (up, down, left, right); a row is {frame, 0, lift}. A body sprite
     * holds three frames per direction in that order: standing, left step, right step. A positive
     * lift raises the body 2 px on that frame.
     */
    public static final byte[][][] ACTION_IDLE = frameTable(new byte[]{0}, false);
    /**
     * Eight rows make one stride. Each step frame is held for two ticks, with the standing frame
     * between the steps. Facing down this gives frames 4, 4, 3, 3, 5, 5, 3, 3, and the four step
     * rows carry the lift.
     */
    public static final byte[][][] ACTION_WALK = frameTable(new byte[]{1, 1, 0, 0, 2, 2, 0, 0}, true);
    /**
     * Running alternates the two step frames every tick with no standing frame between them, so a
     * stride takes a quarter of a walking one.
     */
    public static final byte[][][] ACTION_RUN = frameTable(new byte[]{1, 2}, true);
    /**
     * The attack rows never lift, not even on the step frames.
     */
    public static final byte[][][] ACTION_ATTACK = frameTable(new byte[]{1, 1, 2, 2}, false);
    /**
     * ACTION_DEAD and ACTION_HIDDEN hold the same rows as ACTION_IDLE but are separate arrays.
     * paint, moveTo and tryMoveTo tell actions apart by reference, so these tables must never be
     * shared or merged.
     */
    public static final byte[][][] ACTION_DEAD = frameTable(new byte[]{0}, false);
    /**
     * paint skips the actor entirely while this exact table is its action.
     */
    public static final byte[][][] ACTION_HIDDEN = frameTable(new byte[]{0}, false);
    /** Action ids as sent by the server and kept in moveAction. */
    public static final byte[][][][] ACTIONS = {ACTION_IDLE, ACTION_WALK, ACTION_RUN, ACTION_ATTACK, ACTION_DEAD, ACTION_HIDDEN};
    /** Current stage/instance id (packet 333). */
    public static int currentStage;

    public byte type;
    public short id;
    public String name;
    public byte state;
    public int x;
    public int y;
    public int speed;
    /** 0 up, 1 down, 2 left, 3 right. */
    public byte direction;
    /**
     * This is compared by reference with the ACTION_ tables, never by content.
     */
    public byte[][][] action;
    /** The current frame table (action[direction] or a table set by setFrame). */
    public byte[][] frames;
    public int frameIndex;
    /** The sprite frame drawn. */
    public byte currentFrame;
    /** Pixels the body is raised by on this frame. */
    public int poseOffset;
    public PipSprite sprite;
    /** Frame used for the width and hit box. */
    public short spriteId;
    public int textColor;
    public int textX;
    public int textY;
    /** The name is drawn at textX, textY while set. */
    public boolean highlighted;
    public boolean alive;
    public boolean active;
    public boolean visible;
    /** Overhead notice, dropped 10 s after lastUpdateTime by the subclasses' update. */
    public String pendingText;
    public long lastUpdateTime;
    public Vector path;
    public int pathIndex;
    public int pathStep;
    /** 0: closed loop (first point == last point), 1: back and forth. */
    public int pathLoopMode;
    /** 1 while walking between patrol points, 0 on arriving at one. */
    public int moveMode;
    /** Action id used while moveTo moves the actor. */
    public int moveAction;
    public short imageId;
    public short formState;
    public byte clanLeader;
    public byte clanFounder;
    public short clanId;
    public PipSprite clanIcon;
    public short titleId;
    public PipSprite titleIcon;

    /**
     * A new actor stands facing up (direction 0) with the idle table and steps 4 px at a time.
     * moveTo uses the walk action, and a back-and-forth path starts forward.
     */
    public Actor(byte type) {
        this.type = type;
        this.alive = true;
        this.visible = true;
        this.speed = 4;
        this.moveAction = 1;
        this.pathStep = 1;
        this.action = ACTION_IDLE;
        this.frames = ACTION_IDLE[0];
    }

    /**
     * Builds one row set per direction. For ACTION_WALK facing left (d = 2) the frames are 7, 7,
     * 6, 6, 8, 8, 6, 6.
     */
    private static byte[][][] frameTable(byte[] steps, boolean lift) {
        byte[][][] table = new byte[4][steps.length][];
        for (int d = 0; d < 4; d++) {
            for (int i = 0; i < steps.length; i++) {
                // d * 3 selects the direction's three frames. Lift is set only on step frames,
                // never on standing frame 0.
                table[d][i] = new byte[]{(byte) (d * 3 + steps[i]), 0, (byte) (lift && steps[i] != 0 ? 1 : 0)};
            }
        }
        return table;
    }

    /**
     * Advances the frame animation by one row.
     */
    public void update() {
        // With no rows, both the index and the drawn frame stay as they were.
        if (this.frames != null && this.frames.length > 0) {
            // setAction shows row 0, so the first tick after it already moves on to row 1.
            this.frameIndex++;
            if (this.frameIndex >= this.frames.length) {
                this.frameIndex = 0;
            }
            this.currentFrame = this.frames[this.frameIndex][0];
        }
    }

    /**
     * Per-tick update by the world loop; world is the one GameWorld.
     */
    public void update(long time, GameWorld world) {
        // The base actor only advances its frames here.
        update();
    }

    /**
     * Draws the current frame with its bottom left at (x, y) on the map, then the name at textX,
     * textY while highlighted and a pending notice above it.
     */
    public void paint(Graphics g) {
        // ACTION_HIDDEN is tested by reference.
        if (!this.visible || this.sprite == null || this.action == ACTION_HIDDEN) {
            return;
        }
        // y is the bottom edge, so the frame is anchored bottom-left, and subtracting poseOffset
        // raises it.
        this.sprite.drawFrame(g, this.currentFrame, this.x - GameWorld.cameraX, this.y - GameWorld.cameraY - this.poseOffset, Graphics.BOTTOM | Graphics.LEFT);
        g.setFont(GameScreen.defaultFont);
        // textX and textY are used as screen coordinates, with no camera offset applied.
        if (this.highlighted && this.name != null) {
            // Both 0 and -1 fall back to green 0xff00, so a name can never be drawn black.
            GameWorld.drawText(g, this.name, this.textX, this.textY, Graphics.BOTTOM | Graphics.LEFT, this.textColor == 0 || this.textColor == -1 ? 0xff00 : this.textColor, 0);
        }
        if (this.pendingText != null) {
            int w = GameScreen.defaultFont.stringWidth(this.pendingText);
            // Centres the notice over the sprite: a 40 px notice over a 24 px sprite starts 8 px
            // left of x. It sits one line above the name.
            GameWorld.drawText(g, this.pendingText, this.x - GameWorld.cameraX - ((w - getWidth()) >> 1), this.textY - GameScreen.lineHeight, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0);
        }
    }

    public short getWidth() {
        // Returns 0 without a sprite, so the centre arithmetic elsewhere then works from x itself.
        return this.sprite == null ? 0 : (short) this.sprite.getWidth(this.spriteId);
    }

    public int getFacing() {
        return this.direction;
    }

    /**
     * Direction of a step toward a point dx, dy away: horizontal first, then vertical.
     */
    private static byte stepDirection(int dx, int dy) {
        // Horizontal first, so a diagonal target is reached in an L: along x until aligned, then
        // along y.
        if (dx != 0) {
            return dx < 0 ? (byte) 2 : (byte) 3;
        }
        return dy < 0 ? (byte) 0 : (byte) 1;
    }

    /**
     * One step of speed toward (tx, ty), where tx is the target of the horizontal centre and ty
     * of the bottom edge. Moving uses action moveAction; arriving shows the idle action.
     */
    public void moveTo(int tx, int ty) {
        // The x target is compared with the centre and the y target with the feet. An odd width
        // rounds its half down.
        int dx = tx - (this.x + (getWidth() >> 1));
        int dy = ty - this.y;
        if (dx == 0 && dy == 0) {
            return;
        }
        byte dir = stepDirection(dx, dy);
        // The action restarts only on a turn or a change of action. Otherwise the frames run on
        // from step to step.
        if (dir != this.direction || this.action != ACTIONS[this.moveAction]) {
            this.direction = dir;
            setAction(ACTIONS[this.moveAction]);
        }
        if (dx != 0) {
            // min stops the last step from overshooting: at speed 4 with 3 px left, the actor
            // moves 3.
            this.x += dx < 0 ? -Math.min(this.speed, -dx) : Math.min(this.speed, dx);
        } else {
            this.y += dy < 0 ? -Math.min(this.speed, -dy) : Math.min(this.speed, dy);
        }
        // Idle is set in the same tick as the final step. A call made while already at the target
        // changes nothing.
        if (this.x + (getWidth() >> 1) == tx && this.y == ty) {
            setAction(ACTION_IDLE);
        }
    }

    /**
     * One step toward (tx, ty) as in moveTo, checked with the world's collision probe. Returns
     * false when the step is blocked.
     */
    public boolean tryMoveTo(int tx, int ty) {
        int dx = tx - (this.x + (getWidth() >> 1));
        int dy = ty - this.y;
        if (dx == 0 && dy == 0) {
            return true;
        }
        byte dir = stepDirection(dx, dy);
        // The walk action is used here whatever moveAction holds, and setAnimation keeps the frame
        // index on a turn.
        if (dir != this.direction || this.action == ACTION_IDLE) {
            setAnimation((byte) 1, dir, false);
        }
        // This is the step length along the one axis being moved.
        int dist = Math.min(this.speed, Math.abs(dx != 0 ? dx : dy));
        int sx = dir == 2 ? -dist : (dir == 3 ? dist : 0);
        int sy = dir == 0 ? -dist : (dir == 1 ? dist : 0);
        // The probed box is the walking box, h pixels above the feet, at the stepped position,
        // with the current position as the start.
        int h = GameWorld.spriteHeight;
        int allowed = GameWorld.canvas.probe(this.x + sx, this.y + sy - h, getWidth(), h, dir, dist, this.x, this.y - h);
        // A blocked step leaves the actor in place, but already turned and walking.
        if (allowed <= 0) {
            return false;
        }
        // allowed may be shorter than the step, so the actor goes only as far as the probe found
        // free.
        this.x += sx < 0 ? -allowed : (sx > 0 ? allowed : 0);
        this.y += sy < 0 ? -allowed : (sy > 0 ? allowed : 0);
        return true;
    }

    /**
     * Patrol: one step toward the current point of path; on arrival the next point is chosen, by
     * pathLoopMode, and moveMode drops to 0 for that tick.
     */
    public void stepPatrol() {
        // pathIndex must lie within path. Points hold the left edge and the feet.
        int point = ((Integer) this.path.elementAt(this.pathIndex)).intValue();
        // Half the width is added because moveTo compares the centre, so the left edge lands on
        // the point.
        int tx = (point >> 16) + (getWidth() >> 1);
        // x is the high 16 bits and y the low 16, so x must stay within 0..32767 and y within
        // 0..65535.
        int ty = point & 0xffff;
        // moveMode reads 1 while the step runs and drops to 0 only on arrival.
        this.moveMode = 1;
        moveTo(tx, ty);
        if (this.x + (getWidth() >> 1) == tx && this.y == ty) {
            this.moveMode = 0;
            if (this.pathLoopMode == 0) {
                this.pathIndex++;
                if (this.pathIndex >= this.path.size()) {
                    // Wraps to 1, not 0: in a closed loop the first point repeats the last, where
                    // the actor already stands.
                    this.pathIndex = 1;
                }
            } else {
                // The step turns around before it would leave the list. With 3 points, index 2 and
                // step 1, the step becomes -1 and the index goes to 1.
                if (this.pathIndex + this.pathStep < 0 || this.pathIndex + this.pathStep >= this.path.size()) {
                    this.pathStep = -this.pathStep;
                }
                this.pathIndex += this.pathStep;
            }
        }
    }

    /**
     * Appends tile (tx, ty) to path as a pixel point: left edge of the column, bottom of the row.
     */
    public void addPathPoint(byte tx, byte ty) {
        // With 16 px tiles (shift 4), tile (3, 5) becomes x 48, y 96, packed as 48 << 16 | 96. The
        // bottom of a row is the top of the next, the same feet position enterMap gives.
        this.path.addElement(new Integer(((tx << GameWorld.tileShiftX) << 16) | ((ty + 1) << GameWorld.tileShiftY)));
    }

    /**
     * Selects action id (0 idle, 1 walk, 2 run, 3 attack, 4 dead, 5 hidden); unknown ids idle.
     */
    public void setAction(int id) {
        setAction(ACTIONS[id >= 0 && id < ACTIONS.length ? id : 0]);
    }

    /**
     * Makes table the current action and restarts its frames in the current direction.
     */
    public void setAction(byte[][][] table) {
        // Reads the current direction, so set the direction first. The table needs rows for that
        // direction.
        this.action = table;
        this.frameIndex = 0;
        this.frames = table[this.direction];
        this.currentFrame = this.frames[0][0];
    }

    /**
     * Mode 0 stands, any other mode walks, facing dir. restart (or a change of action) starts the
     * frames over; otherwise the frame index carries on in the new direction.
     */
    public void setAnimation(byte mode, int dir, boolean restart) {
        // The direction is stored first because setAction and the table lookup both read it.
        this.direction = (byte) dir;
        byte[][][] table = mode == 0 ? ACTION_IDLE : ACTION_WALK;
        if (restart || this.action != table) {
            setAction(table);
        } else {
            // On a turn within the same action, the stride carries on.
            setFrame(table[this.direction]);
        }
    }

    public void applyFrame(int i) {
        // i must be an index of frames.
        this.frameIndex = i;
        this.currentFrame = this.frames[i][0];
    }

    public void setFrame(byte[][] table) {
        this.frames = table;
        // The index is kept when it fits, so a turn does not restart the stride. Going from walk's
        // 8 rows to a shorter table wraps it to 0.
        if (this.frameIndex >= table.length) {
            this.frameIndex = 0;
        }
        this.currentFrame = table[this.frameIndex][0];
    }

    /**
     * Follows path one step toward its next point; after the last point the path is dropped and
     * the actor stands.
     */
    public void stepAlongPath() {
        // path must not be null. It is nulled here at the end, so callers check it before calling
        // again.
        if (this.pathIndex >= this.path.size()) {
            this.path = null;
            setAnimation((byte) 0, this.direction, true);
            return;
        }
        int point = ((Integer) this.path.elementAt(this.pathIndex)).intValue();
        int tx = (point >> 16) + (getWidth() >> 1);
        int ty = point & 0xffff;
        moveTo(tx, ty);
        if (this.x + (getWidth() >> 1) == tx && this.y == ty) {
            // The next point is taken on the call after arriving.
            this.pathIndex++;
        }
    }

    /**
     * Back to the plain walking phase from the first frame, before a moving action is applied.
     */
    public void resetMotion() {
        this.moveAction = 1;
        this.frameIndex = 0;
    }

    /**
     * Keeps the pet one tile behind its owner and updates it.
     */
    public void attachChild(Tag pet) {
        // The pet goes one tile on the side opposite the facing, so facing up (0) puts it one tile
        // below.
        int d = GameWorld.tileSize;
        pet.x = this.x;
        pet.y = this.y;
        switch (this.direction) {
            case 0:
                pet.y += d;
                break;
            case 1:
                pet.y -= d;
                break;
            case 2:
                pet.x += d;
                break;
            case 3:
                pet.x -= d;
                break;
        }
        // The position is copied on every call, so the pet jumps along with its owner rather than
        // walking. Its own update runs after it is placed.
        pet.update();
    }
}
