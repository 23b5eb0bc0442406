package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's client, not the game: a loop that ticks 20 times a second, renders a
 * frame of stand-in draws after each round of ticks and holds the frame rate, an integrated server
 * it joins, and the options, level and player the mod reads.
 */
public class Minecraft {

    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;
    private static Minecraft instance;

    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    private final LevelStorageSource levelSource;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private long lastTickNs;
    private long lastFrameNs;

    public Minecraft(Path gameDirectory) {
        instance = this;
        levelSource = new LevelStorageSource(gameDirectory.resolve("saves"));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void run() {
        // Closing the window ends the JVM; the integrated server stops on its own thread first.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "Client shutdown"));
        lastTickNs = System.nanoTime();
        while (true) runTick(true);
    }

    private void stop() {
        LOG.info("Stopping! vsync {}, maxFps {}, pauseOnLostFocus {}, player noGravity {}",
                options.enableVsync().get(), options.framerateLimit().get(), options.pauseOnLostFocus,
                player == null ? "-" : player.isNoGravity());
        IntegratedServer server = singleplayerServer;
        if (server != null) server.halt(true);
    }

    public void runTick(boolean renderLevel) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        long now = System.nanoTime();
        int ticks = (int) ((now - lastTickNs) / TICK_NANOS);
        lastTickNs += ticks * TICK_NANOS;
        for (int i = 0; i < Math.min(ticks, 10); i++) tick();
        gameRenderer.render(renderLevel);
        // Vsync holds 60 fps; otherwise the limit does, and 260 means none.
        int fps = options.enableVsync().get() ? 60 : options.framerateLimit().get();
        if (fps < 260) LockSupport.parkNanos(lastFrameNs + 1_000_000_000L / fps - System.nanoTime());
        lastFrameNs = System.nanoTime();
    }

    public void tick() {
        IntegratedServer server = singleplayerServer;
        if (server != null && server.isStopped()) disconnect();
        if (level != null) level.tick(options.getEffectiveRenderDistance());
        // Stands for the rest of the client tick's work.
        LockSupport.parkNanos(300_000L);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Starts the integrated server, waits until it is ready, and joins it. */
    public void doWorldLoad(IntegratedServer server) {
        server.start();
        while (!server.isReady()) LockSupport.parkNanos(10_000_000L);
        singleplayerServer = server;
        ServerPlayer serverPlayer = new ServerPlayer(server, UUID.randomUUID(), server.overworld());
        serverPlayer.setPos(0.5, 64.0, 0.5);
        connection = new ClientPacketListener(this, serverPlayer);
        serverPlayer.connection = connection;
        server.getPlayerList().placeNewPlayer(serverPlayer);
        player = new LocalPlayer(connection, serverPlayer.getUUID());
        player.setPos(0.5, 64.0, 0.5);
        level = new ClientLevel(Level.OVERWORLD);
        level.addEntity(player);
        LOG.info("Joined the world of the integrated server");
    }

    private void disconnect() {
        level = null;
        player = null;
        connection = null;
        singleplayerServer = null;
        LOG.info("Left the world: the integrated server stopped");
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The stand-in loads no resource packs, so no loading overlay is ever shown. */
    public Overlay getOverlay() {
        return null;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, levelSource);
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
