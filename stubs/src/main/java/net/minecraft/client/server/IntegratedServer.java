package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the server that runs a singleplayer save inside the client. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(String levelId) {
        super(levelId);
    }
}
