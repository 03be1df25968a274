/*
 * Keeps, in memory, the permission groups granted to each module URL, and answers permission
 * queries by uniting what those groups imply. Grants only accumulate: revoke calls, open and close
 * do nothing, so a group stays granted for the life of the store.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GrantAllPermissionGroupStore extends AbstractPermissionGroupStore
{
  protected void open() 
  {}

  protected void close()
  {}

  protected void grantPermissionGroup(String moduleUrl, NiagaraPermissionGroup permissionGroup) 
  {
    grantPermissionGroups(moduleUrl, Collections.singleton(permissionGroup));
  }

  protected void grantPermissionGroups(String moduleUrl, Set<NiagaraPermissionGroup> permissionGroups) 
  {
    // Creates the URL's set on the first grant; the set drops repeated groups.
    permissionMap.computeIfAbsent(moduleUrl, k -> new HashSet<>()).addAll(permissionGroups);
  }

  protected void revokePermissionGroup(String moduleUrl, NiagaraPermissionGroup permissionGroup) 
  {}

  protected void revokePermissionGroups(String moduleUrl, Set<NiagaraPermissionGroup> permissionGroups) 
  {}

  protected Set<NiagaraPermissionGroup> getAllPermissionGroups(String moduleUrl)
  {
    return permissionMap.getOrDefault(moduleUrl, Collections.emptySet());
  }

  public boolean appliesTo(String url) 
  {
    // True once any grant has been made for the URL, even a grant of an empty set.
    return permissionMap.containsKey(url);
  }

  public Set<java.security.Permission> get(String url) 
  {
    if(appliesTo(url))
    {
      // Merges each group's implied permissions into one new HashSet, so callers never receive any
      // group's own set.
      return getAllPermissionGroups(url)
          .stream()
          .map(NiagaraPermissionGroup::getImpliedPermissions)
          .collect(HashSet::new, Set::addAll, Set::addAll);
    }

    return Collections.emptySet();
  }

  private Map<String, Set<NiagaraPermissionGroup>> permissionMap = new HashMap<>();
}
