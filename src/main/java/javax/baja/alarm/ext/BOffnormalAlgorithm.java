package javax.baja.alarm.ext;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOffnormalAlgorithm decides when the value of the point of its alarm
 * source extension is offnormal. This base never reports offnormal;
 * subclasses override checkAlarms.
 */
public class BOffnormalAlgorithm
  extends BComponent
{
  /** Invoked when the timer of a time delay expires: the point executes again. */
  public static final Action timerExpired = newAction(Flags.HIDDEN, null);
  /**
   * Hidden, since it is meant to be invoked by the timer scheduled in startTimer.
   */
  public void timerExpired() { invoke(timerExpired, null, null); }

  /**
   * Runs the point again so checkAlarms can see that the delay has passed.
   */
  public void doTimerExpired()
  {
    executePoint();
  }

  /**
   * Get the new alarm state of the point's value, or null if it does
   * not change; the delays are in milliseconds.
   */
  public BAlarmState checkAlarmState(BStatusValue out, long toAlarmTimeDelay, long toNormalTimeDelay)
  {
    // The delays are passed on unchanged; checkAlarms does the work.
    return checkAlarms(out, toAlarmTimeDelay, toNormalTimeDelay);
  }

  /**
   * The algorithm: the new alarm state, or null if it does not change.
   */
  public BAlarmState checkAlarms(BStatusValue out, long toAlarmTimeDelay, long toNormalTimeDelay)
  {
    // The base never changes the state, so a plain BOffnormalAlgorithm never reports offnormal.
    return null;
  }

  /**
   * Add the algorithm's data to the data of an alarm: here the status
   * of the value.
   */
  public void writeAlarmData(BStatusValue out, Map map)
  {
    map.put("status", BString.make(out.getStatus().toString(null)));
  }

  /**
   * True if the algorithm works on the given point.
   */
  public boolean isGrandparentLegal(BComponent grandparent)
  {
    return true;
  }

  /**
   * The facets of the point of the extension.
   */
  public BFacets getPointFacets()
  {
    return getParent() instanceof BPointExtension ? ((BPointExtension)getParent()).getPointFacets() : BFacets.NULL;
  }

  /**
   * Execute the point of the extension.
   */
  public void executePoint()
  {
    if (getParent() instanceof BPointExtension) ((BPointExtension)getParent()).executePoint();
  }

////////////////////////////////////////////////////////////////
// Timer
////////////////////////////////////////////////////////////////

  /**
   * Start the timer of a time delay, in milliseconds; the point
   * executes when it expires.
   */
  protected void startTimer(long millis)
  {
    // Only one timer runs at a time; a new delay replaces the pending one.
    cancelTimer();
    // The expiry is in Clock ticks (milliseconds): ticks 1000 and millis 5000 give 6000.
    expiry = Clock.ticks() + millis;
    ticket = Clock.schedule(this, BRelTime.make(millis), timerExpired, null);
  }

  protected void cancelTimer()
  {
    // The ticket is cleared after cancelling, so isTimerExpired throws until the next startTimer.
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  /**
   * True if the running timer has expired; throws
   * IllegalStateException if no timer runs.
   */
  public boolean isTimerExpired()
  {
    if (ticket == null) throw new IllegalStateException("No timer");
    // The ticket is not cleared when the timer fires, so this still works while the point executes
    // from doTimerExpired.
    return Clock.ticks() >= expiry;
  }

  /** Log of the algorithms. */
  protected static final Logger log = Logger.getLogger("alarm");

  private Clock.Ticket ticket;
  private long expiry;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOffnormalAlgorithm.class);
}
