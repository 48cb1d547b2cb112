/*
 * Checks the unified_resource_metrics events that ResourceEngine publishes on the telemetry bus.
 * Each value is traced back to the tick collector and to a weighted score. Publishing is held to
 * at most once a second, and a disabled collector counts as zero. The tests wait for the engine's
 * own publish through a short-lived subscriber; only the rate test calls the engine directly.
 */
package dev.dortaren.runtime_profiler.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;
import dev.dortaren.runtime_profiler.collectors.CollectorManager;
import dev.dortaren.runtime_profiler.collectors.TickCollector;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceEngineTest {
    private static final String METRICS = "unified_resource_metrics";

    @BeforeAll
    static void boot() {
        ServerHarness.boot();
    }

    /**
     * Waits for the next metrics that the engine's loop publishes.
     */
    private static Map<String, Object> nextMetrics() throws Exception {
        CompletableFuture<TelemetryEvent> next = new CompletableFuture<>();
        Consumer<TelemetryEvent> subscriber = event -> {
            if (event.getType().equals(METRICS)) {
                // Only the first metrics event counts, because later calls to complete do nothing.
                next.complete(event);
            }
        };
        DortarenRuntimeProfiler.getTelemetryBus().subscribe(subscriber);
        try {
            // Fails with a TimeoutException after five seconds; the finally removes the subscriber
            // either way.
            return next.get(5, TimeUnit.SECONDS).getData();
        } finally {
            DortarenRuntimeProfiler.getTelemetryBus().unsubscribe(subscriber);
        }
    }

    private static double number(Map<String, Object> metrics, String key) {
        // Values are expected to be Double, and any other number type fails the cast.
        return (Double) metrics.get(key);
    }

    private static void tick(TickCollector tick, long millis) throws InterruptedException {
        tick.onTickStart();
        Thread.sleep(millis);
        tick.onTickEnd();
    }

    @Test
    void metricsAreComputedFromTheWiredCollectors() throws Exception {
        TickCollector tick = (TickCollector) DortarenRuntimeProfiler.getCollectorManager().getCollector("tick");
        for (int i = 0; i < 3; i++) {
            tick(tick, 20);
        }
        // The average is taken as nanoseconds, so 20_400_000 becomes 20.4 ms.
        double averageMs = tick.getAverageTickTime() / 1_000_000.0;
        Map<String, Object> metrics = nextMetrics();

        assertEquals(averageMs, number(metrics, "tick_time_ms"), 1e-9);
        assertEquals(averageMs, number(metrics, "tick_subsystem_cost"), 1e-9);
        // The average is measured against a 50 ms tick and capped at a full tick: 20.4 ms gives
        // 40.8, and 70 ms gives 100.
        assertEquals(Math.min(averageMs / 50.0, 1.0) * 100.0, number(metrics, "cpu_usage"), 1e-9);
        double memory = number(metrics, "memory_pressure");
        assertTrue(memory > 0 && memory <= 100, metrics.toString());
        double weighted = number(metrics, "tick_subsystem_cost") * 3 + number(metrics, "entity_subsystem_cost") * 2
                + number(metrics, "chunk_subsystem_cost") * 2 + number(metrics, "network_subsystem_cost") * 1.5
                + number(metrics, "scheduler_subsystem_cost") + number(metrics, "worldgen_subsystem_cost") * 1.5
                + memory * 2;
        // The weights add up to 13, but the sum is divided by 10. Tick cost 20.4 and memory 40
        // alone give (61.2 + 80) / 10 = 14.12.
        assertEquals(weighted / 10.0, number(metrics, "total_impact_score"), 1e-9);
    }

    @Test
    void publishesAtMostOnceASecond() throws Exception {
        // Waiting for a publish first puts the five direct calls inside the same second, so none
        // of them may publish.
        nextMetrics();
        ResourceEngine engine = DortarenRuntimeProfiler.getResourceEngine();
        List<TelemetryEvent> events = ServerHarness.capture(METRICS, () -> {
            for (int i = 0; i < 5; i++) {
                engine.computeAndPublishMetrics();
            }
        });
        assertEquals(List.of(), events);
    }

    @Test
    void aDisabledCollectorReadsZero() throws Exception {
        CollectorManager manager = DortarenRuntimeProfiler.getCollectorManager();
        // A short tick first gives the tick collector a nonzero reading, so the zeros below come
        // from disabling it.
        tick((TickCollector) manager.getCollector("tick"), 2);
        manager.disableCollector("tick");
        try {
            Map<String, Object> metrics = nextMetrics();
            assertEquals(0.0, number(metrics, "tick_time_ms"));
            assertEquals(0.0, number(metrics, "cpu_usage"));
            assertEquals(0.0, number(metrics, "tick_subsystem_cost"));
        } finally {
            // Re-enabled in finally so the shared server keeps its tick collector for other tests.
            manager.enableCollector("tick");
        }
    }
}
