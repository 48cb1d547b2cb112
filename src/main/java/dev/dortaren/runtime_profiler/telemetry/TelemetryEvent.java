package dev.dortaren.runtime_profiler.telemetry;

import java.time.Instant;
import java.util.Map;

/**
 * Telemetry Event Model
 * 
 * 遥测事件，包含标准化的数据格式
 */
public interface TelemetryEvent {
    
    /**
     * 获取事件类型
     * 
     * @return 事件类型字符串
     */
    String getType();
    
    /**
     * 获取时间戳
     * 
     * @return 时间戳
     */
    Instant getTimestamp();
    
    /**
     * 获取来源（子系统标识）
     * 
     * @return 来源字符串
     */
    String getSource();
    
    /**
     * 获取数据荷载
     * 
     * @return 数据荷载Map
     */
    Map<String, Object> getData();
    
    /**
     * 获取 JSON 表示
     * 
     * @return JSON字符串
     */
    String toJson();
    
    /**
     * 是否为异常事件
     * 
     * @return 如果是异常事件返回true
     */
    boolean isAnomaly();
    
    /**
     * 获取异常类型
     * 
     * @return 异常类型，无异常返回null
     */
    String getAnomalyType();
}
