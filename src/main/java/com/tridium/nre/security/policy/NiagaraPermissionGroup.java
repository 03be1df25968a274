package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A named group of permissions that a module requests, with a risk level and flags.
 */
public abstract class NiagaraPermissionGroup
{
  /**
   * Flags of a permission group request.
   */
  public enum Flags
  {
    /** the module cannot work without the group */
    REQUIRED
  }

  /**
   * How much a group endangers the system.
   */
  public enum RiskLevel
  {
    /**
     * Listed from least to most severe; reordering changes ordinal() and compareTo results.
     */
    MILD,
    MODERATE,
    SEVERE
  }

  protected NiagaraPermissionGroup(RiskLevel riskLevel, EnumSet<Flags> flags)
  {
    this.riskLevel = riskLevel;
    // Copied, so later changes to the caller's set leave this group alone; an empty set copies
    // fine.
    this.flags = EnumSet.copyOf(flags);
  }

  /**
   * Get the group type name, e.g. "NETWORK_COMMUNICATION".
   */
  public abstract String getType();

  /**
   * Get the permissions the group grants.
   */
  public abstract Set<Permission> getImpliedPermissions();

  /**
   * Make an equal, independent group.
   */
  protected abstract NiagaraPermissionGroup copy();

  /**
   * Get the localized purpose of the request.
   */
  public abstract String getPurpose();

  /**
   * Get the localized parameters of the request.
   */
  public abstract String getParameters();

  /**
   * Get the localized risk level.
   */
  public abstract String getLocalizedRiskLevel();

  /**
   * Get the localized description of the risk.
   */
  public abstract String getRiskDescription();

  /**
   * Get the risk level.
   */
  public RiskLevel getRiskLevel()
  {
    return riskLevel;
  }

  /**
   * Get a copy of the flags.
   */
  public EnumSet<Flags> getFlags()
  {
    // Another copy, so callers cannot change the flags this group holds.
    return EnumSet.copyOf(flags);
  }

  /**
   * Return true if only signed modules may be granted the group.
   */
  public boolean requiresSignature()
  {
    // By default no signature is needed; a subclass overrides this to limit the group to signed
    // code.
    return false;
  }

  /**
   * Register the known group types, by type name.
   */
  protected static void initPermissionGroupMap(Map<String, NiagaraPermissionGroup> map)
  {
    // Each call replaces every earlier registration. The map is copied and made read-only, so
    // later edits to the caller's map have no effect.
    groupTypes = Collections.unmodifiableMap(new HashMap<>(map));
  }

  /**
   * Get the registered group of the type name, or null.
   */
  public static NiagaraPermissionGroup getPermissionGroupForType(String type)
  {
    // Returns null until initPermissionGroupMap has run. The registered instance itself is
    // returned, not a copy.
    return groupTypes.get(type);
  }

  private final RiskLevel riskLevel;
  private final EnumSet<Flags> flags;
  private static Map<String, NiagaraPermissionGroup> groupTypes = Collections.emptyMap();
}
