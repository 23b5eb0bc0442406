package com.mojang.blaze3d.pipeline;

/** Stand-in for Minecraft's framebuffer: its size alone. */
public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
