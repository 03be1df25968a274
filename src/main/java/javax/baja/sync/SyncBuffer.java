package javax.baja.sync;

import com.tridium.nre.util.IElement;
import com.tridium.sys.transfer.TransferListener;
import com.tridium.sys.transfer.TransferStrategy;

import java.util.HashMap;
import java.util.Map;

import javax.baja.category.BCategoryMask;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * SyncBuffer represents a list of SyncOps
 *
 */
public class SyncBuffer
{
  /**
   * Facets that turn auto start off while ops are committed to a local space. Components are then
   * started in one pass after all ops are applied.
   */
  static BFacets noAutoStartFacets;

  /**
   * Construct for the specified space. The coalesce flag is used to indicate
   * if set operations are coalesced or maintained individually.
   */
  public SyncBuffer(BComponentSpace space, boolean coalesce)
  {
    this.space = space;
    this.loads = new OpLinkedList();
    this.ops  = new OpLinkedList();

    this.coalesce = coalesce;
    // The map is only created when coalescing. coalesceSet is only reached in that mode, so it
    // never sees a null map.
    if (coalesce) propChanges = new HashMap<>();
  }

  /**
   * Return the component space associated with this SyncBuffer.
   */
  public BComponentSpace getSpace() { return space; }

  /**
   * Return true if set ops are coalesced or maintained
   * individually.  If set ops are coalesced, then only the last
   * set operation for slot is maintained.
   */
  public boolean isCoalesced() { return coalesce; }

  /**
   * Encode to the syncfile format using the specified encoder.
   */
  public void encode(SyncEncoder out)
    throws Exception
  {
    out.start("sync").attr("ver", "1.0");
    // The id is written only once set. decode reads a missing id back as -1.
    if (id > -1) out.attr("id", id);
    out.endAttr().newLine();
    out.startArray("ops");
    // Snapshot with load ops first, then all other ops in the order they were added.
    SyncOp[] ops = list();
    for (int i=0; i<ops.length; ++i)
    {
      try
      {
        // An op that throws SyncOpSecurityException is left out of the output. Any other exception
        // aborts the whole encode.
        ops[i].encode(out);
      }
      catch (SyncOp.SyncOpSecurityException e) //skip component if no read permission
      {}
    }
    out.endArray();
    out.end("sync").newLine();
  }

