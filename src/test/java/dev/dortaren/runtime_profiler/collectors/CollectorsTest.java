/*
 * Drives each collector registered at boot through its hooks and checks the telemetry events it
 * publishes on the bus: how often it reports, what counts and flags the payload carries, and that
 * disabling it silences it. Most tests go through publishedThenSilent, which enables a collector,
 * captures one event type while a feed runs, then disables it and expects the same feed to publish
 * nothing. Later tests check that an end without its own start is ignored and that overlapping
 * operations keep separate start times. They also check how the anomaly detector grades severity,
 * counts runs of high values and applies a per-key cooldown. The collectors are shared instances,
 * so state a test leaves, such as which collectors are enabled, carries into the next.
 */
package dev.dortaren.runtime_profiler.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each collector, as onInitialize registers it, fed through its hooks.
 */
class CollectorsTest {
    @BeforeAll
    static void boot() {
        // One boot per class; the returned dispatcher is not needed here.
        ServerHarness.boot();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Collector> T collector(String id) {
        // The unchecked cast takes T from the caller's variable, so asking for an id of another
        // type fails with ClassCastException at the assignment.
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
        // Rerunning the same feed while disabled must publish nothing, and the collector is left
        // disabled on return.
        assertEquals(List.of(), ServerHarness.capture(type, feed));
        return events;
    }

    private static Map<String, Object> only(List<TelemetryEvent> events) {
        // Exactly one event is required; otherwise the message lists what arrived.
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
            // Rethrown unchecked so the helper fits inside Runnable lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void tickPublishesEveryHundredthTick() {
        TickCollector tick = collector("tick");
        Map<String, Object> data = only(publishedThenSilent("tick", "tick_timing",
                () -> repeat(100, () -> { tick.onTickStart(); tick.onTickEnd(); })));
        // Payload counts are Long, so the expected values are long literals; an Integer 100 would
        // not equal them.
        assertEquals(100L, data.get("tick_count"));
        assertEquals(false, data.get("is_spike"));
    }

    @Test
    void entityPublishesAnUpdateOverTenMillisecondsAsASpike() {
        EntityCollector entity = collector("entity");
        List<TelemetryEvent> events = publishedThenSilent("entity", "entity_update", () -> {
            entity.onEntityCountChange(7);
            entity.onEntityUpdateStart();
            // Sleeping 11 ms makes this update exceed 10 ms, so it publishes as a spike carrying
            // the count of 7 set just before.
            sleep(11);
            entity.onEntityUpdateEnd();
        });
        // anyMatch looks only for the spike and ignores any other entity_update events captured
        // with it.
        assertTrue(events.stream().anyMatch(e -> "spike".equals(e.getAnomalyType())
                && e.getData().get("entity_count").equals(7L) && e.getData().get("is_spike").equals(true)), events.toString());
    }

    @Test
    void entityPublishesEveryHundredthUpdate() {
        EntityCollector entity = collector("entity");
        List<TelemetryEvent> events = publishedThenSilent("entity", "entity_update",
                () -> repeat(1000, () -> { entity.onEntityUpdateStart(); entity.onEntityUpdateEnd(); }));
        // 1000 updates at one report per hundred give 10; anomaly events from an update that
        // happens to run slow are filtered out.
        assertEquals(10, events.stream().filter(e -> !e.isAnomaly()).count());
    }

    @Test
    void chunkPublishesALoadOverOneHundredMilliseconds() {
        ChunkCollector chunk = collector("chunk");
        // Only the 101 ms load is slow; the instant unload adds no event, so exactly one arrives.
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
        // 1000 sends of 10 bytes each give 10000.
        assertEquals(10000L, data.get("bytes_sent"));
        assertEquals(Map.of("chat", 1000L), data.get("packet_type_counts"));
    }

    @Test
    void packetsOfNewTypesSentFromSeveralThreadsAreAllCounted() throws Exception {
        // A fresh instance outside the manager, enabled and started directly, so counts from other
        // tests cannot mix in.
        PacketCollector packet = new PacketCollector();
        packet.enable();
        packet.start();
        ExecutorService senders = Executors.newFixedThreadPool(4);
        List<Future<?>> sent = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            String prefix = "type" + t + "-";
            // Each of 4 threads sends 2500 packets under its own new type names, 10000 distinct
            // types in all.
            sent.add(senders.submit(() -> IntStream.range(0, 2500).forEach(i -> packet.onPacketSent(prefix + i, 1))));
        }
        for (Future<?> f : sent) {
            // get waits for each sender and rethrows any failure it hit.
            f.get();
        }
        senders.shutdown();
        // The 1000 receives bring the single report; its type counts must total 10000 sends plus
        // 1000 receives, 11000.
        Map<String, Object> data = only(ServerHarness.capture("packet_operation",
                () -> repeat(1000, () -> packet.onPacketReceived("chat", 1))));
        assertEquals(11000L, ((Map<?, ?>) data.get("packet_type_counts")).values().stream().mapToLong(n -> (Long) n).sum());
    }

