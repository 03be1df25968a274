// Stand-in for the crypto core module's algorithm bundle base class: names an algorithm and
// writes its data elements as "[name]=e1:e2:...".
package com.tridium.crypto.core.bundle;

/**
 * An algorithm name plus a fixed number of data elements, encoded as text.
 */
public abstract class CryptographicAlgorithmBundle
{
  protected CryptographicAlgorithmBundle(String algorithmName, int dataElementCount)
  {
    this.algorithmName = algorithmName;
    this.dataElementCount = dataElementCount;
  }

  /**
   * Get the algorithm name, e.g. "aes256.1".
   */
  public String getAlgorithmName()
  {
    return algorithmName;
  }

  /**
   * Get the number of data elements in an encoded value.
   */
  public int getDataElementCount()
  {
    return dataElementCount;
  }

  /**
   * Encode the data elements behind the bracketed algorithm name.
   */
  public String encode(String[] data)
  {
    return "[" + algorithmName + "]=" + (data == null ? "" : String.join(":", data));
  }

  /**
   * Decode an encoded value into its data elements.
   *
   * @throws IllegalArgumentException if the value is not of this algorithm or has the wrong
   *   number of elements
   */
  public String[] decode(String value)
  {
    String prefix = "[" + algorithmName + "]=";
    if (value == null || !value.startsWith(prefix))
      throw new IllegalArgumentException("not " + algorithmName);
    String body = value.substring(prefix.length());
    String[] data = dataElementCount == 0 ? new String[0] : body.split(":", -1);
    if (data.length != dataElementCount || (dataElementCount == 0 && !body.isEmpty()))
      throw new IllegalArgumentException("invalid " + algorithmName + " data");
    return data;
  }

  /**
   * Extract the algorithm name of a value starting with "[name]", or null if there is none.
   */
  public static String extractName(String value)
  {
    int end = value.indexOf(']');
    if (!value.startsWith("[") || end < 0) return null;
    return value.substring(1, end);
  }

  private final String algorithmName;
  private final int dataElementCount;
}
