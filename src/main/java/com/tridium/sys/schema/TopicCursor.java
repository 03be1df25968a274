/*
 * Walks a complex's topics, first the frozen array and then the dynamic slots that are topics. A
 * single index is shared by next and slot, so slot is valid only after next returned true. Calls
 * that need a property, an action or another object kind throw CursorException.
 */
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

////////////////////////////////////////////////////////////////
//  Cursor
//
//  Used to iterate over the frozen and dynamic topics
////////////////////////////////////////////////////////////////

final class TopicCursor implements SlotCursor<Topic>
{
  TopicCursor(BComplex object, NTopic[] frozen, DynamicTable dynamic)
  {
    this.object  = object;
    this.frozen  = frozen;
    this.dynamic = dynamic;
  }

  /**
   * After close, next returns false and slot throws; the flag is volatile so a close from another
   * thread is seen.
   */
  public void close() { this.closed = true; }
  
  public BObject target() { return object; }
  
  /**
   * The cursor carries no context, so callers get null.
   */
  public Context getContext() { return null; }
  
  public boolean next()
  {
    if (closed)  return false;
    // first traverse the frozen topics
    index++;
    // Indexes below frozen.length address frozen topics; past that, index minus frozen.length is a
    // position in dynamic.slots. With 2 frozen topics and a topic only at dynamic slot 1, calls
    // stop at index 0, 1, then skip slot 0 and stop at index 3.
    if (index < frozen.length) return true;
    // if no dynamics then we're done
    if (dynamic == null) return false;
    // now traverse through the dynamic slots till
    // we get to the next topic
    while (index - frozen.length < dynamic.count)
    {
      // Non-topic dynamic slots are skipped, leaving index on the next topic for slot to read.
      if (dynamic.slots[index - frozen.length].isTopic())
        return true;
      index++;
    }
    return false;
  }
  
  ////////////////////////////////////////////////////////
  // Component
  ////////////////////////////////////////////////////////

  public boolean nextObject()
  {
    throw new CursorException("Only for iterating through properties");
  }

  public boolean nextComponent()
  {
    throw new CursorException("Only for iterating through properties");
  }
  
  public boolean next(Class<?> cls)
  {
    throw new CursorException("Only for iterating through properties");
  }
  
  public Topic slot()
  {
    if (closed) throw new CursorException("cursor was closed");
    if (index < frozen.length)              return frozen[index];
    // The cast holds because next only stops on dynamic slots whose isTopic returned true.
    if (dynamic != null && index - frozen.length < dynamic.count) return (Topic)dynamic.slots[index - frozen.length];
    throw new CursorException("No more elements");
  }

  public Topic topic()
  {
    return slot().asTopic();
  }

  public Property property()
  {
    throw new CursorException("not property");
  }

  public int getTypeAccess()
  {
    throw new CursorException("not property");
  }

  public BValue get()
  {
    throw new CursorException("not property");
  }

  public boolean getBoolean()
  {
    throw new CursorException("not property");
  }

  public int getInt()
  {
    throw new CursorException("not property");
  }

  public long getLong()
  {
    throw new CursorException("not property");
  }

  public float getFloat()
  {
    throw new CursorException("not property");
  }

  public double getDouble()
  {
    throw new CursorException("not property");
  }

  public String getString()
  {
    throw new CursorException("not property");
  }

  public Action action()
  {
    throw new CursorException("not action");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int       index = -1;
  /**
   * Starts false and is set only by close.
   */
  private volatile boolean closed;

  private BComplex     object;
  private NTopic[] frozen;
  private DynamicTable dynamic;

}
