package com.calriza.tv.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the forecast service's GET /v1/forecast: the daily weather_code,
 * temperature_2m_max and temperature_2m_min and the current temperature_2m, for the asked
 * latitude, longitude, past_days, forecast_days, timezone (auto: one from the longitude) and
 * temperature_unit. The values come from a seasonal model of the place and the date.
 */
final class Forecast {
  private static final int[] CODES = {0, 1, 2, 3, 45, 61, 63, 71, 80, 95};

  static void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null) for (String pair : raw.split("&")) { String[] p = pair.split("=", 2); query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : ""); }
    if (!exchange.getRequestURI().getPath().equals("/v1/forecast") || !query.containsKey("latitude") || !query.containsKey("longitude")) {
      Stubs.send(exchange, 400, "application/json", "{\"error\":true,\"reason\":\"latitude and longitude required\"}"); return;
    }
    try {
      double latitude = Double.parseDouble(query.get("latitude")), longitude = Double.parseDouble(query.get("longitude"));
      int past = Integer.parseInt(query.getOrDefault("past_days", "0")), days = Integer.parseInt(query.getOrDefault("forecast_days", "7"));
      boolean fahrenheit = "fahrenheit".equals(query.get("temperature_unit"));
      String zone = query.getOrDefault("timezone", "GMT");
      // With auto, the zone becomes a whole-hour Etc/GMT offset rounded from longitude / 15
      // (longitude 100 gives 7, so Etc/GMT-7). The real service instead resolves the coordinates
      // to a named local zone such as Europe/Berlin.
      if (zone.equals("auto")) { long hours = Math.round(longitude / 15); zone = hours == 0 ? "GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours); }
      TimeZone timeZone = TimeZone.getTimeZone(zone);
      SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US), minute = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
      date.setTimeZone(timeZone); minute.setTimeZone(timeZone);
      JSONArray time = new JSONArray(), high = new JSONArray(), low = new JSONArray(), code = new JSONArray();
      Calendar day = Calendar.getInstance(timeZone); day.add(Calendar.DAY_OF_MONTH, -past);
      for (int i = 0; i < past + days; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
        double mean = mean(latitude, day), swing = 3 + Math.abs(Math.sin(seed(latitude, longitude, day))) * 3;
        time.put(date.format(day.getTime())); high.put(unit(mean + swing, fahrenheit)); low.put(unit(mean - swing, fahrenheit));
        code.put(CODES[(int) Math.floor(Math.abs(seed(latitude, longitude, day)) * 7919) % CODES.length]);
      }
      // Now, rounded down to the quarter hour as the service reports it, warmest at 3 PM.
      Calendar now = Calendar.getInstance(timeZone); now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) / 15 * 15);
      double hour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0;
      double current = mean(latitude, now) + 9 * Math.cos((hour - 15) * Math.PI / 12);
      String units = fahrenheit ? "°F" : "°C";
      // The body always carries current and daily with these four fields, whatever daily and
      // current variables the query asks for. It also lacks the service's other top-level fields
      // such as elevation and utc_offset_seconds. The real service returns only the variables
      // requested.
      JSONObject body = new JSONObject().put("latitude", latitude).put("longitude", longitude).put("timezone", timeZone.getID())
          .put("current_units", new JSONObject().put("time", "iso8601").put("temperature_2m", units))
          .put("current", new JSONObject().put("time", minute.format(now.getTime())).put("temperature_2m", unit(current, fahrenheit)))
          .put("daily_units", new JSONObject().put("time", "iso8601").put("weather_code", "wmo code").put("temperature_2m_max", units).put("temperature_2m_min", units))
          .put("daily", new JSONObject().put("time", time).put("weather_code", code).put("temperature_2m_max", high).put("temperature_2m_min", low));
      Stubs.send(exchange, 200, "application/json", body.toString());
    } catch (NumberFormatException | JSONException e) {
      Stubs.send(exchange, 400, "application/json", "{\"error\":true,\"reason\":\"invalid parameters\"}");
    }
  }

  /** A day's mean temperature in °C: colder toward the poles and in each hemisphere's winter. */
  private static double mean(double latitude, Calendar day) {
    double season = Math.cos(2 * Math.PI * (day.get(Calendar.DAY_OF_YEAR) - 200) / 365.0) * Math.signum(latitude);
    return 27 - Math.abs(latitude) * 0.4 + season * Math.abs(latitude) * 0.3;
  }

  private static double seed(double latitude, double longitude, Calendar day) {
    return Math.sin(latitude * 12.9898 + longitude * 78.233 + day.get(Calendar.YEAR) * 37.719 + day.get(Calendar.DAY_OF_YEAR) * 4.1414) * 43758.5453;
  }

  private static double unit(double celsius, boolean fahrenheit) {
    return Math.round((fahrenheit ? celsius * 9 / 5 + 32 : celsius) * 10) / 10.0;
  }
}
