package javax.baja.xml;

/**
 * XException reports a malformed or unexpected XML document,
 * with the line where the problem was found when known.
 */
public class XException
  extends RuntimeException
{
  /**
   * Make an exception for a problem at the given element.
   */
  public XException(String msg, XElem elem)
  {
    super(msg + (elem != null && elem.line() > 0 ? " [line " + elem.line() + "]" : ""));
  }

  /**
   * Make an exception for a problem at the parser's current line.
   */
  public XException(String msg, XParser parser)
  {
    this(msg, parser, null);
  }

  /**
   * Make an exception for a problem at the parser's current line, with its cause.
   */
  public XException(String msg, XParser parser, Throwable cause)
  {
    // Uses the reader's current line, which may lie past the start of the problem.
    super(msg + (parser != null ? " [line " + parser.line() + "]" : ""), cause);
  }

  /**
   * Make an exception with a message.
   */
  public XException(String msg)
  {
    super(msg);
  }

  /**
   * Make an exception with a message and cause.
   */
  public XException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
