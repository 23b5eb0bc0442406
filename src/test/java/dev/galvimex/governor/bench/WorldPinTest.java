/*
 * Checks WorldPin against a server built in the test: apply must note the found rules, time and
 * weather, then switch both cycles off and set the pinned time with clear weather, and restore
 * must put the found values back once and ignore a later call.
 */
package dev.galvimex.governor.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

import org.junit.jupiter.api.Test;

class WorldPinTest {

    @Test
    void restorePutsBackWhatApplyFoundOnlyOnce() {
        // An anonymous subclass gives a server with its own game rules and overworld.
        MinecraftServer server = new MinecraftServer("Test") { };
        ServerLevel level = server.overworld();
        // The rule object is kept so its value can be read after each call.
        GameRules.BooleanValue daylight = server.getGameRules().getRule(GameRules.RULE_DAYLIGHT);
        level.setDayTime(1234L);
        // Day time 1234 with rain and thunder on gives restore values other than the pinned ones
        // to bring back.
        level.setWeatherParameters(0, 0, true, true);
        WorldPin pin = new WorldPin();

        pin.apply(server, 6000L);
        assertFalse(daylight.get());
        assertFalse(server.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).get());
        assertEquals(6000L, level.getDayTime());
        assertFalse(level.isRaining());

        pin.restore(server, true);
        assertTrue(daylight.get());
        assertTrue(server.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).get());
        assertEquals(1234L, level.getDayTime());
        assertTrue(level.isRaining() && level.isThundering());

        // A second call, as when the world closes after the run, leaves the world alone.
        daylight.set(false, server);
        level.setDayTime(99L);
        // After values were changed by hand, this second restore must leave them as they were set.
        pin.restore(server, false);
        assertFalse(daylight.get());
        assertEquals(99L, level.getDayTime());
    }
}
