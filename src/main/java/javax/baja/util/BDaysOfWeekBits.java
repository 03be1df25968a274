package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaysOfWeekBits holds a 7 bit field which is a set of the 7 days
 * of week.  Sunday is the low bit and Saturday is the high bit.
 *
 */
public final class BDaysOfWeekBits
  extends BBitString
{

        @Override
        public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Bits
////////////////////////////////////////////////////////////////

  public static BDaysOfWeekBits make(boolean v) { return v ? DEFAULT : EMPTY; }

  /**
   * Every day and no day return the shared ALL and EMPTY instances; any other value is interned,
   * so equal masks share one instance.
   */
  public static BDaysOfWeekBits make(int bits)
  {
    if (bits == ALL.bits) return ALL;
    if (bits == EMPTY.bits) return EMPTY;
    return (BDaysOfWeekBits)new BDaysOfWeekBits(bits).intern();
  }

  private BDaysOfWeekBits(int bits)
  {
    this.bits = bits;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return if the specified absolute time falls on a
   * day which is activated in this bit string.
   */
  public boolean includes(BAbsTime absTime)
  {
    return includes(absTime.getWeekday());
  }

  /**
   * Get the low bits where bit 0 is SUNDAY
   * and bit 6 is SATURDAY.
   */
  public int getBits() { return bits; }

  /**
   * Get if the specified weekday is activated.
   */
  public boolean includes(BWeekday weekday)
  {
    // Uses the weekday ordinal as a shift, so sunday (ordinal 0) tests bit 0x01 and saturday
    // (ordinal 6) tests 0x40.
    return (bits & (1<<weekday.getOrdinal())) != 0;
  }

  /**
   * Get if the specified bit is set.
   */
  public boolean getBit(int ordinal)
  {
    // The argument is a bit mask such as MONDAY (0x02), not a shift count; getBit(1) tests sunday,
    // not monday.
    return (bits & ordinal) != 0;
  }

  /**
   * Get if the specified bit is set by string tag.
   */
  public boolean getBit(String tag)
  {
    return getBit(tagToOrdinal(tag));
  }

  /**
   * Get the list of ordinal values that are valid bits
   * within this bit string.  This list is in sorted order.
   */
  public int[] getOrdinals() { return support.getOrdinals(); }

  /**
   * Return is the specified integer ordinal is a valid flag.
   */
  public boolean isOrdinal(int ordinal) { return support.isOrdinal(ordinal); }

  /**
   * Convert an integer ordinal identifier to a string tag.
   */
  public String getTag(int ordinal) { return support.getTag(ordinal); }

  /**
   * Get the display tag of the specified ordinal for the given context.
   */
  public String getDisplayTag(int ordinal, Context cx)
  {
    return support.getDisplayTag(ordinal, cx);
  }

  /**
   * Get a BBitString instance using integer ordinal
   * identifiers with this bit string's schema.
   */
  public BBitString getInstance(int[] ordinals)
  {
    int mask = 0;
    // Ordinals here are masks, so they are ORed together: {MONDAY, FRIDAY} gives 0x22.
    for (int i=0; i<ordinals.length; ++i) mask |= ordinals[i];
    return make(mask);
  }

////////////////////////////////////////////////////////////////
// BValue
////////////////////////////////////////////////////////////////

  /**
   * Return if the specified string is a valid tag.
   */
  public boolean isTag(String tag) { return support.isTag(tag); }

  /**
   * Convert a string tag to its integer ordinal.
   */
  public int tagToOrdinal(String tag) { return support.tagToOrdinal(tag); }

  /**
   * Is this an empty set of days.
   */
  public boolean isEmpty() { return bits == 0; }
  /**
   * ALL is the same instance as DEFAULT, so every day means the mask 0x7F.
   */
  public boolean isEveryDay() { return bits == ALL.bits; }
  
  /**
   * Get the string tag used to represent an empty bit string.
   */
  public String getEmptyTag() { return "none"; }

  public int hashCode()
  {
    return bits;
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BDaysOfWeekBits)
    {
      return ((BDaysOfWeekBits)obj).bits == bits;
    }
    return false;
  }

  public void encode(DataOutput out) throws IOException
  {
    out.writeInt(bits);
  }

  public BObject decode(DataInput in) throws IOException
  {
    return make(in.readInt());
  }

  public String encodeToString()
  {
    // Hex text of the mask, for example monday and friday encode as "22".
    return Integer.toHexString(bits);
  }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      return make(Integer.parseInt(s, 16));
    }
    catch(Exception e)
    {
      // Any parse failure, including null or non-hex text, surfaces as an IOException.
      throw new IOException("Invalid bits: " + s);
    }
  }

  public String toString(Context cx)
  {
    if (bits == 0) return "{}";

    // must have at least 1 day, so build our string
    StringBuffer s = new StringBuffer();
    s.append('{');

    // Days are listed from sunday to saturday whatever order they were set in, separated by
    // spaces.
    s.append(Stream.of(BWeekday.sunday, BWeekday.monday, BWeekday.tuesday, BWeekday.wednesday, BWeekday.thursday, BWeekday.friday, BWeekday.saturday)
        //preserve natural ordering
        .filter(t -> this.includes(t))
        .map(t -> t.getShortDisplayTag(cx))
        .collect(Collectors.joining(" ")));

    s.append('}');
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  public static final int SUNDAY    = 0x01;
  public static final int MONDAY    = 0x02;
  public static final int TUESDAY   = 0x04;
  public static final int WEDNESDAY = 0x08;
  public static final int THURSDAY  = 0x10;
  public static final int FRIDAY    = 0x20;
  public static final int SATURDAY  = 0x40;

  /** Instance which contains just sunday. */
  public static final BDaysOfWeekBits sunday    = (BDaysOfWeekBits)new BDaysOfWeekBits(SUNDAY).intern();

  /** Instance which contains just monday. */
  public static final BDaysOfWeekBits monday    = (BDaysOfWeekBits)new BDaysOfWeekBits(MONDAY).intern();

  /** Instance which contains just tuesday. */
  public static final BDaysOfWeekBits tuesday   = (BDaysOfWeekBits)new BDaysOfWeekBits(TUESDAY).intern();

  /** Instance which contains just wednesday. */
  public static final BDaysOfWeekBits wednesday = (BDaysOfWeekBits)new BDaysOfWeekBits(WEDNESDAY).intern();

  /** Instance which contains just thursday. */
  public static final BDaysOfWeekBits thursday  = (BDaysOfWeekBits)new BDaysOfWeekBits(THURSDAY).intern();

  /** Instance which contains just friday. */
  public static final BDaysOfWeekBits friday    = (BDaysOfWeekBits)new BDaysOfWeekBits(FRIDAY).intern();

  /** Instance which contains just saturday. */
  public static final BDaysOfWeekBits saturday  = (BDaysOfWeekBits)new BDaysOfWeekBits(SATURDAY).intern();

  /** Instance with just the default flags set. */
  public static final BDaysOfWeekBits DEFAULT = new BDaysOfWeekBits(SUNDAY | MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY | SATURDAY);
  
  /** Instance with no flags set. */
  public static final BDaysOfWeekBits EMPTY = new BDaysOfWeekBits(0);

  /** Instance with all flags set. */
  public static final BDaysOfWeekBits ALL = DEFAULT;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int bits;  // bits ordinals
  /**
   * Maps each day mask to its tag; getTag, isTag and tagToOrdinal all read from it.
   */
  private static Support support;

////////////////////////////////////////////////////////////////
// Static initialization
////////////////////////////////////////////////////////////////

  static
  {
    // Runs after the static instances above, so DEFAULT is already built when passed in.
    support = new Support(DEFAULT);
    support.add(SUNDAY,    "sunday");
    support.add(MONDAY,    "monday");
    support.add(TUESDAY,   "tuesday");
    support.add(WEDNESDAY, "wednesday");
    support.add(THURSDAY,  "thursday");
    support.add(FRIDAY,    "friday");
    support.add(SATURDAY,  "saturday");
  }
  
  /**
   * Declared last, so the type is loaded only after support has been filled.
   */
  public static final Type TYPE = Sys.loadType(BDaysOfWeekBits.class);
}
