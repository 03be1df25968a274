package com.tridium.nre.security.policy;

import java.util.Set;

/**
 * NiagaraPolicy holds the store of the permission groups granted to modules.
 */
public final class NiagaraPolicy
{
  private NiagaraPolicy()
  {
  }

  /**
   * Where a policy declaration comes from.
   */
  public enum PolicyType
  {
    /** declared by a module */
    MODULE,
    /** declared by the station */
    STATION
  }

  /**
   * Get the store of granted groups, or null if none is installed.
   */
  public static AbstractPermissionGroupStore getStore()
  {
    return store;
  }

  /**
   * Install the store of granted groups.
   */
  public static void setStore(AbstractPermissionGroupStore s)
  {
    // Replaces any earlier store; grants held in the old store are not carried over.
    store = s;
  }

  /**
   * Grant the groups to the code source URL in the installed store.
   */
  public static void grantPermissionGroups(String url, Set<NiagaraPermissionGroup> groups)
  {
    // Throws NullPointerException if no store is installed; Nre.init installs one before granting.
    store.grantPermissionGroups(url, groups);
  }

  /**
   * volatile, so a store set on one thread is seen by readers on other threads.
   */
  private static volatile AbstractPermissionGroupStore store;
}
