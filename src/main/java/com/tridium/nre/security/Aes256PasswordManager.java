package com.tridium.nre.security;

import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts passwords with AES-256 in CBC mode, either with a given key or with
 * the key ring key of an alias.
 */
public final class Aes256PasswordManager
{
  private Aes256PasswordManager(KeyRing keyRing, String alias)
  {
    this.keyRing = keyRing;
    this.alias = alias;
  }

  /**
   * Get the manager that uses the key ring key of the alias.
   */
  public static Aes256PasswordManager getManager(KeyRing keyRing, String alias)
  {
    // A new manager is made each call. The key is fetched from the key ring at every use, never
    // cached here.
    return new Aes256PasswordManager(keyRing, alias);
  }

  /**
   * Encrypt with the given key.
   */
  public static byte[] encrypt(byte[] data, byte[] iv, byte[] key)
    throws GeneralSecurityException
  {
    return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
  }

  /**
   * Decrypt with the given key.
   */
  public static SecretBytes decryptSecret(byte[] key, byte[] cipher, byte[] iv)
    throws GeneralSecurityException
  {
    return new SecretBytes(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(cipher));
  }

  /**
   * Decrypt with the old key and encrypt again with the new key, with the same iv.
   */
  public static byte[] transcode(byte[] cipher, byte[] iv, byte[] oldKey, byte[] newKey)
    throws GeneralSecurityException
  {
    // The plain text is closed even when encryption with the new key throws.
    try (SecretBytes plain = decryptSecret(oldKey, cipher, iv))
    {
      // The same iv is reused, so the iv already stored stays valid for the new cipher text.
      return encrypt(plain.get(), iv, newKey);
    }
  }

  /**
   * Encrypt with the key ring key.
   */
  public byte[] encrypt(byte[] data, byte[] iv)
    throws Exception
  {
    // The key ring key is closed as soon as it has been used.
    try (SecretBytes key = keyRing.getKey(alias))
    {
      return encrypt(data, iv, key.get());
    }
  }

  /**
   * Decrypt hex cipher text and iv with the key ring key.
   */
  public SecretBytes decryptSecret(String cipher, String iv)
    throws Exception
  {
    try (SecretBytes key = keyRing.getKey(alias))
    {
      // parseHex throws IllegalArgumentException for an odd length or for characters that are not
      // hex.
      return decryptSecret(key.get(), HexFormat.of().parseHex(cipher), HexFormat.of().parseHex(iv));
    }
  }

  /**
   * Move cipher text from the key ring key to the given key.
   */
  public byte[] transcodeFromKeyring(byte[] cipher, byte[] iv, byte[] newKey)
    throws Exception
  {
    try (SecretBytes key = keyRing.getKey(alias))
    {
      return transcode(cipher, iv, key.get(), newKey);
    }
  }

  /**
   * Move cipher text from the given key to the key ring key.
   */
  public byte[] transcodeToKeyring(byte[] cipher, byte[] iv, byte[] oldKey)
    throws Exception
  {
    try (SecretBytes key = keyRing.getKey(alias))
    {
      return transcode(cipher, iv, oldKey, key.get());
    }
  }

  private static Cipher cipher(int mode, byte[] key, byte[] iv)
    throws GeneralSecurityException
  {
    // PKCS5 padding rounds up to the next 16-byte block: 20 bytes become 32, and 16 bytes also
    // become 32.
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The key must be 16, 24 or 32 bytes and the iv 16 bytes; otherwise init throws.
    c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c;
  }

  private final KeyRing keyRing;
  private final String alias;
}
