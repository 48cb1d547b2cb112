/*
 * Counts packets and bytes sent and received, plus a per-type count that both directions share, so
 * a type's figure is its sends and receives together. Sent and received packets have separate
 * counters, and each direction publishes a telemetry event when its own counter reaches a multiple
 * of 1000. Every published event carries the current totals and a snapshot of the per-type counts,
 * and is never flagged or tagged.
 */
package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for packet send/receive frequency and bandwidth
 */
public class PacketCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Packet metrics
    private final AtomicLong packetsSent = new AtomicLong(0);
    private final AtomicLong packetsReceived = new AtomicLong(0);
    private final AtomicLong bytesSent = new AtomicLong(0);
    private final AtomicLong bytesReceived = new AtomicLong(0);
    /**
     * A concurrent map of atomic counters lets several threads record at once; a null type throws
     * NullPointerException, as ConcurrentHashMap rejects null keys.
     */
    private final Map<String, AtomicLong> packetTypeCounts = new ConcurrentHashMap<>();
    
    @Override
    public String getId() {
        return "packet";
    }
    
    @Override
    public String getName() {
        return "Packet Collector";
    }
    
    @Override
    public String getDescription() {
        return "Measures packet send/receive frequency and bandwidth";
    }
    
    /**
     * Called when packet is sent
     */
    public void onPacketSent(String packetType, int size) {
        if (!shouldCollect()) return;
        
        // Update metrics
        packetsSent.incrementAndGet();
        // Sizes are ints summed into a long total, so the byte total can pass the int range.
        bytesSent.addAndGet(size);
        packetTypeCounts.computeIfAbsent(packetType, k -> new AtomicLong(0)).incrementAndGet();
        
        // Publish telemetry event for high-frequency packets
        if (packetsSent.get() % 1000 == 0) { // Every 1000th packet
            // For example, the 1000th and 2000th sent packets publish, each naming the type and
            // size of that one packet only.
            publishPacketEvent("send", packetType, size);
        }
    }
    
    /**
     * Called when packet is received
     */
    public void onPacketReceived(String packetType, int size) {
        if (!shouldCollect()) return;
        
        // Update metrics
        packetsReceived.incrementAndGet();
        bytesReceived.addAndGet(size);
        packetTypeCounts.computeIfAbsent(packetType, k -> new AtomicLong(0)).incrementAndGet();
        
        // Publish telemetry event for high-frequency packets
        if (packetsReceived.get() % 1000 == 0) { // Every 1000th packet
            // Counted apart from sends: the 1000th received packet publishes even when few packets
            // have been sent.
            publishPacketEvent("receive", packetType, size);
        }
    }
    
    /**
     * Publish packet telemetry event
     */
    private void publishPacketEvent(String direction, String packetType, int size) {
        Map<String, Object> data = new HashMap<>();
        data.put("direction", direction);
        data.put("packet_type", packetType);
        data.put("size", size);
        data.put("total_sent", packetsSent.get());
        data.put("total_received", packetsReceived.get());
        data.put("bytes_sent", bytesSent.get());
        data.put("bytes_received", bytesReceived.get());
        // A snapshot rather than the live map, so consumers see plain numbers.
        data.put("packet_type_counts", getPacketTypeCounts());
        
        TelemetryEvent event = new BaseTelemetryEvent(
            "packet_operation",
            Instant.now(),
            "network",
            data,
            false,
            null
        );
        
        telemetryBus.publish(event);
    }
    
    /**
     * Copies each counter into a plain Long in a new HashMap, so the event data holds fixed values
     * that later increments do not change.
     */
    private Map<String, Long> getPacketTypeCounts() {
        Map<String, Long> counts = new HashMap<>();
        for (Map.Entry<String, AtomicLong> entry : packetTypeCounts.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().get());
        }
        return counts;
    }
    
    // Getter methods
    public long getPacketsSent() {
        return packetsSent.get();
    }
    
    public long getPacketsReceived() {
        return packetsReceived.get();
    }
    
    public long getBytesSent() {
        return bytesSent.get();
    }
    
    public long getBytesReceived() {
        return bytesReceived.get();
    }
}
