/*
 * Acts as a process-wide singleton that fans each published event out, first to registered
 * exporters and then to subscriber callbacks. Events are passed on only between start and stop;
 * stop flushes exporters, and shutdown also shuts them down and empties both lists. Both lists use
 * copy-on-write storage, so registration can happen while a publish loop is iterating. A failure
 * in one exporter or subscriber is logged and does not stop delivery to the others.
 */
package dev.dortaren.runtime_profiler.telemetry;

import dev.dortaren.runtime_profiler.exporters.Exporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telemetry Bus
 * 
 * 全局事件总线，消费所有 TelemetryEvent 并分发给输出插件
 * 基于 Observer 模式，支持订阅-发布
 */
public class TelemetryBus {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");
    
    /**
     * Created lazily on the first getInstance call and never replaced afterwards, even by
     * shutdown.
     */
    private static TelemetryBus instance;
    
    private final List<Exporter> exporters;
    private final List<Consumer<TelemetryEvent>> subscribers;
    
    private volatile boolean running;
    
    /**
     * 私有构造函数
     */
    private TelemetryBus() {
        // Each loop iterates over a snapshot, so an exporter added or removed during a publish
        // does not disturb that publish.
        this.exporters = new CopyOnWriteArrayList<>();
        this.subscribers = new CopyOnWriteArrayList<>();
        this.running = false;
    }
    
    /**
     * 获取单例实例
     * 
     * @return TelemetryBus 实例
     */
    public static synchronized TelemetryBus getInstance() {
        // The method is synchronized, so concurrent first calls still create only one bus.
        if (instance == null) {
            instance = new TelemetryBus();
        }
        return instance;
    }
    
    /**
     * 启动 TelemetryBus
     */
    public void start() {
        // Calling start again while running does nothing and logs nothing.
        if (!running) {
            running = true;
            LOGGER.info("TelemetryBus started");
        }
    }
    
    /**
     * 停止 TelemetryBus
     */
    public void stop() {
        if (running) {
            running = false;
            // Flushes only when actually stopping, so repeated stop calls flush once.
            flushAll();
            LOGGER.info("TelemetryBus stopped");
        }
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
     * 注册导出器
     * 
     * @param exporter 导出器实例
     */
    public void registerExporter(Exporter exporter) {
        // Null is ignored, and an exporter equal to one already registered is not added twice.
        if (exporter != null && !exporters.contains(exporter)) {
            exporters.add(exporter);
            LOGGER.debug("Registered exporter: {}", exporter.getId());
        }
    }
    
    /**
     * 注销导出器
     * 
     * @param exporter 导出器实例
     */
    public void unregisterExporter(Exporter exporter) {
        if (exporters.remove(exporter)) {
            LOGGER.debug("Unregistered exporter: {}", exporter.getId());
        }
    }
    
    /**
     * 订阅事件
     * 
     * @param subscriber 订阅者函数
     */
    public void subscribe(Consumer<TelemetryEvent> subscriber) {
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
            LOGGER.debug("New telemetry subscriber registered");
        }
    }
    
    /**
     * 取消订阅
     * 
     * @param subscriber 订阅者函数
     */
    public void unsubscribe(Consumer<TelemetryEvent> subscriber) {
        if (subscribers.remove(subscriber)) {
            LOGGER.debug("Telemetry subscriber unregistered");
        }
    }
    
    /**
     * 发布事件
     * 
     * @param event 遥测事件
     */
    public void publish(TelemetryEvent event) {
        // Events published before start or after stop are dropped without any logging.
        if (!running) return;
        if (event == null) return;
        
        // 导出给所有导出器
        for (Exporter exporter : exporters) {
            // Disabled exporters stay registered and are simply skipped for this event.
            if (exporter.isEnabled()) {
                try {
                    exporter.export(event);
                } catch (Exception e) {
                    // Errors are caught per exporter, so one failing exporter still lets the rest
                    // and all subscribers receive the event.
                    LOGGER.error("Exporter {} failed to process event", exporter.getId(), e);
                }
            }
        }
        
        // 通知所有订阅者
        for (Consumer<TelemetryEvent> subscriber : subscribers) {
            try {
                subscriber.accept(event);
            } catch (Exception e) {
                LOGGER.error("Subscriber failed to process event", e);
            }
        }
    }
    
    /**
     * 刷新所有导出器
     */
    public void flushAll() {
        for (Exporter exporter : exporters) {
            try {
                exporter.flush();
            } catch (Exception e) {
                LOGGER.error("Failed to flush exporter {}", exporter.getId(), e);
            }
        }
    }
    
    /**
     * 关闭 TelemetryBus
     */
    public void shutdown() {
        // Stops first so that exporters are flushed before being shut down.
        stop();
        
        // 关闭所有导出器
        for (Exporter exporter : exporters) {
            try {
                exporter.shutdown();
            } catch (Exception e) {
                LOGGER.error("Failed to shutdown exporter {}", exporter.getId(), e);
            }
        }
        
        // After shutdown the singleton can be started again, but it has no exporters or
        // subscribers until they are registered again.
        exporters.clear();
        subscribers.clear();
        LOGGER.info("TelemetryBus shutdown complete");
    }
    
    /**
     * 获取导出器数量
     * 
     * @return 导出器数量
     */
    public int getExporterCount() {
        return exporters.size();
    }
    
    /**
     * 获取订阅者数量
     * 
     * @return 订阅者数量
     */
    public int getSubscriberCount() {
        return subscribers.size();
    }
}
