/*
 * Defines a permission that covers read access to files under the Niagara dev home, but only while
 * the "developer" feature of the license carries a true "moduleDev" attribute. implies first
 * matches the request against a recursive read FilePermission on the dev home, then checks the
 * license on each call. That FilePermission is built lazily and cached in a static field, so every
 * instance shares it.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermission;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.Sys;

/**
 * This is a module developer file permission. It grants read access
 * below the Niagara dev home when the "developer" license feature has
 * the "moduleDev" attribute.
 */
public final class NModuleDevFilePermission
    extends NiagaraPermission
{
  private static final long serialVersionUID = -4702416955352185275L;

  /**
   * The name and actions arguments are not used; every instance is built with the name "moduleDev"
   * and the action "read".
   */
  public NModuleDevFilePermission(String name, String actions) { super("moduleDev", "read"); }

  ///////////////////////////////////////////////////////////////////
  // NiagaraPermission
  ///////////////////////////////////////////////////////////////////

  @Override
  public Set<Class<? extends Permission>> getSupportedClasses()
  {
    return classSet;
  }

  ///////////////////////////////////////////////////////////////////
  // Implies methods
  ///////////////////////////////////////////////////////////////////

  @Override
  public boolean implies(Permission permission)
  {
    // With no cached permission and no dev home there is nothing to match against, so every
    // request is denied.
    if (filePermission == null && Sys.getNiagaraDevHome() == null) return false;
    if (filePermission == null)
    {
      // The trailing "-" makes the match recursive, so "dev/a/b.txt" with "read" is implied, while
      // "write" on the same file is not.
      filePermission = new FilePermission(Sys.getNiagaraDevHome().getPath() +
          File.separator + "-", "read");
    }
    // FilePermission.implies is false for any permission that is not a FilePermission, so other
    // kinds of permission fall through to false.
    if (filePermission.implies(permission))
    {
      try
      {
        // The license is checked again on every call and is not cached, so a license change takes
        // effect on the next check.
        Feature feature = Sys.getLicenseManager().checkFeature("tridium", "developer");
        // A missing attribute counts as false.
        boolean hasModuleDev = feature.getb("moduleDev", false);
        if (hasModuleDev) return true;
        log.fine("NModuleDevFilePermission: missing attribute \"moduleDev\" on \"developer\" feature.");
        return false;
      }
      catch (FeatureNotLicensedException e)
      {
        log.fine("NModuleDevFilePermission: missing license feature: " + e.getMessage());
        return false;
      }
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final Logger log = Logger.getLogger("security.niagaraPolicy.permissions");
  private static final Set<Class<? extends Permission>> classSet = Collections.singleton(FilePermission.class);
  /**
   * Shared by every instance and set on the first call to implies that finds a dev home.
   */
  private static Permission filePermission = null;
}
