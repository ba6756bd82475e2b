package unnamed;

import javax.microedition.lcdui.Graphics;

// Actor that displays a name tag above its target, requesting its sprite when the sprite table has none yet.
public final class Tag extends Actor {
    public Actor target;
    public int index;
    public int levelId;
    public int rank;
    public ExtendedRecord data;

    /**
     * Starts with template sprite 8 as a placeholder until update finds the real sprite.
     */
    public Tag(Actor actor, byte initialState) {
        super(initialState);
        this.target = actor;
        this.sprite = Game.templateSprites[8];
        this.currentFrame = this.frames[1];
        this.alive = true;
    }

    public final void paint(Graphics g) {
        this.textColor = this.target.textColor;
        if (this.label == null && (this.target instanceof TaskItem)) {
            this.label = ((TaskItem) this.target).extraName;
        }
        this.textY = (this.y - Game.cameraY) - this.sprite.getHeight(0);
        int tw = Hud.defaultFont.stringWidth(this.label);
        // Centres the text over the sprite by half the width difference.
        this.textX = (this.x - Game.cameraX) - ((tw - this.sprite.getWidth(0)) / 2);
        super.paint(g);
    }

    public final void update() {
        super.update();
        // While the placeholder is still shown, each update looks the sprite up again and queues a
        // load request until the lookup returns something else.
        if (this.index != 0 && this.sprite == Game.templateSprites[8]) {
            PipSprite spr = Game.findSprite((short) 8, (short) this.index);
            if (spr == Game.templateSprites[8]) {
                Game.addTask((short) 11, new Object[]{Hud.getDeviceModel(), new Short((short) -1), new Short((short) 16), new Short((short) this.index), new Byte((byte) 5)}, true, TaskQueue.packKey((short) 11, (short) 16, (short) this.index), false);
            } else {
                this.sprite = spr;
            }
        }
        // Pending text is dropped 10 seconds after lastUpdateTime.
        if (this.pendingText != null && System.currentTimeMillis() - this.lastUpdateTime > 10000) {
            this.pendingText = null;
            this.lastUpdateTime = 0;
        }
    }

    /**
     * Action 1 uses the alternate frames and action 0 the normal ones; any other value changes
     * nothing.
     */
    public final void applyAction(byte actionType, byte frameNum) {
        if (actionType == 1) {
            setFrame(this.altFrames[frameNum]);
        } else if (actionType == 0) {
            setFrame(this.frames[frameNum]);
        }
    }

    public final void loadFromData() {
        this.label = this.data.name;
        // The sprite index comes from timeLimit. Setting highlighted makes the label show at once.
        this.index = this.data.timeLimit;
        this.checksum = this.data.checksum;
        this.highlighted = true;
    }
}
