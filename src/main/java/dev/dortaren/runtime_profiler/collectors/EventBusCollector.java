/*
 * Counts fired events in total and per type, and sums per-type durations from the durations
 * reported by the caller rather than timing anything itself. onEventFired updates all three and
 * then publishes to the telemetry bus at two cadences: a flood-flagged event each time one type's
 * count reaches a multiple of 1000, and a plain event each time the overall total reaches a
 * multiple of 5000. The per-type maps are concurrent and their counters atomic, so callers on
 * several threads can report at once.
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
 * Collector for mod/plugin event bus activity
 */
public class EventBusCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Event bus metrics
    private final AtomicLong totalEvents = new AtomicLong(0);
    /**
     * Keyed by event type; a null type throws NullPointerException, as ConcurrentHashMap rejects
     * null keys.
     */
    private final Map<String, AtomicLong> eventCounts = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> eventTimes = new ConcurrentHashMap<>();
    
    @Override
    public String getId() {
        return "eventbus";
    }
    
    @Override
    public String getName() {
        return "Event Bus Collector";
    }
    
    @Override
    public String getDescription() {
        return "Measures mod/plugin event bus activity and detects spam";
    }
    
    /**
     * Called when an event is fired
     */
    public void onEventFired(String eventType, long durationNs) {
        if (!shouldCollect()) return;
        
        // Update metrics
        totalEvents.incrementAndGet();
        eventCounts.computeIfAbsent(eventType, k -> new AtomicLong(0)).incrementAndGet();
        eventTimes.computeIfAbsent(eventType, k -> new AtomicLong(0)).addAndGet(durationNs);
        
        // Publish telemetry event for high-frequency events
        AtomicLong count = eventCounts.get(eventType);
        // For example, the 1000th, 2000th, ... call for one type publishes a flood event; when
        // that call is also the 5000th overall, both events are published.
        if (count != null && count.get() % 1000 == 0) { // Every 1000th occurrence
            publishEventBusEvent(eventType, durationNs, true);
        }
        
        // Publish for total event count milestones
        if (totalEvents.get() % 5000 == 0) {
            publishEventBusEvent(eventType, durationNs, false);
        }
    }
    
    /**
     * Publish event bus telemetry event
     */
    private void publishEventBusEvent(String eventType, long durationNs, boolean isSpam) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_type", eventType);
        data.put("duration_ns", durationNs);
        data.put("duration_ms", durationNs / 1_000_000.0);
        data.put("total_events", totalEvents.get());
        // Falls back to zero for a type not in the map.
        data.put("event_count", eventCounts.getOrDefault(eventType, new AtomicLong(0)).get());
        data.put("is_spam", isSpam);
        
        TelemetryEvent event = new BaseTelemetryEvent(
            "event_bus_activity",
            Instant.now(),
            "eventbus",
            data,
            isSpam,
            isSpam ? "flood" : null
        );
        
        telemetryBus.publish(event);
    }
    
    // Getter methods
    public long getTotalEvents() {
        return totalEvents.get();
    }
    
    public long getEventCount(String eventType) {
        AtomicLong count = eventCounts.get(eventType);
        // Unknown types report zero instead of throwing.
        return count != null ? count.get() : 0;
    }
}
