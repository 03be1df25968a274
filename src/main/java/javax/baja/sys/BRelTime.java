/*
 * An immutable duration held as a signed count of milliseconds. Every public factory funnels into
 * make, which maps zero to DEFAULT and otherwise returns the interned instance. Binary encoding is
 * the raw long, while the string encoding is the decimal count. toString(long) alone builds the
 * readable days/hours/minutes/seconds form.
 */
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BRelTime is a duration in milliseconds. Its text form is the
 * number of milliseconds.
 */
public final class BRelTime
  extends BSimple
  implements BIDataValue, BIComparable
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /** The duration of millis milliseconds. */
  public static BRelTime make(long millis)
  {
    // Zero bypasses intern() and returns the shared DEFAULT constant.
    if (millis == 0) return DEFAULT;
    return (BRelTime)new BRelTime(millis).intern();
  }

  /** The duration of the seconds. */
  public static BRelTime makeSeconds(int seconds) { return make(seconds * SECOND); }

  /** The duration of the minutes. */
  public static BRelTime makeMinutes(int minutes) { return make(minutes * MINUTE); }

  /** The duration of the hours. */
  public static BRelTime makeHours(int hours) { return make(hours * HOUR); }

  /** The duration of the days. */
  public static BRelTime makeDays(int days) { return make(days * DAY); }

  private BRelTime(long millis)
  {
    this.millis = millis;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The duration in milliseconds. */
  public long getMillis() { return millis; }

  /**
   * Format a duration of milliseconds as e.g. "2days 03h 04m 05.006s".
   */
  public static String toString(long millis)
  {
    StringBuilder s = new StringBuilder();
    // The sign is written once, then the rest of the method works on the magnitude.
    if (millis < 0) { s.append('-'); millis = -millis; }
    long days = millis / DAY;
    // The day part appears only for a day or more, singular for exactly one. For example,
    // 183845006 ms gives 2 days and leaves 11045006 ms.
    if (days > 0) s.append(days).append(days == 1 ? "day " : "days ");
    // Each field is the remainder below the next larger unit. Continuing the example, 11045006 ms
    // gives 03h, 04m, 05s and 006 ms, so the result is "2days 03h 04m 05.006s".
    s.append(String.format("%02dh %02dm %02d.%03ds",
      millis % DAY / HOUR, millis % HOUR / MINUTE, millis % MINUTE / SECOND, millis % SECOND));
    return s.toString();
  }

  public String toString(Context cx)
  {
    return toString(millis);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return Long.hashCode(millis); }

  public boolean equals(Object obj)
  {
    return obj instanceof BRelTime && ((BRelTime)obj).millis == millis;
  }

  /** Shorter durations first. */
  public int compareTo(Object obj)
  {
    // Long.compare avoids the overflow a subtraction could hit. An argument that is not a BRelTime
    // throws ClassCastException.
    return Long.compare(millis, ((BRelTime)obj).millis);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeLong(millis);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Reads the same 8-byte long that encode writes, passing it through make so zero yields
    // DEFAULT.
    return make(in.readLong());
  }

  public String encodeToString()
  {
    return String.valueOf(millis);
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(Long.parseLong(s));
    }
    catch (NumberFormatException e)
    {
      // A text that is not a decimal long is reported as an IOException, without the original
      // cause.
      throw new IOException("Invalid BRelTime: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final long SECOND = 1000L;
  private static final long MINUTE = 60 * SECOND;
  private static final long HOUR = 60 * MINUTE;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private static final long DAY = 24 * HOUR;

  /** The zero duration. */
  public static final BRelTime DEFAULT = new BRelTime(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;
}
