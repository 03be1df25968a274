package com.tridium.nre.security;

/**
 * Aliased AES bundle: the data elements are the key alias, the hex initialization vector and
 * the hex cipher text.
 */
public final class AliasedAesAlgorithmBundle
  extends EncryptionAlgorithmBundle
{
  private AliasedAesAlgorithmBundle(int keyBits)
  {
    // For example, 256 gives "aliasedaes256.1"; the data elements are the alias, the iv and the
    // cipher text.
    super("aliasedaes" + keyBits + ".1", 3);
  }

  /**
   * Make the bundle for the given key size in bits.
   */
  public static AliasedAesAlgorithmBundle make(int keyBits)
  {
    return new AliasedAesAlgorithmBundle(keyBits);
  }
}
