/*
 * Authenticates a login by finding the user already bound to a presented super session id, then on
 * commit moves the caller's session onto that id. login() asks the callback handler to fill a
 * SessionIdCallback, which supplies the session, the super session id and the claimed username.
 * The session and id are kept in fields so commit() can use them afterwards. The user is resolved
 * through SessionManager inside a privileged block, and it must exist and carry exactly the
 * claimed username. commit() relies on the fields set by a successful login() before it hands over
 * to the parent commit.
 */
package com.tridium.authn;

import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.user.BUser;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * A JAAS {@code LoginModule} that will authenticate a user based on an existing
 * super session id. On commit, the super session id of the provided
 * {@code NiagaraSession} is changed to the presented one.
 */
public class SessionIdLoginModule extends NiagaraLoginModule
{

////////////////////////////////////////////////////////////////
// LoginModule
////////////////////////////////////////////////////////////////
  @Override
  public boolean login() throws LoginException
  {
    // Without a handler there is no way to obtain the session id, so the login fails here instead
    // of with a NullPointerException at the handle call.
    if (callbackHandler == null)
    {
      throw new LoginException("CallbackHandler cannot be null for sessionId login");
    }

    Callback[] callbacks = new Callback[1];
    callbacks[0] = new SessionIdCallback();

    String username;

    try
    {
      // Any exception from the handler or from the casts below becomes a LoginException with the
      // message text; an unsupported callback is reported separately so that the rejected callback
      // is named.
      callbackHandler.handle(callbacks);

      session = ((SessionIdCallback)callbacks[0]).getSession();
      superSessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
      username = ((SessionIdCallback)callbacks[0]).getUsername();
    }
    catch(UnsupportedCallbackException e)
    {
      String msg = "Provided callback handler could not handle: " + e.getCallback().toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new LoginException(msg);
    }
    catch(Exception e)
    {
      String msg = "Error handling callbacks:" + e.toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new LoginException(msg);
    }

    //First, get the user from the provided super session id
    user = AccessController.doPrivileged((PrivilegedAction<BUser>) () ->
      SessionManager.getAuthenticatedUserFromSession(superSessionId));

    // String.equals makes the username match case-sensitive, and a null username from the callback
    // also fails it.
    if(user == null || !user.getUsername().equals(username))
    {
      FailedLoginException e;
      // When a user was found under a different name, the exception carries that user's name and
      // user is cleared so the module holds no identity after failure; both branches use the same
      // message text.
      if(user != null)
      {
        e = new NiagaraFailedLoginException(user.getName(),
          "Login failed: Invalid username or password.");
        user = null;
      }
      else
      {
        e = new FailedLoginException("Login failed: Invalid username or password.");
      }
      throw e;
    }

    // succeeded is inherited from NiagaraLoginModule and is set only after both checks above pass.
    succeeded = true;
    return true;
  }

  @Override
  public boolean commit() throws LoginException
  {
    // update the super session id to the new authentication info.
    try
    {
      // A SecurityException here is rethrown as a LoginException, and super.commit() runs only
      // after the id change has gone through.
      SessionManager.changeSuperSessionId(session, superSessionId);
    }
    catch(SecurityException e)
    {
      throw new LoginException(
        "SessionId LoginModule commit failed. Cause is: " + e.toString());
    }

    return super.commit();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String superSessionId;
  /**
   * Both fields are filled in login() and read in commit(): session is the one whose id changes
   * and superSessionId is the one presented.
   */
  private NiagaraSession session;
}
