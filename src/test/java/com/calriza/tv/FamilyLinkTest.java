package com.calriza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FamilyLinkTest {
  /**
   * The address passes IcloudCalendar.allowed: https, the default port, and a host under
   * icloud.com.
   */
  private static final String CALDAV = "https://p01-caldav.icloud.com/1234567/calendars/family/", CREDENTIAL = "family@example.com:abcd-efgh-ijkl-mnop";

  /** The family website's side, as a person uses it. */
  private static int website(String method, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8766" + path).openConnection();
    // Output is enabled so that every request, POST or PUT, carries its body.
    c.setRequestMethod(method); c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
    return c.getResponseCode();
  }

  private static JSONArray connection(String url) throws Exception {
    return new JSONArray().put(new JSONObject().put("id", "icloud-family").put("name", "Family iCloud").put("url", url).put("credential", CREDENTIAL).put("person", "family"));
  }

  @Test public void pairingSeedsMirrorsAppliesAndInstallsCalendars() throws Exception {
    Support.stubs(); Support.device("birthdays.json", "sources.json");
    FamilyLink link = new FamilyLink(RuntimeEnvironment.getApplication());
    AtomicInteger changes = new AtomicInteger();
    // changes counts listener calls, and each await names the count expected after a step.
    link.start(changes::incrementAndGet);
    Support.await(() -> changes.get() == 1);
    assertFalse(link.paired); assertTrue(link.code.matches("\\d{6}")); assertEquals("Enter this code on your family setup page", link.message);
    // A wrong code is answered with 404.
    assertEquals(404, website("POST", "/pair", "000000x"));
    // The connection is stored on the website before pairing and installed once the link polls as
    // paired.
    assertEquals(200, website("PUT", "/connections", connection(CALDAV).toString()));
    assertEquals(200, website("POST", "/pair", link.code));
    // Pairing and its sync produce two more listener calls, which brings the count to 3.
    link.poll(); Support.await(() -> changes.get() == 3);
    assertTrue(link.paired); assertEquals("Connected to family website", link.message);
    // Seeded from the local files, mirrored to remote-settings.json and applied.
    JSONObject remote = new JSONObject(FamilyLink.read(new File(Support.files(), "remote-settings.json")));
    assertEquals(remote.toString(), FamilyLink.settings.toString());
    assertEquals("2013-03-14", remote.getJSONArray("members").getJSONObject(0).getString("birthday"));
    assertEquals("2000-12-24", remote.getJSONArray("members").getJSONObject(2).getString("birthday"));
    assertEquals("um-football", remote.getJSONArray("calendars").getJSONObject(1).getString("id"));
    // The iCloud connection joins the local sources, its credential sealed.
    JSONArray sources = new JSONArray(FamilyLink.read(new File(Support.files(), "sources.json")));
    // The two sources from the device file come first, and the connection is appended at index 2.
    assertEquals(3, sources.length());
    JSONObject cloud = sources.getJSONObject(2);
    assertEquals("caldav", cloud.getString("kind")); assertEquals("FAMILY", cloud.getString("category"));
    // The stored auth differs from the plain credential but decrypts back to it.
    assertNotEquals(CREDENTIAL, cloud.getString("auth")); assertEquals(CREDENTIAL, WallpaperUpload.decrypt(cloud.getString("auth")));
    IcsRepository repository = Support.refreshed();
    assertTrue(repository.wallpaperDataComplete());
    String today = CalendarData.key(java.util.Calendar.getInstance()); boolean dinner = false;
    for (CalendarData.CalendarEvent e : repository.events(new CalendarData.DateRange(java.util.Calendar.getInstance(), 0)))
      dinner |= e.date.equals(today) && e.minute == 19 * 60 && e.title.equals("Family Dinner at Grandma's") && e.category == CalendarData.Category.FAMILY;
    assertTrue(dinner);
    // New settings from the website replace the applied ones.
    assertEquals(200, website("PUT", "/settings", new JSONObject(remote.toString()).put("family", "The Parkers").toString()));
    // Applying the new settings produces two more listener calls, which brings the count to 5.
    link.poll(); Support.await(() -> changes.get() == 5);
    assertEquals("The Parkers", FamilyLink.family());
    // A connection to another host is refused, and the sources stay as they were.
    assertEquals(200, website("PUT", "/connections", connection("https://caldav.example.com/family/").toString()));
    link.poll(); Support.await(() -> changes.get() == 6);
    assertEquals("Website unavailable · Using saved settings", link.message);
    // sources.json is byte-for-byte what it held before the refused connection.
    assertEquals(sources.toString(), FamilyLink.read(new File(Support.files(), "sources.json")));
    link.close(); repository.close();
  }
}
