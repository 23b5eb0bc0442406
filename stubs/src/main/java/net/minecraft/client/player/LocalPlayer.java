package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's client player: an entity with its connection. */
public class LocalPlayer extends Entity {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection, UUID uuid) {
        super(uuid);
        this.connection = connection;
    }
}
