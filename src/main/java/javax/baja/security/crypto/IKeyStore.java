package javax.baja.security.crypto;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * IKeyStore is a sub-interface to ITrustStore, which adds the 
 * encapsulation of private key information.
 */
public interface IKeyStore
 extends ITrustStore
{

  /**
   * Return the key associated with the given alias, using the given 
   * password to recover it.
   */
  Key getKey(String alias, char[] password)
    throws Exception;

  /**
   * Associate the given encoded key and certificate chain with 
   * the given alias in this key store.
   */
  void setKeyEntry(String alias, byte[] encodedKey, X509Certificate[] chain)
    throws Exception;

  /**
   * Associate the given key and certificate chain with
   * the given alias in this key store.
   */
  void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain)
    throws Exception;

}
