package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's server level: its day time, which runs while doDaylightCycle is on, and its weather. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private volatile long dayTime = 1000L;
    private volatile boolean raining;
    private volatile boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public void tick() {
        if (server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).get()) dayTime++;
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
