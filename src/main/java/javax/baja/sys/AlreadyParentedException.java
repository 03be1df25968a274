package javax.baja.sys;

/**
 * AlreadyParentedException is thrown when a value that already has a parent is added elsewhere.
 */
public class AlreadyParentedException
  extends BajaRuntimeException
{
  /** With a message. */
  public AlreadyParentedException(String msg) { super(msg); }

  /**
   * A fixed id keeps serialized instances readable across recompiles of this class.
   */
  private static final long serialVersionUID = 1L;
}
