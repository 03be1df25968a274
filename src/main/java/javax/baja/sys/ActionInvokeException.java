package javax.baja.sys;

/**
 * ActionInvokeException is thrown when the callback of an action fails.
 */
public class ActionInvokeException
  extends BajaRuntimeException
{
  /** With a message and the failure of the callback. */
  public ActionInvokeException(String msg, Throwable cause) { super(msg, cause); }

  /**
   * A fixed id keeps serialized instances readable across recompiles of this class.
   */
  private static final long serialVersionUID = 1L;
}
