/*
 * Only REPORT is answered here, with 405 for any other method, whereas a CalDAV server also serves
 * methods such as PROPFIND and GET; only the time-range of the calendar-query is read, and each
 * overlapping event returns its full calendar-data, whatever properties the query asked for.
 */
package com.calriza.tv.stubs;

import com.calriza.tv.IcsParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for iCloud's CalDAV server: a calendar-query REPORT on a calendar of icloud.json (path,
 * "user:password" credential, ICS file in stubs/data), checked against its Basic credential, answers
 * a 207 multistatus with each of the calendar's VEVENTs that overlaps the asked time-range.
 */
final class CalDav {
  private final JSONArray calendars;
  private final Path folder;

  CalDav(Path config) throws Exception {
    calendars = new JSONArray(new String(Files.readAllBytes(config), StandardCharsets.UTF_8)); folder = config.getParent();
  }

  void handle(HttpExchange exchange) throws Exception {
    JSONObject calendar = null;
    for (int i = 0; i < calendars.length(); i++) if (calendars.getJSONObject(i).getString("path").equals(exchange.getRequestURI().getPath())) calendar = calendars.getJSONObject(i);
    if (calendar == null) { Stubs.send(exchange, 404, "text/plain", "No such calendar"); return; }
    String expected = "Basic " + Base64.getEncoder().encodeToString(calendar.getString("credential").getBytes(StandardCharsets.UTF_8));
    if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) { Stubs.send(exchange, 401, "text/plain", "Unauthorized"); return; }
    if (!exchange.getRequestMethod().equals("REPORT")) { Stubs.send(exchange, 405, "text/plain", "Only REPORT"); return; }
    Matcher range = Pattern.compile("time-range\\s+start=\"(\\d{8}T\\d{6}Z)\"\\s+end=\"(\\d{8}T\\d{6}Z)\"").matcher(Stubs.body(exchange));
    if (!range.find()) { Stubs.send(exchange, 400, "text/plain", "calendar-query with a time-range expected"); return; }
    SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US); utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    long from = utc.parse(range.group(1)).getTime(), to = utc.parse(range.group(2)).getTime();
    String ics = Stubs.dated(new String(Files.readAllBytes(folder.resolve(calendar.getString("ics"))), StandardCharsets.UTF_8), "yyyyMMdd");
    StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">");
    Matcher event = Pattern.compile("BEGIN:VEVENT\\r?\\n.*?END:VEVENT\\r?\\n", Pattern.DOTALL).matcher(ics);
    for (int n = 0; event.find(); n++) {
      String single = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + event.group() + "END:VCALENDAR\r\n";
      IcsParser.ParsedEvent parsed = new IcsParser().parse(single).get(0);
      if (parsed.start >= to || Math.max(parsed.end, parsed.start + 1) <= from) continue;
      out.append("<d:response><d:href>").append(exchange.getRequestURI().getPath()).append("event-").append(n).append(".ics</d:href><d:propstat><d:prop><c:calendar-data>")
          .append(single.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
          .append("</c:calendar-data></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }
    Stubs.send(exchange, 207, "application/xml; charset=utf-8", out.append("</d:multistatus>").toString());
  }
}
