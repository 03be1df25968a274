package javax.baja.alarm.ext.fault;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BFaultAlgorithm;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTwoStateFaultAlgorithm reports fault when the point's value stops
 * being normal, and normal when it is normal again; subclasses say
 * what normal is.
 */
public abstract class BTwoStateFaultAlgorithm
  extends BFaultAlgorithm
{
  /**
   * Restore the fault state from the extension on start.
   */
  public void started()
  {
    // The parent must be a BAlarmSourceExt, or the cast throws ClassCastException.
    inFault = ((BAlarmSourceExt)getParent()).getAlarmState() == BAlarmState.fault;
  }

  public BAlarmState checkFault(BStatusValue out)
  {
    // the extension may have left fault without us
    if (((BAlarmSourceExt)getParent()).getAlarmState() != BAlarmState.fault) inFault = false;
    // Returns a state only on a change. Out of fault with an abnormal value, it goes into fault
    // and returns fault; the next abnormal value returns null.
    boolean normal = isNormal(out);
    if (inFault == !normal) return null;
    inFault = !normal;
    return normal ? BAlarmState.normal : BAlarmState.fault;
  }

  /**
   * True if the value is normal.
   */
  protected abstract boolean isNormal(BStatusValue out);

  private boolean inFault;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTwoStateFaultAlgorithm.class);
}
