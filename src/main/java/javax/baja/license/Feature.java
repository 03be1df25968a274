package javax.baja.license;

/**
 * Feature represents the license-based configuration of
 * a feature provided by a component (module).  Each feature
 * is defined by a vendor name and feature name.
 *
 */
public interface Feature
{

////////////////////////////////////////////////////////////////
//API
////////////////////////////////////////////////////////////////

  /**
   * Get the vendor name.
   */
  public String getVendorName();

  /**
   * Get the vendor feature name.
   */
  public String getFeatureName();

  /**
   * Return true if the license for this feature has expired.
   */
  public boolean isExpired();

  /**
   * Check the feature for validity returning only if it is licensed for
   * normal use.  If the feature is not licensed then a subclass
   * of @{link LicenseException} is thrown.
   * @throws FeatureNotLicensedException if not licensed.
   * @throws FeatureLicenseExpiredException if license expired.
   */
  public void check()
    throws FeatureNotLicensedException;

  /**
   * Get the expiration time for this feature.  Returns
   * Long.MAX_VALUE if there is no expiration.  Note: this
   * value is measured in millisecond time (not seconds as
   * is often seen in UNIX).
   */
  public long getExpiration();

  /**
   * Get list of valid parameter names for this feature.
   */
  public String[] list();

  /**
   * Get a parameter value.
   * @throws IllegalArgumentException if no such parameter.
   */
  public String get(String paramName);

  /**
   * Get a parameter value using the specified default
   * if it is not defined in the license.
   */
  public String get(String paramName, String defValue);

  /**
   * Get a parameter value as a boolean using the specified
   * default if it is not defined in the license.
   */
  public boolean getb(String paramName, boolean defValue);

  /**
   * Get a parameter value as an integer using the specified
   * default if it is not defined in the license.
   */
  public int geti(String paramName, int defValue);

}
