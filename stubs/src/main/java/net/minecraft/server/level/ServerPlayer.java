package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's server-side player: its level, the way back to its client, and nether portals. */
public class ServerPlayer extends Entity {
    public final MinecraftServer server;
    /** In the integrated stand-in the packets go straight to the client's listener. */
    public ClientPacketListener connection;
    private ServerLevel level;

    public ServerPlayer(MinecraftServer server, UUID uuid, ServerLevel level) {
        super(uuid);
        this.server = server;
        this.level = level;
    }

    /** Standing in a nether portal takes the player between the overworld and the nether, an eighth as far out. */
    @Override
    public void tick() {
        if (!level.isPortal((int) Math.floor(getX()), (int) Math.floor(getY()), (int) Math.floor(getZ()))) return;
        boolean toNether = level.dimension().equals(Level.OVERWORLD);
        double scale = toNether ? 0.125 : 8.0;
        teleportTo(server.getLevel(toNether ? Level.NETHER : Level.OVERWORLD), getX() * scale, getY(), getZ() * scale, getYRot(), getXRot());
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        if (connection != null) connection.handleRespawn(level.dimension(), x, y, z);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Player", server, level, 0, false);
    }
}
