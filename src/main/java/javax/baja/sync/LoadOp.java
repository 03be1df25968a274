/*
 * Copies the property values of one component onto the component a decoded op is committed to.
 * Encode writes the whole component as a single value, and decode reads it into loaded. Commit
 * then walks the loaded component's properties, setting each one the target has and adding each
 * one it lacks.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * LoadOp carries the whole state of a component; committing it gives the
 * component there the same property values, adding the properties it lacks.
 */
public class LoadOp
  extends SyncOp
{
  public LoadOp(BComponent c)
  {
    super(c);
  }

  /** For decode. */
  public LoadOp() {}

  public int getId() { return LOAD; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    // loaded is set only by decode, so an op built from a component and never decoded commits
    // nothing.
    if (loaded == null) return;
    SlotCursor<Property> c = loaded.getProperties();
    while (c.next())
    {
      Property p = c.property();
      // Each value is copied with newCopy, so the target gets its own instance rather than the one
      // held by loaded.
      BValue v = c.get().newCopy();
      Property mine = component.getProperty(p.getName());
      if (mine != null) component.set(mine, v, cx);
      else component.add(p.getName(), v, loaded.getFlags(p), p.getFacets(), cx);
    }
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("v", component).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    loaded = (BComponent)in.value("v");
  }

  public String toString()
  {
    return "Load: " + componentToString();
  }

  BComponent loaded;
}
