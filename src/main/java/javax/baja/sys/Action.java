package javax.baja.sys;

/**
 * An Action is a slot naming a command that can be invoked on a component.
 */
public interface Action
  extends Slot
{
  /**
   * Get the parameter type, or null if the action takes no parameter.
   */
  public Type getParameterType();

  /**
   * Get a copy of the default parameter value, or null.
   */
  public BValue getParameterDefault();

  /**
   * Get the return type, or null if the action returns nothing.
   */
  public Type getReturnType();
}
