package com.tridium.nre.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * LegacyStorageUtil converts values to and from the text form the older file
 * format stores them in: the UTF-8 bytes in Base64.
 */
public final class LegacyStorageUtil
{
  private LegacyStorageUtil()
  {
  }

  /**
   * Encode a value in format version 0, the only version there is.
   */
  public static String encode(String value, int version)
  {
    // Any version other than 0 is refused rather than written in an unknown form.
    if (version != 0) throw new IllegalArgumentException("Unknown storage version: " + version);
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decode a value written by encode.
   */
  public static String decode(String stored)
  {
    // The version is not stored, so decoding assumes version 0. Invalid Base64 throws
    // IllegalArgumentException.
    return new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
  }
}
