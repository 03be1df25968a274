package javax.baja.session;

import com.tridium.session.SessionManager;

/**
 * Utilities for working with sessions in Niagara.  Uses the
 * session manager to encapsulate all calls.
 */
public final class SessionUtil
{
  /**
   * Returns the current session, as provided by the session manager.
   *
   * @return the callers current session
   */
  public static final INiagaraSuperSession getCurrentNiagaraSuperSession()
  {
    // The caller's session as returned by SessionManager; this class adds no logic of its own.
    return SessionManager.getCurrentNiagaraSuperSession();
  }
}
