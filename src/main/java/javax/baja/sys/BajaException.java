package javax.baja.sys;

/**
 * BajaException is the base class of checked exceptions of the framework.
 */
public class BajaException
  extends Exception
{
  /** Without a message. */
  public BajaException() { super(); }

  /** With a message. */
  public BajaException(String msg) { super(msg); }

  /** With a message and a cause. */
  public BajaException(String msg, Throwable cause) { super(msg, cause); }

  /** With a cause. */
  public BajaException(Throwable cause) { super(cause); }

  /**
   * A fixed value keeps serialized instances readable while the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;
}
