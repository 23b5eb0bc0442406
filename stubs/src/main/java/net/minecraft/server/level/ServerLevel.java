package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's server level: its day time, which runs while doDaylightCycle is on, its weather and its nether portals. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private volatile long dayTime = 1000L;
    private volatile boolean raining;
    private volatile boolean thundering;
    private final Set<List<Integer>> portals = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public void tick() {
        if (server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).get()) dayTime++;
    }

    public void setPortal(int x, int y, int z) {
        portals.add(List.of(x, y, z));
    }

    public boolean isPortal(int x, int y, int z) {
        return portals.contains(List.of(x, y, z));
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /** The two times say how long the weather lasts; the stand-in has no weather cycle to use them. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }
}
