package javax.baja.xml;

/**
 * XText is a run of character data inside an element.
 */
public class XText
{
  /**
   * Make text with the given string.
   */
  public XText(String string)
  {
    this.string = string;
  }

  /**
   * Get the text.
   */
  public String string()
  {
    return string;
  }

  /**
   * Write the text escaped for XML.
   */
  public void write(XWriter out)
  {
    // Text content is escaped with attr false, so quotes and line breaks are written as is.
    out.safe(string, false);
  }

  public String toString()
  {
    return string;
  }

  String string;
}
