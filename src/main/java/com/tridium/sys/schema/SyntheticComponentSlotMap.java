/*
 * Per-instance slot storage for synthetic components. Property values are held sparsely in
 * propValues by slot index, and a missing entry falls back to the type's slot default. Complex
 * defaults are copied on first read. Flags are read from propFlags or from the type, while
 * setFlags does nothing. The typed accessors go through g and s, and invoke delegates to the
 * NSyntheticAction at the given index.
 */
package com.tridium.sys.schema;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

public class SyntheticComponentSlotMap
  extends ComponentSlotMap
{
  public SyntheticComponentSlotMap()
  {
  }

  public BComplex newBComplexInstance()
  {
    // Instances are created through the type's getInstance rather than by a direct constructor.
    return (BComplex)getType().getInstance();
  }

  public ComplexSlotMap newSlotMapInstance()
  {
    return new SyntheticComponentSlotMap();
  }

  public int getFlags(Slot s)
  {
    NSlot slot = (NSlot)s;
    try
    {
      // Frozen slots read a per-index override from propFlags and fall back to the type's slot
      // flags. Other slots use the flags stored on the slot itself.
      if (slot.isFrozen)
      {
        Integer val = (Integer)propFlags.get(slot.index);
        if (val == null)
          return getType().slots[slot.index].flags;
        return val.intValue();
      }
      else
      {
        return slot.flags;
      }
    }
    catch (RuntimeException e)
    {
      // Diagnostic state is printed before the exception is rethrown to the caller.
      System.out.println("ComponentSlotMap.getFlags: " + slot);
      System.out.println("  instance.type  " + getType());
      System.out.println("  slot.type:     " + slot.getDeclaringType());
      System.out.println("  slot.index:    " + slot.index);
      System.out.println("  slot.isFrozen: " + slot.isFrozen);
      System.out.println("  type.slots.length:        " + getType().slots.length);
      System.out.println("  type.defaultFlags.length: " + getType().defaultFlags.length);
      e.printStackTrace();
      throw e;
    }
  }

  public void setFlags(Slot s, int newFlags, Context cx)
  {
    // nothing to do here
  }

  /////////////////////////////////////////////
  // Methods for dealing with slots by index.
  //   Should be used with caution!!!
  /////////////////////////////////////////////

  public BValue g(int index)
  {
    BValue value = (BValue)propValues.get(index);
    if (value == null)
    {
      // A complex default is copied, installed in this map through set, and returned. Simple
      // defaults are returned directly from the type's slot.
      if (((NProperty)getType().slots[index]).value.getType().is(BComplex.TYPE))
      {
        // complex defaults are copied and parented on first access
      value = ((NProperty)(getType().slots[index])).value.newCopy(true);
        set(getType().slots[index].asProperty(),
          null,
          null,
          value,
          (ComplexSlotMap)value.asComplex().fw(Fw.SLOT_MAP),
          null);
        return value;
      }
      return ((NProperty)getType().slots[index]).value;
    }
    return value;
  }

  public void s(int index, BValue value)
  {
    // An entry is removed only when the value equals the default and the slot's declaring type is
    // not a BComplex. In every other case the value is stored explicitly.
    if (((NProperty)getType().slots[index]).isEquivalentToDefaultValue(value) && !getType().slots[index].getDeclaringType().is(BComplex.TYPE))
    {
      propValues.remove(index);
    }
    else
    {
      propValues.put(index, value);
    }
  }

  public boolean gb(int ord)
  {
    // Each typed getter casts the result of g. It throws ClassCastException if the property at
    // that index holds another value type.
    return ((BBoolean)g(ord)).getBoolean();
  }

  public int gi(int ord)
  {
    return ((BInteger)g(ord)).getInt();

  }

  public long gj(int ord)
  {
    return ((BLong)g(ord)).getLong();
  }

  public float gf(int ord)
  {
    return ((BFloat)g(ord)).getFloat();

  }

  public double gd(int ord)
  {
    return ((BDouble)g(ord)).getDouble();

  }

  public String gs(int ord)
  {
    return ((BString)g(ord)).getString();

  }

  public void sb(int ord, boolean value)
  {

    // Each typed setter wraps the primitive in its value object and stores it through s, so the
    // default check applies.
    s(ord, BBoolean.make(value));

  }

  public void si(int ord, int value)
  {

    s(ord, BInteger.make(value));

  }

  public void sj(int ord, long value)
  {

    s(ord, BLong.make(value));

  }

  public void sf(int ord, float value)
  {

    s(ord, BFloat.make(value));

  }

  public void sd(int ord, double value)
  {

    s(ord, BDouble.make(value));

  }

  public void ss(int ord, String value)
  {

    s(ord, BString.make(value));

  }

  public BValue invoke(int index, BComponent target, BValue arg, Context cx)
  {
    // The slot at this index must be an action implemented by NSyntheticAction, or the cast fails.
    Action action = getType().slots[index].asAction();
    return ((NSyntheticAction)action).invoke(index, target, arg, cx);
  }

  /**
   * propValues holds non-default values by slot index, and propFlags holds flag overrides for
   * frozen slots.
   */
  private IntHashMap propValues = new IntHashMap(); // index to value
  private IntHashMap propFlags  = new IntHashMap(); // index to simple integer
}
