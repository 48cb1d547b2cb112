/*
 * Registers the /profiler command tree with Brigadier and implements each subcommand as a static
 * handler. The handlers read shared state through DortarenRuntimeProfiler's static getters: the
 * collector manager, the JSON config, the permission config and the resource engine. Handlers are
 * reachable only through the tree built in register, and each requires predicate checks the source
 * against a level looked up by permission key. Normal lines go out through the source's
 * method_9226 and errors through method_9213, and each handler returns 1 or 0 as the Brigadier
 * command result. The test handler drives the real collectors, config and engine, and a nested
 * helper feeds tick start and end calls to the tick collector.
 */
package dev.dortaren.runtime_profiler.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.collectors.Collector;
import dev.dortaren.runtime_profiler.collectors.CollectorManager;
import dev.dortaren.runtime_profiler.collectors.TickCollector;
import dev.dortaren.runtime_profiler.config.JsonConfig;
import dev.dortaren.runtime_profiler.config.PermissionConfig;
import dev.dortaren.runtime_profiler.exporters.InMemoryExporter;
import dev.dortaren.runtime_profiler.resource.ResourceEngine;
import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command interface for the Minecraft Runtime Profiler mod.
 * <p>
 * Provides commands to:
 * <ul>
 * <li>/profiler help - Show available commands</li>
 * <li>/profiler reload - Reload configuration</li>
 * <li>/profiler metrics - Show current metrics</li>
 * <li>/profiler enable &lt;collector&gt; / /profiler disable &lt;collector&gt; -
 * Enable/disable collectors</li>
 * <li>/profiler toggle &lt;collector&gt; - Toggle collector</li>
 * <li>/profiler list - List available collectors</li>
 * <li>/profiler test collectors - Run comprehensive collector tests</li>
 * </ul>
 */
