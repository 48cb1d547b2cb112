package dev.dortaren.runtime_profiler;

import dev.dortaren.runtime_profiler.collectors.AnomalyDetector;
import dev.dortaren.runtime_profiler.collectors.AsyncTaskCollector;
import dev.dortaren.runtime_profiler.collectors.BlockCollector;
import dev.dortaren.runtime_profiler.collectors.ChunkCollector;
import dev.dortaren.runtime_profiler.collectors.CollectorManager;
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
import dev.dortaren.runtime_profiler.command.ProfilerCommand;
import dev.dortaren.runtime_profiler.config.ConfigSync;
import dev.dortaren.runtime_profiler.config.JsonConfig;
import dev.dortaren.runtime_profiler.config.PermissionConfig;
import dev.dortaren.runtime_profiler.exporters.InMemoryExporter;
import dev.dortaren.runtime_profiler.exporters.JsonFileExporter;
import dev.dortaren.runtime_profiler.resource.ResourceEngine;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side entry point. It builds the core systems once and keeps them in static fields that
 * the getters below expose.
 */
public class DortarenRuntimeProfiler implements ModInitializer {
	/**
	 * Serves both as the logger name and as the namespace for identifiers built by id().
	 */
	public static final String MOD_ID = "runtime-profiler";

    // This logger is used to write text to the console and the log file.
	// It is considered best practice to use your mod id as the logger's name.
	// That way, it's clear which mod wrote info, warnings, and errors.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	
	// Core systems
	private static TelemetryBus telemetryBus;
	private static JsonConfig config;
	private static CollectorManager collectorManager;
	private static ResourceEngine resourceEngine;
	private static ConfigSync configSync;
	private static PermissionConfig permissionConfig;

	@Override
	public void onInitialize() {
		LOGGER.info("Dortaren's Server Observability Framework initialized successfully!");
		LOGGER.info("Comprehensive server observability framework for runtime telemetry.");
		
		// Initialize core systems in order
		initializeCoreSystems();
	
	}
	
