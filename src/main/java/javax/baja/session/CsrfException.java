package javax.baja.session;

/**
 * CsrfException is thrown when a CSRF failure occurs at either the request or session levels.
 */
public class CsrfException extends SecurityException
{
  /**
   * Create an exception with the given message.
   */
  public CsrfException(String msg)
  {
    // Keeps the SecurityException unchecked behaviour, so callers do not have to declare it.
    super(msg);
  }
  
  /**
   * Serial Version UID
   */
  private static final long serialVersionUID = 2238632778297415036L;
}
