/*
 * Drives FrameProbe directly on the test thread, with frame() doing what the runTick hooks do and
 * busy waits giving phases a measurable length. Each test starts from probeOn, which enables the
 * probe with detail and ends any recording left open, so each snapshot holds only that test's
 * frames; detailOff turns detail off afterwards. Timings are compared with nanoTime readings taken
 * in the same run rather than fixed numbers, because machine load varies.
 */
package dev.galvimex.governor.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FrameProbeTest {

    @BeforeEach
    void probeOn() {
        FrameProbe.setEnabled(true);
        FrameProbe.setDetail(true);
        // Ending any recording a prior test left running makes the counts start at zero.
        FrameProbe.stopRecording();
    }

    @AfterEach
    void detailOff() {
        FrameProbe.setDetail(false);
    }

    private static void frame(Runnable body) {
        FrameProbe.frameStart();
        body.run();
        FrameProbe.frameEnd();
    }

    /**
     * Spinning rather than sleeping makes the span last at least nanos of busy time.
     */
    private static void busy(long nanos) {
        long end = System.nanoTime() + nanos;
        while (System.nanoTime() < end) {
            Thread.onSpinWait();
        }
    }

    /** Returns the test's own reading of the busy wait, taken inside the phase's begin and end. */
    private static long timed(Phase phase, long nanos) {
        FrameProbe.begin(phase);
        long start = System.nanoTime();
        busy(nanos);
        long inside = System.nanoTime() - start;
        FrameProbe.end(phase);
        return inside;
    }

    @Test
    void nestedBeginsTimeTheOutermostSpanAndStrayEndsAreIgnored() {
        // The machine may be busy, so each span is checked against readings taken in the same run.
        long[] inside = new long[Phase.VALUES.length];
        FrameProbe.startRecording();
        // A begin whose end never ran (the method threw) is cleared by the next frame.
        frame(() -> FrameProbe.begin(Phase.GUI));
        frame(() -> {
            // An end for a phase that was never begun must not count.
            FrameProbe.end(Phase.PARTICLES);
            // LEVEL is begun twice and ended three times; only the outer span counts and the extra
            // end is ignored, so inside[LEVEL] covers both busy waits.
            FrameProbe.begin(Phase.LEVEL);
            long start = System.nanoTime();
            busy(1_000_000L);
            timed(Phase.LEVEL, 1_000_000L);
            inside[Phase.LEVEL.ordinal()] = System.nanoTime() - start;
            FrameProbe.end(Phase.LEVEL);
            FrameProbe.end(Phase.LEVEL);
            inside[Phase.PARTICLES.ordinal()] = timed(Phase.PARTICLES, 1_000_000L);
            inside[Phase.GUI.ordinal()] = timed(Phase.GUI, 1_000_000L);
        });
        FrameProbe.Snapshot snap = FrameProbe.stopRecording();
        assertEquals(2, snap.count());
        long spans = 0L;
        for (Phase phase : new Phase[] {Phase.LEVEL, Phase.PARTICLES, Phase.GUI}) {
            // Index 1 is the second frame; the first held only the unclosed GUI begin.
            long ns = snap.phaseNanosByPhase[phase.ordinal()][1];
            assertTrue(ns >= inside[phase.ordinal()], phase + " " + ns + " < " + inside[phase.ordinal()]);
            spans += ns;
        }
        // The three spans lie apart within the frame that holds them.
        assertTrue(spans <= snap.frameNanos[1], "spans " + spans + " > frame " + snap.frameNanos[1]);
    }

    @Test
    void phasesAreTimedOnlyWithDetail() {
        FrameProbe.setDetail(false);
        FrameProbe.startRecording();
        frame(() -> timed(Phase.LEVEL, 1_000_000L));
        FrameProbe.Snapshot snap = FrameProbe.stopRecording();
        assertEquals(1, snap.count());
        // Without detail the phase arrays still have a slot for the frame, and it stays zero.
        assertEquals(0L, snap.phaseNanosByPhase[Phase.LEVEL.ordinal()][0]);
    }

    @Test
    void recentCoversTheWindowFromTheNewestFrame() {
        // The same frames are recorded, so the windows come from the durations measured in this run.
        FrameProbe.startRecording();
        for (int i = 0; i < 10; i++) frame(() -> timed(Phase.LEVEL, 1_000_000L));
        FrameProbe.setDetail(false);
        for (int i = 0; i < 10; i++) frame(() -> busy(1_000_000L));
        frame(() -> busy(10_000_000L));
        FrameProbe.Snapshot snap = FrameProbe.stopRecording();
        long[] ns = snap.frameNanos;
        // Ten detailed frames, ten plain ones, then one 10 ms frame make 21, at indices 0 to 20.
        assertEquals(21, ns.length);
        FrameProbe.Recent recent = new FrameProbe.Recent();

        // A 1 ns window still takes the newest frame, the 10 ms one at index 20.
        FrameProbe.recent(1L, recent);
        assertEquals(1, recent.frames);
        assertEquals(ns[20] / 1.0e6, recent.meanMs, 1e-9);

        // A window 1 ns longer than the thirteen newest frames passes its end with the fourteenth,
        // and so reaches three of the detailed frames.
        long window = 1L;
        // Indices 8 to 20 are the thirteen newest, so frame 7 is the fourteenth; among 7 to 20
        // only 7, 8 and 9 were detailed.
        for (int i = 8; i < 21; i++) window += ns[i];
        FrameProbe.recent(window, recent);
        assertEquals(14, recent.frames);
        assertEquals(3, recent.detailedFrames);
        long level = 0L;
        long slowest = 0L;
        for (int i = 7; i < 21; i++) {
            level += snap.phaseNanosByPhase[Phase.LEVEL.ordinal()][i];
            slowest = Math.max(slowest, ns[i]);
        }
        // Averaged over the detailed frames alone.
        assertEquals(level / 3.0 / 1.0e6, recent.phaseMeanMs[Phase.LEVEL.ordinal()], 1e-9);
        // Under 200 frames the 1% low is the slowest frame.
        assertEquals(1.0e9 / slowest, recent.onePercentLowFps, 1e-9);
    }

    @Test
    void snapshotPercentilesRoundTheIndexAndEmptyRunsGiveZeros() {
        long[] frames = new long[101];
        // Frames take 101, 100, ..., 1 ms, so sorted they run 1 to 101 ms and the mean is 51.
        for (int i = 0; i < frames.length; i++) frames[i] = (frames.length - i) * 1_000_000L;
        long[][] phases = new long[Phase.VALUES.length][101];
        phases[Phase.GUI.ordinal()][0] = 101_000_000L;
        FrameProbe.Snapshot snap = new FrameProbe.Snapshot(frames, phases, 0L, 0L);
        // The expected values fit an index of p/100 × 100, rounded and clamped to 0..100: 99 gives
        // index 99 (100 ms), 50 gives 51 ms, and 150 and -5 give the ends.
        assertEquals(100.0, snap.percentileMs(99));
        assertEquals(51.0, snap.percentileMs(50));
        assertEquals(101.0, snap.percentileMs(150));
        assertEquals(1.0, snap.percentileMs(-5));
        assertEquals(51.0, snap.meanMs(), 1e-9);
        // With fewer than 200 frames the slowest, 101 ms, sets the 1% low: 1000/101 fps.
        assertEquals(1000.0 / 101, snap.onePercentLowFps(), 1e-9);
        // 101 ms of GUI time over 101 frames averages 1 ms.
        assertEquals(1.0, snap.phaseMeanMs(Phase.GUI), 1e-9);

        // Nothing was started since probeOn stopped recording, so this snapshot is empty and every
        // statistic must come out zero.
        FrameProbe.Snapshot empty = FrameProbe.stopRecording();
        assertEquals(0, empty.count());
        assertEquals(0.0, empty.percentileMs(50));
        assertEquals(0.0, empty.meanFps());
        assertEquals(0.0, empty.onePercentLowFps());
        assertEquals(0.0, empty.phaseMeanMs(Phase.LEVEL));
    }

    @Test
    void recordingKeepsEveryFrameAcrossABlockBoundary() {
        FrameProbe.startRecording();
        // Ten frames past 8192 carry recording beyond that count, and every frame on both sides
        // must keep nonzero frame and phase times.
        int n = 8192 + 10;
        for (int i = 0; i < n; i++) frame(() -> timed(Phase.GUI, 1_000L));
        FrameProbe.Snapshot snap = FrameProbe.stopRecording();
        assertEquals(n, snap.count());
        for (int i = 0; i < n; i++) {
            assertTrue(snap.frameNanos[i] > 0 && snap.phaseNanosByPhase[Phase.GUI.ordinal()][i] > 0, "frame " + i);
        }
    }

    @Test
    void anErrorDisablesTheProbe() {
        // onError must turn off both enabled and detail, and afterwards no frame is recorded even
        // while recording is started.
        FrameProbe.onError("test", new IllegalStateException("thrown by a test"));
        assertFalse(FrameProbe.isEnabled());
        assertFalse(FrameProbe.isDetail());
        FrameProbe.startRecording();
        frame(() -> busy(1_000L));
        assertEquals(0, FrameProbe.stopRecording().count());
    }
}
