/*
 * Times Minecraft.tick as the CLIENT_TICK phase, then runs Governor.onClientTick after closing
 * that phase, so the hook's own work falls outside the measured tick; its failures turn the probe
 * off instead of breaking the tick.
 */
package dev.galvimex.governor.mixin;

import dev.galvimex.governor.Governor;
import dev.galvimex.governor.probe.FrameProbe;
import dev.galvimex.governor.probe.Phase;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Minecraft.class})
public abstract class MinecraftTickMixin {
	@Inject(
			method = "tick",
			at = @At("HEAD"),
			require = 0
	)
	private void governor$tickStart(CallbackInfo ci) {
		FrameProbe.begin(Phase.CLIENT_TICK);
	}

	@Inject(
			method = "tick",
			at = @At("RETURN"),
			require = 0
	)
	private void governor$tickEnd(CallbackInfo ci) {
		FrameProbe.end(Phase.CLIENT_TICK);
		try {
			// The cast through Object is needed because the compiler sees the mixin type, while at
			// runtime this is the Minecraft instance.
			Governor.onClientTick((Minecraft)(Object)this);
		} catch (Throwable t) {
			FrameProbe.onError("clientTick", t);
		}
	}
}
