package com.tridium.nre.security;

/**
 * Decrypts AES cipher text with the given initialization vector.
 */
@FunctionalInterface
public interface AESDecryptFunction
{
  /**
   * Decrypt the cipher text.
   */
  SecretBytes decrypt(byte[] cipher, byte[] iv)
    throws Exception;
}
