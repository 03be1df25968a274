package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Permission group granting the shutdownHooks runtime permission, rated MILD.
 */
public final class ShutdownHookPermissionGroup extends BasePermissionGroup
{
  /**
   * Instance built through the private constructor, with no flags or purpose.
   */
  protected final static ShutdownHookPermissionGroup DUMMY = new ShutdownHookPermissionGroup();

  public final static String TYPE = "SHUTDOWN_HOOKS";
  private static final String RISK_KEY = "permissions.shutdownHook.riskDescription";

  /**
   * Shared across all instances; the set returned by getImpliedPermissions must not be modified.
   */
  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    permissions.add(new RuntimePermission("shutdownHooks"));
  }

  private ShutdownHookPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
  }

  /**
   * Takes no parameters; the base receives null for them.
   */
  protected ShutdownHookPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags)
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, flags, purposeKey, null, RISK_KEY);
  }

  /**
   * Get the group type
   */
  @Override
  public String getType() { return TYPE; }

  /**
   * Get the list of implied permissions for the group.  An empty list means
   * no permissions are implied.
   */
  @Override
  public Set<Permission> getImpliedPermissions() { return permissions; }

  /**
   * Copy this permission group.
   *
   * @return a copy of this permission group.
   */
  @Override
  protected NiagaraPermissionGroup copy() { return new ShutdownHookPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags()); }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    // Not configurable; null means there are no parameters.
    return null;
  }



}
