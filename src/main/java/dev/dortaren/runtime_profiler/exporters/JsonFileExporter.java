/*
 * Appends telemetry events to a file named by the current local date under a relative telemetry
 * directory, keeping each file a single JSON array with one event per line. The first export after
 * enable opens that day's file; if the file already exists, it reopens it and extends its array.
 * The writer is closed, ending the array with ']', on disable or once 24 hours have passed since
 * the file was opened. Export and disable are synchronized on the instance, and buffered output is
 * written every 100th event, on flush and on close.
 */
package dev.dortaren.runtime_profiler.exporters;

import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFileExporter implements Exporter {
    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");
    private static final String OUTPUT_DIR = "telemetry";
    
    private final DateTimeFormatter fileNameFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private final DateTimeFormatter timestampFormatter = DateTimeFormatter.ISO_INSTANT;
    
    private Path currentFile;
    private BufferedWriter writer;
    private volatile boolean enabled = false;
    private final AtomicLong eventCount = new AtomicLong(0);
    /**
     * Tells export whether the next event needs a leading comma; openWriter sets it from the
     * file's existing size.
     */
    private boolean fileHasEvents = false;
    private long lastFileRotation = 0;
    
    @Override
    public String getId() {
        return "json_file";
    }
    
    @Override
    public String getName() {
        return "JSON File Exporter";
    }
    
    @Override
    public String getDescription() {
        return "Exports telemetry events to daily JSON files";
    }
    
    @Override
    public void enable() {
        if (!enabled) {
            enabled = true;
            // Because lastFileRotation starts at 0, the first enable also starts the rotation
            // clock; the file itself is opened by the first export.
            ensureOutputDirectory();
            rotateFileIfNeeded();
            LOGGER.info("JSON File Exporter enabled");
        }
    }
    
    @Override
    public synchronized void disable() {
        if (enabled) {
            enabled = false;
            closeWriter();
            LOGGER.info("JSON File Exporter disabled");
        }
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public synchronized void export(TelemetryEvent event) {
        if (!enabled) {
            return;
        }
        
        // Must run before the writer check, so that an expired file is closed and the current
        // date's file is opened in its place.
        rotateFileIfNeeded();
        
        try {
            if (writer == null) {
                openWriter();
            }
            
            // Every event except the first in its file is preceded by a comma.
            if (fileHasEvents) {
                writer.write(",");
            }
            
            writer.write(event.toJson());
            writer.newLine();
            fileHasEvents = true;
            
            eventCount.incrementAndGet();
            
            // The counter covers the whole lifetime, not one file, so the 100th, 200th and later
            // events force a flush whichever file they land in.
            if (eventCount.get() % 100 == 0) {
                writer.flush();
            }
            
        } catch (IOException e) {
            LOGGER.error("Failed to write event to file", e);
        }
    }
    
    @Override
    public void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                LOGGER.error("Failed to flush file writer", e);
            }
        }
    }
    
    @Override
    public void shutdown() {
        disable();
        LOGGER.info("JSON File Exporter shutdown complete. Total events exported: {}", eventCount.get());
    }
    
    private void ensureOutputDirectory() {
        try {
            Path outputDir = Paths.get(OUTPUT_DIR);
            if (!Files.exists(outputDir)) {
                Files.createDirectories(outputDir);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to create output directory", e);
        }
    }
    
    private void rotateFileIfNeeded() {
        long currentTime = System.currentTimeMillis();
        // 86400000 ms is 24 hours. Since openWriter restarts this clock, a file is closed 24 hours
        // after it was opened, and the next export opens the file for whatever the date is then.
        if (currentTime - lastFileRotation > 86400000) {
            closeWriter();
            lastFileRotation = currentTime;
        }
    }
    
    private void openWriter() throws IOException {
        String fileName = "telemetry_" + LocalDateTime.now().format(fileNameFormatter) + ".json";
        currentFile = Paths.get(OUTPUT_DIR, fileName);
        
        // A file closed earlier ends with "]"; that bracket is cut so new events continue its array.
        long size;
        // Mode "rw" creates the file when it is absent, which gives size 0.
        try (RandomAccessFile file = new RandomAccessFile(currentFile.toFile(), "rw")) {
            size = file.length();
            if (size > 0) {
                file.seek(size - 1);
                if (file.read() == ']') {
                    file.setLength(--size);
                }
            }
        }
        writer = Files.newBufferedWriter(currentFile, 
            StandardOpenOption.CREATE, 
            StandardOpenOption.APPEND);
        
        // The opening bracket is written only into an empty file.
        if (size == 0) {
            writer.write("[");
        }
        // The size after the cut decides the comma. For example, a closed file holding just []
        // shrinks to 1 byte, so no comma is written; a file with an event in it stays above 1
        // byte, so the next event starts with a comma.
        fileHasEvents = size > 1;
        
        lastFileRotation = System.currentTimeMillis();
    }
    
    private void closeWriter() {
        if (writer != null) {
            try {
                // Ends the array so the closed file is valid JSON; openWriter removes this bracket
                // when the same file is reopened.
                writer.write("]");
                writer.close();
                LOGGER.debug("Closed telemetry file: {}", currentFile);
            } catch (IOException e) {
                LOGGER.error("Failed to close file writer", e);
            } finally {
                // Cleared even when closing fails, so the next export opens a new writer.
                writer = null;
            }
        }
    }
    
    public long getEventCount() {
        return eventCount.get();
    }
}
