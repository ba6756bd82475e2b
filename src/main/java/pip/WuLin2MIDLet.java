/*
 * Starts and stops the game as a MIDlet. The constructor loads two records into a RecordStorage,
 * and startApp saves them back. startApp then shows a SplashCanvas and waits three seconds. On its
 * first run only, it reads the ChannelID property, builds a GameWorld, makes it the current screen
 * and runs it on a new thread; later calls just put GameWorld.canvas back on screen. pauseApp
 * queues one pause task while GameWorld.gameState is negative, and destroyApp and quit close the
 * game through GameWorld.shutdown.
 */
package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameWorld;
import unnamed.UiTask;
import unnamed.TextUtil;
import unnamed.SplashCanvas;
import unnamed.GameScreen;
import unnamed.RecordStorage;

public class WuLin2MIDLet extends MIDlet {
    // MIDlet entry point.
    public static WuLin2MIDLet instance = null;
    public static Display display = null;

    public boolean started;

    /**
     * Holds the ChannelID application property, or an empty string when the descriptor lacks it;
     * startApp sets it on its first run.
     */
    public static String channelId = null;

    private RecordStorage configStore;

    public WuLin2MIDLet() {
        this.configStore = new RecordStorage(this, Display.getDisplay(this));
        this.configStore.loadRecord("azll",0);
        this.configStore.loadRecord("zfzdr",1);
        this.started = false;
        instance = this;
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.closing = true;
        GameScreen.loading = false;
        TextUtil.clear();
        this.started = false;
        GameWorld.shutdown();
    }

    public final void pauseApp() {
        if (GameWorld.gameState < 0) {
            boolean enqueuePause = true;
            // A type 14 task is queued only if none is already waiting, so repeated pauses add at
            // most one.
            for (int i = 0; i < UiTask.queue.size(); i++) {
                UiTask queued = (UiTask)UiTask.queue.elementAt(i);
                if (queued.type == 14) {
                    enqueuePause = false;
                    break;
                }
            }

            if (enqueuePause) {
                UiTask.enqueue(new UiTask(14, 0, 0));
            }
        }

        GameWorld.refresh();
    }

    public final void startApp() {
        // Runs on every startApp call, resumes included, because it comes before the started
        // check.
        this.configStore.saveRecord("azll",0);
        this.configStore.saveRecord("zfzdr",1);
        new SplashCanvas(this);
        try {
        // Show the splash canvas briefly before entering gameplay.
        Thread.sleep(3000);
        }
        catch (Exception ignored) {
        }
        // On a resume the splash and the wait above still run. The game canvas is then shown
        // again, and no second GameWorld or thread is made.
        if (this.started)
            GameWorld.display.setCurrent(GameWorld.canvas);
        if (this.started)
            return;
        this.started = true;
        instance = this;

        channelId = this.getAppProperty("ChannelID");
        if (channelId == null) channelId = "";
        display = Display.getDisplay(this);
        GameWorld app = new GameWorld();

        display = Display.getDisplay(this);
        GameWorld.display = display;

        GameWorld.display.setCurrent(app);
        new Thread(app).start();

    }

    public final void quit() {
        // The game shuts down in destroyApp before notifyDestroyed, after which the platform may
        // end the MIDlet. Each step has its own try, so a failure in destroyApp does not skip
        // notifyDestroyed.
        try {
            this.destroyApp(true);
        } catch (Exception doNothing) {
        }

        try {
            this.notifyDestroyed();
        } catch (Exception doNothing) {	}
    }


}