  /**
   * Decode from a syncfile using the specified decoder.
   */
  public void decode(SyncDecoder in)
    throws Exception
  {
    // Decoding only fills an empty buffer, so decoded ops never mix with local changes.
    if (loads.head != null || ops.head != null)
      throw new IllegalStateException("Already contains changes");

    IElement root = in.elem();
    // The decoder may sit before the root element, so advance once. If there is still no element,
    // the input is empty and the buffer stays unchanged.
    if (root == null)
    {
      in.next();
      root = in.elem();
    }
    if (root == null) return;

    if (!root.name().equals("sync"))
      throw in.err("Invalid root element " + root.name());

    id = root.geti("id", -1);
    while (true)
    {
      int ptype = in.next();
      if (ptype == 2) // element end
      {
        if (!in.elem().name().equals("sync"))
          throw in.err("Expected end sync");
        break;
      }
      else if (ptype != 1) // element start
        throw in.err("Expected element start");

      int depth = in.depth();
      IElement elem = in.elem();
      // The op type is the first character of the element name, matching SyncOp.encode, which
      // writes (char)getId(). An unknown character makes SyncOp.make throw
      // IllegalArgumentException.
      int id = elem.name().charAt(0);
      SyncOp change = SyncOp.make(id);
      change.decode(this, space, in);

      add(change);
      // Skip whatever the op left unread inside its element, so the next loop sees the next
      // sibling or the end of sync.
      in.skip(depth);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Commit
//////////////////////////////////////////////////////////////////////////

  /**
   * Commit this buffer to the component space with no context.
   */
  public final void commit() throws Exception
  {
    commit(null);
  }

  /**
   * Callback to subclasses when committing began
   */
  protected SyncOp[] startCommit(SyncOp[] ops, Context cx)
  {
    return ops;
  }

  /**
   * Callback to subclasses when commit ended successfully.
   */
  protected void endCommit()
    throws Exception
  {
  }

  /**
   * Callback invoked when an exception occurs during the commit.
   */
  protected void abortCommit(Exception cause)
  {
  }

  /**
   * Commit this buffer to the component space.
   */
  public void commit(Context cx) throws Exception
  {
    // Subclasses may filter or replace the array that is committed.
    SyncOp[] ops = startCommit(list(), cx);
    try
    {
      Context commitContext = cx;
      // Proxy spaces get the caller's context as is. Local spaces get noAutoStartFacets layered
      // over it.
      if (!space.isProxyComponentSpace()) commitContext = new BasicContext(cx, noAutoStartFacets);
      for (int i=0; i<ops.length; ++i)
      {
        // Ops already marked committed are skipped, so calling commit again does not apply them
        // twice.
        if (!ops[i].committed) commitOp(ops[i], commitContext);
      }

      if(checkForAutoStart) {
        // The flag is cleared first, so the start pass runs at most once per buffer, even across
        // repeated commits.
        checkForAutoStart = false; //ensure running child components start
        for (int i=0; i<ops.length; ++i)
        {
          try
          {
            SyncOp op = ops[i];
            if ((op instanceof AddOp))
            {
              checkAutoStart(((AddOp)op).value);
            }
            if ((op instanceof SetOp))
            {
              checkAutoStart(((SetOp)op).value);
            }
            if ((op instanceof BatchSetOp))
            {
              ((BatchSetOp)op).setOps.forEach(setOp -> checkAutoStart(setOp.value));
            }
          }
          catch (Exception e)
          {
            // A failure starting one value is printed and does not stop the others.
            e.printStackTrace();
          }
        }
      }
      endCommit();
    }
    catch (Exception ex)
    {
      // Subclasses are notified before the exception propagates. endCommit is not called on this
      // path.
      abortCommit(ex);
      throw ex;
    }
  }

  /**
   * Commit a single SyncOp.
   */
  protected void commitOp(SyncOp op, Context cx) throws Exception
  {
    try
    {
      // An op is marked committed before it is applied, so an op that fails is not retried by a
      // later commit.
      if (op.committed) return;
      op.committed = true;

      // Ops decoded before their component existed are resolved by handle now. If the lookup still
      // finds nothing, the op is skipped.
      if (op.component == null)
      {
        try { op.component = findByHandle(op.handle, false); }
        catch (Exception e) { e.printStackTrace(); }
      }
      if (op.component != null)
        op.commit(this, space, cx);
    }
    catch (Exception e)
    {
      System.out.println("ERROR: SyncOp.commit: " + op);
      e.printStackTrace();

      // if local, propagate exception; if proxy, tolerate it
      if (!space.isProxyComponentSpace()) throw e;
    }
  }

  /**
   * Only component values whose parent is already running are started. Other values are ignored.
   */
  protected void checkAutoStart(BValue value)
  {
    if(value instanceof BComponent)
    {
      BComponent comp = (BComponent)value;
      BComponent parent = (BComponent)comp.getParent();
      if (parent != null && parent.isRunning()) {
        if (listener != null)
        {
          listener.updateStatus("Starting \"" + TransferStrategy.toString(comp) + "\"...");
        }
        comp.start();
      }
    }
  }


  /**
   * Find the component for a given handle.
   */
  protected BComponent findByHandle(Object handle, boolean coerce) { return space.findByHandle(handle, coerce); }


//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////

  /**
   * Add an op to set a property value.
   */
  public void set(BComponent c, Property[] propertyPath, BValue v, Context cx)
  {
    if (coalesce)
    {
      // When coalescing, only the top-level property name is kept and the value is null. Sets
      // anywhere under one property therefore collapse to a single op.
      add(new SetOp(c, propertyPath[0].getName(), null));
    }
    else {
      String name;

      if (propertyPath.length==1)
      {
        name = propertyPath[0].getName();
      }
      else {
        // Nested paths are joined with '/'; for example, a path of a, b, c gives the name "a/b/c".
        StringBuffer s = new StringBuffer(propertyPath[0].getName());
        for (int i=1; i<propertyPath.length; ++i)
          s.append('/').append(propertyPath[i].getName());
        name = s.toString();
      }
      add(new SetOp(c, name, v));
    }
  }

  /**
   * Add an op to add a dynamic property.
   */
  public void add(BComponent c, String name, BValue v, int flags, BFacets f, Context cx)
  {
    add(new AddOp(c, name, v, flags, f));
  }

  /**
   * Add an op to remove a dynamic property.
   */
  public void remove(BComponent c, Property p, Context cx)
  {
    add(new RemoveOp(c, p.getName()));
  }

  /**
   * Add an op to rename a property.
   */
  public void rename(BComponent c, Property p, String newName, Context cx)
  {
    add(new RenameOp(c, p.getName(), newName));
  }

  /**
   * Add op to reorder the dynamic properties of a component.
   */
  public void reorder(BComponent c, Property[] order, Context cx)
  {
    String[] names = new String[order.length];
    for (int i=0; i<names.length; ++i)
      names[i] = order[i].getName();
    add(new ReorderOp(c, names));
  }

  /**
   * Add an op to set the flags for a property.
   */
  public void setFlags(BComponent c, Slot slot, int flags, Context cx)
  {
    add(new SetFlagsOp(c, slot.getName(), flags));
  }

  /**
   * Add an op to set the facets for a slot.
   */
  public void setFacets(BComponent c, Slot slot, BFacets facets, Context cx)
  {
    add(new SetFacetsOp(c, slot.getName(), facets));
  }

  /**
   * Add an op to set the category mask for a component.
   */
  public void setCategoryMask(BComponent c, BCategoryMask mask, Context cx)
  {
    add(new SetCategoryMaskOp(c, mask));
  }

//////////////////////////////////////////////////////////////////////////
// Ops
//////////////////////////////////////////////////////////////////////////

  /**
   * Set the ID to align events.
   */
  public void setId(int id) { this.id = id; }

  /**
   * Get the ID, if none has been set return -1.
   */
  public int getId() { return id; }

  /**
   * List a copy of the operations in this change set.
   */
  public synchronized SyncOp[] list()
  {
    // The array length relies on each list's size counter matching its node count. replace swaps
    // one node for one, so it leaves size unchanged.
    SyncOp[] r = new SyncOp[loads.size+ops.size];
    int i = 0;
    for (SyncOp p=loads.head; p != null; p=p.next, i++) r[i] = p;
    for (SyncOp p=ops.head;   p != null; p=p.next, i++) r[i] = p;
    return r;
  }

  /**
   * Add an operation.  SetOps are added via appendSet.
   */
  public synchronized void add(SyncOp op)
  {
    // An op can belong to only one list at a time.
    if (op.prev != null || op.next != null) throw new IllegalStateException("Already in linked list " + op);
    if (op instanceof SetOp)
    {
      if (coalesce)
        coalesceSet((SetOp)op);
      else
        appendSet((SetOp)op);
    }
    else if (op instanceof LoadOp) loads.append(op);
    else                           ops.append(op);
  }

  /**
   * Add set operation but only keep the last op for a given slot.
   */
  private void coalesceSet(SetOp op)
  {
    BComponent component = op.component;
    String name = op.name;
    // remove old
    Map<String, SyncOp> props = propChanges.get(component);
    if (props != null)
    {
      // A previous op for the same component and name is either a SetOp or the BatchSetOp holding
      // it. A batch left with no sets is dropped entirely.
      SyncOp old = props.get(name);
      if (old != null)
      {
        if (old instanceof SetOp) ops.remove(old);
        else
        {
          BatchSetOp batch = (BatchSetOp)old;
          batch.setOps.removeIf(setOp1 -> setOp1 != null && setOp1.name.equals(name));
          if (batch.size() <= 0) ops.remove(old);
        }
      }
    }
    else
    {
      props = new HashMap<>(13);
      propChanges.put(component, props);
    }
    // append new
    SyncOp committedOp = appendSet(op);
    // The map points each name at the op that now holds it. After merging into a batch, every name
    // in the batch maps to that batch.
    if (committedOp instanceof SetOp)
    {
      props.put(name, committedOp);
    }
    else
    {
      BatchSetOp batch = (BatchSetOp) committedOp;
      for (SetOp setOp : batch.setOps)
      {
        props.put(setOp.name, committedOp);
      }
    }
  }

  /**
   * Add at the end of the operation list, but if-and-only-if the previous operation
   * that is associated with the same component, or batch of operations, convert
   * to a BatchSetOp and append to that BatchSetOp. Otherwise, just append this setOp
   * as-is.
   *
   * @return the (potentially new) operation added, or the BatchSetOp with the op
   * entry.
   */
  private SyncOp appendSet(SetOp op)
  {
    // Only the tail op is considered, so sets are batched only when they arrive consecutively.
    SyncOp lastOp = ops.tail;
    BComplex target = null;
    BComponent comp = null;
    boolean isSetOp = (lastOp instanceof SetOp);
    if (isSetOp)
    {
      SetOp lastSet = (SetOp)lastOp;
      comp = lastSet.getComponent();
      if (comp != null)
      {
        try
        {
          // If the tail set's target cannot be resolved, no batching is attempted.
          target = lastSet.getTarget();
        }
        catch (IllegalStateException ise)
        { // target unavailable, append as-is
          ops.append(op);
          return op;
        }
      }
    }
    else if (lastOp instanceof BatchSetOp)
    {
      BatchSetOp lastSet = (BatchSetOp)lastOp;
      comp = lastSet.getComponent();
      if (comp != null)
      {
        target = lastSet.getTarget();
      }
    }

    // Component and target are compared by identity. A set on a different target of the same
    // component starts a new op.
    if (target != null && comp != null && comp == op.getComponent() && target == op.getTarget())
    {
      BatchSetOp batchSetOp = null;
      if (isSetOp)
      {
        // replace lastOp w/ new BatchSetOp wrapper
        batchSetOp = new BatchSetOp(comp, new SetOp[]{(SetOp)lastOp, op});
        // The wrapped SetOp takes the tail's position in the list.
        ops.replace(lastOp, batchSetOp);
      }
      else
      {
        batchSetOp = (BatchSetOp)lastOp;
        batchSetOp.addSet(op);
      }
      return batchSetOp;
    }
    else
    {
      ops.append(op);
      return op;
    }
  }

  /**
   * Set the listener.
   */
  public void setListener(Object obj)
  {
    // Objects that are not a TransferListener are ignored, and the current listener is kept.
    if (obj instanceof TransferListener)
      this.listener = (TransferListener)obj;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  static class OpLinkedList
  {
    void append(SyncOp op)
    {
      if (tail == null)
      {
        head = tail = op;
      }
      else
      {
        tail.next = op;
        op.prev   = tail;
        tail      = op;
      }
      size++;
    }
    void remove(SyncOp op)
    {
      SyncOp prev = op.prev;
      SyncOp next = op.next;

      if (prev != null) prev.next  = next;
      else              this.head  = next;

      if (next != null) next.prev  = prev;
      else              this.tail  = prev;

      size--;
    }
    void replace(SyncOp oldOp, SyncOp newOp)
    {
      newOp.prev = oldOp.prev;
      newOp.next = oldOp.next;
      if (oldOp.prev != null) oldOp.prev.next = newOp;
      else this.head = newOp;
      if (oldOp.next != null) oldOp.next.prev = newOp;
      else this.tail = newOp;
    }

    SyncOp head;
    SyncOp tail;
    int size;
  }

  BComponentSpace space;
  OpLinkedList loads;
  OpLinkedList ops;
  boolean coalesce;
  Map<BComponent, Map<String, SyncOp>> propChanges;
  TransferListener listener;
  private int id = -1;
  /**
   * Cleared by the first commit, which then starts newly added or set components.
   */
  boolean checkForAutoStart = true;

  // facets that disable auto start while committing to a local space
  static {
    Map<String, BBoolean> map = new HashMap<>();
    map.put("niagaraAutoStart", BBoolean.FALSE);
    noAutoStartFacets = BFacets.make(map);
  }
}
