package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Stand-in for Minecraft's resource key: a location within a registry. */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location(), location);
    }
}
