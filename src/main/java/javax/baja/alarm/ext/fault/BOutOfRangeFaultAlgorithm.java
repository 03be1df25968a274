package javax.baja.alarm.ext.fault;

import java.util.Map;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BFaultAlgorithm;
import javax.baja.alarm.ext.BLimitEnable;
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
 * A FaultAlgorithm to perform "out of range" fault detection
 * for alarms.
 *
 */
public class BOutOfRangeFaultAlgorithm extends BFaultAlgorithm {
    /*
     * There are three main states for this fault algorithm:
     *      Normal
     *      Low value
     *      High value
     *
     * For each there are two processes
     *     Checking if it should keep moving down the previous level
     *     Validating if it should go up to a higher level
     *
     * The extra logic is needed for a Fault A, to Fault B, to back to Normal situation
     */

  /**
   * The high limit.
   */
  public double getHighLimit() {
    return getDouble(highLimit);
  }

  public void setHighLimit(double high) {
    setDouble(highLimit, high, null);
  }

  public static final Property highLimit = newProperty(0, 0, null);

  /**
   * The low limit.
   */
  public double getLowLimit() {
    return getDouble(lowLimit);
  }

  public void setLowLimit(double low) {
    setDouble(lowLimit, low, null);
  }

  public static final Property lowLimit = newProperty(0, 0, null);

  /**
   * The limit deadband.  A tolerance to be applied
   * when deciding to un-fault.
   */
  public double getDeadband() {
    return getDouble(deadband);
  }

  public void setDeadband(double db) {
    setDouble(deadband, db, null);
  }

  /**
   * The deadband is kept non-negative so that the clear thresholds never move past the fault
   * limits.
   */
  public static final Property deadband = newProperty(0, 0, BFacets.make("min", BFloat.make(0.0f)));

  /**
   * The format used to create the alarm text
   * for the high limit crossing.
   */
  public BFormat getHighLimitText() {
    return (BFormat)get(highLimitText);
  }

  public void setHighLimitText(BFormat text) {
    set(highLimitText, text, null);
  }

