package javax.baja.io;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * HtmlWriter writes HTML text with chainable write methods.
 */
public class HtmlWriter
  extends PrintWriter
{
  public HtmlWriter(Writer out)
  {
    super(out);
  }

  /** Write text as is. */
  public HtmlWriter w(Object s)
  {
    // String.valueOf writes "null" for a null argument instead of throwing.
    write(String.valueOf(s));
    return this;
  }

  /** Write text with the HTML special characters escaped. */
  public HtmlWriter safe(Object s)
  {
    String str = String.valueOf(s);
    // Single quotes are left as they are, so escaped text belongs in element text or in
    // double-quoted attributes.
    for (int i = 0; i < str.length(); ++i)
    {
      char c = str.charAt(i);
      switch (c)
      {
        case '<': write("&lt;"); break;
        case '>': write("&gt;"); break;
        case '&': write("&amp;"); break;
        case '"': write("&quot;"); break;
        default: write(c);
      }
    }
    return this;
  }

  /** Write a link to href with the given text. */
  public HtmlWriter a(String href, String text)
  {
    // Both the href and the link text are escaped.
    return w("<a href=\"").safe(href).w("\">").safe(text).w("</a>");
  }
}
