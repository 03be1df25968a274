package javax.baja.util;

/**
 * CannotValidateException is thrown by a validator that rejects a value.
 */
public class CannotValidateException
  extends Exception
{
  public CannotValidateException(String msg)
  {
    super(msg);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public CannotValidateException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /**
   * Exception is Serializable; a fixed id keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;
}
