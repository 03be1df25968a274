package javax.baja.license;

/**
 * LicenseDatabaseException is throw any license
 * database problem occurs.
 *
 */
public class LicenseDatabaseException extends LicenseException
{

  /**
   * Constructor with string message.
   */
  public LicenseDatabaseException(String msg)
  {
    // Reports a failure reading the license store, separate from a feature merely being
    // unlicensed, so callers can tell the two apart.
    super(msg);
  }

  /**
   * No arg constructor.
   */
  public LicenseDatabaseException()
  {
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  /**
   * Serial Version UID for Java serialization.
   */
  private static final long serialVersionUID = 7739403691064321537L;

}
