package javax.baja.user;

import com.tridium.authn.BAuthenticationService;
import com.tridium.user.AutoLogoffSettingsTransferUtil;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUserService holds the station's users as its child components and decides who may log
 * in: an enabled user that is not locked out and whose authenticator allows it.
 */
@NiagaraType
public class BUserService
  extends BComponent
  implements BIService
{
  /** Whether failed logins lock a user out. */
  public static final Property lockOutEnabled = newProperty(0, true, null);
  public boolean getLockOutEnabled() { return getBoolean(lockOutEnabled); }
  public void setLockOutEnabled(boolean v) { setBoolean(lockOutEnabled, v, null); }

  /** How long a lock out lasts. */
  public static final Property lockOutPeriod = newProperty(0, BRelTime.makeSeconds(10), null);
  /**
   * Defaults to 10 seconds.
   */
  public BRelTime getLockOutPeriod() { return (BRelTime)get(lockOutPeriod); }
  public void setLockOutPeriod(BRelTime v) { set(lockOutPeriod, v, null); }

  /** Failed logins in a row that lock a user out. */
  public static final Property maxBadLoginsBeforeLockOut = newProperty(0, 5, null);
  /**
   * Defaults to 5. The count is compared with >=, so the fifth failure in a row locks the user
   * out.
   */
  public int getMaxBadLoginsBeforeLockOut() { return getInt(maxBadLoginsBeforeLockOut); }
  public void setMaxBadLoginsBeforeLockOut(int v) { setInt(maxBadLoginsBeforeLockOut, v, null); }

  /** The auto logoff period of users that use the default. */
  public static final Property defaultAutoLogoffPeriod = newProperty(0, BRelTime.makeMinutes(15), null);
  public BRelTime getDefaultAutoLogoffPeriod() { return (BRelTime)get(defaultAutoLogoffPeriod); }
  public void setDefaultAutoLogoffPeriod(BRelTime v) { set(defaultAutoLogoffPeriod, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserService.class);

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted() throws Exception
  {
    // users saved with the older web profile auto logoff slots get them moved into their settings
    for (BUser user : getChildren(BUser.class))
      AutoLogoffSettingsTransferUtil.transferAutoLogoffSettings(user);
  }

  @Override
  public void serviceStopped() throws Exception
  {
  }

  /**
   * Get the user of the username, or null.
   */
  public BUser getUser(String username)
  {
    // A null username gives null without a lookup. A child slot of that name that is not a BUser
    // also gives null.
    BValue v = username == null ? null : get(username);
    return v instanceof BUser ? (BUser)v : null;
  }

  /**
   * Get the "admin" user, or null.
   */
  public BUser getAdmin()
  {
    // This is found only by the username "admin". If that user is renamed, this returns null.
    return getUser("admin");
  }

  /**
   * Get the scheme the user logs in with; a null user gets the default scheme, so an unknown
   * username is not revealed.
   */
  public BAuthenticationScheme getAuthenticationSchemeForUser(BUser user)
  {
    BAuthenticationService service = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    // A null user gets the same scheme as a newly made BUser.
    return service.getAuthenticationScheme(user == null ? BUser.DEFAULT_SCHEME : user.getAuthenticationSchemeName());
  }

  /**
   * Return true if the user is enabled, not locked out, and allowed by its authenticator.
   */
  public boolean canLogin(BUser user)
  {
    // Order matters. checkLockOut clears an expired lock out as a side effect, and
    // short-circuiting runs it only for enabled users. The authenticator is asked only when the
    // user is not locked out.
    return user.getEnabled() && !user.checkLockOut(this) &&
      user.getAuthenticator().canLogin() && user.getAuthenticator().canLogin(user);
  }
}
