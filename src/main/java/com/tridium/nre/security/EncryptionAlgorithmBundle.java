/*
 * Abstract base for reversible encryption bundles that adds nothing to the cryptographic bundle it
 * extends.
 */
package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

/**
 * Algorithm bundle of a reversible encryption.
 */
public abstract class EncryptionAlgorithmBundle
  extends CryptographicAlgorithmBundle
{
  /**
   * For example, AesAlgorithmBundle.make(256) passes "aes256.1" and 2.
   */
  protected EncryptionAlgorithmBundle(String algorithmName, int dataElementCount)
  {
    super(algorithmName, dataElementCount);
  }
}
