package dev.galvimex.governor.mixin;

import dev.galvimex.governor.probe.FrameProbe;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens a frame when runTick starts and closes it when runTick returns, so every frame is recorded
 * and the thread that runs it becomes the render thread.
 */
@Mixin({Minecraft.class})
public abstract class MinecraftFrameMixin {
	@Inject(
			method = "runTick",
			at = @At("HEAD"),
			require = 0
	)
	private void governor$frameStart(CallbackInfo ci) {
		FrameProbe.frameStart();
	}

	@Inject(
			method = "runTick",
			at = @At("RETURN"),
			require = 0
	)
	private void governor$frameEnd(CallbackInfo ci) {
		// Not reached if runTick throws; the next frameStart opens a fresh frame.
		FrameProbe.frameEnd();
	}
}
