package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public class CursorIterator<T> implements Iterator<T>
{
  public CursorIterator(Cursor<T> cursor)
  {
    this.cursor = cursor;
    hasMore = true;
  }

  public Context getContext()
  {
    return cursor.getContext();
  }

  @Override
  public boolean hasNext()
  {
    // Only the first call after next advances the cursor; later calls reuse the result.
    if (!calledHasNext)
    {
      calledHasNext = true;
      hasMore = cursor.next();
    }
    return hasMore;
  }

  @Override
  public T next()
  {
    // Without a hasNext since the last next, hasNext is called here to advance the cursor.
    if (hasNext())
    {
      calledHasNext = false;
      return cursor.get();
    }

    throw new NoSuchElementException();
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  private Cursor<T> cursor;
  private boolean hasMore;
  private boolean calledHasNext;
}
