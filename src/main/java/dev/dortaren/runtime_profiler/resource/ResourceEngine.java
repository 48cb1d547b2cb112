/*
 * Turns data from several optional collectors and the JVM heap into one metrics map, and publishes
 * it as a single telemetry event. A caller wires collectors in through the setters, calls start,
 * and then calls computeAndPublishMetrics repeatedly. Each call does nothing unless the engine is
 * running and at least one second has passed since the last publish. Every metric helper returns
 * 0.0 when its collector is unset or disabled, so a partly wired engine still publishes a complete
 * map. The final impact score is a weighted sum of the entries already placed in that map.
 */
package dev.dortaren.runtime_profiler.resource;

import dev.dortaren.runtime_profiler.collectors.AsyncTaskCollector;
import dev.dortaren.runtime_profiler.collectors.BlockCollector;
import dev.dortaren.runtime_profiler.collectors.ChunkCollector;
import dev.dortaren.runtime_profiler.collectors.CommandCollector;
import dev.dortaren.runtime_profiler.collectors.EntityCollector;
import dev.dortaren.runtime_profiler.collectors.EventBusCollector;
import dev.dortaren.runtime_profiler.collectors.InventoryCollector;
import dev.dortaren.runtime_profiler.collectors.NetworkIOCollector;
import dev.dortaren.runtime_profiler.collectors.PacketCollector;
import dev.dortaren.runtime_profiler.collectors.PathfindingCollector;
import dev.dortaren.runtime_profiler.collectors.RedstoneCollector;
import dev.dortaren.runtime_profiler.collectors.SchedulerCollector;
import dev.dortaren.runtime_profiler.collectors.ThreadPoolCollector;
import dev.dortaren.runtime_profiler.collectors.TickCollector;
import dev.dortaren.runtime_profiler.collectors.WorldgenCollector;
import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Unified Resource Engine
 * 
 * 统一资源引擎，聚合所有采集器数据，计算并输出汇总遥测事件
 */
public class ResourceEngine {
    
    /**
     * Taken from the bus singleton at construction, so this engine and every other user of
     * TelemetryBus.getInstance share one bus.
     */
    private final TelemetryBus telemetryBus;
    /**
     * JVM heap source for the memory metric; it is the only metric that needs no collector.
     */
    private final MemoryMXBean memoryBean;
    
    // 采集器引用
    private TickCollector tickCollector;
    private EntityCollector entityCollector;
    private ChunkCollector chunkCollector;
    private PacketCollector packetCollector;
    private BlockCollector blockCollector;
    private RedstoneCollector redstoneCollector;
    private WorldgenCollector worldgenCollector;
    private EventBusCollector eventBusCollector;
    private ThreadPoolCollector threadPoolCollector;
    private AsyncTaskCollector asyncTaskCollector;
    private NetworkIOCollector networkIOCollector;
    private SchedulerCollector schedulerCollector;
    private PathfindingCollector pathfindingCollector;
    private InventoryCollector inventoryCollector;
    private CommandCollector commandCollector;
    
    // 运行状态
    private volatile boolean running;
    private long lastPublishTime;
    
    /**
     * All collectors start unset, so until the setters are called every collector-based metric
     * reads 0.0.
     */
    public ResourceEngine() {
        this.telemetryBus = TelemetryBus.getInstance();
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        this.tickCollector = null;
        this.entityCollector = null;
        this.chunkCollector = null;
        this.packetCollector = null;
        this.blockCollector = null;
        this.redstoneCollector = null;
        this.worldgenCollector = null;
        this.eventBusCollector = null;
        this.threadPoolCollector = null;
        this.asyncTaskCollector = null;
        this.networkIOCollector = null;
        this.schedulerCollector = null;
        this.pathfindingCollector = null;
        this.inventoryCollector = null;
        this.commandCollector = null;
        this.running = false;
        this.lastPublishTime = 0;
    }
    
    /**
     * 启动引擎
     */
    public void start() {
        this.running = true;
        // Starts the throttle window now, so the first publish happens at least one second after
        // start rather than on the first call.
        this.lastPublishTime = System.currentTimeMillis();
    }
    
