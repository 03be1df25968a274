package com.tridium.nre.security.policy;

/**
 * Describes the code source (module) that requests permissions.
 */
public interface ICodeSourceInfo
{
  /**
   * Get the name of the code source, e.g. the module name.
   */
  String getName();

  /**
   * Get the URL of the code source.
   */
  String getUrl();

  /**
   * Return true if the code source's signature was verified. No signature is verified by
   * default, so groups that require one are refused.
   */
  default boolean isSigned()
  {
    // Override only where a signature has actually been verified.
    return false;
  }
}
