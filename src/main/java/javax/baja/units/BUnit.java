package javax.baja.units;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUnit is a unit of measure: a name, a symbol, a dimension and the
 * scale and offset converting a value to the dimension's SI unit
 * (si = value * scale + offset). Known units are looked up by name.
 * The text form is "name;symbol;dimension;scale;offset".
 */
public final class BUnit
  extends BSimple
  implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * The known unit of the name.
   * @throws UnitException if the name is unknown
   */
  public static BUnit getUnit(String name)
  {
    // Only units added in the static block are found. Units from make, getDifferentialUnit or a
    // five-field string are not registered.
    BUnit u = byName.get(name);
    if (u == null) throw new UnitException("Unknown unit: " + name);
    return u;
  }

  /** A unit of the name, whose symbol is the name, in the SI unit of the dimension. */
  public static BUnit make(String name, BDimension dimension)
  {
    // A scale of 1 and an offset of 0 mean a value already is in SI units.
    return new BUnit(name, name, dimension, 1, 0);
  }

  private BUnit(String name, String symbol, BDimension dimension, double scale, double offset)
  {
    this.name = name;
    this.symbol = symbol;
    this.dimension = dimension;
    this.scale = scale;
    this.offset = offset;
  }

  private static void add(String name, String symbol, BDimension dim, double scale, double offset)
  {
    // A repeated name replaces the earlier unit.
    byName.put(name, new BUnit(name, symbol, dim, scale, offset));
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The symbol of the unit. */
  public String getSymbol() { return symbol; }

  /** True for the null unit. */
  public boolean isNull() { return this == NULL; }

  /**
   * The unit of a difference of two values of this unit: the same
   * unit without its offset, e.g. a temperature difference.
   */
  public BUnit getDifferentialUnit()
  {
    if (offset == 0) return this;
    // For fahrenheit this keeps the scale 5/9 and drops the offset, so a 9 °F difference is 5 K.
    // The new unit is not registered, so it survives encoding only through its five-field form.
    return new BUnit("delta " + name, "\u0394" + symbol, dimension, scale, 0);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return name.hashCode(); }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BUnit)) return false;
    BUnit x = (BUnit)obj;
    // hashCode uses only the name, which stays consistent because equal units always have equal
    // names.
    return name.equals(x.name) && symbol.equals(x.symbol) && dimension.equals(x.dimension) &&
      scale == x.scale && offset == x.offset;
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
    // NULL encodes as the bare "null" so that decoding returns the NULL instance itself.
    if (this == NULL) return "null";
    return name + ";" + symbol + ";" + dimension.encodeToString() + ";" + scale + ";" + offset;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // A limit of -1 keeps empty trailing fields, so the count of five is exact. A name or symbol
    // containing ";" cannot be read back.
    String[] t = s.split(";", -1);
    // A single field is either "null" or a known unit name. An unknown name fails with
    // UnitException from getUnit.
    if (t.length == 1) return s.equals("null") ? NULL : getUnit(s);
    if (t.length != 5) throw new IOException("Invalid BUnit: " + s);
    try
    {
      return new BUnit(t[0], t[1], (BDimension)BDimension.DEFAULT.decodeFromString(t[2]),
        Double.parseDouble(t[3]), Double.parseDouble(t[4]));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid BUnit: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Known units
////////////////////////////////////////////////////////////////

  private static final Map<String, BUnit> byName = new HashMap<>();
  /**
   * byName must be declared above this block, because static initializers run in text order and
   * add would otherwise find it null.
   */
  static
  {
    BDimension none = BDimension.DEFAULT;
    // Dimensionless ratios: 50 percent is 0.5.
    add("percent", "%", none, 0.01, 0);
    add("percent relative humidity", "%RH", none, 0.01, 0);
    add("parts per million", "ppm", none, 1e-6, 0);
    add("degrees angular", "\u00b0", none, Math.PI / 180, 0);
    // Kelvin = °F * 5/9 + 459.67 * 5/9, so 32 °F gives (32 + 459.67) * 5/9 = 273.15 K.
    add("fahrenheit", "\u00b0F", BDimension.make(0, 0, 0, 0, 1, 0, 0), 5.0 / 9, 459.67 * 5 / 9);
    add("mile", "mi", BDimension.make(1, 0, 0, 0, 0, 0, 0), 1609.344, 0);
    add("miles per hour", "mph", BDimension.make(1, 0, -1, 0, 0, 0, 0), 0.44704, 0);
    // The dimension kg m-1 s-2 is pressure, so the SI unit here is the pascal.
    add("inches of mercury", "inHg", BDimension.make(-1, 1, -2, 0, 0, 0, 0), 3386.389, 0);
    add("micrograms per cubic meter", "\u00b5g/m\u00b3", BDimension.make(-3, 1, 0, 0, 0, 0, 0), 1e-9, 0);
    add("hour", "h", BDimension.make(0, 0, 1, 0, 0, 0, 0), 3600, 0);
    add("day", "d", BDimension.make(0, 0, 1, 0, 0, 0, 0), 86400, 0);
  }

  /** No unit. */
  public static final BUnit NULL = new BUnit("null", "", BDimension.DEFAULT, 1, 0);

  /** Same as NULL. */
  public static final BUnit DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnit.class);

  private final String name;
  private final String symbol;
  private final BDimension dimension;
  private final double scale;
  private final double offset;
}
