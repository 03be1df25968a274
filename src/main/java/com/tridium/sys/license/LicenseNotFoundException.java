package com.tridium.sys.license;

import javax.baja.license.LicenseException;

/**
 * This exception is thrown when a license for a vendor
 * is not found in the database.
 */
public class LicenseNotFoundException
  extends LicenseException
{
  public LicenseNotFoundException(String msg)
  {
    super(msg);
  }

  public LicenseNotFoundException()
  {
  }

  private static final long serialVersionUID = -2132770745103509074L;
}
