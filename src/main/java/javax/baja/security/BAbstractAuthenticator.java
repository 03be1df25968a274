package javax.baja.security;

import com.tridium.user.BUserPasswordConfiguration;

import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * The authenticator component is a mount point for
 * location interface implementations.  If a slot implements
 * an authentication location interface, the credentials
 * associated with this authenticator are enabled for
 * that location.  For example, if the authenticator has
 * an FtpServer slot, any login credentials in this authenticator
 * are 'ftp realm'.
 *
 */
@NiagaraType
@NiagaraSlots
public abstract class BAbstractAuthenticator
  extends BComponent
{
/*-
class BAbstractAuthenticator
{
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.security.BAbstractAuthenticator(4031052077)1.0$ @*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAbstractAuthenticator.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Whether this user can log in
   * 
   * @return true, if user can now log on
   */
  public boolean canLogin()
  {
    // The base check always allows login; subclasses may restrict it.
    return true;
  }

  /**
   * Whether this user can log in
   * 
   * For a password authenticator, this method checks the expiration date.
   * It does NOT validate user 'enabled' status.
   * 
   * @param user The user requesting login
   * @return true, if user can now log on
   */
  public boolean canLogin(BUser user)
  {
    // Only password authenticators have an expiry; every other authenticator always passes this
    // check.
    if (user.getAuthenticator() instanceof BPasswordAuthenticator)
    {
      BUserPasswordConfiguration userConfig = ((BPasswordAuthenticator)user.getAuthenticator()).getPasswordConfig();
      BAbsTime expiration = userConfig.getExpiration();
      // A null expiration means the password never expires.
      if (!expiration.isNull() &&
          expiration.isBefore(BAbsTime.now()))
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public final boolean isChildLegal(BComponent comp)
  {
    // Authenticators never accept child components.
    return false;
  }
}
