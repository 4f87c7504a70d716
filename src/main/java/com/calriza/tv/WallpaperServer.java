/*
 * Serves the day's wallpaper as a PNG over HTTP on port 8765, handling one connection at a time on
 * a daemon thread. start() loads a 64-character hex key from the app's files directory and opens
 * the listening socket. stop() closes the socket and interrupts the worker, and both methods are
 * synchronized because they share the socket and thread fields. For each connection, handle()
 * bounds and parses the request and checks the path, key and size profile. It then uses ui() to
 * run the repository refresh and the renderer on the main thread before compressing and sending
 * the image.
 */
package com.calriza.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class WallpaperServer {
    static final int PORT = 8765;
    private final Context context;
    private final IcsRepository repo;
    private final DashboardView icons;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ServerSocket server;
    private Thread worker;

    WallpaperServer(Context context, IcsRepository repo, DashboardView icons) {
        this.context = context;
        this.repo = repo;
        this.icons = icons;
    }

    /**
     * Does nothing if already running. It returns silently when the key file is missing or
     * unreadable, or when the key is not exactly 64 lowercase hex characters.
     */
    synchronized void start() {
        if (server != null) return;
        File keyFile = new File(context.getFilesDir(), "wallpaper-key.txt");
        final String key;
        try (FileInputStream input = new FileInputStream(keyFile)) {
            // Reading 65 bytes allows a 64-character key plus one trailing newline, which trim
            // removes. An empty file gives read = -1, hence an empty string and a failed match.
            byte[] bytes = new byte[65]; int read = input.read(bytes);
            key = new String(bytes, 0, Math.max(0, read), StandardCharsets.US_ASCII).trim();
        } catch (IOException error) { return; }
        if (!key.matches("[a-f0-9]{64}")) return;
        // A failed bind goes through stop(), so the half-made socket is closed and start() can run
        // again.
        try { server = new ServerSocket(); server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PORT)); }
        catch (IOException error) { stop(); return; }
        final ServerSocket listening = server;
        worker = new Thread(() -> {
            // stop() closes this socket, which makes accept throw and ends the loop. An error from
            // one connection is dropped and the next connection is accepted.
            while (!listening.isClosed()) {
                try (Socket socket = listening.accept()) {
                    socket.setSoTimeout(2500); handle(socket, key);
                } catch (Exception ignored) { /* keep serving */ }
            }
        }, "our-week-wallpaper");
        worker.setDaemon(true); worker.start();
    }

    synchronized void stop() {
        if (server != null) try { server.close(); } catch (IOException ignored) {}
        server = null;
        if (worker != null) worker.interrupt();
        worker = null;
    }

    /**
     * Runs the call on the main thread and blocks the worker for up to 5 seconds. On timeout or
     * failure, the task is cancelled without interrupting it and the error is rethrown, so the
     * connection closes with no response.
     */
    private <T> T ui(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        main.post(task);
        try { return task.get(5, TimeUnit.SECONDS); } catch (Exception error) {
            task.cancel(false); throw error;
        }
    }

    /**
     * Reads up to 4096 bytes per line. trim removes the carriage return of CRLF endings, and end
     * of stream before a newline throws.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < 4096; i++) {
            int value = input.read();
            if (value == -1) throw new IOException("Incomplete request");
            if (value == '\n') return new String(bytes.toByteArray(), StandardCharsets.US_ASCII).trim();
            bytes.write(value);
        }
        throw new IOException("Header too long");
    }

    private void handle(Socket socket, String key) throws Exception {
        InputStream input = socket.getInputStream();
        String[] request = line(input).split(" ");
        int headerBytes = 0;
        // Headers are read and discarded until the blank line, with at most 32 lines and 8192
        // characters in all.
        for (int header = 0; header < 32; header++) {
            String next = line(input); headerBytes += next.length();
            if (headerBytes > 8192) throw new IOException("Too many headers");
            if (next.isEmpty()) break; if (header == 31) throw new IOException("Too many headers");
        }
        // The request line must have exactly a method, a target and a version, and only GET is
        // served.
        if (request.length != 3 || !request[0].equals("GET")) {
            send(socket, 405, "text/plain", new byte[0]); return;
        }
        URI uri = new URI(request[1]);
        Map<String, String> query = new HashMap<>();
        String rawQuery = uri.getRawQuery();
        // Values stay raw, with no percent-decoding. Pairs without '=' or with an empty name are
        // skipped, and a repeated name keeps its last value.
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('='); if (equals > 0)
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        // A wrong path and a wrong key get the same 404.
        if (!uri.getPath().equals("/wallpaper.png") || !authorized(key, query.get("key"))) {
            send(socket, 404, "text/plain", new byte[0]); return;
        }
        // No profile, or "standard", gives 1170 x 2532; any other unlisted name gets 400.
        int width = 1170, height = 2532; String profile = query.get("profile");
        if ("14-pro".equals(profile)) { width = 1179; height = 2556; }
        else if ("pro-max".equals(profile)) { width = 1290; height = 2796; }
        else if ("16-pro".equals(profile)) { width = 1206; height = 2622; }
        else if ("16-pro-max".equals(profile)) { width = 1320; height = 2868; }
        else if ("se".equals(profile)) { width = 750; height = 1334; }
        else if (profile != null && !profile.equals("standard")) {
            send(socket, 400, "text/plain", new byte[0]); return;
        }
        // Starts a refresh, then polls isRefreshing every 200 ms for up to 25 seconds. Rendering
        // uses whatever data is present when the refresh ends or time runs out.
        ui(() -> { repo.refreshForWallpaper(); return null; });
        long deadline = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < deadline && ui(repo::isRefreshing)) Thread.sleep(200);
        final int imageWidth = width, imageHeight = height;
        Bitmap image = ui(() -> {
            Calendar selected = Calendar.getInstance();
            List<CalendarData.CalendarEvent> today = new ArrayList<>();
            String day = CalendarData.key(selected);
            for (CalendarData.CalendarEvent event : repo.events(
                    new CalendarData.DateRange(selected, 0)))
                if (event.date.equals(day)) today.add(event);
            return WallpaperRenderer.render(imageWidth, imageHeight, selected, today,
                    repo.weather(selected), repo.wallpaperDataTime(),
                    repo.wallpaperDataComplete(), icons);
        });
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is recycled even if compression throws.
        try { image.compress(Bitmap.CompressFormat.PNG, 100, png); } finally { image.recycle(); }
        send(socket, 200, "image/png", png.toByteArray());
    }

    /**
     * The format check runs first, so a null or malformed key is rejected before
     * MessageDigest.isEqual compares the bytes.
     */
    static boolean authorized(String expected, String supplied) {
        return supplied != null && supplied.matches("[a-f0-9]{64}")
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                supplied.getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(Socket socket, int status, String type, byte[] body) throws IOException {
        OutputStream output = socket.getOutputStream();
        // Every non-200 status gets the reason text Unavailable. Connection: close matches the
        // worker closing the socket after one response.
        String header = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Unavailable") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\nX-Content-Type-Options: nosniff\r\n\r\n";
        output.write(header.getBytes(StandardCharsets.US_ASCII));
        output.write(body); output.flush();
    }
}
