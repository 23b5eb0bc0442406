package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's client connection to the integrated server: with no network between
 * them, each packet is a task handed straight to the other side's thread.
 */
public class ClientPacketListener {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    public void sendCommand(String command) {
        MinecraftServer server = serverPlayer.server;
        server.execute(() -> server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command));
    }

    public void sendPosition(double x, double y, double z) {
        serverPlayer.server.execute(() -> serverPlayer.setPos(x, y, z));
    }

    /** The player was moved to another dimension: the client switches to a level of that dimension. */
    public void handleRespawn(ResourceKey<Level> dimension, double x, double y, double z) {
        minecraft.execute(() -> {
            minecraft.level = new ClientLevel(dimension);
            minecraft.level.addEntity(minecraft.player);
            minecraft.player.setPos(x, y, z);
            LOG.info("Respawned in {}", dimension.location());
        });
    }
}
