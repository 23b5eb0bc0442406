package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's client player: an entity with its connection, which it tells where it is each tick. */
public class LocalPlayer extends Entity {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection, UUID uuid) {
        super(uuid);
        this.connection = connection;
    }

    @Override
    public void tick() {
        super.tick();
        connection.sendPosition(getX(), getY(), getZ());
    }
}
