/*
 * Defines the MANAGE_SERVER_TRUST_ANCHORS permission group, rated MILD. It grants a
 * NiagaraBasicPermission with the same name as the group type. All instances share one static
 * permission set. The private constructor builds only DUMMY; the protected constructor takes a
 * purpose key and flags and passes no parameters. copy rebuilds the group through the protected
 * constructor.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrustAnchorProviderPermissionGroup extends BasePermissionGroup
{
  /**
   * Built with no purpose key and no flags through the private constructor.
   */
  protected final static TrustAnchorProviderPermissionGroup DUMMY = new TrustAnchorProviderPermissionGroup();

  public final static String TYPE = "MANAGE_SERVER_TRUST_ANCHORS";
  private static final String RISK_KEY = "permissions.trustAnchorProvider.riskDescription";

  /**
   * Filled once in the static block; getImpliedPermissions returns this same set from every
   * instance.
   */
  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    permissions.add(new NiagaraBasicPermission("MANAGE_SERVER_TRUST_ANCHORS"));
  }

  private TrustAnchorProviderPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
  }

  /**
   * Passes null parameters to the base class because the group defines none.
   */
  protected TrustAnchorProviderPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags)
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, flags, purposeKey, null, RISK_KEY);
  }

  /**
   * The group has no parameters; null is returned rather than an empty list.
   */
  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

  /**
   * Get the group type
   */
  @Override
  public String getType()
  {
    return TYPE;
  }

  /**
   * Get the list of implied permissions for the group.  An empty list means
   * no permissions are implied.
   */
  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  /**
   * Copy this permission group.
   *
   * @return a copy of this permission group.
   */
  @Override
  protected NiagaraPermissionGroup copy()
  {
    // The purpose key is prefixed with the requesting module name; for example, module "m" and key
    // "k" give "m:k". The flags are carried over unchanged.
    return new TrustAnchorProviderPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags());
  }
}
