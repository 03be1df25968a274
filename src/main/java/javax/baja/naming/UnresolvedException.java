package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * UnresolvedException is thrown when an ORD cannot be resolved to a target.
 */
public class UnresolvedException
  extends BajaRuntimeException
{
  public UnresolvedException()
  {
  }

  public UnresolvedException(String msg)
  {
    super(msg);
  }

  public UnresolvedException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  private static final long serialVersionUID = 1L;
}
