package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for async task execution metrics
 * Measures async task execution times and performance
 */
public class AsyncTaskCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Async task metrics
    private final AtomicLong asyncTasksSubmitted = new AtomicLong(0);
    private final AtomicLong asyncTasksCompleted = new AtomicLong(0);
    private final AtomicLong totalAsyncTime = new AtomicLong(0);
    private final AtomicLong maxAsyncTime = new AtomicLong(0);
    private final AtomicLong activeAsyncTasks = new AtomicLong(0);
    
    /**
     * Each thread's start time, so tasks running at once on different threads are measured apart.
     */
    private final ThreadLocal<Long> taskStartTime = new ThreadLocal<>();

    @Override
    public String getId() {
        return "async";
    }

    @Override
    public String getName() {
        return "Async Task Collector";
    }

    @Override
    public String getDescription() {
        return "Measures async task execution and performance";
    }

    /**
     * Record async task submission event
     */
    public void onAsyncTaskSubmitted() {
        if (!shouldCollect()) {
            return;
        }

        asyncTasksSubmitted.incrementAndGet();
        // The active count rises on submission and falls only in onAsyncTaskEnd; onAsyncTaskStart
        // leaves it unchanged.
        activeAsyncTasks.incrementAndGet();
    }

    /**
     * Record async task execution start
     */
    public void onAsyncTaskStart() {
        if (!shouldCollect()) {
            return;
        }

        taskStartTime.set(System.nanoTime());
    }

    /**
     * Record async task execution end
     */
    public void onAsyncTaskEnd() {
        // The thread's start is taken and cleared even while not collecting, so an end without its
        // own start is not measured.
        Long startTime = taskStartTime.get();
        taskStartTime.remove();
        if (!shouldCollect() || startTime == null) {
            return;
        }

        long taskDuration = System.nanoTime() - startTime;
        asyncTasksCompleted.incrementAndGet();
        activeAsyncTasks.decrementAndGet();
        totalAsyncTime.addAndGet(taskDuration);

        // Update max time
        long currentMax;
        // Lock-free maximum: the compare-and-set is retried only while this duration still exceeds
        // the stored value, so a larger value written by another thread ends the loop.
        while (taskDuration > (currentMax = maxAsyncTime.get()) &&
                !maxAsyncTime.compareAndSet(currentMax, taskDuration)) {
            // Retry until successful
        }

        // Detect slow tasks (taking more than 100ms)
        if (taskDuration > 100_000_000) { // 100ms in nanoseconds
            // A slow task may publish twice: once here as a spike and again below if it is also
            // the 100th completion.
            publishAsyncEvent(taskDuration, true);
        }

        // Publish metrics periodically
        if (asyncTasksCompleted.get() % 100 == 0) {
            // Fires when the completed count is a multiple of 100; end calls skipped while not
            // collecting do not advance it.
            publishAsyncEvent(taskDuration, false);
        }
    }

    private void publishAsyncEvent(long taskDuration, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("task_duration_ns", taskDuration);
        // Example: 150,000,000 ns becomes 150.0 ms.
        data.put("task_duration_ms", taskDuration / 1_000_000.0);
        data.put("total_submitted", asyncTasksSubmitted.get());
        data.put("total_completed", asyncTasksCompleted.get());
        data.put("active_tasks", activeAsyncTasks.get());
        data.put("max_task_time_ns", maxAsyncTime.get());
        data.put("is_slow", isSlow);

        TelemetryEvent event = new BaseTelemetryEvent(
            "async_task_execution",
            Instant.now(),
            "async",
            data,
            isSlow,
            isSlow ? "spike" : null
        );

        telemetryBus.publish(event);
    }

    public long getActiveAsyncTasks() {
        return activeAsyncTasks.get();
    }

    public long getMaxAsyncTime() {
        return maxAsyncTime.get();
    }
}
