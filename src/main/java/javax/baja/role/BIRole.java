package javax.baja.role;

import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BIRole interface allows access to a role object.
 *
 */
public interface BIRole extends BInterface, Comparable<BIRole>
{
  /**
   * Get the static object TYPE.
   */
  public static final Type TYPE = Sys.loadType(BIRole.class);

  /**
   * The unique identifier for this role.
   *
   * @return The role identifier.
   */
  String getRoleIdentifier();

  /**
   * The permissions the given role has.
   *
   * @return The permissions for this role.
   */
  public BPermissionsMap getPermissions();

  /**
   * Get whether the role is enabled or not.
   */
  public boolean getEnabled();
}
