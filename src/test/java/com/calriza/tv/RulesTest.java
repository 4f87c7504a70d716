/*
 * Runs plain JUnit with no Robolectric runner and builds every input inline: a five-game schedule,
 * two-day forecasts from forecast(), hand-picked minutes and dates, and literal URLs and keys.
 * FamilyLink settings are shared static state, so the weather test applies them itself before each
 * url() check.
 */
package com.calriza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on: schedules, forecasts, times, ranges and allowed hosts. */
public class RulesTest {
  @Test public void footballScheduleSkipsKeepsAndTimesGames() throws Exception {
    // Game times without a zone suffix are read in the default zone, so it is fixed here; the "CT"
    // game is read in Chicago time instead.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    String json = "{\"games\": ["
        + "{\"date\": \"2026-09-05T00:00:00\", \"time\": \"7:30 PM CT\", \"locationIndicator\": \"A\", \"opponent\": {\"title\": \"Penn State\"}},"
        + "{\"date\": \"2026-09-12T00:00:00\", \"time\": \"Noon\", \"opponent\": {\"title\": \"Boston College\"}},"
        + "{\"date\": \"2026-09-19T00:00:00\", \"time\": \"TBA\", \"eventName\": \"Big Ten Championship Game\"},"
        + "{\"date\": \"2026-09-26T00:00:00\", \"time\": \"3:30 PM\", \"gameCalendarExclude\": true, \"opponent\": {\"title\": \"X\"}},"
        + "{\"date\": \"2026-10-03T00:00:00\", \"time\": \"3:30 PM\", \"gameStateDisplay\": \"CANCELED\", \"opponent\": {\"title\": \"Y\"}}]}";
    // Of the five games, the one marked gameCalendarExclude and the canceled one are dropped,
    // leaving 3.
    List<IcsParser.ParsedEvent> games = new FootballScheduleParser().parse(json, "FSU");
    assertEquals(3, games.size());
    // Location "A" gives "@" and an abbreviated opponent; 7:30 PM CT is 19:30 in Chicago.
    assertEquals("FSU @ PSU", games.get(0).title); assertEquals(Support.at("America/Chicago", "2026-09-05 19:30"), games.get(0).start);
    assertEquals("FSU vs BC", games.get(1).title); assertEquals(Support.at("America/New_York", "2026-09-12 12:00"), games.get(1).start);
    // A "TBA" time gives an all-day event at local midnight, and the championship name is
    // shortened.
    assertEquals("FSU vs B1G title", games.get(2).title); assertTrue(games.get(2).allDay); assertEquals(Support.at("America/New_York", "2026-09-19 00:00"), games.get(2).start);
    // Text with no clock time yields null, while a clock time with minute 75 throws.
    assertNull(FootballScheduleParser.kickoff("2026-09-05", "after the game"));
    assertThrows(IOException.class, () -> FootballScheduleParser.kickoff("2026-09-05", "13:75 PM"));
  }

  /**
   * Two days, 2026-12-16 and 2026-12-17, with weather codes 3 and 95 and fixed lows; each case
   * picks the unit, the time of the current reading and the highs array.
   */
  private static String forecast(String unit, String currentTime, String highs) {
    return "{\"timezone\": \"America/New_York\", \"current_units\": {\"temperature_2m\": \"" + unit + "\"}, \"current\": {\"time\": \"" + currentTime + "\", \"temperature_2m\": 40.6},"
        + "\"daily_units\": {\"temperature_2m_max\": \"" + unit + "\"}, \"daily\": {\"time\": [\"2026-12-16\", \"2026-12-17\"], \"weather_code\": [3, 95],"
        + "\"temperature_2m_max\": " + highs + ", \"temperature_2m_min\": [20.4, 22]}}";
  }

