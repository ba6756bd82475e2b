package unnamed;

import java.util.TimerTask;

class ScriptRunnerTask extends TimerTask {
    final ScriptRunner owner;
    
    ScriptRunnerTask(final ScriptRunner owner) {
        this.owner = owner;
    }
    
    /**
     * After the delay, calls verifyFromOutside only if the canvas is still active. The static timer
     * is cancelled and cleared either way.
     */
    public void run() {
        if (RecorderCanvas.isActive(ScriptRunner.getOwner(this.owner))) {
            RecorderCanvas.verifyFromOutside(ScriptRunner.getOwner(this.owner));
        }
        if (RecorderCanvas.getNextPassTimer() != null) {
            RecorderCanvas.getNextPassTimer().cancel();
            RecorderCanvas.setNextPassTimer(null);
        }
    }
}
