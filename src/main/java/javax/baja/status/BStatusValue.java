package javax.baja.status;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusValue is the base of values that carry a status with them.
 */
public abstract class BStatusValue
  extends BStruct
  implements BIStatusValue
{

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  /** The status of the value. */
  public static final Property status = newProperty(0, BStatus.ok, null);

  /** Get the status. */
  public BStatus getStatus() { return (BStatus)get(status); }

  /** Set the status. */
  public void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /** Construct with the ok status. */
  public BStatusValue()
  {
  }

  /** Construct with the given status. */
  public BStatusValue(BStatus status)
  {
    // This sets only the status; subclass constructors set the value afterwards.
    setStatus(status);
  }

////////////////////////////////////////////////////////////////
// Value
////////////////////////////////////////////////////////////////

  /** The value as a BValue. */
  public abstract BValue getValueValue();

  /** The value as a display string. */
  public abstract String valueToString(Context cx);

  /** Set or clear the fault bit of the status. */
  public void setStatusFault(boolean fault) { setStatus(BStatus.makeFault(getStatus(), fault)); }

  /** Set or clear the null bit of the status. */
  public void setStatusNull(boolean isNull) { setStatus(BStatus.make(getStatus(), BStatus.NULL, isNull)); }

  /** Set or clear the alarm bit of the status. */
  public void setStatusInAlarm(boolean alarm) { setStatus(BStatus.makeAlarm(getStatus(), alarm)); }

////////////////////////////////////////////////////////////////
// BIStatusValue
////////////////////////////////////////////////////////////////

  public BStatusValue getStatusValue() { return this; }

  /** The facets of the slot holding this value in its parent. */
  public BFacets getStatusValueFacets()
  {
    // A value that is not held in a parent has no slot, so it has no facets.
    BComplex parent = getParent();
    if (parent == null) return BFacets.NULL;
    // The facets come from the parent's slot, not from the value itself.
    return parent.getSlotFacets(getPropertyInParent());
  }

  public String toString(Context cx)
  {
    // Value text, a space, then the status text, such as "{ok}" or "{fault,stale}".
    return valueToString(cx) + " " + getStatus().toString(cx);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusValue.class);
}
