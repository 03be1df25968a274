package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Set;

/**
 * Keeps the permission groups granted to each module URL.
 */
public abstract class AbstractPermissionGroupStore
{
  /**
   * Subclasses open and close their backing storage; either step may fail with any exception.
   */
  protected abstract void open() throws Exception;

  protected abstract void close() throws Exception;

  /**
   * Grants are keyed by the URL string as given. Nre grants under canonicalizeCodeSource URLs, so
   * lookups need that same form.
   */
  protected abstract void grantPermissionGroup(String moduleUrl, NiagaraPermissionGroup permissionGroup);

  protected abstract void grantPermissionGroups(String moduleUrl, Set<NiagaraPermissionGroup> permissionGroups);

  protected abstract void revokePermissionGroup(String moduleUrl, NiagaraPermissionGroup permissionGroup);

  protected abstract void revokePermissionGroups(String moduleUrl, Set<NiagaraPermissionGroup> permissionGroups);

  /**
   * NiagaraPolicyUtil copies each group returned here before handing it out.
   */
  protected abstract Set<NiagaraPermissionGroup> getAllPermissionGroups(String moduleUrl);

  /**
   * Return true if the store holds grants for the URL.
   */
  public abstract boolean appliesTo(String url);

  /**
   * Get the permissions granted to the URL.
   */
  public abstract Set<Permission> get(String url);
}
