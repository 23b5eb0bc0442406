package dev.galvimex.governor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in game with the mod in a child JVM, through the stand-in loader as the README's
 * start command does, with a game folder holding the save "Bench", and reads what the run leaves.
 */
public final class GameRun {

    public final Path gameDir;
    public final Path outDir;
    private final Path logFile;
    private final Process process;

    /** Each option is NAME=VALUE for governor.bench.NAME; the run is armed and settles for 1 s. */
    public GameRun(Path gameDir, String... options) throws IOException {
        this.gameDir = gameDir;
        this.outDir = gameDir.resolve("out");
        this.logFile = gameDir.resolve("log.txt");
        Files.createDirectories(gameDir.resolve("saves/Bench"));
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dgovernor.bench.armed=true", "-Dgovernor.bench.outDir=" + outDir, "-Dgovernor.bench.settleSeconds=1"));
        for (String option : options) command.add("-Dgovernor.bench." + option);
        command.addAll(List.of("net.fabricmc.loader.Knot", "--gameDir", gameDir.toString()));
        process = new ProcessBuilder(command).directory(gameDir.toFile())
                .redirectErrorStream(true).redirectOutput(logFile.toFile()).start();
    }

    /** Waits, at most 90 s, until the file exists or the log holds the text, then closes the game. */
    public GameRun closeAfter(String fileOrLogText) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        while (!Files.exists(outDir.resolve(fileOrLogText)) && !log().contains(fileOrLogText)) {
            if (System.nanoTime() > deadline || !process.isAlive()) break;
            Thread.sleep(100);
        }
        // As when the window closes: the JVM shuts down, and the game stops its server.
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        return this;
    }

    public String log() throws IOException {
        return Files.exists(logFile) ? Files.readString(logFile, StandardCharsets.UTF_8) : "";
    }

    public String file(String name) throws IOException {
        return Files.readString(outDir.resolve(name), StandardCharsets.UTF_8);
    }

    /** A file in the game folder, written before the run. */
    public static Path write(Path dir, String name, String text) throws IOException {
        Files.createDirectories(dir);
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8);
    }
}
