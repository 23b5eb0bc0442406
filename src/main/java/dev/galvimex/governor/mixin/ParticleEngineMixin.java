/*
 * Times ParticleEngine's render methods as the PARTICLES phase; the "render*" selector matches
 * every method whose name starts with render, and FrameProbe's depth counter keeps a match called
 * inside another from being counted twice.
 */
package dev.galvimex.governor.mixin;

import dev.galvimex.governor.probe.FrameProbe;
import dev.galvimex.governor.probe.Phase;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({ParticleEngine.class})
public abstract class ParticleEngineMixin {
	@Inject(
			method = "render*",
			at = @At("HEAD"),
			require = 0
	)
	private void governor$particlesStart(CallbackInfo ci) {
		FrameProbe.begin(Phase.PARTICLES);
	}

	@Inject(
			method = "render*",
			at = @At("RETURN"),
			require = 0
	)
	private void governor$particlesEnd(CallbackInfo ci) {
		FrameProbe.end(Phase.PARTICLES);
	}
}
