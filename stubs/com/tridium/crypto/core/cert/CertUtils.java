// Stand-in for the crypto core module's certificate utilities: self-signed certificates made
// with BouncyCastle.
package com.tridium.crypto.core.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Generates self-signed certificates.
 */
public final class CertUtils
{
  private CertUtils()
  {
  }

  /**
   * Generate a key pair of the parameters' algorithm and length, and a certificate for it.
   */
  public static NX509CertificateEntry generateSelfSignedCert(NCertificateParameters p)
    throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance(p.keyAlgorithm);
    gen.initialize(p.keyLength, new SecureRandom());
    return generateSelfSignedCert(gen.generateKeyPair(), p);
  }

  /**
   * Generate a certificate for the key pair, signed with its own private key.
   */
  public static NX509CertificateEntry generateSelfSignedCert(KeyPair kp, NCertificateParameters p)
    throws Exception
  {
    String subject = p.email == null ? p.subjectDn : p.subjectDn + ",E=" + p.email;
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
      new X500Name(p.issuerDn == null ? subject : p.issuerDn),
      new BigInteger(64, new SecureRandom()), p.notBefore, p.notAfter, new X500Name(subject), kp.getPublic());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    if (p.keyPurpose != null && p.keyPurpose.getPurposes().length > 0)
      b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(p.keyPurpose.getPurposes()));
    if (p.subjectAltName != null)
      b.addExtension(Extension.subjectAlternativeName, false,
        new GeneralNames(new GeneralName(GeneralName.dNSName, p.subjectAltName)));
    String sigAlg = "EC".equals(kp.getPublic().getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + kp.getPublic().getAlgorithm();
    X509Certificate cert = new JcaX509CertificateConverter()
      .getCertificate(b.build(new JcaContentSignerBuilder(sigAlg).build(kp.getPrivate())));
    return NX509CertificateEntry.make(p.alias, new X509Certificate[] { cert }, kp.getPrivate());
  }
}
