package javax.baja.space;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;
import com.tridium.sys.transfer.DeleteOp;
import com.tridium.sys.transfer.IntraCompSpaceMove;
import com.tridium.util.ObjectUtil;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeSubscriber;
import javax.baja.util.LexiconText;

/**
 * BComponentSpace holds a tree of components under one root component.
 * It gives each mounted component a handle, finds components by handle,
 * keeps the type subscriptions of its TypeSubscribers, and has the load,
 * trap and subscribe callbacks its components consult.
 * <p>
 * Framework calls (fw) it answers: MOUNT and UNMOUNT of a component (a),
 * GENERATE_HANDLES (a count), ENSURE_LOADED (the TypeSubscribers the
 * component (a) has events for), DELETE_PROPS and UNDELETE_PROPS of a
 * DeleteOp (a), TOUCH of ords (a), GENERATE_UNIQUE_NAME for a name (a) in
 * a NameContainer (b), and MAKE_INTRA_MOVE.
 */
public class BComponentSpace
  extends BSpace
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BComponentSpace(String name, LexiconText lexText, BOrd ordInSession)
  {
    super(name, lexText, ordInSession);
  }

////////////////////////////////////////////////////////////////
// Root
////////////////////////////////////////////////////////////////

  /**
   * Get the root component, or null before one is set.
   */
  public BComponent getRootComponent() { return root; }

  /**
   * Make the component the root of this space and mount its tree here.
   */
  public void setRootComponent(BComponent root)
  {
    // The root can be set only once. It is assigned before mounting, so getRootComponent already
    // answers while the tree mounts.
    if (this.root != null) throw new IllegalStateException("Root already set: " + getNavName());
    this.root = root;
    ((ComponentSlotMap)root.fw(Fw.SLOT_MAP)).mount(this, null, null);
  }

////////////////////////////////////////////////////////////////
// Handles
////////////////////////////////////////////////////////////////

  /**
   * Find the mounted component with the handle.  With coerce, a handle
   * that is not a String is looked up by its string form.
   */
  public synchronized BComponent findByHandle(Object handle, boolean coerce)
  {
    // Without coerce only String handles match. With coerce, Integer 26 is looked up as "26", not
    // as the hex "1a".
    if (handle == null || (!coerce && !(handle instanceof String))) return null;
    return byHandle.get(String.valueOf(handle));
  }

  /**
   * Get the slot path of the component with the handle, or null if none has it.
   */
  public SlotPath handleToSlotPath(String handle)
  {
    BComponent c = findByHandle(handle, true);
    return c == null ? null : c.getSlotPath();
  }

  /**
   * Get the number of mounted components.
   */
  public synchronized int getComponentCount() { return byHandle.size(); }

  private synchronized String newHandle()
  {
    String h;
    // Handles are the counter in lowercase hex: the 10th is "a" and the 26th is "1a". A value
    // already taken, such as a kept handle, is skipped.
    do { h = Integer.toHexString(++lastHandle); } while (byHandle.containsKey(h));
    return h;
  }

  /**
   * Register a mounted component, keeping its handle when it is free.
   */
  private synchronized Object mounted(BComponent c)
  {
    Object h = c.getHandle();
    // A new handle is given when the component has none or another component holds its handle, so
    // a component mounted again keeps its own handle.
    if (h == null || (byHandle.containsKey(String.valueOf(h)) && byHandle.get(String.valueOf(h)) != c))
    {
      h = newHandle();
      ((ComponentSlotMap)c.fw(Fw.SLOT_MAP)).setHandle(h);
    }
    else
    {
      // The counter moves past a kept hex handle: keeping "ff" sets lastHandle to 255, so the next
      // new handle is "100".
      try { lastHandle = Math.max(lastHandle, Integer.parseInt(h.toString(), 16)); }
      catch (NumberFormatException e) { /* not one of ours; the counter skips it when taken */ }
    }
    byHandle.put(String.valueOf(h), c);
    return h;
  }

  private synchronized void unmounted(BComponent c)
  {
    Object h = c.getHandle();
    // The entry is removed only when this component holds it, so the component that now holds a
    // handle is not dropped.
    if (h != null && byHandle.get(String.valueOf(h)) == c) byHandle.remove(String.valueOf(h));
  }

////////////////////////////////////////////////////////////////
// Transactions and callbacks
////////////////////////////////////////////////////////////////

  /**
   * Is this space a proxy of a space in another VM?
   */
  public boolean isProxyComponentSpace() { return false; }

  /**
   * Start a transaction whose changes are committed to this space together.
   */
  public Transaction newTransaction(Context cx)
  {
    return new Transaction(this, cx) {};
  }

  /**
   * Bring this space up to date with its source.  A local space is its own
   * source, so there is nothing to wait for.
   */
  public void sync()
  {
  }

  /**
   * Get the context to encode this space's components in; by default the base context.
   */
  public Context getEncodingContext(Context base) { return base; }

  public LoadCallbacks getLoadCallbacks() { return loadCallbacks; }

  public TrapCallbacks getTrapCallbacks() { return trapCallbacks; }

