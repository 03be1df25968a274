/*
 * Defines a fixed, moderate-risk permission group that lets a module read and write the logging
 * directory under the Niagara user home and everything below it, and use logging control. The
 * factory registers DUMMY under TYPE and builds real instances through the protected constructor.
 * Every instance returns the same static permission set, and the group takes no parameters.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.io.File;
import java.io.FilePermission;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.LoggingPermission;

import javax.baja.sys.Sys;

public final class LoggingPermissionGroup extends BasePermissionGroup
{
  private LoggingPermissionGroup()
  {
    super(RiskLevel.MODERATE, EnumSet.noneOf(Flags.class), RISK_KEY);
  }

  protected LoggingPermissionGroup(String purposeKey, EnumSet<Flags> flags)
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
    // key, so module "m" with key "k" gives "m:k"; the flags carry over.
    return new LoggingPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags());
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

  /**
   * Prototype built with no purpose key, used only to register this type with the factory.
   */
  protected final static LoggingPermissionGroup DUMMY = new LoggingPermissionGroup();

  public static final String TYPE = "LOGGING";

  private static final String RISK_KEY = "permissions.logging.riskDescription";

  private static final Set<Permission> permissions = new HashSet<>();

  static
  {
    // Grants the logging directory itself; a FilePermission on a directory path does not cover the
    // files inside it.
    permissions.add(new FilePermission(Paths.get(Sys.getNiagaraUserHome().getAbsolutePath(), "logging").toString(),
      "read,write"));
    // The trailing separator and "-" make this FilePermission match every file and subdirectory
    // below logging, recursively.
    permissions.add(new FilePermission(Paths.get(Sys.getNiagaraUserHome().getAbsolutePath(), "logging").toString() +
      File.separator + "-", "read,write"));
    permissions.add(new LoggingPermission("control", null));
  }
}
