package com.calriza.tv.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the family service at FamilyLink.SERVER and for the family website's side of it.
 * The device API (GET /api/device/settings, POST /api/device/register, POST
 * /api/device/bootstrap) knows each TV by its bearer token. On the website a person pairs a TV with
 * the code it shows (POST /pair) or removes the paired TVs (DELETE /pair), and reads or replaces
 * the family's settings (/settings) and iCloud connections (/connections: id, name, url,
 * "user:password" credential, person).
 */
final class FamilyService {
  private static final class Device { String code; long expires; boolean paired; }
  private final Map<String, Device> devices = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  /** The family's settings, null until a paired TV seeds them. */
  private JSONObject settings;
  private JSONArray connections = new JSONArray();

  synchronized void device(HttpExchange exchange) throws IOException {
    String token = Stubs.bearer(exchange), route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    if (token == null || !token.matches("[a-f0-9]{64}")) { Stubs.send(exchange, 401, "text/plain", "Unauthorized"); return; }
    Device device = devices.get(token);
    try {
      if (route.equals("GET /api/device/settings")) {
        if (device == null) Stubs.send(exchange, 404, "application/json", "{}");
        else if (!device.paired) json(exchange, new JSONObject().put("paired", false).put("code", device.code).put("expires", device.expires));
        else json(exchange, new JSONObject().put("paired", true).put("settings", settings == null ? JSONObject.NULL : settings).put("connections", connections));
      } else if (route.equals("POST /api/device/register")) {
        if (!token.equals(new JSONObject(Stubs.body(exchange)).optString("token"))) { Stubs.send(exchange, 400, "text/plain", "Token mismatch"); return; }
        device = new Device(); device.code = String.format(Locale.US, "%06d", random.nextInt(1_000_000)); device.expires = System.currentTimeMillis() + 10 * 60_000;
        devices.put(token, device);
        json(exchange, new JSONObject().put("code", device.code).put("expires", device.expires));
      } else if (route.equals("POST /api/device/bootstrap")) {
        if (device == null || !device.paired) { Stubs.send(exchange, 403, "text/plain", "Not paired"); return; }
        JSONObject seed = new JSONObject(Stubs.body(exchange));
        if (settings == null) settings = seed;
        json(exchange, new JSONObject().put("ok", true));
      } else Stubs.send(exchange, 404, "text/plain", "Not found");
    } catch (JSONException e) { Stubs.send(exchange, 400, "text/plain", e.getMessage()); }
  }

  synchronized void website(HttpExchange exchange) throws IOException {
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    try {
      if (route.equals("POST /pair")) {
        String code = Stubs.body(exchange).trim();
        for (Device device : devices.values()) if (!device.paired && code.equals(device.code) && device.expires >= System.currentTimeMillis()) {
          device.paired = true; device.code = null; Stubs.send(exchange, 200, "text/plain", "Paired\n"); return;
        }
        Stubs.send(exchange, 404, "text/plain", "No TV shows that code\n");
      } else if (route.equals("DELETE /pair")) {
        devices.values().removeIf(device -> device.paired); Stubs.send(exchange, 200, "text/plain", "Removed\n");
      } else if (route.equals("GET /settings")) {
        if (settings == null) Stubs.send(exchange, 404, "text/plain", "No settings yet\n"); else json(exchange, settings);
      } else if (route.equals("PUT /settings")) {
        settings = new JSONObject(Stubs.body(exchange)); Stubs.send(exchange, 200, "text/plain", "Saved\n");
      } else if (route.equals("GET /connections")) {
        Stubs.send(exchange, 200, "application/json", connections.toString(2));
      } else if (route.equals("PUT /connections")) {
        JSONArray value = new JSONArray(Stubs.body(exchange));
        for (int i = 0; i < value.length(); i++) for (String key : new String[] {"id", "name", "url", "credential"}) value.getJSONObject(i).getString(key);
        connections = value; Stubs.send(exchange, 200, "text/plain", "Saved\n");
      } else Stubs.send(exchange, 404, "text/plain", "Not found\n");
    } catch (JSONException e) { Stubs.send(exchange, 400, "text/plain", e.getMessage() + "\n"); }
  }

  private static void json(HttpExchange exchange, JSONObject value) throws IOException {
    Stubs.send(exchange, 200, "application/json", value.toString());
  }
}
