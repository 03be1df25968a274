package javax.baja.sys;

/**
 * BWeekday enumerates the days of the week, sunday (0) to saturday (6).
 */
public final class BWeekday
  extends BFrozenEnum
{
  /**
   * Ordinals run 0 to 6 from sunday. make looks them up by this number.
   */
  public static final int SUNDAY = 0;
  public static final int MONDAY = 1;
  public static final int TUESDAY = 2;
  public static final int WEDNESDAY = 3;
  public static final int THURSDAY = 4;
  public static final int FRIDAY = 5;
  public static final int SATURDAY = 6;

  public static final BWeekday sunday = new BWeekday(SUNDAY);
  public static final BWeekday monday = new BWeekday(MONDAY);
  public static final BWeekday tuesday = new BWeekday(TUESDAY);
  public static final BWeekday wednesday = new BWeekday(WEDNESDAY);
  public static final BWeekday thursday = new BWeekday(THURSDAY);
  public static final BWeekday friday = new BWeekday(FRIDAY);
  public static final BWeekday saturday = new BWeekday(SATURDAY);

  /** The default is sunday. */
  public static final BWeekday DEFAULT = sunday;

  /**
   * The weekday of the ordinal, 0 for sunday.
   */
  public static BWeekday make(int ordinal)
  {
    // Every weekday shares one range, so any instance can serve the lookup.
    return (BWeekday)sunday.getRange().get(ordinal, false);
  }

  private BWeekday(int ordinal)
  {
    super(ordinal);
  }

  /**
   * The first three letters of the display tag.
   */
  public String getShortDisplayTag(Context cx)
  {
    String s = getDisplayTag(cx);
    // Display tags of three letters or fewer are returned whole. "monday" becomes "mon".
    return s.length() > 3 ? s.substring(0, 3) : s;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekday.class);
}
