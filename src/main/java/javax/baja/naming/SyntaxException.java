package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * SyntaxException is thrown when an ORD or one of its queries cannot be parsed.
 */
public class SyntaxException
  extends BajaRuntimeException
{
  public SyntaxException()
  {
  }

  public SyntaxException(String msg)
  {
    super(msg);
  }

  public SyntaxException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  private static final long serialVersionUID = 1L;
}
