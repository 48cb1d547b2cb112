package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collector for detecting anomalies across all subsystems
 * Detects spikes, floods, and runaway loops
 */
public class AnomalyDetector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Tracking for anomaly detection
    private final Map<String, Long> consecutiveHighValues = new ConcurrentHashMap<>();
    private final Map<String, Long> lastAnomalyTime = new ConcurrentHashMap<>();
    /**
     * A key counts as runaway after 10 readings above threshold in a row; the counter then
     * restarts at zero, so a value that stays high reports again on every 10th call.
     */
    private static final long RUNAWAY_THRESHOLD = 10; // 10 consecutive high values = runaway loop
    private static final long ANOMALY_COOLDOWN_MS = 5000; // 5 seconds between anomaly reports for same issue

    @Override
    public String getId() {
        return "anomaly";
    }

    @Override
    public String getName() {
        return "Anomaly Detector";
    }

    @Override
    public String getDescription() {
        return "Detects spikes, floods, and runaway loops across all subsystems";
    }

    /**
     * Record a high value for anomaly detection
     * @param subsystem Subsystem name (e.g., "cpu", "memory")
     * @param metric Metric name (e.g., "usage", "util")
     * @param value Current value
     * @param threshold Threshold for considering as high
     */
    public void onHighValue(String subsystem, String metric, double value, double threshold) {
        if (!shouldCollect()) {
            return;
        }

        // This key has no suffix, unlike the spike and flood keys, so resetTracking clears this
        // counter and leaves their cooldowns alone.
        String key = subsystem + ":" + metric;
        
        if (value > threshold) {
            consecutiveHighValues.merge(key, 1L, Long::sum);
            long consecutive = consecutiveHighValues.get(key);
            
            // The run length is reported, so severity for a runaway depends on this count rather
            // than on how far the value exceeds the threshold.
            if (consecutive >= RUNAWAY_THRESHOLD) {
                // Publish runaway loop anomaly
                publishAnomalyEvent(subsystem, metric, "runaway_loop", value, threshold, consecutive);
                consecutiveHighValues.put(key, 0L); // Reset counter
            }
        } else {
            consecutiveHighValues.put(key, 0L); // Reset when value returns below threshold
        }
    }

    /**
     * Record a spike in any subsystem
     * @param subsystem Subsystem name
     * @param metric Metric name
     * @param value Spike value
     * @param threshold Threshold used for severity
     */
    public void onSpike(String subsystem, String metric, double value, double threshold) {
        if (!shouldCollect()) {
            return;
        }

        String key = subsystem + ":" + metric + ":spike";
        // A key not seen before defaults to 0, so its first spike is always past the cooldown.
        long lastTime = lastAnomalyTime.getOrDefault(key, 0L);
        long currentTime = System.currentTimeMillis();
        
        // Reports are limited to one per subsystem and metric every 5 seconds; suppressed calls do
        // not extend the window. Spikes and floods keep separate windows.
        if (currentTime - lastTime < ANOMALY_COOLDOWN_MS) {
            return; // Still in cooldown
        }
        
        lastAnomalyTime.put(key, currentTime);
        publishAnomalyEvent(subsystem, metric, "spike", value, threshold, 1);
    }

    /**
     * Record a flood in any subsystem
     * @param subsystem Subsystem name
     * @param metric Metric name
     * @param count Number of events
     * @param threshold Threshold for flood detection
     */
    public void onFlood(String subsystem, String metric, long count, long threshold) {
        if (!shouldCollect()) {
            return;
        }

        String key = subsystem + ":" + metric + ":flood";
        long lastTime = lastAnomalyTime.getOrDefault(key, 0L);
        long currentTime = System.currentTimeMillis();
        
        if (currentTime - lastTime < ANOMALY_COOLDOWN_MS) {
            return; // Still in cooldown
        }
        
        lastAnomalyTime.put(key, currentTime);
        // Count and threshold widen to double here; consecutive is fixed at 1 for floods and
        // spikes.
        publishAnomalyEvent(subsystem, metric, "flood", count, threshold, 1);
    }

    private void publishAnomalyEvent(String subsystem, String metric, String anomalyType, 
                                      double value, double threshold, long consecutive) {
        Map<String, Object> data = new HashMap<>();
        data.put("subsystem", subsystem);
        data.put("metric", metric);
        data.put("anomaly_type", anomalyType);
        data.put("value", value);
        data.put("threshold", threshold);
        data.put("consecutive", consecutive);
        data.put("severity", calculateSeverity(anomalyType, value, threshold, consecutive));

        TelemetryEvent event = new BaseTelemetryEvent(
            "anomaly_detected",
            Instant.now(),
            "anomaly",
            data,
            true, // anomalies are always bad
            anomalyType
        );

        telemetryBus.publish(event);
    }

    private String calculateSeverity(String anomalyType, double value, double threshold, long consecutive) {
        // Example: value 30 against threshold 5 gives ratio 6, graded "high". A zero threshold
        // gives an infinite ratio ("critical") for a positive value, or NaN for zero, which falls
        // through to "low".
        double ratio = value / threshold;
        
        if (anomalyType.equals("runaway_loop")) {
            if (consecutive > 50) return "critical";
            if (consecutive > 20) return "high";
            return "medium";
        }
        
        if (ratio > 10) return "critical";
        if (ratio > 5) return "high";
        if (ratio > 2) return "medium";
        return "low";
    }

    /**
     * Reset tracking for a specific subsystem/metric
     */
    public void resetTracking(String subsystem, String metric) {
        String key = subsystem + ":" + metric;
        consecutiveHighValues.remove(key);
    }

    /**
     * Reset all tracking
     */
    public void resetAllTracking() {
        consecutiveHighValues.clear();
        lastAnomalyTime.clear();
    }
}
