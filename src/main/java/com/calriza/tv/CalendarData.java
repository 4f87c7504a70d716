/*
 * Defines the calendar model the rest of the app shares. Category is an enum whose label, color
 * and icon override are mutable and can be rewritten while the app runs. CalendarEvent is an
 * immutable event with 12-hour time text, WeatherDay is a simple record, and DateRange expands a
 * view and offset into a list of day Calendars. Repository supplies events and weather for those
 * days, key turns a day into a string key, and styledTitle shrinks a trailing field line in an
 * event title.
 */
package com.calriza.tv;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class CalendarData {
    private CalendarData() {}

    /**
     * Each constant starts with a label and an ARGB color. The public non-final fields are
     * overwritten by FamilyLink.apply, so readers always get the current values. iconOverride
     * stays null until apply sets it.
     */
    public enum Category {
        SAILOR("Avery",
                0xFFFF680A), CREWS("Blake", 0xFFFF35B4), OCEAN("Casey", 0xFF09D6A3),
        SOUTHERN("Southern", 0xFF308CFF), FAMILY("Family", 0xFFFFD644),
        JENNY("Dana", 0xFFFF536A), WORK("Chase", 0xFFB66CFF), SCHOOL("School / Other", 0xFFA5C8EC);

        public String label;
        public int color;
        public String iconOverride;
        Category(String n, int c) { label = n; color = c; }
    }

    public static final class CalendarEvent {
        public final String date, title, icon;
        public final int minute; public final Category category;
        public final boolean compact;
        public CalendarEvent(String d, int min, String t, Category c, String i) { this(d, min, t, c, i, false); }
        public CalendarEvent(String d, int min, String t, Category c, String i, boolean compact) {
            date = d; minute = min; title = t; category = c; icon = i; this.compact = compact;
        }
        /**
         * minute counts minutes after midnight, and a negative value means the event has no time.
         * Example: 870 gives h 14, shown as "2:30 PM"; 0 gives hour 12, shown as "12:00 AM".
         */
        public String time() { if (minute < 0) return compact ? "TBD" : "ALL DAY"; int h = minute / 60; return (h % 12 == 0 ? 12 : h % 12) + ":" + String.format(Locale.US, "%02d", minute % 60) + (h < 12 ? " AM" : " PM"); }
        /**
         * Uses the same clock math but drops a zero minute part and uses a/p suffixes, so 780
         * gives "1p" and 545 gives "9:05a".
         */
        public String shortTime() { if (minute < 0) return "TBD"; int h = minute / 60; return (h % 12 == 0 ? 12 : h % 12) + (minute % 60 == 0 ? "" : ":" + String.format(Locale.US, "%02d", minute % 60)) + (h < 12 ? "a" : "p"); }
    }
    public static final class WeatherDay { public final int high, low; public final String condition; public WeatherDay(int h, int l, String c) { high = h; low = l; condition = c; } }
    /**
     * Days are pinned to noon so that adding days stays on the intended date. Week (7 days) and
     * twoWeeks (14 days) views move back to that week's Sunday, since DAY_OF_WEEK is 1 for Sunday,
     * and then shift w weeks. Month view moves to day 1 of the month w months ahead, then to its
     * Sunday, and pads to whole weeks. Example: a 31-day month starting on Friday (6) gives
     * (5+31+6)/7 = 6 weeks, which is 42 days. label() needs a non-empty list.
     */
    public static final class DateRange { public final List<Calendar> days = new ArrayList<>(); public DateRange(Calendar n, int w) { this(n, w, "twoWeeks"); } public DateRange(Calendar n, int w, String view) { Calendar c = (Calendar) n.clone(); c.set(Calendar.HOUR_OF_DAY, 12); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); int count = view.equals("week") ? 7 : 14; if (view.equals("month")) { c.set(Calendar.DAY_OF_MONTH, 1); c.add(Calendar.MONTH, w); count = ((c.get(Calendar.DAY_OF_WEEK) - 1 + c.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7) * 7; } c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK) + (view.equals("month") ? 0 : w * 7)); for (int i = 0; i < count; i++) { Calendar d = (Calendar) c.clone(); d.add(Calendar.DAY_OF_MONTH, i); days.add(d); } } public String label() { return new SimpleDateFormat("MMM d", Locale.US).format(days.get(0).getTime()) + " – " + new SimpleDateFormat("MMM d, yyyy", Locale.US).format(days.get(days.size() - 1).getTime()); } }
    public interface Repository { List<CalendarEvent> events(DateRange range); WeatherDay weather(Calendar day); default Integer currentTemperature() { return null; } }

    /**
     * Formats in the default time zone, not the Calendar's own zone.
     */
    public static String key(Calendar c) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()); }

    /** A last title line such as "Field 3", which styledTitle shrinks. */
    static final String FIELD_LINE = "(?:Field|Court|Diamond|Pitch) [0-9A-Z]+";

    /**
     * Styling happens only when the title has a newline and its final line fully matches
     * FIELD_LINE; that line is shrunk to 55% and recolored. Without a newline, marker is 0 and the
     * title is returned unstyled. Example: for "Practice\nField 3", marker is 9 and the spans
     * cover indexes 9 to 16.
     */
    static CharSequence styledTitle(String title) {
        SpannableString text = new SpannableString(title);
        int marker = title.lastIndexOf('\n') + 1;
        if (marker > 0 && title.substring(marker).matches(FIELD_LINE)) {
            text.setSpan(new RelativeSizeSpan(0.55f), marker, title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(0xFF9AAFBD), marker, title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
