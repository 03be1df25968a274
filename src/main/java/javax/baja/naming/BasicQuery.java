package javax.baja.naming;

/**
 * BasicQuery holds a scheme id and a raw body that need no syntax of their own.
 */
public class BasicQuery
  implements OrdQuery
{
  public BasicQuery(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
  }

  /**
   * Host and session are both false, so shiftToSession scans past a basic query. Its normalize
   * never changes the list.
   */
  public boolean isHost() { return false; }

  public boolean isSession() { return false; }

  /**
   * A basic query stays where it is.
   */
  public void normalize(OrdQueryList list, int index)
  {
  }

  public String getScheme() { return scheme; }

  public String getBody() { return body; }

  public String toString() { return scheme + ":" + body; }

  private final String scheme;
  private final String body;
}
