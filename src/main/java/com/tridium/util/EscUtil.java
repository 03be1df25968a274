package com.tridium.util;

import javax.baja.nre.util.TextUtil;

/**
 * EscUtil utilizes Niagara escape utility in a structured manner.
 * Uses DollarSign($) as escape character.
 */
public abstract class EscUtil
{
  /**
   * EscUtil for slots.
   */
  public static final EscUtil slot = new SlotEsc();

  /**
   * EscUtil for ords.
   */
  public static final EscUtil ord = new OrdEsc();

  /**
   * Test if the specified string is valid.
   * If the string only contains valid characters and escape sequences are
   * of the form $hh or $uhhhh the return true.
   * If the string is a empty or contains invalid characters or invalid
   * escape sequences then return false.
   */
  public boolean isValid(String s)
  {
    // Empty gives false. Each "$" must be followed by two hex digits, or by "u" and four. A
    // truncated sequence, or a char of 128 or more indexing charMap, throws an
    // IndexOutOfBoundsException that is caught below.
    try
    {
      if (s.length() == 0) return false;
      for (int len = s.length(), i=0; i<len; ++i)
      {
        char c = s.charAt(i);
        // The first char must be a start char. For slots, digits and "_" are not, so "1a" escapes
        // to "$31a".
        boolean valid = (i == 0) ? isStart(c) : isPart(c);
        if (!valid)
        {
          if (c != getEscChar()) return false;
          byte[] charMap = getCharMap();
          c = s.charAt(++i);
          if (c != 'u')
          {
            if ((charMap[c] & CM_HEX) == 0) return false;
            c = s.charAt(++i);
            if ((charMap[c] & CM_HEX) == 0) return false;
          }
          else
          {
            c = s.charAt(++i);
            if ((charMap[c] & CM_HEX) == 0) return false;
            c = s.charAt(++i);
            if ((charMap[c] & CM_HEX) == 0) return false;
            c = s.charAt(++i);
            if ((charMap[c] & CM_HEX) == 0) return false;
            c = s.charAt(++i);
            if ((charMap[c] & CM_HEX) == 0) return false;
          }
        }
      }
    }
    catch(IndexOutOfBoundsException e)
    {
      // can occur due to an invalid escape sequence
      return false;
    }
    return true;
  }

  /**
   * Escape the specified string.  If there is no characters within
   * the string that need to be escaped, then the same string is
   * returned.  Otherwise a new escaped string is returned.
   */
  public String escape(String s)
  {
    int len = s.length();
    if (len == 0) return s;

    char[] buf = null;
    int pos = 0;
    // In the worst case every char becomes "$uhhhh", six chars each.
    int maxLen = len*6;

    // check first character
    char c = s.charAt(0);
    if (!isStart(c))
    {
      buf = new char[maxLen];
      pos = escape(getEscChar(), c, buf, pos);
    }

    // check remaining
    for (int i=1; i<len; ++i)
    {
      c = s.charAt(i);
      if (!isPart(c))
      {
        if (buf == null)
        {
          buf = new char[maxLen];
          // The buffer is made and the prefix copied only at the first char needing escape, so an
          // unchanged input returns the same instance.
          s.getChars(0, i, buf, 0);
          pos = i;
        }
        pos = escape(getEscChar(), c, buf, pos);
      }
      else if (buf != null)
      {
        buf[pos++] = c;
      }
    }

    // no escaping was required
    if (buf == null) return s;

    // otherwise return new string
    return new String(buf, 0, pos);
  }

  /**
   * Unescape the specified string.  If there is no escape sequences
   * in the string then the same string is returned.  Otherwise a
   * new unescapes string is returned.
   */
  public String unescape(String s)
  {
    // Output is never longer than the input, so the buffer is sized to it. Sequences are not
    // checked; a truncated one makes charAt throw.
    char[] buf = null;
    int pos = 0;

    int last = s.length();
    for (int i=0; i<last; ++i)
    {
      char c = s.charAt(i);
      if (c == getEscChar())
      {
        // escape sequence
        if (buf == null)
        {
          buf = new char[last];
          s.getChars(0, i, buf, 0);
          pos = i;
        }

        // $hh or $uhhhh sequence
        c = s.charAt(++i);
        if (c != 'u')
        {
          int h = TextUtil.hexCharToInt(c) << 4;
          h |= TextUtil.hexCharToInt(s.charAt(++i));
          // Example: "$41" becomes 'A', and "$u03a9" becomes the char 0x3a9.
          buf[pos++] = (char) h;
        }
        else
        {
          int h = TextUtil.hexCharToInt(s.charAt(++i)) << 12;
          h |= TextUtil.hexCharToInt(s.charAt(++i)) << 8;
          h |= TextUtil.hexCharToInt(s.charAt(++i)) << 4;
          h |= TextUtil.hexCharToInt(s.charAt(++i));
          buf[pos++] = (char) h;
        }
      }
      else if (buf != null)
      {
        buf[pos++] = c;
      }
    }

    // if no escape sequences, then return original string
    if (buf == null) return s;

    // otherwise return new string
    return new String(buf, 0, pos);
  }

