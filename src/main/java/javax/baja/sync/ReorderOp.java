/*
 * Puts named properties of a component in a new order on commit. Commit resolves every name to its
 * Property and hands the whole array to reorder in one call. The names travel as a single
 * attribute.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * ReorderOp puts the dynamic properties of a component in a new order;
 * the names are encoded joined by "/".
 */
public class ReorderOp
  extends SyncOp
{
  public ReorderOp(BComponent c, String[] names)
  {
    super(c);
    this.names = names;
  }

  /** For decode. */
  public ReorderOp() {}

  public int getId() { return REORDER; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    // All names are resolved before reorder is called. An unknown name therefore throws before any
    // reordering happens.
    Property[] props = new Property[names.length];
    for (int i = 0; i < names.length; ++i)
    {
      props[i] = component.getProperty(names[i]);
      if (props[i] == null) throw new IllegalStateException("No property " + names[i] + " on " + componentToString());
    }
    component.reorder(props, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("o", String.join("/", names)).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    String s = in.elem().get("o");
    // The empty check keeps an empty list intact through encode and decode: zero names join to "",
    // and "".split("/") would give one empty name that commit could not find.
    names = s.isEmpty() ? new String[0] : s.split("/");
  }

  public String toString()
  {
    return "Reorder: " + componentToString() + " " + String.join(",", names);
  }

  String[] names;
}
