package dev.galvimex.governor.bench;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the current frame of the main render target; call on the render thread.
 */
public final class BenchShot {

    private static final Logger LOG = LoggerFactory.getLogger("governor/bench");

    private BenchShot() {
    }

    public static void grab(Path dir, String name) {
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            Files.createDirectories(dir);
            image.writeToFile(dir.resolve(name + ".png"));
        } catch (Throwable t) {
            // A missing picture must not cost the run its results.
            LOG.warn("[governor] could not save {}.png", name, t);
        }
    }
}
