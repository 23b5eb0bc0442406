package dev.galvimex.governor;

import dev.galvimex.governor.bench.BenchOptions;
import dev.galvimex.governor.bench.Benchmark;
import dev.galvimex.governor.probe.FrameProbe;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client entrypoint, and where the mixins hand the game's events to the mod.
 */
public final class Governor implements ClientModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger("governor");

    /** Set on the loader's thread before the game starts; read on the render and server threads. */
    private static volatile Benchmark benchmark;

    @Override
    public void onInitializeClient() {
        // The probe always collects frames; the benchmark adds the phase detail while it records.
        FrameProbe.setEnabled(true);
        benchmark = new Benchmark(new BenchOptions());
        LOG.info("[governor] initialised, benchmark {}", benchmark.armed() ? "armed" : "not armed");
    }

    public static void onClientTick(Minecraft mc) {
        Benchmark b = benchmark;
        if (b != null && b.armed()) b.onClientTick(mc);
    }

    public static void onServerStopping(MinecraftServer server) {
        Benchmark b = benchmark;
        if (b != null) b.onServerStopping(server);
    }
}
