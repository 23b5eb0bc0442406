/*
 * Checks that BenchOptions reads each setting from its governor.bench system property when an
 * instance is built, and falls back to the defaults when none is set. The defaults test relies on
 * those properties being unset in the shared test JVM, which the second test keeps true by
 * clearing what it set.
 */
package dev.galvimex.governor.bench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BenchOptionsTest {

    @Test
    void defaultsWhereNoPropertyIsSet() {
        // Every field is read at construction, so a fresh instance reflects the properties as they
        // stand at this moment.
        BenchOptions opt = new BenchOptions();
        assertFalse(opt.armed);
        assertNull(opt.world);
        assertEquals(Path.of("governor-bench"), opt.outDir);
        assertEquals("run", opt.tag);
        assertEquals(10, opt.settleSeconds);
        assertEquals(60, opt.maxSettleSeconds);
        assertEquals(30, opt.durationSeconds);
        assertEquals(0, opt.minChunks);
        assertNull(opt.pos);
        assertNull(opt.walk);
        assertTrue(Double.isNaN(opt.yaw));
        assertEquals(1.0, opt.spins);
        assertEquals("server", opt.setupAs);
        assertEquals(6000L, opt.timeOfDay);
        assertEquals(100, opt.sampleHz);
    }

    @Test
    void listsAndNumbersComeFromTheProperties() {
        // The spaces in "1.5, -2,3" check that list trims each item before parsing, and "-1" for
        // minChunks is the value that takes the count from the render distance.
        Map<String, String> set = Map.of("armed", "true", "pos", "1.5, -2,3", "walk", "1,0,4.3,10",
                "minChunks", "-1", "pitch", "12.5", "timeOfDay", "18000");
        set.forEach((k, v) -> System.setProperty("governor.bench." + k, v));
        try {
            BenchOptions opt = new BenchOptions();
            assertTrue(opt.armed);
            assertArrayEquals(new double[] {1.5, -2, 3}, opt.pos);
            assertArrayEquals(new double[] {1, 0, 4.3, 10}, opt.walk);
            assertEquals(-1, opt.minChunks);
            assertEquals(12.5f, opt.pitch);
            assertEquals(18000L, opt.timeOfDay);
        } finally {
            // Clearing in finally keeps these properties from leaking into the defaults test,
            // which may run after this one in the same JVM.
            set.keySet().forEach(k -> System.clearProperty("governor.bench." + k));
        }
    }
}
