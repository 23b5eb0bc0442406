package dev.galvimex.governor.probe;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grabs free VRAM from the GPU driver (NVX or ATI meminfo extension) via raw GL calls.
 * Needs a live GL context (call on the render thread) and costs a GL query each
 * sample, so it's rate-limited to one sample per 500 ms.
 */
public final class VramProbe {

    private static final Logger LOG = LoggerFactory.getLogger("governor/vram");

    // GL_NVX_gpu_memory_info
    private static final int DEDICATED_VIDMEM = 0x9047;
    private static final int TOTAL_AVAILABLE = 0x9048;
    private static final int CURRENT_AVAILABLE = 0x9049; // currently free memory, in KB
    private static final int EVICTION_COUNT = 0x904A; // number of total evictions seen by this context
    private static final int EVICTED_MEMORY = 0x904B; // amount of memory evicted by this context
    // GL_ATI_meminfo (values reported in KB)
    private static final int ATI_VBO_FREE = 0x87FB;

    private enum Backend { UNKNOWN, NVX, ATI, NONE }

    private Backend backend = Backend.UNKNOWN;
    private long lastSampleMs = 0;

    private int samples = 0;
    private long freeSumKb = 0;
    private int freeMinKb = Integer.MAX_VALUE;
    private int freeMaxKb = 0;
    private int dedicatedKb = 0;
    private int evictionsStart = -1;
    private int evictionsEnd = -1;
    private int evictedMaxKb = 0;

    /** Poll the GPU at most once per 500 ms and update the stats; calls in between do nothing. */
    public void sample() {
        long now = System.currentTimeMillis();
        // The first call always samples because lastSampleMs starts at 0; later calls within 500
        // ms return before any GL work.
        if (now - lastSampleMs < 500) return;
        lastSampleMs = now;

        // Detection runs lazily on the first sampled call, which needs a current GL context. NONE
        // is final, so a failed probe is never retried.
        if (backend == Backend.UNKNOWN) backend = detect();
        if (backend == Backend.NONE) return;

        try {
            // Errors left by other rendering are cleared first, so only the queries' own are seen.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) { }
            int freeKb;
            if (backend == Backend.NVX) {
                freeKb = GL11.glGetInteger(CURRENT_AVAILABLE);
                // Zero means "not yet read", so this is queried once, or again on every sample
                // while the driver reports 0.
                if (dedicatedKb == 0) dedicatedKb = GL11.glGetInteger(DEDICATED_VIDMEM);
                int ev = GL11.glGetInteger(EVICTION_COUNT);
                // The first eviction count is the baseline. For example, start 12 and end 15 gives
                // evictionsDuringRun() of 3.
                if (evictionsStart < 0) evictionsStart = ev;
                evictionsEnd = ev;
                evictedMaxKb = Math.max(evictedMaxKb, GL11.glGetInteger(EVICTED_MEMORY));
            } else { // ATI: first int is the free total memory, reported in KB
                freeKb = GL11.glGetInteger(ATI_VBO_FREE);
            }
            // An unsupported query shows up as a GL error; stop polling after that
            if (GL11.glGetError() != GL11.GL_NO_ERROR) { backend = Backend.NONE; return; }
            // Non-positive readings are dropped, so they never pull the minimum to 0 or count
            // toward the mean.
            if (freeKb <= 0) return;
            samples++;
            freeSumKb += freeKb;
            freeMinKb = Math.min(freeMinKb, freeKb);
            freeMaxKb = Math.max(freeMaxKb, freeKb);
        } catch (Throwable t) {
            backend = Backend.NONE;
            LOG.warn("[governor] VRAM query unavailable", t);
        }
    }

    private Backend detect() {
        try {
            GLCapabilities caps = GL.getCapabilities();
            if (caps.GL_NVX_gpu_memory_info) return Backend.NVX;
            if (caps.GL_ATI_meminfo) return Backend.ATI;
        } catch (Throwable ignore) {
        }
        return Backend.NONE;
    }

    public boolean hasData() { return samples > 0; }

    public int freeMinMb() { return freeMinKb == Integer.MAX_VALUE ? -1 : freeMinKb / 1024; }
    public int freeMaxMb() { return freeMaxKb / 1024; }
    /**
     * For example, 6291456 KB summed over 3 samples gives a mean of 2048 MB.
     */
    public int freeMeanMb() { return samples == 0 ? -1 : (int) (freeSumKb / samples / 1024); }
    public int dedicatedMb() { return dedicatedKb / 1024; }

    /** GL_EVICTION_COUNT delta seen by the render context (the thrashing signal). -1 = n/a. */
    public int evictionsDuringRun() {
        // Returns -1 if the counter went backwards.
        return evictionsStart < 0 || evictionsEnd < evictionsStart ? -1 : evictionsEnd - evictionsStart;
    }

    /** Peak GL_EVICTED_MEMORY_NVX in MB (memory evicted from allocations by this render context). */
    public int evictedMaxMb() { return evictedMaxKb / 1024; }

    public String backendName() { return backend.name(); }
}
