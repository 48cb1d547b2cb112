/*
 * Holds one telemetry event (type, time, source, payload map and anomaly flag with its kind) and
 * renders it as a single JSON object through one shared Gson instance. The getters return the
 * stored values as given. toJson builds an ordered map of the six fields and serializes that map.
 */
package dev.dortaren.runtime_profiler.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 基础遥测事件，所有采集器发布的标准事件
 */
public class BaseTelemetryEvent implements TelemetryEvent {
    
    /**
     * serializeNulls keeps every key in the output, so an event with no anomaly type still writes
     * "anomaly_type": null.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    
    private final String type;
    private final Instant timestamp;
    private final String source;
    private final Map<String, Object> data;
    private final boolean isAnomaly;
    private final String anomalyType;
    
    public BaseTelemetryEvent(String type, Instant timestamp, String source, Map<String, Object> data,
                              boolean isAnomaly, String anomalyType) {
        this.type = type;
        this.timestamp = timestamp;
        this.source = source;
        // The map is kept as passed, not copied, so later changes by the caller show up in getData
        // and toJson.
        this.data = data;
        this.isAnomaly = isAnomaly;
        this.anomalyType = anomalyType;
    }
    
    @Override
    public String getType() {
        return type;
    }
    
    @Override
    public Instant getTimestamp() {
        return timestamp;
    }
    
    @Override
    public String getSource() {
        return source;
    }
    
    @Override
    public Map<String, Object> getData() {
        return data;
    }
    
    @Override
    public String toJson() {
        // LinkedHashMap fixes the key order in the JSON as type, timestamp, source, data,
        // is_anomaly, anomaly_type.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", type);
        // Gson cannot reflect over Instant on Java 17, so the timestamp goes in as its ISO-8601 string.
        json.put("timestamp", timestamp.toString());
        json.put("source", source);
        json.put("data", data);
        json.put("is_anomaly", isAnomaly);
        json.put("anomaly_type", anomalyType);
        return GSON.toJson(json);
    }
    
    @Override
    public boolean isAnomaly() {
        return isAnomaly;
    }
    
    @Override
    public String getAnomalyType() {
        return anomalyType;
    }
}
