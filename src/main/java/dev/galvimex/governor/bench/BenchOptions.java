package dev.galvimex.governor.bench;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * The benchmark's settings, each read from the JVM system property governor.bench.NAME, so a run is
 * armed from the game's launch options alone.
 */
public final class BenchOptions {

    private static final String PREFIX = "governor.bench.";

    public final boolean armed = Boolean.getBoolean(PREFIX + "armed");
    /** The save to open; null opens none. */
    public final String world = System.getProperty(PREFIX + "world");
    public final Path outDir = Path.of(System.getProperty(PREFIX + "outDir", "governor-bench"));
    public final String tag = System.getProperty(PREFIX + "tag", "run");
    public final int settleSeconds = Integer.getInteger(PREFIX + "settleSeconds", 10);
    public final int maxSettleSeconds = Integer.getInteger(PREFIX + "maxSettleSeconds", 60);
    public final int durationSeconds = Integer.getInteger(PREFIX + "durationSeconds", 30);
    /** 0 leaves the chunk gate off; below 0 the count comes from the render distance. */
    public final int minChunks = Integer.getInteger(PREFIX + "minChunks", 0);
    public final boolean hold = Boolean.getBoolean(PREFIX + "hold");
    public final boolean hover = Boolean.getBoolean(PREFIX + "hover");
    /** x,y,z */
    public final double[] pos = list("pos");
    /** NaN keeps the player's own yaw. */
    public final double yaw = number("yaw", Double.NaN);
    public final float pitch = (float) number("pitch", 0.0);
    public final double spins = number("spins", 1.0);
    /** dx,dz,blocksPerSecond,seconds */
    public final double[] walk = list("walk");
    public final String dim = System.getProperty(PREFIX + "dim");
    /** A file of commands, one a line. */
    public final String setup = System.getProperty(PREFIX + "setup");
    /** "server", or "player" to send them as the player. */
    public final String setupAs = System.getProperty(PREFIX + "setupAs", "server");
    public final boolean unlockFrames = Boolean.getBoolean(PREFIX + "unlockFrames");
    public final boolean freezeWorld = Boolean.getBoolean(PREFIX + "freezeWorld");
    public final long timeOfDay = Long.getLong(PREFIX + "timeOfDay", 6000L);
    public final boolean sample = Boolean.getBoolean(PREFIX + "sample");
    public final int sampleHz = Integer.getInteger(PREFIX + "sampleHz", 100);
    public final boolean screenshots = Boolean.getBoolean(PREFIX + "screenshots");

    private static double number(String name, double fallback) {
        String value = System.getProperty(PREFIX + name);
        return value == null ? fallback : Double.parseDouble(value.trim());
    }

    private static double[] list(String name) {
        String value = System.getProperty(PREFIX + name);
        if (value == null) return null;
        return Arrays.stream(value.split(",")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray();
    }

    @Override
    public String toString() {
        return "world=" + world + " outDir=" + outDir + " tag=" + tag
                + " settle=" + settleSeconds + "s (max " + maxSettleSeconds + "s) duration=" + durationSeconds + "s"
                + " minChunks=" + minChunks + " hold=" + hold + " hover=" + hover + " pos=" + Arrays.toString(pos)
                + " yaw=" + yaw + " pitch=" + pitch + " spins=" + spins + " walk=" + Arrays.toString(walk)
                + " dim=" + dim + " setup=" + setup + " as " + setupAs + " unlockFrames=" + unlockFrames
                + " freezeWorld=" + freezeWorld + " timeOfDay=" + timeOfDay + " sample=" + sample + "@" + sampleHz + "Hz"
                + " screenshots=" + screenshots;
    }
}
