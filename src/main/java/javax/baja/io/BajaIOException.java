package javax.baja.io;

import java.io.IOException;

/**
 * BajaIOException is an IOException that wraps a cause.
 */
public class BajaIOException
  extends IOException
{
  /**
   * Keeps the cause, so the underlying failure appears in the stack trace.
   */
  public BajaIOException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BajaIOException(String msg)
  {
    super(msg);
  }

  public BajaIOException(Throwable cause)
  {
    super(cause);
  }
}
