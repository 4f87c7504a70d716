/*
 * A single worker thread reads sources.json, loads each source through IcloudCalendar,
 * FootballScheduleParser or IcsParser, and fetches the forecast through ToledoWeather. The results
 * come back in one main-thread post, the only place the data fields are assigned. start() sets the
 * listener and begins a 15-minute cycle, stop() cancels the pending tick, and close() also shuts
 * the worker down, so any later refresh() returns at once. events() turns the stored ParsedEvents
 * into day-keyed CalendarEvents under the FamilyLink settings and adds birthdays, and status()
 * reports whether the last refresh reached every source.
 */
package com.calriza.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the calendars in sources.json and the forecast on a worker thread every 15 minutes, and
 * answers the dashboard and the wallpapers from what the last refreshes brought, filtered by the
 * current settings.
 */
final class IcsRepository implements CalendarData.Repository {
  private final Context context;
  /**
   * Results and the repeating tick are posted here.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Runs fetches off the main thread. After close() shuts it down, refresh() does nothing.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Kept as one fixed Runnable so that removeCallbacks cancels exactly the pending repeat.
   */
  private final Runnable tick = this::refresh;
  private Runnable listener;
  /**
   * active decides whether a finished refresh schedules the next one. busy is set from refresh()
   * until the delivering post.
   */
  private boolean active, busy;
  /** Source id to its events, replaced whole on the main thread after each refresh. */
  private Map<String, Loaded> sources = new LinkedHashMap<>();
  /**
   * Keyed by CalendarData.key of a day. It is kept from an earlier refresh when the weather fetch
   * fails.
   */
  private Map<String, CalendarData.WeatherDay> forecast = new HashMap<>();
  /**
   * Null until a forecast fetch succeeds.
   */
  private Integer current;
  /**
   * Time of the last refresh in which every source loaded, or 0 until one does.
   */
  private long dataTime;
  /**
   * complete: the last refresh loaded every source. refreshed: at least one refresh has been
   * delivered.
   */
  private boolean complete, refreshed;

  /**
   * A source's events with how they are shown. compact is true only for football sources.
   */
  private static final class Loaded {
    final List<IcsParser.ParsedEvent> events; final CalendarData.Category category; final String icon; final boolean compact;
    Loaded(List<IcsParser.ParsedEvent> e, CalendarData.Category c, String i, boolean compact) { events = e; category = c; icon = i; this.compact = compact; }
  }

  IcsRepository(Context context) { this.context = context; }

  /**
   * The 15-minute cycle continues from the post that delivers this first refresh.
   */
  void start(Runnable value) { listener = value; active = true; refresh(); }
  /**
   * A refresh already on the worker still delivers and runs the listener, but it schedules no
   * further tick because active is false.
   */
  void stop() { active = false; main.removeCallbacks(tick); }
  void close() { stop(); worker.shutdownNow(); }
  /**
   * Ignored while a refresh is running, like refresh().
   */
  void refreshForWallpaper() { refresh(); }
  boolean isRefreshing() { return busy; }
  long wallpaperDataTime() { return dataTime; }
  boolean wallpaperDataComplete() { return complete; }