  //
  // Predicates
  //

  public abstract boolean isStart(int c);
  public abstract boolean isPart(int c);

  //
  // Internals
  //

  protected char getEscChar() { return '$'; }
  protected byte[] getCharMap() { return charMap; }

  static class SlotEsc extends EscUtil
  {
    @Override
    public boolean isStart(int c) { return (c < CM_LENGTH) && ((charMap[c] & CM_START) != 0); }
    @Override
    public boolean isPart(int c)  { return (c < CM_LENGTH) && ((charMap[c] & CM_PART ) != 0); }
  }

  static class OrdEsc extends EscUtil
  {
    /**
     * Start and part use the same bit: any ASCII char from 0x20 to 0x7f except "$" and "|".
     */
    @Override
    public boolean isStart(int c) { return (c < CM_LENGTH) && ((charMap[c] & CM_ORD) != 0); }
    @Override
    public boolean isPart(int c) { return (c < CM_LENGTH) && ((charMap[c] & CM_ORD) != 0); }
  }

  /**
   * Writes at pos using "$" and returns the next free position. buf needs up to six free chars.
   */
  public static int escape(char c, char[] buf, int pos)
  {
    return escape('$', c, buf, pos);
  }

  /**
   * Hex digits come out lowercase. Examples: 0x0a gives "$0a", 0xe9 gives "$e9", 0x3a9 gives
   * "$u03a9".
   */
  private static int escape(char escChar, char c, char[] buf, int pos)
  {
    // char0 to char255 is $hh, high chars $uhhhh
    String s = Integer.toHexString(c);
    buf[pos++] = escChar;
    if (c < 0x10)
    {
      buf[pos++] = '0';
      buf[pos++] = s.charAt(0);
    }
    else if (c < 0x100)
    {
      buf[pos++] = s.charAt(0);
      buf[pos++] = s.charAt(1);
    }
    else if (c < 0x1000)
    {
      buf[pos++] = 'u';
      buf[pos++] = '0';
      buf[pos++] = s.charAt(0);
      buf[pos++] = s.charAt(1);
      buf[pos++] = s.charAt(2);
    }
    else
    {
      buf[pos++] = 'u';
      buf[pos++] = s.charAt(0);
      buf[pos++] = s.charAt(1);
      buf[pos++] = s.charAt(2);
      buf[pos++] = s.charAt(3);
    }
    return pos;
  }

  /** Main method (do not use, testing only) */
  public static void main(String[] args)
  {
    String s = args[0];
    System.out.println("raw:  " + s);
    System.out.println("slot: " + slot.escape(s) + " [" + slot.isValid(s) + "]");
    System.out.println("ord:  " + ord.escape(s) + " [" + ord.isValid(s) + "]");
  }

  //
  // Char Map
  //

  protected static final int CM_LENGTH = 128;
  protected static final int CM_HEX    =   1;
  protected static final int CM_START  =   2;
  protected static final int CM_PART   =   4;
  private static final int CM_ORD      =   8;

  protected static final byte[] charMap = new byte[CM_LENGTH];

  static
  {
    // a-z A-Z and _
    for (int i=0x61; i<=0x7a; ++i) charMap[i] = (CM_START | CM_PART);
    for (int i=0x41; i<=0x5a; ++i) charMap[i] = (CM_START | CM_PART);
    // "_" may continue a slot name but not start one.
    charMap[0x5f] = CM_PART;

    // 0-9
    for (int i=0x30; i<=0x39; ++i) charMap[i] = (CM_HEX | CM_PART);

    // a-f A-F
    for (int i=0x61; i<=0x66; ++i) charMap[i] |= CM_HEX;
    for (int i=0x41; i<=0x46; ++i) charMap[i] |= CM_HEX;

    // all visible only - excludes $ and | delimiters
    for (int i=0x20; i<0x80; ++i)
    {
      // The range includes space and 0x7f, so both pass unescaped in ords.
      if (i != '$' && i != '|') charMap[i] |= CM_ORD;
    }
  }
}
