/*
 * Walks a complex's properties as one sequence, frozen properties first and then the dynamic
 * table's slots. The cursor starts before the first element, so next or one of its filtering
 * variants must be called before any accessor. Accessors read the property at the current position
 * and get its value from the target complex. Closing stops further advancing and makes the
 * accessors that check it throw.
 */
package com.tridium.sys.schema;

import javax.baja.log.Log;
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

/**
 * PropertyCursor implementation.
 *
 */
final class PropertyCursor implements SlotCursor<Property>
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  PropertyCursor(BComplex object, NProperty[] frozen, DynamicTable dynamic)
  {
    this.object       = object;
    this.frozen       = frozen;
    this.dynamic      = dynamic;
    // count is fixed here. With 3 frozen and 2 dynamic properties it is 5, so positions 0 to 4 are
    // visited, and dynamic properties added later lie beyond it.
    this.count        = (dynamic == null) ? frozen.length : frozen.length + dynamic.count;
  }

////////////////////////////////////////////////////////////////
// Slot Cursor
////////////////////////////////////////////////////////////////

  public void close()
  {
    this.closed = true;
  }

  public final BObject target() { return this.object; }

  /**
   * No context is attached; this is always null.
   */
  public final Context getContext() { return null; }

  public final boolean next()
  {
    // The index advances even on a closed cursor, but false is returned once closed.
    return ++index < count && !closed;
  }

  /**
   * Skips properties whose type access is not 7, and any that throw a runtime exception, which is
   * logged only when trace is on. Returns false once the sequence ends.
   */
  public final boolean nextObject()
  {
    while (next())
    {
      try
      {
        Property prop = property();
        int typeAccess = prop.getTypeAccess();
        if (typeAccess == 7) return true;
      }
      catch (RuntimeException e)
      {
        if (log.isTraceOn())
          log.warning(e.getMessage(), e);
      }
    }
    return false;
  }

  @Override
  public final boolean nextComponent()
  {
    while (next())
    {
      try
      {
        Property prop = property();
        int typeAccess = prop.getTypeAccess();
        // Also requires the current value to be a component.
        if (typeAccess == 7 && object.get(prop).isComponent()) return true;
      }
      catch (RuntimeException e)
      {
        if (log.isTraceOn())
          log.warning(e.getMessage(), e);
      }
    }
    return false;
  }

  @Override
  public final boolean next(Class<?> type)
  {
    while (next())
    {
      try
      {
        Property prop = property();
        int typeAccess = prop.getTypeAccess();
        // Also requires the current value to be an instance of the given class, so values of its
        // subclasses match too.
        if (typeAccess == 7 && type.isInstance(object.get(prop))) return true;
      }
      catch (RuntimeException e)
      {
        if (log.isTraceOn())
          log.warning(e.getMessage(), e);
      }
    }
    return false;
  }

  public final Property slot()
  {
    checkClosed();

    // Positions below frozen.length map to the frozen array; higher ones map into the dynamic
    // slots offset by frozen.length. With 3 frozen properties, index 4 reads dynamic.slots[1].
    // Past the live dynamic count it throws CursorException.
    if (index < frozen.length)
      return frozen[index];
    else if (index - frozen.length < dynamic.count)
      return dynamic.slots[index - frozen.length];
    else
      throw new CursorException("No more elements");
  }

  public final Property property()
  {
    checkClosed();

    if (index < frozen.length)
      return frozen[index];
    else if (index - frozen.length < dynamic.count)
      return dynamic.slots[index - frozen.length];
    else
      throw new CursorException("No more elements");
  }

  public final int getTypeAccess()
  {
    checkClosed();

    // typeAccess is read straight from the NProperty field instead of through the Property
    // interface.
    if (index < frozen.length)
      return frozen[index].typeAccess;
    else if (index - frozen.length < dynamic.count)
      return dynamic.slots[index - frozen.length].typeAccess;
    else
      throw new CursorException("No more elements");
  }

  public final BValue get()
  {
    checkClosed();

    if (index < frozen.length)
      return object.get(frozen[index]);
    else if (index - frozen.length < dynamic.count)
      return object.get(dynamic.slots[index - frozen.length]);
    else
      throw new CursorException("No more elements");

  }

  public final boolean getBoolean()
  {
    checkClosed();

    if (index < frozen.length)
      return object.getBoolean(frozen[index]);
    else if (index - frozen.length < dynamic.count)
      return object.getBoolean(dynamic.slots[index - frozen.length]);
    else
      throw new CursorException("No more elements");
  }

  public final int getInt()
  {
    checkClosed();

    if (index < frozen.length)
      return object.getInt(frozen[index]);
    else if (index - frozen.length < dynamic.count)
      return object.getInt(dynamic.slots[index - frozen.length]);
    else
      throw new CursorException("No more elements");
  }

  public final long getLong()
  {
    if (index < frozen.length)
      return object.getLong(frozen[index]);
    else if (index - frozen.length < dynamic.count)
      return object.getLong(dynamic.slots[index - frozen.length]);
    else
      throw new CursorException("No more elements");
  }

  public final float getFloat()
  {
    if (index < frozen.length)
      return object.getFloat(frozen[index]);
    else if (index - frozen.length < dynamic.count)
      return object.getFloat(dynamic.slots[index - frozen.length]);
    else
      throw new CursorException("No more elements");
  }

  public final double getDouble()
  {
    if (index < frozen.length)
      return object.getDouble(frozen[index]);
    else if (index - frozen.length < dynamic.count)
      return object.getDouble(dynamic.slots[index - frozen.length]);
    else
      throw new CursorException("No more elements");
  }

  public final String getString()
  {
    if (index < frozen.length)
      return object.getString(frozen[index]);
    else if (index - frozen.length < dynamic.count)
      return object.getString(dynamic.slots[index - frozen.length]);
    else
      throw new CursorException("No more elements");
  }

////////////////////////////////////////////////////////////////
// Complex Cursor
////////////////////////////////////////////////////////////////

  public final Action action()
  {
    // A property cursor yields only properties, so this succeeds only for a property that also
    // reports itself as an action; any other property throws CursorException.
    Slot s = slot();
    if (s.isAction())
      return s.asAction();
    else
      throw new CursorException("not action");
  }

  public final Topic topic()
  {
    checkClosed();
    // Properties that also answer as topics, such as NTopicProperty, are returned through asTopic;
    // other properties throw CursorException.
    Slot s = slot();
    if (s.isTopic())
      return s.asTopic();
    else
      throw new CursorException("not topic");
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  private void checkClosed()
  {
    if (closed) throw new CursorException("cursor was closed");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int index = -1;
  /**
   * Volatile, so a close from another thread is seen by the next call here.
   */
  private volatile boolean closed;
  private BComplex object;
  private NProperty[] frozen;
  private DynamicTable dynamic;
  private int count;
  private static final Log log = Log.getLog("baja.PropertyCursor");
}
