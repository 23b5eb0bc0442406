package net.minecraft.client.gui.screens;

/** Stand-in for Minecraft's overlay type; the stand-in shows none. */
public abstract class Overlay {
}
