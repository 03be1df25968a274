package javax.baja.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * XParser reads XML either as a whole tree with parse() or one event
 * at a time with next().  Whitespace-only text is skipped.  Several
 * top level elements may follow each other in one stream.
 */
public class XParser
  implements AutoCloseable
{
  /**
   * Before the first next(), type is 0, which matches none of these.
   */
  public static final int EOF        = -1;
  public static final int ELEM_START = 1;
  public static final int ELEM_END   = 2;
  public static final int TEXT       = 3;

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /** Parse UTF-8 from a stream. */
  public static XParser make(InputStream in)
  {
    // Always decoded as UTF-8. The XML declaration is skipped and its encoding is not read.
    return new XParser(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  /** Parse UTF-8 from a file. */
  public static XParser make(File file)
    throws IOException
  {
    // The stream opened here is closed by close(), or by parse() when asked.
    return make(new FileInputStream(file));
  }

  /** Parse a string. */
  public static XParser make(String xml)
  {
    return new XParser(new StringReader(xml));
  }

  /** Parse from a reader. */
  public XParser(Reader in)
  {
    // A BufferedReader is needed for the mark and reset in peekFor.
    this.in = new BufferedReader(in);
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  /**
   * Parse the next element with all its content and close the input.
   */
  public XElem parse()
    throws IOException
  {
    return parse(true);
  }

  /**
   * Parse the next element with all its content; close the input if asked.
   */
  public XElem parse(boolean close)
    throws IOException
  {
    try
    {
      // If the parser already sits on a start event, that element is taken. Otherwise text,
      // comments and end events are skipped up to the next start.
      while (type != ELEM_START)
        if (next() == EOF) throw err("Expected element");
      XElem root = elem();
      // The root's end event is the one seen at this same depth, because the stack pops only on
      // the following next().
      int d = depth();
      List<XElem> open = new ArrayList<>();
      open.add(root);
      while (true)
      {
        int t = next();
        if (t == EOF) throw err("Unexpected end of input");
        XElem top = open.get(open.size() - 1);
        // elem() gives the same new element for both calls. An end event deeper than the root pops
        // the innermost open element.
        if (t == ELEM_START) { top.addContent(elem()); open.add(elem()); }
        else if (t == TEXT) top.addContent(text());
        else if (depth() == d) return root;
        else open.remove(open.size() - 1);
      }
    }
    finally
    {
      // Runs on error too, so the input is closed whenever close is true.
      if (close) close();
    }
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Advance to the next event: ELEM_START, ELEM_END, TEXT or EOF.
   */
  public int next()
    throws IOException
  {
    // The pop is put off until now so elem() and depth() still show the closed element during its
    // end event.
    if (type == ELEM_END) stack.remove(stack.size() - 1);
    text = null;
    // A self-closing tag gives its end event here without reading more input.
    if (emptyEnd) { emptyEnd = false; return type = ELEM_END; }
    while (true)
    {
      int c = read();
      if (c < 0)
      {
        // End of input is accepted only when no element is open.
        if (!stack.isEmpty()) throw err("Unexpected end of input");
        return type = EOF;
      }
      if (c != '<')
      {
        String s = readText(c);
        // Whitespace-only text is skipped; CDATA text at 1136 is not.
        if (s.trim().isEmpty()) continue;
        text = new XText(s);
        return type = TEXT;
      }
      c = read();
      // Skips processing instructions, including the XML declaration.
      if (c == '?') { skipTo("?>"); continue; }
      if (c == '!')
      {
        if (peekFor("--")) { skipTo("-->"); continue; }
        if (peekFor("[CDATA["))
        {
          StringBuilder s = new StringBuilder();
          while (!endsWith(s, "]]>")) s.append(must());
          // Drops the closing "]]>". Entities inside CDATA are kept as written.
          text = new XText(s.substring(0, s.length() - 3));
          return type = TEXT;
        }
        // Any other "<!" is taken as a doctype.
        skipDoctype();
        continue;
      }
      if (c == '/')
      {
        String name = readName(read());
        int e = skipSpace(read());
        if (e != '>') throw err("Expected '>'");
        // The end tag must match the qname of the innermost open element exactly, prefix included.
        if (stack.isEmpty() || !elem().qname.equals(name))
          throw err("Unexpected end tag </" + name + ">");
        return type = ELEM_END;
      }
      return startElem(c);
    }
  }

  /** Get the element of the current start or end event. */
  public XElem elem()
  {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  /** Get the text of the current TEXT event, or null. */
  public XText text()
  {
    return text;
  }

  /** Get the type of the current event. */
  public int type()
  {
    return type;
  }

  /**
   * Get the number of open elements, counting the current
   * element on its start and end event.
   */
  public int depth()
  {
    return stack.size();
  }

  /**
   * Advance until the end event of the element open at the given depth.
   */
  public void skip(int depth)
    throws IOException
  {
    while (!(type == ELEM_END && depth() == depth))
      if (next() == EOF) throw err("Unexpected end of input");
  }

  /** Get the current line, starting at 1. */
  public int line()
  {
    return line;
  }

  /** Make an exception for the current line. */
  public XException err(String msg)
  {
    return new XException(msg, this);
  }

  /** Make an exception with a cause for the current line. */
  public XException err(String msg, Throwable cause)
  {
    return new XException(msg, this, cause);
  }

  /** Close the input. */
  public void close()
  {
    try { in.close(); } catch (IOException e) { }
  }

////////////////////////////////////////////////////////////////
// Lexing
////////////////////////////////////////////////////////////////

  private int startElem(int c)
    throws IOException
  {
    XElem elem = new XElem(readName(c));
    // Records the line where the start tag's name was read.
    elem.line = line;
    stack.add(elem);
    while (true)
    {
      c = skipSpace(read());
      if (c == '>') return type = ELEM_START;
      if (c == '/')
      {
        if (read() != '>') throw err("Expected '>'");
        // The element stays on the stack, and the next call to next() reports its end.
        emptyEnd = true;
        return type = ELEM_START;
      }
      String name = readName(c);
      if (skipSpace(read()) != '=') throw err("Expected '=' after " + name);
      int q = skipSpace(read());
      if (q != '"' && q != '\'') throw err("Expected quote for " + name);
      StringBuilder v = new StringBuilder();
      // The value ends only at the same kind of quote, so the other kind may appear inside.
      for (c = must(); c != q; c = must())
        if (c == '&') v.append(entity()); else v.append((char)c);
      elem.addAttr(name, v.toString());
    }
  }

  private String readText(int c)
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    while (c >= 0 && c != '<')
    {
      if (c == '&') s.append(entity()); else s.append((char)c);
      c = read();
    }
    // Pushed back so next() sees the '<' and reads the tag.
    if (c == '<') unread(c);
    return s.toString();
  }

  private String entity()
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    // Reads up to ';'. End of input first throws.
    for (int c = must(); c != ';'; c = must()) s.append((char)c);
    String e = s.toString();
    switch (e)
    {
      case "lt": return "<";
      case "gt": return ">";
      case "amp": return "&";
      case "quot": return "\"";
      case "apos": return "'";
    }
    try
    {
      // Numeric references in hex or decimal, so "&#x41;" and "&#65;" both give "A".
      if (e.startsWith("#x")) return new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
      if (e.startsWith("#")) return new String(Character.toChars(Integer.parseInt(e.substring(1))));
    }
    catch (NumberFormatException ex) { }
    throw err("Unknown entity &" + e + ";");
  }

  private String readName(int c)
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    // A name ends at whitespace, '=', '/', '>' or a quote.
    while (c >= 0 && !Character.isWhitespace(c) && "=/>'\"".indexOf(c) < 0)
    {
      s.append((char)c);
      c = read();
    }
    if (s.length() == 0) throw err("Expected name");
    // The character that ended the name is pushed back for the caller.
    unread(c);
    return s.toString();
  }

  private int skipSpace(int c)
    throws IOException
  {
    while (c >= 0 && Character.isWhitespace(c)) c = read();
    return c;
  }

  private boolean peekFor(String s)
    throws IOException
  {
    // The mark covers just the peeked characters. On a mismatch, the line count is restored too,
    // since read counted any newlines.
    in.mark(s.length());
    int l = line;
    for (int i = 0; i < s.length(); ++i)
      if (read() != s.charAt(i)) { in.reset(); line = l; return false; }
    return true;
  }

  private void skipTo(String end)
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    while (!endsWith(s, end)) s.append(must());
  }

  private void skipDoctype()
    throws IOException
  {
    int nest = 0;
    // Brackets of an internal subset nest, so a '>' inside them does not end the doctype.
    for (int c = must(); c != '>' || nest > 0; c = must())
    {
      if (c == '[') nest++;
      else if (c == ']') nest--;
    }
  }

  private static boolean endsWith(StringBuilder s, String end)
  {
    // n is where end must start. For "ab]]>" and "]]>", n = 2.
    int n = s.length() - end.length();
    return n >= 0 && s.indexOf(end, n) == n;
  }

  private char must()
    throws IOException
  {
    int c = read();
    if (c < 0) throw err("Unexpected end of input");
    return (char)c;
  }

  private int read()
    throws IOException
  {
    int c;
    // Holds one character only; a second unread before a read replaces the first.
    if (pushback >= 0) { c = pushback; pushback = -1; }
    else c = in.read();
    if (c == '\n') line++;
    return c;
  }

  private void unread(int c)
  {
    // End of input is not pushed back, so the next read gets -1 from the reader again.
    if (c < 0) return;
    pushback = c;
    // Undoes the line count that read added for this newline.
    if (c == '\n') line--;
  }

  private final BufferedReader in;
  private final List<XElem> stack = new ArrayList<>();
  private int pushback = -1;
  private int line = 1;
  private int type;
  private boolean emptyEnd;
  private XText text;
}
