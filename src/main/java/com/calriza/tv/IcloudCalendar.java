package com.calriza.tv;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;

/** iCloud CalDAV connections: which urls are allowed, sealed credentials and the event fetch. */
final class IcloudCalendar {
  private IcloudCalendar() {}

  /** Shared by every fetch. Redirects are not followed, so the credential goes only to the checked host. */
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
      .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();

  /**
   * Accepts only https on the default port, on a host under icloud.com, with no user info, query
   * or fragment.
   */
  static boolean allowed(URL url) {
    final String host = url.getHost().toLowerCase(Locale.US);
    return url.getProtocol().equals("https") && (url.getPort() == -1 || url.getPort() == 443)
        && host.matches("([a-z0-9-]+\\.)+icloud\\.com")
        && url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null;
  }

  /** The "user:password" credential, encrypted under the device keystore. */
  static String seal(String credential) throws Exception { return WallpaperUpload.encrypt(credential); }

  /**
   * A calendar-query REPORT for the VEVENTs from from to to (epoch milliseconds). Only a 207
   * multistatus is read; each calendar-data in it goes through IcsParser.
   */
  static List<IcsParser.ParsedEvent> fetch(String url, String sealed, long from, long to) throws Exception {
    if (!allowed(new URL(url))) throw new IOException("Invalid iCloud url");
    final String[] credential = WallpaperUpload.decrypt(sealed).split(":", 2);
    final String query = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
        + "<d:prop><c:calendar-data/></d:prop><c:filter><c:comp-filter name=\"VCALENDAR\">"
        + "<c:comp-filter name=\"VEVENT\"><c:time-range start=\"" + utc(from) + "\" end=\"" + utc(to) + "\"/>"
        + "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
    final Request request = new Request.Builder().url(url)
        .header("Authorization", Credentials.basic(credential[0], credential.length > 1 ? credential[1] : ""))
        .header("Depth", "1")
        .method("REPORT", RequestBody.create(query, MediaType.get("application/xml; charset=utf-8"))).build();
    final String body;
    try (Response response = CLIENT.newCall(request).execute()) {
      if (response.code() != 207) throw new IOException("CalDAV HTTP " + response.code());
      body = response.body().string();
    }
    final List<IcsParser.ParsedEvent> events = new ArrayList<>();
    final XmlPullParser parser = Xml.newPullParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    parser.setInput(new StringReader(body));
    for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
      if (type == XmlPullParser.START_TAG && parser.getName().equals("calendar-data")
          && "urn:ietf:params:xml:ns:caldav".equals(parser.getNamespace()))
        events.addAll(new IcsParser().parse(parser.nextText()));
    events.sort((a, b) -> Long.compare(a.start, b.start));
    return Collections.unmodifiableList(events);
  }

  private static String utc(long time) {
    final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time));
  }
}
