package javax.baja.security.crypto;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * ITrustStore is an interface that allows for the storage of certificates
 * and verification/use of those stored certificates to identify other
 * virtual machines to this virtual machine.
 */
public interface ITrustStore
{

  /**
   * Enumerates over the nicknames currently in this trust store.
   */
  Enumeration<String> aliases()
    throws Exception;

  /**
   * True if the trust store contains a certificate entry keyed by the 
   * given alias.
   */
  boolean containsAlias(String alias)
    throws Exception;

  /**
   * Remove the entry with the given alias from this trust store.
   */
  void deleteEntry(String alias)
    throws Exception;

  /**
   * Return the certificate associated with the given
   * alias.
   */
  X509Certificate getCertificate(String alias)
    throws Exception;

  /**
   * If the given certificate is contained within this trust store,
   * then return its associated alias.
   */
  String getCertificateAlias(X509Certificate cert)
    throws Exception;

  /**
   * Return the certificate chain associated with the given
   * alias, returns null if the key found is not a private key associated
   * with the given alias.
   */
  X509Certificate[] getCertificateChain(String alias)
    throws Exception;

  /**
   * Return the creation date of the certificate with the
   * given alias.
   */
  java.util.Date getCreationDate(String alias)
    throws Exception;

  /**
   * True if the entry associated with the given alias is a certificate.
   */
  boolean isCertificateEntry(String alias)
    throws Exception;

  /**
   * True if the entry associated with the given alias is flagged 
   * as a security key.
   */
  boolean isKeyEntry(String alias)
    throws Exception;

  /**
   * Store the given certificate in this trust store under the given alias.
   */
  void setCertificateEntry(String alias, X509Certificate cert)
    throws Exception;

  /**
   * Get the size of this truststore, i.e. the number of certs
   * contained within it.
   */
  int size()
    throws Exception;

  /**
   * Flush the truststore to disk if it makes sense (i.e. KeyStoreTrustStore). 
   */
  void save()
    throws Exception;

  /**
   * Returns all of the certificates in the TrustStore.
   */
  Enumeration<NX509CertificateEntry> getCertificates()
    throws Exception;

  /**
   * Method used to retrieve a certificate contained within the store as an alias
   * A given certificate can be stored as a certificate and/or key.  Separate aliases
   * are generated for each kind.  To determine the type of alias use the methods below.
   *
   * @param cert The certificate to search for in the store.
   * @return The alias name that refers to the certificate in the store.
   */
  String findCertificate(X509Certificate cert)
    throws Exception;

  /**
   * Deletes the certificates with these alias names.
   *
   * @param aliases The names of the certificates.
   */
  void deleteEntries(String[] aliases)
    throws Exception;

}
