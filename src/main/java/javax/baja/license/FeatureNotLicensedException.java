package javax.baja.license;

/**
 * FeatureNotLicensedException occurs when a licensed feature
 * is not available.
 *
 */
public class FeatureNotLicensedException extends LicenseException
{

  /**
   * Constructor with string message.
   */
  public FeatureNotLicensedException(String msg)
  {
    // Sits between LicenseException and FeatureLicenseExpiredException, so catching it covers both
    // a missing license and an expired one.
    super(msg);
  }

  /**
   * No arg constructor.
   */
  public FeatureNotLicensedException()
  {
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  /**
   * Serial Version UID for Java serialization.
   */
  private static final long serialVersionUID = 6085959651008999965L;

}
