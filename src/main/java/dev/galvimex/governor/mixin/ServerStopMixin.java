/*
 * Runs Governor.onServerStopping at the head of MinecraftServer.stopServer, before that method's
 * own shutdown steps. The cast through Object yields the target server instance, and require = 0
 * lets loading continue if stopServer is not found.
 */
package dev.galvimex.governor.mixin;

import dev.galvimex.governor.Governor;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({MinecraftServer.class})
public abstract class ServerStopMixin {
	@Inject(method = "stopServer", at = @At("HEAD"), require = 0)
	private void governor$beforeWorldIsSaved(CallbackInfo ci) {
		try {
			// Any Throwable is logged and dropped so server shutdown always continues.
			Governor.onServerStopping((MinecraftServer) (Object) this);
		} catch (Throwable t) {
			LoggerFactory.getLogger("governor").warn("[governor] stop hook failed", t);
		}
	}
}
