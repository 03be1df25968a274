package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;
import javax.baja.units.BUnit;

/**
 * BDouble is the simple for a double value. Its text form is the decimal
 * value, or "nan", "+inf" or "-inf".
 */
public final class BDouble
  extends BSimple
  implements BIDataValue, BIComparable
{
  /**
   * Get the BDouble of the value.
   */
  public static BDouble make(double value)
  {
    // Only positive zero maps to DEFAULT. For -0.0, 1/value is -infinity, so it is interned on its
    // own and keeps its sign.
    if (value == 0 && 1/value > 0) return DEFAULT;
    return (BDouble)new BDouble(value).intern();
  }

  private BDouble(double value)
  {
    this.value = value;
  }

  /**
   * Get the double value.
   */
  public double getDouble()
  {
    return value;
  }

  /**
   * Equal values are equal, and NaN equals NaN.
   */
  public static boolean equals(double a, double b)
  {
    // a != a holds only for NaN, so two NaNs are equal. 0.0 and -0.0 are equal by ==.
    return a == b || (a != a && b != b);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return Double.hashCode(value == 0 ? 0 : value); }

  /**
   * hashCode maps -0.0 to the hash of 0 so it agrees with this equality.
   */
  public boolean equals(Object obj)
  {
    return obj instanceof BDouble && equals(((BDouble)obj).value, value);
  }

  /**
   * Natural order of the values.
   */
  public int compareTo(Object obj)
  {
    // Double.compare puts -0.0 below 0.0 and NaN above positive infinity. obj must be a BDouble.
    return Double.compare(value, ((BDouble)obj).value);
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
    out.writeDouble(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readDouble());
  }

  public String encodeToString()
  {
    // These tokens replace the "NaN" and "Infinity" that String.valueOf would write.
    if (Double.isNaN(value)) return "nan";
    if (value == Double.POSITIVE_INFINITY) return "+inf";
    if (value == Double.NEGATIVE_INFINITY) return "-inf";
    return String.valueOf(value);
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // A null s throws NullPointerException from the string switch.
    switch (s)
    {
      case "nan": return make(Double.NaN);
      case "+inf": return make(Double.POSITIVE_INFINITY);
      case "-inf": return make(Double.NEGATIVE_INFINITY);
    }
    try
    {
      return make(Double.parseDouble(s));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid BDouble: " + s);
    }
  }

  /**
   * Format the value with the "precision" facet (digits after the
   * point) and the "units" facet (appending the unit's symbol) of
   * the context.
   */
  public static String toString(double value, Context cx)
  {
    // NaN and infinities skip precision and units, giving just "nan", "+inf" or "-inf".
    if (Double.isNaN(value) || Double.isInfinite(value)) return make(value).encodeToString();
    BObject precision = cx == null ? null : cx.getFacet("precision");
    String s;
    // A negative precision counts as 0, and Locale.ROOT keeps '.' as the point. With precision 2,
    // 3.14159 gives "3.14", then a space and the unit symbol.
    if (precision instanceof BInteger)
      s = String.format(java.util.Locale.ROOT, "%." + Math.max(0, ((BInteger)precision).getInt()) + "f", value);
    else
      s = String.valueOf(value);
    BObject units = cx == null ? null : cx.getFacet("units");
    if (units instanceof BUnit && !((BUnit)units).isNull())
      s = s + " " + ((BUnit)units).getSymbol();
    return s;
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The default is 0. */
  public static final BDouble DEFAULT = new BDouble(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDouble.class);

  private final double value;
}