  /**
   * Starts a refresh now unless one is running. busy is cleared only by the main-thread post that
   * delivers the results, and while started the next refresh follows 15 minutes later.
   */
  void refresh() {
    // Removing the pending tick means the next automatic refresh is timed from this one's
    // completion, not from the earlier schedule.
    if (busy || worker.isShutdown()) return; busy = true; main.removeCallbacks(tick);
    // Captured here so the worker reads a snapshot rather than the field that the main-thread post
    // replaces.
    final Map<String, Loaded> previous = sources;
    worker.execute(() -> {
      final Map<String, Loaded> loaded = new LinkedHashMap<>(); boolean all = true;
      // A missing or unreadable sources.json becomes an empty list, so the refresh loads nothing
      // yet counts as complete.
      JSONArray list; try { list = new JSONArray(FamilyLink.read(new File(context.getFilesDir(), "sources.json"))); } catch (Exception ignored) { list = new JSONArray(); }
      // A source that fails keeps the events it last had, and the refresh is incomplete.
      for (int i = 0; i < list.length(); i++) {
        // A non-object entry gets the id "" and load(null) throws, so it counts as a failure.
        JSONObject source = list.optJSONObject(i); String id = source == null ? "" : source.optString("id");
        // A source that fails for the first time has no earlier events and is left out. With
        // duplicate ids, the later entry replaces the earlier one.
        try { loaded.put(id, load(source)); } catch (Exception e) { all = false; if (previous.containsKey(id)) loaded.put(id, previous.get(id)); }
      }
      // days stays null if the forecast fetch or parse fails, which leaves the previous forecast
      // and temperature in place.
      Map<String, CalendarData.WeatherDay> days = null; Integer temperature = null;
      // A weather failure does not make the refresh incomplete.
      try { String body = get(ToledoWeather.url()); days = ToledoWeather.parse(body); temperature = ToledoWeather.current(body); } catch (Exception ignored) {}
      // The values are copied into finals for the lambda. The time is taken when the worker
      // finishes, not when the refresh began.
      final boolean fetchedAll = all; final Map<String, CalendarData.WeatherDay> weather = days; final Integer now = temperature; final long time = System.currentTimeMillis();
      main.post(() -> {
        // dataTime only advances when every source loaded, so it tells the age of fully fresh
        // data.
        sources = loaded; complete = fetchedAll; refreshed = true; if (fetchedAll) dataTime = time;
        if (weather != null) { forecast = weather; current = now; }
        // busy is cleared before the listener runs, so a listener that calls refresh() starts a
        // new refresh instead of being ignored.
        busy = false; if (listener != null) listener.run();
        if (active) main.postDelayed(tick, 15 * 60_000);
      });
    });
  }

  /**
   * getString and Category.valueOf throw on a missing key or an unknown category name, and the
   * caller counts such a source as failed. The icon defaults to "family".
   */
  private Loaded load(JSONObject source) throws Exception {
    String kind = source.getString("kind"), url = source.getString("url");
    CalendarData.Category category = CalendarData.Category.valueOf(source.getString("category"));
    String icon = source.optString("icon", "family");
    if (kind.equals("caldav")) {
      long now = System.currentTimeMillis(), day = 24 * 60 * 60_000L;
      // The window runs from 62 days back to 400 days ahead. For example, 62 days is 62 ×
      // 86,400,000 = 5,356,800,000 ms before now.
      return new Loaded(IcloudCalendar.fetch(url, source.getString("auth"), now - 62 * day, now + 400 * day), category, icon, false);
    }
    if (kind.equals("football")) return new Loaded(new FootballScheduleParser().parse(get(url), source.getString("name")), category, icon, true);
    if (kind.equals("ics")) return new Loaded(new IcsParser().parse(get(url)), category, icon, false);
    throw new IOException("Unknown source kind " + kind);
  }

  /** An https GET with FamilyLink.request's timeouts, redirects not followed. */
  private static String get(String address) throws Exception {
    // new URL throws on a malformed address, and any scheme other than https is refused.
    URL url = new URL(address); if (!url.getProtocol().equals("https")) throw new IOException("Not https");
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setConnectTimeout(15_000); c.setReadTimeout(20_000); c.setInstanceFollowRedirects(false);
    // Any non-2xx status throws, including 3xx, because redirects are not followed. The connection
    // is disconnected on both paths.
    try { int status = c.getResponseCode(); if (status < 200 || status > 299) throw new IOException("HTTP " + status); return FamilyLink.read(c.getInputStream()); }
    finally { c.disconnect(); }
  }

