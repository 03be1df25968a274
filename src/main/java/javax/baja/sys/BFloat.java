package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BFloat is the simple for a float value. Its text form is the decimal
 * value, or "nan", "+inf" or "-inf".
 */
public final class BFloat
  extends BSimple
  implements BIDataValue, BIComparable
{
  /**
   * Get the BFloat of the value.
   */
  public static BFloat make(float value)
  {
    // Only positive zero maps to DEFAULT. For -0f, 1/value is negative infinity, so -0f is
    // interned as its own instance.
    if (value == 0 && 1/value > 0) return DEFAULT;
    return (BFloat)new BFloat(value).intern();
  }

  private BFloat(float value)
  {
    this.value = value;
  }

  /**
   * Get the float value.
   */
  public float getFloat()
  {
    return value;
  }

  /**
   * Equal values are equal, and NaN equals NaN.
   */
  public static boolean equals(float a, float b)
  {
    // a != a holds only for NaN, so two NaNs are equal here, unlike with ==. Also 0 and -0 compare
    // equal.
    return a == b || (a != a && b != b);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return Float.hashCode(value == 0 ? 0 : value); }

  public boolean equals(Object obj)
  {
    return obj instanceof BFloat && equals(((BFloat)obj).value, value);
  }

  /**
   * Natural order of the values.
   */
  public int compareTo(Object obj)
  {
    // Float.compare puts -0 before 0 and NaN after everything, so compareTo can be nonzero where
    // equals is true.
    return Float.compare(value, ((BFloat)obj).value);
  }

  /**
   * Format with the "precision" and "units" facets of the context.
   */
  public String toString(Context cx)
  {
    return BDouble.toString(value, cx);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeFloat(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readFloat());
  }

  public String encodeToString()
  {
    // Special values are checked first because String.valueOf would give "NaN" or "Infinity"
    // instead of the documented text form.
    if (Float.isNaN(value)) return "nan";
    if (value == Float.POSITIVE_INFINITY) return "+inf";
    if (value == Float.NEGATIVE_INFINITY) return "-inf";
    return String.valueOf(value);
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // A null string throws NullPointerException at the switch.
    switch (s)
    {
      case "nan": return make(Float.NaN);
      case "+inf": return make(Float.POSITIVE_INFINITY);
      case "-inf": return make(Float.NEGATIVE_INFINITY);
    }
    try
    {
      // parseFloat also accepts surrounding whitespace, "NaN" and "Infinity".
      return make(Float.parseFloat(s));
    }
    catch (NumberFormatException e)
    {
      // A parse failure is reported as IOException, like the other decode errors.
      throw new IOException("Invalid BFloat: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The default is 0. */
  public static final BFloat DEFAULT = new BFloat(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloat.class);

  private final float value;
}
