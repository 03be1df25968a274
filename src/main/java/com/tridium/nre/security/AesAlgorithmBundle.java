package com.tridium.nre.security;

/**
 * AES bundle: the data elements are the hex initialization vector and the hex cipher text.
 */
public final class AesAlgorithmBundle
  extends EncryptionAlgorithmBundle
{
  private AesAlgorithmBundle(int keyBits)
  {
    // The name carries the key size, so 256 gives "aes256.1". The data elements are the iv and the
    // cipher text.
    super("aes" + keyBits + ".1", 2);
  }

  /**
   * Make the bundle for the given key size in bits.
   */
  public static AesAlgorithmBundle make(int keyBits)
  {
    // A new bundle is made on each call; only getInstance returns a shared one.
    return new AesAlgorithmBundle(keyBits);
  }

  /**
   * Get the AES-256 bundle.
   */
  public static AesAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  private static final AesAlgorithmBundle INSTANCE = make(256);
}
