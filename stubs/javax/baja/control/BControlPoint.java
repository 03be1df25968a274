// Stand-in for the control module's point base (javax.baja.control.BControlPoint):
// a point with an input value, and an output value computed from it by its extensions.
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BControlPoint is a point with a value and status. When its input
 * changes it executes: the input is copied into a working value, each
 * extension (BPointExtension child) works on it in order, and the
 * result becomes the output.
 */
public abstract class BControlPoint
  extends BComponent
{
  /** The facets of the point's value (units, precision, ...). */
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  /** The slot of the input value. */
  public abstract Property getInProperty();

  /** The slot of the output value. */
  public abstract Property getOutProperty();

  public void started()
    throws Exception
  {
    super.started();
    checkExtensionsRequireSubscription();
    execute();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && p == getInProperty()) execute();
  }

  /**
   * Compute the output from the input through the extensions; an
   * execute asked for while one is in progress does not start.
   */
  public void execute()
  {
    if (!isRunning() || executing) return;
    executing = true;
    try
    {
      BStatusValue work = (BStatusValue)get(getInProperty()).newCopy();
      for (BPointExtension ext : getChildren(BPointExtension.class))
        ext.onExecute(work, null);
      set(getOutProperty(), work);
    }
    finally
    {
      executing = false;
    }
  }

  private boolean executing;

  /**
   * Note whether any extension needs the point kept subscribed.
   */
  public void checkExtensionsRequireSubscription()
  {
    boolean required = false;
    for (BPointExtension ext : getChildren(BPointExtension.class))
      required |= ext.requiresPointSubscription();
    subscriptionRequired = required;
  }

  private boolean subscriptionRequired;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlPoint.class);
}
