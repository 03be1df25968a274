package com.tridium.nre.security;

/**
 * Gives access to the runtime's security material.
 */
public interface ISecurityInfoProvider
{
  /**
   * Get the key ring.
   */
  KeyRing getKeyRing();
}
