package javax.baja.timezone;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeZone is a time zone: either a zone of the local time zone
 * database, looked up by its id (e.g. "America/New_York"), or a
 * zone defined by a UTC offset and optional daylight saving rules.
 * The text form of a database zone is its id; that of a defined
 * zone is "id;utcOffset;dstSavings;startRule;endRule;stdName;
 * stdShort;dstName;dstShort" (rules and names empty without DST).
 */
public final class BTimeZone
  extends BSimple
  implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * The zone of the local database with the id.
   * @throws TimeZoneException if the database does not know the id
   */
  public static BTimeZone getTimeZone(String id)
  {
    // The lock covers both lookup and insert, so two threads cannot cache different instances for
    // one id.
    synchronized (cache)
    {
      // The cache also holds zones from make, so a defined zone cached under this id is returned
      // instead of a database zone.
      BTimeZone tz = cache.get(id);
      if (tz == null)
      {
        try
        {
          // An unknown or badly formed id makes ZoneId.of throw DateTimeException, and nothing is
          // cached then.
          tz = new BTimeZone(id, null);
        }
        catch (DateTimeException e)
        {
          throw new TimeZoneException("Unknown time zone: " + id);
        }
        cache.put(id, tz);
      }
      return tz;
    }
  }

  /** The zone of this host. */
  public static BTimeZone getLocal()
  {
    return getTimeZone(ZoneId.systemDefault().getId());
  }

  /** A java time zone for UTC. */
  public static TimeZone getJavaUTCInstance()
  {
    return TimeZone.getTimeZone("UTC");
  }

  /** The cached zone of the id, or a new one with a fixed UTC offset in milliseconds. */
  public static BTimeZone make(String id, int utcOffset)
  {
    // An existing entry under the id wins even if its offset differs; makeIgnoringCache gives an
    // uncached zone.
    return cached(makeIgnoringCache(id, utcOffset));
  }

  /** A new zone with a fixed UTC offset in milliseconds. */
  public static BTimeZone makeIgnoringCache(String id, int utcOffset)
  {
    // No DST, and the id serves as all four names; e.g. an offset of 3600000 is one hour ahead of
    // UTC.
    return new BTimeZone(id, new Rules(utcOffset, 0, null, null, id, id, id, id));
  }

  /** The cached zone of the id, or a new one with daylight saving rules. */
  public static BTimeZone make(String id, String stdName, String stdShort, String dstName, String dstShort,
                               int utcOffset, int dstSavings, DstRule start, DstRule end)
  {
    // As with the fixed form, a zone already cached under the id is returned unchanged.
    return cached(makeIgnoringCache(id, stdName, stdShort, dstName, dstShort, utcOffset, dstSavings, start, end));
  }

  /** A new zone with daylight saving rules. */
  public static BTimeZone makeIgnoringCache(String id, String stdName, String stdShort, String dstName, String dstShort,
                                            int utcOffset, int dstSavings, DstRule start, DstRule end)
  {
    return new BTimeZone(id, new Rules(utcOffset, dstSavings, start, end, stdName, stdShort, dstName, dstShort));
  }

  private static BTimeZone cached(BTimeZone tz)
  {
    synchronized (cache)
    {
      BTimeZone old = cache.get(tz.id);
      // The first zone cached for an id is kept, and later ones are dropped.
      if (old != null) return old;
      cache.put(tz.id, tz);
      return tz;
    }
  }

  private BTimeZone(String id, Rules rules)
  {
    this.id = id;
    this.rules = rules;
    // Null rules mean a database zone; rules without a start mean a fixed offset; otherwise both
    // DST rules are used, so a start needs an end.
    if (rules == null)
      java = TimeZone.getTimeZone(ZoneId.of(id));
    else if (rules.start == null)
      java = new SimpleTimeZone(rules.utcOffset, id);
    else
      java = new SimpleTimeZone(rules.utcOffset, id,
        rules.start.jMonth(), rules.start.jDay(), rules.start.jDayOfWeek(), rules.start.jTime(), rules.start.jTimeMode(),
        rules.end.jMonth(), rules.end.jDay(), rules.end.jDayOfWeek(), rules.end.jTime(), rules.end.jTimeMode(),
        rules.dstSavings);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The zone as a java time zone. */
  public TimeZone getJavaTimeZone() { return (TimeZone)java.clone(); }

  /** The offset from UTC in milliseconds, with daylight saving, at the instant. */
  public int getOffset(long millis) { return java.getOffset(millis); }

  /** True if daylight saving time is in effect at the instant. */
  public boolean inDaylightTime(long millis) { return java.inDaylightTime(new Date(millis)); }

  /** The short name of standard or daylight time at the instant. */
  public String getShortName(long millis)
  {
    boolean dst = inDaylightTime(millis);
    // Defined zones use their own short names; database zones ask Java, in the default display
    // locale.
    if (rules != null) return dst ? rules.dstShort : rules.stdShort;
    return java.getDisplayName(dst, TimeZone.SHORT);
  }

  public String toString(Context cx) { return id; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return id.hashCode(); }

  public boolean equals(Object obj)
  {
    // Compares the text forms, so a database zone and a fixed-offset zone with the same id differ,
    // e.g. "UTC" versus "UTC;0".
    return obj instanceof BTimeZone && encodeToString().equals(((BTimeZone)obj).encodeToString());
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    if (rules == null) return id;
    Rules r = rules;
    // The fixed-offset form, e.g. "X;3600000"; no names are written.
    if (r.start == null) return id + ";" + r.utcOffset;
    return id + ";" + r.utcOffset + ";" + r.dstSavings + ";" + r.start.encode() + ";" + r.end.encode() + ";" +
      r.stdName + ";" + r.stdShort + ";" + r.dstName + ";" + r.dstShort;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // The -1 limit keeps trailing empty fields, so empty names do not shorten the field count.
      String[] t = s.split(";", -1);
      // One field is a database id and two are a fixed offset; anything else is read as nine
      // fields, and fewer fail on indexing.
      if (t.length == 1) return getTimeZone(s);
      if (t.length == 2) return make(t[0], Integer.parseInt(t[1]));
      return make(t[0], t[5], t[6], t[7], t[8], Integer.parseInt(t[1]), Integer.parseInt(t[2]),
        DstRule.decode(t[3]), DstRule.decode(t[4]));
    }
    catch (RuntimeException e)
    {
      // Bad numbers, unknown ids and short input all surface as IOException carrying the text and
      // the cause.
      throw new IOException("Invalid BTimeZone: " + s, e);
    }
  }

////////////////////////////////////////////////////////////////
// Rules
////////////////////////////////////////////////////////////////

  /** Offset, daylight saving rules and names of a defined zone. */
  private static final class Rules
  {
    Rules(int utcOffset, int dstSavings, DstRule start, DstRule end,
          String stdName, String stdShort, String dstName, String dstShort)
    {
      this.utcOffset = utcOffset;
      this.dstSavings = dstSavings;
      this.start = start;
      this.end = end;
      this.stdName = stdName;
      this.stdShort = stdShort;
      this.dstName = dstName;
      this.dstShort = dstShort;
    }

    /**
     * Offsets are in milliseconds, e.g. -18000000 is five hours behind UTC.
     */
    final int utcOffset, dstSavings;
    final DstRule start, end;
    final String stdName, stdShort, dstName, dstShort;
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final Map<String, BTimeZone> cache = new HashMap<>();

  /** Coordinated universal time. */
  public static final BTimeZone UTC = new BTimeZone("UTC", null);

  /** Same as UTC. */
  public static final BTimeZone DEFAULT = UTC;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeZone.class);

  private final String id;
  private final Rules rules;
  private final TimeZone java;
}
