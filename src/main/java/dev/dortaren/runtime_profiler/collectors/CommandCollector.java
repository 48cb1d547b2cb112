package dev.dortaren.runtime_profiler.collectors;

import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector for command execution metrics
 * Measures command execution times and frequency
 */
public class CommandCollector extends BaseCollector {
    private final TelemetryBus telemetryBus = TelemetryBus.getInstance();
    
    // Command metrics
    private final AtomicLong commandsExecuted = new AtomicLong(0);
    private final AtomicLong totalExecutionTime = new AtomicLong(0);
    private final AtomicLong maxExecutionTime = new AtomicLong(0);
    private final Map<String, AtomicLong> commandCounts = new ConcurrentHashMap<>();
    
    /**
     * Each thread's start times, innermost first, so a command that runs other commands, or one
     * on another thread, is measured apart from them.
     */
    private final ThreadLocal<Deque<Long>> executionStartTimes = ThreadLocal.withInitial(ArrayDeque::new);

    @Override
    public String getId() {
        return "command";
    }

    @Override
    public String getName() {
        return "Command Collector";
    }

    @Override
    public String getDescription() {
        return "Measures command execution times and frequency";
    }

    /**
     * Record command execution start event
     * @param command The command being executed
     */
    public void onCommandExecutionStart(String command) {
        if (!shouldCollect()) {
            return;
        }

        executionStartTimes.get().push(System.nanoTime());
    }

    /**
     * Record command execution end event
     * @param command The command that was executed
     */
    public void onCommandExecutionEnd(String command) {
        // The innermost start is taken even while not collecting, so an end without its own start
        // is not measured.
        Long startTime = executionStartTimes.get().poll();
        if (!shouldCollect() || startTime == null) {
            return;
        }

        long executionDuration = System.nanoTime() - startTime;
        // Counts are keyed by the exact command string, so the same command with different
        // arguments counts separately. A null command throws from ConcurrentHashMap.
        commandsExecuted.incrementAndGet();
        totalExecutionTime.addAndGet(executionDuration);
        
        // Track per-command counts
        commandCounts.computeIfAbsent(command, k -> new AtomicLong(0)).incrementAndGet();

        // Update max time
        long currentMax;
        // Lock-free maximum: the compare-and-set is retried only while this duration still exceeds
        // the stored value.
        while (executionDuration > (currentMax = maxExecutionTime.get()) &&
                !maxExecutionTime.compareAndSet(currentMax, executionDuration)) {
            // Retry until successful
        }

        // Detect slow commands (taking more than 100ms)
        if (executionDuration > 100_000_000) { // 100ms in nanoseconds
            // Commands over 100 ms are reported as spikes.
            publishCommandEvent(command, executionDuration, true);
        }

        // Publish metrics periodically
        if (commandsExecuted.get() % 10 == 0) {
            // Every 10th command publishes; a slow 10th command produces two events, one flagged
            // slow and one not.
            publishCommandEvent(command, executionDuration, false);
        }
    }

    private void publishCommandEvent(String command, long executionDuration, boolean isSlow) {
        Map<String, Object> data = new HashMap<>();
        data.put("command", command);
        data.put("execution_duration_ns", executionDuration);
        data.put("execution_duration_ms", executionDuration / 1_000_000.0);
        data.put("total_executed", commandsExecuted.get());
        data.put("max_execution_time_ns", maxExecutionTime.get());
        // The count already includes this execution, since it was incremented before publishing.
        data.put("command_count", commandCounts.getOrDefault(command, new AtomicLong(0)).get());
        data.put("is_slow", isSlow);

        TelemetryEvent event = new BaseTelemetryEvent(
            "command_execution",
            Instant.now(),
            "command",
            data,
            isSlow,
            isSlow ? "spike" : null
        );

        telemetryBus.publish(event);
    }

    public long getCommandsExecuted() {
        return commandsExecuted.get();
    }

    public long getCommandCount(String command) {
        AtomicLong count = commandCounts.get(command);
        // A command never seen while collecting reports 0.
        return count != null ? count.get() : 0;
    }

    public long getMaxExecutionTime() {
        return maxExecutionTime.get();
    }
}
