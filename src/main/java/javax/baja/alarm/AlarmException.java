/*
 * Unchecked exception for alarm operations that end abnormally; each constructor passes its
 * message and cause straight to the Baja runtime exception base.
 */
package javax.baja.alarm;

import javax.baja.sys.BajaRuntimeException;

///////////////////////////////////////////////////////////////////////////////
/**
 *  AlarmException is thrown if an alarm operation terminates abnormally.
 *
 */
public class AlarmException
  extends BajaRuntimeException
{
  /**
   * Fixed so serialized instances stay readable while this value is unchanged.
   */
  private static final long serialVersionUID = -2685556258143899751L;

  public AlarmException(String msg, Throwable cause) { super(msg, cause); }
  public AlarmException(Throwable cause) { super(cause); }
  public AlarmException(String msg) { super(msg); }
  public AlarmException() { super(); }

}
