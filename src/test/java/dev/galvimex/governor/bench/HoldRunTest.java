/*
 * Starts one game with the hold options and nearly every recording extra, waits for the DONE
 * marker, and parses summary-hold.json once. Each test then checks a separate part of what that
 * single run left in the output folder and the log. The fields are static because @BeforeAll runs
 * once for the class, so all tests share one run, and its order of events is settled before any
 * test reads it.
 */
package dev.galvimex.governor.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.governor.GameRun;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One armed hold run with every recording extra on, as a player would start it. */
class HoldRunTest {

    @TempDir
    static Path dir;
    static GameRun run;
    static JsonObject summary;
    static JsonObject context;

    @BeforeAll
    static void runGame() throws Exception {
        // The comment line and the blank line are there so that only the one real command should
        // run, as setupLinesRunOnceOnTheServer checks.
        Path setup = GameRun.write(dir, "setup.txt", "# the first line is a comment\n\n/time set day\n");
        // minChunks=-1 makes the chunk gate take its count from the render distance; closeAfter
        // returns once DONE exists, the game exits, or 90 s pass, so a run that never finishes
        // fails below on the missing files.
        run = new GameRun(dir, "world=Bench", "tag=hold", "durationSeconds=2", "hold=true", "hover=true",
                "pos=10,80,-5", "yaw=45", "pitch=10", "spins=0.5", "unlockFrames=true", "minChunks=-1",
                "freezeWorld=true", "timeOfDay=18000", "sample=true", "screenshots=true", "setup=" + setup)
                .closeAfter("DONE");
        summary = JsonParser.parseString(run.file("summary-hold.json")).getAsJsonObject();
        context = summary.getAsJsonObject("context");
    }

    @Test
    void holdRunRecordsEveryFrameAndPutsTheOptionsBack() throws Exception {
        assertEquals("hold\n", run.file("DONE"));
        // The first row is the header, so the summary's frame count must equal the rows after it.
        List<String> rows = run.file("frames-hold.csv").lines().toList();
        assertEquals("frame,frame_ms,client_tick_ms,level_ms,entities_ms,block_entities_ms,particles_ms,gui_ms", rows.get(0));
        assertEquals(summary.get("frames").getAsInt(), rows.size() - 1);
        // 45 degrees plus half a turn, at the held position.
        assertEquals("10.00,80.00,-5.00 yaw 225.0", context.get("pose").getAsString());
        // Vsync would hold each frame to a 60th of a second, mostly spent waiting; with the limit
        // lifted for the run, a frame is little more than its client tick, level and HUD.
        JsonObject phases = summary.getAsJsonObject("phases_mean_ms");
        // Client tick, level and GUI are the measured work of a frame; a mean below twice their
        // sum shows frames are not padded out by waiting.
        double work = phases.get("client_tick").getAsDouble() + phases.get("level").getAsDouble()
                + phases.get("gui").getAsDouble();
        assertTrue(summary.get("mean_ms").getAsDouble() < 2 * work, summary.toString());
        String log = run.log();
        assertTrue(log.contains("[CHAT] Benchmark: holding still, settling for 1 s, then recording for 2 s"), log);
        assertTrue(log.contains("[CHAT] Benchmark done: mean "), log);
        assertTrue(log.contains("[CHAT] " + summary.get("frames").getAsInt() + " frames, p50 "), log);
        assertTrue(log.contains("[CHAT] Results written to " + run.outDir), log);
        // By the time the game stops, vsync, the frame cap and pause-on-lost-focus are back to
        // their values, and gravity is back on for the player who hovered.
        assertTrue(log.contains("Stopping! vsync true, maxFps 120, pauseOnLostFocus true, player noGravity false"), log);
    }

    @Test
    void everyPhaseGetsItsOwnColumn() throws Exception {
        // Column 0 is the frame number, so cells 1 to 7 are frame_ms and the six phase columns,
        // and each must sum above zero.
        double[] sums = new double[7];
        for (String row : run.file("frames-hold.csv").lines().skip(1).toList()) {
            String[] cells = row.split(",");
            for (int i = 0; i < sums.length; i++) sums[i] += Double.parseDouble(cells[i + 1]);
        }
        for (int i = 0; i < sums.length; i++) assertTrue(sums[i] > 0, "column " + (i + 1));
        JsonObject phases = summary.getAsJsonObject("phases_mean_ms");
        // The check expects entity time to lie within the level span, so its mean cannot exceed
        // level's.
        assertTrue(phases.get("level").getAsDouble() >= phases.get("entities").getAsDouble());
    }

    @Test
    void setupLinesRunOnceOnTheServer() throws Exception {
        String log = run.log();
        // The log shows the command issued by the server, since setupAs defaults to server.
        assertTrue(log.contains("Server issued server command: /time set day"), log);
        assertTrue(log.contains("setup: ran 1 command(s)"), log);
    }

    @Test
    void chunkGateWaitsForTheRenderDistance() {
        // floor(0.9 * pi * 12 * 12)
        assertEquals(407, context.get("chunks_needed").getAsInt());
        // The gate passed only if at least that many chunks were loaded when recording began.
        assertTrue(context.get("chunks_at_start").getAsInt() >= 407);
        assertEquals("ok", context.get("chunk_gate").getAsString());
    }

    @Test
    void worldIsFixedDuringTheRunAndPutBackAfter() throws Exception {
        assertTrue(context.get("world_fixed").getAsBoolean());
        String log = run.log();
        assertTrue(log.contains("time of day fixed at 18000"), log);
        // The restore after the run must be logged before the results are written.
        assertTrue(log.indexOf("put back after the run") < log.indexOf("results written"), log);
        // Only the text from the server's stop onward is searched, so the values found are the
        // ones logged as it saves.
        String saved = log.substring(log.indexOf("Stopping server"));
        assertTrue(saved.contains("doDaylightCycle true, doWeatherCycle true, day time "), saved);
        // The greedy regex keeps the last "day time" number; a value under 18000 shows the save
        // does not hold the pinned time.
        assertTrue(Long.parseLong(saved.replaceAll("(?s).*day time (\\d+).*", "$1")) < 18000, saved);
    }

    @Test
    void samplerWritesBothThreads() throws Exception {
        // Two kinds of file for each of two threads, named kind-tag-thread.txt.
        for (String kind : new String[] {"stacks", "self"}) {
            for (String thread : new String[] {"Render_thread", "Server_thread"}) {
                String text = run.file(kind + "-hold-" + thread + ".txt");
                // The first line must give the sample count, and [1-9] rejects a count of zero.
                assertTrue(text.matches("(?s)# total samples: [1-9]\\d*\n.*"), text);
            }
        }
    }

    @Test
    void screenshotIsTheWindowsSize() throws Exception {
        // The end-of-run screenshot must match the window's 854 by 480 size.
        BufferedImage shot = ImageIO.read(run.outDir.resolve("shot-hold-end.png").toFile());
        assertEquals(854, shot.getWidth());
        assertEquals(480, shot.getHeight());
    }

    @Test
    void contextHoldsGcAndVram() {
        // The collector name and count vary by JVM, so only their presence is checked; the VRAM
        // backend is expected to report NONE here.
        assertTrue(context.get("gc_collector").getAsString().length() > 0);
        assertTrue(context.get("gc_collections").getAsLong() >= 0);
        assertEquals("NONE", context.get("vram_backend").getAsString());
    }
}