    /**
     * 停止引擎
     */
    public void stop() {
        // Only clears the flag; later calls to computeAndPublishMetrics return at once, and
        // lastPublishTime is reset on the next start.
        this.running = false;
    }
    
    /**
     * 是否运行中
     * 
     * @return 如果运行中返回true
     */
    public boolean isRunning() {
        return running;
    }
    
    /**
     * 设置采集器
     * 
     * @param collector 采集器
     */
    public void setTickCollector(TickCollector collector) {
        this.tickCollector = collector;
    }
    
    public void setEntityCollector(EntityCollector collector) {
        this.entityCollector = collector;
    }
    
    public void setChunkCollector(ChunkCollector collector) {
        this.chunkCollector = collector;
    }
    
    public void setPacketCollector(PacketCollector collector) {
        this.packetCollector = collector;
    }
    
    public void setNetworkIOCollector(NetworkIOCollector collector) {
        this.networkIOCollector = collector;
    }
    
    public void setSchedulerCollector(SchedulerCollector collector) {
        this.schedulerCollector = collector;
    }
    
    public void setAsyncTaskCollector(AsyncTaskCollector collector) {
        this.asyncTaskCollector = collector;
    }
    
    public void setWorldgenCollector(WorldgenCollector collector) {
        this.worldgenCollector = collector;
    }
    
    /**
     * 计算并发布统一指标
     */
    public void computeAndPublishMetrics() {
        // A stopped engine does no work at all, including the heap read.
        if (!running) return;
        
        long currentTime = System.currentTimeMillis();
        // Throttle based on wall-clock milliseconds. With lastPublishTime at 10,000, a call at
        // 10,400 returns (400 < 1000) and a call at 11,000 publishes and moves the window to
        // 11,000.
        if (currentTime - lastPublishTime < 1000) {
            return; // 限流，最多每秒发布一次
        }
        // Updated before computing, so a slow or throwing computation still counts as this
        // second's publish.
        lastPublishTime = currentTime;
        
        // A new map for each publish, so events already handed to the bus never see later values.
        Map<String, Object> metrics = new HashMap<>();
        
        // 计算各项指标
        metrics.put("cpu_usage", computeCpuUsage());
        // Same value as tick_subsystem_cost, since both divide the collector's average tick time
        // by 1,000,000.
        metrics.put("tick_time_ms", computeTickTime());
        metrics.put("memory_pressure", computeMemoryPressure());
        metrics.put("network_bandwidth", computeNetworkBandwidth());
        metrics.put("scheduler_load", computeSchedulerLoad());
        metrics.put("async_load", computeAsyncLoad());
        metrics.put("worldgen_load", computeWorldgenLoad());
        
        // 计算各子系统代理指标
        metrics.put("tick_subsystem_cost", computeTickSubsystemCost());
        metrics.put("entity_subsystem_cost", computeEntitySubsystemCost());
        metrics.put("chunk_subsystem_cost", computeChunkSubsystemCost());
        metrics.put("network_subsystem_cost", computeNetworkSubsystemCost());
        metrics.put("scheduler_subsystem_cost", computeSchedulerSubsystemCost());
        // All subsystem costs and memory_pressure must be in the map before the total score is
        // computed, because the score reads them back from the map. Any key that is missing counts
        // as 0.0.
        metrics.put("worldgen_subsystem_cost", computeWorldgenSubsystemCost());
        
        // 计算综合影响分数
        metrics.put("total_impact_score", computeTotalImpactScore(metrics));
        
        // Carries the type "unified_resource_metrics" and the source "resource". The false and
        // null arguments mark it as a regular event with no anomaly type.
        TelemetryEvent event = new BaseTelemetryEvent(
                "unified_resource_metrics",
                Instant.now(),
                "resource",
                metrics,
                false,
                null
        );
        
        // The bus drops the event silently if it has not been started, even though the throttle
        // window has already moved.
        telemetryBus.publish(event);
    }
    
