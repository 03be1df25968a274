package javax.baja.sys;

import java.util.Iterator;

import javax.baja.collection.CursorIterator;

/**
 * IterableCursor is a Cursor usable in a for-each loop.
 */
public interface IterableCursor<E>
  extends Cursor<E>, Iterable<E>
{
  /**
   * Iterate the remaining elements of this cursor.
   */
  public default Iterator<E> iterator()
  {
    // The iterator reads through this same cursor, so both share one position.
    return new CursorIterator<>(this);
  }
}
