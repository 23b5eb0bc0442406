package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's client chunk cache: chunks arrive each tick until the render distance is filled. */
public class ClientChunkCache {
    private volatile int loaded;

    public int getLoadedChunksCount() {
        return loaded;
    }

    void tick(int renderDistance) {
        int side = 2 * renderDistance + 1;
        loaded = Math.min(side * side, loaded + 16);
    }
}