////////////////////////////////////////////////////////////////
// Type subscriptions
////////////////////////////////////////////////////////////////

  /**
   * Add the types to those the subscriber gets events for.
   */
  public synchronized void subscribe(Type[] types, TypeSubscriber subscriber)
  {
    // A type already listed is not added again, and the subscription order is kept.
    List<Type> list = typeSubscribers.computeIfAbsent(subscriber, s -> new ArrayList<>());
    for (Type t : types) if (!list.contains(t)) list.add(t);
  }

  /**
   * Remove the types from those the subscriber gets events for.
   */
  public synchronized void unsubscribe(Type[] types, TypeSubscriber subscriber)
  {
    List<Type> list = typeSubscribers.get(subscriber);
    if (list == null) return;
    for (Type t : types) list.remove(t);
    // A subscriber with no types left is removed from the map.
    if (list.isEmpty()) typeSubscribers.remove(subscriber);
  }

  /**
   * Make the types exactly those the subscriber gets events for.
   */
  public synchronized void updateSubscription(Type[] types, TypeSubscriber subscriber)
  {
    // With an empty array, the subscriber stays in the map with no types, and subscribersOf never
    // returns it.
    typeSubscribers.remove(subscriber);
    subscribe(types, subscriber);
  }

  /**
   * A subscriber is listed once even when several of its types match, in the order subscribers
   * were added.
   */
  private synchronized TypeSubscriber[] subscribersOf(BComponent c)
  {
    List<TypeSubscriber> acc = new ArrayList<>();
    for (Map.Entry<TypeSubscriber, List<Type>> e : typeSubscribers.entrySet())
      for (Type t : e.getValue())
        if (c.getType().is(t)) { acc.add(e.getKey()); break; }
    return acc.toArray(new TypeSubscriber[acc.size()]);
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  /** The nav children are those of the root component. */
  public boolean hasNavChildren() { return root != null && root.hasNavChildren(); }

  public BINavNode getNavChild(String name) { return root == null ? null : root.getNavChild(name); }

  public BINavNode[] getNavChildren() { return root == null ? new BINavNode[0] : root.getNavChildren(); }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case Fw.MOUNT: return mounted((BComponent)a);
      case Fw.UNMOUNT: unmounted((BComponent)a); return null;
      case Fw.GENERATE_HANDLES:
        // a must be an Integer, and zero gives an empty array. These handles are not entered in
        // the map until mounted, but the counter has moved past them, so later handles differ.
        Object[] handles = new Object[(Integer)a];
        for (int i = 0; i < handles.length; i++) handles[i] = newHandle();
        return handles;
      case Fw.ENSURE_LOADED: return subscribersOf((BComponent)a);
      case Fw.DELETE_PROPS: return ((DeleteOp)a).doDelete();
      case Fw.UNDELETE_PROPS: return ((DeleteOp)a).doUndelete();
      case Fw.TOUCH: touch((BOrd[])a); return null;
      case Fw.GENERATE_UNIQUE_NAME: return ObjectUtil.generateUniqueSlotName((String)a, (ObjectUtil.NameContainer)b);
      case Fw.MAKE_INTRA_MOVE: return new IntraCompSpaceMove();
    }
    // Ids not handled here go to BSpace.
    return super.fw(id, a, b, c, d);
  }

  /**
   * Lease the components the ords select, so they stay subscribed while a user looks at them.
   */
  private void touch(BOrd[] ords)
  {
    // Each ord is resolved against this space, and one that fails does not stop the rest.
    for (BOrd ord : ords)
    {
      try
      {
        Object obj = ord.get(this);
        // A result that is not a component is ignored.
        if (obj instanceof BComponent) ((BComponent)obj).lease(1);
      }
      catch (Exception e)
      {
        // an ord that no longer resolves has nothing to keep alive
      }
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentSpace.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BComponent root;
  /**
   * This is the last counter value used for a handle. It only rises.
   */
  private int lastHandle;
  /**
   * Guarded by this space's monitor, as are the counter and the subscriptions.
   */
  private final Map<String, BComponent> byHandle = new HashMap<>();
  private final Map<TypeSubscriber, List<Type>> typeSubscribers = new LinkedHashMap<>();
  private final LoadCallbacks loadCallbacks = new LoadCallbacks();
  private final TrapCallbacks trapCallbacks = new TrapCallbacks();
  private final SubscribeCallbacks subscribeCallbacks = new SubscribeCallbacks();
}