  @Test public void weatherReadsOnlyFahrenheitAndFreshReadings() throws Exception {
    SimpleDateFormat now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US); now.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    String fresh = now.format(System.currentTimeMillis()), stale = now.format(System.currentTimeMillis() - 3 * 3_600_000L);
    // A fresh °F reading of 40.6 rounds to 41; a reading three hours old or in °C gives null.
    assertEquals(Integer.valueOf(41), ToledoWeather.current(forecast("°F", fresh, "[30, 31]")));
    assertNull(ToledoWeather.current(forecast("°F", stale, "[30, 31]")));
    assertNull(ToledoWeather.current(forecast("°C", fresh, "[30, 31]")));
    // A null high drops its day, so only 2026-12-16 remains: 30.6 rounds to 31 and code 3 reads
    // Cloudy.
    java.util.Map<String, CalendarData.WeatherDay> days = ToledoWeather.parse(forecast("°F", fresh, "[30.6, null]"));
    assertEquals(1, days.size()); assertEquals(31, days.get("2026-12-16").high); assertEquals("Cloudy", days.get("2026-12-16").condition);
    // Unlike current, parse throws on °C units and on a highs array shorter than the list of days.
    assertThrows(JSONException.class, () -> ToledoWeather.parse(forecast("°C", fresh, "[30, 31]")));
    assertThrows(JSONException.class, () -> ToledoWeather.parse(forecast("°F", fresh, "[30]")));
    assertEquals("Partly cloudy Fog Snow Rain Storm", ToledoWeather.condition(2) + " " + ToledoWeather.condition(48) + " " + ToledoWeather.condition(73) + " " + ToledoWeather.condition(80) + " " + ToledoWeather.condition(99));
    // With no weatherLocation the fixed URL is used; a latitude alone keeps the default longitude
    // -83.7225 and asks for timezone=auto.
    FamilyLink.apply(new JSONObject());
    assertEquals(ToledoWeather.URL, ToledoWeather.url());
    FamilyLink.apply(new JSONObject().put("weatherLocation", new JSONObject().put("latitude", 42.5)));
    assertTrue(ToledoWeather.url().contains("latitude=42.5&longitude=-83.7225&") && ToledoWeather.url().contains("timezone=auto"));
  }

  @Test public void timesAndRanges() {
    // Times are minutes after midnight: 810 is 13 h 30 min, giving 1:30 PM and 1:30p; 0 is 12:00
    // AM; -1 means no time, shown as ALL DAY, or as TBD with the extra flag.
    CalendarData.CalendarEvent at = new CalendarData.CalendarEvent("2026-12-16", 810, "t", CalendarData.Category.FAMILY, "family");
    assertEquals("1:30 PM", at.time()); assertEquals("1:30p", at.shortTime());
    assertEquals("12:00 AM", new CalendarData.CalendarEvent("d", 0, "t", CalendarData.Category.FAMILY, "i").time());
    assertEquals("ALL DAY", new CalendarData.CalendarEvent("d", -1, "t", CalendarData.Category.FAMILY, "i").time());
    assertEquals("TBD", new CalendarData.CalendarEvent("d", -1, "t", CalendarData.Category.FAMILY, "i", true).time());
    // July 20, 2026 is a Monday and weeks run Sunday to Saturday, so the month view covers June 28
    // to August 1, 35 days, and week offset 1 is July 26 to August 1.
    Calendar july = Calendar.getInstance(); july.set(2026, Calendar.JULY, 20);
    CalendarData.DateRange month = new CalendarData.DateRange(july, 0, "month");
    assertEquals(35, month.days.size()); assertEquals("Jun 28 – Aug 1, 2026", month.label());
    assertEquals("Jul 26 – Aug 1, 2026", new CalendarData.DateRange(july, 1, "week").label());
    // "someone" with 9 gives SCHOOL, while OCEAN names its category directly, whatever the number.
    assertEquals(CalendarData.Category.SCHOOL, FamilyLink.category("someone", 9));
    assertEquals(CalendarData.Category.OCEAN, FamilyLink.category("OCEAN", 0));
  }

  /**
   * The wallpaper URL must match the host exactly, on the default port and the root path; the
   * iCloud URL must be https on an icloud.com host, with no user info and no query.
   */
  @Test public void onlyTheExpectedHostsAndKeysAreAllowed() throws Exception {
    assertTrue(WallpaperUpload.allowed(new URL("https://wallpapers.family.workers.dev/")));
    assertFalse(WallpaperUpload.allowed(new URL("https://a.wallpapers.family.workers.dev")));
    assertFalse(WallpaperUpload.allowed(new URL("https://wallpapers.family.workers.dev:8443")));
    assertFalse(WallpaperUpload.allowed(new URL("https://wallpapers.family.workers.dev/upload")));
    assertTrue(IcloudCalendar.allowed(new URL("https://p01-caldav.icloud.com/1/calendars/home/")));
    assertFalse(IcloudCalendar.allowed(new URL("https://p01-caldav.icloud.com.example.org/1/")));
    assertFalse(IcloudCalendar.allowed(new URL("http://p01-caldav.icloud.com/1/")));
    assertFalse(IcloudCalendar.allowed(new URL("https://me:pw@p01-caldav.icloud.com/1/")));
    assertFalse(IcloudCalendar.allowed(new URL("https://p01-caldav.icloud.com/1/?x=1")));
    // authorized compares the full 64-character key case-sensitively and rejects null.
    String key = "ab".repeat(32);
    assertTrue(WallpaperServer.authorized(key, key));
    assertFalse(WallpaperServer.authorized(key, key.toUpperCase(Locale.US)));
    assertFalse(WallpaperServer.authorized(key, null));
  }
}
