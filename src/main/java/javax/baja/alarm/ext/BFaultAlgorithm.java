package javax.baja.alarm.ext;

import java.util.Map;

import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFaultAlgorithm decides when the value of the point of its alarm
 * source extension is in fault. This base never reports fault;
 * subclasses override checkFault.
 */
public class BFaultAlgorithm
  extends BComponent
{
  /**
   * The new alarm state of the point's value (fault or normal), or
   * null if it does not change.
   */
  public BAlarmState checkFault(BStatusValue out)
  {
    // The base never changes the state, so a plain BFaultAlgorithm never reports fault.
    return null;
  }

  /**
   * Add the algorithm's data to the data of an alarm: here the status
   * of the value.
   */
  public void writeAlarmData(BStatusValue out, Map map)
  {
    // Puts the status under the "status" key; it replaces any earlier value there.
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
    // BFacets.NULL when the parent is not a point extension.
    return getParent() instanceof BPointExtension ? ((BPointExtension)getParent()).getPointFacets() : BFacets.NULL;
  }

  /**
   * Execute the point of the extension.
   */
  public void executePoint()
  {
    // Does nothing when the parent is not a point extension.
    if (getParent() instanceof BPointExtension) ((BPointExtension)getParent()).executePoint();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFaultAlgorithm.class);
}
