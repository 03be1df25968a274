// Stand-in for the data recovery module's fault exception.
package javax.baja.dataRecovery;

/**
 * DataRecoveryServiceInFaultException is thrown when the data recovery
 * service is in fault and journals nothing more. It is unchecked: a
 * source may let it pass and lose only the journaling.
 */
public class DataRecoveryServiceInFaultException
  extends RuntimeException
{
  public DataRecoveryServiceInFaultException(String msg)
  {
    super(msg);
  }

  private static final long serialVersionUID = 1L;
}
