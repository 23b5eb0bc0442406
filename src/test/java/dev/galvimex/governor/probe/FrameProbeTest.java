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

    private static void busy(long nanos) {
        long end = System.nanoTime() + nanos;
        while (System.nanoTime() < end) {
            Thread.onSpinWait();
        }
    }

    private static void timed(Phase phase, long nanos) {
        FrameProbe.begin(phase);
        busy(nanos);
        FrameProbe.end(phase);
    }

    @Test
    void nestedBeginsTimeTheOutermostSpanAndStrayEndsAreIgnored() {
        FrameProbe.startRecording();
        // A begin whose end never ran (the method threw) is cleared by the next frame.
        frame(() -> FrameProbe.begin(Phase.GUI));
        frame(() -> {
            FrameProbe.end(Phase.PARTICLES);
            FrameProbe.begin(Phase.LEVEL);
            timed(Phase.LEVEL, 2_000_000L);
            busy(2_000_000L);
            FrameProbe.end(Phase.LEVEL);
            FrameProbe.end(Phase.LEVEL);
            timed(Phase.PARTICLES, 1_000_000L);
            timed(Phase.GUI, 1_000_000L);
        });
        FrameProbe.Snapshot snap = FrameProbe.stopRecording();
        assertEquals(2, snap.count());
        long level = snap.phaseNanosByPhase[Phase.LEVEL.ordinal()][1];
        assertTrue(level >= 4_000_000L && level <= snap.frameNanos[1], "level " + level);
        assertTrue(snap.phaseNanosByPhase[Phase.PARTICLES.ordinal()][1] >= 1_000_000L);
        assertTrue(snap.phaseNanosByPhase[Phase.GUI.ordinal()][1] >= 1_000_000L);
        assertTrue(snap.phaseNanosByPhase[Phase.GUI.ordinal()][1] < 4_000_000L);
    }

    @Test
    void phasesAreTimedOnlyWithDetail() {
        FrameProbe.setDetail(false);
        FrameProbe.startRecording();
        frame(() -> timed(Phase.LEVEL, 1_000_000L));
        FrameProbe.Snapshot snap = FrameProbe.stopRecording();
        assertEquals(1, snap.count());
        assertEquals(0L, snap.phaseNanosByPhase[Phase.LEVEL.ordinal()][0]);
    }

    @Test
    void recentCoversTheWindowFromTheNewestFrame() {
        for (int i = 0; i < 10; i++) frame(() -> timed(Phase.LEVEL, 1_000_000L));
        FrameProbe.setDetail(false);
        for (int i = 0; i < 10; i++) frame(() -> busy(1_000_000L));
        frame(() -> busy(10_000_000L));
        FrameProbe.Recent recent = new FrameProbe.Recent();

        FrameProbe.recent(1L, recent);
        assertEquals(1, recent.frames);
        assertTrue(recent.meanMs >= 10.0);

        // 30 ms reach past the eleven newest frames (at least 20 ms) into the detailed ones.
        FrameProbe.recent(30_000_000L, recent);
        assertTrue(recent.frames > 11 && recent.frames <= 21, "frames " + recent.frames);
        assertTrue(recent.detailedFrames > 0 && recent.detailedFrames == recent.frames - 11);
        // Averaged over the detailed frames alone.
        assertTrue(recent.phaseMeanMs[Phase.LEVEL.ordinal()] >= 1.0);
        // Under 200 frames the 1% low is the slowest frame.
        assertTrue(recent.onePercentLowFps <= 100.0);
        assertTrue(recent.fps > 2 * recent.onePercentLowFps);
    }

    @Test
    void snapshotPercentilesRoundTheIndexAndEmptyRunsGiveZeros() {
        long[] frames = new long[101];
        for (int i = 0; i < frames.length; i++) frames[i] = (frames.length - i) * 1_000_000L;
        long[][] phases = new long[Phase.VALUES.length][101];
        phases[Phase.GUI.ordinal()][0] = 101_000_000L;
        FrameProbe.Snapshot snap = new FrameProbe.Snapshot(frames, phases, 0L, 0L);
        assertEquals(100.0, snap.percentileMs(99));
        assertEquals(51.0, snap.percentileMs(50));
        assertEquals(101.0, snap.percentileMs(150));
        assertEquals(1.0, snap.percentileMs(-5));
        assertEquals(51.0, snap.meanMs(), 1e-9);
        assertEquals(1000.0 / 101, snap.onePercentLowFps(), 1e-9);
        assertEquals(1.0, snap.phaseMeanMs(Phase.GUI), 1e-9);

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
        FrameProbe.onError("test", new IllegalStateException("thrown by a test"));
        assertFalse(FrameProbe.isEnabled());
        assertFalse(FrameProbe.isDetail());
        FrameProbe.startRecording();
        frame(() -> busy(1_000L));
        assertEquals(0, FrameProbe.stopRecording().count());
    }
}
