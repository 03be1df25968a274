/*
 * Turns a comma-separated "actions" parameter into the Java permissions a module gets over the
 * backups folder under the Niagara user home. The parsing constructor keeps read, write and delete
 * as file actions and maps restore to a separate named permission, dropping any other word. The
 * results go into a per-instance set that getImpliedPermissions returns, and copy builds a new
 * group by reparsing the stored parameters.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.ParsingException;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import javax.baja.sys.Sys;

public class BackupsPermissionGroup extends BasePermissionGroup
{
  private BackupsPermissionGroup()
  {
    // The no-argument form has no module, purpose or parameters and an empty permission set; DUMMY
    // is built with it.
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);

    this.permissions = new HashSet<Permission>();
  }

  protected BackupsPermissionGroup(String purposeKey, EnumSet<Flags> flags, Map<String, String> parameters)
    throws ParsingException
  {
    super(NiagaraPermissionGroup.RiskLevel.SEVERE, flags, purposeKey, parameters, RISK_KEY);

    String actions = parameters.get(ACTIONS_XML);
    if(actions == null)
    {
      throw new ParsingException("Missing parameter <" +
                                 ACTIONS_XML +
                                 "> for <" +
                                 TYPE +
                                 "> permission group");
    }

    boolean allowRestore = false;
    Set<String> validActionsSet = new HashSet<String>();

    StringTokenizer actionsTok = new StringTokenizer(actions, ",");
    String requestedAction;

    while(actionsTok.hasMoreTokens())
    {
      // Tokens are trimmed and lowercased before matching, so " Read" and "READ" both count as
      // read.
      requestedAction = actionsTok.nextToken().trim().toLowerCase();
      switch(requestedAction)
      {
        case "read":
        case "write":
        case "delete":
          // A set, so a repeated action such as "read,read" adds only one entry.
          validActionsSet.add(requestedAction);
          break;
        case "restore":
          // restore grants no file access; it only causes the RESTORE_BACKUP permission to be
          // added below.
          allowRestore = true;
        default:
          // unrecognized action
      }
    }

    this.permissions = new HashSet<>();

    if (allowRestore)
    {
      this.permissions.add(new NiagaraBasicPermission("RESTORE_BACKUP"));
    }

    if ( validActionsSet.size() > 0)
    {
      StringJoiner backupsActionsArg = new StringJoiner(", ");
      StringJoiner backupsSubFoldersActionsArg = new StringJoiner(", ");

      for (String validAction : validActionsSet)
      {
        // The top-level folder never gets delete; only the files beneath it do. Example: actions
        // "read, delete, restore" give RESTORE_BACKUP, read on backups, and read plus delete on
        // backups/-. The actions "delete" alone give no permission on the folder itself.
        if (!DELETE_ACTION.equals(validAction))
        {
          backupsActionsArg.add(validAction);
        }

        backupsSubFoldersActionsArg.add(validAction);
      }

      // top level backups folder
      if (backupsActionsArg.length() > 0)
      {
        this.permissions.add(new FilePermission(Sys.getNiagaraUserHome() + File.separator + BACKUPS_FOLDER, backupsActionsArg.toString()));
      }

      // backups/*
      if (backupsSubFoldersActionsArg.length() > 0)
      {
        // The trailing "-" makes this FilePermission cover every file and directory below backups,
        // recursively.
        this.permissions.add(new FilePermission(
                                Sys.getNiagaraUserHome() + File.separator + BACKUPS_FOLDER + File.separator + "-",
                                backupsSubFoldersActionsArg.toString()));
      }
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
      // Rejoins the "module:purpose" key that the base constructor split apart, and returns null
      // if the stored parameters no longer parse.
      return new BackupsPermissionGroup(requestingModuleName + ":" + purposeKey, this.getFlags(), this.parameters);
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

  protected static final BackupsPermissionGroup DUMMY = new BackupsPermissionGroup();

  public static final String TYPE = "BACKUPS";

  private static final String ACTIONS_XML = "actions";
  private static final String ACTIONS_KEY = "permissions.backups.actions";
  private static final String RISK_KEY = "permissions.backups.riskDescription";

  private static final String BACKUPS_FOLDER = "backups";

  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();

  private final Set<Permission> permissions;

  private static final String DELETE_ACTION = "delete";

  static
  {
    parameterInfoList.add(new ParameterInfo(ACTIONS_XML, ACTIONS_KEY, "Actions"));
  }

}
