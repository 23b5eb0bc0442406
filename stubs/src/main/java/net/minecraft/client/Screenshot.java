package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in for Minecraft's screenshot helper: the stand-in draws nothing, so the image is blank. */
public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(target.width, target.height);
    }
}