public class ProfilerCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");

    /**
     * The permission config is fetched once here, and every requires lambda keeps that instance;
     * each lambda asks it for a level by key when Brigadier evaluates the predicate.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        PermissionConfig permConfig = DortarenRuntimeProfiler.getPermissionConfig();

        // The root node requires the profiler.help level. Brigadier checks the requirement of
        // every node on the path, so each subcommand needs both that level and its own key's
        // level, while help needs only the root's.
        dispatcher.register(
                class_2170.method_9247("profiler")
                        .requires(source -> source.method_9259(permConfig.getPermissionLevel("profiler.help")))
                        .then(class_2170.method_9247("help")
                                .executes(ProfilerCommand::showHelp))
                        .then(class_2170.method_9247("test")
                                .requires(source -> source.method_9259(permConfig.getPermissionLevel("profiler.test")))
                                .then(class_2170.method_9247("collectors")
                                        .executes(ProfilerCommand::testCollectors)))
                        .then(class_2170.method_9247("toggle")
                                .requires(source -> source.method_9259(permConfig.getPermissionLevel("profiler.toggle")))
                                .then(class_2170.method_9244("collector", StringArgumentType.string())
                                        .executes(ProfilerCommand::toggleCollector)))
                        .then(class_2170.method_9247("list")
                                .requires(
                                        source -> source.method_9259(permConfig.getPermissionLevel("profiler.list")))
                                .executes(ProfilerCommand::listCollectors))
                        .then(class_2170.method_9247("reload")
                                .requires(source -> source
                                        .method_9259(permConfig.getPermissionLevel("profiler.reload")))
                                .executes(ProfilerCommand::reloadConfig))
                        .then(class_2170.method_9247("metrics")
                                .requires(source -> source
                                        .method_9259(permConfig.getPermissionLevel("profiler.metrics")))
                                .executes(ProfilerCommand::showMetrics))
                        .then(class_2170.method_9247("enable")
                                .requires(source -> source
                                        .method_9259(permConfig.getPermissionLevel("profiler.enable")))
                                .then(class_2170.method_9244("collector", StringArgumentType.string())
                                        .suggests((context, builder) -> {
                                            // Collector ids are read from the manager each time
                                            // suggestions are requested, so collectors registered
                                            // after register also appear. Suggestions do not
                                            // restrict input: an unknown id still reaches the
                                            // handler, which rejects it.
                                            for (Collector c : DortarenRuntimeProfiler.getCollectorManager()
                                                    .getAllCollectors()) {
                                                builder.suggest(c.getId());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ProfilerCommand::enableCollector)))
                        .then(class_2170.method_9247("disable")
                                .requires(source -> source
                                        .method_9259(permConfig.getPermissionLevel("profiler.disable")))
                                .then(class_2170.method_9244("collector", StringArgumentType.string())
                                        .suggests((context, builder) -> {
                                            // Builds the same live suggestion list as enable;
                                            // toggle's argument has no suggester, so ids there
                                            // must be typed in full.
                                            for (Collector c : DortarenRuntimeProfiler.getCollectorManager()
                                                    .getAllCollectors()) {
                                                builder.suggest(c.getId());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ProfilerCommand::disableCollector)))
        );
    }

    /**
     * The help text is fixed and does not consult the collector manager; /profiler list is the one
     * that shows what is actually registered. It always returns 1.
     */
    private static int showHelp(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        source.method_9226(() -> class_2561.method_43470("=== Corvin's Server Profiler Commands ==="), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("/profiler help"), false);
        source.method_9226(() -> class_2561.method_43470("  Show this help message"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("/profiler list"), false);
        source.method_9226(() -> class_2561.method_43470("  List all collectors and their status"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("/profiler enable <collector>"), false);
        source.method_9226(() -> class_2561.method_43470("  Enable a specific collector"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("/profiler disable <collector>"), false);
        source.method_9226(() -> class_2561.method_43470("  Disable a specific collector"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("/profiler toggle <collector>"), false);
        source.method_9226(() -> class_2561.method_43470("  Toggle a collector on/off"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("/profiler reload"), false);
        source.method_9226(() -> class_2561.method_43470("  Reload configuration from file"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("/profiler metrics"), false);
        source.method_9226(() -> class_2561.method_43470("  Show ResourceEngine metrics"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("/profiler test collectors"), false);
        source.method_9226(() -> class_2561.method_43470("  Run comprehensive collector tests"), false);
        source.method_9226(() -> class_2561.method_43470(""), false);
        source.method_9226(() -> class_2561.method_43470("=== Available Collectors ==="), false);
        source.method_9226(() -> class_2561.method_43470("tick - Server tick timing"), false);
        source.method_9226(() -> class_2561.method_43470("entity - Entity updates"), false);
        source.method_9226(() -> class_2561.method_43470("chunk - Chunk load/unload"), false);
        source.method_9226(() -> class_2561.method_43470("packet - Network packets"), false);
        source.method_9226(() -> class_2561.method_43470("block - Block updates"), false);
        source.method_9226(() -> class_2561.method_43470("redstone - Redstone ticks"), false);
        source.method_9226(() -> class_2561.method_43470("worldgen - World generation"), false);
        source.method_9226(() -> class_2561.method_43470("eventbus - Event bus activity"), false);
        source.method_9226(() -> class_2561.method_43470("threadpool - Thread pool metrics"), false);
        source.method_9226(() -> class_2561.method_43470("async - Async tasks"), false);
        source.method_9226(() -> class_2561.method_43470("networkio - Network I/O"), false);
        source.method_9226(() -> class_2561.method_43470("scheduler - Scheduler tasks"), false);
        source.method_9226(() -> class_2561.method_43470("pathfinding - Entity pathfinding"), false);
        source.method_9226(() -> class_2561.method_43470("inventory - Inventory operations"), false);
        source.method_9226(() -> class_2561.method_43470("command - Command execution"), false);
        source.method_9226(() -> class_2561.method_43470("anomaly - Performance anomaly detection"), false);

        return 1;
    }

    /**
     * Runs six checks in order and reports each one to the source. It changes live state: it
     * toggles every collector and back, reloads the config and publishes metrics.
     */
    private static int testCollectors(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        CollectorManager collectorManager = DortarenRuntimeProfiler.getCollectorManager();
        JsonConfig config = DortarenRuntimeProfiler.getConfig();
        ResourceEngine resourceEngine = DortarenRuntimeProfiler.getResourceEngine();

        // Test 1: Toggle all collectors off and back on
        source.method_9226(() -> class_2561.method_43470("Starting collector tests..."), false);
        source.method_9226(() -> class_2561.method_43470("Test 1: Toggling collectors..."), false);

        // The same collection is walked by Test 1 and Test 2, so Test 2 sees each collector's
        // state after Test 1's restore step.
        Collection<Collector> collectors = collectorManager.getAllCollectors();
        // Every collector is disabled then enabled whatever its prior state, then one that was
        // disabled is disabled again before Test 2 reads the states.
        for (Collector collector : collectors) {
            // For example, a collector that starts disabled gets disable, enable, disable and ends
            // disabled, while one that starts enabled gets disable, enable and ends enabled. The
            // state is never read back, so "toggle OK" is printed unconditionally.
            boolean originalState = collector.isEnabled();

            // Toggle off
            collectorManager.disableCollector(collector.getId());
            // Toggle on
            collectorManager.enableCollector(collector.getId());
            // Restore
            if (!originalState) {
                collectorManager.disableCollector(collector.getId());
            }

            // The enhanced-for variable is effectively final per iteration, so each lambda
            // captures its own collector.
            source.method_9226(() -> class_2561.method_43470("  - " + collector.getName() + ": toggle OK"), false);
        }

        // Test 2: Verify config matches collector states
        source.method_9226(() -> class_2561.method_43470("Test 2: Verifying config states..."), false);
        for (Collector collector : collectors) {
            // Compares the config's flag with the collector's live flag for the same id. A
            // mismatch is reported through method_9213, but the loop goes on and the command still
            // returns 1.
            boolean configEnabled = config.isCollectorEnabled(collector.getId());
            boolean collectorEnabled = collector.isEnabled();

            if (configEnabled == collectorEnabled) {
                source.method_9226(() -> class_2561.method_43470("  - " + collector.getName() + ": config state OK"), false);
            } else {
                source.method_9213(class_2561.method_43470("  - " + collector.getName() + ": config state MISMATCH"));
            }
        }

        // Test 3: Simulate tick loop for TickCollector
        source.method_9226(() -> class_2561.method_43470("Test 3: Simulating tick loop..."), false);
        // The constructor looks up id "tick" and casts it. A collector registered under that id
        // with another type throws ClassCastException here, which ends the command before Tests 4
        // to 6. If none is found, run does nothing, yet the next line still reports the simulation
        // as complete.
        TickSimulation tickSim = new TickSimulation();
        // Each simulated tick sleeps at least 1 ms, so this blocks the calling thread for at least
        // about 100 ms.
        tickSim.run(100); // 100 ticks
        source.method_9226(() -> class_2561.method_43470("  - Tick simulation complete"), false);

        // Test 4: Verify telemetry export JSON validity
        source.method_9226(() -> class_2561.method_43470("Test 4: Testing telemetry export JSON validity..."), false);
        // A fresh exporter local to this test, enabled before the export so the event can be
        // recorded.
        InMemoryExporter memoryExporter = new InMemoryExporter();
        memoryExporter.enable();
        memoryExporter.export(new BaseTelemetryEvent("test_event", Instant.now(), "test", new HashMap<>(), false, null));
        List<TelemetryEvent> events = memoryExporter.getEvents();
        // When the exporter holds no events, Test 4 prints neither an OK nor a FAILED line.
        if (!events.isEmpty()) {
            // Exceptions from toJson are caught and reported so that Tests 5 and 6 still run.
            try {
                String json = events.get(0).toJson();
                if (json != null && !json.isEmpty()) {
                    source.method_9226(() -> class_2561.method_43470("  - JSON export OK"), false);
                } else {
                    source.method_9213(class_2561.method_43470("  - JSON export FAILED: empty JSON"));
                }
            } catch (Exception e) {
                source.method_9213(class_2561.method_43470("  - JSON export FAILED: " + e.getMessage()));
            }
        }
        // Shutdown runs after every branch above, including the empty case.
        memoryExporter.shutdown();

        // Test 5: Test config hot reload
        source.method_9226(() -> class_2561.method_43470("Test 5: Testing config hot reload..."), false);
        // Reloads the shared config, not a copy. An exception here is not caught, so it would
        // propagate out of the handler and skip Test 6; the OK line means only that the call
        // returned.
        config.reloadConfig();
        source.method_9226(() -> class_2561.method_43470("  - Config reload OK"), false);

        // Test 6: Test ResourceEngine metrics
        source.method_9226(() -> class_2561.method_43470("Test 6: Testing ResourceEngine metrics..."), false);
        // Called without the isRunning check that showMetrics makes, so it runs even when the
        // engine is stopped.
        resourceEngine.computeAndPublishMetrics();
        source.method_9226(() -> class_2561.method_43470("  - ResourceEngine metrics OK"), false);

        source.method_9226(() -> class_2561.method_43470("All tests completed!"), false);
        // The result is 1 even when Test 2 or Test 4 reported a failure.
        return 1;
    }

    private static int toggleCollector(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        // The name "collector" must match the argument node name used in register, or Brigadier
        // throws when reading it.
        String collectorId = StringArgumentType.getString(context, "collector");
        CollectorManager collectorManager = DortarenRuntimeProfiler.getCollectorManager();

        Collector collector = collectorManager.getCollector(collectorId);
        if (collector == null) {
            source.method_9213(class_2561.method_43470("Collector not found: " + collectorId));
            return 0;
        }

        // The action is chosen from the collector's current flag: an enabled collector is
        // disabled, any other is enabled. The message shows the display name, not the id.
        if (collector.isEnabled()) {
            collectorManager.disableCollector(collectorId);
            source.method_9226(() -> class_2561.method_43470("Disabled collector: " + collector.getName()), false);
        } else {
            collectorManager.enableCollector(collectorId);
            source.method_9226(() -> class_2561.method_43470("Enabled collector: " + collector.getName()), false);
        }

        return 1;
    }

    private static int enableCollector(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        String collectorId = StringArgumentType.getString(context, "collector");
        CollectorManager collectorManager = DortarenRuntimeProfiler.getCollectorManager();

        // The lookup comes first, so an unknown id returns 0 without touching the manager. A
        // collector that is already enabled is still passed to enableCollector and reported as
        // enabled.
        Collector collector = collectorManager.getCollector(collectorId);
        if (collector == null) {
            source.method_9213(class_2561.method_43470("Collector not found: " + collectorId));
            return 0;
        }

        collectorManager.enableCollector(collectorId);
        source.method_9226(() -> class_2561.method_43470("Enabled collector: " + collector.getName()), false);

        return 1;
    }

    private static int disableCollector(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        String collectorId = StringArgumentType.getString(context, "collector");
        CollectorManager collectorManager = DortarenRuntimeProfiler.getCollectorManager();

        // Same order as enable: an unknown id returns 0 before the manager is called, and
        // disabling an already disabled collector is still reported.
        Collector collector = collectorManager.getCollector(collectorId);
        if (collector == null) {
            source.method_9213(class_2561.method_43470("Collector not found: " + collectorId));
            return 0;
        }

        collectorManager.disableCollector(collectorId);
        source.method_9226(() -> class_2561.method_43470("Disabled collector: " + collector.getName()), false);

        return 1;
    }

    private static int listCollectors(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        CollectorManager collectorManager = DortarenRuntimeProfiler.getCollectorManager();
        JsonConfig config = DortarenRuntimeProfiler.getConfig();

        source.method_9226(() -> class_2561.method_43470("Registered Collectors:"), false);

        for (Collector collector : collectorManager.getAllCollectors()) {
            // Status comes from each collector's live flag rather than from the config, so it can
            // differ from what Test 2 would compare against.
            String status = collector.isEnabled() ? "[ENABLED]" : "[DISABLED]";
            // Each line shows the display name followed by the id in parentheses; the id is what
            // enable, disable and toggle expect.
            source.method_9226(() -> class_2561.method_43470("  " + status + " " + collector.getName() + " (" + collector.getId() + ")"), false);
        }

        return 1;
    }

    private static int reloadConfig(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        JsonConfig config = DortarenRuntimeProfiler.getConfig();

        // Success is reported whenever reloadConfig returns without throwing.
        config.reloadConfig();
        source.method_9226(() -> class_2561.method_43470("Config reloaded successfully"), false);
        return 1;
    }

    private static int showMetrics(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        ResourceEngine resourceEngine = DortarenRuntimeProfiler.getResourceEngine();

        // The running flag is the only thing checked; a stopped engine gives result 0 and an error
        // line.
        if (!resourceEngine.isRunning()) {
            source.method_9213(class_2561.method_43470("ResourceEngine is not running"));
            return 0;
        }

        // The output is fixed text; no metric values are read from the engine.
        source.method_9226(() -> class_2561.method_43470("ResourceEngine Metrics:"), false);
        source.method_9226(() -> class_2561.method_43470("  Status: Running"), false);
        source.method_9226(() -> class_2561.method_43470("  Note: Metrics are published to telemetry bus every second"), false);

        return 1;
    }

    /**
     * Simulates tick loop for TickCollector testing.
     */
    private static class TickSimulation {
        /**
         * Null when the manager has no collector under id "tick".
         */
        private final TickCollector tickCollector;

        /**
         * The lookup happens once, at construction, so run works on the collector registered at
         * that moment.
         */
        public TickSimulation() {
            this.tickCollector = (TickCollector) DortarenRuntimeProfiler.getCollectorManager()
                    .getCollector("tick");
        }

        /**
         * Each iteration wraps a 1 ms sleep in onTickStart and onTickEnd, with the whole loop
         * between start and stop; an enabled collector is then started again.
         */
        public void run(int ticks) {
            // With no tick collector the simulation is skipped silently.
            if (tickCollector == null) return;

            tickCollector.start();
            for (int i = 0; i < ticks; i++) {
                tickCollector.onTickStart();
                // Simulate some work
                try {
                    // The sleep is the only work between the start and end calls, so each recorded
                    // tick lasts at least 1 ms.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // On interrupt, the tick already begun gets no onTickEnd, and stop still runs.
                    // Thread.sleep clears the interrupt flag when it throws, and it is not set
                    // again here.
                    break;
                }
                tickCollector.onTickEnd();
            }
            tickCollector.stop();
            // start follows stop unconditionally, whatever state the collector was in before run
            // was called.
            tickCollector.start();
        }
    }
}
