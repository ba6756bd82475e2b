package unnamed;

import java.util.TimerTask;

class ResetTask extends TimerTask {
    final RecorderCanvas owner;
    
    ResetTask(final RecorderCanvas owner) {
        this.owner = owner;
    }
    
    /**
     * Turns the active flag off, then cancels and clears the auto-stop timer so it fires only once.
     */
    public void run() {
        RecorderCanvas.setActive(this.owner, false);
        if (RecorderCanvas.getAutoStopTimer() != null) {
            RecorderCanvas.getAutoStopTimer().cancel();
            RecorderCanvas.setAutoStopTimer(null);
        }
        System.gc();
    }
}
