/*
 * Key recording and replay are tested through RecorderCanvas and ScriptRunner, with the script and
 * loop settings held in RecordStorage's static fields. In the scripts used here, each
 * comma-separated entry reads key@hold|gap in milliseconds. The anonymous canvas logs every key it
 * receives as +code or -code into keys, which the tests compare against. Passes started by
 * startPassFrom run off the test thread, so every access to keys is synchronized, and tearDown
 * stops the canvas and cancels the pending pass timer so that one test's passes cannot log into
 * the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RecorderTest {
    private RecorderCanvas canvas;
    private final StringBuffer keys = new StringBuffer();

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Each test begins by loading the same record, so the static settings start alike.
        new RecordStorage().loadRecord("recorder-test", 0);
        canvas = new RecorderCanvas() {
            protected void handleKeyDown(int keyCode) {
                synchronized (keys) {
                    keys.append('+').append(keyCode);
                }
            }

            protected void handleKeyUp(int keyCode) {
                synchronized (keys) {
                    keys.append('-').append(keyCode);
                }
            }
        };
    }

    @After
    public void tearDown() {
        // Without this, a pass timer still pending could press keys during a later test.
        RecorderCanvas.setActive(canvas, false);
        if (RecorderCanvas.getNextPassTimer() != null) {
            RecorderCanvas.getNextPassTimer().cancel();
        }
    }

    /**
     * The first key is held about 30 ms and followed by a 30 ms gap, while the second is pressed
     * and released at once; recordEventFrom then ends the recording.
     */
    private void record(int first, int second) throws Exception {
        RecorderCanvas.setActive(canvas, true);
        canvas.keyPressed(first);
        Thread.sleep(30);
        canvas.keyReleased(first);
        Thread.sleep(30);
        canvas.keyPressed(second);
        canvas.keyReleased(second);
        RecorderCanvas.recordEventFrom(canvas, 0, true, true);
        RecorderCanvas.setActive(canvas, false);
    }

    @Test
    public void recordingLogsHoldAndGapPerKeyAndASecondRecordingStartsAfresh() throws Exception {
        RecordStorage.replayOn = false;
        record(53, 54);
        // Both hold and gap of the first entry are recorded, but the last entry's gap is 0. The
        // keys also reach the canvas while they are recorded.
        assertTrue(RecordStorage.scriptText, RecordStorage.scriptText.matches("53@[0-9]+\\|[0-9]+,54@[0-9]+\\|0"));
        assertEquals("+53-53+54-54", keys.toString());

        // The whole text matches only the new keys, so a second recording replaces the first
        // instead of appending to it.
        record(50, 56);
        assertTrue(RecordStorage.scriptText, RecordStorage.scriptText.matches("50@[0-9]+\\|[0-9]+,56@[0-9]+\\|0"));
    }

    @Test
    public void replaySendsTheScriptKeysAndSkipsPausesAsTheIgnoreOptionsSay() throws Exception {
        // The script holds 53 for 500 ms, waits 500 ms, then holds 54 for 500 ms with no gap, and
        // the long loop interval keeps a second pass from starting.
        RecordStorage.scriptText = "53@500|500,54@500|0";
        RecordStorage.loopMode = 0;
        RecordStorage.loopIntervalText = "100000";
        RecorderCanvas.setActive(canvas, true);

        RecordStorage.ignoreAllIntervalsOn = true;
        RecordStorage.ignoreKeyIntervalsOn = true;
        // With both ignore flags set, the pass takes under 500 ms even though the script's times
        // add up to 1500 ms.
        long start = System.currentTimeMillis();
        new ScriptRunner(canvas).run();
        assertTrue(System.currentTimeMillis() - start < 500);
        assertEquals("+53-53+54-54", keys.toString());

        RecordStorage.ignoreAllIntervalsOn = false;
        RecordStorage.ignoreKeyIntervalsOn = false;
        start = System.currentTimeMillis();
        new ScriptRunner(canvas).run();
        // With nothing ignored, the pass takes at least the 500 + 500 + 500 ms of holds and gap.
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void countedModeStopsAfterLoopLimitPasses() throws Exception {
        // Key 0 is an ordinary entry here and is logged as +0-0. Mode 2 with limit 3 should stop
        // after three passes 10 ms apart.
        RecordStorage.scriptText = "53@0|0,0@0|0";
        RecordStorage.loopMode = 2;
        RecordStorage.loopLimitText = "3";
        RecordStorage.loopIntervalText = "10";
        RecorderCanvas.setActive(canvas, true);
        // The pass count is set to zero so that all three passes come from this test.
        RecorderCanvas.setPassCount(canvas, 0);
        RecorderCanvas.startPassFrom(canvas);
        // The test waits up to 100 × 20 ms = 2 s for the canvas to go inactive.
        for (int i = 0; i < 100 && RecorderCanvas.isActive(canvas); i++) {
            Thread.sleep(20);
        }
        assertFalse(RecorderCanvas.isActive(canvas));
        // The extra 100 ms would let a fourth pass show up in the log if one started.
        Thread.sleep(100);
        assertEquals("+53-53+0-0+53-53+0-0+53-53+0-0", keys.toString());
    }

    private void awaitTwoPasses() throws Exception {
        // The test waits until two full passes are logged, then checks again under the lock so a
        // failure prints the log.
        Host.await(new Host.Condition() {
            public boolean holds() {
                synchronized (keys) {
                    return keys.toString().startsWith("+53-53+0-0+53-53+0-0");
                }
            }
        });
        synchronized (keys) {
            assertTrue(keys.toString(), keys.toString().startsWith("+53-53+0-0+53-53+0-0"));
        }
    }

    @Test
    public void anEmptyLoopIntervalStillStartsTheNextPass() throws Exception {
        RecordStorage.scriptText = "53@10|10,0@0|0";
        RecordStorage.loopMode = 0;
        // An empty interval text must not stop the loop: the test expects a second pass.
        RecordStorage.loopIntervalText = "";
        RecorderCanvas.setActive(canvas, true);
        RecorderCanvas.startPassFrom(canvas);
        awaitTwoPasses();
    }

    @Test
    public void settingsAndScriptSurviveTheRecordStoreRoundTrip() throws Exception {
        RecordStorage.loopIntervalText = "250";
        RecordStorage.loopMode = 2;
        RecordStorage.replayOn = false;
        RecordStorage.scriptText = "53@100|200,0";
        // After both records are saved, every field is set to another value, so the asserts below
        // can pass only if the loads restore them.
        new RecordStorage().saveRecord("azll-test", 0);
        new RecordStorage().saveRecord("zfzdr-test", 1);
        RecordStorage.loopIntervalText = "1";
        RecordStorage.loopMode = 0;
        RecordStorage.replayOn = true;
        RecordStorage.scriptText = "";

        new RecordStorage().loadRecord("azll-test", 0);
        new RecordStorage().loadRecord("zfzdr-test", 1);
        assertEquals("250", RecordStorage.loopIntervalText);
        assertEquals(2, RecordStorage.loopMode);
        assertFalse(RecordStorage.replayOn);
        assertEquals("53@100|200,0", RecordStorage.scriptText);
    }
}
