package dev.dortaren.runtime_profiler.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each collector, as onInitialize registers it, fed through its hooks.
 */
class CollectorsTest {
    @BeforeAll
    static void boot() {
        ServerHarness.boot();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Collector> T collector(String id) {
        return (T) DortarenRuntimeProfiler.getCollectorManager().getCollector(id);
    }

    /**
     * The events of the type that the feed publishes while the collector is enabled; the same feed
     * publishes nothing once it is disabled.
     */
    private static List<TelemetryEvent> publishedThenSilent(String id, String type, Runnable feed) {
        CollectorManager manager = DortarenRuntimeProfiler.getCollectorManager();
        manager.enableCollector(id);
        List<TelemetryEvent> events = ServerHarness.capture(type, feed);
        manager.disableCollector(id);
        assertEquals(List.of(), ServerHarness.capture(type, feed));
        return events;
    }

    private static Map<String, Object> only(List<TelemetryEvent> events) {
        assertEquals(1, events.size(), events.toString());
        return events.get(0).getData();
    }

    private static void repeat(int times, Runnable action) {
        for (int i = 0; i < times; i++) {
            action.run();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void tickPublishesEveryHundredthTick() {
        TickCollector tick = collector("tick");
        Map<String, Object> data = only(publishedThenSilent("tick", "tick_timing",
                () -> repeat(100, () -> { tick.onTickStart(); tick.onTickEnd(); })));
        assertEquals(100L, data.get("tick_count"));
        assertEquals(false, data.get("is_spike"));
    }

    @Test
    void entityPublishesAnUpdateOverTenMillisecondsAsASpike() {
        EntityCollector entity = collector("entity");
        List<TelemetryEvent> events = publishedThenSilent("entity", "entity_update", () -> {
            entity.onEntityCountChange(7);
            entity.onEntityUpdateStart();
            sleep(11);
            entity.onEntityUpdateEnd();
        });
        assertTrue(events.stream().anyMatch(e -> "spike".equals(e.getAnomalyType())
                && e.getData().get("entity_count").equals(7L) && e.getData().get("is_spike").equals(true)), events.toString());
    }

    @Test
    void chunkPublishesALoadOverOneHundredMilliseconds() {
        ChunkCollector chunk = collector("chunk");
        Map<String, Object> data = only(publishedThenSilent("chunk", "chunk_operation", () -> {
            chunk.onChunkCountChange(42);
            chunk.onChunkLoadStart();
            sleep(101);
            chunk.onChunkLoadEnd();
            chunk.onChunkUnloadStart();
            chunk.onChunkUnloadEnd();
        }));
        assertEquals("load", data.get("operation"));
        assertEquals(42L, data.get("loaded_chunks"));
        assertEquals(true, data.get("is_slow"));
    }

    @Test
    void packetPublishesEveryThousandthSentPacket() {
        PacketCollector packet = collector("packet");
        Map<String, Object> data = only(publishedThenSilent("packet", "packet_operation",
                () -> repeat(1000, () -> packet.onPacketSent("chat", 10))));
        assertEquals("send", data.get("direction"));
        assertEquals(10000L, data.get("bytes_sent"));
        assertEquals(Map.of("chat", 1000L), data.get("packet_type_counts"));
    }

    @Test
    void blockPublishesEveryThousandthUpdate() {
        BlockCollector block = collector("block");
        Map<String, Object> data = only(publishedThenSilent("block", "block_update",
                () -> repeat(1000, () -> { block.onBlockUpdateStart(); block.onBlockUpdateEnd(); })));
        assertEquals(1000L, data.get("total_updates"));
    }

    @Test
    void redstonePublishesEveryHundredthTick() {
        RedstoneCollector redstone = collector("redstone");
        Map<String, Object> data = only(publishedThenSilent("redstone", "redstone_tick",
                () -> repeat(100, () -> { redstone.onRedstoneTickStart(); redstone.onRedstoneTickEnd(); })));
        assertEquals(100L, data.get("total_ticks"));
    }

    @Test
    void worldgenPublishesEveryTenthChunkWithTheQueueSize() {
        WorldgenCollector worldgen = collector("worldgen");
        Map<String, Object> data = only(publishedThenSilent("worldgen", "worldgen_operation", () -> {
            worldgen.onQueueSizeChange(5);
            repeat(10, () -> { worldgen.onChunkGenerationStart(); worldgen.onChunkGenerationEnd(); });
        }));
        assertEquals(10L, data.get("total_generated"));
        assertEquals(5L, data.get("queue_size"));
    }

    @Test
    void eventBusReportsEveryThousandthEventOfATypeAsAFlood() {
        EventBusCollector eventBus = collector("eventbus");
        List<TelemetryEvent> events = publishedThenSilent("eventbus", "event_bus_activity",
                () -> repeat(1000, () -> eventBus.onEventFired("block_break", 10)));
        assertEquals("flood", events.get(0).getAnomalyType());
        assertEquals(1000L, only(events).get("event_count"));
    }

    @Test
    void threadPoolReportsMoreThanOneHundredQueuedTasksAsHighLoad() {
        ThreadPoolCollector threadPool = collector("threadpool");
        Map<String, Object> data = only(publishedThenSilent("threadpool", "thread_pool_metrics",
                () -> threadPool.onThreadPoolMetrics("io", 3, 101, 7)));
        assertEquals("io", data.get("pool_name"));
        assertEquals(true, data.get("is_high_load"));
    }

    @Test
    void asyncPublishesEveryHundredthCompletedTask() {
        AsyncTaskCollector async = collector("async");
        Map<String, Object> data = only(publishedThenSilent("async", "async_task_execution", () -> repeat(100, () -> {
            async.onAsyncTaskSubmitted();
            async.onAsyncTaskStart();
            async.onAsyncTaskEnd();
        })));
        assertEquals(100L, data.get("total_completed"));
        assertEquals(0L, data.get("active_tasks"));
    }

    @Test
    void networkIoPublishesEveryHundredthOperationWithTheByteTotals() {
        NetworkIOCollector networkIO = collector("networkio");
        Map<String, Object> data = only(publishedThenSilent("networkio", "network_io_operation",
                () -> repeat(100, () -> { networkIO.onNetworkOperationStart(); networkIO.onNetworkOperationEnd(10, 20); })));
        assertEquals(1000L, data.get("total_bytes_read"));
        assertEquals(2000L, data.get("total_bytes_written"));
    }

    @Test
    void schedulerPublishesEveryHundredthExecutedTask() {
        SchedulerCollector scheduler = collector("scheduler");
        Map<String, Object> data = only(publishedThenSilent("scheduler", "scheduler_task_execution", () -> {
            scheduler.onTaskScheduled();
            scheduler.onQueueSizeChange(4);
            repeat(100, () -> { scheduler.onTaskExecutionStart(); scheduler.onTaskExecutionEnd(); });
        }));
        assertEquals(100L, data.get("total_executed"));
        assertEquals(1L, data.get("total_scheduled"));
        assertEquals(4L, data.get("queue_size"));
    }

    @Test
    void pathfindingPublishesEveryFiftiethOperationWithTheFailures() {
        PathfindingCollector pathfinding = collector("pathfinding");
        AtomicInteger calls = new AtomicInteger();
        Map<String, Object> data = only(publishedThenSilent("pathfinding", "pathfinding_operation", () -> repeat(50, () -> {
            pathfinding.onPathfindingStart();
            pathfinding.onPathfindingEnd(calls.incrementAndGet() % 5 != 0);
        })));
        assertEquals(50L, data.get("total_operations"));
        assertEquals(10L, data.get("failed_paths"));
    }

    @Test
    void inventoryPublishesEveryFiveHundredthOperation() {
        InventoryCollector inventory = collector("inventory");
        Map<String, Object> data = only(publishedThenSilent("inventory", "inventory_operation",
                () -> repeat(500, () -> { inventory.onInventoryOperationStart(); inventory.onInventoryOperationEnd(); })));
        assertEquals(500L, data.get("total_operations"));
    }

    @Test
    void commandPublishesEveryTenthCommandWithItsCount() {
        CommandCollector command = collector("command");
        Map<String, Object> data = only(publishedThenSilent("command", "command_execution",
                () -> repeat(10, () -> { command.onCommandExecutionStart("tp"); command.onCommandExecutionEnd("tp"); })));
        assertEquals("tp", data.get("command"));
        assertEquals(10L, data.get("command_count"));
    }

    @Test
    void anomalyDetectorPublishesASpike() {
        AnomalyDetector anomaly = collector("anomaly");
        AtomicInteger metric = new AtomicInteger();
        List<TelemetryEvent> events = publishedThenSilent("anomaly", "anomaly_detected",
                () -> anomaly.onSpike("cpu", "usage" + metric.incrementAndGet(), 30, 5));
        assertTrue(events.get(0).isAnomaly());
        assertEquals("high", only(events).get("severity"));
    }

    @Test
    void anomalyDetectorReportsARunawayLoopAfterTenHighValuesInARow() {
        AnomalyDetector anomaly = collector("anomaly");
        DortarenRuntimeProfiler.getCollectorManager().enableCollector("anomaly");
        List<TelemetryEvent> events = ServerHarness.capture("anomaly_detected", () -> {
            repeat(9, () -> anomaly.onHighValue("memory", "util", 95, 90));
            anomaly.onHighValue("memory", "util", 50, 90);
            repeat(9, () -> anomaly.onHighValue("memory", "util", 95, 90));
        });
        assertEquals(List.of(), events);
        Map<String, Object> data = only(ServerHarness.capture("anomaly_detected",
                () -> anomaly.onHighValue("memory", "util", 95, 90)));
        assertEquals("runaway_loop", data.get("anomaly_type"));
        assertEquals(10L, data.get("consecutive"));
        assertEquals("medium", data.get("severity"));
    }

    @Test
    void anomalyDetectorReportsOncePerKeyWithinTheCooldown() {
        AnomalyDetector anomaly = collector("anomaly");
        DortarenRuntimeProfiler.getCollectorManager().enableCollector("anomaly");
        List<TelemetryEvent> events = ServerHarness.capture("anomaly_detected", () -> {
            repeat(3, () -> anomaly.onSpike("net", "latency", 30, 5));
            repeat(3, () -> anomaly.onFlood("net", "latency", 30, 5));
            anomaly.onSpike("net", "jitter", 30, 5);
        });
        assertEquals(List.of("spike", "flood", "spike"), events.stream().map(TelemetryEvent::getAnomalyType).toList());
    }

    @Test
    void anomalySeverityGradesTheRatioToTheThreshold() {
        AnomalyDetector anomaly = collector("anomaly");
        DortarenRuntimeProfiler.getCollectorManager().enableCollector("anomaly");
        List<TelemetryEvent> events = ServerHarness.capture("anomaly_detected", () -> {
            anomaly.onSpike("grade", "a", 11, 1);
            anomaly.onSpike("grade", "b", 6, 1);
            anomaly.onSpike("grade", "c", 3, 1);
            anomaly.onFlood("grade", "d", 2, 1);
        });
        assertEquals(List.of("critical", "high", "medium", "low"),
                events.stream().map(e -> e.getData().get("severity")).toList());
    }
}
