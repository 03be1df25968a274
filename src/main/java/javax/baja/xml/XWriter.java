package javax.baja.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * XWriter writes XML text as UTF-8 with chainable write methods.
 */
public class XWriter
  extends PrintWriter
{
  /**
   * Write UTF-8 to the given stream.
   */
  public XWriter(OutputStream out)
  {
    // Bytes are always UTF-8, the encoding that prolog declares.
    this(new OutputStreamWriter(out, StandardCharsets.UTF_8));
  }

  /**
   * Write to the given writer.
   */
  public XWriter(Writer out)
  {
    super(out);
  }

  /**
   * Write a string as is.
   */
  public XWriter w(Object s)
  {
    // String.valueOf writes a null argument as the text "null".
    write(String.valueOf(s));
    return this;
  }

  /**
   * Write a character as is.
   */
  public XWriter w(char c)
  {
    write(c);
    return this;
  }

  /**
   * Write a line break.
   */
  public XWriter nl()
  {
    write('\n');
    return this;
  }

  /**
   * Write the given number of spaces.
   */
  public XWriter indent(int n)
  {
    for (int i = 0; i < n; ++i) write(' ');
    return this;
  }

  /**
   * Write name="value" with the value escaped.
   */
  public XWriter attr(String name, String value)
  {
    // Only the value is escaped; the name is written as given.
    w(name).w('=').w('"');
    safe(value, true);
    return w('"');
  }

  /**
   * Write the XML declaration.
   */
  public XWriter prolog()
  {
    return w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").nl();
  }

  /**
   * Write a string with the XML special characters escaped;
   * in attribute values quotes and line breaks are escaped too.
   */
  public XWriter safe(String s, boolean attr)
  {
    // Work is per UTF-16 char, so both halves of a surrogate pair are at least 0xD800 and pass
    // through default unchanged; a null string throws NullPointerException.
    for (int i = 0, n = s.length(); i < n; ++i)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<': write("&lt;"); break;
        case '>': write("&gt;"); break;
        case '&': write("&amp;"); break;
        case '"': if (attr) write("&quot;"); else write(c); break;
        case '\n': case '\r': case '\t':
          // An XML parser turns a raw newline, return or tab in an attribute value into a space,
          // so these go out as references, e.g. '\n' as &#xa;.
          if (attr) write("&#x" + Integer.toHexString(c) + ";"); else write(c);
          break;
        default:
          // Other chars below 0x20 become references in text and attributes alike, e.g. 0x01 as
          // &#x1;.
          if (c < 0x20) write("&#x" + Integer.toHexString(c) + ";");
          else write(c);
      }
    }
    return this;
  }
}
