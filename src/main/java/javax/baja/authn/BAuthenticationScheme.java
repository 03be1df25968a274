package javax.baja.authn;

import java.util.Collections;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * BAuthenticationScheme is a way for users to log in: a JAAS login module that gets the
 * credentials through a callback handler.
 */
@NiagaraType
public abstract class BAuthenticationScheme
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationScheme.class);

  /**
   * Get the scheme's name.
   */
  public abstract String getSchemeName();

  /**
   * Get the login module class that checks the credentials.
   */
  protected abstract Class<? extends LoginModule> getLoginModuleClass();

  /**
   * Return true if users of other stations may log in with this scheme.
   */
  public boolean supportsRemoteUsers()
  {
    return false;
  }

  /**
   * Log in through the scheme's login module, which gets the credentials from the handler.
   *
   * @return the logged in context; its subject holds the user
   * @throws LoginException if the login fails
   */
  public LoginContext login(CallbackHandler handler)
    throws LoginException
  {
    // The configuration below ignores the requested name and always gives a single REQUIRED entry
    // for this scheme's module.
    String module = getLoginModuleClass().getName();
    Configuration config = new Configuration()
    {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name)
      {
        return new AppConfigurationEntry[] {
          new AppConfigurationEntry(module, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.emptyMap())
        };
      }
    };
    // A new Subject each time, so one login never shares principals with another.
    LoginContext lc = new LoginContext(getSchemeName(), new Subject(), handler, config);
    // A failed login throws LoginException to the caller, and no context is returned.
    lc.login();
    return lc;
  }
}
