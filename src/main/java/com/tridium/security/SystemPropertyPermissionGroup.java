/*
 * Defines the SYSTEM_PROPERTIES permission group, rated MILD, which grants one PropertyPermission
 * for each comma-separated property name. Every permission in a group uses the same actions
 * string. Both the properties and actions parameters are required; if either is missing,
 * construction fails with a ParsingException. Each instance keeps its own permission set, and copy
 * rebuilds it by running the same constructor on the stored parameters.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.ParsingException;

import java.security.Permission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;

public final class SystemPropertyPermissionGroup extends BasePermissionGroup
{
  protected final static SystemPropertyPermissionGroup DUMMY = new SystemPropertyPermissionGroup();

  public final static String TYPE = "SYSTEM_PROPERTIES";

  private static final String PROPS_XML = "properties";
  private static final String ACTIONS_XML = "actions";

  private static final String PROPS_KEY = "permissions.systemProperty.properties";
  private static final String ACTIONS_KEY = "permissions.systemProperty.actions";
  private static final String RISK_KEY = "permissions.systemProperty.riskDescription";

  /**
   * Holds two static entries, for properties and actions, each with its XML name, lexicon key and
   * display label.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();

  private final Set<Permission> permissions;

  static
  {
    parameterInfoList.add(new ParameterInfo(PROPS_XML, PROPS_KEY, "Properties"));
    parameterInfoList.add(new ParameterInfo(ACTIONS_XML, ACTIONS_KEY, "Actions"));
  }

  /**
   * Used only for DUMMY, which has an empty permission set.
   */
  private SystemPropertyPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
    this.permissions = new HashSet<>();
  }

  protected SystemPropertyPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags, Map<String, String> parameters) throws ParsingException
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, flags, purposeKey, parameters, RISK_KEY);
    String propertiesString = parameters.get(PROPS_XML);

    // Both parameters are checked before any permission is built, so a failed parse never leaves a
    // partly filled set.
    if (propertiesString == null)
      throw new ParsingException("Missing parameter <" + PROPS_XML + "> for <" + TYPE + "> permission group");
    String[] properties = propertiesString.split(",");

    String actions = parameters.get(ACTIONS_XML);
    if (actions == null)
      throw new ParsingException("Missing parameter <" + ACTIONS_XML + "> for <" + TYPE + "> permission group");

    this.permissions = new HashSet<>();
    // For example, properties "a.b, c.d" with actions "read" give PropertyPermission("a.b","read")
    // and PropertyPermission("c.d","read"). Trimming drops the space after the comma.
    for (String property : properties)
    {
      this.permissions.add(new PropertyPermission(property.trim(), actions));
    }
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
  protected NiagaraPermissionGroup copy()
  {
    // Re-parses the stored parameters under a module-prefixed purpose key; if that parse throws
    // ParsingException, copy returns null.
    try { return new SystemPropertyPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags(), parameters); }
    catch (ParsingException e) {}
    return null;
  }


  /**
   * Returns the shared static list describing the two parameters.
   */
  @Override
  public List<ParameterInfo> getParameterInfo() { return parameterInfoList; }
}
