package com.tridium.nre.security;

/**
 * Supplies secret bytes, such as an encryption key.
 */
@FunctionalInterface
public interface ISecretBytesSupplier
{
  /**
   * Get the secret bytes.
   */
  SecretBytes get();
}
