/*
 * Times chunk generation on each thread and reports it to the shared TelemetryBus.
 * onChunkGenerationStart and onChunkGenerationEnd are meant to be called in pairs on the same
 * thread. Each end adds to the chunk count and running totals and may publish an event.
 * onQueueSizeChange only records the latest queue size, which is then included in those events.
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
 * Collector for measuring worldgen operations.
 */
public class WorldgenCollector extends BaseCollector {
    private final TelemetryBus telemetryBus;
    private final AtomicLong chunksGenerated;
    private final AtomicLong totalGenerationTime;
    private final AtomicLong maxGenerationTime;
    private final AtomicLong queueSize;
    /**
     * Each thread's start time, so chunks generating at once on different threads are measured
     * apart.
     */
    private final ThreadLocal<Long> generationStartTime = new ThreadLocal<>();

    public WorldgenCollector() {
        this.telemetryBus = TelemetryBus.getInstance();
        this.chunksGenerated = new AtomicLong(0);
        this.totalGenerationTime = new AtomicLong(0);
        this.maxGenerationTime = new AtomicLong(0);
        this.queueSize = new AtomicLong(0);
    }

    @Override
    public String getId() {
        return "worldgen";
    }

    @Override
    public String getName() {
        return "Worldgen Collector";
    }

    @Override
    public String getDescription() {
        return "Measures world generation operations and queue load";
    }

    /**
     * Called when the worldgen queue size changes.
     * @param size The current queue size
     */
    public void onQueueSizeChange(int size) {
        // Sizes reported while not collecting are dropped, so the stored value stays at the last
        // collected size.
        if (!shouldCollect()) {
            return;
        }

        queueSize.set(size);
    }

    /**
     * Called at the start of a chunk generation operation.
     */
    public void onChunkGenerationStart() {
        if (!shouldCollect()) {
            return;
        }

        // A second start on the same thread before its end overwrites the first, so only the
        // latest start is timed.
        generationStartTime.set(System.nanoTime());
    }

    /**
     * Called at the end of a chunk generation operation.
     */
    public void onChunkGenerationEnd() {
        // The thread's start is taken and cleared even while not collecting, so an end without its
        // own start is not measured.
        Long startTime = generationStartTime.get();
        generationStartTime.remove();
        if (!shouldCollect() || startTime == null) {
            return;
        }

        long generationDuration = System.nanoTime() - startTime;

        chunksGenerated.incrementAndGet();
        totalGenerationTime.addAndGet(generationDuration);

        // Lock-free maximum: the compare-and-set only ever raises the stored max. On failure it
        // rereads the max and stops once another thread has stored a value at least as large. For
        // example, with the max at 450 ms, a 400 ms chunk leaves it unchanged.
        long currentMax = maxGenerationTime.get();
        while (generationDuration > currentMax && !maxGenerationTime.compareAndSet(currentMax, generationDuration)) {
            currentMax = maxGenerationTime.get();
        }

        // Durations above 500,000,000 ns (500 ms) publish a slow event labelled "spike".
        if (generationDuration > 500_000_000) {
            publishWorldgenEvent(generationDuration, true);
        }

        // Every tenth chunk by count also publishes a regular event, so a slow tenth chunk
        // produces two events.
        if (chunksGenerated.get() % 10 == 0) {
            publishWorldgenEvent(generationDuration, false);
        }
    }

    private void publishWorldgenEvent(long generationDuration, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("generation_duration_ns", generationDuration);
        // Converts to fractional milliseconds, e.g. 750,000,000 ns gives 750.0. The counters below
        // are read at publish time, so they may already include chunks finished on other threads.
        data.put("generation_duration_ms", generationDuration / 1_000_000.0);
        data.put("total_generated", chunksGenerated.get());
        data.put("max_generation_time_ns", maxGenerationTime.get());
        data.put("queue_size", queueSize.get());
        data.put("is_slow", isSlow);

        TelemetryEvent event = new BaseTelemetryEvent(
            "worldgen_operation",
            Instant.now(),
            "worldgen",
            data,
            isSlow,
            isSlow ? "spike" : null
        );
        telemetryBus.publish(event);
    }

    public long getChunksGenerated() {
        return chunksGenerated.get();
    }

    public long getQueueSize() {
        return queueSize.get();
    }

    public long getMaxGenerationTime() {
        return maxGenerationTime.get();
    }
}
