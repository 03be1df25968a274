package javax.baja.security;

/**
 * PermissionException is thrown when the current user lacks the
 * permission an operation requires.
 */
public class PermissionException
  extends SecurityException
{
  /**
   * Constructor with no message.
   */
  public PermissionException()
  {
  }

  /**
   * Constructor with a message.
   */
  public PermissionException(String msg)
  {
    super(msg);
  }

  /**
   * The fixed serial version keeps serialized instances readable as long as the fields stay the
   * same.
   */
  private static final long serialVersionUID = 1L;
}