    /**
     * 计算 CPU 使用率（基于 Tick 时间）
     * 
     * @return CPU 使用率
     */
    private double computeCpuUsage() {
        // Every helper below uses this same guard: an unset or disabled collector yields 0.0
        // instead of throwing.
        if (tickCollector == null || !tickCollector.isEnabled()) return 0.0;
        
        // 简化的 CPU 使用率估算
        double avgTickTimeMs = tickCollector.getAverageTickTime() / 1_000_000.0;
        // Tick budget in milliseconds that the average is compared against.
        double targetTickTimeMs = 50.0; // 20 TPS = 50ms
        // Ratio of the average tick to the 50 ms budget, capped at 1 and scaled to a percentage.
        // An average of 25,000,000 ns gives 25 ms, 25/50 = 0.5, and a result of 50.0. Any tick
        // over 50 ms gives 100.0.
        return Math.min(avgTickTimeMs / targetTickTimeMs, 1.0) * 100.0;
    }
    
    /**
     * 计算平均 Tick 时间（毫秒）
     * 
     * @return Tick 时间（毫秒）
     */
    private double computeTickTime() {
        if (tickCollector == null || !tickCollector.isEnabled()) return 0.0;
        
        // Divides by 1,000,000, treating the collector's average as nanoseconds, so 12,500,000
        // becomes 12.5.
        return tickCollector.getAverageTickTime() / 1_000_000.0;
    }
    
    /**
     * 计算内存压力
     * 
     * @return 内存压力（0-100%）
     */
    private double computeMemoryPressure() {
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        long used = heapUsage.getUsed();
        long max = heapUsage.getMax();
        // Heap usage as a percentage of the maximum. If the JVM reports no defined maximum (max
        // not > 0), the result is 0.0 instead of a division by zero or a negative ratio. With 512
        // MiB used of 2048 MiB, the result is 25.0.
        return max > 0 ? (double) used / max * 100.0 : 0.0;
    }
    
    /**
     * 计算网络流量（MB）
     * 
     * @return 已收发的总数据量（MB）
     */
    private double computeNetworkBandwidth() {
        if (packetCollector == null || !packetCollector.isEnabled()) return 0.0;
        
        // Sum of the collector's sent and received byte counters. This is a byte total, not a
        // per-second rate.
        long totalBytes = packetCollector.getBytesSent() + packetCollector.getBytesReceived();
        // Divides by 1024 twice, giving mebibytes. For example, 3,145,728 bytes becomes 3.0.
        return (totalBytes / 1024.0 / 1024.0); // 转换为 MB
    }
    
    /**
     * 计算调度器负载
     * 
     * @return 调度器负载
     */
    private double computeSchedulerLoad() {
        if (schedulerCollector == null || !schedulerCollector.isEnabled()) return 0.0;
        
        // The raw queue length is reported as a double, with no scaling.
        return schedulerCollector.getQueueSize();
    }
    
    /**
     * 计算异步负载
     * 
     * @return 异步负载
     */
    private double computeAsyncLoad() {
        if (asyncTaskCollector == null || !asyncTaskCollector.isEnabled()) return 0.0;
        
        // Count of active async tasks, widened to double.
        return asyncTaskCollector.getActiveAsyncTasks();
    }
    
    /**
     * 计算世界生成负载
     * 
     * @return 世界生成负载
     */
    private double computeWorldgenLoad() {
        if (worldgenCollector == null || !worldgenCollector.isEnabled()) return 0.0;
        
        // Worldgen queue length, reported unscaled like the scheduler queue.
        return worldgenCollector.getQueueSize();
    }
    
    /**
     * 计算 Tick 子系统成本
     * 
     * @return Tick 子系统成本（毫秒）
     */
    private double computeTickSubsystemCost() {
        if (tickCollector == null || !tickCollector.isEnabled()) return 0.0;
        
        return tickCollector.getAverageTickTime() / 1_000_000.0;
    }
    
    /**
     * 计算实体子系统成本
     * 
     * @return 实体子系统成本（毫秒）
     */
    private double computeEntitySubsystemCost() {
        if (entityCollector == null || !entityCollector.isEnabled()) return 0.0;
        
        // Uses the collector's maximum update time, not an average, so one slow entity update
        // drives this cost. The result is converted from nanoseconds to milliseconds.
        return entityCollector.getMaxEntityUpdateTime() / 1_000_000.0;
    }
    
