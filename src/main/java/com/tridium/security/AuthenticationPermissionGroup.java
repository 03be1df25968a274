/*
 * Defines a mild-risk permission group covering authentication: modifying principals, modifying
 * session ids and getting the authenticated user. Every instance reports the same static
 * permission set, filled once by the static block. copy builds a new group with the same flags,
 * whose purpose key is requestingModuleName, a colon, then purposeKey.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.AuthPermission;

/**
 * Permission group for authentication related permissions.
 *
 */
public final class AuthenticationPermissionGroup
    extends BasePermissionGroup
{

  /*
   * Dummy constructor
   */
  private AuthenticationPermissionGroup()
  {
    // Used only for DUMMY: no flags, and the risk description key doubles as the purpose key.
    super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), "permissions.authentication.riskDescription");
  }

  protected AuthenticationPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags)
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, flags, purposeKey, null, RISK_KEY);
  }
  
  @Override
  public String getType()
  {
    return TYPE;
  }
  
  @Override
  public Set<Permission> getImpliedPermissions()
  {
    // The shared set itself is returned, so a change made through it is seen by every group.
    return permissions;
  }
  
  protected NiagaraPermissionGroup copy()
  {
    return new AuthenticationPermissionGroup(this.requestingModuleName + ":" + this.purposeKey, this.getFlags());
  }
  
  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    // No parameters are described; callers get null rather than an empty list.
    return null;
  }
  
  protected static final AuthenticationPermissionGroup DUMMY = new AuthenticationPermissionGroup();
  
  public static final String TYPE = "AUTHENTICATION";
  private static final String RISK_KEY = "permissions.authentication.riskDescription";
  
  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    permissions.add(new AuthPermission("modifyPrincipals"));
    permissions.add(new NiagaraBasicPermission("MODIFY_SESSION_IDS"));
    permissions.add(new NiagaraBasicPermission("GET_AUTHENTICATED_USER"));
  }
}
