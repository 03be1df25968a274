/*
 * Grants JMX management rights, ManagementPermission "control" and "monitor", to any module
 * holding this group, at SEVERE risk and with no parameters.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.lang.management.ManagementPermission;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DiagnosticsPermissionGroup extends BasePermissionGroup
{
  private DiagnosticsPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected DiagnosticsPermissionGroup(String purposeKey, EnumSet<Flags> flags)
  {
    // Passes null parameters, so getParameters relies on getParameterInfo returning null to print
    // "None".
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, flags, purposeKey, null, RISK_KEY);
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  protected NiagaraPermissionGroup copy()
  {
    // Only the key and flags are needed because this group takes no parameters.
    return new DiagnosticsPermissionGroup(requestingModuleName + ":" + purposeKey, this.getFlags());
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

  protected static final DiagnosticsPermissionGroup DUMMY = new DiagnosticsPermissionGroup();

  public static final String TYPE = "DIAGNOSTICS";

  private static final String RISK_KEY = "permissions.diagnostics.riskDescription";

  /**
   * Static and filled once, so every instance, DUMMY included, returns this same set.
   */
  private static final Set<Permission> permissions = new HashSet<>();
  static
  {
    permissions.add(new ManagementPermission("control"));
    permissions.add(new ManagementPermission("monitor"));
  }
}
