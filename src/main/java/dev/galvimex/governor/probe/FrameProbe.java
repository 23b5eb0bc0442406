/*
 * Collects frame and phase timings in static state owned by the render thread. frameStart and
 * frameEnd bracket each frame; in between, begin/end calls from the mixins add per-phase time to
 * phaseAccum, and frameEnd copies the duration, plus phase times in detail mode, into the fixed
 * ring and into the active Recording. recent reads the newest ring frames for live figures, and
 * startRecording/stopRecording turn a whole run into a Snapshot. Only the flags are volatile;
 * everything else is used without locks.
 */
package dev.galvimex.governor.probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

/**
 * Lightweight frame-timing + phase instrumentation for the render thread.
 *
 * Always collects a cheap per-frame ring buffer of frame durations for the
 * diagnostics overlay. When "detail" mode is on (during a benchmark run or
 * for the HUD), it additionally attributes per-frame time into nested phases
 * (level, entities, particles, gui, ...).
 *
 * {@link #onError} disables the probe after the first reported error.
 */
public final class FrameProbe {

    private FrameProbe() {
    }

    /**
     * Ring size shared by frames, detailed, phaseNanos and scratch; at 60 fps it holds about 136
     * seconds.
     */
    private static final int CAPACITY = 8192;

    /**
     * Auto-disable flag, ONLY ever set by onError().
     */
    private static final AtomicBoolean FAILED = new AtomicBoolean(false);
    /**
     * Gates every timing method; volatile so a change made on another thread reaches the render
     * thread.
     */
    private static volatile boolean enabled = false;
    /**
     * Cached runDetail || hudDetail, recomputed by both setters and forced false by onError, so
     * begin/end need a single read.
     */
    private static volatile boolean detail = false;
    /**
     * Run and HUD requests are kept apart so switching one off leaves detail on while the other
     * still wants it.
     */
    private static boolean runDetail = false;
    private static boolean hudDetail = false;

    // ---- per-frame results ring (written render thread only) ----
    private static final long[] frames = new long[CAPACITY];
    /**
     * Indexed [phase ordinal][slot]; a slot's values are written, and meaningful, only when
     * detailed[slot] is true.
     */
    private static final long[][] phaseNanos = new long[Phase.VALUES.length][CAPACITY];
    private static final boolean[] detailed = new boolean[CAPACITY];
    /**
     * writeIndex is the next slot to overwrite; recorded counts filled slots and stops growing at
     * CAPACITY.
     */
    private static int writeIndex = 0;
    private static int recorded = 0;

    // ---- recent()/scratch ----
    private static final long[] scratch = new long[CAPACITY];
    private static final long[] scratchPhaseSum = new long[Phase.VALUES.length];

    // ---- optional full-run recording ----
    private static Recording recording = null;

    // ---- render-thread-only frame / phase state ----
    private static long frameStartNs = 0L;
    /**
     * Per phase: start time of the outermost open begin, nesting depth, and time summed this
     * frame; frameStart zeroes depth and sum.
     */
    private static final long[] phaseStart = new long[Phase.VALUES.length];
    private static final int[] phaseDepth = new int[Phase.VALUES.length];
    private static final long[] phaseAccum = new long[Phase.VALUES.length];

    private static volatile Thread renderThread = null;

