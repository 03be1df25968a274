// Stand-in for the crypto core module's certificate parameters: what a generated certificate
// is to hold.
package com.tridium.crypto.core.cert;

import java.util.Date;

/**
 * The parameters of a certificate to generate.
 */
public final class NCertificateParameters
{
  /**
   * Constructor.
   *
   * @param keyLength key size in bits, 0 when the key pair is given
   * @param keyPurpose extended key usages, or null
   * @param subjectAltName a DNS name, or null
   * @param email the subject's email, or null
   * @param keyAlgorithm key pair algorithm, null for "RSA"
   */
  public NCertificateParameters(String alias, String subjectDn, String issuerDn, Date notBefore, Date notAfter,
                                int keyLength, KeyPurpose keyPurpose, String subjectAltName, String email,
                                String keyAlgorithm)
  {
    this.alias = alias;
    this.subjectDn = subjectDn;
    this.issuerDn = issuerDn;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.keyLength = keyLength;
    this.keyPurpose = keyPurpose;
    this.subjectAltName = subjectAltName;
    this.email = email;
    this.keyAlgorithm = keyAlgorithm == null ? "RSA" : keyAlgorithm;
  }

  final String alias;
  final String subjectDn;
  final String issuerDn;
  final Date notBefore;
  final Date notAfter;
  final int keyLength;
  final KeyPurpose keyPurpose;
  final String subjectAltName;
  final String email;
  final String keyAlgorithm;
}
