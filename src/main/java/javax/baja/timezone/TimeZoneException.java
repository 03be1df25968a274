package javax.baja.timezone;

import javax.baja.sys.BajaRuntimeException;

/**
 * TimeZoneException is thrown for any TimeZone database related problem.
 *
 */
public class TimeZoneException
  extends BajaRuntimeException
{

  /**
   * Carries a message describing the time zone problem.
   */
  public TimeZoneException(String msg) { super(msg); }

  /**
   * For failures with no message to report.
   */
  public TimeZoneException()
  {
  }

  private static final long serialVersionUID = 1901593302368352321L;
}
