package net.minecraft.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;

/** Stand-in for Minecraft's particle engine: one draw a frame. */
public class ParticleEngine {
    public void render() {
        RenderSystem.drawElements();
    }
}
