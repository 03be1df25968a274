package javax.baja.security;

/**
 * A DigestFactory is an object that is capable of
 * producing nonce digest bytes based upon an input
 * username/password pair.
 */
public interface DigestFactory
{

  /**
   * Make a nonce digest from the input username and password.
   */
  public byte[] makeDigest(String username, String password);

  /**
   * Get a nonce.
   */
  public byte[] getNonce();

}
