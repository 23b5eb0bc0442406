package net.minecraft.core;

/** Stand-in for Minecraft's registry type, used only to type registry keys. */
public interface Registry<T> {
}
