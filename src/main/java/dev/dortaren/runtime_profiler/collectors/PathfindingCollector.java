/*
 * Times pathfinding operations between a start call and an end call, tracking the operation count,
 * the total and worst duration, and how many ended without success. Only one start time is held,
 * so each end pairs with the latest start, and a second start before an end overwrites the first.
 * At the end call the counters are updated first. A slow event is then published for any operation
 * over 50 ms, and a regular one every 50th operation, so one call can publish twice. Failed
 * operations still count toward the totals and the worst time.
 */
package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for pathfinding operations and performance
 */
public class PathfindingCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Pathfinding metrics
    private final AtomicLong pathfindingOperations = new AtomicLong(0);
    private final AtomicLong totalPathfindingTime = new AtomicLong(0);
    private final AtomicLong maxPathfindingTime = new AtomicLong(0);
    private final AtomicLong failedPaths = new AtomicLong(0);
    
    // Current operation timing
    private long operationStartTime;
    
    @Override
    public String getId() {
        return "pathfinding";
    }
    
    @Override
    public String getName() {
        return "Pathfinding Collector";
    }
    
    @Override
    public String getDescription() {
        return "Measures pathfinding operations and performance";
    }
    
    /**
     * Called when pathfinding operation starts
     */
    public void onPathfindingStart() {
        if (!shouldCollect()) return;
        
        // A zero start marks no pending operation; onPathfindingEnd uses this to ignore an end
        // that has no start.
        operationStartTime = System.nanoTime();
    }
    
    /**
     * Called when pathfinding operation ends
     */
    public void onPathfindingEnd(boolean success) {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = operationStartTime;
        operationStartTime = 0;
        if (!shouldCollect() || startTime == 0) return;
        
        long operationDuration = System.nanoTime() - startTime;
        
        // Update metrics
        pathfindingOperations.incrementAndGet();
        totalPathfindingTime.addAndGet(operationDuration);
        // Failures are counted in addition to the operation count and timing, not instead of them.
        if (!success) {
            failedPaths.incrementAndGet();
        }
        
        long currentMax = maxPathfindingTime.get();
        // Maximum kept without locking: the compare-and-set only stores a longer duration, and it
        // retries after another thread's write, stopping once the stored value is at least this
        // duration. With a 60 ms max, a 55 ms operation leaves it unchanged.
        while (operationDuration > currentMax && !maxPathfindingTime.compareAndSet(currentMax, operationDuration)) {
            currentMax = maxPathfindingTime.get();
        }
        
        // Publish a slow event if duration > 50ms, and a regular event every 50th operation
        if (operationDuration > 50_000_000L) {
            publishPathfindingEvent(operationDuration, success, true);
        }
        // For example, the 50th, 100th and 150th completed operations each publish a regular event
        // carrying that operation's own duration and success flag.
        if (pathfindingOperations.get() % 50 == 0) {
            publishPathfindingEvent(operationDuration, success, false);
        }
    }
    
    /**
     * Publish pathfinding telemetry event
     */
    private void publishPathfindingEvent(long operationDuration, boolean success, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("operation_duration_ns", operationDuration);
        // Floating-point division, so 52_300_000 ns becomes 52.3 ms.
        data.put("operation_duration_ms", operationDuration / 1_000_000.0);
        data.put("total_operations", pathfindingOperations.get());
        data.put("failed_paths", failedPaths.get());
        data.put("max_operation_time_ns", maxPathfindingTime.get());
        data.put("success", success);
        data.put("is_slow", isSlow);
        
        TelemetryEvent event = new BaseTelemetryEvent(
            "pathfinding_operation",
            Instant.now(),
            "pathfinding",
            data,
            isSlow,
            isSlow ? "spike" : null
        );
        
        telemetryBus.publish(event);
    }
    
    // Getter methods
    public long getPathfindingOperations() {
        return pathfindingOperations.get();
    }
    
    public long getFailedPaths() {
        return failedPaths.get();
    }
    
    public long getMaxPathfindingTime() {
        return maxPathfindingTime.get();
    }
}
