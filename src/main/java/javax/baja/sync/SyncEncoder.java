package javax.baja.sync;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/**
 * SyncEncoder writes a sync buffer as XML: one element per op, its data
 * in attributes. An op whose component the context's user may not read is
 * left out: its element is dropped when encodingSyncOp refuses it.
 */
public class SyncEncoder
{
  /** Write UTF-8 XML to out for the context's user (null for no check). */
  public SyncEncoder(OutputStream out, Context cx)
  {
    this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    this.cx = cx;
  }

////////////////////////////////////////////////////////////////
// Elements
////////////////////////////////////////////////////////////////

  /** Open an element; its attributes follow. */
  public SyncEncoder start(String name)
  {
    closeTag();
    // This marks where the element's text begins in buf. If encodingSyncOp refuses the op, buf is
    // cut back to this point, which drops the whole element with its children.
    lastStart = buf.length();
    buf.append('<').append(name);
    open.add(name);
    inTag = true;
    return this;
  }

  /** An attribute of the element just started. */
  public SyncEncoder attr(String name, String value)
  {
    // Markup characters and quotes are escaped. Newline, carriage return and tab are written as
    // character references because an XML parser normalizes raw whitespace in attribute values to
    // spaces. Without the references, they would not read back unchanged.
    buf.append(' ').append(name).append("=\"");
    for (int i = 0; i < value.length(); ++i)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '<':  buf.append("&lt;"); break;
        case '>':  buf.append("&gt;"); break;
        case '&':  buf.append("&amp;"); break;
        case '"':  buf.append("&quot;"); break;
        case '\n': buf.append("&#10;"); break;
        case '\r': buf.append("&#13;"); break;
        case '\t': buf.append("&#9;"); break;
        default:   buf.append(c);
      }
    }
    buf.append('"');
    return this;
  }

  /** An integer attribute. */
  public SyncEncoder attr(String name, int value)
  {
    return attr(name, String.valueOf(value));
  }

  /** A value attribute, in the value document form. */
  public SyncEncoder attr(String name, BValue value)
    throws Exception
  {
    return attr(name, ValueDocEncoder.marshal(value));
  }

  /** End the attributes of an element that has content. */
  public SyncEncoder endAttr()
  {
    closeTag();
    return this;
  }

  /** End the innermost element. */
  public SyncEncoder end()
  {
    String name = open.remove(open.size() - 1);
    // While the start tag is still open, nothing was written as content, so the element is
    // self-closed; for example <op a="1"/>.
    if (inTag) buf.append("/>");
    else buf.append("</").append(name).append('>');
    inTag = false;
    // The op's element sat at index opDepth. Once the stack shrinks to that size, the op is
    // complete and newLine and flush may write buf out again.
    if (open.size() <= opDepth) opDepth = -1;
    return this;
  }

  /** End the innermost element, which must be the named one. */
  public SyncEncoder end(String name)
  {
    // Checking the name catches an unbalanced start/end pair before it produces wrong XML.
    if (open.isEmpty() || !open.get(open.size() - 1).equals(name))
      throw new IllegalStateException("Not in element " + name);
    return end();
  }

  /**
   * Start an array: in this form its items are simply the elements that follow.
   */
  public SyncEncoder startArray(String name)
  {
    // An open start tag is closed here even though no element is written for the array itself.
    closeTag();
    ++arrays;
    return this;
  }

  /** End an array. */
  public SyncEncoder endArray()
  {
    if (--arrays < 0) throw new IllegalStateException("No array open");
    return this;
  }

  /** A line break; completed output is written through. */
  public SyncEncoder newLine()
    throws IOException
  {
    buf.append('\n');
    // While an op is open (opDepth >= 0), text stays in buf so a refused op can still be erased.
    // Nothing of a partial op reaches the writer.
    if (opDepth < 0)
    {
      out.write(buf.toString());
      buf.setLength(0);
    }
    return this;
  }

  /**
   * Called once the op's element has started. Drops the element and throws
   * if the context's user may not read the op's component.
   */
  public void encodingSyncOp(SyncOp op)
  {
    // The op's element was started just before this call, so it is the top of the stack, at index
    // size - 1.
    opDepth = open.size() - 1;
    BComponent c = op.getComponent();
    // With no context, no user or no component, the op is kept unchecked. This matches
    // getPermissions, which grants everything without a user.
    if (cx == null || cx.getUser() == null || c == null || c.getPermissions(cx).hasOperatorRead()) return;
    // This erases the op's text, pops its element and anything opened inside it, and resumes
    // writing through. The caller then sees the security exception.
    buf.setLength(lastStart);
    while (open.size() > opDepth) open.remove(open.size() - 1);
    inTag = false;
    opDepth = -1;
    throw new SyncOp.SyncOpSecurityException(op.toString());
  }

  /** Write out what is complete and flush. */
  public void flush()
    throws IOException
  {
    // A pending op is held back and only the writer is flushed, so a flush never splits an op's
    // element.
    if (opDepth < 0)
    {
      out.write(buf.toString());
      buf.setLength(0);
    }
    out.flush();
  }

  /** Flush and close the output. */
  public void close()
    throws IOException
  {
    flush();
    out.close();
  }

  private void closeTag()
  {
    if (inTag) buf.append('>');
    inTag = false;
  }

  private final Writer out;
  private final Context cx;
  private final StringBuilder buf = new StringBuilder();
  private final ArrayList<String> open = new ArrayList<>();
  private boolean inTag;
  private int lastStart;
  private int opDepth = -1;
  private int arrays;
}
