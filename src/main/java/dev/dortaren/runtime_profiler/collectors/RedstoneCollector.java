package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for redstone tick operations and timings
 */
public class RedstoneCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Redstone metrics
    private final AtomicLong redstoneTicks = new AtomicLong(0);
    private final AtomicLong totalRedstoneTime = new AtomicLong(0);
    private final AtomicLong maxRedstoneTime = new AtomicLong(0);
    
    // Current operation timing
    private long tickStartTime;
    
    @Override
    public String getId() {
        return "redstone";
    }
    
    @Override
    public String getName() {
        return "Redstone Collector";
    }
    
    @Override
    public String getDescription() {
        return "Measures redstone tick operations and timings";
    }
    
    /**
     * Called when redstone tick starts
     */
    public void onRedstoneTickStart() {
        if (!shouldCollect()) return;
        
        // The start time is one field, so each start must be paired with its own end. A repeated
        // start overwrites the earlier one.
        tickStartTime = System.nanoTime();
    }
    
    /**
     * Called when redstone tick ends
     */
    public void onRedstoneTickEnd() {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = tickStartTime;
        tickStartTime = 0;
        if (!shouldCollect() || startTime == 0) return;
        
        long tickDuration = System.nanoTime() - startTime;
        
        // Update metrics
        redstoneTicks.incrementAndGet();
        totalRedstoneTime.addAndGet(tickDuration);
        
        long currentMax = maxRedstoneTime.get();
        // Raises the max only when this duration is larger. It retries on a lost race, so the max
        // never decreases.
        while (tickDuration > currentMax && !maxRedstoneTime.compareAndSet(currentMax, tickDuration)) {
            currentMax = maxRedstoneTime.get();
        }
        
        // Publish a slow event if duration > 10ms, and a regular event every 100th tick
        if (tickDuration > 10_000_000L) {
            publishRedstoneEvent(tickDuration, true);
        }
        // The counter is read after the increment, so the 100th, 200th and later ticks publish.
        if (redstoneTicks.get() % 100 == 0) {
            publishRedstoneEvent(tickDuration, false);
        }
    }
    
    /**
     * Publish redstone telemetry event
     */
    private void publishRedstoneEvent(long tickDuration, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("tick_duration_ns", tickDuration);
        // Dividing by a double keeps the fraction: 12_500_000 ns becomes 12.5 ms.
        data.put("tick_duration_ms", tickDuration / 1_000_000.0);
        data.put("total_ticks", redstoneTicks.get());
        data.put("max_tick_time_ns", maxRedstoneTime.get());
        data.put("is_slow", isSlow);
        
        TelemetryEvent event = new BaseTelemetryEvent(
            "redstone_tick",
            Instant.now(),
            "redstone",
            data,
            isSlow,
            isSlow ? "spike" : null
        );
        
        telemetryBus.publish(event);
    }
    
    // Getter methods
    public long getRedstoneTicks() {
        return redstoneTicks.get();
    }
    
    public long getMaxRedstoneTime() {
        return maxRedstoneTime.get();
    }
}
