package javax.baja.authn;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities of the authentication system.
 */
public final class AuthenticationUtil
{
  /**
   * Only static methods; never instantiated.
   */
  private AuthenticationUtil()
  {
  }

  /**
   * Log a message of the authentication system, with an optional cause.
   */
  public static void debug(Level level, String message, Throwable cause)
  {
    // The cause may be null when there is no exception to log.
    LOG.log(level, message, cause);
  }

  /**
   * Logs under "authn".
   */
  private static final Logger LOG = Logger.getLogger("authn");
}
