/*
 * Streams telemetry events to a TCP endpoint as UTF-8 JSON, one event per line, flushing after
 * each. enable opens the connection. Export and disable are synchronized on the instance, and
 * export reconnects when the connection is down. Counters record the events attempted while
 * connected and how many of those failed to send.
 */
package dev.dortaren.runtime_profiler.exporters;

import dev.dortaren.runtime_profiler.telemetry.TelemetryEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketExporter implements Exporter {
    private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");
    
    private final String host;
    private final int port;
    private volatile boolean enabled;
    /**
     * connect replaces the socket and the stream together, and disconnect sets both to null
     * together.
     */
    private Socket socket;
    private OutputStream outputStream;
    private final AtomicLong eventCount;
    private final AtomicLong failedEvents;
    /**
     * Changed only by connect and disconnect; export checks it together with enabled before
     * writing.
     */
    private volatile boolean connected;
    
    public SocketExporter(String host, int port) {
        this.host = host;
        this.port = port;
        this.enabled = false;
        this.eventCount = new AtomicLong(0);
        this.failedEvents = new AtomicLong(0);
        this.connected = false;
    }
    
    @Override
    public String getId() {
        return "socket";
    }
    
    @Override
    public String getName() {
        return "Socket Exporter";
    }
    
    @Override
    public String getDescription() {
        return "Sends telemetry events to a remote socket endpoint";
    }
    
    @Override
    public void enable() {
        if (!enabled) {
            enabled = true;
            // enabled stays true even if connecting fails. Each export then tries to connect again
            // and is dropped without being counted while that fails.
            connect();
            LOGGER.info("Socket Exporter enabled to {}:{}", host, port);
        }
    }
    
    @Override
    public synchronized void disable() {
        if (enabled) {
            enabled = false;
            disconnect();
            LOGGER.info("Socket Exporter disabled. Total events: {}, Failed: {}", 
                eventCount.get(), failedEvents.get());
        }
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public synchronized void export(TelemetryEvent event) {
        // Without a connection, a reconnect is tried first; the event is skipped if it fails.
        if (enabled && !connected) {
            connect();
        }
        if (!enabled || !connected) {
            return;
        }
        
        // Counted before the write, so eventCount includes failed sends. For example, 10 exports
        // with one IOException give eventCount 10 and failedEvents 1.
        eventCount.incrementAndGet();
        
        try {
            // A newline separates one event from the next in the stream.
            String json = event.toJson() + "\n";
            outputStream.write(json.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (IOException e) {
            failedEvents.incrementAndGet();
            LOGGER.error("Failed to send event to socket", e);
            // Makes one reconnect attempt; a later export tries again if it fails. The event that
            // failed is not resent.
            disconnect();
            connect();
        }
    }
    
    @Override
    public void flush() {
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                LOGGER.error("Failed to flush socket", e);
            }
        }
    }
    
    @Override
    public void shutdown() {
        // disable closes the stream and the socket and logs the final counters.
        disable();
        LOGGER.info("Socket Exporter shutdown complete");
    }
    
    /**
     * Blocks until the connection succeeds or fails; on failure connected is false, and the next
     * export tries again.
     */
    private void connect() {
        try {
            socket = new Socket(host, port);
            outputStream = socket.getOutputStream();
            connected = true;
            LOGGER.debug("Connected to socket {}:{}", host, port);
        } catch (IOException e) {
            LOGGER.error("Failed to connect to socket {}:{}", host, port, e);
            connected = false;
        }
    }
    
    private void disconnect() {
        // Cleared first, so export stops writing even if closing throws.
        connected = false;
        try {
            if (outputStream != null) {
                // Closing a socket's output stream also closes the socket, so the second close has
                // no further effect.
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            LOGGER.error("Failed to close socket", e);
        } finally {
            // Both references are dropped even when a close fails, so connect always assigns new
            // ones.
            outputStream = null;
            socket = null;
        }
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    public long getEventCount() {
        return eventCount.get();
    }
    
    public long getFailedEvents() {
        return failedEvents.get();
    }
}
