package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * SetOp sets a property of a component, or of a struct inside it when the
 * name is a path such as "a/b".
 */
public class SetOp
  extends SyncOp
{
  /**
   * Set the named property to the value; a null value is read from the
   * component when the op is encoded.
   */
  public SetOp(BComponent c, String name, BValue value)
  {
    super(c);
    this.name = name;
    this.value = value;
  }

  /** For decode. */
  public SetOp() {}

  public int getId() { return SET; }

  /**
   * The complex holding the property: the component, or the struct that the
   * path leads to.
   */
  public BComplex getTarget()
  {
    BComplex target = component;
    // For example, "a/b" walks to the struct in property a and sets its property b.
    String[] names = name.split("/");
    // Every part but the last must name a complex; the last part is the property to set.
    for (int i = 0; i < names.length - 1; ++i)
    {
      // A null component makes the walk fail at the first step.
      BValue v = target == null ? null : target.get(names[i]);
      if (!(v instanceof BComplex)) throw new IllegalStateException("No target for " + name);
      target = (BComplex)v;
    }
    // This check is only reached with a null component when the name has no '/'.
    if (target == null) throw new IllegalStateException("No component for " + name);
    return target;
  }

  /**
   * For example, "a/b/c" gives "c"; with no '/', lastIndexOf is -1 and the whole name is used.
   */
  private String propertyName() { return name.substring(name.lastIndexOf('/') + 1); }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    BComplex target = getTarget();
    Property prop = target.getProperty(propertyName());
    // A missing property fails rather than being added.
    if (prop == null) throw new IllegalStateException("No property " + name + " on " + componentToString());
    target.set(prop, value, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    // A null value means the current value is read from the target now, at encode time.
    BValue v = value != null ? value : getTarget().get(propertyName());
    out.attr("n", name).attr("v", v).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    name = in.elem().get("n");
    value = in.value("v");
  }

  public String toString()
  {
    return "Set: " + componentToString() + "." + name + " = " + value;
  }

  String name;
  BValue value;
}