	/**
	 * Initialize all core telemetry systems.
	 */
	private void initializeCoreSystems() {
		// 1. Initialize TelemetryBus (single entry point for all telemetry)
		LOGGER.info("Initializing TelemetryBus...");
		// The bus is started before any exporter is registered, so exporters are attached to a bus
		// that is already running.
		telemetryBus = TelemetryBus.getInstance();
		telemetryBus.start();
		
		// 2. Initialize Config
		LOGGER.info("Initializing Config...");
		config = new JsonConfig();
		
		// 3. Initialize Exporters
		LOGGER.info("Initializing Exporters...");
		JsonFileExporter jsonExporter = new JsonFileExporter();
		InMemoryExporter memoryExporter = new InMemoryExporter();
		
		// Enable exporters by default
		jsonExporter.enable();
		memoryExporter.enable();
		
		telemetryBus.registerExporter(jsonExporter);
		telemetryBus.registerExporter(memoryExporter);
		
		// 4. Initialize CollectorManager (manages collector lifecycle)
		LOGGER.info("Initializing CollectorManager...");
		collectorManager = new CollectorManager(config);
		// Config changes reach the manager only through this listener, so it must be registered
		// before anything can change the config.
		config.registerChangeListener(collectorManager);
		
		// 5. Initialize ResourceEngine
		LOGGER.info("Initializing ResourceEngine...");
		resourceEngine = new ResourceEngine();
		
		// 6. Register all collectors
		LOGGER.info("Registering collectors...");
		// Collectors must be registered before the wiring step, because wiring looks each one up
		// by its string id.
		registerCollectors();
		
		// 7. Wire collectors to ResourceEngine for metric computation
		LOGGER.info("Wiring collectors to ResourceEngine...");
		// Each cast depends on the id mapping to that exact type, so a mismatched id fails at
		// startup with a ClassCastException. Only these eight collectors are handed to the engine.
		wireCollectorsToResourceEngine();
		
		// 8. Initialize collectors based on config
		LOGGER.info("Initializing collectors based on config...");
		// Runs after wiring, so the engine already holds its collector references when they are
		// initialized from config.
		collectorManager.initialize();
		
		// 9. Start ResourceEngine
		LOGGER.info("Starting ResourceEngine...");
		// The engine is started only after its collectors are wired and initialized.
		resourceEngine.start();
		
		// 10. Initialize ConfigSync
		LOGGER.info("Initializing ConfigSync...");
		configSync = new ConfigSync(config);
		
		// 11. Initialize PermissionConfig (command permissions)
		LOGGER.info("Initializing PermissionConfig...");
		// A relative path, so it resolves against the process working directory.
		Path permissionConfigPath = Paths.get("config/runtime-profiler-permissions.json");
		permissionConfig = new PermissionConfig(permissionConfigPath);
		permissionConfig.loadConfig();
		
		// 12. Start a background thread that updates metrics every second
		LOGGER.info("Starting periodic ResourceEngine update loop...");
		// Started after the engine, so the first compute call sees a started engine.
		startResourceEngineLoop();
		
		// 13. Register commands via CommandRegistrationCallback
		LOGGER.info("Registering commands...");
		// This only registers a callback; the commands are added later, whenever the event fires.
		registerCommands();
		
		// 14. Stop the systems when the JVM ends, so the exporters write out and close their output
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			resourceEngine.stop();
			collectorManager.shutdown();
			telemetryBus.shutdown();
		}, "RuntimeProfiler-Shutdown"));
		
		LOGGER.info("Core systems initialized successfully");
	}
	
	/**
	 * Register all available collectors.
	 */
	private void registerCollectors() {
		collectorManager.registerCollector(new TickCollector());
		collectorManager.registerCollector(new EntityCollector());
		collectorManager.registerCollector(new ChunkCollector());
		collectorManager.registerCollector(new PacketCollector());
		collectorManager.registerCollector(new BlockCollector());
		collectorManager.registerCollector(new RedstoneCollector());
		collectorManager.registerCollector(new WorldgenCollector());
		collectorManager.registerCollector(new EventBusCollector());
		
		collectorManager.registerCollector(new ThreadPoolCollector());
		collectorManager.registerCollector(new AsyncTaskCollector());
		collectorManager.registerCollector(new NetworkIOCollector());
		
		collectorManager.registerCollector(new SchedulerCollector());
		collectorManager.registerCollector(new PathfindingCollector());
		collectorManager.registerCollector(new InventoryCollector());
		collectorManager.registerCollector(new CommandCollector());
		collectorManager.registerCollector(new AnomalyDetector());
	}
	
	/**
	 * Wire collectors to ResourceEngine for metric computation.
	 */
	private void wireCollectorsToResourceEngine() {
		resourceEngine.setTickCollector((TickCollector) collectorManager.getCollector("tick"));
		resourceEngine.setEntityCollector((EntityCollector) collectorManager.getCollector("entity"));
		resourceEngine.setChunkCollector((ChunkCollector) collectorManager.getCollector("chunk"));
		resourceEngine.setPacketCollector((PacketCollector) collectorManager.getCollector("packet"));
		resourceEngine.setNetworkIOCollector((NetworkIOCollector) collectorManager.getCollector("networkio"));
		resourceEngine.setSchedulerCollector((SchedulerCollector) collectorManager.getCollector("scheduler"));
		resourceEngine.setAsyncTaskCollector((AsyncTaskCollector) collectorManager.getCollector("async"));
		resourceEngine.setWorldgenCollector((WorldgenCollector) collectorManager.getCollector("worldgen"));
	}
	
	/**
	 * Start background loop to compute resource metrics every second.
	 * ResourceEngine computes and publishes aggregated metrics.
	 */
	private void startResourceEngineLoop() {
		// Computes first and then sleeps, so the first metrics are published immediately rather
		// than after one second.
		Thread resourceEngineThread = new Thread(() -> {
			while (true) {
				try {
					resourceEngine.computeAndPublishMetrics();
					Thread.sleep(1000); // 1-second update interval
				} catch (InterruptedException e) {
					// An interrupt is the only way this loop ends; any other exception is logged
					// and the loop keeps going.
					LOGGER.warn("ResourceEngine loop interrupted", e);
					break;
				} catch (Exception e) {
					LOGGER.error("Error in ResourceEngine loop", e);
				}
			}
		}, "ResourceEngine-Thread");
		// A daemon thread, so this endless loop never keeps the JVM alive on shutdown.
		resourceEngineThread.setDaemon(true);
		resourceEngineThread.start();
	}
	
	// Getters for access from other parts of the mod
	public static TelemetryBus getTelemetryBus() {
		return telemetryBus;
	}
	
	public static JsonConfig getConfig() {
		return config;
	}
	
	public static CollectorManager getCollectorManager() {
		return collectorManager;
	}
	
	public static ResourceEngine getResourceEngine() {
		return resourceEngine;
	}
	
	public static ConfigSync getConfigSync() {
		return configSync;
	}
	
	public static PermissionConfig getPermissionConfig() {
		return permissionConfig;
	}

	// Builds an identifier in this mod's namespace
	public static class_2960 id(String path) {
		// For example, id("x") gives an identifier with namespace "runtime-profiler" and path "x".
		return class_2960.method_60655(MOD_ID, path);
	}

	/**
	 * Register commands via CommandRegistrationCallback.
	 */
	private void registerCommands() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			// Runs each time the event fires, against the dispatcher that event supplies.
			ProfilerCommand.register(dispatcher);
		});
		LOGGER.info("Commands registered");
	}
}
