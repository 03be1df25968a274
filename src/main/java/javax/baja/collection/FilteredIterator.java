/*
 * Yields only the inner iterator's elements that pass the condition, lazily: hasNext pulls from
 * the inner iterator until one passes and buffers it, and next hands over and clears that buffered
 * element.
 */
package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * FilteredIterator iterates over the elements of another iterator that
 * pass a condition.
 */
public class FilteredIterator<T>
  implements Iterator<T>
{
  public FilteredIterator(Predicate<T> condition, Iterator<T> inner)
  {
    this.condition = condition;
    this.inner = inner;
  }

  public boolean hasNext()
  {
    while (!ready && inner.hasNext())
    {
      T t = inner.next();
      if (condition.test(t))
      {
        nextElem = t;
        ready = true;
      }
    }
    return ready;
  }

  public T next()
  {
    if (!hasNext()) throw new NoSuchElementException();
    // Clearing the flag makes the next hasNext fetch a new element instead of returning this one
    // again.
    ready = false;
    T t = nextElem;
    nextElem = null;
    return t;
  }

  private final Predicate<T> condition;
  private final Iterator<T> inner;
  private boolean ready;
  private T nextElem;
}
