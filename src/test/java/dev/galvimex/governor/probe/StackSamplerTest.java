package dev.galvimex.governor.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StackSamplerTest {

    @SuppressWarnings("unchecked")
    private static Map<String, int[]> counts(StackSampler sampler, String field, Thread thread) throws Exception {
        Field f = StackSampler.class.getDeclaredField(field);
        f.setAccessible(true);
        return ((Map<Thread, Map<String, int[]>>) f.get(sampler)).get(thread);
    }

    @Test
    void writeSortsByCountCapsTheRowsAndTotalsThemAll(@TempDir Path dir) throws Exception {
        StackSampler sampler = new StackSampler(100);
        Thread thread = new Thread(() -> { }, "Render thread/1");
        sampler.addTarget(thread);
        Map<String, int[]> self = counts(sampler, "selfFrames", thread);
        for (int i = 0; i < 450; i++) self.put("f" + i, new int[] {i + 1});
        Map<String, int[]> stacks = counts(sampler, "stacks", thread);
        stacks.put("a;b", new int[] {5});
        stacks.put("a;c", new int[] {7});

        sampler.write(dir, "t");

        assertEquals(List.of("# total samples: 12", "7\ta;c", "5\ta;b"),
                Files.readAllLines(dir.resolve("stacks-t-Render_thread_1.txt")));
        List<String> rows = Files.readAllLines(dir.resolve("self-t-Render_thread_1.txt"));
        assertEquals("# total samples: " + 450 * 451 / 2, rows.get(0));
        assertEquals(401, rows.size());
        assertEquals("450\tf449", rows.get(1));
        assertEquals("51\tf50", rows.get(400));
    }
}
