package javax.baja.space;

import javax.baja.sys.BComponent;

/**
 * An object to process results of a subscription.
 *
 * 
 */
public class SubscribeCallbacks
{
  /**
   * No-op defaults, so subclasses override only the callbacks they need.
   */
  public void subscribe(BComponent[] kids, int depth) {}
  public void update(BComponent kid, int depth) {}
  public void unsubscribe(BComponent[] kids) {}
}
