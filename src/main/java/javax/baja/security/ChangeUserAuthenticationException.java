package javax.baja.security;

/**
 * ChangeUserAuthenticationException indicates that a login failed
 * because new credentials need to be provided.
 * It carries a reference to the causing AuthenticationRealm.
 */
public class ChangeUserAuthenticationException
  extends AuthenticationException
{

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor with reference to AuthenticationRealm.
   */
  public ChangeUserAuthenticationException(AuthenticationRealm realm)
  {
    // The realm is handed to AuthenticationException so that it travels with the failure.
    super(realm);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  private static final long serialVersionUID = -6735430607457706436L;

}
