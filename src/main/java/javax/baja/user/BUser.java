package javax.baja.user;

import com.tridium.authn.BAuthenticationService;

import java.security.Principal;
import java.util.Set;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BIProtected;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.Subject;

/**
 * BUser is a user account of the station: its permissions, how it authenticates, and its
 * session settings. Its name is the username. Too many failed logins lock it out for the
 * user service's lock out period.
 */
@NiagaraType
public class BUser
  extends BComponent
  implements Principal
{
  /** The scheme new users log in with. */
  public static final String DEFAULT_SCHEME = "DigestScheme";

  /** The user's full name. */
  public static final Property fullName = newProperty(0, "", null);
  public String getFullName() { return getString(fullName); }
  public void setFullName(String v) { setString(fullName, v, null); }

  /** Whether the user may log in. */
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /** Whether the user is locked out after failed logins. */
  public static final Property lockedOut = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  /**
   * The read-only, transient flag keeps the lock out state out of user edits and saved data. The
   * failure count and lock out time are also held only in plain fields.
   */
  public boolean getLockedOut() { return getBoolean(lockedOut); }
  public void setLockedOut(boolean v) { setBoolean(lockedOut, v, null); }

  /** The user's permissions per category. */
  public static final Property permissions = newProperty(0, BPermissionsMap.DEFAULT, null);
  public BPermissionsMap getPermissions() { return (BPermissionsMap)get(permissions); }
  public void setPermissions(BPermissionsMap v) { set(permissions, v, null); }

  /** Checks the user's credentials. */
  public static final Property authenticator = newProperty(0, new BPasswordAuthenticator(), null);
  public BAbstractAuthenticator getAuthenticator() { return (BAbstractAuthenticator)get(authenticator); }
  public void setAuthenticator(BAbstractAuthenticator v) { set(authenticator, v, null); }

  /** The name of the authentication service's scheme the user logs in with. */
  public static final Property authenticationSchemeName = newProperty(0, DEFAULT_SCHEME, null);
  public String getAuthenticationSchemeName() { return getString(authenticationSchemeName); }
  public void setAuthenticationSchemeName(String v) { setString(authenticationSchemeName, v, null); }

  /** Whether the user may have several sessions at once. */
  public static final Property allowConcurrentSessions = newProperty(0, true, null);
  public boolean getAllowConcurrentSessions() { return getBoolean(allowConcurrentSessions); }
  public void setAllowConcurrentSessions(boolean v) { setBoolean(allowConcurrentSessions, v, null); }

  /** When inactive sessions are logged off. */
  public static final Property autoLogoffSettings = newProperty(0, new BAutoLogoffSettings(), null);
  public BAutoLogoffSettings getAutoLogoffSettings() { return (BAutoLogoffSettings)get(autoLogoffSettings); }
  public void setAutoLogoffSettings(BAutoLogoffSettings v) { set(autoLogoffSettings, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the username, which is the user's slot name.
   */
  public String getUsername()
  {
    // Renaming the slot changes the username.
    return getName();
  }

  /**
   * Get the first user among the principals of a subject, or null; null for a null subject.
   */
  public static BUser getUserFromSubject(Subject subject)
  {
    if (subject == null) return null;
    Set<BUser> users = subject.getPrincipals(BUser.class);
    // If a subject holds several BUser principals, the set's iteration order decides which one is
    // returned.
    return users.isEmpty() ? null : users.iterator().next();
  }

  /**
   * Get the authentication service's scheme named by authenticationSchemeName.
   */
  public BAuthenticationScheme getAuthenticationScheme()
  {
    // The scheme is looked up on every call, so a changed scheme name takes effect at once.
    BAuthenticationService service = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    return service.getAuthenticationScheme(getAuthenticationSchemeName());
  }

////////////////////////////////////////////////////////////////
// Permissions
////////////////////////////////////////////////////////////////

  /**
   * Get this user's permissions on the target.
   */
  public BPermissions getPermissionsFor(BIProtected target)
  {
    // The target decides the permissions, asked with a context that carries this user.
    return target.getPermissions(new BasicContext(this));
  }

  /**
   * Throw PermissionException unless this user has the required permissions on the target.
   */
  public void check(BIProtected target, BPermissions required)
  {
    require(getPermissionsFor(target), required);
  }

  /**
   * Check read access to a slot: operator read on operator slots, admin read otherwise.
   */
  public void checkRead(BComponent c, Slot slot)
  {
    // Operator slots need only operator read. Every other slot needs admin read.
    require(c.getPermissions(new BasicContext(this)),
            Flags.isOperator(c, slot) ? BPermissions.operatorRead : BPermissions.adminRead);
  }

  /**
   * Check write access to a slot: operator write on operator slots, admin write otherwise.
   */
  public void checkWrite(BComponent c, Slot slot)
  {
    require(c.getPermissions(new BasicContext(this)),
            Flags.isOperator(c, slot) ? BPermissions.operatorWrite : BPermissions.adminWrite);
  }

  private void require(BPermissions granted, BPermissions required)
  {
    if (!granted.has(required))
      throw new PermissionException(getUsername() + " lacks " + required);
  }

////////////////////////////////////////////////////////////////
// Login tracking
////////////////////////////////////////////////////////////////

  /**
   * Record a successful login: the failure count starts again.
   */
  public void authenticateOk(BUserService service)
  {
    // Only the count is reset. An active lock out stays until checkLockOut finds its period over.
    failedLogins = 0;
  }

  /**
   * Record a failed login; with lock out enabled, the user is locked out once the failures
   * reach the service's maximum.
   */
  public void authenticateFailed(BUserService service)
  {
    // The count keeps growing while the user is locked out. With a maximum of 5, the fifth failure
    // locks the user out, and a sixth during the lock out moves lockOutTime forward, which
    // lengthens the lock out.
    failedLogins++;
    // Failures are counted even with lock out disabled. If lock out is then enabled, the next
    // failure locks the user out at once once the count has reached the maximum.
    if (service.getLockOutEnabled() && failedLogins >= service.getMaxBadLoginsBeforeLockOut())
    {
      lockOutTime = Clock.millis();
      setLockedOut(true);
    }
  }

  /**
   * Clear an expired lock out and return whether the user is still locked out.
   */
  boolean checkLockOut(BUserService service)
  {
    // Expiry is measured from the last failure that locked the user out. With a 10 s period and a
    // lock out at 1000 ms, it clears at 11000 ms or later.
    if (getLockedOut() && Clock.millis() - lockOutTime >= service.getLockOutPeriod().getMillis())
    {
      // The count must restart, or the next failure would lock the user out again at once.
      failedLogins = 0;
      setLockedOut(false);
    }
    return getLockedOut();
  }

  /**
   * Both fields start at 0 for every loaded user.
   */
  private int failedLogins;
  private long lockOutTime;
}
