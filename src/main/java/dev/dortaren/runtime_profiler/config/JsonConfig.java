/*
 * Keeps collector on/off flags in a map that starts as the built-in defaults and is mirrored to a
 * pretty-printed JSON file at a relative path. The constructor creates the config directory and
 * then loads the file, writing the current flags when the file is missing. Each load or JSON
 * import rebuilds the map as the defaults overlaid by the parsed keys. Changes made through
 * setCollectorEnabled or fromJson are saved at once and passed to the registered listeners as a
 * copy of the map.
 */
package dev.dortaren.runtime_profiler.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonConfig implements ConfigApi {
    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");
    private static final String CONFIG_FILE = "config/runtime-profiler.json";
    
    private final Gson gson;
    private final Map<String, Boolean> config;
    /**
     * Copy-on-write, so notifyListeners loops over a snapshot and a listener may register or
     * unregister during a callback without breaking the loop.
     */
    private final List<ConfigChangeListener> listeners;
    private final Path configPath;

    /**
     * Base layer for every load and import. It is immutable, which is why config is built as a
     * HashMap copy of it.
     */
    private static final Map<String, Boolean> DEFAULT_CONFIG = Map.ofEntries(
        Map.entry("tick", true),
        Map.entry("entity", true),
        Map.entry("chunk", true),
        Map.entry("packet", true),
        Map.entry("block", false),
        Map.entry("redstone", false),
        Map.entry("worldgen", true),
        Map.entry("eventbus", false),
        Map.entry("threadpool", false),
        Map.entry("async", true),
        Map.entry("networkio", true),
        Map.entry("scheduler", true),
        Map.entry("pathfinding", false),
        Map.entry("inventory", false),
        Map.entry("command", true),
        Map.entry("anomaly", true)
    );

    public JsonConfig() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.config = new HashMap<>(DEFAULT_CONFIG);
        this.listeners = new CopyOnWriteArrayList<>();
        this.configPath = Paths.get(CONFIG_FILE);
        
        // Must come before loadConfig, because a missing file makes loadConfig call saveConfig,
        // which opens the file for writing.
        ensureConfigDirectory();
        loadConfig();
    }

    private void ensureConfigDirectory() {
        try {
            Path parentDir = configPath.getParent();
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to create config directory", e);
        }
    }

    @Override
    public boolean isCollectorEnabled(String collectorId) {
        return config.getOrDefault(collectorId, false);
    }

    @Override
    public void setCollectorEnabled(String collectorId, boolean enabled) {
        // A missing id counts as false. For example, setting an unknown id to false stores the id
        // but counts as unchanged, so nothing is saved or notified.
        boolean changed = !config.getOrDefault(collectorId, false).equals(enabled);
        config.put(collectorId, enabled);
        
        if (changed) {
            saveConfig();
            notifyListeners(collectorId, enabled);
        }
    }

    @Override
    public Set<String> getEnabledCollectors() {
        Set<String> enabled = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : config.entrySet()) {
            if (entry.getValue()) {
                enabled.add(entry.getKey());
            }
        }
        return enabled;
    }

    @Override
    public Set<String> getDisabledCollectors() {
        Set<String> disabled = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : config.entrySet()) {
            if (!entry.getValue()) {
                disabled.add(entry.getKey());
            }
        }
        return disabled;
    }

    @Override
    public Map<String, Boolean> getConfig() {
        return new HashMap<>(config);
    }

    @Override
    public void loadConfig() {
        // With no file, the current map is written out; when called from the constructor, that map
        // holds only the defaults.
        if (!Files.exists(configPath)) {
            LOGGER.info("Config file not found, creating default config");
            saveConfig();
            return;
        }

        try (Reader reader = Files.newBufferedReader(configPath)) {
            @SuppressWarnings("unchecked")
            Map<String, Boolean> loadedConfig = gson.fromJson(reader, Map.class);
            if (loadedConfig != null) {
                // Order matters: clearing drops keys from an earlier load, the defaults come next,
                // and file values win last. For example, a file holding only "block": true gives
                // all the defaults plus block enabled.
                config.clear();
                config.putAll(DEFAULT_CONFIG);
                config.putAll(loadedConfig);
                LOGGER.info("Config loaded successfully");
            }
        } catch (IOException | JsonParseException e) {
            // On a read or parse error, the map keeps its previous contents and the file is not
            // rewritten.
            LOGGER.error("Failed to load config file", e);
        }
    }

    @Override
    public void saveConfig() {
        // Rewrites the whole file from the current map; failures are only logged, so callers are
        // not told.
        try (Writer writer = Files.newBufferedWriter(configPath)) {
            gson.toJson(config, writer);
            LOGGER.debug("Config saved successfully");
        } catch (IOException e) {
            LOGGER.error("Failed to save config file", e);
        }
    }

    @Override
    public void reloadConfig() {
        loadConfig();
        // Listeners are notified even when the load failed or found no file; they then receive the
        // unchanged map.
        notifyListeners(null, false);
        LOGGER.info("Config reloaded");
    }

    @Override
    public void registerChangeListener(ConfigChangeListener listener) {
        // Null and already registered listeners (compared by equals) are ignored, so each listener
        // is called once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterChangeListener(ConfigChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toJson() {
        return gson.toJson(config);
    }

    @Override
    public void fromJson(String json) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Boolean> newConfig = gson.fromJson(json, Map.class);
            if (newConfig != null) {
                // Same rebuild as loadConfig, but the result is written to disk before listeners
                // see it.
                config.clear();
                config.putAll(DEFAULT_CONFIG);
                config.putAll(newConfig);
                saveConfig();
                notifyListeners(null, false);
                LOGGER.info("Config updated from JSON");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to parse config JSON", e);
        }
    }

    /**
     * One copy of the whole map is taken before the loop and shared by every listener; a listener
     * that throws is logged and the rest still run.
     */
    private void notifyListeners(String changedCollectorId, boolean enabled) {
        Map<String, Boolean> configCopy = new HashMap<>(config);
        
        for (ConfigChangeListener listener : listeners) {
            try {
                listener.onConfigChanged(configCopy);
            } catch (Exception e) {
                LOGGER.error("Config change listener failed", e);
            }
        }
    }
}
