/*
 * Declares the operations on a set of collector on/off flags keyed by id: lookups, single-flag
 * changes, file load, save and reload, JSON import and export, and listeners that receive the flag
 * map.
 */
package dev.dortaren.runtime_profiler.config;

import java.util.Map;
import java.util.Set;

public interface ConfigApi {
    
    
    boolean isCollectorEnabled(String collectorId);

    
    void setCollectorEnabled(String collectorId, boolean enabled);

    
    Set<String> getEnabledCollectors();

    
    Set<String> getDisabledCollectors();

    
    Map<String, Boolean> getConfig();

    
    void loadConfig();

    
    void saveConfig();

    
    void reloadConfig();

    
    void registerChangeListener(ConfigChangeListener listener);

    
    void unregisterChangeListener(ConfigChangeListener listener);

    
    String toJson();

    
    void fromJson(String json);
}
