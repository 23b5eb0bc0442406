package net.minecraft.client.main;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** Stand-in for Minecraft's client main class: reads --gameDir and runs the stand-in game on the render thread. */
public class Main {
    public static void main(String[] args) {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        Thread.currentThread().setName("Render thread");
        new Minecraft(gameDir).run();
    }
}
