// Stand-in for the control module's discrete point base (javax.baja.control.BDiscretePoint).
package javax.baja.control;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDiscretePoint is the base of control points whose value takes one
 * of a few states.
 */
public abstract class BDiscretePoint
  extends BControlPoint
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscretePoint.class);
}
