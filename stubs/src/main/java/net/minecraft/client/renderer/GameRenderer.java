package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

/** Stand-in for Minecraft's frame renderer: the level, then the HUD. */
public class GameRenderer {
    private final Minecraft minecraft;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(boolean renderLevel) {
        if (renderLevel && minecraft.level != null) renderLevel();
        minecraft.gui.render();
    }

    public void renderLevel() {
        minecraft.levelRenderer.renderLevel();
    }
}
