/*
 * Times LevelRenderer.renderEntity as the ENTITIES phase. It is entered once per rendered entity,
 * so the probe sums many short begin/end intervals into one per-frame total; if the target is
 * missing, require = 0 leaves this phase at zero.
 */
package dev.galvimex.governor.mixin;

import dev.galvimex.governor.probe.FrameProbe;
import dev.galvimex.governor.probe.Phase;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({LevelRenderer.class})
public abstract class LevelRendererEntityMixin {
	@Inject(
			method = "renderEntity",
			at = @At("HEAD"),
			require = 0
	)
	private void governor$entityStart(CallbackInfo ci) {
		FrameProbe.begin(Phase.ENTITIES);
	}

	@Inject(
			method = "renderEntity",
			at = @At("RETURN"),
			require = 0
	)
	private void governor$entityEnd(CallbackInfo ci) {
		FrameProbe.end(Phase.ENTITIES);
	}
}
