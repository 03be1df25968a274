package javax.baja.sys;

/**
 * ExpiredTicketException is thrown when an expired ticket is used.
 */
public class ExpiredTicketException
  extends BajaRuntimeException
{
  /** Without a message. */
  public ExpiredTicketException() { super(); }

  /**
   * A fixed value keeps serialized instances readable while the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;
}
