package com.tridium.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;

/**
 * TimeFormat formats times with a pattern taken from the "timeFormat"
 * facet of the context, e.g. "YYYY-MM-DD HH:mm:ss z". Letters of the
 * pattern: YYYY/YY year, MMMM/MMM/MM/M month, DD/D day, HH/H hour of
 * day, hh/h hour of am/pm, mm minute, ss second, SSS millisecond,
 * a am/pm, z zone; anything else is copied. The facets "showDate",
 * "showTime", "showSeconds" and "showMilliseconds" trim or extend
 * the pattern.
 */
public final class TimeFormat
{
  private TimeFormat() {}

  /**
   * Format a time of day.
   */
  public static String format(BTime t, Context cx)
  {
    String pattern = timePattern(cx);
    // A BTime carries no date, so 1970-01-01 is passed as filler. The empty zone is removed by the
    // final trim.
    return format(pattern, 1970, 0, 1, t.getHour(), t.getMinute(), t.getSecond(), t.getMillisecond(), "");
  }

  /**
   * Format a date and time.
   */
  public static String format(BAbsTime t, Context cx)
  {
    String date = "YYYY-MM-DD";
    BObject f = facet(cx, "timeFormat");
    if (f instanceof BString) date = ((BString)f).getString();
    String pattern;
    // A timeFormat facet replaces the whole default pattern, time included. " z" is added only to
    // the default "YYYY-MM-DD". With showDate false, the time pattern comes from the show facets
    // alone.
    if (!show(cx, "showTime", true)) pattern = date;
    else if (!show(cx, "showDate", true)) pattern = timePattern(cx);
    else if (f instanceof BString) pattern = date;
    else pattern = date + " " + timePattern(cx) + " z";
    // The month ordinal is zero based, and format adds 1 for numeric months.
    return format(pattern, t.getYear(), t.getMonth().getOrdinal(), t.getDay(), t.getHour(), t.getMinute(),
      t.getSecond(), t.getMillisecond(), t.getTimeZone().getShortName(t.getMillis()));
  }

  private static String timePattern(Context cx)
  {
    if (!show(cx, "showSeconds", true)) return "HH:mm";
    return show(cx, "showMilliseconds", false) ? "HH:mm:ss.SSS" : "HH:mm:ss";
  }

  private static BObject facet(Context cx, String name)
  {
    return cx == null ? null : cx.getFacet(name);
  }

  private static boolean show(Context cx, String name, boolean def)
  {
    BObject f = facet(cx, name);
    return f instanceof BBoolean ? ((BBoolean)f).getBoolean() : def;
  }

  private static String format(String p, int year, int month, int day, int hour, int min, int sec, int ms, String zone)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < p.length(); )
    {
      char c = p.charAt(i);
      int n = 1;
      while (i + n < p.length() && p.charAt(i + n) == c) ++n;
      i += n;
      switch (c)
      {
        // Any run other than two letters gives a four-digit year. For 2024, "YY" gives "24".
        case 'Y': s.append(n == 2 ? pad(year % 100, 2) : pad(year, 4)); break;
        case 'M':
          // "MMM" gives "Jan", four or more letters the full name, and "M" or "MM" the padded
          // number.
          if (n >= 3) s.append(n == 3 ? MONTHS[month].substring(0, 3) : MONTHS[month]);
          else s.append(pad(month + 1, n));
          break;
        case 'D': s.append(pad(day, n)); break;
        case 'H': s.append(pad(hour, n)); break;
        // Hours 0 and 12 both show as 12.
        case 'h': s.append(pad(hour % 12 == 0 ? 12 : hour % 12, n)); break;
        case 'm': s.append(pad(min, n)); break;
        case 's': s.append(pad(sec, n)); break;
        // A run of S of any length always gives three digits. 7 ms gives "007".
        case 'S': s.append(pad(ms, 3)); break;
        case 'a': s.append(hour < 12 ? "AM" : "PM"); break;
        case 'z': s.append(zone); break;
        // Letters without a meaning are copied as often as they occur.
        default: for (int k = 0; k < n; ++k) s.append(c);
      }
    }
    // The trim removes the space left before an empty zone.
    return s.toString().trim();
  }

  private static String pad(int v, int width)
  {
    // Padding never truncates, so year 12345 stays five digits.
    String s = String.valueOf(v);
    while (s.length() < width) s = "0" + s;
    return s;
  }

  private static final String[] MONTHS =
  {
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December"
  };
}
