package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for block update metrics
 * Measures block update operations and timings
 */
public class BlockCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Block update metrics
    private final AtomicLong blockUpdates = new AtomicLong(0);
    private final AtomicLong totalBlockUpdateTime = new AtomicLong(0);
    private final AtomicLong maxBlockUpdateTime = new AtomicLong(0);
    
    /**
     * One start time for all updates, so each end call measures from the most recent start.
     */
    private long updateStartTime;

    @Override
    public String getId() {
        return "block";
    }

    @Override
    public String getName() {
        return "Block Collector";
    }

    @Override
    public String getDescription() {
        return "Measures block update operations and timings";
    }

    /**
     * Record block update start event
     */
    public void onBlockUpdateStart() {
        if (!shouldCollect()) {
            return;
        }

        updateStartTime = System.nanoTime();
    }

    /**
     * Record block update end event
     */
    public void onBlockUpdateEnd() {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = updateStartTime;
        updateStartTime = 0;
        if (!shouldCollect() || startTime == 0) {
            return;
        }

        long updateDuration = System.nanoTime() - startTime;
        blockUpdates.incrementAndGet();
        totalBlockUpdateTime.addAndGet(updateDuration);

        // Update max time
        long currentMax;
        // Lock-free maximum: the compare-and-set is retried only while this duration still exceeds
        // the stored value.
        while (updateDuration > (currentMax = maxBlockUpdateTime.get()) &&
                !maxBlockUpdateTime.compareAndSet(currentMax, updateDuration)) {
            // Retry until successful
        }

        // Detect slow block updates (taking more than 5ms)
        if (updateDuration > 5_000_000) { // 5ms in nanoseconds
            // Updates over 5 ms are reported as spikes.
            publishBlockEvent(updateDuration, true);
        }

        // Publish metrics periodically
        if (blockUpdates.get() % 1000 == 0) {
            // Every 1000th update publishes; a slow 1000th update produces two events, one flagged
            // slow and one not.
            publishBlockEvent(updateDuration, false);
        }
    }

    private void publishBlockEvent(long updateDuration, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("update_duration_ns", updateDuration);
        // Example: 2,500,000 ns becomes 2.5 ms.
        data.put("update_duration_ms", updateDuration / 1_000_000.0);
        data.put("total_updates", blockUpdates.get());
        data.put("max_update_time_ns", maxBlockUpdateTime.get());
        data.put("is_slow", isSlow);

        TelemetryEvent event = new BaseTelemetryEvent(
            "block_update",
            Instant.now(),
            "block",
            data,
            isSlow,
            isSlow ? "spike" : null
        );

        telemetryBus.publish(event);
    }

    public long getBlockUpdates() {
        return blockUpdates.get();
    }

    public long getMaxBlockUpdateTime() {
        return maxBlockUpdateTime.get();
    }
}
