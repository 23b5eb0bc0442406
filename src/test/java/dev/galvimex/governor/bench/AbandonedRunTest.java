package dev.galvimex.governor.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.governor.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs that go to another dimension first, or end early, or cannot start. */
class AbandonedRunTest {

    @TempDir
    Path dir;

    @Test
    void leavingTheWorldWritesTheFailureAndPutsEverythingBack() throws Exception {
        // The stand-in server carries out stop as the game does: it stops, and the client leaves the world.
        Path setup = GameRun.write(dir, "setup.txt", "stop\n");
        GameRun run = new GameRun(dir, "world=Bench", "tag=left", "dim=minecraft:the_nether", "setup=" + setup,
                "freezeWorld=true", "unlockFrames=true").closeAfter("DONE");
        String log = run.log();
        assertTrue(log.indexOf("Respawned in minecraft:the_nether") < log.indexOf("world up; settling"), log);
        assertEquals("the world was left before the recording started\n", run.file("FAILED-left.txt"));
        assertEquals("failed\n", run.file("DONE"));
        // The server put the pinned world back as it stopped, before it saved.
        assertTrue(log.indexOf("put back as the world closes") < log.indexOf("Stopping server"), log);
        assertTrue(log.contains("Stopping server; saving 'Bench': doDaylightCycle true, doWeatherCycle true"), log);
        assertTrue(log.contains("Stopping! vsync true, maxFps 120, pauseOnLostFocus true"), log);
    }

    @Test
    void unreachableDimensionIsSkippedAndUnwritableResultsAreRecordedAsAFailure() throws Exception {
        // A folder in the CSV's place makes writing the results fail.
        Files.createDirectories(dir.resolve("out/frames-blocked.csv"));
        GameRun run = new GameRun(dir, "world=Bench", "tag=blocked", "dim=minecraft:nowhere", "durationSeconds=1")
                .closeAfter("DONE");
        String log = run.log();
        int notFound = log.indexOf("dimension minecraft:nowhere or player not found");
        assertTrue(notFound >= 0 && notFound < log.indexOf("RECORDING for 1s"), log);
        String failure = run.file("FAILED-blocked.txt");
        assertTrue(failure.startsWith("could not write results: ") && failure.contains("frames-blocked.csv"), failure);
        assertEquals("failed\n", run.file("DONE"));
    }

    @Test
    void missingSaveIsLoggedOnceAndAnOldMarkerRemoved() throws Exception {
        GameRun.write(dir.resolve("out"), "DONE", "old\n");
        GameRun run = new GameRun(dir, "world=Nowhere").closeAfter("does not exist under saves/");
        String log = run.log();
        assertTrue(log.contains("save 'Nowhere' does not exist under saves/"), log);
        assertFalse(log.contains("opening world"), log);
        assertFalse(Files.exists(run.outDir.resolve("DONE")));
    }
}
