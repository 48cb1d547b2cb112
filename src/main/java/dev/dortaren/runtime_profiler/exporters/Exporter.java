package dev.dortaren.runtime_profiler.exporters;

import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

/**
 * Telemetry sink. In the shown implementations, shutdown calls disable first and export does
 * nothing while disabled.
 */
public interface Exporter {
    
    String getId();
    
    
    String getName();
    
    
    String getDescription();
    
    
    void enable();
    
    
    void disable();
    
    
    boolean isEnabled();
    
    
    void export(TelemetryEvent event);
    
    
    void flush();
    
    
    void shutdown();
}
