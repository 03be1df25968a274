/*
 * Defines the RENAME_AND_RESTART_STATION permission group, rated MODERATE, which grants a single
 * NiagaraBasicPermission named RENAME_AND_RESTART. Every instance shares one static permission
 * set. The private no-argument constructor only builds DUMMY with no flags. Policy-built instances
 * come from the protected constructor, and copy uses that constructor again with a module-prefixed
 * purpose key.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RenameAndRestartStationPermissionGroup extends BasePermissionGroup
{
  /**
   * Built through the private constructor, with no purpose key and no flags.
   */
  protected final static RenameAndRestartStationPermissionGroup DUMMY = new RenameAndRestartStationPermissionGroup();

  public final static String TYPE = "RENAME_AND_RESTART_STATION";
  private static final String RISK_KEY = "permissions.renameAndRestartStation.riskDescription";

  /**
   * Filled once in the static block and returned unchanged by getImpliedPermissions for every
   * instance.
   */
  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    permissions.add(new NiagaraBasicPermission("RENAME_AND_RESTART"));
  }

  private RenameAndRestartStationPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.MODERATE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
  }

  /**
   * Passes null parameters to the base class because this group takes none.
   */
  protected RenameAndRestartStationPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags)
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
  protected NiagaraPermissionGroup copy() { return new RenameAndRestartStationPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags()); }

  /**
   * The group defines no parameters; null is returned instead of an empty list.
   */
  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }



}
