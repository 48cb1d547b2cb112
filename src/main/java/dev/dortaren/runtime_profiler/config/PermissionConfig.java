/*
 * Maps profiler command names to required permission levels, with a fallback level for unlisted
 * commands, and keeps both in a pretty-printed JSON file at a path the caller supplies. The
 * constructor only fills in the built-in table. loadConfig must be called to read the file, and
 * the setters change only memory until saveConfig writes it.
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
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");
    
    private final Path configPath;
    /**
     * Not final because loadConfig replaces it with the map read from the file.
     */
    private Map<String, Integer> commandPermissions;
    private int defaultPermissionLevel;
    
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();
    
    public PermissionConfig(Path configPath) {
        this.configPath = configPath;
        this.commandPermissions = new HashMap<>();
        this.defaultPermissionLevel = 4;
        
        loadDefaultPermissions();
    }
    
    /**
     * Puts the eight built-in entries into the current map, overwriting those keys and keeping any
     * others.
     */
    private void loadDefaultPermissions() {
        commandPermissions.put("profiler.help", 4);
        commandPermissions.put("profiler.list", 4);
        commandPermissions.put("profiler.enable", 4);
        commandPermissions.put("profiler.disable", 4);
        commandPermissions.put("profiler.toggle", 4);
        commandPermissions.put("profiler.reload", 4);
        commandPermissions.put("profiler.metrics", 4);
        commandPermissions.put("profiler.test", 4);
    }
    
    public void loadConfig() {
        if (!Files.exists(configPath)) {
            saveConfig();
            return;
        }
        
        try (Reader reader = Files.newBufferedReader(configPath)) {
            PermissionConfigData data = GSON.fromJson(reader, PermissionConfigData.class);
            if (data != null) {
                // The file's map replaces the whole table, so a command absent from the file falls
                // back to defaultPermissionLevel instead of its built-in value.
                this.commandPermissions = data.commandPermissions;
                this.defaultPermissionLevel = data.defaultPermissionLevel;
                LOGGER.info("Permission config loaded successfully");
            }
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to load permission config, using defaults", e);
            // After a failed read, the built-in entries are merged back into whatever map is
            // current.
            loadDefaultPermissions();
        }
    }
    
    public void saveConfig() {
        try {
            // Runs before every write so that the first save can create the parent directory; if
            // this fails, nothing is written.
            Files.createDirectories(configPath.getParent());
        } catch (IOException e) {
            LOGGER.error("Failed to create config directory", e);
            return;
        }
        
        PermissionConfigData data = new PermissionConfigData();
        data.commandPermissions = this.commandPermissions;
        data.defaultPermissionLevel = this.defaultPermissionLevel;
        
        try (Writer writer = Files.newBufferedWriter(configPath)) {
            GSON.toJson(data, writer);
            LOGGER.info("Permission config saved successfully");
        } catch (IOException e) {
            LOGGER.error("Failed to save permission config", e);
        }
    }
    
    public int getPermissionLevel(String command) {
        return commandPermissions.getOrDefault(command, defaultPermissionLevel);
    }
    
    public void setPermissionLevel(String command, int level) {
        commandPermissions.put(command, level);
    }
    
    public int getDefaultPermissionLevel() {
        return defaultPermissionLevel;
    }
    
    public void setDefaultPermissionLevel(int level) {
        this.defaultPermissionLevel = level;
    }
    
    /**
     * Fixes the file layout as two fields. Gson builds it through the no-argument constructor, so
     * fields absent from the file keep these initial values.
     */
    private static class PermissionConfigData {
        Map<String, Integer> commandPermissions = new HashMap<>();
        int defaultPermissionLevel = 4;
    }
}
