package com.tridium.authn;

import java.util.Map;

import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base of the station's JAAS login modules: a successful login sets {@link #user} and
 * {@link #succeeded}, and commit adds the user to the subject's principals.
 */
public abstract class NiagaraLoginModule
  implements LoginModule
{
  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler,
                         Map<String, ?> sharedState, Map<String, ?> options)
  {
    // The shared state and options are not kept; subclasses get only the subject and the handler.
    this.subject = subject;
    this.callbackHandler = callbackHandler;
  }

  @Override
  public boolean commit()
    throws LoginException
  {
    // Nothing is added unless login set both succeeded and a user. Returning false tells JAAS to
    // ignore this module.
    if (!succeeded || user == null) return false;
    subject.getPrincipals().add(user);
    return true;
  }

  @Override
  public boolean abort()
  {
    // Clearing both fields means a later commit adds nothing.
    succeeded = false;
    user = null;
    return true;
  }

  @Override
  public boolean logout()
  {
    // Only the user this module added is removed; the subject's other principals stay.
    if (user != null) subject.getPrincipals().remove(user);
    succeeded = false;
    user = null;
    return true;
  }

  /**
   * Get the station's user service.
   */
  protected BUserService getUserService()
  {
    return (BUserService)Sys.getService(BUserService.TYPE);
  }

  protected Subject subject;
  protected CallbackHandler callbackHandler;
  protected BUser user;
  protected boolean succeeded;
}
