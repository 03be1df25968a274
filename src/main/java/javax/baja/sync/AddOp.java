/*
 * Adds a named dynamic property to a component on commit, with its value, flags and facets. Encode
 * writes these after the SyncOp header and decode reads them back under the same keys.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/**
 * AddOp adds a dynamic property to a component.
 */
public class AddOp
  extends SyncOp
{
  public AddOp(BComponent c, String name, BValue value, int flags, BFacets facets)
  {
    super(c);
    this.name = name;
    this.value = value;
    this.flags = flags;
    // Null facets are stored as BFacets.NULL, so encode can call encodeToString on them without a
    // null check.
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  /** For decode. */
  public AddOp() {}

  public int getId() { return ADD; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    component.add(name, value, flags, facets, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("n", name).attr("f", flags).attr("x", facets.encodeToString()).attr("v", value).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    name = in.elem().get("n");
    // A missing flags attribute becomes 0. A missing facets attribute is handed to the facets
    // string decoder as an empty string.
    flags = in.elem().geti("f", 0);
    facets = (BFacets)BFacets.NULL.decodeFromString(in.elem().get("x", ""));
    value = in.value("v");
  }

  public String toString()
  {
    return "Add: " + componentToString() + "." + name + " = " + value;
  }

  String name;
  BValue value;
  int flags;
  BFacets facets;
}
