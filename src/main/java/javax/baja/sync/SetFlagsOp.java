/*
 * Replaces the flags of a named slot of a component on commit. Encode writes the slot name and the
 * flag bits as an int after the SyncOp header, and decode reads them back.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

/**
 * SetFlagsOp sets the flags of a slot of a component.
 */
public class SetFlagsOp
  extends SyncOp
{
  public SetFlagsOp(BComponent c, String name, int flags)
  {
    super(c);
    this.name = name;
    this.flags = flags;
  }

  /** For decode. */
  public SetFlagsOp() {}

  public int getId() { return SET_FLAGS; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    Slot slot = component.getSlot(name);
    // An unknown slot name fails the commit with IllegalStateException. Otherwise the whole flags
    // int is passed to setFlags as one value.
    if (slot == null) throw new IllegalStateException("No slot " + name + " on " + componentToString());
    component.setFlags(slot, flags, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("n", name).attr("f", flags).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    name = in.elem().get("n");
    // A missing flags attribute decodes as 0.
    flags = in.elem().geti("f", 0);
  }

  public String toString()
  {
    return "SetFlags: " + componentToString() + "." + name + " = " + flags;
  }

  String name;
  int flags;
}
