package unnamed;

import java.util.TimerTask;

class ScriptRunnerTask extends TimerTask {
    final ScriptRunner owner;
    
    ScriptRunnerTask(final ScriptRunner owner) {
        this.owner = owner;
    }
    
    /**
     * After the delay, calls verifyFromOutside only if recording is still on. The static timer is
     * cancelled and cleared either way.
     */
    public void run() {
        if (RecorderCanvas.isRecording(ScriptRunner.getOwner(this.owner))) {
            RecorderCanvas.verifyFromOutside(ScriptRunner.getOwner(this.owner));
        }
        if (RecorderCanvas.getStateTimer() != null) {
            RecorderCanvas.getStateTimer().cancel();
            RecorderCanvas.setStateTimer(null);
        }
    }
}
