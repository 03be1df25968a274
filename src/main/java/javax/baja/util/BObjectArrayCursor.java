package javax.baja.util;

import javax.baja.collection.AbstractCursor;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;

/**
 * BObjectArrayCursor is a cursor over an array of objects.
 */
public class BObjectArrayCursor<T extends BIObject>
  extends AbstractCursor<T>
{
  /** A cursor over the objects in the context. */
  public BObjectArrayCursor(T[] objects, Context cx)
  {
    // The array is not copied, so changes the caller makes to it show through the cursor.
    this.objects = objects;
    this.cx = cx;
  }

  public Context getContext() { return cx; }

  protected boolean advanceCursor()
  {
    // The index starts at -1, before the first object. At the end it stays on the last object and
    // advancing only returns false.
    if (index + 1 >= objects.length) return false;
    ++index;
    return true;
  }

  protected T doGet()
  {
    // Calling this before the first advance, or on an empty array, throws.
    if (index < 0 || index >= objects.length) throw new IllegalStateException("No current object");
    return objects[index];
  }

  private final T[] objects;
  private final Context cx;
  private int index = -1;
}
