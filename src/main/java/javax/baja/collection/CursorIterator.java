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
    calledHasNext = true;
    // Each call advances the cursor, so calling hasNext twice without next skips an element.
    hasMore = cursor.next();
    return hasMore;
  }

  @Override
  public T next()
  {
    // Calling next before any hasNext throws, even if elements remain.
    if (hasMore && calledHasNext)
      return cursor.get();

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
