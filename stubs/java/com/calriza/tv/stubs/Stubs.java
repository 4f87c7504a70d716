package com.calriza.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for every server the app calls, on this machine: one https server on port 443 that
 * answers each host name of stubs/hosts (which -Djdk.net.hosts.file points at 127.0.0.1) with the
 * certificate of -Djavax.net.ssl.trustStore, and the family website's side on plain http.
 * calendars.example serves the files of stubs/data, where @+N stands for the date N days from today.
 */
public final class Stubs {
  public static final int WEBSITE_PORT = Integer.getInteger("stubs.website.port", 8766);
  private final HttpsServer https;
  private final HttpServer website;

  private Stubs(Path uploads, String uploadKey) throws Exception {
    FamilyService family = new FamilyService();
    Map<String, Route> hosts = new HashMap<>();
    hosts.put("family-service.example", family::device);
    hosts.put("api.open-meteo.com", Forecast::handle);
    hosts.put("calendars.example", Stubs::feed);
    hosts.put("p01-caldav.icloud.com", new CalDav(Paths.get("stubs/data/icloud.json"))::handle);
    hosts.put("wallpapers.family.workers.dev", new WallpaperHost(uploads, uploadKey)::handle);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE"); managers.init(keys, password);
    // Under Robolectric, SunJSSE's engine fails on Conscrypt's EC keys, so Conscrypt serves TLS.
    SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt"); tls.init(managers.getKeyManagers(), null, null);
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/", exchange -> {
      try {
        // The handler routes by the Host header alone, with any port removed. Every host answers
        // with the single certificate from the trust store, unlike real separate servers, which
        // each present their own.
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Route handler = hosts.get(host);
        if (handler == null) send(exchange, 404, "text/plain", "Unknown host"); else handler.handle(exchange);
      } catch (Exception e) { send(exchange, 500, "text/plain", String.valueOf(e)); }
    });
    https.start();
    website = HttpServer.create(new InetSocketAddress(loopback, WEBSITE_PORT), 0);
    website.createContext("/", family::website);
    website.start();
  }

  private interface Route { void handle(HttpExchange exchange) throws Exception; }

  private static Stubs running;

  /** Starts the servers once per process; uploads land in that folder, accepted with that key. */
  public static synchronized Stubs start(Path uploads, String uploadKey) throws Exception {
    if (running == null) running = new Stubs(uploads, uploadKey);
    return running;
  }

  private static void feed(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().replaceFirst("^/", "");
    Path file = Paths.get("stubs/data").resolve(name).normalize();
    if (!name.matches("[a-z0-9-]+\\.(ics|json)") || !Files.isRegularFile(file)) { send(exchange, 404, "text/plain", "Not found"); return; }
    boolean ics = name.endsWith(".ics");
    send(exchange, 200, ics ? "text/calendar" : "application/json", dated(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), ics ? "yyyyMMdd" : "yyyy-MM-dd"));
  }

  /** Replaces each @+N or @-N with the date N days from today, in that pattern. */
  static String dated(String text, String pattern) {
    Matcher m = Pattern.compile("@([+-]\\d+)").matcher(text); StringBuffer out = new StringBuffer();
    while (m.find()) {
      Calendar day = Calendar.getInstance(); day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
      m.appendReplacement(out, new SimpleDateFormat(pattern, Locale.US).format(day.getTime()));
    }
    return m.appendTail(out).toString();
  }

  static String body(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  static String bearer(HttpExchange exchange) {
    String value = exchange.getRequestHeaders().getFirst("Authorization");
    return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
  }
}
