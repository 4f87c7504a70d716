/*
 * Exercises IcsRepository under Robolectric with the device's sources.json from Support, after a
 * refresh awaited by Support.refreshed(). It checks that events land on days relative to today,
 * that the include flags, excludePhrases and members change events() without a new refresh, and
 * that a failing source keeps its earlier events and leaves the refresh incomplete.
 */
package com.calriza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcsRepositoryTest {
  /**
   * Support.stubs() runs before each test.
   */
  @Before public void setUp() throws Exception { Support.stubs(); }

  /**
   * Returns today shifted by offset days, at the current time of day.
   */
  private static Calendar day(int offset) { Calendar day = Calendar.getInstance(); day.add(Calendar.DAY_OF_MONTH, offset); return day; }

  /** "minute title category compact" for each event on the day offset days from today. */
  private static List<String> on(IcsRepository repository, int offset) {
    List<String> out = new ArrayList<>(); String key = CalendarData.key(day(offset));
    // The "week" range covers more than one day, so entries are filtered to the requested day's
    // key.
    for (CalendarData.CalendarEvent e : repository.events(new CalendarData.DateRange(day(offset), 0, "week")))
      if (e.date.equals(key)) out.add(e.minute + " " + e.title + " " + e.category + (e.compact ? " compact" : ""));
    return out;
  }

  @Test public void refreshPutsFeedsFootballAndWeatherOnTheirDays() throws Exception {
    Support.device("sources.json");
    IcsRepository repository = Support.refreshed();
    assertTrue(repository.wallpaperDataComplete()); assertTrue(repository.wallpaperDataTime() > 0);
    // The all-day entry (-1) sorts first, then 16:30 (990) and 19:30 (1170). fieldNumbers is on by
    // default, so the "Court 2" line stays.
    assertEquals(List.of("-1 School Spirit Day SCHOOL", "990 Volleyball Practice\nCourt 2 SCHOOL", "1170 UM @ MSU FAMILY compact"), on(repository, 0));
    assertEquals(List.of("1110 Winter Concert, Grades 5–8 SCHOOL"), on(repository, 2));
    assertEquals(List.of("720 UM vs OSU FAMILY compact"), on(repository, -3));
    // The break shows on days 5 and 6 but not on day 7, because DTEND is exclusive.
    assertEquals(List.of("-1 Winter Break SCHOOL", "-1 UM vs B1G title FAMILY compact"), on(repository, 5));
    assertEquals(List.of("-1 Winter Break SCHOOL"), on(repository, 6));
    assertEquals(List.of(), on(repository, 7)); assertEquals(List.of(), on(repository, 1)); assertEquals(List.of(), on(repository, 9));
    for (Calendar day : new CalendarData.DateRange(Calendar.getInstance(), 0).days) {
      CalendarData.WeatherDay weather = repository.weather(day); assertNotNull(weather); assertTrue(weather.high > weather.low);
    }
    assertNotNull(repository.currentTemperature());
    repository.close();
  }

  @Test public void settingsRuleWhatEventsShows() throws Exception {
    Support.device("sources.json");
    IcsRepository repository = Support.refreshed();
    String birthday = "2012" + CalendarData.key(day(0)).substring(4);
    // With timed events switched off, only the all-day entry remains.
    FamilyLink.apply(new JSONObject().put("include", new JSONObject().put("timed", false)));
    assertEquals(List.of("-1 School Spirit Day SCHOOL"), on(repository, 0));
    // Without fieldNumbers, the "Court 2" line is dropped. "MSU" hides the 19:30 event as a
    // case-insensitive substring, and allDay off hides the spirit day.
    FamilyLink.apply(new JSONObject().put("include", new JSONObject().put("allDay", false).put("fieldNumbers", false)).put("excludePhrases", new org.json.JSONArray().put("MSU")));
    assertEquals(List.of("990 Volleyball Practice SCHOOL"), on(repository, 0));
    // The " " phrase trims to empty and is ignored. The member with an empty birthday is skipped.
    // The other birthday shares today's month and day in another year.
    FamilyLink.apply(new JSONObject().put("excludePhrases", new org.json.JSONArray().put("spirit day").put(" "))
        .put("members", new org.json.JSONArray().put(new JSONObject().put("id", "m1").put("name", "Avery").put("birthday", "")).put(new JSONObject().put("id", "m2").put("name", "Blake").put("birthday", birthday))));
    // The birthday's minute of -1 sorts first, and its category comes from FamilyLink.category for
    // the second member.
    assertEquals(List.of("-1 Blake's Birthday CREWS", "990 Volleyball Practice\nCourt 2 SCHOOL", "1170 UM @ MSU FAMILY compact"), on(repository, 0));
    FamilyLink.apply(new JSONObject(FamilyLink.settings.toString()).put("include", new JSONObject().put("birthdays", false).put("weather", false)));
    // With birthdays off, only the two timed events remain today.
    assertEquals(2, on(repository, 0).size());
    assertNull(repository.weather(day(0)));
    repository.close();
  }

  @Test public void aFailedSourceKeepsItsEventsAndLeavesTheRefreshIncomplete() throws Exception {
    Support.device("sources.json");
    IcsRepository repository = Support.refreshed();
    long synced = repository.wallpaperDataTime();
    // The school feed is pointed at a missing file, so that source fails on the next refresh.
    Support.write("sources.json", Support.read("stubs/device/sources.json").replace("school.ics", "missing.ics"));
    // busy is set synchronously in refresh(), so the refresh reads as running at once.
    repository.refreshForWallpaper(); assertTrue(repository.isRefreshing());
    Support.await(() -> !repository.isRefreshing());
    // An incomplete refresh leaves dataTime at the earlier complete sync.
    assertFalse(repository.wallpaperDataComplete()); assertEquals(synced, repository.wallpaperDataTime());
    // The failed source's earlier events are kept, so today still shows three.
    assertEquals(3, on(repository, 0).size());
    assertTrue(repository.status().startsWith("Some calendars unavailable"));
    repository.close();
  }
}
