/*
 * Runs profiler subcommands through the harness dispatcher and checks their text replies against
 * the live collectors and against config/runtime-profiler.json, which enable, disable and toggle
 * are expected to rewrite. All tests share one booted server, so a change made by one test, such
 * as reload turning inventory on, is still there for the next. The tests therefore compare against
 * state they read or set themselves, not against fixed defaults.
 */
package dev.dortaren.runtime_profiler.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;
import dev.dortaren.runtime_profiler.collectors.Collector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_2168;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfilerCommandTest {
    private static final Path CONFIG = Path.of("config/runtime-profiler.json");
    private static CommandDispatcher<class_2168> dispatcher;

    @BeforeAll
    static void boot() {
        dispatcher = ServerHarness.boot();
    }

    private static String run(String line) {
        // Level 4 is the highest level the tests use, so these runs exercise the commands rather
        // than the permission levels.
        return ServerHarness.run(dispatcher, 4, line);
    }

    private static Collector collector(String id) {
        return DortarenRuntimeProfiler.getCollectorManager().getCollector(id);
    }

    /**
     * Reads the file from disk on each call, so it shows what the command saved rather than what
     * is in memory; an id missing from the file gives null from get and fails with a
     * NullPointerException.
     */
    private static boolean savedState(String id) throws IOException {
        JsonObject saved = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        return saved.get(id).getAsBoolean();
    }

    @Test
    void helpListsTheCommandsAndCollectors() {
        String out = run("/profiler help");
        assertTrue(out.contains("/profiler toggle <collector>"), out);
        assertTrue(out.contains("anomaly - Performance anomaly detection"), out);
    }

    @Test
    void listShowsEachCollectorWithItsLiveState() {
        String out = run("profiler list");
        for (Collector c : DortarenRuntimeProfiler.getCollectorManager().getAllCollectors()) {
            String status = c.isEnabled() ? "[ENABLED]" : "[DISABLED]";
            assertTrue(out.contains(status + " " + c.getName() + " (" + c.getId() + ")"), out);
        }
        // One header line plus one line per collector gives 1 + 16 = 17.
        assertEquals(17, out.lines().count(), out);
    }

    @Test
    void enableDisableAndToggleSwitchTheCollectorAndKeepItInTheConfigFile() throws IOException {
        assertEquals("Enabled collector: Redstone Collector\n", run("profiler enable redstone"));
        assertTrue(collector("redstone").isRunning());
        assertTrue(savedState("redstone"));

        // A quoted id becomes a quoted token, which no literal matches but the collector argument
        // takes, so it is handled like the bare word.
        assertEquals("Disabled collector: Redstone Collector\n", run("profiler disable \"redstone\""));
        assertFalse(collector("redstone").isEnabled());
        assertFalse(savedState("redstone"));

        // Starting from disabled, the first toggle turns redstone on and the second turns it off
        // again, and each switch must be saved.
        run("profiler toggle redstone");
        assertTrue(collector("redstone").isRunning());
        assertTrue(savedState("redstone"));
        run("profiler toggle redstone");
        assertFalse(collector("redstone").isEnabled());
        assertFalse(savedState("redstone"));
    }

    @Test
    void anUnknownIdIsReportedAndChangesNothing() throws IOException {
        String before = Files.readString(CONFIG);
        for (String verb : new String[] {"enable", "disable", "toggle"}) {
            assertEquals("[error] Collector not found: nope\n", run("profiler " + verb + " nope"));
        }
        // The unchanged file shows that a failed lookup saves nothing, and the null lookup below
        // shows that no collector named nope was created.
        assertEquals(before, Files.readString(CONFIG));
        assertEquals(null, collector("nope"));
    }

    @Test
    void reloadMakesTheCollectorsFollowTheEditedFile() throws IOException {
        JsonObject edited = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        // The file is edited directly, bypassing the commands, so only reload can bring these
        // values into the collectors.
        edited.addProperty("inventory", true);
        edited.addProperty("worldgen", false);
        Files.writeString(CONFIG, edited.toString());

        assertEquals("Config reloaded successfully\n", run("profiler reload"));
        assertTrue(collector("inventory").isRunning());
        assertFalse(collector("worldgen").isEnabled());
    }

    @Test
    void metricsReportsTheRunningEngine() {
        String out = run("profiler metrics");
        assertTrue(out.startsWith("ResourceEngine Metrics:\n  Status: Running\n"), out);
    }

    private static Map<String, Boolean> runningStates() {
        return DortarenRuntimeProfiler.getCollectorManager().getAllCollectors().stream()
                .collect(Collectors.toMap(Collector::getId, Collector::isRunning));
    }

    @Test
    void testCollectorsRunsAllSixChecksAndLeavesEachCollectorAsItWas() {
        Map<String, Boolean> before = runningStates();
        String out = run("profiler test collectors");
        // Comparing the whole id-to-running map before and after shows the self-test leaves every
        // collector as it found it.
        assertEquals(before, runningStates());
        for (int i = 1; i <= 6; i++) {
            assertTrue(out.contains("Test " + i + ": "), out);
        }
        // Splitting gives one more piece than there are matches, hence the minus one: two matches
        // give three pieces. The -1 limit keeps a trailing empty piece, so a match at the very end
        // still counts. There is one check per collector, which gives 16.
        assertEquals(16, out.split(": toggle OK", -1).length - 1, out);
        assertEquals(16, out.split(": config state OK", -1).length - 1, out);
        assertTrue(out.contains("  - JSON export OK\n") && out.contains("  - Config reload OK\n"), out);
        assertTrue(out.endsWith("  - ResourceEngine metrics OK\nAll tests completed!\n"), out);
        assertFalse(out.contains("[error]"), out);
    }

    @Test
    void enableAndDisableSuggestTheCollectorIds() {
        Set<String> ids = DortarenRuntimeProfiler.getCollectorManager().getAllCollectors().stream()
                .map(Collector::getId).collect(Collectors.toSet());
        assertEquals(16, ids.size());
        for (String verb : new String[] {"enable", "disable"}) {
            // A trailing tab asks the harness for suggestions for the empty word after the verb,
            // which should be every collector id.
            String out = run("profiler " + verb + " \t").strip();
            assertTrue(out.startsWith("Suggestions: "), out);
            assertEquals(ids, Set.copyOf(Arrays.asList(out.substring("Suggestions: ".length()).split(" "))));
        }
        // For the partial word en, only literals starting with it are offered, so of the
        // subcommands only enable is expected.
        assertEquals("Suggestions: enable\n", run("/profiler en\t"));
    }
}
