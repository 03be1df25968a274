package javax.baja.nre.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A key store entry: an alias, a certificate chain and its private key.
 */
public interface IX509CertificateEntry
{
  /**
   * Get the alias.
   */
  String getAlias();

  /**
   * Get the certificate chain, the entry's own certificate first.
   */
  X509Certificate[] getCertificateChain();

  /**
   * Get the private key, or null.
   */
  PrivateKey getPrivateKey();
}
