package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * InvalidOrdBaseException is thrown when an ORD query is resolved against a base object it cannot work from.
 */
public class InvalidOrdBaseException
  extends BajaRuntimeException
{
  public InvalidOrdBaseException()
  {
  }

  public InvalidOrdBaseException(String msg)
  {
    super(msg);
  }

  public InvalidOrdBaseException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /**
   * Fixed so the serialized form stays compatible while the fields are unchanged.
   */
  private static final long serialVersionUID = 1L;
}
