/*
 * Tests SocketExporter against a loopback listener and tests the bound on InMemoryExporter. Events
 * are built with a fixed instant and the source test. Their JSON can therefore be compared exactly
 * and told apart from what the running server publishes on the same bus.
 */
package dev.dortaren.runtime_profiler.exporters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;
import dev.dortaren.runtime_profiler.telemetry.BaseTelemetryEvent;
import dev.dortaren.runtime_profiler.telemetry.TelemetryBus;
import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExportersTest {
    private static final Instant AT = Instant.parse("2026-01-02T03:04:05Z");

    @BeforeAll
    static void boot() {
        ServerHarness.boot();
    }

    private static TelemetryEvent event(String type) {
        return new BaseTelemetryEvent(type, AT, "test", Map.of("n", 1), false, null);
    }

    @Test
    void socketExporterOnTheBusSendsOneJsonLinePerEvent() throws Exception {
        TelemetryBus bus = DortarenRuntimeProfiler.getTelemetryBus();
        // Port 0 lets the system pick a free port, and the listener is bound to loopback only.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketExporter exporter = new SocketExporter("127.0.0.1", listener.getLocalPort());
            exporter.enable();
            bus.registerExporter(exporter);
            // accept has no timeout here, so the exporter is expected to connect once it is
            // enabled and registered, before any event is sent.
            try (Socket peer = listener.accept()) {
                bus.publish(event("first"));
                bus.publish(new BaseTelemetryEvent("second", AT, "test", Map.of(), true, "spike"));
                BufferedReader lines = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
                List<JsonObject> ours = new ArrayList<>();
                // The bus also carries the server's own events, so lines from other sources are
                // skipped until two of ours have arrived.
                while (ours.size() < 2) {
                    JsonObject json = JsonParser.parseString(lines.readLine()).getAsJsonObject();
                    if (json.get("source").getAsString().equals("test")) {
                        ours.add(json);
                    }
                }
                // Parsed trees are compared, so key order and spacing do not matter; only names
                // and values do.
                assertEquals(JsonParser.parseString("{\"type\":\"first\",\"timestamp\":\"2026-01-02T03:04:05Z\",\"source\":\"test\","
                        + "\"data\":{\"n\":1},\"is_anomaly\":false,\"anomaly_type\":null}"), ours.get(0));
                assertEquals("spike", ours.get(1).get("anomaly_type").getAsString());
            } finally {
                // Unregistering before shutdown keeps later publishes on the shared bus away from
                // this exporter.
                bus.unregisterExporter(exporter);
                exporter.shutdown();
            }
        }
    }

    @Test
    void socketExporterDropsEventsWhileNothingListensAndReconnectsOnceAPeerDoes() throws Exception {
        int port;
        // Opening and closing a listener yields a port that was free and now has nobody listening
        // on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        SocketExporter exporter = new SocketExporter("127.0.0.1", port);
        exporter.enable();
        exporter.export(event("dropped"));
        assertFalse(exporter.isConnected());
        // The event exported while unconnected is dropped and not counted; the later read shows it
        // was not queued either.
        assertEquals(0, exporter.getEventCount());
        try (ServerSocket listener = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            // Makes accept fail after five seconds instead of hanging if the exporter never
            // reconnects.
            listener.setSoTimeout(5000);
            exporter.export(event("sent"));
            try (Socket peer = listener.accept()) {
                String line = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8)).readLine();
                assertEquals("sent", JsonParser.parseString(line).getAsJsonObject().get("type").getAsString());
            }
        } finally {
            exporter.shutdown();
        }
    }

    @Test
    void inMemoryExporterKeepsTheNewestEventsUpToItsBound() {
        // With capacity 3, the export before enable is ignored. Then a to e arrive and the oldest
        // two are dropped, leaving c, d, e and a dropped count of 5 - 3 = 2.
        InMemoryExporter exporter = new InMemoryExporter(3);
        exporter.export(event("before-enable"));
        exporter.enable();
        for (String type : new String[] {"a", "b", "c", "d", "e"}) {
            exporter.export(event(type));
        }
        assertEquals(List.of("c", "d", "e"), exporter.getEvents().stream().map(TelemetryEvent::getType).toList());
        assertEquals(2, exporter.getDroppedEvents());
    }
}
