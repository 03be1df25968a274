// Stand-in for the control module's numeric point (javax.baja.control.BNumericPoint).
package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNumericPoint is a control point with a number value.
 */
public class BNumericPoint
  extends BControlPoint
{
  /**
   * Niagara's BNumericPoint has no in slot; this stub computes out from in when in changes.
   */
  public static final Property in = newProperty(0, new BStatusNumeric(), null);
  public BStatusNumeric getIn() { return (BStatusNumeric)get(in); }
  public void setIn(BStatusNumeric v) { set(in, v, null); }

  public static final Property out = newProperty(Flags.READONLY, new BStatusNumeric(), null);
  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }
  public void setOut(BStatusNumeric v) { set(out, v, null); }

  public Property getInProperty() { return in; }
  public Property getOutProperty() { return out; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericPoint.class);
}
