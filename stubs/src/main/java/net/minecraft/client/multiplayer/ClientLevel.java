package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's client level: a few entities to draw and a growing count of loaded chunks. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
        // Unlike Minecraft's client level, which starts with no entities, this stub starts with
        // three blank ones.
        for (int i = 0; i < 3; i++) entities.add(new Entity());
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public void tick(int renderDistance) {
        chunkSource.tick(renderDistance);
        for (Entity entity : entities) entity.tick();
    }
}
