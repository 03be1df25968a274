package com.tridium.rpc;

import java.util.Base64;

/**
 * This class provides a data type to collect the ord representations of a format
 * and a target ord for format resolution. It can help encode and decode these values into base64 for formatted call usage.
 */
public class FormatRpcInfo
{
  private String formatOrd;
  private String targetOrd;

  /**
   * Constructs a new FormatRpcInfo with the given format and target ords
   * @param formatOrd The Format ord in string form.
   * @param targetOrd The Target ord in string form.
   */
  public FormatRpcInfo(String formatOrd, String targetOrd)
  {
    this.formatOrd = formatOrd;
    this.targetOrd = targetOrd;
  }

  /**
   * @return A string representation of the Format ord.
   */
  public String getFormatOrd()
  {
    return this.formatOrd;
  }

  /**
   * @return A string representation of the Target ord.
   */
  public String getTargetOrd()
  {
    return this.targetOrd;
  }

  /**
   * @return A String representation of the FormatRpcInfo's ords.
   */
  @Override
  public String toString()
  {
    // Each ord is Base64 encoded on its own so a ":" inside an ord cannot break the split in
    // decodeFromString. Both parts use the platform's default charset, on both encode and decode.
    return new String(Base64.getEncoder().encode(this.formatOrd.getBytes())) + ":" + new String(Base64.getEncoder().encode(this.targetOrd.getBytes()));
  }

  /**
   * This static method will decode a provided string based on colon separated base64 encoded values into a FormatRpcInfo object.
   * @param s The encoded string representation of a FormatRpcInfo.
   * @return A FormatRpcInfo object generated from the encoded string.
   */
  public static FormatRpcInfo decodeFromString(String s)
  {
    try
    {
      // Standard Base64 never produces ":", so splitting on it yields exactly the two encoded
      // parts.
      String[] parts = s.split(":");
      String formatOrd = new String(Base64.getDecoder().decode(parts[0]));
      String targetOrd = new String(Base64.getDecoder().decode(parts[1]));
      return new FormatRpcInfo(formatOrd, targetOrd);
    }
    catch (Exception e)
    {
      // Any decode failure (null input, a missing part, invalid Base64) becomes this one exception
      // and its cause is not kept.
      throw new IllegalArgumentException("Could not process String to generate FormatRpcInfo");
    }
  }

}
