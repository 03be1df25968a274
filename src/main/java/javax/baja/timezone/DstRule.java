package javax.baja.timezone;

import java.util.SimpleTimeZone;

import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;

/**
 * DstRule says when daylight saving time starts or ends in a year:
 * a month, a day chosen by one of four kinds of rule, and a time
 * of day read as wall, standard or UTC time.
 */
public final class DstRule
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /** On the week-th (1-4, or LAST) weekday of the month. */
  public static DstRule makeWeekday(BTime time, int timeMode, int week, BWeekday weekday, BMonth month)
  {
    // The week must be 1 to 5, 5 being LAST; day is unused for this kind and is stored as 0.
    if (week < 1 || week > LAST) throw new IllegalArgumentException("week " + week);
    return new DstRule(WEEKDAY, time, timeMode, month, 0, week, weekday);
  }

  /** On the day of the month. */
  public static DstRule makeExact(BTime time, int timeMode, BMonth month, int day)
  {
    // With week -1 and no weekday, jDayOfWeek gives 0, which is SimpleTimeZone's exact-date form.
    return new DstRule(EXACT, time, timeMode, month, day, -1, null);
  }

  /** On the first weekday on or after the day of the month. */
  public static DstRule makeOnOrAfter(BTime time, int timeMode, BMonth month, int day, BWeekday weekday)
  {
    return new DstRule(ON_OR_AFTER, time, timeMode, month, day, -1, weekday);
  }

  /** On the last weekday on or before the day of the month. */
  public static DstRule makeOnOrBefore(BTime time, int timeMode, BMonth month, int day, BWeekday weekday)
  {
    return new DstRule(ON_OR_BEFORE, time, timeMode, month, day, -1, weekday);
  }

  private DstRule(int kind, BTime time, int timeMode, BMonth month, int day, int week, BWeekday weekday)
  {
    // Only the time mode is checked here; month, day and weekday are taken as given.
    if (timeMode < WALL_TIME || timeMode > UTC_TIME) throw new IllegalArgumentException("time mode " + timeMode);
    this.kind = kind;
    this.time = time;
    this.timeMode = timeMode;
    this.month = month;
    this.day = day;
    this.week = week;
    this.weekday = weekday;
  }

////////////////////////////////////////////////////////////////
// Decoding
////////////////////////////////////////////////////////////////

  /**
   * Decode "wall", "std" (or "standard") or "utc" (or "u", "g", "z").
   */
  public static int decodeTimeMode(String s)
  {
    // Input is trimmed and case-insensitive, e.g. " WALL " is wall time.
    switch (s.trim().toLowerCase())
    {
      case "wall": case "w": return WALL_TIME;
      case "std": case "standard": case "s": return STANDARD_TIME;
      case "utc": case "u": case "g": case "z": return UTC_TIME;
    }
    throw new IllegalArgumentException("Invalid time mode: " + s);
  }

  /**
   * Decode "first" to "fourth" (or 1 to 4) and "last".
   */
  public static int decodeWeek(String s)
  {
    String[] names = { "first", "second", "third", "fourth", "last" };
    for (int i = 0; i < names.length; ++i)
      if (names[i].equalsIgnoreCase(s) || String.valueOf(i + 1).equals(s)) return i + 1;
    throw new IllegalArgumentException("Invalid week: " + s);
  }

////////////////////////////////////////////////////////////////
// Text
////////////////////////////////////////////////////////////////

  /**
   * Encode as "kind,month,day,week,weekday,timeMillis,timeMode".
   */
  String encode()
  {
    // A weekday of -1 means none; e.g. week 2, month ordinal 2, weekday ordinal 0 at 02:00 wall
    // time gives "0,2,0,2,0,7200000,0".
    return kind + "," + month.getOrdinal() + "," + day + "," + week + "," +
      (weekday == null ? -1 : weekday.getOrdinal()) + "," + time.getTimeOfDayMillis() + "," + timeMode;
  }

  static DstRule decode(String s)
  {
    String[] t = s.split(",");
    int[] v = new int[t.length];
    for (int i = 0; i < t.length; ++i) v[i] = Integer.parseInt(t[i]);
    // Fields are read by their position in the text, not in constructor order: v[5] is the time in
    // millis, v[6] the mode, and a negative weekday means null.
    return new DstRule(v[0], BTime.make(javax.baja.sys.BRelTime.make(v[5])), v[6], BMonth.make(v[1]),
      v[2], v[3], v[4] < 0 ? null : BWeekday.make(v[4]));
  }

////////////////////////////////////////////////////////////////
// Java time zone rule
////////////////////////////////////////////////////////////////

  /** The month argument of a SimpleTimeZone rule. */
  int jMonth() { return month.getOrdinal(); }

  /** The day argument of a SimpleTimeZone rule. */
  int jDay()
  {
    switch (kind)
    {
      // SimpleTimeZone takes -1 as the last week of the month.
      case WEEKDAY: return week == LAST ? -1 : week;
      // A negative day together with a negative day of week means on or before that day.
      case ON_OR_BEFORE: return -day;
      default: return day;
    }
  }

  /** The day-of-week argument of a SimpleTimeZone rule. */
  int jDayOfWeek()
  {
    switch (kind)
    {
      // A positive day of week selects the week-in-month form; +1 shifts the 0-based ordinal to
      // Calendar's 1-based numbering.
      case WEEKDAY: return weekday.getOrdinal() + 1;
      case EXACT: return 0;
      // A negative day of week with a positive day means on or after that day.
      default: return -(weekday.getOrdinal() + 1);
    }
  }

  /** The time argument of a SimpleTimeZone rule. */
  int jTime() { return (int)time.getTimeOfDayMillis(); }

  /** The time mode argument of a SimpleTimeZone rule. */
  int jTimeMode()
  {
    // Mapped by name, so these constants need not equal SimpleTimeZone's.
    return timeMode == UTC_TIME ? SimpleTimeZone.UTC_TIME :
      timeMode == STANDARD_TIME ? SimpleTimeZone.STANDARD_TIME : SimpleTimeZone.WALL_TIME;
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The time is local wall clock time. */
  public static final int WALL_TIME = 0;
  /** The time is local standard time. */
  public static final int STANDARD_TIME = 1;
  /** The time is UTC. */
  public static final int UTC_TIME = 2;
  /** The week of the last weekday of a month. */
  public static final int LAST = 5;

  /**
   * encode writes these values and decode reads them back, so changing them changes stored text.
   */
  private static final int WEEKDAY = 0;
  private static final int EXACT = 1;
  private static final int ON_OR_AFTER = 2;
  private static final int ON_OR_BEFORE = 3;

  private final int kind;
  private final BTime time;
  private final int timeMode;
  private final BMonth month;
  private final int day;
  private final int week;
  private final BWeekday weekday;
}
