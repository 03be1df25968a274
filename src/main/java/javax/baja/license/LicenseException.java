package javax.baja.license;

import javax.baja.sys.BajaRuntimeException;

/**
 * LicenseException is the base class of all runtime exceptions
 * related to licensing.
 *
 */
public class LicenseException extends BajaRuntimeException
{

  /**
   * Constructor with string message.
   */
  public LicenseException(String msg)
  {
    // Unchecked through BajaRuntimeException, so callers of the license lookups need not declare
    // it; every licensing exception here derives from it.
    super(msg);
  }

  /**
   * No arg constructor.
   */
  public LicenseException()
  {
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  /**
   * Serial Version UID for Java serialization.
   */
  private static final long serialVersionUID = -2140517181685096045L;

}
