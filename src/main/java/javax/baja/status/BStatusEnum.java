package javax.baja.status;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusEnum is a StatusValue which manages an enum value.
 *
 */
public class BStatusEnum
  extends BStatusValue
  implements BIEnum
{

////////////////////////////////////////////////////////////////
// Property "value"
////////////////////////////////////////////////////////////////
  
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  /**
   * The cast holds because the property default is a BDynamicEnum and setValue only accepts one,
   * with BEnum callers converted first.
   */
  public BDynamicEnum getValue() { return (BDynamicEnum)get(value); }
  
  /**
   * Takes a BDynamicEnum only; the BEnum overload below converts before delegating here.
   */
  public void setValue(BDynamicEnum v) { set(value, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Declared after the property so newProperty registrations precede type loading in static
   * initialization order.
   */
  public static final Type TYPE = Sys.loadType(BStatusEnum.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct with the given value and status.
   */
  public BStatusEnum(BEnum value, BStatus status)
  {
    super(status);
    // Runs after super(status), so the value is set on an object whose status is already in place;
    // the BEnum overload wraps it as a BDynamicEnum.
    setValue(value);
  }

  /**
   * Construct with the given value and the default status.
   */
  public BStatusEnum(BEnum value)
  {
    // Status stays at whatever the no-argument superclass constructor gives; only the value is set
    // here.
    setValue(value);
  }
  
  /**
   * Default constructor.
   */
  public BStatusEnum()
  {
  }

  
////////////////////////////////////////////////////////////////
// BIEnum
////////////////////////////////////////////////////////////////

  /**
   * Returns the value.
   */
  public BEnum getEnum() { return getValue(); }

  /**
   * Returns facets holding the range of the enum.
   */
  public final BFacets getEnumFacets() { return BFacets.make("range", getEnum().getRange()); }

  /**
   * Set the enum of a StatusEnum at runtime. The current implementation creates a {@link BDynamicEnum}
   * and calls {@link #setValue(BDynamicEnum)}.
   */
  public void setValue(BEnum x) { setValue(BDynamicEnum.make(x)); }



////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////
  
  /** Implements raw={@link #getValue()} */
  public final BValue getValueValue() { return getValue(); }
  /** Implements raw={@link #getValue()} */
  public final Property getValueProperty() { return value; }
    
  /** Returns the value's string form for the given context. */
  public String valueToString(Context cx) { return getValue().toString(cx); }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Get the icon for this object. */
  public BIcon getIcon() { return icon; }

  /**
   * Shared by all instances; getIcon returns this single static icon.
   */
  private static final BIcon icon =
    BIcon.std("statusEnum.png");
}
