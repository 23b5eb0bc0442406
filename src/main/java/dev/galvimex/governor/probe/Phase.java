/*
 * Timed phases; each ordinal indexes FrameProbe's per-phase arrays, and VALUES caches values()
 * once so callers avoid copying.
 */
package dev.galvimex.governor.probe;

import java.util.Locale;

public enum Phase {
    FRAME,
    CLIENT_TICK,
    LEVEL,
    ENTITIES,
    BLOCK_ENTITIES,
    PARTICLES,
    GUI;

    public static final Phase[] VALUES = values();

    public static final Phase[] NESTED = {CLIENT_TICK, LEVEL, GUI};

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }
}
