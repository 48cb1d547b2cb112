/*
 * Receives thread pool snapshots through onThreadPoolMetrics and turns some of them into events on
 * the shared TelemetryBus. Each snapshot overwrites the latest active, queued and completed values
 * rather than adding to them, and also records the active count per pool name. The getters return
 * those latest values.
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
 * Collector for measuring thread pool metrics.
 */
public class ThreadPoolCollector extends BaseCollector {
    private final TelemetryBus telemetryBus;
    /**
     * These three hold the snapshot of whichever pool reported last, not totals across pools.
     */
    private final AtomicLong activeThreads;
    private final AtomicLong queuedTasks;
    private final AtomicLong completedTasks;
    /**
     * Maps each pool name to the active count that pool last reported; a name's first report
     * creates its entry.
     */
    private final Map<String, AtomicLong> poolSpecificMetrics;

    public ThreadPoolCollector() {
        this.telemetryBus = TelemetryBus.getInstance();
        this.activeThreads = new AtomicLong(0);
        this.queuedTasks = new AtomicLong(0);
        this.completedTasks = new AtomicLong(0);
        this.poolSpecificMetrics = new HashMap<>();
    }

    @Override
    public String getId() {
        return "threadpool";
    }

    @Override
    public String getName() {
        return "Thread Pool Collector";
    }

    @Override
    public String getDescription() {
        return "Measures thread pool usage and queue metrics";
    }

    /**
     * Called when thread pool metrics are available.
     * @param poolName The name of the thread pool
     * @param active Number of active threads
     * @param queued Number of queued tasks
     * @param completed Number of completed tasks
     */
    public void onThreadPoolMetrics(String poolName, int active, int queued, int completed) {
        // While collection is off, snapshots are dropped, so the getters keep the values from the
        // last collected call.
        if (!shouldCollect()) {
            return;
        }

        activeThreads.set(active);
        queuedTasks.set(queued);
        completedTasks.set(completed);

        poolSpecificMetrics.computeIfAbsent(poolName, k -> new AtomicLong(0)).set(active);

        // Queue depth strictly above 100 counts as high load: 101 queued tasks publishes a spike
        // event, while 100 does not.
        if (queued > 100) {
            publishThreadPoolEvent(poolName, active, queued, completed, true);
        }

        // Tests the reported completed count just stored, so any multiple of 1000, zero included,
        // publishes a periodic event; one call can publish both kinds of event.
        if (completedTasks.get() % 1000 == 0) {
            publishThreadPoolEvent(poolName, active, queued, completed, false);
        }
    }

    private void publishThreadPoolEvent(String poolName, int active, int queued, int completed, boolean isHighLoad) {
        Map<String, Object> data = new HashMap<>();
        data.put("pool_name", poolName);
        data.put("active_threads", active);
        data.put("queued_tasks", queued);
        data.put("completed_tasks", completed);
        data.put("is_high_load", isHighLoad);

        TelemetryEvent event = new BaseTelemetryEvent(
            "thread_pool_metrics",
            Instant.now(),
            "threadpool",
            data,
            isHighLoad,
            isHighLoad ? "spike" : null
        );
        telemetryBus.publish(event);
    }

    public long getActiveThreads() {
        return activeThreads.get();
    }

    public long getQueuedTasks() {
        return queuedTasks.get();
    }
}
