package javax.baja.job;

import javax.baja.sys.BajaRuntimeException;

/**
 * JobCancelException is thrown to indicate that
 * a long running job has canceled.
 */
public class JobCancelException extends BajaRuntimeException
{
  /**
   * Thrown by a job to stop its work once cancellation has been noticed.
   */
  public JobCancelException(String msg)
  {
    super(msg);
  }
  
  public JobCancelException(Throwable cause)
  {
    super(cause);
  }
   
  public JobCancelException()
  {
  }
  
  /**
   * Seralizable.
   */  
  private static final long serialVersionUID = -1417626799310471539L;
}
