/*
 * Logs users in by name and password through a JAAS login module that the base scheme's login()
 * registers as REQUIRED. The module gets both credentials from the callback handler in a single
 * call and looks the user up by name. It accepts the login only when that user's authenticator is
 * a password authenticator whose password validates the given secret.
 */
package javax.baja.authn;

import com.tridium.authn.AbstractNiagaraLoginModule;
import com.tridium.authn.NiagaraFailedLoginException;
import com.tridium.nre.security.SecretChars;
import com.tridium.user.BGlobalPasswordConfiguration;

import java.util.Arrays;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * BPasswordAuthenticationScheme logs users in by username and password, checked against the
 * password of their {@link BPasswordAuthenticator}, under a global password configuration.
 */
@NiagaraType
public abstract class BPasswordAuthenticationScheme
  extends BAuthenticationScheme
{
  /** The password rules of the users of this scheme. */
  public static final Property globalPasswordConfiguration = newProperty(0, new BGlobalPasswordConfiguration(), null);
  public BGlobalPasswordConfiguration getGlobalPasswordConfiguration() { return (BGlobalPasswordConfiguration)get(globalPasswordConfiguration); }
  public void setGlobalPasswordConfiguration(BGlobalPasswordConfiguration v) { set(globalPasswordConfiguration, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticationScheme.class);

  @Override
  protected Class<? extends LoginModule> getLoginModuleClass()
  {
    // The base login() builds its JAAS configuration from this class's name.
    return PasswordLoginModule.class;
  }

  /**
   * Asks the handler for a {@link NameCallback} and a {@link PasswordCallback} and validates
   * them against the user service's user.
   */
  public static class PasswordLoginModule
    extends AbstractNiagaraLoginModule
  {
    @Override
    protected boolean doLogin()
      throws LoginException
    {
      // Without a handler, no credentials can be gathered, so the login fails before any lookup.
      if (callbackHandler == null) throw new LoginException("CallbackHandler cannot be null for password login");
      NameCallback name = new NameCallback("username");
      PasswordCallback password = new PasswordCallback("password", false);
      try
      {
        // Both callbacks are filled in one call, and any failure is rethrown as a LoginException
        // carrying the cause's text.
        callbackHandler.handle(new Callback[] { name, password });
      }
      catch (Exception e)
      {
        throw new LoginException("Error handling callbacks: " + e);
      }
      BUser u = getUserService().getUser(name.getName());
      char[] chars = password.getPassword();
      // getPassword returns a copy, so clearing here wipes the callback's own array while chars
      // stays usable.
      password.clearPassword();
      // An unknown user and a missing password give the same message, so the caller cannot tell
      // which one failed.
      if (u == null || chars == null) throw new FailedLoginException("Login failed: Invalid username or password.");
      try (SecretChars secret = SecretChars.fromString(new String(chars)))
      {
        // The local copy is zeroed once it has been wrapped, and the SecretChars is closed when
        // the block ends.
        Arrays.fill(chars, '\0');
        if (!(u.getAuthenticator() instanceof BPasswordAuthenticator) ||
            !((BPasswordAuthenticator)u.getAuthenticator()).getPassword().validate(secret))
          throw new NiagaraFailedLoginException(u.getName(), "Login failed: Invalid username or password.");
      }
      // The inherited user and succeeded fields are set only after validation passes; every
      // failure path above throws first.
      user = u;
      succeeded = true;
      return true;
    }
  }
}
