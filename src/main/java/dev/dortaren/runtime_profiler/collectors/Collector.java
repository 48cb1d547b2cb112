package dev.dortaren.runtime_profiler.collectors;

/**
 * Interface that all collectors must implement
 */
public interface Collector {
    
    /**
     * Get the collector's unique identifier
     */
    String getId();

    /**
     * Get the collector's display name
     */
    String getName();

    /**
     * Get the collector's description
     */
    String getDescription();

    /**
     * Enable the collector
     */
    void enable();

    /**
     * Disable the collector
     */
    void disable();

    /**
     * Check if the collector is enabled
     */
    boolean isEnabled();

    /**
     * Start the collector's data collection
     */
    void start();

    /**
     * Stop the collector's data collection
     */
    void stop();

    /**
     * Check if the collector is currently running
     */
    boolean isRunning();
}
