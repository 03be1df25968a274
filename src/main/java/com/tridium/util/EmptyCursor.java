package com.tridium.util;

import java.util.NoSuchElementException;

import javax.baja.sys.Context;
import javax.baja.sys.IterableCursor;

/**
 * Implements a cursor which represents an empty set
 */
public class EmptyCursor<T>
  implements IterableCursor<T>
{
  /**
   * Constructs an EmptyCursor for a given context.
   */
  public EmptyCursor(Context cx)
  {
    // The context is stored without a null check and only returned by getContext. next never
    // becomes true, so get can never succeed.
    this.context = cx;
  }

  /**
   * Always throws a NoSuchElementException since the set is empty.
   */
  public T get() { throw new NoSuchElementException(); }

  /**
   * Returns the context specified during instance construction
   */
  public Context getContext() { return context; }

  /**
   * Always returns false since the set is empty.
   */
  public boolean next() { return false; }

  /**
   * Does nothing.
   */
  public void close() {}

  private final Context context;
}
