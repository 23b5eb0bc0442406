/*
 * Runs one walk from spawn whose setup line, sent as the player, places a nether portal on the
 * path. The tests check that the walk ends soon after the dimension change, that the setup line
 * goes through the player, and that an unreachable chunk count ends the settle at
 * maxSettleSeconds. The game runs once in @BeforeAll, and each test reads its log or the summary's
 * context.
 */
package dev.galvimex.governor.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.governor.GameRun;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A walk run whose path crosses a nether portal that the player's setup line placed. */
class WalkRunTest {

    @TempDir
    static Path dir;
    static GameRun run;
    static JsonObject context;

    @BeforeAll
    static void runGame() throws Exception {
        Path setup = GameRun.write(dir, "setup.txt", "/setblock 3 64 4 minecraft:nether_portal\n");
        // walk=3,4,5,3 means direction (3,4), 5 blocks a second, for 3 seconds; minChunks=100000
        // is far above any loaded count, so the gate can end only by timing out at 2 s.
        run = new GameRun(dir, "world=Bench", "tag=walk", "durationSeconds=4", "walk=3,4,5,3",
                "setup=" + setup, "setupAs=player", "minChunks=100000", "maxSettleSeconds=2").closeAfter("DONE");
        context = JsonParser.parseString(run.file("summary-walk.json")).getAsJsonObject().getAsJsonObject("context");
    }

    @Test
    void walkStopsASecondAfterCrossingIntoTheNether() throws Exception {
        String log = run.log();
        assertTrue(log.contains("dimension changed minecraft:overworld -> minecraft:the_nether"), log);
        // From the spawn at 0.5,64,0.5 along (0.6, 0.8), facing that way: 5 blocks a second for about
        // two seconds (the crossing comes near 4.5 blocks in), not the whole three.
        String[] pose = context.get("pose").getAsString().split("[, ]");
        // Splitting the pose on commas and spaces gives x, y, z, the word yaw, and the angle;
        // distance is measured in the x-z plane only.
        double walked = Math.hypot(Double.parseDouble(pose[0]) - 0.5, Double.parseDouble(pose[2]) - 0.5);
        // The full three seconds would cover 15 blocks, so 8.5 to 12 means the walk stopped early.
        assertTrue(walked > 8.5 && walked < 12, context.get("pose").getAsString());
        // Facing along (0.6, 0.8) gives atan2(-0.6, 0.8) = -36.87 degrees, shown to one decimal.
        assertEquals("-36.9", pose[4]);
    }

    @Test
    void setupLinesAreSentByThePlayer() throws Exception {
        String log = run.log();
        assertTrue(log.contains("setup (as player): /setblock 3 64 4 minecraft:nether_portal"), log);
        assertTrue(log.contains("Player issued server command: /setblock 3 64 4 minecraft:nether_portal"), log);
    }

    @Test
    void chunkGateTimesOutAtTheSettleCap() {
        assertEquals("timeout", context.get("chunk_gate").getAsString());
        assertEquals(100000, context.get("chunks_needed").getAsInt());
        // A settle of exactly 2 s equals maxSettleSeconds, so the settle ran to its cap.
        assertEquals(2, context.get("settle_actual_s").getAsInt());
    }
}
