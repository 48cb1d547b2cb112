/*
 * Keeps a registry of collectors keyed by id and drives their enable, start, stop and disable
 * steps from a ConfigApi. Collectors must be registered first; initialize then applies each one's
 * configured state a single time. enableCollector and disableCollector change one collector and
 * write the new state back to config, while onConfigChanged applies a map of id to enabled flag
 * without writing back. shutdown disables every collector and empties the registry.
 */
package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.config.ConfigApi;
import dev.dortaren.runtime_profiler.config.ConfigChangeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all collectors - initialization, enabling/disabling, lifecycle
 * Implements ConfigChangeListener to respond to config changes
 */
public class CollectorManager implements ConfigChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");

    /**
     * Keyed by getId; a second collector with the same id replaces the first, and the replaced one
     * is neither stopped nor disabled.
     */
    private final Map<String, Collector> collectors = new ConcurrentHashMap<>();
    private final ConfigApi config;
    /**
     * Blocks a second initialize; shutdown resets it to false.
     */
    private boolean initialized;

    public CollectorManager(ConfigApi config) {
        this.config = config;
        this.initialized = false;
    }

    /**
     * Register a new collector
     */
    public void registerCollector(Collector collector) {
        collectors.put(collector.getId(), collector);
        LOGGER.debug("Registered collector: {} ({})", collector.getName(), collector.getId());
    }

    /**
     * Initialize all collectors based on config
     */
    public void initialize() {
        // A repeat call only warns, so collectors registered after initialize are not started
        // here; enableCollector must be used for them.
        if (initialized) {
            LOGGER.warn("CollectorManager already initialized");
            return;
        }

        LOGGER.info("Initializing collectors based on config...");

        for (Map.Entry<String, Collector> entry : collectors.entrySet()) {
            String id = entry.getKey();
            Collector collector = entry.getValue();

            boolean enabled = config.isCollectorEnabled(id);
            if (enabled) {
                // Enable must come before start, because BaseCollector.start does nothing unless
                // the collector is already enabled.
                collector.enable();
                collector.start();
                LOGGER.info("Enabled collector: {}", collector.getName());
            } else {
                // For a BaseCollector, disable also stops it if it is running.
                collector.disable();
                LOGGER.debug("Disabled collector: {}", collector.getName());
            }
        }

        initialized = true;
        LOGGER.info("CollectorManager initialization complete");
    }

    /**
     * Shutdown all collectors
     */
    public void shutdown() {
        LOGGER.info("Shutting down collectors...");

        for (Collector collector : collectors.values()) {
            // Each collector is disabled in its own try, so one that throws does not keep the rest
            // from being disabled.
            try {
                collector.disable();
            } catch (Exception e) {
                LOGGER.error("Error disabling collector: {}", collector.getName(), e);
            }
        }

        // After this the registry is empty, so a later initialize finds nothing until collectors
        // are registered again.
        collectors.clear();
        initialized = false;
    }

    /**
     * Enable a specific collector
     */
    public void enableCollector(String id) {
        Collector collector = collectors.get(id);
        // An unknown id is ignored and the config is left unchanged.
        if (collector != null) {
            collector.enable();
            collector.start();
            config.setCollectorEnabled(id, true);
            LOGGER.info("Enabled collector: {}", collector.getName());
        }
    }

    /**
     * Disable a specific collector
     */
    public void disableCollector(String id) {
        Collector collector = collectors.get(id);
        if (collector != null) {
            // Stopping first runs onCollectStop while the collector still counts as enabled.
            collector.stop();
            collector.disable();
            config.setCollectorEnabled(id, false);
            LOGGER.info("Disabled collector: {}", collector.getName());
        }
    }

    /**
     * Get a collector by ID
     */
    public Collector getCollector(String id) {
        return collectors.get(id);
    }

    /**
     * Get all registered collectors
     */
    public Collection<Collector> getAllCollectors() {
        // Read-only view backed by the map, so it reflects later registrations and the clear in
        // shutdown.
        return Collections.unmodifiableCollection(collectors.values());
    }

    /**
     * Get enabled collectors
     */
    public Collection<Collector> getEnabledCollectors() {
        // A new list built at call time, unlike the live view from getAllCollectors.
        List<Collector> enabled = new ArrayList<>();
        for (Collector collector : collectors.values()) {
            if (collector.isEnabled()) {
                enabled.add(collector);
            }
        }
        return enabled;
    }

    /**
     * Check if the manager has been initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onConfigChanged(Map<String, Boolean> newConfig) {
        LOGGER.info("Config changed, updating collector states...");

        // Ids missing from newConfig keep their current state, and ids with no registered
        // collector are skipped.
        for (Map.Entry<String, Boolean> entry : newConfig.entrySet()) {
            String id = entry.getKey();
            boolean enabled = entry.getValue();

            Collector collector = collectors.get(id);
            if (collector != null) {
                // Acts only when the enabled flag differs from the wanted state. For example, a
                // collector that is enabled but stopped, given true, is not started again.
                if (enabled && !collector.isEnabled()) {
                    collector.enable();
                    collector.start();
                    LOGGER.info("Config reload: Enabled collector: {}", collector.getName());
                } else if (!enabled && collector.isEnabled()) {
                    collector.stop();
                    collector.disable();
                    LOGGER.info("Config reload: Disabled collector: {}", collector.getName());
                }
            }
        }
    }
}
