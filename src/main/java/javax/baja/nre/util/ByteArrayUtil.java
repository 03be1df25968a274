package javax.baja.nre.util;

import java.io.PrintWriter;

/**
 * ByteArrayUtil converts byte arrays to and from hex text.
 */
public final class ByteArrayUtil
{
  private ByteArrayUtil()
  {
  }

  /**
   * The bytes as lower case hex, two digits each; "" for none (null).
   */
  public static String toHexString(byte[] bytes)
  {
    // A null array gives "", the same as an empty one.
    if (bytes == null) return "";
    StringBuilder s = new StringBuilder(bytes.length * 2);
    // The shift keeps b's sign, so the mask is needed. For example, (byte)0xab is -85, -85 >> 4 is
    // -6, and -6 & 0xf is 10, giving 'a'.
    for (byte b : bytes) s.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
    return s.toString();
  }

  /**
   * Parse hex text, two digits a byte, into bytes.
   */
  public static byte[] hexStringToBytes(String hex)
  {
    if (hex.length() % 2 != 0) throw new IllegalArgumentException("Odd length hex: " + hex);
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; ++i)
      bytes[i] = (byte)((TextUtil.hexCharToInt(hex.charAt(2 * i)) << 4) | TextUtil.hexCharToInt(hex.charAt(2 * i + 1)));
    return bytes;
  }

  /**
   * Print length bytes from offset, 16 a line: the offset, the bytes in hex, then
   * the printable ones as text.
   */
  public static void hexDump(PrintWriter out, byte[] bytes, int offset, int length)
  {
    for (int line = 0; line < length; line += 16)
    {
      StringBuilder hex = new StringBuilder();
      StringBuilder text = new StringBuilder();
      for (int i = line; i < line + 16; ++i)
      {
        // Past the end, three spaces stand in for each missing byte so the text column still lines
        // up on the last line.
        if (i >= length) { hex.append("   "); continue; }
        int b = bytes[offset + i] & 0xff;
        hex.append(HEX[b >> 4]).append(HEX[b & 0xf]).append(' ');
        text.append(b >= 0x20 && b < 0x7f ? (char)b : '.');
      }
      out.println(String.format("%04x: ", line) + hex + ' ' + text);
    }
    out.flush();
  }

  private static final char[] HEX = "0123456789abcdef".toCharArray();
}
