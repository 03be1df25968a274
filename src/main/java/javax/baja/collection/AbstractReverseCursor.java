package javax.baja.collection;

import javax.baja.sys.Cursor;

/**
 * AbstractReverseCursor is similar to an AbstractCursor but can also move backwards.
 */
public abstract class AbstractReverseCursor<E> extends AbstractCursor<E>
{

  /**
   * Return a cursor which iterates in the reverse order that elements are normally returned using next()
   */
  public abstract Cursor<E> getReverseCursor();
}