  public static final Property highLimitText = newProperty(0, BFormat.DEFAULT, BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * The format used to create the alarm text
   * for the low limit crossing.
   */
  public BFormat getLowLimitText() {
    return (BFormat)get(lowLimitText);
  }

  public void setLowLimitText(BFormat text) {
    set(lowLimitText, text, null);
  }

  public static final Property lowLimitText = newProperty(0, BFormat.DEFAULT, BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Determines which limits are enabled.
   */
  public BLimitEnable getLimitEnable() {
    return (BLimitEnable)get(limitEnable);
  }

  public void setLimitEnable(BLimitEnable enable) {
    set(limitEnable, enable, null);
  }

  public static final Property limitEnable = newProperty(0, new BLimitEnable(), null);

  /**
   * Determine if the value is in the limit exceeded range.
   */
  public boolean getInHighState() {
    return getBoolean(inHighState);
  }

  public void setInHighState(boolean v) {
    setBoolean(inHighState, v, null);
  }

  /**
   * Flag 4 is passed to newProperty for these state flags, which are maintained by the state
   * constructors rather than edited directly.
   */
  public static final Property inHighState = newProperty(4, false, null);

  /**
   * Determine if the value is in the limit exceeded range.
   */
  public boolean getInLowState() {
    return getBoolean(inLowState);
  }

  public void setInLowState(boolean v) {
    setBoolean(inLowState, v, null);
  }

  public static final Property inLowState = newProperty(4, false, null);

  public Type getType() { return TYPE; }

  public final static Type TYPE = Sys.loadType(BOutOfRangeFaultAlgorithm.class);

///////////////////////////////////////////////////////////
// Inner classes
///////////////////////////////////////////////////////////

  private abstract class OutOfRangeState {
    public abstract String tag();

    public abstract BAlarmState evaluate(double presentValue);
  }  // OutOfRangeState

  private class NormalState extends OutOfRangeState {
    /**
     * Constructing a state writes the persisted flags, so creating a state instance has side
     * effects on the component even before it is made current.
     */
    public NormalState() {
      setInHighState(false);
      setInLowState(false);
    }

    public String tag() { return "Normal"; }

    /**
     * A null result means no transition happened and the value stays between the limits, or
     * exceeds a limit that is disabled.
     */
    public BAlarmState evaluate(double presentValue) {
      BAlarmState result = null;

      // The low limit is checked first, so if both are exceeded the low fault wins.
      if ((presentValue < getLowLimit()) && isLowLimitEnabled()) {
        transition(new LowAlarmState());
        result = BAlarmState.fault;
      }
      else if ((presentValue < getLowLimit()) || (presentValue > getHighLimit())) {
        if ((presentValue > getHighLimit()) && isHighLimitEnabled()) {
          transition(new HighAlarmState());
          result = BAlarmState.fault;
        }
      }
      else ;  // Nothing to do, presentValue is between limits

      return result;
    }
  }  // NormalState

  private class ValidateHighAlarmState extends OutOfRangeState {
    public String tag() { return "ValidateHighAlarmState"; }

    public BAlarmState evaluate(double presentValue) {
      BAlarmState result = null;

      if ((presentValue < getLowLimit())  && isLowLimitEnabled()) {
        // This could be considered a missed deadline
        transition(new LowAlarmState());
        result = BAlarmState.fault;
      }
      else if (presentValue > getHighLimit()) {
        // Still in high alarm so transition and report fault
        if (isHighLimitEnabled()) {
          transition(new HighAlarmState());
          result = BAlarmState.fault;
        }
      }
      else if (presentValue <= getHighLimit()) {
        // Past the deadline, back to normal
        transition(new NormalState());
        result = BAlarmState.normal;
      }
      else ; // Nothing to do here

      return result;
    }
  }  // ValidateHighAlarmState

  private class HighAlarmState extends OutOfRangeState {
    /**
     * These flags are what started() and evaluate() read back to restore the state after a
     * restart.
     */
    public HighAlarmState() {
      setInHighState(true);
      setInLowState(false);
    }

    public String tag() { return "HighAlarmState"; }

    public BAlarmState evaluate(double presentValue) {
      BAlarmState result = null;

      // Hysteresis: once high, the value must fall below highLimit minus deadband to clear. With
      // highLimit 100 and deadband 5, a value of 97 stays in fault and 94 returns to normal.
      if (presentValue >= (getHighLimit() - getDeadband())) {
        // Remain in state
      }
      else if (presentValue < getLowLimit() && isLowLimitEnabled()) {
        transition(new LowAlarmState());
        result = BAlarmState.fault;
      }
      else if (presentValue < (getHighLimit() - getDeadband())) {
        transition(new NormalState());
        result = BAlarmState.normal;
      }
      else ;

      return result;
    }
  }  // HighAlarmState

  private class ValidateLowAlarmState extends OutOfRangeState {
    public String tag() { return "ValidateLowAlarmState"; }

    public BAlarmState evaluate(double presentValue) {
      BAlarmState result = null;

      if ((presentValue < getLowLimit()) && isLowLimitEnabled()) {
        // Still in low alarm so transition and report fault
        transition(new LowAlarmState());
        result = BAlarmState.fault;
      }
      else if (presentValue > getHighLimit() && isHighLimitEnabled()) {
        // This could be considered a missed deadline
        transition(new HighAlarmState());
        result = BAlarmState.fault;
      }
      else if (presentValue >= getLowLimit()) {
        // Past the deadline, back to normal
        transition(new NormalState());
        result = BAlarmState.normal;
      }
      else ; // Nothing to do here

      return result;
    }
  }  // ValidateLowAlarmState

  private class LowAlarmState extends OutOfRangeState {
    public LowAlarmState() {
      setInHighState(false);
      setInLowState(true);
    }


    public String tag() { return "LowAlarmState"; }

    public BAlarmState evaluate(double presentValue) {
      BAlarmState result = null;

      // Mirror of the high case: with lowLimit 10 and deadband 2, a value of 11.5 stays low and
      // 12.5 clears.
      if (presentValue <= (getLowLimit() + getDeadband())) {
        // Remain in state
      }
      else if (presentValue > getHighLimit() && isHighLimitEnabled()) {
        transition(new HighAlarmState());
        result = BAlarmState.fault;
      }
      else if (presentValue > (getLowLimit() + getDeadband())) {
        transition(new NormalState());
        result = BAlarmState.normal;
      }

      return result;
    }
  }  // LowAlarmState

  private class ValidateReturnFromLowState extends OutOfRangeState {
    public String tag() { return "ValidateReturnFromLowState"; }

    public BAlarmState evaluate(double presentValue) {
      BAlarmState result = null;

      // This branch changes state but leaves result null, so no fault is reported for it.
      if (presentValue <= (getLowLimit() + getDeadband()) && isLowLimitEnabled()) {
        // Was in a low state, return to same
        transition(new LowAlarmState());
      }
      else if (presentValue > getHighLimit() && isHighLimitEnabled()) {
        // ok now in other alarm
        transition(new HighAlarmState());
        result = BAlarmState.fault;
      }
      else if (presentValue > (getLowLimit() + getDeadband())) {
        // Past the deadline, back to normal
        transition(new NormalState());
        result = BAlarmState.normal;
      }
      else ; // Nothing to do here

      return result;
    }
  }  // ValidateReturnFromLowState

  private class ValidateReturnFromHighState extends OutOfRangeState {
    public String tag() { return "ValidateReturnFromHighState"; }

    public BAlarmState evaluate(double presentValue) {
      BAlarmState result = null;

      // Uses strict greater-than, so a value exactly at highLimit minus deadband satisfies none of
      // the branches and yields null.
      if (presentValue > (getHighLimit() - getDeadband()) && isHighLimitEnabled()) {
        // Put back in high state
        transition(new HighAlarmState());
        result = BAlarmState.fault;
      }
      else if (presentValue < getLowLimit() && isLowLimitEnabled()) {
        // ok now in other alarm
        transition(new LowAlarmState());
        result = BAlarmState.fault;
      }
      else if (presentValue < (getHighLimit() - getDeadband())) {
        // Past the deadline, back to normal
        transition(new NormalState());
        result = BAlarmState.normal;
      }
      else ; // Nothing to do here

      return result;
    }
  }  // ValidateReturnFromHighState

  private boolean isHighLimitEnabled() {
    return getLimitEnable().isHighLimitEnabled();
  }

  private boolean isLowLimitEnabled() {
    return getLimitEnable().isLowLimitEnabled();
  }

  /**
   * Starts the object.
   */
  public void started()
  {
    // determine the previous alarm state
    BAlarmState prevAlarmState = ((BAlarmSourceExt)getParent()).getAlarmState();

    // if the previous state was fault
    if (prevAlarmState == BAlarmState.fault)
    {
      // determine if we were in a high fault state
      if (getInHighState())
      {
        current = new HighAlarmState();
      }

      // otherwise if we were in a low fault state
      else if (getInLowState())
      {
        current = new LowAlarmState();
      }
    }
  }

  /**
   * @return true if the grandparent is a numeric point.
   */
  public boolean isGrandparentLegal( BComponent grandparent )
  {
    return grandparent instanceof BNumericPoint;
  }

  /**
   * The limits take the point's facets so they display in the point's units. The deadband takes
   * the differential unit instead, because it is a difference between values rather than an
   * absolute reading.
   */
  public BFacets getSlotFacets(Slot slot) {
    if (slot == highLimit || slot == lowLimit) {
      return  getPointFacets();
    }
    else if (slot == deadband) {
      BFacets facets = getPointFacets();
      BUnit unit = (BUnit)facets.getFacet("units");

      // If facet had a unit then make it a differential unit and use it.
      if( unit != null ) {
        facets = BFacets.make( facets, "units", unit.getDifferentialUnit());
      }

      // The point facets are merged with this slot's own facets, which keeps the min 0 constraint
      // declared for deadband.
      return BFacets.make(facets, super.getSlotFacets(deadband));
    }
    else {
      return super.getSlotFacets(slot);
    }
  }

  public BAlarmState checkFault(BStatusValue statusValue) {
    // The cast is valid because isGrandparentLegal accepts only numeric points, so the checked
    // value is always a BStatusNumeric.
    BStatusNumeric in = (BStatusNumeric)statusValue;

    return evaluate(in.getValue());
  }

  /**
   * Rebuilds the state from the parent's alarm state and the persisted inHighState/inLowState
   * flags on every call, so the evaluation starts only from Normal, High or Low. The Validate and
   * ValidateReturn states are never entered by these entry points.
   */
  private BAlarmState evaluate(double presentValue) {
    // Determine the previous alarm state
    BAlarmState prevAlarmState = ((BAlarmSourceExt)getParent()).getAlarmState();

    // If the previous alarm state asks for a fault. Set fault state accordingly
    if (prevAlarmState == BAlarmState.fault)
    {
      // If the parent is in fault but neither flag is set, current keeps whatever object it held
      // from the previous evaluation.
      if (getInHighState())
        current = new HighAlarmState();

      else if (getInLowState())
        current = new LowAlarmState();
    }
    else {
      // reset the state
      current = new NormalState();
    }

    // determine the next alarm state
    return current.evaluate(presentValue);
  }

  /**
   * Write alarm data.
   */
  public void writeAlarmData(BStatusValue out, Map alarmData)
  {
    BFacets facets = getPointFacets();

    alarmData.put("status", BString.make(out.getStatus().toString(null)));
    alarmData.put("deadband", BString.make(BDouble.toString(getDeadband(), facets)));

    if (current instanceof HighAlarmState) {
      // A custom message is added only when the text differs from the default format, leaving the
      // default message to the caller.
      if (!getHighLimitText().equals(BFormat.DEFAULT))
      {
        alarmData.put("msgText", BString.make(getHighLimitText().getFormat()));
      }
      // The limit that caused the fault is always written, and the opposite limit only if it is
      // enabled.
      alarmData.put("highLimit", BString.make(BDouble.toString(getHighLimit(), facets)));
      if (isLowLimitEnabled())
      {
        alarmData.put("lowLimit", BString.make(BDouble.toString(getLowLimit(), facets)));
      }
    }

    else if (current instanceof LowAlarmState) {
      if (!getLowLimitText().equals(BFormat.DEFAULT))
      {
        alarmData.put("msgText", BString.make(getLowLimitText().getFormat()));
      }
      if (isHighLimitEnabled())
      {
        alarmData.put("highLimit", BString.make(BDouble.toString(getHighLimit(), facets)));
      }
      alarmData.put("lowLimit", BString.make(BDouble.toString(getLowLimit(), facets)));
    }
  }

  /**
   * Changed.
   */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Property edits made while the component is stopped, such as during load, must not trigger
    // point execution.
    if (!isRunning() || property == inHighState || property == inLowState)
    {
      return;
    }

    // Re-executes the point so that a changed limit, deadband or enable takes effect immediately
    // instead of waiting for the next value change.
    executePoint();
  }

  void transition(OutOfRangeState next) {
    current = next;
  }

  /**
   * The field initialiser runs NormalState's constructor, which clears both persisted flags
   * whenever an instance is created. The saved flags are therefore only reliable if they are
   * reloaded after construction.
   */
  OutOfRangeState current = new NormalState();
}
