/*
 * Brackets GameRenderer.renderLevel as the LEVEL phase. If renderLevel throws, the RETURN hook
 * does not run, and the open LEVEL depth stays raised until the next FrameProbe.frameStart clears
 * it.
 */
package dev.galvimex.governor.mixin;

import dev.galvimex.governor.probe.FrameProbe;
import dev.galvimex.governor.probe.Phase;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({GameRenderer.class})
public abstract class GameRendererLevelMixin {
	@Inject(
			method = "renderLevel",
			at = @At("HEAD"),
			require = 0
	)
	private void governor$levelStart(CallbackInfo ci) {
		FrameProbe.begin(Phase.LEVEL);
	}

	@Inject(
			method = "renderLevel",
			at = @At("RETURN"),
			require = 0
	)
	private void governor$levelEnd(CallbackInfo ci) {
		FrameProbe.end(Phase.LEVEL);
	}
}
