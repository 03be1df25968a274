package javax.baja.sys;

import javax.baja.agent.AgentList;
import javax.baja.data.BIDataValue;
import javax.baja.spy.SpyWriter;

/**
 * BObject is the root of the classes that have a Type.
 */
public abstract class BObject
  implements BIObject
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Is this object a BSimple.
   */
  public boolean isSimple() { return this instanceof BSimple; }

  /**
   * Is this object a BComplex.
   */
  public boolean isComplex() { return this instanceof BComplex; }

  /**
   * Is this object a BComponent.
   */
  public boolean isComponent() { return this instanceof BComponent; }

  /**
   * Is this the null instance of its type; false unless overridden.
   */
  public boolean isNull() { return false; }

  /**
   * Throws ClassCastException unless this is a BSimple, so test with isSimple first. The other as
   * methods follow the same rule.
   */
  public BSimple asSimple() { return (BSimple)this; }

  public BComplex asComplex() { return (BComplex)this; }

  public BComponent asComponent() { return (BComponent)this; }

  public BValue asValue() { return (BValue)this; }

  /**
   * Equivalence defaults to equals.
   */
  public boolean equivalent(Object obj) { return equals(obj); }

////////////////////////////////////////////////////////////////
// Presentation
////////////////////////////////////////////////////////////////

  /**
   * Get the icon of this object.
   */
  public BIcon getIcon() { return BIcon.std("object.png"); }

  /**
   * Get the agents registered on this object's type.
   */
  public AgentList getAgents(Context cx)
  {
    // Agents depend only on the type, so the context is not used here.
    return Sys.getRegistry().getAgents(getType().getTypeInfo());
  }

  public AgentList getAgents() { return getAgents(null); }

  /**
   * Get a display string for the context.
   */
  public String toString(Context cx)
  {
    // The identity hash, in hex, makes the text differ per instance even when two objects are
    // equal.
    return getType() + "@" + Integer.toHexString(System.identityHashCode(this));
  }

  public String toString() { return toString(null); }

  /**
   * Get a string for debugging.
   */
  public String toDebugString() { return toString(); }

  /**
   * Get this object as a data value: itself when it is one, else its string.
   */
  public BIDataValue toDataValue()
  {
    // Data values are returned as themselves. Anything else is wrapped as a BString of its context
    // free text.
    return this instanceof BIDataValue ? (BIDataValue)this : BString.make(toString(null));
  }

  /**
   * Write a diagnostics page about this object.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("Object");
    out.prop("type", getType());
    // Formats with the spy writer's context.
    out.prop("toString", toString(out.getContext()));
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * Framework hook with numbered routines (see com.tridium.sys.schema.Fw);
   * returns null for routines this class does not handle.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // The base class handles no routine. Subclasses return non-null for the routines they serve.
    return null;
  }

  /**
   * Shortcut for fw(x, null, null, null, null).
   */
  public final Object fw(int x)
  {
    return fw(x, null, null, null, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Loaded when the class initializes. Each subclass returns its own TYPE from getType.
   */
  public static final Type TYPE = Sys.loadType(BObject.class);

}
