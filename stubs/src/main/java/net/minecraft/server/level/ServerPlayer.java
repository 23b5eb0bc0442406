package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's server-side player: where it is, and the way back to its client. */
public class ServerPlayer extends Entity {
    public final MinecraftServer server;
    /** In the integrated stand-in the packets go straight to the client's listener. */
    public ClientPacketListener connection;

    public ServerPlayer(MinecraftServer server, UUID uuid) {
        super(uuid);
        this.server = server;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        if (connection != null) connection.handleRespawn(level.dimension(), x, y, z);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Player", server, 0, false);
    }
}
