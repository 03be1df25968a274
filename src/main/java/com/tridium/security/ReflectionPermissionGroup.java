/*
 * Defines the REFLECTION permission group, rated SEVERE, which grants the suppressAccessChecks
 * reflection permission. That permission lives in a single static set shared by every instance.
 * The no-argument constructor builds DUMMY with no flags, and copy builds a new instance with the
 * same flags. The group requires a signature and takes no parameters.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.lang.reflect.ReflectPermission;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReflectionPermissionGroup extends BasePermissionGroup
{

  protected final static ReflectionPermissionGroup DUMMY = new ReflectionPermissionGroup();

  public final static String TYPE = "REFLECTION";
  private static final String RISK_KEY = "permissions.reflection.riskDescription";

  /**
   * Filled once by the static block; getImpliedPermissions hands out this same set to every
   * instance.
   */
  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    permissions.add(new ReflectPermission("suppressAccessChecks"));
  }

  public ReflectionPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
  }

  /**
   * Parameters are passed as null because this group defines none.
   */
  public ReflectionPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags)
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, flags, purposeKey, null, RISK_KEY);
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
  protected NiagaraPermissionGroup copy() { return new ReflectionPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags()); }

  /**
   * Returns true for every instance, whatever its flags.
   */
  @Override
  public boolean requiresSignature() { return true; }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    // No parameters are defined, and the method returns null rather than an empty list.
    return null;
  }
}
