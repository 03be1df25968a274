package javax.baja.virtual;

import com.tridium.util.EscUtil;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.naming.SyntaxException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.IllegalNameException;

/**
 * VirtualPath is used to reference virtual slots on a virtual component tree.
 *
 */
public final class VirtualPath extends SlotPath
{

  /**
   * Constructor with specified scheme and body.
   */
  public VirtualPath(String scheme, String body)
    throws SyntaxException
  {
    super(scheme, body);
  }

  /**
   * Constructor with specified scheme and names array.
   */
  public VirtualPath(String scheme, String[] names)
    throws SyntaxException
  {
    super(scheme, names);
  }

  /**
   * Constructor for scheme "virtual".
   */
  public VirtualPath(String body)
    throws SyntaxException
  {
    // The scheme is fixed to "virtual".
    super("virtual", body);
  }

  /**
   * Converts a <code>SlotPath</code> into a <code>VirtualPath</code>,
   * converting each escaped SlotPathName into VirtualPathName form
   * (see <code>toVirtualPathName()</code>). Absolute paths keep their names,
   * relative paths keep their backup depth.
   *
   * This should only be called on slot paths targeted at Virtual components.
   */
  public static VirtualPath convertFromSlotPath(SlotPath slotPath)
  {
    String[] escapedNames = slotPath.getNames();
    int len = escapedNames.length;
    String[] unescapedNames = new String[len];
    for (int i = 0; i < len; ++i)
      unescapedNames[i] = toVirtualPathName(escapedNames[i]);

    // Absolute paths are built straight from the converted names.
    if (slotPath.isAbsolute())
      return new VirtualPath("virtual", unescapedNames);
    
    // Relative paths are rebuilt as text, so the backup depth survives as leading "../" segments.
    int backup = slotPath.getBackupDepth();
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < backup; ++i)
      sb.append("../");
    
    for (int i = 0; i < len; ++i)
    {
      if (i != 0)
        sb.append('/');
      
      sb.append(unescapedNames[i]);
    }

