/*
 * Passes a client's configuration JSON string to the wrapped ConfigApi through fromJson, and logs
 * the update whenever fromJson returns without throwing.
 */
package dev.dortaren.runtime_profiler.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSync {
    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");

    private final ConfigApi config;

    public ConfigSync(ConfigApi config) {
        this.config = config;
        LOGGER.info("ConfigSync initialized (networking disabled for 1.21 compatibility)");
    }

    public void handleClientConfigUpdate(String configJson) {
        config.fromJson(configJson);
        LOGGER.info("Config updated from client");
    }
}
