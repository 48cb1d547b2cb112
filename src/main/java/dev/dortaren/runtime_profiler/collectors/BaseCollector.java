package dev.dortaren.runtime_profiler.collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all collectors
 * Provides common functionality for enabling/disabling collectors
 */
public abstract class BaseCollector implements Collector {
    protected final Logger logger = LoggerFactory.getLogger("runtime-profiler");
    /**
     * Both flags start false; collecting needs enable and then start, since start does nothing
     * while disabled.
     */
    protected volatile boolean enabled = false;
    protected volatile boolean running = false;

    protected BaseCollector() {
    }

    @Override
    public void enable() {
        if (!enabled) {
            enabled = true;
            logger.debug("Collector {} enabled", getId());
        }
    }

    @Override
    public void disable() {
        if (enabled) {
            // enabled is cleared before stop, so shouldCollect already returns false while
            // onCollectStop runs.
            enabled = false;
            if (running) {
                stop();
            }
            logger.debug("Collector {} disabled", getId());
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
        if (enabled && !running) {
            // running is set before onCollectStart, so the hook already sees shouldCollect return
            // true.
            running = true;
            onCollectStart();
            logger.debug("Collector {} started", getId());
        }
    }

    @Override
    public void stop() {
        if (running) {
            running = false;
            onCollectStop();
            logger.debug("Collector {} stopped", getId());
        }
    }

    /**
     * Called when collector starts. Override to add custom initialization.
     */
    protected void onCollectStart() {
        // Override in subclasses
    }

    /**
     * Called when collector stops. Override to add custom cleanup.
     */
    protected void onCollectStop() {
        // Override in subclasses
    }

    /**
     * Check if collector should collect data
     * Returns true if enabled and running
     */
    protected boolean shouldCollect() {
        return enabled && running;
    }
}
