/*
 * Stand-in for the stations' servers, which can't be had: a small HTTP server on localhost.
 * It serves a live stream (/stream, a generated tone as audio/wav), the stream's Shoutcast v1
 * status page (/7.html: "listeners,status,peak,max,unique,bitrate,songtitle"), generated audio
 * files (/audio/NAME.wav) and the playlist and feed files in stubs/www. The port is the system
 * property station.port (default 8765), which the stations' arrays name.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves every path through one handler on a cached pool of daemon threads bound to the loopback
 * address; the listener counters and address set shared across requests feed the /7.html status
 * line, and tone builds each WAV body in memory.
 */
public final class StationServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static HttpServer server;
    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final Set<String> uniqueListeners = new HashSet<>();

    private StationServer() {
    }

    public static int port() {
        return Integer.getInteger("station.port", 8765);
    }

    /**
     * Starts the server once per JVM. A port that is already taken is taken to be served by
     * another copy of this stand-in.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        } catch (BindException e) {
            System.err.println("StationServer: port " + port() + " already served");
            return;
        }
        server.createContext("/", StationServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StationServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                String client = exchange.getRemoteAddress().getAddress().getHostAddress();
                synchronized (uniqueListeners) {
                    uniqueListeners.add(client);
                }
                peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
                try {
                    // Unlike a live Shoutcast stream, which keeps sending, each request gets a
                    // two-second tone and then the connection closes.
                    send(exchange, 200, "audio/wav", tone(2));
                } finally {
                    listeners.decrementAndGet();
                }
            } else if (path.equals("/7.html")) {
                int unique;
                synchronized (uniqueListeners) {
                    unique = uniqueListeners.size();
                }
                // The status field is always 1, and the bitrate, 8000 × 16 / 1000 = 128, is in
                // kbit/s as the v1 page gives it.
                String status = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + "," + unique
                        + "," + (SAMPLE_RATE * 16 / 1000) + "," + System.getProperty("station.songtitle", "Tone 440 Hz");
                send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                send(exchange, 200, "audio/wav", tone(1));
            } else {
                File file = new File(System.getProperty("station.www", "stubs/www"), path);
                if (file.isFile()) {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        return name.endsWith(".rss") ? "application/rss+xml" : "application/octet-stream";
    }

    /**
     * Writes a one-second tone to each file named: the build makes the app's audio assets so.
     */
    public static void main(String[] args) throws IOException {
        for (String name : args) {
            File file = new File(name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), tone(1));
        }
    }

    /**
     * A 440 Hz tone as 16-bit mono PCM WAV.
     */
    static byte[] tone(int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 36 + samples * 2, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, 1, 2);
        writeLe(out, SAMPLE_RATE, 4);
        writeLe(out, SAMPLE_RATE * 2, 4);
        writeLe(out, 2, 2);
        writeLe(out, 16, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeLe(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)), 2);
        }
        return out.toByteArray();
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
