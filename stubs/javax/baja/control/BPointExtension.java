// Stand-in for the control module's point extension base (javax.baja.control.BPointExtension).
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPointExtension is a child of a control point that works on the
 * point's value each time the point executes.
 */
public abstract class BPointExtension
  extends BComponent
{
  /**
   * Work on the point's working value.
   */
  public abstract void onExecute(BStatusValue out, Context cx);

  /**
   * True if the extension needs the point kept subscribed.
   */
  public boolean requiresPointSubscription() { return false; }

  /** The point of the extension, or null. */
  public BControlPoint getParentPoint()
  {
    return getParent() instanceof BControlPoint ? (BControlPoint)getParent() : null;
  }

  /** The facets of the point, or none. */
  public BFacets getPointFacets()
  {
    BControlPoint p = getParentPoint();
    return p == null ? BFacets.NULL : p.getFacets();
  }

  /** Execute the point. */
  public void executePoint()
  {
    BControlPoint p = getParentPoint();
    if (p != null) p.execute();
  }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BControlPoint;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointExtension.class);
}
