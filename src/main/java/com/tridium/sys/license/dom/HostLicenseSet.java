package com.tridium.sys.license.dom;

import java.util.Iterator;

/**
 * HostLicenseSet holds the licenses of one host, at most one per vendor.
 */
public class HostLicenseSet
  extends LicenseSet
{
  /**
   * Get the host id of the licenses, or null if there are none.
   */
  public String getHostId()
    throws Exception
  {
    // Only the first license is asked, because every license in the set belongs to one host.
    Iterator<VendorLicense> i = iterator();
    return i.hasNext() ? i.next().getHostId() : null;
  }

  /**
   * Get the license of a vendor (ignoring case), or null.
   */
  public VendorLicense getVendorLicense(String vendor)
    throws Exception
  {
    Iterator<VendorLicense> i = iterator();
    while (i.hasNext())
    {
      VendorLicense lic = i.next();
      // A null vendor throws NullPointerException. The first license whose vendor matches,
      // ignoring case, is returned.
      if (vendor.equalsIgnoreCase(lic.getVendor())) return lic;
    }
    return null;
  }

  /**
   * Get the "tridium" vendor license, or null.
   */
  public VendorLicense getTridiumLicense()
    throws Exception
  {
    return getVendorLicense("tridium");
  }

  /**
   * Get the brand feature of the "tridium" license, or null.
   */
  public Feature.Brand getBrandFeature()
    throws Exception
  {
    VendorLicense lic = getTridiumLicense();
    // Null when there is no "tridium" license.
    return lic == null ? null : lic.getBrandFeature();
  }
}
