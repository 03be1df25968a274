package javax.baja.security;

/**
 * AuthenticationException indicates an authentication attempt failed.
 * It may carry the AuthenticationRealm that failed.
 */
public class AuthenticationException
  extends SecurityException
{
  /**
   * Constructor with no message.
   */
  public AuthenticationException()
  {
  }

  /**
   * Constructor with a message.
   */
  public AuthenticationException(String msg)
  {
    super(msg);
  }

  /**
   * Constructor with the failed realm.
   */
  public AuthenticationException(AuthenticationRealm realm)
  {
    // This constructor leaves the message null.
    this.realm = realm;
  }

  /**
   * Constructor with a message, the cause and the failed realm.
   */
  public AuthenticationException(String msg, Throwable cause, AuthenticationRealm realm)
  {
    super(msg, cause);
    this.realm = realm;
  }

  /**
   * Transient, so a serialized and restored exception comes back with a null realm.
   */
  private transient AuthenticationRealm realm;
  private static final long serialVersionUID = 1L;
}
