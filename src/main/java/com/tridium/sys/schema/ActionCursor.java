package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * ActionCursor is used to iterate through the actions of a BComplex.
 */
final class ActionCursor implements SlotCursor<Action>
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  ActionCursor(BComplex object, NAction[] frozen, DynamicTable dynamic)
  {
    this.object  = object; 
    this.frozen  = frozen;
    this.dynamic = dynamic;
  }

////////////////////////////////////////////////////////////////
// Control
////////////////////////////////////////////////////////////////

  /**
   * Close this cursor.  
   */
  public void close()
  {
    this.closed = true;
  }

////////////////////////////////////////////////////////////////
// Navigation
////////////////////////////////////////////////////////////////

  /**
   * Get the object being iterated.
   */
  public BObject target()
  {
    return object;
  }

  /**
   * Get the BFacets context or null.
   */
  public Context getContext() 
  {
    return null;
  }
  
  /**
   * Move this cursor to the next slot.  This method should
   * be called atleast once before attempting to access
   * any slot information.
   * @return false if no more slots.
   */
  public boolean next()
  {
    // After close() the cursor never reports more slots, even if some remain.
    if (closed) return false;
    
    index++;
    // Every frozen entry is an action, so frozen positions need no type check.
    if (index < frozen.length) return true;
    // With no dynamic table, iteration ends right after the frozen actions.
    if (dynamic == null) return false;

    // Dynamic slots are addressed by index minus frozen.length and only action slots stop the
    // scan. With 3 frozen actions and dynamic slots [property, action], the first call that passes
    // the frozen range lands on index 3, skips it and stops at index 4.
    while ((index - frozen.length) < dynamic.count)
    {
      if (dynamic.slots[index - frozen.length].isAction()) return true;
      index++;
    }
    // On exhaustion index stays one past the scanned dynamic slots, so slot() then throws instead
    // of returning a stale action.
    return false;
  }

  /**
   * @see javax.baja.sys.SlotCursor
   */
  public boolean nextObject() 
  { 
    // The typed navigations below apply only to property cursors, so each throws rather than
    // quietly skipping.
    throw new CursorException("Only for iterating through properties");
  }

  /**
   * @see javax.baja.sys.SlotCursor
   */
  public boolean nextComponent() 
  { 
    throw new CursorException("Only for iterating through properties");
  }

  /**
   * @see javax.baja.sys.SlotCursor
   */
  public boolean next(Class<?> type) 
  { 
    throw new CursorException("Only for iterating through properties");
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  /**
   * Get the current slot identified last call to next().
   */
  public Action slot()  
  { 
    if (closed) throw new CursorException("cursor was closed");
    // Before the first next() index is -1, which passes this test and indexes frozen[-1], so
    // next() must come first.
    if (index < frozen.length) return frozen[index];
    // The cast relies on next() having stopped only on an action slot. Without a dynamic table
    // this line is reached only if next() was never called or already returned false.
    if ((index- frozen.length) < dynamic.count) return (Action)dynamic.slots[index - frozen.length];
    throw new CursorException("No more elements");
  }

  /**
   * Get the current slot identified last call to next().
   */
  public Action action() { return slot().asAction(); }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Get property metadata for current slot.
   * @exception CursorException current slot isn't property.
   */
  public Property property() { throw new CursorException("not property"); }

  /**
   * Get Property.getTypeAccess() for current slot.
   * @exception CursorException current slot isn't property.
   */
  public int getTypeAccess() { throw new CursorException("not property"); }

  /**
   * Get the current property instance.
   * @exception CursorException current slot isn't property.
   */
  public BValue get() { throw new CursorException("not property"); }

  /**
   * Get the current property value as a boolean.
   * @exception CursorException current slot isn't property.
   */
  public boolean getBoolean() { throw new CursorException("not property"); }

  /**
   * Get the current property value as an int.
   * @exception CursorException current slot isn't property.
   */
  public int getInt() { throw new CursorException("not property"); }

  /**
   * Get the current property value as a long.
   * @exception CursorException current slot isn't property.
   */
  public long getLong() { throw new CursorException("not property"); }

  /**
   * Get the current property value as a float.
   * @exception CursorException current slot isn't property.
   */
  public float getFloat() { throw new CursorException("not property"); }

  /**
   * Get the current property value as a double.
   * @exception CursorException current slot isn't property.
   */
  public double getDouble() { throw new CursorException("not property"); }

  /**
   * Get the current property value as a string.
   * @exception CursorException current slot isn't property.
   */
  public String getString() { throw new CursorException("not property"); }

////////////////////////////////////////////////////////////////
// Topic
////////////////////////////////////////////////////////////////

  /**
   * Get topic metadata for current slot.
   * @exception CursorException current slot isn't topic.
   */
  public Topic topic() { throw new CursorException("not topic"); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final BComplex object;
  private final NAction[] frozen;
  private final DynamicTable dynamic;

  /**
   * -1 so that the first next() moves onto position 0.
   */
  private int index = -1;
  /**
   * Volatile so a close() from another thread is seen by next() and slot().
   */
  private volatile boolean closed; 

}
