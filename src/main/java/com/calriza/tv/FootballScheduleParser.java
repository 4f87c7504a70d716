/*
 * Turns a JSON object with a "games" array into events that are sorted by start time and
 * unmodifiable, each titled with the given team name. Excluded, cancelled and postponed games are
 * dropped, and opponent names are shortened. kickoff turns the time text into a US-zone instant.
 * Games without a usable time become all-day events at midnight of their date in the default zone.
 * Each event has equal start and end.
 */
package com.calriza.tv;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FootballScheduleParser {
    public List<IcsParser.ParsedEvent> parse(String json, String name) throws Exception {
        JSONArray games = new JSONObject(json).getJSONArray("games");
        List<IcsParser.ParsedEvent> events = new ArrayList<>();
        for (int i = 0; i < games.length(); i++) {
            JSONObject g = games.getJSONObject(i);
            // Games are dropped when the exclude flag is set or when the state text contains
            // CANCEL or POSTPONE.
            if (g.optBoolean("gameCalendarExclude", false)) continue;
            String state = g.optString("gameStateDisplay", "");
            if (state.contains("CANCEL") || state.contains("POSTPONE")) continue;
            JSONObject opp = g.optJSONObject("opponent");
            String title = opp == null ? g.optString("eventName", "TBD") : opp.getString("title");
            // Each replace applies in sequence to the whole title, so only exact substrings are
            // shortened.
            title = title.replace("Michigan State", "MSU").replace("Penn State", "PSU")
                    .replace("Ohio State", "OSU").replace("Boston College", "BC")
                    .replace("New Mexico State", "NMSU").replace("Central Arkansas", "UCA")
                    .replace("Big Ten Championship Game", "B1G title");
            // Only locationIndicator "A" produces "name @ opponent"; anything else, including a
            // missing value, gives "name vs opponent".
            title = name + ("A".equals(g.optString("locationIndicator")) ? " @ " : " vs ") + title;
            // Keeps the first ten characters, the yyyy-MM-dd part of a date-time string; a shorter
            // string throws.
            String day = g.getString("date").substring(0, 10);
            String time = g.optString("time", "TBA");
            Long start = kickoff(day, time);
            boolean allDay = start == null;
            // The strict parser rejects impossible dates by throwing rather than rolling them
            // over.
            if (allDay) {
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                parser.setLenient(false);
                start = parser.parse(day).getTime();
            }
            events.add(new IcsParser.ParsedEvent(start, start, allDay, title));
        }
        events.sort((a, b) -> Long.compare(a.start, b.start));
        return Collections.unmodifiableList(events);
    }

    /**
     * Returns null for blank, TBA or TBD text, or text that does not match the pattern, so the
     * caller makes the game all-day. It throws only when matched text fails strict parsing, such
     * as "7:75 PM".
     */
    static Long kickoff(String day, String raw) throws IOException {
        String upper = raw.trim().toUpperCase(Locale.US);
        if (upper.isEmpty() || upper.contains("TBA") || upper.contains("TBD")) return null;
        // Rewritten before matching so that words like NOON fit the pattern.
        upper = upper.replace("NOON", "12:00 PM").replace("MIDNIGHT", "12:00 AM");
        Matcher m = Pattern.compile("^(\\d{1,2})(?::(\\d{2}))?\\s*(AM|PM)(?:\\s+(ET|EST|EDT|CT|CST|CDT|MT|MST|MDT|PT|PST|PDT))?$").matcher(upper);
        if (!m.matches()) return null;
        String zoneId = "America/Los_Angeles";
        String z = m.group(4);
        // Without a zone, or with an E zone, time is Eastern; C gives Central and M gives
        // Mountain; P zones keep Pacific. The standard or daylight letter is ignored, and the zone
        // rules pick the offset for that date.
        if (z == null || z.startsWith("E")) zoneId = "America/New_York";
        else if (z.startsWith("C")) zoneId = "America/Chicago";
        else if (z.startsWith("M")) zoneId = "America/Denver";
        // Example: "7 PM ET" builds "day 7:00 PM", which is parsed in New York time.
        String value = day + " " + m.group(1) + ":" + (m.group(2) == null ? "00" : m.group(2)) + " " + m.group(3);
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone(zoneId));
        parser.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        java.util.Date parsed = parser.parse(value, position);
        // Checking the parse position rejects input that parsed only partway.
        if (parsed == null || position.getIndex() != value.length()) throw new IOException("Invalid kickoff");
        return parsed.getTime();
    }
}
