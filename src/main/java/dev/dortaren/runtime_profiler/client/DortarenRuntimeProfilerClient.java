package dev.dortaren.runtime_profiler.client;

import dev.dortaren.runtime_profiler.client.gui.ProfilerConfigScreen;
import dev.dortaren.runtime_profiler.config.JsonConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * CLIENT-ONLY initializer.
 * Handles GUI and keybindings.
 */
@Environment(EnvType.CLIENT)
public class DortarenRuntimeProfilerClient implements ClientModInitializer {
	private static class_304 openProfilerKey;
	/**
	 * A fresh local JsonConfig. It is never filled from the server, because the sync request only
	 * logs.
	 */
	private static JsonConfig clientConfig; // Local mirror of server config
	
	@Override
	public void onInitializeClient() {
		// Initialize client config (local mirror)
		clientConfig = new JsonConfig();
		
		// Register client sync handler
		ClientConfigSync.registerClientHandler();
		
		// Register keybinding for opening profiler GUI
		openProfilerKey = KeyBindingHelper.registerKeyBinding(
			new class_304(
				"key.runtime-profiler.open_gui",
				80, // P key (default)
				"category.runtime-profiler"
			)
		);
		
		// Register client tick event to handle keybinding
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Keeps calling until method_1436 returns false, so each pending true result opens the
			// screen once per tick.
			while (openProfilerKey.method_1436()) {
				openProfilerScreen();
			}
		});
	}
	
	/**
	 * Open the profiler configuration screen.
	 */
	private void openProfilerScreen() {
		class_310 client = class_310.method_1551();
		
		// Request config from server when GUI opens
		ClientConfigSync.requestConfigFromServer();
		
		// The current field_1755 is passed in as the parent, and method_25419 returns to it on
		// close.
		client.method_1507(new ProfilerConfigScreen(client.field_1755, clientConfig));
	}
	
	/**
	 * Get client config mirror (for GUI).
	 */
	public static JsonConfig getClientConfig() {
		return clientConfig;
	}
}
