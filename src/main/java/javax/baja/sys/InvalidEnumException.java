package javax.baja.sys;

/**
 * InvalidEnumException is thrown for an ordinal or tag that an enum range does not hold.
 */
public class InvalidEnumException
  extends BajaRuntimeException
{
  /** For an unknown ordinal. */
  public InvalidEnumException(int ordinal) { super(String.valueOf(ordinal)); }

  /** For an unknown tag. */
  public InvalidEnumException(String tag) { super(tag); }

  /**
   * Fixed so serialized instances stay readable when the class changes.
   */
  private static final long serialVersionUID = 1L;
}
