package javax.baja.sys;

import com.tridium.sys.schema.Fw;
import com.tridium.util.TimeFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BTime models a time of day (ignoring time zone and 
 * daylight savings shifts).  See BAbsTime and BRelTime for moments
 * and durations.
 *
 */
public final class BTime
  extends BSimple
  implements BITime, BIComparable
{

  /**
   * Factory to construct a BTime from absolute time - the date
   * information on absolute time is ignored.
   */
  public static BTime make(BAbsTime abs)
  {
    return make(abs.getHour(), abs.getMinute(), abs.getSecond(), abs.getMillisecond());
  }

  /**
   * Factory to construct a BTime from relative time - the relative
   * time wraps into 24 hours, but must be positive.
   */
  public static BTime make(BRelTime rel)
  {
    long ms = rel.getMillis();
    // Wraps to one day, e.g. 90000000 ms becomes 3600000 ms, which is 01:00:00.000; a negative
    // duration stays negative and make rejects it.
    ms = ms % 86400000L;

    int hour = (int)(ms / 3600000L);
    ms = ms % 3600000L;

    int min = (int)(ms / 60000L);
    ms = ms % 60000L;

    int sec = (int)(ms / 1000L);
    ms = ms % 1000L;

    return make(hour, min, sec, (int)ms);
  }

  /**
   * Factory to construct a time.
   *
   * @param hour The 0-23 hour of day to use
   * @param minute The 0-59 minute of hour to use
   * @param second The 0-59 second of minute to use
   */
  public static BTime make(int hour, int minute, int second)
  {
    return make(hour, minute, second, 0);
  }

  /**
   * Factory to construct a time.
   *
   * @param hour The 0-23 hour of day to use
   * @param minute The 0-59 minute of hour to use
   * @param second The 0-59 second of minute to use
   * @param ms the 0-999 millisecond of second to use
   */
  public static BTime make(int hour, int minute, int second, int ms)
  {
    // Rejects out-of-range fields before packing, since an overflow would corrupt neighboring bit
    // fields.
    if (hour < 0 || hour > 23 ||
        minute < 0 || minute > 59 ||
        second < 0 || second > 59 ||
        ms < 0 || ms > 999)
      throw new IllegalArgumentException("Invalid field: " + hour + ":" + minute + ":" + second + "." + ms);     
    
    // Midnight always returns the shared DEFAULT; other times go through the type's intern table
    // so equal times can share an instance.
    if (hour == 0 && minute == 0 && second == 0 && ms == 0)
      return DEFAULT;
    else
      return (BTime)(new BTime(hour, minute, second, ms)).intern();
  }

  private BTime(int hour, int minute, int second, int ms)
  {
    // Layout, high to low: hour in bits 27-31, minute in 21-26, second in 15-20, ms in 0-14. For
    // example, 01:02:03.004 packs to 134217728 + 4194304 + 98304 + 4.
    bits = hour  << 27 | // [5]
           minute << 21 | // [6]
           second << 15 | // [6]
           ms;            // [15]
  }

////////////////////////////////////////////////////////////////
// BITime
////////////////////////////////////////////////////////////////
  
  /**
   * Get the hour field (0-23)
   */
  public final int getHour()
  {
    // Masks match the field widths: 0x1f is 5 bits (hour), 0x3f is 6 bits (minute, second), 0x7fff
    // is 15 bits (ms).
    return (bits >> 27) & 0x1f;
  }

  /**
   * Get the minute field (0-59)
   */
  public final int getMinute()
  {
    return (bits >> 21) & 0x3f;
  }

  /**
   * Get the second field (0-59)
   */
  public final int getSecond()
  {
    return (bits >> 15) & 0x3f;
  }

  /**
   * Get the millisecond field (0-999)
   */
  public final int getMillisecond() { return bits & 0x7fff; }

  /**
   * Get the number of milliseconds of the day.
   */
  public final long getTimeOfDayMillis()
  {
    // Long arithmetic; 23:59:59.999 gives 86399999, the largest value.
    long millis = getHour()*3600000L;
    millis += getMinute()*60000L;
    millis += getSecond()*1000L;
    millis += (long)getMillisecond();
    return millis;
  }

  /**
   * Add the relative time to this time of day, and return the
   * resulting time.  The result wraps within the day, so it may
   * be earlier than this time even for a positive duration.
   */
  public final BTime add(BRelTime t)
  {
    // The sum can reach or pass a day and is wrapped by make(BRelTime), e.g. 23:00 plus 2 hours
    // gives 01:00.
    return BTime.make(BRelTime.make(t.getMillis() + getTimeOfDayMillis()));
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Format using TimeFormat.
   */
  public String toString(Context cx)
  {
    return TimeFormat.format(this, cx);
  }

////////////////////////////////////////////////////////////////
// Comparison
////////////////////////////////////////////////////////////////

  /**
   * Natural comparison.
   */
  public int compareTo(Object o)
  {
    // A non-BTime compares as equal rather than throwing.
    if (!(o instanceof BTime)) { return 0; }
    // Fields are ordered from most to least significant, so comparing the packed bits orders times
    // chronologically.
    long mine = bits & 0xFFFFFFFFFL;
    long his = ((BTime)o).bits & 0xFFFFFFFFFL;
    if (mine < his) return -1;
    if (mine == his) return 0;
    return 1;
  }

  /**
   * Is this time before the other time of day.
   */
  public boolean isBefore(BTime x)
  {
    return compareTo(x) < 0;
  }

  /**
   * Is this time after the other time of day.
   */
  public boolean isAfter(BTime x)
  {
    return compareTo(x) > 0;
  }

////////////////////////////////////////////////////////////////
// Object 
////////////////////////////////////////////////////////////////

  /**
   * Two BTimes are equal only if their field values are exactly equal.
   */
  public int hashCode() { return bits; }
  /**
   * Equality is on the packed bits, which are unique per field combination.
   */
  public boolean equals(Object obj) 
  {
    if (obj instanceof BTime)
      return ((BTime)obj).bits == bits;
    else
      return false;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    // Wire layout is 5 bytes: hour, minute and second as one byte each, then ms as an unsigned
    // 2-byte value; decode must read in the same order.
    out.writeByte(getHour());
    out.writeByte(getMinute());
    out.writeByte(getSecond());
    out.writeShort(getMillisecond());
  }
  
  public BObject decode(DataInput in)
    throws IOException
  {
    // Values read from the stream go through make, so out-of-range bytes raise
    // IllegalArgumentException, not IOException.
    return BTime.make(
      in.readUnsignedByte(), 
      in.readUnsignedByte(), 
      in.readUnsignedByte(), 
      in.readUnsignedShort());
  }

  /**
   * Format as "HH:mm:ss.mss".
   */
  public String encodeToString()
  {
    StringBuffer s = new StringBuffer(32);
    int hour;
    // Each field is zero-padded to a fixed width, so the output is always 12 characters, e.g.
    // 07:05:09.045, which decodeFromString relies on.
    s.append((hour = getHour())  < 10 ? "0" + hour : "" + hour).append(':');
    int min;
    s.append((min = getMinute()) < 10 ? "0" + min  : "" + min).append(':');
    int sec;
    s.append((sec = getSecond()) < 10 ? "0" + sec  : "" + sec).append('.');
    int ms;
    s.append((ms = getMillisecond()) < 10 ? "00" + ms: (ms < 100 ? "0" + ms: "" + ms));
    return s.toString();        
  }
  
  /**
   * Parse from "HH:mm:ss.mss".
   */
  public BObject decodeFromString(String str)
    throws IOException
  {
    // Fixed-position parse. Short input throws an index exception and non-digit input gives
    // out-of-range values rejected by make; both become IOException. Trailing characters are
    // ignored.
    char[] c = str.toCharArray();
    try
    {
      int i=0;
      int hours = (c[i++]-'0')*10 + (c[i++]-'0')*1;
      if (c[i++] != ':') throw new Exception();
      int min   = (c[i++]-'0')*10 + (c[i++]-'0')*1;
      if (c[i++] != ':') throw new Exception();
      int sec   = (c[i++]-'0')*10 + (c[i++]-'0')*1;
      if (c[i++] != '.') throw new Exception();
      int ms    = (c[i++]-'0')*100 + (c[i++]-'0')*10 + (c[i++]-'0')*1;
      return BTime.make(hours, min, sec, ms);
    }
    catch(Exception e)
    {
      throw new IOException("Invalid BTime: " + str);
    }
  }

////////////////////////////////////////////////////////////////
// FW Hooks
////////////////////////////////////////////////////////////////

  public Object fw(int routineId, Object arg0, Object arg1, Object arg2, Object arg3)
  {
    switch(routineId)
    {
      // TRUE only when there is a nonzero millisecond field
      case Fw.SKIP_INTERN:
        // Returns null rather than FALSE when the millisecond field is 0.
        return getMillisecond() != 0 ? Boolean.TRUE : null;
    }
    return super.fw(routineId, arg0, arg1, arg2, arg3);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** Default time instance 00:00. */
  public static final BTime DEFAULT = new BTime(0, 0, 0, 0);

  /** Midnight 00:00, same instance as DEFAULT. */
  public static final BTime MIDNIGHT = DEFAULT;
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Return BTime.class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTime.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private int bits;

}
