/*
 * Checks IcsParser against one calendar with five VEVENTs: a TZID time with a VALARM inside it, a
 * UTC time with no DTEND, an all-day span, a floating time with a folded and escaped summary, and
 * a cancelled event. It also checks two DTSTART values that must throw.
 */
package com.calriza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class IcsParserTest {
  @Test public void parsesTimedUtcAllDayFoldedAndCancelledEvents() throws Exception {
    // This sets the process-wide default, so floating times and dates are read in a known zone.
    TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
    String ics = "BEGIN:VCALENDAR\r\n"
        + "BEGIN:VEVENT\r\nDTSTART;TZID=America/Chicago:20261216T180000\r\nDTEND;TZID=America/Chicago:20261216T193000\r\nSUMMARY:Practice\\nField 3\r\n"
        + "BEGIN:VALARM\r\nSUMMARY:Alarm\r\nEND:VALARM\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nDTSTART:20261215T140000Z\r\nSUMMARY:Call\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20261220\r\nDTEND;VALUE=DATE:20261223\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nDTSTART:20261217T090000\r\nSUMMARY:Bake sale\\, cookies\\; pies \\\\ \r\n more\r\nEND:VEVENT\r\n"
        + "BEGIN:VEVENT\r\nDTSTART:20261214T090000Z\r\nSUMMARY:Moved\r\nSTATUS:CANCELLED\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    List<IcsParser.ParsedEvent> events = new IcsParser().parse(ics);
    // The cancelled event is dropped, leaving 4. The VALARM's SUMMARY does not overwrite
    // "Practice".
    assertEquals(4, events.size());
    // The list is sorted by start, so Dec 15 comes first. With no DTEND, the end equals the start.
    assertEquals("Call", events.get(0).title); assertEquals(Support.at("UTC", "2026-12-15 14:00"), events.get(0).start); assertEquals(events.get(0).start, events.get(0).end);
    assertEquals("Practice\nField 3", events.get(1).title); assertEquals(Support.at("America/Chicago", "2026-12-16 18:00"), events.get(1).start);
    assertEquals(Support.at("America/Chicago", "2026-12-16 19:30"), events.get(1).end); assertFalse(events.get(1).allDay);
    // The fold joins "pies \\ " with "more", so the space before the fold is kept.
    assertEquals("Bake sale, cookies; pies \\ more", events.get(2).title); assertEquals(Support.at("America/Denver", "2026-12-17 09:00"), events.get(2).start);
    // The all-day event sorts last because Dec 20 is after the others. With no SUMMARY, its title
    // stays empty.
    assertTrue(events.get(3).allDay); assertEquals("", events.get(3).title);
    assertEquals(Support.at("America/Denver", "2026-12-20 00:00"), events.get(3).start); assertEquals(Support.at("America/Denver", "2026-12-23 00:00"), events.get(3).end);
    assertThrows(UnsupportedOperationException.class, () -> events.add(null));
  }

  @Test public void aDateThatDoesNotParseThrows() {
    // Month 13 fails the strict date parser. "tomorrow" fails the format check before any parsing.
    assertThrows(Exception.class, () -> new IcsParser().parse("BEGIN:VEVENT\nDTSTART:20261340T100000\nEND:VEVENT\n"));
    assertThrows(Exception.class, () -> new IcsParser().parse("BEGIN:VEVENT\nDTSTART:tomorrow\nEND:VEVENT\n"));
  }
}
