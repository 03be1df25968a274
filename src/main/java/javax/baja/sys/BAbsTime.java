package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

import com.tridium.util.TimeFormat;

import javax.baja.data.BIDataValue;
import javax.baja.timezone.BTimeZone;

/**
 * BAbsTime is an instant, in milliseconds since the epoch
 * 1970-01-01T00:00:00Z, with the time zone its date and time
 * fields are read in. The text form is ISO 8601 with the zone
 * appended in brackets, e.g. "2024-06-03T14:53:00.000-04:00[America/New_York]",
 * or "null" for NULL.
 */
public final class BAbsTime
  extends BSimple
  implements BIDataValue, BIComparable
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /** The current time in the local zone. */
  public static BAbsTime now() { return make(Clock.millis()); }

  /** Same as now(). */
  public static BAbsTime make() { return now(); }

  /** The instant in the local zone. */
  public static BAbsTime make(long millis) { return make(millis, BTimeZone.getLocal()); }

  /** The instant in the zone. */
  public static BAbsTime make(long millis, BTimeZone zone) { return new BAbsTime(millis, zone); }

  /** The instant of t in the zone. */
  public static BAbsTime make(BAbsTime t, BTimeZone zone) { return make(t.millis, zone); }

  /** The date of date at the time of day of time, in the zone of date. */
  public static BAbsTime make(BAbsTime date, BTime time)
  {
    // The date fields come from date and the time-of-day fields from time. The result is in date's
    // zone, whatever zone time has.
    return make(date.year, date.getMonth(), date.day, time.getHour(), time.getMinute(),
      time.getSecond(), time.getMillisecond(), date.zone);
  }

  /** Parse ISO 8601 text, with an optional zone in brackets; without one the local zone is used. */
  public static BAbsTime make(String iso)
    throws IOException
  {
    // DEFAULT serves only as an instance to decode with; the result is a new value.
    return (BAbsTime)DEFAULT.decodeFromString(iso);
  }

  /** The local time of the fields in the local zone. */
  public static BAbsTime make(int year, BMonth month, int day, int hour, int minute)
  {
    return make(year, month, day, hour, minute, 0, 0, BTimeZone.getLocal());
  }

  /**
   * The local time of the fields in the zone. Fields out of range
   * roll over, e.g. day 32 of january is february 1.
   */
  public static BAbsTime make(int year, BMonth month, int day, int hour, int minute, int second, int millis, BTimeZone zone)
  {
    Calendar c = new GregorianCalendar(zone.getJavaTimeZone());
    // clear() drops the current time the calendar starts with, so only the fields set below count.
    // GregorianCalendar is lenient by default, so out-of-range fields roll over instead of
    // throwing.
    c.clear();
    c.set(year, month.getOrdinal(), day, hour, minute, second);
    c.set(Calendar.MILLISECOND, millis);
    return make(c.getTimeInMillis(), zone);
  }

  private BAbsTime(long millis, BTimeZone zone)
  {
    this.millis = millis;
    this.zone = zone;
    // Every field is computed once here, in this value's zone. The same millis in another zone
    // gives other fields.
    Calendar c = new GregorianCalendar(zone.getJavaTimeZone());
    c.setTimeInMillis(millis);
    year = c.get(Calendar.YEAR);
    // Calendar months start at 0 for january, which is why encodeToString writes month + 1.
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);
    hour = c.get(Calendar.HOUR_OF_DAY);
    minute = c.get(Calendar.MINUTE);
    second = c.get(Calendar.SECOND);
    millisecond = c.get(Calendar.MILLISECOND);
    // DAY_OF_WEEK runs from 1 (sunday) to 7 (saturday), so weekday runs from 0 (sunday) to 6.
    weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Milliseconds since the epoch. */
  public long getMillis() { return millis; }

  /** The zone of the fields. */
  public BTimeZone getTimeZone() { return zone; }

  /** The year, e.g. 2024. */
  public int getYear() { return year; }

  /** The month. */
  public BMonth getMonth() { return BMonth.make(month); }

  /** The day of the month, 1 to 31. */
  public int getDay() { return day; }

  /** The hour of the day, 0 to 23. */
  public int getHour() { return hour; }

  /** The minute of the hour. */
  public int getMinute() { return minute; }

  /** The second of the minute. */
  public int getSecond() { return second; }

  /** The millisecond of the second. */
  public int getMillisecond() { return millisecond; }

  /** The day of the week. */
  public BWeekday getWeekday() { return BWeekday.make(weekday); }

  /** Milliseconds since the start of the day. */
  public long getTimeOfDayMillis()
  {
    // For example, 14:53:00.000 gives ((14*60 + 53)*60 + 0)*1000 + 0 = 53,580,000 ms.
    return ((hour * 60L + minute) * 60L + second) * 1000L + millisecond;
  }

  /** The offset of the zone from UTC at this instant, in milliseconds. */
  public int getTimeZoneOffset() { return zone.getOffset(millis); }

  /** True if daylight saving time is in effect at this instant. */
  public boolean inDaylightTime() { return zone.inDaylightTime(millis); }

  /** True for NULL, the epoch. */
  public boolean isNull() { return millis == 0; }

  /** True if this is before t. */
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }

  /** True if this is after t. */
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }

