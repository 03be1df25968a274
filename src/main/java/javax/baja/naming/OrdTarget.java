package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * OrdTarget is the result of resolving an ORD query: the object it
 * selects, and the target of the query before it as its base.
 */
public class OrdTarget
{
  /**
   * Make the target a query resolved to, relative to the base target.
   */
  public OrdTarget(OrdTarget base, BObject object)
  {
    this.base = base;
    this.object = object;
    // A derived target takes its base's context, so a whole chain shares the starting target's
    // context. A null base gives a null context.
    this.cx = base == null ? null : base.cx;
  }

  /**
   * Make the starting target of a resolution.
   */
  OrdTarget(BObject root, Context cx)
  {
    // The starting target has no base and is the only place a context is set.
    this.base = null;
    this.object = root;
    this.cx = cx;
  }

  /**
   * Get the resolved object.
   */
  public BObject get() { return object; }

  /**
   * Get the context the ORD is resolved in.
   */
  public Context getContext() { return cx; }

  private final OrdTarget base;
  private final BObject object;
  private final Context cx;
}
