/*
 * Samples the stacks of registered threads from a low-priority background thread at a fixed rate,
 * counting how often each call path and each innermost frame is seen. addTarget registers threads,
 * start launches the worker, stop ends it, and write dumps each thread's counts, most frequent
 * first, to text files. Targets and count maps are guarded by this object's lock, which run takes
 * to copy the target list each sweep.
 */
package dev.galvimex.governor.probe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StackSampler implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger("governor/sampler");
    /**
     * Only the innermost 70 frames of a stack go into its collapsed key.
     */
    private static final int MAX_DEPTH = 70;

    private final List<Thread> targets = new ArrayList<>();

    /**
     * Per target thread, counts keyed by collapsed stack; an int[1] is a mutable counter, so an
     * increment allocates nothing.
     */
    private final Map<Thread, Map<String, int[]>> stacks = new HashMap<>();
    /**
     * Same, keyed by the innermost frame alone.
     */
    private final Map<Thread, Map<String, int[]>> selfFrames = new HashMap<>();

    private final int periodNanos;
    private volatile boolean running = false;
    private Thread worker;

    private int samples = 0;
    private int misses = 0;

    public StackSampler(int hz) {
        // 100 Hz gives a 10,000,000 ns period; hz of 0 or less is treated as 1, one sample a
        // second.
        this.periodNanos = (int) (1_000_000_000L / Math.max(1, hz));
    }

    public synchronized void addTarget(Thread t) {
        // Null and duplicate threads are ignored.
        if (t == null || targets.contains(t)) return;
        targets.add(t);
        stacks.put(t, new HashMap<>());
        selfFrames.put(t, new HashMap<>());
    }

    public synchronized void start() {
        if (running || targets.isEmpty()) return;
        running = true;
        worker = new Thread(this, "governor-sampler");
        // Daemon, so the sampler never keeps the JVM from exiting.
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        LOG.info("[governor] sampler started on {} thread(s)", targets.size());
    }

    public synchronized void stop() {
        running = false;
        if (worker != null) {
            // Interrupting wakes the worker from sleep so run returns promptly.
            worker.interrupt();
            worker = null;
        }
    }

    @Override
    public void run() {
        // An absolute schedule, so time spent sampling does not add to the period.
        long next = System.nanoTime();
        while (running) {
            List<Thread> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<>(targets);
            }
            for (Thread t : snapshot) {
                // Dead threads are skipped, counting as neither sample nor miss.
                if (!t.isAlive()) continue;
                StackTraceElement[] st;
                try {
                    st = t.getStackTrace();
                } catch (Throwable e) {
                    misses++;
                    continue;
                }
                if (st.length == 0) {
                    record(t, "(native or idle)", "(native or idle)");
                    continue;
                }
                record(t, collapse(st), frameKey(st[0]));
            }
            // Counts sweeps over all targets, not individual traces.
            samples++;

            next += periodNanos;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    // Splits the wait into millis and nanos: 2,500,000 ns sleeps 2 ms plus 500,000
                    // ns.
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                // fell behind schedule: restart the period from now
                next = System.nanoTime();
            }
        }
    }

    /**
     * Synchronized with write, so counts do not change while a file is being built.
     */
    private synchronized void record(Thread t, String stack, String self) {
        stacks.get(t).computeIfAbsent(stack, k -> new int[1])[0]++;
        selfFrames.get(t).computeIfAbsent(self, k -> new int[1])[0]++;
    }

    private static String collapse(StackTraceElement[] st) {
        int depth = Math.min(st.length, MAX_DEPTH);
        StringBuilder sb = new StringBuilder(depth * 40);
        // Root first, innermost last, joined with ';', e.g. Main.main;Worker.run;Worker.step.
        for (int i = depth - 1; i >= 0; i--) {
            if (sb.length() > 0) sb.append(';');
            sb.append(frameKey(st[i]));
        }
        return sb.toString();
    }

    private static String frameKey(StackTraceElement e) {
        return e.getClassName() + "." + e.getMethodName();
    }

    public synchronized int sampleCount() {
        return samples;
    }

    public synchronized void write(Path outDir, String tag) {
        try {
            Files.createDirectories(outDir);
            for (Thread t : targets) {
                // Characters outside letters, digits, '.', '_' and '-' become '_', so a thread
                // named "Render thread" yields "Render_thread".
                String safe = t.getName().replaceAll("[^A-Za-z0-9._-]", "_");
                writeCounts(outDir.resolve("stacks-" + tag + "-" + safe + ".txt"),
                        stacks.get(t), 1500);
                writeCounts(outDir.resolve("self-" + tag + "-" + safe + ".txt"),
                        selfFrames.get(t), 400);
            }
            LOG.info("[governor] sampler wrote {} samples ({} misses) to {}",
                    samples, misses, outDir);
        } catch (IOException e) {
            LOG.error("[governor] could not write sampler output", e);
        }
    }

    private static void writeCounts(Path file, Map<String, int[]> counts, int limit) throws IOException {
        List<Map.Entry<String, int[]>> rows = new ArrayList<>(counts.entrySet());
        rows.sort(Comparator.comparingInt((Map.Entry<String, int[]> e) -> e.getValue()[0]).reversed());

        int total = 0;
        // The total includes rows later cut by the limit.
        for (int[] v : counts.values()) total += v[0];

        StringBuilder sb = new StringBuilder(Math.min(rows.size(), limit) * 80 + 64);
        sb.append("# total samples: ").append(total).append('\n');
        int n = 0;
        for (Map.Entry<String, int[]> e : rows) {
            if (n++ >= limit) break;
            sb.append(e.getValue()[0]).append('\t').append(e.getKey()).append('\n');
        }
        Files.writeString(file, sb, StandardCharsets.UTF_8);
    }
}
