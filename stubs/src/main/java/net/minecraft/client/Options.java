package net.minecraft.client;

/** Stand-in for Minecraft's client options, holding the game's defaults for the ones the mod reads. */
public class Options {
    public boolean pauseOnLostFocus = true;
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>(false);

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    public OptionInstance<Boolean> fullscreen() {
        return fullscreen;
    }

    /** No server limits the distance in the stand-in, so this is the render distance itself. */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
