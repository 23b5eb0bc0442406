package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's game rules: the two boolean rules the mod switches, both on by default. */
public class GameRules {
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle");
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle");

    private final Map<Key<?>, BooleanValue> rules = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue());
    }

    public record Key<T>(String id) {
    }

    public static class BooleanValue {
        private volatile boolean value = true;

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            // The server is ignored here; Minecraft's set also runs the rule's change callback
            // with it.
            this.value = value;
        }
    }
}
