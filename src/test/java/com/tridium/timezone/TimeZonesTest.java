/*
 * Decodes time zones from XML and checks their daylight saving changes one millisecond either side
 * of each boundary. It also lists zones from a jar built in memory and places annual historical
 * transition dates into given years. Every input is built in memory, and results are checked
 * against the real 2024 and 2025 calendars.
 */
package com.tridium.timezone;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Calendar;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.baja.nre.util.Array;
import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;

import com.tridium.timezone.HistoricalTimeZoneDate.HistoricalTimeZoneDay;

/**
 * J40: a zone decoded from XML resolves its daylight saving rules for a
 * year; zones listed in a jar; historical annual dates placed in a year.
 */
public class TimeZonesTest
{
  @Test
  public void xmlZoneResolvesDstForYear()
    throws Exception
  {
    // Standard offset is -5h and the savings are one hour in milliseconds. The change starts on
    // the second Sunday of March at 2:00 wall time and ends on the first Sunday on or after
    // November 1st at 2:00.
    XElem zone = XParser.make(new ByteArrayInputStream((
      "<zone id='Test/Eastern' utcOffset='-5h'>"
      + "<display name='Eastern Standard' short='EST' dstName='Eastern Daylight' dstShort='EDT'/>"
      + "<dst savings='3600000'>"
      + "<start time='2:00 wall' month='march' weekday='sunday' week='second'/>"
      + "<end time='2:00' month='november' day='1...' weekday='sunday'/>"
      + "</dst></zone>").getBytes(StandardCharsets.UTF_8))).parse();
    BTimeZone tz = TzXmlDecoder.getTimeZone(zone, false);
    // The second Sunday of March 2024 is the 10th, and 2:00 at -5h is 07:00 UTC.
    long start = Instant.parse("2024-03-10T07:00:00Z").toEpochMilli();
    // The first Sunday on or after November 1st 2024 is the 3rd, and 2:00 at the daylight offset
    // of -4h is 06:00 UTC.
    long end = Instant.parse("2024-11-03T06:00:00Z").toEpochMilli();
    // The start instant already counts as daylight time and the end instant no longer does, so the
    // interval is [start, end).
    assertFalse(tz.inDaylightTime(start - 1));
    assertTrue(tz.inDaylightTime(start));
    assertTrue(tz.inDaylightTime(end - 1));
    assertFalse(tz.inDaylightTime(end));
    // In daylight time the offset is the -5h standard plus one hour of savings: -4 × 3600000 =
    // -14400000 ms.
    assertEquals(-4 * 3600000, tz.getOffset(start));
    assertEquals("EDT", tz.getShortName(start));
    assertEquals("EST", tz.getShortName(end));

    // last Sunday of March, and the Sunday on or before October 31st, at 1:00 UTC
    BTimeZone cet = TzXmlDecoder.getTimeZone(XParser.make(
      "<zone id='Test/Central' utcOffset='1h'><dst savings='1h'>"
      + "<start time='1:00 utc' month='march' weekday='sunday' week='last'/>"
      + "<end time='1:00 utc' month='october' day='...31' weekday='sunday'/></dst></zone>").parse(), false);
    // In 2024 the last Sunday of March is the 31st and the Sunday on or before October 31st is the
    // 27th. With the 'utc' qualifier both changes fall at 01:00 UTC, whatever the zone's offset.
    assertFalse(cet.inDaylightTime(Instant.parse("2024-03-31T00:59:59Z").toEpochMilli()));
    assertTrue(cet.inDaylightTime(Instant.parse("2024-03-31T01:00:00Z").toEpochMilli()));
    assertTrue(cet.inDaylightTime(Instant.parse("2024-10-27T00:59:59Z").toEpochMilli()));
    assertFalse(cet.inDaylightTime(Instant.parse("2024-10-27T01:00:00Z").toEpochMilli()));
    // A relative time of '1.5h' reads as 1.5 × 3600000 = 5400000 ms.
    assertEquals(5400000, TzXmlDecoder.getRelTime("t", XParser.make(new ByteArrayInputStream("<x t='1.5h'/>".getBytes())).parse(), true));
  }

  @Test
  public void zonesListedInJar()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(bytes))
    {
      // Four entries with throwaway content: two real zone ids, one made-up zone name and a class
      // file.
      for (String name : new String[] { "America/New_York", "Nowhere/Zone", "Foo.class", "Europe/Berlin" })
      {
        jar.putNextEntry(new JarEntry(name));
        jar.write(new byte[] { 1, 2, 3 });
        jar.closeEntry();
      }
    }
    // Only the two real zone ids come back, in jar order; the made-up name and the class file are
    // dropped.
    Array<BTimeZone> zones = TzJarUtil.getTimeZones(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(2, zones.size());
    assertEquals("America/New_York", zones.get(0).toString(null));
    assertEquals("Europe/Berlin", zones.get(1).toString(null));
  }

  @Test
  public void annualDatePlacedInYear()
    throws Exception
  {
    // the second Sunday of March and the first Sunday on or after November 1st, at 2:00 wall time
    HistoricalTimeZoneDate start = HistoricalTimeZoneDate.makeAnnualDate(BMonth.march,
      HistoricalTimeZoneDay.makeNthWeekday((short)1, BWeekday.sunday), BTime.make(2, 0, 0, 0), (short)0);
    HistoricalTimeZoneDate end = HistoricalTimeZoneDate.makeAnnualDate(BMonth.november,
      HistoricalTimeZoneDay.makeOnOrAfter(BWeekday.sunday, (short)1), BTime.make(2, 0, 0, 0), (short)0);
    // Per the comment above, weekday index 1 picks the second Sunday: March 10 in 2024 and March 9
    // in 2025.
    assertEquals(10, start.toGregorianCalendar((short)2024).get(Calendar.DAY_OF_MONTH));
    assertEquals(9, start.toGregorianCalendar((short)2025).get(Calendar.DAY_OF_MONTH));
    // Converting fixes the year, so the on-or-after rule becomes a calendar day: November 3 2024
    // is the first Sunday from the 1st.
    HistoricalTimeZoneDate end2024 = end.convertAnnualDateForYear((short)2024);
    assertEquals(2024, end2024.getTheYear());
    assertEquals(3, end2024.getTheDay().getCalendarDay());
    assertTrue(start.occursBeforeForYear(end, (short)2024));
    // November 3 lies after the end of November 2 but not after the start of November 4.
    assertTrue(end2024.occursAfterAbsolute(HistoricalTimeZoneDate.makeYearMonthDayEnd((short)2024, BMonth.november, (short)2)));
    assertFalse(end2024.occursAfterAbsolute(HistoricalTimeZoneDate.makeYearMonthDayStart((short)2024, BMonth.november, (short)4)));
  }
}
