// Stand-in for the control module's string point (javax.baja.control.BStringPoint).
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringPoint is a control point with a text value.
 */
public class BStringPoint
  extends BControlPoint
{
  /**
   * Niagara's BStringPoint has no in slot; this stub computes out from in when in changes.
   */
  public static final Property in = newProperty(0, new BStatusString(), null);
  public BStatusString getIn() { return (BStatusString)get(in); }
  public void setIn(BStatusString v) { set(in, v, null); }

  public static final Property out = newProperty(Flags.READONLY, new BStatusString(), null);
  public BStatusString getOut() { return (BStatusString)get(out); }
  public void setOut(BStatusString v) { set(out, v, null); }

  public Property getInProperty() { return in; }
  public Property getOutProperty() { return out; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringPoint.class);
}
