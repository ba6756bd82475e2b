package unnamed;

import javax.microedition.lcdui.Graphics;

// Actor that displays a name tag above its target, requesting its sprite when the sprite table has none yet.
public final class Tag extends Actor {
    public Actor target;
    public int spriteIndex;
    public int levelId;
    public int rank;
    public ExtendedRecord data;
    /** Checksum of data when it was loaded. */
    public short checksum;
    /** Score shown with a team member's pet (TaskItem.extraScore). */
    public short score;

    /**
     * Starts with template sprite 8 as a placeholder until update finds the real sprite.
     */
    public Tag(Actor target, byte type) {
        super(type);
        this.target = target;
        this.sprite = GameWorld.sprites[8];
        this.frames = Actor.ACTION_IDLE[1];
        this.alive = true;
    }

    public final void paint(Graphics g) {
        this.textColor = this.target.textColor;
        if (this.name == null && (this.target instanceof TaskItem)) {
            this.name = ((TaskItem) this.target).extraName;
        }
        this.textY = (this.y - GameWorld.cameraY) - this.sprite.getHeight(0);
        int tw = GameScreen.defaultFont.stringWidth(this.name);
        // Centres the text over the sprite by half the width difference.
        this.textX = (this.x - GameWorld.cameraX) - ((tw - this.sprite.getWidth(0)) / 2);
        super.paint(g);
    }

    public final void update() {
        super.update();
        // While the placeholder is still shown, each update looks the sprite up again and queues a
        // load request until the lookup returns something else.
        if (this.spriteIndex != 0 && this.sprite == GameWorld.sprites[8]) {
            PipSprite spr = GameWorld.findSprite((short) 8, (short) this.spriteIndex);
            if (spr == GameWorld.sprites[8]) {
                GameWorld.sendRequest((short) 11, new Object[]{GameScreen.getDeviceModel(), new Short((short) -1), new Short((short) 16), new Short((short) this.spriteIndex), new Byte((byte) 5)}, true, TaskQueue.packKey((short) 11, (short) 16, (short) this.spriteIndex), false);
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
            setFrame(Actor.ACTION_WALK[frameNum]);
        } else if (actionType == 0) {
            setFrame(Actor.ACTION_IDLE[frameNum]);
        }
    }

    public final void loadFromData() {
        this.name = this.data.name;
        // The sprite index comes from the pet data's spriteId. Setting highlighted makes the
        // label show at once.
        this.spriteIndex = this.data.spriteId;
        this.checksum = this.data.checksum;
        this.highlighted = true;
    }
}
