package javax.baja.security;

/**
 * An authentication realm represents a lexicon-qualified human-
 * readable name and scheme handled by it.  When an authentication
 * request is received, the scheme determines which authenticator
 * implementation to employ from the AuthenticationContext.
 *
 */
public interface AuthenticationRealm
  {

  /**
   * Get the authentication realm.  This name should 
   * be unique to this module since it serves as an email domain.
   * The following getText calls are equivalent:
   * <pre>
   * Lexicon lex = Lexicon.make(auth);
   * String text = lex.getText("MyRealmName");
   * AuthenticationContext c = (AuthenticationContext)Registry.getService("authenticationContext");
   * AuthenticationLocation al = c.getAuthenticationLocation("MyRealmName", "anyScheme")
   * String text = al.getAuthenticationRealmName();
   * </pre>
   */
  public String getAuthenticationRealmName();
/**
   * Get the authentication scheme.  This name resolves to a
   * registered authentication handler.  
   * <pre>
   * AuthenticationContext c = (AuthenticationContext)Registry.getService("authenticationContext");
   * AuthenticationLocation al = c.getAuthenticationLocation("MyRealmName", "password")
   * Log.getLog("mymodule").message(al.getAuthenticationScheme());
   * // output: password
   * </pre>
   */
  public String getAuthenticationScheme();

  /**
   * Make a blank credentials instance.
   */
  public BICredentials makeCredentials();
    
  /**
   * Get the local user credentials for this location.  To handle a 
   * complete authentication cycle, a client will require a set of 
   * credentials from this location to transmit to another server.  
   * This location may retrieve those credentials from the local 
   * user history or return an empty credentials object to prompt 
   * the ui to query the local user.
   */
  public BICredentials getCredentials();

  /**
   * Set the username and password for this location. This is invoked 
   * via the programmatic interface.
   */
  public void setCredentials(BICredentials credentials);

}
