package javax.baja.sys;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * SlotCursor iterates the slots of an object; get() returns the
 * value of the current property. Iterating it as an Iterable
 * visits the slots.
 */
public interface SlotCursor<T extends Slot>
  extends Cursor<BValue>, Iterable<T>
{
  /** The object whose slots are iterated. */
  public BObject target();

  /** Move to the next slot whose value is not a primitive simple. */
  public boolean nextObject();

  /** Move to the next property whose value is a BComponent. */
  public boolean nextComponent();

  /** Move to the next property whose value is an instance of the class. */
  public boolean next(Class<?> cls);

  /** The current slot. */
  public Slot slot();

  /** The current slot as a Property. */
  public Property property();

  /** The current slot as an Action. */
  public Action action();

  /** The current slot as a Topic. */
  public Topic topic();

  /** The type access code of the current property. */
  public int getTypeAccess();

  /** The value of the current boolean property. */
  public boolean getBoolean();

  /** The value of the current int property. */
  public int getInt();

  /** The value of the current long property. */
  public long getLong();

  /** The value of the current float property. */
  public float getFloat();

  /** The value of the current double property. */
  public double getDouble();

  /** The value of the current String property. */
  public String getString();

  /**
   * Iterate the remaining slots of this cursor.
   */
  @SuppressWarnings("unchecked")
  public default Iterator<T> iterator()
  {
    // The iterator wraps this same cursor, so it starts at the cursor's current position and
    // moving either one moves both.
    return new Iterator<T>()
    {
      public boolean hasNext()
      {
        // Look ahead with the plain next(), not the filtering variants, and cache the answer so
        // repeated hasNext calls skip no slots.
        if (!ready) { more = SlotCursor.this.next(); ready = true; }
        return more;
      }

      public T next()
      {
        if (!hasNext()) throw new NoSuchElementException();
        // Clear the look-ahead so the following hasNext advances the cursor again.
        ready = false;
        // The cast is unchecked: a slot that is not a T fails only where the caller uses it as T.
        return (T)slot();
      }

      boolean ready, more;
    };
  }
}
