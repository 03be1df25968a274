package javax.baja.sys;

/**
 * BAction is the value of a dynamic action slot: it describes the
 * action and carries out its invocation on the parent component.
 */
public abstract class BAction
  extends BStruct
{
  /**
   * Get the parameter type, or null if the action takes no parameter.
   */
  public abstract Type getParameterType();

  /**
   * Get the default parameter value, or null.
   */
  public abstract BValue getParameterDefault();

  /**
   * Get the return type, or null if the action returns nothing.
   */
  public abstract Type getReturnType();

  /**
   * Carry out the action on the parent component.
   */
  public abstract BValue invoke(BValue arg, Context cx)
    throws Exception;

  /**
   * Get the facets of the action slot; the null facets defer to the slot's.
   */
  public BFacets getFacets() { return BFacets.NULL; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAction.class);
}
