package javax.baja.sys;

import com.tridium.sys.schema.ComplexSlotMap;

import javax.baja.space.BComponentSpace;

/**
 * BValue is the base class of values that can be copied.
 *
 */
public abstract class BValue
  extends BObject
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  BValue()
  {
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * Get a copy of this value.
   */
  public abstract BValue newCopy();
  
  /**
   * Get a copy of this value.  A BSimple always returns 'this'.
   */
  public abstract BValue newCopy(boolean exact);
  
  /**
   * Get a new copy of this value with the specified copy hints.
   */
  public abstract BValue newCopy(CopyHints hints);

  /**
   * This static method is used to internally optimize copying
   * several values that were grouped together.
   */
  public static BValue[] newCopy(BValue[] values, CopyHints hints)
  {
    // All component values must be in one space so a single space's callbacks can copy the group.
    BValue[] copy = null;

    // all components among the values must share one space
    BComponentSpace space = null; 
    for(int i=0; i<values.length; i++)
    {
      if (values[i] instanceof BComponent)
      {
        BComponent c = (BComponent)values[i];
        BComponentSpace s = c.getComponentSpace();
        if (space != null && space != s)
          throw new IllegalArgumentException("Components must be in same space");
        space = s;
      }
    }

    // let the space's load callbacks do the copy if they can
    if (space != null)
    {
      // A null result means the callbacks declined, so the values fall back to per-value copying.
      copy = space.getLoadCallbacks().newCopy(values, hints);
      if (copy != null) return copy;
    }

    // otherwise copy each value normally
    int serialNum = copySerialNum();
    copy = new BValue[values.length];
    for(int i=0; i<values.length; i++)
      copy[i] = ComplexSlotMap.newCopy(values[i], hints, serialNum);
    return copy;
  }

  static int copySerialNum()
  {
    // The lock keeps concurrent copies from getting the same serial number; an int increment alone
    // is not atomic.
    synchronized(copySerialNumLock)
    {
      return ++copySerialNum;
    }
  }

  /**
   * These are only accessed together under this lock.
   */
  private static Object copySerialNumLock = new Object();
  private static int copySerialNum = 0;

////////////////////////////////////////////////////////////////
// SlotMap
////////////////////////////////////////////////////////////////

  /**
   * Access to the slot map of this value; null by default.
   */
  ComplexSlotMap getSlotMap() { return null; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Return BValue.class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValue.class);

}
