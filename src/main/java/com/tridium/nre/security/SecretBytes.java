package com.tridium.nre.security;

import java.util.Arrays;

/**
 * SecretBytes holds secret bytes and zeroes them when closed.
 */
public final class SecretBytes
  implements AutoCloseable
{
  /**
   * Wrap the given array; it is zeroed when this is closed.
   */
  public SecretBytes(byte[] bytes)
  {
    // The array is not copied: the caller's own array is the one that close zeroes.
    this.bytes = bytes;
  }

  /**
   * Get the bytes held.
   */
  public byte[] get()
  {
    return bytes;
  }

  /**
   * Return an independent copy.
   */
  public SecretBytes newCopy()
  {
    // The copy has its own array, so closing one leaves the other intact.
    return new SecretBytes(bytes.clone());
  }

  /**
   * Zero the bytes.
   */
  @Override
  public void close()
  {
    Arrays.fill(bytes, (byte)0);
  }

  private final byte[] bytes;
}
