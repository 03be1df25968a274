package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Permission group granting SET_TIME, rated MILD.
 */
public final class SetSystemTimePermissionGroup extends BasePermissionGroup
{
  /**
   * Instance built through the private constructor, carrying only the risk key.
   */
  protected final static SetSystemTimePermissionGroup DUMMY = new SetSystemTimePermissionGroup();

  public final static String TYPE = "SET_SYSTEM_TIME";
  private static final String RISK_KEY = "permissions.systemTime.riskDescription";

  /**
   * Static and shared by all instances; callers must not modify the returned set.
   */
  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    permissions.add(new NiagaraBasicPermission("SET_TIME"));
  }

  private SetSystemTimePermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
  }

  /**
   * The purpose key arrives already prefixed with the requesting module name when the call comes
   * from copy.
   */
  protected SetSystemTimePermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags)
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
  protected NiagaraPermissionGroup copy() { return new SetSystemTimePermissionGroup(requestingModuleName + ":" + purposeKey, getFlags()); }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    // Not configurable; null means there are no parameters.
    return null;
  }


}
