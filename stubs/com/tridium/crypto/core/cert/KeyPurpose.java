// Stand-in for the crypto core module's key purpose: the extended key usages a certificate
// is issued for.
package com.tridium.crypto.core.cert;

import javax.baja.nre.security.IKeyPurpose;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * The extended key usages of a certificate.
 */
public final class KeyPurpose
  implements IKeyPurpose
{
  /**
   * Constructor.
   */
  public KeyPurpose(KeyPurposeId... purposes)
  {
    this.purposes = purposes.clone();
  }

  /**
   * Get the extended key usages.
   */
  public KeyPurposeId[] getPurposes()
  {
    return purposes.clone();
  }

  private final KeyPurposeId[] purposes;
}
