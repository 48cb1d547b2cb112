/*
 * Launches the server main class in a child JVM inside its own directory, sends it console
 * commands, stops it, and then checks what the run left behind: the two config files, the
 * collector list it printed and the daily telemetry file. The @BeforeAll method does this once and
 * keeps the output lines and the start and stop instants in static fields that the tests read
 * afterwards. A separate test drives JsonFileExporter in this JVM. It checks that the daily file
 * stays one JSON array when a new exporter reopens it and when the file is deleted.
 */
package dev.dortaren.runtime_profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dortaren.runtime_profiler.exporters.JsonFileExporter;
import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the stand-in dedicated server as its own process, as the README does, and stops it. This
 * JVM starts no mod, so the telemetry file of its own working directory is free for an exporter.
 */
class ServerStartTest {
    private static final Path DIR = Path.of("server-start");
    /**
     * The reader thread appends here while the process runs, so the list must tolerate concurrent
     * writes.
     */
    private static final List<String> output = new CopyOnWriteArrayList<>();
    private static Instant started;
    private static Instant stopped;

    @BeforeAll
    static void runServer() throws Exception {
        Files.createDirectories(DIR);
        ServerHarness.clear(DIR);
        // The child uses the same java binary and classpath as this test JVM, and merging stderr
        // into stdout lets the single reader thread see every line.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "net.minecraft.server.Main").directory(DIR.toFile()).redirectErrorStream(true).start();
        // Taken just after launch and used as the lower bound that every event timestamp must
        // respect.
        started = Instant.now();
        // Draining the pipe on its own thread keeps the child from blocking once the output buffer
        // fills.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().forEach(output::add);
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.start();
        try (Writer console = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8)) {
            console.write("profiler list\nprofiler test collectors\n");
            console.flush();
            // Four seconds between the commands and stop gives the periodic resource metrics time
            // to appear two to five times.
            Thread.sleep(4000);
            console.write("stop\n");
        }
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        stopped = Instant.now();
        // Joining lets the output list hold the last lines before the tests read it.
        reader.join(5000);
    }

    @Test
    void startWritesTheConfigFilesAndStartsTheEnabledCollectors() throws IOException {
        JsonObject config = JsonParser.parseString(Files.readString(DIR.resolve("config/runtime-profiler.json"))).getAsJsonObject();
        assertEquals(16, config.size());
        JsonObject permissions = JsonParser.parseString(
                Files.readString(DIR.resolve("config/runtime-profiler-permissions.json"))).getAsJsonObject();
        assertEquals(4, permissions.getAsJsonObject("commandPermissions").get("profiler.list").getAsInt());
        assertEquals(4, permissions.get("defaultPermissionLevel").getAsInt());

        for (String expected : List.of("[ENABLED] Tick Collector (tick)", "[ENABLED] Packet Collector (packet)",
                "[ENABLED] Anomaly Detector (anomaly)", "[DISABLED] Block Collector (block)",
                "[DISABLED] Thread Pool Collector (threadpool)", "[DISABLED] Inventory Collector (inventory)")) {
            // endsWith tolerates whatever prefix the server prints before each listed collector.
            assertTrue(output.stream().anyMatch(line -> line.endsWith(expected)), expected);
        }
    }

    @Test
    void afterStopTheTelemetryFileIsOneJsonArrayOfTheRunsEvents() throws IOException {
        Path file = DIR.resolve("telemetry/telemetry_" + LocalDate.now() + ".json");
        JsonArray events = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        List<String> types = new ArrayList<>();
        List<Instant> metrics = new ArrayList<>();
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            Instant at = Instant.parse(event.get("timestamp").getAsString());
            // Every event must fall between launch and exit, inclusive at both ends.
            assertTrue(!at.isBefore(started) && !at.isAfter(stopped), at.toString());
            types.add(event.get("type").getAsString());
            if (event.get("type").getAsString().equals("unified_resource_metrics")) {
                metrics.add(at);
            }
        }
        // Written by the self-check's simulated ticks.
        assertTrue(types.contains("tick_timing") && types.contains("tick_summary"), types.toString());
        // About once a second, never faster.
        assertTrue(metrics.size() >= 2 && metrics.size() <= 5, metrics.toString());
        // Consecutive metric events must be at least 1000 ms apart; for example, epoch millis 5000
        // then 5999 differ by 999 and fail.
        for (int i = 1; i < metrics.size(); i++) {
            assertTrue(metrics.get(i).toEpochMilli() - metrics.get(i - 1).toEpochMilli() >= 1000, metrics.toString());
        }
    }

    /**
     * Enables the exporter, writes one event with empty data per type, and disables it. It then
     * parses the whole file and returns the types in file order.
     */
    private static List<String> typesAfterExporting(JsonFileExporter exporter, Path file, String... types) throws IOException {
        exporter.enable();
        for (String type : types) {
            exporter.export(new BaseTelemetryEvent(type, Instant.now(), "test", Map.of(), false, null));
        }
        exporter.disable();
        List<String> inFile = new ArrayList<>();
        JsonParser.parseString(Files.readString(file)).getAsJsonArray()
                .forEach(event -> inFile.add(event.getAsJsonObject().get("type").getAsString()));
        return inFile;
    }

    @Test
    void theDailyFileStaysOneJsonArrayWhenReopenedOrMadeAnew() throws IOException {
        // The path is relative to this JVM's working directory, not DIR, so it touches no file
        // from the child's run.
        Path file = Path.of("telemetry/telemetry_" + LocalDate.now() + ".json");
        Files.deleteIfExists(file);
        assertEquals(List.of("a", "b"), typesAfterExporting(new JsonFileExporter(), file, "a", "b"));
        JsonFileExporter restarted = new JsonFileExporter();
        // A second exporter opening an existing file must extend the same array, giving a, b, c
        // rather than a second array.
        assertEquals(List.of("a", "b", "c"), typesAfterExporting(restarted, file, "c"));
        Files.delete(file);
        // With the file deleted, enabling the same exporter again must start a fresh array holding
        // only d.
        assertEquals(List.of("d"), typesAfterExporting(restarted, file, "d"));
    }
}
