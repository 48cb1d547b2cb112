/*
 * Checks how the collector config is read, defaulted and written, how a bad permission file falls
 * back, and how config changes reach the running collectors. Several tests delete or rewrite
 * config/runtime-profiler.json and leave it that way. Each of them builds a fresh JsonConfig so
 * that it reads the file as that test left it.
 */
package dev.dortaren.runtime_profiler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;
import dev.dortaren.runtime_profiler.collectors.Collector;
import dev.dortaren.runtime_profiler.collectors.CollectorManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigTest {
    private static final Path FILE = Path.of("config/runtime-profiler.json");
    /**
     * The built-in state of all 16 collectors, 10 on and 6 off. Map equality compares entries
     * only, so this can be checked against any map the config returns.
     */
    private static final Map<String, Boolean> DEFAULTS = Map.ofEntries(
            Map.entry("tick", true), Map.entry("entity", true), Map.entry("chunk", true), Map.entry("packet", true),
            Map.entry("block", false), Map.entry("redstone", false), Map.entry("worldgen", true),
            Map.entry("eventbus", false), Map.entry("threadpool", false), Map.entry("async", true),
            Map.entry("networkio", true), Map.entry("scheduler", true), Map.entry("pathfinding", false),
            Map.entry("inventory", false), Map.entry("command", true), Map.entry("anomaly", true));

    @BeforeAll
    static void boot() {
        ServerHarness.boot();
    }

    private static Collector collector(String id) {
        return DortarenRuntimeProfiler.getCollectorManager().getCollector(id);
    }

    @Test
    void theCollectorsStartAsTheConfigSays() {
        for (Collector c : DortarenRuntimeProfiler.getCollectorManager().getAllCollectors()) {
            boolean enabled = DortarenRuntimeProfiler.getConfig().isCollectorEnabled(c.getId());
            assertEquals(enabled, c.isEnabled(), c.getId());
            // Enabled collectors are expected to be started as well, so both flags must match the
            // config.
            assertEquals(enabled, c.isRunning(), c.getId());
        }
    }

    @Test
    void withoutAFileTheDefaultsAreUsedAndWritten() throws IOException {
        Files.deleteIfExists(FILE);
        assertEquals(DEFAULTS, new JsonConfig().getConfig());
        // The first instance finds no file and writes the defaults; the second reads that written
        // file back and must get the same map.
        assertEquals(DEFAULTS, new JsonConfig().getConfig());
        // Checks the written layout, with a space after the colon, and not only the values.
        assertTrue(Files.readString(FILE).contains("\"pathfinding\": false"));
    }

    @Test
    void theFileOverridesTheDefaultsAndUnknownIdsReadAsDisabled() throws IOException {
        // Only two keys are given, so the other 14 must come from the defaults, and an id found in
        // neither reads as false.
        Files.writeString(FILE, "{\"block\": true, \"tick\": false}");
        JsonConfig config = new JsonConfig();
        Map<String, Boolean> expected = new HashMap<>(DEFAULTS);
        expected.put("block", true);
        expected.put("tick", false);
        assertEquals(expected, config.getConfig());
        assertFalse(config.isCollectorEnabled("ghost"));
    }

    @Test
    void badJsonLeavesTheConfigAsItWas() throws IOException {
        JsonConfig config = new JsonConfig();
        Map<String, Boolean> before = config.getConfig();
        String file = Files.readString(FILE);
        // The truncated value makes the parse fail; both the map and the file must stay as they
        // were.
        config.fromJson("{\"block\": tru");
        assertEquals(before, config.getConfig());
        assertEquals(file, Files.readString(FILE));
    }

    @Test
    void malformedFilesKeepTheDefaults() throws IOException {
        Files.writeString(FILE, "{\"block\": tru");
        assertEquals(DEFAULTS, new JsonConfig().getConfig());
        Path permissions = Path.of("config/malformed-permissions.json");
        Files.writeString(permissions, "{\"commandPermissions\": {\"profiler.list\": 0,}");
        PermissionConfig permissionConfig = new PermissionConfig(permissions);
        permissionConfig.loadConfig();
        // The malformed file is ignored entirely, so profiler.list gets the fallback of 4 rather
        // than the 0 it names.
        assertEquals(4, permissionConfig.getPermissionLevel("profiler.list"));
    }

    @Test
    void aClientConfigUpdateReachesTheCollectors() {
        // The update arrives as a JSON string and must reach both the collectors and the shared
        // config.
        DortarenRuntimeProfiler.getConfigSync().handleClientConfigUpdate("{\"eventbus\": true, \"command\": false}");
        assertTrue(collector("eventbus").isRunning());
        assertFalse(collector("command").isEnabled());
        assertTrue(DortarenRuntimeProfiler.getConfig().isCollectorEnabled("eventbus"));
    }

    @Test
    void aConfigChangeSwitchesTheNamedCollectorsOnlyAndSkipsUnknownIds() {
        CollectorManager manager = DortarenRuntimeProfiler.getCollectorManager();
        boolean tick = collector("tick").isEnabled();
        // Only the named ids are switched. Tick, which is not in the map, keeps its state, and the
        // unknown ghost is passed over without failing the call.
        manager.onConfigChanged(Map.of("threadpool", true, "ghost", true));
        assertTrue(collector("threadpool").isRunning());
        assertEquals(tick, collector("tick").isEnabled());
        manager.onConfigChanged(Map.of("threadpool", false));
        assertFalse(collector("threadpool").isEnabled());
    }

    @Test
    void idsAreInTheModsNamespace() {
        assertEquals("runtime-profiler:x", DortarenRuntimeProfiler.id("x").toString());
    }
}
