package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.systems.RenderSystem;

/** Stand-in for Minecraft's block entity renderer: one draw a call. */
public class BlockEntityRenderDispatcher {
    public void render() {
        RenderSystem.drawElements();
    }
}
