/*
 * Game actor whose update measures the distance from its foot centre to the player, sets the
 * highlighted and hovered flags, offers its distance as the nearest talk target, steps its status
 * icon and counts down its expiry timer. Paint relies on those flags: it draws a blinking pip only
 * when canFire holds, then the base sprite and the status icon, or only the removal animation when
 * state is 80. The quest list feeds highestStatus, which update turns into iconRow each call. So
 * advanceAnim and resetAnim last only until the next update, and paintLabel clears highlighted
 * after each draw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Actor with proximity highlighting, status icons taken from its item list, a timed expiry and a dot-matrix removal animation.
public final class Monster2 extends Actor {
    /**
     * Sent as the last short in the sprite request and used in its queue key; a zero slot with the
     * top flag bit set makes isPending true.
     */
    public short slot;
    public String dialogue = null;
    /**
     * Compared with GameWorld.frameCount in paintDeath, so it holds a frame count.
     */
    public long startTime;
    /**
     * Bit 0 is paused, bit 1 silent and bit 7 alive, as read by unpackState.
     */
    public byte packedFlags;
    public short speedBonus;
    /**
     * Reduced by the frame time in update while bit 31 of flags is set; once below zero it clears
     * alive.
     */
    public int cooldown;
    /**
     * A dialogue actor offers its distance as the nearest target only while this is true.
     */
    public boolean targeting;
    /**
     * Chooses a red label (true) or a green one (false) in the second branch of update.
     */
    public boolean flagged;
    public boolean hovered = false;
    public boolean paused;
    /**
     * Bit 31 turns on the cooldown expiry; the low 16 bits are split by unpackFlags; the whole
     * value seeds each item made by createQuest.
     */
    public int flags;
    /** NPC kind: 0 plain, 2 and 3 skill teachers (UiTask.showTaskStep). */
    public int npcType;
    public boolean silent;
    public Vector quests;
    /**
     * Each frame has 16 rows, one short per row; bit col of a row lights one dot. paintDeath shows
     * one frame per 30 frame counts.
     */
    public short[][] pixelFrames;
    /**
     * Pip frame, 0 to 3.
     */
    public int blinkFrame = 0;
    /**
     * Row of animTable to draw, or -1 for no icon.
     */
    public int iconRow;
    public byte iconFrame;
    /**
     * One row per status from highestStatus, six icon frames each; iconFrame steps through a row
     * once per update.
     */
    public static final byte[][] animTable = {{0, 0, 0, 0, 0, 0}, {6, 6, 0, 0, 5, 5}, {7, 7, 2, 2, 1, 1}, {3, 3, 2, 2, 4, 4}};

    public Monster2(byte type) {
        super(type);
    }

    /**
     * Because update sets hovered only within a squared distance of 1000 of the player and on a
     * visible tile, the pip shows only for near, on-screen, active actors.
     */
    public final boolean canFire() {
        return (!this.highlighted || !this.hovered || GameWorld.pipSprite == null || !this.active) ? false : true;
    }

    public final void paint(Graphics g) {
        // State 80 draws only the removal animation, not the pip, sprite or icon.
        if (this.state == 80) {
            paintDeath(g);
            return;
        }
        // The shift moves the pip and the base sprite one tile down; it is undone after
        // super.paint, so the stored y stays the same.
        this.y += GameWorld.tileSize;
        if (canFire()) {
            // Anchored bottom-left at the current frame's top minus 16, and shifted from the left
            // edge by the difference between half the current and half of frame 0's width, plus 2.
            GameWorld.pipSprite.drawFrame(g, this.blinkFrame, ((this.x - GameWorld.cameraX) - (this.sprite.getWidth(0) >> 1)) + (this.sprite.getWidth(this.spriteId) / 2) + 2, ((this.y - GameWorld.cameraY) - this.sprite.getHeight(this.spriteId)) - 16, Graphics.BOTTOM | Graphics.LEFT);
            // One step every third frame with a wrap after 3 gives a 4-frame loop that lasts 12
            // frames.
            if (GameWorld.frameCount % 3 == 0) {
                this.blinkFrame++;
            }
            if (this.blinkFrame >= 4) {
                this.blinkFrame = 0;
            }
        }
        super.paint(g);
        this.y -= GameWorld.tileSize;
        // State 12 hides the status icon.
        if (this.state != 12 && this.iconRow != -1) {
            byte frameNum = animTable[this.iconRow][this.iconFrame];
            int sx = (this.x + (this.sprite.getWidth(0) >> 1)) - GameWorld.cameraX;
            // Raised by the font height when highlighted, so the icon sits above the name that
            // paintLabel draws.
            int sy = ((((this.y + GameWorld.tileSize) - GameWorld.cameraY) - this.sprite.getHeight(0)) - (this.highlighted ? GameScreen.smallFontHeight : 0)) - 2;
            GameWorld.iconSprite.drawFrame(g, frameNum, sx - 23, sy, Graphics.BOTTOM | Graphics.RIGHT);
            // The number is drawn only when the pip is not shown, using frame iconRow - 1.
            if (this.iconRow > 0 && !canFire()) {
                GameWorld.numberSprite.drawFrame(g, this.iconRow - 1, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    public final void update() {
        // The first branch runs unless state is 11, or is 12 with a sprite other than sprites[0];
        // those two cases take the label branch below. In the first branch, state 12 does nothing
        // more.
        if (this.state != 11 && (this.state != 12 || this.sprite.equals(GameWorld.sprites[0]))) {
            if (this.state != 12) {
                int tx = GameWorld.player.x + (GameWorld.player.getWidth() >> 1);
                int ty = GameWorld.player.y;
                // dx and dy run from this actor's foot centre (x plus half width, y plus one tile)
                // to the player's top centre.
                int dx = tx - (this.x + (this.sprite.getWidth(0) >> 1));
                int dy = ty - (this.y + GameWorld.tileSize);
                int tileX = this.x >> GameWorld.tileShiftX;
                int tileY = this.y >> GameWorld.tileShiftY;
                // stx..etx and sty..ety are the visible tile range, ends exclusive, with one extra
                // tile for a partly shown edge and clamps to the map.
                int stx = GameWorld.tileXAt(GameWorld.cameraX);
                if (0 > stx) {
                    stx = 0;
                }
                int sty = GameWorld.tileYAt(GameWorld.cameraY);
                if (0 > sty) {
                    sty = 0;
                }
                int mapWidth = GameWorld.mapWidth;
                int etx = GameWorld.tileXAt((short) (GameWorld.cameraX + GameWorld.viewWidth)) + 1;
                if (mapWidth < etx) {
                    etx = mapWidth;
                }
                int mapHeight = GameWorld.mapHeight;
                int ety = GameWorld.tileYAt((short) (GameWorld.cameraY + GameWorld.viewHeight)) + 1;
                if (mapHeight < ety) {
                    ety = mapHeight;
                }
                int distSq = (dx * dx) + (dy * dy);
                // Hovering needs the actor's tile to be on screen and the actor alive.
                if (tileX < stx || tileX >= etx || tileY < sty || tileY >= ety || !this.alive) {
                    this.hovered = false;
                } else {
                    this.hovered = true;
                }
                // With dx = 30 and dy = 40, distSq is 2500, so the actor is not highlighted; with
                // dx = dy = 20, distSq is 800, so it is highlighted and, if on screen, stays
                // hovered.
                if (distSq < 2500) {
                    this.highlighted = true;
                    this.hovered = this.hovered && distSq < 1000;
                } else {
                    this.highlighted = false;
                    this.hovered = false;
                }
                // remember the closest actor with dialogue lying in the player's facing direction
                if (this.dialogue != null && this.targeting && (((GameWorld.player.direction == 2 && dx >= 0) || ((GameWorld.player.direction == 3 && dx <= 0) || ((GameWorld.player.direction == 0 && dy >= 0) || (GameWorld.player.direction == 1 && dy <= 0)))) && GameScreen.closestTargetDistSq > distSq)) {
                    // Only the distance is stored. Direction 2 takes actors at or left of the
                    // player, 3 at or right, 0 at or above and 1 at or below.
                    GameScreen.closestTargetDistSq = distSq;
                }
            }
        } else {
            int tx = GameWorld.player.x + (GameWorld.player.getWidth() >> 1);
            int ty = GameWorld.player.y;
            int dx = tx - (this.x + (this.sprite.getWidth(0) >> 1));
            int dy = ty - (this.y + GameWorld.tileSize);
            int distSq = (dx * dx) + (dy * dy);
            // This branch never clears highlighted; paintLabel does that after drawing.
            if (distSq < 2500) {
                this.highlighted = true;
                this.textX = this.x - GameWorld.cameraX;
                this.textY = ((this.y + GameWorld.tileSize) - GameWorld.labelSprite.getHeight(0)) - GameWorld.cameraY;
                int tw = GameScreen.defaultFont.stringWidth(this.name);
                // The name is centred on frame 0 of labelSprite.
                this.textX -= (tw - GameWorld.labelSprite.getWidth(0)) >> 1;
                this.textColor = this.flagged ? 16711680 : 65280;
            }
        }
        // State 11 also skips the base update.
        if (this.state != 11) {
            super.update();
        }
        // Recomputed on every update. iconFrame wraps at the row length and is not reset when the
        // status changes.
        this.iconRow = highestStatus();
        if (this.iconRow != -1) {
            this.iconFrame = (byte) (this.iconFrame + 1);
            if (this.iconFrame >= animTable[this.iconRow].length) {
                this.iconFrame = 0;
            }
        }
        if ((this.flags & 0x80000000) != 0 && this.state != 80) {
            long dt = GameWorld.frameTime;
            // A floor of 75 per update: with cooldown 200 and short frames it goes 125, 50, -25,
            // so alive clears on the third update.
            if (dt < 75) {
                dt = 75;
            }
            this.cooldown = (int) (this.cooldown - dt);
            if (this.cooldown < 0) {
                this.alive = false;
            }
        }
        // Fires on each update while these hold: the sprite is sprites[0] or sprites[4], spawning
        // is off or state is 12, and the actor is not pending. The key packs 11, 4 and slot.
        if (this.state != 11 && this.state != 80 && ((this.sprite.equals(GameWorld.sprites[0]) || this.sprite.equals(GameWorld.sprites[4])) && ((!GameWorld.spawnAllowed || this.state == 12) && !isPending()))) {
            GameWorld.sendRequest((short) 11, new Object[]{GameScreen.getDeviceModel(), new Short((short) -1), new Short((short) 4), new Short(this.slot), new Byte((byte) 1)}, true, TaskQueue.packKey((short) 11, (short) 4, this.slot), false);
        }
    }

    /**
     * Each pixel frame runs 30 frame counts: steps 0-4 are a rising dot, 5-24 the growing image
     * and 25-29 the sinking one. It returns true and clears alive only once every frame is shown.
     */
    public final boolean paintDeath(Graphics g) {
        long elapsed = GameWorld.frameCount - this.startTime;
        // For elapsed 67, frameNum is 2 and frameProgress 7, which falls in the growth phase at
        // growStep 2.
        int frameNum = (int) (elapsed / 30);
        int frameProgress = (int) (elapsed % 30);
        if (frameProgress < 0 || frameNum < 0) {
            return false;
        }
        if (frameNum >= this.pixelFrames.length) {
            this.alive = false;
            return true;
        }
        int cx = this.x - 2;
        int cy = this.y;
        int sx = cx - GameWorld.cameraX;
        int sy = cy - GameWorld.cameraY;
        g.setColor(0);
        // A 5x11 black block with a red 5x8 block inside marks the actor's spot in every phase.
        g.fillRect(sx, sy, 5, 11);
        g.setColor(16711680);
        g.fillRect(sx, sy + 1, 5, 8);
        if (frameProgress < 5) {
            // a single dot rising above the actor
            int dotX = this.x - 1;
            // With from y and to 60, this gives y at frameProgress 0 and y - 58 at 4, closing on y
            // - 60.
            int arcY = quadraticOffset(this.y, 60, frameProgress, 5) - 1;
            g.setColor(16711680);
            g.fillRect(dotX - GameWorld.cameraX, arcY - GameWorld.cameraY, 3, 3);
        } else {
            int growStep = frameProgress - 5;
            if (growStep < 20) {
                // the 16x16 dot image grows out of its centre
                int bx = this.x;
                int by = this.y - 60;
                // Each dot is pulled toward the centre by n/400 of its offset: growStep 0 gives n
                // = 400, so all dots sit at the centre; growStep 19 gives n = 1, so they are
                // almost in place.
                int t = 20 - growStep;
                int n = t * t;
                g.setColor(this.textColor);
                for (int row = 0; row < 16; row++) {
                    // Dots are 6 px apart around (bx, by); column 0, the low bit, lies 48 px right
                    // of centre, and row 0 lies 48 px above it.
                    int yOff = (row - 8) * 6;
                    int mask = 1;
                    for (int col = 0; col < 16; col++) {
                        if ((this.pixelFrames[frameNum][row] & mask) != 0) {
                            int dotX = bx + ((8 - col) * 6);
                            int dotY = by + yOff;
                            g.fillRect((dotX - ((int) (((dotX - bx) * ((long) n)) / 400))) - GameWorld.cameraX, (dotY - ((int) (((dotY - by) * ((long) n)) / 400))) - GameWorld.cameraY, 3, 3);
                        }
                        mask <<= 1;
                    }
                }
            } else {
                // the image sinks and fades towards grey
                int sinkStep = growStep - 20;
                int bx = this.x;
                int by = this.y - 60;
                // sinkStep runs 0 to 4, so the grey weight sinkStep²/25 peaks at 16/25 and never
                // reaches full grey; the dots also drop sinkStep pixels.
                g.setColor(blendColor(7829367, this.textColor, sinkStep * sinkStep, 25));
                for (int row = 0; row < 16; row++) {
                    int yOff = (row - 8) * 6;
                    int mask = 1;
                    for (int col = 0; col < 16; col++) {
                        if ((this.pixelFrames[frameNum][row] & mask) != 0) {
                            int dotX = bx + ((8 - col) * 6);
                            g.fillRect(dotX - GameWorld.cameraX, ((by + yOff) + sinkStep) - GameWorld.cameraY, 3, 3);
                        }
                        mask <<= 1;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns from - to + to·(total - frame)²/total², which is from at frame 0 and from - to at
     * frame total.
     */
    private int quadraticOffset(long from, long to, long frame, long total) {
        long diff = from - to;
        long t = total - frame;
        return (int) (to * t * t / (total * total) + diff);
    }

    /**
     * t/total is c1's weight per channel: t ≤ 0 gives c2 and t ≥ total gives c1. Example: channel
     * 119 in c1 and 255 in c2 with t 16 and total 25 gives (1904 + 2295)/25 = 167.
     */
    private int blendColor(int c1, int c2, int t, int total) {
        if (t <= 0) {
            return c2;
        }
        if (total <= t) {
            return c1;
        }
        int[] rgb1 = {(c1 >> 16) & 255, (c1 >> 8) & 255, c1 & 255};
        int[] rgb2 = {(c2 >> 16) & 255, (c2 >> 8) & 255, c2 & 255};
        for (int i = 0; i < 3; i++) {
            rgb1[i] = rgb1[i] * t;
            rgb2[i] = rgb2[i] * (total - t);
            rgb2[i] = ((rgb2[i] + rgb1[i]) / total) & 255;
        }
        return (rgb2[0] << 16) | (rgb2[1] << 8) | rgb2[2];
    }

    /**
     * Returns the highest state among the quests, or -1 when there are none. A state-2 quest
     * with a nonzero level above the player's child level + 15 is ignored, which matches the
     * filter in getSortedQuests.
     */
    public final int highestStatus() {
        // Starting at -1 means only states of 0 or more can be returned.
        byte status = -1;
        for (int i = 0; this.quests != null && i < this.quests.size(); i++) {
            LoadableItem quest = (LoadableItem) this.quests.elementAt(i);
            if ((quest.level == 0 || quest.level <= GameWorld.player.profile.level + 15 || quest.state != 2) && quest.state > status) {
                status = quest.state;
            }
        }
        return status;
    }

    /**
     * update sets iconRow again from highestStatus, so the hidden icon comes back on the next
     * update if any status exists.
     */
    public final void resetAnim() {
        this.iconRow = -1;
        this.iconFrame = 0;
    }

    /**
     * Returns {x, y, width, height}. A nonzero entry 3 in the frame bytes makes it a box offset
     * from the sprite's top-left; otherwise it is one tile tall at x, y.
     */
    public final int[] getHitBox() {
        int hx;
        int hy;
        short hw;
        short hh;
        int left = this.x;
        int bottom = this.y;
        if (this.sprite.getFrameBytes(this.spriteId)[3] != 0) {
            short[] hb = this.sprite.getFrameBytes(this.spriteId);
            hx = left + hb[0];
            hy = (bottom - this.sprite.getHeight(this.spriteId)) + hb[1];
            hw = hb[2];
            hh = hb[3];
        } else {
            hx = left;
            hy = bottom;
            hw = getWidth();
            hh = GameWorld.tileSize;
        }
        return new int[]{hx, hy, hw, hh};
    }

    public final short[] unpackFlags() {
        // Bits 0-12, bits 13-15, then bits 16 and up; for 0x0003A005 this gives 5, 5 and 3.
        return new short[]{(short) (this.flags & 0x1fff), (short) ((this.flags & 65535) >> 13), (short) (this.flags >> 16)};
    }

    public final void unpackState() {
        // spriteId is also reset to 0.
        this.paused = (this.packedFlags & 1) != 0;
        this.alive = (this.packedFlags & 128) != 0;
        this.silent = (this.packedFlags & 2) != 0;
        this.spriteId = 0;
    }

    /**
     * Matches through Vector.indexOf, so an equal item is replaced in place and a new one is
     * appended; the list is made on first use.
     */
    public final void addQuest(LoadableItem newItem) {
        if (this.quests == null) {
            this.quests = new Vector();
        }
        int index = this.quests.indexOf(newItem);
        if (index != -1) {
            this.quests.setElementAt(newItem, index);
        } else {
            this.quests.addElement(newItem);
        }
    }

    /**
     * Removes the item that findQuest returns for the key.
     */
    public final void removeQuest(short id) {
        if (this.quests != null) {
            this.quests.removeElement(findQuest(id));
        }
    }

    /**
     * Returns the first item with the key, or null when there is none or no list.
     */
    public final LoadableItem findQuest(short id) {
        for (int i = 0; this.quests != null && i < this.quests.size(); i++) {
            LoadableItem quest = (LoadableItem) this.quests.elementAt(i);
            if (quest.key == id) {
                return quest;
            }
        }
        return null;
    }

    /**
     * Unlike addQuest, this matches by key. A replaced item keeps its position; a new one goes at
     * the end.
     */
    public final LoadableItem createQuest(short id, byte sid, String itemLabel) {
        boolean found = false;
        // Each new item is built with this actor's flags.
        LoadableItem newItem = new LoadableItem(this.flags, id, sid, itemLabel);
        if (this.quests == null) {
            this.quests = new Vector();
        }
        for (int i = 0; i < this.quests.size(); i++) {
            LoadableItem existing = (LoadableItem) this.quests.elementAt(i);
            if (existing.key == newItem.key) {
                this.quests.setElementAt(newItem, i);
                found = true;
                break;
            }
        }
        if (!found) {
            this.quests.addElement(newItem);
        }
        return newItem;
    }

    /**
     * Only raises the row, and starts its frames at 0; update overwrites it with highestStatus.
     */
    public final void advanceAnim(byte idx) {
        if (this.iconRow < idx) {
            this.iconRow = idx;
            this.iconFrame = 0;
        }
    }

    public final boolean isPending() {
        return (this.flags & 0x80000000) != 0 && this.slot == 0;
    }

    /**
     * Also creates an empty quest list when there is none. The nested swap loop sorts ascending
     * by compareByState but does not keep the order of equal items.
     */
    public final LoadableItem[] getSortedQuests() {
        if (this.quests == null) {
            this.quests = new Vector();
        }
        Vector vec = new Vector();
        for (int i = 0; i < this.quests.size(); i++) {
            LoadableItem quest = (LoadableItem) this.quests.elementAt(i);
            // Same level filter as highestStatus, and keys that ItemTable.isExcluded rejects are
            // dropped too.
            if (!ItemTable.isExcluded(quest.key) && (quest.level == 0 || quest.level <= GameWorld.player.profile.level + 15 || quest.state != 2)) {
                vec.addElement(quest);
            }
        }
        LoadableItem[] arr = new LoadableItem[vec.size()];
        vec.copyInto(arr);
        // Pass i swaps any later item that compares lower into place i, leaving the smallest
        // remaining item there.
        for (int i = 0; i < arr.length; i++) {
            for (int j = i; j < arr.length; j++) {
                if (arr[i].compareByState(arr[j]) > 0) {
                    LoadableItem tmp = arr[i];
                    arr[i] = arr[j];
                    arr[j] = tmp;
                }
            }
        }
        return arr;
    }

    /**
     * Draws the name centred over frame 0, green when textColor is 0, then clears highlighted, so
     * the label shows only after an update that set it again.
     */
    public final void paintLabel(Graphics g) {
        if (this.highlighted) {
            int sx = this.x - GameWorld.cameraX;
            int sy = (((this.y + GameWorld.tileSize) - GameWorld.cameraY) - this.sprite.getHeight(0));
            int tw = GameScreen.defaultFont.stringWidth(this.name);
            int centreShift = (tw - this.sprite.getWidth(0)) >> 1;
            GameWorld.drawText(g, this.name, sx - centreShift, sy, Graphics.BOTTOM | Graphics.LEFT, this.textColor == 0 ? 65280 : this.textColor, 0);
        }
        this.highlighted = false;
    }
}
