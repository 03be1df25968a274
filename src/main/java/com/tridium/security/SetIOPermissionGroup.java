package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Permission group granting the setIO runtime permission, rated MODERATE.
 */
public final class SetIOPermissionGroup extends BasePermissionGroup
{
  /**
   * Instance with no purpose key or flags, built through the private constructor.
   */
  protected static final SetIOPermissionGroup DUMMY = new SetIOPermissionGroup();

  public static final String TYPE = "MODIFY_IO_STREAMS";
  private static final String RISK_KEY = "permissions.setIO.riskDescription";

  /**
   * Shared by every instance; getImpliedPermissions returns this same set, so it must not be
   * modified.
   */
  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    permissions.add(new RuntimePermission("setIO"));
  }

  private SetIOPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.MODERATE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
  }

  /**
   * Takes no parameters, so null is passed to the base constructor.
   */
  protected SetIOPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags)
  {
    super(NiagaraPermissionGroup.RiskLevel.MODERATE, flags, purposeKey, null, RISK_KEY);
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
  protected NiagaraPermissionGroup copy() { return new SetIOPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags()); }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    // Not configurable; null means there are no parameters.
    return null;
  }



}
