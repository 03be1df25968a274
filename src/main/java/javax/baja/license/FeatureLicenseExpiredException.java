package javax.baja.license;

/**
 * FeatureLicenseExpiredException occurs when a feature is
 * no longer valid because the license expiration period has elapsed.
 *
 */
public class FeatureLicenseExpiredException extends FeatureNotLicensedException
{

  /**
   * Constructor with string message.
   */
  public FeatureLicenseExpiredException(String msg)
  {
    // An expired license is also a not-licensed case, so callers catching
    // FeatureNotLicensedException receive this one too unless they test the type first.
    super(msg);
  }

  /**
   * No arg constructor.
   */
  public FeatureLicenseExpiredException()
  {
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  /**
   * Serial Version UID for Java serialization.
   */
  private static final long serialVersionUID = -717559549573167848L;

}
