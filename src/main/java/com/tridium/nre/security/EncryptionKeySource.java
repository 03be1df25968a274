package com.tridium.nre.security;

/**
 * Where a reversible password encoder takes its key from.
 */
public enum EncryptionKeySource
{
  /** the station key ring */
  keyring,
  /** a key supplied by the caller */
  external,
  /** no station key is used */
  none
}
