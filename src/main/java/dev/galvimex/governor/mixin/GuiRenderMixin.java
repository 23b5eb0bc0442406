/*
 * Brackets Gui.render as the GUI phase; both hooks return at once unless FrameProbe is enabled and
 * in detail mode, so with probing off each call costs only a couple of flag reads.
 */
package dev.galvimex.governor.mixin;

import dev.galvimex.governor.probe.FrameProbe;
import dev.galvimex.governor.probe.Phase;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Gui.class})
public abstract class GuiRenderMixin {
	@Inject(
			method = "render",
			at = @At("HEAD"),
			require = 0
	)
	private void governor$guiStart(CallbackInfo ci) {
		FrameProbe.begin(Phase.GUI);
	}

	@Inject(
			method = "render",
			at = @At("RETURN"),
			require = 0
	)
	private void governor$guiEnd(CallbackInfo ci) {
		FrameProbe.end(Phase.GUI);
	}
}
