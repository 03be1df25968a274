/*
 * Iterates the slots of a BComplex, frozen slots first and then the dynamic table's slots, through
 * one running index. next only advances, while nextObject, nextComponent and next(Class) skip to
 * matching properties. The slot-based accessors read the slot at the current index, and close
 * stops iteration and makes slot() throw.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

////////////////////////////////////////////////////////////////
// SlotsCursor
////////////////////////////////////////////////////////////////
       
final class SlotsCursor implements SlotCursor<Slot>
{    
  SlotsCursor(BComplex o, NSlot[] f, DynamicTable d)
  {
    object  = o;
    frozen  = f;
    dynamic = d;
    // The count is fixed here, so slots the dynamic table gains after construction are not
    // visited.
    count   = (d == null) ? f.length : f.length + d.count; 
  }
  
  public BObject target()
  {
    return object;
  }
  
  public Context getContext()
  {
    return null;
  }
  
  public boolean next()
  {
    // The index starts at -1, so the first call moves to slot 0; for example, with 3 frozen slots
    // and 2 dynamic ones the count is 5 and the last valid index is 4.
    return ++index < count && !closed;
  }
  
  public boolean nextObject()
  {
    while(next() == true)
    {
      try
      {
        Slot slot = slot();
        if (!slot.isProperty()) continue;      
        // Only properties whose getTypeAccess() equals 7 are accepted; a slot that throws a
        // RuntimeException is printed and skipped rather than ending the loop.
        if (slot.asProperty().getTypeAccess() != 7) continue;      
        return true;
      }
      catch(RuntimeException e) { e.printStackTrace(); }
    }
    return false;
  }
  
  public boolean nextComponent()
  {
    // Builds on nextObject, then also requires the property's value to be a component.
    while(nextObject() == true)
      if (object.get(slot().asProperty()).isComponent()) return true;
    return false;
  }
  
  public boolean next(Class<?> cls)
  {
    while(next() == true)
    {
      try
      {
        Slot slot = slot();
        if (!slot.isProperty()) continue;
        Property prop = slot.asProperty();
        if (prop.getTypeAccess() != 7) continue;
        // Keeps only accepted properties whose current value is an instance of the given class.
        if (cls.isInstance(object.get(prop))) return true;
      }
      catch(RuntimeException e) { e.printStackTrace(); }
    }
    return false;
  }
  
  public Slot slot()
  {
    if (closed) throw new CursorException("cursor was closed");
    // Indexes below the frozen length map to frozen slots, and the rest are offset into the
    // dynamic table; index 4 with 3 frozen slots reads dynamic.slots[1].
    if (index < frozen.length) return frozen[index];
    return dynamic.slots[index-frozen.length];
  }
  
  public Property property()
  {
    Slot s = slot();
    if (s.isProperty()) return s.asProperty();
    throw new CursorException("not a property");
  }

  public int getTypeAccess()
  {
    return slot().asProperty().getTypeAccess();
  }
  
  public BValue get()
  {    
    return object.get(property());
  }
  
  public boolean getBoolean()
  {
    // Unlike get and property, these typed getters call asProperty directly without the cursor's
    // own not-a-property check.
    return object.getBoolean(slot().asProperty());
  }
  
  public int getInt()
  {
    return object.getInt(slot().asProperty());
  }
  
  public long getLong()
  {
    return object.getLong(slot().asProperty());
  }
  
  public float getFloat()
  {
    return object.getFloat(slot().asProperty());
  }
  
  public double getDouble()
  {
    return object.getDouble(slot().asProperty());
  }

  public String getString()
  {
    return object.getString(slot().asProperty());
  }
  
  public Action action()
  {
    Slot s = slot();
    if (s.isAction()) return s.asAction();
    throw new CursorException("not an action");
  }
  
  public Topic topic()
  {
    Slot s = slot();
    if (s.isTopic()) return s.asTopic();
    throw new CursorException("not a topic");
  }
  
  public void close()
  {
    // After close, next returns false and slot throws a CursorException.
    closed = true;
  }
 
  private int index = -1;
  private volatile boolean closed;
  private BComplex object;
  private NSlot[] frozen;
  private DynamicTable dynamic;  
  private int count;
}
