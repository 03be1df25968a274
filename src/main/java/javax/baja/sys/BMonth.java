package javax.baja.sys;

/**
 * BMonth enumerates the months of the year, january (0) to december (11).
 */
public final class BMonth
  extends BFrozenEnum
{
  /**
   * Ordinals must stay 0 to 11 in calendar order, since getMonthOfYear adds 1 to the ordinal.
   */
  public static final BMonth january = new BMonth(0);
  public static final BMonth february = new BMonth(1);
  public static final BMonth march = new BMonth(2);
  public static final BMonth april = new BMonth(3);
  public static final BMonth may = new BMonth(4);
  public static final BMonth june = new BMonth(5);
  public static final BMonth july = new BMonth(6);
  public static final BMonth august = new BMonth(7);
  public static final BMonth september = new BMonth(8);
  public static final BMonth october = new BMonth(9);
  public static final BMonth november = new BMonth(10);
  public static final BMonth december = new BMonth(11);

  /** The default is january. */
  public static final BMonth DEFAULT = january;

  /**
   * The month of the ordinal, 0 for january.
   */
  public static BMonth make(int ordinal)
  {
    // The month comes from the type's enum range rather than from the fields directly.
    return (BMonth)january.getRange().get(ordinal, false);
  }

  private BMonth(int ordinal)
  {
    super(ordinal);
  }

  /**
   * The month of the year, 1 for january.
   */
  public int getMonthOfYear()
  {
    // Example: march has ordinal 2, so its month of year is 3.
    return getOrdinal() + 1;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMonth.class);
}
