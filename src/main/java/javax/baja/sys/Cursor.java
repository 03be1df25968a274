package javax.baja.sys;

/**
 * Cursor iterates a set of elements: next() moves to the next
 * element and get() returns the current one.
 */
public interface Cursor<E>
  extends AutoCloseable
{
  /**
   * Get the context of the iteration.
   */
  public Context getContext();

  /**
   * Move to the next element; return false when there is none.
   */
  public boolean next();

  /**
   * Get the current element.
   */
  public E get();

  /**
   * Release the resources of the cursor.
   */
  public void close();
}
