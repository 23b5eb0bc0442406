/*
 * Times each BlockEntityRenderDispatcher.render call as the BLOCK_ENTITIES phase, opening it at
 * the head and closing it at each return, so repeated calls in one frame add up; require = 0 lets
 * loading continue when no render matches.
 */
package dev.galvimex.governor.mixin;

import dev.galvimex.governor.probe.FrameProbe;
import dev.galvimex.governor.probe.Phase;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({BlockEntityRenderDispatcher.class})
public abstract class BlockEntityRenderMixin {
	@Inject(
			method = "render",
			at = @At("HEAD"),
			require = 0
	)
	private void governor$beStart(CallbackInfo ci) {
		FrameProbe.begin(Phase.BLOCK_ENTITIES);
	}

	@Inject(
			method = "render",
			at = @At("RETURN"),
			require = 0
	)
	private void governor$beEnd(CallbackInfo ci) {
		FrameProbe.end(Phase.BLOCK_ENTITIES);
	}
}
