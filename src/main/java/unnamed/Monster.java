/*
 * Holds one map monster read from a stream, draws it, and drives its chase of the player. load
 * fills position, flags, ranges, bounds, patrol path and waypoints. update patrols along the path,
 * if any, while chaseState is 0, chases the player while it is 1 and walks back to the saved start
 * point while it is 2. paint adds the name, tinted by level difference, when the player is near,
 * and the effect sprite while effectState is nonzero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {
    public byte level;
    /**
     * 0 is idle or patrolling, 1 is chasing the player and 2 is walking back to chaseX, chaseY.
     */
    public byte chaseState = 0;
    public short range;
    /**
     * chaseX and chaseY save the monster's centre x and its y when a chase starts; the return walk
     * and the snap-back use them.
     */
    public int chaseX;
    public int chaseY;
    public short attackRange;
    public boolean hostile;
    public int spawnId;
    /**
     * Tile rectangle of x, y, width and height that the player must be inside; all four zero means
     * no limit.
     */
    public byte[] bounds;
    public int spawnKey;
    public byte flags;
    public boolean fixed;
    public int respawnTime;
    public short[][] waypoints;
    public int effectState;
    public PipSprite effect;
    public int effectFrame;
    public int effectOffsetX;
    public int effectOffsetY;
    public String label;
    /** The effect label is drawn with the effect while set. */
    public boolean showLabel;

    public Monster(byte type) {
        super(type);
    }

    public final void paint(Graphics g) {
        // mx is the player's horizontal centre.
        int mx = GameWorld.player.x + (GameWorld.player.getWidth() >> 1);
        int my = GameWorld.player.y;
        super.paint(g);
        int dx = mx - (x + (sprite.getWidth(0) >> 1));
        int dy = my - y;
        // The name is drawn only when the player is within 50 pixels on both axes. Its colour
        // depends on level minus the player's level.
        if (Math.abs(dx) < 50 && Math.abs(dy) < 50) {
            g.setFont(GameScreen.defaultFont);
            int lx = x - GameWorld.cameraX;
            int ly = y - GameWorld.cameraY - sprite.getHeight(0);
            // Centres the name over the sprite by shifting left by half the difference between
            // text width and sprite width.
            int tx = lx - (GameScreen.defaultFont.stringWidth(name) - sprite.getWidth(0) >> 1);
            GameWorld.drawText(g, name, tx, ly, Graphics.BOTTOM | Graphics.LEFT, alertColor(level - GameWorld.player.profile.level), 0);
        }

        if (effectState != 0) {
            effect.drawFrame(g, effectFrame, x - GameWorld.cameraX + effectOffsetX, y - GameWorld.cameraY + effectOffsetY, Graphics.BOTTOM | Graphics.LEFT);
            if (showLabel) {
                GameWorld.drawText(g, label, textX, textY, Graphics.BOTTOM | Graphics.LEFT, textColor == 0 ? 0xff00 : textColor, 0);
            }
        }
    }

    /**
     * Starts from yellow 0xFFFF00 and lowers green by 25 per level the monster is above the
     * player, or red by 25 per level below, clamped at 0. Example: delta 4 gives green 155, so
     * 0xFF9B00; delta 11 or more gives pure red, and -11 or less gives pure green.
     */
    public static final int alertColor(int delta) {
        int red = 255;
        int green = 255;
        int blue = 0;
        if (delta > 0) {
            green -= delta * 25;
            if (green < 0) green = 0;
        }
        if (delta < 0) {
            red += delta * 25;
            if (red < 0) red = 0;
        }
        return (red << 16) | (green << 8) | blue;
    }

    public final void update(long time, GameWorld world) {
        super.update();
        // While the sprite is GameWorld.sprites[3], each update sends request 11 keyed by
        // packKey(11, 5, id), unless requests are disabled.
        if (sprite.equals(GameWorld.sprites[3]) && !GameWorld.requestsDisabled) {
            GameWorld.sendRequest((short) 11, new Object[] { GameScreen.getDeviceModel(), new Short((short) -1), new Short((short) 3), new Short(id), new Byte((byte) 1) }, true, TaskQueue.packKey((short) 11, (short) 5, id), false);
        }

        int px = GameWorld.player.getCenterX();
        int py = GameWorld.player.getY();
        int cx = px - this.x;
        int cy = py - this.y;
        // dist2 is the squared distance from the monster's x, y to the player's centre x and y; it
        // is compared with squared ranges, so no square root is needed.
        int dist2 = cx * cx + cy * cy;

        // A chase starts only from state 0 when moveMode is 0, the player's currentIndex is -1,
        // the player is inside bounds and closer than a positive range, input is unlocked,
        // ResourceLoader.hasStages() is false, and gameMode is not 1 unless modeOverride is set.
        if (moveMode == 0 && GameWorld.player.profile.currentIndex == -1 && inBounds(px, py) && range > 0 && dist2 < range * range && this.chaseState == 0 && !GameWorld.inputLocked && (GameWorld.gameMode != 1 || GameWorld.modeOverride) && !ResourceLoader.hasStages()) {
            this.chaseState = 1;
            this.chaseX = this.x + (getWidth() >> 1);
            this.chaseY = this.y;
            moveAction = 3;
        }

        switch (this.chaseState) {
            case 0:
                // Without a path the monster stands still in state 0.
                if (path != null) {
                    if (moveMode != 1) {
                        if (sprite == GameWorld.sprites[5] && action != Actor.ACTION_IDLE) {
                            setAction(Actor.ACTION_IDLE);
                        }
                    } else if (action != Actor.ACTION_WALK) {
                        setAnimation((byte) 1, direction, true);
                    }
                    stepPatrol();
                    return;
                }
                break;
            case 1:
                // Leaving bounds, locked input or stages end the chase and send the monster back.
                if (!inBounds(px, py) || GameWorld.inputLocked || ResourceLoader.hasStages()) {
                    this.chaseState = 2;
                    return;
                }
                moveTo(px, py);
                // A triggered event ends the chase at once and snaps the monster back to its start
                // point.
                if (GameWorld.triggeredEvent >= 0) {
                    this.chaseState = 0;
                    this.x = this.chaseX - (getWidth() >> 1);
                    this.y = this.chaseY;
                    moveAction = 1;
                    return;
                }
                // Within attack range a battle is queued for spawnId and the monster snaps back to
                // its start.
                if (dist2 <= attackRange * attackRange) {
                    try {
                        // If this throws, chaseState stays 1 and the chase resumes on the next update.
                        UiTask.queueBattle(spawnId);
                        this.chaseState = 0;
                        this.x = this.chaseX - (getWidth() >> 1);
                        this.y = this.chaseY;
                        moveAction = 1;
                    } catch (Exception ex) {
                    }
                    return;
                }
                break;
            case 2:
                moveTo(this.chaseX, this.chaseY);
                moveAction = 1;
                // The return ends only when the centre x and the y equal the saved point exactly.
                if (this.x + (getWidth() >> 1) == this.chaseX && this.y == this.chaseY) {
                    this.chaseState = 0;
                    return;
                }
                break;
        }
    }

    public final boolean inBounds(int px, int py) {
        int tileX = px >> GameWorld.tileShiftX;
        int tileY = py >> GameWorld.tileShiftY;
        // Example: bounds 2, 3, 4, 5 allow tile x 2 to 5 and tile y 3 to 7; the entries are signed
        // bytes.
        if (bounds[0] != 0 || bounds[1] != 0 || bounds[2] != 0 || bounds[3] != 0) {
            if (tileX < bounds[0] || tileX >= bounds[0] + bounds[2]) {
                return false;
            }
            if (tileY < bounds[1] || tileY >= bounds[1] + bounds[3]) {
                return false;
            }
        }
        return true;
    }

    public final void load(DataInputStream stream) throws IOException {
        spawnKey = stream.readInt();
        id = stream.readShort();
        flags = stream.readByte();
        name = stream.readUTF();
        level = stream.readByte();
        // Bit 0 marks a fixed monster, which is set hostile before the cooldown check; otherwise
        // bit 7 decides.
        fixed = (flags & 1) != 0;
        if (fixed) {
            hostile = true;
        } else {
            hostile = (flags & 0x80) != 0;
        }

        Integer cooldown;
        // A positive remaining cooldown for this spawnKey makes the monster non-hostile; a spent
        // entry is removed from the table.
        if (GameWorld.spawnCooldowns != null && (cooldown = (Integer) GameWorld.spawnCooldowns.get(new Integer(spawnKey))) != null) {
            if (cooldown.intValue() > 0) {
                hostile = false;
            } else {
                GameWorld.spawnCooldowns.remove(new Integer(spawnKey));
            }
        }

        respawnTime = stream.readShort();
        // A stored 0 means the default of 240.
        if (respawnTime == 0) {
            respawnTime = 240;
        }

        x = stream.readByte() << GameWorld.tileShiftX;
        // Position is read in tiles, and y uses the next tile row down.
        y = (stream.readByte() + 1) << GameWorld.tileShiftY;
        direction = stream.readByte();
        decodeFlags(stream.readByte());
        bounds = new byte[4];
        stream.read(bounds);

        byte count = stream.readByte();
        if (count != 0) {
            path = new Vector();
        }

        for (int i = 0; i < count; i++) {
            short point;
            // Each point packs tile x in the high byte and tile y in the low byte.
            byte px = (byte) ((point = stream.readShort()) >> 8);
            byte py = (byte) (point & 0xff);
            addPathPoint(px, py);
        }

        // A single point is not treated as a path, so the monster stays still.
        if (count == 1) {
            path = null;
        }

        if (path != null) {
            // Equal first and last points give loop mode 0, otherwise mode 1; patrol starts toward
            // the second point.
            if (((Integer) path.elementAt(0)).intValue() == ((Integer) path.elementAt(path.size() - 1)).intValue()) {
                pathLoopMode = 0;
            } else {
                pathLoopMode = 1;
            }
            pathIndex = 1;
            pathStep = 1;
        }

        byte wcount = stream.readByte();
        // Each waypoint holds one byte and one short.
        this.waypoints = new short[wcount][2];
        for (int i = 0; i < wcount; i++) {
            this.waypoints[i][0] = (short) stream.readByte();
            this.waypoints[i][1] = stream.readShort();
        }
    }

    public final void decodeFlags(byte packed) {
        // The high five bits, with the sign kept, give range and the low three give attackRange,
        // both counted in half tiles. Example with tileShiftX 4: packed 42 gives range 5 and
        // attackRange 2, then 40 and 16 pixels. A negative range means no chase, since update
        // needs range above 0.
        this.range = (short) (byte) (packed >> 3);
        this.attackRange = (short) (packed & 7);
        this.range = (short) (this.range << GameWorld.tileShiftX >> 1);
        this.attackRange = (short) (this.attackRange << GameWorld.tileShiftX >> 1);
    }

    public final void setAnimation(PipSprite anim) {
        this.sprite = anim;
        // In walk mode the new sprite starts animation 0 in the current direction.
        if (moveMode == 1) {
            setAnimation((byte) 0, direction, true);
        }
    }
}
