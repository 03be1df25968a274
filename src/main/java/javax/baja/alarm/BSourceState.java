/*
 * Defines the four states an alarm source can be in as a frozen enum with ordinals 0 to 3. Each
 * state maps to the single transition flag in BAlarmTransitionBits that a move into that state
 * represents.
 */
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSourceState is the state of an alarm source: normal, offnormal,
 * fault or alert.
 */
public final class BSourceState
  extends BFrozenEnum
{
  public static final int NORMAL    = 0;
  public static final int OFFNORMAL = 1;
  public static final int FAULT     = 2;
  public static final int ALERT     = 3;

  public static final BSourceState normal    = new BSourceState(NORMAL);
  public static final BSourceState offnormal = new BSourceState(OFFNORMAL);
  public static final BSourceState fault     = new BSourceState(FAULT);
  public static final BSourceState alert     = new BSourceState(ALERT);

  /** The default is normal. */
  public static final BSourceState DEFAULT = normal;

  public static BSourceState make(int ordinal)
  {
    // The instance is looked up by ordinal in the enum's range, which the four constants below
    // populate.
    return (BSourceState)normal.getRange().get(ordinal, false);
  }

  private BSourceState(int ordinal)
  {
    super(ordinal);
  }

  /**
   * Get the transition bit of a transition to this state.
   */
  public BAlarmTransitionBits getAlarmTransitionBits()
  {
    // Only NORMAL reaches the default branch among the four ordinals, so a move to normal maps to
    // TO_NORMAL (0x04); alert maps to TO_ALERT (0x08).
    switch (getOrdinal())
    {
      case OFFNORMAL: return BAlarmTransitionBits.toOffnormal;
      case FAULT:     return BAlarmTransitionBits.toFault;
      case ALERT:     return BAlarmTransitionBits.toAlert;
      default:        return BAlarmTransitionBits.toNormal;
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSourceState.class);
}
