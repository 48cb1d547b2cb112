package dev.dortaren.runtime_profiler;

import com.mojang.brigadier.CommandDispatcher;

import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_2168;
import net.minecraft.server.Main;

/**
 * Test helper: boots the mod as the stand-in server does, once per test JVM, in a working directory
 * cleared of what an earlier test class wrote.
 */
public final class ServerHarness {
    private ServerHarness() {
    }

    public static CommandDispatcher<class_2168> boot() {
        clear(Path.of("."));
        return Main.boot();
    }

    public static void clear(Path dir) {
        for (String name : new String[] {"config", "telemetry"}) {
            Path path = dir.resolve(name);
            if (Files.exists(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /**
     * Runs one console line as a source of the given permission level and returns what it printed.
     */
    public static String run(CommandDispatcher<class_2168> dispatcher, int level, String line) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        Main.run(dispatcher, line, new class_2168(level, out), out);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * The events of the given type that the bus delivers while the action runs.
     */
    public static List<TelemetryEvent> capture(String type, Runnable action) {
        List<TelemetryEvent> events = new CopyOnWriteArrayList<>();
        Consumer<TelemetryEvent> subscriber = event -> {
            if (event.getType().equals(type)) {
                events.add(event);
            }
        };
        DortarenRuntimeProfiler.getTelemetryBus().subscribe(subscriber);
        try {
            action.run();
        } finally {
            DortarenRuntimeProfiler.getTelemetryBus().unsubscribe(subscriber);
        }
        return new ArrayList<>(events);
    }
}
