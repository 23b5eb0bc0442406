package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's server, not the game's: a thread named "Server thread" that runs the
 * tasks handed to it and ticks three levels 20 times a second until it is halted, then stops.
 */
public abstract class MinecraftServer {
    private static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");
    private static final long TICK_NANOS = 50_000_000L;

    private final String levelId;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private volatile boolean running = true;
    private volatile boolean ready;
    private volatile boolean stopped;
    private Thread serverThread;

    protected MinecraftServer(String levelId) {
        this.levelId = levelId;
        // Always creates the three vanilla dimensions empty, unlike Minecraft, which loads the
        // levels the save defines.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public void start() {
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
    }

    private void runServer() {
        LOG.info("Starting the server for save '{}'", levelId);
        ready = true;
        long next = System.nanoTime();
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOG.error("Error executing task on Server thread", e);
                }
            }
            for (ServerLevel level : levels.values()) level.tick();
            for (ServerPlayer player : playerList.getPlayers()) player.tick();
            next += TICK_NANOS;
            // Parks toward a fixed 50 ms tick and never warns when it falls behind, unlike
            // Minecraft, which logs that it can't keep up.
            LockSupport.parkNanos(next - System.nanoTime());
        }
        stopServer();
        stopped = true;
    }

    /**
     * Only logs the rules and the overworld's time and weather, unlike Minecraft, which saves and
     * closes the players and levels.
     */
    public void stopServer() {
        ServerLevel overworld = overworld();
        LOG.info("Stopping server; saving '{}': doDaylightCycle {}, doWeatherCycle {}, day time {}, raining {}, thundering {}",
                levelId, gameRules.getRule(GameRules.RULE_DAYLIGHT).get(), gameRules.getRule(GameRules.RULE_WEATHER_CYCLE).get(),
                overworld.getDayTime(), overworld.isRaining(), overworld.isThundering());
    }

    /** Asks the server to stop after its current tick; with wait, the caller waits for it. */
    public void halt(boolean wait) {
        running = false;
        if (wait && serverThread != null && serverThread != Thread.currentThread()) {
            try {
                serverThread.join(10_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this::execute);
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Server", this, overworld(), 4, false);
    }
}
