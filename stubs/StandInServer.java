/*
 * Runs an HTTP server on the loopback address whose handlers share one cached thread pool. song
 * answers any /songs/ name ending in .wav with a three-second generated tone whose pitch follows
 * the name's hash. live streams one-second tone blocks with a sleep between them. status reports
 * the counters that live keeps. The listener count and its peak change only under the object's
 * lock, and live lowers the count in finally however the stream ends. Call start before clients
 * connect; stop closes the server and interrupts any stream still sleeping.
 */
package com.welbelio.songs.lasthits;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the song host and the radio station that the shipped playlist names, on this
 * machine (127.0.0.1:8080 by default). It makes its audio itself, 8 kHz 8-bit mono WAV (64 kbps):
 * GET /songs/NAME.wav  a three-second tone for each song name;
 * GET /live            the station's stream, a tone sent in real time for at most a minute a listener;
 * GET /7.html          the station's status line from its own counters: current listeners, status,
 *                      peak listeners, max listeners, unique listeners, bitrate, stream title.
 * Anything else is 404.
 */
public final class StandInServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    private static final int SONG_SECONDS = 3;
    private static final int LIVE_SECONDS = 60;
    private static final int LIVE_HERTZ = 392;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int maxListeners;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;

    public StandInServer(int port, int maxListeners) throws IOException {
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/songs/", this::song);
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::status);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new StandInServer(port, 32).start();
        System.out.println("Stand-in song host and station on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String streamTitle() {
        return "Hits Radio - Tone " + LIVE_HERTZ + " Hz";
    }

    private void song(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/songs/".length());
        if (!name.endsWith(".wav") || name.contains("/")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        int samples = SAMPLE_RATE * SONG_SECONDS;
        byte[] body = new byte[44 + samples];
        writeHeader(body, samples);
        writeTone(body, 44, samples, 0, 220 + Math.floorMod(name.hashCode(), 440));
        send(exchange, 200, "audio/wav", body);
    }

    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Hits Radio");
            exchange.sendResponseHeaders(200, 0);
            byte[] header = new byte[44];
            writeHeader(header, SAMPLE_RATE * LIVE_SECONDS);
            out.write(header);
            byte[] second = new byte[SAMPLE_RATE];
            for (int s = 0; s < LIVE_SECONDS; s++) {
                writeTone(second, 0, SAMPLE_RATE, s * SAMPLE_RATE, LIVE_HERTZ);
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = listeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + "," + BITRATE_KBPS + "," + streamTitle();
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void writeHeader(byte[] b, int samples) {
        put(b, 0, "RIFF");
        putInt(b, 4, 36 + samples);
        put(b, 8, "WAVEfmt ");
        putInt(b, 16, 16);
        b[20] = 1;  // PCM
        b[22] = 1;  // mono
        putInt(b, 24, SAMPLE_RATE);
        putInt(b, 28, SAMPLE_RATE);
        b[32] = 1;  // block align
        b[34] = 8;  // bits per sample
        put(b, 36, "data");
        putInt(b, 40, samples);
    }

    private static void writeTone(byte[] b, int offset, int count, int first, int hertz) {
        for (int i = 0; i < count; i++) {
            b[offset + i] = (byte)(128 + 60 * Math.sin(2 * Math.PI * hertz * (first + i) / SAMPLE_RATE));
        }
    }

    private static void put(byte[] b, int offset, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, offset, s.length());
    }

    private static void putInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte)(value >> (8 * i));
        }
    }
}
