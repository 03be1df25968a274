package javax.baja.security.crypto;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509Certificate;
import javax.baja.nre.security.IX509CertificateEntry;

/**
 * X509CertificateFactory creates X509 certificates from the X509Certificate wrapper and methods
 * to generate a self-signed certificate.
 * <br>
 * Use getInstance() to access the VM singleton X509CertificateFactory.
 */
public final class X509CertificateFactory
{

  /**
   * Get the VM singleton X509CertificateFactory.
   */
  public static X509CertificateFactory getInstance()
  {
    // The instance is created eagerly in a static final field, so no locking is needed here.
    return instance;
  }

  /**
   * Private constructor - use getInstance().
   */
  private X509CertificateFactory()
  {
  }

  /**
   * Generates a self-signed certificate.  This method will generate a key pair
   * for the certificate.
   *
   * @param alias The alias to store the key and certificate under in the key store.
   * @param subjectDn The c=, st=, l=, o=, ou=, cn=, d=, uid= fields <br>
   * Example:  c=US, st=California, l=Palo Alto, o=Sun Microsystems, cn=jetty.sun.com.
   * @param issuerDn The c=, st=, l=, o=, ou=, cn=, d=, uid= fields
   * @param notBefore Validity date start.
   * @param notAfter Validity date end.
   * @param keyLength Key length in bits.
   * @param keyPurposes The purposes of the key.
   * @param subjectAltName Subject alternative name for the certificate.
   * @param email The e-mail address for the certificate.
   * @return A wrapper around the certificate and private key that was generated.
   */
  public IX509CertificateEntry generateSelfSignedCert(String alias,
                                                      String subjectDn,
                                                      String issuerDn,
                                                      Date notBefore,
                                                      Date notAfter,
                                                      int keyLength,
                                                      IKeyPurpose keyPurposes,
                                                      String subjectAltName,
                                                      String email)
    throws Exception
  {
    // The double cast through Object turns the IKeyPurpose into the concrete KeyPurpose; an
    // argument of any other implementation fails here with ClassCastException.
    NCertificateParameters params = new NCertificateParameters(alias, subjectDn, issuerDn, notBefore, notAfter, keyLength,
                                                                (KeyPurpose) (Object) keyPurposes, subjectAltName, email, null);
    return CertUtils.generateSelfSignedCert(params);
  }

  /**
   * Generates a self-signed certificate.
   *
   * @param kp The key pair used to sign the certificate.   This is required and is NOT generated here.
   * @param alias The alias to store the key and certificate under in the key store.
   * @param subjectDn The c=, st=, l=, o=, ou=, cn=, d=, uid= fields <br>
   * Example:  c=US, st=California, l=Palo Alto, o=Sun Microsystems, cn=jetty.sun.com.
   * @param issuerDn The c=, st=, l=, o=, ou=, cn=, d=, uid= fields
   * @param notBefore Validity date start.
   * @param notAfter Validity date end.
   * @param keyPurposes The purposes of the key.
   * @param subjectAltName Subject alternative name for the certificate.
   * @param email The e-mail address for the certificate.
   * @return A wrapper around the certificate and private key that was generated.
   */
  public IX509CertificateEntry generateSelfSignedCert(KeyPair kp,
                                                      String alias,
                                                      String subjectDn,
                                                      String issuerDn,
                                                      Date notBefore,
                                                      Date notAfter,
                                                      IKeyPurpose keyPurposes,
                                                      String subjectAltName,
                                                      String email)
    throws Exception
  {
    // Key length is passed as 0 because the caller supplies the key pair, so no key is generated
    // and no length is needed.
    NCertificateParameters params = new NCertificateParameters(alias, subjectDn, issuerDn, notBefore, notAfter, 0, (KeyPurpose) (Object) keyPurposes, subjectAltName, email, null);
    return CertUtils.generateSelfSignedCert(kp, params);
  }

  /**
   * Wraps a X509Certificate.
   *
   * @param certificate The X509Certificate to wrap.
   */
  public IX509Certificate createCertificate(X509Certificate certificate)
  {
    // Wraps the given certificate; no copy or validation is done in this class.
    return NX509Certificate.make(certificate);
  }

  /**
   * Wraps a certificate chain with an alias and private key.
   *
   * @param alias The key store alias for the certificate entry.
   * @param certChain The certificate chain for the entry.
   * @param privateKey The private key for the certificate entry.
   */
  public IX509CertificateEntry createCertificateEntry(String alias,
                                                      X509Certificate[] certChain,
                                                      PrivateKey privateKey)
  {
    // Only builds the wrapper; nothing is written to a key store here.
    return NX509CertificateEntry.make(alias, certChain, privateKey);
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private static final X509CertificateFactory instance = new X509CertificateFactory();
}
