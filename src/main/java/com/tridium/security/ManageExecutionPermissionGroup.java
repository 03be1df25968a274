/*
 * Defines a fixed, moderate-risk permission group that lets a module modify threads and thread
 * groups. The factory registers DUMMY under TYPE and builds real instances through the protected
 * constructor. Every instance returns the same static set of two RuntimePermissions, and the group
 * takes no parameters.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ManageExecutionPermissionGroup extends BasePermissionGroup
{
  private ManageExecutionPermissionGroup()
  {
    super(RiskLevel.MODERATE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected ManageExecutionPermissionGroup(String purposeKey, EnumSet<Flags> flags)
  {
    super(RiskLevel.MODERATE, flags, purposeKey, null, RISK_KEY);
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

  @Override
  protected NiagaraPermissionGroup copy()
  {
    // Rebuilds the group with the requesting module name and a colon put in front of the purpose
    // key, keeping the same flags.
    return new ManageExecutionPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags());
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

  /**
   * Prototype with no purpose key, used only to register this type with the factory.
   */
  protected final static ManageExecutionPermissionGroup DUMMY = new ManageExecutionPermissionGroup();

  public static final String TYPE = "MANAGE_EXECUTION";

  private static final String RISK_KEY = "permissions.manageExecution.riskDescription";

  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    // These two RuntimePermission names are the ones that Thread and ThreadGroup modification
    // checks ask for.
    permissions.add(new RuntimePermission("modifyThread"));
    permissions.add(new RuntimePermission("modifyThreadGroup"));
  }
}
