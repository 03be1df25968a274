package javax.baja.alarm.ext.offnormal;

import java.util.Map;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;

/**
 * This alarm algorithm detects any out-of-range condition with
 * numeric values.  The grandparent of this object must be a BNumericPoint.
 *
 * If the value is outside of the limits, go offnormal.  Once it moves back
 * within the deadband, go back normal. There is a state machine managing the algorithm.
 */
public class BOutOfRangeAlgorithm
  extends BOffnormalAlgorithm
{

////////////////////////////////////////////////////////////////
// Property "highLimit"
////////////////////////////////////////////////////////////////

  /*
   This property specifies the high limit of the source value.  If this value
   is exceeded, an alarm state is generated.

   */
  public static final Property highLimit = newProperty(0, 0, null);
  
  /**
   * Get the {@code highLimit} property.
   * This property specifies the high limit of the source value.  If this value
   * is exceeded, an alarm state is generated.
   * @see #highLimit
   */
  public double getHighLimit() { return getDouble(highLimit); }

  /**
   * Set the {@code highLimit} property.
   * This property specifies the high limit of the source value.  If this value
   * is exceeded, an alarm state is generated.
   * @see #highLimit
   */
  public void setHighLimit(double v) { setDouble(highLimit, v, null); }

////////////////////////////////////////////////////////////////
// Property "lowLimit"
////////////////////////////////////////////////////////////////

  /*
   This property specifies the low limit of the source value.  If this value
   is underrun, an alarm state is generated.

   */
  public static final Property lowLimit = newProperty(0, 0, null);
  
  /**
   * Get the {@code lowLimit} property.
   * This property specifies the low limit of the source value.  If this value
   * is underrun, an alarm state is generated.
   * @see #lowLimit
   */
  public double getLowLimit() { return getDouble(lowLimit); }

  /**
   * Set the {@code lowLimit} property.
   * This property specifies the low limit of the source value.  If this value
   * is underrun, an alarm state is generated.
   * @see #lowLimit
   */
  public void setLowLimit(double v) { setDouble(lowLimit, v, null); }

////////////////////////////////////////////////////////////////
// Property "deadband"
////////////////////////////////////////////////////////////////

  /*
   The amount of value fluctuation tolerated outside the normal range.  Never
   a negative value.

   */
  public static final Property deadband = newProperty(0, 0, BFacets.make("min", BFloat.make(0)));
  
  /**
   * Get the {@code deadband} property.
   * The amount of value fluctuation tolerated outside the normal range.  Never
   * a negative value.
   * @see #deadband
   */
  public double getDeadband() { return getDouble(deadband); }

  /**
   * Set the {@code deadband} property.
   * The amount of value fluctuation tolerated outside the normal range.  Never
   * a negative value.
   * @see #deadband
   */
  public void setDeadband(double v) { setDouble(deadband, v, null); }

////////////////////////////////////////////////////////////////
// Property "highLimitText"
////////////////////////////////////////////////////////////////

  /*
   This property allows the user to enter text that will be sent with the alarm
   when the high limit is violated.

   */
  public static final Property highLimitText = newProperty(0, BFormat.DEFAULT, BFacets.make("multiLine", BBoolean.TRUE));
  
  /**
   * Get the {@code highLimitText} property.
   * This property allows the user to enter text that will be sent with the alarm
   * when the high limit is violated.
   * @see #highLimitText
   */
  public BFormat getHighLimitText() { return (BFormat)get(highLimitText); }

  /**
   * Set the {@code highLimitText} property.
   * This property allows the user to enter text that will be sent with the alarm
   * when the high limit is violated.
   * @see #highLimitText
   */
  public void setHighLimitText(BFormat v) { set(highLimitText, v, null); }

////////////////////////////////////////////////////////////////
// Property "lowLimitText"
////////////////////////////////////////////////////////////////

  /*
   This property allows the user to enter text that will be sent with the alarm
   when the low limit is violated.

   */
  public static final Property lowLimitText = newProperty(0, BFormat.DEFAULT, BFacets.make("multiLine", BBoolean.TRUE));
  
  /**
   * Get the {@code lowLimitText} property.
   * This property allows the user to enter text that will be sent with the alarm
   * when the low limit is violated.
   * @see #lowLimitText
   */
  public BFormat getLowLimitText() { return (BFormat)get(lowLimitText); }

  /**
   * Set the {@code lowLimitText} property.
   * This property allows the user to enter text that will be sent with the alarm
   * when the low limit is violated.
   * @see #lowLimitText
   */
  public void setLowLimitText(BFormat v) { set(lowLimitText, v, null); }

////////////////////////////////////////////////////////////////
// Property "limitEnable"
////////////////////////////////////////////////////////////////

  /*
   This property is used to enable or disable the high limit and low limit functions.

   */
  public static final Property limitEnable = newProperty(0, new BLimitEnable(), null);
  
  /**
   * Get the {@code limitEnable} property.
   * This property is used to enable or disable the high limit and low limit functions.
   * @see #limitEnable
   */
  public BLimitEnable getLimitEnable() { return (BLimitEnable)get(limitEnable); }

  /**
   * Set the {@code limitEnable} property.
   * This property is used to enable or disable the high limit and low limit functions.
   * @see #limitEnable
   */
  public void setLimitEnable(BLimitEnable v) { set(limitEnable, v, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutOfRangeAlgorithm.class);
  
  private boolean isHighLimitEnabled()
  {
    return getLimitEnable().isHighLimitEnabled();
  }
  
  private boolean isLowLimitEnabled()
  {
    return getLimitEnable().isLowLimitEnabled();
  }
  
  /**
   * On restart, the persisted alarm state of the parent extension is used to rebuild the state
   * object, so an alarm that was active before a restart is not re-raised or silently dropped. Any
   * other persisted state leaves the default NormalState in place.
   */
  @Override
  public void started()
  {
    BAlarmState currentState = ((BAlarmSourceExt)getParent()).getAlarmState();
    if(currentState == BAlarmState.highLimit)
    {
      current = new HighAlarmState();
    }  
    if(currentState == BAlarmState.lowLimit)
    {
      current = new LowAlarmState();
    }  
  }
  
  /**
   * The algorithm reads limits in the point's numeric units, so it only accepts a numeric point as
   * grandparent.
   */
  public boolean isGrandparentLegal(BComponent grandparent)
  {
    return grandparent instanceof BNumericPoint;
  }
  
  /**
   * Get the facets that should be used for the specified slot.
   * In out-of-range alarm algorithms, the high and low limits
   * should use the units of the point, and the deadband
   * should use the units as a differential range.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if (slot == highLimit || slot == lowLimit)
    {
      return getPointFacets();
    }
    else if (slot == deadband)
    {
      // The deadband is a difference between two values, not an absolute reading. For example, a
      // point in degrees Fahrenheit gets the differential unit, so a deadband of 2 means two
      // degrees of change, not an absolute reading of 2 °F.
      BFacets facets = getPointFacets();
      BUnit unit = (BUnit)facets.getFacet("units");
      if (unit != null) facets = BFacets.make(facets, "units", unit.getDifferentialUnit());
      // The point facets are merged with the slot's own facets, which keeps the declared minimum
      // of 0 on the deadband.
      return BFacets.make(facets, super.getSlotFacets(deadband));
    }
    return super.getSlotFacets(slot);
  }
  
  /**
   * Execute the alarm algorithim.
   */
  public BAlarmState checkAlarms(BStatusValue o, long toAlarmTimeDelay, long toNormalTimeDelay)
  {
    // The cast holds because isGrandparentLegal admits only numeric points, whose output is a
    // BStatusNumeric.
    BStatusNumeric out = (BStatusNumeric)o;                                  
    
    // only execute the alarm algorithim if the point status is not null
    if(out.getStatus().isNull())
    {
      // if there is a normal time delay and we are NOT already in a normal state, check to see when
      // things are normal again
      if(current instanceof NormalState)
      {
        // this isn't a state change
        return null;
      }
      else if((toNormalTimeDelay>0)&&(current instanceof HighAlarmState))
      {
        // A null status while in alarm starts a return-to-normal timer instead of clearing at
        // once, so a brief loss of value does not end the alarm early.
        current = new ValidateReturnFromHighState(toNormalTimeDelay);
      }
      else if ((toNormalTimeDelay>0)&&(current instanceof LowAlarmState))
      {
        current = new ValidateReturnFromLowState(toNormalTimeDelay);
      }
      // if there is no delay in returning to normal, return is normal
      else
      {
        current = new NormalState();
        // With no return delay, a null status clears the alarm immediately. A validation state
        // that is already running also lands here and is reset to normal.
        return BAlarmState.normal;
      }       
    }
    else
    {
      // Only a non-null status reaches the limit checks. Every branch above either returns a state
      // change or stays silent.
      return evaluate(out.getValue(),toAlarmTimeDelay, toNormalTimeDelay);                           
    }
    // A null return means no state change to report.
    return null;
  }

  /**
   * Evaluate the out-of-range condition.
   */
  private BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay)
  {
    // The parent's stored alarm state is treated as authoritative, so the state object is
    // resynchronised with it before each evaluation.
    BAlarmState currentState = ((BAlarmSourceExt)getParent()).getAlarmState();
    // we only want new state objects if we are not in a validation state.  Otherwise the running
    // validation timer would be lost
    if(!(current instanceof ValidationState))
    {
      if(currentState == BAlarmState.highLimit)
      {
        current = new HighAlarmState();
      }
      else if (currentState == BAlarmState.lowLimit)
      {
        current = new LowAlarmState();
      }
      else
      {
        current = new NormalState();
      }
    }
    
    // The state object may replace itself through transition(). The return value is non-null only
    // when an alarm state change must be reported.
    return current.evaluate(presentValue,toAlarmTimeDelay,toNormalTimeDelay);
  }
  
  /**
   * Write information about this alarm algorithm into the alarm data.
   */
  public void writeAlarmData(BStatusValue out, Map map)
  {
    // All values are formatted with the point's facets, so limits and deadband appear in the
    // point's units and precision.
    final BFacets facets = getPointFacets();
    map.put("status", BString.make(out.getStatus().toString(null)));
    map.put("deadband", BString.make(BDouble.toString(getDeadband(), facets)));
    if(current instanceof HighAlarmState)
    {
      // only add msg text if it is set (not the default value)
      if(!getHighLimitText().equals(BFormat.DEFAULT))
      {
        map.put("msgText", BString.make(getHighLimitText().getFormat()));
      }
      map.put("highLimit", BString.make(BDouble.toString(getHighLimit(), facets)));
      // The opposite limit is reported only when it is enabled, so a disabled limit never appears
      // in alarm data.
      if(isLowLimitEnabled())
      {
        map.put("lowLimit", BString.make(BDouble.toString(getLowLimit(), facets)));
      }
    }
    else if (current instanceof LowAlarmState)
    {
      // only add msg text if it is set (not the default value)
      if(!getLowLimitText().equals(BFormat.DEFAULT))
      {
        map.put("msgText", BString.make(getLowLimitText().getFormat()));
      }
      if(isHighLimitEnabled())
      {
        map.put("highLimit", BString.make(BDouble.toString(getHighLimit(), facets)));
      }
      map.put("lowLimit", BString.make(BDouble.toString(getLowLimit(), facets)));
    }  
  }
  
  
  /**
   * Any property change, including a limit or the deadband, re-executes the point so the new
   * settings take effect at once rather than on the next value change.
   */
  public void changed(Property p, Context cx)
  {   	  
    super.changed(p, cx); 
  
    if(!isRunning()) return;

    executePoint();
  }
  
  /**
   * This state machine represents an out-of-range algorithim, that has the options
   * allow from and to alarm time delays.
   */
  private class NormalState
    extends OutOfRangeState
  {
    
    public String tag()
    {
      return "Normal";
    }
  
    /**
     * A value between the two limits, inclusive on both ends, causes no change. A value beyond a
     * disabled limit also falls through and is ignored.
     */
    public BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay)
    {
      if((presentValue < getLowLimit())&&(isLowLimitEnabled()))
      {
        if (toAlarmTimeDelay == 0) 
        {
          transition(new LowAlarmState());
          return BAlarmState.lowLimit;
        }
        else 
        {
          transition(new ValidateLowAlarmState(toAlarmTimeDelay));
        }
      }
      else if((presentValue >= getLowLimit()) && (presentValue <= getHighLimit()))
      {
        // nothing to do in this case
      }
      else if((presentValue > getHighLimit())&&(isHighLimitEnabled()))
      {
        if (toAlarmTimeDelay == 0) 
        {
          transition(new HighAlarmState());
          return BAlarmState.highLimit;
        }
        else 
        {
          transition(new ValidateHighAlarmState(toAlarmTimeDelay));
        }
      }
      return null;
    }
  }
  
  /**
   * Every state construction cancels any running timer, so at most one validation timer is active
   * and a new state never inherits a stale timer.
   */
  private abstract class OutOfRangeState
  {
    public OutOfRangeState()
    {
      cancelTimer();
    }
    
    public abstract String tag();
    
    public abstract BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay);
  }
  
  /**
   * This marker type tells evaluate() not to rebuild the state from the parent, because that would
   * discard the running timer.
   */
  private abstract class ValidationState
    extends OutOfRangeState
  {}
  
  private class ValidateLowAlarmState
    extends ValidationState
  {
    public ValidateLowAlarmState(long timeDelay)
    {
      // The timer starts after the superclass constructor has cancelled the previous one.
      startTimer(timeDelay);
    }
    
    public String tag()
    {
      return "ValidateLowAlarmState";
    }
  
    public BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay)
    {
      // Staying below the low limit keeps waiting until the timer expires. Each evaluation checks
      // the timer again rather than being woken by it.
      if((presentValue < getLowLimit())&&(isLowLimitEnabled()))
      {
        if(isTimerExpired())
        {
          transition(new LowAlarmState());
          return BAlarmState.lowLimit;
        }
      }
      else if((presentValue > getHighLimit())&&(isHighLimitEnabled()))
      {
        if (toAlarmTimeDelay == 0) 
        {
          transition(new HighAlarmState());
          return BAlarmState.highLimit;
        }
        else 
        {
          transition(new ValidateHighAlarmState(toAlarmTimeDelay));
        }
      }
      else if (presentValue >= getLowLimit())
      {
        // Rising back to or above the low limit before the delay ends abandons the pending alarm.
        transition(new NormalState());
      }
      
      return null;
    }
  }
  
  private class LowAlarmState
    extends OutOfRangeState
  {
    public String tag()
    {
      return "LowAlarmState";
    }
  
    public BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay)
    {
      // Recovery needs the value to rise past lowLimit + deadband. For example, with a low limit
      // of 10 and a deadband of 2, the alarm holds up to 12 and clears only above 12.
      if(presentValue <= (getLowLimit() + getDeadband()))
      {
        // if low limit turned off by user
        if(!isLowLimitEnabled()) 
        {
          transition(new NormalState());
          return BAlarmState.normal;
        }
        else
        {
          // nothing to do in this case
        }
      }
      else if((presentValue > getHighLimit())&&(isHighLimitEnabled()))
      {
        if(toNormalTimeDelay == 0)
        {
          transition(new NormalState());
          return BAlarmState.normal;
        }
        else
        {
          transition(new ValidateReturnFromLowState(toNormalTimeDelay));
        }
      }
      else if (presentValue > (getLowLimit() + getDeadband()))
      {
        if(toNormalTimeDelay == 0)
        {
          transition(new NormalState());
          return BAlarmState.normal;
        }
        else
        {
          transition(new ValidateReturnFromLowState(toNormalTimeDelay));
        }
      }
      
      return null;
    }
  }
  
  private class ValidateHighAlarmState
    extends ValidationState
  {
  
    public ValidateHighAlarmState(long timeDelay)
    {
      startTimer(timeDelay);
    }
    
    public String tag()
    {
      return "ValidateHighAlarmState";
    }
  
    public BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay)
    {
      if((presentValue < getLowLimit())&&(isLowLimitEnabled()))
      {
        if (toAlarmTimeDelay == 0) 
        {
          transition(new LowAlarmState());
          return BAlarmState.lowLimit;
        }
        else 
        {
          transition(new ValidateLowAlarmState(toAlarmTimeDelay));
        }
      }
      else if((presentValue > getHighLimit()) && (isHighLimitEnabled()))
      {
        if(isTimerExpired())
        {
          transition(new HighAlarmState());
          return BAlarmState.highLimit;
        }
      }
      else if (presentValue <= getHighLimit())
      {
        transition(new NormalState());
      }
      return null;
    }
  }
  
  private class HighAlarmState
    extends OutOfRangeState
  {    
    public String tag()
    {
      return "HighAlarmState";
    }
  
    public BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay)
    {
      // Recovery needs the value to drop below highLimit - deadband. For example, with a high
      // limit of 80 and a deadband of 5, the alarm holds down to 75 and clears only below 75.
      if(presentValue >= (getHighLimit() - getDeadband()))
      {
        // if high limit turned off by user
        if(!isHighLimitEnabled()) 
        {
          transition(new NormalState());
          return BAlarmState.normal;
        }
        else
        {
          // nothing to do in this case
        }
      }
      else if((presentValue < getLowLimit())&&(isLowLimitEnabled()))
      {
        if(toAlarmTimeDelay == 0)
        {
          transition(new NormalState());
          return BAlarmState.normal;
        }
        else
        {
          // This branch passes the to-alarm delay, not the to-normal delay, as the return timer.
          transition(new ValidateReturnFromHighState(toAlarmTimeDelay));
        }
      }
      else if (presentValue < (getHighLimit() - getDeadband()))
      {
        if(toNormalTimeDelay == 0)
        {
          transition(new NormalState());
          return BAlarmState.normal;
        }
        else
        {
          transition(new ValidateReturnFromHighState(toNormalTimeDelay));
        }
      }     
      
      return null;
    }
  }
  
  private class ValidateReturnFromHighState
    extends ValidationState
  {
    public ValidateReturnFromHighState(long timeDelay)
    {
      startTimer(timeDelay);
    }
  
    public String tag()
    {
      return "ValidateReturnFromHighState";
    }
  
    public BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay)
    {      
      // while a return-to-normal delay is running and the value stays recovered, wait for it to elapse
      if((toNormalTimeDelay > 0)&&(!isTimerExpired())&&(presentValue < (getHighLimit() - getDeadband())))
        return null;
      // A value back inside the deadband returns to the high alarm state without reporting a
      // change, because the alarm was never cleared.
      if(presentValue > (getHighLimit() - getDeadband())&&(isHighLimitEnabled()))
      {
        transition(new HighAlarmState());
      }
      else if(presentValue < (getHighLimit() - getDeadband())&&(isTimerExpired()))
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }      
      
      return null;
    }
  }
  
  private class ValidateReturnFromLowState
    extends ValidationState
  {
    public ValidateReturnFromLowState(long timeDelay)
    {
      startTimer(timeDelay);
    }
  
    public String tag()
    {
      return "ValidateReturnFromLowState";
    }
  
    public BAlarmState evaluate(double presentValue, long toAlarmTimeDelay, long toNormalTimeDelay)
    {      
      // A value at or below lowLimit + deadband returns to the low alarm state without reporting a
      // change, because the alarm was never cleared.
      if(presentValue <= (getLowLimit() + getDeadband()) &&(isLowLimitEnabled()))
      {
        transition(new LowAlarmState());
      }
      else if(presentValue > (getLowLimit() + getDeadband())&&(isTimerExpired()))
      {
        transition(new NormalState());
        return BAlarmState.normal;
      }
      
      return null;
    }
  }

  
  /**
   * The state is replaced without any call to the parent. Callers report the change through their
   * return value.
   */
  void transition(OutOfRangeState state)
  {
    current = state;
  }
  
  /**
   * The algorithm starts in NormalState unless started() finds a persisted limit alarm.
   */
  OutOfRangeState current = new NormalState();
}
