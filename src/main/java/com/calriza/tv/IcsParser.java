package com.calriza.tv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class IcsParser {
    public List<ParsedEvent> parse(String ics) throws Exception {
        List<ParsedEvent> events = new ArrayList<>();
        // A line that starts with a space or a tab continues the line before it.
        String[] lines = ics.replaceAll("\r?\n[ \t]", "").split("\r?\n");
        // depth counts components opened inside the VEVENT, such as a VALARM, whose properties
        // are not the event's own.
        int depth = -1;
        String title = "", start = null, end = null;
        boolean cancelled = false;
        for (String line : lines) {
            if (line.equals("BEGIN:VEVENT") && depth < 0) { depth = 0; title = ""; start = null; end = null; cancelled = false; continue; }
            if (depth < 0) continue;
            if (line.equals("END:VEVENT") && depth == 0) {
                depth = -1;
                if (cancelled) continue;
                if (start == null) throw new ParseException("Missing DTSTART", 0);
                boolean allDay = isDate(start);
                long from = time(start);
                events.add(new ParsedEvent(from, end == null ? from : time(end), allDay, title));
                continue;
            }
            if (line.startsWith("BEGIN:")) depth++;
            else if (line.startsWith("END:")) depth--;
            if (depth != 0) continue;
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String name = line.substring(0, colon).toUpperCase(Locale.US), value = line.substring(colon + 1);
            // Parameters such as ;TZID=America/Chicago stay with the value for time() to read.
            String property = name.split(";", 2)[0];
            if (property.equals("SUMMARY")) title = unescape(value);
            else if (property.equals("DTSTART")) start = line.substring(property.length());
            else if (property.equals("DTEND")) end = line.substring(property.length());
            else if (property.equals("STATUS")) cancelled = value.trim().equalsIgnoreCase("CANCELLED");
        }
        // Sorted by start and returned read-only.
        events.sort((a, b) -> Long.compare(a.start, b.start));
        return Collections.unmodifiableList(events);
    }

    /** The parameters and value of a DTSTART or DTEND line, such as ";VALUE=DATE:20261216". */
    private static boolean isDate(String property) {
        return property.toUpperCase(Locale.US).contains("VALUE=DATE:") || property.substring(property.lastIndexOf(':') + 1).trim().length() == 8;
    }

    /**
     * A date is midnight in the default time zone. A time ending in Z is UTC, one with TZID= is in
     * that zone, and one with neither is in the default zone.
     */
    private static long time(String property) throws ParseException {
        int colon = property.lastIndexOf(':');
        String value = property.substring(colon + 1).trim(), parameters = property.substring(0, colon);
        SimpleDateFormat parser;
        if (isDate(property)) {
            if (!value.matches("\\d{8}")) throw new ParseException("Invalid date " + value, 0);
            parser = new SimpleDateFormat("yyyyMMdd", Locale.US);
        } else {
            if (!value.matches("\\d{8}T\\d{6}Z?")) throw new ParseException("Invalid time " + value, 0);
            parser = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            int zone = parameters.toUpperCase(Locale.US).indexOf("TZID=");
            if (value.endsWith("Z")) parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            else if (zone >= 0) parser.setTimeZone(TimeZone.getTimeZone(parameters.substring(zone + 5).split(";", 2)[0].replace("\"", "")));
        }
        parser.setLenient(false);
        return parser.parse(value).getTime();
    }

    /** \n and \N become a newline, and \, \; \\ their character. */
    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else out.append(c);
        }
        return out.toString();
    }

    public static final class ParsedEvent {
        public final long start, end;
        public final boolean allDay;
        public final String title;

        public ParsedEvent(long start, long end, boolean allDay, String title) {
            this.start = start; this.end = end; this.allDay = allDay; this.title = title;
        }
    }
}
