/*
 * Times network operations between a start call and an end call, and accumulates the operation
 * count, the total and worst duration, and the bytes read and written. Only one start time is
 * held, so each end pairs with the latest start, and a second start before an end overwrites the
 * first. At the end call the counters are updated first. A slow event is then published for any
 * operation over 50 ms, and a regular one every 100th operation; both can come from the same call.
 * Events go out under the source "network", not this collector's id.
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
 * Collector for network I/O operations and bandwidth
 */
public class NetworkIOCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Network I/O metrics
    private final AtomicLong networkOperations = new AtomicLong(0);
    private final AtomicLong totalNetworkTime = new AtomicLong(0);
    private final AtomicLong maxNetworkTime = new AtomicLong(0);
    private final AtomicLong bytesRead = new AtomicLong(0);
    private final AtomicLong bytesWritten = new AtomicLong(0);
    
    // Current operation timing
    private long operationStartTime;
    
    @Override
    public String getId() {
        return "networkio";
    }
    
    @Override
    public String getName() {
        return "Network I/O Collector";
    }
    
    @Override
    public String getDescription() {
        return "Measures network I/O operations and bandwidth";
    }
    
    /**
     * Called when network operation starts
     */
    public void onNetworkOperationStart() {
        if (!shouldCollect()) return;
        
        // Zero in the start field means no start is pending; onNetworkOperationEnd relies on that
        // to skip unpaired ends.
        operationStartTime = System.nanoTime();
    }
    
    /**
     * Called when network operation ends
     */
    public void onNetworkOperationEnd(int bytesRead, int bytesWritten) {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = operationStartTime;
        operationStartTime = 0;
        if (!shouldCollect() || startTime == 0) return;
        
        long operationDuration = System.nanoTime() - startTime;
        
        // Update metrics
        networkOperations.incrementAndGet();
        totalNetworkTime.addAndGet(operationDuration);
        // The parameters shadow the fields, so the running totals are reached through this; each
        // int amount is added to a long total.
        this.bytesRead.addAndGet(bytesRead);
        this.bytesWritten.addAndGet(bytesWritten);
        
        long currentMax = maxNetworkTime.get();
        // Raises the maximum without locking: with a stored max of 30 ms and a 40 ms operation,
        // the compare-and-set stores 40 ms. If another thread stored 45 ms first, the set fails,
        // the reread gives 45 ms and the loop stops.
        while (operationDuration > currentMax && !maxNetworkTime.compareAndSet(currentMax, operationDuration)) {
            currentMax = maxNetworkTime.get();
        }
        
        // Publish a slow event if duration > 50ms, and a regular event every 100th operation
        if (operationDuration > 50_000_000L) {
            publishNetworkEvent(operationDuration, bytesRead, bytesWritten, true);
        }
        if (networkOperations.get() % 100 == 0) {
            publishNetworkEvent(operationDuration, bytesRead, bytesWritten, false);
        }
    }
    
    /**
     * Publish network I/O telemetry event
     */
    private void publishNetworkEvent(long operationDuration, int bytesRead, int bytesWritten, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("operation_duration_ns", operationDuration);
        // Floating-point division keeps fractions, so 12_500_000 ns becomes 12.5 ms.
        data.put("operation_duration_ms", operationDuration / 1_000_000.0);
        // Per-operation byte counts from this call, set beside the running totals below.
        data.put("bytes_read", bytesRead);
        data.put("bytes_written", bytesWritten);
        data.put("total_bytes_read", this.bytesRead.get());
        data.put("total_bytes_written", this.bytesWritten.get());
        data.put("total_operations", networkOperations.get());
        data.put("max_operation_time_ns", maxNetworkTime.get());
        data.put("is_slow", isSlow);
        
        TelemetryEvent event = new BaseTelemetryEvent(
            "network_io_operation",
            Instant.now(),
            "network",
            data,
            isSlow,
            isSlow ? "spike" : null
        );
        
        telemetryBus.publish(event);
    }
    
    // Getter methods
    public long getBytesRead() {
        return bytesRead.get();
    }
    
    public long getBytesWritten() {
        return bytesWritten.get();
    }
    
    public long getMaxNetworkTime() {
        return maxNetworkTime.get();
    }
}
