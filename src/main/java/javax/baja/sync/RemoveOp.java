/*
 * Removes a named property from a component on commit. Only the name is encoded after the SyncOp
 * header, and decode reads it back.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * RemoveOp removes a dynamic property from a component.
 */
public class RemoveOp
  extends SyncOp
{
  public RemoveOp(BComponent c, String name)
  {
    super(c);
    this.name = name;
  }

  /** For decode. */
  public RemoveOp() {}

  public int getId() { return REMOVE; }

  /** A property already gone is left so. */
  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    // Because the property is looked up by name first, committing the same op twice removes it
    // once and then does nothing.
    Property prop = component.getProperty(name);
    if (prop != null) component.remove(prop, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("n", name).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    name = in.elem().get("n");
  }

  public String toString()
  {
    return "Remove: " + componentToString() + "." + name;
  }

  String name;
}
