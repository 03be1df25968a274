package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * TextUtil holds string helpers.
 */
public final class TextUtil
{
  private TextUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Case
////////////////////////////////////////////////////////////////

  /**
   * The string with its first character upper case.
   */
  public static String capitalize(String s)
  {
    if (s.isEmpty() || Character.isUpperCase(s.charAt(0))) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * The string in lower case, independent of the default locale.
   */
  public static String toLowerCase(String s)
  {
    // Locale.ROOT avoids default-locale rules such as the Turkish dotless i.
    return s.toLowerCase(Locale.ROOT);
  }

  /**
   * The string in upper case, independent of the default locale.
   */
  public static String toUpperCase(String s)
  {
    return s.toUpperCase(Locale.ROOT);
  }

  /**
   * A programmatic name made readable: capitalized, with a space before each upper case
   * letter that follows a lower case one, so "maxValue" gives "Max Value".
   */
  public static String toFriendly(String s)
  {
    StringBuilder b = new StringBuilder(s.length() + 4);
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      // A space goes only at a lower-to-upper step, so runs of capitals stay together:
      // "maxHTTPValue" gives "Max HTTPValue".
      if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(s.charAt(i - 1))) b.append(' ');
      b.append(i == 0 ? Character.toUpperCase(c) : c);
    }
    return b.toString();
  }

////////////////////////////////////////////////////////////////
// Text
////////////////////////////////////////////////////////////////

  /**
   * Split at each separator; n separators give n+1 tokens, empty ones included.
   */
  public static String[] split(String s, char separator)
  {
    ArrayList<String> tokens = new ArrayList<>();
    int start = 0;
    // Each pass takes the text up to the next separator, so "a,,b" gives "a", "", "b".
    for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start))
    {
      tokens.add(s.substring(start, i));
      start = i + 1;
    }
    // The rest is always added: "" gives [""], and "a," gives ["a", ""].
    tokens.add(s.substring(start));
    return tokens.toArray(new String[0]);
  }

  /**
   * Replace every occurrence of from with to.
   */
  public static String replace(String s, String from, String to)
  {
    return s.replace(from, to);
  }

  /**
   * A string of n spaces.
   */
  public static String getSpaces(int n)
  {
    return " ".repeat(Math.max(n, 0));
  }

  /**
   * The string padded with spaces on the right to the given width.
   */
  public static String padRight(String s, int width)
  {
    return s + getSpaces(width - s.length());
  }

  /**
   * The class name without its package.
   */
  public static String getClassName(Class<?> cls)
  {
    String name = cls.getName();
    // Only '.' splits, so a nested class keeps "Outer$Inner". A class with no package gives the
    // whole name.
    return name.substring(name.lastIndexOf('.') + 1);
  }

////////////////////////////////////////////////////////////////
// Hex
////////////////////////////////////////////////////////////////

  /**
   * The bytes as lower case hex, two digits each.
   */
  public static String bytesToHexString(byte[] bytes)
  {
    return ByteArrayUtil.toHexString(bytes);
  }

  /**
   * The value of a hex digit of either case.
   */
  public static int hexCharToInt(char c)
  {
    // Limited to ASCII because Character.digit also accepts digits from other scripts; only 0-9,
    // a-f and A-F pass.
    int v = c < 128 ? Character.digit(c, 16) : -1;
    if (v < 0) throw new IllegalArgumentException("Not a hex digit: " + c);
    return v;
  }
}
