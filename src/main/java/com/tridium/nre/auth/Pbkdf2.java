package com.tridium.nre.auth;

import com.tridium.nre.security.KeyDerivationAlgorithmBundle;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives keys from passwords with PBKDF2 and HMAC-SHA256.
 */
public final class Pbkdf2
{
  private Pbkdf2()
  {
  }

  /**
   * Derive a key of the bundle's key length.
   */
  public static byte[] deriveKey(byte[] salt, int iterationCount, char[] password, KeyDerivationAlgorithmBundle bundle)
    throws GeneralSecurityException
  {
    // PBEKeySpec takes the key length in bits, so a bundle key length of 32 bytes asks for 256
    // bits.
    PBEKeySpec spec = new PBEKeySpec(password, salt, iterationCount, bundle.getKeyLength() * 8);
    try
    {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
    finally
    {
      // This clears the spec's own copy of the password, even when derivation throws. The caller's
      // array is left as it is.
      spec.clearPassword();
    }
  }

  /**
   * Derive a key of the bundle's key length.
   */
  public static byte[] deriveKey(byte[] salt, int iterationCount, String password, KeyDerivationAlgorithmBundle bundle)
    throws GeneralSecurityException
  {
    return deriveKey(salt, iterationCount, password.toCharArray(), bundle);
  }
}
