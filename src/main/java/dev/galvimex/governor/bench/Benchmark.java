package dev.galvimex.governor.bench;

import dev.galvimex.governor.probe.FrameProbe;
import dev.galvimex.governor.probe.GcProbe;
import dev.galvimex.governor.probe.Phase;
import dev.galvimex.governor.probe.StackSampler;
import dev.galvimex.governor.probe.VramProbe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runner. {@link #onClientTick} advances it once per client tick: it opens the
 * world if asked, moves the player into place, waits for the world to settle, then
 * records frame times while the camera turns or the player walks, and writes the
 * results to the output directory.
 *
 * State machine:
 *
 * <pre>
 *   IDLE         not started yet; the first tick moves on to WAITING
 *   WAITING      armed, waiting for a playable world
 *   SETTLING     in the world, waiting for the chunks to load before measuring
 *   RECORDING    the stopwatch is running
 *   DONE         results written, or the run was abandoned
 * </pre>
 */
public final class Benchmark {

    private static final Logger LOG = LoggerFactory.getLogger("governor/bench");

    private final BenchOptions opt;

    private enum State { IDLE, WAITING, SETTLING, RECORDING, DONE }

    private State state = State.IDLE;
    private long phaseStartMs = 0;

    private StackSampler sampler;
    private final VramProbe vram = new VramProbe();
    private final GcProbe gc = new GcProbe();

    /** True once vsync has been turned off and the frame cap raised for this run. */
    private boolean framesUnlocked = false;
    /** The yaw the turn is measured from: the configured yaw if there is one,
     *  otherwise the player's yaw when the settle began. */
    private float startYaw = 0f;
    /** Set once the teleport into the asked dimension has been requested, so it is
     *  requested only once while the client waits for the player to arrive. */
    private boolean teleportAsked = false;
    /** Set on the server thread when the asked dimension or the player is not found, so
     *  the run goes on where the player is instead of waiting for good. */
    private volatile boolean dimUnreachable = false;
    /** Set once the setup commands have been given for this run, so they run exactly
     *  once. */
    private boolean setupDone = false;
    /** The dimension the player was last seen in, so a crossing can be logged. */
    private String lastDim = null;
    /** The walker's position, carried between ticks so each step is added to it. */
    private double walkX = 0, walkZ = 0;
    private boolean walking = false;
    /** The moment the walker was first seen in another dimension, or -1 while it has
     *  not crossed; walking stops a second after the crossing. */
    private double crossedAt = -1;

    /** When the last tick was seen, in nanoseconds; the gap to the next one is what
     *  the stutter count is built from. */
    private long lastFrameNs = 0;
    private double worstFrameMs = 0;
    /**
     * Stays -1 until a tick gap has been measured.
     */
    private double worstFrameAt = -1;
    private int stutters = 0;
    /** When the loaded-chunk count was last read and logged, and when a change was last seen. */
    private long lastChunkPollMs = 0, lastChunkLogMs = 0, lastChunkChangeMs = 0;
    /**
     * Stays -1 until the first poll.
     */
    private int chunksHeld = -1;
    /** The count of loaded chunks to reach before recording; 0 until it is worked out,
     *  and stays 0 while the gate is off. */
    private int chunksNeeded = 0;
    /** The chunk count when recording began, and how long the settle actually took. */
    private int chunksAtStart = -1;
    /** Why the settle ended: "ok" (the count was reached and held still),
     *  "timeout" (the settle cap was reached first), or "off". */
    private String chunkGate = "off";
    /**
     * Whole seconds, truncated.
     */
    private int settleActualSeconds = 0;
    /** The pinned time of day and weather, or null while nothing is pinned. */
    private volatile WorldPin pin;
    /**
     * Written on the client thread and read by onServerStopping on the server thread.
     */
    private volatile MinecraftServer pinServer;

    /** Set once the options below have been saved, so they are put back afterwards. */
    private boolean optionsChanged = false;
    private boolean savedVsync;
    private int savedFrameLimit;
    private boolean savedPauseOnLostFocus;
    /** Set once the player's gravity has been switched off for hovering. */
    private boolean gravityChanged = false;
    private boolean savedNoGravity;

    public Benchmark(BenchOptions opt) {
        this.opt = opt;
    }

    public boolean armed() {
        return opt.armed;
    }

    /** Advances the run by one client tick. */
    public void onClientTick(Minecraft mc) {
        try {
            step(mc);
        } catch (Throwable t) {
            // A benchmark that throws mid-run must not take the game down with it.
            LOG.error("[governor] benchmark aborted", t);
            // abandon puts the options and the world back and writes the failure files.
            abandon(mc, t.toString());
        }
    }

    /** Put a pinned time and weather back when the world closes. */
    public void onServerStopping(MinecraftServer server) {
        WorldPin p = pin;
        // The identity check keeps a stopping server that was never pinned from being restored.
        if (p != null && server == pinServer) p.restore(server, false);
    }

    private int openAttempts = 0;
    private long lastOpenMs = 0;
    private long lastWaitLogMs = 0;
    private long lastStateLogMs = 0;

    /** Try to open the named world directly: first after 8 seconds of waiting, then
     *  once more after 4 minutes if no world or server has appeared by then. */
    private void tryOpenWorld(Minecraft mc, long now) {
        if (opt.world == null || openAttempts >= 2) return;
        // The first attempt comes 8 seconds after WAITING began. The second comes 240 seconds
        // after the first, not after the start.
        long waitFor = openAttempts == 0 ? 8_000 : 240_000;
        long since = openAttempts == 0 ? phaseStartMs : lastOpenMs;
        if (now - since < waitFor) return;
        // The second attempt only if the first has not brought up a world.
        if (openAttempts > 0 && (mc.getSingleplayerServer() != null || mc.level != null)) return;
        // Wait for any loading overlay to be gone before opening.
        if (mc.getOverlay() != null) {
            if (now - lastWaitLogMs > 10_000) {
                lastWaitLogMs = now;
                LOG.info("[governor] waiting for the loading overlay to clear before opening ({})",
                    mc.getOverlay().getClass().getName());
            }
            // Waiting for the overlay does not use up an attempt.
            return;
        }
        openAttempts++;
        lastOpenMs = now;
        try {
            // A name that is not there is a config error that retrying cannot fix.
            if (!mc.getLevelSource().levelExists(opt.world)) {
                LOG.error("[governor] save '{}' does not exist under saves/ - cannot open it", opt.world);
                // 99 is past the limit of 2, so no further attempt is made.
                openAttempts = 99;
                return;
            }
            LOG.info("[governor] opening world '{}' directly (attempt {})", opt.world, openAttempts);
            mc.createWorldOpenFlows().openWorld(opt.world, () -> {
                LOG.error("[governor] openWorld('{}') reported failure", opt.world);
            });
        } catch (Throwable t) {
            LOG.error("[governor] openWorld threw", t);
        }
    }

    private void step(Minecraft mc) {
        long now = System.currentTimeMillis();

        switch (state) {
            case IDLE -> {
                state = State.WAITING;
                phaseStartMs = now;
                LOG.info("[governor] benchmark armed: {}", opt);
                // A marker left by an earlier run would otherwise look like this run's.
                try {
                    // This runs before any waiting, so the marker can only reappear once this run
                    // ends.
                    Files.deleteIfExists(doneMarker(opt.outDir));
                } catch (IOException | RuntimeException e) {
                    LOG.warn("[governor] could not remove the DONE marker of an earlier run: {}", e.toString());
                }
            }

            case WAITING -> {
                // Nothing to do but look for a world.
                if (mc.level == null) {
                    if (now - lastStateLogMs > 30_000) {
                        lastStateLogMs = now;
                        IntegratedServer srv = mc.getSingleplayerServer();
                        LOG.info("[governor] waiting: overlay={} screen={} server={} ready={}",
                            mc.getOverlay() == null ? "none" : mc.getOverlay().getClass().getSimpleName(),
                            mc.screen == null ? "none" : mc.screen.getClass().getName(),
                            srv == null ? "none" : "up", srv != null && srv.isReady());
                    }
                    tryOpenWorld(mc, now);
                    return;
                }
                // The level exists but the player or the connection is not there yet.
                if (mc.player == null || mc.getConnection() == null) return;

                // Travel to the asked dimension before anything is measured.
                if (!teleportIfAsked(mc, now)) return;

                runSetupOnce(mc);
                state = State.SETTLING;
                phaseStartMs = now;
                // startYaw is read after any teleport, so it is the yaw in the dimension being
                // measured.
                startYaw = Double.isNaN(opt.yaw) ? mc.player.getYRot() : (float) opt.yaw;
                prepare(mc);
                LOG.info("[governor] world up; settling {}s before recording", opt.settleSeconds);
                say(mc, Component.translatable(opt.hold ? "governor.bench.start.hold" : "governor.bench.start",
                    opt.settleSeconds, opt.durationSeconds));
            }

            case SETTLING -> {
                if (mc.level == null || mc.player == null) { abandon(mc, "the world was left before the recording started"); return; }
                pinWorld(mc);
                // While settling, the player is held at the start pose with progress 0.
                aimCamera(mc, 0.0);
                vram.sample();
                pollChunks(mc, now);
                // Recording needs both the minimum settle time and an open chunk gate.
                if (now - phaseStartMs >= opt.settleSeconds * 1000L && chunkGateOpen(now)) {
                    settleActualSeconds = (int) ((now - phaseStartMs) / 1000);
                    chunksAtStart = chunksHeld;
                    LOG.info("[governor] chunk gate {}: the client holds {} chunks (needed {}) after {}s of settling",
                        chunkGate, chunksHeld, chunksNeeded, settleActualSeconds);
                    state = State.RECORDING;
                    phaseStartMs = now;
                    // The per-phase breakdown is only collected while recording.
                    FrameProbe.setDetail(true);
                    FrameProbe.startRecording();
                    gc.start();
                    startSampler(mc);
                    LOG.info("[governor] RECORDING for {}s", opt.durationSeconds);
                }
            }

            case RECORDING -> {
                if (mc.level == null || mc.player == null) { abandon(mc, "the world was left during the recording"); return; }
                pinWorld(mc);
                vram.sample();
                // Elapsed is wall-clock time, so the run length does not depend on how many ticks
                // arrive.
                double elapsed = (now - phaseStartMs) / 1000.0;
                // The floor of 0.001 keeps a duration of 0 from dividing by zero. Such a run ends
                // on its first recording tick.
                double progress = elapsed / Math.max(0.001, opt.durationSeconds);
                noteDimension(mc, elapsed);
                // Walk for the configured time, and stop a second after a crossing.
                boolean keepWalking = opt.walk != null && opt.walk.length >= 4 && elapsed <= opt.walk[3]
                    && (crossedAt < 0 || elapsed < crossedAt + 1.0);
                if (keepWalking) walkStep(mc);
                else aimCamera(mc, progress);
                noteStutter(now, elapsed);
                if (elapsed >= opt.durationSeconds) {
                    // DONE is set before finish, so if finish throws, later ticks do nothing more
                    // than the abandon that onClientTick runs.
                    state = State.DONE;
                    finish(mc);
                }
            }

            default -> { }
        }
    }

    /** Save the options the run changes, stop the game pausing when the window loses
     *  focus, and lift vsync and the frame cap if asked. */
    private void prepare(Minecraft mc) {
        savedPauseOnLostFocus = mc.options.pauseOnLostFocus;
        savedVsync = mc.options.enableVsync().get();
        savedFrameLimit = mc.options.framerateLimit().get();
        // The flag is set once the values are saved, so restoreOptions never applies unsaved
        // defaults.
        optionsChanged = true;
        mc.options.pauseOnLostFocus = false;
        // framesUnlocked records that vsync and the limit were changed, so restoreOptions puts
        // them back only in that case.
        if (opt.unlockFrames && !framesUnlocked) {
            // 260 is the top of the frame limit option.
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(260);
            framesUnlocked = true;
            LOG.info("[governor] frame limiter lifted for the run (vsync off)");
        }
        pinWorld(mc);
    }

    private void pinWorld(Minecraft mc) {
        if (!opt.freezeWorld) return;
        if (pin != null) return;
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null) return;
        // Fix the time of day and the weather on the server thread; they are put back
        // by restoreWorld() or when the server stops.
        WorldPin p = new WorldPin();
        pinServer = server;
        // The pin is stored before the server task runs, so later ticks do not queue it again. It
        // stays set even if apply throws.
        pin = p;
        server.execute(() -> {
            try {
                p.apply(server, opt.timeOfDay);
            } catch (Throwable t) {
                LOG.warn("[governor] could not fix the time of day and the weather", t);
            }
        });
    }

    private void restoreWorld(Minecraft mc) {
        WorldPin p = pin;
        MinecraftServer server = pinServer;
        if (p == null || server == null) return;
        // Only while the same server is still running.
        if (mc.getSingleplayerServer() != server || server.isStopped()) return;
        try {
            // This blocks the client thread until the server has put the world back, for at most
            // 15 seconds. A timeout or error leaves the restore to onServerStopping.
            server.submit(() -> p.restore(server, true)).get(15, TimeUnit.SECONDS);
        } catch (Throwable t) {
            LOG.warn("[governor] could not confirm that the world was put back; it is put back when the world closes",
                t);
        }
    }

    /** Set the camera for this tick in a hold run: optionally hover, hold the player
     *  at the configured position, and turn the yaw by the configured number of spins
     *  as the run progresses. */
    private void aimCamera(Minecraft mc, double progress) {
        LocalPlayer p = mc.player;
        if (p == null) return;

        if (!opt.hold) return;

        if (opt.hover) {
            // The original value is saved only once, so the later calls each tick do not overwrite
            // it with true.
            if (!gravityChanged) {
                savedNoGravity = p.isNoGravity();
                gravityChanged = true;
            }
            p.setNoGravity(true);
            p.setDeltaMovement(0.0, 0.0, 0.0);
        }

        // Once the walk has begun, the position is no longer pinned, so after the walk ends the
        // player stays where it stopped.
        if (opt.pos != null && !walking) {
            p.setPos(opt.pos[0], opt.pos[1], opt.pos[2]);
            // The previous-tick positions are set to the same point so that interpolation between
            // the last and the current position draws no movement between ticks.
            p.xOld = opt.pos[0];
            p.yOld = opt.pos[1];
            p.zOld = opt.pos[2];
            p.xo = opt.pos[0];
            p.yo = opt.pos[1];
            p.zo = opt.pos[2];
        }
        // Progress is clamped to 0..1, so the settle, which passes 0, holds startYaw. With spins =
        // 2 and progress 0.25, the yaw is startYaw + 180.
        float yaw = (float) (startYaw + 360.0 * opt.spins * Math.max(0.0, Math.min(1.0, progress)));
        p.setYRot(yaw);
        // The previous-tick rotations are set too, so the turn is not smoothed back from the value
        // the player had before.
        p.yRotO = yaw;
        p.xRotO = opt.pitch;
        p.setYHeadRot(yaw);
        p.setXRot(opt.pitch);
        // Stop horizontal drift; vertical motion is left alone.
        p.setDeltaMovement(0.0, p.getDeltaMovement().y, 0.0);
    }

    /** Returns true once the player is in the asked dimension, or when none was asked
     *  or it cannot be reached; asks the server for the teleport once. */
    private boolean teleportIfAsked(Minecraft mc, long now) {
        if (opt.dim == null) return true;
        if (mc.level.dimension().location().toString().equals(opt.dim)) return true;
        // The teleport is asked for once. After that the method only waits for the dimension to
        // change, or for the server to find it cannot be reached.
        if (teleportAsked) return dimUnreachable;
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null) { LOG.warn("[governor] dim asked but no integrated server; ignoring"); return true; }
        teleportAsked = true;

        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(opt.dim));
        // Without a configured position the player keeps its coordinates.
        double[] to = opt.pos != null ? opt.pos : new double[] { mc.player.getX(), mc.player.getY(), mc.player.getZ() };
        server.execute(() -> {
            ServerLevel target = server.getLevel(key);
            ServerPlayer sp = server.getPlayerList().getPlayer(mc.player.getUUID());
            if (target == null || sp == null) {
                LOG.warn("[governor] dimension {} or player not found; staying where the player is", opt.dim);
                dimUnreachable = true;
                return;
            }
            sp.teleportTo(target, to[0], to[1], to[2], sp.getYRot(), sp.getXRot());
            LOG.info("[governor] teleported to {} at {},{},{}", opt.dim, to[0], to[1], to[2]);
        });
        return false;
    }

    // ---- setup commands ----

    // Runs the setup file once. With setupAs "player" each line is sent over the
    // player's connection; otherwise the lines run on the server thread through
    // performPrefixedCommand with a permission-4 source and suppressed output. Blank
    // lines and lines starting with '#' are skipped, and a leading '/' is dropped.
    private void runSetupOnce(Minecraft mc) {
        if (opt.setup == null || setupDone) return;
        // The flag is set before the file is read, so a missing or unreadable file is not retried.
        setupDone = true;
        MinecraftServer server = mc.getSingleplayerServer();
        // Both modes need an integrated server. Without one, no line is sent.
        if (server == null) return;
        try {
            List<String> lines = Files.readAllLines(Path.of(opt.setup));
            if ("player".equalsIgnoreCase(opt.setupAs)) {
                int n = 0;
                for (String raw : lines) {
                    String cmd = raw.trim();
                    if (cmd.isEmpty() || cmd.startsWith("#")) continue;
                    if (cmd.startsWith("/")) cmd = cmd.substring(1);
                    mc.player.connection.sendCommand(cmd);
                    LOG.info("[governor] setup (as player): /{}", cmd);
                    n++;
                }
                LOG.info("[governor] setup: sent {} command(s) as the player from {}", n, opt.setup);
                return;
            }
            // The commands are queued for the server thread, so the settle may begin before they
            // have run.
            server.execute(() -> {
                int n = 0;
                for (String raw : lines) {
                    String cmd = raw.trim();
                    if (cmd.isEmpty() || cmd.startsWith("#")) continue;
                    if (cmd.startsWith("/")) cmd = cmd.substring(1);
                    server.getCommands().performPrefixedCommand(
                        server.createCommandSourceStack().withPermission(4).withSuppressedOutput(), cmd);
                    n++;
                }
                LOG.info("[governor] setup: ran {} command(s) from {}", n, opt.setup);
            });
        } catch (Throwable e) {
            LOG.warn("[governor] setup file {} failed: {}", opt.setup, e.toString());
        }
    }

    private void noteDimension(Minecraft mc, double elapsed) {
        String d = mc.level.dimension().location().toString();
        // lastDim is null on the first call, so the starting dimension is not logged as a
        // crossing.
        if (lastDim != null && !lastDim.equals(d)) {
            // Only the first crossing made while walking is recorded, and the walk stops one
            // second later.
            if (walking && crossedAt < 0) crossedAt = elapsed;
            LOG.info("[governor] dimension changed {} -> {} at t={}s (worst frame so far {} ms)",
                lastDim, d, String.format(Locale.ROOT, "%.2f", elapsed), String.format(Locale.ROOT, "%.1f", worstFrameMs));
        }
        lastDim = d;
    }

    /** Move the walker one tick along the configured direction at the configured speed,
     *  facing the way it walks. */
    private void walkStep(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (!walking) {
            walking = true;
            walkX = p.getX();
            walkZ = p.getZ();
            LOG.info("[governor] walk start at {},{},{} dir {},{} speed {} b/s for {}s",
                walkX, p.getY(), walkZ, opt.walk[0], opt.walk[1], opt.walk[2], opt.walk[3]);
        }

        // Only the direction of walk[0], walk[1] counts: (3, 4) has length 5 and becomes (0.6,
        // 0.8), and the speed comes from walk[2] alone. At 20 ticks a second, 4.3 blocks per
        // second is a step of 0.215 blocks.
        double len = Math.hypot(opt.walk[0], opt.walk[1]);
        double dx = opt.walk[0] / len;
        double dz = opt.walk[1] / len;
        double step = opt.walk[2] / 20.0; // blocks per tick
        // If something else moved the player far off the walk, continue from where it is.
        if (Math.abs(p.getX() - walkX) > 8 || Math.abs(p.getZ() - walkZ) > 8) {
            walkX = p.getX();
            walkZ = p.getZ();
        }
        walkX += dx * step;
        walkZ += dz * step;
        p.setPos(walkX, p.getY(), walkZ);
        // Minecraft yaw is 0 when facing +Z and -90 when facing +X, so a walk direction of (1, 0)
        // gives atan2(-1, 0) = -90 degrees and the walker faces the way it moves.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        p.setYRot(yaw);
        p.yRotO = yaw;
        p.setYHeadRot(yaw);
        p.setXRot(opt.pitch);
        p.xRotO = opt.pitch;
        p.setDeltaMovement(0.0, p.getDeltaMovement().y, 0.0);
    }

    /** Watch for ticks that came too late: the spikes a smooth average hides. This
     *  looks at the gap between the last tick and this one. */
    private void noteStutter(long nowMs, double elapsed) {
        long nowNs = System.nanoTime();
        // The first call only sets the baseline. There is no gap before the first tick.
        if (lastFrameNs != 0) {
            double gapMs = (nowNs - lastFrameNs) / 1.0e6;
            if (gapMs > worstFrameMs) {
                worstFrameMs = gapMs;
                worstFrameAt = elapsed;
            }
            // A gap over 250 ms counts as a stutter. Every gap still competes for the worst frame.
            if (gapMs > 250) {
                stutters++;
                LOG.info("[governor] stutter: {} ms tick gap at t={}s",
                    String.format(Locale.ROOT, "%.0f", gapMs), String.format(Locale.ROOT, "%.2f", elapsed));
            }
        }
        lastFrameNs = nowNs;
    }

    // ---- plumbing ----

    private void startSampler(Minecraft mc) {
        if (!opt.sample) return;
        try {
            sampler = new StackSampler(opt.sampleHz);
            sampler.addTarget(FrameProbe.renderThread());
            MinecraftServer server = mc.getSingleplayerServer();
            if (server != null) sampler.addTarget(server.getRunningThread());
            sampler.start();
        } catch (Throwable t) {
            LOG.warn("[governor] sampler could not start", t);
            // A null sampler is skipped by finish.
            sampler = null;
        }
    }

    private void finish(Minecraft mc) {
        if (opt.screenshots) {
            BenchShot.grab(opt.outDir, String.format("shot-%s-end", opt.tag));
            LOG.info("[governor] end-of-run frame captured");
        }
        LOG.info("[governor] worst tick gap {} ms at t={}s, {} stutter(s) over 250 ms",
            String.format(Locale.ROOT, "%.0f", worstFrameMs),
            String.format(Locale.ROOT, "%.2f", worstFrameAt), stutters);

        gc.stop();
        if (sampler != null) {
            sampler.stop();
            sampler.write(opt.outDir, opt.tag);
        }

        FrameProbe.Snapshot snap = FrameProbe.stopRecording();
        FrameProbe.setDetail(false);
        LOG.info("[governor] recorded {} frames", snap.count());

        restoreWorld(mc);

        try {
            Files.createDirectories(opt.outDir);
            writeCsv(snap);
            writeSummary(mc, snap);
            // DONE is written after the CSV and the summary, so anything waiting for it finds both
            // files complete. It holds the tag, while a failed run writes "failed".
            Files.writeString(opt.outDir.resolve("DONE"), opt.tag + "\n", StandardCharsets.UTF_8);
            LOG.info("[governor] results written to {}", opt.outDir);

            say(mc, Component.translatable("governor.bench.done",
                one(snap.meanFps()), one(snap.onePercentLowFps())));
            say(mc, Component.translatable("governor.bench.done.frames",
                snap.count(), one(snap.percentileMs(50)), one(snap.percentileMs(99))));
            say(mc, Component.translatable("governor.bench.done.files", opt.outDir.toString()));
        } catch (IOException e) {
            LOG.error("[governor] could not write results", e);
            writeFailure("could not write results: " + e);
            say(mc, Component.translatable("governor.bench.failed", e.toString()));
        } finally {
            // The options are put back even when writing the results fails.
            restoreOptions(mc);
        }
    }

    private void abandon(Minecraft mc, String why) {
        state = State.DONE;
        LOG.warn("[governor] benchmark ended early: {}", why);
        try {
            if (sampler != null) sampler.stop();
            // The partial recording is stopped and thrown away. Only the failure file is written.
            FrameProbe.stopRecording();
            FrameProbe.setDetail(false);
        } catch (Throwable ignored) { }
        restoreWorld(mc);
        restoreOptions(mc);
        // Record the failure instead of leaving a summary that looks like a measurement.
        writeFailure(why);
        // The chat message is skipped when there is no world to show it in.
        if (mc.level != null) say(mc, Component.translatable("governor.bench.failed", why));
    }

    /** Put the player's gravity, vsync, the frame cap and the focus behaviour back
     *  exactly as they were found. */
    private void restoreOptions(Minecraft mc) {
        if (gravityChanged) {
            // The flag is cleared first, so a second call, from finish and then abandon, does not
            // apply the saved value again.
            gravityChanged = false;
            try {
                if (mc.player != null) mc.player.setNoGravity(savedNoGravity);
            } catch (Throwable t) {
                LOG.warn("[governor] could not give the player its gravity back", t);
            }
        }

        if (!optionsChanged) return;
        // The same guard applies here. The saved values are only meaningful once prepare has
        // stored them.
        optionsChanged = false;
        try {
            mc.options.pauseOnLostFocus = savedPauseOnLostFocus;
            if (framesUnlocked) {
                mc.options.enableVsync().set(savedVsync);
                mc.options.framerateLimit().set(savedFrameLimit);
                framesUnlocked = false;
            }
        } catch (Throwable t) {
            LOG.warn("[governor] could not put vsync and the frame limiter back", t);
        }
    }

    private static void say(Minecraft mc, Component message) {
        try {
            if (mc.gui != null) mc.gui.getChat().addMessage(message);
        } catch (Throwable ignored) { }
    }

    private void writeCsv(FrameProbe.Snapshot snap) throws IOException {
        // The capacity is a guess of about 48 characters per frame, plus room for the header.
        StringBuilder sb = new StringBuilder(snap.count() * 48 + 256);
        sb.append("frame,frame_ms");
        // The header and the rows both walk Phase.VALUES in order and skip FRAME, so the columns
        // line up.
        for (Phase p : Phase.VALUES) {
            if (p == Phase.FRAME) continue;
            sb.append(',').append(p.lower()).append("_ms");
        }
        sb.append('\n');

        for (int i = 0; i < snap.count(); i++) {
            sb.append(i).append(',').append(fmt(snap.frameNanos[i] / 1e6));
            for (Phase p : Phase.VALUES) {
                if (p == Phase.FRAME) continue;
                sb.append(',').append(fmt(snap.phaseNanosByPhase[p.ordinal()][i] / 1e6));
            }
            sb.append('\n');
        }
        Files.writeString(opt.outDir.resolve("frames-" + opt.tag + ".csv"), sb, StandardCharsets.UTF_8);
    }

    private void writeSummary(Minecraft mc, FrameProbe.Snapshot snap) throws IOException {
        StringBuilder sb = new StringBuilder(2048);
        sb.append("{\n");
        sb.append("  \"tag\": \"").append(esc(opt.tag)).append("\",\n");
        sb.append("  \"frames\": ").append(snap.count()).append(",\n");
        sb.append("  \"duration_s\": ").append(opt.durationSeconds).append(",\n");
        sb.append("  \"mean_fps\": ").append(fmt(snap.meanFps())).append(",\n");
        sb.append("  \"one_percent_low_fps\": ").append(fmt(snap.onePercentLowFps())).append(",\n");
        sb.append("  \"mean_ms\": ").append(fmt(snap.meanMs())).append(",\n");
        sb.append("  \"p50_ms\": ").append(fmt(snap.percentileMs(50))).append(",\n");
        sb.append("  \"p95_ms\": ").append(fmt(snap.percentileMs(95))).append(",\n");
        sb.append("  \"p99_ms\": ").append(fmt(snap.percentileMs(99))).append(",\n");
        sb.append("  \"max_ms\": ").append(fmt(snap.percentileMs(100))).append(",\n");
        // FRAME is the quantity the lines above already state, so it is left out here.
        sb.append("  \"phases_mean_ms\": {\n");
        for (int i = 0; i < Phase.VALUES.length; i++) {
            Phase p = Phase.VALUES[i];
            if (p == Phase.FRAME) continue;
            sb.append("    \"").append(p.lower()).append("\": ").append(fmt(snap.phaseMeanMs(p)));
            sb.append(i == Phase.VALUES.length - 1 ? "\n" : ",\n");
        }
        sb.append("  },\n");
        sb.append("  \"context\": {\n");
        sb.append("    \"frames_over_4s_left_out\": ").append(snap.stalls).append(",\n");
        sb.append("    \"frames_past_limit_left_out\": ").append(snap.overflow).append(",\n");
        sb.append("    \"render_distance\": ").append(mc.options.renderDistance().get()).append(",\n");
        sb.append("    \"sim_distance\": ").append(mc.options.simulationDistance().get()).append(",\n");
        sb.append("    \"graphics\": \"").append(mc.options.graphicsMode().get()).append("\",\n");
        sb.append("    \"entities\": ").append(entityCount(mc)).append(",\n");
        sb.append("    \"pose\": \"").append(mc.player == null ? "?" : String.format(Locale.ROOT, "%.2f,%.2f,%.2f yaw %.1f",
            mc.player.getX(), mc.player.getY(), mc.player.getZ(), mc.player.getYRot())).append("\",\n");
        sb.append("    \"chunk_stats\": \"").append(esc(chunkStats(mc))).append("\",\n");
        sb.append("    \"chunks_at_start\": ").append(chunksAtStart).append(",\n");
        sb.append("    \"chunks_needed\": ").append(chunksNeeded).append(",\n");
        sb.append("    \"chunk_gate\": \"").append(chunkGate).append("\",\n");
        sb.append("    \"settle_actual_s\": ").append(settleActualSeconds).append(",\n");
        sb.append("    \"world_fixed\": ").append(pin != null).append(",\n");
        // Used heap is the allocated heap minus its free part, in MiB, read when the summary is
        // written.
        sb.append("    \"heap_used_mb\": ").append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024)).append(",\n");
        sb.append("    \"heap_max_mb\": ").append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(",\n");
        sb.append("    \"window\": \"").append(mc.getWindow().getWidth()).append('x').append(mc.getWindow().getHeight())
            .append(mc.options.fullscreen().get() ? " fullscreen" : " windowed").append("\",\n");
        sb.append("    \"vram_backend\": \"").append(vram.backendName()).append("\",\n");
        sb.append("    \"vram_dedicated_mb\": ").append(vram.dedicatedMb()).append(",\n");
        sb.append("    \"vram_free_min_mb\": ").append(vram.freeMinMb()).append(",\n");
        sb.append("    \"vram_free_mean_mb\": ").append(vram.freeMeanMb()).append(",\n");
        sb.append("    \"vram_evictions_during_run\": ").append(vram.evictionsDuringRun()).append(",\n");
        sb.append("    \"vram_evicted_max_mb\": ").append(vram.evictedMaxMb()).append(",\n");
        sb.append("    \"gc_collector\": \"").append(esc(gc.collectorNames())).append("\",\n");
        sb.append("    \"gc_collections\": ").append(gc.collections()).append(",\n");
        sb.append("    \"gc_paused_ms\": ").append(gc.pausedMs()).append(",\n");
        // The floor of 1 ms avoids dividing by zero. For 300 ms paused over a 60 s run, 300 × 100
        // / 60000 = 0.5 percent.
        sb.append("    \"gc_paused_pct_of_run\": ").append(fmt(gc.pausedMs() * 100.0 / Math.max(1, opt.durationSeconds * 1000))).append("\n");
        sb.append("  }\n}\n");
        Files.writeString(opt.outDir.resolve("summary-" + opt.tag + ".json"), sb, StandardCharsets.UTF_8);

        LOG.info("[governor] RESULT {} | mean {} fps | 1% low {} fps | p50 {} ms | p99 {} ms",
            opt.tag, fmt(snap.meanFps()), fmt(snap.onePercentLowFps()),
            fmt(snap.percentileMs(50)), fmt(snap.percentileMs(99)));

        if (gc.hasData()) {
            LOG.info("[governor] GC    {} collections, {} ms paused ({} of the run) using {}",
                gc.collections(), gc.pausedMs(),
                fmt(gc.pausedMs() * 100.0 / Math.max(1, opt.durationSeconds * 1000)) + "%",
                gc.collectorNames());
        }
        if (vram.hasData()) {
            LOG.info("[governor] VRAM  free min {} MB / mean {} MB of {} MB dedicated | evictions during run: {}",
                vram.freeMinMb(), vram.freeMeanMb(), vram.dedicatedMb(), vram.evictionsDuringRun());
        }
    }

    private void writeFailure(String why) {
        try {
            Files.createDirectories(opt.outDir);
            // The FAILED file is written before DONE, so it exists by the time DONE is seen.
            Files.writeString(opt.outDir.resolve("FAILED-" + opt.tag + ".txt"), why + "\n", StandardCharsets.UTF_8);
            Files.writeString(opt.outDir.resolve("DONE"), "failed\n", StandardCharsets.UTF_8);
        } catch (IOException ignored) { }
    }

    private static int entityCount(Minecraft mc) {
        try {
            // -1 means no level, or that the entities could not be read.
            if (mc.level == null) return -1;
            int n = 0;
            for (Entity ignored : mc.level.entitiesForRendering()) n++;
            return n;
        } catch (Throwable t) {
            return -1;
        }
    }

    // ---- chunk gate ----

    /** Watch the loaded-chunk counter, once a second. */
    private void pollChunks(Minecraft mc, long now) {
        if (now - lastChunkPollMs < 1000) return;
        lastChunkPollMs = now;

        // A positive minChunks is used as given, a negative one means the count from the render
        // distance, and 0 leaves the gate off. The target is worked out once, at the first poll,
        // and kept.
        if (chunksNeeded == 0 && opt.minChunks != 0) {
            chunksNeeded = opt.minChunks > 0 ? opt.minChunks : autoChunks(mc);
        }
        int held = mc.level.getChunkSource().getLoadedChunksCount();
        // chunksHeld starts at -1, so the first poll always counts as a change and starts the
        // 5-second stillness wait. A falling count also restarts it.
        if (held != chunksHeld) lastChunkChangeMs = now;
        chunksHeld = held;

        if (now - lastChunkLogMs >= 10_000) {
            lastChunkLogMs = now;
            LOG.info("[governor] chunks: the client holds {} (need {})", held, chunksNeeded);
        }
    }

    /** The chunk count to wait for at the effective render distance: nine tenths of
     *  the area of a circle of that radius, in chunks. */
    private static int autoChunks(Minecraft mc) {
        int d = mc.options.getEffectiveRenderDistance();
        // The factor is nine tenths of pi, so at an effective render distance of 12 the gate waits
        // for floor(2.8274 × 144) = 407 chunks; the floor of 1 keeps a distance of 0 from giving a
        // target of 0, which the gate would treat as not yet worked out.
        return Math.max(1, (int) Math.floor(0.9 * Math.PI * d * d));
    }

    /** May recording start? The amount must have arrived, and must have stopped arriving. */
    private boolean chunkGateOpen(long now) {
        if (opt.minChunks == 0) { chunkGate = "off"; return true; }
        // chunksNeeded stays 0 until pollChunks has worked it out, so this check also keeps the
        // gate shut before the first poll.
        boolean enough = chunksHeld >= chunksNeeded && chunksNeeded > 0;
        // The count must be reached and then stay unchanged for 5 seconds, so chunks still
        // arriving keep the gate shut.
        if (enough && now - lastChunkChangeMs >= 5_000) { chunkGate = "ok"; return true; }
        // The cap is counted from the start of the settle, the same point as the minimum settle
        // time. The caller also requires settleSeconds, so a cap below it does not shorten the
        // settle.
        if (now - phaseStartMs >= opt.maxSettleSeconds * 1000L) {
            // Past the settle cap the run starts anyway, and the gate records whether
            // the count was reached.
            chunkGate = enough ? "ok" : "timeout";
            return true;
        }
        return false;
    }

    /** The level renderer's section statistics, or empty when they cannot be read. */
    private static String chunkStats(Minecraft mc) {
        try {
            return mc.levelRenderer == null ? "" : String.valueOf(mc.levelRenderer.getSectionStatistics());
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a '.', so the CSV and JSON parse the same in every
     * locale.
     */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static String one(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String esc(String s) {
        // Backslashes are doubled first, so the ones added for quotes are not doubled again. A
        // newline becomes a space.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    /** The marker file written into the output directory when a run ends. */
    public static Path doneMarker(Path outDir) {
        return outDir.resolve("DONE");
    }
}
