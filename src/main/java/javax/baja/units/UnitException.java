package javax.baja.units;

import javax.baja.sys.BajaRuntimeException;

/**
 * UnitException is thrown for any units related problem.
 *
 */
public class UnitException
  extends BajaRuntimeException
{
  /**
   * Carries a message describing the units problem.
   */
  public UnitException(String msg) { super(msg); }

  /**
   * For failures with no message to report.
   */
  public UnitException()
  {
  }

  private static final long serialVersionUID = 3342543545920613612L;
}