    @Test
    void blockPublishesEveryThousandthUpdate() {
        BlockCollector block = collector("block");
        Map<String, Object> data = only(publishedThenSilent("block", "block_update",
                () -> repeat(1000, () -> { block.onBlockUpdateStart(); block.onBlockUpdateEnd(); })));
        // 1000 updates give one report with total_updates 1000.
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
        // The queue size of 5 set before the ten generations comes back unchanged in the tenth
        // report.
        assertEquals(5L, data.get("queue_size"));
    }

    @Test
    void eventBusReportsEveryThousandthEventOfATypeAsAFlood() {
        EventBusCollector eventBus = collector("eventbus");
        List<TelemetryEvent> events = publishedThenSilent("eventbus", "event_bus_activity",
                () -> repeat(1000, () -> eventBus.onEventFired("block_break", 10)));
        // 1000 firings of one type produce one report, flagged as a flood, with event_count 1000.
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
        // Each task is submitted, started and ended, so none is active when the hundredth
        // completes.
        assertEquals(0L, data.get("active_tasks"));
    }

    @Test
    void networkIoPublishesEveryHundredthOperationWithTheByteTotals() {
        NetworkIOCollector networkIO = collector("networkio");
        Map<String, Object> data = only(publishedThenSilent("networkio", "network_io_operation",
                () -> repeat(100, () -> { networkIO.onNetworkOperationStart(); networkIO.onNetworkOperationEnd(10, 20); })));
        // 100 operations of 10 bytes read and 20 written give 1000 and 2000.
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
        // One scheduling call and the queue size of 4 appear in the report that follows 100
        // executions.
        assertEquals(1L, data.get("total_scheduled"));
        assertEquals(4L, data.get("queue_size"));
    }

