package javax.baja.sys;

/**
 * CursorException is thrown when a cursor is used in a wrong state.
 */
public class CursorException
  extends BajaRuntimeException
{
  /** With a message. */
  public CursorException(String msg) { super(msg); }

  /**
   * A fixed value keeps serialized instances readable while the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;
}
