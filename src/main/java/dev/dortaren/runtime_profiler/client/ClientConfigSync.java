package dev.dortaren.runtime_profiler.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLIENT: Entry points for client-side configuration sync with the server.
 * Networking is currently disabled; each call only logs.
 */
@Environment(EnvType.CLIENT)
public class ClientConfigSync {
	/**
	 * The literal matches MOD_ID, so these lines share the main mod logger's name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");
	
	/**
	 * Register the client-side sync handler.
	 */
	public static void registerClientHandler() {
		// Networking disabled for 1.21 compatibility.
		LOGGER.info("ClientConfigSync.registerClientHandler() called (networking disabled for 1.21 compatibility)");
	}
	
	/**
	 * Request config from server.
	 * Called when GUI opens.
	 */
	public static void requestConfigFromServer() {
		// Networking disabled for 1.21 compatibility.
		LOGGER.info("ClientConfigSync.requestConfigFromServer() called (networking disabled for 1.21 compatibility)");
	}
	
	/**
	 * Send config update to server.
	 */
	public static void sendConfigUpdateToServer(String configJson) {
		// Networking disabled for 1.21 compatibility.
		LOGGER.info("ClientConfigSync.sendConfigUpdateToServer() called (networking disabled for 1.21 compatibility)");
	}
}