    @Test
    void pathfindingPublishesEveryFiftiethOperationWithTheFailures() {
        PathfindingCollector pathfinding = collector("pathfinding");
        AtomicInteger calls = new AtomicInteger();
        Map<String, Object> data = only(publishedThenSilent("pathfinding", "pathfinding_operation", () -> repeat(50, () -> {
            pathfinding.onPathfindingStart();
            // calls runs from 1 to 50; every multiple of 5 (5, 10, ..., 50) passes false, giving
            // 10 failures.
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
        // 500 operations produce one report with total_operations 500.
        assertEquals(500L, data.get("total_operations"));
    }

    @Test
    void commandPublishesEveryTenthCommandWithItsCount() {
        CommandCollector command = collector("command");
        Map<String, Object> data = only(publishedThenSilent("command", "command_execution",
                () -> repeat(10, () -> { command.onCommandExecutionStart("tp"); command.onCommandExecutionEnd("tp"); })));
        assertEquals("tp", data.get("command"));
        // Ten tp commands produce one report naming tp with a count of 10.
        assertEquals(10L, data.get("command_count"));
    }

    @Test
    void anEndWithoutItsOwnStartIsNotMeasured() {
        // Local record pairing a collector id with its start and end hooks and the getter for its
        // longest measured time.
        record Timed(String id, Runnable start, Runnable end, LongSupplier max) {
        }
        TickCollector tick = collector("tick");
        EntityCollector entity = collector("entity");
        ChunkCollector chunk = collector("chunk");
        BlockCollector block = collector("block");
        RedstoneCollector redstone = collector("redstone");
        WorldgenCollector worldgen = collector("worldgen");
        AsyncTaskCollector async = collector("async");
        NetworkIOCollector networkIO = collector("networkio");
        SchedulerCollector scheduler = collector("scheduler");
        PathfindingCollector pathfinding = collector("pathfinding");
        InventoryCollector inventory = collector("inventory");
        CommandCollector command = collector("command");
        // chunk appears twice, once for loads and once for unloads, under the same id.
        List<Timed> timed = List.of(new Timed("tick", tick::onTickStart, tick::onTickEnd, tick::getMaxTickTime),
                new Timed("entity", entity::onEntityUpdateStart, entity::onEntityUpdateEnd, entity::getMaxEntityUpdateTime),
                new Timed("chunk", chunk::onChunkLoadStart, chunk::onChunkLoadEnd, chunk::getMaxLoadTime),
                new Timed("chunk", chunk::onChunkUnloadStart, chunk::onChunkUnloadEnd, chunk::getMaxUnloadTime),
                new Timed("block", block::onBlockUpdateStart, block::onBlockUpdateEnd, block::getMaxBlockUpdateTime),
                new Timed("redstone", redstone::onRedstoneTickStart, redstone::onRedstoneTickEnd, redstone::getMaxRedstoneTime),
                new Timed("worldgen", worldgen::onChunkGenerationStart, worldgen::onChunkGenerationEnd, worldgen::getMaxGenerationTime),
                new Timed("async", async::onAsyncTaskStart, async::onAsyncTaskEnd, async::getMaxAsyncTime),
                new Timed("networkio", networkIO::onNetworkOperationStart, () -> networkIO.onNetworkOperationEnd(1, 1), networkIO::getMaxNetworkTime),
                new Timed("scheduler", scheduler::onTaskExecutionStart, scheduler::onTaskExecutionEnd, scheduler::getMaxExecutionTime),
                new Timed("pathfinding", pathfinding::onPathfindingStart, () -> pathfinding.onPathfindingEnd(true), pathfinding::getMaxPathfindingTime),
                new Timed("inventory", inventory::onInventoryOperationStart, inventory::onInventoryOperationEnd, inventory::getMaxOperationTime),
                new Timed("command", () -> command.onCommandExecutionStart("tp"), () -> command.onCommandExecutionEnd("tp"), command::getMaxExecutionTime));
        CollectorManager manager = DortarenRuntimeProfiler.getCollectorManager();
        // Collection is enabled while each operation runs: its start is skipped, its end is not.
        for (Timed t : timed) {
            manager.disableCollector(t.id());
            t.start().run();
        }
        // After this pause, an end timed from any earlier start would last at least 600 ms and
        // would raise the maximum.
        sleep(600);
        for (Timed t : timed) {
            manager.enableCollector(t.id());
            // The maximum is read before the end runs and compared after it, and must not move.
            long max = t.max().getAsLong();
            t.end().run();
            // The id in the message names the collector whose maximum moved.
            assertEquals(max, t.max().getAsLong(), t.id());
        }
    }

    /**
     * Whether an operation that another one overlaps on this thread, while it runs for the given
     * time on a worker thread, is still reported as slow.
     */
    private static boolean slowOnAWorkerThread(String id, String type, Runnable start, Runnable end, long millis) throws Exception {
        // Enabled explicitly because publishedThenSilent leaves collectors disabled.
        DortarenRuntimeProfiler.getCollectorManager().enableCollector(id);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // The worker's operation starts first and stays open on the worker thread.
            worker.submit(start).get();
            List<TelemetryEvent> events = ServerHarness.capture(type, () -> {
                sleep(millis);
                // After the sleep, a quick start and end on this thread overlap the worker's
                // operation. If both shared one start time, the worker's end would be measured
                // from this later start and look fast.
                start.run();
                end.run();
                try {
                    worker.submit(end).get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return events.stream().anyMatch(TelemetryEvent::isAnomaly);
        } finally {
            worker.shutdown();
        }
    }

    @Test
    void overlappingOperationsAreMeasuredApart() throws Exception {
        AsyncTaskCollector async = collector("async");
        // The worker's task stays open for at least 110 ms before its end.
        assertTrue(slowOnAWorkerThread("async", "async_task_execution",
                () -> { async.onAsyncTaskSubmitted(); async.onAsyncTaskStart(); }, async::onAsyncTaskEnd, 110));
        WorldgenCollector worldgen = collector("worldgen");
        // Here the worker's operation stays open for at least 510 ms.
        assertTrue(slowOnAWorkerThread("worldgen", "worldgen_operation",
                worldgen::onChunkGenerationStart, worldgen::onChunkGenerationEnd, 510));

        CommandCollector command = collector("command");
        DortarenRuntimeProfiler.getCollectorManager().enableCollector("command");
        List<TelemetryEvent> events = ServerHarness.capture("command_execution", () -> {
            // The outer function command spans the sleep while nine short say commands start and
            // end inside it; its end must still be timed from its own start and flagged.
            command.onCommandExecutionStart("function");
            sleep(110);
            repeat(9, () -> { command.onCommandExecutionStart("say"); command.onCommandExecutionEnd("say"); });
            command.onCommandExecutionEnd("function");
        });
        assertTrue(events.stream().anyMatch(e -> e.isAnomaly() && e.getData().get("command").equals("function")), events.toString());
    }

    @Test
    void anomalyDetectorPublishesASpike() {
        AnomalyDetector anomaly = collector("anomaly");
        AtomicInteger metric = new AtomicInteger();
        // Each call names a new metric (usage1, usage2 and so on), so the per-key cooldown cannot
        // be what keeps the disabled rerun silent.
        List<TelemetryEvent> events = publishedThenSilent("anomaly", "anomaly_detected",
                () -> anomaly.onSpike("cpu", "usage" + metric.incrementAndGet(), 30, 5));
        assertTrue(events.get(0).isAnomaly());
        // 30 against a threshold of 5 is a ratio of 6, graded high.
        assertEquals("high", only(events).get("severity"));
    }

    @Test
    void anomalyDetectorReportsARunawayLoopAfterTenHighValuesInARow() {
        AnomalyDetector anomaly = collector("anomaly");
        DortarenRuntimeProfiler.getCollectorManager().enableCollector("anomaly");
        List<TelemetryEvent> events = ServerHarness.capture("anomaly_detected", () -> {
            // Nine highs, then a value of 50 under 90 that breaks the run, then nine more: no run
            // reaches ten, so nothing is reported.
            repeat(9, () -> anomaly.onHighValue("memory", "util", 95, 90));
            anomaly.onHighValue("memory", "util", 50, 90);
            repeat(9, () -> anomaly.onHighValue("memory", "util", 95, 90));
        });
        assertEquals(List.of(), events);
        // The tenth high value in a row completes the run and reports consecutive 10 at medium
        // severity.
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
            // Repeats within the cooldown collapse to one report per key; spike and flood on
            // latency count as different keys, and jitter is another.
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
            // Ratios of 11, 6, 3 and 2 to the threshold of 1 must grade critical, high, medium and
            // low in that order.
            anomaly.onSpike("grade", "a", 11, 1);
            anomaly.onSpike("grade", "b", 6, 1);
            anomaly.onSpike("grade", "c", 3, 1);
            anomaly.onFlood("grade", "d", 2, 1);
        });
        assertEquals(List.of("critical", "high", "medium", "low"),
                events.stream().map(e -> e.getData().get("severity")).toList());
    }
}
