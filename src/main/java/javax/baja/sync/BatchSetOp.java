package javax.baja.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * BatchSetOp holds consecutive sets on one target; it is encoded as its
 * individual sets.
 */
public class BatchSetOp
  extends SyncOp
{
  /** Batch the sets on the component. */
  public BatchSetOp(BComponent c, SetOp[] ops)
  {
    super(c);
    // The array is copied into an ArrayList because the list from Arrays.asList is fixed-size and
    // addSet must grow it.
    setOps = new ArrayList<>(Arrays.asList(ops));
  }

  /**
   * This is the SET id, because the batch is written as its single sets, which decode as SetOps.
   */
  public int getId() { return SET; }

  /** Add a set to the batch. */
  public void addSet(SetOp op) { setOps.add(op); }

  /** The number of sets. */
  public int size() { return setOps.size(); }

  /** The complex the sets are on. */
  public BComplex getTarget() { return setOps.get(0).getTarget(); }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    for (SetOp op : setOps)
    {
      // A set with no component takes the batch's component.
      if (op.component == null) op.component = component;
      op.commit(buffer, space, cx);
    }
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    // No batch header is written; each SetOp writes its own.
    for (SetOp op : setOps) op.encode(out);
  }

  public String toString()
  {
    return "BatchSet: " + componentToString() + " " + setOps;
  }

  List<SetOp> setOps;
}
