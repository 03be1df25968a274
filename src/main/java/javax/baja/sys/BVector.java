package javax.baja.sys;

/**
 * A BVector is a component that is not a navigation child.
 *
 */
public class BVector
  extends BComponent
{

////////////////////////////////////////////////////////
// Navigation
///////////////////////////////////////////////////////

  public boolean isNavChild() { return false; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Return BVector.class.
   */
  public Type getType() { return TYPE; }
  /**
   * Registers BVector with Sys; isNavChild returning false keeps vectors out of navigation
   * children, which sets BVector apart from BComponent.
   */
  public static final Type TYPE = Sys.loadType(BVector.class);

}
