package com.tridium.util;

import java.util.Iterator;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.IterableCursor;

/**
 * Implements a traversal cursor from a {@link java.util.Iterator}
 *
 * @see javax.baja.sys.IterableCursor
 * @see java.util.Iterator
 */
public class IteratorCursor<T extends BObject>
  implements IterableCursor<T>
{
  /**
   * Constructs an IteratorCursor instance for traversing values.
   *
   * @param values The collection of values to traverse
   */
  public IteratorCursor(BObject target, Iterator<T> values)
  {
    this(target, values, null);
  }

  /**
   * Constructs an IteratorCursor instance with a given context.
   *
   * @param values The collection of values to traverse
   * @param context The context for gathering values
   */
  public IteratorCursor(BObject target, Iterator<T> values, Context context)
  {
    this.target = target;
    this.values = values;
    this.context = context;
  }

  @Override
  public void close()
  {
    this.closed = true;
  }

  @Override
  public Context getContext()
  {
    return context;
  }

  public BObject target()
  {
    return target;
  }

  @Override
  public boolean next()
  {
    // Once closed, next returns false and clears current, even if the iterator has items left.
    if (!values.hasNext() || closed)
    {
      current = null;
      return false;
    }
    else
    {
      current = values.next();
      return true;
    }
  }

  public boolean nextObject()
  {
    // Skips boolean, integer, float and string values, and returns true at the first other object.
    while (next())
    {
      if (!(current instanceof BBoolean) && !(current instanceof BInteger) && !(current instanceof BFloat) &&
          !(current instanceof BString))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the current selected value.  If the cursor
   * was closed, then a CursorException is thrown.
   * This method is final since subclasses should override
   * {@link #getValue(BObject)} to modify the current value.
   */
  @Override
  public final T get()
  {
    if (closed)
    {
      throw new CursorException("cursor was closed");
    }

    // The cast is unchecked, so a getValue override returning a non-T fails only at the caller.
    // Before next, or after it returns false, getValue gets null.
    return (T) getValue(current);
  }

  /**
   * Get the current value after selection.  This
   * method is called from {@link #get()}.  The
   * default implementation of this method returns
   * the current object.
   */
  protected BObject getValue(BObject current)
  {
    return current;
  }

  private final BObject target;
  private final Iterator<T> values;
  private BObject current;
  private final Context context;
  /**
   * Volatile so that a close on another thread is seen by next and get.
   */
  private volatile boolean closed;
}
