package javax.baja.session;

/**
 * INiagaraSuperSession is a minimal interface for all sessions.
 */
public interface INiagaraSuperSession
{
  /**
   * Return the CSRF token for this session.
   *
   * @return The session's CSRF token
   */
  public String getCsrfToken();

  /**
   * Verify that the supplied CSRF token is correct 
   * for this session.
   * 
   * @param csrfToken A session's CSRF token
   * 
   * @throws CsrfException if the token is incorrect or does not match this session
   */
  public void verifyCsrfToken(String csrfToken) throws CsrfException;
  
}
