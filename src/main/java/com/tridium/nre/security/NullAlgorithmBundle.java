package com.tridium.nre.security;

/**
 * Bundle of the empty password encoding, which carries no data elements.
 */
public final class NullAlgorithmBundle
  extends EncryptionAlgorithmBundle
{
  private NullAlgorithmBundle()
  {
    // 0 is the count of data elements; the one shared instance serves every caller.
    super("null.1", 0);
  }

  /**
   * Get the single instance.
   */
  public static NullAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  private static final NullAlgorithmBundle INSTANCE = new NullAlgorithmBundle();
}
