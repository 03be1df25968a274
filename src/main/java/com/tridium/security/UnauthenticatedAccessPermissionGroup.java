package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A permission which grants unauthenticated access. This permission group is considered severe.
 */
public class UnauthenticatedAccessPermissionGroup extends BasePermissionGroup
{
  /**
   * Default Constructor. Should only be used by the DUMMY instance.
   */
  private UnauthenticatedAccessPermissionGroup()
  {
    super(RiskLevel.SEVERE,
      EnumSet.noneOf(NiagaraPermissionGroup.Flags.class),
      RISK_KEY);
  }

  /**
   * Main constructor
   *
   * @param purposeKey the description of why this was requested
   * @param flags      a set of flags attached to this permission group
   */
  protected UnauthenticatedAccessPermissionGroup(String purposeKey, EnumSet<Flags> flags)
  {
    super(RiskLevel.SEVERE, flags, purposeKey, null, RISK_KEY);
  }

  /**
   * The type name for an UnauthenticatedAccessPermissionGroup instance is "UNAUTHENTICATED_ACCESS".
   */
  public String getType()
  {
    return TYPE;
  }

  /**
   * Calling getParameterInfo() will return null, we have no arguments.
   */
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

  /**
   * The getImpliedPermissions() method returns a Set of Permission objects representing the
   * permissions the grantee would receive from the unauthenticated access permission.
   */
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  /**
   * Copy an instance of the UnauthenticatedAccessPermissionGroup.
   *
   * @return a new instance of the UnauthenticatedAccessPermissionGroup
   */
  @Override
  protected NiagaraPermissionGroup copy()
  {
    // The new instance gets "module:purpose" as its purpose key, the same way UIPermissionGroup
    // builds it.
    return new UnauthenticatedAccessPermissionGroup(requestingModuleName + ':' + purposeKey, getFlags());
  }

  protected static final UnauthenticatedAccessPermissionGroup DUMMY =
    new UnauthenticatedAccessPermissionGroup();
  public static final String TYPE = "UNAUTHENTICATED_ACCESS";
  private static final String RISK_KEY = "permissions.unauthenticatedAccess.riskDescription";

  /**
   * All instances share this one set, so a caller that changes the set returned by
   * getImpliedPermissions changes it for every instance.
   */
  private static final Set<Permission> permissions = new HashSet<>();
  static
  {
    permissions.add(new NiagaraBasicPermission("UNAUTHENTICATED_SERVLET"));
  }
}
