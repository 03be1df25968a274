package javax.baja.sys;

/**
 * BITime is implemented by values holding a time of day.
 */
public interface BITime
  extends BInterface
{
  /** The hour of the day, 0 to 23. */
  public int getHour();

  /** The minute of the hour, 0 to 59. */
  public int getMinute();

  /** The second of the minute, 0 to 59. */
  public int getSecond();

  /** The millisecond of the second, 0 to 999. */
  public int getMillisecond();

  /**
   * The ranges above describe a time of day only. No date or time zone is part of this interface.
   */
  public static final Type TYPE = Sys.loadType(BITime.class);
}
