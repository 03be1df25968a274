// Stand-in for the data recovery module's exception.
package javax.baja.dataRecovery;

/**
 * DataRecoveryException reports a record that cannot be journaled or replayed.
 */
public class DataRecoveryException
  extends Exception
{
  public DataRecoveryException(String msg)
  {
    super(msg);
  }

  public DataRecoveryException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  private static final long serialVersionUID = 1L;
}
