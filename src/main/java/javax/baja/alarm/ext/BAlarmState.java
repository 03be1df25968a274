package javax.baja.alarm.ext;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmState is the alarm state of an alarm source extension:
 * normal, offnormal, fault, or over its high or under its low limit.
 */
public final class BAlarmState
  extends BFrozenEnum
{
  /**
   * The two limit states come after fault; isOffnormal groups them with offnormal.
   */
  public static final int NORMAL     = 0;
  public static final int OFFNORMAL  = 1;
  public static final int FAULT      = 2;
  public static final int HIGH_LIMIT = 3;
  public static final int LOW_LIMIT  = 4;

  public static final BAlarmState normal    = new BAlarmState(NORMAL);
  public static final BAlarmState offnormal = new BAlarmState(OFFNORMAL);
  public static final BAlarmState fault     = new BAlarmState(FAULT);
  public static final BAlarmState highLimit = new BAlarmState(HIGH_LIMIT);
  public static final BAlarmState lowLimit  = new BAlarmState(LOW_LIMIT);

  /**
   * A new extension starts normal, out of alarm.
   */
  public static final BAlarmState DEFAULT = normal;

  private BAlarmState(int ordinal)
  {
    super(ordinal);
  }

  /** True in any state but normal. */
  public boolean isInAlarm() { return this != normal; }

  /** True for offnormal and the limit states. */
  public boolean isOffnormal() { return this == offnormal || this == highLimit || this == lowLimit; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmState.class);
}
