package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for scheduler task execution and queue load
 */
public class SchedulerCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Scheduler metrics
    private final AtomicLong scheduledTasks = new AtomicLong(0);
    private final AtomicLong executedTasks = new AtomicLong(0);
    private final AtomicLong totalExecutionTime = new AtomicLong(0);
    private final AtomicLong maxExecutionTime = new AtomicLong(0);
    private final AtomicLong queueSize = new AtomicLong(0);
    
    // Current operation timing
    private long executionStartTime;
    
    @Override
    public String getId() {
        return "scheduler";
    }
    
    @Override
    public String getName() {
        return "Scheduler Collector";
    }
    
    @Override
    public String getDescription() {
        return "Measures scheduler task execution and queue load";
    }
    
    /**
     * Called when task is scheduled
     */
    public void onTaskScheduled() {
        if (!shouldCollect()) return;
        
        // Scheduled and executed counts are kept apart and never reconciled.
        scheduledTasks.incrementAndGet();
    }
    
    /**
     * Called when queue size changes
     */
    public void onQueueSizeChange(int size) {
        if (!shouldCollect()) return;
        
        // The size is replaced, not accumulated, so the last reported value wins.
        queueSize.set(size);
    }
    
    /**
     * Called when task execution starts
     */
    public void onTaskExecutionStart() {
        if (!shouldCollect()) return;
        
        // The start time is one field, so each start must be paired with its own end. A repeated
        // start overwrites the earlier one.
        executionStartTime = System.nanoTime();
    }
    
    /**
     * Called when task execution ends
     */
    public void onTaskExecutionEnd() {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = executionStartTime;
        executionStartTime = 0;
        if (!shouldCollect() || startTime == 0) return;
        
        long executionDuration = System.nanoTime() - startTime;
        
        // Update metrics
        executedTasks.incrementAndGet();
        totalExecutionTime.addAndGet(executionDuration);
        
        long currentMax = maxExecutionTime.get();
        // Raises the max only when this duration is larger. It retries on a lost race, so the max
        // never decreases.
        while (executionDuration > currentMax && !maxExecutionTime.compareAndSet(currentMax, executionDuration)) {
            currentMax = maxExecutionTime.get();
        }
        
        // Publish a slow event if duration > 20ms, and a regular event every 100th task
        if (executionDuration > 20_000_000L) {
            publishSchedulerEvent(executionDuration, true);
        }
        // The executed count is read after the increment. Concurrent ends may see a multiple of
        // 100 zero times or twice.
        if (executedTasks.get() % 100 == 0) {
            publishSchedulerEvent(executionDuration, false);
        }
    }
    
    /**
     * Publish scheduler telemetry event
     */
    private void publishSchedulerEvent(long executionDuration, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("execution_duration_ns", executionDuration);
        data.put("execution_duration_ms", executionDuration / 1_000_000.0);
        // total_scheduled minus total_executed need not equal queue_size, because the queue size
        // is reported separately.
        data.put("total_scheduled", scheduledTasks.get());
        data.put("total_executed", executedTasks.get());
        data.put("queue_size", queueSize.get());
        data.put("max_execution_time_ns", maxExecutionTime.get());
        data.put("is_slow", isSlow);
        
        TelemetryEvent event = new BaseTelemetryEvent(
            "scheduler_task_execution",
            Instant.now(),
            "scheduler",
            data,
            isSlow,
            isSlow ? "spike" : null
        );
        
        telemetryBus.publish(event);
    }
    
    // Getter methods
    public long getQueueSize() {
        return queueSize.get();
    }
    
    public long getMaxExecutionTime() {
        return maxExecutionTime.get();
    }
}
