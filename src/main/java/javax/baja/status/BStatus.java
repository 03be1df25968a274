package javax.baja.status;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatus is the set of status flags of a value (disabled, fault, down,
 * alarm, stale, overridden, null, unacked alarm) with optional facets.
 * Its string form is the bits in hex, then ";" and the facets if any.
 */
public final class BStatus
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Bits
////////////////////////////////////////////////////////////////

  public static final int DISABLED      = 0x0001;
  public static final int FAULT         = 0x0002;
  public static final int DOWN          = 0x0004;
  public static final int ALARM         = 0x0008;
  public static final int STALE         = 0x0010;
  public static final int NULL          = 0x0040;
  public static final int UNACKED_ALARM = 0x0080;

  /**
   * TAGS[i] names bit 1 << i, so the order must follow the bit values; index 5 is the 0x0020 bit.
   */
  private static final String[] TAGS =
    { "disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm" };

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /** Make a status with the given bits and no facets. */
  public static BStatus make(int bits)
  {
    // No facets, so plain single-bit and zero statuses come back as the shared constants.
    return make(bits, BFacets.NULL);
  }

  /** Make a status with the given bits and facets. */
  public static BStatus make(int bits, BFacets facets)
  {
    // A null facets argument is treated the same as no facets.
    if (facets == null) facets = BFacets.NULL;
    if (facets.isNull())
    {
      // Only with no facets can the shared constants be returned, since they carry BFacets.NULL;
      // any other bit set, or any facets, gets a new instance, so compare with equals, not ==.
      switch (bits)
      {
        case 0:             return ok;
        case DISABLED:      return disabled;
        case FAULT:         return fault;
        case DOWN:          return down;
        case ALARM:         return alarm;
        case STALE:         return stale;
        case NULL:          return nullStatus;
      }
    }
    return new BStatus(bits, facets);
  }

  /** Make a copy of the status with the boolean facet set. */
  public static BStatus make(BStatus status, String facet, boolean value)
  {
    // Bits are kept and only the named facet is replaced or added.
    return make(status.bits, BFacets.make(status.facets, facet, BBoolean.make(value)));
  }

  /** Make a copy of the status with the bit set or cleared. */
  public static BStatus make(BStatus status, int bit, boolean set)
  {
    // For example, bits 0x0003 with FAULT cleared give 0x0001, which make returns as the shared
    // disabled constant.
    return make(set ? status.bits | bit : status.bits & ~bit, status.facets);
  }

  public static BStatus makeFault(BStatus s, boolean v)        { return make(s, FAULT, v); }
  public static BStatus makeAlarm(BStatus s, boolean v)        { return make(s, ALARM, v); }
  public static BStatus makeStale(BStatus s, boolean v)        { return make(s, STALE, v); }
  public static BStatus makeUnackedAlarm(BStatus s, boolean v) { return make(s, UNACKED_ALARM, v); }

  private BStatus(int bits, BFacets facets)
  {
    this.bits = bits;
    this.facets = facets;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The status bits. */
  public int getBits() { return bits; }

  /** The facets, BFacets.NULL if none. */
  public BFacets getFacets() { return facets; }

  /** The boolean facet of that name, or def if it is missing or not a boolean. */
  public boolean getb(String name, boolean def)
  {
    BObject v = facets.get(name);
    // A missing facet or one of another type both yield def.
    return v instanceof BBoolean ? ((BBoolean)v).getBoolean() : def;
  }

  public boolean isDisabled()     { return (bits & DISABLED) != 0; }
  public boolean isFault()        { return (bits & FAULT) != 0; }
  public boolean isAlarm()        { return (bits & ALARM) != 0; }
  public boolean isStale()        { return (bits & STALE) != 0; }
  public boolean isNull()         { return (bits & NULL) != 0; }
  public boolean isUnackedAlarm() { return (bits & UNACKED_ALARM) != 0; }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public int hashCode() { return bits * 31 + facets.hashCode(); }

  public boolean equals(Object o)
  {
    // Equal only when both bits and facets match, which keeps it in step with hashCode.
    return o instanceof BStatus && ((BStatus)o).bits == bits && ((BStatus)o).facets.equals(facets);
  }

  /** The set flags, e.g. "{ok}" or "{fault,stale}". */
  public String toString(Context cx)
  {
    // Zero bits print as "{ok}" rather than an empty "{}".
    if (bits == 0) return "{ok}";
    StringBuilder s = new StringBuilder("{");
    for (int i = 0; i < TAGS.length; ++i)
    {
      // For example, bits 0x12 give "{fault,stale}", from bit 1 and bit 4.
      if ((bits & (1 << i)) == 0) continue;
      // A length over 1 means a tag already follows the "{", so a comma is needed.
      if (s.length() > 1) s.append(',');
      s.append(TAGS[i]);
    }
    return s.append('}').toString();
  }

  public void encode(DataOutput out) throws IOException
  {
    out.writeInt(bits);
    facets.encode(out);
  }

  public BObject decode(DataInput in) throws IOException
  {
    // Bits are read before facets, the order encode writes them.
    int b = in.readInt();
    // Going through make gives back the shared constants for plain statuses.
    return make(b, (BFacets)BFacets.NULL.decode(in));
  }

  public String encodeToString() throws IOException
  {
    // Lowercase hex with no prefix; for example, FAULT | STALE encodes as "12".
    String s = Integer.toHexString(bits);
    return facets.isNull() ? s : s + ";" + facets.encodeToString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    // Only the first ';' splits; everything after it, including any further ';', is facets text.
    int semi = s.indexOf(';');
    try
    {
      if (semi < 0) return make(Integer.parseInt(s, 16));
      return make(Integer.parseInt(s.substring(0, semi), 16),
        (BFacets)BFacets.NULL.decodeFromString(s.substring(semi + 1)));
    }
    catch (NumberFormatException e)
    {
      // A bad hex part fails as the IOException this method declares.
      throw new IOException("Invalid status: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BStatus ok           = new BStatus(0, BFacets.NULL);
  /**
   * These are built with the constructor, not make, because make returns these very fields, which
   * are still null while being initialized.
   */
  public static final BStatus disabled     = new BStatus(DISABLED, BFacets.NULL);
  public static final BStatus fault        = new BStatus(FAULT, BFacets.NULL);
  public static final BStatus down         = new BStatus(DOWN, BFacets.NULL);
  public static final BStatus alarm        = new BStatus(ALARM, BFacets.NULL);
  public static final BStatus stale        = new BStatus(STALE, BFacets.NULL);
  public static final BStatus nullStatus   = new BStatus(NULL, BFacets.NULL);

  /** The default is ok. */
  public static final BStatus DEFAULT = ok;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatus.class);

  /**
   * Both fields are final, so a status never changes after it is made.
   */
  private final int bits;
  private final BFacets facets;
}
