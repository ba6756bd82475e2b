/*
 * Holds one loaded script screen and its optional overlay text and animation. load builds the
 * stage from gzipped script code, taken from the task cache or the resources, and calls start. Per
 * frame, step advances the overlay and animation before running the script, and draw paints the
 * background, script, animation and overlay in that order. close sets disposed, which stops step,
 * update, draw and handlePacket; dispose runs the script's last function and drops the script.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen driven by a ScriptVm. start, update, handlePacket, step, draw and dispose call script
 * functions 0, 1, 2, 3, 4 and 5 respectively.
 */
public final class Stage {
    public String name;
    private ScriptVm script;
    public ScrollingText overlay;
    public MenuItem animation;
    public boolean hidden;
    public boolean disposed;
    /**
     * A value of -1 means no selection. When the animation reports a change, it holds that
     * animation's selected index for one step.
     */
    public int pendingIndex;
    
    public Stage(final String name, final byte[] data, final byte[] data2) {
        this.pendingIndex = -1;
        this.name = name;
        new Vector();
        this.script = new ScriptVm(this);
        // The data is gzip-compressed script code and is inflated before it is loaded.
        final byte[] code = GzipInflater.inflate(data);
        this.script.loadCode(code);
    }
    
    public static final Stage load(final String name, byte[] data) {
        String path;
        // A name that is already a full ".etf.gz" path is used as is. Otherwise the profile name
        // is added: for "shop" with profile "hd", the path is "shop_hd.etf.gz".
        if (name.endsWith(".etf.gz")) {
            path = name;
        }
        else {
            path = new StringBuffer().append(name).append("_").append(GameScreen.getProfileName()).append(".etf.gz").toString();
        }
        // Only when no data is passed, the cache is tried first and then the resource.
        if (data == null) {
            data = TaskCache.getCached(path);
            if (data == null) {
                data = GameWorld.readResource(path, true);
            }
        }
        final Stage stage = new Stage(name, data, null);
        stage.start();
        return stage;
    }
    
    public final void startAnimation(final String prefix, final Object[] args, final int x, final int y, final int speed, final boolean autoplay) {
        this.animation = new MenuItem(prefix, args, null, x, y, 0, (byte)1, (byte)1, speed, true, 0, 0);
        if (autoplay) {
            // With autoplay, the script becomes the animation's listener.
            this.animation.listener = this.script;
        }
        // This clears any selection left from an earlier animation.
        this.pendingIndex = -1;
        GameWorld.invalidateView();
    }
    
    public final void startOverlay(final String text, final boolean scroll, final boolean autoHide, final boolean notifyScript) {
        this.overlay = new ScrollingText(text);
        if (scroll) {
            this.overlay.setScrollMode();
        }
        if (autoHide) {
            this.overlay.setTimeout(5000L);
        }
        // With notifyScript, the script is registered as the overlay's listener.
        if (notifyScript) {
            this.overlay.listener = this.script;
        }
    }
    
    /**
     * After close or dispose, no script function is called for packets.
     */
    public final void handlePacket() {
        if (this.script != null && !this.disposed) {
            this.script.callFunction(2);
        }
    }
    
    public final void step() {
        if (this.disposed) {
            return;
        }
        if (this.overlay != null) {
            this.overlay.update();
            if (this.overlay.finished) {
                this.overlay = null;
            }
        }
        if (this.animation != null) {
            this.animation.update();
            // When the animation changes, its selection is copied to pendingIndex and the
            // animation is dropped. On the next step that has no animation, pendingIndex goes back
            // to -1.
            if (this.animation.changed) {
                this.pendingIndex = this.animation.selected;
                this.animation = null;
            }
        }
        else {
            this.pendingIndex = -1;
        }
        if (this.script != null) {
            // The script runs after the overlay and animation have advanced, so it sees this
            // step's pendingIndex.
            this.script.callFunction(3);
        }
    }
    
    public final void update() {
        if (this.disposed) {
            return;
        }
        if (this.script != null) {
            this.script.callFunction(1);
        }
    }
    
    public final void dispose() {
        // dispose does not set disposed. After it, script is null, so step, update, draw and
        // handlePacket skip their script calls.
        if (this.script != null) {
            this.script.callFunction(5);
            this.script.releaseCode();
            this.script = null;
        }
    }
    
    public final void start() {
        this.script.callFunction(0);
    }
    
    public static final void drawBackground(final Graphics g) {
        TextUtil.drawBackground(g, 0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
    }
    
    public final void draw(final Graphics g) {
        if (this.disposed) {
            return;
        }
        // hidden skips only the background; the script, animation and overlay still paint.
        if (!this.hidden) {
            drawBackground(g);
        }
        if (this.script != null) {
            // The script draws before the animation and the overlay, so those two paint on top of
            // it.
            this.script.callFunction(4);
        }
        if (this.animation != null) {
            this.animation.paint(g);
        }
        if (this.overlay != null) {
            this.overlay.paint(g);
        }
    }
    
    public final void close() {
        // Only the flag is set here; the script is kept until dispose.
        this.disposed = true;
    }
    
    public final void clearAnimation() {
        this.animation = null;
    }
    
    public final boolean hasAnimation() {
        return this.animation != null;
    }
    
    public final void setIndex(final int index) {
        // The index is ignored when no animation is present.
        if (this.animation != null) {
            this.animation.selected = index;
        }
    }
    
    public final boolean hasOverlay() {
        return this.overlay != null;
    }
    
    public final void clearOverlay() {
        this.overlay = null;
    }
}
