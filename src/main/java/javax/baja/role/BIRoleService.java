package javax.baja.role;

import java.util.List;

import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BIRoleService interface defines the methods necessary to implement a
 * role service that integrates with the platform.  Role services must implement
 * this interface to allow users to be assigned to roles.
 *
 */
public interface BIRoleService extends BIPropertyContainer
{
  /**
   * Get the static object TYPE.
   */
  public static final Type TYPE = Sys.loadType(BIRoleService.class);
  
  /**
   * When a role is assigned to a role source, that role is tracked along with
   * the sources prefix.  This affords the ability for external role sources
   * to persistently store user assignments on the platform without hosting
   * those links.  For example, an LDAP role could be whitelisted by allowing
   * that role to exist with the sources prefix.
   * 
   * @return The prefix this role source represents.
   */
  String getSourceIdentifier();

  /**
   * Gets a role based on the specified identifier.
   *
   * @param roleIdentifier The identifier of the specified role.
   * @return A role object.
   */
  BIRole getRole(String roleIdentifier);

  /**
   * Gets a list of role identifiers provided by this role source.
   *
   * @return A list of role identifiers.
   */
  List<String> getRoleIds();

  /**
   * Gets a list of role identifiers that are enabled, provided by this
   * role source.
   *
   * @return A list of enabled role identifiers.
   */
  List<String> getEnabledRoleIds();

  /**
   * Clears the permissions cache so new permissions for roles are acquired
   * on next use.
   */
  void clearPermissionsCache();
}
