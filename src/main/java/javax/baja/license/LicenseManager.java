package javax.baja.license;

/**
 * LicenseManager is an interface for accessing licensed
 * feature parameters.  The system implementation can be
 * obtained via the static method @{link License#getLicenseManager}.
 *
 */
public interface LicenseManager
{

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * Lookup a feature in the license manager.  If the feature
   * is already cached it is returned.  Otherwise the feature
   * is loaded from the license database.
   *
   * This method returns regardless of whether the feature
   * is actually licensed.  It throws FeatureNotLicensedException
   * if a valid feature license does not exist.  Code that needs
   * to check the status of a specific license must always catch
   * the exception and check the type.
   *
   * As a shortcut developers may use the static method
   * {@link License#lookupFeature}.
   *
   * @param vendor is the vendor name for the feature.
   * @param feature is the feature's name.
   * @return the feature object.
   * @throws FeatureNotLicensedException if not licensed.
   * @throws FeatureLicenseExpiredException if license expired.
   * @throws LicenseDatabaseException if a database error occurs.
   */
  public Feature getFeature(String vendor, String feature)
    throws FeatureNotLicensedException, LicenseDatabaseException;

  /**
   * This method looks up a feature in the same fashion as getFeature(),
   * but also calls check() on the resulting feature.
   */
  public Feature checkFeature(String vendor, String feature)
    throws FeatureNotLicensedException, LicenseDatabaseException;

  /**
   * Get a list of all valid features.
   *
   * @returns array features; has zero length if none
   * @throws LicenseDatabaseException if a database error occurs.
   */
  public Feature[] getFeatures()
    throws LicenseDatabaseException;

}
