package com.tridium.nre.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * SecretChars holds secret characters and zeroes them when closed.
 */
public final class SecretChars
  implements AutoCloseable
{
  private SecretChars(char[] chars)
  {
    this.chars = chars;
  }

  /**
   * Copy the characters of a string.
   */
  public static SecretChars fromString(String s)
  {
    // A String cannot be zeroed, so s stays in memory; close clears only this copy.
    return new SecretChars(s.toCharArray());
  }

  /**
   * Decode secret bytes with the given charset.
   *
   * @param closeSource if true the source bytes are zeroed afterwards
   */
  public static SecretChars fromSecretBytes(SecretBytes bytes, Charset charset, boolean closeSource)
  {
    CharBuffer buf = charset.decode(ByteBuffer.wrap(bytes.get()));
    // The decoder's backing array can be longer than its content, so only position to limit is
    // copied.
    char[] chars = Arrays.copyOfRange(buf.array(), buf.position(), buf.limit());
    // Zero the whole decoder array, which also held the secret, before it is dropped.
    Arrays.fill(buf.array(), '\0');
    // The source is closed only after decoding is done with its bytes.
    if (closeSource) bytes.close();
    return new SecretChars(chars);
  }

  /**
   * Get the characters held.
   */
  public char[] get()
  {
    return chars;
  }

  /**
   * Encode these characters with the given charset.
   *
   * @param closeThis if true these characters are zeroed afterwards
   */
  public SecretBytes asSecretBytes(Charset charset, boolean closeThis)
  {
    ByteBuffer buf = charset.encode(CharBuffer.wrap(chars));
    // Same rule as decoding: copy only position to limit, then zero the encoder's array.
    byte[] bytes = Arrays.copyOfRange(buf.array(), buf.position(), buf.limit());
    Arrays.fill(buf.array(), (byte)0);
    // Closing this happens after encoding, so the returned bytes are complete.
    if (closeThis) close();
    return new SecretBytes(bytes);
  }

  /**
   * Zero the characters.
   */
  @Override
  public void close()
  {
    Arrays.fill(chars, '\0');
  }

  private final char[] chars;
}
