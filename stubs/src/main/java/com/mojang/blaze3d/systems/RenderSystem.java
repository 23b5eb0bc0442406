package com.mojang.blaze3d.systems;

import java.util.concurrent.locks.LockSupport;

/** Stand-in for Minecraft's render system: a draw parks the thread for a fixed time that stands for the GPU work. */
public class RenderSystem {
    public static void drawElements() {
        LockSupport.parkNanos(100_000L);
    }
}
