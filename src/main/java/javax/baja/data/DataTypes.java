package javax.baja.data;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * DataTypes maps data type symbols to their types and converts data
 * values to Java primitives.
 */
public final class DataTypes
{
  private DataTypes() {}

  /**
   * The data type of the symbol: b boolean, i integer, l long, f float,
   * d double, s string, e dynamic enum, E enum range, a abs time, r rel
   * time, z time zone, u unit, o ord.
   */
  public static Type getBySymbol(char symbol)
  {
    // Symbols are case-sensitive: 'e' is a dynamic enum and 'E' an enum range. Any other char
    // throws IllegalArgumentException.
    switch (symbol)
    {
      case 'b': return BBoolean.TYPE;
      case 'i': return BInteger.TYPE;
      case 'l': return BLong.TYPE;
      case 'f': return BFloat.TYPE;
      case 'd': return BDouble.TYPE;
      case 's': return BString.TYPE;
      case 'e': return BDynamicEnum.TYPE;
      case 'E': return BEnumRange.TYPE;
      case 'a': return BAbsTime.TYPE;
      case 'r': return BRelTime.TYPE;
      case 'z': return BTimeZone.TYPE;
      case 'u': return BUnit.TYPE;
      case 'o': return BOrd.TYPE;
      default: throw new IllegalArgumentException("Unknown data type symbol: " + symbol);
    }
  }

  /** The value as a double. */
  public static double otod(BIObject o)
  {
    // Every numeric type widens to double. Longs beyond 2^53 lose precision. Non-numbers and null
    // throw TypeMismatchException.
    if (o instanceof BDouble) return ((BDouble)o).getDouble();
    if (o instanceof BFloat) return ((BFloat)o).getFloat();
    if (o instanceof BInteger) return ((BInteger)o).getInt();
    if (o instanceof BLong) return ((BLong)o).getLong();
    throw mismatch(BDouble.TYPE, o);
  }

  /** The value as a float. */
  public static float otof(BIObject o)
  {
    // A float is returned as is. Other numbers go through double, so a double beyond float range
    // becomes infinity.
    return o instanceof BFloat ? ((BFloat)o).getFloat() : (float)otod(o);
  }

  /** The value as an int. */
  public static int otoi(BIObject o)
  {
    // Only BInteger is accepted; longs and doubles are not narrowed.
    if (o instanceof BInteger) return ((BInteger)o).getInt();
    throw mismatch(BInteger.TYPE, o);
  }

  /** The value as a long. */
  public static long otol(BIObject o)
  {
    if (o instanceof BLong) return ((BLong)o).getLong();
    // An integer widens to long without loss.
    if (o instanceof BInteger) return ((BInteger)o).getInt();
    throw mismatch(BLong.TYPE, o);
  }

  /** The value as a boolean. */
  public static boolean otob(BIObject o)
  {
    if (o instanceof BBoolean) return ((BBoolean)o).getBoolean();
    throw mismatch(BBoolean.TYPE, o);
  }

  /** The value as a string. */
  public static String otos(BIObject o)
  {
    if (o instanceof BString) return ((BString)o).getString();
    throw mismatch(BString.TYPE, o);
  }

  private static TypeMismatchException mismatch(Type expected, BIObject o)
  {
    // A null value reports a null actual type instead of throwing NullPointerException.
    return new TypeMismatchException(expected, o == null ? null : o.getType());
  }
}
