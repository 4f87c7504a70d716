/*
 * Serves a fixed set of sample events and a weather table driven only by weekday, through the
 * CalendarData.Repository interface. events places each entry at a day offset into the requested
 * range. It does this through add, which turns the offset into a date key or drops it, and then
 * orders the whole list by minute of day. weather reads nothing from the date except its weekday,
 * so the same day of week always gets the same forecast.
 */
package com.calriza.tv;

import com.calriza.tv.CalendarData.Category;
import com.calriza.tv.CalendarData.DateRange;
import com.calriza.tv.CalendarData.WeatherDay;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class SampleRepository implements CalendarData.Repository {
  /**
   * Day offsets run up to 13, and offsets past the end of a shorter range are left out.
   * Minutes count from midnight, so 13 * 60 + 30 = 810 is 1:30 PM.
   */
  @Override public List<CalendarData.CalendarEvent> events(DateRange range) {
    List<CalendarData.CalendarEvent> out = new ArrayList<>();
    add(out, range, 0, 13 * 60, "Central Trail Green vs Sylvania Orange", Category.OCEAN, "soccer");
    add(out, range, 0, 13 * 60 + 30, "Sylvania United Girls 13U vs GTFC White", Category.CREWS, "volleyball");
    add(out, range, 0, 16 * 60, "Central Trail Green vs Sylvania Blue", Category.OCEAN, "soccer");
    add(out, range, 0, 17 * 60 + 15, "Timberstone Black vs McCord Black", Category.SOUTHERN, "basketball");
    // The same practice repeats at 915 minutes (3:15 PM) on five offsets; with a 7-day range only
    // offsets 1, 3 and 5 pass the bound check in add.
    for (int day : new int[] {1, 3, 5, 8, 10}) add(out, range, day, 15 * 60 + 15, "7th Grade Timberstone Volleyball Practice", Category.SAILOR, "volleyball");
    add(out, range, 1, 18 * 60 + 30, "Sylvania United Girls 13U Practice", Category.CREWS, "soccer");
    add(out, range, 2, 16 * 60 + 30, "7th Grade Timberstone Volleyball vs Springfield", Category.SAILOR, "volleyball");
    add(out, range, 3, 8 * 60, "Riley Ortho", Category.JENNY, "medical");
    add(out, range, 3, 17 * 60, "Sylvania United Girls 13U Practice", Category.CREWS, "soccer");
    add(out, range, 3, 19 * 60, "Family Dinner", Category.FAMILY, "family");
    add(out, range, 3, 20 * 60, "School Fundraiser", Category.SCHOOL, "school");
    add(out, range, 4, 16 * 60 + 30, "7th Grade Timberstone Volleyball vs Washington", Category.SAILOR, "volleyball");
    add(out, range, 5, 8 * 60, "Work", Category.WORK, "work");
    add(out, range, 5, 17 * 60, "Central Trail Green vs Stranahan", Category.OCEAN, "soccer");
    add(out, range, 5, 19 * 60, "Family Pizza Night", Category.FAMILY, "family");
    add(out, range, 6, 12 * 60, "Maplewood vs Central Trail", Category.OCEAN, "soccer");
    add(out, range, 6, 15 * 60, "Timberstone Black vs Arbor Hills Gold", Category.SOUTHERN, "basketball");
    add(out, range, 7, 14 * 60, "Central Trail Green vs Sylvania Orange", Category.OCEAN, "soccer");
    add(out, range, 7, 16 * 60, "Timberstone Black vs McCord Black", Category.SOUTHERN, "basketball");
    add(out, range, 8, 18 * 60, "School Open House", Category.SCHOOL, "school");
    add(out, range, 9, 16 * 60, "7th Grade Timberstone Volleyball vs Springfield", Category.SAILOR, "volleyball");
    add(out, range, 10, 17 * 60, "Morgan Appointment", Category.JENNY, "medical");
    add(out, range, 11, 10 * 60, "NLL Tournament · TBD", Category.SAILOR, "trophy");
    add(out, range, 11, 13 * 60, "Work", Category.WORK, "work");
    // Minute -1 gives this entry no clock time, and because it is below 0 it sorts ahead of every
    // timed event.
    add(out, range, 12, -1, "School Spirit Day", Category.SCHOOL, "school");
    add(out, range, 13, 13 * 60, "Sylvania Green vs Central Trail", Category.OCEAN, "soccer");
    // Ordering uses minute of day alone, so events from different days interleave by time.
    // Collections.sort is stable, so entries with equal minutes, such as the 1 PM entries on
    // offsets 0, 11 and 13, keep the order they were added.
    Collections.sort(out, (a, b) -> a.minute - b.minute);
    return out;
  }

  private void add(List<CalendarData.CalendarEvent> out, DateRange range, int day, int minute, String title, Category category, String icon) {
    // Offsets at or past the range length are dropped rather than wrapped, which lets one fixed
    // list serve ranges shorter than 14 days.
    if (day >= range.days.size()) return;
    out.add(new CalendarData.CalendarEvent(CalendarData.key(range.days.get(day)), minute, title, category, icon));
  }

  @Override public WeatherDay weather(Calendar day) {
    // Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting one gives indexes
    // 0 to 6 into the seven-entry arrays.
    int weekday = day.get(Calendar.DAY_OF_WEEK) - 1;
    int[] high = {71, 62, 62, 69, 71, 69, 64}, low = {48, 46, 44, 48, 50, 53, 48};
    // Only indexes 3 and 4 (Wednesday, Thursday) report partly cloudy; a Sunday yields 71/48 and
    // Sunny.
    return new WeatherDay(high[weekday], low[weekday], weekday == 3 || weekday == 4 ? "Partly cloudy" : "Sunny");
  }
}
