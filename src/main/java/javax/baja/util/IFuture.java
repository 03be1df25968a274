package javax.baja.util;

/**
 * IFuture is the outcome of work run later.
 */
public interface IFuture
{
  /** True once the work has run. */
  public boolean isFinished();

  /** True if the work ran without failure; throws if it has not run yet. */
  public boolean success()
    throws Exception;

  /** The failure, or null. */
  public Exception getException();
}
