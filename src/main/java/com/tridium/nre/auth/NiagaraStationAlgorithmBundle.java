package com.tridium.nre.auth;

import com.tridium.nre.security.KeyDerivationAlgorithmBundle;

/**
 * PBKDF2 with HMAC-SHA256 bundle for station passwords: the data elements are the hex salt, the
 * iteration count and the hex derived key of 32 bytes.
 */
public final class NiagaraStationAlgorithmBundle
  extends KeyDerivationAlgorithmBundle
{
  private NiagaraStationAlgorithmBundle()
  {
    // There are three data elements: salt, iteration count and derived key. The key is 32 bytes,
    // which is 256 bits.
    super("pbkdf2hmacsha256.1", 3, 32);
  }

  /**
   * Get the single instance.
   */
  public static NiagaraStationAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  private static final NiagaraStationAlgorithmBundle INSTANCE = new NiagaraStationAlgorithmBundle();
}
