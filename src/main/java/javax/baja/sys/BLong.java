/*
 * Wraps a long as an immutable simple value with natural ordering. Callers get instances through
 * make, which returns DEFAULT for zero and interns any other value. Binary and text decoding both
 * route through make.
 */
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BLong is the simple for a long value.
 */
public final class BLong
  extends BSimple
  implements BIDataValue, BIComparable
{
  /**
   * Get the BLong of the value.
   */
  public static BLong make(long value)
  {
    // Zero bypasses intern(), so every make(0) gives back the one DEFAULT instance.
    if (value == 0) return DEFAULT;
    return (BLong)new BLong(value).intern();
  }

  private BLong(long value)
  {
    this.value = value;
  }

  /**
   * Get the long value.
   */
  public long getLong()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return Long.hashCode(value); }

  public boolean equals(Object obj)
  {
    // Equality is by the wrapped long value, not by object identity.
    return obj instanceof BLong && ((BLong)obj).value == value;
  }

  /**
   * Natural order of the values.
   */
  public int compareTo(Object obj)
  {
    // Long.compare gives the sign without the overflow that subtracting, say, Long.MIN_VALUE would
    // cause. Comparing with a non-BLong throws ClassCastException.
    return Long.compare(value, ((BLong)obj).value);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeLong(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Reads the eight bytes written by encode, and make maps zero back to DEFAULT.
    return make(in.readLong());
  }

  /**
   * Encode as decimal digits.
   */
  public String encodeToString()
  {
    return String.valueOf(value);
  }

  /**
   * Decode decimal digits.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Accepts a leading sign, as in "-7". Text past the long range, such as
      // "9223372036854775808", or null throws NumberFormatException.
      return make(Long.parseLong(s));
    }
    catch (NumberFormatException e)
    {
      // The NumberFormatException becomes the declared IOException, carrying the bad text in its
      // message.
      throw new IOException("Invalid BLong: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The default is 0. */
  public static final BLong DEFAULT = new BLong(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLong.class);

  private final long value;
}
