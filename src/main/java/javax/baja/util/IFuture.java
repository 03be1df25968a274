package javax.baja.util;

/**
 * IFuture is the outcome of work run later.
 */
public interface IFuture
{
  /** True once the work has run. */
  public boolean isFinished();

  /** The failure, or null. */
  public Exception getException();
}