    /**
     * 计算区块子系统成本
     * 
     * @return 区块子系统成本（毫秒）
     */
    private double computeChunkSubsystemCost() {
        if (chunkCollector == null || !chunkCollector.isEnabled()) return 0.0;
        
        // Takes the worse of the chunk load and unload maxima before converting to milliseconds.
        // With 4,000,000 ns for load and 9,000,000 ns for unload, the result is 9.0.
        return Math.max(chunkCollector.getMaxLoadTime(), chunkCollector.getMaxUnloadTime()) / 1_000_000.0;
    }
    
    /**
     * 计算网络子系统成本
     * 
     * @return 网络子系统成本（毫秒）
     */
    private double computeNetworkSubsystemCost() {
        if (networkIOCollector == null || !networkIOCollector.isEnabled()) return 0.0;
        
        // Maximum network time, converted from nanoseconds to milliseconds.
        return networkIOCollector.getMaxNetworkTime() / 1_000_000.0;
    }
    
    /**
     * 计算调度器子系统成本
     * 
     * @return 调度器子系统成本（毫秒）
     */
    private double computeSchedulerSubsystemCost() {
        if (schedulerCollector == null || !schedulerCollector.isEnabled()) return 0.0;
        
        // Maximum scheduler execution time, converted from nanoseconds to milliseconds.
        return schedulerCollector.getMaxExecutionTime() / 1_000_000.0;
    }
    
    /**
     * 计算世界生成子系统成本
     * 
     * @return 世界生成子系统成本（毫秒）
     */
    private double computeWorldgenSubsystemCost() {
        if (worldgenCollector == null || !worldgenCollector.isEnabled()) return 0.0;
        
        // Maximum generation time, converted from nanoseconds to milliseconds.
        return worldgenCollector.getMaxGenerationTime() / 1_000_000.0;
    }
    
    /**
     * 计算总体影响分数
     * 对各子系统成本与内存压力加权求和，再除以 10
     * 
     * @param metrics 所有指标
     * @return 综合影响分数
     */
    private double computeTotalImpactScore(Map<String, Object> metrics) {
        // 获取各子系统成本
        double tickCost = (Double) metrics.getOrDefault("tick_subsystem_cost", 0.0);
        // These casts work because every value put into the map is an autoboxed double. A value of
        // any other type stored under these keys would throw ClassCastException.
        double entityCost = (Double) metrics.getOrDefault("entity_subsystem_cost", 0.0);
        double chunkCost = (Double) metrics.getOrDefault("chunk_subsystem_cost", 0.0);
        double networkCost = (Double) metrics.getOrDefault("network_subsystem_cost", 0.0);
        double schedulerCost = (Double) metrics.getOrDefault("scheduler_subsystem_cost", 0.0);
        double worldgenCost = (Double) metrics.getOrDefault("worldgen_subsystem_cost", 0.0);
        double memoryPressure = (Double) metrics.getOrDefault("memory_pressure", 0.0);
        
        // 定义权重
        double tickWeight = 3.0;
        // Tick cost weighs the most (3.0), and the scheduler weighs the least (1.0).
        double entityWeight = 2.0;
        double chunkWeight = 2.0;
        double networkWeight = 1.5;
        double schedulerWeight = 1.0;
        double worldgenWeight = 1.5;
        double memoryWeight = 2.0;
        
        // 计算加权和
        double weightedSum = 
            tickCost * tickWeight +
            entityCost * entityWeight +
            chunkCost * chunkWeight +
            networkCost * networkWeight +
            schedulerCost * schedulerWeight +
            worldgenCost * worldgenWeight +
            memoryPressure * memoryWeight;
        
        // Millisecond costs and the memory percentage are summed together in one weighted total.
        // With a 25 ms tick cost and 25% memory pressure, and everything else 0, the sum is 75 +
        // 50 = 125 and the score is 12.5.
        return weightedSum / 10.0;
    }
}
