// Stand-in for the crypto core module's certificate wrapper and its PEM text form.
package com.tridium.crypto.core.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.baja.nre.security.IX509Certificate;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Wraps an X.509 certificate and converts certificates to and from PEM text.
 */
public final class NX509Certificate
  implements IX509Certificate
{
  private NX509Certificate(X509Certificate cert)
  {
    this.cert = cert;
  }

  /**
   * Wrap a certificate.
   */
  public static NX509Certificate make(X509Certificate cert)
  {
    return new NX509Certificate(cert);
  }

  @Override
  public X509Certificate getCertificate()
  {
    return cert;
  }

  /**
   * Encode a certificate as PEM text.
   */
  public static String encodeToString(X509Certificate cert)
    throws CertificateException
  {
    return BEGIN + "\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert.getEncoded()) + "\n" + END;
  }

  /**
   * Decode PEM text, or bare Base64 DER, into a certificate.
   */
  public static X509Certificate decodeFromString(String s)
    throws CertificateException
  {
    String body = s.replace(BEGIN, "").replace(END, "").replaceAll("\\s", "");
    byte[] der = Base64.getDecoder().decode(body);
    return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  /**
   * Get the common name (CN) of a principal, or null if it has none.
   */
  public static String extractCommonName(X500Principal principal)
  {
    try
    {
      for (Rdn rdn : new LdapName(principal.getName()).getRdns())
        if (rdn.getType().equalsIgnoreCase("CN")) return rdn.getValue().toString();
    }
    catch (Exception e)
    {
      // not a parsable name
    }
    return null;
  }

  private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
  private static final String END = "-----END CERTIFICATE-----";
  private final X509Certificate cert;
}
