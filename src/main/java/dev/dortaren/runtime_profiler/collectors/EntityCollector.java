package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for entity-related performance metrics
 */
public class EntityCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Entity metrics
    private final AtomicLong entityCount = new AtomicLong(0);
    private final AtomicLong entityUpdates = new AtomicLong(0);
    private final AtomicLong totalEntityUpdateTime = new AtomicLong(0);
    private final AtomicLong maxEntityUpdateTime = new AtomicLong(0);
    
    // Current operation timing
    private long updateStartTime;
    
    @Override
    public String getId() {
        return "entity";
    }
    
    @Override
    public String getName() {
        return "Entity Collector";
    }
    
    @Override
    public String getDescription() {
        return "Measures entity update times and entity counts";
    }
    
    /**
     * Called when entity count changes
     */
    public void onEntityCountChange(int count) {
        // When shouldCollect() is false the new count is dropped and the last stored value stays.
        if (!shouldCollect()) return;
        
        entityCount.set(count);
    }
    
    /**
     * Called when entity update starts
     */
    public void onEntityUpdateStart() {
        if (!shouldCollect()) return;
        
        // The start time is one field, so each start must be followed by its own end. A second
        // start before the end overwrites the first, and the end then measures only from the later
        // start.
        updateStartTime = System.nanoTime();
    }
    
    /**
     * Called when entity update ends
     */
    public void onEntityUpdateEnd() {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = updateStartTime;
        updateStartTime = 0;
        if (!shouldCollect() || startTime == 0) return;
        
        // System.nanoTime is monotonic, so the difference is elapsed time. For example, a start of
        // 1_000 and an end of 12_001_000 gives 12_000_000 ns.
        long updateDuration = System.nanoTime() - startTime;
        
        // Update metrics
        entityUpdates.incrementAndGet();
        totalEntityUpdateTime.addAndGet(updateDuration);
        
        long currentMax = maxEntityUpdateTime.get();
        // Raises the max only when this duration is larger. After a lost race it rereads and
        // retries, so the stored max never decreases.
        while (updateDuration > currentMax && !maxEntityUpdateTime.compareAndSet(currentMax, updateDuration)) {
            currentMax = maxEntityUpdateTime.get();
        }
        
        // Publish a spike event if duration > 10ms, and a regular event every 100th update
        if (updateDuration > 10_000_000L) {
            // 10_000_000 ns is 10 ms. A duration of exactly 10 ms is not a spike.
            publishEntityEvent(updateDuration, true);
        }
        // This check is independent of the spike check, so one update can publish two events.
        if (entityUpdates.get() % 100 == 0) {
            publishEntityEvent(updateDuration, false);
        }
    }
    
    /**
     * Publish entity telemetry event
     */
    private void publishEntityEvent(long updateDuration, boolean isSpike) {
        Map<String, Object> data = new HashMap<>();
        data.put("entity_count", entityCount.get());
        data.put("update_duration_ns", updateDuration);
        data.put("update_duration_ms", updateDuration / 1_000_000.0);
        data.put("max_update_time_ns", maxEntityUpdateTime.get());
        data.put("is_spike", isSpike);
        
        TelemetryEvent event = new BaseTelemetryEvent(
            "entity_update",
            Instant.now(),
            "entity",
            data,
            isSpike,
            isSpike ? "spike" : null
        );
        
        telemetryBus.publish(event);
    }
    
    // Getter methods
    public long getEntityCount() {
        return entityCount.get();
    }
    
    public long getMaxEntityUpdateTime() {
        return maxEntityUpdateTime.get();
    }
}
