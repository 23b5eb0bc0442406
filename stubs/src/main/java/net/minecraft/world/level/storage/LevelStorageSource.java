package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for Minecraft's save folder: a save is a folder under saves/. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public boolean levelExists(String levelId) {
        return Files.isDirectory(baseDir.resolve(levelId));
    }
}
