package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's level renderer: a draw for each entity, a few block entities, then the particles. */
public class LevelRenderer {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderLevel() {
        for (Entity entity : minecraft.level.entitiesForRendering()) renderEntity(entity);
        // Always issues three block-entity draws, unlike Minecraft, which draws each block entity
        // in view.
        for (int i = 0; i < 3; i++) minecraft.blockEntityRenderDispatcher.render();
        minecraft.particleEngine.render();
    }

    public void renderEntity(Entity entity) {
        RenderSystem.drawElements();
    }

    public String getSectionStatistics() {
        int loaded = minecraft.level == null ? 0 : minecraft.level.getChunkSource().getLoadedChunksCount();
        return "C: " + loaded + " D: " + minecraft.options.getEffectiveRenderDistance();
    }
}
