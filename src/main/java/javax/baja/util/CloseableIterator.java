package javax.baja.util;

import java.util.Iterator;

/**
 * CloseableIterator is an iterator over a resource that must be closed after use.
 */
public interface CloseableIterator<T>
  extends Iterator<T>, AutoCloseable
{
}
