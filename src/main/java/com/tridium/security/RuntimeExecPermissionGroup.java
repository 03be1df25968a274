/*
 * Defines the RUNTIME_EXECUTION permission group, rated SEVERE, which grants execute
 * FilePermissions for the files named in its "files" parameter. Unlike groups with a static
 * permission set, each instance builds its own set from its parameters. It keeps a private copy of
 * those parameters so that copy can rebuild an equal group.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuntimeExecPermissionGroup extends BasePermissionGroup
{
  protected final static RuntimeExecPermissionGroup DUMMY = new RuntimeExecPermissionGroup();

  public final static String TYPE = "RUNTIME_EXECUTION";

  /**
   * Set only by the parameterized constructor and passed back into it by copy.
   */
  private Map<String, String> savedParameters;

  private static final String FILES_XML = "files";

  private static final String FILES_KEY = "permissions.runtimeExec.files";
  private static final String RISK_KEY = "permissions.runtimeExec.riskDescription";

  private final Set<Permission> permissions;

  /**
   * Holds one static entry describing the files parameter; getParameterInfo returns it.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();

  static
  {
    parameterInfoList.add(new ParameterInfo(FILES_XML, FILES_KEY, "Files"));
  }

  /**
   * Builds DUMMY with an empty permission set and no saved parameters.
   */
  public RuntimeExecPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
    this.permissions = new HashSet<>();
  }

  public RuntimeExecPermissionGroup(String purposeKey, EnumSet<NiagaraPermissionGroup.Flags> flags, Map<String, String> parameters)
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, flags, purposeKey, parameters, RISK_KEY);
    // A separate map is kept, so later changes to the caller's map do not change what copy
    // rebuilds.
    savedParameters = new HashMap<>(parameters);
    this.permissions = new HashSet<>();
    // The files parameter must be present. It is split on the platform path separator, and each
    // piece becomes one execute permission. For example, on a system using ":", "/bin/a:/bin/b"
    // yields execute permissions for /bin/a and /bin/b.
    String files = parameters.get(FILES_XML);
    List<String> filesList = Arrays.asList(files.split(File.pathSeparator));
    filesList.forEach(name -> permissions.add(new FilePermission(name, "execute")));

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
  protected NiagaraPermissionGroup copy() { return new RuntimeExecPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags(), savedParameters); }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }
}
