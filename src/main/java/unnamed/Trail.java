/*
 * A trail of a set length: moveTo shifts each point back by one and corrects the older points by
 * the camera movement, so they are kept as screen positions. paint draws the body points in mode 1
 * (frame 1, with a flip value that toggles per point) or mode 2 (frames that alternate between 2
 * and 3). paintHead draws the newest point by style. reset parks every point at -100.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Trail of sprite frames following a moving point; keeps the last positions shifted with the camera and animates them in one of two modes.
public final class Trail {
    /**
     * Index 0 is the newest point and length - 1 the oldest, in screen coordinates.
     */
    private int[] xs;
    private int[] ys;
    /**
     * Camera position at the last moveTo, used to work out how far the camera moved.
     */
    private int lastCamX;
    private int lastCamY;
    private PipSprite sprite;
    private byte frame;
    /**
     * Per-point transform for mode 1 and for the style 0 head; it starts 0, 1, 0, 1, so neighbours
     * stay opposite as they toggle.
     */
    private byte[] blinkFrames;
    /**
     * Per-point frame for mode 2, starting 2, 3, 2, 3.
     */
    private byte[] pulseFrames;
    /**
     * Added to each new origin in moveTo.
     */
    private byte offsetX;
    private byte offsetY;
    private int length;
    /**
     * 1 or 2 selects the body drawing; any other value draws no body.
     */
    private byte mode;
    /**
     * 0 or 1 selects the head drawing in paintHead.
     */
    private byte style;

    public Trail() {
        this.length = 10;
        this.xs = new int[this.length];
        this.ys = new int[this.length];
        this.lastCamX = GameWorld.cameraX;
        this.lastCamY = GameWorld.cameraY;
        this.offsetX = 10;
        this.offsetY = 10;
        this.mode = 1;
        this.style = 1;
        if (this.style == 0) {
            this.blinkFrames = new byte[this.length];
        }
        if (this.style == 1) {
            this.frame = 0;
        }
        if (this.mode == 1) {
            this.blinkFrames = new byte[this.length];
            for (int i = 0; i < this.length; i++) {
                if (i % 2 == 0) {
                    this.blinkFrames[i] = 0;
                } else {
                    this.blinkFrames[i] = 1;
                }
            }
        }
        if (this.mode == 2) {
            this.pulseFrames = new byte[this.length];
            for (int i = 0; i < this.length; i++) {
                if (i % 2 == 0) {
                    this.pulseFrames[i] = 2;
                } else {
                    this.pulseFrames[i] = 3;
                }
            }
        }
    }

    /**
     * length must be at least 1, since moveTo writes index 0 and paint reads index length - 1.
     */
    public Trail(PipSprite sprite, byte offsetX, byte offsetY, int length, byte mode, byte style) {
        this.length = length;
        this.xs = new int[this.length];
        this.ys = new int[this.length];
        this.lastCamX = GameWorld.cameraX;
        this.lastCamY = GameWorld.cameraY;
        this.sprite = sprite;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.mode = mode;
        this.style = style;
        if (this.style == 0) {
            this.blinkFrames = new byte[this.length];
        }
        if (style == 1) {
            this.frame = 0;
        }
        if (this.mode == 1) {
            this.blinkFrames = new byte[this.length];
            for (int i = 0; i < this.length; i++) {
                if (i % 2 == 0) {
                    this.blinkFrames[i] = 0;
                } else {
                    this.blinkFrames[i] = 1;
                }
            }
        }
        if (this.mode == 2) {
            this.pulseFrames = new byte[this.length];
            for (int i = 0; i < this.length; i++) {
                if (i % 2 == 0) {
                    this.pulseFrames[i] = 2;
                } else {
                    this.pulseFrames[i] = 3;
                }
            }
        }
    }

    public final void moveTo(int originX, int originY) {
        int oldCamXDelta = this.lastCamX - GameWorld.cameraX;
        int oldCamYDelta = this.lastCamY - GameWorld.cameraY;
        // If the camera moved from 100 to 104, the delta is -4, so each older point moves 4 px
        // left on screen and keeps its place in the world.
        for (int i = this.length - 1; i > 0; i--) {
            this.xs[i] = this.xs[i - 1] + oldCamXDelta;
            this.ys[i] = this.ys[i - 1] + oldCamYDelta;
        }
        this.xs[0] = this.offsetX + originX;
        this.ys[0] = this.offsetY + originY;
        this.lastCamX = GameWorld.cameraX;
        this.lastCamY = GameWorld.cameraY;
    }

    public final void paint(Graphics g) {
        if (this.mode == 1) {
            for (int i = 1; i < this.length; i++) {
                // Points that match the head or the tail are skipped, so points that overlap while
                // stopped are not drawn twice; the tail is always drawn after the loop.
                if ((this.xs[i] != this.xs[0] || this.ys[i] != this.ys[0]) && (this.xs[i] != this.xs[this.length - 1] || this.ys[i] != this.ys[this.length - 1])) {
                    this.sprite.drawFrameTransformed(g, 1, this.xs[i], this.ys[i], Graphics.BOTTOM | Graphics.HCENTER, this.blinkFrames[i]);
                }
            }
            this.sprite.drawFrameTransformed(g, 1, this.xs[this.length - 1], this.ys[this.length - 1], Graphics.BOTTOM | Graphics.HCENTER, this.blinkFrames[this.length - 1]);
            // Every third frame each point flips between transforms 0 and 1.
            if (GameWorld.frameCount % 3 == 0) {
                for (int i = 0; i < this.length; i++) {
                    this.blinkFrames[i]++;
                    if (this.blinkFrames[i] > 1) {
                        this.blinkFrames[i] = 0;
                    }
                }
            }
        } else if (this.mode == 2) {
            // Same rule as mode 1, but frames 2 and 3 alternate with no transform.
            for (int i = 1; i < this.length; i++) {
                if ((this.xs[i] != this.xs[0] || this.ys[i] != this.ys[0]) && (this.xs[i] != this.xs[this.length - 1] || this.ys[i] != this.ys[this.length - 1])) {
                    this.sprite.drawFrameTransformed(g, this.pulseFrames[i], this.xs[i], this.ys[i], Graphics.BOTTOM | Graphics.HCENTER, 0);
                }
            }
            this.sprite.drawFrameTransformed(g, this.pulseFrames[this.length - 1], this.xs[this.length - 1], this.ys[this.length - 1], Graphics.BOTTOM | Graphics.HCENTER, 0);
            if (GameWorld.frameCount % 3 == 0) {
                for (int i = 0; i < this.length; i++) {
                    this.pulseFrames[i]++;
                    if (this.pulseFrames[i] > 3) {
                        this.pulseFrames[i] = 2;
                    }
                }
            }
        }
    }

    /**
     * Style 0 draws frame 0 with the head's blink transform; style 1 switches between frames 0 and
     * 1 every third frame.
     */
    public final void paintHead(Graphics g) {
        if (this.style == 0) {
            this.sprite.drawFrameTransformed(g, 0, this.xs[0], this.ys[0], Graphics.BOTTOM | Graphics.HCENTER, this.blinkFrames[0]);
            return;
        }
        if (this.style == 1) {
            this.sprite.drawFrameTransformed(g, this.frame, this.xs[0], this.ys[0], Graphics.BOTTOM | Graphics.HCENTER, 0);
            if (GameWorld.frameCount % 3 == 0) {
                this.frame = (byte) (this.frame + 1);
                if (this.frame > 1) {
                    this.frame = 0;
                }
            }
        }
    }

    /**
     * With all points equal, paint skips the middle ones and draws only the tail at -100 until
     * moveTo fills new positions.
     */
    public final void reset() {
        for (int i = 0; i < this.length; i++) {
            this.xs[i] = -100;
            this.ys[i] = -100;
        }
    }
}
