package javax.baja.status;

import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusString is a StatusValue which manages a String value.
 *
 */
public class BStatusString
  extends BStatusValue
{

////////////////////////////////////////////////////////////////
// Property "value"
////////////////////////////////////////////////////////////////
  
  public static final Property value = newProperty(0, "", null);

  /**
   * Reads the string slot directly; the property default is the empty string.
   */
  public String getValue() { return getString(value); }
  
  /**
   * Writes through setString with a null context.
   */
  public void setValue(String v) { setString(value, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Loaded after the property declaration so the property exists when the type is built.
   */
  public static final Type TYPE = Sys.loadType(BStatusString.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct with the given value and status.
   */
  public BStatusString(String value, BStatus status)
  {
    super(status);
    // Runs after super(status), so the value is written once the status is set.
    setValue(value);
  }

  /**
   * Construct with the given value and the default status.
   */
  public BStatusString(String value)
  {
    // Only the value is set; status stays at the no-argument superclass default.
    setValue(value);
  }
  
  /**
   * Default constructor.
   */
  public BStatusString()
  {
  }
  
////////////////////////////////////////////////////////////////
// BStatusValue
////////////////////////////////////////////////////////////////
  
  /** Implements raw={@link #getValue()} */
  public final BValue getValueValue() { return BString.make(getValue()); }
  /** Implements raw={@link #getValue()} */
  public final Property getValueProperty() { return value; }
    
  /** Implements raw={@link #getValue()} */
  public String valueToString(Context cx) { return getValue(); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Get the icon for this object. */
  public BIcon getIcon() { return icon; }

  /**
   * One static icon is shared across every instance.
   */
  private static final BIcon icon =
    BIcon.std("statusString.png");
}
