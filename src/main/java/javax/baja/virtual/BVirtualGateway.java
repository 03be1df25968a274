package javax.baja.virtual;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVirtualGateway is a component that owns a virtual component space,
 * made by the subclass the first time it is asked for.
 */
public abstract class BVirtualGateway
  extends BComponent
{
  /**
   * Get the virtual space of this gateway, making it on first use.
   */
  public synchronized BVirtualComponentSpace getVirtualSpace()
  {
    // Because the method is synchronized, two first calls at once make only one space. A null
    // result is retried on the next call.
    if (space == null) space = makeVirtualSpace();
    return space;
  }

  /**
   * Make the virtual space of this gateway.
   */
  protected abstract BVirtualComponentSpace makeVirtualSpace();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualGateway.class);

  private BVirtualComponentSpace space;
}
