package javax.baja.nav;

/**
 * NavListener models objects that want to be
 * notified when the Nav hierarchy is changed.
 */
public interface NavListener
{
  /**
   * Called on the thread that changed the tree, once per add, remove or reorder; exceptions thrown
   * here are caught and printed by the root.
   */
  public void navEvent(NavEvent event);
}
