/*
 * Checks delivery on the booted server's shared telemetry bus: subscribing and unsubscribing,
 * stopping and starting, and isolating a failing exporter. Test events use types beginning with
 * bus-, which sets them apart from the server's own traffic on the same bus.
 */
package dev.dortaren.runtime_profiler.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;
import dev.dortaren.runtime_profiler.exporters.InMemoryExporter;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TelemetryBusTest {
    private static TelemetryBus bus;

    @BeforeAll
    static void boot() {
        ServerHarness.boot();
        bus = DortarenRuntimeProfiler.getTelemetryBus();
    }

    private static TelemetryEvent event(String type) {
        return new BaseTelemetryEvent(type, Instant.now(), "test", Map.of(), false, null);
    }

    private static List<String> received(String type) {
        // Publishes one event of the given type and returns the types that ServerHarness.capture
        // recorded for it.
        return ServerHarness.capture(type, () -> bus.publish(event(type))).stream().map(TelemetryEvent::getType).toList();
    }

    @Test
    void subscribersReceiveEventsUntilTheyUnsubscribe() {
        List<String> types = new CopyOnWriteArrayList<>();
        Consumer<TelemetryEvent> subscriber = event -> types.add(event.getType());
        bus.subscribe(subscriber);
        bus.publish(event("bus-1"));
        bus.unsubscribe(subscriber);
        bus.publish(event("bus-2"));
        // The filter drops server events that reached the subscriber while it was registered.
        assertEquals(List.of("bus-1"), types.stream().filter(type -> type.startsWith("bus-")).toList());
    }

    @Test
    void nothingIsDeliveredWhileTheBusIsStopped() {
        bus.stop();
        try {
            assertEquals(List.of(), received("bus-stopped"));
        } finally {
            // Restarted in finally so a failed assertion does not leave the shared bus stopped;
            // the check after it shows that delivery resumes.
            bus.start();
        }
        assertEquals(List.of("bus-started"), received("bus-started"));
    }

    @Test
    void aFailingExporterStopsNeitherTheOtherExportersNorTheSubscribers() {
        InMemoryExporter failing = new InMemoryExporter() {
            @Override
            public void export(TelemetryEvent event) {
                // Every export throws, so publishing must go on to the next exporter and to the
                // subscribers.
                throw new IllegalStateException("disk full");
            }
        };
        InMemoryExporter working = new InMemoryExporter();
        failing.enable();
        working.enable();
        bus.registerExporter(failing);
        bus.registerExporter(working);
        try {
            assertEquals(List.of("bus-failing"), received("bus-failing"));
            assertEquals(List.of("bus-failing"), working.getEvents().stream().map(TelemetryEvent::getType)
                    .filter("bus-failing"::equals).toList());
        } finally {
            // Both are removed so neither stays on the shared bus for later tests.
            bus.unregisterExporter(failing);
            bus.unregisterExporter(working);
        }
    }
}
