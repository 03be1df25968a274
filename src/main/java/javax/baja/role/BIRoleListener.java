package javax.baja.role;

import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BIRoleListener interface defines the callback methods when changes to a 
 * role occur.
 *
 */
public interface BIRoleListener extends BIPropertyContainer
{
  /**
   * Get the static object TYPE.
   */
  public static final Type TYPE = Sys.loadType(BIRoleListener.class);

  /**
   * Called when a role has been removed.
   *  
   * @param service The role service that owns the removed role.
   * @param oldRoleId The identifier for the role that was removed.
   */
  void removeRole(BIRoleService service, String oldRoleId);

  /**
   * Called when a roles unique identifier has changed.  This method will
   * only be called when a role has been renamed.  Modifying other properties
   * in a role will trigger the {@code changedRole} method.
   * 
   * @param service The role service that owns the role being modified.
   * @param oldRoleId The identifier for the role prior to it being modified.
   * @param newRoleId The identifier for the role after it being modified.
   */
  void renameRole(BIRoleService service, String oldRoleId, String newRoleId);
  
  /**
   * Called after any role properties has been changed, with the exception of
   * the unique role identifier.
   * 
   * @param service The role service that owns the role being modified.
   * @param roleId The identifier for the role that changed.
   */
  void changedRole(BIRoleService service, String roleId);
}
