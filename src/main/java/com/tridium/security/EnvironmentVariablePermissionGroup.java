/*
 * Grants read access to named environment variables, listed comma-separated in the "variables"
 * parameter, at MILD risk. The parsing constructor turns each name into a RuntimePermission, and
 * getImpliedPermissions returns that per-instance set. copy rebuilds the group from the stored
 * parameters.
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
import java.util.Set;

public final class EnvironmentVariablePermissionGroup extends BasePermissionGroup
{
  private EnvironmentVariablePermissionGroup()
  {
    // DUMMY's form: no parameters and an empty permission set.
    super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(Flags.class), RISK_KEY);

    this.permissions = new HashSet<Permission>();
  }

  protected EnvironmentVariablePermissionGroup(String purposeKey, EnumSet<Flags> flags, Map<String, String> parameters)
    throws ParsingException
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, flags, purposeKey, parameters, RISK_KEY);

    String variablesString = parameters.get(VAR_NAME_XML);
    // A group declared without the parameter is rejected rather than built granting nothing.
    if(variablesString == null)
    {
      throw new ParsingException("Missing parameter <" +
                                 VAR_NAME_XML +
                                 "> for <" +
                                 TYPE +
                                 "> permission group");
    }

    String[] variables = variablesString.split(",");
    
    this.permissions = new HashSet<Permission>();

    for(String variable : variables)
    {
      // Names are trimmed but keep their case: "PATH, HOME" gives getenv.PATH and getenv.HOME.
      // RuntimePermission follows BasicPermission naming, so a name of "*" yields getenv.*, which
      // covers every variable.
      this.permissions.add(new RuntimePermission("getenv." + variable.trim()));
    }
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return this.permissions;
  }

  protected NiagaraPermissionGroup copy() 
  {
    try 
    {
      // Rejoins "module:purpose" for the base constructor to split again, and returns null if the
      // stored parameters fail to parse.
      return new EnvironmentVariablePermissionGroup(requestingModuleName + ":" + purposeKey, this.getFlags(), 
          this.parameters);
    }
    catch (ParsingException e) 
    {
      return null;
    }
  }

  @Override                                                                                             
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }

  protected static final EnvironmentVariablePermissionGroup DUMMY = new EnvironmentVariablePermissionGroup();

  public static final String TYPE = "GET_ENVIRONMENT_VARIABLES";

  private static final String VAR_NAME_XML = "variables";
  private static final String VAR_NAME_KEY = "permissions.environmentVariables.variables";
  private static final String RISK_KEY = "permissions.environmentVariables.riskDescription";

  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();
  private final Set<Permission> permissions;

  static
  {
    parameterInfoList.add(new ParameterInfo(VAR_NAME_XML, VAR_NAME_KEY, "Variables"));
  }

}
