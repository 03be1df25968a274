package javax.baja.sys;

/**
 * BatchSetException is thrown when some properties of a batch set failed.
 */
public class BatchSetException
  extends BajaRuntimeException
{
  /**
   * For the properties of owner that failed, with the values that
   * were to be set and the cause of each failure; the first cause
   * becomes the cause of this exception.
   */
  public BatchSetException(BComplex owner, Property[] props, BValue[] values, Throwable[] causes)
  {
    // Without any cause, the exception has no cause.
    super(message(owner, props, values, causes), causes.length > 0 ? causes[0] : null);
  }

  private static String message(BComplex owner, Property[] props, BValue[] values, Throwable[] causes)
  {
    StringBuilder s = new StringBuilder("Failed to set on ").append(owner.getType()).append(":");
    // The arrays are parallel, and values and causes need at least props.length entries. Output
    // looks like "Failed to set on T: a=1 (cause)".
    for (int i = 0; i < props.length; ++i)
      s.append(" ").append(props[i].getName()).append('=').append(values[i]).append(" (").append(causes[i]).append(")");
    return s.toString();
  }

  private static final long serialVersionUID = 1L;
}
