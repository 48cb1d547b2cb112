/*
 * Callback that receives the whole collector flag map after a change.
 */
package dev.dortaren.runtime_profiler.config;

import java.util.Map;

public interface ConfigChangeListener {
    
    void onConfigChanged(Map<String, Boolean> newConfig);
}
