/*
 * Represents a set of alarm transitions as an int bit mask of four flags, each tagged through a
 * shared Support table whose ordinals are the flag values themselves. Instances are immutable, and
 * every factory, decode and string parse passes through make(int), which drops unknown bits and
 * interns the result. includes() links the set to BSourceState through each state's own transition
 * bit.
 */
package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Support;

/**
 * BAlarmTransitionBits is a set of alarm transitions: to offnormal,
 * to fault, to normal and to alert.
 */
public final class BAlarmTransitionBits
  extends BBitString
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  public static BAlarmTransitionBits make(int bits)
  {
    // The mask keeps only the four known flags, so make(0x13) gives 0x03, which is offnormal plus
    // fault.
    return (BAlarmTransitionBits)new BAlarmTransitionBits(bits & ALL_BITS).intern();
  }

  /**
   * Make a copy of orig with the given bits set or cleared.
   */
  public static BAlarmTransitionBits make(BAlarmTransitionBits orig, BAlarmTransitionBits bits, boolean set)
  {
    // Setting ORs the bits in, and clearing ANDs with their complement: orig 0x03 cleared of
    // toFault (0x02) gives 0x01.
    return make(set ? orig.bits | bits.bits : orig.bits & ~bits.bits);
  }

  private BAlarmTransitionBits(int bits)
  {
    this.bits = bits;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int getBits() { return bits; }

  public boolean isToOffnormal() { return (bits & TO_OFFNORMAL) != 0; }
  public boolean isToFault()     { return (bits & TO_FAULT) != 0; }
  public boolean isToNormal()    { return (bits & TO_NORMAL) != 0; }

  /**
   * True if the transition to the given state is in the set.
   */
  public boolean includes(BSourceState state)
  {
    // Each state maps to one flag, normal to TO_NORMAL (0x04), so DEFAULT (0x03) includes
    // offnormal but not normal.
    return (bits & state.getAlarmTransitionBits().bits) != 0;
  }

////////////////////////////////////////////////////////////////
// BBitString
////////////////////////////////////////////////////////////////

  public int[] getOrdinals() { return support.getOrdinals(); }
  public boolean isOrdinal(int ordinal) { return support.isOrdinal(ordinal); }
  public String getTag(int ordinal) { return support.getTag(ordinal); }
  public String getDisplayTag(int ordinal, Context cx) { return support.getDisplayTag(ordinal, cx); }
  public boolean isTag(String tag) { return support.isTag(tag); }
  public int tagToOrdinal(String tag) { return support.tagToOrdinal(tag); }
  public String getEmptyTag() { return "none"; }

  /**
   * Because the ordinals are the flag values, OR-ing them rebuilds the mask: {0x01, 0x04} gives
   * 0x05.
   */
  public BBitString getInstance(int[] ordinals)
  {
    int mask = 0;
    for (int i = 0; i < ordinals.length; ++i) mask |= ordinals[i];
    return make(mask);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public int hashCode() { return bits; }

  /**
   * Equality and hashCode depend only on the mask, so interned and directly built instances with
   * the same bits compare equal.
   */
  public boolean equals(Object obj)
  {
    return obj instanceof BAlarmTransitionBits && ((BAlarmTransitionBits)obj).bits == bits;
  }

  public void encode(DataOutput out) throws IOException { out.writeInt(bits); }

  /**
   * The int read goes through make, so stray high bits in the stream are masked away.
   */
  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  /** The bits as hex text, e.g. "7" for offnormal, fault and normal. */
  public String encodeToString() { return Integer.toHexString(bits); }

  /**
   * The text is parsed as hex, and any parse failure becomes an IOException; "1f" parses to 0x1F
   * and is masked to 0x0F.
   */
  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      return make(Integer.parseInt(s, 16));
    }
    catch (Exception e)
    {
      throw new IOException("Invalid bits: " + s);
    }
  }

  /**
   * Only the ordinals whose flag is set are printed, as display tags separated by spaces inside
   * braces; an empty set prints "{}".
   */
  public String toString(Context cx)
  {
    StringBuilder s = new StringBuilder("{");
    int[] ords = getOrdinals();
    for (int i = 0; i < ords.length; ++i)
    {
      if ((bits & ords[i]) == 0) continue;
      if (s.length() > 1) s.append(' ');
      s.append(getDisplayTag(ords[i], cx));
    }
    return s.append('}').toString();
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int TO_OFFNORMAL = 0x01;
  public static final int TO_FAULT     = 0x02;
  public static final int TO_NORMAL    = 0x04;
  public static final int TO_ALERT     = 0x08;
  /**
   * Covers all four flags, so ALL equals 0x0F.
   */
  private static final int ALL_BITS    = 0x0F;

  /**
   * These constants are built directly rather than through make, so they are not interned here.
   */
  public static final BAlarmTransitionBits EMPTY = new BAlarmTransitionBits(0);
  public static final BAlarmTransitionBits toOffnormal = new BAlarmTransitionBits(TO_OFFNORMAL);
  public static final BAlarmTransitionBits toFault = new BAlarmTransitionBits(TO_FAULT);
  public static final BAlarmTransitionBits toNormal = new BAlarmTransitionBits(TO_NORMAL);
  public static final BAlarmTransitionBits toAlert = new BAlarmTransitionBits(TO_ALERT);
  public static final BAlarmTransitionBits ALL = new BAlarmTransitionBits(ALL_BITS);
  /** The default is offnormal and fault. */
  public static final BAlarmTransitionBits DEFAULT = new BAlarmTransitionBits(TO_OFFNORMAL | TO_FAULT);

  private final int bits;
  /**
   * Built with DEFAULT, then filled by the static block below, which registers each flag value as
   * the ordinal of its tag.
   */
  private static final Support support = new Support(DEFAULT);

  static
  {
    support.add(TO_OFFNORMAL, "toOffnormal");
    support.add(TO_FAULT, "toFault");
    support.add(TO_NORMAL, "toNormal");
    support.add(TO_ALERT, "toAlert");
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTransitionBits.class);
}
