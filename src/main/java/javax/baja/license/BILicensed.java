package javax.baja.license;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BILicensed classes use the license manager to determine
 * licensed features.  BILicensed is typically implemented
 * by objects with the @{link com.tridium.sys.schema.CoreLicense} facet.
 *
 */
public interface BILicensed extends BInterface
{

////////////////////////////////////////////////////////////////
//Defs
////////////////////////////////////////////////////////////////

  /**
   * Get the feature used to license features the implementing
   * component provides.  Most implementations of this method
   * will end up returning the following:
   * <pre>
   * return License.lookupFeature(getType().getModule().getVendor(),
   *   getType().getModule().getName());
   * </pre>
   * with extra handling for non-licensed versions of objects
   * possibly returning null.
   *
   */
  public Feature getLicenseFeature();

////////////////////////////////////////////////////////////////
//Definitions
////////////////////////////////////////////////////////////////

  /** Type for BILicensed */
  public static final Type TYPE = Sys.loadType(BILicensed.class);

}