////////////////////////////////////////////////////////////////
// Arithmetic
////////////////////////////////////////////////////////////////

  /** This instant plus the duration. */
  public BAbsTime add(BRelTime t) { return make(millis + t.getMillis(), zone); }

  /** This instant minus the duration. */
  public BAbsTime subtract(BRelTime t) { return make(millis - t.getMillis(), zone); }

  /** The same time of day on the next day. */
  public BAbsTime nextDay()
  {
    // This goes through the field factory, so day + 1 rolls over month and year ends. Across a
    // daylight saving change it keeps the wall-clock time, so the step is not always 24 hours.
    return make(year, getMonth(), day + 1, hour, minute, second, millisecond, zone);
  }

  /** The same day at the time of day. */
  public BAbsTime timeOfDay(int hour, int minute, int second, int millis)
  {
    return make(year, getMonth(), day, hour, minute, second, millis, zone);
  }

  /** This instant in UTC. */
  public BAbsTime toUtcTime() { return make(millis, BTimeZone.UTC); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return Long.hashCode(millis); }

  /**
   * The zone takes part in equals, but hashCode and compareTo use millis only. The same instant in
   * two zones is unequal yet compares as 0.
   */
  public boolean equals(Object obj)
  {
    return obj instanceof BAbsTime && ((BAbsTime)obj).millis == millis && ((BAbsTime)obj).zone.equals(zone);
  }

  /** Earlier instants first. */
  public int compareTo(Object obj)
  {
    return Long.compare(millis, ((BAbsTime)obj).millis);
  }

  /** Format with TimeFormat. */
  public String toString(Context cx)
  {
    return TimeFormat.format(this, cx);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeLong(millis);
    zone.encode(out);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    long m = in.readLong();
    // The order matches encode: the long first, then the zone. The UTC instance serves only as a
    // decoder.
    return make(m, (BTimeZone)BTimeZone.UTC.decode(in));
  }

  public String encodeToString()
  {
    // This tests identity: only the NULL instance encodes as "null". Another value at the epoch in
    // another zone is written in full.
    if (this == NULL) return "null";
    // The offset is in whole minutes; for example, -14,400,000 ms gives -240, written as "-04:00".
    // Seconds of offset are dropped.
    int off = getTimeZoneOffset() / 60000;
    return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d%c%02d:%02d[%s]", year, month + 1, day,
      hour, minute, second, millisecond, off < 0 ? '-' : '+', Math.abs(off) / 60, Math.abs(off) % 60,
      zone.encodeToString());
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    if (s.equals("null")) return NULL;
    try
    {
      // The zone is taken as everything after the first '[' up to the last character, which is
      // assumed to be ']'.
      int bracket = s.indexOf('[');
      BTimeZone z = bracket < 0 ? BTimeZone.getLocal() :
        (BTimeZone)BTimeZone.UTC.decodeFromString(s.substring(bracket + 1, s.length() - 1));
      String iso = bracket < 0 ? s : s.substring(0, bracket);
      // The offset in the text fixes the instant; the bracketed zone only decides the fields.
      // OffsetDateTime.parse needs an offset, so text without one fails.
      return make(OffsetDateTime.parse(iso).toInstant().toEpochMilli(), z);
    }
    catch (RuntimeException e)
    {
      // Parse failures and bad substring indexes are all runtime exceptions, reported as
      // IOException with the text.
      throw new IOException("Invalid BAbsTime: " + s, e);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The epoch in UTC, standing for no time. */
  public static final BAbsTime NULL = new BAbsTime(0, BTimeZone.UTC);

  /** Same as NULL. */
  public static final BAbsTime DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private final long millis;
  private final BTimeZone zone;
  private final int year, month, day, hour, minute, second, millisecond, weekday;
}
