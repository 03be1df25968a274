package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Permission group granting AWT user interface permissions.
 */
public final class UIPermissionGroup extends BasePermissionGroup
{

  /**
   * Default Constructor.  Should only be used by the DUMMY instance.
   */
  private UIPermissionGroup()
  {
    super(RiskLevel.MILD, 
      EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), 
      RISK_KEY);
    // The set is empty and belongs to the class, so the main constructor sees it as non-null and
    // never fills it; this only holds if DUMMY is created before any other instance.
    permissions = new HashSet<Permission>();
  }

  /**
   * Main constructor
   * @param purposeKey the description of why this was requested
   * @param flags a set of flags attached to this permission group
   */
  protected UIPermissionGroup(String purposeKey, EnumSet<Flags> flags)
  {
    super(RiskLevel.MILD, flags, purposeKey, null, RISK_KEY);
    // The permission set is shared by all instances and built at most once, so each copy() returns
    // groups that reference the same set.
    if (permissions == null)
    {

      try
      {
        // The set is assigned before the reflective calls, so if one of them fails it keeps
        // whatever was added up to that point and is never rebuilt.
        permissions = new HashSet<Permission>();

        // AWTPermission is created via reflection
        Class<?> awtPermissionClass =
          Class.forName("java.awt.AWTPermission");

        // We have one string argument in these constructors
        Constructor<?> awtPermissionConstructor =
          awtPermissionClass.getConstructor(String.class);

        permissions.add((Permission) awtPermissionConstructor
          .newInstance("accessClipboard"));

        permissions.add((Permission) awtPermissionConstructor
          .newInstance("accessSystemTray"));

        permissions.add((Permission) awtPermissionConstructor
          .newInstance("fullScreenExclusive"));

        permissions.add((Permission) awtPermissionConstructor
          .newInstance("setWindowAlwaysOnTop"));

        permissions.add((Permission) awtPermissionConstructor
          .newInstance("showWindowWithoutWarningBanner"));
      }
      catch (ClassNotFoundException | IllegalAccessException | InstantiationException |
             InvocationTargetException | NoSuchMethodException e)
      {
        // A failure here is only logged, and the group then grants fewer AWT permissions or none.
        Logger log = Logger.getLogger("security.niagaraPolicy"); //$NON-NLS-1$
        log.warning("Could not instantiate UIPermissionGroup: " //$NON-NLS-1$
                + e.getLocalizedMessage());
        log.log(Level.FINE, e, () -> "Error was"); //$NON-NLS-1$
      }
    }
  }

  /**
   * The type name for a UIPermissionGroup instance is "UI".
   */
  public String getType()
  {
    return TYPE;
  }

  /**
   * Calling this method will return null - the GUI permission group has no
   * Parameters.
   */
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

  /**
   * The getImpliedPermissions() method returns a Set of Permission objects
   * representing the permissions the grantee would receive from the UI
   * permission.
   */
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  /**
   * Copy an instance of the UIPermissionGroup.
   * @return a new instance of the UIPermissionsGroup
   */
  @Override
  protected NiagaraPermissionGroup copy()
  {
    // The new instance gets "module:purpose" as its purpose key; for example, module "m" with
    // purpose "p" becomes "m:p".
    return new UIPermissionGroup(
      requestingModuleName + ':' + purposeKey, getFlags());
  }

  /**
   * This must stay the first static initializer, because the permissions field below is assigned
   * null after it runs and replaces the set this constructor made.
   */
  protected static final UIPermissionGroup DUMMY = new UIPermissionGroup();
  public static final String TYPE = "UI";
  private static final String RISK_KEY = "permissions.ui.riskDescription";
  private static Set<Permission> permissions = null;
}
