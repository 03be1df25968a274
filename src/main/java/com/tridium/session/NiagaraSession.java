package com.tridium.session;

import com.tridium.authn.LoginFailureCause;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Objects;

import javax.baja.security.AuditEvent;
import javax.baja.user.BUser;
import javax.security.auth.Subject;

/**
 * Interface to model a Niagara client session.
 */
public interface NiagaraSession
{
  /**
   * Returns a Map of session info key-value pairs to populate in the BNiagaraSession / BObix.
   *
   * @return a Map of key-value pairs, or an empty Map if no additional info should be populated.
   */
  Map<String, String> getSessionInfo();

  /**
   * Gets the name of the host associated with this client.
   *
   * @return the remote host name, or null if unknown.
   */
  String getRemoteHost();

  /**
   * Gets the session creation time
   *
   * @return the time that this session was created, or a value <= 0 if unknown.
   */
  long getCreationTime();

  /**
   * Gets the session ID.
   *
   * @return the unique session identifier, or null if none.
   */
  String getId();

  /**
   * Gets the sessionID of the super session associated with this client.  The superID is always the
   * same as the sessionID of the session with which this client is grouped.  If the client is the
   * first session in a group, the superID returned will be identical to the one returned from
   * getID().
   *
   * @return the super session ID, or null if unknown.
   */
  String getSuperId();

  /**
   * Forces a NiagaraSession to join a different super session (identified by passing in the
   * superId). This method is required to support cases where a second NiagaraSession can be
   * reauthenticated with with a first session (and thus changes its authenticated User to match
   * that of the first session).  In such cases, the NiagaraSession must join the same
   * super session (NiagaraSuperSession) as the first NiagaraSession.  To do this, simply call
   * setSuperId() on the second NiagaraSession passing in the ID of the NiagaraSuperSession (which
   * can be retrieved from the first NiagaraSession, as the first NiagaraSession must already be a
   * member of the super session which the second NiagaraSession must join).
   *
   * @param superId the id of the NiagaraSuperSession to join.
   * @see NiagaraSuperSession
   */
  void setSuperId(String superId);

  /**
   * Sets a Subject to be associated with this NiagaraSession for purposes of authentication.
   *
   * @param subject the Subject to be associated with this client session.
   */
  default void setAuthenticated(Subject subject)
  {
    NiagaraBasicPermission authnPermissions =
      new NiagaraBasicPermission("SET_SESSION_AUTHENTICATED");

    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      // The permission is checked against the callers of this method. The privileged block below
      // then runs the user lookup with this interface's own permissions.
      sm.checkPermission(authnPermissions);
    }

    // The subject is stored on the super session rather than on this session, so every session
    // that shares that superId is authenticated together.
    SessionManager.setAuthenticated(getSuperId(), subject);

