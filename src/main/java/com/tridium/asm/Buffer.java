package com.tridium.asm;

/**
 * Buffer is a growable array of bytes, written big-endian as class files are.
 */
public class Buffer
{
  /**
   * Append one byte and return the offset it was written at.
   */
  public int u1(int v)
  {
    // Doubles when full; it starts at 64, so the size is never 0.
    if (count == bytes.length) bytes = java.util.Arrays.copyOf(bytes, count * 2);
    // Only the low 8 bits are kept.
    bytes[count] = (byte)v;
    // The offset lets a caller patch the value later with u4(pos, v).
    return count++;
  }

  /**
   * Append two bytes and return the offset they start at.
   */
  public int u2(int v)
  {
    int pos = u1(v >> 8);
    u1(v);
    return pos;
  }

  /**
   * Append four bytes and return the offset they start at.
   */
  public int u4(int v)
  {
    int pos = u2(v >> 16);
    u2(v);
    return pos;
  }

  /**
   * Overwrite the four bytes at pos.
   */
  public void u4(int pos, int v)
  {
    for (int i = 0; i < 4; ++i) bytes[pos + i] = (byte)(v >> (24 - 8 * i));
  }

  void append(byte[] b, int len)
  {
    for (int i = 0; i < len; ++i) u1(b[i]);
  }

  int s2(int pos)
  {
    // The cast sign-extends, as branch offsets need.
    return (short)(((bytes[pos] & 0xff) << 8) | (bytes[pos + 1] & 0xff));
  }

  int s4(int pos)
  {
    // The low half is masked, so its sign does not spread into the high half.
    return (s2(pos) << 16) | (s2(pos + 2) & 0xffff);
  }

  /** The bytes; only the first count are used. */
  public byte[] bytes = new byte[64];
  /** The number of bytes written. */
  public int count;
}
