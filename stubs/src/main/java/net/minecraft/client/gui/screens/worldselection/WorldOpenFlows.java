package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Stand-in for Minecraft's world opening: starts an integrated server on the save and joins it. */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    public void openWorld(String levelId, Runnable onFail) {
        if (!levelSource.levelExists(levelId)) {
            onFail.run();
            return;
        }
        minecraft.doWorldLoad(new IntegratedServer(levelId));
    }
}
