package dev.galvimex.governor.probe;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports garbage-collection activity over the measured window of a benchmark
 * as a total number of collections and a total collection time.
 *
 * Both values are differenced from the collectors' lifetime totals taken at
 * {@link #start()} and {@link #stop()}.
 */
public final class GcProbe {

    private final List<GarbageCollectorMXBean> beans = new ArrayList<>();
    private long countStart;
    private long timeStart;
    private long countEnd;
    private long timeEnd;
    private boolean started;

    /**
     * Bean lookup failures leave the list empty, and hasData then reports false.
     */
    public GcProbe() {
        try {
            beans.addAll(ManagementFactory.getGarbageCollectorMXBeans());
        } catch (Throwable ignored) {
        }
    }

    public void start() {
        countStart = totalCount();
        timeStart = totalTimeMs();
        started = true;
    }

    /**
     * collections() and pausedMs() are only meaningful after stop; before it they subtract from
     * zero.
     */
    public void stop() {
        countEnd = totalCount();
        timeEnd = totalTimeMs();
    }

    /** Sum collections, ignoring unsupported metrics. */
    private long totalCount() {
        long n = 0;
        for (GarbageCollectorMXBean b : beans) {
            long c = b.getCollectionCount();
            // Negative values, which mean the metric is unsupported, are skipped so they cannot
            // lower the sum.
            if (c > 0) n += c;
        }
        return n;
    }

    private long totalTimeMs() {
        long t = 0;
        for (GarbageCollectorMXBean b : beans) {
            long v = b.getCollectionTime();
            if (v > 0) t += v;
        }
        return t;
    }

    /** True once started and at least one collector is known. */
    public boolean hasData() {
        return started && !beans.isEmpty();
    }

    public long collections() { return countEnd - countStart; }

    public long pausedMs() { return timeEnd - timeStart; }

    public String collectorNames() {
        StringBuilder sb = new StringBuilder();
        for (GarbageCollectorMXBean b : beans) {
            // Names are joined with '+'; with no collectors the result is empty.
            if (sb.length() > 0) sb.append('+');
            sb.append(b.getName());
        }
        return sb.toString();
    }
}
