package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for measuring server tick timings.
 * Measures tick start/end, calculates timing deltas, tracks averages, and identifies spikes.
 */
public class TickCollector extends BaseCollector {
    private final TelemetryBus telemetryBus;
    private final AtomicLong tickCount = new AtomicLong(0);
    private final AtomicLong totalTickTime = new AtomicLong(0);
    private final AtomicLong maxTickTime = new AtomicLong(0);
    private long tickStartTime;

    public TickCollector() {
        this.telemetryBus = TelemetryBus.getInstance();
    }

    @Override
    public String getId() {
        return "tick";
    }

    @Override
    public String getName() {
        return "Tick Collector";
    }

    @Override
    public String getDescription() {
        return "Measures server tick timings and detects tick spikes";
    }

    /**
     * Called at the start of a server tick.
     */
    public void onTickStart() {
        if (!shouldCollect()) {
            return;
        }

        // One start time per collector, so onTickEnd measures from the most recent onTickStart.
        tickStartTime = System.nanoTime();
    }

    /**
     * Called at the end of a server tick.
     */
    public void onTickEnd() {
        // The start is taken and cleared even while not collecting, so an end without its own
        // start, e.g. once collection is enabled mid-operation, is not measured.
        long startTime = tickStartTime;
        tickStartTime = 0;
        if (!shouldCollect() || startTime == 0) {
            return;
        }

        long tickDuration = System.nanoTime() - startTime;

        // Count and total are updated before any publish, so the average in publishTickEvent
        // divides by at least 1.
        tickCount.incrementAndGet();
        totalTickTime.addAndGet(tickDuration);

        // Lock-free maximum: retries only while this duration still beats the stored value. A
        // larger value stored by another thread ends the loop.
        long currentMax = maxTickTime.get();
        while (tickDuration > currentMax && !maxTickTime.compareAndSet(currentMax, tickDuration)) {
            currentMax = maxTickTime.get();
        }

        // 50_000_000 ns is 50 ms; a tick of exactly 50 ms is not a spike.
        if (tickDuration > 50_000_000) {
            publishTickEvent(tickDuration, true);
        }

        // Every 100th tick publishes a periodic snapshot, even if a spike event was just sent for
        // the same tick.
        if (tickCount.get() % 100 == 0) {
            publishTickEvent(tickDuration, false);
        }
    }

    private void publishTickEvent(long tickDuration, boolean isSpike) {
        Map<String, Object> data = new HashMap<>();
        data.put("tick_duration_ns", tickDuration);
        // Floating division keeps the fraction, e.g. 62_500_000 ns gives 62.5 ms.
        data.put("tick_duration_ms", tickDuration / 1_000_000.0);
        data.put("tick_count", tickCount.get());
        // Integer division truncates, e.g. 250 ns over 4 ticks gives 62.
        data.put("avg_tick_time_ns", totalTickTime.get() / tickCount.get());
        data.put("max_tick_time_ns", maxTickTime.get());
        data.put("is_spike", isSpike);

        TelemetryEvent event = new BaseTelemetryEvent(
            "tick_timing",
            Instant.now(),
            "tick",
            data,
            isSpike,
            isSpike ? "spike" : null
        );
        telemetryBus.publish(event);
    }

    /**
     * Gets the average tick time in nanoseconds.
     * @return Average tick time
     */
    public long getAverageTickTime() {
        long count = tickCount.get();
        // Returns 0 before any tick is measured instead of dividing by zero.
        return count > 0 ? totalTickTime.get() / count : 0;
    }

    /**
     * Gets the maximum tick time in nanoseconds.
     * @return Maximum tick time
     */
    public long getMaxTickTime() {
        return maxTickTime.get();
    }

    /**
     * Gets the total number of ticks measured.
     * @return Tick count
     */
    public long getTickCount() {
        return tickCount.get();
    }

    @Override
    protected void onCollectStop() {
        // No summary is published when no tick was ever measured.
        if (tickCount.get() > 0) {
            Map<String, Object> data = new HashMap<>();
            data.put("tick_count", tickCount.get());
            data.put("avg_tick_time_ns", getAverageTickTime());
            data.put("max_tick_time_ns", getMaxTickTime());
            data.put("total_tick_time_ns", totalTickTime.get());

            TelemetryEvent event = new BaseTelemetryEvent(
                "tick_summary",
                Instant.now(),
                "tick",
                data,
                false,
                null
            );
            telemetryBus.publish(event);
        }
    }
}
