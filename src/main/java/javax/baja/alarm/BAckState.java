package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BAckState encapsulates the acknowledgement state of the alarm:
 *
 *  Acked means the alarm has been acked.
 *  Unacked means the alarm is waiting to be acked.
 *  AckPending means the user is still looking at the alarm.
 *
 *
 */
public final class BAckState
  extends BFrozenEnum
{

  // Tag: acked    Ordinal: 0    Argument: 0
  public static final int ACKED       = 0;

  // Tag: unacked    Ordinal: 1    Argument: 1
  public static final int UNACKED     = 1;

  // Tag: ackPending    Ordinal: 2    Argument: 2
  public static final int ACK_PENDING = 2;

  // Constants for Enum ranges
  public static final BAckState acked      = new BAckState(0);
  /**
   * Ordinals 0–2 are the range positions; make(int) looks them up, so they must stay contiguous.
   */
  public static final BAckState unacked    = new BAckState(1);
  public static final BAckState ackPending = new BAckState(2);

  @Override
  public Type getType()
  {
    return TYPE;
  }

 /**
  * @return <code>alarm:AckState</code> type.
  */
  public static final Type TYPE = Sys.loadType(BAckState.class);

  public static BAckState make(int ordinal)
  {
    // The second argument is false, so an unknown ordinal is not tolerated.
    return (BAckState)BAckState.acked.getRange().get(ordinal, false);
  }

  /**
   * Tags are the names shown in the comments above: acked, unacked, ackPending.
   */
  public static BAckState make(String tag)
  {
    return (BAckState)BAckState.acked.getRange().get(tag);
  }

  /**
   * Private so only the three constants exist, which lets callers compare by identity.
   */
  private BAckState(int ordinal)
  {
    super(ordinal);
  }

  /**
   * Default value is acked.
   */
  public static final BAckState DEFAULT = acked;

}