    public static void setEnabled(boolean value) {
        FrameProbe.enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setDetail(boolean value) {
        FrameProbe.runDetail = value;
        FrameProbe.detail = FrameProbe.runDetail || FrameProbe.hudDetail;
    }

    public static void setHudDetail(boolean value) {
        if (FrameProbe.hudDetail == value) return;
        FrameProbe.hudDetail = value;
        FrameProbe.detail = FrameProbe.runDetail || FrameProbe.hudDetail;
    }

    public static boolean isDetail() {
        return detail;
    }

    public static Thread renderThread() {
        return renderThread;
    }

    public static void frameStart() {
        if (!enabled) return;
        if (renderThread == null) {
            renderThread = Thread.currentThread();
        }
        frameStartNs = System.nanoTime();
        // Clearing depth each frame also drops any begin whose RETURN hook never ran because its
        // target threw.
        for (int i = 0; i < phaseAccum.length; i++) {
            phaseAccum[i] = 0L;
            phaseDepth[i] = 0;
        }
    }

    public static void frameEnd() {
        // Zero means no frame is open, e.g. the probe was enabled mid-frame, so no duration is
        // invented; resetting it below makes a second frameEnd a no-op.
        if (!enabled || frameStartNs == 0L) return;
        long dt = System.nanoTime() - frameStartNs;
        frameStartNs = 0L;
        Recording rec = recording;
        // Zero, negative or over-4-second durations, such as a 5 s pause, only raise the
        // recording's stall count and never enter the ring or recording.
        if (dt <= 0L || dt > 4_000_000_000L) {
            if (rec != null) rec.stalls++;
            return;
        }
        // Read once so the detailed flag and the phase copy agree even if another thread flips
        // detail meanwhile.
        boolean d = detail;
        int slot = writeIndex;
        frames[slot] = dt;
        detailed[slot] = d;
        if (d) {
            for (int i = 0; i < phaseAccum.length; i++) {
                phaseNanos[i][slot] = phaseAccum[i];
            }
        }
        writeIndex = (slot + 1) % CAPACITY;
        if (recorded < CAPACITY) recorded++;

        if (rec != null) {
            // phaseAccum is passed even without detail; begin/end were skipped, so such frames are
            // stored with zero phase times.
            rec.add(dt, phaseAccum);
        }
    }


    /**
     * Phase timers only run while detail mode is on ({@link #detail} == true).
     * Otherwise these return after a couple of boolean checks.
     */
    public static void begin(Phase phase) {
        if (!enabled || !detail) return;
        int i = phase.ordinal();
        // Only the outermost begin of a phase starts the clock; nested calls just raise the depth.
        if (phaseDepth[i]++ == 0) phaseStart[i] = System.nanoTime();
    }

    public static void end(Phase phase) {
        if (!enabled || !detail) return;
        int i = phase.ordinal();
        int d = phaseDepth[i];
        // An end with no open begin, for instance after enabling mid-phase, is ignored and the
        // depth held at zero.
        if (d <= 0) {
            phaseDepth[i] = 0;
            return;
        }
        // The outermost end adds the whole span: begin at 100 ns, a nested pair, end at 400 ns
        // adds 300 ns.
        if (--phaseDepth[i] == 0) phaseAccum[i] += System.nanoTime() - phaseStart[i];
    }

    public static void onError(String where, Throwable t) {
        // compareAndSet lets only the first error log and switch the probe off; later calls do
        // nothing.
        if (FAILED.compareAndSet(false, true)) {
            LoggerFactory.getLogger("governor")
                    .error("[governor] probe disabled after an error in {}", where, t);
            FrameProbe.enabled = false;
            FrameProbe.detail = false;
        }
    }


    public static final class Recent {
        public int frames;
        public double fps;
        public double onePercentLowFps;
        public double meanMs;
        public int detailedFrames;
        public final double[] phaseMeanMs = new double[Phase.VALUES.length];
    }

    /**
     * Tail aggregate over at most the last {@code windowNanos}. Call from the
     * render thread (the HUD). Not thread-safe against frameEnd.
     */
    public static void recent(long windowNanos, Recent out) {
        // Walks backwards from the newest frame until the window is covered, so the last frame
        // taken may push sum past windowNanos.
        int n = recorded;
        long sum = 0L;
        int used = 0;
        int withDetail = 0;
        long[] phaseSum = scratchPhaseSum;
        Arrays.fill(phaseSum, 0L);

        while (used < n && sum < windowNanos) {
            // The double modulo keeps the index non-negative: with writeIndex 0 and used 0, (-1 %
            // 8192 + 8192) % 8192 gives 8191.
            int slot = ((writeIndex - 1 - used) % CAPACITY + CAPACITY) % CAPACITY;
            long dt = frames[slot];
            scratch[used++] = dt;
            sum += dt;
            if (detailed[slot]) {
                withDetail++;
                for (int p = 0; p < phaseSum.length; p++) phaseSum[p] += phaseNanos[p][slot];
            }
        }

        out.frames = used;
        out.detailedFrames = withDetail;
        if (used == 0 || sum <= 0L) {
            out.fps = 0.0;
            out.onePercentLowFps = 0.0;
            out.meanMs = 0.0;
            Arrays.fill(out.phaseMeanMs, 0.0);
            return;
        }

        double meanNs = (double) sum / used;
        out.meanMs = meanNs / 1.0e6;
        out.fps = 1.0e9 / meanNs;

        Arrays.sort(scratch, 0, used);
        // The slowest 1% by count, at least one frame: 250 frames average the two slowest, 50
        // frames just the slowest.
        int worst = Math.max(1, used / 100);
        long worstSum = 0L;
        for (int i = used - worst; i < used; i++) worstSum += scratch[i];
        out.onePercentLowFps = 1.0e9 / ((double) worstSum / worst);

        for (int p = 0; p < phaseSum.length; p++) {
            // Divided by detailed frames only, so frames taken with detail off do not dilute the
            // phase means.
            out.phaseMeanMs[p] = withDetail == 0 ? 0.0 : (phaseSum[p] / (double) withDetail) / 1.0e6;
        }
    }

    // ------------------------------------------------------------- recording

    /**
     * Growable blocked store for a whole benchmark run. One long[] block per
     * 8192 frames, so there is no per-frame reallocation and memory use scales
     * with run length. Hard-capped at MAX_BLOCKS blocks; frames past the cap
     * are only counted as overflow.
     */
    private static final class Recording {
        static final int BLOCK = 8192;
        /**
         * 256 blocks hold 2,097,152 frames, about 9.7 hours at 60 fps; with seven phases a block
         * takes 512 KiB, so 128 MiB at most.
         */
        static final int MAX_BLOCKS = 256;

        final ArrayList<long[]> frameBlocks = new ArrayList<>();
        final ArrayList<long[][]> phaseBlocks = new ArrayList<>();
        /**
         * count is frames stored; stalls and overflow count frames rejected by frameEnd and by the
         * cap.
         */
        int count = 0;
        long stalls = 0L;
        long overflow = 0L;

        void add(long dt, long[] phases) {
            int at = count % BLOCK;
            // A new block is needed only when count reaches a multiple of BLOCK.
            if (at == 0) {
                if (count / BLOCK >= frameBlocks.size()) {
                    // At the cap count stops growing, so at stays 0 and every later frame lands
                    // here as overflow.
                    if (frameBlocks.size() >= MAX_BLOCKS) {
                        overflow++;
                        return;
                    }
                    frameBlocks.add(new long[BLOCK]);
                    phaseBlocks.add(new long[Phase.VALUES.length][BLOCK]);
                }
            }
            int block = count / BLOCK;
            frameBlocks.get(block)[at] = dt;
            long[][] pb = phaseBlocks.get(block);
            // Copied because the caller's phaseAccum array is cleared and reused each frame.
            for (int p = 0; p < pb.length; p++) pb[p][at] = phases[p];
            count++;
        }
    }

    /**
     * Begin buffering every frame from here until {@link #stopRecording()}.
     */
    public static void startRecording() {
        recording = new Recording();
    }

    /**
     * Flatten the current recording into a Snapshot and stop recording.
     */
    public static Snapshot stopRecording() {
        Recording rec = recording;
        recording = null;
        if (rec == null) {
            return new Snapshot(new long[0], new long[Phase.VALUES.length][0], 0L, 0L);
        }
        int n = rec.count;
        long[] all = new long[n];
        long[][] phases = new long[Phase.VALUES.length][n];
        for (int i = 0; i < n; i++) {
            // Flat index back to block and offset: frame 8193 is block 1, offset 1.
            int block = i / Recording.BLOCK;
            int at = i % Recording.BLOCK;
            all[i] = rec.frameBlocks.get(block)[at];
            long[][] pb = rec.phaseBlocks.get(block);
            for (int p = 0; p < phases.length; p++) phases[p][i] = pb[p][at];
        }
        return new Snapshot(all, phases, rec.stalls, rec.overflow);
    }

    /**
     * Run snapshot with percentile access.
     */
    public static final class Snapshot {
        public final long[] frameNanos;
        public final long[][] phaseNanosByPhase;
        public final long stalls;
        public final long overflow;

        Snapshot(long[] frameNanos, long[][] phaseNanosByPhase, long stalls, long overflow) {
            this.frameNanos = frameNanos;
            this.phaseNanosByPhase = phaseNanosByPhase;
            this.stalls = stalls;
            this.overflow = overflow;
        }

        public int count() {
            return frameNanos.length;
        }

        /**
         * pct in [0,100]; rounded-index percentile, result in ms.
         */
        public double percentileMs(double pct) {
            if (frameNanos.length == 0) return 0.0;
            long[] sorted = frameNanos.clone();
            Arrays.sort(sorted);
            // Nearest rank on the sorted copy: 99 with 1001 frames gives index round(0.99 × 1000)
            // = 990; the clamp keeps pct outside [0,100] in range.
            int idx = (int) Math.round((pct / 100.0) * (sorted.length - 1));
            return sorted[Math.max(0, Math.min(sorted.length - 1, idx))] / 1.0e6;
        }

        public double meanMs() {
            if (frameNanos.length == 0) return 0.0;
            long sum = 0L;
            for (long v : frameNanos) sum += v;
            return (sum / (double) frameNanos.length) / 1.0e6;
        }

        public double meanFps() {
            double m = meanMs();
            return m <= 0.0 ? 0.0 : 1000.0 / m;
        }

        /**
         * FPS of the slowest 1% of frames.
         */
        public double onePercentLowFps() {
            if (frameNanos.length == 0) return 0.0;
            long[] sorted = frameNanos.clone();
            Arrays.sort(sorted);
            int n = Math.max(1, sorted.length / 100);
            long sum = 0L;
            for (int i = sorted.length - n; i < sorted.length; i++) sum += sorted[i];
            double meanMs = (sum / (double) n) / 1.0e6;
            return meanMs <= 0.0 ? 0.0 : 1000.0 / meanMs;
        }

        public double phaseMeanMs(Phase phase) {
            long[] arr = phaseNanosByPhase[phase.ordinal()];
            // Averages over every recorded frame, so frames stored with detail off count as zero
            // here.
            if (arr.length == 0) return 0.0;
            long sum = 0L;
            for (long v : arr) sum += v;
            return (sum / (double) arr.length) / 1.0e6;
        }
    }
}
