package javax.baja.sys;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A Subscriber keeps components subscribed and receives their events.
 */
public abstract class Subscriber
{
  /**
   * Make a subscriber handing every event to the consumer.
   */
  public static Subscriber make(Consumer<BComponentEvent> handler)
  {
    return new Subscriber()
    {
      // Every event reaches the handler, as doesHandleEvent keeps its default of true.
      public void event(BComponentEvent event) { handler.accept(event); }
    };
  }

  /**
   * Does this subscriber take events of the id; true by default.
   */
  public boolean doesHandleEvent(int componentEventId) { return true; }

  /**
   * Called with each event of a subscribed component.
   */
  public abstract void event(BComponentEvent event);

  /**
   * Called as each component is subscribed.
   */
  public void subscribed(BComponent c, Context cx) {}

  /**
   * Called as each component is unsubscribed.
   */
  public void unsubscribed(BComponent c, Context cx) {}

  public void subscribe(BComponent c) { subscribe(c, 0, null); }

  /**
   * Subscribe the component and its descendants down to depth levels.
   */
  public void subscribe(BComponent c, int depth, Context cx)
  {
    ((ComponentSlotMap)c.fw(Fw.SLOT_MAP)).subscribe(this);
    // The list holds each component once even if it is subscribed again, but the slot map is
    // subscribed outside this lock on every call.
    synchronized(this) { if (!components.contains(c)) components.add(c); }
    subscribed(c, cx);
    // Depth 0 subscribes just this component; each level down takes one from depth, e.g. depth 1
    // adds the direct children.
    if (depth > 0)
      for (BComponent kid : c.getChildComponents()) subscribe(kid, depth-1, cx);
  }

  public void subscribe(BComponent[] c, int depth, Context cx)
  {
    for (int i=0; i<c.length; ++i) subscribe(c[i], depth, cx);
  }

  public void unsubscribe(BComponent c) { unsubscribe(c, null); }

  public void unsubscribe(BComponent c, Context cx)
  {
    // A component that is not held returns here, so its slot map and unsubscribed() are left
    // alone.
    synchronized(this) { if (!components.remove(c)) return; }
    ((ComponentSlotMap)c.fw(Fw.SLOT_MAP)).unsubscribe(this);
    unsubscribed(c, cx);
  }

  /**
   * Unsubscribe every component this subscriber holds.
   */
  public void unsubscribeAll()
  {
    // Loops over a copy, so unsubscribing while looping cannot disturb the list.
    for (BComponent c : getComponents()) unsubscribe(c, null);
  }

  /**
   * Get the components this subscriber holds.
   */
  public synchronized BComponent[] getComponents()
  {
    return components.toArray(new BComponent[components.size()]);
  }

  private final List<BComponent> components = new ArrayList<>();
}
