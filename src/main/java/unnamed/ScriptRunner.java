package unnamed;

import java.util.Timer;

class ScriptRunner extends Thread {
    final RecorderCanvas owner;
    
    ScriptRunner(final RecorderCanvas owner) {
        this.owner = owner;
    }
    
    public void run() {
        // script format: key@pressTime|releaseTime,key@pressTime|releaseTime,...
        final String[] entries = RecordStorage.splitString(RecordStorage.scriptText, ",");
        String entry = "";
        for (int i = 0; i < entries.length; i++) {
            entry = entries[i];
            final String[] parts = RecordStorage.splitString(entry, "@");
            final String[] times = RecordStorage.splitString(parts[1], "|");
            this.owner.handleKeyDown(Integer.parseInt(parts[0]));
            // ignoreAllIntervalsOn skips the press pause. The release pause is skipped only when
            // ignoreAllIntervalsOn and ignoreKeyIntervalsOn are both set.
            if (!RecordStorage.ignoreAllIntervalsOn) {
                RecorderCanvas.pauseMillisFrom(this.owner, times[0]);
            }
            this.owner.handleKeyUp(Integer.parseInt(parts[0]));
            if (!(RecordStorage.ignoreAllIntervalsOn && RecordStorage.ignoreKeyIntervalsOn)) {
                RecorderCanvas.pauseMillisFrom(this.owner, times[1]);
            }
            // Turning the active flag off ends the pass after the current key.
            if (!RecorderCanvas.isActive(this.owner)) {
                break;
            }
        }
        // In loop mode 2, passCount counts finished passes, and the run stops once loopLimitText
        // passes are done. An empty loopLimitText sets no limit, as the endless mode leaves it
        // empty.
        if (RecordStorage.loopMode == 2) {
            RecorderCanvas.setPassCount(this.owner, RecorderCanvas.getPassCount(this.owner) + 1);
            if (RecordStorage.loopLimitText.length() > 0 && RecorderCanvas.getPassCount(this.owner) >= Integer.parseInt(RecordStorage.loopLimitText)) {
                RecorderCanvas.setActive(this.owner, false);
            }
        }
        // Each pass replaces the static timer with a new one, which fires once after
        // loopIntervalText milliseconds, or at once when loopIntervalText is empty.
        RecorderCanvas.setNextPassTimer(new Timer());
        RecorderCanvas.getNextPassTimer().schedule(new ScriptRunnerTask(this), RecordStorage.loopIntervalText.length() > 0 ? Integer.parseInt(RecordStorage.loopIntervalText) : 0);
        System.gc();
    }

    static RecorderCanvas getOwner(ScriptRunner scriptRunner) {
        return scriptRunner.owner;
    }
}
