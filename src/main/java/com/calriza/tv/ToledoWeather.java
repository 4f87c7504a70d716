/*
 * Turns forecast JSON into a current temperature and a map of daily WeatherDay values keyed by the
 * response's date strings. url picks coordinates from settings or the defaults. current reports
 * any problem as null, while parse throws JSONException on wrong units, misaligned arrays or no
 * usable days.
 */
package com.calriza.tv;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds Open-Meteo forecast requests and reads their responses. */
final class ToledoWeather {
  static final String URL =
      "https://api.open-meteo.com/v1/forecast?latitude=41.6673&longitude=-83.7225"
          + "&current=temperature_2m"
          + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
          + "&temperature_unit=fahrenheit&timezone=America%2FNew_York&past_days=7&forecast_days=16";

  /**
   * Without a weatherLocation object the fixed URL is used. With one, a missing latitude or
   * longitude falls back to the same defaults, and the timezone becomes auto so dates follow the
   * chosen place.
   */
  static String url() {
    JSONObject location = FamilyLink.settings.optJSONObject("weatherLocation");
    if (location == null) return URL;
    return "https://api.open-meteo.com/v1/forecast?latitude="
        + location.optDouble("latitude", 41.6673) + "&longitude="
        + location.optDouble("longitude", -83.7225)
        + "&current=temperature_2m"
        + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
        + "&temperature_unit=fahrenheit&timezone=auto&past_days=7&forecast_days=16";
  }

  static Integer current(String payload) {
    try {
      JSONObject root = new JSONObject(payload);
      if (!"°F".equals(root.getJSONObject("current_units").getString("temperature_2m"))) return null;
      JSONObject current = root.getJSONObject("current");
      SimpleDateFormat formatter = new SimpleDateFormat(
          "yyyy-MM-dd'T'HH:mm", Locale.US);
      // The time carries no offset, so it is read in the zone the response names. Strict parsing
      // turns a malformed time into an exception, which the catch below reports as null.
      formatter.setTimeZone(TimeZone.getTimeZone(root.optString("timezone", "America/New_York")));
      formatter.setLenient(false);
      long ageMillis = System.currentTimeMillis() - formatter.parse(current.getString("time")).getTime();
      // A reading is accepted only if it is at most 2 hours old and at most 15 minutes ahead of
      // the device clock. For example, one 3 hours old is 10,800,000 ms and is rejected.
      if (ageMillis > 2 * 60 * 60 * 1000L || ageMillis < -15 * 60 * 1000L || current.isNull("temperature_2m")) return null;
      return (int) Math.round(current.getDouble("temperature_2m"));
    } catch (Exception e) {
      return null;
    }
  }

  static Map<String, CalendarData.WeatherDay> parse(String payload) throws JSONException {
    JSONObject root = new JSONObject(payload), d = root.getJSONObject("daily");
    if (!"°F".equals(root.getJSONObject("daily_units").getString("temperature_2m_max"))) {
      throw new JSONException("Unexpected forecast units or timezone");
    }
    JSONArray t = d.getJSONArray("time"), high = d.getJSONArray("temperature_2m_max");
    JSONArray low = d.getJSONArray("temperature_2m_min"), code = d.getJSONArray("weather_code");
    // Day i is built from element i of every array, so all four arrays must have the same length.
    if (t.length() == 0 || high.length() != t.length() || low.length() != t.length() || code.length() != t.length()) {
      throw new JSONException("Incomplete forecast");
    }
    Map<String, CalendarData.WeatherDay> out = new HashMap<>();
    for (int i = 0; i < t.length(); i++) {
      // A day with any null value is skipped rather than failing the whole parse.
      if (high.isNull(i) || low.isNull(i) || code.isNull(i)) continue;
      out.put(t.getString(i), new CalendarData.WeatherDay(
          (int) Math.round(high.getDouble(i)), (int) Math.round(low.getDouble(i)), condition(code.getInt(i))));
    }
    if (out.isEmpty()) throw new JSONException("No forecast values");
    return Collections.unmodifiableMap(out);
  }

  /**
   * Maps the WMO weather codes that Open-Meteo reports to labels, checking in order. For example,
   * 1 gives partly cloudy, 73 Snow and 96 Storm, while a code matching no rule, such as 61, falls
   * through to Rain.
   */
  static String condition(int code) {
    if (code == 0) return "Sunny";
    if (code <= 2) return "Partly cloudy";
    if (code == 3) return "Cloudy";
    if (code == 45 || code == 48) return "Fog";
    if (code >= 95) return "Storm";
    if (code == 71 || code == 73 || code == 75 || code == 77 || code == 85 || code == 86) return "Snow";
    return "Rain";
  }
}
