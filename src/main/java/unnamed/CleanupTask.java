/*
 * Runs once from the overlay timer to reset the canvas overlay state to 0, cancel and clear that
 * timer, and then request garbage collection.
 */
package unnamed;

import java.util.TimerTask;

class CleanupTask extends TimerTask {
    final RecorderCanvas owner;
    
    CleanupTask(final RecorderCanvas owner) {
        this.owner = owner;
    }
    
    public void run() {
        RecorderCanvas.setOverlayState(this.owner, 0);
        if (RecorderCanvas.getOverlayTimer(this.owner) != null) {
            RecorderCanvas.getOverlayTimer(this.owner).cancel();
            RecorderCanvas.setOverlayTimer(this.owner, null);
        }
        System.gc();
    }
}
