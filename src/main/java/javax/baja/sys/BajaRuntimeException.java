package javax.baja.sys;

/**
 * BajaRuntimeException is the base class of unchecked exceptions of the framework.
 */
public class BajaRuntimeException
  extends RuntimeException
{
  /** Without a message. */
  public BajaRuntimeException() { super(); }

  /** With a message. */
  public BajaRuntimeException(String msg) { super(msg); }

  /** With a message and a cause. */
  public BajaRuntimeException(String msg, Throwable cause) { super(msg, cause); }

  /** With a cause. */
  public BajaRuntimeException(Throwable cause) { super(cause); }

  /**
   * A fixed value keeps serialized instances readable while the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;
}