  /**
   * Timed events show on the day they start, all-day events on every day they span, each ruled by
   * the include flags and excludePhrases; members' birthdays are added on their month and day.
   */
  @Override public List<CalendarData.CalendarEvent> events(CalendarData.DateRange range) {
    List<CalendarData.CalendarEvent> out = new ArrayList<>();
    // Either array is null when its key is absent. excluded() and the birthday loop both allow for
    // that.
    JSONArray phrases = FamilyLink.settings.optJSONArray("excludePhrases"), members = FamilyLink.settings.optJSONArray("members");
    boolean timed = FamilyLink.include("timed"), allDay = FamilyLink.include("allDay"), fieldNumbers = FamilyLink.include("fieldNumbers");
    // Each day's key and the time of its midnight, in range order.
    Map<String, Long> days = new LinkedHashMap<>();
    for (Calendar day : range.days) { Calendar midnight = (Calendar) day.clone(); midnight.set(Calendar.HOUR_OF_DAY, 0); days.put(CalendarData.key(day), midnight.getTimeInMillis()); }
    for (Loaded source : sources.values()) for (IcsParser.ParsedEvent event : source.events) {
      // The include flag is chosen by event type, and then the title is checked against the
      // exclude phrases.
      if (!(event.allDay ? allDay : timed) || excluded(event.title, phrases)) continue;
      // Without fieldNumbers, the last line that CalendarData.styledTitle would shrink is dropped.
      String title = fieldNumbers ? event.title : event.title.replaceFirst("\n" + CalendarData.FIELD_LINE + "$", "");
      if (event.allDay) {
        // The end is exclusive. For a start on Dec 20 at midnight and an end on Dec 23, the days
        // shown are the 20th, 21st and 22nd. With no DTEND, end equals start, so only the start
        // day matches.
        for (Map.Entry<String, Long> day : days.entrySet()) if (day.getValue() == event.start || (day.getValue() > event.start && day.getValue() < event.end))
          out.add(new CalendarData.CalendarEvent(day.getKey(), -1, title, source.category, source.icon, source.compact));
      } else {
        // A timed event shows only on the day it starts in the default time zone. Its minute is
        // hour × 60 + minute, so 16:30 gives 990.
        Calendar start = Calendar.getInstance(); start.setTimeInMillis(event.start); String key = CalendarData.key(start);
        if (days.containsKey(key)) out.add(new CalendarData.CalendarEvent(key, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE), title, source.category, source.icon, source.compact));
      }
    }
    if (FamilyLink.include("birthdays") && members != null) for (int i = 0; i < members.length(); i++) {
      JSONObject member = members.optJSONObject(i); if (member == null) continue;
      String birthday = member.optString("birthday");
      // Only 10-character birthdays are used. Everything after the first four characters must
      // equal the same part of a day's key, so the year is ignored and the birthday repeats every
      // year.
      if (birthday.length() == 10) for (String key : days.keySet()) if (birthday.substring(4).equals(key.substring(4)))
        out.add(new CalendarData.CalendarEvent(key, -1, member.optString("name") + "'s Birthday", FamilyLink.category(member.optString("id"), i), "family"));
    }
    // All-day entries and birthdays use minute -1, so they sort before timed events on the same
    // date. Ties keep their source order.
    out.sort(Comparator.comparing((CalendarData.CalendarEvent e) -> e.date).thenComparingInt(e -> e.minute));
    return Collections.unmodifiableList(out);
  }

  private static boolean excluded(String title, JSONArray phrases) {
    if (phrases == null) return false;
    String lower = title.toLowerCase(Locale.US);
    // Phrases match as case-insensitive substrings. Blank phrases are skipped because an empty
    // string is contained in every title and would hide everything.
    for (int i = 0; i < phrases.length(); i++) { String phrase = phrases.optString(i).trim().toLowerCase(Locale.US); if (!phrase.isEmpty() && lower.contains(phrase)) return true; }
    return false;
  }

  /**
   * Returns null when weather is switched off or the day is not in the forecast.
   */
  @Override public CalendarData.WeatherDay weather(Calendar day) { return FamilyLink.include("weather") ? forecast.get(CalendarData.key(day)) : null; }
  @Override public Integer currentTemperature() { return current; }

  /** One short line for the legend. */
  String status() {
    // The sync time is appended only once a complete refresh has happened.
    String synced = dataTime == 0 ? "" : " · Synced " + new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(new Date(dataTime));
    // Before the first delivered refresh, the loading text is shown even if dataTime is set.
    if (!refreshed) return "Loading calendars…";
    return (complete ? "Calendars up to date" : "Some calendars unavailable") + synced;
  }
}
