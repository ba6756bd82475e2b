/*
 * Runs on its own thread to apply a delayed toggle of the recorder canvas's active flag. The delay
 * comes from RecordStorage.longPressText; for example, "500" sleeps half a second. After the
 * toggle, replayOn and loopMode choose which RecorderCanvas helpers run and which overlay state (1
 * to 4) is set. If the sleep is interrupted, the toggle is skipped and switchScreenFrom is called
 * instead.
 */
package unnamed;

class DelayedStartThread extends Thread {
    final RecorderCanvas owner;
    
    DelayedStartThread(final RecorderCanvas owner) {
        this.owner = owner;
    }
    
    /**
     * Waits longPressText milliseconds, parsed as an int, then flips the active flag.
     */
    public void run() {
        try {
            Thread.sleep(Integer.parseInt(RecordStorage.longPressText));
            RecorderCanvas.setActive(this.owner, !RecorderCanvas.isActive(this.owner));
            // Turning on with replayOn sets state 1 and continues per loopMode: 1 schedules the auto
            // stop, 2 resets the pass count to 0. Without replayOn, it only sets state 3.
            if (RecorderCanvas.isActive(this.owner)) {
                if (RecordStorage.replayOn) {
                    RecorderCanvas.setOverlayState(this.owner, 1);
                    RecorderCanvas.startPassFrom(this.owner);
                    switch (RecordStorage.loopMode) {
                        case 1: {
                            RecorderCanvas.scheduleAutoStopFrom(this.owner);
                            break;
                        }
                        case 2: {
                            RecorderCanvas.setPassCount(this.owner, 0);
                            break;
                        }
                    }
                }
                else {
                    RecorderCanvas.setOverlayState(this.owner, 3);
                    this.owner.flushGraphics();
                }
            }
            else if (!RecordStorage.replayOn) {
                // Turning off without replayOn sets state 4, paints it at once, schedules the
                // overlay to clear, and records an event with arguments 0, true, true.
                RecorderCanvas.setOverlayState(this.owner, 4);
                this.owner.flushGraphics();
                RecorderCanvas.scheduleOverlayClearFrom(this.owner);
                RecorderCanvas.recordEventFrom(this.owner, 0, true, true);
            }
            else {
                // Turning off with replayOn sets state 2 and schedules the clear, but does not
                // call flushGraphics here.
                RecorderCanvas.setOverlayState(this.owner, 2);
                RecorderCanvas.scheduleOverlayClearFrom(this.owner);
            }
        }
        catch (InterruptedException ex) {
            // An interrupt during the sleep leaves the active flag unchanged.
            RecorderCanvas.switchScreenFrom(this.owner);
        }
    }
}
