/*
 * Pairs the device with a remote family service and keeps its settings in sync. poll does its
 * network and file work on a single worker thread. While the device is unpaired, it gets a pairing
 * code. Once paired, it seeds the server from local files when the server has no settings, merges
 * remote feeds and connections into sources.json, and saves changed settings. It then posts those
 * settings to the main Handler, where apply rewrites Category labels, colors and icons. Each
 * finished poll reschedules itself every 5 s while unpaired or every 60 s while paired, until
 * stop. The static settings object backs the lookup helpers.
 */
package com.calriza.tv;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class FamilyLink {
  static final String SERVER = "https://family-service.example";
  /**
   * Replaced whole by apply, never mutated in place. It is volatile so that threads reading the
   * helpers see the newest object. While it is empty, every helper falls back to its default.
   */
  static volatile JSONObject settings = new JSONObject();

  private final Context context;
  /**
   * The no-argument Handler binds to the looper of the constructing thread, so the object must be
   * built on a looper thread. All listener calls and reschedules run there.
   */
  private final Handler main = new Handler();
  /**
   * A single thread runs requests and file writes one at a time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final String token;
  private Runnable listener;
  /**
   * busy stops a second poll from starting while one is in flight; it is cleared only in the
   * posted finally block. active controls whether that block reschedules.
   */
  private boolean active, busy;
  /**
   * The worker writes these fields and the listener reads them afterwards.
   */
  String message = "Connecting to family website…"; String code = "";
  boolean paired;
  private final Runnable tick = this::poll;

  FamilyLink(Context context) {
    // The first run creates a token from 32 random bytes as 64 hex characters. commit writes it
    // synchronously, and it is then reused as the bearer credential and registration token.
    this.context = context; String value = context.getSharedPreferences("family-link", Context.MODE_PRIVATE).getString("token", null);
    if (value == null) { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); StringBuilder hex = new StringBuilder(); for (byte b : bytes) hex.append(String.format(Locale.US, "%02x", b & 0xff)); value = hex.toString(); context.getSharedPreferences("family-link", Context.MODE_PRIVATE).edit().putString("token", value).commit(); }
    // Applies the last saved remote settings before any poll, so categories show saved values at
    // once. A missing or unreadable file silently leaves the defaults.
    token = value; try { apply(new JSONObject(read(new File(context.getFilesDir(), "remote-settings.json")))); } catch (Exception ignored) {}
  }
  void close() { stop(); worker.shutdownNow(); }
  /**
   * Stores the listener first, because every poll completion calls it, then polls at once.
   */
  void start(Runnable value) { listener = value; active = true; poll(); }
  /**
   * Only cancels a pending tick. A request already in flight still finishes and notifies the
   * listener, but it does not reschedule because active is false.
   */
  void stop() { active = false; main.removeCallbacks(tick); }
  /**
   * Any exception only changes message: it reads "using saved settings" when the device was
   * paired, or "try again" otherwise. The finally block then posts to the main thread to clear
   * busy, notify the listener and schedule the next tick.
   */
  void poll() {
    if (busy || !active) return; busy = true;
    worker.execute(() -> {
      try {
        JSONObject state = request("GET", "/api/device/settings", null);
        if (!state.optBoolean("paired")) {
          paired = false;
          JSONObject body = new JSONObject().put("token", token);
          // Reuses the code from the settings response while its expires value, in epoch
          // milliseconds, is not yet past. Otherwise it registers the token to get a new code.
          JSONObject reg = state.has("code") && state.optLong("expires") >= System.currentTimeMillis() ? state : request("POST", "/api/device/register", body);
          code = reg.optString("code"); message = "Enter this code on your family setup page";
        } else {
          paired = true; code = "";
          JSONObject s = state;
          // A paired device with no settings uploads seed() and fetches again. If the server still
          // returns none, remote is null and nothing is installed or applied.
          if (state.isNull("settings") || !state.has("settings")) { request("POST", "/api/device/bootstrap", seed()); s = request("GET", "/api/device/settings", null); }
          JSONObject remote = s.optJSONObject("settings");
          // Runs before settings are saved. If it throws, for example on a non-https feed URL, the
          // settings are neither saved nor applied in this poll.
          if (remote != null) installSources(remote, s.optJSONArray("connections"));
          // Compares serialized JSON, so unchanged settings skip both the write and apply. Key
          // order in the JSON affects this comparison.
          if (remote != null && !remote.toString().equals(settings.toString())) {
            // With AtomicFile, the previous file stays readable if the write fails; failWrite
            // discards the partial copy and the error is rethrown.
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "remote-settings.json")); FileOutputStream out = file.startWrite();
            try { out.write(remote.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); } catch (Exception e) { file.failWrite(out); throw e; }
            // Runs on the main thread because apply changes the Category fields that the display
            // reads.
            main.post(() -> { apply(remote); if (listener != null) listener.run(); });
          }
          message = "Connected to family website";
        }
      } catch (Exception e) { message = paired ? "Website unavailable · Using saved settings" : "Connection unavailable · Try again"; }
      finally { main.post(() -> { busy = false; if (listener != null) listener.run(); if (active) main.postDelayed(tick, paired ? 60_000 : 5_000); }); }
    });
  }
  /**
   * Uses a 15 s connect timeout and a 20 s read timeout, does not follow redirects, and sends the
   * token as a bearer. A 404 on GET returns an empty object, which poll reads as unpaired and then
   * registers. Any other non-2xx status throws. Response bodies go through read and its size cap.
   */
  private JSONObject request(String method, String path, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
    c.setRequestMethod(method); c.setConnectTimeout(15_000); c.setReadTimeout(20_000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Authorization", "Bearer " + token);
    try {
      if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
      int status = c.getResponseCode(); if (status == 404 && method.equals("GET")) return new JSONObject(); if (status < 200 || status > 299) throw new IOException("Family service unavailable"); return new JSONObject(read(c.getInputStream()));
    } finally { c.disconnect(); }
  }
  /**
   * Starts from the existing sources.json keyed by id, or from nothing if that file is unreadable.
   * Remote entries then replace same-id entries; LinkedHashMap keeps each key's first position,
   * and local-only entries are kept.
   */
  private void installSources(JSONObject remote, JSONArray connections) throws Exception {
    JSONArray existing; try { existing = new JSONArray(read(new File(context.getFilesDir(), "sources.json"))); } catch (Exception ignored) { existing = new JSONArray(); }
    LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>(); for (int i = 0; i < existing.length(); i++) { JSONObject item = existing.getJSONObject(i); items.put(item.getString("id"), item); }
    // Feeds that are disabled, have no url, or have source "icloud" are skipped. A webcal: scheme
    // becomes https:, and any URL that is not https or carries user info throws and aborts the
    // whole install. A feed with no id gets "feed-" plus its index, which is also written back
    // into the remote object before it is saved.
    JSONArray feeds = remote.optJSONArray("calendars"); if (feeds != null) for (int i = 0; i < feeds.length(); i++) { JSONObject f = feeds.getJSONObject(i); if (!f.optBoolean("enabled", true) || f.optString("url").isEmpty() || f.optString("source").equals("icloud")) continue; URL url = new URL(f.getString("url").replaceFirst("^webcal:", "https:")); if (!url.getProtocol().equals("https") || url.getUserInfo() != null) throw new IOException(); String id = f.optString("id", "feed-" + i); f.put("id", id); items.put(id, new JSONObject().put("id", id).put("name", f.getString("name")).put("url", url.toString()).put("kind", "ics").put("category", personFor(remote, f.optString("person")).name()).put("icon", "family")); }
    // Each connection URL must pass IcloudCalendar.allowed. The credential's SHA-256 fingerprint
    // is stored, and when it matches the previous entry's fingerprint, that entry's sealed auth is
    // reused instead of sealing again.
    if (connections != null) for (int i = 0; i < connections.length(); i++) { JSONObject c = connections.getJSONObject(i); if (!IcloudCalendar.allowed(new URL(c.getString("url")))) throw new IOException(); JSONObject previous = items.get(c.getString("id")); String auth = previous != null && previous.optString("cloudCredentialHash").equals(fingerprint(c.getString("credential"))) ? previous.optString("auth") : IcloudCalendar.seal(c.getString("credential")); items.put(c.getString("id"), new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("url", c.getString("url")).put("kind", "caldav").put("auth", auth).put("cloudCredentialHash", fingerprint(c.getString("credential"))).put("category", personFor(remote, c.optString("person")).name()).put("icon", "family")); }
    // Skips the write when the merged JSON text equals the current file content.
    JSONArray merged = new JSONArray(); for (JSONObject item : items.values()) merged.put(item); File out = new File(context.getFilesDir(), "sources.json"); if (out.exists() && read(out).equals(merged.toString())) return; AtomicFile stored = new AtomicFile(out); FileOutputStream stream = stored.startWrite(); try { stream.write(merged.toString().getBytes(StandardCharsets.UTF_8)); stored.finishWrite(stream); } catch (Exception e) { stored.failWrite(stream); throw e; }
  }
  /**
   * Resolves against the given settings instead of the static ones. "family" or an id not among
   * the members gives FAMILY; a member found at index i goes through category(id, i).
   */
  private static CalendarData.Category personFor(JSONObject settings, String id) { if (id.equals("family")) return CalendarData.Category.FAMILY; JSONArray a = settings.optJSONArray("members"); if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return category(id, i); return CalendarData.Category.FAMILY; }
  /**
   * Returns lowercase hex, 64 characters for the 32-byte digest.
   */
  private static String fingerprint(String value) throws Exception { byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder hex = new StringBuilder(); for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b & 0xff)); return hex.toString(); }
  /**
   * Builds version-2 default settings from local state: the display and include flags, a weather
   * location, six members and a calendar list. Any exception here fails the poll that requested
   * it.
   */
  private JSONObject seed() throws Exception {
    JSONObject s = new JSONObject().put("version", 2).put("family", "Our Week").put("view", "twoWeeks").put("daySizing", "fixed").put("showSamples", false).put("background", new JSONObject().put("style", "ocean").put("dim", 60)).put("include", new JSONObject().put("timed", true).put("allDay", true).put("birthdays", true).put("weather", true).put("fieldNumbers", true)).put("excludePhrases", new JSONArray()).put("weatherLocation", new JSONObject().put("name", "Sylvania").put("latitude", 41.6673).put("longitude", -83.7225).put("timezone", "America/New_York"));
    JSONArray members = new JSONArray(); CalendarData.Category[] all = new CalendarData.Category[] { CalendarData.Category.SAILOR, CalendarData.Category.CREWS, CalendarData.Category.OCEAN, CalendarData.Category.SOUTHERN, CalendarData.Category.JENNY, CalendarData.Category.WORK }; String[] icons = new String[] { "⚽", "⚡", "🦖", "🐶", "🦈", "🤯" };
    JSONArray birthdays; try { birthdays = new JSONArray(read(new File(context.getFilesDir(), "birthdays.json"))); } catch (Exception ignored) { birthdays = new JSONArray(); }
    // Masking with 0xffffff drops alpha, so 0xFFFF680A becomes "#ff680a". When several birthday
    // entries match a category, the last one wins, and year defaults to 2000. An entry without
    // month or day throws.
    for (int i = 0; i < all.length; i++) { CalendarData.Category category = all[i]; String birthday = ""; for (int b = 0; b < birthdays.length(); b++) { JSONObject item = birthdays.getJSONObject(b); if (item.optString("category").equals(category.name())) birthday = String.format(Locale.US, "%04d-%02d-%02d", item.optInt("year", 2000), item.getInt("month"), item.getInt("day")); } members.put(new JSONObject().put("id", category.name()).put("name", category.label).put("color", String.format(Locale.US, "#%06x", category.color & 0xffffff)).put("icon", icons[i]).put("nativeIcon", true).put("birthday", birthday)); }
    JSONArray sources; try { sources = new JSONArray(read(new File(context.getFilesDir(), "sources.json"))); } catch (Exception ignored) { sources = new JSONArray(); }
    // Mirrors local sources as device feeds with an empty url. The FAMILY category maps to the
    // person "family".
    JSONArray feeds = new JSONArray(); for (int i = 0; i < sources.length(); i++) { JSONObject source = sources.getJSONObject(i); feeds.put(new JSONObject().put("id", source.getString("id")).put("name", source.getString("name")).put("source", "device").put("person", source.getString("category").equals("FAMILY") ? "family" : source.getString("category")).put("enabled", true).put("url", "")); }
    return s.put("members", members).put("calendars", feeds);
  }
  /**
   * Replaces settings first, then updates the Category of each member. nativeIcon clears
   * iconOverride; otherwise it becomes "emoji:" plus the icon. A bad member is skipped on its own,
   * but fields set before its failure stay changed; for example, the label stays updated if
   * Color.parseColor throws.
   */
  static void apply(JSONObject root) { settings = root; JSONArray members = root.optJSONArray("members"); if (members != null) for (int i = 0; i < members.length(); i++) { JSONObject p = members.optJSONObject(i); try { CalendarData.Category c = category(p.optString("id"), i); c.label = p.getString("name"); c.color = Color.parseColor(p.getString("color")); c.iconOverride = p.optBoolean("nativeIcon", false) ? null : "emoji:" + p.optString("icon", "🙂"); } catch (Exception ignored) {} } }
  /**
   * An id equal to an enum constant name wins. Otherwise the member's position picks from seven
   * categories, clamped to the last one. Example: an unknown id at index 2 gives OCEAN, and at
   * index 9 gives SCHOOL.
   */
  static CalendarData.Category category(String id, int index) { try { return CalendarData.Category.valueOf(id); } catch (Exception ignored) { CalendarData.Category[] all = new CalendarData.Category[] { CalendarData.Category.SAILOR, CalendarData.Category.CREWS, CalendarData.Category.OCEAN, CalendarData.Category.SOUTHERN, CalendarData.Category.JENNY, CalendarData.Category.WORK, CalendarData.Category.SCHOOL }; return all[Math.min(index, all.length - 1)]; } }
  /**
   * Same lookup as personFor, but against the static settings.
   */
  static CalendarData.Category person(String id) { if (id.equals("family")) return CalendarData.Category.FAMILY; JSONArray a = settings.optJSONArray("members"); if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return category(id, i); return CalendarData.Category.FAMILY; }
  /**
   * A missing include object or key counts as included.
   */
  static boolean include(String key) { JSONObject i = settings.optJSONObject("include"); return i == null || i.optBoolean(key, true); }
  static String family() { return settings.optString("family", "Our Week"); }
  static String location() { JSONObject p = settings.optJSONObject("weatherLocation"); return p != null ? p.optString("name", "Sylvania") : "Sylvania"; }
  static String read(File file) throws Exception { return read(new java.io.FileInputStream(file)); }
  /**
   * Reads all bytes, closes the stream and decodes them as UTF-8. It throws IOException once the
   * total would exceed 6 × 1024 × 1024 = 6,291,456 bytes.
   */
  static String read(InputStream in) throws Exception { try (InputStream input = in; java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) { if (out.size() + count > 6 * 1024 * 1024) throw new IOException(); out.write(buffer, 0, count); } return new String(out.toByteArray(), StandardCharsets.UTF_8); } }
}
