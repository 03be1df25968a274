/*
 * Grants permission to load named native libraries, listed comma-separated in the "libraries"
 * parameter, at SEVERE risk. The parsing constructor turns each name into a RuntimePermission held
 * per instance, and getImpliedPermissions returns that set. copy reparses the stored parameters to
 * build a new group.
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

public final class LoadLibraryPermissionGroup extends BasePermissionGroup
{
  private LoadLibraryPermissionGroup()
  {
    // DUMMY's form: no parameters and an empty permission set.
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);

    this.permissions = new HashSet<Permission>();
  }

  protected LoadLibraryPermissionGroup(String purposeKey, EnumSet<Flags> flags, Map<String, String> parameters)
    throws ParsingException
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, flags, purposeKey, parameters, RISK_KEY);

    String librariesString = parameters.get(LIBRARIES_XML);
    // Rejects a group that omits the parameter rather than building one that grants nothing.
    if(librariesString == null)
    {
      throw new ParsingException("Missing parameter <" +
                                 LIBRARIES_XML +
                                 "> for <" +
                                 TYPE +
                                 "> permission group");
    }

    String[] libraries = librariesString.split(",");

    this.permissions = new HashSet<Permission>();

    for(String library : libraries)
    {
      // Each name is trimmed but keeps its case: "foo, bar" gives loadLibrary.foo and
      // loadLibrary.bar, the names checked when System.loadLibrary is called.
      this.permissions.add(new RuntimePermission("loadLibrary." + library.trim()));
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
      // Rejoins "module:purpose" for the base constructor to split, and returns null if parsing
      // the stored parameters fails.
      return new LoadLibraryPermissionGroup(requestingModuleName + ":" + purposeKey, this.getFlags(), this.parameters);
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

  protected static final LoadLibraryPermissionGroup DUMMY = new LoadLibraryPermissionGroup();

  public static final String TYPE = "LOAD_LIBRARIES";

  private static final String LIBRARIES_XML = "libraries";
  private static final String LIBRARIES_KEY = "permissions.loadLibrary.libraries";
  private static final String RISK_KEY = "permissions.loadLibrary.riskDescription";

  /**
   * Static and shared by every instance; the static block below fills it once.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<ParameterInfo>();
  private final Set<Permission> permissions;

  static
  {
    parameterInfoList.add(new ParameterInfo(LIBRARIES_XML, LIBRARIES_KEY, "Libraries"));
  }
}
