/*
 * Template login step: a subclass authenticates in doLogin, which is expected to set the inherited
 * user field, and login then rejects a null user or one the user service will not let log in.
 */
package com.tridium.authn;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public abstract class AbstractNiagaraLoginModule extends NiagaraLoginModule
{
  public boolean login() throws LoginException
  {
    boolean b = doLogin();
    if ((user == null) || (!getUserService().canLogin(user)))
    {
      LoginException e = null;
      if (user != null)
      {
        e = new NiagaraFailedLoginException(user.getName(), "Login failed: Invalid username or password.");
        // The refused user is cleared before throwing, while the exception keeps the name so a
        // caller can record the failure against that account.
        user = null;
      }
      else
      {
        e = new FailedLoginException("Login failed: Invalid username or password.");
      }
      throw e;
    }
    return b;
  }

  protected abstract boolean doLogin()
    throws LoginException;
}
