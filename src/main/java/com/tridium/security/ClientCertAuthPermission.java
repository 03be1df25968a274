package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermission;

import java.security.Permission;
import java.util.Collections;
import java.util.Set;

/**
 * Permission that implies only other ClientCertAuthPermissions with the same name.
 */
public class ClientCertAuthPermission extends NiagaraPermission
{
  /**
   * The name is the user station URI; the action list is empty.
   */
  public ClientCertAuthPermission(String userStationUri)
  {
    super(userStationUri, "");
  }
    
  /**
   * Overrides {@link #getSupportedClasses()} in NiagaraPermission
   *
   * @return collections of applicable NiagaraPermission classes
   */
  public Set<Class<? extends java.security.Permission>> getSupportedClasses()
  {
    return classSet;
  }

  /**
   * Overrides {@link #implies(Permission)} to indicate that this permission implies itself if the name matches.
   *
   * @return true if the permission name matches this, else false.
   */
  @Override
  public boolean implies(Permission perm)
  {
    // Exact name match only, with no wildcard handling; "a" does not imply "a/b".
    return (perm instanceof ClientCertAuthPermission) && (perm.getName().equals(this.getName()));
  }


  private static final long serialVersionUID = 4414641509044526588L;

  private static final Set<Class<? extends java.security.Permission>> classSet = Collections.singleton(ClientCertAuthPermission.class);
}
