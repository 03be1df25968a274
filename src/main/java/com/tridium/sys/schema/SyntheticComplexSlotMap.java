/*
 * Per-instance slot storage for a synthetic complex that is not a component. Property values are
 * held sparsely in propValues, keyed by slot index, and a missing entry falls back to the default
 * held by the type's slot. Writing a value equal to the default removes the entry. Flags are read
 * from propFlags or from the type, the typed getters and setters box and unbox through g and s,
 * and invoke hands action calls to NSyntheticAction.
 */
package com.tridium.sys.schema;

import javax.baja.nre.util.IntHashMap;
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

public class SyntheticComplexSlotMap
  extends ComplexSlotMap
{
  public SyntheticComplexSlotMap()
  {
  }

  public BComplex newBComplexInstance()
  {
    // New instances come from the type's getInstance, which constructs the class reflectively.
    return (BComplex)getType().getInstance();
  }

  public ComplexSlotMap newSlotMapInstance()
  {
    return new SyntheticComplexSlotMap();
  }

  public int getFlags(Slot s)
  {
    NSlot slot = (NSlot)s;
    try
    {
      // Frozen slots use an override in propFlags by index and fall back to the type's slot flags.
      // Other slots carry their own flags. setFlags does nothing, so this map never changes flags.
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

  public void setFlags(Slot s, int flags, Context context)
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
      // A complex default is not shared. A copy is installed in this map through set and returned,
      // while simple defaults are returned directly from the type's slot.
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
    // Storing a value equivalent to the default removes the entry, keeping the map sparse. For
    // example, setting an int property back to its default clears its index.
    if (((NProperty)getType().slots[index]).isEquivalentToDefaultValue(value))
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
    // Each typed getter casts the slot's value. It throws ClassCastException if the property at
    // that index holds a different value type.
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
    // The action slot at this index must be an NSyntheticAction, which receives the index along
    // with the call arguments.
    NSyntheticAction action = (NSyntheticAction)getType().slots[index].asAction();
    return action.invoke(index, target, arg, cx);
  }

  /**
   * propValues holds only non-default values by slot index, and propFlags holds flag overrides for
   * frozen slots.
   */
  private IntHashMap propValues = new IntHashMap(); // index to value
  private IntHashMap propFlags  = new IntHashMap(); // index to simple integer
}
