package com.tridium.nre.security;

/**
 * PBEValidator holds a password-based key derivation result, in the encoded form of its
 * algorithm bundle (e.g. "[pbkdf2hmacsha256.1]=salt:iterations:key"), against which passwords
 * are validated.
 */
public final class PBEValidator
{
  /**
   * Constructor.
   */
  public PBEValidator(String encodedValue)
  {
    // Kept exactly as given and not parsed, so a malformed encoding is not detected here.
    this.encodedValue = encodedValue;
  }

  /**
   * Get the encoded value.
   */
  public String getEncodedValue()
  {
    return encodedValue;
  }

  private final String encodedValue;
}
