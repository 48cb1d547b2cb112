package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for chunk load/unload metrics
 * Measures chunk operations and timings
 */
public class ChunkCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Chunk metrics
    private final AtomicLong loadedChunks = new AtomicLong(0);
    private final AtomicLong totalLoadTime = new AtomicLong(0);
    private final AtomicLong totalUnloadTime = new AtomicLong(0);
    private final AtomicLong maxLoadTime = new AtomicLong(0);
    private final AtomicLong maxUnloadTime = new AtomicLong(0);
    
    /**
     * Loads and unloads share this start time, so each end call measures from whichever start came
     * last.
     */
    private long operationStartTime;

    @Override
    public String getId() {
        return "chunk";
    }

    @Override
    public String getName() {
        return "Chunk Collector";
    }

    @Override
    public String getDescription() {
        return "Measures chunk load/unload operations and timings";
    }

    /**
     * Record chunk count update event
     */
    public void onChunkCountChange(int count) {
        if (!shouldCollect()) {
            return;
        }

        // Replaces the count rather than adding to it; load and unload end events never change it.
        loadedChunks.set(count);
    }

    /**
     * Record chunk load start event
     */
    public void onChunkLoadStart() {
        if (!shouldCollect()) {
            return;
        }

        operationStartTime = System.nanoTime();
    }

    /**
     * Record chunk load end event
     */
    public void onChunkLoadEnd() {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = operationStartTime;
        operationStartTime = 0;
        if (!shouldCollect() || startTime == 0) {
            return;
        }

        // Only the total and maximum load time change here; no load counter is kept.
        long loadDuration = System.nanoTime() - startTime;
        totalLoadTime.addAndGet(loadDuration);

        // Update max time
        long currentMax;
        while (loadDuration > (currentMax = maxLoadTime.get()) &&
                !maxLoadTime.compareAndSet(currentMax, loadDuration)) {
            // Retry until successful
        }

        // Detect slow loads (taking more than 100ms)
        if (loadDuration > 100_000_000) { // 100ms in nanoseconds
            // Only loads over 100 ms publish; there is no periodic chunk event.
            publishChunkEvent("load", loadDuration, true);
        }
    }

    /**
     * Record chunk unload start event
     */
    public void onChunkUnloadStart() {
        if (!shouldCollect()) {
            return;
        }

        operationStartTime = System.nanoTime();
    }

    /**
     * Record chunk unload end event
     */
    public void onChunkUnloadEnd() {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = operationStartTime;
        operationStartTime = 0;
        if (!shouldCollect() || startTime == 0) {
            return;
        }

        // Unload timings are only accumulated; they are read through getMaxUnloadTime and no event
        // is published for them.
        long unloadDuration = System.nanoTime() - startTime;
        totalUnloadTime.addAndGet(unloadDuration);

        // Update max time
        long currentMax;
        while (unloadDuration > (currentMax = maxUnloadTime.get()) &&
                !maxUnloadTime.compareAndSet(currentMax, unloadDuration)) {
            // Retry until successful
        }
    }

    private void publishChunkEvent(String operation, long duration, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("operation", operation);
        data.put("duration_ns", duration);
        data.put("duration_ms", duration / 1_000_000.0);
        // Reports the last value given to onChunkCountChange, or 0 if it was never called while
        // collecting.
        data.put("loaded_chunks", loadedChunks.get());
        data.put("is_slow", isSlow);

        TelemetryEvent event = new BaseTelemetryEvent(
            "chunk_operation",
            Instant.now(),
            "chunk",
            data,
            isSlow,
            isSlow ? "spike" : null
        );

        telemetryBus.publish(event);
    }

    public long getLoadedChunks() {
        return loadedChunks.get();
    }

    public long getMaxLoadTime() {
        return maxLoadTime.get();
    }

    public long getMaxUnloadTime() {
        return maxUnloadTime.get();
    }
}