    return new VirtualPath(sb.toString());
  }

  @Override
  protected SlotPath makeSlotPath(String scheme, String body)
  {
    // This makes derived paths stay VirtualPath instances.
    return new VirtualPath(scheme, body);
  }

  @Override
  public OrdQuery makePath(String body)
  {
    return new VirtualPath(body);
  }

  @Override
  protected boolean isValidPathName(String name)
  {
    // The virtual name rules replace the SlotPath name rules.
    return isValidName(name);
  }

  @Override
  public String toDisplayString()
  {
    // The body is shown as it is, with no unescaping.
    return getBody();
  }

  /**
   * Tests whether or not the specified name is a valid
   * name. A valid name is a String of 1 or more chars and
   * may contain any char except ':', '|', '/', and '$'.
   */
  public static boolean isValidName(String name)
  {
    // A null or empty name is never valid.
    if (name == null)
      return false;

    // atleast one char
    int len = name.length();
    if (len < 1) return false;

    // validate allowed Name syntax
    for(int i=0; i < len; ++i)
      switch (name.charAt(i))
      {
        case '/':
        case '|':
        case ':':
        case '$':
          return false;
      }

    return true;
  }

  /**
   * Verify the specified name is valid. See rules above.
   */
  public static void verifyValidName(String name)
  {
    if (!isValidName(name))
    {
      // This throws for null, empty, or any name containing ':', '|', '/' or '$'.
      throw new IllegalNameException("baja", "IllegalNameException.name", new Object[] { name });
    }
  }

  public static String escape(String s)
  {
    // This always throws. Use toVirtualPathName for conversion.
    throw new UnsupportedOperationException("escape() not implemented for VirtualPath. Use toVirtualPathName() instead.");
  }

  public static String unescape(String s)
  {
    // This always throws. Use toSlotPathName for conversion.
    throw new UnsupportedOperationException("unescape() not implemented for VirtualPath. Use toSlotPathName() instead.");
  }
  
  /**
   * Convert SlotPath Names from an escaped form
   * into a character sequence that is compliant with
   * VirtualPathName Syntax. Escaped '$', '/', '|', ':' and '~'
   * are kept escaped in '~' form, other escapes are decoded.
   *
   * See VirtualPath.isValidName().
   *
   * <pre>
   * Examples:
   *   Foo$2fBar      Foo~2fBar
   *   Foo$40Bar      Foo@Bar
   * </pre>
   */
  public static String toVirtualPathName(String slotPathName)
  {
    char[] buf = null;
    int pos = 0;
    int len = slotPathName.length();
    for(int i=0; i<len; ++i)
    {
      char c = slotPathName.charAt(i);
      if (c == '$')
      {
        if (buf == null)
        {
          // A buffer of the input length is enough, because every escape ("$xx" or "$uxxxx") is
          // replaced by at most three chars.
          buf = new char[len];
          // The buffer is created only at the first '$'. The plain prefix before it is copied in
          // at that point.
          slotPathName.getChars(0, i, buf, 0);
          pos = i;
        }
        // After '$' comes either 'u' plus four hex digits, or two hex digits. If the name ends
        // early, charAt throws StringIndexOutOfBoundsException.
        char next = slotPathName.charAt(++i);
        if (next != 'u')
        {
          char next2 = slotPathName.charAt(++i);
          // Two hex digits give one char. For example "$2f" decodes to '/', which is written back
          // as "~2f", while "$40" decodes to '@' and is written as-is.
          char unescapedChar = (char)((TextUtil.hexCharToInt(next) << 4) | TextUtil.hexCharToInt(next2));
          switch (unescapedChar)
          {
            case '$':
            case '/':
            case '|':
            case ':':
            case '~':
              // VirtualPathName wants these to be escaped in ~ form
              // other characters should use their unescaped form
              buf[pos++] = '~';
              buf[pos++] = next;
              buf[pos++] = next2;
              break;
            default:
              buf[pos++] = unescapedChar;
          }
        }
        else
        {
          buf[pos++] =
            (char)((TextUtil.hexCharToInt(slotPathName.charAt(++i))<<12) |
               (TextUtil.hexCharToInt(slotPathName.charAt(++i))<<8) |
                   (TextUtil.hexCharToInt(slotPathName.charAt(++i))<<4) |
                (TextUtil.hexCharToInt(slotPathName.charAt(++i))));
        }
      }
      else
      {
        if (buf != null) buf[pos++] = c;
      }
    }
    // A name with no '$' is returned as the same instance.
    return buf == null ? slotPathName : new String(buf, 0, pos);
  }

  /**
   * Converts a VirtualPath name into an escaped form that is
   * valid for SlotPathNames. '~' sequences encoding '$', '/', '|',
   * ':' or '~' are decoded first; every character that is not
   * legal in a SlotPathName is then escaped.
   */
  public static String toSlotPathName(String virtualPathName)
  {
    int len = virtualPathName.length();

    if(len == 0)
      return virtualPathName;
    
    char[] buf = null;
    int pos = 0;
    // This leaves room for every char to grow to six, the length of a "$uxxxx" escape.
    int maxLen = len * 6;
    char c = virtualPathName.charAt(0);
    int offset = 0;

    // handle start case
    if (c == '~')
    {
      // If the hex digits are missing or bad, the exception is swallowed and unescapedChar stays
      // 0. That falls to default, so the '~' is kept as a literal char.
      char unescapedChar = 0;
      try
      {
        ++offset;
        unescapedChar = (char)((TextUtil.hexCharToInt(virtualPathName.charAt(offset)) << 4) | TextUtil.hexCharToInt(virtualPathName.charAt(++offset)));
      }
      catch (Exception ex) {}
      
      switch (unescapedChar)
      {
        case '$':
        case '/':
        case '|':
        case ':':
        case '~':
          // The decoded char replaces c. The loop then starts after the two digits, because offset
          // now points at the second one.
          c = unescapedChar;
          buf = new char[maxLen];
          break;
        default:
          // not a valid case.  use default behavior.
          offset = 0;
      }
    }

    // The first char is checked with the start rule and the rest with the part rule, so a leading
    // char may be escaped even where the same char later would not be.
    if (!EscUtil.slot.isStart(c))
    {
      if (buf == null) buf = new char[maxLen];
      pos = EscUtil.escape(c, buf, pos);
    }
    else
    {
      if (buf != null) buf[pos++] = c;            
    }

    // This loop starts after any leading "~xx" that was consumed above.
    for(int i = 1 + offset; i < len; i++)
    {
      c = virtualPathName.charAt(i);
      
      if (c == '~')
      {
        char unescapedChar = 0;
        // idx is used so that i advances only when the sequence is one of the five encoded chars.
        // Any other '~' is handled as an ordinary char.
        int idx = i;
        try
        {
          ++idx;
          unescapedChar = (char)((TextUtil.hexCharToInt(virtualPathName.charAt(idx)) << 4) | TextUtil.hexCharToInt(virtualPathName.charAt(++idx)));
        }
        catch (Exception ex) {}
        
        switch (unescapedChar)
        {
          case '$':
          case '/':
          case '|':
          case ':':
          case '~':
            c = unescapedChar;
            if (buf == null)
            {
              buf = new char[maxLen];
              // The untouched prefix is copied only once, the first time a change is needed.
              virtualPathName.getChars(0, i, buf, 0);
              pos = i;
            }
            // skip the two hex digits of the escape sequence
            i += 2;
        }
      }        

      if (EscUtil.slot.isPart(c))
      {
        if (buf != null) buf[pos++] = c;            
      }
      else 
      {
        if (buf == null) 
        {
          buf = new char[maxLen];
          virtualPathName.getChars(0, i, buf, 0);
          pos = i;
        }
        pos = EscUtil.escape(c, buf, pos);
      }

    }

    // If nothing needed decoding or escaping, the input instance is returned.
    return buf == null ? virtualPathName : new String(buf, 0, pos);
  }

  /////////////////////////////////////////////////////////////////
  // Constants
  /////////////////////////////////////////////////////////////////

  private final static char ESCAPE_CHAR = '~';

}