    AccessController.doPrivileged((PrivilegedAction<Object>) () ->
    {
      // The user is read back from the SessionManager instead of being taken from the subject, so
      // this session picks up whatever the super session now holds.
      doSetAuthenticated(SessionManager.getAuthenticatedUserFromSession(getSuperId()));
      return null;
    });
  }

  /**
   * Sets a User to be associated with this NiagaraSession for purposes of authentication. This
   * method is called from
   * {@link #setAuthenticated(Subject)}. Note that there is no
   * permission check in this method - the permission is checked in
   * {@link #setAuthenticated(Subject)}.
   */
  void doSetAuthenticated(BUser user);

  /**
   * @return True if this session represents a legacy connection to a station which does not support
   *         the V2 UserService api. Default implementation returns false.
   */
  default boolean isLegacyConnection()
  {
    return false;
  }

  /**
   * Invalidates the session.
   */
  void invalidate();

  /**
   * Invalidates the session.
   *
   * @param cause the cause for session invalidation.
   */
  void invalidate(LoginFailureCause cause);

  /**
   * @return the slot name for audit events relating to this session; defaults to the remote host.
   */
  default String getAuditSlotName()
  {
    return getRemoteHost();
  }

  /**
   * @return the target for audit events relating to this session.
   */
  String getAuditTarget();

  /**
   * @param operation which audit operation will be performed, either
   *                  "Login", "Login Failure", "Logout" or "Logout (Timeout)"
   * @return the old value of the audit slot.  Defaults to an empty string for all login-related
   * authentication auditing.
   */
  default String getAuditOldValue(String operation)
  {
    return "";
  }

  /**
   * @param operation which audit operation will be performed, either
   *                  "Logout", "Logout (Timeout)", "Login", or "Login Failure".
   * @param user the user being authenticated or logged out.  May be null.
   * @return the value of the audit string targeting the operation, either
   *         {@code true} or {@code false} depending on login success or failure.
   *                  Returns empty string for "Logout" or "Logout (Timeout)".
   */
  default String getAuditValue(String operation, BUser user)
  {
    Objects.requireNonNull(operation);
    // Only these four operations are accepted, and any other string throws
    // IllegalArgumentException.
    switch (operation)
    {
      case "Login":
        return "true";
      case "Login Failure":
        return "false";
      case "Logout":
      case "Logout (Timeout)":
        return "";
    }
    throw new IllegalArgumentException("Unsupported operation: " + operation);
  }

  /**
   * Create an AuditEvent consistent with other AuthN-related auditing.
   *
   * @param operation which audit operation will be performed
   * @param user the user forwhich the request is being authenticated
   * @return an AuditEvent
   */
  default AuditEvent makeAuditEvent(String operation, BUser user)
  {
    Objects.requireNonNull(operation);
    // The user must not be null, even though getAuditValue accepts a null user.
    Objects.requireNonNull(user);
    return new AuditEvent(
      operation,
      getAuditTarget(),
      getAuditSlotName(),
      getAuditOldValue(operation),
      getAuditValue(operation, user),
      user.getUsername());
  }

  /**
   * By default Sessions will look at the associated {@link BAutoLogoffSettings} to determine when
   * to invalidate Sessions due to inactivity. This method will allow a NiagaraSession to automatically
   * ignore any logoff periods including those propagated by different {@link NiagaraSession}s
   * associated with the same {@link NiagaraSuperSession}.
   *
   * @return true if this NiagaraSession should not be subject to any timer based invalidation.
   */
  default boolean getAutoLogoffDisabled()
  {
    return false;
  }

  /**
   * @return time remaining in milliseconds before NiagaraSession times out, or -1 if no timeout.
   * The default implementation does pass through to the owning super session.
   */
  default long getSessionTimeRemaining()
  {
    // Each default below does nothing, or returns a sentinel, when the session has no super
    // session.
    NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(this);
    if (superSession != null)
    {
      return superSession.getSessionTimeRemaining();
    }
    else
    {
      // -1 means there is no timeout, which is the same value the super session gives when
      // auto-logoff is off.
      return -1;
    }
  }

  /**
   * Reset the session timeout anywhere, anytime.
   * The default implementation just passes through to the owning super session.
   */
  default void resetSessionTimeout()
  {
    NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(this);
    if (superSession != null)
    {
      superSession.resetSessionTimeout();
    }
  }

  /**
   * Reset the session timeout as if the session has had activity from the desired offset. This allows the resetting
   * of the session timeout to a time point in the past across implementations from this point on.
   * The default implementation just passes through to the owning super session.
   * @param offset - use 0 for current time, positive values for milliseconds before current time.
   */
  default void resetSessionTimeout(long offset)
  {
    NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(this);
    if (superSession != null)
    {
      superSession.resetSessionTimeout(offset);
    }
  }

  /**
   * Pause the session timeout indefinitely.
   * The default implementation just passes through to the owning super session.
   */
  default Object pauseSessionTimeout()
  {
    NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(this);
    if (superSession != null)
    {
      return superSession.pauseSessionTimeout();
    }
    else
    {
      // The null token can be passed to resumeSessionTimeout; with no super session present, that
      // call does nothing.
      return null;
    }
  }

  /**
   * Resume a paused session timeout.
   * The default implementation just passes through to the owning super session.
   * @see NiagaraSession#pauseSessionTimeout()
   */
  default void resumeSessionTimeout(Object token)
  {
    NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(this);
    if (superSession != null)
    {
      superSession.resumeSessionTimeout(token);
    }
  }

  /**
   * This returns the super session's last activity time in Clock.ticks() milliseconds.
   */
  default long getLastActivity() {
    NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(this);
    if (superSession != null)
    {
      return superSession.getLastActivity();
    }
    else
    {
      // Long.MIN_VALUE means no activity is known.
      return Long.MIN_VALUE;
    }
  }

}
