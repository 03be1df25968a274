package javax.baja.security;

/**
 * CancelledAuthenticationException indicates authentication
 * failed and the authentication attempt should be cancelled
 * instead of retried.
 *
 * @see ChangeUserAuthenticationException
 */
public class CancelledAuthenticationException
  extends AuthenticationException
{
  /**
   * A fixed ID keeps serialized forms compatible.
   */
  private static final long serialVersionUID = 4624159369644282024L;
}
