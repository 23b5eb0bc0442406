package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's image type: pixels in memory, written out as PNG. */
public class NativeImage implements AutoCloseable {
    private final BufferedImage pixels;

    public NativeImage(int width, int height) {
        pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public void writeToFile(Path file) throws IOException {
        if (!ImageIO.write(pixels, "png", file.toFile())) throw new IOException("no PNG writer");
    }

    @Override
    public void close() {
    }
}
