// Stand-in for the crypto core module's key store entry.
package com.tridium.crypto.core.cert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.baja.nre.security.IX509CertificateEntry;

/**
 * An alias with its certificate chain and private key.
 */
public final class NX509CertificateEntry
  implements IX509CertificateEntry
{
  private NX509CertificateEntry(String alias, X509Certificate[] chain, PrivateKey key)
  {
    this.alias = alias;
    this.chain = chain;
    this.key = key;
  }

  /**
   * Make an entry.
   */
  public static NX509CertificateEntry make(String alias, X509Certificate[] chain, PrivateKey key)
  {
    return new NX509CertificateEntry(alias, chain, key);
  }

  @Override
  public String getAlias() { return alias; }

  @Override
  public X509Certificate[] getCertificateChain() { return chain; }

  @Override
  public PrivateKey getPrivateKey() { return key; }

  private final String alias;
  private final X509Certificate[] chain;
  private final PrivateKey key;
}
