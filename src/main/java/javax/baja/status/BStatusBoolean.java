package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusBoolean is a StatusValue which manages a boolean value.
 */
public class BStatusBoolean
  extends BStatusValue
{

////////////////////////////////////////////////////////////////
// Property "value"
////////////////////////////////////////////////////////////////

  public static final Property value = newProperty(0, false, null);

  /** Get the value. */
  public boolean getValue() { return getBoolean(value); }

  /** Set the value. */
  public void setValue(boolean v) { setBoolean(value, v, null); }

  /** Same as getValue. */
  public boolean getBoolean() { return getValue(); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /** Construct with the given value and status. */
  public BStatusBoolean(boolean value, BStatus status)
  {
    // The status is set first, then the value.
    super(status);
    setValue(value);
  }

  /** Construct with the given value and the ok status. */
  public BStatusBoolean(boolean value)
  {
    // The status keeps its property default, ok.
    setValue(value);
  }

  /**
   * The value is false and the status is ok, from the property defaults.
   */
  public BStatusBoolean()
  {
  }

////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////

  public final BValue getValueValue() { return BBoolean.make(getValue()); }

  /**
   * This is the property that holds the boolean, for code that works on any status value.
   */
  public final Property getValueProperty() { return value; }

  /**
   * The boolean is wrapped in a BBoolean so its text follows the context.
   */
  public String valueToString(Context cx) { return BBoolean.make(getValue()).toString(cx); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);
}
