package javax.baja.user;

import javax.baja.security.BIProtected;
import javax.baja.security.BPermissionsMap;

/**
 * Interface object that enables third parties to provide authorization data for
 * Components through the authorization system.
 *
 */
public
interface PermissionsManager
{
  /**
   * Get the appropriate permissions for this target object of this user.
   * @param user the user for which permissions are returned
   * @param target the target for which permissions are returned
   * @return the permissions for the target given this user.
   */
  public BPermissionsMap getPermissionsMap(BUser user, BIProtected target);

}
