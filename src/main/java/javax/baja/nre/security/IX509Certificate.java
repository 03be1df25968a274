package javax.baja.nre.security;

import java.security.cert.X509Certificate;

/**
 * Wraps an X.509 certificate.
 */
public interface IX509Certificate
{
  /**
   * Get the certificate.
   */
  X509Certificate getCertificate();
}
