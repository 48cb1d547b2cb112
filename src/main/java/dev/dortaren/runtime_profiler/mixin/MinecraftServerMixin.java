/*
 * Mixin that injects a callback at the head of a MinecraftServer method, so the callback runs
 * before that method's own code.
 */
package dev.dortaren.runtime_profiler.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class MinecraftServerMixin {
	/**
	 * The callback receives Mixin's CallbackInfo and runs on each call of the target method.
	 */
	@Inject(at = @At("HEAD"), method = "method_3735")
	private void init(CallbackInfo info) {
	}
}
