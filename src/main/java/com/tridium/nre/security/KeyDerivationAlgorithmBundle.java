package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

/**
 * Algorithm bundle of a one-way key derivation.
 */
public abstract class KeyDerivationAlgorithmBundle
  extends CryptographicAlgorithmBundle
{
  protected KeyDerivationAlgorithmBundle(String algorithmName, int dataElementCount, int keyLength)
  {
    super(algorithmName, dataElementCount);
    // This is in bytes; Pbkdf2 multiplies it by 8 for the bit length that PBEKeySpec expects.
    this.keyLength = keyLength;
  }

  /**
   * Get the derived key length in bytes.
   */
  public int getKeyLength()
  {
    return keyLength;
  }

  private final int keyLength;
}
