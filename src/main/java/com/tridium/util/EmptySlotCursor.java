package com.tridium.util;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * Implements a slot cursor which represents an empty set of properties
 *
 * @see SlotCursor
 */
public final class EmptySlotCursor
  implements SlotCursor<Slot>
{
  /**
   * Constructs an EmptySlotCursor for a given context.
   */
  public EmptySlotCursor(BObject target, Context cx)
  {
    // Neither argument is checked. target() returns the target even though no slot of it is ever
    // visited.
    this.target  = target;
    this.context = cx;
  }

  /**
   * Always throws CursorException
   */
  public BValue get()
  {
    // next never positions this cursor, so every accessor for a current slot throws. Callers must
    // see next return true before reading.
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Does nothing.
   */
  public void close()
  { }

  /**
   * Returns the context specified during construction
   */
  public Context getContext()
  {
    return context;
  }

  /**
   * Always returns false
   */
  public boolean next()
  {
    return false;
  }

  /**
   * Always returns false
   */
  public boolean next(Class<?> type)
  {
    // The type is ignored, and even null gives false.
    return false;
  }

  /**
   * Always returns false
   */
  public boolean nextComponent()
  {
    return false;
  }

  /**
   * Returns original target
   */
  public BObject target()
  {
    return target;
  }

  /**
   * Always returns false
   */
  public boolean nextObject()
  {
    return false;
  }

  /**
   * Always throws CursorException
   */
  public Slot slot()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  public Property property()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  public Action action()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  public Topic topic()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  @Override
  public int getTypeAccess()
  {
    // The primitive getters throw instead of returning zero or false, so a read without a
    // successful next always fails.
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  @Override
  public boolean getBoolean()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  @Override
  public int getInt()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  @Override
  public long getLong()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  @Override
  public float getFloat()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  @Override
  public double getDouble()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Always throws CursorException
   */
  @Override
  public String getString()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  private final BObject target;
  private final Context context;
}
