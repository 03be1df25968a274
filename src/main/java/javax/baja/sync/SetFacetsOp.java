/*
 * Replaces the facets of a named slot of a component on commit. Encode writes the slot name and
 * the facets string after the SyncOp header, and decode reads them back.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

/**
 * SetFacetsOp sets the facets of a slot of a component.
 */
public class SetFacetsOp
  extends SyncOp
{
  public SetFacetsOp(BComponent c, String name, BFacets facets)
  {
    super(c);
    this.name = name;
    this.facets = facets;
  }

  /** For decode. */
  public SetFacetsOp() {}

  public int getId() { return SET_FACETS; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    Slot slot = component.getSlot(name);
    // Any kind of slot is accepted, not only properties. An unknown name fails the commit with
    // IllegalStateException.
    if (slot == null) throw new IllegalStateException("No slot " + name + " on " + componentToString());
    component.setFacets(slot, facets, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("n", name).attr("x", facets.encodeToString()).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    name = in.elem().get("n");
    // A missing facets attribute is passed to the facets decoder as an empty string.
    facets = (BFacets)BFacets.NULL.decodeFromString(in.elem().get("x", ""));
  }

  public String toString()
  {
    return "SetFacets: " + componentToString() + "." + name + " = " + facets;
  }

  String name;
  BFacets facets;
}
