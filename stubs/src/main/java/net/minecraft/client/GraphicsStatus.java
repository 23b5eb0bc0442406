package net.minecraft.client;

/** Stand-in for Minecraft's graphics modes. */
public enum GraphicsStatus {
    FAST, FANCY, FABULOUS
}
