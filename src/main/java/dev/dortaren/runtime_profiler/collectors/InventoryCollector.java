package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for inventory operation timings
 */
public class InventoryCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Inventory metrics
    private final AtomicLong inventoryOperations = new AtomicLong(0);
    private final AtomicLong totalOperationTime = new AtomicLong(0);
    private final AtomicLong maxOperationTime = new AtomicLong(0);
    
    // Current operation timing
    private long operationStartTime;
    
    @Override
    public String getId() {
        return "inventory";
    }
    
    @Override
    public String getName() {
        return "Inventory Collector";
    }
    
    @Override
    public String getDescription() {
        return "Measures inventory operation timings";
    }
    
    /**
     * Called when inventory operation starts
     */
    public void onInventoryOperationStart() {
        if (!shouldCollect()) return;
        
        // The start time is one field, so each start must be paired with its own end. A repeated
        // start overwrites the earlier one.
        operationStartTime = System.nanoTime();
    }
    
    /**
     * Called when inventory operation ends
     */
    public void onInventoryOperationEnd() {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = operationStartTime;
        operationStartTime = 0;
        if (!shouldCollect() || startTime == 0) return;
        
        long operationDuration = System.nanoTime() - startTime;
        
        // Update metrics
        inventoryOperations.incrementAndGet();
        totalOperationTime.addAndGet(operationDuration);
        
        long currentMax = maxOperationTime.get();
        // Raises the max only when this duration is larger. It retries on a lost race, so the max
        // never decreases.
        while (operationDuration > currentMax && !maxOperationTime.compareAndSet(currentMax, operationDuration)) {
            currentMax = maxOperationTime.get();
        }
        
        // Publish a slow event if duration > 10ms, and a regular event every 500th operation
        if (operationDuration > 10_000_000L) {
            publishInventoryEvent(operationDuration, true);
        }
        // The counter is read after this call's increment. With concurrent ends, a multiple of 500
        // may be seen by no caller or by two.
        if (inventoryOperations.get() % 500 == 0) {
            publishInventoryEvent(operationDuration, false);
        }
    }
    
    /**
     * Publish inventory telemetry event
     */
    private void publishInventoryEvent(long operationDuration, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("operation_duration_ns", operationDuration);
        // Dividing by a double keeps the fraction: 12_345_678 ns becomes 12.345678 ms.
        data.put("operation_duration_ms", operationDuration / 1_000_000.0);
        data.put("total_operations", inventoryOperations.get());
        // The max is read at publish time, so it may already include a later operation.
        data.put("max_operation_time_ns", maxOperationTime.get());
        data.put("is_slow", isSlow);
        
        TelemetryEvent event = new BaseTelemetryEvent(
            "inventory_operation",
            Instant.now(),
            "inventory",
            data,
            isSlow,
            isSlow ? "spike" : null
        );
        
        telemetryBus.publish(event);
    }
    
    // Getter methods
    public long getInventoryOperations() {
        return inventoryOperations.get();
    }
    
    public long getMaxOperationTime() {
        return maxOperationTime.get();
    }
}
