/*
 * Wraps an int as an immutable simple value with natural ordering. make is the only public way to
 * get an instance: zero returns the shared DEFAULT and every other value goes through intern().
 * Both decoders also go through make.
 */
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BInteger is the simple for a int value.
 */
public final class BInteger
  extends BSimple
  implements BIDataValue, BIComparable
{
  /**
   * Get the BInteger of the value.
   */
  public static BInteger make(int value)
  {
    // Zero skips interning, so make(0) always returns the DEFAULT constant.
    if (value == 0) return DEFAULT;
    return (BInteger)new BInteger(value).intern();
  }

  private BInteger(int value)
  {
    this.value = value;
  }

  /**
   * Get the int value.
   */
  public int getInt()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return Integer.hashCode(value); }

  public boolean equals(Object obj)
  {
    // Compares the wrapped ints rather than identity, so equal values match even across separate
    // instances.
    return obj instanceof BInteger && ((BInteger)obj).value == value;
  }

  /**
   * Natural order of the values.
   */
  public int compareTo(Object obj)
  {
    // Integer.compare cannot overflow the way subtraction can, as with MIN_VALUE minus 1. A
    // non-BInteger argument throws ClassCastException.
    return Integer.compare(value, ((BInteger)obj).value);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Reads the four bytes that encode writes, and goes through make so a decoded zero is DEFAULT.
    return make(in.readInt());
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
      // Accepts an optional sign, as in "-42". Out-of-range text such as "2147483648", and null,
      // throw NumberFormatException.
      return make(Integer.parseInt(s));
    }
    catch (NumberFormatException e)
    {
      // The parse failure is rethrown as the IOException that the method declares.
      throw new IOException("Invalid BInteger: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The default is 0. */
  public static final BInteger DEFAULT = new BInteger(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int value;
}
