/*
 * Keeps the most recent telemetry events in a bounded in-memory queue that callers read through
 * getEvents. Export does nothing until enable is called. When the queue is full, the oldest event
 * is removed to make room, and two counters track accepted and evicted events over the exporter's
 * lifetime.
 */
package dev.dortaren.runtime_profiler.exporters;

import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryExporter implements Exporter {
    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");
    
    private final ConcurrentLinkedQueue<TelemetryEvent> eventBuffer;
    private final int maxBufferSize;
    private volatile boolean enabled;
    /**
     * Counts every event accepted while enabled, including ones evicted later; neither clearBuffer
     * nor shutdown resets it.
     */
    private final AtomicLong eventCount;
    private final AtomicLong droppedEvents;
    
    public InMemoryExporter() {
        this(10000);
    }
    
    public InMemoryExporter(int maxBufferSize) {
        this.eventBuffer = new ConcurrentLinkedQueue<>();
        this.maxBufferSize = maxBufferSize;
        this.enabled = false;
        this.eventCount = new AtomicLong(0);
        this.droppedEvents = new AtomicLong(0);
    }
    
    @Override
    public String getId() {
        return "in_memory";
    }
    
    @Override
    public String getName() {
        return "In-Memory Exporter";
    }
    
    @Override
    public String getDescription() {
        return "Stores telemetry events in memory for real-time analysis";
    }
    
    @Override
    public void enable() {
        if (!enabled) {
            enabled = true;
            LOGGER.info("In-Memory Exporter enabled with buffer size: {}", maxBufferSize);
        }
    }
    
    @Override
    public void disable() {
        if (enabled) {
            enabled = false;
            LOGGER.info("In-Memory Exporter disabled. Total events: {}, Dropped: {}", 
                eventCount.get(), droppedEvents.get());
        }
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public void export(TelemetryEvent event) {
        if (!enabled) {
            return;
        }
        
        eventCount.incrementAndGet();
        
        // Evicts the head, which is the oldest event. For example, with capacity 3 and five
        // exports the buffer holds events 3 to 5, eventCount is 5 and droppedEvents is 2.
        if (eventBuffer.size() >= maxBufferSize) {
            eventBuffer.poll();
            droppedEvents.incrementAndGet();
        }
        
        eventBuffer.offer(event);
    }
    
    /**
     * Nothing to flush: events can be read from the queue as soon as export returns.
     */
    @Override
    public void flush() {
    }
    
    @Override
    public void shutdown() {
        // Disabling first makes later exports return early; the buffered events are then
        // discarded, but the counters keep their values.
        disable();
        eventBuffer.clear();
        LOGGER.info("In-Memory Exporter shutdown complete");
    }
    
    public List<TelemetryEvent> getEvents() {
        // A snapshot list, oldest event first, that later exports do not change.
        return new ArrayList<>(eventBuffer);
    }
    
    public int getBufferSize() {
        return eventBuffer.size();
    }
    
    public void clearBuffer() {
        eventBuffer.clear();
    }
    
    public long getEventCount() {
        return eventCount.get();
    }
    
    public long getDroppedEvents() {
        return droppedEvents.get();
    }
}
