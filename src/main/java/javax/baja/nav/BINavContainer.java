package javax.baja.nav;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINavContainer models a container that manages its child BINavNodes
 * directly rather than as slots.
 */
@NiagaraType
public interface BINavContainer 
  extends BInterface
{

  /**
   * Add a child nav node.
   * Must be paired with removeNavChild().
   */
  public void addNavChild(BINavNode child);

  /**
   * Remove a previously added nav child.
   * Must be paired with addNavChild().
   */
  public void removeNavChild(BINavNode child);

  /**
   * Reorder the nav children.  The array must include all current children.
   */
  public void reorderNavChildren(BINavNode[] list);
  
  /**
   * Registers this interface with the type system; implementations report it through their own
   * TYPE.
   */
  public static final Type TYPE = Sys.loadType(BINavContainer.class);

}
