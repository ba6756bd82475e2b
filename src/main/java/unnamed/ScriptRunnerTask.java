package unnamed;

import java.util.TimerTask;

class ScriptRunnerTask extends TimerTask {
    final ScriptRunner owner;
    
    ScriptRunnerTask(final ScriptRunner owner) {
        this.owner = owner;
    }
    
    /**
     * After the delay, calls startPassFrom only if the canvas is still active. The static timer
     * is cancelled and cleared either way.
     */
    public void run() {
        if (RecorderCanvas.isActive(ScriptRunner.getOwner(this.owner))) {
            RecorderCanvas.startPassFrom(ScriptRunner.getOwner(this.owner));
        }
        if (RecorderCanvas.getNextPassTimer() != null) {
            RecorderCanvas.getNextPassTimer().cancel();
            RecorderCanvas.setNextPassTimer(null);
        }
    }
}
