package javax.baja.status;

import javax.baja.sys.BDouble;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusNumeric is a StatusValue which manages a double value.
 */
public class BStatusNumeric
  extends BStatusValue
{

////////////////////////////////////////////////////////////////
// Property "value"
////////////////////////////////////////////////////////////////

  public static final Property value = newProperty(0, 0.0, null);

  /** Get the value. */
  public double getValue() { return getDouble(value); }

  /** Set the value. */
  public void setValue(double v) { setDouble(value, v, null); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /** Construct with the given value and status. */
  public BStatusNumeric(double value, BStatus status)
  {
    // The status is set through the base constructor before the value.
    super(status);
    setValue(value);
  }

  /** Construct with the given value and the ok status. */
  public BStatusNumeric(double value)
  {
    // The status keeps its property default, ok.
    setValue(value);
  }

  /**
   * The value is 0.0 and the status is ok, from the property defaults.
   */
  public BStatusNumeric()
  {
  }

////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////

  public final BValue getValueValue() { return BDouble.make(getValue()); }

  /**
   * This is the property that holds the double, for code that works on any status value.
   */
  public final Property getValueProperty() { return value; }

  /** The value as display text. */
  public String valueToString(Context cx)
  {
    // The double is wrapped in a BDouble so its text is formatted with the context.
    return BDouble.make(getValue()).toString(cx);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);
}
