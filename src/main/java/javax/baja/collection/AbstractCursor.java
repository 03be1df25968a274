package javax.baja.collection;

import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.IterableCursor;

/**
 * Closing is final: once close has run, next and get throw CursorException. The default context is
 * Context.NULL.
 */
public abstract class AbstractCursor<E> implements IterableCursor<E>
{

  @Override
  public Context getContext()
  {
    return Context.NULL;
  }

  @Override
  public final boolean next()
  {
    if(closed)
      throw new CursorException("closed");
    return advanceCursor();
  }

  /**
   * Attempt to advance the cursor to the next element.  If the cursor can advance to
   * the next element return true else return false.
   *
   * @return {@code true} if the cursor advanced, {@code false} if not.
   */
  protected abstract boolean advanceCursor();

  @Override
  public final E get()
  {
    if(closed)
      throw new CursorException("closed");
    return doGet();
  }

  /**
   * Return the current element.
   */
  protected abstract E doGet();

  @Override
  public final void close()
  {
    // The closed flag is set only after closeCursor returns, so if closeCursor throws, the cursor
    // stays open.
    closeCursor();
    closed = true;
  }

  /**
   * Release any resources associated with this cursor.  Optional operation.
   */
  protected void closeCursor()
  {
  }


  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  protected volatile boolean closed;
}
