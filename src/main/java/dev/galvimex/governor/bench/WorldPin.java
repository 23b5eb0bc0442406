package dev.galvimex.governor.bench;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the time of day and the weather still for a run, and puts them back as they were found.
 * Both methods run on the server thread.
 */
public final class WorldPin {

    private static final Logger LOG = LoggerFactory.getLogger("governor/bench");

    private boolean applied = false;
    private boolean restored = false;
    private boolean daylightCycle;
    private boolean weatherCycle;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    public void apply(MinecraftServer server, long timeOfDay) {
        GameRules rules = server.getGameRules();
        ServerLevel level = server.overworld();
        daylightCycle = rules.getRule(GameRules.RULE_DAYLIGHT).get();
        weatherCycle = rules.getRule(GameRules.RULE_WEATHER_CYCLE).get();
        dayTime = level.getDayTime();
        raining = level.isRaining();
        thundering = level.isThundering();
        applied = true;
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
        level.setDayTime(timeOfDay);
        level.setWeatherParameters(0, 0, false, false);
        LOG.info("[governor] time of day fixed at {} with clear weather (found {}, raining {})", timeOfDay, dayTime, raining);
    }

    /** Only the first call after apply puts anything back; live says whether the world stays open. */
    public void restore(MinecraftServer server, boolean live) {
        if (!applied || restored) return;
        restored = true;
        GameRules rules = server.getGameRules();
        ServerLevel level = server.overworld();
        rules.getRule(GameRules.RULE_DAYLIGHT).set(daylightCycle, server);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(weatherCycle, server);
        level.setDayTime(dayTime);
        level.setWeatherParameters(0, 0, raining, thundering);
        LOG.info("[governor] time of day and weather put back {}", live ? "after the run" : "as the world closes");
    }
}
