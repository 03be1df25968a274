package javax.baja.alarm.ext.offnormal;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract implementation of a {@link BOffnormalAlgorithm} that checks for: offnormal
 * conditions moving from normal-to-alarm or alarm-to-normal.
 */
public abstract class BTwoStateAlgorithm extends BOffnormalAlgorithm
{

  ///////////////////////////////////////////////////////////////
  // Object
  ///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTwoStateAlgorithm.class);

  //////////////////////////////////////////////////////////////
  // OffnormalAlgorithm
  ///////////////////////////////////////////////////////////////



  /**
   * @see javax.baja.sys.BComponent#started()
   */
  public void started()
  {
    // Restores Offnormal on start so that a point already in alarm is not alarmed again from the
    // default Normal state.
    BAlarmState ourState = ((BAlarmSourceExt)getParent()).getAlarmState();
    if (ourState == BAlarmState.offnormal)
      current = new OffnormalState();
  }

  /**
   * Subclasses implement to provide specific algorithm behavior.
   *
   * @param out The current {@link BStatusValue}.
   * @param toAlarmTimeDelay The delay time (in ms) for the transition from normal to alarm.
   * @param toNormalTimeDelay The delay time (in ms) for the transition from alarm to normal.
   */
  public BAlarmState checkAlarms(BStatusValue out, long toAlarmTimeDelay, long toNormalTimeDelay)
  {
    // we have to check parent status because extension can switch alarm state
    // and update parent state without our knowledge
    BAlarmState ourState = ((BAlarmSourceExt)getParent()).getAlarmState();

    // While validating, the timer started on entry must be kept, so the validate states are
    // evaluated directly; any new state would cancel the timer and restart the delay.
    if (current instanceof ValidateOffnormalState)
      return current.evaluate(isNormal(out), toAlarmTimeDelay);
    if (current instanceof ValidateReturnFromOffnormalState)
      return current.evaluate(isNormal(out), toNormalTimeDelay);
    // Only reached from Normal or Offnormal; the parent's alarm state wins over ours because it
    // may have been changed outside this algorithm.
    if (ourState == BAlarmState.offnormal) // someone else turned on the alarm
    {
      current = new OffnormalState();
      return current.evaluate(isNormal(out), toNormalTimeDelay);
    }
    // Rebuilt on every call when not validating, so a stale Offnormal is dropped once the parent
    // reports anything other than offnormal.
    current = new NormalState();
    return current.evaluate(isNormal(out), toAlarmTimeDelay);
  }

  protected abstract boolean isNormal(BStatusValue out);

  protected boolean isCurrentOffnormal() { return current instanceof OffnormalState; }

  private void transition(TwoState newState) 
  {
    current = newState;
  }
  
 /* 
  Transitions:

  1.  Normal(timeDelay>0) -> ValidateOffnormal(timeDelay), PV=offnormal
  2.  Normal(timeDelay=0) -> Offnormal, PV=offnormal
  3.  ValidateOffnormal -> Normal, PV=normal
  4.  ValidateOffnormal -> Offnormal, PV=offnormal when timer expires
  5.  Offnormal(timeDelay>0) -> ValidateReturnFromOffnormal, pv=normal
  6.  Offnormal(timeDelay=0) -> Normal, PV=normal
  7.  ValidateReturnFromOffnormal -> Offnormal, PV=offnormal
  8.  ValidateReturnFromOffnormal -> Normal, PV=normal when timer expires
 */
  private abstract class TwoState
  {
    /**
     * Every new state cancels the previous state's timer, so at most one timer is running and a
     * validate state's timer belongs to it alone.
     */
    public TwoState() 
    {
      cancelTimer();  // cancel any outstanding timers
    }
    public abstract String tag();  // for debugging
    /**
     * Returns the alarm state to apply, or null when no alarm action is needed; moving into a
     * validate state returns null until its timer expires.
     */
    public abstract BAlarmState evaluate(boolean normalPV, long timeDelay);
  }
  
  private abstract class ValidateState extends TwoState
  {
  }
  
  private class NormalState extends TwoState
  {
    public String tag() { return "Normal"; }    
    public BAlarmState evaluate(boolean normalPV, long timeDelay) 
    {
      // With a delay of 0 the alarm is raised at once; otherwise the alarm waits for the validate
      // timer, restarted on each new offnormal excursion.
      if (!normalPV) // transition to offnormal
      {
        if (timeDelay==0) 
        {
          transition(new OffnormalState());
          return BAlarmState.offnormal;  // immediately transition with zero delay
        }
        transition(new ValidateOffnormalState(timeDelay));  // normal->alarm transition with time delay
      }
      return null; // no state transition
    }
  }

  private class ValidateOffnormalState extends ValidateState
  {
    public ValidateOffnormalState(long timeDelay)
    {
      startTimer(timeDelay);            
    }
    public String tag() { return "ValidateOffnormalState"; }    
    public BAlarmState evaluate(boolean normalPV, long timeDelay) 
    {
      if (normalPV) 
      {
        transition(new NormalState());  // false alarm
        return null;   // no alarm management actions
      }
      // Checked only when evaluate is called, so the alarm is raised on the first evaluation after
      // the delay, not at its exact expiry.
      if( isTimerExpired() ) 
      {
        transition(new OffnormalState());  // alarm is valid, transition
        return BAlarmState.offnormal;  // return alarm management action
      }
      return null; // waiting for timer to elapse
    }
  }
  
  private class OffnormalState extends TwoState
  {
    public String tag() { return "OffnormalState"; }
    public BAlarmState evaluate(boolean normalPV, long timeDelay) 
    {
      if (normalPV) // transition to normal
      {
        if (timeDelay==0) 
        {
          transition(new NormalState());
          return BAlarmState.normal; // transition back to normal
        }
        transition(new ValidateReturnFromOffnormalState(timeDelay)); // alarm->normal transition with time delay
      }
      return null; // no action, since may be just in validate period
    }    
  }
  
  private class ValidateReturnFromOffnormalState extends ValidateState
  {
    public ValidateReturnFromOffnormalState(long timeDelay)
    {
      startTimer(timeDelay);
    }
    public String tag() { return "ValidateReturnFromOffnormalState"; }
    public BAlarmState evaluate(boolean normalPV, long timeDelay) 
    {
      if (normalPV) 
      {
        if( isTimerExpired() ) 
        {
          transition(new NormalState());  // return to normal is valid, transition
          return BAlarmState.normal;
        }
        return null; // continue waiting more time for alarm to clear
      } 
      // A bounce back to offnormal returns null because the alarm was never cleared; the next
      // normal reading restarts the full to-normal delay.
      transition(new OffnormalState());  // our alarm bounced back
      return null;
    }
  }

  /**
   * Starts in Normal, which cancels any timer during construction.
   */
  TwoState current = new NormalState(); // state machine state

}
