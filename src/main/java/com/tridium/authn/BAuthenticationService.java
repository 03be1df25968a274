/*
 * Runs logins through the schemes kept in its child folder, which starts with two digest schemes.
 * authenticate picks a scheme for the session, reuses an already authenticated super session, or
 * else runs the scheme's LoginContext and takes the first BUser principal of the resulting
 * subject. On success the subject is tied to the super session, locked read-only and bound to the
 * session; success or failure is then recorded on the user and audited. setAutoSSO leaves the
 * automatic single sign-on option editable only while exactly one SSO scheme exists, and is run at
 * service start and after folder changes.
 */
package com.tridium.authn;

import com.tridium.session.NiagaraSession;
import com.tridium.session.NiagaraSuperSession;
import com.tridium.session.SessionManager;
import com.tridium.session.SuperSessionPrincipal;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BIRestrictedComponent;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

/**
 * Station service that authenticates users through the configured
 * authentication schemes.
 */
@NiagaraType
@NiagaraProperties(
{
@NiagaraProperty( name = "authenticationSchemes", type = "BAuthenticationSchemeFolder", defaultValue ="new BAuthenticationSchemeFolder()"),
@NiagaraProperty( name = "ssoConfiguration", type = "BSSOConfiguration", defaultValue ="new BSSOConfiguration()"),
@NiagaraProperty( name = "debug", type = "boolean", defaultValue = "false", flags = Flags.HIDDEN )
})
public final class BAuthenticationService
  extends BComponent
  implements BIService, BIRestrictedComponent
{
  ////////////////////////////////////////////////////////////////
  // Property "authenticationSchemes"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>authenticationSchemes</code> property.
   * @see com.tridium.authn.BAuthenticationSchemeFolder
   */
  public static final Property authenticationSchemes = newProperty(0, new BAuthenticationSchemeFolder(), null);
  
  /**
   * Get the <code>authenticationSchemes</code> property.
   * @see com.tridium.authn.BAuthenticationSchemeFolder
   */
  public BAuthenticationSchemeFolder getAuthenticationSchemes() { return (BAuthenticationSchemeFolder)get(authenticationSchemes); }
  
  /**
   * Set the <code>authenticationSchemes</code> property.
   * @see com.tridium.authn.BAuthenticationSchemeFolder
   */
  public void setAuthenticationSchemes(BAuthenticationSchemeFolder v) { set(authenticationSchemes, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "ssoConfiguration"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>ssoConfiguration</code> property.
   * @see com.tridium.authn.BSSOConfiguration
   */
  public static final Property ssoConfiguration = newProperty(0, new BSSOConfiguration(), null);
  
  /**
   * Get the <code>ssoConfiguration</code> property.
   * @see com.tridium.authn.BSSOConfiguration
   */
  public BSSOConfiguration getSsoConfiguration() { return (BSSOConfiguration)get(ssoConfiguration); }
  
  /**
   * Set the <code>ssoConfiguration</code> property.
   * @see com.tridium.authn.BSSOConfiguration
   */
  public void setSsoConfiguration(BSSOConfiguration v) { set(ssoConfiguration, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "debug"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>debug</code> property.
   * Debug the authentication system.
   * @see com.tridium.authn.BAuthenticationService#getDebug
   * @see com.tridium.authn.BAuthenticationService#setDebug
   */
  public static final Property debug = newProperty(Flags.HIDDEN, false, null);
  
  /**
   * Get the <code>debug</code> property.
   * Debug the authentication system.
   * @see com.tridium.authn.BAuthenticationService#debug
   */
  public boolean getDebug() { return getBoolean(debug); }
  
  /**
   * Set the <code>debug</code> property.
   * Debug the authentication system.
   * @see com.tridium.authn.BAuthenticationService#debug
   */
  public void setDebug(boolean v) { setBoolean(debug, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);
  
  // Each new instance starts with a standard digest scheme and a legacy one under these slot
  // names, which getAuthenticationScheme can look up by name.
  public BAuthenticationService()
  {
    getAuthenticationSchemes().add("DigestScheme", new BDigestAuthenticationScheme());
    getAuthenticationSchemes().add("AXDigestScheme", new BLegacyDigestAuthenticationScheme());
  }
  
  @Override
  public Type[] getServiceTypes() { return serviceTypes; }
  
  // The service registers only under its own type.
  private static Type[] serviceTypes = { TYPE };
  
  @SuppressWarnings("PMD")
  @Override
  public void serviceStarted() throws Exception
  {
    // Checked only at start, so turning debug on later logs no warning.
    if (getDebug())
    {
      String message = "DEBUG mode is enabled. This should only be used for troubleshooting and should be turned off as soon as possible";
      AuthenticationUtil.debug(Level.WARNING, message, null);
    }
    
    // Brings the auto single sign-on option in line with the schemes present when the service
    // starts.
    setAutoSSO();
  }

  
  @Override
  public void serviceStopped() throws Exception
  {
  }
  
  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // The context must belong to a super user and the parent must suit a restricted component;
    // either check can reject the placement.
    BIRestrictedComponent.checkContextForSuperUser(this, cx);
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
  }
  
  // Returns the authenticated user; any exception raised during the login attempt is wrapped in
  // AuthenticationException, so callers handle one exception type.
  public BUser authenticate(NiagaraSession session, BUser requestedUser, CallbackHandler handler, BAuthenticationScheme authnScheme)
    throws AuthenticationException
  {
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BAuthenticationScheme scheme;
    // Scheme precedence: a legacy connection always uses legacy digest and ignores authnScheme,
    // otherwise an explicit authnScheme wins, otherwise the user service supplies the requested
    // user's scheme.
    if (session.isLegacyConnection())
    {
      scheme = new BLegacyDigestAuthenticationScheme();
    }
    else if (authnScheme != null)
    {
      scheme = authnScheme;
    }
    else
    {
      // look-up the credentials for the requested user so we can determine which
      // scheme to ask for credentials.
      scheme = userService.getAuthenticationSchemeForUser(requestedUser);
    }
    // An already authenticated super session skips the login entirely: the scheme chosen above
    // goes unused, and no attempt is tracked or audited.
    if (SessionManager.isAuthenticated(session.getSuperId()))
    {
      // Run under doPrivileged so the lookup uses this code's own permissions rather than those of
      // the calling code.
      return (BUser)AccessController.doPrivileged((PrivilegedAction<Object>)() -> SessionManager.getAuthenticatedUserFromSession(session.getSuperId()));
    }

    // get a login context from the scheme, whose LoginModule will retrieve
    // credentials through the handler
    try
    {
      // The scheme's LoginModules pull credentials through handler; a refused login should surface
      // as an exception caught below.
      LoginContext lc = scheme.login(handler);
      BUser user = null;
      Subject subject = lc.getSubject();
      if (subject != null)
      {
        // use the first non-null user principal of the subject
        Set<BUser> set = subject.getPrincipals(BUser.class);
        Iterator<BUser> iterator = set.iterator();
        // Stops at the first principal found; if several exist, the set's iteration order decides
        // which one is used.
        while (user == null && iterator.hasNext())
        {
          user = iterator.next();
        }
        if (user != null)
        {
          final NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(session);
          if (superSession != null)
          {
            AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
              Set<SuperSessionPrincipal> sspSet = subject.getPrincipals(SuperSessionPrincipal.class);
              // Any SuperSessionPrincipal already on the subject is treated as invalid, logged and
              // removed, so the subject ends up with exactly one, for the current super session.
              if (!sspSet.isEmpty())
              {
                AuthenticationUtil.debug(Level.SEVERE, "an invalid super session principal was found with the subject and is being removed", null);
                for (SuperSessionPrincipal principal : sspSet)
                {
                  subject.getPrincipals().remove(principal);
                }
              }
              subject.getPrincipals().add(new SuperSessionPrincipal(superSession));
              return null;});
          }
        }
        AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
          // Locked even when no user was found, so its principal set cannot be changed after this
          // point.
          subject.setReadOnly();
          return null;});
      } // if subject
      // This path throws a plain FailedLoginException, not a NiagaraFailedLoginException, so it
      // reaches the generic catch and records no failed attempt against any user.
      if (user == null)
      {
        // a null user indicates that the authentication failed, but wasn't treated
        // as a failed login by the LoginModule that handled it
        String message = "Authentication failed for scheme <" + scheme.getSchemeName() + ">, but"
                               + "the corresponding LoginModule did not throw a FailedLoginException. "
                               + "Failed LoginModule logins must *always* throw a FailedLoginException.";
        AuthenticationUtil.debug(Level.SEVERE, message, null);
        throw new FailedLoginException("Login failed: Invalid username or password.");
      }
      AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
        // The session is marked authenticated only once a user has been found and the subject is
        // locked.
        session.setAuthenticated(subject);
        return null;});
      // Records the success on the user and writes a Login audit event when the session allows
      // one.
      processLoginAttempt(true, user, session);
      return user;
    } // end try
    catch (NiagaraFailedLoginException e)
    {
      // The exception carries only the name, so the user is looked up again; an unknown name
      // records no failure and writes no audit event.
      String username = e.getUsername();
      BUser user = userService.getUser(username);
      if (user != null)
      {
        processLoginAttempt(false, user, session);
      }
      AuthenticationUtil.debug(Level.WARNING, "Authentication failed due to invalid user credentials. Cause is: ", e);
      throw new AuthenticationException("Login Failed", e, null);
    } // end catch
    catch (Exception e)
    {
      // an authentication failure has occurred that is beyond the user's control
      // such as a lost connection or invalid parameters
      AuthenticationUtil.debug(Level.SEVERE, "Authentication failed. Cause is: ", e);
      throw new AuthenticationException("Login Failed", e, null);
    }
  }
  
  public List<BAuthenticationScheme> getSupportedSchemes()
  {
    // Delegates to the folder, which builds a new list on each call.
    return getAuthenticationSchemes().getAuthenticationSchemes();
  }
  
  public List<BAuthenticationScheme> getRemoteSchemes()
  {
    // Keeps only schemes that report support for remote users, in the folder's child order.
    return getSupportedSchemes().stream().filter(s -> s.supportsRemoteUsers()).collect(Collectors.toList());
  }
  
  public BAuthenticationScheme getAuthenticationScheme(String schemeName)
  {
    BValue scheme = getAuthenticationSchemes().get(schemeName);
    // A missing slot and a slot holding a value that is not a scheme raise the same error naming
    // schemeName.
    if (scheme == null || !scheme.getType().is(BAuthenticationScheme.TYPE))
      throw new AuthenticationException("No BAuthenticationScheme corresponding to name <" + schemeName + "> found.");
    return (BAuthenticationScheme)scheme;
  }

  void setAutoSSO()
  {
    // Counts SSO schemes only; other schemes in the folder do not affect the result.
    BAuthenticationScheme[] schemes = getAuthenticationSchemes().getChildren(BSSOAuthenticationScheme.class);
    Property autoSSO = BSSOConfiguration.autoAttemptSingleSignOn;
    // Example: with one SSO scheme the READONLY bit is cleared and the current value kept; with
    // zero or two, the option is forced to false and locked read-only.
    if ( schemes.length == 1)
    {
      // ANDing with the complement clears only READONLY and leaves any other flags on the slot
      // unchanged.
      getSsoConfiguration().setFlags(autoSSO, getSsoConfiguration().getFlags(autoSSO) & ~Flags.READONLY);
    }
    else
    {
      // The value is reset before the slot is locked, so a locked option is always false.
      getSsoConfiguration().setAutoAttemptSingleSignOn(false);
      getSsoConfiguration().setFlags(autoSSO, getSsoConfiguration().getFlags(autoSSO) | Flags.READONLY);
    }
  }
  
  
  ////////////////////////////////////////////////////////////////
  // Private
  ////////////////////////////////////////////////////////////////
  
  private static void processLoginAttempt(boolean loginSuccessful, BUser user, NiagaraSession session)
  {
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    // track the logon even if it was successful, then audit it
    if (loginSuccessful)
    {
      user.authenticateOk(userService);
    }
    else
    {
      user.authenticateFailed(userService);
    }
    // Auditing follows tracking for both outcomes.
    auditLoginAttempt(loginSuccessful, user, session);
  }
  
  private static void auditLoginAttempt(boolean loginSuccessful, BUser user, NiagaraSession session)
  {
    // Without a session no audit event can be built, so only the tracking done in
    // processLoginAttempt takes effect.
    if (session == null)
    {
      return;
    }
    // Errors while auditing are caught and printed so they never turn a finished login into a
    // failure; a missing auditor or a null event is skipped without notice.
    try
    {
      Auditor auditor = Sys.getAuditor();
      if (auditor != null)
      {
        AuditEvent event = session.makeAuditEvent(loginSuccessful ? "Login" : "Login Failure", user);
        if (event != null)
        {
          auditor.audit(event);
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  
// icon
  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("navOnly/authenticationService.png");
  
}
