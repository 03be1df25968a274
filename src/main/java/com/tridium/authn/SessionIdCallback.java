package com.tridium.authn;

import com.tridium.session.NiagaraSession;

import javax.security.auth.callback.Callback;

/**
 * Asks a callback handler for the session, the super session id and the username of a
 * login by session id.
 */
public class SessionIdCallback
  implements Callback
{
  /** The session logging in. */
  public NiagaraSession getSession() { return session; }
  public void setSession(NiagaraSession session) { this.session = session; }

  /** The super session id whose user logs in. */
  public String getSessionId() { return sessionId; }
  public void setSessionId(String sessionId) { this.sessionId = sessionId; }

  /** The username that must match that user. */
  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }

  /**
   * The callback handler fills in all three values; each stays null until it is set.
   */
  private NiagaraSession session;
  private String sessionId;
  private String username;
}
